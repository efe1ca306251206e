/*
 * Shows a page whose address and title come from the intent in an in-app WebView with JavaScript
 * on, and keeps every followed link inside the view. A progress indicator covers loading until a
 * page finishes. Back walks the web history until the starting address is reached.
 */
package com.zenrivio.xd1ui.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.R;

public class WebViewActivity extends MenuBaseActivity {

	WebView webView ;
    TextView header;
    ImageView backButton;
    String currentUrl;
	@Override
	public int getSelectedPosition() {
		return -1;
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen when there is no web history or the view is already at the
		// starting address, compared case-insensitively; otherwise it goes one page back.
		if(!webView.canGoBack() || currentUrl.equalsIgnoreCase(webView.getUrl())){
			super.onBackPressed();
		}else{
			webView.goBack();
		}
	}

	@Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		setContentView(R.layout.webview);

		webView = (WebView)findViewById(R.id.webView);

        header = (TextView) findViewById(R.id.header);
        backButton = (ImageView) findViewById(R.id.back);

		showProgress("");
		if(getIntent()!=null) {

            header.setText(getIntent().getStringExtra("header"));
			webView.setWebViewClient(new WebClient());
			webView.getSettings().setJavaScriptEnabled(true);
			currentUrl = getIntent().getStringExtra("url");
			webView.loadUrl(currentUrl);

		}

        // The header's back icon closes the screen at once, without walking the web history.
        backButton.setOnClickListener( new View.OnClickListener(){
            public void onClick (View v){
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
        super.onDestroy();
    }

    private class WebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Every finished page calls hideProgress, including pages loaded after the first,
			// while showProgress is called only once in onCreate.
			hideProgress();				
		}
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
		}
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // Loading the link here and returning true keeps navigation in this view instead of
	        // handing it to another app.
	        view.loadUrl(url);
	        return true;
	    }

	}
}
