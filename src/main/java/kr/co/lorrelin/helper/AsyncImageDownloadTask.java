package kr.co.lorrelin.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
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

	private static final int MAX_REDIRECTS = 5;

	private ImageDownloadListener listener;
	private Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * imageView is the view the image is meant for; it is left to the listener.
	 */
	public AsyncImageDownloadTask(ImageView imageView, ImageDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns at once and may be called from any thread. Redirects are followed, also from
	 * http to https. A bitmap that can't be decoded counts as a failure.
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
		HttpURLConnection connection = null;
		try {
			URL location = new URL(url);
			for (int i = 0; i <= MAX_REDIRECTS; i++) {
				connection = (HttpURLConnection) location.openConnection();
				connection.setInstanceFollowRedirects(false);

				int status = connection.getResponseCode();
				if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
					location = new URL(location, connection.getHeaderField("Location"));
					connection.disconnect();
					connection = null;
					continue;
				}
				if (status != HttpURLConnection.HTTP_OK) {
					return null;
				}

				InputStream in = connection.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
