/*
 * Draws the user's tasks as animated circles on a custom view, toggles a task's completed state on
 * long press, and opens a task or the create screen on tap. A Timer ticks on its own thread and
 * posts update() and invalidate() to the UI thread, every 80 ms while idle and every 20 ms while a
 * tapped bubble grows to fill the screen. setList takes the full task list, sorts it and keeps the
 * plus buttons and the tasks whose completed flag matches the SHOW_COMPLETED preference in the
 * shown list. currBubble, timer and finished are shared between the touch handlers, update() and
 * onResume(). setActivity and startTimer must run before the first tap or long press, since both
 * paths use activity and cancel timer.
 */
package com.code.bubbl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BubbleLayout extends View {

    // define an ArrayList to contain all bubbles
    ArrayList<BubbleData> bubbles = new ArrayList<>(); // stores the bubbles currently displayed
    /**
     * Holds the full list passed to setList, while bubbles holds only the plus buttons and the
     * tasks of the completed state being shown, so their size difference counts the hidden tasks.
     */
    ArrayList<BubbleData> allBubbles = new ArrayList<>(); // stores all bubbles
    private Typeface roboto;
    Activity activity; // context
    /**
     * A snapshot of the shown bubbles taken before each long-press toggle; the Snackbar's UNDO
     * action makes it the shown list again.
     */
    private ArrayList<BubbleData> undoList; // stores list for undo button

    /**
     * The bubble being opened by a tap; while it is non-null, onTouchEvent ignores input and
     * update() grows this bubble instead of updating it.
     */
    private BubbleData currBubble; // stores the bubble currently interacted with
    private Intent intent; // intent used to start other activities
    /**
     * The radius the opened bubble had before it started growing, so onResume can put it back.
     */
    private int currRadius; // the radius of the selected bubbles stored in here
    private Timer timer; // timer which will update and animate the bubbles

    private GestureDetectorCompat detector; // detector fors swipes and long presses
    /**
     * Stays 0 in this class, so the 200 ms test in onTouchEvent passes on every release.
     */
    private long down_time = 0;
    /**
     * Set once the grow animation reaches its end, which stops update() until onResume clears it.
     */
    private boolean finished = false;


    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize the detector in the constructor
        detector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                    /* If the x and y touched are within the actual bubble, and the bubble is not a plus button itself, do... */



                for(int i = 0; i < bubbles.size(); i++) {
                    final BubbleData bubble = bubbles.get(i);
                    // The hit test uses the square around the circle: a bubble at (300,400) with
                    // radius 50 takes any x in (250,350) and y in (350,450), so a corner point
                    // such as (345,445) counts though it lies outside the circle. Plus buttons
                    // cannot be toggled.
                    if (x > bubble.getCurrLoc().x - bubble.getRadius() && x < bubble.getCurrLoc().x + bubble.getRadius() && y > bubble.getCurrLoc().y - bubble.getRadius() && y < bubble.getCurrLoc().y + bubble.getRadius() && !bubble.isPlus()) {

                        // When completed tasks are shown, the difference counts open tasks, and a
                        // long press here would reopen one more; with 50 in allBubbles and 8
                        // shown, 42 exceeds 41 and the toggle is refused.
                        if(getContext().getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE).getBoolean("SHOW_COMPLETED", false) && allBubbles.size() - bubbles.size() > 41) {
                            Toast.makeText(getContext(), "You can't add any more tasks. Finish some to make space for more...", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(150); // vibrate

                        // The completed flag is flipped on the stored object itself; a completion
                        // date is stamped only when the flip makes it completed.
                        bubble.getBubble().put("completed", !bubble.getBubble().getBoolean("completed")); // set the opposite Completed state of the Parse instance
                        if(bubble.getBubble().getBoolean("completed"))
                            bubble.getBubble().put("date_completed", new Date());


                        // Online, the change is saved and the reminder follows the new state.
                        // Offline, the object is pinned locally and queued with saveEventually,
                        // and the reminder is only removed, even for a reopened task.
                        if (MyUtils.isConnected(activity)) {
                            bubble.getBubble().saveInBackground(); // save in background as the bubble is deleted immediately on local bubblelist

                            followReminder(bubble);
                        } else {
                            // Local Stuff
                            bubble.getBubble().pinInBackground();
                            bubble.getBubble().saveEventually(); // save in background as the bubble is deleted immediately on local bubblelist


                            try {
                                MyUtils.removeNotif(bubble.getID(), activity);
                            } catch (IndexOutOfBoundsException e) {
                                // do nothing
                            }
                        }
                            /* Add All Bubbles to a temp ArrayList to keep information from last undoStack */

                        undoList = new ArrayList<>();
                        // Each copy keeps length, angles, radius and cX/cY, with the location
                        // stored minus cX and cY. Plus copies are built fresh, while task copies
                        // wrap the same stored object, so they see the completed flag as it is
                        // later set.
                        for (BubbleData b : bubbles) {
                            if (b.isPlus()) {
                                BubbleData dataCopy = new BubbleData(true);
                                dataCopy.setLength(b.getLength());
                                dataCopy.setAngle(b.getAngle());
                                dataCopy.setLoc(new Point(b.getLoc().x - b.getcX(), b.getLoc().y - b.getcY()), false);
                                dataCopy.setFinalRadius(b.getRadius());
                                dataCopy.setBaseAngle(b.getBaseAngle());
                                dataCopy.setcX(b.getcX());
                                dataCopy.setcY(b.getcY());

                                undoList.add(dataCopy);
                            } else {
                                BubbleData dataCopy = new BubbleData(b.getBubble());
                                dataCopy.setLength(b.getLength());
                                dataCopy.setAngle(b.getAngle());
                                dataCopy.setLoc(new Point(b.getLoc().x - b.getcX(), b.getLoc().y - b.getcY()), false);
                                dataCopy.setFinalRadius(b.getRadius());
                                dataCopy.setBaseAngle(b.getBaseAngle());

                                dataCopy.setcX(b.getcX());
                                dataCopy.setcY(b.getcY());
                                undoList.add(dataCopy);
                            }
                        }

                        // With the completed list shown, a long press reopens a task, hence "Task
                        // Added"; otherwise it finishes one.
                        String toastText = getContext().getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE).getBoolean("SHOW_COMPLETED", false) ? "Task Added" : "Task Finished";

                        final Snackbar snackbar = Snackbar.with(activity) // context
                                .text(toastText) // text to display
                                        // Add an action to the SnackbarBuilder
                                .actionLabel("UNDO")
                                .actionColor(Color.parseColor("#FFCA28"))
                                .duration(3000)
                                .textColor(Color.parseColor("#FFFFFF"))
                                .textTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf"))
                                .actionLabelTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf"))
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        // Before the snapshot is restored, each copy takes the
                                        // current radius and drawn position of the live bubble
                                        // with the same ID, so restored bubbles carry on from
                                        // where they are drawn now.
                                        for (BubbleData b : undoList) {
                                            for (BubbleData bTemp : bubbles) {
                                                if (b.getID().equals(bTemp.getID())) {
                                                    b.setRadius(bTemp.getRadius());
                                                    b.setCurrLoc(new Point(bTemp.getCurrLoc().x - bTemp.getcX(), bTemp.getCurrLoc().y - bTemp.getcY()));
                                                    break;
                                                }
                                            }
                                        }

                                        // Flips the flag back; the date_completed stamped earlier
                                        // is left in place.
                                        bubble.getBubble().put("completed", !bubble.getBubble().getBoolean("completed"));

                                        followReminder(bubble);

                                        if (MyUtils.isConnected(activity)) {
                                            bubble.getBubble().saveInBackground();
                                        } else {
                                            bubble.getBubble().pinInBackground();
                                            bubble.getBubble().saveEventually();
                                        }

                                        // Only the shown list is replaced; allBubbles is not
                                        // changed here.
                                        bubbles = undoList;
                                    }
                                });

                        SnackbarManager.show(
                                snackbar);

                        ((MainActivity) activity).itemDeleted(bubbles, bubble);


                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Must be called before the touch handlers, setList and update() run, since they use activity;
     * the Arvo font is kept in the roboto field for drawing text.
     */
    public void setActivity(Activity a) {
        this.activity = a;
        roboto = Typeface.createFromAsset(activity.getAssets(), "fonts/Arvo-Regular.ttf");
    }

    /**
     * The reminder follows the task's state: removed for a completed task, set again for an open
     * one. A task with no reminder record left is ignored.
     */
    private void followReminder(BubbleData bubble) {
        try {
            // The flag is read after it was flipped, so a just-completed task loses its reminder
            // and a reopened one gets a new one at its due date.
            if (bubble.getBubble().getBoolean("completed")) {
                MyUtils.removeNotif(bubble.getID(), activity);
            } else
                MyUtils.createNotif(bubble.getSummary(), bubble.getDueDate(), bubble.getID(), getContext());
        } catch (IndexOutOfBoundsException e) {
            // do nothing
        }
    }

    /**
     * The first tick comes after 80 ms and then every 80 ms; the work is posted to the UI thread
     * because the view must be invalidated there and the bubble lists are also changed by touch
     * handlers on that thread.
     */
    public void startTimer(final Activity a) {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                        invalidate();

                    }
                });

            }
        }, 80, 80);
    }

    public ArrayList<BubbleData> getAllBubbles() {
        return allBubbles;
    }

    public ArrayList<BubbleData> getBubbles(){
        return bubbles;
    }

    /**
     * Replaces only the shown list and leaves allBubbles and the sort untouched.
     */
    public void setCurrList(ArrayList<BubbleData> _b) {
        bubbles = _b;
    }

    public void setList(ArrayList<BubbleData> _b) {
        SharedPreferences prefs = getContext().getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE);
        // false means open tasks are shown, true means completed ones.
        final boolean show = prefs.getBoolean("SHOW_COMPLETED", false);

        allBubbles = _b;
        bubbles.clear();

        // Open tasks use BubbleData's own ordering.
        if(!prefs.getBoolean("SHOW_COMPLETED", false))
            Collections.sort(allBubbles);
        else {
            // Completed tasks are ordered newest first: Date.compareTo returns -1, 0 or 1, and the
            // switch turns -1 into 1 and 1 into -1, so a task completed earlier sorts after one
            // completed later. A missing date makes compareTo throw, which the catch handles.
            Collections.sort(allBubbles, new Comparator<BubbleData>() {
                @Override
                public int compare(BubbleData lhs, BubbleData rhs) {
                    int to_ret = 0;
                    try {
                        switch (lhs.getBubble().getDate("date_completed").compareTo(rhs.getBubble().getDate("date_completed"))) {
                            case -1:
                                to_ret = 1;
                                break;
                            case 1:
                                to_ret = -1;
                                break;
                        }
                    } catch (NullPointerException e) {
                        // A task completed with no stored date gets the current time, and the
                        // pair is compared by the dates it now has, as on later calls.
                        if(lhs.getBubble().getDate("date_completed") == null) {
                            lhs.getBubble().put("date_completed", new Date());
                        }
                        if(rhs.getBubble().getDate("date_completed") == null) {
                            rhs.getBubble().put("date_completed", new Date());
                        }
                        to_ret = rhs.getBubble().getDate("date_completed").compareTo(lhs.getBubble().getDate("date_completed"));
                    }
                    return to_ret;
                }
            });
        }

        // Indices in allBubbles of tasks that do not fit, gathered in ascending order by the loop.
        ArrayList<Integer> toBeDeleted = new ArrayList<>();

        for (BubbleData b : allBubbles) {
            // Plus buttons are always kept, along with tasks whose flag matches the shown state.
            // At most 43 are shown; any match beyond that has its stored object deleted in the
            // background, so with 45 matches the last 2 in sort order are deleted.
            if(b.isPlus() || b.getBubble().getBoolean("completed") == show) {
                if (bubbles.size() < 43)
                    bubbles.add(b);
                else {
                    b.getBubble().deleteInBackground();
                    toBeDeleted.add(allBubbles.indexOf(b));
                }
            }
        }

        // Removing from the highest index down keeps the lower indices valid; with [43,44], index
        // 44 goes first, then 43.
        for(int i = toBeDeleted.size()-1; i >= 0; i--) {
            allBubbles.remove((int)toBeDeleted.get(i));
        }


        // Passes true when the first shown bubble already has a nonzero radius, and false when the
        // list is empty or that radius is 0.
        if(bubbles.size() != 0 && bubbles.get(0).getRadius() != 0)
            ((MainActivity) activity).getLocations(bubbles, true);
        else
            ((MainActivity) activity).getLocations(bubbles, false);
    }

    /**
     * Called on every timer tick from the UI thread.
     */
    public void update() {
        if(!finished) {
            // The opening bubble is left out, so it is not pulled back toward its resting radius.
            for(BubbleData b : bubbles) { if(b != currBubble) b.update(); }

            if (currBubble != null) {
                // The opened bubble grows 18% per tick with the int truncated: from 100 it goes
                // 118, 139, 164 and on to 995 and then 1174 after 15 ticks, and the next tick
                // starts the activity, about 320 ms at the 20 ms rate.
                if(currBubble.getRadius() < 1000)
                    currBubble.setRadius((int) (currBubble.getRadius() * 1.18));
                else {
                    // finished stops further updates and the timer is cancelled before the
                    // activity prepared on tap is started.
                    finished = true;
                    timer.cancel();
                    activity.startActivity(intent);
                }
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        if(roboto != null)
            paint.setTypeface(roboto);

        int col;

        try {
            // bg_color is read as "r::g::b"; a missing user or field throws NullPointerException
            // and the default color is used.
            String a = ParseUser.getCurrentUser().getString("bg_color");
            String colors[] = a.split("::");
            col = Color.argb(255, Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
        } catch (NullPointerException e) {
            col = Color.parseColor("#607D8B");
        }

        paint.setColor(col);
        // The 10000 by 10000 rectangle covers the whole view, which onMeasure sizes to twice the
        // screen.
        canvas.drawRect(0, 0, 10000, 10000, paint);

        if(bubbles != null) {
            // List order is drawing order, so the last bubble is drawn on top.
            for (BubbleData dat : bubbles) {
                drawBubble(dat, canvas, paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored and the view is always twice the screen in each
        // direction; a 1080 by 1920 screen gives 2160 by 3840.
        DisplayMetrics metrics =
                getContext().getResources().getDisplayMetrics();
        final int w = metrics.widthPixels;
        final int h = metrics.heightPixels;
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w*2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h*2, MeasureSpec.EXACTLY));
    }

    /**
     * Draws a filled circle at alpha 215 with radius plus priority radius, then a 7 px stroke ring
     * 8 px further out, then either the tinted plus icon or the shortened summary, all centered on
     * the current location.
     */
    public void drawBubble(BubbleData data, Canvas canvas, Paint paint) {
        int col;

        try {
            // Same "r::g::b" form as bg_color; a NullPointerException falls back to the default
            // bubble color.
            String a = ParseUser.getCurrentUser().getString("bubble_color");
            String colors[] = a.split("::");
            col = Color.argb(255, Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
        } catch (NullPointerException e) {
            col = Color.parseColor("#2196F3");
        }

        paint.setColor(col);

        paint.setAlpha(215);
        canvas.drawCircle(data.getCurrLoc().x, data.getCurrLoc().y, data.getRadius() + data.getPriorityRadius(), paint);


        Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(7);
        paint2.setColor(col);
        paint2.setAlpha(225);

        canvas.drawCircle(data.getCurrLoc().x, data.getCurrLoc().y, data.getRadius() + data.getPriorityRadius() + 8, paint2);

        Bitmap _b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_plus_white_24dp);

        // Text and icon color default to white when text_color cannot be read.
        int col2 = Color.WHITE;

        try {
            String a = ParseUser.getCurrentUser().getString("text_color");
            String colors[] = a.split("::");
            col2 = Color.argb(255, Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
        } catch (NullPointerException e) {
            // do nothing
        }

        paint.setColor(col2);

        if(data.isPlus()) {
            paint.setColorFilter(new PorterDuffColorFilter(col2, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(_b, data.getCurrLoc().x - _b.getWidth() / 2, data.getCurrLoc().y - _b.getHeight() / 2, paint);
            // The color filter is cleared because the same Paint, with its typeface, is reused for
            // the next bubble.
            paint.setColorFilter(null);
        } else {
            paint.setTextSize(22);

            String finalStr = data.getSummary();

            // Summaries of ten characters or more are cut to ten and get "...", so "Buy groceries"
            // becomes "Buy grocer..." and a ten-character summary still gains the dots.
            if(finalStr.length() >= 10)
                finalStr = finalStr.substring(0, 10) + "...";

            Rect bounds = new Rect();

            paint.getTextBounds(finalStr, 0, finalStr.length(), bounds);

            // Subtracting half the text width centers it horizontally, and adding half its height
            // puts the baseline so the text sits about centered vertically.
            canvas.drawText(finalStr, data.getCurrLoc().x - bounds.width()/2, data.getCurrLoc().y + bounds.height()/2, paint);

        }

    }

    /**
     * Returning true keeps every event of the gesture coming, so the detector sees the whole press
     * and can fire a long press. While a bubble is opening, touches are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(currBubble == null) {
            this.detector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_UP:

                    if (System.currentTimeMillis() - down_time > 200) {
                        float x = event.getX();
                        float y = event.getY();

                        // Taps use the same square hit test as the long press, this time including
                        // plus buttons.
                        for (int i = 0; i < bubbles.size(); i++) {
                            final BubbleData bubble = bubbles.get(i);
                            if (x > bubble.getCurrLoc().x - bubble.getRadius() && x < bubble.getCurrLoc().x + bubble.getRadius() && y > bubble.getCurrLoc().y - bubble.getRadius() && y < bubble.getCurrLoc().y + bubble.getRadius()) {
                                if (bubble.isPlus()) {
                                    // A new task is allowed only while fewer than 43 bubbles are
                                    // shown, the same cap setList keeps.
                                    if(bubbles.size() < 43) {
                                        intent = new Intent(activity, CreateBubble.class);
                                        currBubble = bubble;
                                        currRadius = bubble.getRadius();
                                        // Moving the bubble to the end of the list draws it over
                                        // the others as it grows.
                                        bubbles.add(bubbles.remove(bubbles.indexOf(bubble)));
                                        // The idle 80 ms timer is replaced by a 20 ms one so the
                                        // grow animation in update() runs smoothly.
                                        timer.cancel();
                                        timer = new Timer();
                                        timer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        update();
                                                        invalidate();

                                                    }
                                                });

                                            }
                                        }, 20, 20);
                                    } else {
                                        Toast.makeText(getContext(), "You can't make any more tasks. Finish some to make space for more...", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    intent = new Intent(activity, BubbleActivity.class);
                                    intent.putExtra("summary", bubble.getSummary());

                                    // Falls back to "No Description" only when the lookup throws.
                                    String desc = "No Description";
                                    try {
                                        desc = bubble.getBubble().getString("description");
                                    } catch (NullPointerException e) {

                                    }

                                    // A task not yet saved to the server has no objectId, so its
                                    // local ID is passed instead and has_object_id tells the
                                    // receiver which one to use.
                                    if (bubble.getBubble().getObjectId() == null) {
                                        intent.putExtra("has_object_id", false);
                                        intent.putExtra("ID", bubble.getID());
                                    } else {
                                        intent.putExtra("has_object_id", true);
                                        intent.putExtra("objectId", bubble.getBubble().getObjectId());
                                    }

                                    intent.putExtra("desc", desc);
                                    // The due date is formatted as hour, minutes and AM/PM, then
                                    // month abbreviation, day and year.
                                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a - MMM d, yyyy");
                                    intent.putExtra("due", sdf.format(bubble.getDueDate()));
                                    intent.putExtra("summary", bubble.getSummary());
                                    intent.putExtra("priority", bubble.getBubble().getInt("priority"));
                                    intent.putExtra("completed", bubble.getBubble().getBoolean("completed"));

                                    currBubble = bubble;

                                    bubbles.add(bubbles.remove(bubbles.indexOf(bubble)));

                                    currRadius = bubble.getRadius();

                                    // The same switch to the 20 ms timer as for the plus button.
                                    timer.cancel();
                                    timer = new Timer();
                                    timer.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    update();
                                                    invalidate();

                                                }
                                            });

                                        }
                                    }, 20, 20);
                                }

                            }

                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Expects a bubble to have been opened since the last resume, since it restores currBubble's
     * radius; it then clears currBubble, so touches work again, and returns to the 80 ms idle
     * rate.
     */
    public void onResume() {
        // revert properties back from pre-animated values
        if(timer != null) {
            finished = false;
            currBubble.setRadius(currRadius);
            currBubble = null;
            timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update();
                            invalidate();

                        }
                    });

                }
            }, 80, 80);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The screen is gone, so its timer stops.
        if(timer != null)
            timer.cancel();
    }

}
