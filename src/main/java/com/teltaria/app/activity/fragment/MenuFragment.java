/*
 * Builds the side menu: a header with four navigation entries, the user's nickname with a stealth
 * marker and unread badges, placed above a list of chat sessions. The header is the list's first
 * row, so list position p maps to sessionList index p - 1. The fragment refreshes from onResume,
 * from incoming chat messages that reach it through MainApp's receiver list and then mHandler, and
 * from XMPP connection-state broadcasts that only rewrite the chat header label. onViewCreated
 * must run before updateView, because it finds the header views and creates the adapter that
 * updateView uses.
 */
package com.teltaria.app.activity.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.app.MainApp;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.adapter.SessionAdapter;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.xmpp.IChatMessageReceiver;
import com.teltaria.app.xmpp.XmppManager;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,IChatMessageReceiver,AdapterView.OnItemLongClickListener{

    private View homeItem, meItem, encounterItem, friendItem;
    private TextView nickNameText;
    protected LayoutInflater mInflater;
    /**
     * Passed to the adapter in initAdapter and updateSessionListView; each refresh clears and
     * refills this same list object instead of replacing it.
     */
    private  List<ChatSession> sessionList=new ArrayList<ChatSession>();;
    private ListView listView;
    private SessionAdapter menuAdapter;
    private TextView homeNotReadTextView;
    private TextView meetNotReadTextView;
    private TextView friendNotReadTextView;
    public TextView menuTitle;
    private ImageView visibleToggleImageView;

    /**
     * Created without a Looper, so updateView runs on the thread that constructed the fragment
     * rather than on the thread that delivers the chat message.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            updateView();
        }
    };

    /**
     * Listens for XMPP connection-state changes and refreshes only the chat header label, not the
     * session list or the badges.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessageHeaderView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.menu_view,container,false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The contains check stops a recreated view from registering the fragment twice; onDestroy
        // removes it.
        if (!MainApp.ChatMessageReceiverList.contains(this))
            MainApp.ChatMessageReceiverList.add(this);
        listView=(ListView) view.findViewById(R.id.list);
        // Must run before updateNotReadCount, which writes to the badge views that initView finds.
        initHeadView();
        updateNotReadCount();
        // Registered only when the activity's broadcaster exists; onDestroy makes the same check
        // before unregistering.
        if (MainActivity.mBroadcaster != null) {
            MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(XmppManager.XMPP_CONNECTION_STATE_CHANGE_ACTION));
        }
    }

    @Override
    public void onDestroy() {
        if (MainActivity.mBroadcaster != null) {
            MainActivity.mBroadcaster.unregisterReceiver(mMessageReceiver);//解除广播接收器
        }
        MainApp.ChatMessageReceiverList.remove(this);
        super.onDestroy();
    }

    /**
     * The header is inflated without a parent and added before initAdapter sets the adapter, so it
     * takes list position 0.
     */
    private void initHeadView() {
        View v= LayoutInflater.from(getActivity()) .inflate(R.layout.menu_head,null);
        listView.addHeaderView(v);
        initView(v);
        initAdapter();
    }

    private void initView(View menuHeadView) {
      // With no current user, none of the header fields are assigned and no click listeners are
      // attached.
      if(UserHelper.getCurrentUserInfo()!=null){
          boolean stealthMode = Settings.getBoolean("stealth_mode",false);
          homeItem = menuHeadView.findViewById(R.id.indexLayout);
          encounterItem = menuHeadView.findViewById(R.id.meetLayout);
          friendItem = menuHeadView.findViewById(R.id.friendLayout);
          meItem = menuHeadView.findViewById(R.id.myLayout);
          nickNameText = (TextView)menuHeadView.findViewById(R.id.nikeName);
          visibleToggleImageView = (ImageView)menuHeadView.findViewById(R.id.visibleToggleImageView);
          visibleToggleImageView.setOnClickListener(this);
          onStealthModeChange(stealthMode);

          homeNotReadTextView=(TextView)menuHeadView.findViewById(R.id.homeNotRead);
          meetNotReadTextView=(TextView)menuHeadView.findViewById(R.id.meetNotRead);
          friendNotReadTextView=(TextView)menuHeadView.findViewById(R.id.friendNotRead);
          homeItem.setOnClickListener(this);
          encounterItem.setOnClickListener(this);
          friendItem.setOnClickListener(this);
          meItem.setOnClickListener(this);
          menuHeadView.findViewById(R.id.message_t).setOnClickListener(this);
      }

    }

    private void updateMessageHeaderView(){
        if(getView()!=null&&MainApp.xmppManager!=null){
            TextView messageHeaderTextView = ((TextView)getView().findViewById(R.id.message_t));
            String connectionStateString = "";
            // Connecting and Authenticating both show "(connecting)" and DisConnected shows "(not
            // connected)"; any other state, such as a live connection, leaves the suffix empty, so
            // the label is the title followed by a space.
            switch (MainApp.xmppManager.getConnectionState()){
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
            messageHeaderTextView.setText("聊天对话 "+connectionStateString);
        }
    }

    /**
     * Sets the nickname text, its color, its left drawable and the toggle icon together. In
     * stealth mode the stealth string is appended in parentheses and the text turns a fixed grey.
     */
    private void onStealthModeChange(boolean stealthMode) {
        String nickname = UserHelper.getCurrentUserInfo().getRemarkOrDisplayName();
        if(stealthMode){
            nickNameText.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(),nickname+"("+getString(R.string.stealth)+")"));
            nickNameText.setTextColor(Color.parseColor("#595555"));
            nickNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left_menu_id_invisiable_selector,0,0,0);
            visibleToggleImageView.setImageResource(R.drawable.left_menu_id_invisible_icon);
        }else{
            nickNameText.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(), nickname));
            nickNameText.setTextColor(getResources().getColor(R.color.white));
            nickNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left_menu_id_visiable_selector,0,0,0);
            visibleToggleImageView.setImageResource(R.drawable.left_menu_id_visible_icon);
        }
    }

    /**
     * Loads the sessions without the near-field session; the first updateSessionListView call,
     * from onResume, refills the list with the near-field session in front.
     */
    public void initAdapter(){
        if(getActivity()!=null){
            sessionList.clear();
            List<ChatSession> list = ChatSession.getAll();
            sessionList.addAll(list);
            menuAdapter = new SessionAdapter(sessionList,getActivity());
            listView.setAdapter(menuAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
    }

    /**
     * The near-field session goes to index 0, so it appears at list position 1 just below the
     * header. This needs menuAdapter to have been created by initAdapter.
     */
    public void updateSessionListView(){
        sessionList.clear();
        ChatSession nfSession = ChatSession.getNearFieldSession();
        sessionList.add(nfSession);
        List<ChatSession> list = ChatSession.getAll();
        sessionList.addAll(list);
        menuAdapter.setList(sessionList);
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Only the nickname text follows the stealth flag here; the color and icons set by
     * onStealthModeChange stay as they were.
     */
    public void updateView(){
        boolean stealthMode = Settings.getBoolean("stealth_mode",false);
        if(stealthMode){
            nickNameText.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(),UserHelper.getCurrentUserInfo().getRemarkOrDisplayName()+"("+getString(R.string.stealth)+")"));
        }else{
            nickNameText.setText(EmojiFactory.convertToEmojiText(mInflater.getContext(),UserHelper.getCurrentUserInfo().getRemarkOrDisplayName()));
        }
        updateNotReadCount();
        updateMessageHeaderView();
        updateSessionListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    @Override
    public void onClick(View v) {
        homeItem.setSelected(false);
        encounterItem.setSelected(false);
        friendItem.setSelected(false);
        meItem.setSelected(false);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // Position 0 is the header; position 3, for example, opens the session at sessionList
        // index 2.
        if(position>0){
            ChatSession chatSession = sessionList.get(position - 1);
            ((MainActivity) getActivity()).showChat(chatSession.getSessionId());
        }
    }

    public void updateNotReadCount(){
        // Each badge shows its count when positive and is hidden at zero; for example, 4 unread
        // notifications show "4" on the home entry.
        int notRead=NotifyModel.getNotifications(true).size();
        if(notRead>0){
            homeNotReadTextView.setText(String.valueOf(notRead));
            homeNotReadTextView.setVisibility(View.VISIBLE);
         }else{
            homeNotReadTextView.setVisibility(View.GONE);
        }
        notRead=EncounterEntity.getNotReadCount();
        if(notRead>0){
            meetNotReadTextView.setText(String.valueOf(notRead));
            meetNotReadTextView.setVisibility(View.VISIBLE);
        }else{
            meetNotReadTextView.setVisibility(View.GONE);
        }
        notRead=NoticeFriendEntity.getNotifications(true).size();
        if(notRead>0){
            friendNotReadTextView.setText(String.valueOf(notRead));
            friendNotReadTextView.setVisibility(View.VISIBLE);
        }else{
            friendNotReadTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 (the header) and position 1 (index 0, the near-field session after
        // updateSessionListView) cannot be deleted. Returning true only for deletable rows
        // consumes the long press there, so the normal item click does not also fire.
        if(position>1){
            final ChatSession session=sessionList.get(position-1);
            showDeleteDialog(session);
        }
        return position>1;
    }

    private void showDeleteDialog(final ChatSession session){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setMessage("确认删除吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the session asynchronously, removes it from sessionList, notifies the
                // adapter so the row disappears, and then deletes the session's stored messages by
                // its id.
                dialog.dismiss();
                    session.deleteAsync();
                    sessionList.remove(session);
                    menuAdapter.notifyDataSetChanged();
                ChatMessage.deleteAllBySessionId(session.getSessionId());
            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean didReceiveChatMessage(ChatMessage chatMessage) {
        // The message content is ignored: every incoming message triggers a full updateView
        // through the handler.
        mHandler.sendEmptyMessage(1);
        return false;
    }
}
