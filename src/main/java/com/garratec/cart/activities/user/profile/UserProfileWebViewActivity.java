/*
 * Shows a web page inside the app, loading the URL from the "review_item_extra" string extra. A
 * shared progress dialog appears as soon as the screen is created, and the nested WebViewClient
 * hides it when a page finishes or fails to load. Links followed inside the page stay in this
 * WebView. Both the top back control and the system back key step back through the WebView's
 * history before closing the screen.
 */
package com.garratec.cart.activities.user.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratec.cart.custom.views.CustomProgressDialog;
import com.berrycart.BaseActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class UserProfileWebViewActivity extends BaseActivity{

    private WebView profileWebView;
    private String profileLink;
    
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_web_view);
    
        // The dialog is shown before anything loads; MyWebViewClient hides it when a page finishes
        // or fails.
        CustomProgressDialog.getInstance().showDialog(this, "", "Loading...");
    
        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(getString(R.string.title_activity_user_profile_web_view));
        
        Button topButton = (Button) findViewById(R.id.topButton);
		topButton.setVisibility(View.GONE);

		LinearLayout backButton = (LinearLayout) findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		
		Tracker myTracker = ((TheApp) getApplication()).getDefaultTracker();
		myTracker.setScreenName(UserProfileWebViewActivity.class.getCanonicalName());
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		Intent intent = getIntent();
		profileLink = intent.getStringExtra("review_item_extra");
		
		profileWebView = (WebView) findViewById(R.id.profileWebView);
		
		profileWebView.loadUrl(profileLink);
		// Built-in zoom controls and JavaScript are turned on for the pages shown here.
		profileWebView.getSettings().setBuiltInZoomControls(true);
		profileWebView.getSettings().setJavaScriptEnabled(true);
		profileWebView.setWebViewClient(new MyWebViewClient());
    }
    
    public void onTopButtonClicked(View v)
	{
    	// Steps back one page in the WebView history; the screen closes only when no history is
    	// left.
    	if (profileWebView.canGoBack())
    	{
    		profileWebView.goBack();
    	}
    	else
    	{
    		finish();
    	}
	}
    
    @Override
    public void onBackPressed()
    {
        // The system back key follows the same rule as the top back control.
        if (profileWebView.canGoBack())
        {
            profileWebView.goBack();
        }
        else
        {
            finish();
        }
    }
    private class MyWebViewClient extends WebViewClient{  
    	 
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
        	
             // Returning false lets the WebView load the link itself, so navigation stays on this
             // screen.
             return false;  
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {  
            super.onPageFinished(view, url);  
            
            // The dialog is hidden on every finished page, including pages reached later through
            // links.
            CustomProgressDialog.getInstance().hideDialog();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            
            // It is also hidden on a load error, so a failed page does not leave the dialog
            // showing.
            CustomProgressDialog.getInstance().hideDialog();
        }
    }
}
