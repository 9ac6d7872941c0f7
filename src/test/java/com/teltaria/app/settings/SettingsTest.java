package com.teltaria.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltaria.app.AppTestBase;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.Settings;
import com.teltaria.app.activity.ChangeSettingActivity;
import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.fragment.setting.ChangeSettingProcessor;
import com.teltaria.app.activity.SettingActivity;
import com.teltaria.app.activity.WebActivity;
import com.teltaria.app.helper.UserHelper;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.server.StandInServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class SettingsTest extends AppTestBase {
	/**
	 * Assigned by openSettings, and once by start in the nickname test; text and the view lookups
	 * read from it.
	 */
	private SettingActivity settings;

	/** Logs in and opens settings from MainActivity's header menu. */
	private SettingActivity openSettings(String mobile) {
		MainActivity main = login(mobile);
		main.findViewById(R.id.headerMenu).performClick();
		// The header menu is a PopupWindow, so it is reached through the application shadow rather
		// than through the activity's views.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.settingItem).performClick();
		return settings = (SettingActivity) next(main);
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private static UserEntity me() {
		return UserEntity.getUser(UserHelper.getCurrentUid());
	}

	/**
	 * Returns a supplier, so the latest toast is read again each time the condition is evaluated
	 * rather than once.
	 */
	private static BooleanSupplier toast(String text) {
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** H1: album picture → crop → avatar uploaded; then the cover the same way. */
	@Test
	public void albumPictureCroppedBecomesAvatarAndCover() throws Exception {
		openSettings("13700000001");
		// Avatar and cover go through the same pick-and-crop flow, one after the other.
		for (int id : new int[] {R.id.avatarImageView, R.id.cover}) {
			pickCroppedPhoto(settings, settings.findViewById(id));
		}
		waitFor("avatar and cover", () -> me().getAvatar() != null && me().getAvatar().startsWith(StandInServer.baseUrl())
				&& me().getCover() != null && me().getCover().startsWith(StandInServer.baseUrl()));
	}

	/** H2: gender flips; a birthday before 1970 is refused, 1970-1-1 is taken. */
	@Test
	public void genderTogglesAndBirthdayKeepsItsLowerBound() {
		openSettings("13700000002");
		// A missing gender counts as 0, so the expected flip is from 0 to 1.
		int before = me().getGender() == null ? 0 : me().getGender();
		Long birthday = me().getBirthday();
		settings.findViewById(R.id.sexImageView).performClick();
		waitFor("gender", () -> me().getGender() != null && me().getGender() == (before == 1 ? 0 : 1));

		settings.findViewById(R.id.birthdayLayout).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 11 is the last month. This date is one day before
		// the lower bound, and it must leave the stored birthday unchanged.
		picker.updateDate(1969, 11, 31);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Either refusal message is accepted, matched on a fragment of its text.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(">.<") || ShadowToast.getTextOfLatestToast().contains("- -"));
		assertEquals(birthday, me().getBirthday());

		settings.findViewById(R.id.birthdayLayout).performClick();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is the first month; the lower bound itself is accepted, and the label shows it
		// without zero padding.
		picker.updateDate(1970, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("birthday", () -> "1970-1-1".equals(text(R.id.birthday)));
		assertNotNull(me().getBirthday());
	}

	/** H3: nickname through ChangeSettingActivity shows in settings. */
	@Test
	public void nicknameChangeShowsInSettings() {
		openSettings("13700000003");
		settings.findViewById(R.id.nicknameLayout).performClick();
		Activity change = next(settings);
		((EditText) change.findViewById(R.id.newSetting)).setText("新昵称");
		change.findViewById(R.id.newSetitng_done).performClick();
		waitFor("saved", change::isFinishing);
		assertEquals("新昵称", me().getDisplayName());
		// A freshly started SettingActivity proves the nickname is read back from storage, not
		// just left in the old screen's view.
		settings = start(SettingActivity.class);
		assertEquals("新昵称", text(R.id.nikeName));
	}

	/** ChangeSettingProcessor's checks: a line break or a lone space, and a malformed email, are refused. */
	@Test
	public void processorRefusesBadText() {
		login("13700000010");
		// Each case is a setting type, an input and the toast expected for it; every case must
		// keep the editor open.
		for (String[] c : new String[][] {{ChangeSettingProcessor.signature, "a\nb", "亲，请输入正确内容。。>.<!"},
				{ChangeSettingProcessor.school, " ", "亲，请输入正确内容。。>.<!"},
				{ChangeSettingProcessor.email, "me-at-example.org", "请输入有效的邮箱信息"}}) {
			// The editor is started directly with the current uid and the type extra, without
			// going through settings.
			Activity change = start(ChangeSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChangeSettingActivity.class)
					.putExtra("uid", UserHelper.getCurrentUid()).putExtra("type", c[0]));
			((EditText) change.findViewById(R.id.newSetting)).setText(c[1]);
			change.findViewById(R.id.newSetitng_done).performClick();
			idle();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertFalse(change.isFinishing());
		}
		// None of the refused inputs may have stored an email.
		assertEquals(null, me().getEmail());
	}

	/** H4: email through UpdateAccountApi. */
	@Test
	public void emailChangeIsStored() {
		openSettings("13700000004");
		settings.findViewById(R.id.editMailTextView).performClick();
		Activity change = next(settings);
		((EditText) change.findViewById(R.id.newSetting)).setText("me@example.org");
		change.findViewById(R.id.newSetitng_done).performClick();
		waitFor("saved", change::isFinishing);
		assertEquals("me@example.org", me().getEmail());
	}

	/** H5: new phone number, its code, countdown under set_resend, number shown. */
	@Test
	public void phoneChangeWithCodeShowsNewNumber() {
		openSettings("13700000005");
		// left within 100 ms of opening (before it asks for the keyboard), then opened again
		settings.findViewById(R.id.editPhone).performClick();
		idle();
		settings.getSupportFragmentManager().popBackStackImmediate();
		// Idling 200 ms after the pop lets any delayed work from the first opening come due after
		// the page has closed; the second opening must still work.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		settings.findViewById(R.id.editPhone).performClick();
		idle();
		((EditText) settings.findViewById(R.id.phoneEditText)).setText("13712345678");
		settings.findViewById(R.id.next).performClick();
		waitFor("code page", () -> settings.findViewById(R.id.reSendCodeTextView) != null);
		// The confirm button must lie fully inside the window once the code page is shown.
		assertInWindow(settings.findViewById(R.id.okTextViewButton));
		// Sending the code must store a positive set_resend value and leave the resend link
		// disabled.
		assertTrue(Settings.getLong("set_resend", 0) > 0);
		assertFalse(settings.findViewById(R.id.reSendCodeTextView).isEnabled());
		// back within the resend interval with another number: a code is sent to that one
		settings.getSupportFragmentManager().popBackStackImmediate();
		((EditText) settings.findViewById(R.id.phoneEditText)).setText("13712345679");
		settings.findViewById(R.id.next).performClick();
		waitFor("code page", () -> settings.findViewById(R.id.reSendCodeTextView) != null);
		// A code recorded for the second number shows that the running countdown did not block
		// sending to a different number.
		assertNotNull(StandInServer.lastCode("13712345679"));
		((EditText) settings.findViewById(R.id.verifyCodeEditText)).setText(StandInServer.lastCode("13712345679"));
		settings.findViewById(R.id.okTextViewButton).performClick();
		waitFor("new number", () -> "13712345679".equals(text(R.id.phone)));
		assertEquals("13712345679", me().getMobile());
	}

	/** H6: password set with the code sent to the account. */
	@Test
	public void passwordChangeWithCode() {
		openSettings("13700000006");
		settings.findViewById(R.id.new_pw_layout).performClick();
		idle();
		assertInWindow(settings.findViewById(R.id.okTextViewButton));
		settings.findViewById(R.id.sendCodeTextView).performClick();
		// The code is sent to the account's own number, so it is looked up under that number.
		waitFor("code", () -> StandInServer.lastCode("13700000006") != null);
		((EditText) settings.findViewById(R.id.verifyCodeEditText)).setText(StandInServer.lastCode("13700000006"));
		((EditText) settings.findViewById(R.id.passwordEditText)).setText("secret1");
		((EditText) settings.findViewById(R.id.pwdEditText2)).setText("secret2");
		// The mismatched pair goes first and must raise the mismatch dialog; the matching pair
		// then succeeds.
		settings.findViewById(R.id.okTextViewButton).performClick();
		idle();
		// shown among the dialogs: the "code sent" one may come after it
		assertTrue(dialogTexts().contains(settings.getString(R.string.password_no_match)));
		((EditText) settings.findViewById(R.id.pwdEditText2)).setText("secret1");
		settings.findViewById(R.id.okTextViewButton).performClick();
		waitFor("changed", toast(settings.getString(R.string.edit_success)));
		// has_password 1 from the server confirms that the new password reached the backend.
		assertEquals(1, Peer.app().call("/user/check_password").optJSONObject("data").optInt("has_password"));
	}

	/** H7: QQ and Weibo bound through the sign-in stand-in, rows show the nicknames, then unbound. */
	@Test
	public void bindAndUnbindQQAndWeibo() {
		System.setProperty("sharesdk.QZone.userId", "qq-1");
		System.setProperty("sharesdk.QZone.userName", "企鹅");
		System.setProperty("sharesdk.SinaWeibo.userId", "wb-1");
		System.setProperty("sharesdk.SinaWeibo.userName", "微博君");
		System.setProperty("sharesdk.SinaWeibo.expiresTime", "4102444800000");
		try {
			openSettings("13700000007");
			// Each button toggles: after binding it reads unbind, and a second click clears the
			// nickname row.
			settings.findViewById(R.id.bindqq).performClick();
			waitFor("qq bound", () -> "企鹅".equals(text(R.id.qqnikname)));
			settings.findViewById(R.id.bindweibo).performClick();
			waitFor("weibo bound", () -> "微博君".equals(text(R.id.weibonikename)));
			assertEquals(settings.getString(R.string.unbind), text(R.id.bindqq));
			assertTrue(me().isBindQQ() && me().isBindWeibo());

			settings.findViewById(R.id.bindqq).performClick();
			waitFor("qq unbound", () -> text(R.id.qqnikname).isEmpty());
			settings.findViewById(R.id.bindweibo).performClick();
			waitFor("weibo unbound", () -> text(R.id.weibonikename).isEmpty());
			assertEquals(settings.getString(R.string.bind), text(R.id.bindweibo));
			assertFalse(me().isBindQQ() || me().isBindWeibo());
		} finally {
			// Clears each of the five keys set above, rebuilt from its suffix.
			for (String k : new String[] {"QZone.userId", "QZone.userName", "SinaWeibo.userId", "SinaWeibo.userName", "SinaWeibo.expiresTime"}) {
				System.clearProperty("sharesdk." + k);
			}
		}
	}

	/** H8: turning encounter notices off goes to the server and the ring setting is kept. */
	@Test
	public void notificationPreferencesAreStored() {
		openSettings("13700000008");
		settings.findViewById(R.id.message_notice_setting).performClick();
		Activity prefs = next(settings);
		// Lets pending main-looper work on the new screen run before the boxes are toggled.
		idle();
		((CheckBox) prefs.findViewById(R.id.meets)).setChecked(false);
		((CheckBox) prefs.findViewById(R.id.ring)).setChecked(false);
		// Unchecking meets must reach the user record as encount 0.
		waitFor("auth saved", () -> me().getEncount() != null && me().getEncount() == 0);
		// near-field notices, not on this screen, stay on at the backend
		assertEquals(1, Peer.ok(Peer.app().call("/user/update_profile")).optJSONObject("auth").optInt("nfchat"));
		// The ring choice is kept locally in Settings; because the read defaults to true, a
		// missing key would also fail this assertion.
		assertFalse(Settings.getBoolean("ring", true));
	}

	/** H9: about → website in WebActivity. */
	@Test
	public void aboutOpensWebsite() {
		openSettings("13700000009");
		settings.findViewById(R.id.aboutLayout).performClick();
		Activity about = next(settings);
		about.findViewById(R.id.website_link).performClick();
		Activity web = next(about);
		assertTrue(web instanceof WebActivity);
		ViewGroup webRoot = web.findViewById(R.id.webRoot);
		assertTrue(webRoot.getChildAt(0).getBottom() < webRoot.getHeight()); // the header bar leaves room for the page
		assertEquals("http://www.appsite.example/", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** The view is laid out inside its window (not pushed out by a header bar). */
	private static void assertInWindow(View v) {
		// Runs 100 ms of main-looper time first, so delayed layout work finishes before the view
		// is measured.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// at[1] is the view's top in window coordinates, and adding the height gives its bottom,
		// which must not pass the root's height; a zero height also fails.
		assertTrue(v.getHeight() > 0 && at[1] + v.getHeight() <= v.getRootView().getHeight());
	}

	static List<String> dialogTexts() {
		List<String> texts = new ArrayList<String>();
		// Collects the message of every shown dialog, with null for a dialog that has no standard
		// message view, so a test can find a message whatever the dialogs' order.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView msg = d.findViewById(android.R.id.message);
			texts.add(msg == null ? null : msg.getText().toString());
		}
		return texts;
	}
}
