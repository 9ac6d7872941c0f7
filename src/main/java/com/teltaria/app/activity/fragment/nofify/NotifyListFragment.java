/*
 * Lists the timeline notifications, marks them read on display and asks the server to delete their
 * records. Each record is flagged locally once the request succeeds, so later visits skip it.
 * Tapping a row opens its post in NotifyActivity's detail view, and the delete button removes
 * every local timeline notification.
 */
package com.teltaria.app.activity.fragment.nofify;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.NotifyActivity;
import com.teltaria.app.adapter.NotifyAdapter;
import com.teltaria.app.api.DeleteMessageApi;
import com.teltaria.app.helper.NotificationHelper;
import com.teltaria.app.model.dao.NotifyModel;
import com.teltaria.app.util.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.Transaction;

public class NotifyListFragment extends MixinFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView listView;
	private NotifyAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.notify_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		view.findViewById(R.id.delete).setOnClickListener(this);
		adapter = new NotifyAdapter(getActivity());
		listView.setAdapter(adapter);
		List<NotifyModel> data = NotificationHelper
				.getNotifications(
						NotificationHelper.NotificationPageType.NotificationPageType_TIMELINE
								.getValue(), false);
		adapter.setData(data);

		for (NotifyModel model : data) {
			// Each record is saved as read right after the list is handed to the adapter.
			model.setHasRead(1);
			model.save();
		}
		deleteDataOnServer();
	}
	
	private void deleteDataOnServer(){
		List<NotifyModel> data = NotificationHelper
				.getNotifications(
						NotificationHelper.NotificationPageType.NotificationPageType_TIMELINE
								.getValue(), false);
		final List<NotifyModel> dataToDelete = new ArrayList<NotifyModel>();
		for (int i = 0; i < data.size(); i++) {
			NotifyModel model = data.get(i);
			// Only records whose server copy has not yet been deleted are sent.
			if (model.getHasDeleteServerRecord() == 0) {
				dataToDelete.add(model);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < dataToDelete.size(); i++) {
			NotifyModel model = dataToDelete.get(i);
			sb.append(model.getId()).append(",");
		}
		// Ids are joined with a trailing comma that is then cut off, so ids 5 and 9 become "5,9".
		// Any appended id makes the length at least 2, so an empty selection sends nothing.
		if (sb.length() > 1) {
			DeleteMessageApi deleteMsgApi = new DeleteMessageApi();
			deleteMsgApi.setId(sb.substring(0, sb.length() - 1));
			HttpClient.request(deleteMsgApi,
					new HttpClient.HttpResponseHandler(null) {

						@Override
						public void onOk(JSONObject jsonObject) {
							// All flags are saved in one transaction. finish runs even if a save
							// throws, and the saves count only after setSuccessful is called.
							Transaction t = new Transaction();
							try {
								for (int i = 0; i < dataToDelete.size(); i++) {
									NotifyModel model = dataToDelete.get(i);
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
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		NotifyModel model = (NotifyModel) adapter.getItem(position);
		// Notifications without a post id do nothing on tap. The cast requires the host activity
		// to be NotifyActivity.
		if (model != null && model.getPostId() != null) {
			((NotifyActivity) getActivity()).showNotifyDetail(model.getPostId());
		}
	}

	@Override
	public void onClick(View view) {
		List<NotifyModel> data = NotificationHelper
				.getNotifications(
						NotificationHelper.NotificationPageType.NotificationPageType_TIMELINE
								.getValue(), false);
		// Deletes the local records only; the server is not contacted here. The adapter is emptied
		// inside the same try block.
		Transaction t = new Transaction();
		try { 
			for (int i = 0; i < data.size(); i++) {
				NotifyModel model = data.get(i);
				model.delete(t);
			}
			data.clear();
			adapter.setData(data);
			t.setSuccessful(true);
		} finally {
			t.finish();
		}
	}
}
