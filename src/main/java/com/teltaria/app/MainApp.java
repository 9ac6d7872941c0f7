/*
 * Application-wide setup plus static registries that the rest of the app shares. onCreate
 * initializes the Frontia library, stores the instance used by getAppContext, installs a
 * crash-logging handler and then runs init. init sets up settings, the database, the HTTP client,
 * the image loader and a connectivity receiver. Activities call addActivity and removeActivity so
 * that finishAllActivity can close every live one. Chat messages fan out through didReceiveMessage
 * to each receiver in ChatMessageReceiverList, while xmppManager is a static slot left null by
 * this class.
 */
package com.teltaria.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.baidu.frontia.FrontiaApplication;
import com.teltaria.app.model.DbHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.service.receiver.PushServiceMgrReceiver;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.LogUtil;
import com.teltaria.app.xmpp.IChatMessageReceiver;
import com.teltaria.app.xmpp.XmppManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainApp extends Application {
	/**
	 * Weak references keep a listed activity from being held alive after it is destroyed without
	 * removeActivity; cleared entries stay in the list and are skipped by the loops.
	 */
	private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	/**
	 * Volatile flag so only the first uncaught exception is logged; every one still goes on to the
	 * previous default handler.
	 */
	private static volatile boolean mCrashing = false;
	private static String TAG = "MainApp";
	/**
	 * Set in onCreate; getAppContext throws NullPointerException if it is called before that.
	 */
	private static MainApp instance;
	public static XmppManager xmppManager;
	/**
	 * didReceiveMessage walks this list with a for-each, so a receiver that adds or removes
	 * entries during its callback makes the iterator throw ConcurrentModificationException.
	 */
	public static List<IChatMessageReceiver> ChatMessageReceiverList = new ArrayList<IChatMessageReceiver>();
	/**
	 * This handler logs, then hands the exception to the default handler it replaced, so the
	 * platform's own crash handling still runs.
	 */
	private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * Read when the handler is constructed, which happens before
		 * setDefaultUncaughtExceptionHandler installs it, so this holds the previous handler and
		 * not itself.
		 */
		private final Thread.UncaughtExceptionHandler mDefault = Thread.getDefaultUncaughtExceptionHandler();
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (!mCrashing) {
				mCrashing = true;
				LogUtil.e(TAG, "UnknownException for " + ex.getClass().getName(), ex);
			}
			if (mDefault != null) {
				mDefault.uncaughtException(thread, ex);
			}
		}
	}
	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
	
	public static void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}
	public static void removeActivity(Activity activity) {
		// WeakReference has identity equality, so match on the referenced activity
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (activities.get(i).get() == activity) {
				activities.remove(i);
				break;
			}
		}
	}
	public static void finishAllActivity() {
		// finish only requests closing and leaves the entry in the list; skipping activities
		// already finishing avoids a second finish call.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (activity != null && !activity.isFinishing()) {
				LogUtil.d(TAG, "activity[" + activity + "] finish...");
				activity.finish();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		FrontiaApplication.initFrontiaApplication(this);
		// Set before LogUtil.init and init run, so any code they reach can already use
		// getAppContext.
		instance = this;
		LogUtil.init(getApplicationContext());
		// Installed before init, so an exception thrown during the rest of startup is also logged.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
		init();
	}

	@SuppressLint("NewApi")
	public void init() {
		Settings.initialize(this);
		DbHelper.init(getApplicationContext());
		HttpClient.initializeTempSSLSocket();
		initImageLoader();
		// Registered on the Application, so the receiver is tied to the process rather than to any
		// one activity.
		IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		PushServiceMgrReceiver receiver = new PushServiceMgrReceiver();
		registerReceiver(receiver, mFilter);
	}

	private void initImageLoader() {
	    // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, which halves bitmap memory but
	    // drops alpha; EXACTLY scales images down to the target view size.
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
	            .resetViewBeforeLoading(true)
	            .cacheInMemory(true)
	            .cacheOnDisk(true)
	            .imageScaleType(ImageScaleType.EXACTLY)
	            .bitmapConfig(Bitmap.Config.RGB_565)
	            .considerExifParams(true)
	            .displayer(new SimpleBitmapDisplayer())
	            .build();
	    
	    // Five loader threads with LIFO order, so the most recently requested images load first;
	    // the LRU memory cache is built with 2 * 1024 * 1024 = 2,097,152 bytes.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
	            .threadPoolSize(5)
	            .threadPriority(4)
	            .tasksProcessingOrder(QueueProcessingType.LIFO)
	            .denyCacheImageMultipleSizesInMemory()
	            .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
	            .memoryCacheSize(2 * 1024 * 1024)
	            .memoryCacheSizePercentage(13)
	            .imageDownloader(new BaseImageDownloader(this))
	            .imageDecoder(new BaseImageDecoder(true))
	            .defaultDisplayImageOptions(options)
	            .build();
	    ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Calls each receiver synchronously on the caller's thread, in list order; an exception from
	 * one receiver stops the remaining receivers from being called.
	 */
	public static void didReceiveMessage(ChatMessage chatMessage){
		for (IChatMessageReceiver receiver : ChatMessageReceiverList) {
			receiver.didReceiveChatMessage(chatMessage);
		}
	}
}
