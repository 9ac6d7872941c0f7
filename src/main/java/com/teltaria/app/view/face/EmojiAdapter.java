/*
 * Supplies the cells of one emoji grid page and draws each cell as an ImageView. Each position
 * maps to an emoji code from EmojiFactory.codePoints or to the delete marker. EmojiPageAdapter
 * creates one of these per page with a start offset and a slot count, and reads items back through
 * getItem when a cell is clicked.
 */
package com.teltaria.app.view.face;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.teltaria.app.R;
import com.teltaria.app.util.EmojiFactory;

/**
 * Grid adapter for one page of emojis: count emoji slots starting at startIndex, followed by one
 * delete key.
 */
public class EmojiAdapter extends BaseAdapter {

    Context mContext;
    private int startIndex;
    private int count;

    public EmojiAdapter(Context context, int startIndex, int count){
        this.mContext = context;
        this.startIndex = startIndex;
        this.count = count;
    }

    @Override
    public int getCount() {
        // One extra cell beyond count holds the delete key, so a page of 27 emojis shows 28 cells.
        return count+1;
    }

    @Override
    public Object getItem(int i) {
        String code = null;
        // Position equal to count is the trailing delete key; comparing offsets from startIndex
        // reduces to i == count.
        if (startIndex + i == startIndex +count){
            code = EmojiPageAdapter.DELETE_CODE;
        } else if (startIndex + i < EmojiFactory.codePoints.length && startIndex + i < startIndex +count) {
            code = EmojiFactory.codePoints[startIndex + i];
        }
        return code;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Builds a new centred ImageView on every call; a null code leaves it with no image.
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String code = (String) getItem(i);
        if (EmojiPageAdapter.DELETE_CODE.equals(code)){
            imageView.setImageResource(R.drawable.emoji_delete);
        } else if (code != null) {
            imageView.setImageDrawable(EmojiFactory.getDrawable(mContext, code));
        }
        return imageView;
    }
}
