package kr.co.lorrelin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image on a background thread and reports to the listener on the UI thread. The
 * task never sets the image: the listener decides what to do with the bitmap and the ImageView.
 */
public class AsyncImageDownloadTask {

	/**
	 * Every method is called on the UI thread: beforeDownload first, then exactly one of
	 * imageDownloaded or imageDownloadFailed, with the URL given to download.
	 */
	public interface ImageDownloadListener {
		public void beforeDownload();
		public void imageDownloaded(String imageUrl, Bitmap downloadedImage);
		public void imageDownloadFailed(String imageUrl);
	}

	private ImageDownloadListener listener;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * imageView is the view the image is meant for; it is left to the listener.
	 */
	public AsyncImageDownloadTask(ImageView imageView, ImageDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns at once and may be called from any thread. A bitmap that can't be
	 * decoded counts as a failure.
	 */
	public void download(final String url, ImageView imageView) {
		uiHandler.post(new Runnable() {
			public void run() {
				listener.beforeDownload();
			}
		});

		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);
				uiHandler.post(new Runnable() {
					public void run() {
						if (bitmap != null) {
							listener.imageDownloaded(url, bitmap);
						} else {
							listener.imageDownloadFailed(url);
						}
					}
				});
			}
		}, "AsyncImageDownloadTask").start();
	}

	private Bitmap downloadBitmap(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
