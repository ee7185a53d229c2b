/*
 * Adds only len; text, color and size go through the LineData constructor.
 */
package com.galronor.table;

/**
 * TableView的一个表头单元格：文字（可含HTML）、颜色、字号，以及横跨的列数len
 */
public class Menu extends LineData {
	private int len;

	public Menu(String text, int textColor, int textSize, int len) {
		super(text, textColor, textSize);
		this.len = len;
	}

	public int getLen() {
		return len;
	}
}
