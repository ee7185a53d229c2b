/*
 * Exercises MainActivity's login screen: sending an SMS code, logging in, input errors, skipping
 * ahead with a saved user, and guest entry. start() builds the activity and keeps its mobile and
 * code fields. requestCode() fills the mobile, taps send, and waits until the activity tags the
 * mobile field with that number before reading the code from TestSupport.smsCode. button() and
 * click() find a clickable TextView by its exact text anywhere under the decor view, and are also
 * static so other tests can use them.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity a;
    private EditText mobile, code;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.finish(a);
    }

    private void start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        mobile = a.findViewById(R.id.et_mobile);
        code = a.findViewById(R.id.et_code);
    }

    /** The view showing this text whose layout gives it an onClick. */
    static View button(View v, String text) {
        // Searches depth-first: the view itself first, then each child in order, returning the
        // first match or null. The listener check skips a plain label that carries the same text.
        if (v instanceof TextView && v.hasOnClickListeners() && text.equals(((TextView) v).getText().toString()))
            return v;
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity a, String text) {
        // If no such button exists, this throws NullPointerException and fails the test.
        button(a.getWindow().getDecorView(), text).performClick();
    }

    private String requestCode(String m) throws Exception {
        mobile.setText(m);
        a.findViewById(R.id.btnSendCode).performClick();
        // The mobile field's tag equal to this number is the sign the test waits for before
        // reading the code.
        TestSupport.waitFor(() -> m.equals(mobile.getTag()));
        return TestSupport.smsCode(m);
    }

    @Test
    public void codeThenLoginOpensHome() throws Exception {
        start();
        code.setText(requestCode("13800000000"));
        Button send = a.findViewById(R.id.btnSendCode);
        // After a send, the button counts down and cannot be clicked.
        TestSupport.waitFor(() -> send.getText().toString().endsWith("s后可重新获取"));
        assertFalse(send.isClickable());
        click(a, "登录");
        TestSupport.waitFor(a::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // 13800000000 is the backend's user 1, nicknamed "Master".
        assertEquals("Master", Constant.getMe(a).getNickname());
        assertEquals(1, Constant.getUid(a));
    }

    @Test
    public void mistakesAreToldAndNotSent() throws Exception {
        start();
        // Seven digits fail the eleven-digit check before any request is made.
        mobile.setText("1380000");
        a.findViewById(R.id.btnSendCode).performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(mobile.isFocusable());
        click(a, "登录");
        assertEquals("请先成功获取验证码", ShadowToast.getTextOfLatestToast());
        // A new mobile gets a code, but the login below is refused as unregistered and no user is
        // saved.
        String c = requestCode(TestSupport.newMobile());
        // Two digits fail the four-digit check.
        code.setText("12");
        click(a, "登录");
        assertEquals("请输入四位验证码", ShadowToast.getTextOfLatestToast());
        code.setText(c);
        click(a, "登录");
        TestSupport.waitFor(() -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertNull(Constant.getMe(a));
    }

    @Test
    public void countdownStopsWithTheScreen() throws Exception {
        TestSupport.destroyEndsThreads(MainActivity.class);
    }

    @Test
    public void savedUserSkipsToHome() {
        Constant.save(RuntimeEnvironment.getApplication(), "userinfo",
                "{\"id\":1,\"mobile\":\"13800000000\",\"nickname\":\"Master\",\"type\":1}");
        start();
        assertTrue(a.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800000000", mobile.getText().toString());
    }

    @Test
    public void guestEntersHome() {
        start();
        // A guest enters without any saved user.
        click(a, "游客进入");
        assertTrue(a.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(Constant.getMe(a));
    }
}
