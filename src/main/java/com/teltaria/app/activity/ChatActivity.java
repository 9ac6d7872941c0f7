/*
 * Hosts a ChatFragment for one chat session whose id comes from the SESSION_ID extra. Each launch
 * and each onNewIntent rebuilds the fragment for that intent's session. Unless the id equals
 * ChatSession.nearFieldChatId, it also broadcasts SWITCH_TO_SESSION_ACTION through MainActivity's
 * broadcaster when that broadcaster is set. Volume keys change the music stream volume, and
 * onCreate asks xmppManager to check its login state if it has been set.
 */
package com.teltaria.app.activity;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.teltaria.app.MainApp;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.activity.fragment.Chat.ChatFragment;
import com.teltaria.app.model.dao.ChatSession;

public class ChatActivity extends MixinActivity {
	public static final int RECIVE_MESSAGE = 1;
	public static final String SESSION_ID = "sessionId";
	AudioManager audio;
	ChatFragment chatFragment;

	private long sessionId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		setHideInputMethodOutSide(false);
		initWithIntent(getIntent());
		if(MainApp.xmppManager != null){
			MainApp.xmppManager.checkLoginState();
		}
	}


	private void initWithIntent(Intent intent) {
		// A missing extra gives -1, which is still passed to the fragment and still triggers the
		// broadcast unless it equals nearFieldChatId.
		sessionId = intent.getLongExtra(SESSION_ID, -1);
		chatFragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putLong(ChatFragment.kSessionId, sessionId);
		chatFragment.setArguments(args);
		replaceFragment(chatFragment, false);
		
		if(sessionId != ChatSession.nearFieldChatId){
			// The broadcaster is a static field on MainActivity, so it is checked for null before
			// sending.
			if(MainActivity.mBroadcaster != null){
				Intent broadcast = new Intent(MainActivity.SWITCH_TO_SESSION_ACTION);
				MainActivity.mBroadcaster.sendBroadcast(broadcast);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true to mark the event consumed; every other key returns whatever the
		// superclass decides.
		boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP: {
             	// STREAM_MUSIC is adjusted whatever is playing; FLAG_SHOW_UI shows the volume
             	// panel and FLAG_PLAY_SOUND plays the feedback tone.
             	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            }
         case KeyEvent.KEYCODE_VOLUME_DOWN:
             {
             	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                break;
            }
         default :
        	 result = super.onKeyDown(keyCode, event);
        	 break;
         }
        
        return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// onNewIntent does not update getIntent(), so the new intent is read directly, and the
		// fragment is replaced with one for the new session.
		initWithIntent(intent);
		super.onNewIntent(intent);
	}
	
}
