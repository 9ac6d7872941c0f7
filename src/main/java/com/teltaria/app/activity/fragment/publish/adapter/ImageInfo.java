package com.teltaria.app.activity.fragment.publish.adapter;

/**
 * A picture on the device, by its file path.
 */
public class ImageInfo {
	public String path;
}
