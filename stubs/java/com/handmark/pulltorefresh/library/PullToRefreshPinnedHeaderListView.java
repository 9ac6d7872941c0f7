// Replacement for the pull-to-refresh wrapper of the app's PinnedHeaderListView (com.handmark.pulltorefresh.library),
// written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.teltaria.app.widget.pinnedheaderlistview.PinnedHeaderListView;

/**
 * Pull-to-refresh wrapper around a PinnedHeaderListView given the layout attributes and
 * android.R.id.list.
 */
public class PullToRefreshPinnedHeaderListView extends PullToRefreshAdapterViewBase<PinnedHeaderListView> {

    public PullToRefreshPinnedHeaderListView(Context context) {
        super(context);
    }

    public PullToRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
        PinnedHeaderListView list = new PinnedHeaderListView(context, attrs);
        list.setId(android.R.id.list);
        return list;
    }
}
