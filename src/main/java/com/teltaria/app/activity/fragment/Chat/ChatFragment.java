/*
 * Runs one chat conversation screen. It loads the session named by the kSessionId argument and
 * pages stored messages into a list kept oldest-first. It sends text, sticker, image and voice
 * messages through MainApp.xmppManager and saves each one locally. Incoming messages arrive
 * through didReceiveChatMessage and are passed to mHandler, so the list is changed on the
 * handler's thread. The input bar switches between the text box, an emoji/sticker panel, a photo
 * grid with a camera entry and a drag-to-record voice control; opening a panel adds its height to
 * the record control's bottom margin and closing it takes that height off again. For the
 * near-field session the screen also lists nearby users fetched over HTTP, starts and stops
 * precise location updates in onResume and onPause, and listens for location and settings
 * broadcasts.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.horizontallistview.HorizontalListView;
import com.teltaria.app.MainApp;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.ImageShowActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.UserHomePageActivity;
import com.teltaria.app.activity.fragment.ResizeLayout;
import com.teltaria.app.activity.fragment.publish.adapter.ImageGridViewAdapter;
import com.teltaria.app.activity.fragment.publish.adapter.ImageInfo;
import com.teltaria.app.adapter.ChatAdapter;
import com.teltaria.app.api.NearFieldUsersApi;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.factory.MessageFactory;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.location.LService;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DlgUtil;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.ImageUtil;
import com.teltaria.app.util.LogUtil;
import com.teltaria.app.util.SdkUtil;
import com.teltaria.app.util.VoiceManager;
import com.teltaria.app.view.HeaderImageButton;
import com.teltaria.app.view.face.EmojiPageAdapter;
import com.teltaria.app.view.face.Face;
import com.teltaria.app.view.face.FaceView;
import com.teltaria.app.xmpp.IChatMessageReceiver;
import com.teltaria.app.xmpp.XmppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.QueryBuilder;

/**
 * Serves as the click listener for the send, image, recorder, send-image and text box views, as a
 * receiver registered in MainApp.ChatMessageReceiverList for incoming chat messages, and as the
 * face panel's selection callback.
 */
public class ChatFragment extends MixinFragment implements View.OnClickListener, IChatMessageReceiver, FaceView.OnFaceSelect{
    private static final String TAG = "ChatFragment";

	private TextView nameText;

	private EditText mEditText;

	VoiceManager voiceManager;
    private View recordDrag,lineView ;

    /**
     * Argument key read in onCreateView; the long stored under it picks the session this screen
     * shows.
     */
    public static final String kSessionId = "kSessionId";
    public ChatSession mChatSession;

    private ViewGroup mEditLayout;
	/**
	 * 刷新列表
	 */
	public final static int MESSAGE_RECEIVE_XMPP = 1;

    /**
     * 刷新布局
     */
    public final static int MESSAGE_LAYOUT_RESIZE = 2;

    /**
     * Used both as the query limit and as the end-of-history test: a page shorter than this means
     * no older messages remain.
     */
    public static final int PageSize = 10;
    private ProgressBar topProgressBar;
    /**
     * These boxed flags are null until the first loadMoreData call in initAdapter sets them.
     * tryLoadMore unboxes them, so scroll callbacks must not reach it before that first load.
     */
    private Boolean canLoadMore;
    private Boolean isLoadingMore;
    private ListView listView;
	private ChatAdapter chatAdapter;

    private FaceView faceView;

	/**
	 * The same list object is handed to ChatAdapter, so every change here must be followed by
	 * notifyDataSetChanged. Older pages go in at the front and new messages at the end.
	 */
	private List<ChatMessage> messageList = new ArrayList<ChatMessage>();

    /**
     * Paths of photos picked in the grid or taken with the camera, capped at nine by canAddImage.
     * Sending copies them into an array and then clears the list.
     */
    private List<String> mCheckedImageList = new ArrayList<String>();

    // 用户从相册选择的结果
    private GridView gridView;
    private ImageGridViewAdapter imageAdapter;
    /**
     * Request code passed with the camera intent. onActivityResult does not compare it; it relies
     * on mCameraImageUri being set.
     */
    private final int CAMERA_PHOTO = 1; // 拍照
    private Uri mCameraImageUri; // 拍照文件
    private Button sendImageButton;


