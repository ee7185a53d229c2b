/*
 * Robolectric tests of SettingActivity's menu, whose entries are found by their visible text.
 * click presses an entry and returns the next activity the screen started, or null if it started
 * none. answer presses a button of the latest AlertDialog and then runs the main looper so the
 * work it posts finishes before the asserts. The tests cover About and My messages, sharing a
 * cached picture through a content URI, and logout, which asks for confirmation and then exits the
 * process.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private SettingActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        a = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private Intent click(String s) {
        MsgTest.text(a, s).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aboutAndMessages() {
        // The intent the settings screen started is passed on, so AboutActivity is built exactly
        // as it was asked for.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, click("关于我们")).setup().get();
        assertEquals("预测殿堂", ((TextView) about.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(MsgsActivity.class.getName(), click("我的留言").getComponent().getClassName());
    }

    @Test
    public void shareThroughFileProvider() throws Exception {
        File f = new File(Constant.getCacheFolder() + "share_v_20170831.png");
        f.delete();
        // an empty file left by a failed save is generated again
        assertTrue(f.createNewFile());
        Intent chooser = click("分享应用");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://tech.caldania.fortunetelling.fileProvider/fortune/share_v_20170831.png", uri.toString());
        assertTrue(f.length() > 0);
    }

    @Test
    public void exitClearsUserAfterConfirm() {
        // Saving a user as userinfo JSON makes Constant.getMe non-null; the confirm answer must
        // clear it.
        Constant.save(a, "userinfo", "{\"id\":1,\"mobile\":\"13800000000\",\"nickname\":\"Master\",\"type\":1}");
        click("退出登录");
        // The negative button cancels, so the user is still saved.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(Constant.getMe(a));

        click("退出登录");
        final int[] status = {-1};
        // The empty checkPermission allows every other check, including the
        // setSecurityManager(null) in finally; checkExit records the status and throws, so
        // System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit");
            }
        });
        // The SecurityException thrown in checkExit surfaces from the dialog click, and is caught
        // here as a RuntimeException.
        try {
            answer(DialogInterface.BUTTON_POSITIVE);
        } catch (RuntimeException e) {
            // System.exit(0) was stopped here
        } finally {
            System.setSecurityManager(null);
        }
        // Status 0 shows exit(0) was called, and the next line shows the user had been cleared
        // before that.
        assertEquals(0, status[0]);
        assertNull(Constant.getMe(a));
    }
}
