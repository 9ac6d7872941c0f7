/*
 * Opens a user's timeline by passing the uid extra to a new UserTimeLineFragment and showing it.
 * startActivity builds the intent under the private "uid" key.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.userhome.UserTimeLineFragment;

public class UserTimelineActivity extends MixinActivity {
    private static final String KEY_UID = "uid";

    public static void startActivity(Context from, long uid) {
        Intent intent = new Intent(from, UserTimelineActivity.class);
        intent.putExtra(KEY_UID, uid);
        from.startActivity(intent);
    }

    private UserTimeLineFragment userTimeLineFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing uid extra reads as 0 and is passed on unchanged.
        long mUserId = getIntent().getLongExtra(KEY_UID, 0);
        userTimeLineFragment = new UserTimeLineFragment();
        userTimeLineFragment.setUserId(mUserId);
        replaceFragment(userTimeLineFragment, false);
    }

}
