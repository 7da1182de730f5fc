/*
 * Shows a waiting screen with the room code, a looping animation, an optional profile picture and,
 * depending on the mode, the client's last answer. Callers set the mode and answer data through
 * the setters. onActivityCreated then builds the view through setWaitingView and tries to hide the
 * soft keyboard. setWaitingView starts the frame animation with a fallback drawable on memory
 * errors, applies the mode's visibility and content on the UI thread, and downloads the profile
 * image when a URL was given.
 */
package kr.co.lorrelin.ppp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.lorrelin.helper.AsyncImageDownloadTask;
import kr.co.lorrelin.helper.SharedPreferenceHelper;
import kr.co.lorrelin.pingpong.R;

/**
 * Screen shown after an answer, or by default. Which parts of the last answer it shows depends on
 * waitingViewType and the setters, which must be called before onActivityCreated.
 */
public class ClientWaitingFragment extends Fragment {

    private Context _context = null;
    private View _view = null;
    private ImageView imgAnimation;
    private ImageView imgProfile;
    /**
     * Profile image address; when null, setWaitingView skips the download.
     */
    private String imgUrl;
    private TextView textRoomCode;
    private View viewLastAnswer;
    private TextView textLastAnswer;
    private ImageView imgLastAnswer;
    private TextView textShortAnswer;
    private TextView textYourLastAnswer;
    /**
     * Colour string for a selection answer, later parsed with Color.parseColor, for example
     * "#ffcc33"; an empty string hides the colour block.
     */
    private String lastBgColor = null;
    private String lastAnswer = null;
    private String lastShortAnswer = null;
    private Uri lastDrawingUri = null;
    /**
     * Kept as a field so onDestroy can drop the running animation along with its view.
     */
    private AnimationDrawable frameAnimation = null;

    /**
     * Modes for waitingViewType: 0 hides every last-answer view, 1 shows a chosen option with its
     * colour, 2 shows typed text and 3 shows a drawing. The constants are private, so callers of
     * setWaitingViewType pass the plain number.
     */
    private final static int WAIT_DEFAULT = 0;
    private final static int WAIT_SELECTING = 1;
    private final static int WAIT_WRITING = 2;
    private final static int WAIT_DRAWING = 3;
    private int waitingViewType = WAIT_DEFAULT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._context = getActivity();
        this._view = inflater.inflate(R.layout.client_waiting_fragment, container, false);

        imgAnimation = (ImageView) this._view.findViewById(R.id.imgAnimation);
        imgProfile = (ImageView) this._view.findViewById(R.id.imgProfile);
        textRoomCode = (TextView) this._view.findViewById(R.id.textRoomCode);
        viewLastAnswer = this._view.findViewById(R.id.viewLastAnswer);
        textLastAnswer = (TextView) this._view.findViewById(R.id.textLastAnswer);
        imgLastAnswer = (ImageView) this._view.findViewById(R.id.imgLastAnswer);
        textShortAnswer = (TextView) this._view.findViewById(R.id.textShortAnswer);
        textYourLastAnswer = (TextView) this._view.findViewById(R.id.textYourLastAnswer);

        return this._view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setWaitingView();

