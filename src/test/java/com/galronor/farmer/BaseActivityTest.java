/*
 * Exercises BaseActivity through the Screen subclass: its callback on network changes, driven by
 * connectivity broadcasts, and its swipe-to-close gesture. network sets the shadow's mobile and
 * Wi-Fi state, sends the connectivity broadcast and runs the main looper, so the callback has run
 * before anything is checked.
 */
package com.galronor.farmer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	/**
	 * Records each network callback as "mobile wifi", so the list's text shows order and values.
	 */
	public static class Screen extends BaseActivity {
		List<String> changes = new ArrayList<>();

		@Override
		public void init() {
			// init has to set a content view for the activity to lay out and take touch events.
			setContentView(new TextView(this));
		}

		@Override
		public void initData() {
		}

		@Override
		public void onNetworkChanged(boolean mobile, boolean wifi) {
			changes.add(mobile + " " + wifi);
		}
	}

	private ConnectivityManager cm;
	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		tech.caldania.TestSupport.backend();
		Context app = RuntimeEnvironment.getApplication();
		cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// the system keeps the last connectivity broadcast sticky
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// setup runs the activity from create through resume.
		controller = Robolectric.buildActivity(Screen.class).setup();
		screen = controller.get();
	}

	private void network(boolean mobile, boolean wifi) {
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void networkCallback() {
		// The sticky broadcast delivered on registration adds no entry, so only later broadcasts
		// are recorded.
		assertTrue(screen.changes.isEmpty());
		network(false, true);
		network(true, false);
		assertEquals("[false true, true false]", screen.changes.toString());
		// After pause and resume a broadcast still gives exactly one callback, so the receiver is
		// not registered twice.
		controller.pause().resume();
		screen.changes.clear();
		network(false, false);
		assertEquals("[false false]", screen.changes.toString());
		// a device without Wi-Fi reports it as not connected
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// A null Wi-Fi entry is reported as false.
		assertEquals("[false false, false false]", screen.changes.toString());
	}

	/**
	 * Dispatches down, move to the midpoint and up, 50 ms apart at height 100.
	 */
	private void swipe(float from, float to) {
		long t = SystemClock.uptimeMillis();
		float[] xs = {from, (from + to) / 2, to};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + 50 * i, actions[i], xs[i], 100, 0);
			screen.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	@Test
	public void swipeToClose() {
		// A swipe from right to left does not close the screen.
		swipe(280, 20);
		assertFalse(screen.isFinishing());
		// too short a swipe
		swipe(20, 200);
		assertFalse(screen.isFinishing());
		screen.setTouch2BackEnable(false);
		swipe(20, 300);
		assertFalse(screen.isFinishing());
		screen.setTouch2BackEnable(true);
		swipe(20, 300);
		assertTrue(screen.isFinishing());
	}
}
