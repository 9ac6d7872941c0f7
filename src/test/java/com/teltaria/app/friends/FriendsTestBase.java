package com.teltaria.app.friends;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import java.lang.reflect.Field;
import android.view.View;
import android.widget.ListView;

import com.teltaria.app.AppTestBase;

/** Small lookups shared by the friends tests. */
abstract class FriendsTestBase extends AppTestBase {

	/** The row view the list's adapter makes for position. */
	static View row(ListView lv, int position) {
		// A null convertView makes the adapter build a fresh row, independent of what the ListView
		// currently shows.
		return adapter(lv).getView(position, null, lv);
	}

	/** Pulls the list up at its end, as a finger would, so it loads the next page. */
	static void pullUp(PullToRefreshBase<?> ptr) {
		try {
			// The pull-up listener is read from the library's private field and called directly,
			// in place of a touch gesture. If the field is renamed, this throws.
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			@SuppressWarnings("unchecked")
			PullToRefreshBase.OnRefreshListener2<View> l = (PullToRefreshBase.OnRefreshListener2<View>) f.get(ptr);
			l.onPullUpToRefresh((PullToRefreshBase<View>) ptr);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the adapter of lv holds n rows. */
	static void waitRows(ListView lv, int n) {
		// The adapter is null until the list is set up, so it is checked before its count.
		waitFor(n + " rows", () -> adapter(lv) != null && adapter(lv).getCount() == n);
	}
}
