/*
 * Hosts one of two friend-adding fragments, chosen by a type string carried in the launching
 * Intent. Callers go through startActivity with TYPE_CONTACT or TYPE_WEIBO, and onCreate reads the
 * extra back and installs the matching fragment. Any other non-null value leaves the activity with
 * no fragment.
 */
package com.teltaria.app.activity.fragment.friend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltaria.app.MixinActivity;

public class AddFriendFrom3rdActivity extends MixinActivity {

    private static final String KEY_TYPE = "KEY_TYPE";

    public final static String TYPE_CONTACT = "TYPE_CONTACT";
    public final static String TYPE_WEIBO = "TYPE_WEIBO";

    public static void startActivity(Context ctx, String type) {
        Intent i = new Intent(ctx, AddFriendFrom3rdActivity.class);
        i.putExtra(KEY_TYPE, type);
        ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String type  = this.getIntent().getStringExtra(KEY_TYPE);

        if (type.equals(TYPE_CONTACT)) {
            replaceFragment(new FriendAddFromContactFragment(), false);
        } else if(type.equals(TYPE_WEIBO)) {
            replaceFragment(new FriendAddFromWeiboFragment(), false);
        }

    }
}
