/*
 * Streams a URL into a file on an AsyncTask worker and passes progress and completion to an
 * IDownLoadListener on the UI thread. doInBackground first publishes a start event with the
 * content length, then the running byte total after each chunk; onProgressUpdate tells the two
 * apart by the first value.
 */
package com.teltaria.app.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL given to execute into the target file and reports to the listener. A failed
 * download leaves no file behind and does not call downLoadEnd.
 */
public class FileDownload extends AsyncTask<String, Integer, File> {
	private static final String TAG = "FileDownload";
	private static final int PROGRESS_START = 0;
	private static final int PROGRESS_RECEIVED = 1;

	private final IDownLoadListener mListener;
	private final File mFile;

	public FileDownload(IDownLoadListener listener, File file) {
		mListener = listener;
		mFile = file;
	}

	@Override
	protected File doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status outside 2xx takes the failure path; 404 / 100 is 4, not 2.
			if (conn.getResponseCode() / 100 != 2) {
				throw new java.io.IOException("HTTP " + conn.getResponseCode());
			}
			// getContentLength gives -1 when the server sends no length.
			publishProgress(PROGRESS_START, conn.getContentLength());
			if (mFile.getParentFile() != null) {
				mFile.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(mFile);
			try {
				byte[] buffer = new byte[8192];
				int total = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					publishProgress(PROGRESS_RECEIVED, total);
				}
			} finally {
				out.close();
				in.close();
			}
			return mFile;
		} catch (Exception e) {
			LogUtil.e(TAG, "download failed: " + params[0], e);
			// Failure at any step removes a partly written file; when none exists, delete just
			// returns false.
			mFile.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mListener == null) {
			return;
		}
		// values[1] is the content length for a start event and the running byte total otherwise.
		if (values[0] == PROGRESS_START) {
			mListener.startDownload(values[1]);
		} else {
			mListener.downloading(values[1]);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null && mListener != null) {
			mListener.downLoadEnd(file);
		}
	}
}
