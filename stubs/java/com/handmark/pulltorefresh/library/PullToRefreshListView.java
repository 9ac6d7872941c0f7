// Replacement for the pull-to-refresh library's PullToRefreshListView (com.handmark.pulltorefresh.library): a ListView
// with pull down to refresh and pull up to load more.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // the list takes the attributes given in the layout (divider, selector ...), under its own id
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        return list;
    }
}
