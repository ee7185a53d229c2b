/*
 * Checks HomeActivity as used without login. The checks cover the home page content, the free
 * first reading, tab switching, the settings notice dialog and the update check. setUp clears
 * Constant.settingMap and waits until the backend fetch fills it again, then keeps that map in
 * served. Tests that swap in their own map through tip() have it put back by tearDown. order()
 * posts an order for this device the way the posting screen does, and waits for the reply before
 * the activity is built. start(), text() and started() build the activity, read its labels and
 * take its started intents one by one.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galronor.request.HTTPRequest;
import com.galronor.tools.DeviceUtils;
import com.tencent.bugly.proguard.an;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity h;
    /**
     * The settings map the backend served, kept so a test's replacement through tip() can be
     * undone.
     */
    private Map<String, String> served;

    @Before
    public void setUp() throws Exception {
        // This is nulled first so that the wait below passes only once the fresh fetch lands.
        // Without it, a map left by an earlier test would pass at once.
        Constant.settingMap = null;
        TestSupport.backend();
        TestSupport.waitFor(() -> Constant.settingMap != null);
        served = Constant.settingMap;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
    }

    @After
    public void tearDown() {
        // settingMap is static and outlives the test, so a map set by tip() would otherwise leak
        // into later tests.
        Constant.settingMap = served;
    }

    /** An order of this device, sent as PostActivity sends it. */
    private void order(String category) throws Exception {
        Bundle b = new Bundle();
        b.putString("imei", DeviceUtils.getImei(app));
        b.putString("category", category);
        b.putString("name", "张三");
        // The birthday goes as epoch milliseconds in a string, because every Bundle value here is
        // a string.
        b.putString("birthday", "631152000000");
        // The callback fills r[0] with the response, and waiting on it makes sure the order is
        // stored before the home screen loads.
        String[] r = {null};
        HTTPRequest.POST(app, Constant.URL.URL_POST_ORDER, b, s -> r[0] = s);
        TestSupport.waitFor(() -> r[0] != null);
    }

    private void start() {
        h = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    private Intent started() throws Exception {
        Intent[] i = {null};
        // The assignment inside the condition both polls and keeps the intent. Because each read
        // consumes one intent, successive calls return the intents in the order they were started.
        TestSupport.waitFor(() -> (i[0] = shadowOf(h).getNextStartedActivity()) != null);
        return i[0];
    }

    private void tip(String avaliable, String showTip) {
        // Replaces the whole settings map with only these three keys; "avaliable" is the key
        // spelling the code uses.
        Map<String, String> m = new HashMap<>();
        m.put("APP_AVALIABLE", avaliable);
        m.put("SHOW_TIP", showTip);
        m.put("APP_TIP", "暂停服务");
        Constant.settingMap = m;
    }

    @Test
    public void homeShowsCategoriesArticlesAndLatestOrder() throws Exception {
        order("2");
        start();
        // The served settings cause no notice dialog.
        assertNull(ShadowDialog.getLatestDialog());
        ViewGroup articles = h.findViewById(R.id.layout_articles);
        // Categories, articles and the latest order all load asynchronously, so the test waits for
        // all four signs together.
        TestSupport.waitFor(() -> text(R.id.tv_wealth).equals("财运预测") && text(R.id.tv_special).equals("特别预测")
                && articles.getChildCount() == 2 && text(R.id.tv_username).equals("张三"));
        assertEquals("财运预测", text(R.id.tv_category));
        assertEquals("八字入门：天干与地支", ((TextView) articles.getChildAt(0).findViewById(R.id.tv_title)).getText());
        WebView web = h.findViewById(R.id.webview);
        // A guest is sent as fuid=-1, and the embedded page also gets reply=false.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/article/1.html?fuid=-1&reply=false"));
        // The first intent, started before any click here, is PostActivity for category 7. It has
        // to be drained before the article click's intent can be read.
        Intent post = started();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(7, post.getIntExtra("category", 0));
        assertEquals("首单预测", post.getStringExtra("cname"));
        articles.getChildAt(1).performClick();
        assertTrue(started().getStringExtra("url").endsWith("/article/2.html?fuid=-1"));
        h.findViewById(R.id.viewHistoryInHome).performClick();
        assertTrue(started().getStringExtra("data").contains("张三"));

        ((View) h.findViewById(R.id.ic_history).getParent()).performClick();
        assertEquals(1, ((ViewPager) h.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("历史预测", text(R.id.tv_title));
        // Only the selected tab's label takes the first color; the other labels take the second.
        assertEquals(0xff223C83, ((TextView) h.findViewById(R.id.tv_history)).getCurrentTextColor());
        assertEquals(0xff333333, ((TextView) h.findViewById(R.id.tv_home)).getCurrentTextColor());
        ((View) h.findViewById(R.id.ic_article).getParent()).performClick();
        assertEquals("精选文章", text(R.id.tv_title));
    }

    @Test
    public void usedFreeReadingIsRefused() throws Exception {
        // Category 7 is the one the home screen offered in the test above. Ordering it first makes
        // the free reading count as used.
        order("7");
        start();
        TestSupport.waitFor(() -> text(R.id.tv_username).equals("张三"));
        h.findViewById(R.id.ic_free).performClick();
        TestSupport.waitFor(() -> "您已经进行过了首单预测".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started at launch either, unlike the first test where category 7 was opened.
        assertNull(shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void settingsNoticeShownAndClosesWhenUnavailable() throws Exception {
        // An unavailable app without a tip gets a notice dialog that cannot be cancelled. Its OK
        // button finishes the activity, which needs the looper idled to take effect.
        tip("false", "false");
        start();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("暂停服务", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(d).isCancelable());
        assertFalse(h.isFinishing());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(h.isFinishing());

        // When the app is available and the tip is shown, the dialog can be cancelled and OK only
        // dismisses it.
        tip("true", "true");
        start();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(shadowOf(d).isCancelable());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertFalse(h.isFinishing());
    }

    @Test
    public void updateCheckRunsThroughBeta() {
        // This is set only while the activity starts and reset in finally, so later tests see
        // false even if start throws.
        an.c = true;
        try {
            start();
        } finally {
            an.c = false;
        }
        // The only sign of the check is this log line about a posted task.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Post a normal task: com.tencent.bugly.beta.global.d")));
        assertFalse(h.isFinishing());
    }
}
