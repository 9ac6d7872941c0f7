/*
 * Shows the user's friends as an alphabetised, searchable list, with a header that counts unread
 * friend notices and opens the new-friend screen. After the view exists, setupController builds
 * the adapter, header and scroll bar; then a friend sync is started and a broadcast receiver
 * reloads the list when the sync reports an update, or refreshes the count when a friend broadcast
 * arrives. The list and count are also reloaded on resume and whenever the back stack empties,
 * which calls onResume directly. The static title and item click listener only take effect if set
 * before the view is created.
 */
package com.teltaria.app.activity.fragment.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.NewFriendActivity;
import com.teltaria.app.activity.fragment.friend.adapter.FriendListAdapter;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.updater.NotificationUpdater;
import com.teltaria.app.widget.AlphabetScrollBar;
import com.teltaria.app.widget.ClearEditText;
import com.teltaria.app.widget.VerticalScrollBar;
import com.teltaria.app.widget.pinnedheaderlistview.PinnedHeaderListView;

import java.util.List;

public class FriendListFragment extends FriendFragment {
    /**
     * Created in setupController and shared with subclasses; reloadFriend and the receiver use it,
     * so it must exist before either runs.
     */
    protected FriendListAdapter adapter;
    /**
     * Static, so all instances share it; it is read once in setupController, so it must be set
     * before the view is created.
     */
    public static FriendListAdapter.OnItemClickListener onItemClickListener;
    /**
     * Applied in onViewCreated only when non-empty, otherwise the layout's own title stays.
     */
    public static String title;
    /**
     * Assigned in getHeaderView; until then updateNewFriendCount does nothing.
     */
    private TextView mNewFriendCountTextView;
    /**
     * Kept so onDestroyView can remove the very listener that was added.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.friend_list_fragment, null);

        getFragmentManager().addOnBackStackChangedListener(mBackStackListener = newBackStackListener());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come before the receiver and the sync, because the adapter they reload is created
        // here.
        setupController();

        if (!TextUtils.isEmpty(title)) {
            ((TextView) view.findViewById(R.id.titleTextView)).setText(title);
        }
        // When the broadcaster is null no receiver is registered, and the list then refreshes only
        // on resume or a back-stack return.
        if (MainActivity.mBroadcaster != null) {
            MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(FriendSyncUpdater.FriendSyncUpdaterDidUpdate));
            MainActivity.mBroadcaster.registerReceiver(mMessageReceiver, new IntentFilter(MainActivity.RECEIVE_Friend));
        }
        // The receiver is registered first, so an update broadcast sent by this sync can be
        // handled.
        updateFriend();
        syncFriendNotification();
    }

    @Override
    public void onDestroyView() {
        // Takes back what onCreateView and onViewCreated added, so a view made again adds them
        // only once.
        getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume is also called from the back-stack listener, possibly with no view, so the
        // reload is skipped then.
        if (getView() != null) {
            updateNewFriendCount();
            reloadFriend();
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard before leaving; dismissInput reads getView, so the view must still
        // exist.
        this.dismissInput();
        super.onPause();
    }

    // Refreshes the list once the back stack has been popped back to this fragment.
    private FragmentManager.OnBackStackChangedListener newBackStackListener() {
        return new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                FragmentManager manager = getFragmentManager();

                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();

                    // A count of zero means every pushed entry has been popped; onResume is called
                    // by hand because the system does not resume this fragment here.
                    if (backStackEntryCount == 0) {
                        onResume();
                    }
                }
            }
        };
    }

    private void dismissInput() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search field lives in the list header, which is part of this fragment's view once
        // added.
        ClearEditText editText = ((ClearEditText) getView().findViewById(R.id.searchEditText));
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private void setupController() {
        AlphabetScrollBar scrollBar = (AlphabetScrollBar) getView().findViewById(R.id.scrollbar);
        adapter = new FriendListAdapter(getActivity());
        // The static listener is copied now; later changes to the static field do not reach this
        // adapter.
        adapter.setOnItemClickListener(FriendListFragment.onItemClickListener);

        View headerView = getHeaderView();
        ClearEditText editText = (ClearEditText) headerView.findViewById(R.id.searchEditText);
        bindSearchEditTextActionListener(editText, adapter);
        final PinnedHeaderListView listView = ((PinnedHeaderListView) getView().findViewById(R.id.listView));
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        scrollBar.setOnScrollIndexChangedListener(new VerticalScrollBar.OnScrollIndexChangedListener() {
            @Override
            public void onScrollIndexChanged(int index, String idx) {
                int position = adapter.getPositionFromLabelIndex(idx);
                // Adapter positions exclude headers, so with one header a label at position 5
                // selects row 6.
                listView.setSelection(position + listView.getHeaderViewsCount());
            }
        });

        adapter.setAlphabetScrollBar(scrollBar);
    }

    protected View getHeaderView() {
        View view = View.inflate(getActivity(), R.layout.friend_list_header, null);
        view.findViewById(R.id.newFriendLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewFriendActivity.class);
                startActivity(intent);
            }
        });

        mNewFriendCountTextView = (TextView)view.findViewById(R.id.newFriendCountTextView);
        // Fills the badge at once, without waiting for a resume or broadcast.
        updateNewFriendCount();

        return view;
    }

    protected void bindSearchEditTextActionListener(final ClearEditText editText, final FriendListAdapter adapter) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;

                // Returning true only for the search action consumes it; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = v.getText().toString().trim();
                    adapter.filter(keyword);
                    editText.setHint(keyword);

                    result = true;
                }

                return result;
            }
        });
        editText.setOnClearIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the full list and the search hint, whereas emptying the field by typing
                // shows the fast-find hint.
                adapter.resetData();
                editText.setHint(getString(R.string.search));
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; input of only spaces has length above zero, so it
                // filters with an empty keyword.
                if (s.length() > 0) {
                    String keyword = s.toString().trim();
                    adapter.filter(keyword);
                    editText.setHint(keyword);
                } else {
                    adapter.resetData();
                    editText.setHint(getString(R.string.fast_find));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void syncFriendNotification() {
        NotificationUpdater.syncFriendNotification();
    }

    public void updateNewFriendCount() {
        if (mNewFriendCountTextView != null) {
            // Counts the entries from getNotifications(true); for example 3 shows "3", and 0 hides
            // the badge.
            long count = NoticeFriendEntity.getNotifications(true).size();
            if (count > 0L) {
                mNewFriendCountTextView.setText(String.valueOf(count));
                mNewFriendCountTextView.setVisibility(View.VISIBLE);
            } else {
                mNewFriendCountTextView.setVisibility(View.GONE);
            }
        }
    }

    private void updateFriend() {
        FriendSyncUpdater updater = FriendSyncUpdater.getSingleton();
        updater.startSync();
    }

    private void didUpdateFriendData() {
        reloadFriend();
    }

    private void reloadFriend() {
        // Reloads the whole list from the local store and replaces the adapter data.
        List<UserEntity> list = UserEntity.getFriends();
        adapter.setData(list);
    }

    protected BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions arrive here; a sync update reloads the list, a
            // friend broadcast only updates the badge.
            if (intent.getAction().equals(FriendSyncUpdater.FriendSyncUpdaterDidUpdate)) {
                didUpdateFriendData();
            } else if (intent.getAction().equals(MainActivity.RECEIVE_Friend)) {
                updateNewFriendCount();
            }
        }
    };
}
