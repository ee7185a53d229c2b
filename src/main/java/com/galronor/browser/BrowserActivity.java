/*
 * Shows the URL passed in the launching Intent inside an in-app WebView, with an editable address
 * bar, an optional caller-supplied title view and a popup menu of page actions. init wires the
 * views, the WebView clients and the address-bar listeners, then starts loading. initData copies
 * stored login cookies into the WebView cookie store. The WebChromeClient and the focus listener
 * together decide whether the address bar shows the page title or its URL. onClick handles the
 * title-bar buttons and the popup rows built by showSetttingWindow.
 */
package com.galronor.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galronor.farmer.BaseActivity;
import com.galronor.farmer.R;
import com.galronor.request.CookieStore;
import com.galronor.tools.DisplayUtils;
import com.galronor.tools.StringUtils;

public class BrowserActivity extends BaseActivity implements OnClickListener {
	private WebView webView = null;
	private ProgressBar loading = null;
	private EditText urlInput = null;
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browser);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void init() {
		url = getIntent().getStringExtra("url");
		// finish does not return from this method, so it is the else branch that keeps the rest of
		// the setup from running when the "url" extra is missing.
		if (url == null) {
			showToast("没有网址找到网址");
			finish();
		} else {
			// The title extras use -1 to mean "not supplied". A custom layout id replaces the
			// built-in title bar, and its text and back views are filled only when their ids are
			// given too.
			int titleCustomId = getIntent().getIntExtra("title_view_id", -1);
			if (titleCustomId != -1) {
				View titleCustom = LayoutInflater.from(mContext).inflate(titleCustomId, null);
				if (titleCustom != null) {
					findViewById(R.id.titleLayout).setVisibility(View.GONE);
					RelativeLayout titleCustomLayout = ((RelativeLayout) findViewById(R.id.titleCustomLayout));
					titleCustomLayout.setVisibility(View.VISIBLE);
					titleCustomLayout.removeAllViews();
					titleCustomLayout.addView(titleCustom);
					int titleTextId = getIntent().getIntExtra("title_text_id", -1);
					if (titleTextId != -1) {
						String titleStr = getIntent().getStringExtra("title");
						if (titleStr != null) {
							TextView titleView = (TextView) titleCustom.findViewById(titleTextId);
							titleView.setText(titleStr);
						}
					}
					int backImgId = getIntent().getIntExtra("title_back_id", -1);
					if (backImgId != -1) {
						ImageView back = (ImageView) titleCustom.findViewById(backImgId);
						// This back view closes the activity outright, unlike R.id.back in
						// onClick, which first steps back through the page history.
						back.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								BrowserActivity.this.finish();
							}
						});
					}
				}
			}
			webView = (WebView) findViewById(R.id.webView);
			loading = (ProgressBar) findViewById(R.id.loading);
			urlInput = (EditText) findViewById(R.id.urlInput);
			urlInput.setText(url);

			// 设置旋转条
			loading.setMax(100);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true after loading the link in this view keeps navigation inside
					// the app, and the address bar shows each followed link.
					view.loadUrl(url); // 如果访问超链接仍然在本webView中打开
					BrowserActivity.this.urlInput.setText(url);
					return true;
				}
			});

			WebSettings setting = webView.getSettings();
			setting.setJavaScriptEnabled(true);
			webView.loadUrl(url);
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int newProgress) {
					// At 100 the bar hides and the address bar shows the page title, unless the
					// user is typing in it.
					if (newProgress == 100) {
						loading.setVisibility(View.GONE);
						if (!BrowserActivity.this.urlInput.isFocused()) {
							BrowserActivity.this.urlInput.setText(webView.getTitle());
						}
					} else {
						loading.setVisibility(View.VISIBLE);
						loading.setProgress(newProgress);
					}
				}
			});
			urlInput.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// On gaining focus the bar shows the editable URL, falling back to the launch
					// URL while the WebView has none. On losing focus it shows "加载中" while the bar
					// is visible, and the title otherwise.
					if (hasFocus) {
						String url = webView.getUrl();
						if (url != null) {
							urlInput.setText(url);
						} else {
							urlInput.setText(BrowserActivity.this.url);
						}
					} else {
						String title = webView.getTitle();
						if (loading.getVisibility() == View.VISIBLE) {
							urlInput.setText("加载中");
						} else {
							urlInput.setText(title);
						}
					}

				}
			});
			urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch (actionId) {
					case EditorInfo.IME_ACTION_GO:
						String url = urlInput.getText().toString();
						// Only IME_ACTION_GO loads, and the text is passed exactly as typed, with
						// no scheme added. Returning false also leaves the action to default
						// handling.
						if (!url.isEmpty()) {
							webView.loadUrl(url);
						}
						break;
					default:
					}
					return false;
				}
			});
		}
	}

	@Override
	public void initData() {
		/**
		 * 同步网页登录态
		 */
		syncCookies();
	}

	@Override
	public void onNetworkChanged(boolean mobNetIsConnected, boolean wifiNetIsConnected) {

	}

	/**
	 * 同步用户的登陆态
	 */
	public void syncCookies() {
		String url = CookieStore.getUrl(this);
		// Cookies are copied only when CookieStore holds both a URL and a non-empty cookie string.
		if (url == null) {
			Log.i("syncCookies", "HTTPRequest 中没有cookie");
		} else {
			String cookies = CookieStore.getCookies(this);

			if (cookies == null || TextUtils.isEmpty(cookies)) {
				Log.i("syncCookies", "HTTPRequest 中没有cookie");
			} else {
				Log.e("url/cookie", url);
				// createInstance has to run before CookieSyncManager.getInstance. In this class it
				// runs only here, so the clear-cookies action depends on this branch having run.
				CookieSyncManager.createInstance(this);
				CookieManager cookie = CookieManager.getInstance();
				cookie.setAcceptCookie(true);
				// Old session cookies are dropped before the stored string is set for the stored
				// URL, and sync then flushes the result.
				cookie.removeSessionCookie();
				cookie.setCookie(url, cookies);
				CookieSyncManager.getInstance().sync();
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			// Back walks the WebView history first and closes the activity only when there is no
			// page left to go back to.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		} else if (v.getId() == R.id.set) {
			Log.e("showSetttingWindow", "" + R.id.set);
			showSetttingWindow(v);
		} else if (v.getId() == R.id.layoutShare) {
			// 分享当前网页
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享"); // 用于邮件的标题
			intent.putExtra(
					Intent.EXTRA_TEXT,
					webView.getTitle() + "。详情请点击："
							+ webView.getUrl()
							+ "【" + getResources().getString(R.string.app_name) + "】");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle())); // 设置分享列表的标题，并且每次都显示分享列表
		} else if (v.getId() == R.id.layoutClear) {
			CookieManager cookie = CookieManager.getInstance();
			cookie.removeAllCookie();
			CookieSyncManager.getInstance().sync();
		} else if (v.getId() == R.id.layoutJS) {
			/**
			 * 控制JS是否启用
			 */
			WebSettings setting = webView.getSettings();
			// The label is looked up inside the clicked row and always names the action the next
			// tap will perform. The reload applies the changed setting to the page.
			TextView tip = (TextView) v.findViewById(R.id.tipJS);

			boolean jsStatus = setting.getJavaScriptEnabled();
			if (jsStatus) {
				setting.setJavaScriptEnabled(false);
				tip.setText("打开JS");
			} else {
				setting.setJavaScriptEnabled(true);
				tip.setText("关闭JS");
			}
			webView.reload();
		} else if (v.getId() == R.id.layoutImg) {
			/**
			 * 控制网页中的图片是否启用
			 */
			WebSettings setting = webView.getSettings();
			TextView tip = (TextView) v.findViewById(R.id.tipImg);
			boolean isBlocked = setting.getBlockNetworkImage();
			if (!isBlocked) {
				setting.setBlockNetworkImage(true);
				tip.setText("打开图片");
			} else {
				setting.setBlockNetworkImage(false);
				tip.setText("关闭图片");
			}
			webView.reload();
		} else if (v.getId() == R.id.layoutBrowser) {
			String url = webView.getUrl();
			// An empty current URL only shows a toast; otherwise the page is handed to whichever
			// app handles ACTION_VIEW.
			if (StringUtils.isEmpty(url)) {
				showToast("暂无地址");
			} else {
				Uri uri = Uri.parse(url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		} else if (v.getId() == R.id.layoutRefresh) {
			webView.reload();
		}
	}

	public void showSetttingWindow(View v) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.view_set_browser_farmer, null);

		WebSettings setting = webView.getSettings();
		TextView tipJS = (TextView) view.findViewById(R.id.tipJS);
		boolean isEnabledJS = setting.getJavaScriptEnabled();
		if (isEnabledJS) {
			tipJS.setText("关闭JS");
		} else {
			tipJS.setText("打开JS");
		}

		TextView tipImg = (TextView) view.findViewById(R.id.tipImg);
		boolean isImgBlocked = setting.getBlockNetworkImage();
		if (isImgBlocked) {
			tipImg.setText("打开图片");
		} else {
			tipImg.setText("关闭图片");
		}

		int windowWidth = DisplayUtils.dipToPx(this, 152);
		// Half the child count is taken as the row count. With 11 children that is 5 rows, giving
		// a height of six 30 dp slots plus 5 px.
		int lineNum = ((LinearLayout) view).getChildCount() / 2;
		int windowHeight = DisplayUtils.dipToPx(this, 30) * (lineNum + 1)
				+ lineNum * 1;
		PopupWindow window = new PopupWindow(view, windowWidth, windowHeight);
		// A background, even an empty one, together with focusable and outside-touchable, lets a
		// tap outside the popup or the back key dismiss it.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// With only TOP gravity, x is measured from the left, so the screen width minus the popup
		// width right-aligns it. y is 40 dp plus DisplayUtils.getStatusHeight from the top.
		window.showAtLocation(v, Gravity.TOP,
				DisplayUtils.getScreenWidth(this) - windowWidth,
				DisplayUtils.dipToPx(this, 40) + DisplayUtils.getStatusHeight(this));
	}
}
