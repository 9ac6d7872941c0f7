/*
 * Shows one stored encounter on a 2D map. The encounter row is loaded by the id passed in the
 * intent, its place and time and the other user's avatar fill the layout, and a fixed marker is
 * dropped at its coordinates. The activity is also the map's location source: enabling the
 * my-location layer makes the map call activate, which starts updates that come back through
 * onLocationChanged into the map's listener and into currentLatLng. Three buttons move the camera
 * to the user's fix, to the encounter, or to a box around both, and the bottom bar closes the
 * screen. Every lifecycle callback is forwarded to the MapView, and pausing stops location
 * updates.
 */
package com.teltaria.app.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.teltaria.app.R;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.DateUtil;
import com.teltaria.app.util.ImageLoaderProxy;
import com.teltaria.app.view.RecyclingImageView;

import se.emilsjolander.sprinkles.Query;

public class EncounterDetailActivity extends BaseActivity implements
		LocationSource, AMapLocationListener, View.OnClickListener {
	/**
	 * Intent extra key for the encounter's row id; onCreate reads it with a default of 0.
	 */
	public static final String EncounterId = "encounterId";

	private MapView mMapview;
	private AMap mAMap;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Listener the map hands to activate; it is null while inactive, and onLocationChanged drops
	 * fixes while it is null.
	 */
	private OnLocationChangedListener mOnLocationChangedListener;
	/**
	 * Last fix received; it stays null until the first one arrives, which is why goToMyPlace and
	 * goToAllPlace check it.
	 */
	private LatLng currentLatLng;
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes between updates, passed with the 500 m minimum
	 * distance to requestLocationUpdates.
	 */
	private final long mLocationUpdateMinTime = 1000 * 60 * 5;
	private final float mLocationUpdateMinDistance = 500.0f;
	private Button myPlaceButton;
	private Button encounterPlaceButton;
	private Button allPlaceButton;
	private FrameLayout bottomBar;
	/**
	 * Cleared by onLocationChanged and never set back to true, so a later deactivate and activate
	 * cycle does not move the camera again.
	 */
	private boolean isFirstLocation = true;

	private EncounterEntity mEncounterEntity;

	private TextView locationTextView;
	private TextView timeTextView;
	private RecyclingImageView avatarImageView;
	private View avatarIntimateStarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives id 0. The row must exist, because setupViews and setupMyMap use
		// the query result directly.
		long encounterId = getIntent().getLongExtra(EncounterId, 0);
		mEncounterEntity = Query.one(EncounterEntity.class,
				"select * from EncounterEntity where id=?", encounterId).get();
		// The layout must be set before setupViews so its findViewById calls resolve.
		setContentView(R.layout.encounter_detail_layout);
		setupViews(savedInstanceState);
		setupMyMap();
	}

	private void setupViews(Bundle savedInstanceState) {
		mMapview = (MapView) findViewById(R.id.encounter_map);
		// The MapView needs its onCreate with the saved state before setupMyMap calls getMap.
		mMapview.onCreate(savedInstanceState);
		myPlaceButton = (Button) findViewById(R.id.my_place_button);
		encounterPlaceButton = (Button) findViewById(R.id.encounter_place_button);
		allPlaceButton = (Button) findViewById(R.id.all_place_button);
		bottomBar = (FrameLayout) findViewById(R.id.bottomBar);
		myPlaceButton.setOnClickListener(this);
		encounterPlaceButton.setOnClickListener(this);
		allPlaceButton.setOnClickListener(this);
		bottomBar.setOnClickListener(this);
		
		locationTextView = (TextView) findViewById(R.id.encounter_location);
		timeTextView = (TextView) findViewById(R.id.encounter_time);
		locationTextView.setText(mEncounterEntity.getEncounter_location());
		timeTextView.setText(DateUtil.getDate(mEncounterEntity.getEncounter_time()));
		avatarImageView = (RecyclingImageView) findViewById(R.id.avatarImageView);
		avatarIntimateStarView = findViewById(R.id.avatarIntimateStar);
		// The avatar and star come from the user named by the encounter's uid; the star shows only
		// when is_intimate equals 1, and otherwise it is INVISIBLE, so it keeps its space.
		UserEntity userEntity = UserEntity.getUser(mEncounterEntity.getUid());
		ImageLoaderProxy.displayImage(userEntity.getAvatar(), avatarImageView);
		avatarIntimateStarView
				.setVisibility(userEntity.getIs_intimate() == 1 ? View.VISIBLE
						: View.INVISIBLE);
	}

	private void setupMyMap() {
		mAMap = mMapview.getMap();
		UiSettings mUiSettings = mAMap.getUiSettings();
		mUiSettings.setLogoPosition(2);
		mUiSettings.setZoomControlsEnabled(false);
		mUiSettings.setMyLocationButtonEnabled(false);
		// This must come before setMyLocationEnabled(true), which makes the map call activate on
		// this source.
		mAMap.setLocationSource(this);
		mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
			}

			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
			}
		});
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.my_position));
		myLocationStyle.strokeColor(Color.BLACK);
		// The accuracy circle is filled with blue at alpha 100 of 255.
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));
		myLocationStyle.strokeWidth(1.0f);
		mAMap.setMyLocationStyle(myLocationStyle);
		mAMap.setMyLocationEnabled(true);
		// The marker sits at the encounter's coordinates and is not draggable, so it stays where
		// the encounter happened.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(mEncounterEntity.getLatitude(),
				mEncounterEntity.getLongitude()));
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.encounter_marker));
		markerOptions.draggable(false);
		mAMap.addMarker(markerOptions);
		mAMap.invalidate();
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
		// Stops updates and drops the location manager whenever the screen leaves the foreground;
		// the next activate creates a new one.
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
	public void onLocationChanged(AMapLocation aLocation) {
		// Fixes that arrive after deactivate, when the listener is null, are ignored, as are null
		// locations.
		if (mOnLocationChangedListener != null && aLocation != null) {
			// The coordinates go to LocationHelper first, then the full location goes to the map's
			// listener, which moves the my-location dot.
			LocationHelper.updateCurrentLatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
			mOnLocationChangedListener.onLocationChanged(aLocation);
			currentLatLng = new LatLng(aLocation.getLatitude(),
					aLocation.getLongitude());
			// Only the first fix moves the camera to the user's position
			if(isFirstLocation){
				// Zoom level 12 centred on the first fix.
				mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 12));
				isFirstLocation = false;
			}
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mOnLocationChangedListener = listener;
		// The manager is created lazily because deactivate nulls it. Updates use the "lbs"
		// provider with the five-minute and 500 m limits and return through
		// onLocationChanged(AMapLocation).
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
		}
		mAMapLocationManager.requestLocationUpdates("lbs", mLocationUpdateMinTime, mLocationUpdateMinDistance, this);
	}

	@Override
	public void deactivate() {
		// Clearing the listener first turns any late fix into a no-op.
		mOnLocationChangedListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			// After removeUpdates and destory the manager is unusable, so the field is nulled for
			// activate to rebuild it.
			mAMapLocationManager.destory();
		}
		if (mAMapLocationManager != null) {
			mAMapLocationManager = null;
		}
	}

	/**
	 * The plain Location callbacks are empty; fixes arrive only through the AMapLocation overload.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_place_button:
			goToMyPlace();
			break;
		case R.id.encounter_place_button:
			goToEncounterPlace();
			break;
		case R.id.all_place_button:
			goToAllPlace();
			break;
		case R.id.bottomBar:
			finish();
			break;
		}
	}

	/**
	 * Does nothing until the first fix. The bounds hold a single point with 20 px padding.
	 */
	private void goToMyPlace() {
		if (currentLatLng != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(currentLatLng);
			mAMap.moveCamera(CameraUpdateFactory
					.newLatLngBounds(builder.build(), 20));
		}
	}

	/**
	 * Bounds built from the encounter point alone frame only its marker.
	 */
	private void goToEncounterPlace() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(mEncounterEntity.getLatitude(), mEncounterEntity.getLongitude()));
		mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
				20));
	}

	/**
	 * Builds bounds over the encounter and, once a fix exists, the user's position. With no fix
	 * yet it behaves like goToEncounterPlace.
	 */
	private void goToAllPlace() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		builder.include(new LatLng(mEncounterEntity.getLatitude(), mEncounterEntity.getLongitude()));
		if (currentLatLng != null) {
			builder.include(currentLatLng);
		}
		mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
				20));
	}
}
