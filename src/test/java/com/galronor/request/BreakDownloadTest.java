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
        String path = dir + "/" + url.substring(url.lastIndexOf('/') + 1);

        Recorder first = new Recorder(), second = new Recorder(), third = new Recorder();
        BreakDownload.download(dir + "/", url, first);
        BreakDownload.download(dir + "/", url, second);
        TestSupport.waitFor(() -> first.over.size() == 1);
        assertEquals(path, first.over.get(0));
        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        assertEquals(1, dir.list().length);
        assertEquals("[3]", first.prepared.toString());
        String sizes = "{0=5242880, 1=5242880, 2=12345}";
        assertEquals(sizes, first.max.toString());
        assertEquals(sizes, first.got.toString());
        assertTrue(second.prepared.isEmpty() && second.over.isEmpty());

        BreakDownload.download(dir + "/", url, third);
        TestSupport.waitFor(() -> third.over.size() == 1);
        assertEquals(path, third.over.get(0));
        assertTrue(third.prepared.isEmpty() && third.got.isEmpty());
    }
}
