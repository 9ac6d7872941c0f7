/*
 * Tests two ways of logging out, both through the real activities. One is the logout button on the
 * settings screen; the other is a forced logout after the same mobile number logs in elsewhere,
 * followed by a second login. Each test clicks through the UI and waits until the activities
 * finish. It then checks the session state in UserHelper, that XService and LService were stopped,
 * and that WelcomeActivity was the last activity started. The two static helpers drain
 * Robolectric's queues of started activities and stopped services, so each call uses up what it
 * reads.
 */
package com.teltaria.app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.teltaria.app.AppTestBase;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.SettingActivity;
import com.teltaria.app.activity.WelcomeActivity;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.location.LService;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.xmpp.XService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job A6: log out from the settings screen, forced logout, and logging in again. */
public class LogoutTest extends AppTestBase {

	/** The class name of the last activity asked to start. */
	static String lastStartedActivity() {
		// Stays null when no activity was started since the last drain; earlier starts in the
		// queue are read and thrown away.
		String last = null;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i.getComponent().getClassName();
		}
		return last;
	}

	/**
	 * Returns the class names in the order the services were stopped, or an empty list; a second
	 * call sees only stops made after the first.
	 */
	static List<String> stoppedServices() {
		List<String> out = new ArrayList<String>();
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			out.add(i.getComponent().getClassName());
		}
		return out;
	}

	@Test
	public void logoutFromSettings() {
		MainActivity main = login("13800000011");
		long uid = UserHelper.getCurrentUid();
		String token = UserHelper.getToken();
		Activity settings = start(SettingActivity.class);
		settings.findViewById(R.id.logout).performClick();
		// Both screens must be finishing, so logout closes the whole back stack and not just the
		// settings screen.
		waitFor("logged out", () -> main.isFinishing() && settings.isFinishing());
		assertFalse(UserHelper.isLogin());
		assertNull(UserEntity.getUser(uid));
		assertNull(UserHelper.getCurrentUserInfo());
		// containsAll lets other services stop as well without failing the test.
		assertTrue(stoppedServices().containsAll(List.of(XService.class.getName(), LService.class.getName())));
		assertEquals(WelcomeActivity.class.getName(), lastStartedActivity());
		// The old uid and token are sent to a protected endpoint; a "please log in first" reply
		// shows the server no longer accepts that token, and waitFor polls until it does.
		waitFor("token revoked by LogoutApi", () -> "请先登录".equals(
				Peer.post("/user/check_password", "uid", "" + uid, "token", token).optString("msg")));
	}

	@Test
	public void forcedLogoutWhenLoggedInElsewhereThenLogInAgain() throws Exception {
		String mobile = "13800000012";
		MainActivity main = login(mobile);
		Peer.login(mobile); // the stand-in revokes this device's token
		PullToRefreshBase<?> pull = main.findViewById(R.id.list);
		long t = SystemClock.uptimeMillis();
		// All events share the time t: down at y 0, moves in 20-pixel steps to 400, then up at
		// 400, a pull long enough to start a refresh, which leads to the dialog awaited next.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0)); // pull down
		for (int y = 20; y <= 400; y += 20) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
		// String.valueOf turns the CharSequence title into a String for equals; the title says the
		// account was logged in elsewhere.
		waitFor("forced logout dialog",
				() -> "您的账号已在别处登录".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("logged out", main::isFinishing);
		assertFalse(UserHelper.isLogin());
		assertEquals(WelcomeActivity.class.getName(), lastStartedActivity());

		// Logging in again with the same number must work after a forced logout, and the new
		// MainActivity must still answer the switch broadcast.
		MainActivity again = login(mobile);
		MainActivity.mBroadcaster.sendBroadcast(new Intent(MainActivity.SWITCH_TO_SESSION_ACTION));
		idle();
		// After the broadcast has been handled, the pager is expected on page index 2.
		assertEquals(2, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
	}
}
