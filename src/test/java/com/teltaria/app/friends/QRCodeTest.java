/*
 * Drives the add-friend QR dialog under Robolectric. It first decodes the code the dialog shows
 * for the logged-in user. It then feeds synthetic camera preview frames carrying chosen texts and
 * checks which texts open a user's profile and which raise an invalid-code alert. open reaches the
 * dialog through the add-friend list, and scan builds on open by pressing scan, attaching the
 * preview surface and handing the dialog one frame. The test chains these on one activity and pops
 * the back stack after each profile, so the next open starts from the add-friend list again.
 */
package com.teltaria.app.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teltaria.app.Peer;
import com.teltaria.app.R;
import com.teltaria.app.activity.AddFriendActivity;
import com.teltaria.app.activity.fragment.friend.FriendAddFromQRCodeDialog;
import com.teltaria.app.activity.fragment.userhome.UserHomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class QRCodeTest extends FriendsTestBase {

	/** Opens the QR dialog from its row of the add-friend screen. */
	private static FriendAddFromQRCodeDialog open(AddFriendActivity add) {
		ListView lv = (ListView) add.findViewById(R.id.listView);
		// Position 3 of the add-friend list is the row that opens this dialog; the view argument
		// is null, so only the position and id reach the click.
		lv.performItemClick(null, 3, 0);
		// Runs 300 ms of virtual main-looper time so the dialog fragment is committed before it is
		// looked up by its tag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return (FriendAddFromQRCodeDialog) add.getSupportFragmentManager().findFragmentByTag("QRCODE");
	}

	/** "Scan", then the camera hands the dialog a preview frame (NV21) holding text's QR code. */
	private static void scan(AddFriendActivity add, String text) throws Exception {
		FriendAddFromQRCodeDialog d = open(add);
		d.getView().findViewById(R.id.qrcodeScanButton).performClick();
		// surfaceCreated is called by hand with the view's holder, because no surface callback
		// fires on its own under Robolectric.
		d.surfaceCreated(((SurfaceView) d.getView().findViewById(R.id.qrcodeScanSurfaceView)).getHolder());
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame is a full luminance plane followed by an interleaved chroma plane of half
		// that size, so it takes width*height*3/2 bytes; for example, 640x480 gives 307200 Y bytes
		// plus 153600 chroma bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The code is a square whose side is the preview's height, so it fits the frame's shorter
		// side when the preview is wider than it is tall.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the Y plane is written: dark modules become 0 and light ones 255, and the x
				// < getWidth() guard keeps the columns right of the square code light.
				frame[y * size.width + x] = (byte) (x < m.getWidth() && m.get(x, y) ? 0 : 255);
			}
		}
		d.onPreviewFrame(frame, camera);
		idle();
	}

	private static UserHomeFragment shownHome(AddFriendActivity add) {
		return (UserHomeFragment) SearchUserTest.shown(add);
	}

	/** F5: one's own code reads mxid<mixin number>; scanned MIXIN_<uid> / mxid<number> open that user; others are refused. */
	@Test
	public void ownCodeAndScannedCodes() throws Exception {
		Peer me = Peer.register("13800000005", "我");
		Peer li = Peer.register("13900000005", "李四");
		Peer zhao = Peer.register("13900000015", "赵六");
		login("13800000005");
		AddFriendActivity add = start(AddFriendActivity.class);

		FriendAddFromQRCodeDialog d = open(add);
		// Reads back the bitmap the dialog put in its image view and decodes it with ZXing (ARGB
		// pixels to luminance, then binarized). This checks what the rendered code really holds,
		// not the text given to an encoder.
		Bitmap b = ((BitmapDrawable) ((ImageView) d.getView().findViewById(R.id.qrcodeImageView)).getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String mine = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
		assertEquals("mxid" + me.mixinNumber, mine);
		d.dismiss();

		scan(add, "MIXIN_" + li.uid);
		waitFor("li's profile", () -> visibleTexts(shownHome(add).getView()).contains("李四"));
		add.getSupportFragmentManager().popBackStackImmediate();

		scan(add, "mxid" + zhao.mixinNumber);
		// The type check comes first because, right after a pop, the shown fragment may be of
		// another kind, and the cast in shownHome would then throw; && stops before the cast.
		waitFor("zhao's profile", () -> SearchUserTest.shown(add) instanceof UserHomeFragment
				&& visibleTexts(shownHome(add).getView()).contains("赵六"));
		add.getSupportFragmentManager().popBackStackImmediate();

		// A text with neither known prefix must be refused: an alert with the invalid-code message
		// appears and the dialog's fragment is gone.
		scan(add, "http://example.com/x");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(add.getString(R.string.invalid_qrcode), shadowOf(alert).getMessage().toString());
		assertTrue(add.getSupportFragmentManager().findFragmentByTag("QRCODE") == null);

		// a known prefix followed by more than digits is refused the same way
		scan(add, "MIXIN_" + li.uid + "x");
		// Comparing against the earlier alert proves a new alert was raised, not the old one read
		// again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert);
		assertEquals(add.getString(R.string.invalid_qrcode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
