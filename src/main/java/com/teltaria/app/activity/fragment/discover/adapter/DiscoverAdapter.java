/*
 * Backs a three-row list with fixed titles, and each row gets an icon chosen by its position. Only
 * row 0 shows live data: an unread badge from the near-field ChatSession and, when known, a line
 * about nearby users. The range and user count come from a local broadcast that mReceiver handles,
 * storing the values and redrawing the list.
 */
package com.teltaria.app.activity.fragment.discover.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.view.RecyclingImageView;

import java.util.ArrayList;
import java.util.List;

public class DiscoverAdapter extends BaseAdapter {
    private List<String> titleList=new ArrayList<String>();
    private Context mContext;
    /**
     * Action the receiver filters on; its extras, keyed by the two constants below, carry the
     * range and user count.
     */
    public static final String NFUSER_UPDATED_ACTION = "NFUser_UPDATED_ACTION";
    public static final String NFUSER_UPDATED_ACTION_RANGE = "NFUSER_UPDATED_ACTION_RANGE";
    public static final String NFUSER_UPDATED_ACTION_COUNT = "NFUSER_UPDATED_ACTION_COUNT";


    /**
     * These defaults match the fallbacks in onReceive, so row 0's subtitle stays empty until a
     * broadcast brings a positive count.
     */
    private int mNfRange = 200;
    private int mNfUserCount = 0;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(NFUSER_UPDATED_ACTION)) {
                // A missing extra falls back to 200 for the range and 0 for the count.
                mNfRange = intent.getIntExtra(NFUSER_UPDATED_ACTION_RANGE, 200);
                mNfUserCount = intent.getIntExtra(NFUSER_UPDATED_ACTION_COUNT, 0);
                // Redraws the rows so getView reads the new range and count.
                notifyDataSetChanged();
            }
        }
    };

    public DiscoverAdapter(Context context) {
        this.mContext = context;
        titleList.add("近场聊天");
        titleList.add("偶遇感应");
        titleList.add("缘分地雷");
        // If the broadcaster is null, the receiver is never registered and the defaults stay in
        // place. destroy unregisters it.
        if (MainActivity.mBroadcaster != null) {
            MainActivity.mBroadcaster.registerReceiver(mReceiver, new IntentFilter(NFUSER_UPDATED_ACTION));
        }
    }

    /** Unregisters the receiver the constructor registered. */
    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public int getCount() {
        // Always 3, the titles added in the constructor.
        return titleList.size();
    }

    @Override
    public String getItem(int position) {
        return titleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String item = getItem(position);
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(mContext).
                    inflate(R.layout.item_discover, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // A recycled view already carries its holder in the tag, so lookups run once per inflated
        // view.
        if (holder == null) {
            holder = new ViewHolder();
            holder.avatarView = (RecyclingImageView) view.findViewById(R.id.avatarImageView);
            holder.titleTextView = (TextView) view.findViewById(R.id.nameView);
            holder.contentTextView = (TextView) view.findViewById(R.id.content);
            holder.notReadText = (TextView) view.findViewById(R.id.notRead);
            view.setTag(holder);
        }

        holder.titleTextView.setText(item);
        // Cleared on every bind because views are recycled and row 0 sets the text only when the
        // count is positive.
        holder.contentTextView.setText("");
        switch (position){
            case 0:
                //近场聊天
                holder.avatarView.setImageResource(R.drawable.discover_nfchat);
                final ChatSession nfSession = ChatSession.getNearFieldSession();
                updateBadge(holder, nfSession.getNotReadCount());

                //附近的人数与范围
                if(mNfUserCount > 0){
                    // Example: range 200 and count 5 give "200米范围内有5人可以一起聊天".
                    holder.contentTextView.setText(mNfRange + "米范围内有" +mNfUserCount + "人可以一起聊天");
                }

                break;
            case 1:
                //偶遇感应
                holder.avatarView.setImageResource(R.drawable.discover_encounter);
                // Rows 1 and 2 pass 0, which hides their badge.
                updateBadge(holder,0);
                break;
            case 2:
                //缘分地雷
                holder.avatarView.setImageResource(R.drawable.discover_mine);
                updateBadge(holder,0);
                break;
        }
        return view;
    }

    private void updateBadge(final ViewHolder holder, int notReadCount) {
        // The text is set even for zero, and INVISIBLE keeps the badge's space in the layout,
        // unlike GONE.
        holder.notReadText.setText(""+notReadCount);
        holder.notReadText.setVisibility(notReadCount > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    static class ViewHolder{
        public RecyclingImageView avatarView;
        public TextView titleTextView;
        public TextView notReadText;
        public TextView contentTextView;
    }

}
