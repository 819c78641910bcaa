/*
 * Lets the user fill in a new task and saves it as a Parse "Bubble" object that only the current
 * user can read or write. The task has a summary, an optional description, a due time and a
 * priority from the slider. The screen is tinted from the user's stored bubble color. A date-time
 * picker edits the due time, which lives only as text in time_tv and is parsed back both when the
 * picker opens and when the task is saved. Online the object is saved to the server; offline it is
 * queued and pinned locally, and after either, MyUtils.createNotif gets the summary, due date and
 * ID and MainActivity replaces this screen.
 */
package com.code.bubbl;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;
import com.gc.materialdesign.widgets.ProgressDialog;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.parse.ParseACL;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateBubble extends ActionBarActivity {

    private EditText summary_et, desc_et;
    private TextView time_tv;
    /**
     * sdf both renders and parses time_tv's text, so changing its pattern changes both directions
     * at once.
     */
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        int color;
        try {
            // "bubble_color" holds red, green and blue joined by "::", so "100::200::50" gives
            // those channels at full alpha; any NullPointerException while reading it falls back
            // to the default blue.
            String[] s = ParseUser.getCurrentUser().getString("bubble_color").split("::");
            color = Color.argb(255, Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
        } catch (NullPointerException e) {
            color = Color.parseColor("#2196F3");
        }

        // Each channel is lowered by 35 and clamped at 0 to make a darker shade for the status
        // bar, so the default #2196F3 (33, 150, 243) becomes (0, 115, 208).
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
        ((CardView) findViewById(R.id.create_button)).setCardBackgroundColor(color);
        summary_et = (EditText) findViewById(R.id.summary_et);
        desc_et = (EditText) findViewById(R.id.desc_et);
        time_tv = (TextView) findViewById(R.id.time_tv);
        // A 12-hour time with AM/PM, then month abbreviation, day and year; text in time_tv must
        // match it exactly or the parses below fall back to the current time.
        sdf = new SimpleDateFormat("h:mm a - MMM d, yyyy");
        Calendar c = Calendar.getInstance();
        // The due time starts at the current moment plus one day.
        c.add(Calendar.DAY_OF_MONTH, 1);
        time_tv.setText(sdf.format(c.getTime()));
        final SlideDateTimeListener listener = new SlideDateTimeListener() {
            @Override
            public void onDateTimeSet(Date date) {
                time_tv.setText(sdf.format(date));
            }
        };
        final SlideDateTimePicker picker = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(listener).setIs24HourTime(false).build();
        time_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date date;
                try {
                    // Opens the picker on the shown time, or on now if the text cannot be parsed.
                    date = sdf.parse(time_tv.getText().toString());
                } catch (ParseException e) {
                    date = new Date();
                }
                picker.setInitialDate(date);
                picker.show();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog dialog = new ProgressDialog(CreateBubble.this, "Creating...");
                dialog.show();
                // An empty summary stops the save; the progress dialog shown just before is closed
                // again and a toast asks for a summary.
                if (summary_et.getText().toString().equals("")) {
                    dialog.cancel();
                    dialog.dismiss();
                    Toast.makeText(CreateBubble.this, "Add a summary!", Toast.LENGTH_SHORT).show();
                } else {
                    final ParseObject bubble = new ParseObject("Bubble");
                    String tempId;
                    // Random IDs are drawn until MyUtils.idExists no longer reports a match; the
                    // chosen ID goes into "ID" and to the notification.
                    do {
                        tempId = MyUtils.generateString();
                    } while (MyUtils.idExists(tempId, CreateBubble.this));
                    final String id = tempId;
                    // Public read and write are turned off and only the current user is granted
                    // both.
                    ParseACL acl = new ParseACL();
                    acl.setPublicReadAccess(false);
                    acl.setPublicWriteAccess(false);
                    acl.setWriteAccess(ParseUser.getCurrentUser(), true);
                    acl.setReadAccess(ParseUser.getCurrentUser(), true);
                    bubble.setACL(acl);
                    bubble.put("ID", id);
                    bubble.put("summary", summary_et.getText().toString());
                    bubble.put("completed", false);
                    // The description is stored only when non-empty, so an empty one leaves the
                    // field absent.
                    if (!desc_et.getText().toString().equals("")) {
                        bubble.put("description", desc_et.getText().toString());
                    }
                    Date temp;
                    try {
                        // Same fallback as the picker: unparseable text makes the due date now.
                        temp = sdf.parse(time_tv.getText().toString());
                    } catch (ParseException e) {
                        temp = new Date();
                    }
                    final Date dueDate = temp;
                    bubble.put("due", dueDate);
                    // Priority is the slider's current value when the button is pressed.
                    bubble.put("priority", ((Slider) findViewById(R.id.slider)).getValue());
                    if (MyUtils.isConnected(CreateBubble.this)) {
                        bubble.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                // A failed save shows the server's message and keeps the screen,
                                // so the task can be created again.
                                if (e != null) {
                                    dialog.dismiss();
                                    Toast.makeText(CreateBubble.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                MyUtils.createNotif(summary_et.getText().toString(), dueDate, id, CreateBubble.this);
                                dialog.cancel();
                                dialog.dismiss();
                                startActivity(new Intent(CreateBubble.this, MainActivity.class));
                                finish();
                            }
                        });
                    } else {
                        // Offline, saveEventually queues the save for later and pinning puts the
                        // object in the local datastore, which MainActivity queries while offline;
                        // the pin callback continues whatever its exception is.
                        bubble.saveEventually();
                        bubble.pinInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException e) {
                                MyUtils.createNotif(summary_et.getText().toString(), dueDate, id, CreateBubble.this);
                                dialog.cancel();
                                dialog.dismiss();
                                startActivity(new Intent(CreateBubble.this, MainActivity.class));
                                finish();
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_bubble, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed here without further action; every other item goes to the
        // superclass.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
