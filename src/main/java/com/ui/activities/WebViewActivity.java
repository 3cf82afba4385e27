package com.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.casualhookup.android.R;

/**
 * Shows the page of an account whose label is not "native", passed in ".webviewUrlExtra".
 */
public class WebViewActivity extends BaseActivity {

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

        // A plain WebViewClient keeps link navigation inside this view instead of opening a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(".webviewUrlExtra"));
    }
}
