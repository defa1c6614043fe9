/*
 * Shows a one-field entry screen for an order line, chosen by the integer type in the launching
 * intent's extras. Type 1 takes a money amount typed as digits, type 2 picks an employee name from
 * a popup, and any other type closes the screen. The launching extras bundle also holds working
 * state: the text watcher writes the amount in cents into it, and the confirm button reads the
 * order id, line id, type and amount back from it. On confirm, sendEntry packs those values and
 * the unit view's text into JSON, hands it to MainService, and the activity finishes.
 */
package us.velrodor.scheduler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import agenda.util.AppState;

public class MainInfoActivity extends Activity {
    private static final String TAG = MainInfoActivity.class.getSimpleName();
    private final Context context = this;
    /**
     * Uses the default locale's currency, and only its symbol is shown, in the type 1 layout.
     */
    private final NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance();
    private String orderId;
    private String lineId;
    private String itemName;
    /**
     * Copied from the extras in onCreate; type decides which layout is built. It stays 0 when
     * there are no extras.
     */
    private int type;
    /**
     * In type 1 it shows the currency symbol. In type 2 it shows a placeholder until a name is
     * picked. Its text is sent as "employee" in both cases.
     */
    private TextView unitView;

    /**
     * Builds a popup of distinct employee names from the colon-separated allEmployeeNames
     * preference. Picking a name writes it into unitView, which lets the confirm button proceed.
     * Returns without showing anything when the preference is missing or empty.
     */
    private void showEmployeePicker() {
        SharedPreferences employeesPref = getSharedPreferences("Employees", Context.MODE_PRIVATE);
        final List<String> employees = new ArrayList<>();
        StringBuilder uniquenames = new StringBuilder();
        String allemployees = employeesPref.getString("allEmployeeNames", "");
        if (allemployees.equals("")) {
            return;
        }
        String[] names = allemployees.split(":");
        if (names == null) {
            return;
        }
        // For "Ann:Bob:Ann", Ann and Bob are added, and the third entry is skipped because
        // ":Ann:Bob:" contains ":Ann:".
        for (int i = 0; i < names.length; i++) {
            // A name already listed is skipped, whole names compared: "Ann" after "Anna" is kept.
            if ((uniquenames + ":").contains(":" + names[i] + ":")) {
                new StringBuilder().append("filtering out:").append(names[i]);
            } else {
                uniquenames.append(":" + names[i]);
                employees.add(names[i]);
            }
        }
        // The action bar's themed context is used when one is set, so the popup matches that
        // theme; otherwise the activity itself is used.
        Context themedContext = this.context;
        if (AppState.actionBar != null) {
            themedContext = AppState.actionBar.getThemedContext();
        }
        // Anchored to the unit view, so the menu opens at the field the user tapped.
        final PopupMenu employeeMenu = new PopupMenu(themedContext, findViewById(R.id.unit));
        try {
            // Item ids are the list index minus one; the click handler adds it back.
            for (int i = 0; i < employees.size(); i++) {
                employeeMenu.getMenu().add(0, i - 1, 1, employees.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If adding items fails, the method returns before the listener is attached or the
            // menu is shown.
            return;
        }
        employeeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                new StringBuilder().append("got Employee:").append(menuItem.getItemId());
                int index = menuItem.getItemId() + 1;
                // Replacing the "Choose Employee" text here is what lets the confirm button's
                // check pass.
                MainInfoActivity.this.unitView.setText(employees.get(index));
                employeeMenu.dismiss();
                return true;
            }
        });
        employeeMenu.show();
    }

    /**
     * The "type" key is always 100, and the screen's own type goes under "mytype". A failing put
     * is swallowed, so any key not yet written is simply missing from what is sent.
     */
    void sendEntry(String orderId, String lineId, int type, long amount) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", 100);
            json.put("mytype", type);
            json.put("orderId", orderId);
            json.put("lineId", lineId);
            json.put("amount", amount);
            // For type 1, this text is the currency symbol rather than a name.
            json.put("employee", this.unitView.getText().toString());
        } catch (Exception e) {
        }
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        // The JSON travels to the service as a single string extra named "json".
        intent.putExtra("json", json.toString());
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts MainService before reading extras. A failure is ignored, so the screen still
        // opens.
        Intent intent = new Intent(getApplicationContext(), MainService.class);
        try {
            startService(intent);
        } catch (Exception e) {
        }
        final Bundle extras = getIntent().getExtras();
        try {
            if (extras != null) {
                this.orderId = extras.getString("us.velrodor.scheduler.orderid");
                this.lineId = extras.getString("us.velrodor.scheduler.lineid");
                this.itemName = extras.getString("us.velrodor.scheduler.itemname");
                this.type = extras.getInt("us.velrodor.scheduler.type");
                extras.putString("us.velrodor.scheduler.employee", "none");
                new StringBuilder().append("working with data:").append(this.orderId);
                new StringBuilder().append("working with lineId:").append(this.lineId);
                new StringBuilder().append("working with type:").append(this.type);
            } else {
                finish();
            }
        } catch (Exception e) {
            finish();
        }
        // When the extras were null, type is still 0, so this chain reaches the else branch and
        // returns before any listener can touch the null bundle.
        if (this.type == 1) {
            setContentView(R.layout.value);
            EditText editValue = (EditText) findViewById(R.id.editvalue);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
            editValue.setTypeface(font);
            editValue.addTextChangedListener(new TextWatcher() {
                // Guards against re-entry while the text is being rewritten below.
                boolean editing = false;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (this.editing) {
                        return;
                    }
                    this.editing = true;
                    // Every digit is kept and the last two become cents, so the entry shifts left
                    // as the user types. For example, "12.34" followed by 5 becomes "12345", which
                    // is 123.45, stored as 12345.
                    String entered = editable.toString().replaceAll("\\D", "");
                    NumberFormat.getCurrencyInstance();
                    try {
                        double amount = Double.parseDouble(entered) / 100.0d;
                        // Stores the amount in cents. Rounding stops truncation from losing a
                        // cent. For example, 1.15 * 100 is 114.99999999999999 and would become
                        // 114, while rounded it is 115.
                        extras.putLong("us.velrodor.scheduler.amount", Math.round(amount * 100));
                        Double parsed = Double.valueOf(Double.parseDouble(entered) / 100.0d);
                        // This replace fires afterTextChanged again; the editing flag makes that
                        // nested call return at once.
                        editable.replace(0, editable.length(), String.format("%.2f", parsed));
                    } catch (NumberFormatException e) {
                        // Reached when no digits remain, because parsing "" fails, so the field is
                        // emptied and the stored amount dropped.
                        editable.clear();
                        extras.remove("us.velrodor.scheduler.amount");
                    }
                    this.editing = false;
                }
            });
            this.unitView = (TextView) findViewById(R.id.unit);
            this.unitView.setText(this.currencyFormat.getCurrency().getSymbol());
            TextView description = (TextView) findViewById(R.id.item);
            description.setText(this.itemName);
        } else if (this.type == 2) {
            setContentView(R.layout.pickemployee);
            TextView description = (TextView) findViewById(R.id.item);
            description.setText(this.itemName);
            this.unitView = (TextView) findViewById(R.id.unit);
            // This placeholder text is also the marker the confirm button checks for "nothing
            // chosen", so changing one needs the other changed too.
            this.unitView.setText("Choose Employee");
            this.unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainInfoActivity.this.showEmployeePicker();
                }
            });
        } else {
            finish();
            return;
        }
        Button button = (Button) findViewById(R.id.setvalue);
        // SRC mode paints the whole background in this colour, under white text.
        button.getBackground().setColorFilter(-13339077, PorterDuff.Mode.SRC);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the type 2 layout can still show this text; type 1 shows the currency
                    // symbol.
                    if (MainInfoActivity.this.unitView.getText().toString().equals("Choose Employee")) {
                        return;
                    }
                    String orderId = extras.getString("us.velrodor.scheduler.orderid");
                    String lineId = extras.getString("us.velrodor.scheduler.lineid");
                    int type = extras.getInt("us.velrodor.scheduler.type");
                    // Bundle.getLong returns 0 when no amount was typed or it was removed, so an
                    // empty field sends 0.
                    long amount = extras.getLong("us.velrodor.scheduler.amount");
                    MainInfoActivity.this.sendEntry(orderId, lineId, type, amount);
                    // Closes the screen only after the entry has been handed to the service. Any
                    // exception above leaves the screen open with nothing sent.
                    MainInfoActivity.this.finish();
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
