package com.ui.activities;

/**
 * Shows the page of an account whose label is not "native", passed in ".webviewUrlExtra", in the
 * terms screen's web view.
 */
public class WebViewActivity extends TOSActivity {

    @Override
    protected String getPageUrl() {
        return getIntent().getStringExtra(".webviewUrlExtra");
    }
}
