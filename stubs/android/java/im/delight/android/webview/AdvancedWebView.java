// Stand-in for im.delight.android.webview.AdvancedWebView (Android-AdvancedWebView), not the real
// library: a plain WebView, since the app only inflates it and calls setEnabled and loadUrl.
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    public AdvancedWebView(Context context) {
        super(context);
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
