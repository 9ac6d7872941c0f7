package com.teltaria.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.teltaria.app.activity.MainActivity;
import com.teltaria.app.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (README): the app from its manifest, MainApp then the LAUNCHER activity;
 * prints the shown activity and its texts and writes a PNG of the screen under target/; then logs
 * in through the welcome screen against the backend stand-in and shows MainActivity's tabs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {

	@Test
	public void freshStartShowsWelcomeThenMainTabsAfterLogin() throws Exception {
		startProsody();
		Activity welcome = start(WelcomeActivity.class);
		List<String> texts = show(welcome, "start-welcome.png");
		// A fresh start must stay on the welcome screen; only the login below may leave it.
		assertTrue(texts.toString(), !welcome.isFinishing());

		MainActivity main = login("13800000000");
		texts = show(main, "start-main.png");
		// containsAll ignores order and any other texts, so this holds as long as all four tab
		// titles are shown.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("动态", "感应", "聊天", "朋友")));
	}

	static List<String> show(Activity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out at a fixed 480x800 before drawing. Without this
		// pass its views have no size, and the PNG comes out empty.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so the PNG lands in target/
		// under wherever the test runs.
		File file = new File("target", png);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		List<String> texts = visibleTexts(root);
		System.out.println("Shown: " + activity.getClass().getName());
		System.out.println("Texts: " + texts);
		System.out.println("Screen: " + file.getAbsolutePath());
		return texts;
	}
}
