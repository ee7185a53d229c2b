/*
 * Drives PostActivity from form to payment for a newly logged-in user. It fills the fields, the
 * date and time pickers and the region pickers, then goes through the price dialog, picks a
 * payment picture from gallery or camera, and checks the stored order. submit() taps the form's
 * last button and waits until no dialog is showing or the price dialog is up, so it returns for
 * both validation toasts and successful submits. date() works the date dialog and then the time
 * dialog, and returns the milliseconds the form should send. pick() chooses a list-dialog entry by
 * its text. latest() reads this user's first order from the backend.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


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
import java.util.Calendar;
import java.util.UUID;

import javax.imageio.ImageIO;

import tech.caldania.TestSupport;

import static tech.caldania.TestSupport.bundle;
import static tech.caldania.TestSupport.login;
import static tech.caldania.TestSupport.post;
import tech.caldania.constant.Constant;

/** A reading started from a category, submitted, paid with a picture and bound. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    private Context ctx;
    private int uid;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        ctx = RuntimeEnvironment.getApplication();
        uid = login(ctx, TestSupport.newMobile());
    }

    @Test
    public void twoPersonReadingIsSubmittedPaidAndBound() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_wedlock).performClick();
        Intent[] in = {null};
        // Other intents the home screen starts are skipped until the one carrying category 5
        // arrives.
        TestSupport.waitFor(() -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            if (i != null && i.getIntExtra("category", 0) == 5)
                in[0] = i;
            return in[0] != null;
        });
        PostActivity a = Robolectric.buildActivity(PostActivity.class, in[0]).setup().get();
        assertEquals("合婚预测", text(a.findViewById(R.id.tv_title)));
        ((EditText) a.findViewById(R.id.et_nickname)).setText("张三");
        ((EditText) a.findViewById(R.id.et_nickname_girl)).setText("李四");
        // The first person's birthday row is tv_birthday's parent and the second is
        // layout_birth_female. Months are zero-based in both the picker and Calendar, so (1990, 4,
        // 6) is May 6 at 08:30.
        long b1 = date((View) a.findViewById(R.id.tv_birthday).getParent(), 1990, 4, 6);
        long b2 = date(a.findViewById(R.id.layout_birth_female), 1992, 1, 2);
        // The first three pickers set one person's region and the layout_* ones set the other's.
        // The stored fields join them with a comma in that order, as the checks below show.
        pick(a.findViewById(R.id.tv_province), "广东省");
        pick(a.findViewById(R.id.tv_city), "深圳市");
        pick(a.findViewById(R.id.tv_county), "南山区");
        pick(a.findViewById(R.id.layout_provience), "北京市");
        pick(a.findViewById(R.id.layout_city), "北京市");
        pick(a.findViewById(R.id.layout_country), "朝阳区");
        Dialog d = submit(a);
        assertEquals("“合婚预测”需要消费", text(d.findViewById(R.id.tv_tip)));
        assertEquals("￥88.0", text(d.findViewById(R.id.tv_money)));
        d.findViewById(R.id.tv_ok).performClick();
        // Item 0 starts an activity for a result. The test answers it with a 60×40 PNG written to
        // the cache dir, as the chosen file.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        File pic = new File(ctx.getCacheDir(), "pay.png");
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", pic);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // The payment picture preview appears in a new dialog once the picked file is read.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ic_pay_pic) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals("支付凭证已提交，请等待解答", ShadowToast.getTextOfLatestToast());
        JSONObject o = latest();
        JSONObject data = o.getJSONObject("data");
        assertEquals(5, o.getJSONObject("category").getInt("id"));
        assertEquals("张三,李四", data.getString("name"));
        assertEquals(b1 + "," + b2, data.getString("birthday"));
        assertEquals("广东省,北京市", data.getString("provience"));
        assertEquals("深圳市,北京市", data.getString("city"));
        assertEquals("南山区,朝阳区", data.getString("district"));
        // The picture is stored as an uploaded-file URL under BASE_URL.
        assertTrue(o.getString("image").startsWith(Constant.URL.BASE_URL + "files/upload-"));
    }

    @Test
    public void questionReadingChecksItsFieldsAndAPickerLeftEmpty() throws Exception {
        // Built without the home screen. A price of 128d is shown as "￥128.0", following Double's
        // toString.
        Intent in = new Intent(ctx, PostActivity.class).putExtra("category", 6).putExtra("price", 128d)
                .putExtra("cname", "特别预测");
        PostActivity a = Robolectric.buildActivity(PostActivity.class, in).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_input).getVisibility());
        // The nickname is prefilled with the logged-in user's nickname.
        assertEquals("T2", text(a.findViewById(R.id.et_nickname)));
        submit(a);
        // The checks run birthday, then content, then nickname. Each run fixes only the field that
        // was just reported.
        assertEquals("请输入生日信息", ShadowToast.getTextOfLatestToast());
        // The form takes the picked date from the birthday view's tag, so a Calendar there passes
        // the check without the pickers.
        a.findViewById(R.id.tv_birthday).setTag(Calendar.getInstance());
        submit(a);
        assertEquals("请输入预测内容", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_content)).setText("明年适合换工作吗？");
        ((EditText) a.findViewById(R.id.et_nickname)).setText("");
        // A cleared nickname is refused even though the field started prefilled.
        submit(a);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.et_nickname)).setText("王五");
        Dialog d = submit(a);
        assertEquals("￥128.0", text(d.findViewById(R.id.tv_money)));
        // The order is stored at submit, before any payment is chosen.
        JSONObject o = latest();
        assertEquals("明年适合换工作吗？", o.getString("content"));
        assertEquals(6, o.getJSONObject("category").getInt("id"));
        d.findViewById(R.id.tv_ok).performClick();
        // Item 1 starts request code 1. A cancelled result gives a toast and leaves the price
        // dialog on screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals("请正确选择支付凭证", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.tv_money).isShown());
    }

    @Test
    public void cameraPhotoIsUsedAndFailuresAreTold() throws Exception {
        // A new ANDROID_ID means this device has not used its free first reading.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        // No extras are passed, and the server treats this submit as the free first reading, as
        // the refusal below shows.
        PostActivity a = Robolectric.buildActivity(PostActivity.class).setup().get();
        a.findViewById(R.id.tv_birthday).setTag(Calendar.getInstance());
        submit(a).findViewById(R.id.tv_ok).performClick();
        assertFalse(TestSupport.cameraPhotoGoneBeforeUpload(a).isShowing());
        // this device's free first reading is taken now: the server refuses another
        submit(a);
        assertEquals("您已经进行过了首单预测", ShadowToast.getTextOfLatestToast());
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private Dialog submit(PostActivity a) throws Exception {
        // The submit button is the last child of the view two levels above linearLayout.
        ViewGroup g = (ViewGroup) a.findViewById(R.id.linearLayout).getParent().getParent();
        g.getChildAt(g.getChildCount() - 1).performClick();
        // There are three ways out: no dialog yet, the last dialog closed, or the price dialog
        // showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || ShadowDialog.getLatestDialog().findViewById(R.id.tv_money) != null);
        return ShadowDialog.getLatestDialog();
    }

    private long date(View row, int y, int m, int d) {
        row.performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(y, m, d);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date posts the time dialog, so the looper is idled before that dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(8, 30);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the value matches a time picked to the
        // minute.
        c.clear();
        c.set(y, m, d, 8, 30);
        return c.getTimeInMillis();
    }

    private void pick(View v, String name) throws Exception {
        v.performClick();
        // The wait lasts until the newest dialog is the list dialog and no longer an earlier one,
        // since region lists may load asynchronously.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().getClass() == AlertDialog.class);
        ListView lv = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Each row is rendered to compare its text. The first exact match is clicked, and a
        // missing name fails with that name.
        for (int i = 0; i < lv.getCount(); i++)
            if (text(lv.getAdapter().getView(i, null, lv)).equals(name)) {
                lv.performItemClick(null, i, i);
                return;
            }
        fail(name);
    }

    private JSONObject latest() throws Exception {
        // The backend's "message" array holds the orders, and the first element is taken as the
        // latest.
        return new JSONObject(post(ctx, "orders", bundle("uid", "" + uid))).getJSONArray("message").getJSONObject(0);
    }
}
