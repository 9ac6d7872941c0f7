package com.teltaria.app.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.astuetz.PagerSlidingTabStrip;
import com.baidu.android.pushservice.PushManager;
import com.teltaria.app.MainApp;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.Chat.SessionFragment;
import com.teltaria.app.activity.fragment.HomeFragment;
import com.teltaria.app.activity.fragment.discover.DiscoverFragment;
import com.teltaria.app.activity.fragment.friend.FriendListFragment;
import com.teltaria.app.api.LogoutApi;
import com.teltaria.app.helper.ContactsHelper;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.location.IUploadLocationService;
import com.teltaria.app.location.LService;
import com.teltaria.app.model.DbHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.view.HeaderImageButton;
import com.teltaria.app.view.RecyclingImageView;
import com.teltaria.app.xmpp.IChatMessageReceiver;
import com.teltaria.app.xmpp.XService;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with four tabs. It registers itself as a chat message receiver, binds the location
 * service and turns local broadcasts into tab badge updates and location or logout actions.
 */
public class MainActivity extends MixinActivity implements IChatMessageReceiver{
	public static String START_PRECISE_LOCATION_UPDATE_ACTION = "START_PRECISE_LOCATION_UPDATE_ACTION";
	public static String STOP_PRECISE_LOCATION_UPDATE_ACTION = "STOP_PRECISE_LOCATION_UPDATE_ACTION";
	public static String LOGOUT_ACTION = "LOGOUT_ACTION";
	
	public static String LOGOUT_SHOULD_CALLAPI_KEY = "LOGOUT_SHOULD_CALLAPI_KEY";
	
	public static String SWITCH_TO_SESSION_ACTION = "SWITCH_TO_SESSION_ACTION";
	public static final String RECEIVE_CHAT="RECEIVE_CHAT";
	public static final String RECEIVE_Friend="RECEIVE_Friend";
	public static final String RECEIVE_COMMENT="RECEIVE_COMMENT";
	public static final String RECEIVE_MEET="RECEIVE_MEET";
	private static final int REQUEST_CODE_PUBLISH = 1;
	/**
	 * Static, set by initBroadcaster; each instance registers its own receiver there and
	 * unregisters it in onDestroy. Logout clears the field until the MainActivity of the next login.
	 */
	public static LocalBroadcastManager mBroadcaster;
	
	TabPagerAdapter mAdapter;
	ViewPager mPager;
	PagerSlidingTabStrip mTabStrip;
	HeaderImageButton mHeaderActionButton;
	@Override
	protected void onResume() {
		super.onResume();
		mSavedState = false;
		updateAllBadge();
		NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	
		setHideInputMethodOutSide(false);
		
		PushManager.startWork(getApplicationContext(), 0, "YOUR_BAIDU_PUSH_API_KEY");
		
		initBroadcaster();
		
		//启动位置读取服务
		Intent service = new Intent(this, LService.class);
        startService(service);
        bindService(service, mLocationServiceConnection, BIND_AUTO_CREATE);
		
		ContactsHelper.startUpdate(getApplicationContext());
		updateActionButton(0);
		
		MainApp.ChatMessageReceiverList.add(this);
		
		checkIfShouldOpenChat(getIntent());
		
	}
	@Override
	protected void onDestroy() {
		unbindService(mLocationServiceConnection);
		MainApp.ChatMessageReceiverList.remove(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		
		super.onDestroy();
	}
	/**
	 * Set after onSaveInstanceState, when a fragment transaction would be rejected, and cleared
	 * again in onResume. The back key skips popBackStackImmediate while this is true.
	 */
	private boolean mSavedState = false;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mSavedState = true;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSavedState = false;
	}
	public static class TabPagerAdapter extends FragmentPagerAdapter{
		List<String> titleList = new ArrayList<String>();
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
			titleList.add("动态");
			titleList.add("感应");
			titleList.add("聊天");
			titleList.add("朋友");
		}

