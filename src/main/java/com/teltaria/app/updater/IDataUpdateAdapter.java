/*
 * Adapter operations the update controller needs to read, replace and append list data.
 */
package com.teltaria.app.updater;

import java.util.List;

public interface IDataUpdateAdapter {
	List getData();

	void setData(final List data);

	void addData(final List data);
}
