/*
 * Exercises MainActivity's settings entries and appointment dialog: customer search, creation and
 * update through the Clover stub, the Defaults dialog's stored fields, numeric codes typed into a
 * settings field that start service requests, per-employee service times and commission splits,
 * and the rules that refuse bad values. Helpers open a settings entry by popup position, choose
 * popup items by id or title, tap list rows by text, type and click by view id, and read list rows
 * as their TextViews' texts joined by "|". Each helper idles the main looper after acting, so
 * posted work finishes before the next step. Results are checked in the "Employees" preferences,
 * in CloverStubs.data, in toasts and in the request types sent() collects.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import stubs.CloverStubs;

/** Customers (job 4), service settings (job 8) and the settings dialog (job 9), through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivitySettingsTest {
    /**
     * The same preferences file the activity writes; tests read it after each action to see what
     * was stored.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0);

    /**
     * Repeats the idle so tasks posted while earlier tasks run are also processed.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper();
    }

    private static void choose(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        idle();
    }

    /** Chooses the popup entry with the given title. */
    private static void choose(String title) {
        // Titles are collected while scanning, so a miss reports every title in the menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            titles.add(menu.getMenu().getItem(i).getTitle().toString());
            if (titles.get(i).equals(title)) {
                choose(menu.getMenu().getItem(i).getItemId());
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles);
    }

    /** The rows a list shows, each as its texts joined by "|". */
    private static List<String> rows(Dialog dialog, int listId) {
        ListView list = dialog.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // No adapter gives no rows; each row is built fresh with getView and no convertView, so
        // rows not laid out are read too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only direct TextView children count, and empty texts still add a "|", e.g.
                // "HAIR||CAT1|".
                if (row.getChildAt(j) instanceof TextView) text.append(((TextView) row.getChildAt(j)).getText()).append("|");
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** Taps the first row of a list that shows the text, as a touch does (the adapter moves its cursor there). */
    private static void tap(Dialog dialog, int listId, String text) {
        // Substring match over rows(): the first row containing the text is clicked, with the
        // adapter's id for that position.
        ListView list = Start.shown(dialog.findViewById(listId));
        List<String> rows = rows(dialog, listId);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) Start.shown(dialog.findViewById(id))).setText(text);
        idle();
    }

    private static void click(Dialog dialog, int id) {
        Start.shown(dialog.findViewById(id)).performClick();
        idle();
    }

    /**
     * entry is the popup item id in the settings menu; here 0 opens Defaults, 2 service times and
     * 3 commissions.
     */
    private static Dialog settings(MainActivity activity, int entry) {
        shadowOf(activity).clickMenuItem(R.id.newsettings);
        idle();
        choose(entry);
        return ShadowDialog.getLatestDialog();
    }

    /** The service types MainActivity sent since the last call. */
    private static List<Integer> sent() throws Exception {
        // Drains every started-service intent and keeps the type of those with a json extra, so
        // each call returns only what came since the last one.
        List<Integer> types = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.hasExtra("json")) types.add(new JSONObject(i.getStringExtra("json")).getInt("type"));
        }
        return types;
    }

    /** Saves the settings dialog with the text typed into one field; gives the service types sent. */
    private List<Integer> save(MainActivity activity, int field, String text) throws Exception {
        // Drains earlier requests first, types the value along with font size 3, saves, and
        // returns only what the save sent.
        Dialog dialog = settings(activity, 0);
        sent();
        type(dialog, field, text);
        type(dialog, R.id.dfontsize, "3");
        click(dialog, R.id.save);
        return sent();
    }

    /** Opens the appointment dialog on tomorrow's 10:00 slot. */
    private static Dialog newAppointment(MainActivity activity) {
        // Only the hour is set; clicking that cell and choosing item 1 opens the appointment
        // dialog.
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DATE, 1);
        slot.set(Calendar.HOUR_OF_DAY, 10);
        activity.onWeekCellClicked(slot, 200, 200);
        idle();
        choose(1);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void customersAreSearchedAddedAndShownWithHistoryAndAddress() throws Exception {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
        db.saveNote(new JSONObject().put("uuid", 11).put("data", "likes tea").put("millis", 1796400000000L).put("customer", "C1"));
        // stime is 172,800,000 ms, two days, past the later of now and a fixed instant, so the
        // booking is always in the future.
        long stime = Math.max(System.currentTimeMillis(), 1796727600000L) + 172800000;
        db.saveAppointment(new JSONObject().put("uuid", 21).put("data", "").put("employee", "E1").put("customer", "C1")
                .put("stime", stime).put("etime", stime + 3600000).put("dur", "60").put("textc", "").put("textcb", "")
                .put("texte", "").put("texteb", "").put("status", "").put("zone", ""));
        MainActivity activity = Start.open();
        Dialog dialog = newAppointment(activity);
        type(dialog, R.id.firstname, "Zoe");
        type(dialog, R.id.lastname, "Quinn");
        type(dialog, R.id.phone, "2175550199");
        // Two presses make one save; the update test below expects the label to read CONFIRM after
        // two presses that fail.
        click(dialog, R.id.addcustomer);
        click(dialog, R.id.addcustomer);
        // The stub starts with three customers, so the new one is at index 3.
        JSONObject posted = CloverStubs.data.getJSONArray("customers").getJSONObject(3);
        assertEquals("Quinn", posted.getString("lastName"));
        // A row reads name, "phone - email", email and customer id; the new customer has no email.
        assertTrue(rows(dialog, R.id.listview).toString(), rows(dialog, R.id.listview).contains("Quinn, Zoe|2175550199 - ||" + posted.getString("id") + "|"));
        click(dialog, R.id.viewaddress);
        // The new customer has no address, so the toast reports none.
        assertEquals("NO ADDRESS LISTED", ShadowToast.getTextOfLatestToast());

        dialog = newAppointment(activity);
        type(dialog, R.id.firstname, "kim");
        // A lower-case first-name search matches the stored customer.
        assertEquals(List.of("Stone, Kim|2175550111 - kim@mail.test|kim@mail.test|C1|"), rows(dialog, R.id.listview));
        tap(dialog, R.id.listview, "Stone, Kim");
        assertEquals("Stone", ((EditText) dialog.findViewById(R.id.lastname)).getText().toString());
        // clover.json orders of C1: O3 (Dec 8 2026, $20) and O1 (Dec 1 2026, $55); the note lies between them
        List<String> history = new ArrayList<>();
        // Keeps each history row's second text, its description.
        for (String row : rows(dialog, R.id.noteview)) history.add(row.split("\\|")[1]);
        assertEquals(List.of("APPOINTMENT", "ORDER AMOUNT: $20.00", "NOTE: likes tea", "ORDER AMOUNT: $55.00"), history);
        click(dialog, R.id.viewaddress);
        // The address toast joins the stored fields with ", ", empty ones included.
        assertEquals("5 Oak Ave, , , Springfield, IL, 62704", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsDialogSavesTemplatePhoneAndEventTime() throws Exception {
        MainActivity activity = Start.open();
        Dialog dialog = settings(activity, 0);
        sent();
        type(dialog, R.id.dappointmenttime, "45");
        // The phone is stored as digits only, "217,555'0100" becoming "2175550100"; the template
        // keeps its bracketed placeholders as typed.
        type(dialog, R.id.dphone, "217,555'0100");
        type(dialog, R.id.dmesg, "See you [time], call [phone]");
        click(dialog, R.id.save);
        assertEquals("45", prefs.getString("defaultEventTime", ""));
        assertEquals("2175550100", prefs.getString("merchantPhone", ""));
        assertEquals("See you [time], call [phone]", prefs.getString("SMSMessage", ""));
        // The save sends type 208 among its requests.
        assertTrue(sent().contains(208));
        dialog = settings(activity, 0);
        assertEquals("45", ((EditText) dialog.findViewById(R.id.dappointmenttime)).getText().toString());
        assertEquals("2175550100", ((EditText) dialog.findViewById(R.id.dphone)).getText().toString());
        assertEquals("See you [time], call [phone]", ((EditText) dialog.findViewById(R.id.dmesg)).getText().toString());
        // The saved event time also fills the new appointment's endtime field.
        assertEquals("45", ((EditText) newAppointment(activity).findViewById(R.id.endtime)).getText().toString());
    }

    @Test
    public void serviceSettingsAreSavedAndReadBack() throws Exception {
        MainActivity activity = Start.open();
        // categories that fail to load are asked for again on the next opening
        String server = AppState.apiBaseUrl;
        AppState.apiBaseUrl = server + "/down";
        settings(activity, 0);
        // apiBaseUrl is static in AppState, so it has to be restored before the second opening.
        AppState.apiBaseUrl = server;
        Dialog dialog = settings(activity, 0);
        // Tapping a row of an available list is expected to copy it into the chosen list below it.
        tap(dialog, R.id.defaultserviceview, "HAIR");
        tap(dialog, R.id.employees, "Bo Park");
        assertEquals(List.of("HAIR||CAT1|"), rows(dialog, R.id.showserviceview));
        assertEquals(List.of("Bo Park||E2|"), rows(dialog, R.id.chosenemployees));
        click(dialog, R.id.save);
        // Saved ids use the colon-terminated form, and itemNames should then hold both items.
        assertEquals("CAT1:", prefs.getString("defaultSelectedServiceIds", ""));
        assertEquals("E2:", prefs.getString("defaultChosenEmployeeIds", ""));
        assertEquals("Haircut:Blow Dry:", prefs.getString("itemNames", ""));
        dialog = settings(activity, 0);
        assertEquals(List.of("HAIR||CAT1|"), rows(dialog, R.id.showserviceview));
        assertEquals(List.of("Bo Park||E2|"), rows(dialog, R.id.chosenemployees));

        dialog = settings(activity, 2);
        click(dialog, R.id.myname);
        choose("Bo Park");
        tap(dialog, R.id.employeeserviceview, "Haircut");
        Dialog times = ShadowDialog.getLatestDialog();
        type(times, R.id.editvalue, "45");
        type(times, R.id.editvalue2, "5");
        type(times, R.id.editvalue3, "10");
        click(times, R.id.setvalue);
        click(dialog, R.id.save);
        // Each edited item is stored as "id:a-b-c:name::", e.g. 45, 5 and 10 for I1 giving
        // "I1:45-5-10:Haircut::".
        assertEquals("I1:45-5-10:Haircut::", prefs.getString("sE2", ""));
        dialog = settings(activity, 2);
        click(dialog, R.id.myname);
        choose("Bo Park");
        // Read back as a:b:c; the unedited item shows 60:0:0.
        assertEquals(List.of("Haircut|45:5:10|I1|", "Blow Dry|60:0:0|I2|"), rows(dialog, R.id.employeeserviceview));

        dialog = settings(activity, 3);
        click(dialog, R.id.myname);
        choose("Bo Park");
        type(dialog, R.id.emp, "60");
        type(dialog, R.id.emp2, "40");
        tap(dialog, R.id.employeecommissionview, "Haircut");
        Dialog percents = ShadowDialog.getLatestDialog();
        type(percents, R.id.editvalue, "70");
        type(percents, R.id.editvalue2, "30");
        click(percents, R.id.setvalue);
        click(dialog, R.id.save);
        assertTrue(prefs.getString("cE2", ""), prefs.getString("cE2", "").contains("I1:70-30:Haircut::"));
        // The pair typed in emp and emp2 is stored under id 7777777 with name DEFAULT, next to
        // each item's own pair.
        assertTrue(prefs.getString("cE2", ""), prefs.getString("cE2", "").contains("7777777:60-40:DEFAULT::"));
        dialog = settings(activity, 3);
        click(dialog, R.id.myname);
        choose("Bo Park");
        assertEquals("60", ((EditText) dialog.findViewById(R.id.emp)).getText().toString());
        // Items with no pair of their own show the default 60:40.
        assertEquals(List.of("Haircut|70:30|I1|", "Blow Dry|60:40|I2|"), rows(dialog, R.id.employeecommissionview));
    }

    @Test
    public void pickedCustomerIsUpdatedThroughTheRestApi() throws Exception {
        MainActivity activity = Start.open();
        Dialog dialog = newAppointment(activity);
        // The last-name prefix "sto" finds the stored customer; after it is picked and the phone
        // changed, the button reads Update.
        type(dialog, R.id.lastname, "sto");
        tap(dialog, R.id.listview, "Stone, Kim");
        type(dialog, R.id.phone, "2175550177");
        assertEquals("Update", ((TextView) dialog.findViewById(R.id.addcustomer)).getText().toString());
        click(dialog, R.id.addcustomer);
        click(dialog, R.id.addcustomer);
        // The first stub customer gets the new phone and no customer is added, so the count stays
        // 3.
        JSONObject kim = CloverStubs.data.getJSONArray("customers").getJSONObject(0);
        assertEquals("2175550177", kim.getJSONObject("phoneNumbers").getJSONArray("elements").getJSONObject(0).getString("phoneNumber"));
        assertEquals(3, CloverStubs.data.getJSONArray("customers").length());
        // a failed update reports nothing
        AppState.apiBaseUrl += "/down";
        type(dialog, R.id.phone, "2175550188");
        click(dialog, R.id.addcustomer);
        click(dialog, R.id.addcustomer);
        assertEquals("CONFIRM", ((TextView) dialog.findViewById(R.id.addcustomer)).getText().toString());
    }

    @Test
    public void hiddenCodesRunTheirCommandsInsteadOfBeingStored() throws Exception {
        MainActivity activity = Start.open();
        // Codes typed into the event-time or SMS-time field send a request on save instead: 924
        // sends type 3 from either field, 629 type 311, 312 type 312.
        assertEquals(List.of(3), save(activity, R.id.dappointmenttime, "924"));
        assertEquals(List.of(311), save(activity, R.id.dappointmenttime, "629"));
        assertEquals(List.of(312), save(activity, R.id.dappointmenttime, "312"));
        assertEquals(List.of(3), save(activity, R.id.dsmstime, "924"));
        // When the save runs a code, the font size 3 typed with it isn't stored.
        assertEquals("none", prefs.getString("defaultFontIncrease", "none"));
        prefs.edit().putString("sE2", "I1:45-5-10:Haircut::").apply();
        // 963 is expected to remove the stored service times under sE2.
        save(activity, R.id.dappointmenttime, "963");
        assertEquals("none", prefs.getString("sE2", "none"));
        // 613 sets HourHeight to 60 and VisibleDays to 7.
        save(activity, R.id.dappointmenttime, "613");
        assertEquals(60, prefs.getInt("HourHeight", 0));
        assertEquals(7, prefs.getInt("VisibleDays", 0));
        // 861 sets switchmode to 60 and this time the font size is stored; 862 sets switchmode
        // back to 0.
        save(activity, R.id.dappointmenttime, "861");
        assertEquals(60, prefs.getInt("switchmode", 0));
        assertEquals("3", prefs.getString("defaultFontIncrease", "none"));
        save(activity, R.id.dappointmenttime, "862");
        assertEquals(0, prefs.getInt("switchmode", -1));
        // 314 is a command only off Clover; here it is an event time like any other
        save(activity, R.id.dappointmenttime, "314");
        assertEquals("314", prefs.getString("defaultEventTime", ""));
    }

    @Test
    public void serviceSettingsRefuseWhatTheirRulesForbid() throws Exception {
        MainActivity activity = Start.open();
        // the role is read with the status the Defaults dialog's category load makes
        settings(activity, 0);
        settings(activity, 2);
        // With no categories saved yet, opening service times only shows this toast.
        assertTrue(ShadowToast.showedToast("SET SERVICE TIMES AFTER SETTING DEFAULT CATEGORIES USING '3 DOT MENU'->CHANGE DEFAULTS"));
        // Storing one item lets the service-times dialog open with a single row.
        prefs.edit().putString("itemIds", "I1:").putString("itemNames", "Haircut:").apply();
        Dialog dialog = settings(activity, 2);
        click(dialog, R.id.myname);
        choose("Bo Park");
        tap(dialog, R.id.employeeserviceview, "Haircut");
        Dialog times = ShadowDialog.getLatestDialog();
        type(times, R.id.editvalue, "45");
        type(times, R.id.editvalue2, "0");
        type(times, R.id.editvalue3, "10");
        click(times, R.id.setvalue);
        // 45, 0 and 10 are refused with a toast, and the row keeps 60:0:0, which save then stores.
        assertTrue(ShadowToast.showedToast("BREAK TIME MUST BE GREATER THAN ZERO IF YOU HAVE A FINISH TIME"));
        assertEquals(List.of("Haircut|60:0:0|I1|"), rows(dialog, R.id.employeeserviceview));
        click(dialog, R.id.save);
        assertEquals("I1:60-0-0:Haircut::", prefs.getString("sE2", ""));
        dialog = settings(activity, 3);
        click(dialog, R.id.myname);
        choose("Bo Park");
        type(dialog, R.id.emp, "70");
        type(dialog, R.id.emp2, "20");
        click(dialog, R.id.save);
        // 70 and 20 total 90, not 100, so save is refused and cE2 stays unset.
        assertTrue(ShadowToast.showedToast("EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)"));
        assertEquals("none", prefs.getString("cE2", "none"));
        // a refused item pair is not stored either
        tap(dialog, R.id.employeecommissionview, "Haircut");
        Dialog percents = ShadowDialog.getLatestDialog();
        type(percents, R.id.editvalue, "70");
        type(percents, R.id.editvalue2, "20");
        click(percents, R.id.setvalue);
        type(dialog, R.id.emp2, "30");
        click(dialog, R.id.save);
        // Once emp2 is 30 the pair totals 100 and saves; the item is stored as 100-0, not the
        // refused 70-20.
        assertTrue(prefs.getString("cE2", ""), prefs.getString("cE2", "").contains("I1:100-0:Haircut::"));
        // With E3 as the stub's active employee, opening commissions only shows the permissions
        // toast.
        CloverStubs.data.put("activeEmployee", "E3");
        settings(activity, 3);
        assertTrue(ShadowToast.showedToast("MUST HAVE ADMIN OR MANAGER PERMISSIONS TO SET COMMISSIONS"));
    }
}
