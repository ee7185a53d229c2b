/*
 * Exercises the app's tool helpers under Robolectric with native graphics, so bitmaps are really
 * encoded, decoded and drawn. Each test starts the backend through TestSupport and builds a fresh
 * Activity. Files go into a TemporaryFolder that is new for each test. The tests cover the custom
 * message dialog and the button codes it reports, screenshots taken from the view tree and through
 * the shell path, network state, time labels, image-type checks, compressing, copying and saving
 * images, media-scan broadcasts and intent resolution.
 */
package com.galronor.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.galronor.browser.BrowserActivity;
import com.galronor.farmer.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
	/**
	 * Each test gets a fresh root, so fixed names such as "out/a.jpg" never collide between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// This also clears FileProvider's cached roots, so no paths read during an earlier test
		// carry over.
		tech.caldania.TestSupport.backend();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the dialog the shadow recorded last, which is the one just shown. A null clicks list
	 * passes a null listener, so the path with no listener can be checked. Otherwise each click
	 * appends its which code to the list.
	 */
	private AlertDialog show(String title, String msg, String pos, String neg, List<Integer> clicks) {
		Dialog.showMessageDialog(activity, title, msg, pos, neg, clicks == null ? null : (d, which) -> clicks.add(which));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Takes any object whose toString is a path, so File and String callers both work. o may be
	 * null; when it is given, the decoder fills in outMimeType.
	 */
	private static Bitmap decode(Object f, BitmapFactory.Options o) throws Exception {
		byte[] b = Files.readAllBytes(new File(f.toString()).toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length, o);
	}

	/**
	 * A missing id gives a null view, and the getText call then fails with a NullPointerException.
	 */
	private String text(AlertDialog d, int id) {
		return ((TextView) d.getWindow().findViewById(id)).getText().toString();
	}

	@Test
	public void messageDialogButtons() {
		List<Integer> clicks = new ArrayList<>();
		AlertDialog d = show("Title", "Sure?", "Yes", "No", clicks);
		assertEquals("Title", text(d, R.id.title_dialog_farmer));
		assertEquals("Sure?", text(d, R.id.message_dialog_farmer));
		assertEquals("No", text(d, R.id.negative_dialog_farmer));
		// A click must both report its code and dismiss the dialog. The list order at the end
		// proves that positive (-1) came before negative (-2).
		d.getWindow().findViewById(R.id.positive_dialog_farmer).performClick();
		assertFalse(d.isShowing());
		d = show("T", "M", "Yes", "No", clicks);
		d.getWindow().findViewById(R.id.negative_dialog_farmer).performClick();
		assertFalse(d.isShowing());
		assertEquals(java.util.Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);
		// no texts and no listener: "null" shown, a click only dismisses
		d = show(null, null, null, null, null);
		// Null texts appear as the literal "null", not as an empty label.
		assertEquals("null", text(d, R.id.title_dialog_farmer));
		assertEquals("null", text(d, R.id.positive_dialog_farmer));
		d.getWindow().findViewById(R.id.positive_dialog_farmer).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void screenShotOfActivity() throws Exception {
		View red = new View(activity);
		red.setBackgroundColor(Color.RED);
		activity.setContentView(red);
		// Idling the main looper lets the content view be laid out before the shot. Without it the
		// centre pixel might not be red.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		File f = tmp.newFile("screen.png");
		assertTrue(ScreenShotUtils.shot(activity, f.getPath()));
		Bitmap b = decode(f, null);
		// The shot has the screen's size from DisplayUtils, not the size of some smaller view.
		assertEquals(DisplayUtils.getScreenWidth(activity), b.getWidth());
		assertEquals(DisplayUtils.getScreenHeight(activity), b.getHeight());
		assertEquals(Color.RED, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	@Test
	public void screenShotThroughSu() throws Exception {
		// a quote in the name is escaped for the shell
		String ok = new File(tmp.getRoot(), "it's shot.png").getPath();
		// The "missing" directory is never created, so writing here fails and the callback gets
		// false.
		String bad = new File(tmp.getRoot(), "missing/shot.png").getPath();
		List<String> results = new ArrayList<>();
		// This overload reports through a callback. waitFor pumps the main looper until it has
		// run. The second shot starts only after the first has reported, so the order of results
		// is fixed.
		ScreenShotUtils.shot(ok, (s, name) -> results.add(s + " " + name));
		tech.caldania.TestSupport.waitFor(() -> results.size() == 1);
		ScreenShotUtils.shot(bad, (s, name) -> results.add(s + " " + name));
		tech.caldania.TestSupport.waitFor(() -> results.size() == 2);
		assertEquals("true " + ok, results.get(0));
		assertEquals("false " + bad, results.get(1));
		// Shows that the file really exists under the name containing the apostrophe and holds a
		// decodable image.
		assertEquals(36, decode(ok, null).getWidth());
	}

	@Test
	public void networkState() {
		assertTrue(Util.isNetWorkAvailable(app));
		// With no active network info on the shadow ConnectivityManager, isNetWorkAvailable turns
		// false. The default state has an active network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Util.isNetWorkAvailable(app));
	}

	@Test
	public void dateAndPublishedTimeLabels() {
		long now = System.currentTimeMillis();
		// getDate takes seconds, hence the division by 1000. A time from today is shown as
		// hours:minutes. An older one is shown as month-day, where GregorianCalendar month index 5
		// gives "06".
		assertTrue(Util.getDate(now / 1000).matches("\\d\\d:\\d\\d"));
		assertEquals("06-15", Util.getDate(new java.util.GregorianCalendar(2020, 5, 15, 12, 0).getTimeInMillis() / 1000));
		long min = 60 * 1000, hour = 60 * min;
		// getPublishedTime takes milliseconds and floors to whole units. 25 h gives 1 day, 48 h
		// gives 2 days, 90 min gives 1 hour, 3 h 1 min gives 3 hours, and 2 s under an hour gives
		// 59 mins.
		assertEquals("1 day ago", Util.getPublishedTime(app, now - 25 * hour));
		assertEquals("2 days ago", Util.getPublishedTime(app, now - 48 * hour));
		assertEquals("1 hour ago", Util.getPublishedTime(app, now - 90 * min));
		assertEquals("3 hours ago", Util.getPublishedTime(app, now - 3 * hour - min));
		assertEquals("59 mins ago", Util.getPublishedTime(app, now - hour + 2000));
		// a time in the future counts as one minute
		assertEquals("1 min ago", Util.getPublishedTime(app, now + hour));
	}

	@Test
	public void jpgAndPng() {
		// Matching ignores case and accepts jpg, jpe and jpeg. Only the final extension counts, so
		// "/a.jpg/b" fails. Null and empty input return false rather than throwing.
		assertTrue(Util.isJPG("/a/b.JPEG") && Util.isJPG("b.jpe") && Util.isJPG("b.jpg"));
		assertFalse(Util.isJPG("b.png") || Util.isJPG("/a.jpg/b") || Util.isJPG(null) || Util.isJPG(""));
		assertTrue(Util.isPNG("x.PNG"));
		assertFalse(Util.isPNG("x.jpg") || Util.isPNG(null));
	}

	/**
	 * Writes a solid blue w×h bitmap at quality 100 in the given format.
	 */
	private File image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		File f = tmp.newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(format, 100, out);
		}
		return f;
	}

	@Test
	public void compressCopyAndSave() throws Exception {
		File jpg = image("a.jpg", 1920, 1080, Bitmap.CompressFormat.JPEG);
		File dest = new File(tmp.getRoot(), "out/a.jpg");
		// The missing "out" folder is created by the call. A 1920×1080 JPEG comes out at 480×270,
		// a quarter per side. The 1080×1920 PNG below comes out 540 wide, half per side. Each
		// keeps its own format.
		assertTrue(Util.compressImageTo500KB(jpg, dest));
		BitmapFactory.Options o = new BitmapFactory.Options();
		Bitmap b = decode(dest, o);
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(480, b.getWidth());
		assertEquals(270, b.getHeight());
		File png = image("b.png", 1080, 1920, Bitmap.CompressFormat.PNG);
		File dest2 = new File(tmp.getRoot(), "out/b.png");
		assertTrue(Util.compressImageTo500KB(png, dest2));
		// The same Options object is reused, so outMimeType is overwritten by this decode.
		b = decode(dest2, o);
		assertEquals("image/png", o.outMimeType);
		assertEquals(540, b.getWidth());
		assertEquals(Color.BLUE, b.getPixel(10, 10));
		// a missing source is refused
		assertFalse(Util.compressImageTo500KB(new File(tmp.getRoot(), "none.jpg"), dest));
		// a source the decoder can't read is copied as it is
		File bad = tmp.newFile("bad.jpg");
		// Three bytes the decoder cannot parse. The call falls back to copying them unchanged and
		// still returns true.
		Files.write(bad.toPath(), new byte[]{1, 2, 3});
		assertTrue(Util.compressImageTo500KB(bad, dest));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(dest.toPath()));

		File copy = new File(tmp.getRoot(), "c/d/copy.png");
		// Missing parents c/d are created, and the copy is byte for byte. A missing source returns
		// false.
		assertTrue(Util.copyFile(png, copy));
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copy.toPath()));
		assertFalse(Util.copyFile(new File(tmp.getRoot(), "none"), new File(tmp.getRoot(), "x")));

		File saved = new File(tmp.getRoot(), "e/s.png");
		// b is the 540-wide PNG result, so saving it gives a height of 960, which keeps the halved
		// aspect ratio. PNG is lossless, so quality 0 is ignored.
		assertTrue(Util.saveBitmapToFile(b, Bitmap.CompressFormat.PNG, 0, saved));
		assertEquals(960, decode(saved, null).getHeight());
		b.recycle();
		// A recycled bitmap cannot be compressed. The save returns false and leaves no file
		// behind.
		assertFalse(Util.saveBitmapToFile(b, Bitmap.CompressFormat.PNG, 0, new File(tmp.getRoot(), "r.png")));
		assertFalse(new File(tmp.getRoot(), "r.png").exists());
	}

	@Test
	public void imageUtil() {
		ImageUtil.allScanMedia(app);
		ImageUtil.fileScanMedia(app, "/sdcard/p.jpg");
		// The shadow application records the broadcasts in the order they were sent, so index 0
		// comes from allScanMedia and index 1 from fileScanMedia.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// MEDIA_MOUNTED is the system's own broadcast from 4.4 on: a scan of the folder is asked for
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
		assertEquals("file", sent.get(0).getData().getScheme());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(1).getAction());
		assertEquals("file:///sdcard/p.jpg", sent.get(1).getDataString());
		int w = DisplayUtils.getScreenWidth(app);
		// The timeline width is the screen width minus 22dp. The details image width is the screen
		// width minus 8dp on each side.
		assertEquals(w - DisplayUtils.dipToPx(app, 22), ImageUtil.getTimeLineWidth(app));
		assertEquals(w - 2 * DisplayUtils.dipToPx(app, 8), ImageUtil.getDatailsImageWidth(app));
	}

	@Test
	public void intentAvailable() {
		// The explicit intent resolves because BrowserActivity is registered for the app. Nothing
		// in this environment handles ACTION_DIAL.
		assertTrue(IntentUtils.isIntentAvailable(app, new Intent(app, BrowserActivity.class)));
		assertFalse(IntentUtils.isIntentAvailable(app, new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:1"))));
		// the launcher entry has no DEFAULT category
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// So resolution must only count activities that carry the DEFAULT category.
		assertFalse(IntentUtils.isIntentAvailable(app, launcher));
	}
}
