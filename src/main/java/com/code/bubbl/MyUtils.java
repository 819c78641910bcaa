/*
 * Static helpers for network checks, angle folding, random strings, title and status bar styling,
 * bitmap recoloring, bubble ring grouping and reminder alarms. toRings groups bubbles by length,
 * and fromRings flattens them again. createNotif schedules a NotifService alarm and appends an
 * "(id*requestCode)" entry to the "NotificationIDs" preference. removeNotif parses that entry to
 * cancel the alarm, so both methods rely on the same format, the same "Notify" action and the same
 * request code. Preferences come from the private "com.code.bubbl" file.
 */
package com.code.bubbl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

public class MyUtils {

    /**
     * With no active network, getActiveNetworkInfo yields null and the result is false; otherwise
     * it reports that network's connected state.
     */
    public static boolean isConnected(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    //Input: deg must be between 0 and 360, inclusive
    public static int getReferenceAngle(int deg) {
        // Folds the angle into 0..90, measured from the nearest x-axis, and angles below 90 pass
        // through unchanged. For example, 200 gives 20, 300 gives 60, 90 stays 90 and 360 gives 0.
        if (deg >= 90) {
            if (deg < 180) {
                //2nd Quadrant
                deg = 180 - deg;
            } else if (deg < 270) {
                //3rd Quadrant
                deg = deg - 180;
            } else {
                //4th Quadrant
                deg = 360 - deg;
            }
        }
        return deg;
    }

    /**
     * Each of the 20 characters is drawn uniformly from the 62 letters and digits, and results are
     * not checked for repeats.
     */
    public static String generateString() {
        char[] chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 20; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }


    //Convert to Seperate rings;
    public static ArrayList<ArrayList<BubbleData>> toRings(ArrayList<BubbleData> bubbles, Context c) {
        // Starts a new ring whenever getLength differs from the previous bubble's, so bubbles of
        // equal length must be adjacent to share a ring. For example, lengths 1,1,2,1 give the
        // rings [a,b], [c] and [d]. An empty list yields one empty ring, because the final add
        // always runs.
        ArrayList<ArrayList<BubbleData>> ret = new ArrayList<>();
        ArrayList<BubbleData> curr = new ArrayList<>();
        // SHOW_COMPLETED, which is false when unset, selects how each ring is ordered: by
        // BubbleData's natural order, or with the newest completion date first.
        SharedPreferences prefs = c.getSharedPreferences(
                "com.code.bubbl", Context.MODE_PRIVATE);
        for (int i = 0; i < bubbles.size(); i ++) {
            BubbleData bubble = bubbles.get(i);
            // Because && binds tighter than ||, this holds at the first bubble and at each length
            // change. At a change, the finished ring is sorted and stored before a new one starts.
            if (i != 0 && bubbles.get(i - 1).getLength() != bubble.getLength() || i == 0) {
                if (i != 0) {
                    if (!prefs.getBoolean("SHOW_COMPLETED",false)) {
                        Collections.sort(curr);
                    } else {
                        // Swaps the -1 and 1 that Date.compareTo returns, so later completion
                        // dates sort first.
                        Collections.sort(curr, new Comparator<BubbleData>() {
                            @Override
                            public int compare(BubbleData bubbleData, BubbleData t1) {
                                int i =0;
                                try {
                                    switch (bubbleData.getBubble().getDate("date_completed").compareTo(t1.getBubble().getDate("date_completed"))) {
                                        case -1:
                                            i = 1;
                                            break;
                                        case 1:
                                            i = -1;
                                            break;
                                        case 0:
                                            i = 0;
                                    }
                                } catch (NullPointerException e) {
                                    // A missing completion date makes compareTo throw. The missing
                                    // side is then set to the current time on the bubble itself,
                                    // and the two dates are compared newest first.
                                    if (bubbleData.getBubble().getDate("date_completed") == null ) bubbleData.getBubble().put("date_completed",new Date());
                                    if (t1.getBubble().getDate("date_completed") == null) t1.getBubble().put("date_completed",new Date());
                                    i = t1.getBubble().getDate("date_completed").compareTo(bubbleData.getBubble().getDate("date_completed"));
                                }
                                return i;
                            }
                        });
                    }
                    ret.add(curr);
                }
                curr = new ArrayList<>();
            }
            curr.add(bubble);
        }
        // The last ring never reaches a length change inside the loop, so it is sorted and added
        // here.
        if (!prefs.getBoolean("SHOW_COMPLETED",false)) {
            Collections.sort(curr);
        } else {
            Collections.sort(curr, new Comparator<BubbleData>() {
                @Override
                public int compare(BubbleData bubbleData, BubbleData t1) {
                    int i =0;
                    try {
                        switch (bubbleData.getBubble().getDate("date_completed").compareTo(t1.getBubble().getDate("date_completed"))) {
                            case -1:i = 1;break;
                            case 1:i = -1;break;
                            case 0:i = 0;
                        }
                    } catch (NullPointerException e) {
                        if (bubbleData.getBubble().getDate("date_completed") == null ) bubbleData.getBubble().put("date_completed",new Date());
                        if (t1.getBubble().getDate("date_completed") == null) t1.getBubble().put("date_completed",new Date());
                        i = t1.getBubble().getDate("date_completed").compareTo(bubbleData.getBubble().getDate("date_completed"));
                    }
                    return i;
                }
            });
        }
        ret.add(curr);
        return ret;
    }

    /**
     * Concatenates the rings in order; this undoes the grouping of toRings but keeps the order its
     * sorting produced.
     */
    public static ArrayList<BubbleData> fromRings(ArrayList<ArrayList<BubbleData>> bubbles) {
        ArrayList<BubbleData> ret = new ArrayList<>();
        for (ArrayList<BubbleData> bubbleList : bubbles) {
            for (BubbleData bubbleData : bubbleList) {
                ret.add(bubbleData);
            }
        }
        return ret;
    }



    /**
     * The span covers the whole title, and the Roboto font is loaded from assets on each call.
     */
    public static void setTitle(CharSequence title, Activity a) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(a.getAssets(), "fonts/Roboto-Regular.ttf")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        a.setTitle(s);
    }

