/*
 * Lists encounter records, one row per EncounterEntity from DataUpdateAdapter data, showing date,
 * time, location and a distance or mine line. Flag 0 rows show the distance; other flags show a
 * text chosen by type, which for type 1 uses the other user's gender. Tapping a row opens
 * EncounterDetailActivity with that record's id.
 */
package com.teltaria.app.activity.fragment.discover.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltaria.app.R;
import com.teltaria.app.activity.EncounterDetailActivity;
import com.teltaria.app.model.dao.EncounterEntity;
import com.teltaria.app.model.dao.UserEntity;
import com.teltaria.app.updater.DataUpdateAdapter;
import com.teltaria.app.util.DateUtil;

public class EncounterRecordAdapter extends DataUpdateAdapter {

    public EncounterRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.encounter_record_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final EncounterEntity encounterEntity = (EncounterEntity) getItem(position);
        // The user is read only for its gender, in type 1 rows.
        final UserEntity user = UserEntity.getUser(encounterEntity.getUid());

        // The same encounter time is formatted twice by DateUtil, into a date and a separate time.
        viewHolder.encounterDateTv.setText(DateUtil.encounterRecordDate(encounterEntity.getEncounter_time()));
        viewHolder.encounterTimeTv.setText(DateUtil.encounterRecordTime(encounterEntity.getEncounter_time()));
        viewHolder.encounterLocationTv.setText(encounterEntity.getEncounter_location());

        // 设置icon并且设置距离
        if (encounterEntity.getFlag() == 0) {
            viewHolder.encounterDistanceMineIv.setImageResource(R.drawable.encounter_distance);
            // Distance is parsed as a float, scaled by 1000 and truncated: "0.12" gives "距离120米".
            viewHolder.encounterDistanceMineTv.setText("距离" + (int) (Float.valueOf(encounterEntity.getDistance()) * 1000) + "米");
        } else {
            viewHolder.encounterDistanceMineIv.setImageResource(R.drawable.encounter_mine);
            if (encounterEntity.getType() == 1) {
                // Gender 0 picks 她; any other value picks 他.
                viewHolder.encounterDistanceMineTv.setText("踩到" + (user.getGender() == 0 ? "她" : "他") + "的地雷");
            } else if (encounterEntity.getType() == 2) {
                viewHolder.encounterDistanceMineTv.setText("踩到我的地雷");
            }
        }

        // A new listener is set on each bind, and it reads the item at the row's position when
        // clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EncounterEntity encounterEntity = (EncounterEntity) getItem(position);
                Intent intent = new Intent(mInflater.getContext(), EncounterDetailActivity.class);
                // The record id travels under the extra key "encounterId".
                intent.putExtra("encounterId", encounterEntity.getId());
                mInflater.getContext().startActivity(intent);
            }
        });
        return convertView;
    }

    /**
     * Caches the five lookups per inflated row, stored in the view's tag.
     */
    static class ViewHolder {
        public final TextView encounterDateTv;
        public final TextView encounterTimeTv;
        public final TextView encounterLocationTv;
        public final TextView encounterDistanceMineTv;
        public final ImageView encounterDistanceMineIv;

        public ViewHolder(View view) {
            this.encounterDateTv = (TextView) view.findViewById(R.id.encounterDate);
            this.encounterTimeTv = (TextView) view.findViewById(R.id.encounterTime);
            this.encounterLocationTv = (TextView) view.findViewById(R.id.encounterLocation);
            this.encounterDistanceMineTv = (TextView) view.findViewById(R.id.encounterDistanceMine);
            this.encounterDistanceMineIv = (ImageView) view.findViewById(R.id.encounterDistanceMineIv);
        }
    }
}
