/*
 * Lists blacklisted users in a pull-to-refresh list driven by DataUpdateController, which calls
 * back here for its refresh and load-more requests. Up to 20 locally stored rows are shown at
 * once, and then a refresh from the server starts. When the fragment is destroyed, the XMPP
 * manager, if present, is asked to reload its blacklist entries.
 */
package com.teltaria.app.activity.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MainApp;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.UserListAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.UserGetBlackListApi;
import com.teltaria.app.model.dao.UserBlackListEntity;
import com.teltaria.app.updater.DataUpdateController;

import se.emilsjolander.sprinkles.QueryBuilder;

public class UserBlackListFragment extends MixinFragment implements DataUpdateController.DataUpdateControllerHelper {

    public UserBlackListFragment() {

    }


    private DataUpdateController mController;

    private int mPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_blacklist_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again drops the controller of the old one.
        destroyController();
        setupController();
        // Cached rows, capped at 20, fill the list before the server answers.
        QueryBuilder<UserBlackListEntity> queryBuilder = UserBlackListEntity.queryBuilder().limit(20);
        mController.setData(queryBuilder.list());
        mController.startRefresh();
    }


    @Override
    public void onDestroy() {
        // The XMPP manager reads the blacklist entries again as this screen goes away; this is
        // skipped when no manager exists.
        if(MainApp.xmppManager != null){
            MainApp.xmppManager.reloadUserBlackListEntities();
        }
        super.onDestroy();
        destroyController();
    }

    private void destroyController() {
        if (mController != null) {
            mController.destroy();
            mController = null;
        }
    }

    private void setupController() {
        final UserListAdapter adapter = new UserListAdapter(getActivity());
        PullToRefreshListView listView = (PullToRefreshListView) getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        mController = new DataUpdateController<UserBlackListEntity>(getActivity(), listView, adapter, this);
    }


    @Override
    public AbstractApi getRefreshRequestApi() {
        // A refresh always restarts at page 1.
        mPage = 1;
        UserGetBlackListApi api = new UserGetBlackListApi();
        api.setPage(mPage);
        return api;
    }

    @Override
    public AbstractApi getLoadMoreRequestApi() {
        // The page after the rows shown, so a page whose load-more failed is asked for again.
        UserGetBlackListApi api = new UserGetBlackListApi();
        // Uses integer division: if getCount returned 20, both 40 rows and 45 rows give page 3.
        mPage = mController.getDataCount() / api.getCount() + 1;
        api.setPage(mPage);
        return api;
    }


}
