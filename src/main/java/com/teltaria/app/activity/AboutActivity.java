/*
 * Screen that shows the app's version and three buttons: one opens the app's store listing, and
 * the other two open web pages in WebActivity. onCreate reads the version name from the package
 * manager and prefixes it with "v", so version 1.2 shows as "v1.2". onClick dispatches on the
 * clicked view's id.
 */
package com.teltaria.app.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.teltaria.app.MainApp;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;

public class AboutActivity extends MixinActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_fragment);
		
		TextView versionTextView = (TextView)findViewById(R.id.version);
		String pkName = MainApp.getAppContext().getPackageName();
		// If the package lookup throws, the version view keeps whatever text the layout gave it.
		try {
		    PackageInfo pInfo = MainApp.getAppContext().getPackageManager().getPackageInfo(pkName, 0);
		    String version = pInfo.versionName;
		    versionTextView.setText("v" + version);
		} catch (Exception ex ) {
			
		}

		Button score = (Button)findViewById(R.id.score);
		score.setOnClickListener(this);

		Button web = (Button)findViewById(R.id.website_link);
		web.setOnClickListener(this);
		
		Button service = (Button)findViewById(R.id.service);
		service.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.score) {
			// market: URIs need a store app to handle them; without one the tap does nothing.
			Uri uri = Uri.parse("market://details?id=" + MainApp.getAppContext().getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK opens the store in its own task rather than on this screen's back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		} else if(v.getId() == R.id.website_link) {
			// The first argument is the page title shown by WebActivity; these two name the
			// official website and the terms of service.
			WebActivity.startActivity(this, "官方网站", "http://www.appsite.example/");
		} else if(v.getId() == R.id.service) {
			WebActivity.startActivity(this, "服务条款", "http://www.appsite.example/tos/");
		}
	}

}
