// Stand-in for the device's WebView script engine, under Robolectric: the loaded asset page's own script and
// each javascript: URL run in one scope of a served engine (Rhino), and alert() reaches the WebChromeClient's
// onJsAlert with a JsResult, as on a device. A script error is printed and never thrown into the caller;
// an exception of the app's own callback is.
package pg.talkingcalculator.phone;

import android.webkit.JsResult;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ScriptWebView extends ShadowWebView {
	private static final String ASSETS = "file:///android_asset/";
	/**
	 * Only inline script bodies run; a script's src file is never loaded, unlike on a device.
	 */
	private static final Pattern SCRIPT = Pattern.compile("<script[^>]*>(.*?)</script>", Pattern.DOTALL);

	@RealObject
	private WebView webView;
	private Scriptable scope;

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		try {
			if (url.startsWith(ASSETS)) {
				scope = null;
				try (InputStream in = webView.getContext().getAssets().open(url.substring(ASSETS.length()))) {
					Matcher script = SCRIPT.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					while (script.find()) {
						run(url, script.group(1));
					}
				}
			} else if (url.startsWith("javascript:")) {
				run(url, url.substring("javascript:".length()));
			}
		} catch (WrappedException e) {
			throw new RuntimeException(e.getWrappedException());
		} catch (IOException | RhinoException e) {
			System.err.println("WebView: " + e.getMessage());
		}
	}

	private void run(String url, String script) {
		Context cx = Context.enter();
		try {
			cx.setOptimizationLevel(-1);
			if (scope == null) {
				scope = cx.initStandardObjects();
				ScriptableObject.putProperty(scope, "alert", new BaseFunction() {
					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						String message = Context.toString(args.length > 0 ? args[0] : Undefined.instance);
						// A device's alert holds the script until the JsResult is confirmed or
						// cancelled; here alert returns at once and that callback does nothing.
						getWebChromeClient().onJsAlert(webView, url, message, new JsResult(result -> { }));
						return Undefined.instance;
					}
				});
			}
			cx.evaluateString(scope, script, url, 1, null);
		} finally {
			Context.exit();
		}
	}
}
