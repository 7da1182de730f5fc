package kr.co.lorrelin.ppp.chart;

/**
 * One slice of a chart: its caption, its value (a count or a weight) and its colour (ARGB).
 */
public class TitleValueColorEntity {
	private String title;
	private float value;
	private int color;

	public TitleValueColorEntity(String title, float value, int color) {
		this.title = title;
		this.value = value;
		this.color = color;
	}

	public String getTitle() {
		return title;
	}

	public float getValue() {
		return value;
	}

	public int getColor() {
		return color;
	}
}
