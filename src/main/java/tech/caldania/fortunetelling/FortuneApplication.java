/*
 * At process start, initialises the global image loader with default options and fetches the
 * server settings once in the background. When the reply arrives on the UI thread, its message
 * object is copied into Constant.settingMap as string pairs.
 */
package tech.caldania.fortunetelling;

import android.app.Application;

import com.galronor.request.HTTPRequest;
import com.galronor.request.onRequestOverListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tech.caldania.constant.Constant;

/**
 * Starts the image loader and loads the server settings into Constant.settingMap.
 */
public class FortuneApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Done before any activity starts, so adapters can call ImageLoader.getInstance()
        // directly.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        HTTPRequest.GET(this, Constant.URL.URL_SETTINGS, null, new onRequestOverListener() {
            @Override
            public void onRequestOver(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // On failure result is exception text, which fails to parse and leaves
                    // settingMap unchanged.
                    if (jo.getBoolean("state")) {
                        JSONObject settings = jo.getJSONObject("message");
                        Map<String, String> map = new HashMap<>();
                        Iterator<String> keys = settings.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // getString renders numbers and booleans as text, e.g. 3 becomes "3".
                            map.put(key, settings.getString(key));
                        }
                        // The map is filled completely before assignment, so readers see either
                        // the old map or the complete new one.
                        Constant.settingMap = map;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
