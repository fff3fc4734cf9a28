package ai.simba.app.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebView's JavaScript engine: keeps every script that the bridge sends to the page,
 * in order, for the page stand-in to read.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  public static final List<String> evaluated = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    evaluated.add(script);
    super.evaluateJavascript(script, callback);
  }
}
