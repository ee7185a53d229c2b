package tech.caldania;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.Backend;

/** Starts the backend stand-in and waits for the app's background requests to come back to the UI thread. */
public class TestSupport {
    public static void backend() throws Exception {
        Backend.start();
    }

    /** Runs the main looper until the condition holds (the requests run on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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
            if (line.startsWith("SMS code for " + mobile + ":")) code = line.substring(line.lastIndexOf(' ') + 1);
        }
        return code;
    }
}
