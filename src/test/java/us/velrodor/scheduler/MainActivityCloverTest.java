package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import agenda.util.AppointmentEvent;
import app.schedule.store.ScheduleDatabase;
import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1366dp-h768dp-land")
public class MainActivityCloverTest {

    private static void click(PopupMenu popup, String title) {
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void checkoutStartsOrderWithAppointmentServicesAndOpensRegister() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 11);
        start.set(Calendar.MINUTE, 0);
        new ScheduleDatabase(RuntimeEnvironment.getApplication()).open().saveAppointment(new JSONObject().put("employee", "E2")
                .put("customer", "C1").put("stime", start.getTimeInMillis()).put("etime", start.getTimeInMillis() + 3600000)
                .put("dur", 60).put("textc", "none").put("textcb", "48").put("texte", "none").put("texteb", "0")
                .put("status", "booked").put("zone", "UTC").put("data", "Stone, Kim:~:Haircut::I1::Color::I3::"));
        MainActivity activity = Start.open();
        int orders = CloverStubs.data.getJSONArray("orders").length();
        AppointmentEvent event = activity.loadMonthEvents(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1).get(0);
        activity.showAppointmentMenu(event, new RectF(100, 100, 200, 200), 150, 150);
        click(ShadowPopupMenu.getLatestPopupMenu(), "CHECKOUT");

        JSONObject order = CloverStubs.data.getJSONArray("orders").getJSONObject(orders);
        List<String> lines = new ArrayList<>();
        JSONArray items = order.getJSONObject("lineItems").getJSONArray("elements");
        for (int i = 0; i < items.length(); i++) lines.add(items.getJSONObject(i).getString("name") + " " + items.getJSONObject(i).getString("note"));
        assertEquals("[Haircut by Bo Park, Color by Bo Park]", lines.toString());
        Intent register = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.clover.intent.action.START_REGISTER", register.getAction());
        assertEquals(order.getString("id"), register.getStringExtra("clover.intent.extra.ORDER_ID"));
    }
}
