/*
 * Waits until Constant.settingMap has arrived from the backend, builds MainActivity and checks
 * that the mobile field, the code field and the send button are showing. It also checks that
 * APP_AVALIABLE is "true", Backend's value unless the standin.APP_AVALIABLE property says
 * otherwise. The decor view is then measured and laid out at exactly 480 by 800, drawn with native
 * graphics into a bitmap of the same size, and saved as a PNG.
 */
package tech.caldania.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tech.caldania.TestSupport;
import tech.caldania.constant.Constant;

/** The README's start: the backend stand-in, then MainActivity, its screen written to target/screen-main.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startShowsLoginScreen() throws Exception {
        TestSupport.backend();
        // settingMap stays null until the settings reply has been handled, so reading it earlier
        // would throw.
        TestSupport.waitFor(() -> Constant.settingMap != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText mobile = activity.findViewById(R.id.et_mobile);
        EditText code = activity.findViewById(R.id.et_code);
        Button send = activity.findViewById(R.id.btnSendCode);
        assertEquals(View.VISIBLE, mobile.getVisibility());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertTrue(send.isShown());
        assertEquals("true", Constant.settingMap.get("APP_AVALIABLE"));

        View root = activity.getWindow().getDecorView();
        // Exact measure specs and a matching layout make the view fill the 480 by 800 bitmap, with
        // no blank margin and no clipping.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist, so the test relies on it
        // being there.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen-main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestSupport.finish(activity);
    }
}
