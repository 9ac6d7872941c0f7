/*
 * Hosts the app settings screen in a SettingFragment. The fragment is added only on first
 * creation, because on recreation the fragment manager restores the one already there.
 */
package com.teltaria.app.activity;

import android.os.Bundle;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.SettingFragment;

/**
 * APP 设置页面
 */
public class SettingActivity extends MixinActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            replaceFragment(new SettingFragment(), false);
        }
    }



}
