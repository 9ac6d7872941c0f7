/*
 * Base for the discover tests. It logs a user in, then drains the services the app asked to start,
 * running at most one location service and, when asked, one XMPP service. It then waits for the
 * XMPP connection if that service ran. moveTo feeds a network fix through the shadow
 * LocationManager. The static MainApp.xmppManager is shut down after each test so a connection
 * cannot carry into the next one.
 */
package com.teltaria.app.discover;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.teltaria.app.AppTestBase;
import com.teltaria.app.MainApp;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.location.LService;
import com.teltaria.app.xmpp.XService;
import com.teltaria.app.xmpp.XmppManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logged-in app with its location service (and, when asked, its XMPP service) running. */
abstract class DiscoverTestBase extends AppTestBase {
	protected MainActivity main;

	/**
	 * Runs after every test, including failed ones.
	 */
	@After
	public void stopXmpp() {
		if (MainApp.xmppManager != null) {
			MainApp.xmppManager.shutdown();
		}
	}

	/** Logs in and runs the services that the login and MainActivity start. */
	protected MainActivity loginWithServices(String mobile, boolean xmpp) throws Exception {
		// the stand-in provisions an XMPP account at every login
		startProsody();
		main = login(mobile);
		boolean online = false;
		Intent i;
		boolean location = false;
		// getNextStartedService removes one queued intent per call, so this drains the whole
		// queue. Intents that match neither branch are consumed and dropped. A second LService
		// intent is skipped by the location flag, and a second XService intent is skipped because
		// xmpp is cleared.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String cls = i.getComponent().getClassName();
			if (cls.equals(LService.class.getName()) && !location) {
				// Flags 0 and start id 1, as for a first start.
				Robolectric.buildService(LService.class, i).create().startCommand(0, 1);
				location = true;
			} else if (xmpp && cls.equals(XService.class.getName())) {
				Robolectric.buildService(XService.class, i).create().startCommand(0, 1);
				xmpp = false;
				online = true;
			}
		}
		// Waits only if an XService intent was actually found; with xmpp true but none queued,
		// online stays false and nothing waits.
		if (online) {
			waitFor("xmpp online", () -> MainApp.xmppManager != null
					&& MainApp.xmppManager.getConnectionState() == XmppManager.XmppConnectionState.Connected);
		}
		return main;
	}

	/** The device reports a network fix at lat/lng. */
	protected static void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// Stamps the fix with both the wall clock and the elapsed-realtime clock.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		// Idles so the simulated fix reaches its listeners before returning.
		idle();
	}
}
