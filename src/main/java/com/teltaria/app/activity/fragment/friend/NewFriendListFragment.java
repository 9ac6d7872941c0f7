/*
 * Lists the notices returned by getNotifications(false), marks them read as soon as the view
 * opens, and asks the server to delete any not yet deleted there. After a successful server reply,
 * those notices are flagged so later openings do not send them again. The empty button deletes the
 * same set of notices locally in one transaction and clears the list.
 */
package com.teltaria.app.activity.fragment.friend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.friend.adapter.UserListAdapter;
import com.teltaria.app.api.DeleteMessageApi;
import com.teltaria.app.model.dao.NoticeFriendEntity;
import com.teltaria.app.util.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class NewFriendListFragment extends FriendFragment implements View.OnClickListener {
    private UserListAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friend_new_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.emptyBtn).setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new UserListAdapter(getActivity());
        listView.setAdapter(adapter);
        // The same list is shown and then walked to mark each entry read.
        List<NoticeFriendEntity> data = NoticeFriendEntity.getNotifications(false);
        adapter.setData(data);

        for (NoticeFriendEntity model : data) {
            model.setHasRead(1);
            // Each notice is saved on its own, outside any transaction.
            model.save();
        }

        deleteDataOnServer();
    }

    // Asks the server to delete notifications not yet removed there, then flags them locally.
    private void deleteDataOnServer() {
        // Queried again after the read flags were saved, so it reflects the store as it is now.
        List<NoticeFriendEntity> data = NoticeFriendEntity.getNotifications(false);
        final List<NoticeFriendEntity> dataToDelete = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            NoticeFriendEntity model = data.get(i);
            // Zero means the server copy still exists; the flag becomes 1 only in onOk.
            if (model.getHasDeleteServerRecord() == 0) {
                dataToDelete.add(model);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dataToDelete.size(); i++) {
            NoticeFriendEntity model = dataToDelete.get(i);
            sb.append(model.getId()).append(",");
        }
        // An empty builder means nothing to send; any id plus its comma is at least two
        // characters. For ids 7 and 9 the text "7,9," is trimmed to "7,9".
        if (sb.length() > 1) {
            DeleteMessageApi deleteMsgApi = new DeleteMessageApi();
            deleteMsgApi.setId(sb.substring(0, sb.length() - 1));
            HttpClient.request(deleteMsgApi, new HttpClient.HttpResponseHandler(null) {
                @Override
                public void onOk(JSONObject o) {
                    // All flags are saved in one transaction; finish always runs, while
                    // setSuccessful is reached only if every save returns.
                    Transaction t = new Transaction();
                    try {
                        for (int i = 0; i < dataToDelete.size(); i++) {
                            NoticeFriendEntity model = dataToDelete.get(i);
                            model.setHasDeleteServerRecord(1);
                            model.save(t);
                        }
                        t.setSuccessful(true);
                    } finally {
                        t.finish();
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        // Read from the store, not from the adapter, so entries loaded elsewhere since opening are
        // deleted too.
        List<NoticeFriendEntity> data = NoticeFriendEntity.getNotifications(false);
        Transaction t = new Transaction();
        try {
            for (int i = 0; i < data.size(); i++) {
                NoticeFriendEntity model = data.get(i);
                model.delete(t);
            }
            data.clear();
            // Passing the emptied list clears the screen before the transaction is marked
            // successful.
            adapter.setData(data);
            t.setSuccessful(true);
        } finally {
            t.finish();
        }
    }
}
