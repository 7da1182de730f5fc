/*
 * Wraps an inflated layout holding one ImageView, handed out through getView, and fills it with an
 * image whose URL comes from a JSON message. The download runs through AsyncImageDownloadTask and
 * only a failure is reported, as a short toast.
 */
package kr.co.lorrelin.ppp.subviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import kr.co.lorrelin.helper.AsyncImageDownloadTask;
import kr.co.lorrelin.helper.AsyncImageDownloadTask.ImageDownloadListener;
import kr.co.lorrelin.pingpong.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientImageView {

	private Context _context = null;
	private View _view = null;
	
	private ImageView imageRecieved;
	
	public ClientImageView(Context context){
		_context = context;
		_view = View.inflate(context, R.layout.client_image_view, null);
		
		imageRecieved = (ImageView) _view.findViewById(R.id.imageRecieved);
		
	}
	
	/**
	 * The URL is the string under "q"; if it is absent the exception is printed and null is still
	 * passed to the downloader.
	 */
	public void setQuestion(JSONObject json){
		String imageUrl = null;
		try {
			imageUrl = json.getString("q");
		} catch (JSONException e1) { e1.printStackTrace();}
		
		// async download
		final String downUrl = imageUrl;
		((Activity)_context).runOnUiThread(new Runnable(){
			public void run(){
				AsyncImageDownloadTask downloader = new AsyncImageDownloadTask(imageRecieved, new ImageDownloadListener(){
					public void beforeDownload(){}
					public void imageDownloaded(String imageUrl, Bitmap downloadedImage){}
					// Only failures give feedback; the success callbacks do nothing, and the task
					// is given the ImageView to load the image into.
					public void imageDownloadFailed(String imageUrl){
						Toast.makeText(_context, "Download Failed", Toast.LENGTH_SHORT).show();
					}
				});
				downloader.download(downUrl, imageRecieved);
			}
		});
		
	}
	
	
	public View getView()
	{
		return _view;
	}
}
