/*
 * Shows a map on which the user places up to three mines at the map centre, lists them as markers
 * and recycles them. onCreate builds the views, configures the map and requests the mine list. The
 * list response rebuilds mineItems and then redraws the markers and the remaining-mine icons.
 * Adding or deleting a mine sends a request whose success fetches the list again, so mineItems is
 * only replaced in that response handler. The activity also feeds the map's location layer, and
 * each camera stop reverse-geocodes the map centre into the address label. showingWindowMarker
 * tracks the one open info window, which camera moves, map taps and the recycle button all close.
 */
package com.teltaria.app.activity.fragment.discover;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapOptions;
import com.amap.api.maps2d.AMap.InfoWindowAdapter;
import com.amap.api.maps2d.AMap.OnCameraChangeListener;
import com.amap.api.maps2d.AMap.OnInfoWindowClickListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.reflect.TypeToken;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.BaseActivity;
import com.teltaria.app.api.AddMineApi;
import com.teltaria.app.api.DeleteMineApi;
import com.teltaria.app.api.MineListApi;
import com.teltaria.app.bean.MineBean;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.util.HttpClient.HttpResponseHandler;
import com.teltaria.app.util.ToastUtil;
import com.teltaria.app.view.HeaderBar;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MineActivity extends BaseActivity implements LocationSource,
		AMapLocationListener, OnGeocodeSearchListener, OnClickListener,
		OnInfoWindowClickListener, OnMarkerClickListener, InfoWindowAdapter,
		AMap.OnMapClickListener {

	private MapView mMapview;
	private AMap mAMap;
	private LatLng currentLatLng;
	/**
	 * Set in getInfoWindow and cleared by camera moves, map taps and the recycle button, so at
	 * most one window is tracked.
	 */
	private Marker showingWindowMarker;

	private OnLocationChangedListener mOnLocationChangedListener;
	private LocationManagerProxy mAMapLocationManager;
	private GeocodeSearch mGeocoderSearch;

	private TextView myLocationAddress;
	private LinearLayout minesNumLayout;
	private TextView remainingMine;
	private ImageView mineTargetBg;

	/**
	 * 300 * 1000 = 300000, passed with the distance below as the minimum interval and distance
	 * between updates in activate.
	 */
	private final long mLocationUpdateMinTime = 300 * 1000;
	private final float mLocationUpdateMinDistance = 500;
	/**
	 * Cleared after the first fix, so the camera jumps to the user and geocodes only once per
	 * activity instance.
	 */
	private boolean isFirstLocation = true;

	private List<MineItem> mineItems = new ArrayList<MineItem>();

	private HttpResponseHandler mineListApiHandler = new HttpResponseHandler(
			null) {
		@Override
		public void onOk(JSONObject response) {
			super.onOk(response);
			// The whole response is parsed into beans and replaces the list, so a mine deleted on
			// the server disappears on the next fetch.
			List<MineBean> list = jsonToBeanList(response,
					new TypeToken<List<MineBean>>() {
					}.getType());
			mineItems.clear();
			for (MineBean mineBean : list) {
				MineItem item = new MineItem();
				item.bean = mineBean;
				item.latLng = new LatLng(mineBean.getLatitude(),
						mineBean.getLongitude());
				mineItems.add(item);
			}
			// Markers are redrawn before the counter so both read the same freshly rebuilt
			// mineItems.
			refreshMarkers();
			refreshMineNumsLayout();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_layout);
		// Must run before setupMyMap, which reads mMapview, and before updateMineList, whose
		// handler draws on mAMap.
		setupViews(savedInstanceState);
		setupMyMap();
		updateMineList();
		checkIfShouldShowGuide();
	}

	/**
	 * The guide overlay is inflated on each launch until the user taps it once, which persists the
	 * flag.
	 */
	private void checkIfShouldShowGuide() {
		if (!Settings.getBoolean("guide_v2_mine", false)) {
			ViewStub viewStub = (ViewStub) findViewById(R.id.guideLayout);
			viewStub.inflate();
			final FrameLayout guideFrameLayout = (FrameLayout) findViewById(R.id.guide_frameLayout);
			ImageView guideImageView = (ImageView) findViewById(R.id.guide_imageView);
			guideImageView.setImageDrawable(getResources().getDrawable(
					R.drawable.guide_v2_mine));
			guideFrameLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Settings.setBoolean("guide_v2_mine", true);
					guideFrameLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	private void updateMineList() {
		MineListApi api = new MineListApi();
		HttpClient.request(api, mineListApiHandler);
	}

	private void refreshMarkers() {
		// Clearing the map removes every marker, so the location style and enabling are re-applied
		// below each time.
		mAMap.clear();
		for (MineItem item : mineItems) {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.anchor(0.5f, 0.5f);
			markerOptions.position(item.latLng);
			markerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.mine_red));
			markerOptions.title("title");
			markerOptions.draggable(false);
			Marker marker = mAMap.addMarker(markerOptions);
			// Attaching the MineItem lets getInfoWindow recover the bean from the tapped marker.
			marker.setObject(item);
		}
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.my_position));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);

		mAMap.setMyLocationStyle(myLocationStyle);
		mAMap.setMyLocationEnabled(true);
		mAMap.invalidate();
	}

	/**
	 * Picks the lowest flag from 1 to 3 that no current mine uses; with flags 1 and 3 in use it
	 * picks 2, and with all three used flag stays 0 and only a toast is shown.
	 */
	private void addMineToMap() {
		int flag = 0;
		for (int i = 1; i <= 3; i++) {
			boolean isUsed = false;
			for (MineItem item : mineItems) {
				if (item.bean.getFlag() == i) {
					isUsed = true;
					break;
				}
			}
			if (!isUsed) {
				flag = i;
				break;
			}
		}
		if (flag == 0) {
			ToastUtil.showToast(this, R.string.empty_mine);
		} else {
			// The mine goes at the camera target, the centre marked by the target overlay, not at
			// the user's location.
			LatLng latLng = mAMap.getCameraPosition().target;
			AddMineApi api = new AddMineApi();
			api.setLatitude(latLng.latitude);
			api.setLongitude(latLng.longitude);
			api.setFlag(flag);
			HttpClient.request(api, new HttpResponseHandler(this) {
				public void onOk(JSONObject response) {
					super.onOk(response);
					updateMineList();
				};
			});
		}
	}

	private void deleteMine(MineItem item) {
		DeleteMineApi api = new DeleteMineApi();
		// The server call identifies the mine by its flag alone.
		api.setFlag(item.bean.getFlag());
		HttpClient.request(api, new HttpResponseHandler(this) {
			public void onOk(JSONObject response) {
				super.onOk(response);
				updateMineList();
			};
		});
	}

	private void setupViews(Bundle savedInstanceState) {
		HeaderBar headerBar = (HeaderBar) findViewById(R.id.mine_headerbar);
		headerBar.setBackButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MineActivity.this.finish();
			}
		});

		mMapview = (MapView) findViewById(R.id.mine_map);
		// The MapView needs the saved state forwarded before getMap is used in setupMyMap.
		mMapview.onCreate(savedInstanceState);

		findViewById(R.id.mine_putmine).setOnClickListener(this);
		findViewById(R.id.mine_mylocation).setOnClickListener(this);
		findViewById(R.id.mine_allmarker).setOnClickListener(this);
		myLocationAddress = (TextView) findViewById(R.id.mine_mylocation_address);
		minesNumLayout = (LinearLayout) findViewById(R.id.mine_mymine);
		remainingMine = (TextView) findViewById(R.id.mine_remaining);
		mineTargetBg = (ImageView) findViewById(R.id.mine_target_bg);
	}

	private void setupMyMap() {
		mGeocoderSearch = new GeocodeSearch(this);
		mGeocoderSearch.setOnGeocodeSearchListener(this);

		mAMap = mMapview.getMap();
		UiSettings uiSettings = mAMap.getUiSettings();
		uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		// Registering this class as the location source, with setMyLocationEnabled in
		// refreshMarkers, makes the map call activate and start updates.
		mAMap.setLocationSource(this);

		mAMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// Reverse geocoding runs only when the camera stops, not on every intermediate
				// frame.
				LatLng target = mAMap.getCameraPosition().target;
				getAddress(new LatLonPoint(target.latitude, target.longitude));
			}

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				if (showingWindowMarker != null) {
					showingWindowMarker.hideInfoWindow();
					showingWindowMarker = null;
				}
				int minSize = getResources().getDimensionPixelSize(
						R.dimen.mine_target_bg_min_size);
				// 计算500米的长度
				int size = (int) (500 / (mAMap.getScalePerPixel()));
				LayoutParams lp = mineTargetBg.getLayoutParams();
				lp.height = size < minSize ? minSize : size;
				lp.width = size < minSize ? minSize : size;
				mineTargetBg.setLayoutParams(lp);
			}
		});
		mAMap.setOnInfoWindowClickListener(this);
		mAMap.setInfoWindowAdapter(this);
		mAMap.setOnMarkerClickListener(this);
		mAMap.setOnMapClickListener(this);
		refreshMarkers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapview.onPause();
		// Stops location updates while paused so no fixes arrive in the background.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapview.onDestroy();
	}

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
	public void onLocationChanged(AMapLocation aMapLocation) {
		// The listener check drops fixes that arrive after deactivate has cleared it.
		if (mOnLocationChangedListener != null && aMapLocation != null) {
			LocationHelper.updateCurrentLatLng(aMapLocation.getLatitude(),
					aMapLocation.getLongitude());
			mOnLocationChangedListener.onLocationChanged(aMapLocation);
			// Kept for the my-location button, which does nothing until this is set.
			currentLatLng = new LatLng(aMapLocation.getLatitude(),
					aMapLocation.getLongitude());
			if (isFirstLocation) {
				getAddress(new LatLonPoint(aMapLocation.getLatitude(),
						aMapLocation.getLongitude()));
				// The first fix zooms to level 12; later fixes only move the location dot.
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						currentLatLng, 12.0f));
				isFirstLocation = false;
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		mOnLocationChangedListener = onLocationChangedListener;
		if (mAMapLocationManager == null) {
			// The manager is created lazily and reused until deactivate releases it.
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		mAMapLocationManager.requestLocationUpdates(
				"lbs", mLocationUpdateMinTime,
				mLocationUpdateMinDistance, this);
	}

	@Override
	public void deactivate() {
		// The listener is cleared first so any late callback is ignored by the check in
		// onLocationChanged.
		mOnLocationChangedListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		if (mAMapLocationManager != null) {
			mAMapLocationManager = null;
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Code 0 is success; code 27 shows the network toast and any other code is ignored,
		// leaving the last address shown.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress()
						.getFormatAddress();
				// An empty address leaves the previous text instead of blanking the label.
				if (!TextUtils.isEmpty(addressName)) {
					myLocationAddress.setText(addressName);
				}
			}
		} else if (rCode == 27) {
			ToastUtil.showToast(this, R.string.network_unvailable);
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	/**
	 * Searches within 500 units of the point; the result arrives asynchronously in
	 * onRegeocodeSearched.
	 */
	private void getAddress(LatLonPoint latLonPoint) {
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500,
				GeocodeSearch.AMAP);
		mGeocoderSearch.getFromLocationAsyn(query);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_allmarker:
			showAllMines();
			break;
		case R.id.mine_mylocation:
			if (currentLatLng != null) {
				// Animates to zoom 15 over 2000 ms with no tilt or bearing.
				mAMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(new CameraPosition(currentLatLng,
								15, 0, 0)), 2000, null);
			}
			break;
		case R.id.mine_putmine:
			addMineToMap();
			break;
		default:
			break;
		}
	}

	private void showAllMines() {
		// With no mines the camera is left where it is.
		if (mineItems.size() > 0) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (MineItem item : mineItems) {
				builder.include(item.latLng);
			}
			// The camera first fits every mine with 20 px padding, then animates to zoom 10, so
			// the final zoom is always 10 around the centre of those bounds.
			mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					builder.build(), 20));
			mAMap.animateCamera(CameraUpdateFactory.zoomTo(10));
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the tap, so only the info window opens; showInfoWindow builds it
		// through getInfoWindow.
		marker.showInfoWindow();
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	private void refreshMineNumsLayout() {
		minesNumLayout.removeAllViews();
		// Three slots minus placed mines; with one mine, two white icons are drawn.
		int leftMineCount = 3 - mineItems.size();
		for (int i = 0; i < leftMineCount; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(5, 0, 5, 0);
			imageView.setLayoutParams(params);
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.mine_white));
			minesNumLayout.addView(imageView);
		}
		// Zero left switches the label to the same text as the full-slots toast.
		if (leftMineCount == 0) {
			remainingMine.setText(R.string.empty_mine);
		} else {
			remainingMine.setText(R.string.remaining_mine);
		}
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		// The object was attached in refreshMarkers, so every marker on this map carries a
		// MineItem.
		final MineItem mineItem = (MineItem) marker.getObject();
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.mine_marker_infowindow, null);
		TextView time = (TextView) view.findViewById(R.id.mine_time);
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		// create_time is used as epoch milliseconds and shown only as hours and minutes.
		time.setText("埋于" + formatter.format(new Timestamp(mineItem.bean.getCreate_time())));
		view.findViewById(R.id.mine_recyle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only hides the window if this marker is still the tracked one, then
						// deletes by flag regardless.
						if (showingWindowMarker == marker) {
							showingWindowMarker.hideInfoWindow();
							showingWindowMarker = null;
						}
						deleteMine(mineItem);
					}
				});
		// Recorded here because building the window is the point at which it opens.
		showingWindowMarker = marker;
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		if (showingWindowMarker != null) {
			showingWindowMarker.hideInfoWindow();
			showingWindowMarker = null;
		}
	}

	/**
	 * Pairs each server bean with a LatLng built once when the list is loaded, reused for markers
	 * and bounds.
	 */
	class MineItem {
		LatLng latLng;
		MineBean bean;
	}

}
