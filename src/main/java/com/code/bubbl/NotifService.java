/*
 * A started service that handles three intent actions and shares state through the
 * "com.code.bubbl" preferences. "Notify" comes from alarms set by MyUtils.createNotif. It posts
 * the reminder, adds the bubble id to "Notified", drops the bubble's entry from "NotificationIDs"
 * and records the new notification id in "currNotifIDs". "Reboot" loads incomplete bubbles through
 * Parse and reschedules alarms for those not yet notified. "DELETE" is attached to each posted
 * notification and removes that notification's id from "currNotifIDs".
 */
package com.code.bubbl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Random;

public class NotifService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) throws IndexOutOfBoundsException {
        // After the system ends this sticky service, it starts it again with no intent; there is
        // nothing to do then.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent.getAction().equals("Notify")) {
            try {
                SharedPreferences prefs = getSharedPreferences("com.code.bubbl", MODE_PRIVATE);
                String currIDs = prefs.getString("NotificationIDs", "");
                // Written before the lookups below, so the id stays marked as notified even if a
                // later step throws and the catch only stops the service.
                prefs.edit().putString("Notified", prefs.getString("Notified", "") + "-" + intent.getStringExtra("ID")).apply();
                // Finds this bubble's "(id*code)" entry the same way removeNotif does. If the
                // entry is missing, substring throws and no notification is posted.
                String searchString = currIDs.substring(currIDs.indexOf("(" + intent.getStringExtra("ID")));
                String replace = searchString.substring(0, searchString.indexOf(")") + 1);
                currIDs = currIDs.replace(replace, "");


                String currNotifIDs = prefs.getString("currNotifIDs", "");
                int id;
                // Picks a notification id in 0..999999 that is not already stored. The dash
                // delimiters keep 5 from matching inside "-15-".
                do {
                    id = new Random().nextInt(1000000);
                } while (currNotifIDs.contains("-" + id + "-"));
                prefs.edit().putString("currNotifIDs", currNotifIDs + "-" + id + "-").apply();

                prefs.edit().putString("NotificationIDs", currIDs).apply();

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_stat_notif)
                                .setContentTitle(intent.getExtras().getString("SUMMARY"))
                                .setContentText("Do this by " + intent.getStringExtra("TIME"));
                Intent resultIntent = new Intent(this, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
                // content PendingIntent, which opens MainActivity over its parent stack.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notif = mBuilder.build();
                notif.priority = Notification.PRIORITY_MAX;
                notif.defaults |= Notification.DEFAULT_VIBRATE;
                Intent delete = new Intent(getApplicationContext(), NotifService.class);
                delete.setAction("DELETE");
                delete.putExtra("NotifID", id);
                // A random request code from 600001 up to 800000 gives each notification its own
                // delete PendingIntent, so a later notification does not replace its NotifID
                // extra.
                notif.deleteIntent = PendingIntent.getService(
                        getApplicationContext(), (int) (600001 + (Math.random() * 200000)), delete, 0);
                // The unique id lets several reminders stay shown at the same time.
                mNotificationManager.notify(id, notif);
                stopSelf();
            } catch (Exception e) {
                stopSelf();
            }
        } else if (intent.getAction().equals("Reboot")) {
            ParseQuery<ParseObject> query = new ParseQuery<>("Bubble");
            query.whereEqualTo("completed", false);
            // When offline, the query reads Parse's local datastore instead of the server.
            if (!MyUtils.isConnected(this))
                query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {

                @Override
                public void done(List<ParseObject> bubbles, ParseException e) {
                    // The service's work ends with this answer; the alarms need no running service.
                    stopSelf();
                    // A failed query delivers no list
                    if (bubbles == null)
                        return;
                    for (ParseObject bubble : bubbles) {
                        // Skips bubbles whose ID appears in "Notified", using a plain substring
                        // test over the dash-joined ids.
                        if (!getSharedPreferences("com.code.bubbl", MODE_PRIVATE).getString("Notified", "").contains(bubble.getString("ID")))
                            MyUtils.createNotif(bubble.getString("summary"), bubble.getDate("due"), bubble.getString("ID"), NotifService.this);
                    }
                }
            });
        } else if (intent.getAction().equals("DELETE")) {
            // A missing extra gives 1, and removing "-1-" then changes nothing unless that id was
            // stored.
            int id = intent.getIntExtra("NotifID", 1);
            SharedPreferences prefs = getSharedPreferences("com.code.bubbl", MODE_PRIVATE);
            prefs.edit().putString("currNotifIDs", prefs.getString("currNotifIDs", "").replace("-" + id + "-", "")).apply();
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
