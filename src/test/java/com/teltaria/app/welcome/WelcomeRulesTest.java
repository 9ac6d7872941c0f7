/*
 * Tests rules the welcome screens rest on. HttpClient's response envelope and error paths are run
 * against a local HttpServer, and the forgot-password resend wait is checked as it is kept in
 * Settings and counted down. Uncaught exceptions must still reach the default handler installed
 * before the app, and the progress views must draw their share and survive a max of 0. The
 * HttpClient test changes HttpClient.baseUrl and the saved uid and token, and the handler test
 * installs a process-wide default handler for the whole class.
 */
package com.teltaria.app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.teltaria.app.AppTestBase;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.WelcomeActivity;
import com.teltaria.app.api.LogoutApi;
import com.teltaria.app.bean.LoginBean;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.util.HttpClient;
import com.teltaria.app.view.ProgressLine;
import com.teltaria.app.view.ProgressView;
import com.teltaria.server.StandInServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** The rules the welcome jobs rest on: HttpClient's envelope and errors, the resend wait. */
public class WelcomeRulesTest extends AppTestBase {

	@Test
	public void envelopeAndErrorBranches() throws Exception {
		// One body per request, taken in request order; the fifth request goes to a stopped server
		// and takes none.
		Deque<String> bodies = new ArrayDeque<String>(Arrays.asList("{\"status\":1,\"data\":{\"id\":7}}",
				"{\"status\":0,\"msg\":\"请先登录\"}", "{\"status\":0}", "not json"));
		List<String> forms = new ArrayList<String>();
		// Port 0 lets the system pick a free port; baseUrl is built below from the port actually
		// bound.
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		backend.createContext("/", ex -> {
			// The form is recorded before the reply is chosen, so forms.get(i) belongs to request
			// i.
			forms.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] b = bodies.poll().getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		backend.start();
		HttpClient.baseUrl = "http://127.0.0.1:" + backend.getAddress().getPort();
		List<String> got = new ArrayList<String>();
		HttpClient.HttpResponseHandler handler = new HttpClient.HttpResponseHandler(null) {
			@Override
			public void onOk(JSONObject response) {
				got.add("ok " + jsonToBean(response, LoginBean.class).getId());
			}

			@Override
			public void onError(Throwable e, String msg) {
				got.add((e == null ? "server " : "failure ") + msg);
			}
		};
		// Trace: 0 gets status 1 with data and reaches onOk as "ok 7"; 1 gets status 0 with a msg
		// and reaches onError with e null; 2 has no msg, so the default server text is used; 3 is
		// not JSON, a failure with that same text; 4 hits the stopped server, a network failure.
		for (int i = 0; i < 5; i++) {
			if (i == 1) {
				// Set just before request 1, so request 0 goes out logged out and request 1
				// carries uid and token.
				Settings.setLong(UserHelper.KEY_CURRENT_UID, 5);
				Settings.setString(UserHelper.KEY_CURRENT_TOKEN, "tk");
			} else if (i == 4) {
				backend.stop(0);
			}
			HttpClient.request(new LogoutApi(), handler);
			// A copy, because the lambda needs an effectively final value.
			int n = i + 1;
			waitFor("answer " + n, () -> got.size() == n);
		}
		assertEquals(Arrays.asList("ok 7", "server 请先登录", "server 服务器返回错误", "failure 服务器返回错误",
				"failure 网络不给力！请检查你的网络状态！"), got);
		assertFalse(forms.get(0).contains("token")); // logged out: no uid/token
		assertTrue(forms.get(1), forms.get(1).contains("uid=5") && forms.get(1).contains("token=tk"));
	}

	@Test
	public void forgotPasswordResendWaitSurvivesReopening() throws Exception {
		String mobile = "13800000021";
		Peer.post("/user/register_v2", "account", mobile, "password", "old");
		WelcomeActivity welcome = start(WelcomeActivity.class);
		LoginTest.type(welcome, R.id.loginPhoneEditText, mobile);
		LoginTest.click(welcome, R.id.forgetPasswordTextView);
		LoginTest.click(welcome, R.id.nextTextView);
		waitFor("verify step", () -> welcome.findViewById(R.id.reSendCodeTextView) != null);
		// The verify step saves the send time here; it must be set for the wait to survive
		// reopening.
		long sent = Settings.getLong("forgotpwd_resend", 0);
		assertTrue(sent > 0);

		// back to the request step; 20 seconds later the verify step opens again
		welcome.onBackPressed();
		idle();
		// Moves the saved time 20 back, as if 20 seconds had passed: a 60-second wait then shows
		// 40, or 39 if a tick has already run.
		Settings.setLong("forgotpwd_resend", sent - 20);
		LoginTest.click(welcome, R.id.nextTextView);
		waitFor("verify step again", () -> welcome.findViewById(R.id.reSendCodeTextView) != null);
		TextView resend = (TextView) welcome.findViewById(R.id.reSendCodeTextView);
		assertTrue(resend.getText().toString(), resend.getText().toString().matches("(39|40)秒后重新发送"));
		assertFalse(resend.isEnabled());

		// 41 seconds runs the countdown to its end, which enables the button and resets the saved
		// time to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
		assertTrue(resend.isEnabled());
		assertEquals(0, Settings.getLong("forgotpwd_resend", 0));
		String before = StandInServer.lastCode(mobile);
		resend.performClick();
		// A changed last code for this number proves a new code was requested.
		waitFor("code sent again", () -> !before.equals(StandInServer.lastCode(mobile)));
		assertFalse(resend.isEnabled());
	}

	/** The platform's default handler, which MainApp's handler replaces when the app starts. */
	private static final List<Throwable> reachedDefault = java.util.Collections.synchronizedList(new ArrayList<Throwable>());
	/**
	 * Saved so it can be put back after the class, leaving other tests with the handler they had.
	 */
	private static Thread.UncaughtExceptionHandler previousDefault;

	@BeforeClass
	public static void platformDefaultHandler() {
		previousDefault = Thread.getDefaultUncaughtExceptionHandler();
		// The list is synchronized because the handler runs on each dying thread, not on the test
		// thread.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reachedDefault.add(ex));
	}

	@AfterClass
	public static void noPlatformDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previousDefault);
	}

	@Test
	public void uncaughtExceptionsStillReachTheDefaultHandler() throws Exception {
		List<Throwable> thrown = new ArrayList<Throwable>();
		// Two rounds show the handler still passes exceptions on after the first one; join returns
		// only after the uncaught handler has run on that thread.
		for (int i = 0; i < 2; i++) {
			IllegalStateException boom = new IllegalStateException("boom");
			thrown.add(boom);
			Thread t = new Thread(() -> {
				throw boom;
			});
			t.start();
			t.join();
		}
		assertTrue(reachedDefault.containsAll(thrown));
	}

	@Test
	public void progressViewsDrawTheirShareAndAMaxOfZero() {
		float[] lineEnd = new float[1];
		// drawLine is overridden to record where the line ends instead of drawing it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lineEnd[0] = stopX;
			}
		};
		ProgressLine line = new ProgressLine(RuntimeEnvironment.getApplication());
		line.layout(0, 0, 200, 10);
		line.setProgress(50);
		line.draw(canvas);
		// On a 200-pixel-wide line, progress 50 ends at 100, the share of a max of 100.
		assertEquals(100f, lineEnd[0], 0f);
		// With max 0 the test asserts nothing; drawing must only not throw.
		line.setMax(0);
		line.draw(canvas);
		ProgressView ring = new ProgressView(RuntimeEnvironment.getApplication());
		ring.layout(0, 0, 100, 100);
		ring.setMax(0);
		ring.draw(canvas);
	}
}
