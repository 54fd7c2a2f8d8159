package com.garratec.cart.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.berrycart.BaseActivity;
import com.berrycart.R;

/**
 * Shows the web page of an in-house banner of the deals list. The address comes in the
 * "banner_link" string extra.
 */
public class BannerViewActivity extends BaseActivity {

    private WebView bannerWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_view);

        bannerWebView = (WebView) findViewById(R.id.bannerWebView);
        // Links followed on the page stay inside this view.
        bannerWebView.setWebViewClient(new WebViewClient());

        String bannerLink = getIntent().getStringExtra("banner_link");
        if (!TextUtils.isEmpty(bannerLink)) {
            bannerWebView.loadUrl(bannerLink);
        }
    }

    public void onTopButtonClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the pages visited in the view before leaving the screen.
        if (bannerWebView.canGoBack()) {
            bannerWebView.goBack();
        } else {
            finish();
        }
    }
}
