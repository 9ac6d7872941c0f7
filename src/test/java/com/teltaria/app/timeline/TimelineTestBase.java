package com.teltaria.app.timeline;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltaria.app.AppTestBase;
import com.teltaria.app.adapter.HomePostAdapter;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem;
import com.teltaria.app.adapter.HomePostAdapter.PostShowItem.PostItemType;

import java.util.ArrayList;
import java.util.List;

/** Ways into the post lists the app shows (home tab, user timeline, notification detail). */
abstract class TimelineTestBase extends AppTestBase {

	/**
	 * Any other view type at this id throws ClassCastException here.
	 */
	static PullToRefreshListView list(View root, int id) {
		return (PullToRefreshListView) root.findViewById(id);
	}

	static HomePostAdapter posts(PullToRefreshListView list) {
		return (HomePostAdapter) adapter(list.getRefreshableView());
	}

	/** Ids of the shown posts, in list order. */
	static List<Long> postIds(HomePostAdapter a) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < a.getCount(); i++) {
			PostShowItem item = (PostShowItem) a.getItem(i);
			// Only header items are counted, so a post that spans several items gives one id.
			if (item.type == PostItemType.PostItemTypeHeader) {
				ids.add(item.postAssistItem.mPostEntity.getId());
			}
		}
		return ids;
	}

	/** The n-th row view of the given type of a post, as the list asks the adapter for it. */
	static View row(PullToRefreshListView list, long postId, PostItemType type, int n) {
		HomePostAdapter a = posts(list);
		for (int i = 0; i < a.getCount(); i++) {
			PostShowItem item = (PostShowItem) a.getItem(i);
			// Because && short-circuits, n counts down only on matching items, so n = 0 returns
			// the first match and n = 1 the second.
			if (item.type == type && item.postAssistItem.mPostEntity.getId() == postId && n-- == 0) {
				// A null convertView makes the adapter build a new view, not reuse one.
				return a.getView(i, null, list.getRefreshableView());
			}
		}
		return null;
	}

	/** A finger pull down (refresh) or up (load more, after scrolling to the end) on the list. */
	static void pull(PullToRefreshListView p, boolean down) {
		ListView l = p.getRefreshableView();
		if (!down) {
			// Load-more needs the list at its end, so jump to the last row first.
			l.setSelection(l.getCount() - 1);
		}
		// Let the selection take effect before touching.
		idle();
		long t = SystemClock.uptimeMillis();
		float y = 400;
		float dir = down ? 1 : -1;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		// Twenty moves of 30 px go 600 px from y = 400: to 1000 pulling down, to -200 pulling up.
		for (int i = 1; i <= 20; i++) {
			p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + dir * i * 30, 0));
		}
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + dir * 600, 0));
	}
}
