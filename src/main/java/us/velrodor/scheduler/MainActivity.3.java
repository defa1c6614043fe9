package us.velrodor.scheduler;

import agenda.util.AppState;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import inventory.InventoryService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import app.schedule.store.ScheduleDatabase;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, RobotoCalendarView.d_2, View.OnClickListener,
        WeekView.i_2, WeekView.f_2, WeekView.g_2, WeekView.e_2, WeekView.j_2, WeekView.d_2 {

    private static final String TAG = MainActivity.class.getSimpleName();

    public Context context = this;

    private boolean busy2 = false;

    ListCursorAdapter customerAdapter = null;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter columnAdapter = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter appointmentAdapter = null;
    ListCursorAdapter commissionAdapter = null;
    private ReportController listHelper;

    public boolean autoAdvance = true;

    private EmployeeScheduleCache serviceManager = null;

    MatrixCursor emptyCursor = null;

    private Button addButton;
    private ServiceConnection serviceConnection;
    private TextView employeeLabel;
    private CheckBox checkBox;
    private InventoryService appointmentStore;

    private boolean busy = false;
    private final ToastHelper toaster = new ToastHelper();


    private SharedPreferences preferences = null;

    private int lastScrollPosition;
    private AppointmentData pendingEvent = new AppointmentData();

    private boolean hasChanges = false;
    private boolean changed = false;
    private int baseTextSize = 0;
    private int cellHeight = 0;

    private boolean useNickName = false;

    private AppointmentDetails selectedCustomer = null;

    private String selectedEmployeeId = "";
    private String employeeName = "";

    public List<String> employeeNames = null;

    public List<String> employeeIds = null;

    private String employeeId = null;
    private Dialog appointmentDialog = null;
    private Dialog confirmDialog = null;
    private Dialog colorDialog = null;
    private Dialog initDialog = null;
    private Dialog timeOffDialog = null;

    private EditText searchField = null;
    private EditText filterField = null;
    private Button updateButton = null;
    private boolean autoSelect = true;
    private List<String> allEmployeeNames = new ArrayList<>();
    private List<String> allEmployeeIds = new ArrayList<>();
    private boolean busy3 = false;

    private ScheduleDatabase database = null;



    private void showCommissionDialog() {

        Button copyButton, saveButton;
        TextView myNameText;
        final EditText empPercent;
        final EditText ownerPercent;

        saveButton = (Button) colorDialog.findViewById(R.id.save);
        copyButton = (Button) colorDialog.findViewById(R.id.cancel);
        Button copyAllButton = (Button) colorDialog.findViewById(R.id.saveall);


        myNameText = (TextView) colorDialog.findViewById(R.id.myname);
        empPercent = (EditText) colorDialog.findViewById(R.id.emp);
        ownerPercent = (EditText) colorDialog.findViewById(R.id.emp2);
        copyButton.setText("CANCEL");
        // Opening the dialog resets to id "12345" and clears the list, so nothing from an earlier
        // employee is shown before a choice is made.
        employeeId = "12345";
        myNameText.setText("Select Employee");
        commissionAdapter.swapCursor(null);

        // The defaults 100 and 0 already pass the must-total-100 check.
        empPercent.setText("100");
        ownerPercent.setText("0");


        myNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // pop up employee menu - with code to select
                showEmployeeMenu(employeeId, myNameText, false, null, false, true, empPercent, ownerPercent);

            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Cancel reloads the items for selectedEmployeeId, not for the employee picked in
                // this dialog.
                serviceManager.loadEmployeeItems(false, selectedEmployeeId, "");
                hideDialogKeyboard(colorDialog);
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A non-numeric entry throws here and is swallowed. The percents are then not set,
                // but the save below still runs.
                try {
                    int val = Integer.parseInt(empPercent.getText().toString().trim());
                    int val2 = Integer.parseInt(ownerPercent.getText().toString().trim());
                    // The two percents must add up to exactly 100, e.g. 70 + 30. Any other sum
                    // stops the save with a toast.
                    if ((val + val2) != 100) {
                        ToastHelper.showToast(context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", Toast.LENGTH_SHORT);
                        return;
                    }
                    // set on service
                    serviceManager.setPercentValue("7777777", 1, val);
                    serviceManager.setPercentValue("7777777", 2, val2);

                } catch (Exception e) {
                    // ignore
                }

                if (employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);

                } else {
                    // After a save the cancel button reads DONE. It still only reloads the list
                    // and hides the keyboard.
                    copyButton.setText("DONE");
                    String c = serviceManager.saveEmployeePercents(employeeId);
                    if (c != null) {
                        saveServices("c" + employeeId, serviceManager.getPercentSummary());

                        SharedPreferences.Editor editor = preferences.edit();
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
                            // Id "12345" is never given copied percents. It is the id this dialog
                            // starts with.
                            if (!id.equals("12345")) {
                                // Plain save copies the new percents only to employees that have
                                // no stored "c" entry yet. Existing values are kept.
                                if (preferences.getString("c" + id, "").equals("")) {
                                    editor.putString("c" + id, c);
                                    editor.apply();
                                }
                            }
                        }
                    }
                    serviceManager.loadEmployeeItems(true, employeeId, "");
                    AppUtils.sendToService(context, null, 7);
                }

            }
        });

        copyAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    int val = Integer.parseInt(empPercent.getText().toString().trim());
                    int val2 = Integer.parseInt(ownerPercent.getText().toString().trim());
                    if ((val + val2) != 100) {
                        ToastHelper.showToast(context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", Toast.LENGTH_SHORT);
                        return;
                    }
                    // set on service
                    serviceManager.setPercentValue("7777777", 1, val);
                    serviceManager.setPercentValue("7777777", 2, val2);


                } catch (Exception e) {
                    // ignore
                }
                if (employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);

                } else {
                    copyButton.setText("DONE");
                    String c = serviceManager.saveEmployeePercents(employeeId);
                    if (c != null) {
                        String summary = serviceManager.getPercentSummary();
                        SharedPreferences.Editor editor = preferences.edit();
                        // Save-all overwrites every employee's "c" entry and also saves the
                        // summary for each, unlike plain save.
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
                            if (!id.equals("12345")) {
                                String currValue = preferences.getString("c" + id, "");
                                editor.putString("c" + id, c);
                                editor.apply();
                                saveServices("c" + id, summary);

                            }
                        }
                    }
                    serviceManager.loadEmployeeItems(true, employeeId, "");
                    AppUtils.sendToService(context, null, 7);

                    hideDialogKeyboard(colorDialog);
                }

            }
        });

        colorDialog.show();
    }

    private void showSalaryDialog() {

        Button copyButton, saveButton;
        TextView employeeNameText;

        saveButton = (Button) confirmDialog.findViewById(R.id.save);
        copyButton = (Button) confirmDialog.findViewById(R.id.cancel);
        Button copyAllButton = (Button) confirmDialog.findViewById(R.id.saveall);


        employeeNameText = (TextView) confirmDialog.findViewById(R.id.myname);
        copyButton.setText("CANCEL");
        // As in the commission dialog, the dialog opens on id "12345" with an empty list until an
        // employee is picked.
        employeeId = "12345";
        employeeNameText.setText("Select Employee");
        columnAdapter.swapCursor(null);
        employeeNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // pop up employee menu
                showEmployeeMenu(employeeId, employeeNameText, false, null, true, false, null, null);

            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                serviceManager.loadFilteredItems(false, selectedEmployeeId, "");
                hideDialogKeyboard(confirmDialog);
            }

        });


        // save - and copy to employees that have no hours yet
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                if (employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);

                } else {
                    copyButton.setText("DONE");

                    String c = serviceManager.saveTimes(employeeId);
                    if (c != null) {
                        saveServices("s" + employeeId, serviceManager.getTimeSummary());

                        SharedPreferences.Editor editor = preferences.edit();
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
                            // Plain save fills the "s" entry only for employees whose stored value
                            // is still empty.
                            if (!id.equals("12345")) {
                                String currValue = preferences.getString("s" + id, "");
                                if (currValue.equals("")) {
                                    editor.putString("s" + id, c);
                                    editor.apply();
                                }
                            }
                        }
                    }
                    serviceManager.loadFilteredItems(true, employeeId, "");
                    AppUtils.sendToService(context, null, 7);

                }

            }
        });

        copyAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the plain save, this path also rejects a null or empty id before
                // comparing it with the all id.
                if (employeeId == null) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
                    return;
                }
                if (employeeId.equals("") || employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
                } else {
                    copyButton.setText("DONE");

                    String c = serviceManager.saveTimes(employeeId);
                    if (c != null) {
                        String summary = serviceManager.getTimeSummary();
                        SharedPreferences.Editor editor = preferences.edit();
                        // Save-all replaces every employee's "s" entry except "12345" and saves
                        // the time summary for each.
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
                            if (!id.equals("12345")) {
                                String currValue = preferences.getString("s" + id, "");

                                editor.putString("s" + id, c);
                                editor.apply();

                                saveServices("s" + id, summary);
                            }
                        }


                    }
                    serviceManager.loadFilteredItems(true, employeeId, "");
                    AppUtils.sendToService(context, null, 7);

                    hideDialogKeyboard(confirmDialog);


                }

            }
        });


        confirmDialog.show();
    }


    // selecting a particular employee from the popup
    private void showEmployeePopup(String nameString) {

        PopupMenu showPopup = new PopupMenu(AppState.actionBar.getThemedContext(), appointmentDialog.findViewById(R.id.spinnerEmployee));

        // get cached employees
        employeeNames = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        employeeIds = ids;

        // populateEmployees fills employeeNames and ids. employeeIds points to the same list as
        // ids, so the click handler reads what was filled here.
        serviceManager.populateEmployees(false, employeeNames, ids, allEmployeeIds, allEmployeeNames);

        employeeLabel.setText(getString(R.string.selectemployee));

        int numEmployees = employeeNames.size();

        // A size of 1 means only the skipped first entry exists, so there is no employee to
        // choose.
        if (numEmployees <= 1) {

            ToastHelper.showToast(context, getString(R.string.noemployees), Toast.LENGTH_LONG);
            return;
        }

        try {

            // the first entry is skipped
            for (int i = 1; i < employeeIds.size(); i++) {

                showPopup.getMenu().add(0, i - 1, 1, employeeNames.get(i));
            }

            // set the name on display
            showEmployeeName(nameString, employeeLabel);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        showPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Menu item ids are the list index minus one, because entry 0 is never shown.
                // Adding 1 back turns item id 0 into employeeIds index 1.
                int i = item.getItemId() + 1;

                employeeId = employeeIds.get(i);
                if (employeeId == null) {
                    employeeId = "";
                }
                if (!serviceManager.isAvailableAt(employeeId, pendingEvent)) {

                    ToastHelper.showToast(context, "WARNING.  THIS EMPLOYEES HOURS INDICATE THEY ARE NOT AVAILABLE", Toast.LENGTH_LONG);

                }
                // The availability warning above still shows for a locked appointment. This check
                // runs after employeeId has already been assigned.
                if (pendingEvent.description.contains("locked")) {
                    ToastHelper.showToast(context, "CANNOT CHANGE LOCKED APPOINTMENT", Toast.LENGTH_SHORT);
                    return true;
                }
                employeeLabel.setText(employeeNames.get(i));
                serviceManager.loadFilteredItems(false, employeeId, filterField.getText().toString().toLowerCase());

                refreshWeekAdapter();

                // The update button is enabled only while its text contains the update string, so
                // a button in any other mode stays as it is.
                if (updateButton.getText().toString().contains(getString(R.string.update))) {
                    updateButton.setEnabled(true);
                }
                changed = true;
                showPopup.dismiss();

                return true;
            }

        });

        showPopup.show();


    }

    private void showList() {
        // Shows the list and search field with the action bar, and hides the add button.
        ListView lv = (ListView) findViewById(android.R.id.list);
        searchField.setVisibility(View.VISIBLE);

        lv.setVisibility(View.VISIBLE);

        AppState.actionBar.show();
        addButton.setVisibility(View.GONE);
    }


    /**
     * login / authorization dialog
     *
     * @param bound
     */
    private void showLoginDialog(boolean bound) {

        Button go = (Button) initDialog.findViewById(R.id.go);
        final TextView explain = (TextView) initDialog.findViewById(R.id.explain);
        final TextView title = (TextView) initDialog.findViewById(R.id.title);
        final TextView enter = (TextView) initDialog.findViewById(R.id.enter);

        // When not bound, the dialog is relabelled to ask for an employee PIN. When bound, it
        // keeps its layout text and asks for the merchant id.
        if (!bound) {
            AppState.loginStatus = "NONE";
            go.setText("LOGIN");
            explain.setText("Please login using your Clover Employee PIN as setup under EMPLOYEES.");
            title.setText("LOGIN");
            enter.setText("EMPLOYEE PIN:");

        }

        go.setEnabled(true);


        final EditText merchantId = (EditText) initDialog.findViewById(R.id.merchantid);


        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled at once so repeated taps do not send the request twice.
                go.setEnabled(false);

                if (!bound) {
                    // The entry is trimmed and upper-cased, then kept in AppState and in
                    // preferences under "pinCode".
                    AppState.pinCode = merchantId.getText().toString().toUpperCase().trim();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pinCode", AppState.pinCode);
                    editor.apply();
                    ToastHelper.showToast(context, "PLEASE WAIT. LOGGING IN.", Toast.LENGTH_LONG);

                    AppUtils.sendToService(context, null, 108);
                    initDialog.hide();

                } else {
                    // The bound path keeps the merchant id only in AppState, sends message 105 and
                    // closes the activity. The login path sends 108 and only hides the dialog.
                    AppState.merchantId = merchantId.getText().toString().toUpperCase().trim();
                    ToastHelper.showToast(context, "PLEASE WAIT. AUTHORIZING.", Toast.LENGTH_LONG);

                    AppUtils.sendToService(context, null, 105);


                    finish();
                }
            }

        });

        initDialog.show();

    }


    private void saveData(String id, String note) {

        JSONObject jsonObject = new JSONObject();
        // A JSON error is ignored, so the note is saved with whatever fields were put before the
        // error.
        try {
            // "customer" is written only for a non-null id. A note without a customer has just
            // data, date and millis.
            if (id != null) {
                jsonObject.put("customer", id);
            }
            jsonObject.put("data", note);
            Date date = new Date();
            // Both a formatted date and the raw millis are stored.
            String d = new SimpleDateFormat(getString(R.string.format5)).format(date);
            jsonObject.put("date", d);
            jsonObject.put("millis", System.currentTimeMillis());
        } catch (Exception e) {
            // ignore
        }
        database.saveNote(jsonObject);

        AppUtils.sendToService(context, null, 7);
    }

    private void showTimeOffDialog(int width) {
        Button add;
        Button cancel;

        add = (Button) timeOffDialog.findViewById(R.id.addtimeoff);
        cancel = (Button) timeOffDialog.findViewById(R.id.cancel);

        final TextView starttime = (TextView) timeOffDialog.findViewById(R.id.starttime);

        final TextView employeeTV = (TextView) timeOffDialog.findViewById(R.id.spinneremployee);

        final EditText endTime = (EditText) timeOffDialog.findViewById(R.id.endtime);

        final TextView durationtv = (TextView) timeOffDialog.findViewById(R.id.durationbox);

        // A width of 1 means an all-day entry. The start is fixed at 05:00, and the duration is
        // prefilled with 1020 and hidden so it cannot be edited.
        if (width == 1) {

            starttime.setText("ALL DAY");
            endTime.setVisibility(View.INVISIBLE);
            durationtv.setVisibility(View.INVISIBLE);
            pendingEvent.eventDate.set(Calendar.HOUR_OF_DAY, 5);
            pendingEvent.eventDate.set(Calendar.MINUTE, 0);
            endTime.setText("1020");
        } else {
            // For a timed entry the duration starts at 120 and stays editable.
            endTime.setText("120");
            endTime.setVisibility(View.VISIBLE);
            durationtv.setVisibility(View.VISIBLE);

            // format date
            SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.format6));
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format7));
            Date temp = pendingEvent.eventDate.getTime();

            starttime.setText(timeFormat.format(temp).toUpperCase() + getString(R.string._at_) + dateFormat.format(temp));
        }
        // A null id becomes "" so the equals checks below cannot throw.
        if (employeeId == null) {
            employeeId = "";
        }


        // get employee
        if (employeeId.equals("")) {

            String name;
            // With no id chosen, the entry falls back to the employee selected in the main view
            // unless that is "12345". In that case the label asks for a choice.
            if (!selectedEmployeeId.equals("12345")) {
                employeeId = selectedEmployeeId;
                name = employeeName;
            } else {
                name = getString(R.string.selectemployee);

            }
            employeeTV.setText(name);

        }

        showEmployeeName(employeeId, employeeTV);

        employeeTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                showEmployeeMenu(employeeId, employeeTV, true, null, false, false, null, null);


            }
        });
        // add time off
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (employeeId == null) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
                    return;
                }
                // An empty id or the all id cannot take time off. One specific employee is
                // required.
                if (employeeId.equals("") || employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
                    return;
                }

                int delta;
                try {

                    // Only a whole number is accepted. Any other text shows a toast and adds
                    // nothing.
                    delta = Integer.parseInt(endTime.getText().toString());
                } catch (Exception e) {
                    toaster.showToast(context, "PLEASE SPECIFY A VALID DURATION", Toast.LENGTH_SHORT);
                    return;
                }

                // verify not scheduled in the past
                long today = System.currentTimeMillis();
                // 43,200,000 ms is 12 hours, so the limit is twelve hours before now, not
                // tomorrow. An event at 08:00 is rejected once the clock passes 20:00 that day.
                long tomorrow = today - (1000 * 60 * 60 * 12);
                if (tomorrow > pendingEvent.eventDate.getTimeInMillis()) {
                    ToastHelper.showToast(context, "NO TIME OFF IN PAST", Toast.LENGTH_SHORT);

                    return;
                }

                // add scheduling event - display and persist
                addTimeOff(delta, employeeId);
                timeOffDialog.dismiss();
                hideKeyboard();


            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeOffDialog.dismiss();
                hideKeyboard();
            }
        });

        // show dialog
        timeOffDialog.show();

    }


}
