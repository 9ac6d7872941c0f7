package com.teltaria.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.teltaria.app.R;

import java.util.Arrays;

/**
 * Index bar with the letters A to Z, optionally led by extra labels.
 */
public class AlphabetScrollBar extends VerticalScrollBar {
    private static String[] alphaArray = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     *  构造函数
     *  @param context 上下文
     */
    public AlphabetScrollBar(Context context) {
        super(context);
    }

    /**
     *  构造函数
     *  @param context
     *  @param attrs
     */
    public AlphabetScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init() {
        // A copy, so changes to labels never reach the shared static array.
        labels = Arrays.copyOf(alphaArray, alphaArray.length);
        // Popup size in dp, which SdkUtil.dp2px turns into the side length in pixels of the
        // square popup.
        widthAndHeight = 79;
    }

    @Override
    protected final int getLabelLayout() {
        return R.layout.label_toast;
    }

    @Override
    public void setLabelIndex(String[] labels) {
        // Counts the leading labels before the first one starting with A to Z; every later label
        // is dropped and A to Z is appended. Example: {"#", "★", "A", "B"} gives 2 leading labels,
        // so 28 labels in all. An empty label string makes charAt throw.
        int i = 0;
        for (i = 0; i < labels.length; i++) {
            char firstWord = labels[i].charAt(0);
            if (firstWord >= 'A' && firstWord <= 'Z') {
                break;
            }
        }
        String[] allLabels = new String[alphaArray.length + i];
        int j = 0;
        for (j = 0; j < i; j++) {
            allLabels[j] = labels[j];
        }
        for (i = 0; i < alphaArray.length; i++) {
            allLabels[j + i] = alphaArray[i];
        }
        super.setLabelIndex(allLabels);
    }

}
