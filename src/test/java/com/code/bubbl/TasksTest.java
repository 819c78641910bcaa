/*
 * Drives the bubble screen, the create screen and the task screen through touches, dialogs and
 * menus, and checks each result three ways: on the server through REST reads of the Bubble class,
 * in Parse's local datastore, and in the alarms held by Robolectric's AlarmManager shadow.
 * mainWith opens a bubble screen and waits for an exact bubble count, which includes the plus
 * bubble and leaves out completed tasks; bubble and touchBubble then find a bubble and press it
 * where it is drawn. Dates are cut to whole minutes before they go through the picker, so the
 * stored due can be compared to the millisecond. SettingsTest reuses mainWith and layout.
 */
package com.code.bubbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gc.materialdesign.views.Slider;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TasksTest extends AppTestBase {

    /**
     * Formats and parses in the default time zone and locale, as the due text on the screens is
     * compared with it.
     */
    static final SimpleDateFormat SHOWN = new SimpleDateFormat("h:mm a - MMM d, yyyy");
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86400000;

    static MainActivity mainWith(int bubbles) {
        MainActivity main = start(MainActivity.class, new Intent());
        // The count includes the plus bubble and leaves out completed tasks, so one open task
        // gives 2; waiting for the exact number also catches extra bubbles.
        waitFor(bubbles + " bubbles", () -> layout(main).getBubbles().size() == bubbles);
        return main;
    }

    static BubbleLayout layout(MainActivity main) {
        return (BubbleLayout) main.findViewById(R.id.bubble_layout);
    }

    static BubbleData bubble(MainActivity main, String summary) {
        for (BubbleData b : layout(main).getBubbles()) {
            // A null summary picks the plus bubble; isPlus is tested first, so a plus bubble's
            // summary is never read.
            if (b.isPlus() ? summary == null : b.getSummary().equals(summary)) {
                return b;
            }
        }
        // No match fails the test with an AssertionError.
        throw new AssertionError("no bubble " + summary);
    }

    /** Touches a bubble where it is drawn, through the scroll view that holds the layout. */
    static void touchBubble(MainActivity main, BubbleData bubble, long holdMillis) {
        View scroll = main.findViewById(R.id.scroll_view);
        Point at = bubble.getCurrLoc();
        // The bubble's location is in layout coordinates, so the scroll offset is subtracted to
        // get the point within the scroll view; the tests pass 0 for a tap and 1000 for a long
        // press.
        touch(scroll, at.x - scroll.getScrollX(), at.y - scroll.getScrollY(), holdMillis);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the date-time picker from the due text and sets the given time. */
    static void pickDue(android.app.Activity activity, Date due) {
        click(activity, R.id.time_tv);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(due);
        View root = picker.getWindow().getDecorView();
        // Calendar months run from 0, as DatePicker.updateDate expects, so the month passes
        // through unchanged.
        findView(root, DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        findView(root, TimePicker.class).setHour(c.get(Calendar.HOUR_OF_DAY));
        // Seconds and milliseconds are not set, so callers cut the date with minutes() first to
        // match the stored due exactly.
        findView(root, TimePicker.class).setMinute(c.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the OK button posted, so the due text is updated when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the overflow popup menu of BubbleActivity: 0 is Edit, 1 is Delete. */
    static void pickOverflow(BubbleActivity activity, int position) {
        click(activity, R.id.overflow);
        pickPopupItem(position);
    }

    static java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Lists the alarms still scheduled; a cancelled alarm no longer appears, which is how the
        // reminder checks count.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }

    static JSONObject stored(ParseObject task) throws Exception {
        // Reads the server's copy, not Parse's cached object, so a save that has not reached the
        // server yet does not show.
        return rest("GET", "/classes/Bubble/" + task.getObjectId(), null);
    }

    static Date minutes(Date date) {
        // Integer division floors to the minute: 90125 ms becomes 60000.
        return new Date(date.getTime() / 60000 * 60000);
    }

    @Test
    public void bubbleScreenShowsTheUsersTasksInRingsAndScrolls() throws Exception {
        signedInUser("pw");
        saveBubble("Later", new Date(System.currentTimeMillis() + 3 * DAY), false);
        saveBubble("Soon", new Date(System.currentTimeMillis() + DAY), false);
        saveBubble("Done", new Date(System.currentTimeMillis() + DAY), true);
        // Snapshot of the live threads, to tell apart the threads the screen starts later.
        java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = screen.get();
        // Three bubbles: Later, Soon and the plus bubble; the completed task is left out.
        waitFor("3 bubbles", () -> layout(main).getBubbles().size() == 3);

        assertEquals("Bubbl", main.getTitle().toString());
        BubbleData centre = layout(main).getBubbles().get(0);
        // The earliest-due open task comes first with length 0, while the later task has a
        // positive length.
        assertEquals("Soon", centre.getSummary());
        assertEquals(0, centre.getLength());
        assertTrue(bubble(main, "Later").getLength() > 0);
        assertTrue(bubble(main, null).isPlus());

        View scroll = main.findViewById(R.id.scroll_view);
        // Advances the main looper clock 200 ms, so what the screen posts in that time has run
        // before the offsets are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        int x = scroll.getScrollX(), y = scroll.getScrollY();
        long t = android.os.SystemClock.uptimeMillis();
        // A drag from 100, 100 to 160, 150 moves the content 60 right and 50 down, so both scroll
        // offsets drop by that much.
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 140, 130, 0));
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 160, 150, 0));
        scroll.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, 160, 150, 0));
        assertEquals(x - 60, scroll.getScrollX());
        assertEquals(y - 50, scroll.getScrollY());

        // Once the screen is closed, its animation timer stops.
        screen.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer- is the default name of java.util.Timer threads; only those started after the
            // snapshot are checked, each given a second to end.
            if (thread.getName().startsWith("Timer-") && !running.contains(thread)) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void offlineTheBubbleScreenReadsTheLocalDatastore() throws Exception {
        signedInUser("pw");
        saveBubble("Pinned", new Date(System.currentTimeMillis() + DAY), false);
        mainWith(2);
        // The first screen pins the task locally; the wait makes sure the pin exists before going
        // offline.
        waitFor("the pin", () -> ParseQuery.getQuery("Bubble").fromLocalDatastore().count() == 1);
        goOffline();
        MainActivity offline = mainWith(2);
        // Offline, the screen can only have got the task from the local datastore.
        assertEquals("Pinned", layout(offline).getBubbles().get(0).getSummary());
    }

    @Test
    public void plusBubbleCreatesATaskWithItsReminder() throws Exception {
        ParseUser user = signedInUser("pw");
        saveBubble("First", new Date(System.currentTimeMillis() + DAY), false);
        MainActivity main = mainWith(2);
        // The plus bubble has a positive length here, so the touch lands on a bubble away from the
        // first position.
        assertTrue(bubble(main, null).getLength() > 0);
        touchBubble(main, bubble(main, null), 0);
        CreateBubble create = follow(main, CreateBubble.class);

        long shown = SHOWN.parse(text(create, R.id.time_tv)).getTime();
        // The default due is about a day ahead; 2 minutes of slack cover the minute rounding and
        // the time the test took.
        assertTrue(Math.abs(shown - (System.currentTimeMillis() + DAY)) < 120000);
        click(create, R.id.create_button);
        // Create with no summary is refused with a toast.
        assertEquals("Add a summary!", latestToast());

        // A distinct summary, so the server query by summary picks out this task.
        String summary = "Report " + uniqueName();
        type(create, R.id.summary_et, summary);
        type(create, R.id.desc_et, "Two pages");
        Date due = minutes(new Date(System.currentTimeMillis() + 3 * DAY));
        pickDue(create, due);
        assertEquals(SHOWN.format(due), text(create, R.id.time_tv));
        ((Slider) create.findViewById(R.id.slider)).setValue(7);
        click(create, R.id.create_button);
        follow(create, MainActivity.class);

        JSONObject task = find("Bubble", "{\"summary\":\"" + summary + "\"}").getJSONObject(0);
        assertEquals("Two pages", task.getString("description"));
        assertEquals(7, task.getInt("priority"));
        assertFalse(task.getBoolean("completed"));
        // Parse stores a Date as an object whose iso field holds the instant.
        assertEquals(due.getTime(), java.time.Instant.parse(task.getJSONObject("due").getString("iso")).toEpochMilli());
        JSONObject acl = task.getJSONObject("ACL");
        // The ACL has a single entry, the owner's, with write access.
        assertEquals(1, acl.length());
        assertTrue(acl.getJSONObject(user.getObjectId()).getBoolean("write"));
        assertEquals(1, alarms().size());
        // The reminder fires 15 minutes before the due: 900000 ms.
        assertEquals(due.getTime() - 900000, alarms().get(0).triggerAtTime);

        // Once the session has ended on the server, the server refuses the next task.
        endSession();
        CreateBubble refused = start(CreateBubble.class, new Intent());
        type(refused, R.id.summary_et, "Refused");
        click(refused, R.id.create_button);
        // The refusal comes back later as a toast; the screen stays open and no second alarm is
        // set.
        waitFor("the server's refusal", () -> "Invalid session token".equals(latestToast()));
        assertFalse(refused.isFinishing());
        assertEquals(1, alarms().size());
    }

    @Test
    public void offlineANewTaskIsPinnedAndSavedEventually() throws Exception {
        signedInUser("pw");
        MainActivity main = mainWith(1);
        goOffline();
        touchBubble(main, bubble(main, null), 0);
        CreateBubble create = follow(main, CreateBubble.class);
        type(create, R.id.summary_et, "Offline task");
        click(create, R.id.create_button);
        MainActivity next = follow(create, MainActivity.class);
        // The new task was pinned locally, so the next screen shows it beside the plus bubble
        // while offline.
        waitFor("the offline task", () -> layout(next).getBubbles().size() == 2);
        assertEquals("Offline task", layout(next).getBubbles().get(0).getSummary());
    }

    @Test
    public void tappedBubbleOpensTheStoredTask() throws Exception {
        signedInUser("pw");
        Date due = minutes(new Date(System.currentTimeMillis() + 2 * DAY));
        saveBubble("Call mum", due, false);
        saveBubble("Sooner", new Date(System.currentTimeMillis() + DAY), false);
        MainActivity main = mainWith(3);
        // Sooner is due first, so Call mum is off the first position, with a positive length.
        assertTrue(bubble(main, "Call mum").getLength() > 0);
        touchBubble(main, bubble(main, "Call mum"), 0);
        BubbleActivity open = follow(main, BubbleActivity.class);

        assertEquals("Call mum", text(open, R.id.summary_tv));
        // The task has no description, so the screen shows No Description; an open task's button
        // reads COMPLETE.
        assertEquals("No Description", text(open, R.id.desc_tv));
        assertEquals(SHOWN.format(due), text(open, R.id.time_tv));
        assertEquals("Priority 3", text(open, R.id.priority_tv));
        assertEquals("COMPLETE", text(open, R.id.complete_text));
    }

    /** Saves an open task and opens it from the bubble screen. */
    static BubbleActivity open(String summary) throws Exception {
        saveBubble(summary, new Date(System.currentTimeMillis() + DAY), false);
        // Two bubbles means the user must have no other open task.
        MainActivity main = mainWith(2);
        touchBubble(main, bubble(main, summary), 0);
        return loaded(follow(main, BubbleActivity.class));
    }

    /** Waits until the task screen has its task, which it loads in the background. */
    static BubbleActivity loaded(BubbleActivity activity) {
        // Reads the activity's bubble field directly; it is set once the background load ends.
        waitFor("the task", () -> activity.bubble != null);
        return activity;
    }

    @Test
    public void editSavesTheChangesOrCancelsThem() throws Exception {
        signedInUser("pw");
        BubbleActivity open = open("Old summary");
        // The user's only task, kept for the server checks below.
        ParseObject task = ParseQuery.getQuery("Bubble").find().get(0);

        pickOverflow(open, 0);
        assertEquals(View.VISIBLE, open.findViewById(R.id.summary_et).getVisibility());
        assertEquals("Old summary", text(open, R.id.summary_et));
        // The editor opens with the stored values, here priority 3.
        assertEquals(3, ((Slider) open.findViewById(R.id.slider)).getValue());
        click(open, R.id.cancel_button);
        assertEquals(View.VISIBLE, open.findViewById(R.id.summary_tv).getVisibility());
        // Cancel returns to the read-only view and hides the editor.
        assertEquals(View.GONE, open.findViewById(R.id.edit_layout).getVisibility());

        pickOverflow(open, 0);
        // A summary of only a space is refused like an empty one.
        type(open, R.id.summary_et, " ");
        click(open, R.id.save_button);
        assertEquals("Enter a summary...", latestToast());

        type(open, R.id.summary_et, "New summary");
        type(open, R.id.desc_et, "Details");
        Date due = minutes(new Date(System.currentTimeMillis() + 2 * DAY));
        pickDue(open, due);
        ((Slider) open.findViewById(R.id.slider)).setValue(9);
        click(open, R.id.save_button);
        assertEquals("New summary", text(open, R.id.summary_tv));
        assertEquals("Priority 9", text(open, R.id.priority_tv));

        // The save reaches the server later, so the check polls it.
        waitFor("the saved edit", () -> stored(task).getString("summary").equals("New summary"));
        JSONObject saved = stored(task);
        assertEquals("Details", saved.getString("description"));
        assertEquals(9, saved.getInt("priority"));
        assertEquals(due.getTime(), java.time.Instant.parse(saved.getJSONObject("due").getString("iso")).toEpochMilli());

        // Once the session has ended on the server, the server refuses the next edit.
        endSession();
        pickOverflow(open, 0);
        click(open, R.id.save_button);
        waitFor("the server's refusal", () -> "Invalid session token".equals(latestToast()));
        // Back from the task screen leads to the bubble screen.
        open.onBackPressed();
        follow(open, MainActivity.class);
    }

    @Test
    public void completeAndAddToggleTheFlagOnlineOrOffline() throws Exception {
        signedInUser("pw");
        BubbleActivity first = open("Finish me");
        ParseObject task = ParseQuery.getQuery("Bubble").find().get(0);
        // The pin must exist locally before Parse's state is dropped below.
        waitFor("the pin", () -> ParseQuery.getQuery("Bubble").fromLocalDatastore().count() == 1);
        // Android ends the app's process while the task is in the background, then opens it again.
        ParseReset.reset();
        // Reruns the Application's onCreate so Parse is set up again as at a fresh launch.
        RuntimeEnvironment.getApplication().onCreate();
        // The new screen gets the same intent and loads the task through the fresh Parse state.
        BubbleActivity open = loaded(start(BubbleActivity.class, first.getIntent()));
        click(open, R.id.complete_button);
        follow(open, MainActivity.class);
        assertTrue(stored(task).getBoolean("completed"));

        // The completed extra set to true makes the screen treat the task as done, so its button
        // reads ADD.
        Intent again = new Intent(open.getIntent()).putExtra("completed", true);
        BubbleActivity reopened = loaded(start(BubbleActivity.class, again));
        assertEquals("ADD", text(reopened, R.id.complete_text));
        goOffline();
        click(reopened, R.id.complete_button);
        follow(reopened, MainActivity.class);
        // Offline, ADD changes the pinned copy: one local task with completed false.
        assertEquals(1, ParseQuery.getQuery("Bubble").fromLocalDatastore().whereEqualTo("completed", false).count());
    }

    @Test
    public void deleteAsksThenDeletesTheTaskAndItsReminder() throws Exception {
        signedInUser("pw");
        BubbleActivity open = open("No reminder");
        String id = ParseQuery.getQuery("Bubble").find().get(0).getObjectId();
        // Position 1 is Delete; it asks first, and the positive button confirms.
        pickOverflow(open, 1);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(open, MainActivity.class);
        assertFalse(onServer("Bubble", id));

        ParseObject reminded = saveBubble("Reminded", new Date(System.currentTimeMillis() + 2 * DAY), false);
        // Schedules a reminder from the task's ID field, so the delete can be shown to cancel it.
        MyUtils.createNotif("Reminded", reminded.getDate("due"), reminded.getString("ID"), RuntimeEnvironment.getApplication());
        assertEquals(1, alarms().size());
        MainActivity main = mainWith(2);
        touchBubble(main, bubble(main, "Reminded"), 0);
        BubbleActivity second = loaded(follow(main, BubbleActivity.class));
        pickOverflow(second, 1);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(second, MainActivity.class);
        assertFalse(onServer("Bubble", reminded.getObjectId()));
        assertEquals(0, alarms().size());
    }

    @Test
    public void longPressFinishesATaskAndUndoRestoresIt() throws Exception {
        signedInUser("pw");
        saveBubble("Hold me", new Date(System.currentTimeMillis() + 2 * DAY), false);
        ParseObject task = ParseQuery.getQuery("Bubble").find().get(0);
        MyUtils.createNotif("Hold me", task.getDate("due"), task.getString("ID"), RuntimeEnvironment.getApplication());
        MainActivity main = mainWith(2);
        // A 1000 ms hold is a long press, which finishes the task.
        touchBubble(main, bubble(main, "Hold me"), 1000);

        // Only the plus bubble remains on screen.
        assertEquals(1, layout(main).getBubbles().size());
        waitFor("the finished task", () -> stored(task).getBoolean("completed"));
        // Finishing also cancels the task's reminder.
        assertEquals(0, alarms().size());
        View root = main.getWindow().getDecorView();
        assertEquals("Task Finished", ((TextView) root.findViewById(com.nispok.snackbar.R.id.sb__text)).getText().toString());

        // The snackbar's action undoes it: the bubble, the open flag on the server and the
        // reminder all come back.
        root.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, layout(main).getBubbles().size());
        waitFor("the restored task", () -> !stored(task).getBoolean("completed"));
        assertEquals(1, alarms().size());
    }

    @Test
    public void completedViewShowsFinishedTasksNewestFirst() throws Exception {
        signedInUser("pw");
        for (String summary : new String[]{"First done", "Last done"}) {
            ParseObject done = saveBubble(summary, new Date(System.currentTimeMillis() + DAY), true);
            done.put("date_completed", new Date());
            done.save();
            // 20 ms apart, so the two completion dates differ and the order is fixed.
            Thread.sleep(20);
        }
        saveBubble("Open", new Date(System.currentTimeMillis() + DAY), false);
        MainActivity main = mainWith(2);
        // The completed menu item switches the screen to finished tasks only, most recent
        // date_completed first; picking it again switches back.
        pickMenuItem(main, R.id.completed);

        assertEquals("Completed", main.getTitle().toString());
        assertEquals(2, layout(main).getBubbles().size());
        assertEquals("Last done", layout(main).getBubbles().get(0).getSummary());
        assertEquals("First done", layout(main).getBubbles().get(1).getSummary());

        BubbleData last = layout(main).getBubbles().get(0);
        // A long press in this view adds the task back and schedules its reminder; the undo below
        // finishes it again and cancels that reminder.
        touchBubble(main, last, 1000);
        assertEquals(1, alarms().size());
        waitFor("the re-added task", () -> !stored(last.getBubble()).getBoolean("completed"));
        main.getWindow().getDecorView().findViewById(com.nispok.snackbar.R.id.sb__action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms().size());
        waitFor("the task finished again", () -> stored(last.getBubble()).getBoolean("completed"));

        BubbleData first = bubble(main, "First done");
        touchBubble(main, first, 1000);
        // In this view the snackbar reads Task Added rather than Task Finished.
        assertEquals("Task Added", ((TextView) main.getWindow().getDecorView().findViewById(com.nispok.snackbar.R.id.sb__text)).getText().toString());
        waitFor("the re-added task", () -> !stored(first.getBubble()).getBoolean("completed"));
        pickMenuItem(main, R.id.completed);
        assertEquals("Bubbl", main.getTitle().toString());
        // Back in the main view: the plus bubble, Open and First done; Last done was finished
        // again.
        assertEquals(3, layout(main).getBubbles().size());
    }

    @Test
    public void backAsksThenLeavesToTheHomeScreen() throws Exception {
        signedInUser("pw");
        MainActivity main = mainWith(1);
        main.onBackPressed();
        // Confirming starts the home screen with an ACTION_MAIN, CATEGORY_HOME intent while this
        // screen stays unfinished.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
