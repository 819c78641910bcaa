/*
 * A sign-up screen that validates the form, registers the account through Parse and then moves to
 * MainActivity. The button and any editor action on the confirm field both call signup. signup
 * either reports every failed rule in one toast or, when all rules pass, signs up in the
 * background. When launched with the "ADD_ACCOUNT" action, it sets the credentials on the current
 * Parse user instead of a new one, and its home button opens MainActivity. After a successful
 * sign-up, the user object gets a private ACL and the activity clears its task.
 */
package com.code.bubbl;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

public class SignUp extends ActionBarActivity {

    private Toolbar toolbar;
    private TextView title, signUpBTN;
    private EditText usernameET, passET, passET1;
    /**
     * error collects failures during one signup call and is reset after the toast. addaccount is
     * set once in onCreate from the launching intent's action.
     */
    private boolean error, addaccount;
    private String ErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setTitle("");
        error = false;
        try {
            // A launch intent without an action makes getAction return null. The resulting
            // NullPointerException is caught and treated as a normal sign-up.
            if (getIntent().getAction().equals("ADD_ACCOUNT"))
                addaccount = true;
            else
                addaccount = false;
        } catch (NullPointerException e) {
            addaccount = false;
        }
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        title = (TextView) findViewById(R.id.title);
        signUpBTN = (TextView) findViewById(R.id.SignUp);
        usernameET = (EditText) findViewById(R.id.usernameField);
        passET = (EditText) findViewById(R.id.passwordField);
        passET1 = (EditText) findViewById(R.id.passwordField1);
        Typeface Arvo = Typeface.createFromAsset(getAssets(), "fonts/Arvo-Regular.ttf");
        Typeface Roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        title.setTypeface(Arvo);
        usernameET.setTypeface(Roboto);
        passET.setTypeface(Roboto);
        passET1.setTypeface(Roboto);

        // Calls signup on any editor action from the confirm field. Returning false lets the
        // default handling of the key continue.
        passET1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                signup();
                return false;
            }
        });

        signUpBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signup();
            }
        });
    }

    /**
     * Nothing is validated or sent while offline. Otherwise the three checks run in order and join
     * their messages. For example, a blank username with the passwords "a" and "b" gives "Enter a
     * username, and enter matching passwords."
     */
    public void signup() {
        if(MyUtils.isConnected(this)) {
            ErrorMessage = "";

            if (isEmpty(usernameET)) {
                error = true;
                ErrorMessage = "Enter a username";
            }
            if (isEmpty(passET)) {
                if (error)
                    ErrorMessage += ", and enter a password";
                else
                    ErrorMessage += "Enter a password";
                error = true;
            }
            // Two blank password fields count as matching, so a blank password yields only "Enter
            // a password."
            if (!isMatching(passET, passET1)) {
                if (error)
                    ErrorMessage += ", and enter matching passwords";
                else
                    ErrorMessage += "Enter matching passwords";
                error = true;
            }
            ErrorMessage += ".";
            if (error) {
                toast(ErrorMessage);
                // Both values are reset so the next attempt starts without the old failures.
                error = false;
                ErrorMessage = "";
            } else {
                final ProgressDialog dialog = new ProgressDialog(SignUp.this, "Signing up..");
                dialog.show();
                ParseUser user;
                // In add-account mode, the current user receives the username and password instead
                // of a new ParseUser.
                if (!addaccount)
                    user = new ParseUser();
                else
                    user = ParseUser.getCurrentUser();
                user.setUsername(usernameET.getText().toString());
                user.setPassword(passET.getText().toString());
                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(ParseException e) {
                        dialog.dismiss();
                        if (e != null) {
                            toast(e.getMessage());
                        } else {
                            try {
                                // A failed save is only printed, and the ACL and navigation steps
                                // still run.
                                ParseUser.getCurrentUser().save();
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }
                            // Public access is turned off, so only this user may read or write
                            // their user object.
                            ParseACL acl = new ParseACL();
                            acl.setPublicWriteAccess(false);
                            acl.setPublicReadAccess(false);
                            acl.setReadAccess(ParseUser.getCurrentUser(),true);
                            acl.setWriteAccess(ParseUser.getCurrentUser(),true);
                            ParseUser.getCurrentUser().setACL(acl);
                            ParseUser.getCurrentUser().saveInBackground();
                            final Intent intent = new Intent(SignUp.this, MainActivity.class);
                            // Clearing the task makes MainActivity the root, so Back does not
                            // return to this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // The 250 ms wait runs on a separate thread, so the callback returns
                            // without blocking while the launch is delayed.
                            new Thread() {
                                public void run() {
                                    try {
                                        sleep(250);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            }.start();
                        }
                    }
                });
            }
        }else{
            toast("No Connection!");
        }
    }

    /**
     * Input of only whitespace counts as empty because of trim.
     */
    public boolean isEmpty(EditText editText) {
        return editText.getText().toString().trim().length() <= 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // In add-account mode, Home opens MainActivity and finishes this screen; otherwise
                // it behaves like Back.
                if (addaccount) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else
                    onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The comparison is exact and case-sensitive, with no trimming, so "abc " and "abc" do not
     * match.
     */
    public boolean isMatching(EditText editText, EditText editText2) {
        return editText.getText().toString().equals(editText2.getText().toString());
    }

    public void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
