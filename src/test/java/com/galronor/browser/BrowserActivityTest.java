/*
 * Robolectric tests for BrowserActivity against the test backend; open() builds the activity from
 * an intent and grabs the WebView, its shadow and the address bar. They cover loading the intent
 * url, the address bar during loading and on focus, the custom title bar and back handling, the
 * settings popup rows and a missing url.
 */
package com.galronor.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galronor.farmer.R;
import com.galronor.request.CookieStore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Article pages on the backend; tests load 1.html, 2.html and 3.html under it.
     */
    static final String PAGE = Constant.URL.BASE_URL + "article/";
    BrowserActivity a;
    WebView web;
    ShadowWebView sw;
    EditText bar;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    private void open(Intent i) {
        a = Robolectric.buildActivity(BrowserActivity.class, i).setup().get();
        web = a.findViewById(R.id.webView);
        sw = shadowOf(web);
        bar = a.findViewById(R.id.urlInput);
    }

    private void open() {
        open(new Intent().putExtra("url", PAGE + "1.html"));
    }

    @Test
    public void opensIntentUrlAndAddressBarFollows() {
        open();
        ProgressBar loading = a.findViewById(R.id.loading);
        assertEquals(PAGE + "1.html", sw.getLastLoadedUrl());
        assertEquals(PAGE + "1.html", bar.getText().toString());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // true means the activity loads the link in the same WebView itself and updates the bar.
        assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "2.html"));
        assertEquals(PAGE + "2.html", sw.getLastLoadedUrl());
        assertEquals(PAGE + "2.html", bar.getText().toString());

        // Below 100 the bar shows that progress, and an unfocused address bar shows the loading
        // text instead of the url.
        sw.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(40, loading.getProgress());
        bar.clearFocus();
        assertEquals("加载中", bar.getText().toString());
        // At 100 the bar hides and the unfocused address bar shows the title; focusing it again
        // restores the url.
        sw.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(web.getTitle(), bar.getText().toString());
        bar.requestFocus();
        assertEquals(PAGE + "2.html", bar.getText().toString());

        bar.setText(PAGE + "3.html");
        // GO loads the typed url; an empty entry is ignored, so 3.html stays the last load.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(PAGE + "3.html", sw.getLastLoadedUrl());
        bar.setText("");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(PAGE + "3.html", sw.getLastLoadedUrl());
    }

    @Test
    public void customTitleAndBack() {
        // These extras name a layout and ids within it, used as the custom title bar, its title
        // text and its back control.
        open(new Intent().putExtra("url", PAGE + "1.html")
                .putExtra("title_view_id", tech.caldania.fortunetelling.R.layout.item_article)
                .putExtra("title_text_id", tech.caldania.fortunetelling.R.id.tv_title)
                .putExtra("title_back_id", tech.caldania.fortunetelling.R.id.ic_image)
                .putExtra("title", "文章"));
        assertEquals(View.GONE, a.findViewById(R.id.titleLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.titleCustomLayout).getVisibility());
        TextView title = a.findViewById(tech.caldania.fortunetelling.R.id.tv_title);
        assertEquals("文章", title.getText().toString());
        a.findViewById(tech.caldania.fortunetelling.R.id.ic_image).performClick();
        assertTrue(a.isFinishing());

        open();
        // Back first steps back in WebView history; the activity finishes only when it cannot.
        sw.setCanGoBack(true);
        a.findViewById(R.id.back).performClick();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
        sw.setCanGoBack(false);
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsPopupRows() {
        BasicClientCookie c = new BasicClientCookie("sid", "7");
        // A cookie saved through CookieStore is expected in the WebView's CookieManager once the
        // activity opens.
        CookieStore.saveCookie(Collections.singletonList(c), RuntimeEnvironment.getApplication(), PAGE);
        open();
        assertEquals("sid=7", CookieManager.getInstance().getCookie(PAGE));
        a.findViewById(R.id.set).performClick();
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView js = v.findViewById(R.id.tipJS), img = v.findViewById(R.id.tipImg);
        // Each label names what a click would do and flips as the setting toggles.
        assertEquals("关闭JS", js.getText().toString());
        assertEquals("关闭图片", img.getText().toString());

        v.findViewById(R.id.layoutJS).performClick();
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertEquals("打开JS", js.getText().toString());
        v.findViewById(R.id.layoutJS).performClick();
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("关闭JS", js.getText().toString());
        v.findViewById(R.id.layoutImg).performClick();
        assertTrue(web.getSettings().getBlockNetworkImage());
        assertEquals("打开图片", img.getText().toString());
        v.findViewById(R.id.layoutImg).performClick();
        assertFalse(web.getSettings().getBlockNetworkImage());
        assertEquals("关闭图片", img.getText().toString());
        v.findViewById(R.id.layoutRefresh).performClick();
        // 5 counts every reload since open, not just this click.
        assertEquals(5, sw.getReloadInvocations());

        v.findViewById(R.id.layoutShare).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is the page title, a fixed phrase, the page url and a fixed suffix.
        assertEquals(web.getTitle() + "。详情请点击：" + PAGE + "1.html【预测殿堂】", share.getStringExtra(Intent.EXTRA_TEXT));
        v.findViewById(R.id.layoutBrowser).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE + "1.html", view.getDataString());

        v.findViewById(R.id.layoutClear).performClick();
        // Clearing removes the cookie set at the start.
        assertNull(CookieManager.getInstance().getCookie(PAGE));
    }

    @Test
    public void refusesMissingUrl() {
        // With no url extra, a toast is shown and the activity finishes at once.
        open(new Intent());
        assertEquals("没有网址找到网址", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
