/*
 * Robolectric tests of the reports dialog opened from the main screen's report menu. It builds
 * Service, Agenda-Forecast and Customer reports from the stubbed Clover orders and from
 * appointments saved in ScheduleDatabase. Each test opens a report, sets its range with the two
 * calendar widgets, and checks the list rows, the spreadsheet written to the cache directory, and,
 * where used, the printed lines and the e-mail command. Rows are compared as eight columns joined
 * by "|", so an empty column shows as "||". One test serves the orders API over local HTTPS to
 * check that the fetch stops at an unreadable reply.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import stubs.CloverStubs;

/** The reports dialog, opened from the report menu item, on the orders of clover.json (December 2026). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class ReportControllerTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // Each test starts from a freshly opened main screen. As MainActivityTest shows,
        // Start.open also stores the merchant name used in the printed header.
        activity = Start.open();
    }

    /** Picks Service (0), Agenda-Forecast (1) or Customer (2) from the report menu; the report runs at once. */
    private Dialog report(int type) {
        shadowOf(activity).clickMenuItem(R.id.report);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu items' ids are the positions 0, 1 and 2, so findItem(type) picks the report by
        // its number.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type));
        // Idling lets the report build before the latest dialog is taken.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a day of December 2026 on the start or end calendar, paging there by its arrows; the report runs again. */
    private static void pick(Dialog dialog, int calendar, int day) throws Exception {
        View cal = dialog.findViewById(calendar);
        // Calendar months count from 0, so 11 is December. The date serves only as the month the
        // header text must match.
        Date december = new GregorianCalendar(2026, 11, 1).getTime();
        SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy");
        String shown;
        // Pages back while the shown month is after the target and forward while it is before,
        // until the header text equals the target month. For example, a header one month later
        // takes one previousMonth click.
        while (!(shown = ((TextView) cal.findViewById(R.id.monthText)).getText().toString()).equals(month.format(december))) {
            Start.shown(cal.findViewById(month.parse(shown).after(december) ? R.id.previousMonth : R.id.nextMonth)).performClick();
        }
        ViewGroup weeks = cal.findViewById(R.id.calendarDays);
        // Row 0 of calendarDays is skipped; each later row holds seven day cells. Every cell whose
        // text equals the day is clicked, not only the first.
        for (int w = 1; w < weeks.getChildCount(); w++) {
            for (int i = 0; i < 7; i++) {
                TextView cell = (TextView) ((ViewGroup) weeks.getChildAt(w)).getChildAt(i);
                if (cell.getText().toString().equals(String.valueOf(day))) Start.shown(cell).performClick();
            }
        }
        // Lets the report rerun for the new date before the caller reads rows.
        ShadowLooper.idleMainLooper();
    }

    /** The report list as shown, a row's columns joined by "|". */
    private static List<String> rows(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.reportlist);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as convertView builds a new row for each position. The eight ids are
            // read in a fixed order, so reports with fewer columns leave trailing empty fields.
            View row = adapter.getView(i, null, list);
            StringBuilder sb = new StringBuilder();
            for (int id : new int[]{R.id.name, R.id.order, R.id.date, R.id.service, R.id.amt, R.id.tip, R.id.owner, R.id.itemtotal}) {
                sb.append(((TextView) row.findViewById(id)).getText()).append("|");
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    private Sheet sheet(String name) throws Exception {
        // Only the first sheet is read. Each report writes its own file name, so the tests pass
        // servicexl, agendaxl or customerxl.
        return Workbook.getWorkbook(new File(activity.getCacheDir(), name)).getSheet(0);
    }

    private static double number(Sheet sheet, int column, int row) {
        // The cast throws if the cell is not numeric, so these assertions also check that the
        // report wrote numbers rather than text.
        return ((NumberCell) sheet.getCell(column, row)).getValue();
    }

    private static String at(long millis) {
        // The same pattern as the report's date column, in the default locale and time zone.
        return new SimpleDateFormat("MMM d, yyyy 'AT' h:mm a").format(new Date(millis));
    }

    /** The e-mail button's request to MainService. */
    private static JSONObject emailed(Dialog dialog) throws Exception {
        Start.shown(dialog.findViewById(R.id.email)).performClick();
        JSONObject last = null;
        // Walks every service start and keeps the last one that carries json, skipping bare starts
        // such as the one made when an activity opens.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.hasExtra("json")) last = new JSONObject(i.getStringExtra("json"));
        }
        return last;
    }

    private static void appointment(String employee, int day, int hour, int minutes, String data) throws Exception {
        // Appointments start on the hour; minutes sets both dur and the end time, e.g. 45 gives an
        // end of stime + 2700000 ms.
        long stime = new GregorianCalendar(2026, 11, day, hour, 0).getTimeInMillis();
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", employee)
                .put("customer", "C1").put("stime", stime).put("etime", stime + minutes * 60000L).put("dur", minutes)
                .put("textc", "2175550111").put("textcb", "48").put("texte", "0").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", data));
    }

    @Test
    public void serviceReportSplitsPaidOrdersByEmployeeAndCommission() throws Exception {
        // Ann takes 40% of Haircut; Bo 50% of Blow Dry and, by his default entry, 30% of anything else.
        activity.getSharedPreferences("Employees", 0).edit().putString("cE1", "I1:40-60:Haircut::")
                .putString("cE2", "I2:50-50:Blow Dry::7777777:30-70:DEFAULT::").commit();
        Dialog dialog = report(0);
        // The start day is picked before the end day, and the report reruns after each pick.
        pick(dialog, R.id.startDay, 1);
        pick(dialog, R.id.endDay, 3);
        // O1 (Dec 1, paid, tip 800): Ann's Haircut 3500 + Long hair 500 = 4000 at 40% is $16.00, the owner's 60% $24.00,
        // and the tip is shared by the line's part of the total before the order's -500 discount: 800 * 4000 / 6000.
        // Bo's Blow Dry 2000 at 50%: $10.00, tip 800 * 2000 / 6000. O2 (Dec 3, tip 300): Bo's Color 1500 less 10% = 1349
        // has no entry of its own, so it is a non service item at his default 30%: $4.05, owner $9.44, tip 300 * 1349 / 2700.
        // Totals add whole cents: Bo 404 + 1000 = $14.04 and tips 149 + 266; FINAL 1600 + 404 + 1000, tips 533 + 149 + 266.
        long o1 = 1796119200000L, o2 = 1796311800000L;
        // Rows shown rounded, but totals add truncated cents. The second employee's Color tip 300
        // * 1349 / 2700 is 149.9 and shows $1.50, and the Blow Dry tip 266.7 shows $2.67, yet
        // TOTALS adds 149 + 266 = 415, giving $4.15 rather than $4.17. Employees without lines get
        // "No Services" and zero TOTALS. The "Not Specified" group closes the list before FINAL.
        assertEquals(List.of("EMPLOYEE|ORDER|DATE/TIME|ITEM|EMPL AMT|TIP|OWNER AMT|AMT|",
                "Ann Lee||||||||",
                "|O1\nKim Stone|" + at(o1) + "|Haircut|$16.00 (40%)|$5.33|$24.00 (60%)|$40.00|",
                "|TOTALS|||$16.00|$5.33|$24.00|$40.00|",
                "Bo Park||||||||",
                "|O1\nKim Stone|" + at(o1) + "|Blow Dry|$10.00 (50%)|$2.67|$10.00 (50%)|$20.00|",
                "|Non Service Items|||||||",
                "|O2\nLou Adams|" + at(o2) + "|Color-DISC:-$1.50|$4.05 (30%)|$1.50|$9.44 (70%)|$13.49|",
                "|TOTALS|||$14.04|$4.15|$19.44|$33.48|",
                "Cy Diaz||||||||", "|No Services|||||||", "|TOTALS|||$0.00|$0.00|$0.00|$0.00|",
                "Not Specified||||||||", "|No Services|||||||", "|TOTALS|||$0.00|$0.00|$0.00|$0.00|",
                "FINAL||||$30.04|$9.48|$43.44|$73.48|"), rows(dialog));
        Sheet sheet = sheet("servicexl.xls");
        // Sheet row 2 is the first employee's Haircut line. Its columns are item 4, employee
        // amount 5, percent 6, unrounded tip 7 (5.333), owner amount 8 and line amount 10.
        assertEquals("Haircut", sheet.getCell(4, 2).getContents());
        assertEquals(16, number(sheet, 5, 2), 0.001);
        assertEquals(40, number(sheet, 6, 2), 0);
        assertEquals(5.333, number(sheet, 7, 2), 0.001);
        assertEquals(24, number(sheet, 8, 2), 0.001);
        assertEquals(40, number(sheet, 10, 2), 0.001);
        // Row 3 is that employee's TOTALS, where column 10 is still 40 because the tip is kept
        // apart.
        assertEquals(40, number(sheet, 10, 3), 0.001); // Ann's TOTALS, tips apart as on screen
        // The FINAL row is sheet row 15, with its label in column 2 and the tip total 9.48 in
        // column 7.
        assertEquals("FINAL", sheet.getCell(2, 15).getContents());
        assertEquals(30.04, number(sheet, 5, 15), 0.001);
        assertEquals(9.48, number(sheet, 7, 15), 0.001);
        Start.shown(dialog.findViewById(R.id.print)).performClick();
        // The stubbed printer records each printed line. The header is the merchant name and the
        // range start; in the detail lines the date shows ", " in place of " AT".
        List<String> printed = CloverStubs.printed();
        assertEquals(List.of("Rosewood Hair Studio", "From: " + at(new GregorianCalendar(2026, 11, 1).getTimeInMillis())), printed.subList(0, 2));
        assertEquals(List.of("", "Ann Lee", at(o1).replace(" AT", ",") + "(O1\nKim Stone)", "Haircut $16.00 (40%) TIP:$5.33",
                "$24.00 (60%),$40.00", "TOTAL: $16.00      TIP:$5.33"), printed.subList(3, 9));
        assertEquals(List.of("FINAL:$30.04      TIPS:$9.48", "$43.44,$73.48"), printed.subList(printed.size() - 2, printed.size()));
        // The e-mail command names the service sheet's full path as filename.
        assertEquals(new File(activity.getCacheDir(), "servicexl.xls").getPath(), emailed(dialog).getString("filename"));
    }

    @Test
    public void agendaReportListsEachEmployeesAppointmentsWithFixedPrices() throws Exception {
        // The data string puts the customer before ":~:" and then service names paired with item
        // ids by "::". Here the first employee has Haircut and Color.
        appointment("E1", 1, 10, 45, "Kim Stone:~:Haircut::I1::Color::I3");
        appointment("E2", 8, 11, 30, "Kim Stone:~:Blow Dry::I2");
        Dialog dialog = report(1);
        pick(dialog, R.id.startDay, 1);
        pick(dialog, R.id.endDay, 8);
        // Only FIXED items count: Haircut 3500, Blow Dry 2000; Color is priced per unit.
        long a1 = new GregorianCalendar(2026, 11, 1, 10, 0).getTimeInMillis(), a2 = new GregorianCalendar(2026, 11, 8, 11, 0).getTimeInMillis();
        // Services are joined with a trailing space each. The TOTAL row sums durations in hours:
        // 45 minutes gives 0.75 and 30 gives 0.50. An employee without appointments gets a "No
        // Appointments" row and no TOTAL.
        assertEquals(List.of("EMPLOYEE|CUSTOMER|DATE/TIME|SERVICES|DURATION|NON VARIABLE\nAMOUNT|||",
                "Ann Lee||||||||", "|Kim Stone|" + at(a1) + "|Haircut Color |45 minutes|$35.00|||", "|TOTAL|||0.75 hours|$35.00|||",
                "Bo Park||||||||", "|Kim Stone|" + at(a2) + "|Blow Dry |30 minutes|$20.00|||", "|TOTAL|||0.50 hours|$20.00|||",
                "Cy Diaz||||||||", "|No Appointments|||||||"), rows(dialog));
        // Sheet rows follow the list. Appointment rows keep minutes in column 5, TOTAL rows keep
        // hours there, so row 6 holds 0.5, and row 8 holds "No Appointments".
        Sheet sheet = sheet("agendaxl.xls");
        assertEquals("Haircut Color ", sheet.getCell(4, 2).getContents());
        assertEquals(45, number(sheet, 5, 2), 0);
        assertEquals(35, number(sheet, 6, 2), 0); // dollars, as on screen
        assertEquals(35, number(sheet, 6, 3), 0);
        assertEquals(0.5, number(sheet, 5, 6), 0);
        assertEquals("No Appointments", sheet.getCell(2, 8).getContents());
        Start.shown(dialog.findViewById(R.id.print)).performClick();
        // One job for each employee with appointments.
        List<String> printed = CloverStubs.printed();
        assertEquals(List.of("", "Ann Lee", at(a1) + " Kim Stone", "Haircut Color  for 45 minutes", "TOTAL:0.75 hours HOURS"),
                printed.subList(3, 8));
        assertEquals(List.of("Bo Park", at(a2) + " Kim Stone", "Blow Dry  for 30 minutes", "TOTAL:0.50 hours HOURS"),
                printed.subList(12, 16));
        // Sixteen lines in all: the employee without appointments prints nothing.
        assertEquals(16, printed.size());
        assertEquals(new File(activity.getCacheDir(), "agendaxl.xls").getPath(), emailed(dialog).getString("filename"));
    }

    @Test
    public void customerReportTalliesPaidOrdersOfTheCustomersSeen() throws Exception {
        // Appointments decide which customers are seen; the purchases come from that customer's
        // paid orders in the stub data.
        appointment("E1", 1, 10, 45, "Kim Stone:~:Haircut::I1");
        appointment("E2", 8, 11, 30, "Kim Stone:~:Blow Dry::I2");
        Dialog dialog = report(2);
        pick(dialog, R.id.startDay, 1);
        pick(dialog, R.id.endDay, 8);
        // Kim (C1) paid O1, $55.00; her O3 is unpaid, and Lou (C2) paid O2 but has no appointment. Her visits are 7 days
        // and 1 hour apart, every 1.0 weeks; the last was 13 hours before the end of Dec 8.
        assertEquals(List.of("CUSTOMER|PURCHASES|PURCHASE AVG|AVG FREQUENCY|LAST VISIT|NEXT VISIT|PHONE||",
                "Stone, Kim|$55.00\n(1 ORDERS)|$55.00|EVERY 1.0 WEEKS|0.5 DAYS AGO|NOT SCHEDULED|(217) 555-0111||"), rows(dialog));
        Sheet sheet = sheet("customerxl.xls");
        assertEquals("Stone, Kim", sheet.getCell(1, 1).getContents());
        assertEquals(55, number(sheet, 2, 1), 0.001);
        assertEquals("1 ORDERS", sheet.getCell(3, 1).getContents());
        assertEquals(55, number(sheet, 4, 1), 0.001);
        assertEquals("EVERY 1.0 WEEKS", sheet.getCell(5, 1).getContents());
        assertEquals(2, sheet.getRows());
        // The customer report has no print job, so its print button is disabled.
        assertFalse(dialog.findViewById(R.id.print).isEnabled());
        assertEquals(new File(activity.getCacheDir(), "customerxl.xls").getPath(), emailed(dialog).getString("filename"));
    }

    @Test
    public void customerReportEndsWhenTheOrdersReplyIsUnreadable() throws Exception {
        appointment("E1", 1, 10, 45, "Kim Stone:~:Haircut::I1");
        // "busy" twice, then an empty page, which ends the fetch whatever is done with "busy"
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back below for apiBaseUrl.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getInstance("Default")));
        server.createContext("/", x -> {
            // The first two requests get "busy", which is not JSON, and later ones get an empty
            // elements page.
            byte[] reply = (asked.incrementAndGet() < 3 ? "busy" : "{\"elements\":[]}").getBytes();
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        AppState.apiBaseUrl = "https://localhost:" + server.getAddress().getPort();
        // Only the start day is picked; the end keeps the dialog's own range end.
        pick(report(2), R.id.startDay, 1); // through today
        server.stop(0);
        // the fetch ends at the first unreadable reply; the same batch is not asked for again
        assertEquals(1, asked.get());
    }

    @Test
    public void emptyRangeGivesTheNoDataRows() throws Exception {
        // The range the dialog opens with, the last 7 days, holds no appointment and no paid order.
        List<String> service = rows(report(0));
        // Position 0 is the header row; the first employee's block follows it with the zero
        // TOTALS.
        assertEquals(List.of("Ann Lee||||||||", "|No Services|||||||", "|TOTALS|||$0.00|$0.00|$0.00|$0.00|"), service.subList(1, 4));
        assertEquals("FINAL||||$0.00|$0.00|$0.00|$0.00|", service.get(service.size() - 1));
        // The agenda report gives its empty employee a "No Appointments" row with no TOTAL row.
        assertEquals(List.of("Ann Lee||||||||", "|No Appointments|||||||"), rows(report(1)).subList(1, 3));
        assertEquals(List.of("CUSTOMER|PURCHASES|PURCHASE AVG|AVG FREQUENCY|LAST VISIT|NEXT VISIT|PHONE||", "|No Customers|||||||"),
                rows(report(2)));
        // In the sheet, the empty customer report's text sits in column 2 of row 1.
        assertEquals("No Customers", sheet("customerxl.xls").getCell(2, 1).getContents());
    }
}
