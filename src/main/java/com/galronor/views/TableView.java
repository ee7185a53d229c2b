/*
 * Draws a bordered table of header rows (Menu) above data rows (LineData). setData stores both
 * lists, works out the column widths, resizes the layout params and allocates a bitmap that covers
 * the whole table. In scroll mode it then runs mDrawRunnable on a Canvas over that bitmap, and
 * onDraw only copies the bitmap. In draw-once mode onDraw runs the runnable straight onto the
 * view's canvas. Every cell is drawn by laying out a throwaway TextView and copying its drawing
 * cache.
 */
package com.galronor.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galronor.table.LineData;
import com.galronor.table.Menu;
import com.galronor.tools.DisplayUtils;
import com.galronor.tools.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TableView extends View {

	/**
	 * Data rows, one LineData per column.
	 */
	private List<List<LineData>> lists;
	/**
	 * Header rows, where each Menu spans getLen columns and the last row supplies one entry per
	 * column when widths are derived.
	 */
	private List<List<Menu>> menuList;

	private int marginLeft = 30, marginTop = 30, marginRight = 30,
			marginBottom = 30;

	/**
	 * Sum of all column widths, set in setData.
	 */
	private int maxWidth = 0;

	private Paint mPaint = null;
	/**
	 * 这里的Padding是字符串距离边界的距离
	 */
	private int paddingLeft = 20;
	private int paddingRight = 20;
	private int rowHeight = 60;
	/**
	 * Scratch width reused for each cell while drawing.
	 */
	private int colWidth = -1;
	private int dataColCount = 0;
	/**
	 * Full-table bitmap allocated in setLayoutPararm, and the drawing target in scroll mode.
	 */
	private Bitmap bmp = null;
	/**
	 * Explicit column widths, which getColWidths returns unchanged when set.
	 */
	private List<Integer> colWidthsList = null;

	private int bgColor = Color.WHITE;

	private int model_scroll = MODEL_SCROLL_DRAWING;

	/**
	 * 所有数据在一张长Bitmap上
	 */
	public static final int MODEL_SCROLL_DRAWING = 100;

	/**
	 * 每次onDraw时直接绘制到视图的画布上
	 */
	public static final int MODEL_DRAWING_ONCE = 101;

	private Thread mDrawThread = null;

	/**
	 * Drawing target shared with mDrawRunnable, which is the view canvas in draw-once mode or a
	 * canvas over bmp in scroll mode.
	 */
	private Canvas canvas = null;

	public TableView(Context context) {
		super(context);
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public TableView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Thread.run executes the runnable on the calling thread, so the table is drawn during
		// this onDraw. In scroll mode nothing appears until setData has created bmp.
		if (model_scroll == MODEL_DRAWING_ONCE) {
			this.canvas = canvas;
			if (mDrawThread == null) {
				mDrawThread = new Thread(mDrawRunnable);
				mDrawThread.run();
			} else {
				mDrawThread.interrupt();
				mDrawThread = new Thread(mDrawRunnable);
				mDrawThread.run();
			}

		} else {
			if (bmp != null)
				canvas.drawBitmap(bmp, 0, 0, mPaint);
		}

	}

	/**
	 * Builds the paint on the first run, then draws the horizontal lines, the left border, the
	 * column dividers, the header cells and finally the data cells.
	 */
	private Runnable mDrawRunnable = new Runnable() {
		@Override
		public void run() {
			if (mPaint == null) {
				mPaint = new Paint();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.BLUE);
				mPaint.setTextSize(DisplayUtils.dipToPx(getContext(), 10));
				mPaint.setAntiAlias(true);
				mPaint.setStrokeWidth(DisplayUtils.dipToPx(getContext(), 1));
				mPaint.setColor(Color.BLACK);
			}
			List<Integer> integers = getColWidths();
			canvas.drawLine(marginLeft, marginTop, marginLeft + maxWidth,
					marginTop, mPaint);

			// Each row gets a line at its bottom edge, and maxY ends at the last one. For example,
			// with marginTop 30, rowHeight 60 and 3 rows, lines fall at 90, 150 and 210.
			int allRowCount = (menuList == null ? 0 : menuList.size())
					+ (lists == null ? 0 : lists.size());

			/**
			 * 画每行下的横线
			 */
			int maxY = marginTop;
			for (int i = 0; i < allRowCount; i++) {
				canvas.drawLine(marginLeft, marginTop + rowHeight * (i + 1),
						marginLeft + maxWidth, marginTop + rowHeight * (i + 1),
						mPaint);
				maxY = marginTop + rowHeight * (i + 1);
			}

			/**
			 * 画最左侧的竖线
			 */
			canvas.drawLine(marginLeft, marginTop, marginLeft, maxY, mPaint);

			int menuLen = menuList == null ? 0 : menuList.size();
			int startX = 0, startY = 0, endX = 0;

			/**
			 * 画每个数据列右侧的竖线
			 */
			for (int i = 0; i < dataColCount; i++) {
				startX = marginLeft;
				for (int k = 0; k <= i; k++) {
					startX += integers.get(k);
				}
				endX = startX;
				startY = marginTop
						+ (menuLen == 0 ? 0 : rowHeight * (menuLen - 1));
				canvas.drawLine(startX, startY, endX, maxY, mPaint);
			}

			/**
			 * 画标题部分
			 */
			if (menuList != null) {
				for (int i = 0; i < menuList.size(); i++) {
					List<Menu> menus = menuList.get(i);
					for (int j = 0; j < menus.size(); j++) {
						Menu menu = menus.get(j);
						colWidth = 0;
						int colLen = 0;
						// colLen is the running span through cell j, so the cell covers columns
						// colLen−len..colLen−1. For example, spans [1,2,1] at j=1 give colLen 3
						// and columns 1..2.
						for (int m = 0; m <= j; m++) {
							colLen += menus.get(m).getLen();
						}
						for (int m = colLen - menu.getLen(); m < colLen; m++) {
							colWidth += integers.get(m);
						}
						TextView tv_tip = new TextView(getContext());
						tv_tip.setWidth(colWidth);
						tv_tip.setHeight(rowHeight);
						tv_tip.setGravity(Gravity.CENTER);
						tv_tip.setText(Html.fromHtml(menu.getText()));
						tv_tip.setTextColor(menu.getTextColor());
						tv_tip.setTextSize(menu.getTextSize());
						Bitmap bmp = convertViewToBitmap(tv_tip, colWidth,
								rowHeight);
						if (bmp == null) {
							Log.e("View", "bmp is null");
						} else {
							// Adds one column width per earlier cell, which fits the last header
							// row, where this offset is used.
							int bmpX = marginLeft;
							for (int k = 0; k < j; k++) {
								bmpX += integers.get(k);
							}
							// For upper header rows, lensBmp counts the columns before cell j (its
							// left edge) and lens counts them through j (its right edge, where a
							// divider is drawn). For example, spans [1,2] at j=1 give a left edge
							// of marginLeft+w0 and a divider at marginLeft+w0+w1+w2.
							if (i < menuList.size() - 1) {
								int lens = 0;
								int lensBmp = 0;
								for (int m = 0; m <= j; m++) {
									lens += menus.get(m).getLen();
									if (m != j)
										lensBmp = lens;
								}
								startX = marginLeft;
								int startXBmp = marginLeft;
								for (int k = 0; k < lens; k++) {
									startX += integers.get(k);
								}
								for (int k = 0; k < lensBmp; k++) {
									startXBmp += integers.get(k);
								}
								startY = marginTop + rowHeight * i;
								canvas.drawLine(startX, startY, startX, startY
										+ rowHeight, mPaint);
								canvas.drawBitmap(bmp, startXBmp, marginTop
										+ rowHeight * i, mPaint);
							} else {
								canvas.drawBitmap(bmp, bmpX, marginTop
										+ rowHeight * i, mPaint);
							}

							bmp.recycle();
						}

					}
				}
			}

			/**
			 * 画数据部分
			 */
			if (lists != null) {
				for (int i = 0; i < lists.size(); i++) {
					List<LineData> datas = lists.get(i);
					for (int j = 0; j < datas.size(); j++) {
						LineData data = datas.get(j);
						// Data cell j takes column j's width, and its row sits below menuLen
						// header rows.
						colWidth = integers.get(j);
						TextView tv_tip = new TextView(getContext());
						tv_tip.setWidth(colWidth);
						tv_tip.setHeight(rowHeight);
						tv_tip.setGravity(Gravity.CENTER);
						tv_tip.setText(Html.fromHtml(data.getText()));
						tv_tip.setTextColor(data.getTextColor());
						tv_tip.setTextSize(data.getTextSize());
						Bitmap bmp = convertViewToBitmap(tv_tip, colWidth,
								rowHeight);
						if (bmp == null) {
							Log.e("View", "bmp is null");
						} else {
							int bmpX = marginLeft;
							for (int k = 0; k < j; k++) {
								bmpX += integers.get(k);
							}
							canvas.drawBitmap(bmp, bmpX, marginTop
									+ rowHeight * (i + menuLen), mPaint);
							bmp.recycle();
						}
					}
				}
			}
		}
	};

	/**
	 * Replaces derived widths, and rebuilds only when both lists are already set.
	 */
	public void setColWidth(List<Integer> list) {
		colWidthsList = list;
		if (menuList != null && lists != null)
			setData(menuList, lists);
	}

	@Override
	public void setBackgroundColor(int color) {
		bgColor = color;
		if (menuList != null && lists != null)
			setData(menuList, lists);
	}

	/**
	 * Derived width = 20 + max(textSize × length) over the column's header and data cells + 20,
	 * with header HTML tags removed first. For example, header 10×4=40 and data 10×6=60 give 100.
	 * It needs a non-empty menuList, and each data row needs at least as many cells as the last
	 * header row.
	 */
	public List<Integer> getColWidths() {
		if (colWidthsList != null) {
			return colWidthsList;
		} else {
			List<Integer> colWidths = new ArrayList<Integer>();
			int thisColWidth = 0;
			List<Menu> menus = menuList.get(menuList.size() - 1);
			for (int j = 0; j < menus.size(); j++) {
				Menu menu = menus.get(j);
				thisColWidth = menu.getTextSize()
						* StringUtils.length(StringUtils.delHTMLTag(menu
								.getText()));
				if (lists != null)
					for (int i = 0; i < lists.size(); i++) {
						LineData data = lists.get(i).get(j);
						thisColWidth = thisColWidth > (data.getTextSize() * StringUtils
								.length(data.getText())) ? thisColWidth : data
								.getTextSize() * StringUtils.length(data.getText());
					}
				colWidths.add(paddingLeft + thisColWidth + paddingRight);
			}
			return colWidths;
		}
	}

	/**
	 * Forcing layout to the cell size lets CENTER gravity center the text. The drawing cache can
	 * be null, and callers then log and skip the cell.
	 */
	private Bitmap convertViewToBitmap(View view, int bitmapWidth,
			int bitmapHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, bitmapWidth, bitmapHeight);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();

		return bitmap;
	}

	/**
	 * Takes effect at the next setData, which computes the size and the bitmap.
	 */
	public void setMargin(int _marginTop, int _marginLeft, int _marginRight,
			int _marginBottom) {
		marginLeft = _marginLeft;
		marginRight = _marginRight;
		marginTop = _marginTop;
		marginBottom = _marginBottom;
	}

	/**
	 * Order matters: the lists must be set before the widths are derived, the widths before
	 * sizing, and bmp must exist before the Canvas wraps it.
	 */
	public void setData(List<List<Menu>> _menu, List<List<LineData>> _lists) {

		this.menuList = _menu;
		this.lists = _lists;

		List<Integer> integers = getColWidths();
		int width = 0;
		for (int i = 0; i < integers.size(); i++)
			width += integers.get(i);
		maxWidth = width;
		dataColCount = integers.size();
		setLayoutPararm();
		if (model_scroll == MODEL_SCROLL_DRAWING) {
			canvas = new Canvas(bmp);
			canvas.drawColor(bgColor);
			if (mDrawThread == null) {
				mDrawThread = new Thread(mDrawRunnable);
				mDrawThread.run();
			} else {
				mDrawThread.interrupt();
				mDrawThread = new Thread(mDrawRunnable);
				mDrawThread.run();
			}
		}
	}

	/**
	 * Needs existing layout params and non-null lists. For example, widths summing to 300 with
	 * margins of 30 give width 360, and 7 rows of 60 give height 480, which is a 360×480 ARGB_8888
	 * bitmap of about 691 KB.
	 */
	private void setLayoutPararm() {

		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = maxWidth + marginLeft + marginRight;
		lp.height = marginTop + marginBottom
				+ (rowHeight * (menuList.size() + lists.size()));
		/**
		 * 创建所有数据都显示在这张长bmp上
		 */
		bmp = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
		setLayoutParams(lp);
	}

	/**
	 * 设置视图模式
	 */
	public void setModel(int _model) {
		model_scroll = _model;
	}
}
