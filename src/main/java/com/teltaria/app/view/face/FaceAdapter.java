/*
 * Feeds one grid page of faces, where each cell shows the face's key as text and an image resolved
 * from its value. The image is found by reflection: the code takes the file name before its first
 * dot and reads the matching static field of R.drawable as the resource id. getDrawableByFileName
 * does the same lookup and returns the Drawable.
 */
package com.teltaria.app.view.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;

import java.util.List;

public class FaceAdapter extends BaseAdapter {

    private Context mContext;
    private List<Face> faceslist;
    private final int imageSize;

    public FaceAdapter(Context context, List<Face> list) {
        mContext = context;
        faceslist = list;
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.button_height);
    }

    @Override
    public int getCount() {
        return faceslist.size();
    }

    @Override
    public Face getItem(int position) {
        return faceslist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflates face_item only when no recycled view is offered; otherwise the recycled
            // view is filled again.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.face_item, null);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.faceImage);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        TextView nameText = (TextView) convertView.findViewById(R.id.nameView);
        Face face = getItem(position);
        if (face != null) {
            nameText.setText(face.key);
        }
        String filename = null;
        try {
            // The dot is escaped because split takes a regex; "smile.png" yields "smile", whose
            // R.drawable.smile value is parsed as the id. A value with no dot is used whole.
            filename = face.value.split("\\.")[0];
            int drawableid = Integer
                    .parseInt(R.drawable.class.getDeclaredField(filename).get(null)
                            .toString());
            imageView.setImageResource(drawableid);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public static Drawable getDrawableByFileName(String fileName, Context context) {
        Drawable drawable = null;

        String filename = null;
        try {
            filename = fileName.split("\\.")[0];
            int drawableid = Integer
                    .parseInt(R.drawable.class.getDeclaredField(filename).get(null)
                            .toString());
            // Returns null when the field lookup fails, since drawable is assigned only after it
            // succeeds.
            drawable = context.getResources().getDrawable(drawableid);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return drawable;
    }
}
