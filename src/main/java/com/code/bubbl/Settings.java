/*
 * Lets the signed-in Parse user change their background, bubble and text colors, change their
 * password or delete their account. Each color choice, made in a ColorSelector dialog or reset
 * through a popup menu, is stored on the user as an "r::g::b" string and saved right away when
 * online or queued with saveEventually when offline. The password and delete cards call
 * expandChange, which fades out the settings list and slides up a panel holding password fields
 * and an action button; collapse slides it back down and clears the fields. The expanded flag
 * sends Back to collapse, and the changed flag makes Back open MainActivity anew after any bubble
 * color change.
 */
package com.code.bubbl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.gc.materialdesign.widgets.ColorSelector;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles every card and reset icon click itself through onClick, dispatching on the clicked
 * view's id.
 */
public class Settings extends ActionBarActivity implements View.OnClickListener{

    /**
     * expanded is true from the start of expandChange until collapse's slide-down ends; changed
     * becomes true once a bubble color is picked or reset and is never cleared while this activity
     * lives.
     */
    private boolean expanded, origColors, changed;
    private Toolbar toolbar;
    private LinearLayout change_layout;
    private TextView change_button, site_tv, about_tv, twitter_tv, delete_tv, pass_tv, version_tv, background_tv, bc_tv, tc_tv;
    private CardView change_button_card, new_password_card, twitter_card, about_card, change_background_card,
        change_bc_card, change_tc_card, curr_password_card, repeat_password_card, change_password_card, delete_account_card,
        site_card;
    private EditText curr_password_et, new_password_et, repeat_password_et;
    private ImageView bg_default, bubble_default, text_default;
    /**
     * Holds the open color dialog so that its own listener can dismiss it; each color card click
     * replaces it with a new dialog.
     */
    private ColorSelector colorSelector;
    private String app_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        colorSelector = null;
        changed = false;

        toolbar = (Toolbar) findViewById(R.id.app_bar);

        app_name = getResources().getString(R.string.app_name);

        int color;
        try {
            // A user without a bubble_color field gets null here, so the split throws the
            // NullPointerException that selects the fallback color below.
            String bubble_color=ParseUser.getCurrentUser().getString("bubble_color");
            String toks[]=bubble_color.split("::");
            color=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
        } catch (NullPointerException e) {
            color=Color.parseColor("#2196F3");
        }

        int r=Color.red(color);
        int g=Color.green(color);
        int b=Color.blue(color);
        // Each channel is darkened by 35 and floored at 0 for the status bar, e.g. red 100, green
        // 20, blue 200 becomes red 65, green 0, blue 165.
        int c=Color.argb(255,(r < 35 ? 0 : r - 35), (g < 35 ? 0 : g - 35), (b < 35 ? 0 : b - 35));

        // The status bar takes the darker shade, while the toolbar and the action button card
        // below take the full bubble color.
        MyUtils.setStatusBarColor(this, c);
        toolbar.setBackgroundColor(color);

        background_tv = (TextView) findViewById(R.id.changeBackground);
        tc_tv = (TextView) findViewById(R.id.changeTextColor);
        bc_tv = (TextView) findViewById(R.id.changeBubbleColor);
        about_tv = (TextView) findViewById(R.id.aboutSettings);
        twitter_tv = (TextView) findViewById(R.id.twitterSettings);
        delete_tv = (TextView) findViewById(R.id.deleteAccount);
        pass_tv = (TextView) findViewById(R.id.changePassword);
        version_tv = (TextView) findViewById(R.id.version);

        // getPackageInfo for this app's own package name fills pInfo with the installed version
        // shown in the footer.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version_tv.setText(app_name + " v " + pInfo.versionName);

        Typeface tf= Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        version_tv.setTypeface(tf);
        about_tv.setTypeface(tf);
        delete_tv.setTypeface(tf);
        twitter_tv.setTypeface(tf);
        pass_tv.setTypeface(tf);
        background_tv.setTypeface(tf);
        bc_tv.setTypeface(tf);
        tc_tv.setTypeface(tf);

