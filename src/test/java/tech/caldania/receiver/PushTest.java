/*
 * Tests CustomPushReceiver by sending it explicit push broadcasts, running the main looper, and
 * reading notification id 2 from the shadow NotificationManager. target takes the intent held in a
 * notification's PendingIntent. Article pushes carry "url,title,cover": they notify with "收到新文章",
 * open BrowserActivity with fuid added to the url (-1 with no user, else the user's id) and are
 * saved as Article rows. Message pushes open MsgsActivity. Other titles, and article content
 * without all three fields, post nothing and save nothing.
 */
package tech.caldania.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galronor.browser.BrowserActivity;
import com.galronor.database.DBFarmer;
import com.tencent.android.tpush.XGPushBaseReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;
import tech.caldania.fortunetelling.MsgsActivity;
import tech.caldania.model.Article;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push message as the manifest's receiver gets it; the notification it posted, if any. */
    private Notification push(String title, String content) {
        // setClass makes the broadcast explicit, so only CustomPushReceiver gets it; this action
        // is the one the receiver's base class turns into onTextMessage.
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setClass(app, CustomPushReceiver.class)
                .putExtra("title", title).putExtra("content", content));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver posted no notification with id 2.
        return shadowOf(nm).getNotification(2);
    }

    private static Intent target(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void articleNotifiesOpensBrowserAndIsSaved() {
        Notification n = push("article", "http://h/p,First,http://h/c1.png");
        assertEquals("收到新文章", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("First", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(BrowserActivity.class.getName(), target(n).getComponent().getClassName());
        assertEquals("http://h/p?fuid=-1", target(n).getStringExtra("url"));

        Constant.save(app, "userinfo", "{\"id\":1,\"mobile\":\"13800000000\",\"nickname\":\"Master\",\"type\":1}");
        // The title matches whatever its case, and a url that already has a query gets "&fuid=1"
        // from the saved user id 1.
        assertEquals("http://h/p?id=3&fuid=1", target(push("Article", "http://h/p?id=3,Second,c2")).getStringExtra("url"));
        List<Article> saved = DBFarmer.findAll(app, Article.class);
        assertEquals(2, saved.size());
        Article a = saved.get(1);
        assertEquals("Second", a.getTitle());
        assertEquals("http://h/p?id=3&fuid=1", a.getContent());
        assertEquals("c2", a.getCover());
    }

    @Test
    public void messageOpensMessagesOtherTitlesIgnored() {
        Notification n = push("message", "New reply");
        assertEquals("您的留言有新回复", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New reply", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MsgsActivity.class.getName(), target(n).getComponent().getClassName());

        // Clearing the earlier notification makes the null checks below depend only on the pushes
        // that follow.
        nm.cancelAll();
        assertNull(push("news", "http://h/p,Title,c"));
        // Content with no commas lacks a title and a cover, so neither a notification nor a row
        // results.
        assertNull(push("article", "http://h/only-a-link"));
        assertEquals(0, DBFarmer.findAll(app, Article.class).size());
    }
}
