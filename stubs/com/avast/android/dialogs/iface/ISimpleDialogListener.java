// Stand-in for the styled-dialogs library (com.avast.android.dialogs), which no registry here
// serves: the listener that a SimpleDialogFragment's hosting activity implements.
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
