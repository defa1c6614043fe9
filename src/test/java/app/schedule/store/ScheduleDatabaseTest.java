/*
 * Exercises ScheduleDatabase on a Robolectric application by saving, editing, querying and
 * deleting appointments and notes. After each change the test reads every queued row through
 * getAllSynchEntries. Each test opens a fresh database in @Before, with a start time two days
 * ahead at 10:00. The asserted prefixes show the layout of a queue row: pipe-separated, starting
 * with a kind (1 for an appointment, 2 for a note) and an operation (1 for a save, 2 for a delete,
 * 3 for an update).
 */
package app.schedule.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseTest {

    private ScheduleDatabase db;
    private long start;

    @Before
    public void open() {
        db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
        Calendar cal = Calendar.getInstance();
        // Two days ahead keeps the booking in the future, so the future lookup finds it and the
        // last-past lookup does not.
        cal.add(Calendar.DAY_OF_MONTH, 2);
        cal.set(Calendar.HOUR_OF_DAY, 10);
        cal.set(Calendar.MINUTE, 0);
        start = cal.getTimeInMillis();
    }

    /**
     * Builds a one-hour (3,600,000 ms) booked appointment in the JSON shape that saveAppointment
     * reads.
     */
    private JSONObject appointment(String employee, String customer, long stime, String data) throws Exception {
        JSONObject json = new JSONObject();
        json.put("employee", employee).put("customer", customer).put("stime", stime).put("etime", stime + 3600000)
                .put("dur", 60).put("textc", "0").put("textcb", "0").put("texte", "0").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", data);
        return json;
    }

    /**
     * The loop starts without moveToFirst, so it relies on getAllSynchEntries returning a cursor
     * already on its first row. It collects the data column of each row in order, then closes the
     * cursor.
     */
    private List<String> synchRows() {
        List<String> rows = new ArrayList<>();
        Cursor c = db.getAllSynchEntries();
        while (!c.isAfterLast()) {
            rows.add(c.getString(c.getColumnIndexOrThrow("data")));
            c.moveToNext();
        }
        c.close();
        return rows;
    }

    @Test
    public void savesEditsAndQueriesAppointmentsAndQueuesEachChange() throws Exception {
        int uuid = db.saveAppointment(appointment("E1", "C1", start, "Ann O'Neil:~:Cut"));
        assertTrue(uuid != 0);
        List<String> rows = synchRows();
        assertEquals(1, rows.size());
        // The first queue row is kind 1, operation 1, then '~', the employee, the customer and the
        // start time.
        assertTrue(rows.get(0).startsWith("1|1|~|E1|C1|" + start + "|"));
        // The apostrophe in O'Neil is dropped from the queued data.
        assertTrue(rows.get(0).contains("|Ann ONeil:~:Cut|booked|UTC"));

        JSONObject edit = appointment("E1", "C1", start, "Ann:~:Color").put("uuid", uuid);
        // Passing the returned uuid back makes this an edit: the same uuid is returned, and the
        // queue still holds one row.
        assertEquals(uuid, db.saveAppointment(edit));
        assertEquals(1, synchRows().size());

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        Cursor month = db.getAppointmentsForMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), "E1");
        assertEquals(1, month.getCount());
        assertEquals("Ann:~:Color", month.getString(month.getColumnIndexOrThrow("data")));
        assertEquals(0, db.getAppointmentsForMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), "E2").getCount());
        assertEquals(1, db.getAppointmentsForNextMonth("12345").getCount());
        assertEquals(1, db.findFutureAppointmentsByCustomer("C1").getCount());
        assertEquals(0, db.findLastPastAppointmentByCustomer("C1").getCount());
        // A window covering exactly the booked hour finds the appointment.
        assertEquals(1, db.findAppointmentsInWindow(start, start + 3600000, "C1").getCount());
        // The data search matches the edited text, so 'Color' is found and 'Perm' is not.
        assertEquals(1, db.findAppointmentsByEmployeeAndData("12345", "Color").getCount());
        assertEquals(0, db.findAppointmentsByEmployeeAndData("12345", "Perm").getCount());

        // These are checked against the 10:00–11:00 booking. 10:30–11:30 overlaps it. 11:00–12:00
        // only touches its end, so there is no conflict. 9:30–10:30 overlaps its start. E2 has no
        // clash in the same slot.
        assertTrue(db.hasEmployeeConflict(start + 1800000, start + 5400000, "E1"));
        assertFalse(db.hasEmployeeConflict(start + 3600000, start + 7200000, "E1"));
        assertTrue(db.hasEmployeeConflict(start - 1800000, start + 1800000, "E1"));
        assertFalse(db.hasEmployeeConflict(start + 1800000, start + 5400000, "E2"));

        // After the status is set to 'confirmed-locked', an update to 'checked' keeps the
        // '-locked' suffix and gives 'checked-locked'.
        db.setAppointmentStatus(uuid, "confirmed-locked");
        JSONObject status = new JSONObject().put("uuid2", "" + uuid).put("status", "checked")
                .put("customer", "C1").put("millis", start).put("data", "Checked in");
        db.updateAppointmentStatus(status);
        assertEquals("checked-locked", db.getAppointmentStatus(uuid));

        // Deleting by the uuid field with the flag true returns true. Afterwards the status and
        // customer lookups return empty strings.
        assertTrue(db.deleteAppointmentsByField("uuid", uuid, true));
        assertFalse(db.hasAppointment(uuid));
        assertEquals("", db.getAppointmentStatus(uuid));
        assertEquals("", db.getCustomerByAppointmentUuid(uuid));
        rows = synchRows();
        // The last queue row records the delete as kind 1, operation 2, followed by the 'uuid='
        // condition.
        assertEquals("1|2|uuid=" + uuid + "|", rows.get(rows.size() - 1).substring(0, ("1|2|uuid=" + uuid + "|").length()));
    }

    @Test
    public void notesAreSavedUpdatedAndDeletedWithTheirSynchRows() throws Exception {
        JSONObject note = new JSONObject().put("customer", "C1").put("millis", 1000L).put("data", "likes tea");
        // saveNote returns 1 and writes the new uuid back into the JSON object it was given.
        assertEquals(1, db.saveNote(note));
        long uuid = note.getLong("uuid");
        db.saveNote(new JSONObject().put("customer", "C1").put("millis", 2000L).put("data", "allergic"));

        Cursor notes = db.getNotesByCustomer("C1");
        assertEquals(2, notes.getCount());
        // Notes come newest first, so the note at 2000 ms is on the first row.
        assertEquals("allergic", notes.getString(notes.getColumnIndexOrThrow("data")));

        // The update takes id and millis as strings and returns the note's customer.
        JSONObject edit = new JSONObject().put("id", "" + uuid).put("customer", "C1").put("millis", "3000").put("data", "likes coffee");
        assertEquals("C1", db.updateNote(edit));
        notes = db.getNotesByCustomer("C1");
        assertEquals("likes coffee", notes.getString(notes.getColumnIndexOrThrow("data")));

        assertEquals("C1", db.deleteNoteByField("uuid", "" + uuid, true));
        // The delete also returns the customer and leaves one note.
        assertEquals(1, db.getNotesByCustomer("C1").getCount());

        List<String> rows = synchRows();
        // There are four queue rows: two saves, then the update (operation 3) and the delete
        // (operation 2), each keyed by 'uuid='.
        assertEquals(4, rows.size());
        assertTrue(rows.get(0).startsWith("2|1|"));
        assertTrue(rows.get(2).startsWith("2|3|uuid=" + uuid + "|"));
        assertTrue(rows.get(3).startsWith("2|2|uuid=" + uuid + "|"));
    }

    @Test
    public void remoteEntriesAreNotQueuedAndSettingNotesReachThePreferences() throws Exception {
        // Entries that carry machineId 'other' add no queue rows.
        db.saveAppointment(appointment("E1", "C1", start, "Bob").put("machineId", "other"));
        db.saveNote(new JSONObject().put("customer", "h12").put("millis", 1L).put("data", "9-17").put("machineId", "other"));
        assertEquals(0, synchRows().size());
        // A note for customer 'h12' also ends up in the 'Employees' preferences under that key.
        assertEquals("9-17", RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0).getString("h12", null));

        // With false the appointment wipe adds no queue row; with true the note wipe adds one.
        assertTrue(db.deleteAllAppointments(false));
        assertTrue(db.deleteAllNotes(true));
        assertEquals(1, synchRows().size());
        // clearSynch empties the queue.
        db.clearSynch();
        assertEquals(0, synchRows().size());
    }
}
