/*
 * Hosts an EncounterListFragment as the activity's only content, placing it at creation through
 * MixinActivity.replaceFragment with false.
 */
package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.discover.EncounterListFragment;

public class EncounterListActivity extends MixinActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EncounterListFragment encounterListFragment = new EncounterListFragment();
		replaceFragment(encounterListFragment, false);
	}
}
