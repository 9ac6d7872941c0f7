package com.teltaria.app.helper;

import com.amap.api.maps2d.model.LatLng;

/**
 * The device's last known position, shared by the map screens; null before the first fix.
 */
public class LocationHelper {
	/**
	 * volatile, so a fix stored on one thread is seen by readers on any other thread.
	 */
	private static volatile LatLng sCurrentLatLng;

	public static LatLng getCurrentLatLng() {
		return sCurrentLatLng;
	}

	public static void updateCurrentLatLng(double latitude, double longitude) {
		sCurrentLatLng = new LatLng(latitude, longitude);
	}
}
