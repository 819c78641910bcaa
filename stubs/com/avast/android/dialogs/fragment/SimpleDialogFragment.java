// Stand-in for the styled-dialogs library (com.avast.android.dialogs), which no registry here
// serves: a dialog with a title, a message and up to two buttons, whose clicks reach the hosting
// activity's ISimpleDialogListener with the dialog's request code.
package com.avast.android.dialogs.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

public class SimpleDialogFragment extends DialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final int requestCode = args.getInt("request_code");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title"))
                .setMessage(args.getCharSequence("message"));
        if (args.containsKey("positive")) {
            builder.setPositiveButton(args.getCharSequence("positive"), (dialog, which) -> {
                // Only the hosting activity is asked here; the library also passes clicks to a
                // target fragment's listener.
                if (getActivity() instanceof ISimpleDialogListener) {
                    ((ISimpleDialogListener) getActivity()).onPositiveButtonClicked(requestCode);
                }
            });
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getCharSequence("negative"), (dialog, which) -> {
                if (getActivity() instanceof ISimpleDialogListener) {
                    ((ISimpleDialogListener) getActivity()).onNegativeButtonClicked(requestCode);
                }
            });
        }
        Dialog dialog = builder.create();
        // Left unset, this gives false here, while the library's builder defaults to closing the
        // dialog on an outside touch.
        dialog.setCanceledOnTouchOutside(args.getBoolean("cancelable_outside"));
        return dialog;
    }

    public static class SimpleDialogBuilder {

        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        SimpleDialogBuilder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
            args.putCharSequence("positive", text);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(CharSequence text) {
            args.putCharSequence("negative", text);
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            args.putInt("request_code", requestCode);
            return this;
        }

        public SimpleDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            args.putBoolean("cancelable_outside", cancelable);
            return this;
        }

        public DialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, "simple_dialog");
            return fragment;
        }
    }
}
