/*
 * Shows the user's encounter history in a pull-to-refresh list whose header is a static map of
 * nearby users. A DataUpdateController drives list refresh and paging, calling back into
 * getRefreshRequestApi and getLoadMoreRequestApi, and each finished refresh also re-queries map
 * users. Map users first come from cached MapUserEntity rows. A successful MapUserApi response
 * then replaces both the cache and mapUsers, and reloadMapMarkers redraws every marker and the
 * counts line. The fragment is also the map's location source: the map calls activate to start
 * fixes, the first fix triggers a map refresh, and onPause calls deactivate, while each lifecycle
 * override forwards to the MapView.
 */
package com.teltaria.app.activity.fragment.discover;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinFragment;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.fragment.discover.adapter.EncounterListAdapter;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.EncounterListApi;
import com.teltaria.app.api.MapUserApi;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.model.dao.EncounterUserEntity;
import com.teltaria.app.model.dao.MapUserEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.util.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.sprinkles.QueryBuilder;

public class EncounterListFragment extends MixinFragment implements LocationSource, AMapLocationListener, DataUpdateController.DataUpdateControllerHelper {
	private PullToRefreshListView pullToRefreshListView;
	private Button mineButton;
	
	private DataUpdateController mController;
	private EncounterListAdapter mAdapter;
	private MapView mapView;
	private TextView peopleTextView;
	
	/**
	 * Holds MapUserEntity objects. refreshMap clears and refills this list in place, and
	 * reloadMapMarkers casts each element back to MapUserEntity.
	 */
	private List mapUsers;
	
	private AMap aMap;
	
