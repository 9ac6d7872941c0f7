package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.nofify.NotifyDetailFragment;
import com.teltaria.app.activity.fragment.nofify.NotifyListFragment;

public class NotifyActivity extends MixinActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotifyListFragment fragment = new NotifyListFragment();
		replaceFragment(fragment, false);
		setHideInputMethodOutSide(false);
	}
	
	/**
	 * The detail is added on top of the list and put on the back stack, so back returns to the
	 * list. Callers must pass the id of the post the notice refers to.
	 */
	public void showNotifyDetail(long postId) {
		NotifyDetailFragment detailFragment = new NotifyDetailFragment();
		detailFragment.setPostId(postId);
		addFragment(detailFragment, true);
	}

}