		@Override
		public int getCount() {
			// Must match the four titles and the four cases in getItem. Position 3 and above all
			// fall through to the friend list.
			return 4;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titleList.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			MixinFragment fragment;
			switch (position) {
			case 0:
				fragment = new HomeFragment();
				break;
			case 1:
				fragment = new DiscoverFragment();
				break;
			case 2:
				fragment = new SessionFragment();
				break;
			default:
				fragment = new FriendListFragment();
				break;
			}
			return fragment;
		}
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After state is saved, popping the back stack is not allowed, so the task is sent to
			// the background instead.
			if (mSavedState) {
				moveTaskToBack(false);
			}else {
				FragmentManager fm = getSupportFragmentManager();
				// When there is no fragment to pop, the app moves to the background rather than
				// finishing, so back never destroys the main screen.
				if (!fm.popBackStackImmediate()) {
					moveTaskToBack(false);
				}
			}			
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		checkIfShouldOpenChat(intent);
		super.onNewIntent(intent);
	}
	
	//消息广播处理
	private void initBroadcaster() {
		// Each instance registers its own receiver; onDestroy (or logout before it) unregisters it.
		if (mBroadcaster  == null) {
			mBroadcaster = LocalBroadcastManager.getInstance(this);
		}
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(MainActivity.START_PRECISE_LOCATION_UPDATE_ACTION));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(MainActivity.STOP_PRECISE_LOCATION_UPDATE_ACTION));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(LOGOUT_ACTION));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(SWITCH_TO_SESSION_ACTION));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(RECEIVE_CHAT));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(RECEIVE_COMMENT));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(RECEIVE_Friend));
		mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(RECEIVE_MEET));
	}
	
	private BroadcastReceiver mMessageReceiver =  new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MainActivity.START_PRECISE_LOCATION_UPDATE_ACTION)) {
				startPreciseLocationUpdate();
			}else if (intent.getAction().equals(MainActivity.STOP_PRECISE_LOCATION_UPDATE_ACTION)) {
				stopPreciseLocationUpdate();
			}else if (intent.getAction().equals(LOGOUT_ACTION)) {
				boolean shouldCallApi = intent.getBooleanExtra(LOGOUT_SHOULD_CALLAPI_KEY, false);
				logout(shouldCallApi);
			}else if (intent.getAction().equals(SWITCH_TO_SESSION_ACTION)) {
				// Index 2 is the chat tab in TabPagerAdapter.
				mPager.setCurrentItem(2);
			}else if (intent.getAction().equals(RECEIVE_COMMENT)) {
				updateBadge(0);
			}else if (intent.getAction().equals(RECEIVE_MEET)) {
				updateBadge(1);
				
			}else if (intent.getAction().equals(RECEIVE_Friend)) {
				updateBadge(3);
			}else if (intent.getAction().equals(RECEIVE_CHAT)) {
				// A chat can also be a near-field session, so both the sensing tab (1) and the
				// chat tab (2) are recounted.
				updateBadge(1);
				updateBadge(2);
			}
			
		}
	};
	
	class LocationServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mILocationService = (IUploadLocationService)service;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}
	};

	private IUploadLocationService mILocationService = null;
	private LocationServiceConnection mLocationServiceConnection = new LocationServiceConnection();

	
	//精确定位上传服务的开启和停止
	public void startPreciseLocationUpdate() {
		// mILocationService stays null until onServiceConnected runs, so a broadcast that arrives
		// before binding completes makes this throw.
		mILocationService.startPreciseLocationUpdate();
	}
	
	public void stopPreciseLocationUpdate() {
		mILocationService.stopPreciseLocationUpdate();
	}
	
	//显示聊天
	public void showChat(long id) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra(ChatActivity.SESSION_ID, id);
		startActivity(intent);
	}
	
	private void initView() {
		setContentView(R.layout.main_fragment_pager);
		mAdapter = new TabPagerAdapter(getSupportFragmentManager());

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        // Keeps all four tabs alive so their fragments are not recreated when switching pages.
        mPager.setOffscreenPageLimit(4);
        
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(mPager);
        tabs.setUnderlineHeight(SdkUtil.dp2px(this, 1));
        tabs.setIndicatorHeight(SdkUtil.dp2px(this, 5));
        tabs.setTextColor(getResources().getColor(R.color.gray_text));
        tabs.setIndicatorColor(getResources().getColor(R.color.header_bar_bg_color));
        tabs.setDividerColor(getResources().getColor(R.color.clear));
        tabs.setUnderlineColor(getResources().getColor(R.color.gray_border));
        mTabStrip = tabs;
        // The tab strip owns the pager listener, so page changes come through its delegate. This
        // keeps the header action button in step with the selected tab.
        tabs.delegatePageListener = new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateActionButton(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
        	
        };
        
        mHeaderActionButton = (HeaderImageButton)findViewById(R.id.headerAction);
        findViewById(R.id.headerMenu).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
        
	}
	
	private void checkIfShouldOpenChat(Intent intent) {
		// -1 is the default when the extra is absent. Only the value 1 opens a chat, and all
		// extras are passed on unchanged to ChatActivity.
		int jumpToChat = intent.getIntExtra("MESSAGENOTIFYCATION", -1);
        if (jumpToChat==1) {
			Intent chatIntent = new Intent(this, ChatActivity.class);
			chatIntent.putExtras(intent.getExtras());
			startActivity(chatIntent);
		}
	}
	/**
	 * Index follows the tab order. Tab 1 gets no icon and a click handler that does nothing. All
	 * three launches share REQUEST_CODE_PUBLISH.
	 */
	private void updateActionButton(int index) {
		switch (index) {
		case 0:
			mHeaderActionButton.setSrc(R.drawable.header_post);
			mHeaderActionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The visible window height is stored before PublishActivity opens, presumably
					// so it can size itself to the frame measured here.
					updateWindowHeight();
					MainActivity.this.startActivityForResult(new Intent(v.getContext(), 
							PublishActivity.class), REQUEST_CODE_PUBLISH);
				}
			});
			break;
		case 1:
			mHeaderActionButton.setSrc(0);
			mHeaderActionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		break;
		case 2:
			mHeaderActionButton.setSrc(R.drawable.header_newchat);
			mHeaderActionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.this.startActivityForResult(new Intent(v.getContext(), 
							NewChatActivity.class), REQUEST_CODE_PUBLISH);	
				}
			});
		break;
		case 3:
			mHeaderActionButton.setSrc(R.drawable.header_addfriend);
			mHeaderActionButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MainActivity.this.startActivityForResult(new Intent(v.getContext(), 
							AddFriendActivity.class), REQUEST_CODE_PUBLISH);	
				}
			});
		break;
		
		default:
			break;
		}
	}
	
	//更新各标签页上的消息标记
	private void updateAllBadge(){
		// Covers the four tabs, 0 to 3, matching the cases in updateBadge.
		for (int i = 0; i < 4; i++) {
			updateBadge(i);
		}
	}
	
	private void updateBadge(int position){
		switch (position) {
		case 0://动态
			int count = NotifyModel.getNotifications(true).size();
			mTabStrip.updateBadge(0, count);
			break;
		case 1://感应
			// The sensing badge is unread near-field chat plus unread encounters.
			int nearFieldNotRead=ChatSession.getNearFieldSession().getNotReadCount();
			int notReadEncounter = EncounterEntity.getNotReadCount();
			mTabStrip.updateBadge(1, nearFieldNotRead+notReadEncounter);
			break;
		case 2://聊天
			int messageNotRead = 0;
			List<ChatSession> list = ChatSession.getAll();
			// A null session list counts as zero unread messages.
			if(list!=null){
				for (ChatSession chat : list) {
					messageNotRead+=chat.getNotReadCount();
				}
			}	
			mTabStrip.updateBadge(2, messageNotRead);
			break;
		case 3://朋友
			int friendNotify = NoticeFriendEntity.getNotifications(true).size();
			mTabStrip.updateBadge(3, friendNotify);
			break;
		default:
			break;
		}
		
	}
	
	//写入当前可见窗口的高度
	public void updateWindowHeight() {
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int windowHeight = r.height();
		// r.height() is the visible frame, which excludes the status bar and soft keyboard. For
		// example, a 1920px screen with a 75px status bar stores 1845.
		Settings.setInt("showing_window_height", windowHeight);
	}
	
	public void logout(boolean shouldCallApi) {

		
		// The server logout is fire-and-forget. The handler ignores the response, and the local
		// cleanup below runs whether or not the request succeeds.
		if (shouldCallApi) {
			LogoutApi logoutApi= new LogoutApi();
			HttpClient.request(logoutApi, new HttpClient.HttpResponseHandler(null) {});
		}
		
		// Credentials are cleared and the database dropped before the services stop and the
		// activities finish, so nothing that restarts can read the old user's session.
		FriendSyncUpdater.getSingleton().reset();
		Settings.setLong(UserHelper.KEY_CURRENT_UID, 0);
		Settings.setString(UserHelper.KEY_CURRENT_TOKEN, "");

		PushManager.stopWork(this);

		
		DbHelper.dropAllTable();
		

		stopService(new Intent(MainActivity.this, XService.class));
		stopService(new Intent(this, LService.class));

		// This also finishes this activity. The following code still runs because it has not
		// returned yet.
		MainApp.finishAllActivity();
		mBroadcaster.unregisterReceiver(mMessageReceiver);
		mBroadcaster = null;

		// The SDK must be initialised before getPlatform, since logout can run in a fresh process
		// state.
		ShareSDK.initSDK(this);
		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		weibo.removeAccount();
		Platform qq = ShareSDK.getPlatform(this, QZone.NAME);
		qq.removeAccount();
		Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
		// The welcome screen is started from the application context after all activities have
		// been finished.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	};
	
	private void showMenu(View v) {
		// Assumes a logged-in user; a null result would fail on getAvatar.
		UserEntity meUser = UserHelper.getCurrentUserInfo();
		View menu = LayoutInflater.from(this).inflate(R.layout.main_menu, null,
				false);
		//头像处理事件
		RecyclingImageView imageView = (RecyclingImageView)menu.findViewById(R.id.avatarImageView);
		ImageLoaderProxy.displaySmallAvatar(meUser.getAvatar(), imageView);
		//名称处理事件
		TextView nameTextView = (TextView)menu.findViewById(R.id.nameTextView);
		nameTextView.setText(EmojiFactory.convertToEmojiText(this, meUser.getDisplayName()));
		//米信号处理事件
		TextView idTextView = (TextView)menu.findViewById(R.id.mixinIdTextView);
		idTextView.setText("米信号:"+meUser.getMixin_number());
		
		final PopupWindow menuPopupWindow = new PopupWindow(menu,getResources()
				.getDimensionPixelSize(R.dimen.main_menu_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
        menuPopupWindow.setOutsideTouchable(true);
        menuPopupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.main_menu_bg));

        //计算菜单相对按钮的水平偏移
        int offsetX = v.getWidth() -
                this.getResources().getDimensionPixelSize(R.dimen.main_menu_width)
                - this.getResources().getDimensionPixelSize(R.dimen.body_margin_5);

        menuPopupWindow.showAsDropDown(v, offsetX, 0);

        //查看个人信息
        LinearLayout profileItemLayout = (LinearLayout) menu.findViewById(R.id.profileItem);
        profileItemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	UserHomePageActivity.startActivity(view.getContext(), UserHelper.getCurrentUid());

                menuPopupWindow.dismiss();
            }
        });
        
        //查看我发表的信息
        LinearLayout myPostItemLayout = (LinearLayout) menu.findViewById(R.id.myPostItem);
        myPostItemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
            	UserTimelineActivity.startActivity(view.getContext(), UserHelper.getCurrentUid());

                menuPopupWindow.dismiss();
            }
        });
        
       
        	//系统设置
        LinearLayout settingItemLayout = (LinearLayout) menu.findViewById(R.id.settingItem);
        settingItemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SettingActivity.class);
                
                startActivity(intent);
                menuPopupWindow.dismiss();
            }
        });

	}

	@Override
	public boolean didReceiveChatMessage(ChatMessage msg) {
		// This is null until a MainActivity has run initBroadcaster, in which case the message is
		// not signalled.
		if (mBroadcaster != null) {
			Intent intent = new Intent(RECEIVE_CHAT);
			mBroadcaster.sendBroadcast(intent);
		}
		// Returning false leaves the message for other receivers in MainApp's list.
		return false;
	}
}
