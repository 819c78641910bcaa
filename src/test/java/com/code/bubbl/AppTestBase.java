package com.code.bubbl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * What the app's tests share: the parse-server that server/start.sh runs, read back with the master
 * key, and the main looper run until what the test waits for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The parse-server that server/start.sh runs; every test here needs it up.
     */
    static final String SERVER = "http://localhost:1337/parse";

    /** The normal permissions of the manifest, which Android grants at install. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    static void waitFor(String what, Callable<Boolean> condition) {
        // Wall-clock time, not looper time: background Parse work finishes only in real time.
        long deadline = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                // Each round idles the looper, so callbacks posted from background threads run and
                // can make the condition true.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail() throws an Error, which passes this catch unwrapped; only exceptions from the
            // condition are wrapped.
            throw new AssertionError(e);
        }
    }

    /** Sends a request to the server with the master key and returns the JSON answer. */
    static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "bubbl");
        // The master key bypasses ACLs, so tests can read owner-only tasks and other users'
        // sessions.
        c.setRequestProperty("X-Parse-Master-Key", "bubbl-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Error codes put their body on the error stream, where getInputStream would throw. A 404
        // therefore still yields JSON, and onServer relies on it.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // With \A as the delimiter, the whole body is read as one token.
        return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    /** The objects of a class on the server that match a where clause, as a JSON text. */
    static org.json.JSONArray find(String className, String where) throws Exception {
        // The where clause is JSON, so it is URL-encoded.
        return rest("GET", "/classes/" + className + "?where=" + java.net.URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    static String uniqueName() {
        // Eight hex characters, as in user3f9a1c2b, keep names apart across runs on the same
        // server.
        return "user" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs a new named user up on the server and returns its name. */
    static String registeredUser(String password) throws Exception {
        String name = uniqueName();
        // The JSON is built by concatenation, so the password must hold no quote or backslash.
        rest("POST", "/users", "{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}");
        return name;
    }

    /** A new named user, made the app's current user. */
    static ParseUser signedInUser(String password) throws Exception {
        // A blocking login on the test thread, which leaves this user current in the app.
        return ParseUser.logIn(registeredUser(password), password);
    }

    /** Saves a task for the current user, with the fields and owner-only ACL that CreateBubble gives it. */
    static ParseObject saveBubble(String summary, Date due, boolean completed) throws Exception {
        ParseObject bubble = new ParseObject("Bubble");
        // Owner-only ACL: apart from master-key requests, only this user can read the task.
        bubble.setACL(new ParseACL(ParseUser.getCurrentUser()));
        bubble.put("ID", MyUtils.generateString());
        bubble.put("summary", summary);
        bubble.put("completed", completed);
        bubble.put("due", due);
        bubble.put("priority", 3);
        bubble.save();
        return bubble;
    }

    /** Ends the current user's session on the server, so that the server refuses its next request. */
    static void endSession() throws Exception {
        // Finds the _Session row for the current token; deleting it ends that session on the
        // server.
        String session = find("_Session", "{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}")
                .getJSONObject(0).getString("objectId");
        rest("DELETE", "/classes/_Session/" + session, null);
    }

    /** Whether the server still holds the object. */
    static boolean onServer(String className, String objectId) throws Exception {
        // A missing object answers with error JSON that has no objectId.
        return rest("GET", "/classes/" + className + "/" + objectId, null).has("objectId");
    }

    /** Picks a menu item of the activity's toolbar as the user does. */
    static void pickMenuItem(Activity activity, int id) {
        // Idles before so pending menu setup runs, and after so the item's action completes.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog that shows last. */
    static void pressDialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V findView(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return (V) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of the popup menu that shows last, as the user taps it. */
    static void pickPopupItem(int position) {
        ListView list = findView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // position must be among the shown rows, because getChildAt counts shown children only.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        // The start may follow a background Parse callback, so the test waits for it.
        waitFor("an activity started by " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!next.getComponent().getClassName().equals(type.getName())) {
            fail("started " + next.getComponent() + ", not " + type.getName());
        }
        // Starts the next activity from the same intent, so its action and flags reach it for the
        // assertions.
        return start(type, next);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap or (with a held press) a long press at x, y of the view, through dispatchTouchEvent. */
    static void touch(View view, float x, float y, long holdMillis) {
        // Down and up share one downTime, so the view sees a single gesture. The hold lets
        // long-press timeouts fire.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the app reads the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
