/*
 * Draws a scrollable 24-hour grid whose columns are days from firstDay, or in employee view
 * employees on firstDay. Overlapping appointments are split into lanes within their column.
 * layoutEvents rebuilds the rectangles from the month cache on every draw and tap. Gestures
 * therefore only change scrollY, or hit-test the latest rectangles, and then invalidate. A tap is
 * routed by where it falls: the corner, an event rectangle or an empty hour cell, each to its own
 * listener.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agenda.util.AppointmentEvent;

/**
 * A grid of the 24 hours, scrolled up and down, with one column per shown day, or in employee
 * view one column per employee on the first shown day, and the appointments drawn as blocks. The
 * events of each shown month are asked once from the MonthChangeListener, until refreshEvents() or
 * setAvailableHours(), which the app calls for each employee it picks.
 * The top-left corner is the walk-in button. Hour masks hold 168 or more slots counted from
 * Sunday 00:00 (slot = 24 * (DAY_OF_WEEK - 1) + hour).
 */
public class WeekView extends View {

    public interface EventClickListener {
        void onEventClicked(AppointmentEvent event, RectF eventRect, Calendar time);
    }

    /**
     * Called from eventsOf at most once per cached month. A null result is stored as an empty
     * list, so that month is not asked again until the cache is cleared.
     */
    public interface MonthChangeListener {
        /** month runs from 1 to 12. */
        List<AppointmentEvent> loadMonthEvents(int year, int month);
    }

    public interface EventLongPressListener {
        void showAppointmentMenu(AppointmentEvent event, RectF eventRect, int x, int y);
    }

    public interface EmptyViewClickListener {
        void onWeekCellClicked(Calendar time, int x, int y);
    }

    public interface EmptyViewLongPressListener {
        void onCalendarSlotSelected(Calendar time, int x, int y);
    }

    public interface WalkInClickListener {
        void onWalkInClicked(int x, int y);
    }

    /** Columns are the employees of setEmployeeList instead of days. */
    public boolean employeeViewEnabled;
    /** In employee view, the left edge of each column and then the right edge of the last. */
    public int[] employeeColumnX;
    /** Columns are wide enough for longer event text. */
    public boolean expandedMode;
    /** Taps are ignored while set. */
    public boolean busy;

    private int visibleDays = 3;
    /**
     * Pixels per hour. Minutes map to y by hourHeight / 60, so at 60 one pixel is one minute.
     */
    private int hourHeight = 60;
    private int textSize = 18;
    private int eventTextSize = 12;
    private int eventPadding = 2;
    private int columnGap = 1;
    private int defaultEventColor = 0xFF3C93D9;
    private int eventTextColor = Color.BLACK;
    /**
     * Always midnight: goToDate passes it through startOfDay, and dayOf only adds whole days to
     * it.
     */
    private Calendar firstDay = startOfDay(Calendar.getInstance());
    /**
     * Pixels of grid scrolled up under the header. layoutEvents clamps it before each draw and
     * tap.
     */
    private float scrollY;
    private List<String> employees = new ArrayList<>();
    private int[] headerColors;
    private int[] blockColors;
    private boolean[][] employeeHours;
    private boolean[] availableHours;
    private int availableColor;
    private boolean editingHours;
    /**
     * -1 means no cell is highlighted; selectedHour is read only when selectedColumn matches a
     * column.
     */
    private int selectedColumn = -1;
    private int selectedHour;
    /**
     * Keyed year * 12 + zero-based month, so December (11) of one year and January (0) of the next
     * get consecutive keys.
     */
    private final Map<Integer, List<AppointmentEvent>> monthEvents = new HashMap<>();
    // The layout of the shown events: shownEvents.get(i) is drawn in shownRects.get(i).
    private final List<AppointmentEvent> shownEvents = new ArrayList<>();
    private final List<RectF> shownRects = new ArrayList<>();
    private final Paint paint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;

