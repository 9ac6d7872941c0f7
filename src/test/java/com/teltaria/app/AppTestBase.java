package com.teltaria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.PhotoEditorActivity;
import com.teltaria.app.activity.WelcomeActivity;
import com.teltaria.app.updater.FriendSyncUpdater;
import com.teltaria.app.util.HttpClient;
import com.teltaria.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Runs the app as its manifest starts it (MainApp, then an activity) against the backend
 * stand-in, started in-process on a free port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected int port;

	@Before
	public void startBackend() throws Exception {
		// Robolectric keeps statics between tests: drop the previous test's broadcasters.
		MainActivity.mBroadcaster = null;
		// Clears the support library's private singleton so the next getInstance builds a new one.
		// Otherwise the previous test's receivers would still be registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The friend sync singleton also outlives a test, so its state is cleared here.
		FriendSyncUpdater.getSingleton().reset();
		port = StandInServer.start(0);
		HttpClient.baseUrl = "http://127.0.0.1:" + port;
	}

	@After
	public void stopBackend() {
		StandInServer.stop();
	}

	/** Starts prosody once (the script returns at once when it already runs). */
	protected static void startProsody() throws Exception {
		StandInServer.startProsody();
	}

	/** Runs the main looper until cond holds (HTTP answers come from worker threads). */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = Instant.now().toEpochMilli() + 30000; // real time: Robolectric fakes System's clock
		while (true) {
			// The looper is idled before each check, so results that worker threads posted to it
			// are applied before cond reads them.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// This runs after the check, so a condition that holds on the last round still passes.
			assertTrue("timed out waiting for " + what, Instant.now().toEpochMilli() < end);
			try {
				// The 20 ms pause gives the worker threads time without a busy spin; 30 s is about
				// 1500 rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() drives the activity through create, start and resume. idle() then runs whatever
		// those steps posted.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c.get();
	}

	/**
	 * Picks a picture from the album through the PhotoBottomDialog that trigger opens, crops it in
	 * PhotoEditorActivity and hands the result back to host.
	 */
	protected static void pickCroppedPhoto(Activity host, View trigger) throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picked = new File(host.getCacheDir(), "picked.png");
		// The picture to pick is a 300x200 PNG, all black because a new TYPE_INT_RGB image is
		// zero-filled.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
		trigger.performClick();
		// Entry 1 of select_pic_item is clicked as the album choice. Reordering that array changes
		// what this picks.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.getResources().getStringArray(R.array.select_pic_item)[1]);
		// Started intents are taken in order: first the album pick, then, once its result is
		// delivered, the editor.
		Intent pick = shadowOf(host).getNextStartedActivity();
		shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent edit = shadowOf(host).getNextStartedActivity();
		PhotoEditorActivity editor = start(PhotoEditorActivity.class, edit);
		editor.findViewById(R.id.ok).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result goes back under the same edit intent, so host matches it to its own
		// request.
		shadowOf(host).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
	}

	/** Starts the activity that the given one last asked for. */
	protected static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started from " + from, intent != null);
		try {
			// The class comes from the intent's component, so this only works for explicit
			// intents.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs in through the welcome screen as a new user would: phone number, "send code", the
	 * code the stand-in wrote to its log, "log in". Answers the MainActivity that the login opens.
	 */
	protected static MainActivity login(String mobile) {
		WelcomeActivity welcome = start(WelcomeActivity.class);
		((EditText) welcome.findViewById(R.id.loginPhoneEditText)).setText(mobile);
		// The code from any earlier login of this number is kept, so the wait accepts only a newly
		// sent one.
		String old = StandInServer.lastCode(mobile);
		welcome.findViewById(R.id.loginSendCodeTextView).performClick();
		waitFor("verify code", () -> StandInServer.lastCode(mobile) != null && !StandInServer.lastCode(mobile).equals(old));
		((EditText) welcome.findViewById(R.id.loginCodeEditText)).setText(StandInServer.lastCode(mobile));
		welcome.findViewById(R.id.loginButton).performClick();
		// A successful login finishes the welcome activity. The MainActivity it asked for is then
		// built by next.
		waitFor("login", welcome::isFinishing);
		return (MainActivity) next(welcome);
	}

	/** The texts of the shown views under root, in layout order. */
	protected static List<String> visibleTexts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	/** Clicks the views under v that show text. */
	protected static void clickText(View v, String text) {
		// The whole text must match exactly. Every matching view under v is clicked, not only the
		// first.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clickText(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}

	/** The first view under the activity's window that matches. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(Activity a, Class<T> cls, Predicate<T> p) {
		return (T) find(a.getWindow().getDecorView(), v -> cls.isInstance(v) && p.test((T) v));
	}

	/** The first view under v (v included, depth first) that matches. */
	protected static View find(View v, Predicate<View> match) {
		if (match.test(v)) {
			return v;
		}
		// The instanceof test in the loop condition means a plain view has no children to search.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), match);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The fragment a FragmentPagerAdapter shows at position of MainActivity's pager. */
	protected static Fragment tab(FragmentActivity main, int position) {
		// This is the tag FragmentPagerAdapter gives its fragments, "android:switcher:<pager
		// id>:<position>". The result is null for a position the pager has not built yet.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** Detaches f and attaches it again, as the back stack does: its view is destroyed and made anew. */
	protected static void remakeView(FragmentActivity host, Fragment f) {
		host.getSupportFragmentManager().beginTransaction().detach(f).commit();
		// Each commit runs at once, so the view is destroyed by the detach before the attach makes
		// it anew.
		host.getSupportFragmentManager().executePendingTransactions();
		host.getSupportFragmentManager().beginTransaction().attach(f).commit();
		host.getSupportFragmentManager().executePendingTransactions();
	}

	/** How many receivers MainActivity.mBroadcaster holds for action. */
	protected static int receivers(String action) {
		// Reads the private action map by reflection. An action that never had a receiver makes
		// get answer null, and size() then throws.
		java.util.Map<String, List<?>> actions = ReflectionHelpers.getField(MainActivity.mBroadcaster, "mActions");
		return actions.get(action).size();
	}

	/** The list's own adapter (without the header wrapper). */
	protected static ListAdapter adapter(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// ListView wraps its adapter in HeaderViewListAdapter when it has headers or footers.
		// Positions in the wrapped adapter then skip those rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static void collect(View v, List<String> out) {
		// A view that is INVISIBLE or GONE hides its whole subtree. Empty and null texts are never
		// listed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
