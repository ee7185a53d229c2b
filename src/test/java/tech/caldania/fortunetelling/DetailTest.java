/*
 * Opens DetailActivity with an order's JSON, fetched back from the backend, in its "data" extra.
 * It checks the fields shown for different categories and roles, and drives the payment-picture
 * upload, sharing, document download, replies and follow-up questions. setUp logs in a new mobile
 * for each test, so the orders fetched for uid are this test's own. order places an order through
 * TestSupport, and latest takes the first entry of the user's order list.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galronor.tools.MathUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import tech.caldania.TestSupport;

import static tech.caldania.TestSupport.bundle;
import static tech.caldania.TestSupport.login;
import static tech.caldania.TestSupport.post;
import tech.caldania.constant.Constant;

/** The order detail screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Millisecond birthdays used in orders. B1 equals TestSupport.order's default birthday, so the
     * single-person time label can be checked against it.
     */
    private static final long B1 = 631152000000L, B2 = 662688000000L;
    private Context ctx;
    private int uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
        uid = login(ctx, TestSupport.newMobile());
    }

    @Test
    public void singleOrderShownAndPaymentPictureUploaded() throws Exception {
        DetailActivity a = open(order("category", "1", "sex", "1"));
        assertEquals("基本预测", text(a, R.id.tv_title));
        assertEquals("王五", text(a, R.id.tv_nickname));
        // An order with sex "1" is shown with the female label.
        assertEquals("女", text(a, R.id.tv_sex));
        assertEquals(MathUtils.timeFormatToMinute(B1), text(a, R.id.tv_time));
        assertEquals("北京市朝阳区", text(a, R.id.tv_place));
        assertTrue(text(a, R.id.tv_content).startsWith("（还未解决"));
        // layout_menu holds the answerer's controls and stays hidden for the ordinary user who
        // placed the order.
        assertEquals(View.GONE, a.findViewById(R.id.layout_menu).getVisibility());
        a.findViewById(R.id.tv_upload_pay_pic).performClick();
        // Item 0 is the gallery choice, so the result carries the picture as a file Uri in its
        // data.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        File pic = new File(ctx.getCacheDir(), "pay.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", pic);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ic_pay_pic) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_ok).performClick();
        TestSupport.waitFor(() -> !d.isShowing());
        assertEquals("支付凭证已提交，请等待解答", ShadowToast.getTextOfLatestToast());
        // After a successful upload the order's image field points at an uploaded file under
        // BASE_URL.
        assertTrue(latest().getString("image").startsWith(Constant.URL.BASE_URL + "files/upload-"));
    }

    @Test
    public void cameraPhotoIsUsedAndAFailedUploadIsTold() throws Exception {
        DetailActivity a = open(order("category", "1"));
        a.findViewById(R.id.tv_upload_pay_pic).performClick();
        // The loading dialog must be gone once the failed upload has been reported.
        assertFalse(TestSupport.cameraPhotoGoneBeforeUpload(a).isShowing());
    }

    @Test
    public void twoPersonOrderShownAndShared() throws Exception {
        // Category 5 takes two people. Each comma-separated field is split by position, the first
        // for the male side and the second for the female side, and the sex row is hidden.
        DetailActivity a = open(order("category", "5", "name", "张三,李四", "birthday", B1 + "," + B2,
                "provience", "广东省,北京市", "city", "深圳市,北京市", "district", "南山区,朝阳区"));
        assertEquals("男方：张三    女方：李四", text(a, R.id.tv_nickname));
        assertEquals("男方：" + MathUtils.timeFormatToMinute(B1) + "  \n女方：" + MathUtils.timeFormatToMinute(B2),
                text(a, R.id.tv_time));
        assertEquals("男方：广东省深圳市南山区  \n女方：北京市朝阳区", text(a, R.id.tv_place));
        assertEquals(View.GONE, a.findViewById(R.id.layout_sex).getVisibility());
        ((ViewGroup) a.findViewById(R.id.layout_title)).getChildAt(2).performClick();
        // The share file reaches the chooser as EXTRA_STREAM on the inner intent.
        File f = new File(((Uri) chooser(a).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(f.getName().endsWith("分享预测详情.png") && f.length() > 0);
    }

    @Test
    public void answererRepliesAndDownloadsTheDocument() throws Exception {
        JSONObject o = order("category", "2");
        // Logging in with this fixed mobile replaces the saved uid, and the screen then shows the
        // answerer's menu. The order o was placed earlier by the first user.
        login(ctx, "13800000000");
        DetailActivity a = open(o);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_menu).getVisibility());
        a.findViewById(R.id.btnDoc).performClick();
        File doc = new File(((Uri) chooser(a).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The document's name is built from the order id.
        assertEquals("reading-" + o.getInt("id") + ".html", doc.getName());
        assertTrue(new String(Files.readAllBytes(doc.toPath()), "UTF-8").contains("姓名：王五"));
        // Text under 10 characters is refused with a toast, and the dialog stays open.
        Dialog d = answer(a, "太短了");
        assertEquals("请多输入一点内容", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        answer(a, "命中喜木火，今年财运平稳上升。");
        // A long enough reply is sent and the screen finishes.
        assertTrue(a.isFinishing());
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userFollowsUpOnAnAnsweredQuestion() throws Exception {
        JSONObject o = order("category", "6", "content", "明年适合换工作吗？");
        // Posted with uid 1 as the answerer. The order is fetched again afterwards so it includes
        // the reply.
        post(ctx, "reply", bundle("order", "" + o.getInt("id"), "uid", "1", "content", "宜守不宜动。"));
        DetailActivity a = open(latest());
        assertEquals("预测过程：", text(a, R.id.tv_tip_result));
        assertTrue(text(a, R.id.tv_content).startsWith("【提问】明年适合换工作吗？\n【回答】宜守不宜动。（"));
        // Once the question has been answered, the document button is hidden and the answer button
        // turns into the follow-up action.
        assertEquals(View.GONE, a.findViewById(R.id.btnDoc).getVisibility());
        assertEquals("追问", text(a, R.id.btnAnswer));
        EditText et = answer(a, "那后年呢？能否具体说说方向。").findViewById(R.id.et_input);
        assertEquals("请输入追问内容", et.getHint().toString());
        assertTrue(a.isFinishing());
        // A newly fetched copy shows the follow-up appended to the content.
        assertTrue(text(open(latest()), R.id.tv_content).contains("【追问】那后年呢？能否具体说说方向。（"));
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private DetailActivity open(JSONObject order) {
        Intent in = new Intent(ctx, DetailActivity.class).putExtra("data", order.toString());
        // setup runs the screen through create, start and resume.
        return Robolectric.buildActivity(DetailActivity.class, in).setup().get();
    }

    private Intent chooser(Activity a) throws Exception {
        // The started activity is awaited because sharing may finish on another thread. The
        // chooser's inner intent is returned.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        return i.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Types into the reply dialog and submits; a long enough text is sent and awaited. */
    private Dialog answer(DetailActivity a, String s) throws Exception {
        a.findViewById(R.id.btnAnswer).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(s);
        d.findViewById(R.id.btnSubmit).performClick();
        // Only texts of 10 or more characters are awaited. Shorter ones are expected to be refused
        // with the dialog left open.
        if (s.length() >= 10)
            TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return d;
    }

    private JSONObject order(String... kv) throws Exception {
        TestSupport.order(ctx, uid, kv);
        return latest();
    }

    private JSONObject latest() throws Exception {
        // The orders reply holds its list under "message", and index 0 is taken as the latest
        // order.
        return new JSONObject(post(ctx, "orders", bundle("uid", "" + uid))).getJSONArray("message").getJSONObject(0);
    }
}
