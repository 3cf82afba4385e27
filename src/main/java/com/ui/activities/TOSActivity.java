/*
 * Shows the terms page from the tos_url string resource in a WebView; a subclass can load a
 * different page by overriding getPageUrl.
 */
package com.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.casualhookup.android.R;

public class TOSActivity extends BaseActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);

        inflate();
        setupUi();
    }

    private void inflate(){
        webView = findViewById(R.id.webview);
    }

    private void setupUi(){

        // With a WebViewClient set, links open inside this view instead of in an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getPageUrl());
    }

    protected String getPageUrl(){
        return getString(R.string.tos_url);
    }
}
