// Stand-in for the MaterialDesign library (com.gc.materialdesign), which no registry here serves:
// a dialog that shows what is in progress as its title.
package com.gc.materialdesign.widgets;

import android.app.Dialog;
import android.content.Context;

public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context, String title) {
        super(context);
        setTitle(title);
    }
}
