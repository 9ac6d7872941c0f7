/*
 * Searches users by a keyword passed in the arguments and lists the results page by page with
 * pull-to-refresh. A DataUpdateController drives the list and asks this fragment for the request
 * to send on a refresh or a load-more. The page field is the shared counter: a refresh resets it
 * to 1 and each load-more raises it by one. The first refresh starts 100 ms after setup.
 */
package com.teltaria.app.activity.fragment.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.UserListAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.UserSearchApi;
import com.teltaria.app.updater.DataUpdateController;

public class FriendSearchUserFragment extends FriendFragment implements DataUpdateController.DataUpdateControllerHelper {
    /**
     * Argument key under which callers pass the search keyword.
     */
    public static final String kFriendSearchUserFragmentKeyword = "kFriendSearchUserFragmentKeyword";

    private DataUpdateController mController;
    private UserListAdapter mAdapter;
    private String mKeyword;
    /**
     * Last page requested; a refresh followed by two load-mores leaves it at 3.
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the keyword is "", but a bundle lacking the key gives null.
        mKeyword = getArguments() != null ? getArguments().getString(kFriendSearchUserFragmentKeyword) : "";

        return inflater.inflate(R.layout.friend_search_user_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupController();
    }

    private void setupController() {
        mAdapter = new UserListAdapter(getActivity());
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.setAdapter(mAdapter);

        mController = new DataUpdateController(getActivity(), listView, mAdapter, this);
        // Posted to the view so the refresh runs on the UI thread after setup has returned.
        getView().postDelayed(new Runnable(){
            @Override
            public void run() {
                mController.startRefresh();
            }
        }, 100);
    }

    @Override
    public AbstractApi getRefreshRequestApi() {
        page = 1;
        UserSearchApi userApi = new UserSearchApi();
        userApi.setKeyword(mKeyword);
        userApi.setPage(page);
        return userApi;
    }

    @Override
    public AbstractApi getLoadMoreRequestApi() {
        // Raised before the request is built, so the first load-more after a refresh asks for page
        // 2.
        page++;
        UserSearchApi userApi = new UserSearchApi();
        userApi.setKeyword(mKeyword);
        userApi.setPage(page);
        return userApi;
    }
}
