/*
 * Builds the pages of a ViewPager face picker. initPages takes the face list from
 * FaceParser.readMap, cuts it into groups of ten, and shows each group in a 5-column GridView with
 * a FaceAdapter. The grids are kept in a list that the pager adds and removes by position. Each
 * grid's clicks come back here and are passed on as Face objects to the FaceItemClickListener.
 */
package com.teltaria.app.view.face;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class FacePageAdapter extends PagerAdapter implements AdapterView.OnItemClickListener{
    private List<View> pages = new ArrayList<View>();
    Context mContext;
    private FaceItemClickListener itemClickListener;

    public FacePageAdapter(Context context, FaceItemClickListener clickListener) {
        mContext = context;
        this.itemClickListener = clickListener;
        initPages();
    }

    public void initPages(){
        List<List<Face>> group = new ArrayList<>();
        List<Face> faces = FaceParser.readMap(mContext);
        List<Face> onePageFace = null;
        for (int i = 0; i < faces.size(); i++){
            // Index 0 opens the first group, so onePageFace is set before any add; 23 faces give
            // groups of 10, 10 and 3, making three pages.
            if (i%10 == 0){
                onePageFace = new ArrayList<>();
                group.add(onePageFace);
            }
            onePageFace.add(faces.get(i));
        }
        pages.clear();
        for (int i = 0; i < group.size(); i++){
            GridView gridView = new GridView(mContext);
            gridView.setOnItemClickListener(this);
            // A transparent selector hides the pressed highlight; ten faces in five columns make
            // two rows.
            gridView.setSelector(new ColorDrawable(0));
            gridView.setNumColumns(5);
            FaceAdapter adapter = new FaceAdapter(mContext, group.get(i));
            gridView.setAdapter(adapter);
            pages.add(gridView);
        }
    }

    public FaceItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(FaceItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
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
        if (itemClickListener != null){
            // Each grid's adapter is a FaceAdapter, whose getItem returns a Face, so the cast
            // holds.
            Face face = (Face) adapterView.getAdapter().getItem(i);
            itemClickListener.onFaceItemClick(face);
        }
    }

    public interface FaceItemClickListener{
        void onFaceItemClick(Face face);
    }
}
