/*
 * Checks that the calendar view lays out a month grid and routes its taps to the listener. The
 * listener writes each callback into calls as a string. The grid's cells are read back row by row
 * into one line, with a dot for each blank cell. The clicks on a day and on the two arrows must
 * then leave exactly three entries, in that order.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RobotoCalendarViewTest {
    private final List<String> calls = new ArrayList<>();

    @Test
    public void drawsMonthAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RobotoCalendarView calendar = new RobotoCalendarView(activity, null);
        activity.setContentView(calendar);
        calendar.setRobotoCalendarListener(new RobotoCalendarView.RobotoCalendarListener() {
            @Override
            public void onDateSelected(Date date) {
                Calendar day = Calendar.getInstance();
                day.setTime(date);
                // Calendar.MONTH counts from zero, so a tap on April 15 is recorded as 2026/3/15.
                calls.add(day.get(Calendar.YEAR) + "/" + day.get(Calendar.MONTH) + "/" + day.get(Calendar.DATE));
            }

            @Override
            public void showPreviousMonth() {
                calls.add("previous");
            }

            @Override
            public void showNextMonth() {
                calls.add("next");
            }
        });
        // April 2026 starts on a Wednesday and has 30 days.
        calendar.initializeCalendar(new GregorianCalendar(2026, Calendar.APRIL, 20));
        ViewGroup rows = calendar.findViewById(R.id.calendarDays);
        StringBuilder days = new StringBuilder();
        TextView fifteenth = null;
        // Row 0 holds the weekday names, so the day cells start at row 1.
        for (int row = 1; row < rows.getChildCount(); row++) {
            ViewGroup week = (ViewGroup) rows.getChildAt(row);
            for (int i = 0; i < 7; i++) {
                TextView cell = (TextView) week.getChildAt(i);
                // Blank cells become a dot so that the leading and trailing padding shows in the
                // string.
                days.append(cell.getText().length() == 0 ? "." : cell.getText()).append(' ');
                if (cell.getText().toString().equals("15")) fifteenth = cell;
            }
        }
        assertEquals("Sun", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        // Three blanks for Sunday to Tuesday, then 30 days, then nine blanks fill six weeks of 7,
        // which is 42 cells.
        assertEquals(". . . 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25 26 27 28 29 30"
                + " . . . . . . . . . ", days.toString());

        fifteenth.performClick();
        calendar.findViewById(R.id.previousMonth).performClick();
        calendar.findViewById(R.id.nextMonth).performClick();
        assertEquals(List.of("2026/3/15", "previous", "next"), calls);
    }
}
