/*
 * Value object for one cell; its three fields are set once in the constructor and only read
 * afterwards.
 */
package com.galronor.table;

/**
 * TableView的一个数据单元格：文字（可含HTML）、颜色、字号
 */
public class LineData {
	private String text;
	private int textColor;
	private int textSize;

	public LineData(String text, int textColor, int textSize) {
		this.text = text;
		this.textColor = textColor;
		this.textSize = textSize;
	}

	public String getText() {
		return text;
	}

	public int getTextColor() {
		return textColor;
	}

	public int getTextSize() {
		return textSize;
	}
}
