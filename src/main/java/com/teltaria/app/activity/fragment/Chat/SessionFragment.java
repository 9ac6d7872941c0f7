/*
 * Lists the stored chat sessions and keeps the list current: onResume and every incoming chat
 * message reload the whole list from ChatSession.getAll into the list the adapter shows. While its
 * view exists the fragment is registered in MainApp.ChatMessageReceiverList. didReceiveChatMessage
 * only posts to a Handler, and the reload then runs on the main thread. A tap asks MainActivity to
 * open that session's chat, and a long press asks for confirmation before it deletes the session
 * and its messages.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltaria.app.MainApp;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.adapter.SessionAdapter;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.xmpp.IChatMessageReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天 tab: the chat sessions, newest first. A tap opens the chat, a long press offers to delete
 * the session and its messages.
 */
public class SessionFragment extends MixinFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, IChatMessageReceiver {

    /**
     * Owned by the fragment and given to SessionAdapter; it is cleared and refilled in place, so
     * the adapter keeps reading the same list object.
     */
    private final List<ChatSession> sessionList = new ArrayList<ChatSession>();
    private SessionAdapter sessionAdapter;
    private View emptyView;

    /** Messages arrive on the receiving thread; the list is updated on the main thread. */
    private Handler mHandler = new Handler() {
        // Every message, whatever its what code, causes one full reload.
        @Override
        public void handleMessage(Message msg) {
            updateSessionListView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.session_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.sessionListView);
        emptyView = view.findViewById(R.id.sessionEmptyTextView);
        sessionAdapter = new SessionAdapter(sessionList, getActivity());
        listView.setAdapter(sessionAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Registered once the adapter and the empty view exist, so a message that arrives right
        // away can reload the list. onDestroyView removes the registration again.
        MainApp.ChatMessageReceiverList.add(this);
    }

    @Override
    public void onDestroyView() {
        MainApp.ChatMessageReceiverList.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSessionListView();
    }

    public void updateSessionListView() {
        // Until onViewCreated has run there is no adapter or empty view to update, so the call
        // does nothing.
        if (sessionAdapter == null) {
            return;
        }
        sessionList.clear();
        sessionList.addAll(ChatSession.getAll());
        sessionAdapter.notifyDataSetChanged();
        // The empty text is visible only when no session is stored.
        emptyView.setVisibility(sessionList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header rows are added to the ListView, so the position indexes sessionList directly.
        ChatSession chatSession = sessionList.get(position);
        ((MainActivity) getActivity()).showChat(chatSession.getSessionId());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showDeleteDialog(sessionList.get(position));
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    private void showDeleteDialog(final ChatSession session) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确认删除吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The row disappears at once without waiting for deleteAsync. The session's chat
                // messages are then deleted by its session id.
                session.deleteAsync();
                sessionList.remove(session);
                sessionAdapter.notifyDataSetChanged();
                ChatMessage.deleteAllBySessionId(session.getSessionId());
                emptyView.setVisibility(sessionList.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean didReceiveChatMessage(ChatMessage chatMessage) {
        // The message itself is not used, because the reload reads all sessions from storage
        // again.
        mHandler.sendEmptyMessage(1);
        return false;
    }
}
