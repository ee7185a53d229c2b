package com.galronor.table;

/**
 * TableView的一个表头单元格：文字（可含HTML）、颜色、字号，以及横跨的列数len
 */
public class Menu {
	private String text;
	private int textColor;
	private int textSize;
	private int len;

	public Menu(String text, int textColor, int textSize, int len) {
		this.text = text;
		this.textColor = textColor;
		this.textSize = textSize;
		this.len = len;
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

	public int getLen() {
		return len;
	}
}
