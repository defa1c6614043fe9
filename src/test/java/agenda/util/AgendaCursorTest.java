/*
 * Runs AgendaCursor against a real ScheduleDatabase under Robolectric. Appointments are booked at
 * set day offsets, loaded with AsyncTask work run inline, and read back from the result cursor as
 * one string per row. The test covers four cases: the 30-day list with its header row, a name
 * filter that takes effect only from three letters, the refresh broadcast, and the single row
 * shown when nothing matches.
 */
package agenda.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.schedule.store.ScheduleDatabase;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaCursorTest {

    /**
     * Saves a booked 30-minute appointment for E1 at 11:00 on the day that is days from today,
     * with data given as name:~:service.
     */
    private void book(ScheduleDatabase db, String customer, int days, String data) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, 11);
        long stime = cal.getTimeInMillis();
        db.saveAppointment(new JSONObject().put("employee", "E1").put("customer", customer).put("stime", stime)
                .put("etime", stime + 1800000).put("dur", 30).put("textc", "0").put("textcb", "0").put("texte", "0")
                .put("texteb", "0").put("status", "booked").put("zone", "UTC").put("data", data));
    }

    private List<String> load(AgendaCursor agenda) {
        agenda.loadEvents();
        // With the executor overridden to run inline, idling the main looper delivers the load's
        // result before the cursor is built.
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        Cursor c = agenda.buildResultCursor();
        while (!c.isAfterLast()) {
            // Uses column 2, or column 1 when column 2 is null, so every row gives exactly one
            // string.
            names.add(c.getString(2) == null ? c.getString(1) : c.getString(2));
            c.moveToNext();
        }
        return names;
    }

    @Test
    public void listsThirtyDaysAndSearchesByNameFromThreeLetters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScheduleDatabase db = new ScheduleDatabase(app).open();
        book(db, "C1", 3, "Ann Lee:~:Cut");
        book(db, "C2", 1, "Bob Stone:~:Shave");
        // Customer 99999 is in range yet absent from every expected list below.
        book(db, "99999", 2, "Walk-in:~:Cut");
        // 45 days out, past the 30-day list; only the three-letter search below finds it.
        book(db, "C3", 45, "Ann Smith:~:Color");

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AgendaCursor agenda = new AgendaCursor(app, 42, db);
        // Two letters do not filter, so the result is the 30-day list with its header, in date
        // order: Bob on day 1 before Ann on day 3.
        agenda.setNameFilter("An");
        assertEquals(List.of("30 DAY AGENDA", "Bob Stone", "Ann Lee"), load(agenda));
        // Loading also broadcasts a refresh whose int extra "data" is the id given to the
        // constructor, 42.
        Intent refresh = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("us.velrodor.refresh", refresh.getAction());
        assertEquals(42, refresh.getIntExtra("data", 0));

        agenda.setNameFilter("Ann");
        // With three letters the result holds only matching names, has no header, and reaches the
        // day-45 booking.
        assertEquals(List.of("Ann Lee", "Ann Smith"), load(agenda));
        agenda.setNameFilter("Zed");
        assertEquals(List.of("NO APPOINTMENTS"), load(agenda));
    }
}
