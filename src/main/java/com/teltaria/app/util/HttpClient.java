package com.teltaria.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.teltaria.app.api.AbstractApi;
import com.teltaria.app.api.RequestType;
import com.teltaria.app.helper.UserHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends api requests to the backend off the main thread and answers on the main thread.
 *
 * The URL is baseUrl + api.getUrl(). GET sends the api's parameters in the query string, POST as
 * a form, or multipart when the api has files or streams. When a user is logged in at the call,
 * "token" (and "uid", unless the api sends its own uid) go with every request. A response
 * {"status":1,"data":...} goes to onOk with the whole object (callers run api.persistence on its
 * data themselves); any other status goes to onError(null, msg); network and parse failures go to
 * onError(e, message).
 */
public class HttpClient {
	private static final String TAG = "HttpClient";
	private static final String CHARSET = "UTF-8";
	private static final String NETWORK_ERROR = "网络不给力！请检查你的网络状态！";
	private static final String SERVER_ERROR = "服务器返回错误";

	/**
	 * Backend address; tests point it at their own server.
	 */
	public static String baseUrl = "http://127.0.0.1:8090";

	/**
	 * A cached pool starts a thread per request when none is idle, so requests run at the same
	 * time and their callbacks can arrive in any order.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	// Made per delivery so a main looper replaced by a test host is still the one used.
	private static Handler mainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Trusts every server certificate and host name for https connections.
	 */
	public static void initializeTempSSLSocket() {
		try {
			TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustAll, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (Exception e) {
			LogUtil.e(TAG, "initializeTempSSLSocket", e);
		}
	}

	/**
	 * Returns at once. The handler gets exactly one callback on the main thread: onOk, or onError
	 * with NETWORK_ERROR, SERVER_ERROR or the server's msg.
	 */
	public static void request(final AbstractApi api, final HttpResponseHandler handler) {
		// read now: logout clears them right after sending LogoutApi
		final long uid = UserHelper.isLogin() ? UserHelper.getCurrentUid() : 0;
		// The token is read even when logged out, but execute sends it only when uid is not 0.
		final String token = UserHelper.getToken();
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final JSONObject response;
				try {
					// IOException covers connect failures, timeouts and non-2xx answers thrown by
					// execute. A body that is not a JSON object ends up in the second catch as
					// SERVER_ERROR.
					response = new JSONObject(execute(api, uid, token));
				} catch (final IOException e) {
					deliverError(handler, e, NETWORK_ERROR);
					return;
				} catch (final Exception e) {
					deliverError(handler, e, SERVER_ERROR);
					return;
				}
				// A missing or non-numeric status reads as 0 and goes to onError.
				if (response.optInt("status", 0) == 1) {
					mainHandler().post(new Runnable() {
						@Override
						public void run() {
							handler.onOk(response);
						}
					});
				} else {
					String msg = response.optString("msg", "");
					// An empty or missing msg falls back to SERVER_ERROR so the toast is never
					// blank.
					deliverError(handler, null, msg.isEmpty() ? SERVER_ERROR : msg);
				}
			}
		});
	}

	private static void deliverError(final HttpResponseHandler handler, final Throwable e, final String msg) {
		mainHandler().post(new Runnable() {
			@Override
			public void run() {
				handler.onError(e, msg);
			}
		});
	}

	private static String execute(AbstractApi api, long uid, String token) throws IOException {
		Map<String, String> params = api.getParams();
		if (uid != 0) {
			// A uid the api put in itself is kept, while token is always overwritten. Both go into
			// the map that getParams returned.
			if (!params.containsKey("uid")) {
				params.put("uid", String.valueOf(uid));
			}
			params.put("token", token);
		}
		String url = baseUrl + api.getUrl();
		HttpURLConnection conn;
		if (api.getRequestType() == RequestType.GET) {
			String query = encodeForm(params);
			// For example, ".../list?page=1" with query "uid=5" gives ".../list?page=1&uid=5". An
			// empty query leaves the URL untouched.
			conn = open(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
			conn.setRequestMethod("GET");
		} else {
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			Map<String, File> files = api.getFiles();
			List<Map.Entry<String, InputStream>> streams = api.getStreams();
			byte[] body;
			// Plain form encoding is used only when nothing is uploaded; any file or stream
			// switches the whole body to multipart.
			if (files.isEmpty() && streams.isEmpty()) {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				body = encodeForm(params).getBytes(CHARSET);
			} else {
				// The boundary is "----" followed by 32 hex digits, new for every request.
				String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				body = encodeMultipart(boundary, params, files, streams);
			}
			// The body is built fully in memory first so its exact length is known. In
			// fixed-length mode, writing any other number of bytes throws.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		try {
			int code = conn.getResponseCode();
			// Any status outside 200-299 is thrown as IOException, so it reaches onError as
			// NETWORK_ERROR.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " for " + api.getUrl());
			}
			return new String(readAll(conn.getInputStream()), CHARSET);
		} finally {
			// Runs on success and on failure, so no connection is left open.
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// These timeouts are 15 s to connect and 30 s between reads. A timeout surfaces as
		// IOException and gives NETWORK_ERROR.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setUseCaches(false);
		return conn;
	}

	private static String encodeForm(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// URLEncoder uses form rules, so a space becomes '+' and "a&b" becomes "a%26b".
			sb.append(URLEncoder.encode(param.getKey(), CHARSET)).append('=')
					.append(URLEncoder.encode(param.getValue(), CHARSET));
		}
		return sb.toString();
	}

	private static byte[] encodeMultipart(String boundary, Map<String, String> params,
			Map<String, File> files, List<Map.Entry<String, InputStream>> streams) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		// The parts are written in this order: text params, then files, then streams, then the
		// closing "--boundary--".
		for (Map.Entry<String, String> param : params.entrySet()) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n"
					+ "Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n").getBytes(CHARSET));
			out.write(param.getValue().getBytes(CHARSET));
			out.write("\r\n".getBytes(CHARSET));
		}
		for (Map.Entry<String, File> file : files.entrySet()) {
			// The stream opened here is closed by writeFilePart. A missing file throws
			// FileNotFoundException, which callers see as NETWORK_ERROR.
			writeFilePart(out, boundary, file.getKey(), file.getValue().getName(),
					new FileInputStream(file.getValue()));
		}
		for (Map.Entry<String, InputStream> stream : streams) {
			// A stream's key serves as both field name and file name, so its content type is
			// guessed from the key.
			writeFilePart(out, boundary, stream.getKey(), stream.getKey(), stream.getValue());
		}
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		out.flush();
		return bos.toByteArray();
	}

	private static void writeFilePart(OutputStream out, String boundary, String name, String fileName,
			InputStream in) throws IOException {
		// The type is guessed from the file name's extension only; an unknown extension falls back
		// to application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(fileName);
		out.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
				.getBytes(CHARSET));
		try {
			out.write(readAll(in));
		} finally {
			// The input is closed even when reading fails, so every file and stream passed in is
			// consumed and closed here.
			in.close();
		}
		out.write("\r\n".getBytes(CHARSET));
	}

	/**
	 * Reads to the end without closing; the caller owns the stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		return bos.toByteArray();
	}

	/**
	 * Receives the result of a request on the main thread. By default onOk does nothing and
	 * onError shows the message as a toast when a context was given.
	 */
	public static class HttpResponseHandler {
		/**
		 * One Gson instance is shared by all handlers; Gson can be used from several threads.
		 */
		private static final Gson gson = new Gson();

		protected Context mContext;

		public HttpResponseHandler(Context context) {
			mContext = context;
		}

		/**
		 * The whole response, status 1.
		 */
		public void onOk(JSONObject response) {
		}

		/**
		 * @param e   the failure, null when the server answered with an error status
		 * @param msg the server's message, or a message for the network or parse failure
		 */
		public void onError(Throwable e, String msg) {
			// Logged without the stack trace to keep expected failures short.
			LogUtil.e(TAG, msg, e, false);
			if (mContext != null) {
				ToastUtil.showToast(mContext, msg);
			}
		}

		/**
		 * The response's "data" parsed as cls; null when there is no data.
		 */
		public <T> T jsonToBean(JSONObject response, Class<T> cls) {
			try {
				// A missing "data" key throws JSONException and gives null. A JSON null becomes
				// the text "null", which Gson also parses to null.
				return gson.fromJson(response.get("data").toString(), cls);
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * The response's "data" array parsed as type, e.g. new TypeToken<List<UserBean>>(){}.getType();
		 * null when there is no data.
		 */
		public <T> List<T> jsonToBeanList(JSONObject response, Type type) {
			try {
				return gson.fromJson(response.get("data").toString(), type);
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
