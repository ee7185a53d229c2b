/*
 * Exercises HTTPRequest against the test backend at Constant.URL.BASE_URL: GET and POST with
 * Bundle parameters, uploads, downloads with progress and reuse of existing files, cookies kept in
 * CookieStore, and error handling. Answers reach the results list through callbacks, and next
 * waits for one new entry and returns it. The login test also checks that the cookie goes out on
 * later requests and reaches the WebView CookieManager when BrowserActivity opens.
 */
package com.galronor.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.galronor.browser.BrowserActivity;
import com.galronor.farmer.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {
    static final String BASE = Constant.URL.BASE_URL;
    Activity activity;
    final List<String> results = new ArrayList<>();
    final List<String> over = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();
    /**
     * Adds max and progress as a pair for every update, so the list's first entry is the total
     * size.
     */
    final onFileDownloadListener dl = new onFileDownloadListener() {
        public void onDownloading(int max, int p) { progress.add(max); progress.add(p); }
        public void onDownloadOver(String path) { over.add(path); }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Notes the current size first, so each call takes exactly one new answer, in order.
     */
    private String next() throws Exception {
        int n = results.size();
        TestSupport.waitFor(() -> results.size() > n);
        return results.get(n);
    }

    private String post(String path, Bundle p) throws Exception {
        HTTPRequest.POST(activity, BASE + path, p, results::add);
        return next();
    }

    @Test
    public void loginCookieIsKeptSentAndSyncedIntoBrowser() throws Exception {
        Bundle p = new Bundle();
        p.putString("mobile", "13800000000");
        assertTrue(post("sms", p).contains("\"state\":true"));
        // The code is the one the backend sent for that number, fetched through TestSupport.
        p.putString("code", TestSupport.smsCode("13800000000"));
        p.putString("imei", "t4");
        assertEquals("Master", new JSONObject(post("login", p)).getJSONObject("message").getString("nickname"));
        // CookieStore keeps the cookie, "sid=" and digits ending in a semicolon, and the address
        // it came from; the activity and its application read the same values.
        String cookie = CookieStore.getCookies(activity);
        assertTrue(cookie, cookie.matches("sid=\\d+;"));
        assertEquals(BASE + "login", CookieStore.getUrl(activity));
        assertEquals(cookie, CookieStore.getCookies(activity.getApplication()));
        assertEquals(BASE + "login", CookieStore.getUrl(activity.getApplication()));

        List<String> seen = new CopyOnWriteArrayList<>();
        // A local server on a free port records the method and Cookie header of each request and
        // answers 200 with no body.
        HttpServer rec = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rec.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Cookie"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        rec.start();
        String to = "http://127.0.0.1:" + rec.getAddress().getPort() + "/";
        File f = new File(activity.getCacheDir(), "c.txt");
        Files.write(f.toPath(), new byte[]{1});
        HTTPRequest.GET(activity, to, null, results::add);
        next();
        HTTPRequest.POST(activity, to, null, results::add);
        next();
        HTTPRequest.uploadFile(activity, to, f.getPath(), results::add);
        next();
        rec.stop(0);
        // GET, POST and upload all send the stored cookie, and the upload goes out as a POST.
        assertEquals("[GET " + cookie + ", POST " + cookie + ", POST " + cookie + "]", seen.toString());

        Robolectric.buildActivity(BrowserActivity.class,
                new Intent(activity, BrowserActivity.class).putExtra("url", BASE + "article/1.html")).setup();
        // Opening the browser copies the cookie into CookieManager, which gives it back without
        // the trailing semicolon.
        assertEquals(cookie.replace(";", ""), CookieManager.getInstance().getCookie(BASE + "article/1.html"));
    }

    @Test
    public void getQueryUploadAndDownloadWithCache() throws Exception {
        Bundle q = new Bundle();
        q.putString("provience", "广东省");
        // For GET the Bundle becomes the query string; "provience" is the key the backend reads.
        HTTPRequest.GET(activity, BASE + "city", q, results::add);
        JSONObject city = new JSONObject(next()).getJSONArray("message").getJSONObject(0);
        assertEquals("广东省 广州市", city.getString("prov") + " " + city.getString("city"));

        byte[] data = new byte[20000];
        // i * 7 cast to a byte wraps, so the data is a varied byte pattern.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File f = new File(activity.getCacheDir(), "up.bin");
        Files.write(f.toPath(), data);
        HTTPRequest.uploadFile(activity, BASE + "upload", f.getPath(), results::add);
        String url = new JSONObject(next()).getString("message");
        // The upload reply's message is the stored file's address, under files/ with an "upload-"
        // prefix and a .bin ending.
        assertTrue(url, url.startsWith(BASE + "files/upload-") && url.endsWith(".bin"));

        String dir = activity.getCacheDir() + "/dl/";
        new File(dir).mkdirs();
        File got = new File(dir + url.substring(url.lastIndexOf('/') + 1));
        HTTPRequest.fileDownload(url, dir, true, dl);
        TestSupport.waitFor(() -> over.size() == 1);
        assertEquals(got.getPath(), over.get(0));
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
        // The first report gives the size, 20000, and the last shows all 20000 bytes received.
        assertEquals(Integer.valueOf(20000), progress.get(0));
        assertEquals(Integer.valueOf(20000), progress.get(progress.size() - 1));

        Files.write(got.toPath(), new byte[]{9});
        progress.clear();
        // With the third argument true, an existing file is kept: the one-byte file stays and no
        // progress is reported, while false downloads it again.
        HTTPRequest.fileDownload(url, dir, true, dl);
        TestSupport.waitFor(() -> over.size() == 2);
        assertEquals(1, got.length());
        assertTrue(progress.isEmpty());
        HTTPRequest.fileDownload(url, dir, false, dl);
        TestSupport.waitFor(() -> over.size() == 3);
        assertArrayEquals(data, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void failedRequestToastsAndGivesTheError() throws Exception {
        HTTPRequest.GET(activity, BASE + "no/such", null, results::add);
        // A failed request passes the exception text, such as "java.io.IOException: HTTP 404", and
        // shows the error_network toast.
        assertTrue(next().startsWith("java.io.IOException: HTTP 404"));
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A missing local file fails the same way, with FileNotFoundException and the same toast.
        HTTPRequest.uploadFile(activity, BASE + "upload", "/no/such/file.png", results::add);
        assertTrue(next().startsWith("java.io.FileNotFoundException"));
        assertEquals(activity.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
    }
}
