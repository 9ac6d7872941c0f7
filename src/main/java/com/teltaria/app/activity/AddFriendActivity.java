/*
 * Screen that only hosts a FriendAddFragment, installed through MixinActivity's replaceFragment as
 * soon as the activity is created.
 */
package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.friend.FriendAddFragment;

public class AddFriendActivity extends MixinActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FriendAddFragment f = new FriendAddFragment();
		replaceFragment(f,false);
	}
}
