// Stand-in for slidedatetimepicker (com.github.jjobes), which no registry here serves: what the
// picker hands the chosen date and time to.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

/**
 * Unlike the library's listener, this one lacks the optional onDateTimeCancel() for a cancelled
 * pick.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);
}
