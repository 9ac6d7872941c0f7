/*
 * A small non-modal floating dialog that shows this app's own memory use. The constructor shows
 * the dialog, places it near the top-left corner and starts monitor. monitor reads this process's
 * memory info every two seconds, writes an adjusted total PSS to the text view and reschedules
 * itself until remove sets mIsStop. Dragging moves the window, and touching down requests garbage
 * collection.
 */
package com.teltaria.app.view;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltaria.app.R;

public class FloatAppInfoBar extends ProgressDialog{

	private final ActivityManager mActivityManager;

	private TextView mMessage;
	
	/**
	 * Checked before each reschedule, so after remove at most one pending update still runs.
	 */
	private boolean mIsStop;

	public FloatAppInfoBar(Context context) {
		super(context,R.style.Dialog_NoTitle_Black_Background);
		setCancelable(false);
		show();
		setContentView(R.layout.app_info);
		mMessage = (TextView) findViewById(R.id.message);
		Window win = getWindow();
		WindowManager.LayoutParams attr = win.getAttributes();
		attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attr.x = 100;
		attr.y = 100;
		attr.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		win.setGravity(Gravity.LEFT|Gravity.TOP);
		setIndeterminate(true);
		mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		monitor();
	}
	
	/**
	 * The shown value is total PSS minus the absolute difference between native private-dirty and
	 * native shared-dirty, formatted by calSize. The next run is scheduled only after a successful
	 * read, so a null or empty result ends the loop.
	 */
	private void monitor() {
		mMessage.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(mActivityManager != null){
					 Debug.MemoryInfo[] memInfos = mActivityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
					 if(memInfos != null && memInfos.length>=1){
						 Debug.MemoryInfo meminfo = memInfos[0];
						 
						 {
								int totalPss = meminfo.getTotalPss();
								int diff = Math.abs((meminfo.nativePrivateDirty - meminfo.nativeSharedDirty));
								totalPss = totalPss - diff;
								mMessage.setText("TotalPss:" + calSize(totalPss));
								if(!mIsStop){
									monitor();
								}
						}
					 }
				}
				
			}
		}, 2000);
		
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}

	public void remove(){
		mIsStop = true;
		dismiss();
	}
	/**
	 * Returns true for every event, so the dialog consumes all touches. A move sets the window's x
	 * and y to the finger's raw screen position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.d("memory", "start gc");
			System.gc();
			break;
		case MotionEvent.ACTION_MOVE:
			Window win = getWindow();
			WindowManager.LayoutParams attr = win.getAttributes();
			attr.width = WindowManager.LayoutParams.WRAP_CONTENT;
			attr.height = WindowManager.LayoutParams.WRAP_CONTENT;
			attr.x = (int) event.getRawX();
			attr.y = (int) event.getRawY();
			win.setAttributes(attr);
			break;
		}
		return true;
	}

    /**
     * The input is in kilobytes. Values below 1024 get a K suffix; larger values are divided by
     * 1024 and rounded to M, so 512 gives 512K and 1536 gives 2M because 1.5 rounds up.
     */
    private static String calSize(long size){
    	if(size==0)return "0";
    	if(size < 1024){
    		return size+"K";
    	}
    	return Math.round(size/1024f)+"M";
    }

}
