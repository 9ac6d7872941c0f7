/*
 * Drives paged loading for a pull-to-refresh list. A pull down asks the helper for a refresh Api
 * and a pull up asks for a load-more Api; the request goes out through HttpClient with the shared
 * jsonResponseHandler. On a status of 1, the handler clears the adapter for a refresh, parses the
 * data through the current Api, appends it and reports success, which sets the pull mode and calls
 * the listener; any other outcome goes to onDataUpdateError. mUpdateStatus allows one request at a
 * time: it is set when a request starts and set back to None on success or error. destroy blocks
 * new requests, response handling in onOk and error dialogs.
 */
package com.teltaria.app.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 数据更新控制器
 * 1、通过外部传入的adapter将数据填充到页面需要实现的基本接口。
 * 2、通过外部传入的listView自动将数据填充到页面。
 */
public class DataUpdateController<T> {

	private static final String TAG = "DataUpdateController";

	protected Context mContext;

	/** 下拉刷新布局 */
	protected PullToRefreshBase mPullToRefreshView;

	/** 当前Api */
	protected AbstractApi mCurrentApi;
	
	/** 数据适配器 */
	protected IDataUpdateAdapter mAdapter;

	/** 更新助手 */
	protected DataUpdateControllerHelper mUpdateHelper;

	/** 更新监听器 */
	protected DataUpdateControllerListener mUpdateListener;

	/** 是否加载完毕 */
	public boolean hasLoadAllData;

	/** 当前更新状态 */
	protected UpdateStatus mUpdateStatus = UpdateStatus.None;

	protected boolean mIsDestroyed;

	/**
	 * None means idle; the start methods only pick an Api while the status is None, so a second
	 * pull during a running request just closes the indicator.
	 */
	protected enum UpdateStatus {
		None, Refresh, LoadMore
	}

	/**
	 * On error, callbacks get isSuccess false and null data, so an implementation must check the
	 * flag before using the list.
	 */
	public interface DataUpdateControllerListener<E> {
		void refreshDataComplete(boolean isSuccess, List<E> data, AbstractApi api);

		void loadMoreDataComplete(boolean isSuccess, List<E> data, AbstractApi api);
	}

	/**
	 * Returning null from either method cancels that pull; the controller then only ends the
	 * refresh animation.
	 */
	public interface DataUpdateControllerHelper {
		AbstractApi getRefreshRequestApi();

		AbstractApi getLoadMoreRequestApi();
	}

	public DataUpdateController(final Context context, final PullToRefreshBase pullToRefreshView,
			final DataUpdateAdapter adapter, final DataUpdateControllerHelper helper) {
		this.mContext = context;
		this.mPullToRefreshView = pullToRefreshView;
		this.mAdapter = adapter;
		this.mUpdateHelper = helper;

		// When the refreshable view is a list or grid, image loading pauses during flings but not
		// during slow scrolls.
		View v = pullToRefreshView.getRefreshableView();
		if (v instanceof AbsListView) {
			AbsListView l = (AbsListView) v;
			l.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		}

		setRefreshListener();
	}

	public DataUpdateControllerListener getUpdateListener() {
		return this.mUpdateListener;
	}

	public void setUpdateListener(final DataUpdateControllerListener listener) {
		this.mUpdateListener = listener;
	}

	public int getDataCount() {
		return getData().size();
	}

	public List getData() {
		// DataUpdateAdapter never returns null here, so the empty-list fallback only matters for
		// other IDataUpdateAdapter implementations.
		return mAdapter.getData() == null ? new ArrayList() : mAdapter.getData();
	}
	
	public Object getLastData() {
		int cnt = getDataCount();
		// Reads index cnt - 1 of the adapter's list: with 5 items it returns the element at index
		// 4, and it returns null when the list is empty.
		return cnt > 0 ? mAdapter.getData().get(cnt - 1) : null;
	}
	
	public void setData(final List data) {
		mAdapter.setData(data);
	}

	public void addData(final List data) {
		mAdapter.addData(data);
	}

	public void destroy() {
		this.mIsDestroyed = true;
	}

	/**
	 * 是否加载完毕了数据
	 */
	public boolean isHasLoadAllData() {
		return hasLoadAllData;
	}

