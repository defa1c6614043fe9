/*
 * Robolectric tests of the main screen in a landscape, large-screen configuration. One test saves
 * an appointment straight into ScheduleDatabase and reads the rendered screen back through
 * Start.screen. The other checks that opening the app copies the merchant details from the stubbed
 * data into the "Employees" preferences and AppState.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityTest {
    @Test
    public void mainScreenShowsSavedAppointment() throws Exception {
        Calendar start = Calendar.getInstance();
        // Only the hour is set, so the appointment falls today at 11 with the current minutes. The
        // end time adds 1800000 ms, which is the 30 minutes given as dur.
        start.set(Calendar.HOUR_OF_DAY, 11);
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", "E1")
                .put("customer", "C1").put("stime", start.getTimeInMillis()).put("etime", start.getTimeInMillis() + 1800000)
                .put("dur", 30).put("textc", "none").put("textcb", "48").put("texte", "0").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", "Ann Lee:~:Cut"));
        List<String> screen = Start.screen(Start.open());
        assertEquals(screen.toString(), "Action bar: Scheduler |  | All Employees", screen.get(0));
        // The data value "name:~:service" shows as "name (service)", followed by the status in
        // upper case inside brackets.
        assertTrue(screen.get(2), screen.get(2).contains("Ann Lee (Cut)[BOOKED]"));
        assertTrue(screen.get(screen.size() - 1), screen.get(screen.size() - 1).contains(" | Ann Lee | "));
    }

    @Test
    public void startFetchesTheMerchantInfo() throws Exception {
        Start.open();
        // clover.json's merchant
        assertEquals("Rosewood Hair Studio", RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0)
                .getString("merchantName", ""));
        assertEquals("Rosewood Hair Studio", AppState.merchantName);
        assertEquals("2175550100", AppState.merchantPhone);
    }
}
