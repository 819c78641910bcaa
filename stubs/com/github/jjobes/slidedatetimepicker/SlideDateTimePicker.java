// Stand-in for slidedatetimepicker (com.github.jjobes), which no registry here serves: a dialog
// with a date picker and a time picker, both as spinners so that OK shows on a small screen,
// starting at the initial date; OK hands the chosen date and time to the listener.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SlideDateTimePicker {

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private boolean is24HourTime;
    private Date initialDate = new Date();

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    /**
     * Unlike the library, whose show throws NullPointerException when no listener is set and uses
     * the current date when the initial date is null, this stub checks neither: a missing listener
     * fails only when OK is pressed, and a null date fails when the dialog is built.
     */
    public void show() {
        PickerFragment fragment = new PickerFragment();
        fragment.picker = this;
        fragment.show(fragmentManager, "SlideDateTimePicker");
    }

    public static class Builder {

        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setIs24HourTime(boolean is24HourTime) {
            picker.is24HourTime = is24HourTime;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    public static class PickerFragment extends DialogFragment {

        SlideDateTimePicker picker;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar initial = Calendar.getInstance();
            initial.setTime(picker.initialDate);
            // Holo's pickers are spinners, which are short enough to leave the buttons on screen.
            Context holo = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
            final DatePicker datePicker = new DatePicker(holo);
            datePicker.setCalendarViewShown(false);
            datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
            final TimePicker timePicker = new TimePicker(holo);
            timePicker.setIs24HourView(picker.is24HourTime);
            timePicker.setHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(initial.get(Calendar.MINUTE));
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            ScrollView scrollView = new ScrollView(getActivity());
            scrollView.addView(layout);
            return new AlertDialog.Builder(getActivity())
                    .setView(scrollView)
                    .setPositiveButton("OK", (dialog, which) -> picker.listener.onDateTimeSet(new GregorianCalendar(
                            datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute()).getTime()))
                    .setNegativeButton("Cancel", null)
                    .create();
        }
    }
}
