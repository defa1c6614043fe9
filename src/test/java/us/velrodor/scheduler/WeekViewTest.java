/*
 * Drives the week view through its listeners with synthetic taps on a fixed 754 by 1000 layout.
 * The month listener logs each load and hands back the one February event. The click listeners log
 * the event, the empty cell or the walk-in they get. The final list therefore fixes both the order
 * of loads and how each tap position maps to a day and time.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import agenda.util.AppointmentEvent;

@RunWith(RobolectricTestRunner.class)
public class WeekViewTest {
    private final List<String> calls = new ArrayList<>();

    private void tap(View view, int x, int y) {
        // Down and up at one spot and one instant form a tap with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void loadsShownMonthsAndReportsTaps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeekView weekView = new WeekView(activity, null);
        activity.setContentView(weekView);
        final AppointmentEvent event = new AppointmentEvent(1L, "Cut", new GregorianCalendar(2026, Calendar.FEBRUARY, 2, 10, 0),
                new GregorianCalendar(2026, Calendar.FEBRUARY, 2, 11, 0), 1, "none");
        weekView.setMonthChangeListener(new WeekView.MonthChangeListener() {
            @Override
            public List<AppointmentEvent> loadMonthEvents(int year, int month) {
                calls.add("load " + year + "/" + month);
                List<AppointmentEvent> events = new ArrayList<>();
                // The listener's month counts from 1, so 2 is February; the logged loads for
                // January and February show that the shown week spans both.
                if (month == 2) events.add(event);
                return events;
            }
        });
        weekView.setOnEventClickListener(new WeekView.EventClickListener() {
            @Override
            public void onEventClicked(AppointmentEvent clicked, RectF rect, Calendar time) {
                assertSame(event, clicked);
                calls.add("event " + rect + " " + time.get(Calendar.HOUR_OF_DAY) + ":" + time.get(Calendar.MINUTE));
            }
        });
        weekView.setEmptyViewClickListener(new WeekView.EmptyViewClickListener() {
            @Override
            public void onWeekCellClicked(Calendar time, int x, int y) {
                calls.add("empty " + time.get(Calendar.MONTH) + "/" + time.get(Calendar.DATE) + " " + time.get(Calendar.HOUR_OF_DAY) + " " + x + "," + y);
            }
        });
        weekView.setWalkInListener(new WeekView.WalkInClickListener() {
            @Override
            public void onWalkInClicked(int x, int y) {
                calls.add("walk-in");
            }
        });
        // 7 columns of 100 px after the 54 px hour column, under a 36 px header; 60 px an hour.
        weekView.setNumberOfVisibleDays(7);
        // With 7 days from January 28, the columns run from January 28 to February 3.
        weekView.goToDate(new GregorianCalendar(2026, Calendar.JANUARY, 28));
        weekView.goToHour(0);
        weekView.measure(View.MeasureSpec.makeMeasureSpec(754, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        weekView.layout(0, 0, 754, 1000);

        // x 600 falls in column (600-54)/100 = 5, February 2, and y 666 is (666-36)/60 = 10.5
        // hours, so the tap hits the 10 to 11 event at 10:30.
        tap(weekView, 600, 666);
        // y 200 is (200-36)/60 = 2.7, an empty cell at hour 2 on February 2.
        tap(weekView, 600, 200);
        // The top-left corner, over the hour column and header, is expected to report a walk-in.
        tap(weekView, 10, 10);
        // Refreshing asks for both months again.
        weekView.refreshEvents();
        // Column (300-54)/100 = 2 is January 30 and (700-36)/60 = 11.1 gives hour 11; there is no
        // event there, so it counts as empty.
        tap(weekView, 300, 700);

        assertEquals(List.of("load 2026/1", "load 2026/2", "event RectF(555.0, 636.0, 654.0, 696.0) 10:30",
                "empty 1/2 2 600,200", "walk-in", "load 2026/1", "load 2026/2", "empty 0/30 11 300,700"), calls);
    }
}
