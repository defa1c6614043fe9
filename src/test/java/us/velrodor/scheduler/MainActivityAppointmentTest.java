/*
 * Drives MainActivity under Robolectric on a wide landscape screen to book appointments, use the
 * appointment menus and edit customer notes. Results are checked in ScheduleDatabase, the synch
 * queue, started services, toasts and the week view text. The helpers pick items from the latest
 * PopupMenu by id and click dialog buttons only after asserting they are enabled. They idle the
 * main looper after each action so posted work finishes. In the data these tests see, employee E1
 * is Ann Lee and customer C1 is Kim Stone.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import agenda.util.AppointmentEvent;
import app.schedule.store.ScheduleDatabase;

/** Jobs 2, 3 and 5 of MainActivity: book an appointment, its menus' actions, a customer's notes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityAppointmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScheduleDatabase db = new ScheduleDatabase(app).open();
    /**
     * Bounds passed with each event tap and long press.
     */
    private final RectF rect = new RectF(200, 200, 300, 260);

    /**
     * Seconds and milliseconds stay as they are now, which is why comparisons below divide by
     * 60000 and compare whole minutes.
     */
    private static Calendar day(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * Fires the click listener of the latest PopupMenu for the item with this id, then idles so
     * the action's posted work runs.
     */
    private static void pick(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts that the view returned by Start.shown is enabled, clicks it, then idles the main
     * looper.
     */
    private static void click(Dialog d, int id) {
        assertTrue(Start.shown(d.findViewById(id)).isEnabled());
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A column of Ann Lee's one future appointment, null when she has none. */
    private String appointment(String column) {
        Cursor c = db.getFutureAppointmentsByEmployee("E1");
        return c.getCount() == 1 ? c.getString(c.getColumnIndexOrThrow(column)) : null;
    }

    /** Kim Stone's newest note, null when she has none. */
    private String note() {
        Cursor c = db.getNotesByCustomer("C1");
        return c.getCount() == 0 ? null : c.getString(c.getColumnIndexOrThrow("data"));
    }

    /** The event the week view gets for the minute of start. */
    private AppointmentEvent event(MainActivity a, Calendar start) {
        // loadMonthEvents takes a 1-based month, hence MONTH + 1, and events are matched by whole
        // minutes.
        for (AppointmentEvent e : a.loadMonthEvents(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1)) {
            if (e.getStart().getTimeInMillis() / 60000 == start.getTimeInMillis() / 60000) return e;
        }
        return null;
    }

    private String week(MainActivity a) {
        // Element 2 of Start.screen is the text that the week assertions search.
        return Start.screen(a).get(2);
    }

    /**
     * Job 2: a tapped slot, a customer, a service and a length, refused without an employee; the week view warns
     * of a clash, employee columns refuse it.
     */
    @Test
    public void bookAppointment() throws Exception {
        // Stored before Start.open so the activity finds the default services when it starts; the
        // booking dialog then lists two service items.
        app.getSharedPreferences("Employees", 0).edit().putString("defaultSelectedServices", "Hair")
                .putString("defaultSelectedServiceIds", "CAT1").commit();
        MainActivity a = Start.open();
        // Tapping tomorrow's 10:00 slot opens the slot menu, and item 3 opens the booking dialog.
        a.onWeekCellClicked(day(1, 10, 0), 300, 300);
        pick(3);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(text(d, R.id.starttime), text(d, R.id.starttime).contains(" AM at "));
        // Position 1 of the customer list fills the name fields with Kim Stone.
        shadowOf((ListView) d.findViewById(R.id.listview)).performItemClick(1);
        assertEquals("Kim Stone", text(d, R.id.firstname) + " " + text(d, R.id.lastname));
        ListView services = (ListView) d.findViewById(R.id.itemview);
        assertEquals(2, services.getAdapter().getCount());
        shadowOf(services).performItemClick(0);
        ((TextView) d.findViewById(R.id.lastname)).setText("");
        // With the last name cleared, Add is disabled; the name is restored before continuing.
        assertFalse(d.findViewById(R.id.add).isEnabled());
        ((TextView) d.findViewById(R.id.lastname)).setText("Stone");
        // Add with no employee chosen shows the please-select toast and saves nothing.
        click(d, R.id.add);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.pleaseselect)));
        assertNull(appointment("uuid"));
        // Item 0 of the employee spinner's menu gives E1, as the queued row later shows.
        Start.shown(d.findViewById(R.id.spinnerEmployee)).performClick();
        pick(0);
        ((TextView) d.findViewById(R.id.endtime)).setText("45");
        // The endtime field is set to 45, and that value is saved as dur.
        click(d, R.id.add);
        assertFalse(d.isShowing());
        // The booking lands at 10:30 tomorrow, not the tapped 10:00, compared in whole minutes.
        assertEquals(day(1, 10, 30).getTimeInMillis() / 60000, Long.parseLong(appointment("stime")) / 60000);
        // textc holds Kim's phone, and data is 'Stone, Kim', ':~:', then 'Haircut::I1::'.
        assertEquals("C1 45 2175550111 Stone, Kim:~:Haircut::I1::", appointment("customer") + " " + appointment("dur")
                + " " + appointment("textc") + " " + appointment("data"));
        Cursor synch = db.getAllSynchEntries();
        // The save was queued as kind 1, operation 1 for E1 and C1.
        assertTrue(synch.getString(synch.getColumnIndexOrThrow("data")).startsWith("1|1|~|E1|C1|"));
        String sent = "";
        // Joins the 'json' extra of every started service; together they must hold this
        // appointment's uuid and type 5.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) sent += i.getStringExtra("json");
        assertTrue(sent, sent.contains("\"uuid\":\"" + appointment("uuid") + "\"") && sent.contains("\"type\":5"));
        // The week view shows the name, the service, '[SMS PENDING]' and the employee in braces.
        assertTrue(week(a), week(a).contains("Stone, Kim (Haircut)[SMS PENDING]{Ann Lee}"));
        assertTrue(Start.screen(a).toString().contains(" | Stone, Kim | "));

        // After employee-menu item 1, event items 2 then 4 give the conflict warning and a dialog,
        // which is cancelled.
        shadowOf(a).clickMenuItem(R.id.employee);
        pick(1);
        a.onEventClicked(event(a, day(1, 10, 30)), rect, day(1, 10, 30));
        pick(2);
        pick(4);
        assertTrue(ShadowToast.showedToast("WARNING. EMPLOYEE CONFLICT"));
        click(ShadowDialog.getLatestDialog(), R.id.cancel);
        // After view-menu item 0, event item 2 keeps the same popup and shows the side-by-side
        // refusal toast.
        shadowOf(a).clickMenuItem(R.id.view);
        pick(0);
        a.onEventClicked(event(a, day(1, 10, 30)), rect, day(1, 10, 30));
        PopupMenu eventMenu = ShadowPopupMenu.getLatestPopupMenu();
        pick(2);
        assertSame(eventMenu, ShadowPopupMenu.getLatestPopupMenu());
        assertEquals("SIDE BY SIDE VIEW DOES NOT ALLOW MULTIPLE APPOINTMENTS AT SAME TIME", ShadowToast.getTextOfLatestToast());
    }

    /** Job 3: the tap menu (check in, confirm, edit, move, delete) and the long-press menu (no show, lock). */
    @Test
    public void appointmentMenus() throws Exception {
        Calendar start = day(1, 10, 0);
        // A fixed 30-minute booking for E1 and C1 at 10:00 tomorrow, saved before the activity
        // opens.
        db.saveAppointment(new JSONObject().put("employee", "E1").put("customer", "C1").put("stime", start.getTimeInMillis())
                .put("etime", start.getTimeInMillis() + 1800000).put("dur", 30).put("textc", "none").put("textcb", "48")
                .put("texte", "none").put("texteb", "1").put("status", "fixed").put("zone", "10")
                .put("data", "Stone, Kim:~:Haircut::I1::"));
        MainActivity a = Start.open();
        a.onEventClicked(event(a, start), rect, start);
        // In the tap menu, item 5 checks the appointment in and item 6 confirms it.
        pick(5);
        assertEquals("checkedin", appointment("status"));
        assertTrue(week(a), week(a).contains("Stone, Kim (Haircut)[Checked In]"));
        a.onEventClicked(event(a, start), rect, start);
        pick(6);
        assertEquals("confirmed", appointment("status"));
        // showAppointmentMenu opens the long-press menu, whose item 7 sets 'noshow' and also saves
        // a 'Marked No Show' note.
        a.showAppointmentMenu(event(a, start), rect, 250, 230);
        pick(7);
        assertEquals("noshow", appointment("status"));
        assertEquals("Marked No Show", note());
        a.showAppointmentMenu(event(a, start), rect, 250, 230);
        // Item 9 locks the appointment: the week view shows [Locked], and tap item 3 is then
        // refused with a toast.
        pick(9);
        assertTrue(week(a), week(a).contains("Stone, Kim (Haircut)[Locked]"));
        a.onEventClicked(event(a, start), rect, start);
        pick(3);
        assertEquals("CANNOT CHANGE LOCKED APPOINTMENT", ShadowToast.getTextOfLatestToast());
        a.showAppointmentMenu(event(a, start), rect, 250, 230);
        pick(9);
        // Item 9 again unlocks it, and the status reads 'fixed', not the earlier 'noshow'.
        assertEquals("fixed", appointment("status"));

        a.onEventClicked(event(a, start), rect, start);
        // Item 1 opens the edit dialog with the first name filled in and the button labelled
        // update.
        pick(1);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Kim " + a.getString(R.string.update), text(d, R.id.firstname) + " " + text(d, R.id.add));
        ((TextView) d.findViewById(R.id.endtime)).setText("45");
        // Saving with length 45 updates dur.
        click(d, R.id.add);
        assertEquals("45", appointment("dur"));

        a.onEventClicked(event(a, start), rect, start);
        // Tap item 3, then slot item 3 on day 2 at 11:00, reopens the dialog; Add saves the
        // booking at 11:30 with the 45-minute length kept.
        pick(3);
        a.onWeekCellClicked(day(2, 11, 0), 300, 300);
        pick(3);
        click(ShadowDialog.getLatestDialog(), R.id.add);
        assertEquals(day(2, 11, 30).getTimeInMillis() / 60000, Long.parseLong(appointment("stime")) / 60000);
        assertEquals("45", appointment("dur"));

        a.onEventClicked(event(a, day(2, 11, 30)), rect, day(2, 11, 30));
        // Item 4, then the button in the activity's own window, removes the appointment and its
        // week entry.
        pick(4);
        a.getWindow().getDecorView().findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(appointment("uuid"));
        assertFalse(week(a), week(a).contains("Stone"));
    }

    /** Job 5: a customer's note added, tapped and edited, then deleted. */
    @Test
    public void customerNotes() throws Exception {
        MainActivity a = Start.open();
        a.onWeekCellClicked(day(1, 10, 0), 300, 300);
        // Slot-menu item 1 opens the customer dialog that has the notes history.
        pick(1);
        Dialog d = ShadowDialog.getLatestDialog();
        shadowOf((ListView) d.findViewById(R.id.listview)).performItemClick(1);
        ListView history = (ListView) d.findViewById(R.id.noteview);
        ((TextView) d.findViewById(R.id.edit)).setText("Likes short layers");
        // The note is saved for C1 and shown at history row 0, with 'NOTE: ' before the text in
        // column 3.
        click(d, R.id.addnote);
        assertEquals("Likes short layers", note());
        assertEquals("NOTE: Likes short layers", ((Cursor) history.getAdapter().getItem(0)).getString(3));
        // Tapping the row loads its text into the editor and relabels the button UPDATE.
        shadowOf(history).performItemClick(0);
        assertEquals("Likes short layers UPDATE", text(d, R.id.edit) + " " + text(d, R.id.addnote));
        ((TextView) d.findViewById(R.id.edit)).setText("Likes long layers");
        // Saving again changes the newest note's text.
        click(d, R.id.addnote);
        assertEquals("Likes long layers", note());
        shadowOf(history).performItemClick(0);
        // After two clicks on delnote the note is gone, and history row 0 is no longer a note.
        click(d, R.id.delnote);
        click(d, R.id.delnote);
        assertNull(note());
        assertFalse(((Cursor) history.getAdapter().getItem(0)).getString(3).startsWith("NOTE: "));
    }
}
