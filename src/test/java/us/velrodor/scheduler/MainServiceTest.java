/*
 * Robolectric tests of MainService, driven by JSON commands in the "json" extra or by push extras.
 * setUp replaces the Clover calls and the sync server with stubs. Commands are handled on a
 * worker, so each test starts one and then polls with await, idling the main looper, until a
 * visible outcome appears. That outcome is a row leaving the synch queue, a stored preference, a
 * started activity, or a refresh code broadcast on "us.velrodor.refresh" and collected in codes.
 * Commands sent through one ServiceController are taken in turn, and some tests rely on that to
 * know an earlier one finished.
 */
package us.velrodor.scheduler;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import stubs.CloverStubs;
import stubs.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    // An appointment of another machine, as the server hands it on: stamp|machineId|Synch row.
    private static final String REMOTE = "5|OTHER|1|1|~|E1|C1|1800000000000|1800003540000|60|none|48|none|1|88|~|~|Stone, Kim:~:I1::Haircut::|fixed|9";
    /**
     * Holds the data extra of every refresh broadcast since setUp, in order of arrival; -1 stands
     * for a broadcast without that extra.
     */
    private final List<Integer> codes = new ArrayList<>();
    private Application app;
    private SharedPreferences preferences;
    private ScheduleDatabase database;
    private SyncServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CloverStubs.install(app);
        server = SyncServer.install(app);
        preferences = app.getSharedPreferences("Employees", 0);
        // AppState fields are static and outlive a single test. The merchant id is set to the one
        // the stubs know, and both sync stamps are zeroed so the stamp assertions start from 0.
        AppState.merchantId = "MSALON1000001";
        AppState.lastAppointmentStamp = AppState.lastNoteStamp = 0;
        database = new ScheduleDatabase(app).open();
        // Registered as not exported, so only broadcasts sent from within the app reach the
        // collector.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("data", -1));
            }
        }, new IntentFilter("us.velrodor.refresh"), Context.RECEIVER_NOT_EXPORTED);
    }

    private static Intent command(String json) {
        return new Intent().putExtra("json", json);
    }

    private ServiceController<MainService> start(Intent intent) {
        // Runs create, then one startCommand with flags 0 and start id 1. Later commands reuse the
        // returned controller with start ids 2 and 3.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper (bindings, broadcasts) until the worker's outcome shows. */
    private static void await(BooleanSupplier done) throws Exception {
        // Gives up after 300 rounds of 50 ms, about 15 seconds; the final assertTrue then fails
        // the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private int queued() {
        // Counts every row still waiting in the synch queue. The cursor is closed on each poll
        // because await may call this hundreds of times.
        Cursor rows = database.getAllSynchEntries();
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void savedAppointmentReachesServerAndLeavesQueue() throws Exception {
        // Saving the appointment also puts one synch row in the queue, as the count of 1 on the
        // next line shows.
        database.saveAppointment(new JSONObject("{\"employee\":\"E2\",\"customer\":\"C2\",\"stime\":1800000000000,"
                + "\"etime\":1800003540000,\"dur\":60,\"textc\":\"none\",\"textcb\":\"48\",\"texte\":\"none\",\"texteb\":1,"
                + "\"status\":\"fixed\",\"zone\":9,\"uuid\":77,\"data\":\"Adams, Lou:~:I2::Blow Dry::\"}"));
        assertEquals(1, queued());
        // Type 5 uploads the queue. The row leaves the queue only after the stub server has taken
        // it, so waiting for an empty queue also waits for the upload.
        start(command("{\"type\":5}"));
        await(() -> queued() == 0);
        assertEquals(1, server.entries.size());
        // The server puts its own stamp and machine id in front, so only the tail is compared. In
        // it the uuid 77 follows texteb, the data string follows two empty fields, and the status
        // and then the zone come last.
        assertTrue(server.entries.get(0).endsWith("|1|1|~|E2|C2|1800000000000|1800003540000|60|none|48|none|1|77|~|~|Adams, Lou:~:I2::Blow Dry::|fixed|9"));
    }

    @Test
    public void pushedEntriesLandUnqueuedAndRefresh() throws Exception {
        // The payload has two lines: the appointment with stamp 5, and a row with stamp 6 whose
        // key hE3 and value 0110 end up in preferences. The "pushy" extra marks the start as a
        // push.
        start(new Intent().putExtra("data", REMOTE + "\n6|OTHER|2|1|~|~|hE3|~|~|~|~|~|~|~|55|1800000000000|~|0110|~|~")
                .putExtra("event", "sync").putExtra("pushy", "yes"));
        // Refresh code 0 follows the pushed entries. They are stored without being queued, and
        // their stamps 5 and 6 become lastAppt and lastNote.
        await(() -> codes.contains(0));
        assertTrue(database.hasAppointment(88));
        assertEquals("0110", preferences.getString("hE3", ""));
        assertEquals(0, queued());
        assertEquals(5, preferences.getLong("lastAppt", 0));
        assertEquals(6, preferences.getLong("lastNote", 0));
    }

    @Test
    public void refreshFetchesOtherMachinesEntries() throws Exception {
        server.entries.add(REMOTE);
        // Type 3 fetches the entries the server holds from other machines. The test waits for
        // refresh code 55, and the appointment's stamp 5 becomes AppState.lastAppointmentStamp.
        start(command("{\"type\":3}"));
        await(() -> codes.contains(55));
        assertTrue(database.hasAppointment(88));
        assertEquals(5, AppState.lastAppointmentStamp);
    }

    @Test
    public void merchantAuthorizationStoresTokenOnlyForKnownMerchant() throws Exception {
        AppState.merchantId = "UNKNOWN1";
        // Type 105 runs the merchant authorization. With a merchant id the stubs do not know, no
        // authToken may be stored.
        ServiceController<MainService> service = start(command("{\"type\":105}"));
        // The worker takes starts in turn, so the 29 of a missing report marks the 105 as done.
        service.withIntent(command("{\"type\":110,\"filename\":\"/none\"}")).startCommand(0, 2);
        await(() -> codes.contains(29));
        assertFalse(preferences.contains("authToken"));
        AppState.merchantId = "MSALON1000001";
        // With the stubs' merchant id, the same command stores the token, the base URL as
        // authData, and the merchant id.
        service.withIntent(command("{\"type\":105}")).startCommand(0, 3);
        await(() -> preferences.contains("authToken"));
        assertEquals(CloverStubs.token, preferences.getString("authToken", ""));
        assertEquals(CloverStubs.baseUrl, preferences.getString("authData", ""));
        assertEquals("MSALON1000001", preferences.getString("merchantId", ""));
    }

    @Test
    public void reportEmailStartsMailWithAttachmentOr29() throws Exception {
        // An empty file is enough here; the second half of the test deletes it to show that the
        // outcome turns on whether the file exists.
        File report = new File(app.getCacheDir(), "servicexl.xls");
        report.createNewFile();
        // a device's policy for the app's target: from target 24 a file:// attachment throws as the intent leaves
        StrictMode.initVmDefaults(app.getApplicationInfo());
        start(command("{\"type\":110,\"to\":\"ann@rosewood.test\",\"subject\":\"Service Report\",\"text\":\"Here\",\"filename\":\"" + report + "\"}"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent mail = shadowOf(app).getNextStartedActivity();
        // These two calls replay the steps the platform runs on an intent as it is sent, so the
        // StrictMode policy set above is checked in the test.
        mail.migrateExtraStreamToClipData(app);
        mail.prepareToLeaveProcess(app);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(report), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("ann@rosewood.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // A mail that was started must not also broadcast 29.
        assertFalse(codes.contains(29));
        report.delete();
        // The report file is gone now, so the same command broadcasts 29 instead of starting a
        // mail.
        start(command("{\"type\":110,\"to\":\"ann@rosewood.test\",\"subject\":\"s\",\"text\":\"t\",\"filename\":\"" + report + "\"}"));
        await(() -> codes.contains(29));
    }

    @Test
    public void pinLoginSetsTheEmployeeOrNone() throws Exception {
        // Type 108 looks up the employee for AppState.pinCode through the stubbed API and ends
        // with refresh code 220. Pin 3333 matches E3, and an unmatched pin sets the id to the
        // literal "NONE".
        AppState.apiBaseUrl = CloverStubs.baseUrl;
        AppState.accessToken = CloverStubs.token;
        AppState.pinCode = "3333";
        ServiceController<MainService> service = start(command("{\"type\":108}"));
        await(() -> codes.contains(220));
        assertEquals("E3", AppState.currentEmployeeId);
        // Clearing the codes makes the second await wait for a new 220 rather than the first one.
        codes.clear();
        AppState.pinCode = "9999";
        service.withIntent(command("{\"type\":108}")).startCommand(0, 2);
        await(() -> codes.contains(220));
        assertEquals("NONE", AppState.currentEmployeeId);
    }

    /** The order stand-in's record of line L4 of order O3. */
    private static JSONObject lineL4() {
        // Reads the stub's live data, so the result shows whatever the service has written to line
        // L4 so far.
        return CloverStubs.data.optJSONArray("orders").optJSONObject(2).optJSONObject("lineItems").optJSONArray("elements").optJSONObject(0);
    }

    @Test
    public void orderLineEntrySetsNoteOrAmount() throws Exception {
        // Mytype 2 writes the note "by " followed by the employee. The second command, mytype 1,
        // sets the line's price to the amount in cents, 2450.
        ServiceController<MainService> service = start(command("{\"type\":100,\"mytype\":2,\"orderId\":\"O3\",\"lineId\":\"L4\",\"amount\":0,\"employee\":\"Bo\"}"));
        await(() -> lineL4().optString("note").equals("by Bo"));
        service.withIntent(command("{\"type\":100,\"mytype\":1,\"orderId\":\"O3\",\"lineId\":\"L4\",\"amount\":2450,\"employee\":\"$\"}")).startCommand(0, 2);
        await(() -> lineL4().optLong("price") == 2450);
    }

    @Test
    public void trackedOrderAsksForTheMissingAmount() throws Exception {
        // Adds a line priced 0 to order O3. Type 117 then opens the entry screen in amount mode
        // (type 1) for that line only, as the empty second getNextStartedActivity shows.
        CloverStubs.data.getJSONArray("orders").getJSONObject(2).getJSONObject("lineItems").getJSONArray("elements")
                .put(new JSONObject("{\"id\":\"L9\",\"item\":{\"id\":\"I4\"},\"name\":\"Consultation\",\"price\":0,\"note\":\"by Cy\"}"));
        start(command("{\"type\":117,\"orderId\":\"O3\"}"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent entry = shadowOf(app).getNextStartedActivity();
        assertEquals("L9", entry.getStringExtra("us.velrodor.scheduler.lineid"));
        assertEquals(1, entry.getIntExtra("us.velrodor.scheduler.type", 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
