/*
 * Helpers shared by the screen tests. backend starts the backend and resets FileProvider's cache.
 * waitFor pumps the main looper until asynchronous results arrive, and every other wait here goes
 * through it with a 60 s limit. smsCode reads codes from the backend log, so login can register
 * and sign in a user through HTTPRequest. order places an order through the same path. The thread
 * helpers find the threads running a screen's nested classes and wait for them to end.
 */
package tech.caldania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.galronor.request.HTTPRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.backend.Backend;
import tech.caldania.constant.Constant;
import tech.caldania.fortunetelling.R;

/** Starts the backend stand-in and waits for the app's background requests to come back to the UI thread. */
public class TestSupport {
    public static void backend() throws Exception {
        Backend.start();
        // FileProvider keeps the roots it read in a static map, but each test has storage of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection is needed. Clearing the map makes the
        // next FileProvider lookup read its roots again for this test's storage.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (the requests run on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The looper is idled before the check so results already posted are seen. The check runs
        // before sleeping, so a condition that already holds returns at once. The 20 ms sleep lets
        // worker threads progress.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The one-time code the backend stand-in wrote to its log for this mobile. */
    public static String smsCode(String mobile) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("standin.log")));
        for (String line : lines) {
            // The line form is "SMS code for <mobile>:" with the code after the last space. The
            // last match wins, so after a second sms request the newest code is returned. With no
            // match the result is null.
            if (line.startsWith("SMS code for " + mobile + ":")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }

    /**
     * Starts the screen, destroys it without finish (as a rotation does) and waits until the threads
     * running its code that it started have ended.
     */
    public static <T extends Activity> void destroyEndsThreads(Class<T> c) throws Exception {
        Thread.sleep(100); // threads started earlier, by a setUp's screen, reach their code first
        // before excludes threads that were already running c's code. mine will collect only the
        // threads started by this screen.
        Set<Thread> before = threadsOf(c), mine = new HashSet<>();
        ActivityController<T> screen = Robolectric.buildActivity(c).setup();
        // Each round adds the current threads and then drops the earlier ones. The wait ends once
        // at least one new thread is seen.
        waitFor(() -> {
            mine.addAll(threadsOf(c));
            mine.removeAll(before);
            return !mine.isEmpty();
        });
        // Destroys the screen without finish, then waits until every collected thread has died.
        screen.pause().stop().destroy();
        waitFor(() -> mine.stream().noneMatch(Thread::isAlive));
    }

    /**
     * Finishes a screen a test leaves open and waits until the threads running its code have ended,
     * so that a countdown posts nothing into a later test's start.
     */
    public static void finish(Activity screen) throws Exception {
        if (screen == null) return;
        screen.finish();
        waitFor(() -> threadsOf(screen.getClass()).isEmpty());
    }

    /**
     * Picks threads with any stack frame in a class whose name starts with c's name followed by
     * "$", which means nested or anonymous classes of c. Frames of c itself do not count.
     */
    private static Set<Thread> threadsOf(Class<?> c) {
        Set<Thread> s = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : e.getValue())
                if (f.getClassName().startsWith(c.getName() + "$")) s.add(e.getKey());
        return s;
    }

    /**
     * From the open picture-source dialog: takes the payment picture with the camera (written where
     * the camera intent asks, as the camera app does), deletes it before it is sent and presses OK.
     * Waits until the failure is told and returns the loading dialog.
     */
    public static Dialog cameraPhotoGoneBeforeUpload(Activity a) throws Exception {
        // Item 1 of the picture-source dialog is taken as the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Rebuilds the output file from the last path segment of EXTRA_OUTPUT, so the output is
        // expected to lie directly in Constant.getCacheFolder().
        File photo = new File(Constant.getCacheFolder(), out.getLastPathSegment());
        // ImageIO writes a real 60×40 PNG on the plain JVM, standing for the camera's photo.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        // Waits for the preview dialog, then deletes the photo before OK is pressed so the upload
        // has nothing to send.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ic_pay_pic) != null);
        photo.delete();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Returns the dialog shown on OK so the caller can check it was dismissed after the
        // failure toast.
        waitFor(() -> "数据返回异常".equals(ShadowToast.getTextOfLatestToast()));
        return loading;
    }

    public static String newMobile() {
        // "13" followed by nine zero-padded digits: nextInt 42 gives "13000000042". A new random
        // number gives each test its own account.
        return String.format("13%09d", new Random().nextInt(1000000000));
    }

    public static Bundle bundle(String... kv) {
        Bundle b = new Bundle();
        // Keys and values alternate. An odd count fails on the last key with
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            b.putString(kv[i], kv[i + 1]);
        return b;
    }

    /** POSTs to the backend through the app's HTTPRequest and waits for the reply. */
    public static String post(Context ctx, String path, Bundle b) throws Exception {
        // A one-element array lets the lambda store the reply. It stays null until the callback
        // runs, so a null reply would wait until the timeout.
        String[] r = {null};
        HTTPRequest.POST(ctx, Constant.URL.BASE_URL + path, b, s -> r[0] = s);
        waitFor(() -> r[0] != null);
        return r[0];
    }

    /** Registers this mobile, logs in and saves the user as MainActivity does; returns the uid. */
    public static int login(Context ctx, String m) throws Exception {
        // Registering needs the code from the first sms request. Logging in needs a second one,
        // and each code is read right after its request.
        post(ctx, "sms", bundle("mobile", m));
        post(ctx, "register", bundle("mobile", m, "code", smsCode(m), "nickname", "T2"));
        post(ctx, "sms", bundle("mobile", m));
        // The login reply's "message" holds the user as a JSON string, which is saved whole and
        // also parsed for its id.
        String u = new JSONObject(post(ctx, "login", bundle("mobile", m, "code", smsCode(m)))).getString("message");
        Constant.save(ctx, "userinfo", u);
        Constant.saveUid(ctx, new JSONObject(u).getInt("id"));
        return Constant.getUid(ctx);
    }

    /** Places an order for this user (王五, 1990-01-01, 北京市朝阳区) with the given fields changed. */
    public static void order(Context ctx, int uid, String... kv) throws Exception {
        Bundle b = bundle("uid", "" + uid, "imei", "t2", "name", "王五", "birthday", "631152000000", "provience", "北京市",
                "city", "北京市", "district", "朝阳区", "content", "", "sex", "0", "price", "38");
        // putAll lets the kv pairs override the defaults above: for example "sex", "1" replaces
        // "0".
        b.putAll(bundle(kv));
        post(ctx, "telling/ask", b);
    }
}
