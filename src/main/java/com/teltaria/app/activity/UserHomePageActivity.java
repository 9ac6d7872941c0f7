/*
 * Opens a user's home page. startActivity puts the user id into the Intent, and onCreate hands it
 * to a UserHomeFragment shown in the content frame without a back-stack entry.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.userhome.UserHomeFragment;

/**
 * A user's home page.
 */
public class UserHomePageActivity extends MixinActivity {
	private static final String KEY_UID = "uid";

	public static void startActivity(Context from, long uid) {
		Intent intent = new Intent(from, UserHomePageActivity.class);
		intent.putExtra(KEY_UID, uid);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserHomeFragment userHomeFragment = new UserHomeFragment();
		// An Intent that carries no id yields 0 here.
		userHomeFragment.setUserId(getIntent().getLongExtra(KEY_UID, 0));
		replaceFragment(userHomeFragment, false);
	}
}
