/*
 * Declares a View that only forwards its constructors to View and overrides onDraw with just the
 * superclass call, so it shows only what View itself draws.
 */
package com.galronor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * 节点进度条
 */
public class NodeProgressBar extends View {

	/**
	 * The four-argument View constructor exists only from API 21, and the annotation suppresses
	 * the lint check for it.
	 */
	@SuppressLint("NewApi") 
	public NodeProgressBar(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public NodeProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NodeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
