/*
 * Shows a paged, pull-to-refresh list of a user's friends, or of mutual friends, for the uid
 * passed through startActivity. onCreate loads the stored UserEntity, sets the title, builds a
 * DataUpdateController over the list and adapter, and starts a refresh. The controller calls back
 * into getRefreshRequestApi and getLoadMoreRequestApi to build each FriendListApi request. These
 * two share mPage: refresh resets it to 1 and load-more advances it. Mutual-friend mode asks for
 * type 2, and plain mode for type 1.
 */
package com.teltaria.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.UserListAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.FriendListApi;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateController;

public class UserFriendListActivity extends MixinActivity implements DataUpdateController.DataUpdateControllerHelper {

    private UserListAdapter mAdapter;
    private DataUpdateController mController;
    private UserEntity mUser;
    /**
     * Page of the last request built. Only the two request builders change it.
     */
    private int mPage;
    private boolean mIsSameFriend;
    public static String KEY_UID = "KEY_UID";
    public static String KEY_IsSameFriend = "KEY_IsSameFriend";

    public static void startActivity(Context from, long uid, boolean isSameFriend) {
        Intent intent = new Intent(from, UserFriendListActivity.class);
        intent.putExtra(KEY_UID, uid);
        intent.putExtra(KEY_IsSameFriend, isSameFriend);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_friend_list_fragment);
        Intent intent = getIntent();
        // A missing uid extra reads as 0.
        long uid = intent.getLongExtra(KEY_UID, 0);
        mUser = UserEntity.getUser(uid);
        mIsSameFriend = intent.getBooleanExtra(KEY_IsSameFriend, false);

        // The plain-mode title joins the user's remark or display name with a formatted string
        // that embeds the display name.
        if (!mIsSameFriend) {
            ((TextView) findViewById(R.id.titleTextView)).setText(mUser.getRemarkOrDisplayName() + getString(R.string.x_friend, mUser.getDisplayName()));
        } else {
            ((TextView) findViewById(R.id.titleTextView)).setText(R.string.mutual_friend);
        }

        setupController();
        mController.startRefresh();
    }


    private void setupController() {
        mAdapter = new UserListAdapter(this);
        PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.listView);
        list.setAdapter(mAdapter);

        // This activity is passed as the helper, so the controller calls back into the two request
        // builders below.
        mController = new DataUpdateController<>(this, list, mAdapter, this);
    }

    @Override
    public AbstractApi getRefreshRequestApi() {
        mPage = 1;
        FriendListApi api = new FriendListApi();
        api.setUid(mUser.getId());
        api.setPage(mPage);
        if (mIsSameFriend) {
            api.setType(2);
        } else {
            api.setType(1);
        }
        return api;
    }

    @Override
    public AbstractApi getLoadMoreRequestApi() {
        FriendListApi api = new FriendListApi();
        api.setUid(mUser.getId());
        // The increment comes before use: after a refresh sets page 1, the next load-more asks for
        // page 2, then 3, and so on.
        api.setPage(++mPage);
        if (mIsSameFriend) {
            api.setType(2);
        } else {
            api.setType(1);
        }
        return api;
    }

}
