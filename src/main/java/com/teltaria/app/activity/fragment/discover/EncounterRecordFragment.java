/*
 * Shows encounter records with one user: a header with avatar, name, intimacy star and encounter
 * count sits above a pull-to-refresh list driven by a DataUpdateController. The user id comes from
 * the fragment arguments under kEncounterRecordFragmentId, with 1 used when there are no
 * arguments. The UserEntity is loaded in onCreate, before any view reads it. Cached
 * EncounterEntity rows for that uid fill the list at once, then a refresh fetches from
 * EncounterListV2Api filtered by the same user id, and load more pages back by encounter time.
 */
package com.teltaria.app.activity.fragment.discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.activity.fragment.discover.adapter.EncounterRecordAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.EncounterListV2Api;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.util.EmojiFactory;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.RecyclingImageView;

import se.emilsjolander.sprinkles.QueryBuilder;

public class EncounterRecordFragment extends MixinFragment implements DataUpdateController.DataUpdateControllerHelper {
	public static final String kEncounterRecordFragmentId = "kEncounterRecordFragmentId";
	
	private long id = 0;
	private UserEntity userEntity;
	
	private DataUpdateController mController;
	private PullToRefreshListView pullToRefreshListView;
	
	private RecyclingImageView avatarIv;
	private View headerView;
	private View avatarIntimateStar;
	private TextView displayNameTv;
	private TextView encounterCountTv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If arguments exist but lack the key, getLong yields 0 rather than the fallback of 1.
		long id = getArguments() != null? getArguments().getLong(kEncounterRecordFragmentId) : 1;
		// onCreateView, onViewCreated and both request builders dereference this entity.
		userEntity = UserEntity.getUser(id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.encounter_record_fragment, container, false);
		
		// The header is built here but attached in setupController, which runs from onViewCreated
		// before the adapter is set.
		headerView = getHeaderView();
		avatarIv = (RecyclingImageView) headerView.findViewById(R.id.avatarIv);
		avatarIntimateStar = headerView.findViewById(R.id.avatarIntimateStar);
		displayNameTv = (TextView) headerView.findViewById(R.id.displayNameTv);
		encounterCountTv = (TextView) headerView.findViewById(R.id.encounterCountTv);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.encounterDetailLv);
		
		ImageLoaderProxy.displayImage(userEntity.getAvatar(), avatarIv);
		displayNameTv.setText(EmojiFactory.convertToEmojiText(inflater.getContext(), userEntity.getRemarkOrDisplayName()));
		avatarIntimateStar.setVisibility(userEntity.getIs_intimate() == 1? View.VISIBLE : View.INVISIBLE);
		// The count is placed inside a fixed phrase; for example, a count of 3 gives "我们相遇了3次".
		encounterCountTv.setText("我们相遇了" + userEntity.getEncounter_with_user_count() + "次");

		return view;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setupController();
		QueryBuilder<EncounterEntity> queryBuilder = EncounterEntity.queryBuilder();
		// The numeric id is concatenated into the clause; for example, id 42 gives "uid = 42".
		queryBuilder.where("uid = " + userEntity.getId());
		mController.setData(queryBuilder.list());
		mController.startRefresh();
	}
	
	
	private View getHeaderView() {
		return LayoutInflater.from(getActivity()).inflate(R.layout.encounter_record_header, null, false);	
	}
	
	
	public void setupController() {
		// Must run before setAdapter below, because older ListView releases reject headers added
		// after the adapter.
		pullToRefreshListView.getRefreshableView().addHeaderView(headerView);
		EncounterRecordAdapter adapter = new EncounterRecordAdapter(getActivity());
		pullToRefreshListView.setAdapter(adapter);
		mController = new DataUpdateController<EncounterEntity>(getActivity(), pullToRefreshListView, adapter, this);
	}


	@Override
	public AbstractApi getRefreshRequestApi() {
		EncounterListV2Api api = new EncounterListV2Api();
		api.setFuid(userEntity.getId());
		return api;
	}


	@Override
	public AbstractApi getLoadMoreRequestApi() {
		// Returns null when nothing is loaded, whereas EncounterListFragment returns an uncursored
		// request in that case.
		EncounterEntity lastEntity = (EncounterEntity) mController.getLastData();
		if (lastEntity != null) {
			EncounterListV2Api api = new EncounterListV2Api();
			api.setFuid(userEntity.getId());
			api.setMax(lastEntity.getEncounter_time());
			return api;
		} else {
			return null;
		}
	}
}
