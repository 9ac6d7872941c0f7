/*
 * Shows a fixed set of nearby users, passed in as an underscore-joined id string, as a list
 * beneath a small map of the viewer's own position. onCreate reads the ids and radius from the
 * launching Intent and inflates the map header into the pull-to-refresh list. It then builds the
 * adapter and DataUpdateController, draws the map, fills the list from local UserEntity records
 * and puts the count in the title. The controller holds the list and adapter and calls back into
 * this activity for the request objects used on refresh and load-more. The MapView must receive
 * each lifecycle event, so the lifecycle overrides forward them to it.
 */
package com.teltaria.app.activity.fragment.Chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.MixinActivity;
import com.teltaria.app.R;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.NearFieldUsersApi;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateController;
import com.teltaria.app.view.HeaderBar;

import java.util.ArrayList;
import java.util.List;

public class NearFieldChatUsersActivity extends MixinActivity implements DataUpdateController.DataUpdateControllerHelper {

    private NearFieldChatUsersAdapter mAdapter;
    private List<UserEntity> userEntityList;
    private HeaderBar headerBar;
    private PullToRefreshListView pullToRefreshListView;
    private MapView mapView;
    private LatLng currentLatLng;
    private AMap aMap;
    private DataUpdateController mController;
    private String uidsString;

    private int range;
    private static final String KEY_UIDS = "KEY_UIDS";
    private static final String KEY_RANGE = "KEY_RANGE";

    /**
     * Ids must be joined with '_' because loadUserEntityList splits on that character; range
     * becomes the radius of the circle drawn around the viewer.
     */
    public static void startActivity(Context context, String uids, int range) {
        Intent intent = new Intent(context, NearFieldChatUsersActivity.class);
        intent.putExtra(KEY_UIDS, uids);
        intent.putExtra(KEY_RANGE, range);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        uidsString = data.getStringExtra(KEY_UIDS);
        // Without the extra, the radius falls back to 250.
        range = data.getIntExtra(KEY_RANGE, 250);
        setContentView(R.layout.near_field_users_fragment);
        // The header is inflated without a parent so it can be added as a list header below; its
        // MapView must get onCreate with the saved state before getMap is called.
        View headView = LayoutInflater.from(this).inflate(R.layout.near_field_users_header, null);
        headerBar = (HeaderBar) findViewById(R.id.near_field_fragment_hear);
        mapView = (MapView) headView.findViewById(R.id.chat_fragment_header_mapView);
        mapView.onCreate(savedInstanceState);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.chat_fragment_users_listView);
        pullToRefreshListView.getRefreshableView().addHeaderView(headView);
        // setupController must run first because it creates mAdapter, and loadUserEntityList must
        // fill userEntityList before the title reads its size.
        setupController();
        setupMyMap();
        loadUserEntityList(uidsString);
        // The title shows the number of ids passed in, e.g. "12_34_56" gives 3.
        headerBar.mTitleTextView.setText("这里有" + userEntityList.size() + "人");
        mAdapter.addData(userEntityList);
    }

    private void setupMyMap() {
        aMap = mapView.getMap();
        UiSettings mUiSettings;
        mUiSettings = aMap.getUiSettings();//实例化UiSettings类对象
        mUiSettings.setLogoPosition(2);
        // Gestures and controls are switched off so the header map stays fixed on the viewer's
        // position while the list scrolls.
        mUiSettings.setScrollGesturesEnabled(false);
        mUiSettings.setZoomGesturesEnabled(false);
        mUiSettings.setMyLocationButtonEnabled(false);
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setScaleControlsEnabled(false);

        reloadMapMarkers();
    }

    /**
     * Draws only when LocationHelper has a current position; otherwise the map keeps its default
     * view with no marker or circle. With a position, it centres the map there at zoom 16, adds a
     * non-draggable marker anchored at its middle, and adds a filled circle of radius range around
     * it.
     */
    private void reloadMapMarkers() {
        currentLatLng = LocationHelper.getCurrentLatLng();
        if (currentLatLng != null) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, 16, 0, 0)));
            MarkerOptions marker = new MarkerOptions();
            marker.anchor(0.5f, 0.5f);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_position));
            marker.position(currentLatLng);
            marker.draggable(false);
            aMap.addMarker(marker);

            CircleOptions op = new CircleOptions();
            op.center(currentLatLng);
            op.radius(range);
            op.strokeWidth(0.0f);
            op.strokeColor(getResources().getColor(R.color.blue));
            op.fillColor(getResources().getColor(R.color.mapCircleFillColor));
            aMap.addCircle(op);
        }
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


    /**
     * Looks up each id with UserEntity.getUser, so the list follows the order of the string, e.g.
     * "12_34" gives user 12 then user 34. Every piece must parse as a long; an empty piece, as
     * from "_12", makes parseLong throw.
     */
    private void loadUserEntityList(String uidsString) {
        userEntityList = new ArrayList<UserEntity>();
        String[] uids = uidsString.split("_");
        if (uids.length > 0) {
            for (int i = 0; i < uids.length; i++) {
                userEntityList.add(UserEntity.getUser(Long.parseLong(uids[i])));
            }
        }
    }

    /**
     * The adapter is set on the list before the controller wraps both, and this activity is passed
     * as the helper that supplies the request objects.
     */
    public void setupController() {
        mAdapter = new NearFieldChatUsersAdapter(this);
        pullToRefreshListView.setAdapter(mAdapter);
        mController = new DataUpdateController(this, pullToRefreshListView, mAdapter, this);
        mController.setUpdateListener(new DataUpdateController.DataUpdateControllerListener() {
            @Override
            public void refreshDataComplete(boolean success, List array, AbstractApi request) {
                // After each refresh, whether or not it succeeded, the controller is told that
                // more data may remain, so load-more stays available.
                mController.setHasLoadAllData(false);
            }

            @Override
            public void loadMoreDataComplete(boolean success, List array, AbstractApi request) {

            }
        });
    }

    @Override
    public AbstractApi getRefreshRequestApi() {
        NearFieldUsersApi api = new NearFieldUsersApi();
        return api;
    }

    /**
     * Pages by time: the last item's location_update_time is sent as the max bound. With no last
     * item, the request is the same as a refresh.
     */
    @Override
    public AbstractApi getLoadMoreRequestApi() {
        NearFieldUsersApi api = new NearFieldUsersApi();
        UserEntity lastEntity = (UserEntity) mController.getLastData();
        if (lastEntity != null) {
            api.setMax(lastEntity.getLocation_update_time());
        }
        return api;
    }
}
