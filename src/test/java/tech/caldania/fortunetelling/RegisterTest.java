/*
 * Robolectric tests of RegisterActivity against the in-memory Backend. Each test starts the
 * backend, builds a fresh activity, picks up its nickname, mobile and code fields, and finishes
 * the activity afterwards. requestCode presses the send-code button, waits until the mobile
 * field's tag holds that number, then types the code reported for it. The tests cover a full
 * registration, threads ending when the screen is destroyed, and the order in which input mistakes
 * are reported by toast without the screen closing.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tech.caldania.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private RegisterActivity a;
    private EditText nickname, mobile, code;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        nickname = a.findViewById(R.id.et_nickname);
        mobile = a.findViewById(R.id.et_mobile);
        code = a.findViewById(R.id.et_code);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.finish(a);
    }

    /**
     * The wait ends only when the tag equals m, so a tag left from an earlier number cannot end
     * it.
     */
    private void requestCode(String m) throws Exception {
        mobile.setText(m);
        a.findViewById(R.id.btnSendCode).performClick();
        TestSupport.waitFor(() -> m.equals(mobile.getTag()));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // TestSupport.smsCode gives the code the backend generated for m, so the registration that
        // follows uses the right one.
        code.setText(TestSupport.smsCode(m));
    }

    @Test
    public void registerWithNicknameMobileAndCode() throws Exception {
        nickname.setText("Tester");
        // A fresh number is needed, because registering one that already exists is refused with
        // "该手机号已注册", as the last test shows.
        requestCode(TestSupport.newMobile());
        LoginTest.click(a, "注册");
        TestSupport.waitFor(a::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickerStopsWithTheScreen() throws Exception {
        TestSupport.destroyEndsThreads(RegisterActivity.class);
    }

    @Test
    public void mistakesAreToldAndNotSent() throws Exception {
        // Seven digits are refused on the device: the toast is already there without waiting, and
        // nothing is sent.
        mobile.setText("1380000");
        a.findViewById(R.id.btnSendCode).performClick();
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(mobile.isFocusable());
        // refused by the server: the number can be corrected by touch
        mobile.setText("23800000000");
        a.findViewById(R.id.btnSendCode).performClick();
        TestSupport.waitFor(() -> "请输入正确的11位手机号".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mobile.isFocusableInTouchMode());
        // With no nickname this toast appears at once, ahead of the missing-code check.
        LoginTest.click(a, "注册");
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        nickname.setText("Tester");
        LoginTest.click(a, "注册");
        assertEquals("请先成功获取验证码", ShadowToast.getTextOfLatestToast());
        // 13800000000 is the user Backend seeds, so the code is sent but registration will later
        // fail.
        requestCode("13800000000");
        String c = code.getText().toString();
        // A three-digit code is refused locally before any request is made.
        code.setText("123");
        LoginTest.click(a, "注册");
        assertEquals("请输入四位验证码", ShadowToast.getTextOfLatestToast());
        code.setText(c);
        // Backend checks for an existing mobile before consuming the code, so this answer comes
        // back and the screen stays open.
        LoginTest.click(a, "注册");
        TestSupport.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }
}
