package com.teltaria.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.friend.NewChatFriendListFragment;
import com.teltaria.app.activity.fragment.friend.adapter.FriendListAdapter;

/**
 * Picks a friend to start a chat with. The chosen user id is passed as the session id, and this
 * screen then closes.
 */
public class NewChatActivity extends MixinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final NewChatActivity activity = this;
		
		NewChatFriendListFragment fragment = new NewChatFriendListFragment();
		fragment.setOnItemClickListener(new FriendListAdapter.OnItemClickListener() {
			
			@Override
			public void onClick(long userId) {
				Intent intent = new Intent(activity, ChatActivity.class);
				intent.putExtra(ChatActivity.SESSION_ID, userId);
				startActivity(intent);
				// Finishing removes the picker from the back stack, so back from the chat returns
				// to the screen below it.
				finish();
			}
		});
		replaceFragment(fragment, false);
	}

}