        try {
            InputMethodManager inputMethodManager = (InputMethodManager)_context.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus; the resulting
            // NullPointerException is caught and logged so the screen still appears.
            inputMethodManager.hideSoftInputFromWindow(((Activity) _context).getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            Log.d("wb", "NullPointerException : ClientWaitingFragment");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the fragment's references to the animation view and its drawable once the fragment
        // is destroyed.
        if (imgAnimation != null) {
            imgAnimation = null;
            frameAnimation = null;
        }
    }

    public void setProfileImageUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setLastAnswer(String lastAnswer, String lastBgColor) {
        this.lastBgColor = lastBgColor;
        this.lastAnswer = lastAnswer;
    }

    public void setLastShortAnswer(String lastAnswer) {
        this.lastShortAnswer = lastAnswer;
    }

    public void setLastDrawing(Uri uri) {
        this.lastDrawingUri = uri;
    }

    /**
     * A value outside 0 to 3 matches no branch in setWaitingView, so only the room code is set and
     * the answer views keep their layout visibility.
     */
    public void setWaitingViewType(int viewType) {
        this.waitingViewType = viewType;
    }

    public void setWaitingView() {
        try {
            // Loading the frame animation can run out of memory; the fallback sets a different
            // drawable, and if that fails too the view is left as it was.
            imgAnimation.setBackgroundResource(R.drawable.waiting_animation);
            frameAnimation = (AnimationDrawable) imgAnimation.getBackground();
            frameAnimation.start();
        } catch (OutOfMemoryError e1) {
            Log.d("wb", "OutOfMemoryError 1");
            try {
                imgAnimation.setBackgroundResource(R.drawable.loding_img_4);
            } catch (OutOfMemoryError e2) {
                Log.d("wb", "OutOfMemoryError 2");
            }
        }

        ((Activity)_context).runOnUiThread(new Runnable() {
            // runOnUiThread runs this block at once when already on the UI thread, as when called
            // from onActivityCreated, and posts it otherwise, so the views are only touched on
            // that thread.
            @Override
            public void run() {

                // The room code is read from preferences with null given as the default.
                String roomCode = SharedPreferenceHelper.loadString(_context, "user_room_key", null);
                textRoomCode.setText(roomCode);

                if (waitingViewType == WAIT_DEFAULT) {
                    viewLastAnswer.setVisibility(View.INVISIBLE);
                    textLastAnswer.setVisibility(View.INVISIBLE);
                    imgLastAnswer.setVisibility(View.INVISIBLE);
                    textShortAnswer.setVisibility(View.INVISIBLE);
                    textYourLastAnswer.setVisibility(View.INVISIBLE);

                } else if (waitingViewType == WAIT_SELECTING) {
                    viewLastAnswer.setVisibility(View.VISIBLE);
                    textLastAnswer.setVisibility(View.VISIBLE);
                    imgLastAnswer.setVisibility(View.INVISIBLE);
                    textShortAnswer.setVisibility(View.INVISIBLE);
                    textYourLastAnswer.setVisibility(View.VISIBLE);

                    // A non-empty string colours the block through parseColor, which takes forms
                    // such as #RRGGBB; an empty one hides the block.
                    if (lastBgColor.length() > 0) {
                        viewLastAnswer.setVisibility(View.VISIBLE);
                        viewLastAnswer.setBackgroundColor(Color.parseColor(lastBgColor));
                    } else {
                        viewLastAnswer.setVisibility(View.INVISIBLE);
                    }

                    textLastAnswer.setText(lastAnswer);

                } else if (waitingViewType == WAIT_WRITING) {
                    viewLastAnswer.setVisibility(View.INVISIBLE);
                    textLastAnswer.setVisibility(View.INVISIBLE);
                    imgLastAnswer.setVisibility(View.INVISIBLE);
                    textShortAnswer.setVisibility(View.VISIBLE);
                    // Shows the text passed to setLastShortAnswer while the colour block and
                    // option label stay hidden.
                    textShortAnswer.setText(lastShortAnswer);
                    textYourLastAnswer.setVisibility(View.VISIBLE);

                } else if (waitingViewType == WAIT_DRAWING) {
                    viewLastAnswer.setVisibility(View.INVISIBLE);
                    textLastAnswer.setVisibility(View.INVISIBLE);
                    imgLastAnswer.setVisibility(View.VISIBLE);
                    textShortAnswer.setVisibility(View.INVISIBLE);

                    // With a null URI the image view keeps whatever it already holds; a read
                    // failure, such as a missing file, is printed and the view is left as it was.
                    if (lastDrawingUri != null) {
                        try {
                            Bitmap searchedBitmap = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), lastDrawingUri);
                            imgLastAnswer.setImageBitmap(searchedBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    textYourLastAnswer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Without an address the profile view keeps its layout image.
        if (imgUrl != null) {
            AsyncImageDownloadTask imageDownloadTask = new AsyncImageDownloadTask(imgProfile,
                    new AsyncImageDownloadTask.ImageDownloadListener() {
                        @Override
                        public void imageDownloaded(final String url, final Bitmap bitmap) {
                            Log.d("wb", "(client) image downloaded: " + url);

                            ((Activity) _context).runOnUiThread(new Runnable() {
                                // Posting to the UI thread keeps the ImageView update on that
                                // thread, whichever thread delivers the downloaded bitmap.
                                @Override
                                public void run() {
                                    imgProfile.setImageBitmap(bitmap);
                                }
                            });
                        }

                        @Override
                        public void imageDownloadFailed(String url) {
                            // A failed download is only logged; the profile view keeps its current
                            // image.
                            Log.d("wb", "(client) image download failed: " + url);
                        }

                        @Override
                        public void beforeDownload() {
                        }
                    });
            imageDownloadTask.download(imgUrl, imgProfile);
        }
    }
}
