package com.teltaria.app.location;

/**
 * LService 的 binder 提供：近场聊天界面显示时切换到精确定位上传
 */
public interface IUploadLocationService {
	/**
	 * stop returns to the normal rate rather than ending updates.
	 */
	void startPreciseLocationUpdate();

	void stopPreciseLocationUpdate();
}
