/*
 * Drives XListView with real touch events and selections, and counts the refresh and load-more
 * callbacks in fields. TableView and BatteryView are drawn into bitmaps so their pixels can be
 * checked. Native graphics mode makes the drawing real, so colours at chosen points can be
 * asserted. Each test starts the backend and builds its own Activity.
 */
package com.galronor.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galronor.farmer.R;
import com.galronor.table.LineData;
import com.galronor.table.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	private Activity activity;
	/**
	 * Incremented by the listener installed in list(). JUnit creates a new instance for each test,
	 * so both start at zero.
	 */
	private int refreshes, loads;

	@Before
	public void setUp() throws Exception {
		tech.caldania.TestSupport.backend();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Holds 40 items. The header sits at adapter position 0, so position 41 is the row after the
	 * last item.
	 */
	private XListView list() {
		XListView list = new XListView(activity);
		List<String> data = new ArrayList<>();
		for (int i = 0; i < 40; i++) data.add("item " + i);
		list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, data));
		list.setXListViewListener(new onXListViewActionListener() {
			public void onRefresh() { refreshes++; }
			public void onLoadmore() { loads++; }
		});
		activity.setContentView(list);
		idle();
		return list;
	}

	private void touch(View v, int action, float y) {
		// Every event is at x 50, so only y changes. Each obtain is paired with a recycle.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Presses at y 10, moves in 10px steps up to to, and releases there. The pull distance decides
	 * whether a refresh starts: 60 stays below the threshold and 250 passes it.
	 */
	private void pull(XListView list, int to) {
		touch(list, MotionEvent.ACTION_DOWN, 10);
		for (int y = 20; y <= to; y += 10) touch(list, MotionEvent.ACTION_MOVE, y);
		touch(list, MotionEvent.ACTION_UP, to);
		idle();
	}

	private View header(XListView list) {
		// The header is row 0 of the list's adapter, and a fresh getView returns its current
		// state.
		return list.getAdapter().getView(0, null, list);
	}

	private String tip(XListView list) {
		return ((TextView) header(list).findViewById(R.id.tv_refresh_tip_header)).getText().toString();
	}

	@Test
	public void pullToRefresh() {
		XListView list = list();
		pull(list, 60);
		assertEquals(0, refreshes);
		// After a short pull the header collapses back to GONE with a height of 0.
		assertEquals(View.GONE, header(list).getVisibility());
		assertEquals(0, header(list).getLayoutParams().height);
		pull(list, 250);
		assertEquals(1, refreshes);
		assertEquals("正在刷新", tip(list));
		assertEquals(40, header(list).getLayoutParams().height);
		// the header stays in view while refreshing, whatever scroll event follows
		list.onScroll(list, 0, 5, 42);
		idle();
		// The scroll event does not move the list, so row 0, the header, stays first.
		assertEquals(0, list.getFirstVisiblePosition());
		// pulling again while it refreshes does nothing
		pull(list, 250);
		assertEquals(1, refreshes);
		// Ending the refresh resets the tip and fills the last-refresh time label, and a new pull
		// is accepted again.
		list.refreshOver();
		assertEquals("继续下拉刷新", tip(list));
		assertTrue(((TextView) header(list).findViewById(R.id.tv_time_tip_header)).getText().toString().startsWith("上次刷新：20"));
		pull(list, 250);
		assertEquals(2, refreshes);
	}

	@Test
	public void loadMore() {
		XListView list = list();
		assertEquals(0, loads);
		list.setSelection(41);
		idle();
		// Reaching the row after the items starts one load. Leaving and returning while the load
		// is running starts none. After loadMoreOver, the next arrival loads again.
		assertEquals(1, loads);
		list.setSelection(30);
		idle();
		list.setSelection(41);
		idle();
		assertEquals(1, loads);
		list.loadMoreOver();
		list.setSelection(30);
		idle();
		list.setSelection(41);
		idle();
		assertEquals(2, loads);
	}

	/**
	 * Measuring with EXACTLY specs and laying out by hand lets a view draw without a window.
	 */
	private Bitmap draw(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/**
	 * Scans the rectangle [x0,x1)×[y0,y1) for a strongly red, low-green pixel. This tolerates
	 * anti-aliased text edges.
	 */
	private boolean hasRed(Bitmap b, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (Color.red(b.getPixel(x, y)) > 200 && Color.green(b.getPixel(x, y)) < 80) return true;
		return false;
	}

	/**
	 * A grid-line pixel is fairly opaque and not reddish, which tells it apart from the red text.
	 */
	private boolean line(Bitmap b, int x, int y) {
		return Color.alpha(b.getPixel(x, y)) > 100 && Color.red(b.getPixel(x, y)) < 150;
	}

	@Test
	public void tableDrawing() {
		// Both drawing models must give the same sizes, widths and grid. Only the background at
		// (15,15) differs.
		for (int model : new int[] {TableView.MODEL_SCROLL_DRAWING, TableView.MODEL_DRAWING_ONCE}) {
			TableView table = new TableView(activity);
			FrameLayout root = new FrameLayout(activity);
			root.addView(table, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			table.setModel(model);
			// set before any data: kept for the drawing
			table.setBackgroundColor(Color.YELLOW);
			List<List<Menu>> menus = Arrays.asList(Arrays.asList(new Menu("<b>Fruit</b>", Color.BLACK, 10, 2)),
					Arrays.asList(new Menu("Name", Color.BLACK, 10, 1), new Menu("Price", Color.BLACK, 10, 1)));
			List<LineData> row = Arrays.asList(new LineData("Apple", Color.RED, 10), new LineData("3", Color.BLACK, 10));
			table.setData(menus, Arrays.asList(row, row));
			// Two columns of 90 each. setData also fixes the layout params to 240×300, replacing
			// WRAP_CONTENT.
			assertEquals(Arrays.asList(90, 90), table.getColWidths());
			ViewGroup.LayoutParams lp = table.getLayoutParams();
			assertEquals(240, lp.width);
			assertEquals(300, lp.height);
			Bitmap b = draw(table, 240, 300);
			// In scroll-drawing mode the yellow background stays visible. In draw-once mode the
			// pixel is transparent (0).
			assertEquals(model == TableView.MODEL_SCROLL_DRAWING ? Color.YELLOW : 0, b.getPixel(15, 15));
			// There are vertical lines at x 30 and 120 in the row area and a horizontal line at y
			// 90. There is no divider at (120,35), because the top header row holds a single Menu.
			assertTrue(line(b, 30, 200) && line(b, 120, 200) && line(b, 100, 90));
			assertFalse(line(b, 120, 35));
			// The red "Apple" text lies only in the left column's rows.
			assertTrue(hasRed(b, 30, 150, 120, 210));
			assertFalse(hasRed(b, 121, 150, 210, 210));
		}
	}

	@Test
	public void batteryLevels() {
		BatteryView battery = new BatteryView(activity);
		battery.setColor(Color.GREEN);
		battery.setPower(50);
		Bitmap b = draw(battery, 120, 60);
		// At power 50 in a 120×60 view, x 70 is filled, x 60 is empty and x 116 is drawn in the
		// colour.
		assertEquals(Color.GREEN, b.getPixel(70, 30));
		assertEquals(0, b.getPixel(60, 30));
		assertEquals(Color.GREEN, b.getPixel(116, 30));
		int[] colors = {0xFF00923F, 0xFFFF5500, 0xFFFF0000, 0xFFFF0000};
		String[] texts = {"可安全飞行", "可安全飞行", "电池电量低", "电池电量低"};
		// Levels 0 to 2 each pick a colour and a text. Level 7 is asserted against index 3, which
		// repeats index 2's red and text.
		for (int level = 0; level < 4; level++) {
			battery.setLevel(level == 3 ? 7 : level);
			assertEquals(colors[level], battery.getWarningColor());
			assertEquals(texts[level], battery.getWarningText());
		}
	}
}
