/*
 * Covers the welcome flow against StandInServer: a stored login going straight to the main screen,
 * phone and code login, registration with a cropped avatar, login through QZone and SinaWeibo
 * accounts, and the three-step password reset. Third-party sign-ins are set as system properties
 * named sharesdk.<platform>.<field>, and forgetSignIns clears them after each test so later tests
 * see none. Verification codes are read from the server with lastCode. The last tests check the
 * photo editor's crop ratio and file naming, and that a recreated or resumed main screen keeps its
 * broadcast and back-key handling.
 */
package com.teltaria.app.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.teltaria.app.AppTestBase;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.PhotoEditorActivity;
import com.teltaria.app.activity.WelcomeActivity;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.util.FileUtil;
import com.teltaria.app.xmpp.XService;
import com.teltaria.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/** Jobs A1–A5: start, phone login, register, QQ/Weibo login, forgot password. */
public class LoginTest extends AppTestBase {

	@After
	public void forgetSignIns() {
		// Clears userId, token and userName for both platforms, whether or not the test set them.
		for (String p : new String[] {"QZone", "SinaWeibo"}) {
			System.clearProperty("sharesdk." + p + ".userId");
			System.clearProperty("sharesdk." + p + ".token");
			System.clearProperty("sharesdk." + p + ".userName");
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the queued main-looper work after the click, so the handler's immediate effects are
		// visible to the caller.
		idle();
	}

	/** Class names of the services asked to start since the last call. */
	static List<String> startedServices() {
		List<String> out = new ArrayList<String>();
		Intent i;
		// Drains the queue of started-service intents, so a later call sees only services started
		// after this one.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			out.add(i.getComponent().getClassName());
		}
		return out;
	}

	static MainActivity mainAfter(Activity from) {
		// Waits for the previous screen to finish, then takes the activity it started, which must
		// be MainActivity.
		waitFor("main screen", from::isFinishing);
		return (MainActivity) next(from);
	}

	@Test
	public void loggedInUserGoesStraightToMainOnNextStart() {
		login("13800000002");
		// Empties the started-service queue, so the check below sees only services from the new
		// start.
		startedServices();
		UserHelper.setUserEntity(null); // a new process has no cached user
		WelcomeActivity welcome = start(WelcomeActivity.class);
		// With a stored login the welcome screen finishes at once and starts MainActivity and
		// XService.
		assertTrue(welcome.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startedServices().contains(XService.class.getName()));
		assertEquals("13800000002", UserHelper.getCurrentUserInfo().getMobile());
	}

