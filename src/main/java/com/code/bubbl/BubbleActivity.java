/*
 * Shows one task passed in through the intent extras and lets the user edit its summary,
 * description, due time and priority, toggle its completed flag, or delete it. The visible fields
 * are filled at once from the extras, while the backing Parse object is loaded in the background
 * into `bubble`, either by object id or by a local-datastore query on its "ID" field. Every
 * handler that writes to the task checks `bubble` for null first. The `mode` field switches
 * between NORMAL and EDIT, and the edit, save and cancel handlers swap the display text views with
 * the edit fields. Saves go straight to the server when connected, and are pinned locally and
 * queued otherwise; `changed` records a save so that going back opens MainActivity instead of
 * returning through the back stack.
 */
package com.code.bubbl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogListener;
import com.gc.materialdesign.views.Slider;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BubbleActivity extends ActionBarActivity implements ISimpleDialogListener {

    /**
     * Null until the background load at the end of onCreate succeeds; a failed fetch or an empty
     * local query leaves it null for the life of the screen.
     */
    BubbleData bubble;
    TextView summary_tv;
    TextView desc_tv;
    TextView time_tv;
    TextView priority_tv;
    private View cancel_button;
    private View save_button;
    private View edit_layout;
    private View overflow_button;
    /**
     * Set once a save is accepted, and read only by onBackPressed.
     */
    private boolean changed;
    private View edit_priority;
    private EditText summary_et;
    private EditText desc_et;
    private Slider priority_slider;
    /**
     * One pattern is used both to show the due time in time_tv and to parse that text back, so the
     * two must stay the same or saving falls back to the current time.
     */
    private SimpleDateFormat sdf;
    /**
     * Only EDIT lets a tap on the time open the date picker; the other handlers set it back to
     * NORMAL.
     */
    private Mode mode;

    public enum Mode {
        NORMAL, EDIT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bubble_display);

        changed = false;

        // Default accent color, kept when the user has no stored color.
        int color = Color.parseColor("#2196F3");
        try {
            // The stored color is three decimal channels joined by "::", e.g. "33::150::243"; a
            // missing current user or missing field raises NullPointerException and keeps the
            // default.
            String[] s = ParseUser.getCurrentUser().getString("bubble_color").split("::");
            color = Color.argb(255, Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
        } catch (NullPointerException e) {
        }
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Status bar shade: each channel is lowered by 35 and clamped at 0, so the default (33,
        // 150, 243) becomes (0, 115, 208).
        int darkColor = Color.argb(255, r < 35 ? 0 : r - 35, g < 35 ? 0 : g - 35, b < 35 ? 0 : b - 35);

        MyUtils.setStatusBarColor(this, darkColor);

        ((CardView) findViewById(R.id.complete_button)).setCardBackgroundColor(color);
        ((CardView) findViewById(R.id.save_button)).setCardBackgroundColor(color);
        ((CardView) findViewById(R.id.cancel_button)).setCardBackgroundColor(color);

        // Hour without a leading zero, minutes and AM/PM marker, then abbreviated month, day and
        // four-digit year.
        sdf = new SimpleDateFormat("h:mm a - MMM d, yyyy");

        mode = Mode.NORMAL;

        // The picked date only updates the displayed text; it reaches the task when save parses
        // that text again.
        final SlideDateTimeListener listener = new SlideDateTimeListener() {

            @Override
            public void onDateTimeSet(Date date) {

                time_tv.setText(sdf.format(date));
            }
        };

        final SlideDateTimePicker picker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(listener)
                .setIs24HourTime(false)
                .build();

        summary_tv = (TextView) findViewById(R.id.summary_tv);
        desc_tv = (TextView) findViewById(R.id.desc_tv);
        time_tv = (TextView) findViewById(R.id.time_tv);
        time_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the shown date, or at the current time when the text does
                // not parse, for example when the intent carried no due string.
                if (mode == Mode.EDIT) {
                    Date date;
                    try {
                        date = sdf.parse(time_tv.getText().toString());
                    } catch (ParseException e) {
                        date = new Date();
                    }
                    picker.setInitialDate(date);
                    picker.show();
                }
            }
        });
        priority_tv = (TextView) findViewById(R.id.priority_tv);
        cancel_button = findViewById(R.id.cancel_button);
        save_button = findViewById(R.id.save_button);
        edit_layout = findViewById(R.id.edit_layout);
        overflow_button = findViewById(R.id.overflow);
        summary_et = (EditText) findViewById(R.id.summary_et);
        desc_et = (EditText) findViewById(R.id.desc_et);
        edit_priority = findViewById(R.id.edit_priority);
        priority_slider = (Slider) findViewById(R.id.slider);

        String complete;
        // The complete button toggles the flag, so for an already completed task it reads "ADD".
        if (getIntent().getBooleanExtra("completed", false)) {
            complete = "ADD";
        } else {
            complete = "COMPLETE";
        }
        ((TextView) findViewById(R.id.complete_text)).setText(complete);

        overflow_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(BubbleActivity.this, v);
                popup.getMenuInflater()
                        .inflate(R.menu.create_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Edit mode hides the display views and the complete button and shows the
                        // edit fields, seeded from the displayed text rather than the Parse
                        // object, so editing works before `bubble` has loaded.
                        if (item.getItemId() == R.id.edit) {
                            mode = Mode.EDIT;

                            overflow_button.setVisibility(View.GONE);
                            findViewById(R.id.overflow).setVisibility(View.GONE);
                            findViewById(R.id.complete_button).setVisibility(View.GONE);
                            edit_layout.setVisibility(View.VISIBLE);
                            priority_tv.setVisibility(View.GONE);
                            summary_et.setVisibility(View.VISIBLE);
                            desc_et.setVisibility(View.VISIBLE);
                            summary_tv.setVisibility(View.GONE);
                            desc_tv.setVisibility(View.GONE);
                            summary_et.setText(summary_tv.getText()
                                    .toString());
                            desc_et.setText(desc_tv.getText()
                                    .toString());
                            // Priority is read back from the label "Priority N" as the text after
                            // the first space, e.g. "Priority 7" gives 7; the label must keep this
                            // form or parseInt throws.
                            priority_slider.setValue(
                                    Integer.parseInt(priority_tv.getText()
                                            .toString()
                                            .substring(priority_tv.getText()
                                                    .toString()
                                                    .indexOf(" ") + 1)
                                            .trim()));
                            edit_priority.setVisibility(View.VISIBLE);
                        } else {
                            // Every menu item other than edit asks for delete confirmation; the
                            // answer comes back through onPositiveButtonClicked.
                            SimpleDialogFragment
                                    .createBuilder(BubbleActivity.this, getSupportFragmentManager())
                                    .setTitle("Delete Task")
                                    .setMessage("Are you sure you want to delete this task?")
                                    .setPositiveButtonText("Delete")
                                    .setNegativeButtonText("Cancel")
                                    .show();
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task loads in the background, so saving before it arrives is refused with a
                // retry message.
                if (bubble == null) {
                    Toast.makeText(BubbleActivity.this, "Error completing. Wait a second and try again...", Toast.LENGTH_SHORT)
                            .show();
                } else if (summary_et.getText()
                        .toString()
                        .trim()
                        .equals("")) {
                    Toast.makeText(BubbleActivity.this, "Enter a summary...", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // Set before the save result is known, so going back opens MainActivity even
                    // if the save later fails.
                    changed = true;
                    bubble.getBubble()
                            .put("summary", summary_et.getText()
                                    .toString());
                    bubble.getBubble()
                            .put("description", desc_et.getText()
                                    .toString());
                    // The due date comes from the displayed text; text that does not parse saves
                    // the current time instead.
                    Date date;
                    try {
                        date = sdf.parse(time_tv.getText()
                                .toString());
                    } catch (ParseException e) {
                        date = new Date();
                    }
                    bubble.getBubble()
                            .put("due", date);
                    bubble.getBubble()
                            .put("priority", priority_slider.getValue());

                    // Connected: save now and toast any error. Offline: pin the object to the
                    // local datastore and let Parse send it once the network returns.
                    if (MyUtils.isConnected(BubbleActivity.this)) {
                        bubble.getBubble()
                                .saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(com.parse.ParseException e) {
                                        // A failed save is reported; the screen keeps the edit.
                                        if (e != null) {
                                            Toast.makeText(BubbleActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                    } else {
                        bubble.getBubble()
                                .pinInBackground();
                        bubble.getBubble()
                                .saveEventually();
                    }
                    // The display is switched back at once with the edited values, without waiting
                    // for the save callback.
                    mode = Mode.NORMAL;

                    overflow_button.setVisibility(View.VISIBLE);
                    findViewById(R.id.complete_button).setVisibility(View.VISIBLE);
                    edit_layout.setVisibility(View.GONE);
                    edit_priority.setVisibility(View.GONE);
                    priority_tv.setVisibility(View.VISIBLE);
                    desc_et.setVisibility(View.GONE);
                    desc_tv.setVisibility(View.VISIBLE);
                    summary_et.setVisibility(View.GONE);
                    summary_tv.setVisibility(View.VISIBLE);
                    summary_tv.setText(summary_et.getText()
                            .toString());
                    desc_tv.setText(desc_et.getText()
                            .toString());
                    // Rebuilds the label in the "Priority N" form that edit mode parses.
                    priority_tv.setText("Priority " + priority_slider.getValue());
                    time_tv.setText(time_tv.getText()
                            .toString());

                    findViewById(R.id.overflow).setVisibility(View.VISIBLE);
                }
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only restores the layout; the typed text stays in the hidden fields and
                // is overwritten from the display the next time edit mode opens.
                mode = Mode.NORMAL;

                overflow_button.setVisibility(View.VISIBLE);
                findViewById(R.id.complete_button).setVisibility(View.VISIBLE);
                edit_layout.setVisibility(View.GONE);
                edit_priority.setVisibility(View.GONE);
                priority_tv.setVisibility(View.VISIBLE);
                desc_et.setVisibility(View.GONE);
                desc_tv.setVisibility(View.VISIBLE);
                summary_et.setVisibility(View.GONE);
                summary_tv.setVisibility(View.VISIBLE);

                findViewById(R.id.overflow).setVisibility(View.VISIBLE);
            }
        });

        // With an object id the object is referenced by it, and its fields are fetched unless they
        // are already loaded; until then the task is null and the buttons show the retry message.
        if (getIntent().getBooleanExtra("has_object_id", false)) {
            String objId = getIntent().getStringExtra("objectId");
            // The object is referenced by id and its fields are fetched unless already loaded; on
            // error `bubble` stays null.
            ParseObject.createWithoutData("Bubble", objId).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, com.parse.ParseException e) {
                    if (e == null) {
                        bubble = new BubbleData(parseObject);
                    }
                }
            });
        } else {
            // Without an object id the task is looked up by its own "ID" field, and only in the
            // local datastore; the first match is used.
            String id = getIntent().getStringExtra("ID");
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Bubble");
            query.whereEqualTo("ID", id);
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> parseObjects, com.parse.ParseException e) {
                    if (e == null && parseObjects.size() > 0) {
                        bubble = new BubbleData(parseObjects.get(0));
                    }
                }
            });
        }
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so the `changed` check also applies to the
                // on-screen back button.
                onBackPressed();
            }
        });
        findViewById(R.id.complete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bubble == null) {
                    Toast.makeText(BubbleActivity.this, "Error completing. Wait a second and try again...", Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The flag is flipped locally before saving, for both completing and
                    // re-adding.
                    bubble.getBubble()
                            .put("completed", !bubble.getBubble()
                                    .getBoolean("completed"));
                    if (MyUtils.isConnected(BubbleActivity.this)) {
                        bubble.getBubble()
                                .saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(com.parse.ParseException e1) {
                                        // A failed save puts the flag back and keeps the task open.
                                        if (e1 != null) {
                                            // Flipping again restores the value held before the
                                            // tap, so the local object matches the server.
                                            bubble.getBubble()
                                                    .put("completed", !bubble.getBubble()
                                                            .getBoolean("completed"));
                                            Toast.makeText(BubbleActivity.this, e1.getMessage(), Toast.LENGTH_SHORT)
                                                    .show();
                                            return;
                                        }
                                        // A successful save opens a fresh MainActivity and closes
                                        // this screen.
                                        startActivity(new Intent(BubbleActivity.this, MainActivity.class));
                                        finish();
                                    }
                                });
                    } else {
                        // Offline, the save is queued and the object pinned; navigation waits for
                        // the pin callback whatever its result.
                        bubble.getBubble()
                                .saveEventually();
                        bubble.getBubble()
                                .pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(com.parse.ParseException e) {
                                        startActivity(new Intent(BubbleActivity.this, MainActivity.class));
                                        finish();
                                    }
                                });
                    }
                }
            }
        });
        // The display is filled from the extras at once, independently of the background load.
        summary_tv.setText(getIntent().getStringExtra("summary"));
        try {
            // A missing "desc" extra throws NullPointerException at trim and is caught below, so
            // blank and missing descriptions both show "No Description".
            String desc = getIntent().getStringExtra("desc");
            if (desc.trim()
                    .equals("")) {
                desc = "No Description";
            }
            desc_tv.setText(desc);
        } catch (NullPointerException e) {
            desc_tv.setText("No Description");
        }
        time_tv.setText(getIntent().getStringExtra("due"));
        // A missing priority extra shows "Priority 0", which edit mode parses as 0.
        priority_tv.setText("Priority " + getIntent().getIntExtra("priority", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_bubble_display, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (bubble == null) {
            Toast.makeText(BubbleActivity.this, "Error completing. Wait a second and try again...", Toast.LENGTH_SHORT)
                    .show();
        } else {
            // The ID is read before the delete so the reminder can be removed once it succeeds.
            final String id = bubble.getID();
            bubble.getBubble()
                    .deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            // A failed delete keeps the task and its reminder, and stays here.
                            if (e != null) {
                                Toast.makeText(BubbleActivity.this, e.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            // The reminder is removed only for a task that was not completed; a
                            // null, or a reminder with no record left, is ignored.
                            if (!bubble.getBubble()
                                    .getBoolean("completed")) {
                                try {
                                    MyUtils.removeNotif(id, BubbleActivity.this);
                                } catch (NullPointerException | IndexOutOfBoundsException e1) {
                                }
                            }
                            // After a delete the screen opens a fresh MainActivity instead of
                            // returning through the back stack.
                            startActivity(new Intent(BubbleActivity.this, MainActivity.class));
                            finish();
                        }
                    });
        }
    }

    /**
     * Declining the delete does nothing beyond closing the dialog.
     */
    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    /**
     * These dialogs have no neutral button, so nothing is done.
     */
    @Override
    public void onNeutralButtonClicked(int requestCode) {

    }

    @Override
    public void onBackPressed() {
        // After a save, MainActivity is started anew so its list reflects the change; otherwise
        // the normal back behaviour applies and the activity is finished.
        if (changed) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
            finish();
        }
    }
}
