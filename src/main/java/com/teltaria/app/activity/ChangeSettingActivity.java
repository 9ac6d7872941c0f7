/*
 * Screen for editing one setting, launched through startActivity with a uid and a type string
 * passed as intent extras. onCreate gives the EditText, the header bar, the uid and the type to a
 * ChangeSettingProcessor and calls its setFragmentText. A click on the done button then passes the
 * current text to processor.request. Every text change runs through EmojiFactory.spannableToEmoji,
 * and the soft keyboard is shown after a 100 ms delay.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.setting.ChangeSettingProcessor;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.view.HeaderBar;

public class ChangeSettingActivity extends MixinActivity implements OnClickListener {
	
	private static final String KEY_UID     = "uid";
	private static final String KEY_TYPE     = "type";
	private ChangeSettingProcessor processor;
	private EditText editText;
	private HeaderBar headerBar;
	
	public static void startActivity(Context context, long uid, String type) {
		Intent intent = new Intent(context, ChangeSettingActivity.class);
		intent.putExtra(KEY_UID, uid);
		intent.putExtra(KEY_TYPE, type);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// A missing uid extra reads as 0, and a missing type reads as null; both go to the
		// processor unchanged.
		long uid = intent.getLongExtra(KEY_UID, 0);
		String type = intent.getStringExtra(KEY_TYPE);
		setContentView(R.layout.change_setting_fragment);
		
		headerBar = (HeaderBar) findViewById(R.id.change_setting_header);
		editText = (EditText) findViewById(R.id.newSetting);
		
		processor = new ChangeSettingProcessor(editText, headerBar, uid, type);
		processor.setFragmentText(this);
		
		final View btnDone = findViewById(R.id.newSetitng_done);
		btnDone.setOnClickListener(this);
		
		// Inside the anonymous TextWatcher, this would mean the watcher, so the activity is
		// captured here for the emoji call.
		final ChangeSettingActivity activity = this;
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including edits made to the Editable by this call itself.
				EmojiFactory.spannableToEmoji(activity, s);
			}
		});
		
		// The delay lets the window attach and the EditText take focus first, since showSoftInput
		// called directly in onCreate usually has no effect.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				showInput();
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		// Only the done button registers this listener, so any click that reaches here submits the
		// current text.
		processor.request(editText.getText().toString(), this);
	}
	
	private void showInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }
}
