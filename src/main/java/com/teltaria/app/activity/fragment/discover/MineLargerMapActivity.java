/*
 * Shows a full-screen AMap 2D map with one marker per stored map user, counts first- and
 * second-degree friends into a header text, and centres the camera on the last known position. The
 * activity is also the map's location source: enabling my-location makes the map call activate,
 * which starts updates through LocationManagerProxy. Each AMapLocation fix then feeds the blue dot
 * and LocationHelper, and deactivate in onPause stops them. Tapping a marker shows a custom info
 * window and remembers the marker, so a tap on the map can hide open windows. MapView lifecycle
 * calls are forwarded from the activity's own.
 */
package com.teltaria.app.activity.fragment.discover;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.teltaria.app.R;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.model.dao.MapUserEntity;
import com.teltaria.app.view.HeaderBar;

import java.util.ArrayList;
import java.util.List;

public class MineLargerMapActivity extends Activity implements LocationSource,
        AMapLocationListener,
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener {

    /**
     * The MapView needs onCreate, onResume, onPause, onSaveInstanceState and onDestroy from the
     * activity, and each is forwarded in the matching callback below.
     */
    private MapView mMapview;
    private AMap mAMap;
    /**
     * Created lazily in activate, then destroyed and set to null in deactivate, so a later
     * activate builds a fresh proxy.
     */
    private LocationManagerProxy mAMapLocationManager;
    /**
     * Set by the map in activate and cleared in deactivate; onLocationChanged drops fixes while it
     * is null.
     */
    private LocationSource.OnLocationChangedListener mListener;

    private TextView peopleTextView;

    /**
     * Interval passed to requestLocationUpdates: 5 × 60 × 1000 = 300000 ms, or five minutes.
     */
    private final long mLocationUpdateMinTime = 5 * 60 * 1000L;
    private final float mLocationUpdateMinDistance = 500;


    /**
     * Every tapped marker is appended in tap order, and the same marker can appear more than once;
     * onMapClick walks this list to hide open info windows.
     */
    private List<Marker> clickedMarkers = new ArrayList<Marker>();
    /**
     * Starts as LocationHelper's stored position and is replaced by each fix; while null,
     * reloadMapMarkers leaves the camera where it is.
     */
    private LatLng currentLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_largermap_layout);
        // setupViews must run before setupMyMap, which reads mMapview, and currentLatLng must be
        // set before reloadMapMarkers so the camera can centre on it.
        setupViews(savedInstanceState);
        setupMyMap();
        currentLatLng = LocationHelper.getCurrentLatLng();
        reloadMapMarkers();
    }

    private void setupViews(Bundle savedInstanceState) {
        HeaderBar headerBar = (HeaderBar) findViewById(R.id.encounter_headerbar);
        headerBar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMapview = (MapView) findViewById(R.id.encounter_map);
        // The MapView gets its own onCreate with the saved state before getMap is called in
        // setupMyMap.
        mMapview.onCreate(savedInstanceState);
        peopleTextView = (TextView) findViewById(R.id.people_text);

        // Shows zero counts until reloadMapMarkers writes the real ones.
        peopleTextView.setText(getString(R.string.current_city_encounter, 0, 0));
    }

    private void setupMyMap() {
        mAMap = mMapview.getMap();
        final UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_RIGHT);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        final MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_position));
        myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
        myLocationStyle.anchor(0.5f, 0.5f);
        myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
        mAMap.setMyLocationStyle(myLocationStyle);
        // With this activity as the source, setMyLocationEnabled(true) on the next line leads the
        // map to call activate.
        mAMap.setLocationSource(this);
        mAMap.setMyLocationEnabled(true);

        // getInfoWindow returns a complete view for every marker, so the map uses it instead of
        // getInfoContents.
        mAMap.setInfoWindowAdapter(this);
        mAMap.setOnMarkerClickListener(this);

        mAMap.setOnMapClickListener(this);
    }

    /**
     * 根据DB重新加载Map上的标记点
     */
    private void reloadMapMarkers() {
        List<MapUserEntity> mapUserEntities = MapUserEntity.getList();
        // Removes markers from any earlier load so that reloading does not duplicate them.
        mAMap.clear();
        int first = 0;
        int second = 0;

        // Counting example: three users with flags 1, 0 and 1 give first = 1 and second = 2; any
        // value other than 1 counts as first degree.
        for (MapUserEntity user : mapUserEntities) {
            if (user.getIs_second_degree_friend() == 1) {
                second++;
            } else {
                first++;
            }
            LatLng mapLatlng = new LatLng(user.getLatitude(), user.getLongitude());
            final MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_position));
            markerOptions.position(mapLatlng);
            // The title picks the friend-of-friend or friend text by the same flag, and the
            // snippet holds the common friend count and distance; getInfoWindow reads both back.
            markerOptions.title((user.getIs_second_degree_friend() == 1) ? getString(R.string.friend_friend) : getString(R.string.friend)).
                    snippet(getString(R.string.map_position_tip, user.getCommon_friend_count(), user.getDistance()));
            markerOptions.draggable(false);
            // An anchor of (0.5, 1) puts the icon's bottom centre on the position.
            markerOptions.anchor(0.5f, 1f);
            mAMap.addMarker(markerOptions);
        }
        if (currentLatLng != null) {
            // Zoom 10, with no tilt and no bearing.
            mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng,
                    10.0f, 0, 0)));
        }
        mAMap.invalidate();
        peopleTextView.setText(getString(R.string.current_city_encounter, first, second));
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
        // Stops location updates and releases the proxy while the activity is paused.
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

    /**
     * Android LocationListener callbacks are left empty, because fixes arrive through the
     * AMapLocation overload below.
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
    public void onLocationChanged(AMapLocation aMapLocation) {

        // Fixes that arrive after deactivate, when the listener is null, change nothing.
        if (mListener != null && aMapLocation != null) {
            mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
            // Storing the fix in LocationHelper lets the next onCreate start from it through
            // getCurrentLatLng; markers and camera are not reloaded here.
            LocationHelper.updateCurrentLatLng(aMapLocation.getLatitude() ,aMapLocation.getLongitude());
            currentLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // The same proxy is reused across repeated activate calls until deactivate discards it.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
        }
        mAMapLocationManager.requestLocationUpdates(
                "lbs", mLocationUpdateMinTime, mLocationUpdateMinDistance, this);
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            // destory is the proxy's own method name.
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated fresh on each call with no parent; the title and snippet come from the
        // MarkerOptions built in reloadMapMarkers.
        View infoWindow = LayoutInflater.from(this).inflate(R.layout.encounter_map_marker, null);
        TextView titleTextView = (TextView) infoWindow.findViewById(R.id.titleTextView);
        TextView descTextView = (TextView) infoWindow.findViewById(R.id.descTextView);
        titleTextView.setText(marker.getTitle());
        descTextView.setText(marker.getSnippet());
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        clickedMarkers.add(marker);
        // Returning true marks the click as handled, so the map skips its default marker behaviour
        // after the window is shown here.
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The list is never cleared, so every marker tapped since onCreate is checked on each map
        // tap.
        for (Marker marker : clickedMarkers) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
    }
}
