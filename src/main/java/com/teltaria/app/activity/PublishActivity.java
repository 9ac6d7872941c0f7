package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.publish.PublishFragment;

/**
 * Writing a new post; PublishFragment sets RESULT_OK and finishes once it is posted.
 */
public class PublishActivity extends MixinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after a restore the fragment manager brings the fragment back
		// itself, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			replaceFragment(new PublishFragment(), false);
		}
	}
}
