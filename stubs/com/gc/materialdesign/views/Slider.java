// Stand-in for the MaterialDesign library (com.gc.materialdesign), which no registry here serves:
// a bar that the user drags to pick a whole value from 0 to android:max.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * As a SeekBar this starts at 0, ignoring the min attribute that the library's Slider reads.
 */
public class Slider extends SeekBar {

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return getProgress();
    }

    public void setValue(int value) {
        setProgress(value);
    }
}