    /**
     * After each edit, emoji text is turned into spans in place. While the box holds any text, the
     * send button replaces the image button group. Text made only of spaces still shows the
     * button, but send() trims it and sends nothing.
     */
    private TextWatcher messageEditTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            EmojiFactory.spannableToEmoji(getActivity(), editable);
            if (mEditText.getText().toString().length() > 0) {
                sendBtn.setEnabled(true);
                sendBtn.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.imageBtnLayout).setVisibility(View.GONE);
            } else {
                sendBtn.setEnabled(false);
                sendBtn.setVisibility(View.GONE);
                getView().findViewById(R.id.imageBtnLayout).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * 发送按钮
     */
    private TextView sendBtn;

    /**
     * Created without a looper argument, so it is bound to the thread that constructs the
     * fragment. Incoming messages and resize events posted here are applied to the list on that
     * thread, whichever thread posts them.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_RECEIVE_XMPP) {
                addMessage((ChatMessage) msg.obj);
            }else if (msg.what == MESSAGE_LAYOUT_RESIZE) {
                scrollToBottom();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Falls back to session 1 when no arguments are given; a missing session is built in
        // memory with that id and time 0 (the session list reads the time) and saved by cleanNotRead.
        long sessionId = 1;

        if (getArguments() != null)
            sessionId = getArguments().getLong(kSessionId);

        // A null result means the session has no stored row yet.
        ChatSession session = ChatSession.getSession(sessionId);
        if (session == null) {
            session = new ChatSession();
            session.setSessionId(sessionId);
            session.setTime(0L);
        }

        mChatSession = session;
        View view = inflater.inflate(R.layout.chat_fragment, container, false);


        // Registration here is paired with the removal in onDestroy; a recreated view must not add
        // the fragment again, or the receiver list keeps a dead fragment.
        if (!MainApp.ChatMessageReceiverList.contains(this))
            MainApp.ChatMessageReceiverList.add(this);

        // Clears the unread count as soon as the screen opens; messages that arrive later are
        // cleared again in didReceiveChatMessage.
        cleanNotRead();
        // This filter keeps the connection suffix in the title current. checkIfShouldSetupNF later
        // adds the near-field filters to this same receiver.
        if(MainActivity.mBroadcaster!=null){
            MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(XmppManager.XMPP_CONNECTION_STATE_CHANGE_ACTION));
        }
		return view;
	}

    @Override
    public void onDestroy() {
        // Removing the fragment from the list stops message callbacks from reaching a fragment
        // whose views are gone.
        MainApp.ChatMessageReceiverList.remove(this);
        if(MainActivity.mBroadcaster!=null){
            MainActivity.mBroadcaster.unregisterReceiver(mMessageReceiver);
        }
        super.onDestroy();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nameText = (TextView) view.findViewById(R.id.titleTextView);

        updateTitleView();

		listView = (ListView) view.findViewById(R.id.chatMessageList);


        // The spinner sits at list position 0 while older pages may exist. loadMoreData removes it
        // once a short page shows that the history is exhausted.
        ProgressBar progressBar = new ProgressBar(view.getContext());
        progressBar.setIndeterminate(true);
        listView.addHeaderView(progressBar);
        topProgressBar = progressBar;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                // A load is tried on every scroll-state change while the first row, the spinner
                // header, is visible, so reaching the top pulls in the next older page.
                if (absListView.getFirstVisiblePosition() == 0)
                    tryLoadMore();
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        lineView = view.findViewById(R.id.line);

        sendImageButton = (Button) view.findViewById(R.id.sendImage);
        sendImageButton.setOnClickListener(this);

        mEditText = (EditText) view.findViewById(R.id.chat_message);
        // A profile tap opens the peer's home page only for one-to-one sessions, where the session
        // id is used as the user id.
        view.findViewById(R.id.userInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mChatSession.isGroup())
                    UserHomePageActivity.startActivity(getActivity(), mChatSession.getSessionId().longValue());
            }
        });
        mEditText.addTextChangedListener(messageEditTextWatcher);
        gridView = (GridView) view.findViewById(R.id.imageGridView);
		view.findViewById(R.id.send).setOnClickListener(this);
        sendBtn = (TextView) view.findViewById(R.id.send);
        view.findViewById(R.id.imageBtn).setOnClickListener(this);
        // Must come after listView is assigned, because the adapter's first page load scrolls the
        // list and sets the paging flags.
        initAdapter();

        mEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                gridView.setVisibility(View.GONE);
                faceView.setVisibility(View.GONE);
            }
        });
        faceView = (FaceView) view.findViewById(R.id.face);
        faceView.setOnFaceSelect(this);
        // The face button toggles the panel. If the photo grid is open, the face panel takes over
        // its space, so the margin is left unchanged (offset 0). Otherwise the panel is shown
        // after 100 ms with chat_face_height added to the margin, which gives the keyboard
        // dismissed below time to close. Closing takes off the panel's measured height.
        view.findViewById(R.id.faceBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                if (faceView.getVisibility() == View.GONE) {
                    mEditText.setVisibility(View.VISIBLE);
                    sendImageButton.setVisibility(View.GONE);
                    if (gridView.getVisibility() == View.VISIBLE) {
                        updateDragViewLayout(0);
                        gridView.setVisibility(View.GONE);
                        faceView.setVisibility(View.VISIBLE);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateDragViewLayout(getResources().getDimensionPixelSize(R.dimen.chat_face_height));
                                faceView.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                    dismissInput();
                } else {
                    updateDragViewLayout(-faceView.getHeight());
                    faceView.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.recoder).setOnClickListener(this);
        faceView.setOnEmojiClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                faceView.setFaceType(FaceView.FaceType.EMOJI, getFragmentManager());
                faceView.setCurrentMode(FaceView.MODE.EMOJI);
                // 重置页码
                faceView.resetPages();
            }
        });

        faceView.setOnYolksClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                faceView.setFaceType(FaceView.FaceType.YOLKS, getFragmentManager());
                faceView.setCurrentMode(FaceView.MODE.FACE);
                // 重置页码
                faceView.resetPages();
            }
        });
        // A back press while the text box has focus first closes an open panel; returning true
        // consumes the key so the screen stays open.
        mEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return dispatchKeyBack();
                }
                return false;
            }
        });
        mEditText.setOnClickListener(this);
        recordDrag = view.findViewById(R.id.recoderDrag);
        // The drag-to-record gesture is handled by onTouchListener on the record button.
        view.findViewById(R.id.recorderButton).setOnTouchListener(onTouchListener);
        // Having a click listener, even an empty one, makes the record overlay clickable, so taps
        // on it are consumed instead of reaching the views beneath it.
        view.findViewById(R.id.recoderLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Posting through mHandler delays the scroll until the message loop runs, after the size
        // change has been applied.
        ResizeLayout rootLayout = (ResizeLayout) view.findViewById(R.id.root_layout);

        // 布局尺寸变化时滚动到底部
        rootLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                Message message = new Message();
                message.what = MESSAGE_LAYOUT_RESIZE;
                mHandler.sendMessage(message);
            }
        });

        // Both checks read getView(), which is set only after onCreateView returns, so they can
        // run here but not in onCreateView.
        checkIfShouldShowGuide();
        checkIfShouldSetupNF();
	}

    /**
     * Shows a tap-to-dismiss overlay once. The near-field session uses its own image and flag, and
     * every other session shares the chat image and flag. Tapping saves the flag, so the stub is
     * not inflated on later visits.
     */
    private void checkIfShouldShowGuide()
    {
        if (mChatSession.getSessionId() == ChatSession.nearFieldChatId &&
                Settings.getBoolean("guide_v2_nf", false) == false) {

            ViewStub viewStub = (ViewStub)getView().findViewById(R.id.guideLayout);
            viewStub.inflate();

            final FrameLayout guideFrameLayout = (FrameLayout)getView().findViewById(R.id.guide_frameLayout);
            ImageView guideImageView = (ImageView)getView().findViewById(R.id.guide_imageView);
            guideImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_v2_nf));

            guideFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Settings.setBoolean("guide_v2_nf", true);
                    guideFrameLayout.setVisibility(View.GONE);
                }
            });

        } else if (mChatSession.getSessionId() != ChatSession.nearFieldChatId &&
                Settings.getBoolean("guide_v2_chat", false) == false) {
            ViewStub viewStub = (ViewStub)getView().findViewById(R.id.guideLayout);
            viewStub.inflate();

            final FrameLayout guideFrameLayout = (FrameLayout)getView().findViewById(R.id.guide_frameLayout);
            ImageView guideImageView = (ImageView)getView().findViewById(R.id.guide_imageView);
            guideImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_v2_chat));

            guideFrameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Settings.setBoolean("guide_v2_chat", true);
                    guideFrameLayout.setVisibility(View.GONE);
                }
            });
        }
    }

	/**
	 * Starts at 200 and is updated from the range field of each nearby-users response. The adapter
	 * receives the value current at setup time.
	 */
	private int mNfRange = 200;
	private TextView mNfUserCountTextView;
	private ProgressBar mNfUsersProgress;
	private NearFieldUserAdapter mNfUsersAdapter;
	/**
	 * The full response list, anonymous users included, used to build the uid string passed to the
	 * adapter.
	 */
	private List<UserBean> mNfUserList;

	@Override
	public void onResume(){
		super.onResume();

        // Precise location is requested only while the near-field screen is visible, paired with
        // the stop in onPause. The nearby list is also refreshed on every resume.
        if(mChatSession.getSessionId() == ChatSession.nearFieldChatId){
            startPreciseLocationUpdate();
            updateNfUsers();
        }
	}

	@Override
	public void onPause(){
		if(mChatSession.getSessionId() == ChatSession.nearFieldChatId){
			stopPreciseLocationUpdate();
		}
		super.onPause();
	}

    private void cleanNotRead() {
        // Reloads the stored row first, so a message received meanwhile keeps its lastMessage and time.
        ChatSession stored = ChatSession.getSession(mChatSession.getSessionId());
        if (stored != null) mChatSession = stored;
        mChatSession.setNotReadCount(0);
        mChatSession.save();
    }

    /**
     * Hides the soft keyboard attached to the text box's window before a panel is shown in its
     * place.
     */
    private void dismissInput() {
        InputMethodManager inputManager = (InputMethodManager) mEditText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

	/**
	 * Loads the first page, the newest PageSize messages, then selects the last row so the newest
	 * message is in view.
	 */
	private void initAdapter() {
		chatAdapter = new ChatAdapter(getActivity(), this, messageList);
		listView.setAdapter(chatAdapter);
        loadMoreData();
        listView.setSelection(chatAdapter.getCount() - 1);
	}

    /**
     * The title is the session name plus a connection suffix. The near-field and group sessions
     * use fixed labels, and one-to-one sessions use the peer's remark or display name. Connecting
     * and Authenticating share one label, DisConnected has its own, and any other state adds
     * nothing. Returns early before the view exists or when there is no XMPP manager.
     */
    private void updateTitleView() {

        if(getView() == null || MainApp.xmppManager == null){
            return;
        }

        String sessionName;

        if(mChatSession.getSessionId() == ChatSession.nearFieldChatId){
            sessionName = "近场聊天";
        }else if(mChatSession.isGroup()){
            sessionName = "群聊";
        }else{
            UserEntity sender = UserEntity.getUser(mChatSession.getSessionId());
            sessionName = sender.getRemarkOrDisplayName();
        }

        String connectionStateString = "";
        switch (MainApp.xmppManager.getConnectionState())
        {
            case Connecting:
            case Authenticating:
                connectionStateString = "(连接中)";
                break;
            case DisConnected:
                connectionStateString = "(未连接)";
                break;
            default:
                break;
        }

        nameText.setText(EmojiFactory.convertToEmojiText(getActivity(), sessionName + connectionStateString));

        // While the current user is anonymous (flag 1), an icon marks the near-field title.
        // Otherwise any icon is cleared, so switching anonymity off in settings shows on the next
        // refresh.
        if(mChatSession.getSessionId() == ChatSession.nearFieldChatId){
            if(UserHelper.getCurrentUserInfo().getIs_anonymous() == 1){
                nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.nearfield_invisible, 0);
            }else{
                nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * Skips the load while another is running and once the history is exhausted.
     */
    private void tryLoadMore() {
        if (canLoadMore && !isLoadingMore)
        {
            try { Thread.sleep(1); }
            catch (InterruptedException e) { }

            loadMoreData();
        }
    }

    /**
     * Fetches the next older page, sorts it oldest-first and puts it in front, so the whole list
     * stays in ascending time order. Example: with messages at times 100 to 109 shown, the query
     * takes up to 10 rows with time below 100. Getting 4 rows back ends paging and removes the
     * spinner header; getting 10 keeps it.
     */
    private void loadMoreData() {
        isLoadingMore = true;
        List<ChatMessage> messages = getPagedMessage();

        // 排序一次，根据时间从小到大
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage obj1, ChatMessage obj2) {
                return obj1.getTime().compareTo(obj2.getTime());
            }
        });

        messageList.addAll(0, messages);
        
        chatAdapter.notifyDataSetChanged();
        // The selection is set near the end of the block just added rather than at the top, so the
        // list does not jump to the oldest loaded message.
        listView.setSelection(messages.size() - 1);
        
        if (messages.size() < PageSize){
            canLoadMore = false;
            listView.removeHeaderView(topProgressBar);
        }else
            canLoadMore = true;

        isLoadingMore = false;
    }

    /**
     * Runs a newest-first query for this session, limited to PageSize. When messages are already
     * shown, only rows strictly older than the first one shown qualify. The rows come back in
     * descending time, and loadMoreData sorts them ascending.
     */
    public List<ChatMessage> getPagedMessage()
    {
        QueryBuilder query = QueryBuilder.create(ChatMessage.class).order("time desc").
                where("sessionId=" + mChatSession.getSessionId()).limit(PageSize);

        if (messageList != null && messageList.size() > 0) {
            ChatMessage firstMsg = messageList.get(0);
            query.where("time<" + firstMsg.getTime());
        }

        return query.list();
    }

	/**
	 * Appends at the newest end, since the list is kept in ascending time order.
	 */
	private void addMessage(ChatMessage chatMessage) {
        messageList.add(chatMessage);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
	}

	/**
	 * Posted so it runs after the list has processed the data change; selecting at the list's
	 * count moves it to the bottom.
	 */
	private void scrollToBottom() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(listView.getCount());
			}
		});

	}

	// 近场聊天的消息附带自己的性别、匿名信息和当前位置
    private void handleNFChatMessage(ChatMessage chatMessage){

        // Applies only to the near-field session. Gender, anonymity flag and near-field nickname
        // are taken from the current user, and coordinates are attached only when a location is
        // known.
        if(chatMessage.getSessionId() == ChatSession.nearFieldChatId){
            UserEntity meUser = UserHelper.getCurrentUserInfo();
            chatMessage.setSex(meUser.getGender());
            chatMessage.setIs_anonymous(meUser.getIs_anonymous());
            chatMessage.setAnonymous_name(meUser.getNf_nickname());

            LatLng latlng = LocationHelper.getCurrentLatLng();
            if(latlng != null){
                chatMessage.setLat(latlng.latitude);
                chatMessage.setLng(latlng.longitude);
            }
        }
    }
	
	 /**
	  * All four send methods follow this path. The message is shown at once. With an XMPP manager
	  * it is sent; without one it is marked waiting-for-resend. In both cases it is saved after
	  * being handed off, so the stored row holds whatever progress the message has at that moment.
	  */
	 private void sendText(String text) {
	        ChatMessage chatMessage = MessageFactory.getInstance()
	                .createTextMessage(text);
	        chatMessage.setSessionId(mChatSession.getSessionId());

            handleNFChatMessage(chatMessage);

	        if (MainApp.xmppManager != null) {
	            addMessage(chatMessage);
	            MainApp.xmppManager.sendChatMessage(chatMessage);
	        } else {
	        	// 更新UI
	            chatMessage.setProgress(ChatMessage.progress_waitingForResend);
	            addMessage(chatMessage);
	        }

	        chatMessage.save();
	    }
	 
	    /**
	     * Sticker messages follow sendText's path. The face is chosen in the face panel and
	     * arrives through onFaceChoice.
	     */
	    private void sendExpression(Face face) {
	        ChatMessage chatMessage = MessageFactory.getInstance()
	                .createFaceMessage(face);
	        chatMessage.setSessionId(mChatSession.getSessionId());

            handleNFChatMessage(chatMessage);

	        if (MainApp.xmppManager != null) {
	            addMessage(chatMessage);
	            MainApp.xmppManager.sendChatMessage(chatMessage);
	        } else {
	        	// 更新UI
	            chatMessage.setProgress(ChatMessage.progress_waitingForResend);
	            addMessage(chatMessage);
	        }

	        chatMessage.save();
	    }
	    
	    /**
	     * localUrl is a compressed file written by CompressImageTask. The manager uploads it
	     * before sending, rather than sending it directly as text.
	     */
	    private void sendImage(String localUrl) {
	        ChatMessage chatMessage = MessageFactory.getInstance()
	                .createImageMessage(localUrl);
	        chatMessage.setSessionId(mChatSession.getSessionId());

            handleNFChatMessage(chatMessage);

	        if (MainApp.xmppManager != null) {
	            addMessage(chatMessage);
	            MainApp.xmppManager.uploadImageAndSend(chatMessage);
	        } else {
	        	// 更新UI
	            chatMessage.setProgress(ChatMessage.progress_waitingForResend);
	            addMessage(chatMessage);
	        }

	        chatMessage.save();
	    }

        private boolean isRecording  = false;
    /**
     * localUrl is the recorder's output file, and length is the press duration in milliseconds,
     * already checked by stoppedRecorder.
     */
    private void sendVoice(String localUrl, long length) {
        ChatMessage chatMessage = MessageFactory.getInstance()
                .createVoiceMessage(localUrl, length);

        chatMessage.setSessionId(mChatSession.getSessionId());

        handleNFChatMessage(chatMessage);

        if (MainApp.xmppManager != null) {
            addMessage(chatMessage);
            MainApp.xmppManager.uploadVoiceAndSend(chatMessage);
        } else {
            // 更新UI
            chatMessage.setProgress(ChatMessage.progress_waitingForResend);
            addMessage(chatMessage);
        }

        chatMessage.save();
    }
	    
	    /**
	     * Selected images are sent before the trimmed text, so one tap can send both.
	     * sendCheckImages copies the paths into an array before its background task starts, which
	     * allows the list to be cleared right away.
	     */
	    private void send() {
	        String text = mEditText.getText().toString().trim();
            if (imageAdapter != null && mCheckedImageList.size()>0){
                sendCheckImages();
                mCheckedImageList.clear();
                gridView.setVisibility(View.GONE);
            }
	        if (text.length() > 0) {
	            sendText(text);
	            mEditText.setText("");
	            mEditText.requestFocus();
	        }
	    }

    /**
     * Builds a recorder only when none exists, so repeated calls during one drag start a single
     * recording. stopRecording and cancelRecording drop it, so the next drag gets a new one.
     */
    private void recorder(){
        if(voiceManager ==null) {
            voiceManager = new VoiceManager();
            voiceManager.setiRecoderListener(iRecoderListener);
            voiceManager.recorder(getActivity());
        }
    }

    /**
     * Adds y to the record control's bottom margin to keep it above an open panel. The offsets add
     * up: opening the face panel adds chat_face_height, closing it takes off the panel's measured
     * height, and 0 only scrolls.
     */
    private void updateDragViewLayout(int y){
        RelativeLayout.LayoutParams params =     (RelativeLayout.LayoutParams)recordDrag.getLayoutParams();
        params.setMargins(params.leftMargin,
                params.topMargin,
                params.rightMargin,
                params.bottomMargin + y);
        //根据上面设置好的LayoutParams重新布局
        recordDrag.setLayoutParams(params);
        scrollToBottom();
    }
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.send) {
			send();
		} else if(view.getId() == R.id.imageBtn){
			   // The image button mirrors the face button. The grid takes over the face panel's
			   // space with offset 0, or appears after 100 ms with chat_image_height added. The
			   // adapter is built on the first open and refreshed on later opens.
			   if (gridView.getVisibility() == View.GONE) {
                   //异步地获取显示
                   dismissInput();
                   if(faceView.getVisibility() ==View.VISIBLE){
                       updateDragViewLayout(0);
                       faceView.setVisibility(View.GONE);
                       gridView.setVisibility(View.VISIBLE);
                   }else {
                       new Handler().postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               updateDragViewLayout(getResources().getDimensionPixelSize(R.dimen.chat_image_height));
                               gridView.setVisibility(View.VISIBLE);
                           }
                       },100);
                   }
                       if (imageAdapter == null)
                           initImageAdapter();
                       else
                           imageAdapter.notifyDataSetChanged();
               }else{
                   updateDragViewLayout(-gridView.getHeight());
                   gridView.setVisibility(View.GONE);
               }
		}else if(view.getId() == R.id.recoder){
            getView().findViewById(R.id.recoderLayout).setVisibility(View.VISIBLE);
        }else if(view.getId() == R.id.sendImage){
            // After sending, the grid's height is taken back off the drag view's margin, matching
            // the offset added when the grid opened, unless the grid was already closed.
            boolean gridShown = gridView.getVisibility() == View.VISIBLE;
            send();
            mEditText.setVisibility(View.VISIBLE);
            if (gridShown)
                updateDragViewLayout(-gridView.getHeight());
            sendImageButton.setVisibility(View.GONE);
        }else if(view.getId() == R.id.chat_message){
            if(gridView.getVisibility() == View.VISIBLE) {
                updateDragViewLayout(-gridView.getHeight());
                gridView.setVisibility(View.GONE);
            }
            if(faceView.getVisibility() ==View.VISIBLE){
                updateDragViewLayout(-faceView.getHeight());
                faceView.setVisibility(View.GONE);
            }
        }
	}

    /**
     * Compresses and sends each checked image on a background task; each image is sent as soon as
     * its compressed file is written.
     */
    public void sendCheckImages(){
        CompressImageTask task = new CompressImageTask();
        String[] imageList = mCheckedImageList.toArray(new String[mCheckedImageList.size()]);
        task.execute(imageList);
    }
	 // 返回键监听事件
    public boolean dispatchKeyBack() {
        if(gridView.getVisibility() == View.VISIBLE) {
            updateDragViewLayout(-gridView.getHeight());
            gridView.setVisibility(View.GONE);
            return true;
        }
        if(faceView.getVisibility() ==View.VISIBLE){
            updateDragViewLayout(-faceView.getHeight());
            faceView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only the camera path. The media URI inserted before launch is queried for its
        // file path column, that path is selected, and the image is put at position 1, just after
        // the camera tile. The nine-image limit was checked before the camera started.
        if (resultCode == Activity.RESULT_OK) {
            if (mCameraImageUri != null) {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getActivity().managedQuery(mCameraImageUri, proj, null, null, null);

                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String capturedImageFilePath = cursor.getString(columnIndex);

                ImageInfo imageInfo = new ImageInfo();
                imageInfo.path = capturedImageFilePath;
                mCheckedImageList.add(imageInfo.path);
                imageAdapter.addData(1, imageInfo);
                updateSendButton();
            }
        }
    }

    public void showImage(String url) {

        StringBuilder sb = new StringBuilder();
        for (ChatMessage msg : messageList) {
            if(msg.getType() == ChatMessage.type_image){
                if(msg.getMessage() != null){
                    if (msg.getMessage().startsWith("http"))
                        sb.append(msg.getMessage()).append(",");
                }else if(msg.getLocalUrl() != null){
                    sb.append("file://" + msg.getLocalUrl()).append(",");
                }
            }
        }

        if (sb.length() > 1) {

            String[] urls = sb.substring(0, sb.length()- 1).split(",");

            Intent intent = new Intent(getActivity(), ImageShowActivity.class);
            intent.putExtra(ImageShowActivity.KEY_DEFAULT_IMAGE_URL, url);
            intent.putExtra(ImageShowActivity.KEY_IMAGE_LIST, urls);
            getActivity().startActivity(intent);
        }

    }

    private void initImageAdapter(){
        // Four columns share the window width minus four margins. Example: a 1080-pixel window
        // with a 10-pixel margin gives (1080 - 40) / 4 = 260 pixels per tile.
        int gridWidth = SdkUtil.getWindowWidth(getActivity()) - getResources().getDimensionPixelSize(R.dimen.body_margin_5) * 4;
        int imageWidth = gridWidth / 4;
        imageAdapter = new ImageGridViewAdapter(getActivity(), imageWidth);
        imageAdapter.setIImageGridViewAdapter(new ImageGridViewAdapter.IImageGridViewAdapter() {
            // Tapping a tile toggles its path in the checked list and its tick. Adding stops at
            // the limit, and the send button then shows the new count.
            @Override
            public void onItemClick(View view, ImageInfo imageInfo) {
                ImageGridViewAdapter.ViewHolder holder = (ImageGridViewAdapter.ViewHolder) view.getTag();

                if (mCheckedImageList.contains(imageInfo.path)) {
                    mCheckedImageList.remove(imageInfo.path);
                    holder.checkedIcon.setVisibility(View.GONE);
                } else {
                    if(!canAddImage()){
                        return;
                    }
                    mCheckedImageList.add(imageInfo.path);
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                }
                updateSendButton();
            }

            @Override
            public boolean isSelect(ImageInfo imageInfo) {
                return mCheckedImageList.contains(imageInfo.path);
            }
        });
        gridView.setAdapter(imageAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 拍照,第一个是拍照
                if (position == 0) {
                    if(!canAddImage()){
                        return;
                    }
                    // A new MediaStore row is created to receive the photo, and its URI is kept so
                    // onActivityResult can find the file.
                    String fileName = "temp.jpg";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    mCameraImageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
                    startActivityForResult(intent, CAMERA_PHOTO);
                }
            }
        });
        imageAdapter.loadImages();
    }

    /**
     * 判断能否再添加一张图片
     */
    private boolean canAddImage() {
        // Nine selected images is the ceiling. At nine or more, a message is shown and false is
        // returned, so a tenth tap changes nothing.
        boolean canAdd = true;
        if (mCheckedImageList.size() >= 9) {
            DlgUtil.msg(getActivity(), getActivity().getString(R.string.post_image_count_limit));
            canAdd = false;
        }
        return canAdd;
    }

    /**
     * While any image is selected, the text box is replaced by a send-images button that shows the
     * count, for example 发送图片(3) for three images.
     */
    private void updateSendButton() {
        if (mCheckedImageList.size() > 0) {
            enableSend(true);
        } else {
            enableSend(false);
        }
    }

    private void enableSend(boolean enable) {
        if (enable) {
            sendImageButton.setVisibility(View.VISIBLE);
            sendImageButton.setText("发送图片(" + mCheckedImageList.size() + ")");
            mEditText.setVisibility(View.GONE);
        } else {
            sendImageButton.setVisibility(View.GONE);
            mEditText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean didReceiveChatMessage(ChatMessage msg) {

        if(msg.getSessionId().longValue() == mChatSession.getSessionId().longValue() &&
                (msg.getType() == ChatMessage.type_text || msg.getType() == ChatMessage.type_image || msg.getType() == ChatMessage.type_sticker || msg.getType() == ChatMessage.type_voice)){
            Message m = new Message();
            m.what = MESSAGE_RECEIVE_XMPP;
            m.obj = msg;
            mHandler.sendMessage(m);
            cleanNotRead();
        }

        return true;
    }

    @Override
    public void onFaceChoice(Face face) {
        sendExpression(face);
    }

    /**
     * DELETE_CODE acts as backspace. An emoji image span that ends exactly at the cursor is
     * removed as a whole; otherwise a single character before the cursor is deleted, and nothing
     * is deleted at position 0.
     */
    @Override
    public void onEmojiClick(String codePoint) {
        // 删除符是特殊显示
        if (EmojiPageAdapter.DELETE_CODE.equals(codePoint)) {
            int start = mEditText.getSelectionStart();
            // 找到已有的images
            SpannableStringBuilder ssb = new SpannableStringBuilder(mEditText
                    .getText());
            ImageSpan[] spans = ssb.getSpans(0, mEditText.getText().length(),
                    ImageSpan.class);
            boolean deleteSuccess = false;
            for (ImageSpan span : spans) {
                int spanStart = ssb.getSpanStart(span);
                int spanEnd = ssb.getSpanEnd(span);
                if (spanEnd == start) {
                    mEditText.getText().delete(spanStart, spanEnd);
                    deleteSuccess = true;
                    break;
                }
            }
            // 如果图片没找到
            if (!deleteSuccess && start > 0) {
                mEditText.getText().delete(start - 1, start);
            }

        } else {
            if (codePoint != null) {
                int start = mEditText.getSelectionStart();
                String text = EmojiFactory.codePointToString(codePoint);
                mEditText.getText().insert(start, text);
            }
        }
    }

    private boolean isCanceled = false;
    /**
     * Handles the drag-to-record gesture. ACTION_DOWN has no break and falls into the ACTION_MOVE
     * code, but less than 60 ms has passed since the press at that point, so the drag branch is
     * normally skipped.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        long start = 0, end = 0;
        boolean moving = false;
        boolean cancel = true;
        int mx;
        float x;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moving = false;
                    start = System.currentTimeMillis();
                    x = event.getX();
                    getView().findViewById(R.id.recoderLayout).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.line).setVisibility(View.VISIBLE);
                case MotionEvent.ACTION_MOVE:
                    end = System.currentTimeMillis();
                    // Moves are ignored for the first 60 ms after the press. After that, the drag
                    // view is laid out at mx, the finger's horizontal offset from the first touch
                    // point, and the button's left edge is compared with lineView's.
                    if ((end - start) > 60) {
                        mx = (int) (event.getRawX() - x);
                        recordDrag.layout(mx - 50, recordDrag.getTop(), mx + recordDrag.getWidth(), recordDrag.getTop() + recordDrag.getHeight());
                        moving = true;
                        int currentLeft = recordDrag.getLeft() + recordDrag.findViewById(R.id.recorderButton).getLeft();

                        // Recording starts only once the button's left edge has been dragged past
                        // lineView's left edge, and isRecording keeps it from starting twice during
                        // one drag.
                        if(!isRecording && currentLeft > lineView.getLeft()){
                            startRecording();
                        }
                        // Releasing left of the line cancels the recording; releasing at or past
                        // it sends the recording.
                        if (currentLeft < lineView.getLeft()) {
                            cancel = true;
                        } else {
                            cancel = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    end = System.currentTimeMillis();
                    getView().findViewById(R.id.recoderLayout).setVisibility(View.GONE);
                    ((ImageView)getView().findViewById(R.id.recorderButton)).setImageResource(R.drawable.chat_voice_btn);
                    // cancel starts out true and stays true when the finger never moves past the
                    // 60 ms threshold, so a plain tap ends in cancelRecording rather than
                    // stopRecording.
                    if(!cancel) {
                        stopRecording(end - start);
                    }else{
                        cancelRecording();
                    }
                    if (moving) {

                    }
                    break;
            }
            return true;
        }
    };

    private long length = 0l;
    /**
     * Callbacks from VoiceManager. recording(int) returns without changes when the view is gone.
     */
    private VoiceManager.IRecoderListener iRecoderListener = new VoiceManager.IRecoderListener() {
        @Override
        public void startRecorder(MediaRecorder mr) {
            LogUtil.e(TAG,"startRecorder....");
        }

        @Override
        public void recording(int db) {
            LogUtil.e(TAG,"recording....");
            if(getView() != null) {
                if (isRecording) {
                    View ring2 = getView().findViewById(R.id.ring2);
                    View ring3 = getView().findViewById(R.id.ring3);
                    if (ring2.getVisibility() == View.INVISIBLE) {
                        ring2.setVisibility(View.VISIBLE);
                    } else if (ring3.getVisibility() == View.INVISIBLE) {
                        ring3.setVisibility(View.VISIBLE);
                    } else if (ring3.getVisibility() == View.VISIBLE) {
                        ring3.setVisibility(View.INVISIBLE);
                    } else if (ring2.getVisibility() == View.VISIBLE) {
                        ring2.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (getView() != null) {
                        getView().findViewById(R.id.ring1).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.ring2).setVisibility(View.INVISIBLE);
                        getView().findViewById(R.id.ring3).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        @Override
        public void stoppedRecorder(MediaRecorder mr,File out) {
            LogUtil.e(TAG,"stoppedRecorder-->"+out.getAbsolutePath());
            // Sets a 500 ms floor on the press length. A 400 ms press shows the too-short toast
            // and deletes the file; an 800 ms press sends it.
            if(length > 500) {
                sendVoice(out.getAbsolutePath(), length);
            }else{
                Toast.makeText(getActivity(), "录音时间太短", Toast.LENGTH_SHORT).show();
                out.delete();
            }
        }

        // Resets the same UI state and flags as cancelRecording when the recorder itself reports a
        // cancel.
        @Override
        public void cancelRecorder() {
            getView().findViewById(R.id.recoder_cancel).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.ring1).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.ring2).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.ring3).setVisibility(View.INVISIBLE);
            ((ImageView)getView().findViewById(R.id.recorderButton)).setImageResource(R.drawable.chat_voice_btn);
            voiceManager = null;
            isRecording = false;
            isCanceled = true;
        }
    };

    /**
     * Switches the overlay to its recording look, hides the line and sets isRecording, so the
     * touch handler does not start recording again during the same drag.
     */
    private void startRecording(){
        LogUtil.e(TAG,"startRecording");
        if(!isRecording) {
            recorder();
            getView().findViewById(R.id.recoder_cancel).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ring1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.greenLayout).setBackgroundColor(getActivity().getResources().getColor(R.color.green));
            getView().findViewById(R.id.line).setVisibility(View.GONE);
            ((ImageView)getView().findViewById(R.id.recorderButton)).setImageResource(R.drawable.chat_voice_record);
            isRecording = true;
            isCanceled = false;
        }
    }

    /**
     * The press duration is stored in length before voiceManager.sendRecorder(), because
     * stoppedRecorder reads length to decide whether the clip is long enough to send.
     */
    private void stopRecording(long duration){
        length = duration;
        getView().findViewById(R.id.recoder_cancel).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring3).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.greenLayout).setBackgroundColor(getActivity().getResources().getColor(R.color.voice));
        ((ImageView)getView().findViewById(R.id.recorderButton)).setImageResource(R.drawable.chat_voice_btn);
        if(voiceManager != null) {
            voiceManager.sendRecorder();
        }
        voiceManager = null;
        isRecording = false;
    }

    /**
     * Asks the recorder to cancel before resetting the UI; the recorder's cancelRecorder callback
     * may then apply the same resets again.
     */
    private void cancelRecording(){
        if(voiceManager != null) {
            voiceManager.cancelRecorder();
        }
        getView().findViewById(R.id.recoder_cancel).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring1).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring2).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.ring3).setVisibility(View.INVISIBLE);
        ImageView recorderButton = (ImageView)getView().findViewById(R.id.recorderButton);
        getView().findViewById(R.id.greenLayout).setBackgroundColor(getActivity().getResources().getColor(R.color.voice));
        recorderButton.setImageResource(R.drawable.chat_voice_btn);
        voiceManager = null;
        isRecording = false;
        isCanceled = true;
    }

    /**
     * Runs for the near-field session only. It replaces the profile button with a settings button,
     * shows the nearby-users strip and adds the location-upload and settings-change filters to
     * mMessageReceiver. onResume calls updateNfUsers, which needs the progress bar and adapter set
     * here; onViewCreated runs before onResume, so they exist by then.
     */
    private void checkIfShouldSetupNF(){
        if(mChatSession.getSessionId() == ChatSession.nearFieldChatId){
        	setTopRightButtonNF();
        	
        	//设置横向滚动的用户列表。
        	getView().findViewById(R.id.nfUsersLayout).setVisibility(View.VISIBLE);
        	HorizontalListView nfUsersListView = (HorizontalListView)getView().findViewById(R.id.nfUserListView);
        	mNfUsersProgress = (ProgressBar)getView().findViewById(R.id.nfUserProgress);
        	mNfUsersAdapter = new NearFieldUserAdapter(getActivity(), mNfRange);
        	nfUsersListView.setAdapter(mNfUsersAdapter);
        	
        	if (MainActivity.mBroadcaster != null) {
    	        MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(LService.LOCATION_UPLOAD_SUCCESS_ACTION));
    	        MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(NearFieldSettingActivity.NFSETTING_CHANGE_ACTION));
    	    }
        }
    }
    
    private void setTopRightButtonNF() {
		HeaderImageButton userInfo = (HeaderImageButton)getView().findViewById(R.id.userInfo);
		userInfo.setVisibility(View.GONE);
		
		Button setting = (Button)getView().findViewById(R.id.setting);
		setting.setVisibility(View.VISIBLE);
		setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().startActivity(new Intent(getActivity(), NearFieldSettingActivity.class));
            }
        });
	}
    
    /**
     * Both start and stop go through the shared broadcaster, so nothing is sent when it is null.
     */
    private void startPreciseLocationUpdate(){
    	if(MainActivity.mBroadcaster != null){
    		Intent intent = new Intent(MainActivity.START_PRECISE_LOCATION_UPDATE_ACTION);
        	MainActivity.mBroadcaster.sendBroadcast(intent);
    	}
    }
    
    private void stopPreciseLocationUpdate(){
    	if(MainActivity.mBroadcaster != null){
    		Intent intent = new Intent(MainActivity.STOP_PRECISE_LOCATION_UPDATE_ACTION);
    		MainActivity.mBroadcaster.sendBroadcast(intent);
    	}
    }
    
    /**
     * Connection changes and near-field settings changes refresh the title, including its suffix
     * and anonymity icon. A successful location upload fetches the nearby users again.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	LogUtil.d(TAG, intent.getAction());
        	if(intent.getAction().equals(XmppManager.XMPP_CONNECTION_STATE_CHANGE_ACTION)){
        		updateTitleView();
        	}else if(intent.getAction().equals(NearFieldSettingActivity.NFSETTING_CHANGE_ACTION)){
        		updateTitleView();
        	}else if(intent.getAction().equals(LService.LOCATION_UPLOAD_SUCCESS_ACTION)){
        		updateNfUsers();
        	}
        }
    };
    
    /**
     * Anonymous users are only counted: gender 1 counts as a boy and any other value as a girl.
     * The rest are listed. Example: five users, two of them anonymous with genders 1 and 2, give
     * one boy, one girl and three listed users.
     */
    private void updateNfUsers() {
		mNfUsersProgress.setVisibility(View.VISIBLE);
		final NearFieldUsersApi api = new NearFieldUsersApi();
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
            @Override
            public void onOk(JSONObject response) {
                super.onOk(response);

                mNfUsersProgress.setVisibility(View.GONE);

                List<UserBean> users = jsonToBeanList(response, new TypeToken<List<UserBean>>() {}.getType());
                List<UserBean> usersToShow = new ArrayList<UserBean>();

                int numberOfAnonymousBoy = 0;
                int numberOfAnonymousGirl = 0;
				for(UserBean user : users){
                    if(user.getIs_anonymous() == 1){
                        if(user.getGender() == 1){
                            numberOfAnonymousBoy = numberOfAnonymousBoy + 1;
                        }else{
                            numberOfAnonymousGirl = numberOfAnonymousGirl + 1;
                        }
                    }else{
                        usersToShow.add(user);
                    }
                }
				
				mNfUserList = users;
				// Holds the uids of all users, anonymous ones included, joined with underscores;
				// for example 7, 9 and 12 give "7_9_12".
				String nfUidsString ="";
				
				if(mNfUserList!=null){
					StringBuffer sb = new StringBuffer();
					for(int i = 0;i< mNfUserList.size();i++){
						if(i != 0) {
							sb.append("_");
						}
						sb.append(mNfUserList.get(i).getUid());
					}
					nfUidsString = sb.toString();
				}

				mNfUsersAdapter.setData( usersToShow, numberOfAnonymousBoy, numberOfAnonymousGirl, nfUidsString);

				// The range is read before persistence, so a missing range field throws and skips
				// persistence as well. Either failure is only logged.
				try {
					mNfRange = response.getInt("range");
					
			        api.persistence(response.get("data").toString());
			        
				} catch (Exception e) {
					LogUtil.e(TAG, "服务进程通知数据刷新时发生错误", e);
				}
			}
		});
	}

    /**
     * Processes each path off the main thread. publishProgress hands each output path to
     * onProgressUpdate, which runs on the main thread.
     */
    class CompressImageTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            for (String path : params) {
                LogUtil.e("MessageFactory", "start " + System.currentTimeMillis());
                // Decoded with down-sampling to upload_image_size and saved in mixin/image on
                // external storage under a random UUID name, so the output files do not collide
                // with each other.
                Bitmap smallerBitMap = ImageUtil.decodeSampledBitmapFromFile(path,
                        MainApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.upload_image_size));
                File dir = new File(android.os.Environment.getExternalStorageDirectory(), "mixin/image");
                dir.mkdirs();
                String outputPath = dir.getAbsoluteFile() +
                        File.separator +
                        UUID.randomUUID().toString();
                ImageUtil.saveBitmapToFile(smallerBitMap, outputPath);
                LogUtil.e("MessageFactory", "end " + System.currentTimeMillis());
                publishProgress(outputPath);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each publishProgress call carries one path, so only the first value is read.
            String imagePath = values[0];
            sendImage(imagePath);
        }
    }
}
