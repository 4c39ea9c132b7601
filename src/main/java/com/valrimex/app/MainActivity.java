package com.valrimex.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the home page in a WebView whose GET requests for static assets are answered by
 * StaticAssetCache; a null from the cache leaves the request to the WebView.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StaticAssetCache cache = new StaticAssetCache(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return cache.intercept(request);
            }
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.home_url));
    }
}
