/*
 * Shows a swipeable guide of six image-and-text pages, with six indicator buttons that highlight
 * the current page. A preference flag marks the first launch; on that launch the pager gets a
 * seventh page with no content set, and swiping to it finishes the activity. isFirst is decided in
 * onCreate before the adapter is attached, because both getCount and the page listener read it. A
 * separate button opens an introduction video through an ACTION_VIEW intent.
 */
package kr.co.lorrelin.pingpong;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;

import kr.co.lorrelin.helper.DeviceUtil;
import kr.co.lorrelin.helper.SharedPreferenceHelper;

public class GuideActivity extends ActionBarActivity {
	final private String VIDEO_URL = "http://video-guide.example/links/introduction-video";
	
	private ViewPager viewPager;
	private Context _context = null;
	/**
	 * Written only in onCreate, and read by getCount and onPageSelected.
	 */
	private boolean isFirst = false;
	/**
	 * Indicator at index i stands for page i.
	 */
	private ArrayList<Button> arrayIndicator = new ArrayList<Button>();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		_context = this;
		if(!DeviceUtil.isTabletDevice(_context))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		final ActionBar actionBar = getSupportActionBar();
		try {
			Method method = ActionBar.class.getDeclaredMethod("setIcon", int.class);
			method.invoke(actionBar, R.drawable.teacher_action_pingpong);
		}
		catch(Exception ignore){
			ignore.printStackTrace();
		}
		actionBar.setTitle(R.string.guide);			
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// The flag is saved on the first run, so only that first onCreate sets isFirst; every
		// later launch gets six pages, even if the first guide was closed early.
		if(SharedPreferenceHelper.loadBoolean(_context, "showed_guide_activity", false))
			isFirst = false;
		else{
			SharedPreferenceHelper.saveBoolean(_context, "showed_guide_activity", true);
			isFirst = true;
		}
		
		// The order must match the page positions 0 to 5.
		arrayIndicator.add((Button)findViewById(R.id.indicator_1));
		arrayIndicator.add((Button)findViewById(R.id.indicator_2));
		arrayIndicator.add((Button)findViewById(R.id.indicator_3));
		arrayIndicator.add((Button)findViewById(R.id.indicator_4));
		arrayIndicator.add((Button)findViewById(R.id.indicator_5));
		arrayIndicator.add((Button)findViewById(R.id.indicator_6));
		// Selected up front to match the first page shown, page 0.
		arrayIndicator.get(0).setSelected(true);
						
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		// Attached after isFirst is set, since getCount depends on it.
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.d("wb", "arg0 : " + arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageSelected(int position) {
				Log.d("wb", "onPageSelected : " + position);
				// Example: position 2 selects indicator_3 and clears the other five; position 6
				// exists only when isFirst is set and reaches the finish branch.
				if(position < arrayIndicator.size()) {
					for(int i=0; i<arrayIndicator.size(); i++) {
						if(position == i)
							arrayIndicator.get(i).setSelected(true);
						else
							arrayIndicator.get(i).setSelected(false);
					}
				}
				// The extra last page on first launch closes the guide
				else if(isFirst)
					finish();
			}
		});
		
		// Intro video button
		Button btnVideo = (Button)findViewById(R.id.btnVideo);
		btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is handed to any app that handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VIDEO_URL));
				startActivity(intent);
				// Logged after startActivity returns, whether or not the video plays.
				FlurryAgent.logEvent("general_intro_video_played");
			}
		});
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
	    	case android.R.id.home:
				onBackPressed();
				break;
    	}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
			
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Example: on the first launch there are 7 pages, positions 0 to 6, where the last one
			// is the exit page.
			return (isFirst ? 7 : 6);
		}
		
		/**
		 * Removes the view that instantiateItem added for this position.
		 */
		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager)view).removeView((View)object);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity check is enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(View view, int position) {
			LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; it is attached to the pager by addView below.
			View v = inflater.inflate(R.layout.guide_row, null);
			TextView txtTitle = (TextView)v.findViewById(R.id.txtTitle);
			ImageView imgMain = (ImageView)v.findViewById(R.id.imgMain);
			TextView txtDetail = (TextView)v.findViewById(R.id.txtDetail);
			
			// Position 6 matches no case, so the extra page keeps the guide_row layout's defaults,
			// with no title, image or detail set here.
			switch(position){
				case 0:
					// The first page gets a title of one space rather than a string resource.
					txtTitle.setText(" ");
					imgMain.setBackgroundResource(R.drawable.guide_img_1);
					txtDetail.setText(R.string.guide_detail_1);
					break;
					
				case 1:
					txtTitle.setText(R.string.guide_title_2);
					imgMain.setBackgroundResource(R.drawable.guide_img_2);
					txtDetail.setText(R.string.guide_detail_2);
					break;
	
				case 2:
					txtTitle.setText(R.string.guide_title_3);
					imgMain.setBackgroundResource(R.drawable.guide_img_3);
					txtDetail.setText(R.string.guide_detail_3);
					break;
	
				case 3:
					txtTitle.setText(R.string.guide_title_4);
					imgMain.setBackgroundResource(R.drawable.guide_img_4);
					txtDetail.setText(R.string.guide_detail_4);
					break;
	
				case 4:
					txtTitle.setText(R.string.guide_title_5);
					imgMain.setBackgroundResource(R.drawable.guide_img_5);
					txtDetail.setText(R.string.guide_detail_5);
					break;
	
				case 5:
					txtTitle.setText(R.string.guide_title_6);
					imgMain.setBackgroundResource(R.drawable.guide_img_6);
					txtDetail.setText(R.string.guide_detail_6);
					break;				
			}
			
			((ViewPager)view).addView(v, 0);
			// This view is the key object that isViewFromObject and destroyItem later receive.
			return v;
		}
	}
}
