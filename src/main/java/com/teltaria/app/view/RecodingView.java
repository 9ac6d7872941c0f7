/*
 * A LinearLayout subclass that holds a Handler and an empty reset method, and adds no behavior of
 * its own.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RecodingView extends LinearLayout {

    private Handler mHandler = new Handler();


    public RecodingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void reset() {
    }
}
