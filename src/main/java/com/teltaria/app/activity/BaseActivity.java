/*
 * Plain Activity subclass that adds no behavior of its own.
 */
package com.teltaria.app.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