	private LocationSource.OnLocationChangedListener mListener;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Null until LocationHelper or a location fix supplies a position; camera moves, the
	 * own-position marker and map requests are all skipped while it is null.
	 */
	private LatLng currentLatLng;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.encounter_list_fragment, container, false);	
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.encounter_list_header, null);	
		mapView = (MapView) headerView.findViewById(R.id.mapView);
		// The MapView needs onCreate with the saved state before use; the other lifecycle
		// overrides forward the remaining callbacks to it.
		mapView.onCreate(savedInstanceState);
		peopleTextView = (TextView) headerView.findViewById(R.id.peopleTextView);
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.listView);	
		// The header is added here, before setupController sets the adapter, because ListView on
		// Android releases before KitKat rejects addHeaderView after setAdapter.
		pullToRefreshListView.getRefreshableView().addHeaderView(headerView);	
		mineButton = (Button) view.findViewById(R.id.mine);	
		mineButton.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MineActivity.class);
				startActivity(intent);
			}
		});
		
		// A placeholder so mapUsers is non-null; onViewCreated replaces it with the cached list.
		mapUsers = new ArrayList<MapUserEntity>();
		
		return view;
	}

	
	private void checkIfShouldShowGuide() {
		// The guide is shown only while this flag is false. Tapping the overlay stores true and
		// hides it, so later creations skip the guide.
		if (!com.teltaria.app.Settings.getBoolean("guide_v2_encounter", false)) {
			ViewStub viewStub = (ViewStub) getView().findViewById(R.id.guideLayout);
			viewStub.inflate();
			final FrameLayout guideFrameLayout = (FrameLayout) getView().findViewById(R.id.guide_frameLayout);
			ImageView guideImageView = (ImageView) getView().findViewById(R.id.guide_imageView);
			guideImageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_v2_encounter));
			guideFrameLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					Settings.setBoolean("guide_v2_encounter", true);
					guideFrameLayout.setVisibility(View.GONE);
				}
			});
		}
	}
	

	private void setupMyMap() {
		aMap = mapView.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        // Gestures and zoom controls are off so the header acts as a fixed preview; a tap opens
        // the larger map screen instead.
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        
        MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_position));
		myLocationStyle.strokeColor(Color.BLACK);
		// Alpha 100 of 255 gives a translucent blue accuracy circle.
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.anchor(0.5f, 0.5f);
		myLocationStyle.strokeWidth(1.0f);
		aMap.setMyLocationStyle(myLocationStyle);
		
		// With this fragment as the source and my-location enabled, the map calls activate, which
		// starts the location updates.
		aMap.setLocationSource(this);
		aMap.setMyLocationEnabled(true);
		
		currentLatLng = LocationHelper.getCurrentLatLng();
		if (currentLatLng != null) {
			// Zoom level 10, with tilt 0 and bearing 0.
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 10, 0, 0)));
		}
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {							
			@Override
			public void onMapClick(LatLng latLng) {
				startActivity(new Intent(getActivity(), MineLargerMapActivity.class));
			}
		});
		
		// Shows zero counts until reloadMapMarkers computes the real ones.
		peopleTextView.setText(getString(R.string.current_city_encounter, 0, 0));
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Order matters. setupController creates mController before setData and startRefresh use
		// it, and setupMyMap sets aMap before refreshMap and reloadMapMarkers touch the map.
		setupController();
		setupMyMap();
		
		// Cached users are drawn immediately; refreshMap replaces them when the server answers.
		mapUsers = MapUserEntity.getList();
		QueryBuilder<EncounterUserEntity> queryBuilder = EncounterUserEntity.queryBuilder();
		mController.setData(queryBuilder.list());
		mController.startRefresh();
		refreshMap();
		reloadMapMarkers();
		checkIfShouldShowGuide();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
			deactivate();
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}
	
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}


	public void setupController() {
		mAdapter = new EncounterListAdapter(getActivity());
		pullToRefreshListView.setAdapter(mAdapter);
		mController = new DataUpdateController<EncounterUserEntity>(getActivity(), pullToRefreshListView, mAdapter, this);
		mController.setUpdateListener(new DataUpdateController.DataUpdateControllerListener<EncounterUserEntity>() {

			@Override
			public void refreshDataComplete(boolean success,
					List<EncounterUserEntity> array, AbstractApi api) {
				// After every refresh, successful or not, more pages are allowed again and the map
				// users are re-fetched.
				mController.setHasLoadAllData(false);
				refreshMap();
			}

			@Override
			public void loadMoreDataComplete(boolean success,
					List<EncounterUserEntity> array, AbstractApi api) {
				
			}
		});
	}
	
	
	private void reloadMapMarkers() {
		// Clearing removes every marker, so the loop and the own-position marker below rebuild the
		// whole map each time.
		aMap.clear();
		
		int normal = 0;
		int intimate = 0;
		
		// Counts per kind. For example, three entities with second-degree flags 1, 0 and 0 give
		// intimate 1 and normal 2, and the text is formatted with (2, 1).
		for (Object object : mapUsers) {
			MapUserEntity entity = (MapUserEntity) object;
			
			if (entity.getIs_second_degree_friend() == 1) {
				intimate++;
			} else {
				normal++;
			}
			
			LatLng markLatLng = new LatLng(entity.getLatitude(), entity.getLongitude());
			MarkerOptions marker = new MarkerOptions();
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_position));
			marker.position(markLatLng);
			// The title depends on the second-degree flag; the snippet carries the common friend
			// count and the distance.
			marker.title(getString(entity.getIs_second_degree_friend() == 1? R.string.friend_friend : R.string.friend)).snippet(getString(R.string.map_position_tip, entity.getCommon_friend_count(), entity.getDistance()));
			marker.draggable(false);
			// Anchor (0.5, 1) pins the bottom centre of the icon to the user's position.
			marker.anchor(0.5f, 1);
			aMap.addMarker(marker);
		}
		
		if (currentLatLng != null) {
			MarkerOptions marker = new MarkerOptions();
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_position));
			marker.position(currentLatLng);
			marker.draggable(false);
			aMap.addMarker(marker);
			
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 10, 0, 0)));
		}
		
		aMap.invalidate();
		peopleTextView.setText(getString(R.string.current_city_encounter, normal, intimate));		
	}
	
	
	private void refreshMap() {
		// Re-read from LocationHelper, which onLocationChanged keeps current; no request is sent
		// while no position is known.
		currentLatLng = LocationHelper.getCurrentLatLng();
		if (currentLatLng != null) {
			final MapUserApi api = new MapUserApi();
			api.setLongitude(currentLatLng.longitude);
			api.setLatitude(currentLatLng.latitude);
			
			HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
				@Override
				public void onOk(JSONObject response) {
					try {
						int status = response.getInt("status");
						// Only status 1 replaces data. Once it passes, the list and cache are
						// cleared before parsing, so an exception in persistence leaves both empty
						// until the next successful refresh. Any other status, or a failure before
						// this point, keeps the current markers.
						if (status == 1) {
							mapUsers.clear();
							MapUserEntity.deleteAll();
							
							// persistence turns the "data" JSON text into the entity list; the
							// result is cast without a check.
							List<MapUserEntity> arrayList = (List<MapUserEntity>) api.persistence(response.get("data").toString());
							mapUsers.addAll(arrayList);
							reloadMapMarkers();
						}
					} catch (Exception e) {
					
					}
				}
				
				// Errors are ignored, and the map keeps its current markers.
				@Override
				public void onError(Throwable error, String responseString) {
				}
			});
		}
	}
	
	
	/**
	 * Makes only the first fix received by this instance trigger a map request; later fixes just
	 * update the position.
	 */
	private boolean isFirstLocation = true;
	
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes are ignored after deactivate has cleared mListener.
        if (mListener != null && aMapLocation != null) {
            mListener.onLocationChanged(aMapLocation);
            // Storing the fix in LocationHelper matters because refreshMap reads the position from
            // there, not from currentLatLng.
            LocationHelper.updateCurrentLatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            
            if (isFirstLocation) {
            	refreshMap();
            	isFirstLocation  = false;
            }
        }
	}


	/**
	 * These plain Location callbacks do nothing; only the AMapLocation overload above is used.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
        }
        // Uses the "lbs" provider, asking for updates at most every 2000 ms and after at least 10
        // m of movement.
        mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);

	}


	@Override
	public void deactivate() {
		// The manager is destroyed and dropped, so the next activate obtains a fresh instance.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
        }
		if (mAMapLocationManager != null) {
			mAMapLocationManager = null;
		}
	}
	
	
	@Override
	public AbstractApi getRefreshRequestApi() {
		return new EncounterListApi();
	}


	@Override
	public AbstractApi getLoadMoreRequestApi() {
		EncounterListApi api = new EncounterListApi();		
		// Paging uses the last loaded entity's encounter time as the max cursor. With no data
		// loaded, the request has no max and equals a refresh.
		EncounterUserEntity lastEntity = (EncounterUserEntity) mController.getLastData();
		if (lastEntity != null) {
			api.setMax(lastEntity.getEncounter_time());
		}
		return api;
	}
}
