/*
 * Drives the account screens against the running Parse server: password and anonymous login,
 * sign-up and its validation messages, linking an anonymous user to a name, logout, password
 * change and account deletion. Each test starts an activity through AppTestBase, types into fields
 * and clicks. It then follows the intent that was started to the next activity. Finally it checks
 * the client's current user and the server's records, read through master-key REST calls.
 */
package com.code.bubbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

public class AccountsTest extends AppTestBase {

    @Test
    public void logInWithPasswordOpensMain() throws Exception {
        // The user is created by a direct REST call, so the app has no current user and Login
        // shows its form instead of forwarding.
        String name = registeredUser("pw1");
        Login login = start(Login.class, new Intent(Intent.ACTION_MAIN));
        type(login, R.id.usernameField, name);
        type(login, R.id.passwordField, "pw1");
        click(login, R.id.login_button);
        // follow waits for the asynchronous login callback to start MainActivity, and fails if
        // some other activity was started.
        follow(login, MainActivity.class);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void logInRefusesEmptyFieldsAndWrongPassword() throws Exception {
        String name = registeredUser("pw1");
        Login login = start(Login.class, new Intent(Intent.ACTION_MAIN));
        type(login, R.id.usernameField, name);
        // The password is still empty, so the local check answers without any request to the
        // server.
        click(login, R.id.login_button);
        assertEquals("Enter a username and a password.", latestToast());

        type(login, R.id.passwordField, "wrong");
        click(login, R.id.login_button);
        // A wrong password does reach the server. waitFor runs the main looper until the callback
        // toasts the server's error message.
        waitFor("the error message", () -> latestToast().contains("Invalid username/password"));
        // A failed login starts no activity and leaves no current user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void signUpFromLoginCreatesTheUserAndOpensMain() throws Exception {
        Login login = start(Login.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.signup_button);
        SignUp signUp = follow(login, SignUp.class);
        String name = uniqueName();
        type(signUp, R.id.usernameField, name);
        type(signUp, R.id.passwordField, "pw1");
        type(signUp, R.id.passwordField1, "pw1");
        click(signUp, R.id.SignUp);
        follow(signUp, MainActivity.class);
        // Exactly one _User record with the name shows the sign-up stored the user once.
        assertEquals(1, find("_User", "{\"username\":\"" + name + "\"}").length());
    }

    @Test
    public void signUpJoinsItsMessagesAndNeedsAConnection() {
        SignUp signUp = start(SignUp.class, new Intent());
        click(signUp, R.id.SignUp);
        // SignUp joins one clause per problem. With nothing typed both clauses show. A password
        // with an empty repeat turns the password clause into "matching passwords". Once a
        // username is typed, its clause drops out.
        assertEquals("Enter a username, and enter a password.", latestToast());
        type(signUp, R.id.passwordField, "a");
        click(signUp, R.id.SignUp);
        assertEquals("Enter a username, and enter matching passwords.", latestToast());
        type(signUp, R.id.usernameField, "someone");
        click(signUp, R.id.SignUp);
        assertEquals("Enter matching passwords.", latestToast());

        // Now every field is valid, so the only refusal left is the missing network, which is
        // checked before any activity starts.
        goOffline();
        type(signUp, R.id.passwordField1, "a");
        click(signUp, R.id.SignUp);
        assertEquals("No Connection!", latestToast());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void linkingGivesTheAnonymousUserANameAndKeepsIt() throws Exception {
        // The anonymous login happens before MainActivity starts, so its menu offers link_account.
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        ParseUser anonymous = ParseUser.getCurrentUser();
        ParseObject task = saveBubble("Keep me", new Date(System.currentTimeMillis() + 86400000), false);
        MainActivity main = start(MainActivity.class, new Intent());
        pickMenuItem(main, R.id.link_account);
        SignUp signUp = follow(main, SignUp.class);
        // Linking opens SignUp with the ADD_ACCOUNT action.
        assertEquals("ADD_ACCOUNT", signUp.getIntent().getAction());
        String name = uniqueName();
        type(signUp, R.id.usernameField, name);
        type(signUp, R.id.passwordField, "pw1");
        type(signUp, R.id.passwordField1, "pw1");
        click(signUp, R.id.SignUp);
        MainActivity linked = follow(signUp, MainActivity.class);

        // The same objectId shows the anonymous user was given a name in place rather than
        // replaced. isLinked being false means it no longer counts as anonymous.
        assertEquals(anonymous.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        assertFalse(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        // A REST login with the new name and password proves the server stored both.
        assertTrue(rest("GET", "/login?username=" + name + "&password=pw1", null).has("sessionToken"));
        assertTrue(onServer("Bubble", task.getObjectId()));
        // Running the looper lets the toolbar menu be prepared before its visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((Toolbar) linked.findViewById(R.id.app_bar)).getMenu().findItem(R.id.link_account).isVisible());
    }

    @Test
    public void namedUserLogsOutToLogin() throws Exception {
        signedInUser("pw1");
        MainActivity main = start(MainActivity.class, new Intent());
        pickMenuItem(main, R.id.logout);
        Login login = follow(main, Login.class);
        // A named user's logout reaches Login with no confirmation dialog, and the intent carries
        // DELETE_ACCOUNT.
        assertEquals("DELETE_ACCOUNT", login.getIntent().getAction());
        assertNull(ParseUser.getCurrentUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void anonymousLogoutDeletesTheUserAndItsTasks() throws Exception {
        ParseAnonymousUtils.logInInBackground().waitForCompletion();
        String userId = ParseUser.getCurrentUser().getObjectId();
        ParseObject task = saveBubble("Gone", new Date(System.currentTimeMillis() + 86400000), false);
        MainActivity main = start(MainActivity.class, new Intent());
        pickMenuItem(main, R.id.logout);
        // An anonymous logout first asks for confirmation, and only the positive button goes on.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        follow(main, Login.class);

        assertNull(ParseUser.getCurrentUser());
        // Both the anonymous user and the task it owned are gone from the server.
        assertFalse(onServer("_User", userId));
        assertFalse(onServer("Bubble", task.getObjectId()));
    }

    /** Opens the change panel of Settings from its card, as far as its slide-up. */
    private static Settings openPanel(int card) {
        Settings settings = start(Settings.class, new Intent());
        click(settings, card);
        // idleFor advances the looper's clock 500 ms while running what falls due, which idle()
        // alone would not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return settings;
    }

    @Test
    public void changePasswordChecksEachFieldThenChangesIt() throws Exception {
        ParseUser user = signedInUser("old");
        Settings settings = openPanel(R.id.change_password_card);
        // Each row is current, new, repeat and the expected toast. The fields are checked in that
        // order and the first empty one is named. After that, a mismatch is named.
        String[][] steps = {
                {"", "", "", "Enter your password..."},
                {"old", "", "", "Enter a new password..."},
                {"old", "new", "", "Repeat new password..."},
                {"old", "new", "other", "Enter matching passwords..."}};
        for (String[] step : steps) {
            type(settings, R.id.currPasswordET, step[0]);
            type(settings, R.id.newPasswordET, step[1]);
            type(settings, R.id.repeatPasswordET, step[2]);
            click(settings, R.id.change_button_card);
            assertEquals(step[3], latestToast());
        }
        // The new field still holds "new" from the last row, so only the current password is
        // wrong. The refusal comes back from the server.
        type(settings, R.id.currPasswordET, "wrong");
        type(settings, R.id.repeatPasswordET, "new");
        click(settings, R.id.change_button_card);
        waitFor("the refusal", () -> "Password is incorrect...".equals(latestToast()));

        type(settings, R.id.currPasswordET, "old");
        click(settings, R.id.change_button_card);
        waitFor("the change", () -> "Password changed...".equals(latestToast()));
        waitFor("the new password on the server", () ->
                rest("GET", "/login?username=" + user.getUsername() + "&password=new", null).has("sessionToken"));

        // A fresh Settings has an empty new-password field.
        settings = openPanel(R.id.change_password_card);
        goOffline();
        type(settings, R.id.currPasswordET, "new");
        click(settings, R.id.change_button_card);
        // The connectivity toast, rather than "Enter a new password...", shows that the network is
        // checked before the new-password field.
        assertEquals("Connect to the internet to edit user...", latestToast());
    }

    @Test
    public void deleteAccountRemovesTheUserAndItsTasks() throws Exception {
        String userId = signedInUser("pw1").getObjectId();
        ParseObject task = saveBubble("Gone too", new Date(System.currentTimeMillis() + 86400000), false);
        Settings settings = openPanel(R.id.delete_account_card);
        // The delete panel reuses the current-password field and the same button id as the change
        // panel.
        type(settings, R.id.currPasswordET, "pw1");
        click(settings, R.id.change_button_card);
        Login login = follow(settings, Login.class);

        assertEquals("DELETE_ACCOUNT", login.getIntent().getAction());
        // Masking with both flags checks that each is set, whatever other flags the intent
        // carries.
        int fresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(fresh, login.getIntent().getFlags() & fresh);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(onServer("_User", userId));
        assertFalse(onServer("Bubble", task.getObjectId()));
    }
}
