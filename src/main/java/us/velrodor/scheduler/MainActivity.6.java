package us.velrodor.scheduler;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import agenda.util.AgendaCursor;
import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import com.clover.sdk.v1.ResultStatus;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import clover.employee.EmployeeService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import orders.OrderService;
import org.json.JSONObject;
import app.schedule.store.ScheduleDatabase;

public class MainActivity extends ListActivity implements
        AdapterView.OnItemClickListener,
        RobotoCalendarView.RobotoCalendarListener,
        View.OnClickListener,
        WeekView.EventClickListener,
        WeekView.EventLongPressListener,
        WeekView.EmptyViewClickListener,
        WeekView.EmptyViewLongPressListener,
        WeekView.ScrollListener,
        WeekView.DropListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    public Context context = this;
    private boolean employeeSelected = false;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter defaultServiceAdapter = null;
    ListCursorAdapter defaultAdapter = null;

    ListCursorAdapter calendarTask = null;

    ListCursorAdapter appointmentAdapter = null;

    ListCursorAdapter categoriesAdapter = null;
    ListCursorAdapter chosenEmployeeAdapter = null;

    public boolean autoAdvance = true;

    private EmployeeScheduleCache serviceManager = null;

    private AgendaCursor calendarController = null;
    private CustomerListCache appointmentLoader = null;

    private AppointmentCursorLoader calendarStore = null;

    MatrixCursor employeeCursor2 = null;

    MatrixCursor emptyCursor = null;


    private final ToastHelper toaster = new ToastHelper();

    private SuperActivityToast toast = null;

    private SharedPreferences preferences = null;

    private int actionState = 0;

    private boolean busy2 = false;

    private AppointmentData pendingEvent = new AppointmentData();

    private String defaultDuration = "48";

    private int viewMode = 0;

    private ResultStatus orderStatus = null;

    private AppointmentDetails selectedCustomer = null;

    private String selectedEmployeeId = "";

    private String employeeName = "";


    private int highlightColor = -13339077;
    public List<String> employeeNames = null;
    public List<String> employeeIds = null;

    private WeekView weekView;

    private int lastScrollPosition;

    private Button addButton;
    private CheckBox smsCheckBox;
    private CheckBox checkBox;
    private EditText emailEdit = null;

    private EmployeeService employeeService;
    private OrderService orderService;

    private String employeeId = null;

    private String customerId = null;

    private String noteId = null;


    private EditText searchField = null;

    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText durationField;
    private EditText breakField;
    private EditText codeField = null;
    private EditText addressEdit;
    private EditText beforeInput;

    private EditText filterField = null;

    private EditText dataEdit = null;

    private Button addNoteButton = null;
    private Button updateButton = null;
    private Button deleteButton = null;
    private Button addCustomerButton = null;

    List<String> listIds = new ArrayList<>();
    List<String> listNames = new ArrayList<>();

    private MatrixCursor cursorResult = null;

    private boolean[] dayFlags;

    private MenuItem settingsMenuItem;
    private MenuItem menuItem;

    private List<String> allEmployeeNames = new ArrayList<>();
    private List<String> allEmployeeIds = new ArrayList<>();
    private boolean busy3 = false;
    private boolean initialized = false;

    private ScheduleDatabase database = null;

    private class AppointmentDetails {
        String eventId = "";
        String firstName = "";
        String lastName = "";
        String phone = "";
        String email = "";
    }


    public class AppointmentData {
        public AppointmentEvent appointment;
        public Calendar eventDate;
        public String customerName = "";
        public String customerPhone = "";
        public String endText = "";
        public String description = "";
        public String comment = "";
        public long eventUuid = 0L;
        public String lockState = "none";
        public String duration = "48";

        AppointmentData() {
        }
    }

    /**
     * Returns false only when no customer can be found; any later exception is printed and true is
     * still returned, so true does not prove the save happened.
     */
    private boolean saveAppointment(JSONObject jsonObject) {
        try {
            // A missing "customer" key is filled from customerId before anything else is read.
            if (!jsonObject.has("customer")) {
                if (customerId == null) {
                    return false;
                }
                jsonObject.put("customer", customerId);
            }
            // Start comes from the s* keys on top of the current time, so seconds and milliseconds
            // keep their current values.
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.HOUR_OF_DAY, jsonObject.getInt("shour"));
            startCal.set(Calendar.MINUTE, jsonObject.getInt("smin"));
            startCal.set(Calendar.MONTH, jsonObject.getInt("smonth"));
            startCal.set(Calendar.YEAR, jsonObject.getInt("syr"));
            startCal.set(Calendar.DAY_OF_MONTH, jsonObject.getInt("sdom"));

            // "zone" holds the start hour, 0 to 23.
            jsonObject.put("zone", startCal.get(Calendar.HOUR_OF_DAY));
            // Only checks that "employee" is present; if it is missing, the JSONException skips
            // the save.
            jsonObject.getString("employee");
            Calendar endCal = (Calendar) startCal.clone();
            // fix the duration by one
            endCal.add(Calendar.MINUTE, jsonObject.getInt("dur") - 1);
            jsonObject.put("ehour", endCal.get(Calendar.HOUR_OF_DAY));
            jsonObject.put("emin", endCal.get(Calendar.MINUTE));
            jsonObject.put("emonth", endCal.get(Calendar.MONTH));
            jsonObject.put("eyr", endCal.get(Calendar.YEAR));
            jsonObject.put("edom", endCal.get(Calendar.DAY_OF_MONTH));
            jsonObject.put("stime", startCal.getTimeInMillis());

            jsonObject.put("etime", endCal.getTimeInMillis());
            // "textc" equal to "none" stores the status "fixed"; any other value stores "pending".
            jsonObject.put("status", jsonObject.get("textc")
                    .equals("none") ? "fixed" : "pending");
            // The row is stored first so its id can go into "uuid" before the object goes to the
            // service.
            String id = database.saveAppointment(jsonObject);
            jsonObject.put("uuid", id);
            // The month view, week view and thirty-day agenda all refresh before the service is
            // notified.
            initCalendar();
            refreshMonthCalendar();
            weekView.refreshEvents();
            calendarController.setAccountId(selectedEmployeeId);
            calendarController.loadThirtyDayAgenda();
            AppUtils.sendToService(context, jsonObject, 5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * With noteId set, this updates that note; otherwise it adds a new note for customerId or,
     * failing that, selectedCustomer.
     */
    private void saveOrderInfo() {

        JSONObject jsonObject = new JSONObject();
        try {
            if (customerId == null) {
                if (selectedCustomer != null)
                    jsonObject.put("customer", selectedCustomer.eventId);
            } else {
                jsonObject.put("customer", customerId);
            }
            if (noteId != null) jsonObject.put("id", noteId);
            // Newlines become ", " and both quote characters are removed. For example, "a\nb's"
            // becomes "a, bs".
            String cleanText = dataEdit.getText().toString().replaceAll("\n", ", ").replaceAll("'", "").replaceAll("\"", "");
            // handle tags
            try {
                if (checkBox.isChecked()) {
                    // The pattern is a regex, so each dot matches any character. Any earlier tag
                    // is removed before one is added at the end, so at most one trailing tag
                    // remains.
                    cleanText = cleanText.replaceAll(".POPUP.", "");
                    cleanText += ".POPUP.";
                }
            } catch (Exception ex) {
            }
            jsonObject.put("data", cleanText);
            SimpleDateFormat mdyFormat =
                    new SimpleDateFormat(getString(R.string.format5));
            Date date = new Date();
            String mdy = mdyFormat.format(date);
            new StringBuilder().append("saving date:").append(mdy);
            jsonObject.put("date", mdy);
            jsonObject.put("millis", System.currentTimeMillis());

        } catch (Exception ex) {
        }

        if (noteId != null) {
            // The returned value is used as the customer whose list is reloaded.
            String customerLoad = database.updateNote(jsonObject);
            new StringBuilder().append("got customer:").append(customerLoad);
            calendarStore.setCustomerId(customerLoad);
            calendarStore.setShowCustomOrders(isOrderInfoHidden());
            calendarStore.refresh();
            AppUtils.sendToService(context, null, 7);
        } else {

            // now add a new entry
            if (customerId != null) {
                database.saveNote(jsonObject);
                calendarStore.setCustomerId(customerId);
            } else if (selectedCustomer != null) {
                database.saveNote(jsonObject);
                calendarStore.setCustomerId(selectedCustomer.eventId);
            } else {
                addNoteButton.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(dataEdit.getWindowToken(), 0);
                return;
            }
            calendarStore.setShowCustomOrders(isOrderInfoHidden());
            calendarStore.refresh();

            AppUtils.sendToService(context, null, 7);
            addNoteButton.setEnabled(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(dataEdit.getWindowToken(), 0);
        }

    }

    /**
     * A numeric id is looked up directly. A non-numeric id, or one with no row, falls back to
     * scanning the selected employee's future appointments. Returns null when neither finds a
     * match.
     */
    private AppointmentEvent findAppointment(String itemId) {
        boolean tryEventService = false;
        Cursor eventCursor;
        try {
            int id = Integer.parseInt(itemId);
            eventCursor = database.getAppointmentByUuid(id);

        } catch (Exception ex) {
            eventCursor = null;
            tryEventService = true;
        }

        if (!tryEventService && eventCursor != null && eventCursor.getCount() != 0) {

            AppointmentEvent result = cursorToEvent(eventCursor);
            eventCursor.close();
            return result;

        }

        eventCursor = database.getFutureAppointmentsByEmployee(selectedEmployeeId);
        if (eventCursor != null && eventCursor.getCount() != 0) {

            int count = eventCursor.getCount();
            new StringBuilder().append("got future appt event count:").append(count);
            orderStatus = new ResultStatus();

            try {
                Cursor cursor = eventCursor;

                // The scan starts wherever the cursor was left by the query and compares "uuid" as
                // a string.
                while (!cursor.isAfterLast()) {

                    String id = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                    if (id.equals(itemId)) {
                        return cursorToEvent(cursor);
                    }
                    cursor.moveToNext();

                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return null;
    }

    private void selectCustomerItem(int position) {

        new StringBuilder().append("got customer item:").append(position);

        // Any status containing "locked" blocks picking a new customer for the pending event.
        if (pendingEvent.description.contains("locked")) {
            ToastHelper.showToast(context, "CANNOT CHANGE LOCKED APPOINTMENT", Toast.LENGTH_SHORT);

            return;
        }
        try {
            checkBox.setChecked(false);
        } catch (Exception ex) {
        }


        // An empty customer cache leaves the form unchanged.
        if (appointmentLoader.getCachedCount() == 0) return;
        try {
            initialized = true;

            addCustomerButton.setEnabled(false);
            addCustomerButton.setText("Add Customer");
            addCustomerButton.getBackground().clearColorFilter();
            String name = appointmentLoader.getName(position);

            // Names are stored as "first, last": part 0 is the first name, part 1 the last name. A
            // name without a comma sets only the first name.
            String[] names = name.split(",");

            // Watchers stay detached while fields are filled from the cache, so these setText
            // calls do not count as user edits.
            busy2 = true;
            suspendTextWatchers(true);

            String itemPhone = appointmentLoader.getPhone(position);
            new StringBuilder().append("got tag:").append(itemPhone);

            String eventId = appointmentLoader.getId(position);
            if (names != null && names.length > 1)
                lastNameEdit.setText(names[1].trim());
            if (names != null && names.length > 0)
                firstNameEdit.setText(names[0].trim());

            emailEdit.setText(appointmentLoader.getEmail(position));

            // Only the text before the first " - " is used as the code.
            String[] codes = appointmentLoader.getPhone(position).split(" - ");
            if (codes != null && codes.length > 0) {
                String code = codes[0].trim();
                codeField.setText(code);

                // set the state of SMS order information
                if (AppState.smsEnabled && code.length() > 5) {
                    smsCheckBox.setChecked(true);
                } else {
                    smsCheckBox.setChecked(false);
                }
            }
            dataEdit.setText("");
            customerId = appointmentLoader.getId(position);
            new StringBuilder().append("got customer id:").append(customerId);

            updateButton.setEnabled(true);

            calendarStore.setCustomerId(eventId);
            calendarStore.setShowCustomOrders(isOrderInfoHidden());
            calendarStore.refresh();

            busy2 = false;
            suspendTextWatchers(false);
            addNoteButton.setEnabled(false);
            deleteButton.setEnabled(false);


            getOverlappingCursor(false);


        } catch (Exception ex) {
        }

    }

    /**
     * Deletion takes two clicks. The first turns the button red and changes its label; a later
     * click deletes only if the label contains the confirm string.
     */
    private void onDeleteClicked() {
        String checkString = deleteButton.getText().toString();
        if (checkString.contains(getString(R.string.confirm))) {
            // actually delete the note from database

            deleteButton.setEnabled(false);
            deleteButton.getBackground().clearColorFilter();
            deleteButton.setText(getString(R.string.delete));
            // The returned value is the customer whose note list is reloaded.
            String customerLoad = database.deleteNoteByField("uuid", noteId, true);
            new StringBuilder().append("got customer:").append(customerLoad);
            noteId = null;
            dataEdit.setText("");

            calendarStore.setCustomerId(customerLoad);
            calendarStore.setShowCustomOrders(isOrderInfoHidden());
            calendarStore.refresh();

            AppUtils.sendToService(context, null, 7);


        } else {
            deleteButton.getBackground().setColorFilter(0xFFA21413, PorterDuff.Mode.SRC);
            deleteButton.setText(getString(R.string.confirmdelete));

        }
    }

    private void hideList() {
        ListView listView = (ListView) this.findViewById(android.R.id.list);
        searchField.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Fills pendingEvent from the stored row and returns its "customer" value, or null when no row
     * has that uuid.
     */
    private String loadAppointment(long eventId) {

        Cursor eventCursor = database.getAppointmentByUuid(eventId);

        if (eventCursor != null && eventCursor.getCount() != 0) {
            String checkString = eventCursor.getString(eventCursor.getColumnIndexOrThrow("customer"));
            employeeId = eventCursor.getString(eventCursor.getColumnIndexOrThrow("employee"));
            String apptText = eventCursor.getString(eventCursor.getColumnIndexOrThrow("texte"));
            // Despite the variable name, this holds the "dur" column.
            String customerName = eventCursor.getString(eventCursor.getColumnIndexOrThrow("dur"));
            pendingEvent.description = eventCursor.getString(eventCursor.getColumnIndexOrThrow("status"));
            new StringBuilder().append("Duration data:").append(apptText);
            boolean isSet = false;
            // "texte" holds JSON with "stime" and "etime" unless it is "none".
            if (!apptText.equals("none")) {


                try {
                    JSONObject jdur = new JSONObject(apptText);
                    if (jdur.has("stime") && jdur.has("etime")) {
                        pendingEvent.customerName = customerName;
                        long timeDiff = jdur.getLong("etime") - jdur.getLong("stime");

                        // The cast applies before the division, so only spans below
                        // Integer.MAX_VALUE ms (about 24.8 days) convert exactly. For example,
                        // 1,800,000 ms gives "30".
                        pendingEvent.endText = Integer.toString((int) timeDiff / (1000 * 60));

                        // Minutes from this row's "etime" to the stime stored in "texte"; negative
                        // when that start is earlier.
                        long otherTimeDiff = jdur.getLong("stime") - eventCursor.getLong(eventCursor.getColumnIndexOrThrow("etime"));
                        pendingEvent.customerPhone = Integer.toString((int) otherTimeDiff / (1000 * 60));
                        new StringBuilder().append("gd2:").append(pendingEvent.customerPhone).append(" gd3:").append(pendingEvent.endText);
                    }
                    // This is set even when the two keys are missing; in that case the earlier
                    // pendingEvent values stay.
                    isSet = true;
                } catch (Exception ex) {
                }

            }
            if (!isSet) {

                pendingEvent.customerName = customerName;
                pendingEvent.customerPhone = "0";
                pendingEvent.endText = "0";

            }
            pendingEvent.comment = eventCursor.getString(eventCursor.getColumnIndexOrThrow("data"));
            pendingEvent.eventUuid = eventId;
            pendingEvent.lockState = eventCursor.getString(eventCursor.getColumnIndexOrThrow("textc"));
            pendingEvent.duration = eventCursor.getString(eventCursor.getColumnIndexOrThrow("textcb"));
            // "none" or "0" falls back to defaultDuration.
            if (pendingEvent.duration.equals("none") || pendingEvent.duration.equals("0"))
                pendingEvent.duration = defaultDuration;
            new StringBuilder().append("globalTimeBefore:").append(pendingEvent.duration).append(" customer:").append(checkString)
                    .append(" duration:").append(pendingEvent.customerName).append(" id:").append(eventId);
            eventCursor.close();

            parseServices(pendingEvent.comment);
            return checkString;
        }
        return null;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:

        View v = MainActivity.this.getCurrentFocus();
        // A view is always needed to read a window token from, even when nothing has focus.
        if (v == null) v = new View(MainActivity.this);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                0);
    }


    private void showToast(String toastText, int duration) {
        new StringBuilder().append("TOAST:").append(toastText);
        // Text equal to AppState.suppressedToastText is never shown.
        if (toastText.equals(AppState.suppressedToastText)) return;

        // Only one toast reference is kept; the previous one is released before a new one is
        // built.
        if (toast != null) {
            toast.h();
            toast = null;
        }

        toast = new
                SuperActivityToast(this, SuperToast.Type.STANDARD);
        toast.setAnimations(SuperToast.Animations.FLYIN);
        toast.L(R.drawable.toastcolor);

        toast.S(25);
        toast.N(duration);
        toast.R(toastText);

        toast.T();
    }


    private boolean isOrderInfoHidden() {

        return preferences.getBoolean("defaultHideOrderInfo", false);
    }

    // true detaches the text watchers while fields are filled in from code
    private void suspendTextWatchers(boolean suspend) {
        if (suspend) {
            lastNameEdit.removeTextChangedListener(textWatcher);
            firstNameEdit.removeTextChangedListener(textWatcher);
            dataEdit.removeTextChangedListener(textWatcher);
            breakField.removeTextChangedListener(textWatcher);
            addressEdit.removeTextChangedListener(textWatcher);
            beforeInput.removeTextChangedListener(textWatcher);
            durationField.removeTextChangedListener(textWatcher);
            emailEdit.removeTextChangedListener(textWatcher);
            codeField.removeTextChangedListener(textWatcher);
            filterField.removeTextChangedListener(textWatcher);
            smsCheckBox.setOnClickListener(null);
            return;
        }
        smsCheckBox.setOnClickListener(this);
        lastNameEdit.addTextChangedListener(textWatcher);
        firstNameEdit.addTextChangedListener(textWatcher);
        dataEdit.addTextChangedListener(textWatcher);
        breakField.addTextChangedListener(textWatcher);
        addressEdit.addTextChangedListener(textWatcher);
        beforeInput.addTextChangedListener(textWatcher);
        durationField.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);
        codeField.addTextChangedListener(textWatcher);
        filterField.addTextChangedListener(textWatcher);
    }

    /**
     * The filter is matched against the lowercased name, so it must already be lowercase. An empty
     * filter keeps every row.
     */
    protected void filterItemCursor(String filter) {
        MatrixCursor sourceCursor = this.employeeCursor2;
        if (sourceCursor == null) {
            return;
        }
        sourceCursor.moveToFirst();
        // Matching rows are renumbered from 0, and their price is always "NA".
        emptyCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
        int nameIndex = this.employeeCursor2.getColumnIndex("name");
        int itemIdIndex = this.employeeCursor2.getColumnIndex("itemid");
        int rowId = 0;
        while (!this.employeeCursor2.isAfterLast()) {
            String name = this.employeeCursor2.getString(nameIndex);
            String itemId = this.employeeCursor2.getString(itemIdIndex);
            if (name.toLowerCase().contains(filter)) {
                emptyCursor.addRow(new Object[]{rowId, name, "NA", itemId});
                rowId++;
            }
            this.employeeCursor2.moveToNext();
        }
        serviceManager.updateItemCursor(false, emptyCursor);
    }

    void showEmployeePopup(int viewId, final boolean includeAll, final String allowedEmployeeId) {
        // State 4 is set below when hours editing starts; opening the popup again leaves that mode
        // first.
        if (actionState == 4) {
            resetToDefault();
        }
        // Managers, or a current employee id equal to the all id, may change the employee;
        // everyone else gets a toast.
        if (!AppState.isManager && !AppState.currentEmployeeId.equals(getString(R.string.allid))) {
            ToastHelper.showToast(this.context, "YOU DO NOT HAVE PERMISSIONS TO CHANGE EMPLOYEE", Toast.LENGTH_LONG);
            return;
        }
        final PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(), findViewById(viewId));
        employeeNames = new ArrayList<>();
        employeeIds = new ArrayList<>();
        serviceManager.loadEmployees(false, employeeNames, employeeIds, allEmployeeIds, allEmployeeNames);
        // entry 0 is only offered when includeAll is set
        int index = !includeAll ? 1 : 0;
        try {
            for (; index < employeeIds.size(); index++) {
                // The menu item id is the list index, so the click handler can index employeeIds
                // and employeeNames directly.
                popup.getMenu().add(0, index, 1, employeeNames.get(index));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new StringBuilder().append("got Employee:").append(item.getItemId());
                int itemId = item.getItemId();
                String chosenId = employeeIds.get(itemId);
                // When allowedEmployeeId is given, only that employee may be chosen.
                if (allowedEmployeeId != null && !allowedEmployeeId.equals(chosenId)) {
                    ToastHelper.showToast(context, "MUST BE ADMIN OR MANAGER TO CHANGE THIS EMPLOYEES HOURS", Toast.LENGTH_SHORT);
                } else {
                    selectedEmployeeId = chosenId;
                    weekView.setEmployeeView(false);
                    employeeName = employeeNames.get(itemId);
                    new StringBuilder().append("got employee id:").append(selectedEmployeeId);
                    employeeSelected = true;
                    selectEmployee(selectedEmployeeId);
                    // Hours editing starts only when entry 0 was hidden and the menu title still
                    // reads settings; the title change then stops it from starting twice.
                    if (!includeAll && settingsMenuItem.getTitle().toString()
                            .equals(getString(R.string.settings))) {
                        settingsMenuItem.setTitle(getString(R.string.savehours));
                        weekView.startHoursEditing();
                        toggleSideBar();
                        actionState = 4;
                        if (AppState.isManager) {
                            showActionPrompt(R.drawable.refresh,
                                    getString(R.string.available),
                                    getString(R.string.cancelb), 300);
                        }
                        weekView.showAvailableHours(dayFlags,
                                serviceManager.adjustAlpha(highlightColor, 0.5F));
                    }
                }
                popup.dismiss();
                return true;
            }
        });
        popup.show();
    }

    void resetEmployeeView(boolean reload) {
        AppState.actionBar.hide();
        if (addButton != null) {
            addButton.setVisibility(View.VISIBLE);
        }
        if (AppState.isManager) {
            if (menuItem != null) {
                menuItem.setVisible(true);
            }
        }
        // Selection goes back to the all-employees id and name; the lists are reloaded only when
        // reload is true.
        selectedEmployeeId = getString(R.string.allid);
        employeeName = getString(R.string.allemployees);
        if (reload) {
            employeeNames = new ArrayList<>();
            employeeIds = new ArrayList<>();
            serviceManager.loadEmployees(false, employeeNames, employeeIds, allEmployeeIds, allEmployeeNames);
            selectEmployee(selectedEmployeeId);
        }
        applyViewSettings(1, 8, 15, 0, true);
        weekView.setEmployeeView(true);
    }

    /**
     * Every appointment of this employee that starts within one hour of the event start gets the
     * same status. For example, a 10:00 event also updates one at 10:45.
     */
    void setAppointmentStatus(AppointmentEvent event, String status, String employee) {
        new StringBuilder().append("setting status to:").append(status);
        if (status.equals("locked"))
            ToastHelper.showToast(context, "APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED", Toast.LENGTH_SHORT);

        // first get the appointments in the hour from the event start
        Cursor cursor = database.findAppointmentsInWindow(event.getStart().getTimeInMillis(),
                1000 * 60 * 60L + event.getStart().getTimeInMillis(), employee);
        if(cursor != null) {
            // Rows are read from the cursor's current position without a move to the first row.
            while (!cursor.isAfterLast()) {
                long uuid = cursor.getLong(cursor.getColumnIndexOrThrow("uuid"));
                database.setAppointmentStatus(uuid, status);
                cursor.moveToNext();
            }

        }

        if(cursor != null) cursor.close();
        // For "ordermade", the week view is not refreshed here.
        if (!status.equals("ordermade"))
            weekView.refreshEvents();
    }

    /**
     * Stores a time-off block at the pending event's date and time, for duration minutes.
     */
    void addTimeOff(int duration, String forEmployee) {
        try {
            JSONObject jsonObject = new JSONObject();
            int hourOfDay = pendingEvent.eventDate.get(Calendar.HOUR_OF_DAY);
            int min = pendingEvent.eventDate.get(Calendar.MINUTE);
            new StringBuilder().append("gst hour of day:").append(hourOfDay).append(" min:").append(min).append(" employee:")
                    .append(forEmployee);
            jsonObject.put("employee", forEmployee);
            // The customer id is the first 8 characters of the account id plus "99999". A shorter
            // account id throws, and nothing is saved.
            jsonObject.put("customer", AppState.accountId.substring(0, 8) + "99999");
            jsonObject.put("shour", hourOfDay);
            jsonObject.put("smin", min);
            jsonObject.put("smonth", pendingEvent.eventDate.get(Calendar.MONTH));
            jsonObject.put("syr", pendingEvent.eventDate.get(Calendar.YEAR));
            // "none" here makes saveAppointment store the status "fixed".
            jsonObject.put("textc", "none");
            jsonObject.put("textcb", 60);
            jsonObject.put("texte", "none");
            jsonObject.put("texteb", 1);
            jsonObject.put("sdom", pendingEvent.eventDate.get(Calendar.DAY_OF_MONTH));
            jsonObject.put("dur", duration);
            jsonObject.put("data", "TIME, OFF" + ":~:" + "TIME OFF::");

            saveAppointment(jsonObject);
        } catch (Exception ex) {
        }

    }

    void addListEntry(String id, String name) {
        new StringBuilder().append("added:").append(name).append(" using id:").append(id);
        listIds.add(id);
        listNames.add(name);
    }

    /**
     * The keyboard is hidden and the soft input mode fixed before dismissing, so it does not come
     * back when the dialog closes.
     */
    void hideDialogKeyboard(Dialog dialog) {
        View v = dialog.getCurrentFocus();
        if (v == null) v = new View(this);
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                0);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.dismiss();
        hideKeyboard();
    }

    /**
     * Both lists are cleared together, which keeps the ids and names aligned by index.
     */
    void clearLists() {
        listIds.clear();
        listNames.clear();
        refreshListEntries();
    }
}