    private MonthChangeListener monthChangeListener;
    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private EmptyViewClickListener emptyViewClickListener;
    private EmptyViewLongPressListener emptyViewLongPressListener;
    private WalkInClickListener walkInListener;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onDown returns true so that onTouchEvent accepts the down event and the view keeps
        // getting the gesture. Without it no tap, long press or scroll would arrive.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap((int) e.getX(), (int) e.getY(), false);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                onTap((int) e.getX(), (int) e.getY(), true);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dy is positive when the finger moves up, so the grid moves toward later hours.
                // Limits are applied in layoutEvents during the redraw.
                scrollY += dy;
                invalidate();
                return true;
            }
        });
    }

    public void setNumberOfVisibleDays(int days) {
        visibleDays = days;
        // Expanded mode holds only for a single day column outside employee view; setEmployeeView
        // keeps this in step.
        expandedMode = days == 1 && !employeeViewEnabled;
        invalidate();
    }

    public int getNumberOfVisibleDays() {
        return visibleDays;
    }

    public void setHourHeight(int height) {
        hourHeight = height;
        invalidate();
    }

    public int getHourHeight() {
        return hourHeight;
    }

    /** Scrolls so that the given hour is at the top. */
    public void goToHour(double hour) {
        // With hourHeight 60, goToHour(8.5) sets scrollY to 510. layoutEvents lowers it if less
        // grid is left below than the view's height.
        scrollY = (float) (hour * hourHeight);
        invalidate();
    }

    /** Makes the day of the given date the first column. */
    public void goToDate(Calendar date) {
        // Cloned so that the caller's Calendar is not set to midnight.
        firstDay = startOfDay((Calendar) date.clone());
        invalidate();
    }

    public void goToToday() {
        goToDate(Calendar.getInstance());
    }

    /** Ends hours editing and asks the listener again for the events. */
    public void refreshEvents() {
        // Clearing the cache makes the next layout call loadMonthEvents again for each shown
        // month.
        editingHours = false;
        monthEvents.clear();
        invalidate();
    }

    public void clearSelection() {
        selectedColumn = -1;
        invalidate();
    }

    public void resetView() {
        clearSelection();
        refreshEvents();
    }

    public void setEmployeeView(boolean enabled) {
        employeeViewEnabled = enabled;
        expandedMode = visibleDays == 1 && !enabled;
        invalidate();
    }

    public void setEmployeeList(List<String> names) {
        // Copied, so later changes to the caller's list leave the columns as they are until this
        // is called again.
        employees = new ArrayList<>(names);
        invalidate();
    }

    /** Per employee: header colour, colour of the available hours, and the available-hours mask. */
    public void setEmployeeData(int[] dayHeaderColors, int[] blockColors, boolean[][] availabilities) {
        // All three are indexed by column. onDraw and hourColor check the lengths of headerColors
        // and employeeHours. blockColors needs an entry for every column whose mask has a set
        // slot.
        headerColors = dayHeaderColors;
        this.blockColors = blockColors;
        employeeHours = availabilities;
        invalidate();
    }

    /** Highlights in color the hours set in mask, outside employee view, and asks again for the events. */
    public void setAvailableHours(boolean[] mask, int color) {
        // The cache is cleared here as well, so the next draw reloads the events together with the
        // new mask.
        monthEvents.clear();
        availableHours = mask;
        availableColor = color;
        invalidate();
    }

    /** Hides the events until refreshEvents(), so that every tap reports its hour as empty. */
    public void startHoursEditing() {
        // The column loop in layoutEvents stops on this flag, leaving shownRects empty, so onTap
        // never finds an event rectangle.
        editingHours = true;
        clearSelection();
    }

    public void setEventTextSize(int size) {
        eventTextSize = size;
        invalidate();
    }

    public void setEventPadding(int padding) {
        eventPadding = padding;
        invalidate();
    }

    public void setDefaultEventColor(int color) {
        defaultEventColor = color;
        invalidate();
    }

    public void setEventTextColor(int color) {
        eventTextColor = color;
        invalidate();
    }

    public void setColumnGap(int gap) {
        columnGap = gap;
        invalidate();
    }

    /** Size of the hour and header text. */
    public void setTextSize(int size) {
        textSize = size;
        invalidate();
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        eventLongPressListener = listener;
    }

    public void setEmptyViewClickListener(EmptyViewClickListener listener) {
        emptyViewClickListener = listener;
    }

    public void setEmptyViewLongPressListener(EmptyViewLongPressListener listener) {
        emptyViewLongPressListener = listener;
    }

    public void setWalkInListener(WalkInClickListener listener) {
        walkInListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    /**
     * Checks in order: the walk-in corner, then the time column and header (ignored), then event
     * rectangles, then the empty cell.
     */
    private void onTap(int x, int y, boolean longPress) {
        if (busy) {
            return;
        }
        // The corner answers single taps only; a long press there does nothing.
        if (x < timeWidth() && y < headerHeight()) {
            if (!longPress && walkInListener != null) {
                walkInListener.onWalkInClicked(x, y);
            }
            return;
        }
        if (x < timeWidth() || y < headerHeight()) {
            return;
        }
        // Laid out again so the rectangles match the current scroll and data before hit-testing.
        layoutEvents();
        // Clamped because x at the right edge would give columns(). With timeWidth 54 and three
        // columns in a 594-pixel view, each column is 180 wide, so x = 300 is column (300 - 54) /
        // 180 = 1.
        int column = Math.min(columns() - 1, (int) ((x - timeWidth()) / columnWidth()));
        // Capped at 23:59. With header 36, scrollY 120 and hourHeight 60, y = 96 gives (96 - 36 +
        // 120) * 60 / 60 = 180 minutes, that is 03:00.
        int minutes = Math.min(24 * 60 - 1, (int) ((y - headerHeight() + scrollY) * 60 / hourHeight));
        Calendar time = dayOf(column);
        time.add(Calendar.MINUTE, minutes);
        // Searched from the last rectangle back, so the later-added event wins where rectangles
        // overlap. A click reports the tapped minute, not the event's start.
        for (int i = shownRects.size() - 1; i >= 0; i--) {
            if (shownRects.get(i).contains(x, y)) {
                if (longPress && eventLongPressListener != null) {
                    eventLongPressListener.showAppointmentMenu(shownEvents.get(i), shownRects.get(i), x, y);
                } else if (!longPress && eventClickListener != null) {
                    eventClickListener.onEventClicked(shownEvents.get(i), shownRects.get(i), time);
                }
                return;
            }
        }
        // Only a tap on an empty cell moves the highlight, and it does so before the listener is
        // told.
        selectedColumn = column;
        selectedHour = minutes / 60;
        invalidate();
        if (longPress && emptyViewLongPressListener != null) {
            emptyViewLongPressListener.onCalendarSlotSelected(time, x, y);
        } else if (!longPress && emptyViewClickListener != null) {
            emptyViewClickListener.onWeekCellClicked(time, x, y);
        }
    }

    private int headerHeight() {
        // Header and time column scale with textSize: at 18 the header is 36 pixels high and the
        // time column 54 wide.
        return textSize * 2;
    }

    private int timeWidth() {
        return textSize * 3;
    }

    private int columns() {
        // At least one column in employee view, so columnWidth never divides by zero. visibleDays
        // is used as given.
        return employeeViewEnabled ? Math.max(1, employees.size()) : visibleDays;
    }

    private float columnWidth() {
        return (getWidth() - timeWidth()) / (float) columns();
    }

    private float yOf(int minutes) {
        // The inverse of the y-to-minutes step in onTap. Minute 90 at hourHeight 60, header 36 and
        // scrollY 0 lands at y 126.
        return headerHeight() + minutes * hourHeight / 60f - scrollY;
    }

    private Calendar dayOf(int column) {
        Calendar day = (Calendar) firstDay.clone();
        // Employee columns all show the first day; only day columns step forward one day each.
        if (!employeeViewEnabled) {
            day.add(Calendar.DATE, column);
        }
        return day;
    }

    private static Calendar startOfDay(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Compares year and day of year, so any two times on one date match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private List<AppointmentEvent> eventsOf(Calendar day) {
        int key = day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
        List<AppointmentEvent> events = monthEvents.get(key);
        // The entry is stored even when there is no listener, so that month is not asked for again
        // until the cache is cleared.
        if (events == null) {
            if (monthChangeListener != null) {
                events = monthChangeListener.loadMonthEvents(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
            }
            if (events == null) {
                events = new ArrayList<>();
            }
            monthEvents.put(key, events);
        }
        return events;
    }

    /** The employee whose "{name}" ends the title, else column 0. */
    private int employeeColumn(AppointmentEvent event) {
        // Stops before index 0. The first name, counting from the end, found anywhere in the title
        // wins. A null title or a title with no match goes to column 0.
        for (int i = employees.size() - 1; i > 0; i--) {
            if (event.getTitle() != null && event.getTitle().contains("{" + employees.get(i) + "}")) {
                return i;
            }
        }
        return 0;
    }

    /** Fills shownEvents and shownRects. Events that overlap share their column in lanes. */
    private void layoutEvents() {
        // Lower bound 0. Upper bound is the grid height 24 * hourHeight + header minus the view
        // height, and it becomes 0 when the view is taller than that.
        scrollY = Math.max(0, Math.min(scrollY, 24 * hourHeight + headerHeight() - getHeight()));
        shownEvents.clear();
        shownRects.clear();
        float width = columnWidth();
        // Rebuilt on each layout with columns() + 1 edges, so the last column's right edge is
        // included.
        employeeColumnX = employeeViewEnabled ? new int[columns() + 1] : null;
        for (int column = 0; employeeViewEnabled && column <= columns(); column++) {
            employeeColumnX[column] = (int) (timeWidth() + column * width);
        }
        for (int column = 0; column < columns() && !editingHours; column++) {
            Calendar day = dayOf(column);
            List<AppointmentEvent> events = new ArrayList<>();
            for (AppointmentEvent event : eventsOf(day)) {
                // Only events starting on this column's day are kept. An event running past
                // midnight does not appear on the next day.
                if (event != null && event.getStart() != null && sameDay(event.getStart(), day)
                        && (!employeeViewEnabled || employeeColumn(event) == column)) {
                    events.add(event);
                }
            }
            // The lane pass below needs events in start order to reuse lanes correctly.
            events.sort((a, b) -> a.getStart().compareTo(b.getStart()));
            // Each event takes the first lane that is free at its start.
            List<Calendar> laneEnds = new ArrayList<>();
            int[] lanes = new int[events.size()];
            for (int i = 0; i < events.size(); i++) {
                int lane = 0;
                // A lane is free when its last event ends at or before this start. For 9:00-10:00,
                // 9:30-10:30 and 10:00-11:00 the lanes are 0, 1, 0.
                while (lane < laneEnds.size() && laneEnds.get(lane).after(events.get(i).getStart())) {
                    lane++;
                }
                if (lane == laneEnds.size()) {
                    laneEnds.add(null);
                }
                laneEnds.set(lane, events.get(i).getEnd());
                lanes[i] = lane;
            }
            // Every event in the column gets one lane's width, based on the most lanes used that
            // day. In the example above all three are half a column wide, even where one overlaps
            // nothing.
            float laneWidth = width / Math.max(1, laneEnds.size());
            for (int i = 0; i < events.size(); i++) {
                Calendar start = events.get(i).getStart(), end = events.get(i).getEnd();
                // An end on a later day is cut off at midnight (1440 minutes).
                int endMinutes = sameDay(end, day) ? end.get(Calendar.HOUR_OF_DAY) * 60 + end.get(Calendar.MINUTE) : 24 * 60;
                // columnGap comes off the left edge here and off the right edge below, leaving a
                // gap between neighbouring lanes.
                float left = timeWidth() + column * width + lanes[i] * laneWidth + columnGap;
                shownEvents.add(events.get(i));
                shownRects.add(new RectF(left, yOf(start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)),
                        left + laneWidth - columnGap, yOf(endMinutes)));
            }
        }
    }

    /** The colour of an hour cell: selected, available, or 0 for none. */
    private int hourColor(int column, int hour) {
        if (column == selectedColumn && hour == selectedHour) {
            return Color.LTGRAY;
        }
        // Monday (DAY_OF_WEEK 2) at 14:00 is slot 24 + 14 = 38.
        int slot = 24 * (dayOf(column).get(Calendar.DAY_OF_WEEK) - 1) + hour;
        boolean[] mask = !employeeViewEnabled ? availableHours
                : employeeHours != null && column < employeeHours.length ? employeeHours[column] : null;
        // A missing mask, a mask too short for the slot, or an unset slot leaves the cell
        // uncoloured.
        if (mask == null || slot >= mask.length || !mask[slot]) {
            return 0;
        }
        return employeeViewEnabled ? blockColors[column] : availableColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout comes first so that drawing and the next tap use the same rectangles.
        layoutEvents();
        float width = columnWidth();
        int left = timeWidth(), top = headerHeight();
        textPaint.setTextSize(textSize);
        canvas.save();
        // The clip keeps scrolled hours and events off the header, which is drawn after the
        // restore.
        canvas.clipRect(0, top, getWidth(), getHeight());
        for (int hour = 0; hour < 24; hour++) {
            float y = yOf(hour * 60);
            for (int column = 0; column < columns(); column++) {
                int color = hourColor(column, hour);
                if (color != 0) {
                    paint.setColor(color);
                    canvas.drawRect(left + column * width, y, left + (column + 1) * width, y + hourHeight, paint);
                }
            }
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left, y, getWidth(), y, paint);
            textPaint.setColor(Color.GRAY);
            // Each label is drawn textSize below its hour line, inside the clipped area.
            canvas.drawText(String.format("%02d:00", hour), columnGap, y + textSize, textPaint);
        }
        for (int i = 0; i < shownEvents.size(); i++) {
            drawEvent(canvas, shownEvents.get(i), shownRects.get(i));
        }
        canvas.restore();
        for (int column = 0; column < columns(); column++) {
            // Header colours apply only in employee view; day columns get white.
            paint.setColor(employeeViewEnabled && headerColors != null && column < headerColors.length ? headerColors[column] : Color.WHITE);
            canvas.drawRect(left + column * width, 0, left + (column + 1) * width, top, paint);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(left + column * width, 0, left + column * width, getHeight(), paint);
            textPaint.setColor(Color.BLACK);
            String label = employeeViewEnabled ? (employees.isEmpty() ? "" : employees.get(column))
                    : DateFormat.format("EEE d", dayOf(column)).toString();
            canvas.drawText(label, left + column * width + eventPadding, top * 0.7f, textPaint);
        }
        // Painted last, over the corner where header and time column meet; its size matches the
        // region onTap treats as the walk-in button.
        paint.setColor(0xFF2E7D32);
        canvas.drawRect(0, 0, left, top, paint);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize * 0.6f);
        canvas.drawText("WALK IN", columnGap, top * 0.65f, textPaint);
    }

    private void drawEvent(Canvas canvas, AppointmentEvent event, RectF rect) {
        paint.setColor(event.getColor() != 0 ? event.getColor() : defaultEventColor);
        canvas.drawRect(rect, paint);
        String text = event.getTitle() == null ? "" : event.getTitle();
        if (event.getLocation() != null && !event.getLocation().equals("none")) {
            text += "\n" + event.getLocation();
        }
        // When the block is too narrow, it is still filled but gets no text.
        int textWidth = (int) rect.width() - 2 * eventPadding;
        if (textWidth <= 0) {
            return;
        }
        textPaint.setColor(eventTextColor);
        textPaint.setTextSize(eventTextSize);
        // StaticLayout wraps the title and location over several lines, and the clip cuts off
        // whatever does not fit in the block's height.
        StaticLayout layout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(rect.left + eventPadding, rect.top + eventPadding);
        layout.draw(canvas);
        canvas.restore();
    }
}
