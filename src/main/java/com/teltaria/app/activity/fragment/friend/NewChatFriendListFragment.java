/*
 * A friend list for picking someone to chat with: it uses its own layout, takes its item click
 * listener from an instance field instead of the shared static one, and hides the header's
 * new-friend section. Its onViewCreated replaces the parent's entirely, building the list and
 * registering for sync updates but setting no title, starting no sync and loading no rows. Rows
 * appear when the inherited onResume reloads them or when a sync update broadcast arrives.
 */
package com.teltaria.app.activity.fragment.friend;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.friend.adapter.FriendListAdapter;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.widget.AlphabetScrollBar;
import com.teltaria.app.widget.ClearEditText;
import com.teltaria.app.widget.VerticalScrollBar;
import com.teltaria.app.widget.pinnedheaderlistview.PinnedHeaderListView;

public class NewChatFriendListFragment extends FriendListFragment {
    /**
     * Hides the parent's static field of the same name; only this instance field reaches the
     * adapter here.
     */
    public FriendListAdapter.OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(FriendListAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates a different layout than the parent, which must still hold the scrollbar and
        // listView ids read in setupController.
        return inflater.inflate(R.layout.newchat_friend_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupController();
        // Only sync updates are registered, so friend broadcasts never reach this instance's
        // receiver.
        MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(FriendSyncUpdater.FriendSyncUpdaterDidUpdate));
    }

    private void setupController() {
        AlphabetScrollBar scrollBar = (AlphabetScrollBar) getView().findViewById(R.id.scrollbar);
        adapter = new FriendListAdapter(getActivity());
        // Read once here, so setOnItemClickListener must be called before the view is created.
        adapter.setOnItemClickListener(onItemClickListener);

        // The parent's header also wires the new-friend click and assigns the count view, which
        // stays inside the header even once hidden.
        View headerView = super.getHeaderView();
        ClearEditText editText = (ClearEditText) headerView.findViewById(R.id.searchEditText);
        bindSearchEditTextActionListener(editText, adapter);
        final PinnedHeaderListView listView = ((PinnedHeaderListView) getView().findViewById(R.id.listView));
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        scrollBar.setOnScrollIndexChangedListener(new VerticalScrollBar.OnScrollIndexChangedListener() {
            @Override
            public void onScrollIndexChanged(int index, String idx) {
                int position = adapter.getPositionFromLabelIndex(idx);
                listView.setSelection(position + listView.getHeaderViewsCount());
            }
        });
        adapter.setAlphabetScrollBar(scrollBar);

        // Hides the new-friend section, so its badge updates on resume are not seen.
        headerView.findViewById(R.id.newFriendContainer).setVisibility(View.GONE);
    }
}
