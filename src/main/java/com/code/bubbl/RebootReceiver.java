/*
 * Starts NotifService with the "Reboot" action for every broadcast it receives, so the service
 * reschedules reminders for unfinished bubbles.
 */
package com.code.bubbl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, NotifService.class);
        serviceIntent.setAction("Reboot");
        context.startService(serviceIntent);

    }
}