	/**
	 * 是否已加载完毕,设置下拉刷新view状态
	 */
	public void setHasLoadAllData(final boolean hasLoadAllData) {
		this.hasLoadAllData = hasLoadAllData;
		// PULL_FROM_START leaves only pull-down refresh enabled; BOTH turns pull-up loading back
		// on.
		if (hasLoadAllData) {
			// 不能再加载更多了
			mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		} else {
			mPullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}

	/**
	 * 开始执行刷新
	 */
	public void startRefresh() {
		if(mIsDestroyed) return;
		AbstractApi api = null;
		if (mUpdateStatus == UpdateStatus.None) {
			api = this.mUpdateHelper.getRefreshRequestApi();
		}
		// api stays null either while another request is running or when the helper returns null;
		// both cases only close the refresh indicator.
		if (api != null) {
			this.mCurrentApi = api;
			this.mUpdateStatus = UpdateStatus.Refresh;
			HttpClient.request(this.mCurrentApi, jsonResponseHandler);
		} else {
			// Posts onRefreshComplete 100 ms later through a Handler bound to the calling thread's
			// Looper, instead of calling it directly.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mPullToRefreshView.onRefreshComplete();
				}
			}, 100);
		}
	}

	/**
	 * 开始执行加载更多
	 */
	public void startLoadMore() {
		// Mirrors startRefresh but takes the load-more Api and sets the status to LoadMore, which
		// makes the response handler append instead of replace.
		if(mIsDestroyed) return;
		AbstractApi api = null;
		if (mUpdateStatus == UpdateStatus.None) {
			api = mUpdateHelper.getLoadMoreRequestApi();
		}
		if (api != null) {
			this.mCurrentApi = api;
			this.mUpdateStatus = UpdateStatus.LoadMore;
			HttpClient.request(this.mCurrentApi, jsonResponseHandler);
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mPullToRefreshView.onRefreshComplete();
				}
			}, 100);
		}
	}

	/**
	 * 当请求成功时更新UI
	 */
	public void onDataUpdateSuccess(final List data) {
		// 根据当前更新状态处理不同的更新事件
		setHasLoadAllData(data.size() < mCurrentApi.getCount()); // 是否显示下拉查看更多

		// The page-size check just before compares the returned items with the Api's count. With a
		// count of 20, 12 items mark the list complete and turn off pull-up, while 20 items keep
		// both pull modes. Any status other than Refresh is reported as a load-more completion.
		if (mUpdateStatus == UpdateStatus.Refresh) {
			if (mUpdateListener != null) {
				this.mUpdateListener.refreshDataComplete(true, data, mCurrentApi);
			}
		} else if (mUpdateListener != null) {
			this.mUpdateListener.loadMoreDataComplete(true, data, mCurrentApi);
		}

		// 更新完成请求状态
		this.mUpdateStatus = UpdateStatus.None;
		this.mPullToRefreshView.onRefreshComplete();
	}

	/**
	 * 当请求失败时更新UI
	 */
	public void onDataUpdateError(final String message) {
		// mContext is cast to Activity, so the controller must be built with an Activity; once
		// that Activity is finishing, this returns before the listener or status are touched,
		// leaving mUpdateStatus as it was.
		if (((Activity) mContext).isFinishing()) {
			return;
		}
		// 更新完成请求状态
		if (mUpdateStatus == UpdateStatus.Refresh) {
			if (this.mUpdateListener != null) {
				this.mUpdateListener.refreshDataComplete(false, null, this.mCurrentApi);
			}
		} else if (this.mUpdateListener != null) {
			this.mUpdateListener.loadMoreDataComplete(false, null, this.mCurrentApi);
		}
		
		this.mUpdateStatus = UpdateStatus.None;
		this.mPullToRefreshView.onRefreshComplete();

		// The dialogs appear only while the controller is not destroyed; the listener call and
		// status reset above run either way.
		if (!mIsDestroyed) {
			// The server's not-logged-in message is treated as a login from another device. It
			// shows a dialog that cannot be cancelled, whose OK button broadcasts the logout
			// action with LOGOUT_SHOULD_CALLAPI_KEY set to false.
			if(message.equals("请先登录")) {
				new AlertDialog.Builder(mContext)
				.setTitle("您的账号已在别处登录")
				.setMessage("如非本人操作，请及时更改密码")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						if (MainActivity.mBroadcaster != null) {
							Intent intent = new Intent(MainActivity.LOGOUT_ACTION);
							intent.putExtra(MainActivity.LOGOUT_SHOULD_CALLAPI_KEY, false);	
							MainActivity.mBroadcaster.sendBroadcast(intent);
						}
					}
				})
				.setCancelable(false)
				.show();
			} else {
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.net_request_error)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
		}
	}

	/**
	 * A pull down always goes to startRefresh. A pull up only closes the indicator after 100 ms
	 * once hasLoadAllData is true; otherwise it starts loading more.
	 */
	private void setRefreshListener() {
		this.mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(final PullToRefreshBase pull) {
				startRefresh();
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase pull) {
				if (hasLoadAllData) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							mPullToRefreshView.onRefreshComplete();
						}
					}, 100);
				} else {
					startLoadMore();
				}
			}
		});
	}

	/**
	 * Shared by refresh and load-more, this handler reads mUpdateStatus and mCurrentApi to learn
	 * which request answered; they stay valid because no new request can start until the status
	 * returns to None.
	 */
	protected HttpClient.HttpResponseHandler jsonResponseHandler = new HttpClient.HttpResponseHandler(null) {

		@Override
		public void onOk(final JSONObject response) {
			if (!mIsDestroyed) {
				try {                       
					if (response.getInt("status") == 1) {
						// For a refresh, the adapter list is set to null before the new page is
						// added, so DataUpdateAdapter.addData stores the parsed list itself
						// instead of merging it.
						if (mUpdateStatus == UpdateStatus.Refresh) {
							// 刷新时先清空原有数据列表
							setData(null);
						}
						// The current Api's persistence turns the data JSON text into the item
						// list; a result that is not a List throws and is handled in the catch
						// below.
						final List data = (List) mCurrentApi.persistence(response.get("data").toString());
						addData(data);
						// 数据更新成功
						onDataUpdateSuccess(data);
					} else {
						// 服务器返回数据错误
						onDataUpdateError("服务器返回错误: " + response.toString());
					}
				} catch (final Exception e) {
					// Any failure in parsing or in the listener callbacks is shown to the user as
					// a network problem.
					LogUtil.e(TAG, "服务进程通知数据刷新时发生错误", e);
					onDataUpdateError("网络不给力！请检查你的网络状态！");
				}
			}
		}

		@Override
		public void onError(final Throwable e, final String msg) {
			LogUtil.e(TAG, "请求服务器时发生错误： " + msg, e, false);
			// The not-logged-in message is passed on unchanged so onDataUpdateError can match it
			// exactly; every other message gets a prefix.
			if(msg.equals("请先登录")) {
				onDataUpdateError(msg);
			} else {
				onDataUpdateError("请求服务器时发生错误：" + msg);
			}
			
		}
	};
}
