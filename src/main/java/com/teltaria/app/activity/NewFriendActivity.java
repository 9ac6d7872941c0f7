package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.friend.NewFriendListFragment;

/**
 * Hosts the list of new friend notices as the only fragment, with no back-stack entry.
 */
public class NewFriendActivity extends MixinActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NewFriendListFragment fragment = new NewFriendListFragment();
		replaceFragment(fragment, false);
	}

}
