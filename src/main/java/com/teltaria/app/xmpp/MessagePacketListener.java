package com.teltaria.app.xmpp;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.teltaria.app.MainApp;
import com.teltaria.app.helper.NotificationHelper;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.EncounterListApi;
import com.teltaria.app.bean.MessageBean;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.updater.NotificationUpdater;
import com.teltaria.app.util.HttpClient;

import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收包：连接上的每个包都会到这里（过滤器为 null）。IQ、出席和 type="error" 的包忽略。
 * 其余 &lt;message&gt;（任意 type）的 body 是一个 MessageBean JSON，按其 "type" 处理：
 * <ul>
 * <li>1 文字 / 2 图片(content=url) / 6 表情 / 7 语音(content=url, length=毫秒)，用户发来：
 * {"uid":发送者uid,"type":1,"content":"...","create_time":毫秒,"display_name":"...","avatar":"...","length":毫秒}
 * → ChatMessage + ChatSession(sessionId = uid)，MainApp.didReceiveMessage，并回 ReceiptIQ</li>
 * <li>MessageType.NFMESSAGE 近场聊天（服务器转发，发给范围内的用户）：同上，另有
 * "st":真实类型(1/2/6/7),"sex":0|1,"lat":纬度,"lng":经度,"in":是否匿名0|1,"in_n":"匿名昵称"
 * → sessionId = ChatSession.nearFieldChatId</li>
 * <li>服务器通知（由服务器的账号发出，只读 "type"，其余字段可有可无）：
 * {"type":3} 动态通知、{"type":8} 提到我 → 同步 /notification/timeline（RECEIVE_COMMENT）；
 * {"type":4} 好友通知 → 同步 /notification/friend（RECEIVE_Friend）和好友列表；
 * {"type":5} 新的相遇 → 拉取 /encounter/list 第一页后发 RECEIVE_MEET</li>
 * </ul>
 * 黑名单用户发来的聊天消息丢弃。
 */
public class MessagePacketListener implements PacketListener {
    private static final String LOGTAG = "MessagePacketListener";

    private XmppManager xmppManager;
    private Gson gson = new Gson();
    // 通知类的同步在主线程发起，与界面里发起时一样
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public MessagePacketListener(XService xService, XmppManager xmppManager) {
        this.xmppManager = xmppManager;
    }

    @Override
    public void processPacket(Packet packet) {
        // There is no filter, so IQ and presence packets arrive here too and are dropped.
        if (!(packet instanceof Message)) {
            return;
        }
        Message message = (Message) packet;
        // Error replies and messages without a body are neither stored nor acknowledged.
        if (message.getType() == Message.Type.error || message.getBody() == null) {
            return;
        }
        MessageBean bean;
        // A body that is not JSON or does not fit MessageBean is logged and not acknowledged.
        try {
            bean = gson.fromJson(message.getBody(), MessageBean.class);
        } catch (JsonSyntaxException e) {
            Log.e(LOGTAG, "body is not a MessageBean: " + message.getBody());
            return;
        }
        // Gson returns null for an empty body.
        if (bean == null) {
            return;
        }
        // The receipt goes out as soon as the body parses, before any handling, so blacklisted
        // senders and notification types are acknowledged too.
        xmppManager.sendReceipt(message);

        int type = bean.getType();
        if (type == Integer.parseInt(MessageBean.MessageType.NFMESSAGE.toString())) {
            receiveChatMessage(bean, ChatSession.nearFieldChatId);
        } else if (type == ChatMessage.type_timelineNotification || type == ChatMessage.type_mentionNotification) {
            // Notification syncs are posted from the packet thread to the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationUpdater.syncTimelineNotification();
                }
            });
        } else if (type == ChatMessage.type_friendNotification) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationUpdater.syncFriendNotification();
                    FriendSyncUpdater.getSingleton().startSync();
                }
            });
        } else if (type == ChatMessage.type_encounterNotification) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    syncEncounters();
                }
            });
        } else {
            // Any other type, unknown ones included, is stored as a user chat message in the
            // sender's session.
            receiveChatMessage(bean, bean.getUid());
        }
    }

    private void receiveChatMessage(MessageBean bean, long sessionId) {
        long uid = bean.getUid();
        // Messages from blacklisted senders are neither stored nor notified, though their receipt
        // has already been sent.
        for (UserBlackListEntity blackListEntity : xmppManager.blackListEntities) {
            if (blackListEntity.getUid() == uid) {
                return;
            }
        }

        // Each received message gets a new random local id.
        ChatMessage chatMessage = new ChatMessage(UUID.randomUUID().toString());
        chatMessage.setSessionId(sessionId);
        chatMessage.setUid(uid);
        chatMessage.setMessage(bean.getContent());
        chatMessage.setTime(bean.getCreate_time());
        chatMessage.setVoiceLength(bean.getLength());
        chatMessage.setPlayed(0);
        chatMessage.setProgress(ChatMessage.progress_complete);
        if (sessionId == ChatSession.nearFieldChatId) {
            // Near-field messages carry their real type in st, plus the sender's sex, position and
            // anonymity.
            chatMessage.setType(bean.getSt());
            chatMessage.setSex(bean.getSex());
            chatMessage.setLat(bean.getLat());
            chatMessage.setLng(bean.getLng());
            chatMessage.setIs_anonymous(bean.getIn());
            chatMessage.setAnonymous_name(bean.getIn_n());
        } else {
            chatMessage.setType(bean.getType());
            // 陌生人：用消息里的昵称和头像存一个用户，会话标题和列表才有名字
            if (UserEntity.getUser(uid) == null) {
                UserEntity user = new UserEntity();
                user.setId(uid);
                user.setDisplayName(bean.getDisplay_name());
                user.setAvatar(bean.getAvatar());
                user.save();
            }
        }
        // The message and its session are stored before MainApp.didReceiveMessage is called.
        chatMessage.save();
        ChatSession.saveSessionFromMessageBean(bean, sessionId);

        MainApp.didReceiveMessage(chatMessage);
        if (sessionId != ChatSession.nearFieldChatId) {
            // 系统通知：点开经 MainActivity（MESSAGENOTIFYCATION）进入这个聊天
            NotificationHelper.showMessageNotification(MainApp.getAppContext(), chatMessage);
        }
    }

    private void syncEncounters() {
        final EncounterListApi api = new EncounterListApi();
        HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
            @Override
            public void onOk(JSONObject response) {
                try {
                    // If data is missing, the error is logged and RECEIVE_MEET is still broadcast.
                    api.persistence(response.get("data").toString());
                } catch (JSONException e) {
                    Log.e(LOGTAG, "encounter list: " + e.getMessage());
                }
                // No broadcast while MainActivity's broadcaster is null.
                if (MainActivity.mBroadcaster != null) {
                    MainActivity.mBroadcaster.sendBroadcast(new Intent(MainActivity.RECEIVE_MEET));
                }
            }
        });
    }
}
