/*
 * Covers the message board. MsgActivity sends a message, MsgsActivity lists messages, and
 * MsgDetailActivity shows one message with its replies; a long press deletes rows in either list.
 * The first test runs the whole flow as a logged-in user, in this order: send, list, open the
 * detail from the intent the list starts, reply, delete the reply, then delete the message. The
 * second test checks the send form's input errors and, without login, the reply's checks. count()
 * gives -1 while no adapter is set, so a wait for 0 cannot pass before the first load.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import tech.caldania.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MsgTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    static View text(Activity a, String s) {
        ArrayList<View> vs = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains s, ignoring case. The
        // exact-equality and click-listener checks narrow the result to the button.
        a.getWindow().getDecorView().findViewsWithText(vs, s, View.FIND_VIEWS_WITH_TEXT);
        for (View v : vs) if (v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(s)) return v;
        return null;
    }

    private static String row(ListView lv, int i, int id) {
        // Passing a null convertView makes the adapter build a fresh row to read from.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    private static int count(ListView lv) {
        ListAdapter a = lv.getAdapter();
        return a == null ? -1 : a.getCount();
    }

    /** Long-presses a row and confirms the delete in the dialog that asks. */
    private static void delete(ListView lv) {
        // Calling the listener directly with a null view always targets the first row. The delete
        // sits on the dialog's negative button.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void sendListDetailReplyAndDelete() throws Exception {
        // Login is needed for the reply step; the second test shows a guest's reply refused.
        TestSupport.login(RuntimeEnvironment.getApplication(), TestSupport.newMobile());
        MsgActivity send = Robolectric.buildActivity(MsgActivity.class).setup().get();
        ((EditText) send.findViewById(R.id.et_nickname)).setText("Ann");
        ((EditText) send.findViewById(R.id.et_mobile)).setText("13911112222");
        ((EditText) send.findViewById(R.id.et_msg)).setText("When will it rain?");
        text(send, "提交留言").performClick();
        TestSupport.waitFor(send::isFinishing);
        assertEquals("留言成功", ShadowToast.getTextOfLatestToast());

        MsgsActivity list = Robolectric.buildActivity(MsgsActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.listView);
        TestSupport.waitFor(() -> count(lv) == 1);
        // The list shows the nickname with the mobile in full-width parentheses.
        assertEquals("Ann（13911112222）", row(lv, 0, R.id.tv_nickname));
        assertEquals("When will it rain?", row(lv, 0, R.id.tv_content));
        text(list, "留言").performClick();
        assertEquals(MsgActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The detail activity is built from the exact intent the list started, so it gets whatever
        // the list passes.
        shadowOf(lv).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        assertEquals("Ann（13911112222）", ((TextView) detail.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("When will it rain?", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        ListView replies = detail.findViewById(R.id.listView);
        // Waiting for 0 and not -1 means the replies have loaded and none exist yet.
        TestSupport.waitFor(() -> count(replies) == 0);
        ((EditText) detail.findViewById(R.id.et_input)).setText("Tomorrow");
        text(detail, "回复").performClick();
        TestSupport.waitFor(() -> count(replies) == 1);
        // The reply carries the logged-in user's nickname, the same T2 that PostTest finds
        // prefilled for a new login.
        assertEquals("T2", row(replies, 0, R.id.tv_nickname));
        assertEquals("Tomorrow", row(replies, 0, R.id.tv_content));
        // The reply is deleted first, while the message that owns it still exists.
        delete(replies);
        TestSupport.waitFor(() -> count(replies) == 0);

        delete(lv);
        TestSupport.waitFor(() -> count(lv) == 0);
    }

    @Test
    public void sendAndReplyChecks() throws Exception {
        // Without login, the fields are checked in order: nickname, then mobile, then content.
        // Each toast appears only after the field before it is filled.
        MsgActivity send = Robolectric.buildActivity(MsgActivity.class).setup().get();
        View go = text(send, "提交留言");
        go.performClick();
        assertEquals("请输入您的昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.et_nickname)).setText("Ann");
        go.performClick();
        assertEquals("请输入您的手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.et_mobile)).setText("13911112222");
        go.performClick();
        assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(send.isFinishing());

        // The detail is built straight from a JSON extra, so no list or backend load is needed to
        // open it.
        Intent intent = new Intent().putExtra("data", "{\"id\":1,\"nickname\":\"A\",\"mobile\":\"1\",\"time\":0,\"msg\":\"m\"}");
        MsgDetailActivity detail = Robolectric.buildActivity(MsgDetailActivity.class, intent).setup().get();
        View submit = text(detail, "回复");
        // An empty reply is refused first; only filled text reaches the login check.
        submit.performClick();
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.et_input)).setText("hi");
        submit.performClick();
        assertEquals("该功能需登录后使用", ShadowToast.getTextOfLatestToast());
    }
}
