/*
 * A DialogFragment that shows a layout inside a frame with a close button; the layout's resource
 * id comes from the "mLayoutResId" argument. onCreate reads the id, and onCreateView inflates the
 * frame and places the layout in its stub. The frame is then handed to the listener from
 * setOnCreateViewListener so callers can wire up the content, which means the listener must be set
 * before the view is created.
 */
package com.teltaria.app.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.teltaria.app.R;

/**
 * 描述：自定义可以关闭的Dialog
 */
public class FloatClosableDialog extends DialogFragment {
    private int mLayoutResId;

    private OnCreateViewListener mOnCreateViewListener;

    /**
     * this is used to initialize some objects
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Dialog_No_Background);

        // The layout id must be in the arguments before the fragment is created; without an
        // arguments bundle, 1 is used.
        mLayoutResId=getArguments()!=null?getArguments().getInt("mLayoutResId"):1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_No_Background);
        // Touches outside the window do not close it; the close button calls hide().
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, once the dialog window exists, so the window wraps its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getView(inflater);
    }

    /**
     * 隐藏Dialog
     */
    public void hide() {
        super.dismiss();
    }

    /**
     * get Dialog View
     */
    protected View getView(LayoutInflater inflater) {
        // The inflater argument is not used; both layouts are inflated from the activity with no
        // parent.
        View parentView = View.inflate(getActivity(), R.layout.float_closable_dialog, null);
        parentView.findViewById(R.id.closeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        FrameLayout stubFrame = (FrameLayout) parentView.findViewById(R.id.stub);
        View view = View.inflate(getActivity(), mLayoutResId, null);
        stubFrame.addView(view);

        if (mOnCreateViewListener != null) {
            // The listener's return value is ignored.
            mOnCreateViewListener.onCreateView(parentView);
        }
        return parentView;
    }

    public void setOnCreateViewListener(OnCreateViewListener listener) {
        this.mOnCreateViewListener = listener;
    }


    /**
     * Just like onClickListener, uses to initialize some view actions
     */
    public interface OnCreateViewListener {

        /**
         * initialize some view when the dialog is showing.
         *
         * @param parentView related Dialog View
         */
        public View onCreateView(View parentView);
    }


}
