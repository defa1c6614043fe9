/*
 * Checks that the welcome dialog and then the release notes open as alert dialogs with their
 * titles, with the notes also carrying the service report tips.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeDialogTest {

    @Test
    public void showsWelcomeThenReleaseNotes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WelcomeDialog dialog = new WelcomeDialog(activity);
        dialog.showWelcomeDialog();
        // getLatestAlertDialog returns the most recently shown dialog, so each check reads the
        // dialog just opened.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals("WELCOME TO SALON SCHEDULER", shadowOf(welcome).getTitle().toString());
        dialog.showReleaseNotes();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notes.isShowing());
        assertEquals("RELEASE NOTES:", shadowOf(notes).getTitle().toString());
        // Only part of the message is matched, so the rest of the notes may change without
        // breaking the test.
        assertTrue(shadowOf(notes).getMessage().toString().contains("Service Report Tips"));
    }
}
