package com.teltaria.app.activity.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.UserListAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.EncounterBlackListApi;
import com.teltaria.app.model.dao.EncounterBlackListEntity;
import com.teltaria.app.updater.DataUpdateController;

/**
 * Paged list of encounter blacklist entries; a pull-down refresh starts over at page 1 and each
 * load-more asks for the next page.
 */
public class EncounterBlackListFragment extends MixinFragment implements DataUpdateController.DataUpdateControllerHelper {

    public EncounterBlackListFragment() {

    }


    private DataUpdateController mController;

    private int mPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.encounter_blacklist_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view made again drops the controller of the old one.
        destroyController();
        setupController();
        // Refresh is delayed 100 ms after the view is created, after setupController has run; if
        // the fragment is destroyed within that time, mController is null and nothing is asked.
        getView().postDelayed(new Runnable() {
            public void run() {
                if (mController != null) {
                    mController.startRefresh();
                }
            }
        }, 100);


    }


    @Override
    public void onDestroy() {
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
        EncounterBlackListEntity.queryBuilder();
        mController = new DataUpdateController<EncounterBlackListEntity>(getActivity(), listView, adapter, this);
    }


    @Override
    public AbstractApi getRefreshRequestApi() {
        // A refresh resets the page counter, so a load-more after a refresh asks for page 2.
        mPage = 1;
        EncounterBlackListApi api = new EncounterBlackListApi();
        api.setPage(mPage);
        return api;
    }

    @Override
    public AbstractApi getLoadMoreRequestApi() {
        // The page after the rows shown, so a page whose load-more failed is asked for again.
        EncounterBlackListApi api = new EncounterBlackListApi();
        mPage = mController.getDataCount() / api.getCount() + 1;
        api.setPage(mPage);
        return api;
    }


}
