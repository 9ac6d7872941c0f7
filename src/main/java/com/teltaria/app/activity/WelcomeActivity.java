/*
 * Entry screen. It closes at once when UserHelper.login reports success; otherwise it shows
 * WelcomeFragment.
 */
package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.welcome.WelcomeFragment;
import com.teltaria.app.helper.UserHelper;

public class WelcomeActivity extends MixinActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //如果已登陆、直接进入内容页
        if (UserHelper.login(this)) {
            finish();
            return;
        }

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores it.
        if(savedInstanceState == null){
            replaceFragment(new WelcomeFragment(), false);
        }
    }


}
