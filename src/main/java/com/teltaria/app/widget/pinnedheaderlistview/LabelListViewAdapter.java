package com.teltaria.app.widget.pinnedheaderlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.teltaria.app.activity.fragment.friend.adapter.FriendLabelItem;
import com.teltaria.app.widget.AlphabetScrollBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter of a list grouped under labels: rows marked top come first under their own labels, the
 * others are sorted by pinyin under their first letter (A-Z, anything else under "#", last).
 * Subclasses turn raw data into FriendLabelItems in handleData and draw the rows in getView;
 * PinnedHeaderListView shows the labels.
 */
public abstract class LabelListViewAdapter extends BaseAdapter {

	private static final String OTHER_LABEL = "#";

	protected LayoutInflater mInflater;
	/** every item, sorted; null until data arrives */
	protected List<FriendLabelItem> mCache;
	/** the items shown: mCache, or the part of it that matches the filter */
	private List<FriendLabelItem> mShown = new ArrayList<FriendLabelItem>();
	private String mKeyword;
	private AlphabetScrollBar mAlphabetScrollBar;

	public LabelListViewAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Turns the raw data (entities or beans) into FriendLabelItems; may return null.
	 */
	protected abstract List handleData(List data);

	/** Replaces all items. */
	public void setData(List data) {
		// Dropping the cache makes processData start from an empty list instead of appending.
		mCache = null;
		processData(data);
		notifyDataSetChanged();
	}

	/** Adds items to those already listed. */
	public void addData(List data) {
		processData(data);
		notifyDataSetChanged();
	}

	/**
	 * Adds the items made from data (none for null), then sorts everything again and rebuilds the
	 * labels and the shown list.
	 */
	public void processData(List data) {
		if (mCache == null) {
			mCache = new ArrayList<FriendLabelItem>();
		}
		if (data != null) {
			List items = handleData(data);
			if (items != null) {
				for (Object item : items) {
					mCache.add((FriendLabelItem) item);
				}
			}
		}
		// Items without a label get one from their pinyin before sorting groups them.
		for (FriendLabelItem item : mCache) {
			if (item.getLabel() == null || item.getLabel().length() == 0) {
				item.setLabel(labelOf(item.getPinyin()));
			}
		}
		// Order: top items first, then labels A-Z with # last, then pinyin ignoring case.
		// Collections.sort is stable, so top items keep the order they were added in.
		Collections.sort(mCache, new Comparator<FriendLabelItem>() {
			@Override
			public int compare(FriendLabelItem a, FriendLabelItem b) {
				if (a.isTop() != b.isTop()) {
					return a.isTop() ? -1 : 1;
				}
				if (a.isTop()) {
					// top groups keep the order they came in
					return 0;
				}
				int c = compareLabel(a.getLabel(), b.getLabel());
				if (c != 0) {
					return c;
				}
				String pa = a.getPinyin() == null ? "" : a.getPinyin();
				String pb = b.getPinyin() == null ? "" : b.getPinyin();
				return pa.compareToIgnoreCase(pb);
			}
		});
		applyFilter();
	}

	/**
	 * "zhang" gives Z; a null or empty pinyin, or one starting with a non-letter such as "3d",
	 * gives #.
	 */
	private static String labelOf(String pinyin) {
		if (pinyin != null && pinyin.length() > 0) {
			char c = Character.toUpperCase(pinyin.charAt(0));
			if (c >= 'A' && c <= 'Z') {
				return String.valueOf(c);
			}
		}
		return OTHER_LABEL;
	}

	/**
	 * # sorts after every other label; the rest compare in String order.
	 */
	private static int compareLabel(String a, String b) {
		if (a.equals(b)) {
			return 0;
		}
		if (OTHER_LABEL.equals(a)) {
			return 1;
		}
		if (OTHER_LABEL.equals(b)) {
			return -1;
		}
		return a.compareTo(b);
	}

	/** Shows only the items whose name, remark or pinyin contains the keyword. */
	public void filter(String keyword) {
		mKeyword = keyword;
		applyFilter();
		notifyDataSetChanged();
	}

	/** Shows all items again. */
	public void resetData() {
		mKeyword = null;
		applyFilter();
		notifyDataSetChanged();
	}

	private void applyFilter() {
		// A new list is built and swapped in; mShown is never changed in place.
		List<FriendLabelItem> shown = new ArrayList<FriendLabelItem>();
		if (mCache != null) {
			if (mKeyword == null || mKeyword.length() == 0) {
				shown.addAll(mCache);
			} else {
				// Matching ignores case: the keyword and each field are lowercased.
				String k = mKeyword.toLowerCase();
				for (FriendLabelItem item : mCache) {
					if (contains(item.getName(), k) || contains(item.getRemark(), k)
							|| contains(item.getPinyin(), k)) {
						shown.add(item);
					}
				}
			}
		}
		mShown = shown;
		updateAlphabetScrollBar();
	}

	private static boolean contains(String text, String keyword) {
		return text != null && text.toLowerCase().contains(keyword);
	}

	public void setAlphabetScrollBar(AlphabetScrollBar scrollBar) {
		mAlphabetScrollBar = scrollBar;
		updateAlphabetScrollBar();
	}

	private void updateAlphabetScrollBar() {
		if (mAlphabetScrollBar == null) {
			return;
		}
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < mShown.size(); i++) {
			if (isSectionStart(i)) {
				labels.add(mShown.get(i).getLabel());
			}
		}
		mAlphabetScrollBar.setLabelIndex(labels.toArray(new String[labels.size()]));
	}

	/**
	 * Position of the first item under the label; for a letter with no items, of the next section
	 * after it.
	 */
	public int getPositionFromLabelIndex(String label) {
		for (int i = 0; i < mShown.size(); i++) {
			if (mShown.get(i).getLabel().equals(label)) {
				return i;
			}
		}
		// Fallback is the first non-top section whose label sorts after the requested one. If
		// there is none, the last row is used, or 0 for an empty list.
		for (int i = 0; i < mShown.size(); i++) {
			FriendLabelItem item = mShown.get(i);
			if (!item.isTop() && compareLabel(item.getLabel(), label) > 0) {
				return i;
			}
		}
		return Math.max(0, mShown.size() - 1);
	}

	public String getLabel(int position) {
		return mShown.get(position).getLabel();
	}

	/** true for the first item under its label */
	public boolean isSectionStart(int position) {
		// Sections are runs of equal labels, so this relies on mShown being sorted by label.
		return position == 0 || !getLabel(position).equals(getLabel(position - 1));
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public Object getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
