package com.teltaria.app.util;

import java.io.File;

/**
 * Progress of a FileDownload, called on the main thread.
 */
public interface IDownLoadListener {
	/**
	 * @param length content length in bytes, -1 when the server does not tell
	 */
	void startDownload(int length);

	/**
	 * @param len bytes received so far
	 */
	void downloading(int len);

	/**
	 * Called only when the whole file has been written.
	 */
	void downLoadEnd(File file);
}
