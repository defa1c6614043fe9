/*
 * Checks how MainActivity reaches the Clover side: merchant login, employee PIN, refresh and help
 * without a Clover account, and turning an appointment's services into an order that the register
 * or order screen opens. Requests to MainService are read from started-service intents whose
 * "json" extra carries an integer type, which requests() drains. Orders and customers are read
 * back from CloverStubs.data. The tests change static flags in AppState and AccountProvider, and
 * tearDown resets AccountProvider.none after each test.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.clover.sdk.v1.Intents;

import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import app.schedule.store.ScheduleDatabase;
import stubs.AccountProvider;
import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityCloverTest {

    /**
     * Clicks every item whose title matches exactly, not only the first; when none matches nothing
     * is clicked and the caller's assertions fail.
     */
    private static void click(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The "type" of each request started on MainService since the last call. */
    private static List<Integer> requests() throws Exception {
        List<Integer> types = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so each call sees only requests
        // since the previous call; intents to other services or without json are dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (MainService.class.getName().equals(i.getComponent().getClassName()) && i.hasExtra("json")) {
                types.add(new JSONObject(i.getStringExtra("json")).getInt("type"));
            }
        }
        return types;
    }

    /**
     * One dialog layout serves both the merchant id and the PIN prompt: fill merchantid, press go,
     * then idle.
     */
    private static void enter(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) Start.shown(dialog.findViewById(R.id.merchantid))).setText(text);
        Start.shown(dialog.findViewById(R.id.go)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Set to today when the test instance is made; openWithAppointment fixes its hour, and
     * longPressAppointment reads its year and month.
     */
    private final Calendar start = Calendar.getInstance();

    /** Today at 11:00 Bo has Kim Stone for a haircut and a colour; the app starts with it. */
    private MainActivity openWithAppointment() throws Exception {
        // Only hour and minute are fixed; seconds and milliseconds keep the current time's values.
        start.set(Calendar.HOUR_OF_DAY, 11);
        start.set(Calendar.MINUTE, 0);
        // data holds the customer name, ":~:", then service-name and item-id pairs joined by "::";
        // etime is one hour later, matching dur 60.
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", "E2")
                .put("customer", "C1").put("stime", start.getTimeInMillis()).put("etime", start.getTimeInMillis() + 3600000)
                .put("dur", 60).put("textc", "none").put("textcb", "48").put("texte", "none").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", "Stone, Kim:~:Haircut::I1::Color::I3::"));
        return Start.open();
    }

    /** Long-presses the appointment in the week view and picks a choice of its menu. */
    private void longPressAppointment(MainActivity activity, String choice) {
        // loadMonthEvents takes a 1-based month, hence the +1 on Calendar's 0-based MONTH; get(0)
        // expects the seeded appointment to be the month's first event.
        AppointmentEvent event = activity.loadMonthEvents(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1).get(0);
        // Calls the long-press menu directly with a fixed rectangle and touch point instead of a
        // real touch.
        activity.showAppointmentMenu(event, new RectF(100, 100, 200, 200), 150, 150);
        click(ShadowPopupMenu.getLatestPopupMenu(), choice);
    }

    @After
    public void tearDown() {
        AccountProvider.none = false;
    }

    @Test
    public void withoutCloverAccountMerchantLoginPinLoginRefreshAndHelpGoToMainService() throws Exception {
        AccountProvider.none = true;
        AppState.isCloverDevice = false;
        MainActivity activity = Start.open();
        // Drains startup requests so only the login's request is counted.
        requests();
        // The id is trimmed and upper-cased, " msalon1" to "MSALON1"; the login sends type 105 and
        // the activity finishes.
        enter(" msalon1");
        assertEquals("MSALON1", AppState.merchantId);
        assertEquals(Arrays.asList(105), requests());
        assertTrue(activity.isFinishing());

        // What MainService keeps once the server has authorized the merchant.
        RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0).edit().putString("authToken", CloverStubs.token)
                .putString("authData", CloverStubs.baseUrl).putString("merchantId", "MSALON1").commit();
        // A new activity built after the token and merchant are stored should open at the PIN
        // prompt.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        requests();
        assertEquals("EMPLOYEE PIN:", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.enter)).getText().toString());
        // The PIN is trimmed too, "2222 " to "2222"; it sends type 108 and the dialog closes.
        enter("2222 ");
        assertEquals("2222", AppState.pinCode);
        assertEquals(Arrays.asList(108), requests());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Refresh shows only in this logged-in state and sends type 3; help shows a toast starting
        // with the merchant id.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(Arrays.asList(3), requests());
        shadowOf(activity).clickMenuItem(R.id.faq);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("YOUR MERCHANT ID IS MSALON1\n"));
    }

    @Test
    public void checkoutStartsOrderWithAppointmentServicesAndOpensRegister() throws Exception {
        MainActivity activity = openWithAppointment();
        // Kim's linked appointment with Cy at 11:30 adds its services, less one no longer sold
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", "E3")
                .put("customer", "C1").put("stime", start.getTimeInMillis() + 1800000).put("etime", start.getTimeInMillis() + 3600000)
                .put("dur", 30).put("textc", "none").put("textcb", "30").put("texte", "none").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", "Stone, Kim:~:Perm::I9::Blow Dry::I2::"));
        // Counts the existing orders so the one checkout creates is read at that index.
        int orders = CloverStubs.data.getJSONArray("orders").length();
        // the appointment is viewed and closed first, as the linked services are read with its length
        activity.onEventClicked(activity.loadMonthEvents(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1).get(0), new RectF(100, 100, 200, 200), start);
        click(ShadowPopupMenu.getLatestPopupMenu(), activity.getString(R.string.viewevent));
        ShadowDialog.getLatestDialog().dismiss();
        longPressAppointment(activity, "CHECKOUT");

        // Expected lines: Perm (I9) is left out, each note names the service's employee, and the
        // order belongs to E2, the long-pressed appointment's employee.
        JSONObject order = CloverStubs.data.getJSONArray("orders").getJSONObject(orders);
        List<String> lines = new ArrayList<>();
        JSONArray items = order.getJSONObject("lineItems").getJSONArray("elements");
        for (int i = 0; i < items.length(); i++) lines.add(items.getJSONObject(i).getString("name") + " " + items.getJSONObject(i).getString("note"));
        assertEquals("[Haircut by Bo Park, Color by Bo Park, Blow Dry by Cy Diaz]", lines.toString());
        assertEquals("E2", order.getJSONObject("employee").getString("id"));
        // Checkout then starts the register with the new order's id.
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.clover.intent.action.START_REGISTER", register.getAction());
        assertEquals(order.getString("id"), register.getStringExtra("clover.intent.extra.ORDER_ID"));
    }

    @Test
    public void orderAddedFromAppointmentIsKeptAndViewedInCloversOrderScreen() throws Exception {
        MainActivity activity = openWithAppointment();
        // ADD TO ORDER stores the order id under currentOrder and starts no activity.
        longPressAppointment(activity, "ADD TO ORDER");
        String orderId = RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0).getString("currentOrder", "");
        assertTrue(orderId, orderId.length() > 5);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // VIEW ORDER opens Clover's order-manage screen on the stored id.
        longPressAppointment(activity, "VIEW ORDER");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intents.ACTION_START_ORDER_MANAGE, view.getAction());
        assertEquals(orderId, view.getStringExtra(Intents.EXTRA_ORDER_ID));
    }
}
