/*
 * Keeps one XMPP session for the app's chat and sends packets and chat messages through it. The
 * connection state moves through Connecting, Authenticating, Connected and DisConnected, and each
 * change is broadcast. Entering Connected queues a server-time query and resends pending messages.
 * Outgoing packets wait in taskList and run on a single-thread executor, and a finished task calls
 * runTask to submit the next one. Image and voice messages are uploaded over HTTP first, and the
 * returned URL becomes the message body before the chat text is sent. checkLoginState is the
 * common entry point that logs in again after a close, a failure or a network change.
 */
package com.teltaria.app.xmpp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.teltaria.app.MainApp;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.UploadImageApi;
import com.teltaria.app.api.UploadVoiceApi;
import com.teltaria.app.bean.MessageBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageUtil;
import com.teltaria.app.view.ImageMessageItem;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Time;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppManager {
	private static final String LOGTAG = "XmppManager";
	/**
	 * Broadcast with no extras on every real state change, so receivers must call
	 * getConnectionState to learn the new state.
	 */
	public static final String XMPP_CONNECTION_STATE_CHANGE_ACTION = "XMPP_CONNECTION_STATE_CHANGE_ACTION";
    /**
     * Action and extra keys of the per-message broadcast from updateChatMessageProgress: the id
     * extra holds the ChatMessage id and the progress extra its float progress.
     */
    public static final String CHAT_MESSAGE_PROGRESS_CHANGE_ACTION = "CHAT_MESSAGE_PROGRESS_CHANGE_ACTION";
    public static final String CHAT_MESSAGE_PROGRESS = "CHAT_MESSAGE_PROGRESS";
    public static final String CHAT_MESSAGE_ID = "CHAT_MESSAGE_ID";
	
	private Gson gson = new Gson();
	/**
	 * ServerTimeTask writes this as server time minus local time in milliseconds and also stores
	 * it under the xmpptime setting, which is what message stamping reads. For example, a server
	 * time of 1,000,500 and a local time of 1,000,000 give 500.
	 */
	public static long serverTimeOffset = 0; //服务器时间与本地时间的差
	
	/**
	 * getValue exposes the codes 0 to 3, and a new manager starts in DisConnected.
	 */
	public enum XmppConnectionState {
		Connecting(0), Authenticating(1), Connected(2), DisConnected(3);
		private int value = 0;

		private XmppConnectionState(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	/**
	 * A single worker thread, so submitted tasks never overlap and run in submission order; after
	 * shutdown, submitTask drops new tasks.
	 */
	private ExecutorService executorService;
	
    private static final String XMPP_RESOURCE_NAME = "android";
    public XMPPConnection xmppConnection;
    private PersistentConnectionListener connectionListener;
    private XService xmppService;
    private MessagePacketListener messagePacketListener;
	private XmppConnectionState connectionState = XmppConnectionState.DisConnected;
	/**
	 * Only shutdown sets this; once it is true, checkLoginState logs out instead of logging in.
	 */
	private boolean isShutdown = false;
	/**
	 * Set when a task is submitted and cleared at the start of runTask; addTask submits directly
	 * only when this is false and taskList is empty.
	 */
	private boolean running = false; // 是否在运行任务
    /**
     * Holds tasks not yet submitted, and runTask takes the head. A task that addTask submits
     * directly, or one already taken, is never in this list.
     */
    private List<Runnable> taskList;
    /**
     * Public, and reloadUserBlackListEntities replaces the whole list object.
     */
    public List<UserBlackListEntity> blackListEntities;
    
    private List<ChatMessage> imageChatMessageUploadList; //chatmessage对象列表
    private boolean uploadingImage = false; //上传图片中
    
    //图片上传handler
    private HttpClient.HttpResponseHandler imageUploadHandler = new HttpClient.HttpResponseHandler(null) {
        @Override
        public void onOk(JSONObject json) {
        	// With an empty queue there is no message to match, so only the busy flag is cleared.
        	if (imageChatMessageUploadList.size() == 0) {
        		uploadingImage = false;
        	} else {
                ChatMessage chatMessage = imageChatMessageUploadList.get(0);  //正在传送的
                try {
                	JSONArray jsonArray = json.getJSONArray("data");
                	String imageUrl = jsonArray.getString(0);
                	Log.d(LOGTAG, "upload image success " + imageUrl);
                	chatMessage.setMessage(imageUrl);
                	
					// Re-encodes the local file at upload size and saves it in the image loader's
					// disk cache under the thumbnail key. Any cache failure is swallowed and the
					// message is still sent.
					String filename = ImageMessageItem.thumbnailUrl(chatMessage);
					InputStream is = ImageUtil.imageFileToStream(chatMessage.getLocalUrl(), MainApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.upload_image_size));
					try {
						DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
						diskCache.save(filename, is, new IoUtils.CopyListener() {
						    @Override public boolean onBytesCopied(int current, int total) {
						        return false;
						    }
						});
					} catch (Exception e) {
					}
                	
                	
                	// Stamps the send time as local time plus the stored server offset, so the
                	// time follows the server clock.
                	long time = Settings.getLong("xmpptime", 0);
            		chatMessage.setTime(System.currentTimeMillis() + time);
            		sendChatMessage(chatMessage);
                } catch (JSONException e) {
                	Log.d(LOGTAG, "upload image success but exception" + e);
                	updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
                	e.printStackTrace();
                }
                // Both the success and the JSON-failure path remove the head, clear the flag and
                // start the next upload, so one bad response does not stall the queue.
                imageChatMessageUploadList.remove(chatMessage);
                uploadingImage = false;
                uploadNextImage();
        	}
        }
        @Override
        public void onError(Throwable t, String msg) {
        	if (imageChatMessageUploadList.size() == 0) {
        		uploadingImage = false;
        	} else {
        		ChatMessage chatMessage = imageChatMessageUploadList.get(0);  //正在传送的
        		Log.d(LOGTAG, "upload image fail: "+msg);
        		updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
        		imageChatMessageUploadList.remove(chatMessage);
        		uploadingImage = false;
        		uploadNextImage();
        	}
        }
    };
	
    /**
     * Registers itself in MainApp.xmppManager, which shutdown clears. The XMPP connection itself
     * is created lazily by getConnection.
     */
    public XmppManager(XService service) {
        xmppService = service;
        connectionListener = new PersistentConnectionListener(this);
    	taskList = new ArrayList<Runnable>();
    	blackListEntities = new ArrayList<UserBlackListEntity>();
    	imageChatMessageUploadList = new ArrayList<ChatMessage>();
    	executorService = Executors.newSingleThreadExecutor();
    	MainApp.xmppManager = this;
    }
    
    // -----------------------------------------------------------------------
    // Executor Manager
    
    public ExecutorService getExecutorService() {
    	return this.executorService;
    }
    
    // -----------------------------------------------------------------------
    // Xmpp Connection控制
    
    private void createConnection() {
    	// Host and port come from the service's preferences, with built-in defaults when they are
    	// unset.
    	SharedPreferences sharedPreferences = xmppService.getSharedPreferences();
        String host = sharedPreferences.getString("XMPP_HOST", "203.0.113.10");
        int port = sharedPreferences.getInt("XMPP_PORT", 5222);
        ConnectionConfiguration connConfig = new ConnectionConfiguration(host, port);
        // Lets Smack reconnect on its own; PersistentConnectionListener only logs those attempts.
        connConfig.setReconnectionAllowed(true);
        connConfig.setKeystoreType("NONE");
        connConfig.setSendPresence(true);
        connConfig.setCompressionEnabled(false);
        connConfig.setSelfSignedCertificateEnabled(false);
        connConfig.setSASLAuthenticationEnabled(false);
        connConfig.setVerifyChainEnabled(false); //关闭证书验证
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // Only builds the connection object; ConnectTask does the network connect.
        xmppConnection = new XMPPConnection(connConfig);
    }
    
    /**
     * Lazily creates the single connection; every other method goes through here, so none of them
     * sees a null connection.
     */
    public XMPPConnection getConnection() {
        if (xmppConnection == null) {
        	createConnection();
        }
        return xmppConnection;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) xmppService
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void networkAvailableChange() {
    	 checkLoginState();
    }
    
    /**
     * The listener is removed before disconnecting, so connectionClosed does not call
     * checkLoginState, and isShutdown keeps any later checkLoginState from logging in again.
     */
    public void shutdown() {
    	isShutdown = true;
        MainApp.xmppManager = null;
        if (connectionListener != null) {
        	getConnection().removeConnectionListener(connectionListener);
        }
        // 彻底停止Thread
        executorService.shutdown();
        if (getConnection().isConnected()) {
        	getConnection().disconnect(new Presence(Presence.Type.unavailable));
        }
        setConnectionState(XmppConnectionState.DisConnected);
    }
    
    /**
     * Unlike shutdown, this leaves the executor and isShutdown alone, so a later checkLoginState
     * can log in again.
     */
    public void logout() {
        if (connectionListener != null) {
    		getConnection().removeConnectionListener(connectionListener);
        }
        // 断开连接
        if (getConnection().isConnected()) {
        	getConnection().disconnect();
        }
        setConnectionState(XmppConnectionState.DisConnected);
    }
    
    /**
     * Created once and reused, so ConnectTask adds the same listener object on each connect.
     */
    public MessagePacketListener getMessagePacketListener() {
    	if (messagePacketListener == null) {
    		messagePacketListener = new MessagePacketListener(xmppService, this);
    	}
        return messagePacketListener;
    }
    
    /**
     * Reads the whole black list from the database and replaces the list object.
     */
    public void reloadUserBlackListEntities() {
    	blackListEntities = UserBlackListEntity.queryBuilder().list();
    }
    
    // -----------------------------------------------------------------------
    // 发包
    
    public void sendPacket(Packet packet, MessageSendListener listener) {
    	addTask(new SendMessageTask(packet, listener));
        runTask();
    }
    
    // -----------------------------------------------------------------------
    // 连接状态控制
    private void tryAddServerTimeTask() {
    	// Only pending tasks in taskList are checked; a time task already submitted is not
    	// counted.
    	boolean hasServerTimeTask = false;
    	for (Runnable task : taskList) {
    		if (task instanceof ServerTimeTask) {
    			hasServerTimeTask = true;
    			break;
    		}
    	}
    	if (!hasServerTimeTask) { // 无时差任务才添加
    		addTask(new ServerTimeTask());
    		runTask();
    	}
    }
    
    /**
     * Acts only on a real change, so repeating the same state broadcasts nothing. Entering
     * Connected queues a time query and resends unsent messages; other states only broadcast. This
     * method is synchronized together with getConnectionState.
     */
    private synchronized void setConnectionState(XmppConnectionState state) {
    	if (connectionState != state) {
    		connectionState = state;
    		switch (state) {
    		case Connected:
    			tryAddServerTimeTask();
    			retrySendingMessage();
    			break;
    		default:
    			break;
    		}
    		
    		Intent intent = new Intent(XMPP_CONNECTION_STATE_CHANGE_ACTION);
    		// When MainActivity has no broadcaster, the change is not announced.
    		if (MainActivity.mBroadcaster != null) {
    			MainActivity.mBroadcaster.sendBroadcast(intent);
    		}
    	}
    }
    
    synchronized public XmppConnectionState getConnectionState() {
    	return connectionState;
    }
    
    /**
     * ChatMessage.getSendingMessage supplies the messages. resendChatMessage skips completed ones
     * and uploads media again only when the body is empty.
     */
    private void retrySendingMessage() {
    	List<ChatMessage> messages = ChatMessage.getSendingMessage();
    	for (ChatMessage chatMessage : messages) {
    		resendChatMessage(chatMessage);
    	}
    }
    
    // -----------------------------------------------------------------------
    // 收包
    
    public void sendReceipt(Message message) {
    	// A message without a packet id gets no receipt. The receipt IQ carries the id and goes
    	// through the normal send queue with no listener.
    	if (message.getPacketID() != null) {
    		ReceiptIQ receiptIQ = new ReceiptIQ(message.getPacketID());
    		sendPacket(receiptIQ, null);
    	}
    }
    
    
    /**
     * ConnectTask attaches this after each successful connect, and shutdown and logout remove it.
     */
    public class PersistentConnectionListener implements ConnectionListener {
        private final XmppManager xmppManager;
        private static final String LOGTAG = "XmppManager.PersistentConnectionListener";

        public PersistentConnectionListener(XmppManager xmppManager) {
            this.xmppManager = xmppManager;
        }

        /**
         * Smack's own reconnection events are only logged; state changes come from the two close
         * callbacks.
         */
        public void reconnectionSuccessful() {
            Log.d(LOGTAG, "reconnectionSuccessful");
        }

        public void reconnectingIn(int seconds) {
            Log.d(LOGTAG, "reconnectingIn: " + seconds + "秒");
        }

        public void reconnectionFailed(Exception e) {
        	Log.d(LOGTAG, "reconnectionFailed: " + e.getMessage());
        }

        /**
         * Sets DisConnected first, because checkLoginState does nothing while the state is
         * Connecting or Authenticating.
         */
        public void connectionClosed() {
            Log.d(LOGTAG, "connectionClosed");
            setConnectionState(XmppConnectionState.DisConnected);
            xmppManager.checkLoginState();
        }

        public void connectionClosedOnError(Exception e) {
        	
        	Log.d(LOGTAG, "connectionClosedOnError: " + e.getMessage());
        	// String.valueOf turns a null message into the text null, so there is no exception.
        	// Only conflict and timeout errors reset the state and try a new login; any other
        	// error is only logged.
        	if (String.valueOf(e.getMessage()).contains("conflict")) { //有另一个设备登录
        		setConnectionState(XmppConnectionState.DisConnected);
            	xmppManager.checkLoginState();
        	} else if (String.valueOf(e.getMessage()).contains("Connection timed out")) { //连接超时
        		setConnectionState(XmppConnectionState.DisConnected);
            	xmppManager.checkLoginState();
        	}
            
        }
      
    }
    
    // -----------------------------------------------------------------------

    private boolean isLogin() {
		// Needs both a live socket and completed authentication.
		return getConnection().isConnected() && getConnection().isAuthenticated();
	}

    /**
     * Runs ConnectTask on a new thread rather than the executor, so the login does not wait behind
     * queued packets.
     */
    private synchronized void login() {
		Log.d(LOGTAG, "runTask connect task");
    	new Thread(new ConnectTask()).start();
    }
    
    public void checkLoginState() {
    	checkLoginState(true);
    }

    /**
     * 未连接时根据网络和关闭状态登录或登出
     */
    public void checkLoginState(boolean checkNetwork) {
    	// Does nothing while a connect or auth is in progress or when already logged in. If
    	// checkNetwork is false, the network test is skipped and a login is tried even offline;
    	// once isShutdown is true, it always logs out.
    	if (getConnectionState() != XmppConnectionState.Connecting
    			&& getConnectionState() != XmppConnectionState.Authenticating
    			&& !isLogin()) {
	    	if ((!checkNetwork || isNetworkAvailable()) && !isShutdown) {
	    		login();
	    	} else {
	    		logout();
	    	}
    	}
    }
    
    /**
     * Returns null for a null task or a shut-down executor, and the task is dropped without any
     * report.
     */
    private Future submitTask(Runnable task) {
    	Future future = null;
    	if (task != null) {
	    	if (!getExecutorService().isTerminated() && !getExecutorService().isShutdown()) {
	    		Log.d(LOGTAG, "[RunnableTask] submit task " + task.toString());
	    		future = getExecutorService().submit(task);
	    	}
    	}
    	return future;
    }
    
    /**
     * Starts the task at once when idle, meaning the list is empty and nothing is running;
     * otherwise it appends the task for a later runTask to start.
     */
    private synchronized void addTask(Runnable task) {
    	Log.d(LOGTAG, "[RunnableTask] add task " + task.toString());
    	
    	if (taskList.isEmpty() && !running) {
    		running = true;
    		submitTask(task);
    	} else {
    		synchronized (taskList) {
        		taskList.add(task);
    		}
    	}
	}
    
    /**
     * Finished tasks call this, and so do sendPacket and tryAddServerTimeTask after queuing. It
     * clears running, then submits and removes the head. With an empty list, running stays false,
     * so the next addTask submits directly.
     */
    public synchronized void runTask() {
    	running = false;
    	if (!taskList.isEmpty()) {
        	Runnable task = taskList.get(0);
        	running = true;
        	
        	submitTask(task);
        	
        	synchronized (taskList) {
        		if (taskList.size() != 0) {
            		taskList.remove(0);
            	}
			}
        }
    }
    
    // -----------------------------------------------------------------------
    // 各种Task
    
    private class ConnectTask implements Runnable {

		final XmppManager xmppManager = XmppManager.this;

		@Override
		public void run() {
    		// Does nothing once Connected. Connect and auth are separate steps, so a socket that
    		// is connected but not authenticated only repeats the login.
    		if (getConnectionState() != XmppConnectionState.Connected) {
				// Connect
    			if (getConnectionState() != XmppConnectionState.Connecting
    					&& !getConnection().isConnected()) {
					try {
						Log.d(LOGTAG, "[ConnectTask] Start to connect...");
						// The state is set to Connecting before the blocking connect, so
						// concurrent checkLoginState calls skip it.
						setConnectionState(XmppConnectionState.Connecting);
						getConnection().connect();
						// A null filter makes the listener receive every incoming packet.
						getConnection().addPacketListener(getMessagePacketListener(), null);
						if (connectionListener != null) {
							getConnection().addConnectionListener(connectionListener);
						}
						Log.d(LOGTAG, "[ConnectTask] Success to connect...");
					} catch (XMPPException e) {
						// The retry runs on a side thread after 1 s: it resets to DisConnected,
						// then calls checkLoginState. This repeats while the server cannot be
						// reached and the network is up.
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									xmppManager.setConnectionState(XmppConnectionState.DisConnected);
									xmppManager.checkLoginState();
								} catch (InterruptedException e) {
								}
							}
						}).start();
						Log.e(LOGTAG, "[ConnectTask] Fail to connect..." + e.getMessage());
						e.printStackTrace();
					}
    			}
    			
				// Auth
    			if (getConnectionState() != XmppConnectionState.Authenticating) {
    				if (getConnection().isConnected() && getConnection().isAuthenticated()) {
    					setConnectionState(XmppConnectionState.Connected);
    				} else if (getConnection().isConnected() && !getConnection().isAuthenticated()) {
    					try {
    						SharedPreferences sharedPreferences = xmppService.getSharedPreferences();
							// Credentials come from preferences, and the literal text null is used
							// when one is missing.
							String userName = sharedPreferences.getString("XMPP_ACCOUNT", "null");
							String password = sharedPreferences.getString("XMPP_PASS", "null");
							Log.d(LOGTAG, "[ConnectTask] Start to auth... userName:" + userName);
	    					setConnectionState(XmppConnectionState.Authenticating);
							// Every login uses the resource name android.
							getConnection().login(userName, password, XMPP_RESOURCE_NAME);
							Log.d(LOGTAG, "[ConnectTask] Success to auth...");
							setConnectionState(XmppConnectionState.Connected);
						} catch (XMPPException e) {
							Log.e(LOGTAG, "[ConnectTask] Fail to auth 1: " + e.getMessage());
							setConnectionState(XmppConnectionState.DisConnected);
							xmppManager.checkLoginState();
						} catch (Exception e) {
							Log.e(LOGTAG, "[ConnectTask] Fail to auth 2: " + e.getMessage());
							setConnectionState(XmppConnectionState.DisConnected);
							xmppManager.checkLoginState();
						}
    				}
    			}
			}
    		
		}
    }
    
    /**
     * Sends one packet if the session is logged in and reports the result to the optional
     * listener.
     */
    private class SendMessageTask implements Runnable {

    	final XmppManager xmppManager = XmppManager.this;
    	private Packet packet;
    	private MessageSendListener listener;
    	
    	private SendMessageTask(Packet packet, MessageSendListener listener) {
    		this.packet = packet;
    		this.listener = listener;
    	}
    	
		@Override
		public void run() {
    		if (xmppManager.isLogin()) {
    			xmppManager.getConnection().sendPacket(packet);
    			Log.d(LOGTAG, "SendMessageTask success... " + packet.toXML());
    			if (listener != null) {
    				listener.sendSuccess(packet);
    			}
    			// The next queued task is submitted only after a successful send.
    			xmppManager.runTask();
			} else {
				Log.e(LOGTAG, "SendMessageTask fail due to no auth");
				if (listener != null) {
					listener.sendFail(packet, MessageSendListener.FailType.NOT_AUTHENTICATED);
				}
				// When not logged in, it reports NOT_AUTHENTICATED, marks the state DisConnected
				// and starts a new login.
				setConnectionState(XmppConnectionState.DisConnected);
            	xmppManager.checkLoginState();
			}
		}
    }
    
    /**
     * Asks the server for its time with a Time IQ and waits up to 3000 ms. On a result, the offset
     * is server time minus local time: a server time of 10,000 and a local time of 9,200 give 800,
     * which is later added to System.currentTimeMillis. runTask is called on every path so the
     * queue continues.
     */
    private class ServerTimeTask implements Runnable {
    	@Override
		public void run() {
    		if (xmppConnection.isConnected()) {
	    		Log.d(LOGTAG, "ServerTimeTask run...");
				Time timeRequest = new Time();
				timeRequest.setType(IQ.Type.GET);
				
				// The collector is created before sending, so a fast reply is not missed, and it
				// is cancelled after the wait.
				PacketCollector collector = getConnection().createPacketCollector(new PacketIDFilter(timeRequest.getPacketID()));
				getConnection().sendPacket(timeRequest);
				IQ result = (IQ)collector.nextResult(3000); //wait response
				collector.cancel();
				if (result != null && result.getType() == IQ.Type.RESULT) {
					Log.d(LOGTAG, result.toXML());
					Time timeResponse = (Time) result;
					serverTimeOffset = timeResponse.getTime().getTime() - (new Date()).getTime();
					Settings.setLong("xmpptime", serverTimeOffset);
					Log.d(LOGTAG, "ServerTimeTask success: " + serverTimeOffset);
				}
				runTask();
    		} else {
    			runTask();
    		}
		}
    }
    
    // -----------------------------------------------------------------------
    // 图片上传、发送

    private MessageBean beanFromChatMessage(ChatMessage chatMessage) {
    	// Builds the JSON body: display name and avatar come from the current user, and the voice
    	// length is added only when set.
    	UserEntity meUser = UserHelper.getCurrentUserInfo();
    	MessageBean messageBean = new MessageBean();
    	messageBean.setUid(chatMessage.getUid());
		messageBean.setType(chatMessage.getType());
		messageBean.setContent(chatMessage.getMessage());
		messageBean.setCreate_time(chatMessage.getTime());
		messageBean.setDisplay_name(meUser.getDisplayName());
		messageBean.setAvatar(UserHelper.getCurrentUserInfo().getAvatar());
		
		if (chatMessage.getVoiceLength() != null)
			messageBean.setLength(chatMessage.getVoiceLength());
		
    	// For the near-field session, the type sent becomes NFMESSAGE and the original message
    	// type moves to st, and sex, location and anonymous fields are added.
    	if (chatMessage.getSessionId() == ChatSession.nearFieldChatId) {
    		// 附近消息
			messageBean.setType(Integer.parseInt(MessageBean.MessageType.NFMESSAGE.toString()));
			messageBean.setSt(chatMessage.getType());
			messageBean.setSex(chatMessage.getSex());
			messageBean.setLat(chatMessage.getLat());
			messageBean.setLng(chatMessage.getLng());
			messageBean.setIn(chatMessage.getIs_anonymous());
			messageBean.setIn_n(chatMessage.getAnonymous_name());
    	}
    	return messageBean;
    }

    /**
     * Saves the progress to the database before broadcasting the id and progress, so a receiver
     * that reloads the message sees the new value.
     */
    private void updateChatMessageProgress(ChatMessage chatMessage, float progress) {
    	chatMessage.setProgress(progress);
    	chatMessage.save();
    	Intent intent = new Intent(CHAT_MESSAGE_PROGRESS_CHANGE_ACTION);
    	intent.putExtra(CHAT_MESSAGE_ID,chatMessage.getId());
    	intent.putExtra(CHAT_MESSAGE_PROGRESS,progress);
    	if (MainActivity.mBroadcaster != null) {
    		MainActivity.mBroadcaster.sendBroadcast(intent);
    	}
    }
    
    
    public void sendChatMessage(final ChatMessage chatMessage) {
    	// A progress of 0.1 marks the message as in progress; the chat session is saved from the
    	// bean with its unread count reset to 0.
    	updateChatMessageProgress(chatMessage, 0.1f);
    	MessageBean messageBean = beanFromChatMessage(chatMessage);
    	ChatSession chatSession = ChatSession.saveSessionFromMessageBean(messageBean, chatMessage.getSessionId());
    	chatSession.setNotReadCount(0);
    	chatSession.save();
		
		Message message = new Message();
		// Both addresses use the current user's XMPP server: the sender is the user id and the
		// recipient is the session id. The body is the bean as JSON.
		message.setFrom(UserHelper.getCurrentUserInfo().getId() + "@" + UserHelper.getCurrentUserInfo().getXmppServer());
		message.setTo(chatMessage.getSessionId() + "@" + UserHelper.getCurrentUserInfo().getXmppServer());
		message.setBody(gson.toJson(messageBean));
		message.setType(Message.Type.chat);
		
		// 未登录
		if (!isLogin()) {
			updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
		}
		
		sendPacket(message, new MessageSendListener() {
			@Override
			public void sendSuccess(Packet packet) {
				updateChatMessageProgress(chatMessage, ChatMessage.progress_complete);
			}
			
			@Override
			public void sendFail(Packet packet, FailType type) {
				updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
			}
		});
    }
    
    /**
     * A non-empty body means the voice was already uploaded, so a resend skips the upload.
     * Otherwise the AMR file is uploaded and the first URL in data becomes the body. Voice uploads
     * are not queued and may overlap.
     */
    public void uploadVoiceAndSend(final ChatMessage chatMessage) {
		if (chatMessage.getMessage() != null && !chatMessage.getMessage().isEmpty()) {
			sendChatMessage(chatMessage);
		} else {
			updateChatMessageProgress(chatMessage, 0.1f);
			
			UploadVoiceApi uploadVoiceApi = new UploadVoiceApi();
    		File file=new File(chatMessage.getLocalUrl());
    		uploadVoiceApi.setAmrFile(file);
    		HttpClient.request(uploadVoiceApi, new HttpClient.HttpResponseHandler(null) {
	            @Override
	            public void onOk(JSONObject json) {
	            	try {
						JSONArray jsonArray = json.getJSONArray("data");
						String voiceUrl = jsonArray.getString(0);
						chatMessage.setMessage(voiceUrl);
						sendChatMessage(chatMessage);
	            	} catch (JSONException e) {
						updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
						e.printStackTrace();
					}
	        	}
	        	@Override
	            public void onError(Throwable t, String msg) {
	        		updateChatMessageProgress(chatMessage, ChatMessage.progress_waitingForResend);
	        	}
    		});
		}
    }
    
    /**
     * Uses the same already-uploaded check; a new image joins the FIFO queue and is uploaded one
     * at a time.
     */
    public void uploadImageAndSend(final ChatMessage chatMessage) {
    	if (chatMessage.getMessage() != null && !chatMessage.getMessage().isEmpty()) {
			sendChatMessage(chatMessage);
		} else {
			updateChatMessageProgress(chatMessage, 0.1f);
	    	imageChatMessageUploadList.add(chatMessage);
	    	uploadNextImage();
		}
    }
    
    /**
     * Starts only when idle. The flag is set before the request, so later calls do nothing until
     * the handler clears it. The resized image is uploaded under a fixed part name.
     */
    private void uploadNextImage() {
    	if (uploadingImage || imageChatMessageUploadList.size() == 0)
    		return; //没东西上传 或 正在上传
    	
    	uploadingImage = true;
    	ChatMessage chatMessage = imageChatMessageUploadList.get(0);
    	UploadImageApi uploadImageApi = new UploadImageApi();
    	InputStream is = ImageUtil.imageFileToStream(chatMessage.getLocalUrl(), MainApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.upload_image_size));
    	uploadImageApi.put("abc.png", is);
    	HttpClient.request(uploadImageApi, imageUploadHandler);
    }
    
	/**
	 * Skips completed messages and restamps the send time with the stored server offset. Text and
	 * sticker messages are sent directly, while image and voice messages go through upload, which
	 * is skipped when a URL is already set; other types are ignored.
	 */
	public void resendChatMessage(ChatMessage chatMessage) {
		if (chatMessage.getProgress() != ChatMessage.progress_complete) {
			long time = Settings.getLong("xmpptime", 0);
			chatMessage.setTime(System.currentTimeMillis() + time);
			if (chatMessage.getType().intValue() == ChatMessage.type_text
					|| chatMessage.getType().intValue() == ChatMessage.type_sticker) {
				sendChatMessage(chatMessage);
			} else if (chatMessage.getType().intValue() == ChatMessage.type_image) {
				uploadImageAndSend(chatMessage);
			} else if (chatMessage.getType().intValue() == ChatMessage.type_voice) {
				uploadVoiceAndSend(chatMessage);
			}
		}
	}
}
