/*
 * Shows one EncounterRecordFragment for a given record id. startActivity puts the id in the intent
 * extra "id", and onCreate copies it into the fragment's arguments under
 * kEncounterRecordFragmentId before placing the fragment.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.discover.EncounterRecordFragment;

public class EncounterRecordActivity extends MixinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		EncounterRecordFragment encounterRecordFragment = new EncounterRecordFragment();
		Bundle bundle = new Bundle();
		bundle.putLong(EncounterRecordFragment.kEncounterRecordFragmentId,
				i.getLongExtra("id", 0));
		encounterRecordFragment.setArguments(bundle);

		replaceFragment(encounterRecordFragment, false);

	}

	public static void startActivity(Context fromContext, long id) {
		Intent i = new Intent(fromContext, EncounterRecordActivity.class);
		i.putExtra("id", id);
		fromContext.startActivity(i);
	}
}
