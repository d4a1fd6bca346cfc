/*
 * Builds the app's one screen: a WebView with JavaScript enabled, an AisBridge object that page
 * scripts can call under the name AisBridge, and the bundled index.html asset loaded into it.
 */
package com.telromex.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** A única tela: a página, com a ponte do AISStream registrada como "AisBridge". */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so that it is already present when the page's
        // scripts first run.
        web.addJavascriptInterface(new AisBridge(this, web), "AisBridge");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }
}
