/*
 * Shows a discover menu list whose rows open the near-field chat, the encounter list or the mine
 * screen, and redraws that list when chat messages or meet notifications arrive. Once its view
 * exists, the fragment adds itself to MainApp's shared receiver list, and onDestroy removes it.
 * Callbacks do not touch the adapter directly: they post an empty message to a Handler, which
 * redraws on the thread that constructed the fragment. Each time the fragment becomes visible it
 * requests near-field users and broadcasts their count and range through MainActivity's
 * broadcaster, using the action and extra keys defined by DiscoverAdapter.
 */
package com.teltaria.app.activity.fragment.discover;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.teltaria.app.MainApp;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.EncounterListActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.discover.adapter.DiscoverAdapter;
import com.teltaria.app.activity.fragment.nofify.INotifycationCome;
import com.teltaria.app.api.NearFieldUsersApi;
import com.teltaria.app.bean.UserBean;
import com.teltaria.app.model.dao.ChatMessage;
import com.teltaria.app.model.dao.ChatSession;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.xmpp.IChatMessageReceiver;

import java.util.List;

import org.json.JSONObject;

public class DiscoverFragment extends MixinFragment implements
		AdapterView.OnItemClickListener, IChatMessageReceiver, INotifycationCome {
	/**
	 * Assigned in onViewCreated. onResume, onDestroyView and the handler all dereference it, so
	 * they rely on the view having been created first.
	 */
	DiscoverAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_discover, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);

		DiscoverAdapter adapter = new DiscoverAdapter(getActivity());
		listView.setAdapter(adapter);

		mAdapter = adapter;
		// Paired with the removal in onDestroy, so this fragment receives chat callbacks until the
		// fragment itself is destroyed.
		MainApp.ChatMessageReceiverList.add(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows on return, because messages or meet events handled while paused may have
		// changed what the adapter shows.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The adapter is released together with the view; onViewCreated builds a new one if the
		// view is recreated.
		mAdapter.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		MainApp.ChatMessageReceiverList.remove(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Intent intent;

		// Positions follow DiscoverAdapter's row order: 0 is the near-field chat, 1 the encounter
		// list and 2 the mine screen. Any other position does nothing.
		switch (position) {
		case 0:
			((MainActivity) getActivity()).showChat(ChatSession.nearFieldChatId);
			break;

		case 1:
			intent = new Intent(getActivity(), EncounterListActivity.class);
			startActivity(intent);
			break;

		case 2:
			intent = new Intent(getActivity(), MineActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * The message content is ignored, so every posted message just redraws the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void receiveComment() {

	}

	@Override
	public void receiveMeet() {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void receiveFriend() {

	}

	@Override
	public boolean didReceiveChatMessage(ChatMessage msg) {
		handler.sendEmptyMessage(1);
		// Always answers false after scheduling a redraw.
		return false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can run before the view exists; this is acceptable because
		// updateNfUsers only uses the network and the broadcaster, not the views.
		if (isVisibleToUser) {
			// fragment可见时加载附近用户数据
			this.updateNfUsers();
		}
	}
	
	
	private void updateNfUsers() {
		NearFieldUsersApi api = new NearFieldUsersApi();
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(JSONObject response) {
				super.onOk(response);
				// The response is converted into UserBean entries, and only their number is used,
				// as the broadcast count.
				List<UserBean> list = jsonToBeanList(response, new TypeToken<List<UserBean>>() {}.getType());
				int count = list.size();
				// Stays 0 when the response has no integer "range" field, because the lookup
				// exception is swallowed.
				int range = 0;
				try {
					range = response.getInt("range");
				} catch (Exception e) {
				
				}
				// Without a broadcaster the result is dropped silently, and nothing else is
				// updated.
				if (MainActivity.mBroadcaster != null) {
					Intent intent = new Intent(DiscoverAdapter.NFUSER_UPDATED_ACTION);
					intent.putExtra(DiscoverAdapter.NFUSER_UPDATED_ACTION_COUNT, count);
					intent.putExtra(DiscoverAdapter.NFUSER_UPDATED_ACTION_RANGE, range);
					MainActivity.mBroadcaster.sendBroadcast(intent);
				}
			}
		});
	}
}