	@Test
	public void phoneAndCodeLogIn() {
		String mobile = "13800000001";
		WelcomeActivity welcome = start(WelcomeActivity.class);
		TextView send = (TextView) welcome.findViewById(R.id.loginSendCodeTextView);

		// Without a number the button shows only the invalid-phone dialog; the toast count below
		// shows that no server error came back.
		click(welcome, R.id.loginSendCodeTextView); // no phone number: a message, no request
		assertEquals(welcome.getString(R.string.reg_phone_invalid),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type(welcome, R.id.loginPhoneEditText, mobile);
		click(welcome, R.id.loginSendCodeTextView);
		// A successful send disables the button and shows a countdown in whole seconds.
		waitFor("resend countdown", () -> !send.isEnabled());
		assertTrue(send.getText().toString(), send.getText().toString().matches("\\d+秒后重新发送"));
		assertEquals(0, ShadowToast.shownToastCount()); // the empty number drew no server error

		String code = StandInServer.lastCode(mobile);
		// Picks a code sure to differ from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(welcome, R.id.loginCodeEditText, code.equals("000000") ? "111111" : "000000");
		click(welcome, R.id.loginButton);
		waitFor("server message", () -> ShadowToast.getTextOfLatestToast() != null);
		// The server's error text appears as a toast, and the welcome screen stays open.
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(welcome.isFinishing());

		type(welcome, R.id.loginCodeEditText, code);
		click(welcome, R.id.loginButton);
		MainActivity main = mainAfter(welcome);
		assertFalse(main.isFinishing());
		assertEquals(mobile, UserEntity.getUser(UserHelper.getCurrentUid()).getMobile());
		assertTrue(startedServices().contains(XService.class.getName()));
	}

	@Test
	public void registerOpensMainWithTheNewAccount() throws Exception {
		String mobile = "13800000003";
		WelcomeActivity welcome = start(WelcomeActivity.class);
		click(welcome, R.id.toRegisterTextView);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.registerPanel).getVisibility());
		type(welcome, R.id.regPhoneEditText, mobile);
		click(welcome, R.id.regSendCodeTextView);
		waitFor("verify code", () -> StandInServer.lastCode(mobile) != null);
		type(welcome, R.id.regCodeEditText, StandInServer.lastCode(mobile));
		type(welcome, R.id.regPasswordEditText, "secret1");
		type(welcome, R.id.regNameEditText, "小明");
		click(welcome, R.id.regMaleRadioButton);
		pickCroppedPhoto(welcome, welcome.findViewById(R.id.regAvatarImageView));
		click(welcome, R.id.registerButton);
		mainAfter(welcome);
		UserEntity me = UserEntity.getUser(UserHelper.getCurrentUid());
		assertEquals("小明", me.getDisplayName());
		// The avatar is stored as a server URL, so the cropped photo went to the server.
		assertTrue(me.getAvatar().startsWith(StandInServer.baseUrl()));
		// The male radio button maps to gender 1.
		assertEquals(1, me.getGender().intValue());
	}

	@Test
	public void qqLoginOfNewAccountRegistersWithQQBound() {
		System.setProperty("sharesdk.QZone.userId", "qq42");
		System.setProperty("sharesdk.QZone.token", "qqtoken");
		System.setProperty("sharesdk.QZone.userName", "小Q");
		String mobile = "13800000004";
		WelcomeActivity welcome = start(WelcomeActivity.class);
		click(welcome, R.id.qqLoginButton);
		// An unknown QZone account opens the registration panel, filled in with the platform's
		// user name.
		waitFor("register with QQ", () -> welcome.findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE);
		assertEquals("小Q", text(welcome, R.id.regNameEditText));
		assertEquals("注册后绑定QQ：小Q", text(welcome, R.id.regPlatformTextView));
		type(welcome, R.id.regPhoneEditText, mobile);
		click(welcome, R.id.regSendCodeTextView);
		waitFor("verify code", () -> StandInServer.lastCode(mobile) != null);
		type(welcome, R.id.regCodeEditText, StandInServer.lastCode(mobile));
		type(welcome, R.id.regPasswordEditText, "secret1");
		click(welcome, R.id.registerButton);
		mainAfter(welcome);
		assertTrue(UserHelper.getCurrentUserInfo().isBindQQ());
	}

	@Test
	public void weiboLoginOfBoundAccount() throws Exception {
		// Registers an account already bound to the Weibo id wb7, directly through the server.
		JSONObject account = Peer.post("/user/register_v2", "account", "13800000005", "password", "p",
				"weibo_id", "wb7", "weibo_token", "old").getJSONObject("data");
		System.setProperty("sharesdk.SinaWeibo.userId", "wb7");
		System.setProperty("sharesdk.SinaWeibo.token", "wbtoken");
		WelcomeActivity welcome = start(WelcomeActivity.class);
		click(welcome, R.id.weiboLoginButton);
		mainAfter(welcome);
		// Signing in with the same Weibo id opens that account, even though the token differs.
		assertEquals(account.getLong("id"), UserHelper.getCurrentUid());
		assertTrue(UserHelper.getCurrentUserInfo().isBindWeibo());
	}

	@Test
	public void forgotPasswordThreeStepsLogIn() throws Exception {
		String mobile = "13800000006";
		long uid = Peer.post("/user/register_v2", "account", mobile, "password", "old").getJSONObject("data").getLong("id");
		WelcomeActivity welcome = start(WelcomeActivity.class);
		type(welcome, R.id.loginPhoneEditText, mobile);
		click(welcome, R.id.forgetPasswordTextView);
		assertEquals(mobile, text(welcome, R.id.accountEditText));
		click(welcome, R.id.nextTextView);
		// Waiting for a view that belongs only to the next step shows that the step has changed.
		waitFor("verify step", () -> welcome.findViewById(R.id.verifyCodeEditText) != null);
		assertEquals(mobile, text(welcome, R.id.nameTextView));
		// The resend button starts disabled, since a code was just sent.
		assertFalse(welcome.findViewById(R.id.reSendCodeTextView).isEnabled());
		type(welcome, R.id.verifyCodeEditText, StandInServer.lastCode(mobile));
		click(welcome, R.id.okTextViewButton);
		waitFor("setup step", () -> welcome.findViewById(R.id.passwordEditText) != null);
		type(welcome, R.id.passwordEditText, "new-secret");
		type(welcome, R.id.pwdEditText2, "new-secret");
		click(welcome, R.id.okTextViewButton);
		mainAfter(welcome);
		assertEquals(uid, UserHelper.getCurrentUid());
		assertEquals(mobile, UserHelper.getCurrentUserInfo().getMobile());
	}

	@Test
	public void forgotPasswordAnswerAfterLeavingTheVerifyStep() throws Exception {
		String mobile = "13800000031";
		Peer.post("/user/register_v2", "account", mobile, "password", "old");
		WelcomeActivity welcome = start(WelcomeActivity.class);
		type(welcome, R.id.loginPhoneEditText, mobile);
		click(welcome, R.id.forgetPasswordTextView);
		click(welcome, R.id.nextTextView);
		waitFor("verify step", () -> welcome.findViewById(R.id.verifyCodeEditText) != null);
		type(welcome, R.id.verifyCodeEditText, StandInServer.lastCode(mobile));
		// Clicked without idling, so the server's answer is still pending when back is pressed.
		welcome.findViewById(R.id.okTextViewButton).performClick();
		welcome.onBackPressed(); // back to the request step before the answer comes
		// Polls for up to 30 seconds of real time until the main looper has queued work, the
		// server's answer arriving from another thread.
		long end = Instant.now().toEpochMilli() + 30000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && Instant.now().toEpochMilli() < end) {
			Thread.sleep(20);
		}
		idle(); // the answer reaches the left step
		// The answer meant for the step already left must not move the screen on to the password
		// step.
		assertNull(welcome.findViewById(R.id.passwordEditText));
	}

	@Test
	public void photoEditorKeepsTheCallersRatioAndNamesFilesWithoutExtension() throws Exception {
		File picked = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photos.d"), "picked");
		// Only the folder name contains a dot; the picked file itself has no extension.
		picked.getParentFile().mkdirs(); // a '.' in the folder only
		// A 300x200 picture, whose 3:2 ratio differs from the requested 2:1.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
		PhotoEditorActivity editor = start(PhotoEditorActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PhotoEditorActivity.class).putExtra(PhotoEditorActivity.IMAGE_URI, picked.getPath())
				.putExtra(PhotoEditorActivity.ASPECT_RATIO_X, 200).putExtra(PhotoEditorActivity.ASPECT_RATIO_Y, 100));
		RectF crop = ((CropImageView) editor.findViewById(R.id.cropImageView)).getActualCropRect();
		// The crop rectangle's width over height is 2 within 0.05, matching ASPECT_RATIO_X 200
		// over ASPECT_RATIO_Y 100.
		assertEquals(crop.toString(), 2f, crop.width() / crop.height(), 0.05f);
		editor.findViewById(R.id.ok).performClick();
		File saved = (File) shadowOf(editor).getResultIntent().getSerializableExtra(PhotoEditorActivity.IMAGE_URI);
		// The saved file lands in the folder that FileUtil.getNewFile uses and gets a .jpg name,
		// although the source had no extension.
		assertEquals(FileUtil.getNewFile(editor, "x").getParentFile(), saved.getParentFile());
		assertTrue(saved.getName(), saved.getName().endsWith(".jpg") && saved.exists());
	}

	@Test
	public void mainScreenRecreatedOrBroughtBackKeepsBroadcastsAndBackKey() {
		MainActivity first = login("13800000032");
		// Reads the shadow's private controller field, so the activity that replaces the recreated
		// one can be fetched.
		ActivityController<MainActivity> c = ReflectionHelpers.getField(shadowOf(first), "controller");
		first.recreate(); // the system destroys it and makes a new one, e.g. on rotation
		idle();
		MainActivity main = c.get();
		assertNotSame(first, main);
		// SWITCH_TO_SESSION_ACTION moves the new activity's pager to page 2, while the destroyed
		// one stays at 0, which shows that its receiver was released.
		MainActivity.mBroadcaster.sendBroadcast(new Intent(MainActivity.SWITCH_TO_SESSION_ACTION));
		idle();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(0, ((ViewPager) first.findViewById(R.id.pager)).getCurrentItem()); // released

		// Runs the lifecycle through saving state and back to resumed, as when the app goes to the
		// background and returns.
		c.pause().saveInstanceState(new Bundle()).stop().restart().start().resume(); // background and back
		main.addFragment(new Fragment(), true);
		idle();
		// After that round trip, back must still pop the added fragment and leave the back stack
		// empty.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
	}
}
