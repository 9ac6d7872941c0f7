/*
 * Lists friend candidates found through the phone's contacts, and each row's button is wired to
 * FriendFragment's shared add, agree or invite handler. The view reuses the shared third-party
 * layout with its own title. Once the view exists, it sends one ContactFriendApi request. On a
 * status of 1, the server list, persisted and parsed by the api, is added to the adapter first,
 * and the device's contacts are appended when ContactsHelper reports its query complete.
 */
package com.teltaria.app.activity.fragment.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshPinnedHeaderListView;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.FriendIncludeContactListAdapter;
import com.teltaria.app.api.ContactFriendApi;
import com.teltaria.app.helper.ContactsHelper;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.view.HeaderBar;

import java.util.List;

import org.json.JSONObject;

public class FriendAddFromContactFragment extends FriendFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // Inflated against the container without attaching, so the container's layout params apply
        // and the fragment manager adds the view itself.
        View view = inflater.inflate(R.layout.friend_add_from_3rd_fragment, container, false);

        HeaderBar headerBar = (HeaderBar) view.findViewById(R.id.title);
        headerBar.mTitleTextView.setText(R.string.add_friend_from_contact);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle b) {

        final FriendIncludeContactListAdapter adapter = new FriendIncludeContactListAdapter(this.getActivity());

        adapter.setOnButtonClickListener(mOnButtonClickListener);

        // The list is found through getView, which is set by the time onViewCreated runs.
        PullToRefreshPinnedHeaderListView listView = (PullToRefreshPinnedHeaderListView)getView().findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Pull-to-refresh is switched off, so this single request is the only thing that fills the
        // list.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        final ContactFriendApi api = new ContactFriendApi();
        HttpClient.request(api, new HttpClient.HttpResponseHandler(this.getActivity()) {
            @Override
            public void onOk(JSONObject obj) {
                try {
                    // A status other than 1, or any exception while reading or persisting the
                    // data, goes to onError with the same message.
                    if(obj.getInt("status") == 1) {
                        List list = (List) api.persistence(obj.get("data").toString());

                        adapter.addData(list);

                        // The device contact query is started only after the server list has been
                        // added, so server entries are in the adapter before any local contacts.
                        ContactsHelper.fetchContactList(FriendAddFromContactFragment.this.getActivity(), new ContactsHelper.OnContactListQueryCompleteListener() {
                            @Override
                            public void onQueryComplete(List<ContactsHelper.ContactInfo> list) {
                                adapter.addData(list);
                            }
                        });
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
