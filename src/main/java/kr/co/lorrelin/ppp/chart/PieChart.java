package kr.co.lorrelin.ppp.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.lorrelin.pingpong.R;

/**
 * Pie chart drawn from a list of TitleValueColorEntity. While the init flag is set (no answer
 * yet) every entry gets an equal slice in its colour and no caption. Otherwise each slice follows
 * its value and shows its title and its share in percent; slices of 0 are not drawn.
 */
public class PieChart extends View implements IChart {
	private List<TitleValueColorEntity> data = new ArrayList<TitleValueColorEntity>();
	private boolean initFlag = true;

	private Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		slicePaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.parseColor(getContext().getString(R.color.dark_text)));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	public void setData(List<TitleValueColorEntity> data) {
		this.data = new ArrayList<TitleValueColorEntity>(data);
		invalidate();
	}

	public void setInitFlag(boolean initFlag) {
		this.initFlag = initFlag;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = data.size();
		if (count == 0)
			return;

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = Math.min(width, height) / 2;
		if (radius <= 0)
			return;
		float cx = getPaddingLeft() + width / 2;
		float cy = getPaddingTop() + height / 2;
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		float total = 0;
		for (TitleValueColorEntity entry : data)
			total += entry.getValue();
		// Without any value there is nothing to share out.
		if (!initFlag && total <= 0)
			return;

		textPaint.setTextSize(radius / 7);
		float lineHeight = textPaint.getFontSpacing();

		// Slices start at 12 o'clock and go clockwise.
		float startAngle = -90;
		for (TitleValueColorEntity entry : data) {
			float sweep = initFlag ? 360f / count : 360f * entry.getValue() / total;
			if (sweep <= 0)
				continue;

			slicePaint.setColor(entry.getColor());
			canvas.drawArc(oval, startAngle, sweep, true, slicePaint);

			if (!initFlag) {
				// Caption in the middle of the slice, at 60% of the radius (the centre for a
				// full circle).
				double middle = Math.toRadians(startAngle + sweep / 2);
				float distance = sweep >= 360 ? 0 : radius * 0.6f;
				float tx = cx + (float) (Math.cos(middle) * distance);
				float ty = cy + (float) (Math.sin(middle) * distance);
				int percent = Math.round(entry.getValue() * 100 / total);
				// Two lines, title over share, centred on that point.
				float baseline = ty - lineHeight / 2 + textPaint.getTextSize() / 3;
				canvas.drawText(entry.getTitle(), tx, baseline, textPaint);
				canvas.drawText(percent + "%", tx, baseline + lineHeight, textPaint);
			}
			startAngle += sweep;
		}
	}
}
