/*
 * Starts the login screen as the launcher does and checks both ways on: skipping without an
 * account, and a signed-in user sent straight to the bubble screen.
 */
package com.code.bubbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherUsedWithoutAccountShowsThePlusBubble() throws Exception {
        Login login = start(Login.class, new Intent(Intent.ACTION_MAIN));
        click(login, R.id.skip_button);
        MainActivity main = follow(login, MainActivity.class);

        // Skipping leaves an anonymous Parse user as the current user.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
        assertEquals("Bubbl", main.getTitle().toString());
        BubbleLayout layout = (BubbleLayout) main.findViewById(R.id.bubble_layout);
        // The bubbles appear after start, so the check waits for them; the first is the plus
        // bubble.
        waitFor("the bubbles", () -> !layout.getBubbles().isEmpty());
        assertTrue(layout.getBubbles().get(0).isPlus());
    }

    @Test
    public void launcherWithSignedInUserGoesStraightToMain() throws Exception {
        signedInUser("secret");
        Login login = start(Login.class, new Intent(Intent.ACTION_MAIN));
        follow(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }
}
