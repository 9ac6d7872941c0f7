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
 * Grid adapter for one page of emojis: count emoji slots starting at startResId, followed by one
 * delete key.
 */
public class EmojiAdapter extends BaseAdapter {

    Context mContext;
    private int startResId;
    private int count;

    public EmojiAdapter(Context context, int startResId, int count){
        this.mContext = context;
        this.startResId = startResId;
        this.count = count;
    }

    @Override
    public int getCount() {
        // One extra cell past the emojis holds the delete key, so a 27-slot page shows 28 cells.
        return count+1;
    }

    @Override
    public Object getItem(int i) {
        String code = null;
        // Position equal to count is the trailing delete key; comparing offsets from startResId
        // reduces to i == count.
        if (startResId + i == startResId +count){
            code = "delete_back";
        } else if (startResId + i < EmojiFactory.codePoints.length && startResId + i < startResId +count) {
            code = EmojiFactory.codePoints[startResId + i];
        }
        return code;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh ImageView is built every call; the recycled view argument is ignored.
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        String code = (String) getItem(i);
        // Null codes get no image, leaving the blank filler cells on the last page.
        if ("delete_back".equals(code)){
            imageView.setImageResource(R.drawable.emoji_delete);
        } else if (code != null) {
            imageView.setImageDrawable(EmojiFactory.getDrawable(mContext, code));
        }
        return imageView;
    }
}
