/*
 * Shows the user's tasks as round bubbles on a two-way scrolling canvas and handles the app's main
 * menu. onCreate tints the toolbar and status bar from the user's color, centers the scroll view,
 * and loads every "Bubble" object from Parse, or from the local datastore when offline. The
 * results become BubbleData items handed to BubbleLayout, and their IDs are cached in preferences.
 * getLocations places bubbles on rings around the center, and itemDeleted closes the hole a
 * removed bubble leaves before passing the list to the layout. Menu items switch between open and
 * completed tasks, open settings, link an anonymous account, or log out, which for an anonymous
 * user deletes its tasks and the account.
 */
package com.code.bubbl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends ActionBarActivity implements ISimpleDialogListener, SensorEventListener {

    private TwoDScrollView scroll_view;
    private BubbleLayout layout;
    private Toolbar toolbar;

    /**
     * Screen size in pixels, read once in onCreate; the centre point for bubbles and the first
     * scroll position are both derived from it.
     */
    private int w, h;

    /**
     * The "com.code.bubbl" preferences hold SHOW_COMPLETED, which selects the open or the
     * completed view, and "ids", the joined ID string written after each load.
     */
    private SharedPreferences prefs;

    private SensorManager senSensorManager;
    private Sensor senAccelerometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = this.getSharedPreferences("com.code.bubbl", MODE_PRIVATE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        w = metrics.widthPixels;
        h = metrics.heightPixels;

        toolbar = (Toolbar) findViewById(R.id.app_bar);

        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Registered here and again in onResume; onPause removes it, so readings arrive only while
        // the activity is in front.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        boolean show_completed = getSharedPreferences("com.code.bubbl", MODE_PRIVATE).getBoolean("SHOW_COMPLETED", false);
        if (!show_completed) {
            MyUtils.setTitle("Bubbl", this);
        } else {
            MyUtils.setTitle("Completed", this);
        }

        int color;
        try {
            // "bubble_color" is red, green and blue joined by "::", e.g. "100::200::50"; any
            // NullPointerException while reading it gives the default blue.
            String[] s = ParseUser.getCurrentUser().getString("bubble_color").split("::");
            color = Color.argb(255, Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
        } catch (NullPointerException e) {
            color = Color.parseColor("#2196F3");
        }

        // Each channel drops by 35, clamped at 0, so 20 becomes 0 and 200 becomes 165; the darker
        // shade goes to the status bar and the base color to the toolbar.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (r < 35) {
            r = 0;
        } else {
            r = r - 35;
        }
        if (g < 35) {
            g = 0;
        } else {
            g = g - 35;
        }
        if (b < 35) {
            b = 0;
        } else {
            b = b - 35;
        }
        int darkColor = Color.argb(0xFF, r, g, b);
        MyUtils.setStatusBarColor(this, darkColor);
        toolbar.setBackgroundColor(color);
        setSupportActionBar(toolbar);

        scroll_view = (TwoDScrollView) findViewById(R.id.scroll_view);

        // Posted 100 ms later so it runs after onCreate has returned; the target puts point (w, h)
        // mid-screen, e.g. w = 1080 on a 1080-wide display scrolls x to 1080 - 540 = 540, and
        // vertically only the height below the action bar is halved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // scrolls the view to the center
                int actionBarHeight = 0;
                TypedValue tv = new TypedValue();
                // If the theme does not resolve actionBarSize the height stays 0 and the whole
                // screen height is used.
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                }

                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                scroll_view.scrollTo((w * 2) / 2 - outMetrics.widthPixels / 2, (h * 2) / 2 - (outMetrics.heightPixels - actionBarHeight) / 2);
            }
        }, 100);

        layout = (BubbleLayout) findViewById(R.id.bubble_layout);
        layout.setActivity(this);

        final long st = System.currentTimeMillis();

        ParseQuery<ParseObject> query = new ParseQuery<>("Bubble");
        // Raises the result cap far above the library's default so all of the user's bubbles come
        // back in one query.
        query.setLimit(1000000);

        if (!MyUtils.isConnected(this)) {
            // Offline, the same query reads the objects pinned earlier instead of asking the
            // server.
            query.fromLocalDatastore();
        }

        // On an error the callback does nothing, so the layout gets no list and its timer is not
        // started.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // Logs the milliseconds taken since the query was built.
                    Log.d("tag", "" + (System.currentTimeMillis() - st));

                    // Online, the local store is replaced with the fresh results so later offline
                    // launches show current data; they are pinned once the old pins are gone.
                    if (MyUtils.isConnected(MainActivity.this)) {
                        ParseObject.unpinAllInBackground(new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                ParseObject.pinAllInBackground(list);
                            }
                        });
                    }

                    ArrayList<BubbleData> bubbleDatas = new ArrayList<>();

                    String ids = "";
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject po = list.get(i);
                        // The IDs are stored as "--id1----id2--", each one wrapped in double
                        // dashes, so MyUtils.idExists can look one up as a substring.
                        ids += "--" + po.getString("ID") + "--";
                        bubbleDatas.add(new BubbleData(po));
                    }

                    // The whole previous "ids" value is replaced in one write; an empty result
                    // stores an empty string.
                    prefs.edit().putString("ids", ids).apply();

                    // The list is given to the layout before its timer starts.
                    layout.setList(bubbleDatas);
                    layout.startTimer(MainActivity.this);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Linking is offered only while the current user is anonymous.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
            menu.findItem(R.id.link_account).setVisible(false);
        // The completed checkbox mirrors the stored SHOW_COMPLETED flag on every menu build.
        menu.findItem(R.id.completed).setChecked(getSharedPreferences("com.code.bubbl", MODE_PRIVATE).getBoolean("SHOW_COMPLETED", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, Settings.class));
                break;
            case R.id.link_account:
                Intent intent = new Intent(this, SignUp.class);
                intent.setAction("ADD_ACCOUNT");
                startActivity(intent);
                break;
            case R.id.completed:
                // The check is flipped, stored, and then the layout's full list is passed back
                // through setList so it rebuilds under the new setting; the title follows the same
                // flag.
                item.setChecked(!item.isChecked());
                getSharedPreferences("com.code.bubbl", MODE_PRIVATE).edit().putBoolean("SHOW_COMPLETED", item.isChecked()).apply();
                layout.setList(layout.getAllBubbles());
                boolean show_completed = item.isChecked();
                if (!show_completed) {
                    MyUtils.setTitle("Bubbl", this);
                } else {
                    MyUtils.setTitle("Completed", this);
                }
                break;
            case R.id.logout:
                // An anonymous user must confirm first (request code 999992, handled in
                // onPositiveButtonClicked) because the account is deleted instead of logged out;
                // any other user is logged out at once and sent to Login with action
                // "DELETE_ACCOUNT".
                if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                    SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                            .setTitle("Logout")
                            .setMessage("Are you sure you want to do this? This will remove your account forever.")
                            .setRequestCode(999992)
                            .setPositiveButtonText("Delete")
                            .setNegativeButtonText("Cancel")
                            .show();
                } else {
                    ParseUser.getCurrentUser();
                    ParseUser.logOut();
                    Intent intent1 = new Intent(this, Login.class);
                    intent1.setAction("DELETE_ACCOUNT");
                    startActivity(intent1);
                    finish();
                }
                break;
        }

        // Every item, handled or not, also returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Places every bubble on rings around a centre, changing the BubbleData objects in bubbleData
     * and leaving that list sorted by ring and angle. Placement works on the copy temp, consumed
     * from the front, so bubbleData keeps every item. The first sorted item takes the centre at
     * full radius. The first ring has 6 slots and each later ring twice as many, with slot angles
     * shuffled.
     */
    public void getLocations(ArrayList<BubbleData> bubbleData, boolean animate) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        boolean hasPlus = false;
        for (BubbleData position : bubbleData) {
            if (position.isPlus()) {
                hasPlus = true;
                break;
            }
        }

        // A plus bubble is added only when none exists and the open view is active.
        if (!hasPlus) {
            if (!getSharedPreferences("com.code.bubbl", MODE_PRIVATE).getBoolean("SHOW_COMPLETED", false))
                bubbleData.add(new BubbleData(true));
        }

        ArrayList<BubbleData> temp = new ArrayList<>();
        for (BubbleData position : bubbleData) {
            temp.add(position);
        }

        if (!prefs.getBoolean("SHOW_COMPLETED", false)) {
            Collections.sort(temp);
        } else {
            // The completed view sorts by "date_completed", newest first: Date.compareTo returns 1
            // when lhs is later, which maps to -1 so lhs comes first.
            Collections.sort(temp, new Comparator<BubbleData>() {
                @Override
                public int compare(BubbleData lhs, BubbleData rhs) {
                    int result = 0;
                    switch (lhs.getBubble().getDate("date_completed").compareTo(rhs.getBubble().getDate("date_completed"))) {
                        case 1:
                            result = -1;
                            break;
                        case -1:
                            result = 1;
                            break;
                        default:
                            break;
                    }
                    return result;
                }
            });
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The centre radius scales with screen density: densityDpi 480 gives 480 * 100 / 310 = 154
        // px.
        int bubbleRadius = metrics.densityDpi * 100 / 310;

        // (w * 2) / 2 is just w (and h for y), the midpoint of a span twice the screen's size.
        int centerX = (w * 2) / 2;
        int centerY = (h * 2) / 2;

        int currLength = 0;

        if (temp.size() > 0) {
            temp.get(0).setLoc(new Point(0, 0), animate);
            temp.get(0).setRadius(bubbleRadius);
            temp.get(0).setFinalRadius(bubbleRadius);
            temp.get(0).setcX(centerX);
            temp.get(0).setcY(centerY);
            temp.remove(0);
        } else {
            // With nothing to place, a new plus bubble is centred and appended to bubbleData
            // itself.
            BubbleData bubbleData1 = new BubbleData(true);
            bubbleData1.setLoc(new Point(0, 0), animate);
            bubbleData1.setRadius(bubbleRadius);
            bubbleData1.setFinalRadius(bubbleRadius);
            bubbleData1.setcX(centerX);
            bubbleData1.setcY(centerY);
            bubbleData.add(bubbleData1);
        }

        // Ring distance grows by the current radius, plus the next ring's radius (current minus
        // 20), plus a 32 px gap; with 154 the first ring sits 154 + 134 + 32 = 320 px from the
        // centre.
        currLength += bubbleRadius - 20 + bubbleRadius + 32;
        bubbleRadius -= 20;

        int currAmt = 6;

        while (temp.size() > 0) {

            // Integer division: 6, 12 and 24 slots get 60, 30 and 15 degrees, while 48 slots get 7
            // degrees and reach only 47 * 7 = 329.
            int baseAngle = 360 / currAmt;

            ArrayList<Integer> angles = new ArrayList<>();
            for (int i = 0; i < currAmt; i++) {
                angles.add(i * baseAngle);
            }

            // Shuffling changes which slot each sorted bubble takes around a ring on every call.
            Collections.shuffle(angles);

            for (int i = 0; i < currAmt; i++) {
                int tempL = currLength;
                int angle = angles.get(i);
                int x;
                // x is negative only for angles strictly between 90 and 270, and y only for angles
                // above 180; the magnitude is the cosine or sine of
                // MyUtils.getReferenceAngle(angle) times the ring distance.
                if (angle > 90 && angle < 270) {
                    x = (int) ((-1) * Math.cos(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
                } else {
                    x = (int) (Math.cos(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
                }
                int y;
                if (angle > 180) {
                    y = (int) ((-1) * Math.sin(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
                } else {
                    y = (int) (Math.sin(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
                }
                // When temp runs out partway through a ring, get(0) throws and the loop stops,
                // leaving the remaining slots empty.
                try {
                    temp.get(0).setAngle(angle);
                    temp.get(0).setLength(currLength);
                    temp.get(0).setBaseAngle(baseAngle);
                    temp.get(0).setLoc(new Point(x, y), animate);
                    temp.get(0).setRadius(bubbleRadius);
                    temp.get(0).setFinalRadius(bubbleRadius);
                    temp.get(0).setcX(centerX);
                    temp.get(0).setcY(centerY);
                    temp.remove(0);
                    currLength = tempL;
                } catch (IndexOutOfBoundsException e) {
                    break;
                }
            }
            // The next ring uses the same spacing; radii go 134, 114, 94, 74, 54 and then stay at
            // 40 once the radius is 59 or less.
            currLength += bubbleRadius - 20 + bubbleRadius + 32;
            if (bubbleRadius > 59) {
                bubbleRadius -= 20;
            } else {
                bubbleRadius = 40;
            }
            currAmt *= 2;
        }

        sortByAngle(bubbleData);
    }

    /**
     * Orders bubbles by distance from the centre, then by angle, both ascending, so the list runs
     * outward ring by ring and around each ring; equal length and angle compare as 0.
     */
    public void sortByAngle(ArrayList<BubbleData> bubbleData) {

        Collections.sort(bubbleData, new Comparator<BubbleData>() {
            @Override
            public int compare(BubbleData lhs, BubbleData rhs) {
                int result = 0;
                if (lhs.getLength() > rhs.getLength()) {
                    result = 1;
                } else if (lhs.getLength() < rhs.getLength()) {
                    result = -1;
                } else if (lhs.getAngle() > rhs.getAngle()) {
                    result = 1;
                } else if (lhs.getAngle() < rhs.getAngle()) {
                    result = -1;
                }
                return result;
            }
        });
    }

    /**
     * Removes deleted from the rings built by MyUtils.toRings and pulls one bubble inward from
     * each outer ring, then re-sorts the result and gives it to the layout. The match uses ==, so
     * deleted must be the very object held in bubbleData.
     */
    public void itemDeleted(ArrayList<BubbleData> bubbleData, BubbleData deleted) {
        ArrayList<ArrayList<BubbleData>> rings = MyUtils.toRings(bubbleData, MainActivity.this);
        int ringIndex = 0;
        for (int k = 0; k < rings.size(); k++) {
            for (int l = 0; l < rings.get(k).size(); l++) {
                if (rings.get(k).get(l) == deleted) {
                    ringIndex = k;
                    rings.get(k).remove(l);
                }
            }
        }

        // moves the first bubble of each outer ring into the slot freed in the ring before it
        BubbleData lastElement = deleted;

        // Each step saves the moving bubble's old slot in temp and gives it lastElement's centre,
        // angle, distance and target radius; the saved slot is the next hole, so a deletion in
        // ring 1 pulls ring 2's first bubble in, then ring 3's first into ring 2's gap.
        for (int l = ringIndex + 1; l < rings.size(); l++) {
            BubbleData changeFirst = rings.get(l).get(0);
            BubbleData temp = new BubbleData(false);
            temp.setRadius(changeFirst.getRadius());
            temp.setLength(changeFirst.getLength());
            temp.setAngle(changeFirst.getAngle());
            temp.setLoc(changeFirst.getLoc(), false);
            temp.setcX(changeFirst.getcX());
            temp.setcY(changeFirst.getcY());
            temp.setBaseAngle(changeFirst.getBaseAngle());

            changeFirst.setcX(lastElement.getcX());
            changeFirst.setcY(lastElement.getcY());
            changeFirst.setAngle(lastElement.getAngle());
            changeFirst.setLength(lastElement.getLength());
            changeFirst.setFinalRadius(lastElement.getRadius());

            // The new position uses the same quadrant rule as getLocations, with the hole's angle
            // and distance.
            int angle = lastElement.getAngle();
            int tempL = lastElement.getLength();

            int x;
            if (angle > 90 && angle < 270) {
                x = (int) ((-1) * Math.cos(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
            } else {
                x = (int) (Math.cos(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
            }
            int y;
            if (angle > 180) {
                y = (int) ((-1) * Math.sin(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
            } else {
                y = (int) (Math.sin(Math.toRadians(MyUtils.getReferenceAngle(angle))) * tempL);
            }
            changeFirst.setLoc(new Point(x, y), false);
            lastElement = temp;
            // The bubble also changes ring lists, so fromRings rebuilds the list with the new
            // grouping.
            rings.get(l - 1).add(rings.get(l).remove(0));
        }

        ArrayList<BubbleData> localBubbles = MyUtils.fromRings(rings);
        sortByAngle(localBubbles);
        layout.setCurrList(localBubbles);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the listener that onPause removed.
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        try {
            layout.onResume();
        } catch (NullPointerException e) {
            // Not a big deal
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation under request code 23232 instead of closing at once.
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle("Leave Bubbl")
                .setMessage("Are you sure you want to leave the app?")
                .setPositiveButtonText("LEAVE")
                .setNegativeButtonText("Cancel")
                .setRequestCode(23232)
                .show();
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // 999992 is the confirmed deletion of an anonymous account, and 23232 the confirmed leave
        // from onBackPressed.
        if (requestCode == 999992) {
            ParseQuery<ParseObject> query = new ParseQuery<>("Bubble");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, ParseException e) {
                    ParseQuery<ParseObject> query = new ParseQuery<>("Bubble");
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> parseObjects, ParseException e) {
                            // A failed step shows its message and stops, and the user stays.
                            if (e != null) {
                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Each step waits for the one before, as each needs the user's
                            // session: the tasks, the sign-up, the user, then the logout.
                            ParseObject.deleteAllInBackground(parseObjects, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The anonymous user gets a generated username and password
                                    // and is signed up before being deleted.
                                    ParseUser.getCurrentUser().setUsername(MyUtils.generateString());
                                    ParseUser.getCurrentUser().setPassword(MyUtils.generateString());
                                    ParseUser.getCurrentUser().signUpInBackground(new SignUpCallback() {
                                        @Override
                                        public void done(com.parse.ParseException e) {
                                            if (e == null) {
                                                ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        if (e != null) {
                                                            Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        ParseUser.getCurrentUser();
                                                        ParseUser.logOut();
                                                        Intent intent1 = new Intent(MainActivity.this, Login.class);
                                                        intent1.setAction("DELETE_ACCOUNT");
                                                        startActivity(intent1);
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });

        } else if (requestCode == 23232) {
            // Leaving opens the home screen in a new task; this activity is not finished.
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float a_x = event.values[0];
            float a_y = event.values[1];
            float a_z = event.values[2];

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes this listener from every sensor it was registered for while the activity is
        // paused.
        senSensorManager.unregisterListener(this);
    }
}
