package com.teltaria.app.activity.fragment.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedHeaderListView;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.FriendWeiboListApdater;
import com.teltaria.app.api.WeiboFriendApi;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.bean.WeiboUserBean;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.view.HeaderBar;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists the current user's weibo friends in two groups, and each row's button is wired to
 * FriendFragment's shared add, agree or invite handler. The view reuses the shared third-party
 * layout with the weibo title. Once the view exists, it sends one WeiboFriendApi request, and on a
 * status of 1 it parses the two arrays in the data object with Gson and adds both to the adapter.
 */
public class FriendAddFromWeiboFragment extends FriendFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        View view = inflater.inflate(R.layout.friend_add_from_3rd_fragment, container, false);

        HeaderBar headerBar = (HeaderBar) view.findViewById(R.id.title);
        headerBar.mTitleTextView.setText(R.string.add_friend_from_weibo);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle b) {

        final FriendWeiboListApdater adapter = new FriendWeiboListApdater(this.getActivity());

        adapter.setOnButtonClickListener(mOnButtonClickListener);

        PullToRefreshPinnedHeaderListView listView = (PullToRefreshPinnedHeaderListView)getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Pull-to-refresh is switched off, so the list is filled only by this one request.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        final WeiboFriendApi api = new WeiboFriendApi();
        HttpClient.request(api, new HttpClient.HttpResponseHandler(this.getActivity()) {
            @Override
            public void onOk(JSONObject obj) {
                try {
                    // A status other than 1, or any exception while reading the data, is routed to
                    // onError with the same message.
                    if(obj.getInt("status") == 1) {

                        // data is an object, not an array: registered holds users already on the
                        // service, parsed as UserBean, and unregister holds the others, parsed as
                        // WeiboUserBean.
                        JSONObject data = (JSONObject)obj.get("data");

                        Gson gson = new Gson();

                        List<UserBean> registerList = gson.fromJson(data.get("registered").toString(), new TypeToken<List<UserBean>>() {}.getType());
                        List<WeiboUserBean> unregisterList = gson.fromJson(data.get("unregister").toString(), new TypeToken<List<WeiboUserBean>>() {}.getType());


                        // Registered users are added before unregistered ones, so they come first
                        // in the adapter; a missing key in either array throws before anything is
                        // added.
                        adapter.addData(registerList);
                        adapter.addData(unregisterList);

                    } else {
                        onError(null, "服务进程通知数据刷新时发生错误");
                    }
                } catch (Exception e) {
                    onError(null, "服务进程通知数据刷新时发生错误");
                }
            }

            @Override
            public void onError(Throwable error, String content) {
                super.onError(error, content);
            }
        });

    }


}
