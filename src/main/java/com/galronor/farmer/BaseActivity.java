/*
 * Base for the app's activities: onCreate sets TAG and mContext, runs the subclass's init and
 * initData, builds a connectivity receiver and attaches a right-swipe-to-close gesture. The
 * receiver is registered in onResume and unregistered in onPause and finish, and it passes mobile
 * and Wi-Fi state to onNetworkChanged. Subclasses supply init, initData and onNetworkChanged, and
 * can turn the swipe off through setTouch2BackEnable.
 */
package com.galronor.farmer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {
	private BroadcastReceiver networkReceiver = null;
	private String exitActionStr = null;
	private boolean isFirstReceiveNetworkStatus = true;

	public Context mContext = null;
	public String TAG = null;
	private IntentFilter filter = null;

	/**
	 * 使能右滑退出
	 */
	private boolean isTouch2BackEnable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TAG and mContext are set before init and initData so that subclasses can use them there.
		TAG = this.getClass().getSimpleName();
		exitActionStr = getPackageName() + ".exit";
		mContext = this;
		init();
		initData();
		initNetwork();
		// Runs after init and initData because it attaches to whatever view is the decor view's
		// first child at this point.
		initScrollLeft2Back();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Only builds the filter and receiver; registration waits for onResume.
	 */
	private void initNetwork() {
		filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// CONNECTIVITY_ACTION is sticky, so registering delivers the current state at
				// once. That first delivery is skipped; later changes, and the state delivered again
				// when onResume registers after a pause, reach onNetworkChanged.
				if (isFirstReceiveNetworkStatus) {
					isFirstReceiveNetworkStatus = false;
				} else {
					ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					boolean isMobNetConnected = false;
					// A missing mobile network info makes isConnected throw, and the catch then
					// leaves mobile counted as disconnected.
					try {
						NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						isMobNetConnected = mobNetInfo.isConnected();
					} catch (Exception e) {
					}
					NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					boolean isWifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
					onNetworkChanged(isMobNetConnected, isWifiConnected);
				}
			}
		};
	}

	@Override
	public void finish() {
		// Unregistering a receiver that is not registered (for example after onPause already did
		// it) throws, so the catch lets super.finish still run.
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		// Registers again on every resume, pairing with the unregister in onPause.
		if (networkReceiver != null && filter != null) {
			registerReceiver(networkReceiver, filter);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}
		super.onPause();
	}

	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	public abstract void init();

	public abstract void initData();

	public abstract void onNetworkChanged(boolean isMobileNetworkConnected, boolean isWifiNetworkConnected);

	/**
	 * Kills the whole process, not just this activity.
	 */
	public void exit() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public void startActivity(Class clazz) {
		startActivity(new Intent(BaseActivity.this, clazz));
	}

	public void startActivityForResult(Class clazz, int requestCode) {
		startActivityForResult(new Intent(BaseActivity.this, clazz), requestCode);
	}

	/**
	 * 滑动返回
	 */
	private int horizontalMinDistance = 220;
	/**
	 * Zero means any fling with nonzero horizontal speed passes the velocity check, so distance
	 * alone decides.
	 */
	private int minVelocity = 0;

	private void initScrollLeft2Back() {
		ViewGroup mContainer = (ViewGroup) getWindow().getDecorView();
		final View v = mContainer.getChildAt(0);
		final GestureDetector mGestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A leftward fling does nothing; a rightward one longer than 220 px closes the
				// activity, e.g. from x=100 to x=400 gives 300 > 220, so finish runs.
				if (e1.getX() - e2.getX() > horizontalMinDistance && Math.abs(velocityX) > minVelocity) {

				} else if (e2.getX() - e1.getX() > horizontalMinDistance && Math.abs(velocityX) > minVelocity) {
					finish();
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
		v.requestFocus();
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true consumes the touches so the detector sees the whole gesture; when
				// disabled, returning false leaves touches to the view's normal handling.
				if(isTouch2BackEnable){
					mGestureDetector.onTouchEvent(event);
					return true;
				}else{
					return false;
				}
			}
		});
	}

	public boolean isTouch2BackEnable() {
		return isTouch2BackEnable;
	}

	public void setTouch2BackEnable(boolean isTouch2BackEnable) {
		this.isTouch2BackEnable = isTouch2BackEnable;
	}
}