        // The about card's label is built from the app_name string resource rather than fixed in
        // the layout.
        about_tv.setText("About " + app_name);

        // The change panel starts collapsed, so Back leaves the screen until expandChange is
        // called.
        expanded = false;

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        MyUtils.setTitle("Settings", this);

        change_layout = (LinearLayout) findViewById(R.id.change_layout);

        change_button = (TextView) findViewById(R.id.change_button);

        new_password_card = (CardView) findViewById(R.id.newPasswordCard);
        curr_password_card = (CardView) findViewById(R.id.currPasswordCard);
        new_password_et = (EditText) findViewById(R.id.newPasswordET);
        curr_password_et = (EditText) findViewById(R.id.currPasswordET);
        repeat_password_card = (CardView) findViewById(R.id.repeatPasswordCard);
        change_background_card = (CardView) findViewById(R.id.change_background_card);
        change_bc_card = (CardView) findViewById(R.id.change_bubblecolor_card);
        change_tc_card = (CardView) findViewById(R.id.change_textcolor_card);
        repeat_password_et = (EditText) findViewById(R.id.repeatPasswordET);
        change_password_card = (CardView) findViewById(R.id.change_password_card);

        bg_default = (ImageView) findViewById(R.id.default_color);
        bubble_default = (ImageView) findViewById(R.id.default_bubblecolor);
        text_default = (ImageView) findViewById(R.id.default_color_text);

        delete_account_card = (CardView) findViewById(R.id.delete_account_card);
        twitter_card = (CardView) findViewById(R.id.twitter_card);
        about_card = (CardView) findViewById(R.id.about_card);
        change_button_card = (CardView) findViewById(R.id.change_button_card);

        site_tv = (TextView) findViewById(R.id.siteSettings);
        site_card = (CardView) findViewById(R.id.site_card);

        change_password_card.setOnClickListener(this);
        delete_account_card.setOnClickListener(this);
        twitter_card.setOnClickListener(this);
        site_card.setOnClickListener(this);
        about_card.setOnClickListener(this);
        change_background_card.setOnClickListener(this);
        change_tc_card.setOnClickListener(this);
        change_bc_card.setOnClickListener(this);
        bg_default.setOnClickListener(this);
        bubble_default.setOnClickListener(this);
        text_default.setOnClickListener(this);

        // The password and delete action button uses the same bubble color as the toolbar.
        change_button_card.setCardBackgroundColor(color);

        new_password_et.setTypeface(tf);
        repeat_password_et.setTypeface(tf);
        curr_password_et.setTypeface(tf);
        site_tv.setTypeface(tf);

        // Anonymous users have no password to re-enter, so both cards that need one are hidden.
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            change_password_card.setVisibility(View.GONE);
            delete_account_card.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Options menu comes from menu_settings; only the home arrow is handled specially below.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;

