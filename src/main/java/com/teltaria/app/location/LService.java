/*
 * Keeps AMap location updates running, records each fix in LocationHelper and uploads it. Bound
 * clients switch between the normal and precise intervals through LocationBinder. Each switch
 * drops the current registration before requesting the new one. onCreate must obtain the proxy
 * before its first request, and onDestroy releases it. Only the AMapLocation callback acts; the
 * plain Location callbacks are left empty.
 */
package com.teltaria.app.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.api.UpdateLocationApi;
import com.teltaria.app.helper.LocationHelper;
import com.teltaria.app.util.HttpClient;

import org.json.JSONObject;

/**
 * 位置上传服务：定位结果记入 LocationHelper 并上传（UpdateLocationApi），上传成功后发
 * locationUploadSuccessAction。平时 5 分钟 / 500 米更新一次，近场聊天时 2 秒 / 10 米。
 */
public class LService extends Service implements AMapLocationListener {
	public static final String LOCATION_UPLOAD_SUCCESS_ACTION = "locationUploadSuccessAction";

	/**
	 * 300000 ms is 5 minutes. Updates come no more often than this time or this distance allows.
	 */
	private static final long NORMAL_MIN_TIME = 300000;
	private static final float NORMAL_MIN_DISTANCE = 500;
	private static final long PRECISE_MIN_TIME = 2000;
	private static final float PRECISE_MIN_DISTANCE = 10;

	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * A single binder per service instance is handed to every client that binds.
	 */
	private IBinder mBinder = new LocationBinder();

	public class LocationBinder extends Binder implements IUploadLocationService {
		@Override
		public void startPreciseLocationUpdate() {
			requestLocationUpdates(PRECISE_MIN_TIME, PRECISE_MIN_DISTANCE);
		}

		@Override
		public void stopPreciseLocationUpdate() {
			requestLocationUpdates(NORMAL_MIN_TIME, NORMAL_MIN_DISTANCE);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		requestLocationUpdates(NORMAL_MIN_TIME, NORMAL_MIN_DISTANCE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, so uploads resume
		// without a new start call.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Updates are removed before the proxy is destroyed, so no further fix reaches this
		// listener.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.destory();
		mLocationManagerProxy = null;
		super.onDestroy();
	}

	private void requestLocationUpdates(long minTime, float minDistance) {
		// Removing this listener first keeps it registered under only one interval at a time.
		mLocationManagerProxy.removeUpdates(this);
		mLocationManagerProxy.requestLocationUpdates("lbs", minTime, minDistance, this);
	}

	private void uploadLocation(double latitude, double longitude) {
		UpdateLocationApi api = new UpdateLocationApi();
		// Coordinates are sent as decimal strings, so 39.9 becomes "39.9".
		api.setLatitude(String.valueOf(latitude));
		api.setLongitude(String.valueOf(longitude));
		HttpClient.request(api, new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(JSONObject json) {
				// The broadcaster exists only while MainActivity has set it; if it is absent, a
				// successful upload sends no broadcast.
				if (MainActivity.mBroadcaster != null) {
					MainActivity.mBroadcaster.sendBroadcast(new Intent(LOCATION_UPLOAD_SUCCESS_ACTION));
				}
			}
		});
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
			// The position is stored before the upload, so map screens see it even when the
			// request fails.
			LocationHelper.updateCurrentLatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
			uploadLocation(aMapLocation.getLatitude(), aMapLocation.getLongitude());
		}
	}

	/**
	 * Fixes arriving as a plain android Location are ignored.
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
}
