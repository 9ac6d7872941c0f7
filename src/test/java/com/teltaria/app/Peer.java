package com.teltaria.app;

import static org.junit.Assert.assertEquals;

import com.teltaria.app.helper.UserHelper;
import com.teltaria.server.StandInServer;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** A user of the backend stand-in driven over plain HTTP: another phone, or the app's own account. */
public final class Peer {
	public final long uid;
	public final String token;
	public final String mixinNumber;
	public final String xmppPassword;

	private Peer(long uid, String token, String mixinNumber, String xmppPassword) {
		this.uid = uid;
		this.token = token;
		this.mixinNumber = mixinNumber;
		this.xmppPassword = xmppPassword;
	}

	private static Peer of(JSONObject data) {
		return new Peer(data.optLong("uid"), data.optString("token"), data.optString("mixin_number"),
				data.optString("xmpp_password"));
	}

	/** Logs mobile in as the welcome screen does (send code, log in with the code the stand-in logged). */
	public static Peer login(String mobile) {
		// The code is read only after the send call has answered, then passed straight to login.
		ok(post("/user/send_verification", "mobile", mobile, "type", 1));
		return of(ok(post("/user/login", "mobile", mobile, "verify_code", StandInServer.lastCode(mobile))));
	}

	/** Registers a new account with mobile as its account and the given display name. */
	public static Peer register(String mobile, String name) {
		return of(ok(post("/user/register_v2", "account", mobile, "password", "pw", "display_name", name)));
	}

	/** The account the app is logged in with. */
	public static Peer app() {
		// Only uid and token come from UserHelper's stored login; mixinNumber and xmppPassword
		// stay null.
		return new Peer(UserHelper.getCurrentUid(), UserHelper.getToken(), null, null);
	}

	/** Calls path as this user; answers the whole envelope. */
	public JSONObject call(String path, Object... kv) {
		// The credentials go after the caller's pairs. With kv of 2 items, all holds 6: name,
		// value, "uid", uid, "token", token.
		Object[] all = new Object[kv.length + 4];
		System.arraycopy(kv, 0, all, 0, kv.length);
		all[kv.length] = "uid";
		all[kv.length + 1] = uid;
		all[kv.length + 2] = "token";
		all[kv.length + 3] = token;
		return post(path, all);
	}

	/** This user and other become friends (request, then acceptance). */
	public void befriend(Peer other) {
		ok(call("/friend/request_add", "fuid", other.uid));
		ok(other.call("/friend/respond_to_request", "fuid", uid, "type", 1));
	}

	/** Posts text with the given number of pictures; answers the post id. */
	public long post(String text, int pictures) {
		// The boundary must not occur inside any part's bytes, or the server would split the body
		// there.
		String b = "----peer";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// uid and token use the platform charset; only text is encoded explicitly as UTF-8.
		part(body, b, "uid", null, ("" + uid).getBytes());
		part(body, b, "token", null, token.getBytes());
		part(body, b, "text", null, text.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < pictures; i++) {
			// Widths run 40, 41, 42… so each picture differs. They are named p0.jpg, p1.jpg… both
			// as field and as file name.
			part(body, b, "p" + i + ".jpg", "p" + i + ".jpg", jpeg(40 + i, 30));
		}
		// The closing delimiter is the boundary with a trailing "--". Without it the body is not a
		// complete multipart form.
		body.writeBytes(("--" + b + "--\r\n").getBytes());
		return ok(send("/timeline/add_post", "multipart/form-data; boundary=" + b, body.toByteArray())).optLong("id");
	}

	/** POSTs the form name, value, ... without credentials; answers the whole envelope. */
	public static JSONObject post(String path, Object... kv) {
		try {
			StringBuilder form = new StringBuilder();
			// kv is read in name/value pairs and only values are URL-encoded. An odd length
			// throws, and the error surfaces as RuntimeException.
			for (int i = 0; i < kv.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(kv[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
			}
			return send(path, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The data of a successful envelope (fails the test on any other status). */
	public static JSONObject ok(JSONObject envelope) {
		// Status 1 counts as success. The whole envelope is the failure message, so the server's
		// answer shows in the test report.
		assertEquals(envelope.toString(), 1, envelope.optInt("status"));
		// Answers null when the envelope has no data object.
		return envelope.optJSONObject("data");
	}

	/** A small solid JPEG. */
	public static byte[] jpeg(int w, int h) {
		try {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();
			g.setColor(Color.RED);
			g.fillRect(0, 0, w, h);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void part(ByteArrayOutputStream body, String b, String name, String file, byte[] data) {
		// Only file parts carry a filename and a Content-Type of image/jpeg; plain fields get
		// neither.
		body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (file == null ? "" : "; filename=\"" + file + "\"\r\nContent-Type: image/jpeg") + "\r\n\r\n").getBytes());
		body.writeBytes(data);
		body.writeBytes("\r\n".getBytes());
	}

	private static JSONObject send(String path, String type, byte[] body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.baseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			// getInputStream throws on an HTTP error status, so such an answer fails the call
			// instead of yielding an envelope.
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
