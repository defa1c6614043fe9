/*
 * Fills a 6 by 7 grid of TextViews from the roboto_calendar layout with one month's days. The
 * month's first day goes in the column of its weekday, counted from the locale's first day of the
 * week. The arrows and day cells only report to the listener. Each initializeCalendar call
 * rebuilds the labels and click handlers and clears every mark. The mark methods find a date's
 * cell through cellOf and do nothing for dates outside the shown month.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

/**
 * A month grid (layout roboto_calendar): the month between two arrows, the weekday names and six
 * weeks of day cells. Taps on a day and on the arrows go to the RobotoCalendarListener; the
 * listener shows another month with initializeCalendar.
 */
public class RobotoCalendarView extends LinearLayout {

    public interface RobotoCalendarListener {
        void onDateSelected(Date date);

        void showPreviousMonth();

        void showNextMonth();
    }

    private final TextView[] cells = new TextView[42];
    private Calendar month;
    // The cell of the month's first day.
    private int firstCell;
    private TextView selectedCell;
    private RobotoCalendarListener listener;

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.roboto_calendar, this);
        ViewGroup rows = (ViewGroup) findViewById(R.id.calendarDays);
        for (int i = 0; i < cells.length; i++) {
            // Row 0 of calendarDays holds the weekday names, so cell i sits in row i / 7 + 1,
            // column i % 7. For example, cell 15 is in row 3, column 1.
            cells[i] = (TextView) ((ViewGroup) rows.getChildAt(i / 7 + 1)).getChildAt(i % 7);
        }
        findViewById(R.id.previousMonth).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.showPreviousMonth();
            }
        });
        findViewById(R.id.nextMonth).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.showNextMonth();
            }
        });
        initializeCalendar(Calendar.getInstance());
    }

    public void setRobotoCalendarListener(RobotoCalendarListener listener) {
        this.listener = listener;
    }

    /** Shows the month of the given date, with no day marked. */
    public void initializeCalendar(Calendar date) {
        // Cloned so that setting day 1 does not move the caller's Calendar. The time of day of the
        // given date is kept and is carried into every tapped date.
        month = (Calendar) date.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        ((TextView) findViewById(R.id.monthText)).setText(DateFormat.format("MMMM yyyy", month));
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        ViewGroup names = (ViewGroup) ((ViewGroup) findViewById(R.id.calendarDays)).getChildAt(0);
        // Rotates the names to start at the locale's first day. getShortWeekdays is indexed 1
        // (Sunday) to 7, so with Monday first (2), column i gets index (1 + i) % 7 + 1: Monday for
        // i = 0 and Sunday for i = 6.
        for (int i = 0; i < 7; i++) {
            ((TextView) names.getChildAt(i)).setText(weekdays[(month.getFirstDayOfWeek() - 1 + i) % 7 + 1]);
        }
        // Counts the days from the week start to the month's first weekday. A month starting on
        // Wednesday (4) with Sunday first (1) gives (4 - 1 + 7) % 7 = 3, so day 1 is cell 3. Six
        // rows always suffice, since 6 + 31 is below 42.
        firstCell = (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Cleared because every background is reset below, so no cell is marked any more.
        selectedCell = null;
        for (int i = 0; i < cells.length; i++) {
            // Cells before day 1 or after the last day get values outside 1..days, so they stay
            // blank and get no click listener.
            final int day = i - firstCell + 1;
            TextView cell = cells[i];
            cell.setText(day >= 1 && day <= days ? String.valueOf(day) : "");
            // Each cell is reset to plain style, so today, selection and drawable marks from the
            // month shown before do not remain.
            cell.setBackground(null);
            cell.setTypeface(Typeface.DEFAULT);
            cell.setTextColor(0xFF212121);
            cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cell.setOnClickListener(day < 1 || day > days ? null : new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies month and sets the tapped day on the copy. The Date passed on keeps
                    // the time of day of the Calendar given to initializeCalendar.
                    Calendar date = (Calendar) month.clone();
                    date.set(Calendar.DAY_OF_MONTH, day);
                    if (listener != null) listener.onDateSelected(date.getTime());
                }
            });
        }
    }

    /** The cell of the date, or null when the date is not in the shown month. */
    private TextView cellOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Both year and month must match. The index firstCell + day - 1 then stays within 0..41.
        if (day.get(Calendar.YEAR) != month.get(Calendar.YEAR) || day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
            return null;
        }
        return cells[firstCell + day.get(Calendar.DAY_OF_MONTH) - 1];
    }

    public void markDayAsCurrentDay(Date date) {
        TextView cell = cellOf(date);
        if (cell != null) {
            // Only typeface and colour change, so the today mark can sit together with the
            // selected background and a drawable.
            cell.setTypeface(Typeface.DEFAULT_BOLD);
            cell.setTextColor(Color.RED);
        }
    }

    /** Marks the date as the one selected day. */
    public void markDayAsSelectedDay(Date date) {
        // Clearing the previous cell first keeps at most one cell marked. A date outside the shown
        // month leaves none marked.
        if (selectedCell != null) {
            selectedCell.setBackground(null);
        }
        selectedCell = cellOf(date);
        if (selectedCell != null) {
            selectedCell.setBackgroundResource(R.drawable.calendar_selected_day);
        }
    }

    /** Shows the drawable under the day of the date. */
    public void markDayWithDrawable(int drawable, Date date) {
        TextView cell = cellOf(date);
        if (cell != null) {
            // The drawable goes in the bottom slot and replaces any other compound drawables.
            // initializeCalendar clears it again.
            cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawable);
        }
    }
}
