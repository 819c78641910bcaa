// Stand-in for the MaterialDesign library (com.gc.materialdesign), which no registry here serves:
// a dialog with a heading in which the user sets red, green and blue on three bars, sees the
// colour, and confirms it with OK, which hands it to the listener. Closing the dialog is left to
// the listener.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorSelector extends Dialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private int color;

    public ColorSelector(Context context, int color, final OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView heading = new TextView(context);
        heading.setText("Select a colour");
        heading.setPadding(24, 24, 24, 24);
        layout.addView(heading);
        final View preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        for (final int shift : new int[]{16, 8, 0}) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setProgress((color >> shift) & 0xFF);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ColorSelector.this.color = (ColorSelector.this.color & ~(0xFF << shift)) | (progress << shift);
                    preview.setBackgroundColor(ColorSelector.this.color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(v -> listener.onColorSelected(this.color));
        layout.addView(ok);
        setContentView(layout);
    }
}
