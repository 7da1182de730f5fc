/*
 * The drawing palette: six colour swatches, two brush widths, an eraser and erase-all, laid out in
 * a row and reported to one listener. Clicks update brushWidth, brushColor and eraserState,
 * repaint the matching highlights, then call the listener. Every colour click also resends the
 * current width, so after erasing the stroke returns to the chosen width. While the eraser is on,
 * width clicks are ignored until a colour is picked.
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

public class BrushSetView extends LinearLayout implements View.OnClickListener{
	/**
	 * setWidth receives pixels-or-units as computed here: 10 or 20 for the two brushes, 50 for the
	 * eraser.
	 */
	public interface BrushSetListener {
		void setWidth(int width);
		void setColor(int color);
		void erase();
		void eraseAll();
	}
	
	public BrushSetView(Context context){
		super(context);
		_context = context;
		init();
	}
	public BrushSetView(Context context, AttributeSet attrs){
		super(context, attrs);
		_context = context;
		init();
	}
	
	/**
	 * Must run after _context is stored; both constructors guarantee that order.
	 */
	public void init(){
		// Horizontal Align...
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Layout Infate...
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.brush_set_view, this, true);
		
		// 지우개 버튼
		btnEraser = (RelativeLayout)contentView.findViewById(R.id.erase);
		btnEraser.setOnClickListener(this);
		
		// These two views are found again below as brush1BG and brush2BG, because the size buttons
		// are their own highlight backgrounds.
		RelativeLayout btnSizeBrush1 = (RelativeLayout)contentView.findViewById(R.id.brush1);
		btnSizeBrush1.setOnClickListener(this);
		RelativeLayout btnSizeBrush2 = (RelativeLayout)contentView.findViewById(R.id.brush2);
		btnSizeBrush2.setOnClickListener(this);
		RelativeLayout btnEraserAll = (RelativeLayout)contentView.findViewById(R.id.eraserAll);
		btnEraserAll.setOnClickListener(this);
	
		Button btnPurple = (Button)contentView.findViewById(R.id.purple);
		btnPurple.setOnClickListener(this);
		Button btnYellow = (Button)contentView.findViewById(R.id.yellow);
		btnYellow.setOnClickListener(this);
		Button btnRed = (Button)contentView.findViewById(R.id.red);
		btnRed.setOnClickListener(this);
		Button btnBlack = (Button)contentView.findViewById(R.id.black);
		btnBlack.setOnClickListener(this);
		Button btnGreen = (Button)contentView.findViewById(R.id.green);
		btnGreen.setOnClickListener(this);
		Button btnBlue = (Button)contentView.findViewById(R.id.blue);
		btnBlue.setOnClickListener(this);
		
		// 버튼 선택시 백그라운드 바꾸기 위한뷰
		brush1BG = (RelativeLayout)contentView.findViewById(R.id.brush1);
		brush2BG = (RelativeLayout)contentView.findViewById(R.id.brush2);
        purpleBG = (RelativeLayout)contentView.findViewById(R.id.purple_bg);
        yellowBG = (RelativeLayout)contentView.findViewById(R.id.yellow_bg);
        redBG = (RelativeLayout)contentView.findViewById(R.id.red_bg);
        blackBG = (RelativeLayout)contentView.findViewById(R.id.black_bg);
        greenBG = (RelativeLayout)contentView.findViewById(R.id.green_bg);
        blueBG = (RelativeLayout)contentView.findViewById(R.id.blue_bg);
		
	}
	public void setBrushListener(BrushSetListener lis){
		_listener = lis;
	}
	/**
	 * Sets one width button to the focus colour and the other to white; any value other than the
	 * two indexes leaves both untouched.
	 */
	private void refreshBtnWidthStatus(){
		switch(brushWidth){
		case BRUSH_WIDTH1_INDEX:
			brush1BG.setBackgroundResource(R.color.drawset_bg_focus);
			brush2BG.setBackgroundResource(R.color.white);
			break;
		case BRUSH_WIDTH2_INDEX:
			brush1BG.setBackgroundResource(R.color.white);
			brush2BG.setBackgroundResource(R.color.drawset_bg_focus);
			break;
		}
	}
	/**
	 * Resets the eraser and all six swatches to white, then gives only the swatch for brushColor
	 * the round focus drawable.
	 */
	private void refreshBtnColorStatus(){
		btnEraser.setBackgroundResource(R.color.white);
		purpleBG.setBackgroundResource(R.color.white);
		yellowBG.setBackgroundResource(R.color.white);
		redBG.setBackgroundResource(R.color.white);
		blackBG.setBackgroundResource(R.color.white);
		greenBG.setBackgroundResource(R.color.white);
		blueBG.setBackgroundResource(R.color.white);
		
		switch(brushColor){
		case BRUSH_COLOR_BLACK:
			blackBG.setBackgroundResource(R.drawable.round_focus);
			break;
		case BRUSH_COLOR_RED:
			redBG.setBackgroundResource(R.drawable.round_focus);
			break;
		case BRUSH_COLOR_YELLOW:
			yellowBG.setBackgroundResource(R.drawable.round_focus);
			break;
		case BRUSH_COLOR_GREEN:
			greenBG.setBackgroundResource(R.drawable.round_focus);
			break;
		case BRUSH_COLOR_BLUE:
			blueBG.setBackgroundResource(R.drawable.round_focus);
			break;
		case BRUSH_COLOR_PURPLE:
			purpleBG.setBackgroundResource(R.drawable.round_focus);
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
		// _listener must be set via setBrushListener before any click reaches here, as no case
		// checks it for null.
		switch(v.getId()){
		
		case R.id.yellow:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_YELLOW;
				refreshBtnColorStatus();
				// Width is the index times ten, e.g. brush2 selected earlier gives 2*10 = 20,
				// restoring the brush width after an eraser width of 50.
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.yellow)));
			}
			break;
		case R.id.purple:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_PURPLE;
				refreshBtnColorStatus();
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.purple)));
			}
			break;
		case R.id.green:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_GREEN;
				refreshBtnColorStatus();
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.green)));
			}
			break;
		case R.id.brush1:
			{
				// Ignored while erasing, so the eraser's width and the stored brush width stay
				// apart; the choice takes effect only after a colour click.
				if(!eraserState)
				{
					brushWidth = BRUSH_WIDTH1_INDEX;
					refreshBtnWidthStatus();
					_listener.setWidth(brushWidth*10);
				}
			}
			break;
		case R.id.brush2:
			{
				if(!eraserState)
				{
					brushWidth = BRUSH_WIDTH2_INDEX;
					refreshBtnWidthStatus();
					_listener.setWidth(brushWidth*10);
				}
			}
			break;
		case R.id.black:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_BLACK;
				refreshBtnColorStatus();
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.draw_black)));
			}
			break;
		case R.id.red:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_RED;
				refreshBtnColorStatus();
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.red)));
			}
			break;
		case R.id.blue:
			{
				eraserState = false;
				brushColor = BRUSH_COLOR_BLUE;
				refreshBtnColorStatus();
				_listener.setWidth(brushWidth*10);
				_listener.setColor(Color.parseColor(_context.getString(R.color.blue)));
			}
			break;
		case R.id.erase:
			{
				// Every eraser click turns erasing on, with the highlight and width 50; only a color
				// click turns it off again.
				eraserState = true;
					// The width highlight is not touched, so the last chosen brush stays marked
					// while erasing.
					btnEraser.setBackgroundResource(R.color.drawset_bg_focus);
					purpleBG.setBackgroundResource(R.color.white);
					yellowBG.setBackgroundResource(R.color.white);
					redBG.setBackgroundResource(R.color.white);
					blackBG.setBackgroundResource(R.color.white);
					greenBG.setBackgroundResource(R.color.white);
					blueBG.setBackgroundResource(R.color.white);
				// Width is sent before erase, so the listener already holds the eraser width when
				// it switches mode.
				_listener.setWidth(50);
				_listener.erase();
			}
			break;
		case R.id.eraserAll:
			// Changes no state or highlight here; eraser or colour mode carries on afterwards.
			_listener.eraseAll();
			break;
		}
	}
	//fields
	private BrushSetListener _listener;
	private Context _context = null;
	
	/**
	 * Width indexes, multiplied by ten when sent to the listener.
	 */
	private final int BRUSH_WIDTH1_INDEX = 1;
	private final int BRUSH_WIDTH2_INDEX = 2;
	/**
	 * Internal codes used only to pick which swatch to highlight; the actual colours come from
	 * resources.
	 */
	private final int BRUSH_COLOR_BLACK = 1;
	private final int BRUSH_COLOR_RED = 2;	
	private final int BRUSH_COLOR_YELLOW = 3;
	private final int BRUSH_COLOR_GREEN = 4;
	private final int BRUSH_COLOR_BLUE = 5;
	private final int BRUSH_COLOR_PURPLE = 6;
	
	private int brushWidth = BRUSH_WIDTH1_INDEX;
	private int brushColor = BRUSH_COLOR_BLACK;
	
	/**
	 * True from an eraser click until the next colour click; only the width cases read it.
	 */
	private boolean eraserState = false;
	
	private RelativeLayout btnEraser;
	private RelativeLayout brush1BG;
	private RelativeLayout brush2BG;
	private RelativeLayout purpleBG;
	private RelativeLayout yellowBG;
	private RelativeLayout redBG;
	private RelativeLayout blackBG;
	private RelativeLayout greenBG;
	private RelativeLayout blueBG;
	
}
