/*
 * Creates a WebView in code as the whole content and loads the URL from the launching intent's
 * "url" extra; nothing else is configured.
 */
package com.jallevex.mgp;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The embedded web page that MgpActivity.startEmbeddedWeb opens: a WebView loading the "url" extra.
 */
public final class MgpWebActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        setContentView(view);
        view.loadUrl(getIntent().getStringExtra("url"));
    }
    
}
