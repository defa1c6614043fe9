/*
 * Shows two fixed informational dialogs, a welcome message and release notes, each with green
 * HTML-styled text and a single DONE button. Both methods are package-private, so only code in the
 * same package can show them.
 */
package us.velrodor.scheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

public class WelcomeDialog {

    private Context context = null;

    public WelcomeDialog(Context c) {
        context = c;
    }

    void showWelcomeDialog() {
        new AlertDialog.Builder(context)
                .setTitle(Html.fromHtml("<font color='#34763b'><b>" + "WELCOME TO SALON SCHEDULER" + "</b></font>"))
                .setMessage(Html.fromHtml("<font color='#34763b'><b>" + "TAP the '?' and choose HELP AND FAQ to get started." + "</font> <font color='#a83250'><br><br></font>"))
                .setNegativeButton(Html.fromHtml("<font color='#34763b'><b>" + "DONE" + "</b></font>"), new DialogInterface.OnClickListener() {
                    // The listener is empty because the button still closes the dialog:
                    // AlertDialog dismisses itself after a button's listener runs.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The notes are fixed HTML text, and the "&#8226;" entities render as bullets.
     */
    void showReleaseNotes() {
        new AlertDialog.Builder(context)
                .setTitle(Html.fromHtml("<font color='#34763b'><b>" + "RELEASE NOTES:" + "</b></font>"))
                .setMessage(Html.fromHtml("<font color='#34763b'>" + "&#8226;Service Report Tips no longer split by non service items<br>&#8226;See HELP for more details<br><br></font>"))
                .setPositiveButton(Html.fromHtml("<font color='#34763b'><b>" + "DONE" + "</b></font>"), new DialogInterface.OnClickListener() {
                    // Positive here and negative in the welcome dialog; either way the empty
                    // listener leaves the closing to the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
