/*
 * Shows a web page below a header bar. startActivity passes the title and address as Intent
 * extras, and onCreate builds the header from the title and loads the address into the layout's
 * WebView. The back key walks back through the page history before it closes the screen.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.view.HeaderBar;
import com.teltaria.app.util.SdkUtil;

/**
 * Shows a web page under a header bar with its title and a back button.
 */
public class WebActivity extends MixinActivity {
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";

	public static void startActivity(Context from, String title, String url) {
		Intent intent = new Intent(from, WebActivity.class);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_URL, url);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);
		HeaderBar headerBar = new HeaderBar(this, true, false, true, getIntent().getStringExtra(KEY_TITLE), null);
		headerBar.setBackButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header's back button closes the screen at once, skipping the page history
				// that the back key walks through.
				finish();
			}
		});
		((LinearLayout) findViewById(R.id.webRoot)).addView(headerBar, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, SdkUtil.dp2px(this, 48)));
		WebView webView = (WebView) findViewById(R.id.webView);
		// links open inside this screen
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(KEY_URL));
	}

	@Override
	public void onBackPressed() {
		WebView webView = (WebView) findViewById(R.id.webView);
		// Back steps through the pages visited inside the WebView; it leaves the activity only
		// from the first page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
