/*
 * Builds the pages of a ViewPager emoji keyboard. initPages splits EmojiFactory.codePoints into
 * chunks of 27, wraps each chunk in a 7-column GridView backed by an EmojiAdapter, and keeps the
 * grids in a list that the pager shows by position. Every grid reports clicks to this class, which
 * reads the clicked cell's code from that grid's adapter and passes it to the EmojiClickListener,
 * including DELETE_CODE for the delete key.
 */
package com.teltaria.app.view.face;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.teltaria.app.util.EmojiFactory;

import java.util.ArrayList;
import java.util.List;

public class EmojiPageAdapter extends PagerAdapter implements AdapterView.OnItemClickListener{

    /**
     * EmojiAdapter returns this for the delete key, and listeners compare
     * against it.
     */
    public static final String DELETE_CODE = "delete_back";
    /**
     * Prebuilt grids, one per page; instantiateItem and destroyItem add and remove these same
     * instances.
     */
    private List<GridView> pages = new ArrayList<>();
    private Context mContext;
    private final int row = 4;
    private int verticalSpacing = 16;
    private final int column = 7;
    private EmojiClickListener emojiClickListener;

    public EmojiPageAdapter(Context context, EmojiClickListener clickListener){
        mContext = context;
        emojiClickListener = clickListener;
        initPages();
    }

    public int getRow() {
        return row;
    }

    /**
     * Acts only on a changed value: it applies the spacing to every existing grid, then notifies
     * the pager.
     */
    public void setVerticalSpacing(int verticalSpacing) {
        if (this.verticalSpacing != verticalSpacing) {
            this.verticalSpacing = verticalSpacing;
            for (GridView gridView : pages)
                gridView.setVerticalSpacing(this.verticalSpacing);
            notifyDataSetChanged();
        }
    }

    public void initPages(){
        // 27 emojis plus the delete cell fill the 7 columns by 4 rows exactly, 28 cells.
        int emojisPerPage = 27;
        // Float division keeps the remainder, so 60 codes give ceil(2.22) = 3 pages.
        int pageCount = (int)Math.ceil((float)EmojiFactory.codePoints.length/emojisPerPage);
        // Clearing first lets a repeated call rebuild the pages instead of appending to them.
        pages.clear();
        for (int i = 0; i < pageCount; i++){
            GridView gridView = new GridView(mContext);
            gridView.setGravity(Gravity.CENTER);
            gridView.setNumColumns(column);
            gridView.setHorizontalSpacing(10);
            gridView.setVerticalSpacing(verticalSpacing);
            gridView.setSelector(android.R.color.transparent);
            EmojiAdapter adapter = new EmojiAdapter(mContext, i*emojisPerPage, emojisPerPage);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(this);
            pages.add(gridView);
        }
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (emojiClickListener != null){
            // A null listener drops the click; the item is DELETE_CODE, an emoji code, or null for
            // an empty cell past the end of codePoints.
            emojiClickListener.onEmojiClick((String) adapterView.getAdapter().getItem(i));
        }
    }

    public void setEmojiClickListener(EmojiClickListener emojiClickListener) {
        this.emojiClickListener = emojiClickListener;
    }

    public interface EmojiClickListener {
        void onEmojiClick(String emojiCode);
    }
}
