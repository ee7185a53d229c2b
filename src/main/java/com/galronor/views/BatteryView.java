/*
 * Draws a battery icon: an outlined terminal nub on the left, an outlined body to its right, and a
 * solid bar filling the body from its right edge in proportion to a power percentage. setPower and
 * setColor store their value and request a redraw. The 0/1/2 level only selects what the warning
 * color and warning text getters return, and setting it does not redraw.
 */
package com.galronor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
	private Paint mPaint=null;
	private int power=0;
	private int color=Color.WHITE;
	private int level=1;//level 0,1,2
	public BatteryView(Context context) {
		super(context);
	}
	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mPaint==null)
			mPaint=new Paint();
		int height=this.getHeight();
		int width=this.getWidth();
		mPaint.setColor(color);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);
		// The nub spans the left sixth of the width and the middle half of the height, and the
		// body takes the rest. For example, at 120×40 the nub is x 0..20, y 10..30 and the body is
		// x 20..120.
		canvas.drawRect(0, height/4, width/6, (height*3)/4, mPaint);
		canvas.drawRect(width/6, 0, width, height, mPaint);
		int top=3;
		int bottom=height-3;
		
		// Power is read as a percent of the body width, with the bar inset 3 px from the top,
		// bottom and right. For example, power 50 at width 120 gives w = 0.5·100 = 50, so the bar
		// runs from left 67 to right 117.
		float d=(float)this.power/100;
		float w=d*(width-width/6);
		float left=(float)width-w-3;
		int right=width-3;
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(left, top, right, bottom, mPaint);
	}
	public void setPower(int power) {
		this.power=power;
		invalidate();
	}
	public void setColor(int color) {
		this.color=color;
		invalidate();
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getPower() {
		return power;
	}
	
	/**
	 * Each level maps to its own opaque ARGB color, and any level other than 0 or 1 takes the last
	 * branch.
	 */
	public int getWarningColor(){
		if(level==0){
			return 0xFF00923F;
		}else if(level==1){
			return 0xFFFF5500;
		}else{
			return 0xFFFF0000;
		}
	}
	
	/**
	 * Levels 0 and 1 return the same text, and every other level gets the low-battery text.
	 */
	public String getWarningText(){
		if(level==0){
			return "可安全飞行";
		}else if(level==1){
			return "可安全飞行";
		}else{
			return "电池电量低";
		}
	}
	
	
}
