/*
 * Shows a LabelListViewAdapter's rows with a label above the first row of each section, and after
 * the children draws the label of the topmost visible row over the list. setAdapter wraps a label
 * adapter in SectionAdapter, which forwards counts, ids and view types and adds the label view;
 * any other adapter is used as given, and then no pinned label is drawn. When the next row starts
 * a new section and its top comes within the label's height, the pinned label is moved up by the
 * difference.
 */
package com.teltaria.app.widget.pinnedheaderlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltaria.app.R;

/**
 * ListView for a LabelListViewAdapter: each section starts with its label, and the label of the
 * section at the top stays pinned there while scrolling, pushed up by the next one.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * Set only when the adapter given is a label adapter; null turns pinned drawing off.
	 */
	private LabelListViewAdapter mLabelAdapter;
	/**
	 * One label view, created on first draw and reused for every frame; it is never attached, only
	 * measured, laid out and drawn by hand.
	 */
	private TextView mPinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof LabelListViewAdapter) {
			mLabelAdapter = (LabelListViewAdapter) adapter;
			super.setAdapter(new SectionAdapter(mLabelAdapter));
		} else {
			mLabelAdapter = null;
			super.setAdapter(adapter);
		}
	}

	private TextView newLabelView(ViewGroup parent) {
		return (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pinned_header_label, parent, false);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs after the children are drawn, so the pinned label sits on top of them.
		if (mLabelAdapter == null || mLabelAdapter.getCount() == 0 || getChildCount() == 0) {
			return;
		}
		// Adapter positions do not count list header views, so the first visible position is
		// shifted; a header at the top gives a negative index and no pinned label.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (first < 0 || first >= mLabelAdapter.getCount()) {
			return;
		}
		if (mPinnedHeader == null) {
			mPinnedHeader = newLabelView(this);
		}
		mPinnedHeader.setText(mLabelAdapter.getLabel(first));
		// Width exactly that of the list, height as much as the label needs.
		mPinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedHeader.getMeasuredHeight();
		mPinnedHeader.layout(0, 0, getWidth(), height);

		int offset = 0;
		// If row first + 1 starts a new section, child 1 holds it; e.g. label height 40 and its
		// top at 25 give offset -15, so the old label slides up as the new section's own label
		// arrives.
		if (first + 1 < mLabelAdapter.getCount() && mLabelAdapter.isSectionStart(first + 1)
				&& getChildCount() > 1) {
			int nextTop = getChildAt(1).getTop();
			if (nextTop < height) {
				offset = nextTop - height;
			}
		}
		canvas.save();
		canvas.translate(0, offset);
		mPinnedHeader.draw(canvas);
		canvas.restore();
	}

	/**
	 * Puts each row of the label adapter under its section label (shown on the first row of a
	 * section only); positions are the same as the label adapter's.
	 */
	private class SectionAdapter extends BaseAdapter {
		private final LabelListViewAdapter mInner;

		SectionAdapter(LabelListViewAdapter inner) {
			mInner = inner;
			// Passes the label adapter's change notices on, so the ListView refreshes when its
			// data or filter changes.
			mInner.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return mInner.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mInner.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mInner.getItemId(position);
		}

		@Override
		public int getViewTypeCount() {
			return mInner.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mInner.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is a vertical LinearLayout: child 0 is the label and child 1 the inner
			// adapter's view, which is handed back as the inner convert view when the box is
			// recycled.
			LinearLayout box;
			View innerConvert = null;
			if (convertView != null) {
				box = (LinearLayout) convertView;
				innerConvert = box.getChildAt(1);
			} else {
				box = new LinearLayout(getContext());
				box.setOrientation(LinearLayout.VERTICAL);
				box.addView(newLabelView(box));
			}
			View inner = mInner.getView(position, innerConvert, box);
			// When the inner adapter made a new view instead of reusing the old one, it takes
			// index 1; detaching it first from any other parent avoids adding a view that still
			// has one.
			if (inner != innerConvert) {
				if (innerConvert != null) {
					box.removeView(innerConvert);
				}
				if (inner.getParent() instanceof ViewGroup) {
					((ViewGroup) inner.getParent()).removeView(inner);
				}
				box.addView(inner, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			TextView label = (TextView) box.getChildAt(0);
			// A recycled box may still show another position's label, so visibility is set in both
			// cases.
			if (mInner.isSectionStart(position)) {
				label.setText(mInner.getLabel(position));
				label.setVisibility(View.VISIBLE);
			} else {
				label.setVisibility(View.GONE);
			}
			return box;
		}
	}
}
