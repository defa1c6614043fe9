package us.velrodor.scheduler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import agenda.util.AppState;
import stubs.CloverStubs;

/**
 * The start: runs MainActivity in Robolectric, its host, with the Clover stand-ins of stubs/, and prints what
 * the main screen shows. Run by `mvn -B -q test -Dtest=Start`; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class Start {

    /** The host's part: the permission the app asks for, the stand-ins, and the activity's lifecycle. */
    static MainActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        dalvik.system.CloseGuard.setEnabled(false);
        // Granted before the activity is built, since setup runs the activity's start, which asks
        // for this permission.
        shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
        CloverStubs.install(app);
        // AsyncTask work runs at once on the calling thread, so nothing is still running in the
        // background when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // Runs the main-looper work that setup and the tasks posted, so the screen is complete
        // before it is read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A control as a user reaches it: it must be shown whole inside its window. */
    static <T extends View> T shown(T view) {
        Rect visible = new Rect();
        // getGlobalVisibleRect is false when nothing shows, and a visible rect smaller than the
        // view means part of it is clipped.
        assertTrue(view + " is not shown whole in its window", view.isShown() && view.getGlobalVisibleRect(visible)
                && visible.width() == view.getWidth() && visible.height() == view.getHeight());
        return view;
    }

    private static String text(View root, int id) {
        // Trimmed, so padding spaces in a text do not show in the printed lines.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    /** The action bar's texts, the month, the week view's days and events, and the agenda list. */
    static List<String> screen(MainActivity activity) {
        List<String> lines = new ArrayList<>();
        View bar = AppState.actionBar.getCustomView();
        lines.add("Action bar: " + text(bar, R.id.mytext2) + " | " + text(bar, R.id.mytext) + " | " + text(bar, R.id.myemployee));
        lines.add("Month: " + text(activity.getWindow().getDecorView(), R.id.monthText));
        WeekView week = (WeekView) activity.findViewById(R.id.weekView);
        final List<String> drawn = new ArrayList<>();
        // Draws the week view into a bitmap of its own size, recording texts instead of painting
        // them. createBitmap throws on a zero size, so the view must already be laid out.
        week.draw(new Canvas(Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Hour labels such as 09:00 and the WALK IN label are dropped, leaving day headers
                // and events.
                if (!text.matches("\\d\\d:00|WALK IN")) drawn.add(text);
            }

            @Override
            public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
                // an event's text comes a line at a time: a later line completes the entry of its first
                if (start > 0) drawn.set(drawn.size() - 1, text.subSequence(0, end).toString());
                else drawn.add(text.subSequence(start, end).toString());
            }
        });
        lines.add("Week view: " + drawn);
        ListAdapter agenda = activity.getListView().getAdapter();
        for (int i = 0; i < agenda.getCount(); i++) {
            // No row is offered for reuse, so each entry gets its own view.
            View row = agenda.getView(i, null, activity.getListView());
            lines.add("Agenda: " + text(row, R.id.name) + " | " + text(row, R.id.email) + " | " + text(row, R.id.phone));
        }
        return lines;
    }

    @Test
    public void start() throws Exception {
        for (String line : screen(open())) {
            System.out.println(line);
        }
    }
}