        // The toolbar's up arrow behaves exactly like the Back key, including collapsing an open
        // panel.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result=super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // With the panel open, Back only slides it away; with it closed, the activity finishes
        // either way.
        if (!expanded) {
            if (!changed) {
                super.onBackPressed();
            } else {
                // After a bubble color change, MainActivity is started as a new screen instead of
                // returning to the previous one, then this activity finishes.
                startActivity(new Intent(Settings.this, MainActivity.class));
            }
            finish();
        } else {
            collapse();
        }
    }

    /**
     * Used only by the panel's action button; the color saves call MyUtils.isConnected instead.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    @Override
    public void onClick(final View v) {

        // Each case below matches a view registered in onCreate; any other id falls to the default
        // and does nothing.
        final int id = v.getId();

        switch (id) {
            case R.id.change_password_card:
                expandChange("password");
                break;

            case R.id.delete_account_card:
                expandChange("delete");
                break;

            case R.id.change_background_card:
                int color;
                try {
                    // Reads the stored background color to start the dialog on it; a missing field
                    // throws on split and selects the fallback.
                    String bg_color=ParseUser.getCurrentUser().getString("bg_color");
                    String toks[]=bg_color.split("::");
                    color=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
                } catch (NullPointerException e) {
                    color=Color.parseColor("#607D8B");
                }

                // The listener fires once per pick; the dialog is then dismissed through the field
                // set here.
                colorSelector = new ColorSelector(this, color, new ColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {

                        int r=Color.red(i);
                        int g=Color.green(i);
                        int b=Color.blue(i);

                        // Only the RGB channels are kept, so a pick of red 255, green 128, blue 0
                        // is stored as "255::128::0" and alpha is dropped.
                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("bg_color", rgb);

                        // Online, the user is saved now in the background; offline, saveEventually
                        // queues the save until a connection returns.
                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }

                        // Unlike the bubble color, a background change updates no view on this
                        // screen and does not set changed.
                        colorSelector.dismiss();
                    }
                });
                colorSelector.show();
                break;

            case R.id.default_color:
                // The popup is anchored to the reset icon; clicking any item in default_menu
                // resets the color, because the handler ignores which item was chosen.
                PopupMenu popup = new PopupMenu(this, v);

                popup.getMenuInflater().inflate(R.menu.default_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Storing the same channels as the fallback makes a reset user look like
                        // one with no bg_color field.
                        int defaultColor = Color.parseColor("#607D8B");
                        int r = Color.red(defaultColor);
                        int g = Color.green(defaultColor);
                        int b = Color.blue(defaultColor);

                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("bg_color", rgb);

                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }
                        return true;
                    }
                });

                popup.show();

                break;

            // Bubble color drives this screen's toolbar, status bar and action button, so its
            // listener also repaints them.
            case R.id.change_bubblecolor_card:
                int c2;
                try {
                    String bubble_color=ParseUser.getCurrentUser().getString("bubble_color");
                    String toks[]=bubble_color.split("::");
                    c2=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
                } catch (NullPointerException e) {
                    c2=Color.parseColor("#2196F3");
                }

                // The dialog opens on the current bubble color, c2, read the same way as in
                // onCreate.
                colorSelector = new ColorSelector(this, c2, new ColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {

                        int r=Color.red(i);
                        int g=Color.green(i);
                        int b=Color.blue(i);

                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("bubble_color", rgb);

                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }
                        // Marks the change so Back opens MainActivity anew.
                        changed = true;

                        // Reads back the value just put, then repeats onCreate's coloring: full
                        // color for the toolbar and button, each channel minus 35 and floored at 0
                        // for the status bar.
                        int color;
                        try {
                            String bubble_color=ParseUser.getCurrentUser().getString("bubble_color");
                            String toks[]=bubble_color.split("::");
                            color=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
                        } catch (NullPointerException e) {
                            color=Color.parseColor("#2196F3");
                        }

                        int r2=Color.red(color);
                        int g2=Color.green(color);
                        int b2=Color.blue(color);

                        int c=Color.argb(255,(r2 < 35 ? 0 : r2 - 35), (g2 < 35 ? 0 : g2 - 35), (b2 < 35 ? 0 : b2 - 35));

                        MyUtils.setStatusBarColor(Settings.this, c);
                        toolbar.setBackgroundColor(color);

                        change_button_card.setCardBackgroundColor(color);

                        colorSelector.dismiss();
                    }
                });
                colorSelector.show();
                break;

            case R.id.default_bubblecolor:
                PopupMenu p2 = new PopupMenu(this, v);

                p2.getMenuInflater().inflate(R.menu.default_menu, p2.getMenu());
                p2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // A reset counts as a change, so Back opens MainActivity anew just as
                        // after a pick.
                        changed = true;

                        int defaultColor = Color.parseColor("#2196F3");
                        int r = Color.red(defaultColor);
                        int g = Color.green(defaultColor);
                        int b = Color.blue(defaultColor);

                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("bubble_color", rgb);

                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }

                        // The color read back here is the stored default, so the repaint matches a
                        // user with no bubble_color field.
                        int color;
                        try {
                            String bubble_color=ParseUser.getCurrentUser().getString("bubble_color");
                            String toks[]=bubble_color.split("::");
                            color=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
                        } catch (NullPointerException e) {
                            color=Color.parseColor("#2196F3");
                        }

                        int r2=Color.red(color);
                        int g2=Color.green(color);
                        int b2=Color.blue(color);

                        int c=Color.argb(255,(r2 < 35 ? 0 : r2 - 35), (g2 < 35 ? 0 : g2 - 35), (b2 < 35 ? 0 : b2 - 35));

                        MyUtils.setStatusBarColor(Settings.this, c);
                        toolbar.setBackgroundColor(color);

                        change_button_card.setCardBackgroundColor(color);

                        return true;
                    }
                });

                p2.show();

                break;

            // Text color follows the same read, pick, store and save steps as the background and
            // updates nothing on this screen.
            case R.id.change_textcolor_card:
                int c3;
                try {
                    String text_color=ParseUser.getCurrentUser().getString("text_color");
                    String toks[]=text_color.split("::");
                    c3=Color.argb(255,Integer.parseInt(toks[0]),Integer.parseInt(toks[1]),Integer.parseInt(toks[2]));
                } catch (NullPointerException e) {
                    // Fallback used when the user has no text_color field.
                    c3=Color.parseColor("#FFFFFF");
                }

                colorSelector = new ColorSelector(this, c3, new ColorSelector.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {

                        int r=Color.red(i);
                        int g=Color.green(i);
                        int b=Color.blue(i);

                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("text_color", rgb);

                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }

                        colorSelector.dismiss();
                    }
                });
                colorSelector.show();
                break;

            case R.id.default_color_text:
                PopupMenu p3 = new PopupMenu(this, v);

                p3.getMenuInflater().inflate(R.menu.default_menu, p3.getMenu());
                p3.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Resetting stores the channels of the same fallback that the text color
                        // card uses.
                        int defaultColor = Color.parseColor("#FFFFFF");
                        int r = Color.red(defaultColor);
                        int g = Color.green(defaultColor);
                        int b = Color.blue(defaultColor);

                        String rgb = r + "::" + g + "::" + b;

                        ParseUser.getCurrentUser().put("text_color", rgb);

                        if (MyUtils.isConnected(Settings.this)) {
                            ParseUser.getCurrentUser().saveInBackground();
                        } else {
                            ParseUser.getCurrentUser().saveEventually();
                        }

                        return true;
                    }
                });

                p3.show();

                break;

            // Opens the site address in whatever app handles ACTION_VIEW for it.
            case R.id.site_card:
                String urlb = "http://www.appsite.example";
                Intent intentb = new Intent(Intent.ACTION_VIEW);
                intentb.setData(Uri.parse(urlb));
                startActivity(intentb);
                break;

            // Same ACTION_VIEW pattern as the site card, with the profile address.
            case R.id.twitter_card:
                String url = "https://twitter.com/exampleaccount";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;

            case R.id.about_card:
                // The message is wrapped as a Spannable before being passed to the dialog builder;
                // the app name is read twice from resources.
                Spannable span = Spannable.Factory.getInstance()
                        .newSpannable("This is a beta version of " + getResources().getString(R.string.app_name) + ", a new task manager that gives an interesting approach to keeping you organized! " + getResources().getString(R.string.app_name) + " was written by a high school junior from MA.\n\nGraphics by: www.graphicsartist.example");
                // The dialog has only an OK button and can also be closed by touching outside it.
                SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                        .setTitle("About " + getResources().getString(R.string.app_name))
                        .setMessage(span)
                        .setPositiveButtonText("OK")
                        .setCancelableOnTouchOutside(true).show();
                break;

            default:
                break;
        }

    }

    /**
     * type is "password" or "delete"; it picks the button label and fields now and is captured by
     * the action button listener, which branches on it again later.
     */
    public void expandChange(final String type) {

        expanded = true;

        change_button_card.setVisibility(View.VISIBLE);
        // The current password field is shown in both modes because either action first
        // re-authenticates with it.
        curr_password_card.setVisibility(View.VISIBLE);

        switch (type) {
            case "password":
                change_button.setText("Change Password");
                new_password_card.setVisibility(View.VISIBLE);
                repeat_password_card.setVisibility(View.VISIBLE);
                break;
            // Delete mode adds no fields beyond the current password already shown above.
            case "delete":
                change_button.setText("Delete Account");
                curr_password_card.setVisibility(View.VISIBLE);
                break;
        }

        // heightPixels is the display height, used to start the panel off screen.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float heightPixels = outMetrics.heightPixels;

        // Cancelling first stops a fade still running from collapse before this fade-out begins.
        ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).cancel();
        ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After fading to transparent, the settings list is removed from layout so the
                // panel has the screen.
                findViewById(R.id.settings_content).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).setDuration(100).start();

        // Start the panel below the bottom of the screen before sliding it up
        change_layout.setY(change_layout.getHeight() + heightPixels);

        TypedArray styledAttributes = getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        // getDimension already returns pixels, and the value is then scaled by density, reduced by
        // 12, turned to dp and doubled; e.g. density 3 at 480 dpi with a 168 px action bar gives
        // 168*3-12 = 492, 492/3 = 164, 164*2 = 328.
        int abHeight = (int) (styledAttributes.getDimension(0, 0)*density)-12;
        abHeight = (int) convertPixelsToDp(abHeight, this)*2;
        // The TypedArray is recycled once its one value has been read.
        styledAttributes.recycle();

        ViewPropertyAnimator.animate(change_layout).cancel();
        // Slides the panel from below the screen up to abHeight over 300 ms, slowing as it
        // arrives.
        ViewPropertyAnimator.animate(change_layout).setDuration(300).y(abHeight).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // The button's listener is set only when the slide ends, and each expandChange
                // replaces it, so it always acts on the most recent type.
                change_button_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks come in order: network, then a non-blank current password, then
                        // the per-mode checks below; each failure shows a toast and does nothing
                        // more.
                        if (!isConnected()) {
                            toast("Connect to the internet to edit user...");

                        } else if (curr_password_et.getText().toString().trim().equals("")) {
                            toast ("Enter your password...");
                        } else {

                            // Password mode needs a new password that is not blank and matches the
                            // repeat exactly, as it is stored. Delete mode needs only the current
                            // password checked above.
                            switch (type) {
                                case "password":

                                    // The blank checks trim spaces, but the match check compares
                                    // the raw text, so "abc " and "abc" do not match.
                                    if (new_password_et.getText().toString().trim().equals("")) {
                                        toast ("Enter a new password...");
                                        return;
                                    } else if (repeat_password_et.getText().toString().trim().equals("")) {
                                        toast ("Repeat new password...");
                                        return;
                                    } else if (!new_password_et.getText().toString().equals(repeat_password_et.getText().toString())) {
                                        toast ("Enter matching passwords...");
                                        return;
                                    }
                                    break;

                                case "delete":

                                    break;

                            }

                            // Re-authenticate with the current password before changing the account
                            ParseUser.logInInBackground(ParseUser.getCurrentUser().getUsername(), curr_password_et.getText().toString(), new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    // Any login error is reported as a wrong password, whatever
                                    // its cause.
                                    if (e != null){
                                        // Show the error message
                                        toast ("Password is incorrect...");
                                    } else {
                                        // Reached only after a successful re-login, so the current
                                        // user holds a fresh session for the change.
                                        switch (type) {

                                            case "password":
                                                // The new password is stored as typed, the same
                                                // text that the match check compared.
                                                ParseUser.getCurrentUser().setPassword(new_password_et.getText().toString());
                                                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        // Only a stored password is reported as changed.
                                                        if (e != null) {
                                                            toast(e.getMessage());
                                                            return;
                                                        }
                                                        toast ("Password changed...");
                                                        // The panel is still expanded here, so this call
                                                        // collapses it rather than leaving the screen.
                                                        onBackPressed();
                                                    }
                                                });
                                                break;

                                            case "delete":

                                                // delete tasks
                                                ParseQuery<ParseObject> query = new ParseQuery<>("Bubble");

                                                // No constraint is added to the query, so every
                                                // Bubble object it returns is passed to
                                                // deleteAllInBackground.
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> parseObjects, ParseException e) {
                                                        // A failed step shows its message and stops, so
                                                        // the user is not sent to login as if deleted.
                                                        if (e != null) {
                                                            toast(e.getMessage());
                                                            return;
                                                        }
                                                        // Each step waits for the one before, as each needs
                                                        // the user's session: the tasks, the user, then the
                                                        // logout.
                                                        ParseObject.deleteAllInBackground(parseObjects, new DeleteCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                if (e != null) {
                                                                    toast(e.getMessage());
                                                                    return;
                                                                }
                                                                // If getCurrentUser returns null, the call throws
                                                                // and the catch below ends the chain without
                                                                // deleting the user or going to Login.
                                                                try {
                                                                    ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                                                                        @Override
                                                                        public void done(ParseException e) {
                                                                            if (e != null) {
                                                                                toast(e.getMessage());
                                                                                return;
                                                                            }
                                                                            // Logging out clears the local session only after
                                                                            // the server confirmed the user was deleted.
                                                                            ParseUser.logOut();

                                                                            Intent i = new Intent(Settings.this, Login.class);
                                                                            // Login receives the action DELETE_ACCOUNT on the
                                                                            // intent that opens it.
                                                                            i.setAction("DELETE_ACCOUNT");
                                                                            // A fresh task, so none of the deleted user's screens stay under Login.
                                                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                            startActivity(i);
                                                                            // Finishing here ends this activity once the deleted
                                                                            // account's session is gone.
                                                                            finish();
                                                                        }
                                                                    });
                                                                } catch (NullPointerException npe) {
                                                                    // do nothing
                                                                }
                                                            }
                                                        });
                                                    }
                                                });

                                                break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

    }



    /**
     * Reverses expandChange: the panel slides down over 300 ms while the settings list fades back
     * in after a 100 ms delay.
     */
    public void collapse() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float heightPixels = outMetrics.heightPixels;

        ViewPropertyAnimator.animate(change_layout).cancel();
        // Moving the panel's top to the display height slides it fully below the visible area.
        ViewPropertyAnimator.animate(change_layout).setDuration(300).y(heightPixels).setInterpolator(new DecelerateInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The panel state resets only when the slide finishes, so a Back press during the
                // slide calls collapse again and restarts it.
                expanded = false;
                change_button_card.setVisibility(View.GONE);
                curr_password_card.setVisibility(View.GONE);
                new_password_card.setVisibility(View.GONE);
                repeat_password_card.setVisibility(View.GONE);
                // Clearing all three fields keeps typed passwords from reappearing on the next
                // expand.
                curr_password_et.setText("");
                new_password_et.setText("");
                repeat_password_et.setText("");
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        // The 100 ms delay lets the slide-down start before the list is restored, matching the 100
        // ms fade length.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The list is made visible again before fading in, because expandChange removed it
                // from layout.
                findViewById(R.id.settings_content).setVisibility(View.VISIBLE);

                ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).cancel();
                // Cancelling first stops any fade-out still running from a quick expand before
                // fading back to full opacity.
                ViewPropertyAnimator.animate(findViewById(R.id.settings_content)).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).setDuration(100).start();
            }
        }, 100);



    }

    /**
     * Short toast on this activity, used for every message on the password and delete paths.
     */
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean emailIsValid(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");

        Matcher m = p.matcher(email);

        return m.matches();
    }

    /**
     * Scales by densityDpi/160, so at 480 dpi the factor is 3 and 10 dp becomes 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp; expandChange uses it to size
     * the panel's final position.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
}
