// Stand-in for the MaterialDesign library (com.gc.materialdesign), which no registry here serves:
// a dialog that shows what is in progress as its text.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, String title) {
        super(context);
        // Only the text is shown, whereas the library's dialog also shows a spinning progress
        // circle.
        TextView text = new TextView(context);
        text.setText(title);
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }
}
