/*
 * Drives MainActivity under Robolectric on a wide landscape screen to check calendar paging, the
 * one-day and employee-column views, the 30-day agenda and its search, filtering by employee,
 * employee colours, weekly hours and time off. Each test opens the activity with Start.open and
 * acts through view clicks, options-menu items and picks in the latest popup. It then checks the
 * lines Start.screen returns, the "Employees" preferences or rows in ScheduleDatabase. Tests that
 * need appointments seed them with book before the activity is opened. The helpers pick and book
 * are package-visible; the rest are private to this class.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.List;

import app.schedule.store.ScheduleDatabase;

/** Jobs 1, 6 and 7 of MainActivity: the calendar, the 30-day agenda, and the employees. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityCalendarTest {

    /**
     * Start.screen's third entry is the week-view line; the assertions expect it to begin with
     * "Week view: [" followed by comma-separated column labels.
     */
    private static String week(MainActivity activity) {
        return Start.screen(activity).get(2);
    }

    /**
     * Builds a column label as abbreviated weekday and day of month, e.g. a Tuesday the 5th gives
     * "Tue 5" in an English locale, to compare with the week-view header.
     */
    private static String day(Calendar day) {
        return DateFormat.format("EEE d", day).toString();
    }

    /** Picks the item of the last shown popup menu. */
    static void pick(int itemId) {
        // Acts on the most recent popup Robolectric recorded, so it must follow the action that
        // shows the menu; findItem looks up the item by id, not by position.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        // Runs the tasks the click posted so the resulting view changes are applied before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The cell of the month calendar that shows the text. */
    private static View cell(ViewGroup group, String text) {
        // Depth-first: nested groups are searched before later siblings, so the first matching
        // TextView in layout order wins; null when nothing matches.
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
        // adv4 is expected to move the week four weeks ahead, so the first column should be today
        // plus four weeks.
        Start.shown(activity.findViewById(R.id.adv4)).performClick();
        shown.add(Calendar.WEEK_OF_YEAR, 4);
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(shown) + ","));
        Start.shown(activity.findViewById(R.id.today)).performClick();
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(Calendar.getInstance()) + ","));

        // A fresh Calendar drops the four-week shift; adding a month to e.g. Jan 31 gives the last
        // day of February, but only month and year are compared here.
        shown = Calendar.getInstance();
        shown.add(Calendar.MONTH, 1);
        Start.shown(activity.findViewById(R.id.nextMonth)).performClick();
        assertEquals("Month: " + DateFormat.format("MMMM yyyy", shown), Start.screen(activity).get(1));
        // Clicking the next month's cell reading "15" should start the week view at that day.
        Start.shown(cell((ViewGroup) activity.findViewById(R.id.calendarDays), "15")).performClick();
        shown.set(Calendar.DAY_OF_MONTH, 15);
        assertTrue(week(activity), week(activity).startsWith("Week view: [" + day(shown) + ","));

        // View-menu item 1 leaves a single day column, and the activity stores 1 in both
        // VisibleDays and currentView.
        shadowOf(activity).clickMenuItem(R.id.view);
        pick(1);
        assertEquals("Week view: [" + day(shown) + "]", week(activity));
        SharedPreferences preferences = activity.getSharedPreferences("Employees", 0);
        assertEquals(1, preferences.getInt("VisibleDays", 0));
        assertEquals(1, preferences.getInt("currentView", 0));

        shadowOf(activity).clickMenuItem(R.id.view);
        // Item 0 switches to one column per employee after an All Employees column, and sets
        // EmployeeView.
        pick(0);
        assertEquals("Week view: [All Employees, Ann Lee, Bo Park, Cy Diaz]", week(activity));
        assertTrue(preferences.getBoolean("EmployeeView", false));
    }

    @Test
    public void storedEmployeesAndServicesAreReadWhole() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0);
        // Ids and names are colon-separated with a trailing colon; the third name is a prefix of
        // the first, and the assertion expects it still to get a column of its own.
        preferences.edit().putString("allEmployeeIds", "E1:E2:E4:").putString("allEmployeeNames", "Ann Lee:Bo Park:Ann:")
                .putString("itemIds", "I1:I2:").putString("itemNames", "Haircut:Blow Dry:").apply();
        MainActivity activity = Start.open();
        shadowOf(activity).clickMenuItem(R.id.view);
        pick(0);
        assertEquals("Week view: [All Employees, Ann Lee, Bo Park, Ann]", week(activity));

        // The cache is built directly on the same preferences; its summary cursor should hold one
        // row per stored item, two here, with the first item read without moving the cursor.
        EmployeeScheduleCache services = new EmployeeScheduleCache(activity, 209, preferences, null);
        services.loadItemsFromPrefs();
        Cursor items = services.getSummaryCursor();
        assertEquals(2, items.getCount());
        assertEquals("Haircut", items.getString(items.getColumnIndex("name")));
    }

    @Test
    public void employeeColumnsMenuButtonOffersTheActionBarsMenu() throws Exception {
        MainActivity activity = Start.open();
        shadowOf(activity).clickMenuItem(R.id.view);
        pick(0);
        // In employee-column mode the action bar is hidden, so its menu is reached through the
        // showmenu button's list dialog.
        assertFalse(activity.getActionBar().isShowing());
        Start.shown(activity.findViewById(R.id.showmenu)).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Idles before reading the list's children so its rows are laid out.
        ShadowLooper.idleMainLooper();
        // Scans rows for the "View" entry; with no such row getChildAt returns null past the end
        // and the loop fails with a NullPointerException.
        int view = 0;
        while (!((TextView) items.getChildAt(view)).getText().toString().equals("View")) view++;
        items.performItemClick(Start.shown(items.getChildAt(view)), view, view);
        // Item 3 should restore seven days: the action bar returns, the week line splits on commas
        // into seven labels, and showmenu is hidden.
        pick(3);
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(7, week(activity).split(",").length);
        assertFalse(activity.findViewById(R.id.showmenu).isShown());
    }

    /** Saves an appointment of the customer with the employee the given days from now, at 11:00. */
    static void book(int days, String employee, String customer) throws Exception {
        // Only the hour is set, so minutes and seconds stay those of the current time; the
        // customer id comes from days, e.g. book(40, ...) stores C40, and the name goes into data
        // before ":~:".
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, days);
        start.set(Calendar.HOUR_OF_DAY, 11);
        // etime is stime plus 1,800,000 ms, 30 minutes, to match dur 30.
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", employee)
                .put("customer", "C" + days).put("stime", start.getTimeInMillis()).put("etime", start.getTimeInMillis() + 1800000)
                .put("dur", 30).put("textc", "none").put("textcb", "48").put("texte", "0").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", customer + ":~:Cut"));
    }

    /**
     * Typing into boxa refilters the agenda; the rows are the screen lines after the first three.
     */
    private static String agenda(MainActivity activity, String search) {
        ((EditText) activity.findViewById(R.id.boxa)).setText(search);
        ShadowLooper.idleMainLooper();
        List<String> screen = Start.screen(activity);
        // Replaces each row's weekday, day and time with "date", e.g. "Agenda: Tue 05  11:00 AM"
        // becomes "Agenda: date", so expectations don't depend on the run date; the pattern needs
        // a two-digit day and two spaces before the time.
        return screen.subList(3, screen.size()).toString().replaceAll("Agenda: \\w\\w\\w \\d\\d  \\d+:\\d\\d [AP]M", "Agenda: date");
    }

    @Test
    public void agendaShowsThirtyDaysAndSearchesByName() throws Exception {
        // Bookings 2 and 3 days out fall inside the 30-day window, the one 40 days out outside it.
        book(2, "E1", "Ann Lee");
        book(3, "E1", "Bob Ray");
        book(40, "E1", "Ann Lee");
        MainActivity activity = Start.open();
        String thirtyDays = "[Agenda: 30 DAY AGENDA |  | , Agenda: date | Ann Lee | , Agenda: date | Bob Ray | ]";
        assertEquals(thirtyDays, agenda(activity, ""));
        // Matching ignores case, and a name search also returns the booking 40 days out, with no
        // header row.
        assertEquals("[Agenda: date | Ann Lee | , Agenda: date | Ann Lee | ]", agenda(activity, "aNn"));
        assertEquals("[Agenda: NO APPOINTMENTS |  | ]", agenda(activity, "zoe"));
        // A two-letter term is expected to leave the 30-day list unfiltered, though it occurs in a
        // customer's name.
        assertEquals(thirtyDays, agenda(activity, "an"));
    }

    @Test
    public void weekViewDrawsThePickedEmployeesAppointments() throws Exception {
        book(1, "E1", "Kim Stone");
        book(1, "E2", "Lou Adams");
        MainActivity activity = Start.open();
        assertTrue(week(activity), week(activity).contains("Kim Stone") && week(activity).contains("Lou Adams"));
        shadowOf(activity).clickMenuItem(R.id.employee);
        // Employee-menu item 2 picks E2, so only E2's booking stays drawn; item 0 brings all back.
        pick(2);
        assertTrue(week(activity), !week(activity).contains("Kim Stone") && week(activity).contains("Lou Adams"));
        shadowOf(activity).clickMenuItem(R.id.employee);
        pick(0);
        assertTrue(week(activity), week(activity).contains("Kim Stone") && week(activity).contains("Lou Adams"));
    }

    @Test
    public void employeesAreShownColouredGivenHoursAndTimeOff() throws Exception {
        MainActivity activity = Start.open();
        SharedPreferences preferences = activity.getSharedPreferences("Employees", 0);
        // The employee label lives in the custom action-bar view held by the static AppState.
        TextView shown = (TextView) agenda.util.AppState.actionBar.getCustomView().findViewById(R.id.myemployee);
        shadowOf(activity).clickMenuItem(R.id.employee);
        pick(2);
        assertEquals("Bo Park", Start.shown(shown).getText().toString().trim());

        shadowOf(activity).clickMenuItem(R.id.newsettings);
        // Settings item 1 opens the colour dialog; its choose button then offers employees, where
        // item 3 is E3, whose colour is stored under the key "E3".
        pick(1);
        Dialog colours = ShadowDialog.getLatestDialog();
        Start.shown(colours.findViewById(R.id.choose)).performClick();
        pick(3);
        ColorPicker picker = (ColorPicker) colours.findViewById(R.id.picker);
        picker.setColor(0xFF00AA00);
        Start.shown(colours.findViewById(R.id.setcolor)).performClick();
        assertEquals(picker.getColor(), preferences.getInt("E3", 0));
        assertEquals("Cy Diaz", shown.getText().toString().trim());
        // After setcolor the label shows E3 in the picked colour.
        assertEquals(picker.getColor(), shown.getCurrentTextColor());

        shadowOf(activity).clickMenuItem(R.id.newsettings);
        // The second pick acts on the popup the first opens and selects E2, whose hours go under
        // "hE2".
        pick(4);
        pick(2);
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 3);
        // Clicking Sunday 3:00 in this mode marks that hour; the hours string is read only after
        // the settings menu is opened again.
        activity.onWeekCellClicked(sunday, 100, 100);
        shadowOf(activity).clickMenuItem(R.id.newsettings);
        // hE2 holds one character per hour, 24 per day from Sunday: index 3 is Sunday 3:00, just
        // set, and 32 and 44 are Monday 8:00 and 20:00, expected '1' and '0'.
        String hours = preferences.getString("hE2", "");
        assertEquals('1', hours.charAt(3));
        assertEquals('1', hours.charAt(24 + 8));
        assertEquals('0', hours.charAt(24 + 20));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Picking item 1 on tomorrow's slot opens the time-off dialog; item 1 of its employee
        // spinner is E1, and addtimeoff should store one row in E1's next-month appointments.
        activity.onCalendarSlotSelected(tomorrow, 100, 100);
        pick(1);
        Dialog timeOff = ShadowDialog.getLatestDialog();
        Start.shown(timeOff.findViewById(R.id.spinneremployee)).performClick();
        pick(1);
        Start.shown(timeOff.findViewById(R.id.addtimeoff)).performClick();
        Cursor rows = new ScheduleDatabase(activity).open().getAppointmentsForNextMonth("E1");
        assertEquals(1, rows.getCount());
        assertTrue(rows.getString(rows.getColumnIndexOrThrow("customer")).endsWith("99999"));
        assertEquals(1020, rows.getInt(rows.getColumnIndexOrThrow("dur")));
    }
}
