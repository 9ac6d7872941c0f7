/*
 * Syncs the friend list from the server in pages of up to 1000 entries, asking only for changes
 * since the last saved sync time. Each page is persisted through the Api, and
 * FriendSyncUpdaterDidUpdate is broadcast after every page. One shared instance tracks whether a
 * sync is running: a startSync call during a run only sets a flag, and endSync then starts a fresh
 * pass. The timestamp is saved only after all pages arrive, so a pass that fails is repeated from
 * the old time next time.
 */
package com.teltaria.app.updater;

import android.content.Intent;
import android.util.Log;

import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.FriendListApi;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.FriendSyncStatus;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

/**
 * 更新好友列表
 * 
 * 管理分页、分段刷新„„
 */
public class FriendSyncUpdater {

	public static final String FriendSyncUpdaterDidUpdate = "FriendSyncUpdaterDidUpdate";
	
	/**
	 * Both flags are cleared by reset, which does not stop a request already in flight; that
	 * request still ends in endSync.
	 */
	private boolean mIsSyncing;
	private boolean mNeedToContinue;
	private long mLastUpdateTime;
	
	/**
	 * mGotTotal counts the items received in this pass and mCurPage the pages completed; startSync
	 * sets both back to 0.
	 */
	private int mGotTotal;
	private int mCurPage;
	
	private static volatile FriendSyncUpdater singleton;
	
	private FriendSyncUpdater() {
	}

	public static FriendSyncUpdater getSingleton() {
		if (singleton == null) {
			synchronized (FriendSyncUpdater.class) {
				if (singleton == null) {
					singleton = new FriendSyncUpdater();
				}
			}
		}
		return singleton;
	}
	
	public void reset() {
		mIsSyncing = false;
		mNeedToContinue = false;
	}

	/**
	 * 开始同步
	 */
	public void startSync() {
		if (mIsSyncing) {
			mNeedToContinue = true;
		} else {
			// The since time is read once per pass, so every page of a pass queries from the same
			// starting point.
			mLastUpdateTime = getLastUpdateTimeFlag();
			
			mNeedToContinue = false;
			mIsSyncing = true;
			
			mCurPage = 0;
			mGotTotal = 0;
			syncNext();
		}
	}
	
	/**
	 * 结束同步
	 * 
	 * 是否触发继续
	 */
	public void endSync() {
		mIsSyncing = false;
		if (mNeedToContinue) {
			startSync();
		}
	}
	
	/**
	 * 下一页
	 */
	private void syncNext() {
		// 请求好友列表 - 翻页
		final FriendListApi api = new FriendListApi();
		api.setCount(1000);
		api.setUid(UserHelper.getCurrentUid());
		api.setPage(mCurPage + 1);
		api.setSince(mLastUpdateTime);
		
		Log.v("friend sync since", "" + mLastUpdateTime);
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(final JSONObject response) {
				try {
					// api 持久化数据
					api.persistence(response.get("data").toString());
					
					int updateCount = Integer.parseInt(response.get("size").toString());
					
					int totalCount = Integer.parseInt(response.get("total").toString()); 
					
					mGotTotal += updateCount;
					
					// 触发刷新
					if (MainActivity.mBroadcaster != null) {
						Intent intent = new Intent(FriendSyncUpdaterDidUpdate);
						MainActivity.mBroadcaster.sendBroadcast(intent);
					}
					
					// Example: with a total of 2300 and pages of 1000, mGotTotal goes 1000, 2000,
					// 2300 over pages 1 to 3, and only then is the timestamp saved.
					if (mGotTotal < totalCount) {
						// 翻页加载
						mCurPage++;
						syncNext();
					} else {
						// 保存更新时间戳
						saveLastUpdateTimeFlag();
						
						endSync();
					}
				} catch (final Exception e) {
					endSync();
				}
			}
			
			@Override
			public void onError(final Throwable e, final String msg) {
				endSync();
			}
		});
	}
	
	private void saveLastUpdateTimeFlag() {
		// Reuses the single stored status row when there is one, or creates one, and stamps it
		// with the current time in milliseconds.
		long now = System.currentTimeMillis();
		FriendSyncStatus friendSyncStatus = FriendSyncStatus.getOne();
		if (friendSyncStatus == null) {
			friendSyncStatus = new FriendSyncStatus();
		}
		
		friendSyncStatus.setLast_update_time(now);
		friendSyncStatus.save();
	}
	
	private long getLastUpdateTimeFlag() {
		FriendSyncStatus friendSyncStatus = FriendSyncStatus.getOne();
		
		if (friendSyncStatus != null) {
			return friendSyncStatus.getLast_update_time();
		} else {
			// Zero means no earlier sync, and it is passed to the Api as the since value.
			return 0;
		}
	}
}
