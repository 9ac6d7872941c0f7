/*
 * Delete/cancel pop-up shown as a fragment. Taps on the background, delete and cancel views all
 * reach onClick, which calls the listener's delete only for the delete view and then closes by
 * popping the back stack. The closing step therefore relies on the fragment having been shown with
 * a back-stack entry, such as addFragment(fragment, true).
 */
package com.teltaria.app.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;

/**
 * Pop-up laid over the current screen offering to delete; a tap outside or on cancel closes it.
 */
public class PopFragment extends MixinFragment implements View.OnClickListener {

	public interface IpopListenter {
		void delete();
	}

	private IpopListenter mIpopListenter;

	public void setIpopListenter(IpopListenter listenter) {
		mIpopListenter = listenter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pop_fragment, container, false);
		view.findViewById(R.id.popBackground).setOnClickListener(this);
		view.findViewById(R.id.popDelete).setOnClickListener(this);
		view.findViewById(R.id.popCancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, a tap on delete only closes the pop-up, as cancel does.
		if (v.getId() == R.id.popDelete && mIpopListenter != null) {
			mIpopListenter.delete();
		}
		close();
	}

	private void close() {
		// Once the fragment is detached there is no manager, and nothing is popped.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}
}
