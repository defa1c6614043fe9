package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

/** Jobs 1, 6 and 7 of MainActivity: the calendar, the 30-day agenda, and the employees. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityCalendarTest {

    private static String week(MainActivity activity) {
        return Start.screen(activity).get(2);
    }

    private static String day(Calendar day) {
        return DateFormat.format("EEE d", day).toString();
    }

    /** Picks the item of the last shown popup menu. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ShadowLooper.idleMainLooper();
    }

    /** The cell of the month calendar that shows the text. */
    private static View cell(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof ViewGroup ? cell((ViewGroup) child, text)
                    : child instanceof TextView && ((TextView) child).getText().toString().equals(text) ? child : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void movesThroughTheCalendar() throws Exception {
        MainActivity activity = Start.open();
        Calendar shown = Calendar.getInstance();
        activity.findViewById(R.id.adv4).performClick();
        shown.add(Calendar.WEEK_OF_YEAR, 4);
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(shown) + ","));
        activity.findViewById(R.id.today).performClick();
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(Calendar.getInstance()) + ","));

        shown = Calendar.getInstance();
        shown.add(Calendar.MONTH, 1);
        activity.findViewById(R.id.nextMonth).performClick();
        assertEquals("Month: " + DateFormat.format("MMMM yyyy", shown), Start.screen(activity).get(1));
        cell((ViewGroup) activity.findViewById(R.id.calendarDays), "15").performClick();
        shown.set(Calendar.DAY_OF_MONTH, 15);
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(shown) + ","));

        shadowOf(activity).clickMenuItem(R.id.view);
        pick(1);
        assertEquals("Week view: [" + day(shown) + "]", week(activity));
        SharedPreferences preferences = activity.getSharedPreferences("Employees", 0);
        assertEquals(1, preferences.getInt("VisibleDays", 0));
        assertEquals(1, preferences.getInt("currentView", 0));
    }
}
