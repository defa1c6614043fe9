/*
 * Robolectric tests of MainInfoActivity, the entry screen for one order line named by intent
 * extras. Each test types or picks a value, presses setvalue, and decodes the JSON command the
 * activity starts MainService with. Type 1 takes an amount and type 2 takes an employee picked
 * from a popup. The open helper also takes the bare service start made on creation off the queue,
 * so sent() sees only the command from the click.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainInfoActivityTest {

    /**
     * The type extra selects the entry mode and comes back as mytype in the command. The order and
     * line ids pass through unchanged as orderId and lineId.
     */
    private MainInfoActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainInfoActivity.class)
                .putExtra("us.velrodor.scheduler.orderid", "ORD1")
                .putExtra("us.velrodor.scheduler.lineid", "LINE1")
                .putExtra("us.velrodor.scheduler.itemname", "Haircut")
                .putExtra("us.velrodor.scheduler.type", type);
        // setup() takes the activity through create, start and resume, so its views exist and
        // respond to clicks.
        MainInfoActivity activity = Robolectric.buildActivity(MainInfoActivity.class, intent).setup().get();
        // the bare start of MainService when the screen opens
        assertNull(shadowOf(activity).getNextStartedService().getStringExtra("json"));
        return activity;
    }

    private JSONObject sent(ShadowApplication app) throws Exception {
        // Takes the next service start off the queue. If nothing was started,
        // getNextStartedService returns null and this line throws.
        return new JSONObject(app.getNextStartedService().getStringExtra("json"));
    }

    @Test
    public void sendsTypedDigitsAsCents() throws Exception {
        MainInfoActivity activity = open(1);
        ((EditText) activity.findViewById(R.id.editvalue)).setText("125");
        // Typed digits are read as cents, so "125" is reformatted to 1.25 with two decimals in the
        // default locale. The field then holds that formatted text, while the command carries the
        // whole number 125.
        assertEquals(String.format("%.2f", 1.25), ((EditText) activity.findViewById(R.id.editvalue)).getText().toString());
        activity.findViewById(R.id.setvalue).performClick();
        JSONObject json = sent(shadowOf((Application) RuntimeEnvironment.getApplication()));
        // Both entry modes send the same command type, 100; mytype tells them apart.
        assertEquals(100, json.getInt("type"));
        assertEquals(1, json.getInt("mytype"));
        assertEquals("ORD1", json.getString("orderId"));
        assertEquals("LINE1", json.getString("lineId"));
        assertEquals(125, json.getLong("amount"));
    }

    @Test
    public void sendsOnlyOnceAnEmployeeIsPicked() throws Exception {
        // The colon-separated list holds a repeated name and a name that is the start of another.
        // This shows that the popup compares whole names and drops repeats.
        RuntimeEnvironment.getApplication().getSharedPreferences("Employees", 0).edit()
                .putString("allEmployeeNames", "Anna:Bob:Ann:Bob").apply();
        MainInfoActivity activity = open(2);
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        activity.findViewById(R.id.setvalue).performClick();
        // Until an employee is picked, the click starts no service.
        assertNull(app.getNextStartedService());
        activity.findViewById(R.id.unit).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // With repeats dropped in first-seen order, the three items are Anna, Bob and Ann, so item
        // 1 is Bob.
        assertEquals(3, menu.getMenu().size()); // Ann is not taken for part of Anna; Bob is listed once
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.unit)).getText().toString());
        // The picked name is now shown on the unit view, so this click sends the command with it
        // as employee.
        activity.findViewById(R.id.setvalue).performClick();
        JSONObject json = sent(app);
        assertEquals(100, json.getInt("type"));
        assertEquals(2, json.getInt("mytype"));
        assertEquals("Bob", json.getString("employee"));
    }
}
