/*
 * Tests the reminder path. MyUtils.createNotif sets an alarm and records it in the app's
 * preferences. The fired alarm starts NotifService, which posts a notification. Dismissing the
 * notification starts the service again. A boot broadcast makes the service set alarms again for
 * open tasks. runStartedService plays the system's part by building NotifService with the last
 * intent that was started.
 */
package com.code.bubbl;

import static com.code.bubbl.TasksTest.DAY;
import static com.code.bubbl.TasksTest.alarms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RemindersTest extends AppTestBase {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preferences file that holds the reminder records under the keys NotificationIDs,
     * Notified and currNotifIDs.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE);
    }

    /** Runs the service for the intent that was started last, as the system would. */
    static Intent runStartedService(String action) {
        // getNextStartedService consumes the intent, so each call handles a new start. Checking
        // the action confirms which path started it.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(action, started.getAction());
        Robolectric.buildService(NotifService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void firedReminderPostsANotificationThatCanBeDismissed() throws Exception {
        Date due = TasksTest.minutes(new Date(System.currentTimeMillis() + DAY));
        MyUtils.createNotif("Water plants", due, "abc123", app());
        // The alarm fires 900000 ms, that is 15 minutes, before the due time.
        assertEquals(due.getTime() - 900000, alarms().get(0).triggerAtTime);

        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        runStartedService("Notify");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Water plants", shadowOf(posted).getContentTitle().toString());
        assertEquals("Do this by " + new SimpleDateFormat("h:mm a").format(due), shadowOf(posted).getContentText().toString());
        // After it fires, the record leaves NotificationIDs, which becomes empty rather than
        // absent. The task ID joins Notified, and the posted notification's number sits between
        // dashes in currNotifIDs.
        assertEquals("", prefs().getString("NotificationIDs", null));
        assertTrue(prefs().getString("Notified", "").contains("abc123"));
        assertTrue(prefs().getString("currNotifIDs", "").matches("-\\d+-"));

        // The delete intent is what a dismissal sends. It starts the service with DELETE, which
        // empties currNotifIDs.
        posted.deleteIntent.send();
        runStartedService("DELETE");
        assertEquals("", prefs().getString("currNotifIDs", null));

        // After the system ends the service, it starts it again with no intent.
        Robolectric.setupService(NotifService.class).onStartCommand(null, 0, 3);
    }

    @Test
    public void alarmRecordsAreWrittenAndRemovedByTheirId() {
        Date due = new Date(System.currentTimeMillis() + DAY);
        MyUtils.createNotif("One", due, "idOne", app());
        MyUtils.createNotif("Two", due, "idTwo", app());
        String records = prefs().getString("NotificationIDs", "");
        // Records are concatenated in creation order, each as an opening parenthesis, the ID, an
        // asterisk, digits and a closing parenthesis.
        assertTrue(records, records.matches("\\(idOne\\*\\d+\\)\\(idTwo\\*\\d+\\)"));

        MyUtils.removeNotif("idOne", app());
        // Removing idOne leaves exactly idTwo's record and cancels one of the two alarms.
        assertEquals(records.substring(records.indexOf("(idTwo")), prefs().getString("NotificationIDs", ""));
        assertEquals(1, alarms().size());
        // An ID with no record throws IndexOutOfBoundsException, and the remaining alarm is
        // untouched.
        try {
            MyUtils.removeNotif("idOne", app());
            fail("no record is left to remove");
        } catch (IndexOutOfBoundsException expected) {
            assertEquals(1, alarms().size());
        }

        // Due 5 minutes ahead, its reminder time would already be past, so no alarm is added.
        MyUtils.createNotif("Soon", new Date(System.currentTimeMillis() + 5 * 60000), "idSoon", app());
        assertEquals(1, alarms().size());
    }

    @Test
    public void afterARebootAlarmsAreSetAgainForOpenTasksNotYetNotified() throws Exception {
        signedInUser("pw");
        ParseObject open = saveBubble("Open", new Date(System.currentTimeMillis() + 2 * DAY), false);
        saveBubble("Done", new Date(System.currentTimeMillis() + 2 * DAY), true);
        ParseObject notified = saveBubble("Notified", new Date(System.currentTimeMillis() + 2 * DAY), false);
        // Notified holds dash-prefixed IDs, and this one marks the task as already reminded.
        prefs().edit().putString("Notified", "-" + notified.getString("ID")).apply();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService("Reboot");
        waitFor("the alarm set again", () -> alarms().size() == 1);
        // The single alarm belongs to the open task. The completed task and the one already in
        // Notified get none.
        assertTrue(prefs().getString("NotificationIDs", "").startsWith("(" + open.getString("ID") + "*"));
    }
}
