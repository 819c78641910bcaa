/*
 * Entry screen for Parse accounts. With a cached current user it forwards at once to MainActivity.
 * Otherwise its three buttons start a password login, open SignUp, or log in anonymously. Both
 * logins share one callback that shows a progress dialog while the request runs, then either
 * toasts the error or opens MainActivity and finishes this activity.
 */
package com.code.bubbl;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.widgets.ProgressDialog;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Launcher: a signed-in user goes straight on to MainActivity. Otherwise the user logs in, opens
 * SignUp, or uses the app without an account as an anonymous user.
 */
public class Login extends ActionBarActivity {

    private EditText usernameET, passET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before setContentView leaves the layout unbuilt and usernameET and passET
        // null, so nothing on this path may use them.
        if (ParseUser.getCurrentUser() != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);

        usernameET = (EditText) findViewById(R.id.usernameField);
        passET = (EditText) findViewById(R.id.passwordField);
        ((TextView) findViewById(R.id.title)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Arvo-Regular.ttf"));

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Login.this, SignUp.class));
            }
        });
        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseAnonymousUtils.logIn(callback(new ProgressDialog(Login.this, "Logging in..")));
            }
        });
    }

    public void login() {
        // The username is trimmed only for this emptiness check, and its untrimmed text is what
        // gets sent. A password is refused only when it is exactly empty.
        if (usernameET.getText().toString().trim().isEmpty() || passET.getText().toString().isEmpty()) {
            toast("Enter a username and a password.");
        } else {
            ParseUser.logInInBackground(usernameET.getText().toString(), passET.getText().toString(),
                    callback(new ProgressDialog(this, "Logging in..")));
        }
    }

    /**
     * The dialog shows as soon as the callback is built, before the request starts. It is
     * dismissed on success and on failure alike.
     */
    private LogInCallback callback(final ProgressDialog dialog) {
        dialog.show();
        return new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
                dialog.dismiss();
                if (e != null) {
                    // On failure no activity is started, and the user stays on the login screen
                    // with the fields as typed.
                    toast(e.getMessage());
                } else {
                    openMain();
                }
            }
        };
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes Login from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }

    public void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
