/*
 * Checks the settings screen against the server and the bubble screen. Each colour card opens a
 * selector dialog that pickColour fills in, each default button opens a popup whose first item
 * restores a default, and storedAs then polls the user's record over REST until the field holds
 * the "r::g::b" string. The last test saves colours on the user, opens fresh bubble screens and
 * reads the pixels that pixels() draws, to show that those colours, or the defaults, are used,
 * with a status bar 35 lower per channel.
 */
package com.code.bubbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTestBase {

    /** Sets red, green and blue on the colour selector that shows, and confirms with OK. */
    static void pickColour(int colour) {
        // Reaches the selector through the latest dialog shown, so this must run right after the
        // click that opened it.
        Dialog selector = ShadowDialog.getLatestDialog();
        // Assumes the content view's first child holds the controls, with the red, green and blue
        // bars at children 2, 3 and 4 and the OK button at 5; a layout change there breaks every
        // colour test.
        ViewGroup bars = (ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) bars.getChildAt(2)).setProgress(Color.red(colour));
        ((SeekBar) bars.getChildAt(3)).setProgress(Color.green(colour));
        ((SeekBar) bars.getChildAt(4)).setProgress(Color.blue(colour));
        bars.getChildAt(5).performClick();
        // Idling the main looper runs what the click posted, so the dialog has closed before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!selector.isShowing());
    }

    /**
     * Reads the server's copy of the user rather than the local ParseUser, and keeps polling until
     * it matches; optString gives an empty string for a missing field, which never equals a colour
     * string.
     */
    static void storedAs(ParseUser user, String field, String value) {
        waitFor(field + " = " + value, () -> value.equals(rest("GET", "/users/" + user.getObjectId(), null).optString(field)));
    }

    static int toolbarColour(Settings settings) {
        // The app bar's background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) settings.findViewById(R.id.app_bar).getBackground()).getColor();
    }

    @Test
    public void coloursComeFromTheSelectorOrTheDefaultsAndAreStored() throws Exception {
        ParseUser user = signedInUser("pw");
        Settings settings = start(Settings.class, new Intent());

        click(settings, R.id.change_background_card);
        pickColour(Color.rgb(10, 20, 30));
        storedAs(user, "bg_color", "10::20::30");
        click(settings, R.id.change_bubblecolor_card);
        pickColour(Color.rgb(100, 50, 200));
        storedAs(user, "bubble_color", "100::50::200");
        assertEquals(Color.rgb(100, 50, 200), toolbarColour(settings));
        // The status bar is the bubble colour with each channel 35 lower: 100, 50, 200 gives 65,
        // 15, 165.
        assertEquals(Color.rgb(65, 15, 165), settings.getWindow().getStatusBarColor());
        click(settings, R.id.change_textcolor_card);
        pickColour(Color.rgb(1, 2, 3));
        storedAs(user, "text_color", "1::2::3");

        click(settings, R.id.default_color);
        // Item 0 of the popup restores the default: 96::125::139 (#607D8B) for the background,
        // 33::150::243 (#2196F3) for bubbles and white for text.
        pickPopupItem(0);
        storedAs(user, "bg_color", "96::125::139");
        click(settings, R.id.default_bubblecolor);
        pickPopupItem(0);
        storedAs(user, "bubble_color", "33::150::243");
        assertEquals(Color.parseColor("#2196F3"), toolbarColour(settings));
        click(settings, R.id.default_color_text);
        pickPopupItem(0);
        storedAs(user, "text_color", "255::255::255");

        settings.onBackPressed();
        follow(settings, MainActivity.class);
    }

    @Test
    public void versionAboutAndLinks() throws Exception {
        signedInUser("pw");
        Settings settings = start(Settings.class, new Intent());
        assertEquals("Bubbl v 1.0", ((TextView) settings.findViewById(R.id.version)).getText().toString());

        click(settings, R.id.about_card);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About Bubbl", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("This is a beta version of Bubbl"));

        click(settings, R.id.site_card);
        // getNextStartedActivity hands out the started intents in order, so each check must come
        // right after its own click.
        Intent site = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.appsite.example", site.getDataString());
        click(settings, R.id.twitter_card);
        Intent twitter = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/exampleaccount", twitter.getDataString());
    }

    /** The bubble screen's colours: the stored ones, else the defaults, and a darker status bar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubbleScreenDrawsWithTheStoredColours() throws Exception {
        ParseUser user = signedInUser("pw");
        MainActivity main = TasksTest.mainWith(1);
        // The default bubble colour 33, 150, 243, less 35 per channel and floored at 0, gives 0,
        // 115, 208.
        assertEquals(Color.rgb(0, 115, 208), main.getWindow().getStatusBarColor());
        // Pixel 2, 2 lies near the corner, away from the bubbles, so it shows the background.
        assertEquals(Color.parseColor("#607D8B"), pixels(main).getPixel(2, 2));

        user.put("bg_color", "10::20::30");
        user.put("bubble_color", "40::30::200");
        user.put("text_color", "250::0::0");
        user.save();
        // Only a screen opened after the save reads the new colours, hence the second mainWith.
        main = TasksTest.mainWith(1);
        // 40, 30, 200 less 35 gives 5, -5 and 165, and the green is floored at 0.
        assertEquals(Color.rgb(5, 0, 165), main.getWindow().getStatusBarColor());
        Bitmap drawn = pixels(main);
        assertEquals(Color.rgb(10, 20, 30), drawn.getPixel(2, 2));
        Point plus = TasksTest.layout(main).getBubbles().get(0).getCurrLoc();
        // The plus bubble's centre pixel falls on its plus sign, drawn in the text colour.
        assertEquals(Color.rgb(250, 0, 0), drawn.getPixel(plus.x, plus.y));
        int inside = drawn.getPixel(plus.x + TasksTest.layout(main).getBubbles().get(0).getRadius() - 4, plus.y);
        // Four pixels in from the rim, the expected blue blends the bubble at alpha 215 of 255
        // over the background: 200 * 215 / 255 = 168 plus 30 * 40 / 255 = 4 gives 172, within 2.
        assertEquals(Color.blue(Color.rgb(40, 30, 200)) * 215 / 255 + 30 * 40 / 255, Color.blue(inside), 2);
    }

    /**
     * Draws the bubble layout at its laid-out size into a fresh bitmap; before layout its width or
     * height is 0 and createBitmap throws. Native graphics mode is needed for the bitmap to hold
     * what was drawn.
     */
    static Bitmap pixels(MainActivity main) {
        BubbleLayout layout = TasksTest.layout(main);
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }
}
