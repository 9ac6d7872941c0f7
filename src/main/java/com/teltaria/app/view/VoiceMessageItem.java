/*
 * Builds a chat row for a voice message. It shows the length in seconds with padding that grows
 * with duration, and shows an unplayed mark until the row is tapped. A tap saves the played flag
 * and plays the local file, a cached copy, or a freshly downloaded file; this item is the listener
 * for both the VoiceManager and the FileDownload. VoiceManager's start and stop callbacks flip
 * isPlaying, which drives a looping runnable that cycles three play frames and restores the
 * resting icon once playback ends.
 */
package com.teltaria.app.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.util.FileDownload;
import com.teltaria.app.util.FileUtil;
import com.teltaria.app.util.IDownLoadListener;
import com.teltaria.app.util.VoiceManager;

import java.io.File;

public class VoiceMessageItem extends AbstChatItem implements VoiceManager
        .IPlayListener, IDownLoadListener {

    /**
     * This indexes targetImage and cycles through 0, 1 and 2.
     */
    int frameIndex = 0;
    /**
     * The played flag is saved asynchronously before playback starts, so the mark stays hidden
     * even if playback fails.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            findViewById(R.id.voiceMark).setVisibility(View.GONE);
            // mark as played
            mMessage.setPlayed(1);
            mMessage.saveAsync();
            // With no local path there is only the remote value, and playRemoteVoice handles
            // caching or downloading it.
            if (mMessage.getLocalUrl() == null) {
                playRemoteVoice(mMessage);
            } else {
                File file = new File(mMessage.getLocalUrl());
                mVoiceManager.playVoice(file);
            }
        }
    };
    private int[] fromPlay = new int[]{R.drawable.play_from_1, R
            .drawable.play_from_2, R.drawable.play_from_3};
    private int[] toPlay = new int[]{R.drawable.play_to_1, R.drawable
            .play_to_2, R.drawable.play_to_3};
    private ImageView playImage;
    private boolean isPlaying = false;
    /**
     * Each run shows the current frame, moves the index from 0 to 1 to 2 and back to 0, and posts
     * itself again after 400 ms while isPlaying is true. The first run after playback stops shows
     * defaultImage and does not post again. A null handler, once the view is detached, also ends
     * the loop.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            playImage.setImageResource(targetImage[frameIndex]);
            if (frameIndex < 2) {
                frameIndex++;
            } else {
                frameIndex = 0;
            }
            if (isPlaying) {
                if (getHandler() != null) {
                    getHandler().postDelayed(updateUI, 400);
                }
            } else {
                playImage.setImageResource(defaultImage);
            }
        }
    };
    /**
     * Both are set in the constructor according to direction: outgoing rows use the play_to frames
     * and incoming rows use the play_from frames.
     */
    private int[] targetImage;
    private int defaultImage;
    private VoiceManager mVoiceManager;

    public VoiceMessageItem(Context context, ChatMessage message, boolean
            needTime) {
        super(context);
        mNeedTime = needTime;
        mMessage = message;
        mContext = context;
        if (message.getUid() == UserHelper.getCurrentUid()) {
            LayoutInflater.from(context).inflate(R.layout.message_voice_to,
                    this);
            targetImage = toPlay;
            defaultImage = R.drawable.chat_voice_play;
        } else {
            LayoutInflater.from(context).inflate(R.layout.message_voice_from,
                    this);
            targetImage = fromPlay;
            defaultImage = R.drawable.chat_voice_play_from;
        }
        // The listener is registered before any click can start playback, so the start and stop
        // callbacks reach this row.
        mVoiceManager = new VoiceManager();
        mVoiceManager.setiPlayListener(this);
        setLayout();
        setOnClickListener(onClickListener);
    }

    private void setLayout() {
        setCommonLayout();
        if (mMessage.getPlayed() == 0) {
            findViewById(R.id.voiceMark).setVisibility(VISIBLE);
        } else {                                                //played
            findViewById(R.id.voiceMark).setVisibility(View.GONE);
        }
        TextView secondsTextView = (TextView) findViewById(R.id.timesecend);
        StringBuilder sb = new StringBuilder();
        // Whole seconds come from integer division. The first five seconds add two spaces each and
        // later seconds add one each: 7500 ms is 7 seconds, giving 5 × 2 + 2 × 1 = 12 spaces.
        for (int i = 0; i < mMessage.getVoiceLength() / 1000; i++) {
            if (i < 5) {
                sb.append("  ");
            } else {
                sb.append(" ");
            }
        }
        // Outgoing rows put the seconds before the padding, as in 7" followed by spaces; incoming
        // rows put the padding first.
        if (mMessage.getUid() == UserHelper.getCurrentUid()) {
            secondsTextView.setText(mMessage.getVoiceLength() / 1000 + "\"" +
                    sb.toString());
        } else {
            secondsTextView.setText(sb.toString() + mMessage.getVoiceLength
                    () / 1000 + "\"");
        }
        playImage = (ImageView) findViewById(R.id.play);
    }

    /**
     * A non-null cached AMR file is played at once. Otherwise a file is created for the remote
     * value and FileDownload fetches into it, reporting to this item, and downLoadEnd starts
     * playback.
     */
    private void playRemoteVoice(ChatMessage message) {
        File file = FileUtil.getAMR(mContext, message.getMessage());
        if (file != null) {
            mVoiceManager.playVoice(file);
            isPlaying = true;
        } else {
            file = FileUtil.createAMR(mContext, message.getMessage());
            FileDownload fileDownload = new FileDownload(this, file);
            fileDownload.execute(message.getMessage());
        }
    }

    /**
     * Setting the flag before posting lets the first updateUI run keep the loop going.
     */
    @Override
    public void startPlay(MediaPlayer mediaPlayer) {
        isPlaying = true;
        getHandler().post(updateUI);
    }

    /**
     * Only the flag is cleared here. The running loop sees this on its next tick and restores the
     * resting icon.
     */
    @Override
    public void stopPlay(MediaPlayer mediaPlayer) {
        isPlaying = false;
    }

    /**
     * Download progress is ignored; only completion, in downLoadEnd, has an effect.
     */
    @Override
    public void startDownload(int length) {

    }

    @Override
    public void downloading(int len) {

    }

    /**
     * Playback starts as soon as the file has been downloaded.
     */
    @Override
    public void downLoadEnd(File file) {
        mVoiceManager.playVoice(file);
        isPlaying = true;
    }
}