    /**
     * On API 19 and 20 the bar is made translucent, and SystemBarTintManager draws an opaque
     * colorPrimaryDark view behind it. From API 21 the window paints the bar itself, which needs
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and translucency cleared. Below API 19 nothing
     * changes.
     */
    public static void setStatusBarColor(Activity a) {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(a);
            tintManager.setStatusBarTintColor(a.getResources().getColor(R.color.colorPrimaryDark));
            tintManager.setStatusBarAlpha(1.0f);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Window window = a.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(a.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Same steps as the method above, with a caller-given ARGB color.
     */
    public static void setStatusBarColor(Activity a,int color) {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            SystemBarTintManager tintManager = new SystemBarTintManager(a);
            tintManager.setStatusBarTintColor(color);
            tintManager.setStatusBarAlpha(1.0f);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
        } else if (Build.VERSION.SDK_INT >= 21) {
            Window window = a.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(color);
        }
    }

    public static void createNotif(String summary, Date dateSelected, String id, Context c) {
        SharedPreferences prefs = c.getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Intent myIntent = new Intent(c.getApplicationContext(), NotifService.class);
        myIntent.putExtra("SUMMARY", summary);
        myIntent.putExtra("ID", id);
        myIntent.putExtra("TIME", sdf.format(dateSelected));
        myIntent.setAction("Notify");
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int rndID;
        Random r = new Random();
        // Draws request codes in 0..199999 until one appears nowhere in the stored string, so a
        // number is also rejected when it occurs inside a longer one.
        do {
            rndID = r.nextInt(200000);
        } while (currIDs.contains(rndID + ""));
        // The entry is saved even when the alarm below is not set.
        prefs.edit().putString("NotificationIDs", currIDs + "(" + id + "*" + rndID + ")").apply();


        // The request code keeps each bubble's PendingIntent separate, since intents that differ
        // only in extras would otherwise match.
        PendingIntent pendingIntent = PendingIntent.getService(c.getApplicationContext(), rndID, myIntent, 0);

        //Set time
        dateSelected.setSeconds(0);
        // setSeconds above changes the caller's Date. The alarm fires fifteen minutes before the
        // due time, but it is set only while the current time is earlier than the ten-minute mark.
        // For a due time of 18:00 it fires at 17:45, and nothing is set from 17:50 on. At 17:47
        // the trigger time is already past, so the alarm fires at once.
        if (System.currentTimeMillis() < dateSelected.getTime() - 600000)
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateSelected.getTime() - 900000, pendingIntent);
    }

    /**
     * Uses the first entry that begins with "(" + id. If there is none, indexOf returns -1 and
     * substring throws StringIndexOutOfBoundsException, a subclass of the declared
     * IndexOutOfBoundsException.
     */
    public static void removeNotif(String id, Context c) throws IndexOutOfBoundsException {
        SharedPreferences prefs = c.getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE);
        String currIDs = prefs.getString("NotificationIDs", "");
            String searchString = currIDs.substring(currIDs.indexOf("(" + id));
            String replace = searchString.substring(0, searchString.indexOf(")") + 1);
            currIDs = currIDs.replace(replace, "");
            prefs.edit().putString("NotificationIDs", currIDs).apply();

            // The digits after the asterisk are the request code from createNotif, for example
            // 4711 from "(abc*4711)".
            String intentID = replace.substring(replace.indexOf("*") + 1).replace(")", "");
            Intent myIntent = new Intent(c.getApplicationContext(), NotifService.class);
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // The intent has no extras but matches the scheduled one, because PendingIntent
            // matching ignores extras but not the action, which is set as in createNotif. This
            // rebuilds the same PendingIntent so cancel can match it.
            myIntent.setAction("Notify");
            PendingIntent pendingIntent = PendingIntent.getService(c.getApplicationContext(), Integer.parseInt(intentID), myIntent, 0);
            alarmManager.cancel(pendingIntent);
    }

    /**
     * Each output pixel takes hue and saturation from dstColor and HSV value from the source
     * pixel. For example, red over a grey pixel of value 0.5 gives dark red of value 0.5. RGB_565
     * drops any transparency.
     */
    public static Bitmap changeImageColor(Bitmap srcBmp, int dstColor)
    {
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        float srcHSV[] = new float[3];
        float dstHSV[] = new float[3];

        Bitmap dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {

                Color.colorToHSV(srcBmp.getPixel(col, row), srcHSV);
                Color.colorToHSV(dstColor, dstHSV);

                // use it's Hue and Saturation
                dstHSV[2] = srcHSV[2];

                dstBitmap.setPixel(col, row, Color.HSVToColor(dstHSV));
            }
        }

        return dstBitmap;
    }

    /**
     * Ids are stored as one string with each wrapped in double dashes, so only whole ids match:
     * "ab" is not found in "--abc----de--".
     */
    public static boolean idExists(String id, Context c) {

        SharedPreferences prefs = c.getSharedPreferences("com.code.bubbl", Context.MODE_PRIVATE);
        String ids = prefs.getString("ids", "");
        //Check if ID exists in array of IDs
        return ids.contains("--" + id + "--");
    }
}
