/*
 * Shows a column of menu buttons built from nameList, with an optional title and a cancel control.
 * setTitle and setMenu must be called before the first show, because onCreate reads the title and
 * initButton builds one button per name at that point. The buttons, the cancel button and the
 * popLayout area share one click listener. It reports the chosen index or a cancel to OnMenuSelect
 * and then always dismisses the dialog.
 */
package com.teltaria.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaria.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：一个初始化menu的dialog
 */
public class BottomDialog extends AlertDialog {

    /**
     * Menu labels in display order; each label's index becomes its button's view id and the value
     * passed to onItemMenuSelect.
     */
    List<String> nameList = new ArrayList<String>();
    private Context mContext;
    private LinearLayout contentView;
    private String title;
    private int color;
    private OnMenuSelect menuSelectListener;
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (menuSelectListener != null) {
                // The cancel button and the popLayout area count as a cancel; any other id is a
                // button index set in initButton.
                if (v.getId() == R.id.cancel || v.getId() == R.id.popLayout) {
                    menuSelectListener.onCancelSelect();
                } else {
                    menuSelectListener.onItemMenuSelect(v.getId());
                }

            }
            // Runs even when no listener is set, so any tap closes the dialog.
            dismiss();
        }
    };

    public BottomDialog(Context context) {
        super(context);
        mContext = context;
    }

    public void setMenuSelectListener(OnMenuSelect selectListener) {

        menuSelectListener = selectListener;

    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getNameList() {
        return nameList;
    }

    /**
     * Replaces the previous menu with the given names in order; names must not be null.
     */
    public void setMenu(String[] names) {
        nameList.clear();
        for (String name : names) {
            nameList.add(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_pop_layout, null);
        contentView = (LinearLayout) view.findViewById(R.id.contentView);
        //标题，默认为不显示
        TextView titleText = (TextView) view.findViewById(R.id.title);
        if (TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setText(title);
        }
        color = mContext.getResources().getColor(R.color.black);
        view.findViewById(R.id.cancel).setOnClickListener(onClickListener);
        view.findViewById(R.id.popLayout).setOnClickListener(onClickListener);
        initButton();
        getWindow().setWindowAnimations(R.style.DialogAnimStyle);
        setContentView(view);

    }

    private void initButton() {
        contentView.removeAllViews();
        for (int i = 0; i < nameList.size(); i++) {
            String name = nameList.get(i);
            LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.bottom_pop_item_layout, null);
            // The item layout must have the Button as its second child.
            Button button = (Button) view.getChildAt(1);
            button.setText(name);
            button.setTextColor(color);
            // Example: three names give ids 0, 1 and 2, and only id 2 gets the bottom-button
            // background below.
            button.setId(i);
            button.setOnClickListener(onClickListener);
            if (i == nameList.size() - 1) {
                button.setBackgroundResource(R.drawable.bottom_dialog_bottom_btn_selector);
            } else {
                button.setBackgroundResource(R.drawable.bottom_dialog_middle_btn_selector);
            }
            contentView.addView(view);
        }
    }

    /**
     * 监听器
     */
    public interface OnMenuSelect {
        public void onItemMenuSelect(int which);

        public void onCancelSelect();
    }

}
