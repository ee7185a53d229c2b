/*
 * Runs HomeActivity's history and article tabs and HistoryActivity against the test backend, each
 * test with a newly logged-in user. setUp logs in a fresh mobile and keeps its uid, and order()
 * files orders under that uid so every list starts with known rows. A test opens a tab and waits
 * for the asynchronous load to fill the ListView. It then checks the rows, the refresh, the filter
 * and the intent a row click starts, which next() fetches. rows() leaves out the header and footer
 * rows that the pull-to-refresh list adds.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galronor.browser.BrowserActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import tech.caldania.TestSupport;

import static tech.caldania.TestSupport.login;
import tech.caldania.constant.Constant;
import tech.caldania.model.Article;

/** The history and article tabs of HomeActivity, and HistoryActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    private Context ctx;
    /**
     * The uid returned by login; orders are filed under it, and it reappears as the fuid in
     * article URLs.
     */
    private int uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
        uid = login(ctx, TestSupport.newMobile());
    }

    @Test
    public void historyTabListsFiltersRefreshesAndOpensDetail() throws Exception {
        // Two orders exist before the screen opens, so the first load shows exactly two rows.
        order("category", "1");
        order("category", "3", "name", "赵六");
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) a.findViewById(R.id.tv_history).getParent()).performClick();
        AppCompatSpinner spinner = a.findViewById(R.id.spinner);
        // Both tabs use R.id.listView, so the search starts from the spinner's page to find the
        // history list and not the article one.
        PullToRefreshListView p = ((View) spinner.getParent().getParent()).findViewById(R.id.listView);
        ListView lv = p.getRefreshableView();
        TestSupport.waitFor(() -> rows(lv) == 2);
        // This third order is added after the first load, so only the pull-to-refresh below can
        // bring it in.
        order("category", "3");
        // The drag goes down at y 0, moves through 40, 44 and 1500, and goes up at 1500. Per
        // MotionEvent, action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE, so i=0 gives
        // 0, i=4 gives 1 and the others give 2.
        int[] ys = {0, 40, 44, 1500, 1500};
        for (int i = 0; i < ys.length; i++)
            p.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? 0 : i == 4 ? 1 : 2, 10, ys[i], 0));
        // The test also waits for the refresh to end, so the filter below does not change in the
        // middle of a refresh.
        TestSupport.waitFor(() -> rows(lv) == 3 && !p.isRefreshing());
        // Of the orders in categories 1, 3 and 3, the two in category 3 remain after the filter.
        spinner.setSelection(3);
        TestSupport.waitFor(() -> rows(lv) == 2);
        assertEquals("婚姻预测", ((TextView) a.findViewById(R.id.tvSpinnerTip)).getText().toString());
        // Position 0 is the header, so the rows sit at positions 1 and 2. The later order shows at
        // 1 and the earlier named one at 2, which the name check below confirms.
        lv.performItemClick(null, 2, 0);
        JSONObject o = new JSONObject(next(a, DetailActivity.class).getStringExtra("data"));
        assertEquals(3, o.getJSONObject("category").getInt("id"));
        assertEquals("赵六", o.getJSONObject("data").getString("name"));
        // the pull-to-refresh header row is no order
        lv.performItemClick(null, 0, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-1"));
    }

    /**
     * Article rows come from the backend with cover paths made absolute on BASE_URL. A click opens
     * BrowserActivity with the logged-in uid as fuid. Idling the main looper lets the tab switch's
     * posted work run before the list is looked up.
     */
    @Test
    public void articleRowOpensBrowserWithFuid() throws Exception {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((View) a.findViewById(R.id.tv_article).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup is scoped to tv_tip's parent to reach the article page's list.
        ListView lv = ((View) a.findViewById(R.id.tv_tip).getParent()).findViewById(R.id.listView);
        TestSupport.waitFor(() -> lv.getCount() == 3);
        String base = Constant.URL.BASE_URL;
        assertEquals(base + "covers/1.png", ((Article) lv.getAdapter().getItem(0)).getCover());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("八字入门：天干与地支", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        lv.performItemClick(row, 0, 0);
        assertEquals(base + "article/1.html?fuid=" + uid, next(a, BrowserActivity.class).getStringExtra("url"));
        // Position 5 is past the three articles; only the toast naming it is checked.
        lv.performItemClick(null, 5, 5);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("5"));
    }

    @Test
    public void historyActivityListsOrdersAndSendsGuestAway() throws Exception {
        // This first instance opens before any order exists, so its list is empty and the tip
        // shows.
        HistoryActivity e = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        TestSupport.waitFor(() -> e.findViewById(R.id.tv_tip).getVisibility() == View.VISIBLE);
        order("category", "2");
        // A second instance is needed because the first one has already loaded its empty list.
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView lv = h.findViewById(R.id.listView);
        TestSupport.waitFor(() -> lv.getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("财运预测", ((TextView) row.findViewById(R.id.tv_category)).getText().toString());
        assertEquals(View.GONE, h.findViewById(R.id.tv_tip).getVisibility());
        // Clearing the saved userinfo makes the next instance a guest. It finishes during setup
        // and shows the login toast.
        Constant.save(ctx, "userinfo", null);
        assertTrue(Robolectric.buildActivity(HistoryActivity.class).setup().get().isFinishing());
        assertEquals("您还没有登录，请登录后重试", ShadowToast.getTextOfLatestToast());
    }

    private int rows(ListView l) {
        // Counts only the data rows. For example, two orders plus the pull-to-refresh header give
        // a getCount of 3 and a result of 2.
        return l.getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
    }

    /**
     * Drains started intents in order until one targets class c; any others read along the way are
     * consumed and dropped. A one-slot array is used because the lambda cannot assign a local
     * variable.
     */
    private Intent next(Activity a, Class<?> c) throws Exception {
        Intent[] r = {null};
        TestSupport.waitFor(() -> {
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(c.getName()))
                r[0] = i;
            return r[0] != null;
        });
        return r[0];
    }

    private void order(String... kv) throws Exception {
        // kv holds alternating keys and values, such as "category", "3", "name", "…", sent as one
        // order for this test's uid.
        TestSupport.order(ctx, uid, kv);
    }
}
