/*
 * Checks the history that AppointmentCursorLoader builds for customer C1 from notes, future
 * appointments and orders fetched from the Clover API. In the first test the API address has
 * nothing listening, so only local rows appear: notes newest first, then the appointment. The
 * second test uses the orders served by CloverStubs and expects everything interleaved newest
 * first, with the future appointment on top. historyOfC1 runs the load with AsyncTask work inline
 * and returns each row as text|id.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;

import com.clover.sdk.util.CloverAuth;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
public class AppointmentCursorLoaderTest {

    @Test
    public void mergesNotesAndFutureAppointmentsWhenNoOrdersArrive() throws Exception {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
        long now = System.currentTimeMillis();
        db.saveNote(new JSONObject().put("uuid", 11).put("data", "older").put("millis", now - 7200000).put("customer", "C1"));
        db.saveNote(new JSONObject().put("uuid", 12).put("data", "newer").put("millis", now - 3600000).put("customer", "C1"));
        // The C2 note must not appear in C1's history.
        db.saveNote(new JSONObject().put("uuid", 13).put("data", "other customer").put("millis", now).put("customer", "C2"));
        JSONObject appt = new JSONObject().put("uuid", 21).put("data", "").put("employee", "E1").put("customer", "C1")
                .put("stime", now + 86400000).put("etime", now + 90000000).put("dur", "60").put("textc", "").put("textcb", "")
                .put("texte", "").put("texteb", "").put("status", "").put("zone", "");
        db.saveAppointment(appt);
        // Nothing answers at port 1 on localhost, so no orders are loaded.
        AppState.apiBaseUrl = "https://localhost:1";
        // Without orders the notes come newest first and the appointment follows them.
        assertEquals(List.of("NOTE: newer|12", "NOTE: older|11", "APPOINTMENT|21"), historyOfC1(db));
    }

    @Test
    public void mergesNotesFutureAppointmentsAndOrdersNewestFirst() throws Exception {
        CloverStubs.install(RuntimeEnvironment.getApplication());
        CloverAuth.AuthResult auth = CloverAuth.authenticate(RuntimeEnvironment.getApplication());
        // Fills the AppState globals from the stubbed authentication so the order lookup reaches
        // the stubbed server.
        AppState.apiBaseUrl = auth.authData.getString("base_url");
        AppState.accessToken = auth.authToken;
        AppState.merchantId = auth.merchantId;
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
        // clover.json orders of C1: O3 modified 1796727600000, total 2000; O1 modified 1796121600000,
        // total 3500 + 500 + 2000 - 500 = 5500
        db.saveNote(new JSONObject().put("uuid", 11).put("data", "before O1").put("millis", 1796000000000L).put("customer", "C1"));
        db.saveNote(new JSONObject().put("uuid", 12).put("data", "between").put("millis", 1796400000000L).put("customer", "C1"));
        // One day after both now and the newest order, so the appointment sorts above O3 whatever
        // today's date is.
        long stime = Math.max(System.currentTimeMillis(), 1796727600000L) + 86400000;
        db.saveAppointment(new JSONObject().put("uuid", 21).put("data", "").put("employee", "E1").put("customer", "C1")
                .put("stime", stime).put("etime", stime + 3600000).put("dur", "60").put("textc", "").put("textcb", "")
                .put("texte", "").put("texteb", "").put("status", "").put("zone", ""));
        // Newest first: the appointment, O3 at 1796727600000 (2000 shown as $20.00), the note at
        // 1796400000000, O1 at 1796121600000 (5500 shown as $55.00), and the note at
        // 1796000000000.
        assertEquals(List.of("APPOINTMENT|21", "ORDER AMOUNT: $20.00|O3", "NOTE: between|12",
                "ORDER AMOUNT: $55.00|O1", "NOTE: before O1|11"), historyOfC1(db));
    }

    /** The loader's rows for customer C1, as "text|id". */
    private static List<String> historyOfC1(ScheduleDatabase db) {
        AppointmentCursorLoader loader = new AppointmentCursorLoader(RuntimeEnvironment.getApplication(), 91, db);
        loader.setCustomerId("C1");
        // AsyncTask background work runs on the calling thread, and idling the main looper then
        // delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loader.refresh();
        shadowOf(Looper.getMainLooper()).idle();
        MatrixCursor rows = loader.getCustomerRows();
        List<String> texts = new ArrayList<>();
        // The cursor is read from where getCustomerRows leaves it, with no moveToFirst. Column 3
        // is the text and column 4 the id.
        for (; !rows.isAfterLast(); rows.moveToNext()) {
            texts.add(rows.getString(3) + "|" + rows.getString(4));
        }
        return texts;
    }
}
