/*
 * Robolectric tests, with native graphics so decoded sizes and pixels are real, that run ImageTask
 * against the test backend and check the ImageView and cache folder. task() builds a fresh view
 * and a listener that records the last progress and flags completion for that view; run() executes
 * a task and waits for the flag.
 */
package com.galronor.AsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.galronor.request.HTTPRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTaskTest {
    static final String COVER = Constant.URL.BASE_URL + "covers/1.png";
    Context app;
    String dir;
    ImageView view;
    int max, got;
    boolean over;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // Ends with a slash so cached names can be appended, as in dir + "1.png".
        dir = app.getCacheDir() + "/img/";
        new File(dir).mkdirs();
    }

    private ImageTask task() {
        view = new ImageView(app);
        // Reset per task so max and got reflect only that run; got stays 0 when nothing is
        // downloaded.
        max = got = 0;
        over = false;
        return new ImageTask(view, dir, new ImageTaskListener() {
            public void onDownloading(int m, int p) { max = m; got = p; }
            public void onTaskOver(ImageView v) { over = v == view; }
        });
    }

    private Bitmap run(ImageTask t, String src) throws Exception {
        t.execute(src);
        TestSupport.waitFor(() -> over);
        // Null when the task left no drawable, which missingPictureLeavesViewEmpty relies on.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private File noise() throws Exception {
        // Seeded noise makes a large 800x800 JPEG, identical on every run, for the compression
        // checks.
        BufferedImage im = new BufferedImage(800, 800, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int x = 0; x < 800; x++) for (int y = 0; y < 800; y++) im.setRGB(x, y, r.nextInt());
        File f = new File(app.getCacheDir(), "noise.jpg");
        ImageIO.write(im, "jpg", f);
        return f;
    }

    @Test
    public void remotePictureIntoImageView() throws Exception {
        // an empty file left by a failed download is downloaded again
        new File(dir + "1.png").createNewFile();
        // The centre pixel, read as ARGB hex, proves the real image was decoded.
        Bitmap b = run(task(), COVER);
        assertEquals("160x100 ffc0392b", b.getWidth() + "x" + b.getHeight() + " " + Integer.toHexString(b.getPixel(80, 50)));
        // The final progress equals the reported max, which equals the saved file's size.
        assertEquals(new File(dir + "1.png").length(), max);
        assertEquals(max, got);
        // the fragment stays out of the request
        assertEquals(160, run(task(), COVER + "#top").getWidth());
    }

    @Test
    public void optionsOverlapThumbnailAndCompress() throws Exception {
        // Fills the cache, so the next run reads the file and reports no progress.
        run(task(), COVER);
        assertEquals(160, run(task(), COVER).getWidth());
        assertEquals(0, got);
        ImageTask t = task();
        // Overlap forces a new download, hence got > 0, and thumbnail turns 160x100 into 100x63.
        t.getImageTaskOpion().setOverlap(true);
        t.getImageTaskOpion().setThumbnail(true);
        Bitmap b = run(t, COVER);
        assertEquals("100x63", b.getWidth() + "x" + b.getHeight());
        assertTrue(got > 0);

        String[] reply = {null};
        HTTPRequest.uploadFile(app, Constant.URL.BASE_URL + "upload", noise().getPath(), r -> reply[0] = r);
        TestSupport.waitFor(() -> reply[0] != null);
        String url = new JSONObject(reply[0]).getString("message");
        File saved = new File(dir + url.substring(url.lastIndexOf('/') + 1));
        // By default the download is compressed: 200 wide, and at most 100 KB saved.
        assertEquals(200, run(task(), url).getWidth());
        assertTrue(saved.length() <= 100 * 1024);
        t = task();
        t.getImageTaskOpion().setOverlap(true);
        // Overlap with autoCompress off keeps the full 800 width and the uploaded file's exact
        // size.
        t.getImageTaskOpion().setAutoCompress(false);
        assertEquals(800, run(t, url).getWidth());
        assertEquals(noise().length(), saved.length());
    }

    @Test
    public void localFileAndThumbnail() throws Exception {
        String f = noise().getPath();
        assertEquals(800, run(task(), f).getWidth());
        ImageTask t = task();
        t.getImageTaskOpion().setThumbnail(true);
        assertEquals(100, run(t, f).getHeight());
        // A local file is read without download progress.
        assertEquals(0, got);
    }

    @Test
    public void missingPictureLeavesViewEmpty() throws Exception {
        assertNull(run(task(), Constant.URL.BASE_URL + "covers/99.png"));
    }
}
