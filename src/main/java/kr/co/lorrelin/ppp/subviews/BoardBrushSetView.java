/*
 * A horizontal toolbar of three colour swatches, an eraser and an erase-all button for the board.
 * Each click updates which swatch or eraser is highlighted and forwards the choice to a single
 * listener set through setBrushListener. The selected colour is held only in brushColor, and the
 * highlight is recomputed from it after every colour click.
 */
package kr.co.lorrelin.ppp.subviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.co.lorrelin.pingpong.R;

public class BoardBrushSetView extends LinearLayout implements View.OnClickListener{
	/**
	 * Of these callbacks, this view calls only setColor, erase and eraseAll; setWidth is never
	 * called here.
	 */
	public interface BoardBrushSetListener {
		void setWidth(int width);
		void setColor(int color);
		void erase();
		void eraseAll();
	}
	
	public BoardBrushSetView(Context context){
		super(context);
		_context = context;
		init();
	}
	public BoardBrushSetView(Context context, AttributeSet attrs){
		super(context, attrs);
		_context = context;
		init();
	}
	
	/**
	 * Both constructors store _context before calling this, because the inflater is fetched
	 * through it. With attachToRoot true, inflate returns this view itself, so each findViewById
	 * below searches the inflated children.
	 */
	public void init(){
		// Horizontal Align...
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Layout Infate...
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.brush_set_view_board, this, true);
		
		// 지우개 버튼
		btnEraser = (RelativeLayout)contentView.findViewById(R.id.erase);
		btnEraser.setOnClickListener(this);
		
		// Kept as a local because erase-all never changes any highlight.
		RelativeLayout btnEraserAll = (RelativeLayout)contentView.findViewById(R.id.eraserAll);
		btnEraserAll.setOnClickListener(this);
	
		Button btnPurple = (Button)contentView.findViewById(R.id.purple);
		btnPurple.setOnClickListener(this);
		Button btnYellow = (Button)contentView.findViewById(R.id.yellow);
		btnYellow.setOnClickListener(this);
		Button btnGreen = (Button)contentView.findViewById(R.id.green);
		btnGreen.setOnClickListener(this);
		
		// 버튼 선택시 백그라운드 바꾸기 위한뷰
        purpleBG = (RelativeLayout)contentView.findViewById(R.id.purple_bg);
        yellowBG = (RelativeLayout)contentView.findViewById(R.id.yellow_bg);
        greenBG = (RelativeLayout)contentView.findViewById(R.id.green_bg);
		
	}
	public void setBrushListener(BoardBrushSetListener lis){
		_listener = lis;
	}
	/**
	 * Clears every highlight, eraser included, then focuses only the swatch matching brushColor,
	 * so picking a colour also drops the eraser's highlight.
	 */
	private void refreshBtnColorStatus(){
		btnEraser.setBackgroundResource(R.drawable.transparent);
		purpleBG.setBackgroundResource(R.drawable.transparent);
		yellowBG.setBackgroundResource(R.drawable.transparent);
		greenBG.setBackgroundResource(R.drawable.transparent);
		
		switch(brushColor){
		case BRUSH_COLOR_YELLOW:
			yellowBG.setBackgroundResource(R.drawable.round_focus_black);
			break;
		case BRUSH_COLOR_GREEN:
			greenBG.setBackgroundResource(R.drawable.round_focus_black);
			break;
		case BRUSH_COLOR_PURPLE:
			purpleBG.setBackgroundResource(R.drawable.round_focus_black);
			break;
		}
	}

    /**** Override Methods ****/
	@Override protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}
	
	// Click Event Handler
	@Override
	public void onClick(View v) {
		// setBrushListener must have been called before the first click, since every case calls
		// _listener without a null check.
		switch(v.getId()){
		
		case R.id.yellow:
			{
				brushColor = BRUSH_COLOR_YELLOW;
				refreshBtnColorStatus();
				// The colour resource is read as its string form and parsed into an ARGB int for
				// the listener.
				_listener.setColor(Color.parseColor(_context.getString(R.color.board_draw_yellow)));				}
			break;
		case R.id.purple:
			{
				brushColor = BRUSH_COLOR_PURPLE;
				refreshBtnColorStatus();
				_listener.setColor(Color.parseColor(_context.getString(R.color.board_draw_purple)));
			}
			break;
		case R.id.green:
			{
				brushColor = BRUSH_COLOR_GREEN;
				refreshBtnColorStatus();
				_listener.setColor(Color.parseColor(_context.getString(R.color.board_draw_green)));
			}
			break;
		case R.id.erase:
			{
					// brushColor is left unchanged here, so the eraser highlight lasts until
					// refreshBtnColorStatus runs on the next colour click.
					btnEraser.setBackgroundResource(R.color.board_drawset_bg_focus);
					purpleBG.setBackgroundResource(R.drawable.transparent);
					yellowBG.setBackgroundResource(R.drawable.transparent);
					greenBG.setBackgroundResource(R.drawable.transparent);
				_listener.erase();
			}
			break;
		case R.id.eraserAll:
			_listener.eraseAll();
			break;
		}
	}
	//fields
	private BoardBrushSetListener _listener;
	private Context _context = null;
	
	private final int BRUSH_COLOR_YELLOW = 1;
	private final int BRUSH_COLOR_GREEN = 2;	
	private final int BRUSH_COLOR_PURPLE = 3;
	/**
	 * init does not call refreshBtnColorStatus, so until the first click the highlights are
	 * whatever the layout defines.
	 */
	private int brushColor = BRUSH_COLOR_YELLOW;
	
	private RelativeLayout btnEraser;
	private RelativeLayout purpleBG;
	private RelativeLayout yellowBG;
	private RelativeLayout greenBG;
	
}
