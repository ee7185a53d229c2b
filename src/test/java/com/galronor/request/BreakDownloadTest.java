/*
 * Exercises BreakDownload, which fetches a file in parallel ranges into part files named
 * "<name>.<index>.temp" in the target directory and then joins them into the final file. The
 * listener hears the number of parts, each part's progress and the final path. Each test first
 * uploads a file with HTTPRequest.uploadFile and downloads it from the address in the reply's
 * message.
 */
package com.galronor.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class BreakDownloadTest {
    /**
     * Keeps progress by part index in TreeMaps so their text lists parts in order.
     */
    static class Recorder implements onBreakDownloadListener {
        final List<Integer> prepared = new ArrayList<>();
        final Map<Integer, Integer> max = new TreeMap<>(), got = new TreeMap<>();
        final List<String> over = new ArrayList<>();
        public void onPrepared(int n) { prepared.add(n); }
        public void onDownloading(int m, int p, int i) { max.put(i, m); got.put(i, p); }
        public void onDownloadOver(String path) { over.add(path); }
    }

    @Test
    public void downloadsInRangesJoinsThemAndRefusesSecondCall() throws Exception {
        TestSupport.backend();
        Context app = RuntimeEnvironment.getApplication();
        // Two 5 MiB ranges plus 12345 bytes give three parts of 5242880, 5242880 and 12345 bytes.
        byte[] data = new byte[2 * 5 * 1024 * 1024 + 12345];
        new Random(4).nextBytes(data);
        File src = new File(app.getCacheDir(), "big.bin");
        Files.write(src.toPath(), data);
        String[] reply = {null};
        HTTPRequest.uploadFile(app, Constant.URL.BASE_URL + "upload", src.getPath(), r -> reply[0] = r);
        TestSupport.waitFor(() -> reply[0] != null);
        String url = new JSONObject(reply[0]).getString("message");
        File dir = new File(app.getCacheDir(), "dl");
        dir.mkdirs();
        // The final file takes the last path segment of the address as its name.
        String path = dir + "/" + url.substring(url.lastIndexOf('/') + 1);

        Recorder first = new Recorder(), second = new Recorder(), third = new Recorder();
        BreakDownload.download(dir + "/", url, first);
        // A second call for the same address while the first is running is refused with no
        // callbacks.
        BreakDownload.download(dir + "/", url, second);
        TestSupport.waitFor(() -> first.over.size() == 1);
        assertEquals(path, first.over.get(0));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        // Only the joined file is left; the part files are gone.
        assertEquals(1, dir.list().length);
        assertEquals("[3]", first.prepared.toString());
        String sizes = "{0=5242880, 1=5242880, 2=12345}";
        assertEquals(sizes, first.max.toString());
        // Each part's last progress equals its size.
        assertEquals(sizes, first.got.toString());
        assertTrue(second.prepared.isEmpty() && second.over.isEmpty());

        // Once the file exists, a new call reports it as done without preparing or downloading.
        BreakDownload.download(dir + "/", url, third);
        TestSupport.waitFor(() -> third.over.size() == 1);
        assertEquals(path, third.over.get(0));
        assertTrue(third.prepared.isEmpty() && third.got.isEmpty());
    }

    @Test
    public void partOnDiskIsJoinedAndAFailedStartFreesTheAddress() throws Exception {
        TestSupport.backend();
        Context app = RuntimeEnvironment.getApplication();
        File src = new File(app.getCacheDir(), "small.bin");
        Files.write(src.toPath(), "resumed".getBytes());
        String[] reply = {null};
        HTTPRequest.uploadFile(app, Constant.URL.BASE_URL + "upload", src.getPath(), r -> reply[0] = r);
        TestSupport.waitFor(() -> reply[0] != null);
        String url = new JSONObject(reply[0]).getString("message");
        String name = url.substring(url.lastIndexOf('/') + 1);
        File dir = new File(app.getCacheDir(), "resume");
        dir.mkdirs();
        // the only part was already downloaded before the app stopped
        Files.write(new File(dir, name + ".0.temp").toPath(), "resumed".getBytes());
        Recorder r = new Recorder();
        BreakDownload.download(dir + "/", url, r);
        TestSupport.waitFor(() -> r.over.size() == 1);
        assertEquals("resumed", new String(Files.readAllBytes(new File(dir, name).toPath())));
        // No progress is reported, so the part already on disk is used as is.
        assertTrue(r.got.isEmpty());

        // Nothing listens on port 1, so the download fails to start.
        String none = "http://127.0.0.1:1/none.bin";
        BreakDownload.download(dir + "/", none, r);
        // Each try clears the log and calls again; the poll ends when a call logs nothing under
        // BreakDownload, showing the failed start released the address.
        TestSupport.waitFor(() -> {
            ShadowLog.clear();
            BreakDownload.download(dir + "/", none, r);
            return ShadowLog.getLogsForTag("BreakDownload").isEmpty();
        });
    }
}
