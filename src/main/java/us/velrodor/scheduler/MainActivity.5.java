package us.velrodor.scheduler;

import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import agenda.EmployeeSchedule;
import android.accounts.Account;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import app.schedule.store.ScheduleDatabase;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener,
        RobotoCalendarView.CalendarListener, View.OnClickListener, WeekView.EventClickListener,
        WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener,
        WeekView.ScrollListener, WeekView.MonthChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private EditText durationField;
    private EditText addressEdit;
    private EditText breakField;
    private ServiceConnection serviceConnection;
    private b0.a_2 orderService;
    private ServiceConnection cloverConnection;
    private z.a_2 employeeService;
    private Account account;
    private a0.a_2 inventoryService;
    private ServiceConnection inventoryServiceConnection;
    private CheckBox optionCheckBox;
    private WeekView weekView;
    private boolean[] availabilityMask;
    public Context context = this;
    private int shownMonth = -1;
    private int shownYear = -1;
    private boolean reloadWeekView = false;
    ListCursorAdapter employeeListAdapter = null;
    ListCursorAdapter serviceListAdapter = null;
    ListCursorAdapter appointmentAdapter = null;
    ListCursorAdapter customerListAdapter = null;
    private ServiceManager serviceManager = null;
    private EmployeeSchedule employeeSchedule = null;
    private SessionState session = null;
    private SharedPreferences preferences = null;
    private int actionState = 0;
    private boolean editing = false;
    private AppointmentData pendingEvent = new AppointmentData();
    private boolean changed = false;
    private String defaultDuration = "48";
    private int baseTextSize = 0;
    private int displayOffset = 0;
    private boolean useNickName = false;
    private String defaultDuration2 = "60";
    private boolean confirmed = false;
    private boolean dataLoaded = false;
    private AppointmentDetails selectedCustomer = null;
    private boolean inventoryServiceBound = false;
    private String currentEmployeeId = "";
    private String currentEmployeeName = "";
    private int employeeColor = -13339077;
    public List<String> employeeIds = null;
    private String employeeId = null;
    private String customerId = null;
    private Button updateButton = null;
    private boolean defaultsPending = true;
    private boolean autoSelect = true;
    List<String> serviceNames = new ArrayList<>();
    List<String> serviceIds = new ArrayList<>();
    private MatrixCursor cursorResult = null;
    List<String> serviceIds2 = new ArrayList<>();
    List<String> serviceNames2 = new ArrayList<>();
    private List<String> allEmployeeNames = new ArrayList<>();
    private List<String> allEmployeeIds = new ArrayList<>();
    private boolean initialized = false;
    private ScheduleDatabase database = null;

    /**
     * Binds the order service. It skips the bind only while an earlier connection is live, since
     * confirmed is set on connect and cleared on disconnect.
     */
    private void bindOrderService() {
        if(confirmed&&serviceConnection!=null) {
            return;
        }
        serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            orderService = b0.a_2.a_3.l(service);
            confirmed=true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            orderService = null;
            confirmed=false;
        }

    };

        Intent intent = new Intent("com.clover.intent.action.ORDER_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        // If no service handles the action, info is null and the next line throws.
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.intent.action.ORDER_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);


    }

    /**
     * Reads stored defaults only while defaultsPending is set; restart forces a fresh read. The
     * flag clears only at the end, so an exception leaves it set and the next call retries.
     */
    private void loadDefaults(boolean restart) {
        if(restart){
            defaultsPending=true;
        }
        if (!defaultsPending) {
            return;
        }
        String time;
        time = preferences.getString("defaultEventTime", "60");
        defaultDuration2 = time;
        time = preferences.getString("defaultSMSTime", "48");
        defaultDuration = time;
        time = preferences.getString("defaultFontIncrease", "0");
        try {
            // A font increase that does not parse as an integer falls back to 0.
            baseTextSize = Integer.parseInt(time);
        } catch (Exception e) {
            baseTextSize = 0;
        }

        useNickName = preferences.getBoolean("defaultUseNickName", false);

        String[] ids;
        String[] names;

        serviceIds2.clear();
        serviceNames2.clear();
        time = preferences.getString("defaultSelectedServices", "");
        // An empty string means nothing is stored and skips the split. Names and ids are
        // colon-joined lists paired by index, and the loop follows the ids list. For example,
        // "Cut:Color" with "11:22" gives two pairs.
        if (!time.equals("")) {
            names = time.split(":");
            time = preferences.getString("defaultSelectedServiceIds", "");
            ids = time.split(":");
            for (int i = 0; i < ids.length; i++) {
                serviceIds2.add(ids[i]);
                serviceNames2.add(names[i]);
            }
            this.refreshWeekAdapter();
        }


        allEmployeeNames.clear();
        allEmployeeIds.clear();
        time = preferences.getString("defaultChosenEmployees", "");
        if (!time.equals("")) {
            names = time.split(":");
            time = preferences.getString("defaultChosenEmployeeIds", "");
            ids = time.split(":");
            for (int i = 0; i < ids.length; i++) {
                // Empty id entries, such as those from "a::b", are skipped.
                if (!ids[i].equals("")) {
                    allEmployeeNames.add(ids[i]);
                    allEmployeeIds.add(names[i]);
                }
            }
            this.refreshDayAdapter();
        }

        defaultsPending=false;


    }

    /**
     * Resolves the customer behind a tapped event. loadAppointment's key containing "99999" marks
     * time off. Any cache miss, name mismatch or exception falls back to CustomerLookupTask.
     * refreshList runs only when the cached customer matches.
     */
    private void handleEventClick(AppointmentEvent apt) {
        try {
            String my = loadAppointment(apt.getStartTime());
            // A state of 0 gets one refresh before the check below. If it is still 0, every
            // regular appointment goes through the lookup task.
            if(session.getState()==0) {
                session.refreshState();
            }
            if (!my.contains("99999") && session.getState()==0) {
                new CustomerLookupTask().execute(apt);
                return;
            } else {
                pendingEvent.eventDate = apt.getStart();
                // time off entries are not regular appointments
                if (my.contains("99999")) {
                    // Action state 3 deletes the time off. In any other state the notice is shown
                    // and the state resets to 0.
                    if(actionState==3){
                        this.removeAppointments("TIME OFF DELETED", false);
                        return;

                    } else {
                        ToastHelper.showToast(this.context, "EMPLOYEE TIME OFF", 0);
                        actionState = 0;
                        return;
                    }

                } else if (actionState == 2) {
                    //otherwise we are rescheduling
                    if(pendingEvent.description.contains("locked")){
                        pendingEvent.appointment=null;
                        pendingEvent.description="";
                        actionState=0;
                        ToastHelper.showToast(this.context, "CANNOT CHANGE LOCKED APPOINTMENT", 0);
                        return;
                    }
                    // The stored appointment is what the next empty-slot tap moves. buildEvent
                    // labels it as rescheduling by comparing its getStartTime() with each row's
                    // uuid.
                    pendingEvent.appointment = apt;
                    hideList();
                    this.showToast(R.drawable.refresh, getString(R.string.tapnew), getString(R.string.cancelb), 30);

                    weekView.refresh();
                }
                selectedCustomer=null;
                selectedCustomer = new AppointmentDetails();
                Cursor cc = database.getCacheByCustomer(my);
                if (cc != null && cc.getCount() > 0) {
                    String name = cc.getString(cc.getColumnIndexOrThrow("customer"));
                    selectedCustomer.eventId = my;
                    customerId = my;
                    selectedCustomer.phone = "";
                    selectedCustomer.email = "";
                    String data = cc.getString(cc.getColumnIndexOrThrow("data"));
                    // Cache data is first, last, phone and email joined by "::". With 2 to 4
                    // parts, that many fields are filled; the rest stay "". For example,
                    // "Ann::Lee::555" sets a phone but no email.
                    String[] ddata = data.split("::");
                    if (ddata.length == 4) {
                        selectedCustomer.firstName = ddata[0];
                        selectedCustomer.lastName = ddata[1];
                        selectedCustomer.phone = ddata[2];
                        selectedCustomer.email = ddata[3];

                    } else if (ddata.length == 3) {
                        selectedCustomer.firstName = ddata[0];
                        selectedCustomer.lastName = ddata[1];
                        selectedCustomer.phone = ddata[2];
                    } else if (ddata.length == 2) {
                        selectedCustomer.firstName = ddata[0];
                        selectedCustomer.lastName = ddata[1];

                    }
                    if ( pendingEvent.comment != null) {
                        // The comment's first ":~:" segment is read as "Last, First". For example,
                        // "Lee, Ann" matches first name Ann and last name Lee. A mismatch closes
                        // the cursor and looks the customer up again.
                        String[] nextsplit = pendingEvent.comment.split(":~:");
                        if (nextsplit.length > 0) {
                            String[] getnames = nextsplit[0].split(", ");
                            if (getnames.length == 2) {
                                if (!selectedCustomer.firstName.equals(getnames[1]) || !selectedCustomer.lastName.equals(getnames[0])) {
                                    cc.close();
                                    new CustomerLookupTask().execute(apt);
                                    return;

                                }
                            }
                        }
                    }
                    cc.close();

                } else {
                    new CustomerLookupTask().execute(apt);
                    return;

                }
            }
        } catch (Exception e) {
            new CustomerLookupTask().execute(apt);
            return;
        }

        refreshList();

    }

    /**
     * Builds one week-view event from a schedule row. Its data holds the title, then ":~:", then
     * the services joined by "::".
     */
    private AppointmentEvent buildEvent(Cursor cursor) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        try {
            start.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("stime")));
            end.setTimeInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("etime")));
            long uuid = cursor.getLong(cursor.getColumnIndexOrThrow("uuid"));
            String customer = cursor.getString(cursor.getColumnIndexOrThrow("customer"));
            int textType = cursor.getInt(cursor.getColumnIndexOrThrow("texteb"));
            String[] parts = cursor.getString(cursor.getColumnIndexOrThrow("data")).split(":~:");
            String title = parts[0];
            String statusLabel = "";
            String services;
            if (parts.length > 1) {
                // show a shorter service summary unless the week view has room for more
                int maxLength;
                // The first service is cut to 25 characters in expanded mode, otherwise 15. "..."
                // is added when there are more than two "::" parts. For example, "Haircut and
                // Styling::Color::Wash" becomes "Haircut and Sty...".
                if (weekView.expandedMode) {
                    maxLength = 25;
                } else {
                    maxLength = 15;
                }
                String[] serviceParts = parts[1].split("::");
                if (serviceParts[0].length() > maxLength) {
                    services = serviceParts[0].substring(0, maxLength);
                } else {
                    services = serviceParts[0];
                }
                if (serviceParts.length > 2) {
                    services = services + "...";
                }
            } else {
                services = "";
            }
            String status = cursor.getString(cursor.getColumnIndexOrThrow("status")).toLowerCase();
            // In the all-employee view, employee and employeeColor are taken from each row. The
            // field therefore keeps the last row's color afterwards.
            String employee = currentEmployeeId;
            if (employee.equals(getString(R.string.allid))) {
                employee = cursor.getString(cursor.getColumnIndexOrThrow("employee"));
                employeeColor = serviceManager.getEmployeeColor(employee);
            }
            int color = -6155245;
            AppointmentEvent rescheduled;
            // The first matching branch wins, so the rescheduling mark overrides any stored
            // status. "locked" gets a label only on an exact match, but the color on any match.
            if (actionState == 2 && (rescheduled = pendingEvent.appointment) != null && rescheduled.getStartTime() == uuid) {
                statusLabel = getString(R.string.rescheduling);
            } else if (status.contains("checkedin")) {
                statusLabel = "Checked In";
                color = -11776948;
            } else if (status.contains("ordermade")) {
                statusLabel = "Ordered";
                color = -3092272;
            } else if (status.contains("locked")) {
                if (status.equals("locked")) {
                    statusLabel = "Locked";
                }
                color = -4913680;
            } else if (status.contains("noshow")) {
                statusLabel = "NO SHOW";
                color = -39424;
            } else if (status.contains(getString(R.string.cancel))) {
                statusLabel = getString(R.string.cancelled);
            } else if (status.contains(getString(R.string.resched))) {
                statusLabel = getString(R.string.reschedule);
                color = serviceManager.adjustColor(employeeColor, 0.45F);
            } else if (status.contains(getString(R.string.pending))) {
                statusLabel = getString(R.string.smspending);
                color = serviceManager.adjustColor(employeeColor, 0.3F);
            } else if (status.contains(getString(R.string.waiting))) {
                statusLabel = getString(R.string.smssent);
                color = serviceManager.adjustColor(employeeColor, 0.15F);
            } else {
                if (status.contains(getString(R.string.confirm2))) {
                    statusLabel = getString(R.string.confirmed);
                } else if (!status.contains(getString(R.string.fixed))) {
                    statusLabel = status.toUpperCase();
                }
                color = employeeColor;
            }
            // Time-off titles ignore both status and services.
            if (customer.contains("99999")) {
                title = "TIME OFF {" + serviceManager.getEmployeeName(employee) + "}";
            } else {
                if (services.length() > 0) {
                    title = title + " (" + services + ")";
                }
                if (statusLabel.length() > 0) {
                    title = title + "[" + statusLabel + "]";
                }
                if (currentEmployeeId.equals(getString(R.string.allid))) {
                    title = title + "{" + serviceManager.getEmployeeName(employee) + "}";
                }
            }
            AppointmentEvent event;
            // For texteb 3 or 4, event stays null. setColor then throws, the catch returns null,
            // and callers receive null as they do for any unreadable row.
            if (textType != 2) {
                if (textType != 3 && textType != 4) {
                    event = new AppointmentEvent(1L, title, start, end, 1, "none");
                } else {
                    event = null;
                }
            } else {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texte"));
                event = new AppointmentEvent(1L, title, start, end, 2, text);
            }
            event.setColor(color);
            event.setId(uuid);
            return event;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Switches the whole screen to one employee. The color is fetched before the availability mask
     * so the mask is tinted with it.
     */
    private void selectEmployee(String id) {
        currentEmployeeId = id;
        employeeColor = serviceManager.getEmployeeColor(id);
        serviceManager.loadEmployee(false, id, "");
        TextView view = (TextView) AppState.actionBar.getCustomView().findViewById(R.id.myemployee);
        view.setText(currentEmployeeName + "  ");
        view.setTextColor(employeeColor);
        boolean[] mask = availabilityMask = serviceManager.getAvailability(id, employeeIds);
        weekView.setAvailableHours(mask, serviceManager.adjustColor(employeeColor, 0.9F));
        initCalendar();
        refreshMonthCalendar();
        // reloadWeekView is consumed once. When set, it refreshes the week view instead of loading
        // the shown month.
        if (reloadWeekView) {
            reloadWeekView = false;
            weekView.refresh();
        } else {
            loadMonthEvents(shownMonth, shownYear);
        }
        employeeSchedule.setEmployee(id);
        employeeSchedule.refresh();
    }

    private boolean useAlternateFont() {
        return preferences.getBoolean("defaultUseAlternateFont", false);
    }



    /**
     * Fields start as empty strings rather than null, and duration starts at "48".
     */
    public class AppointmentData {
        public Calendar eventDate;
        public AppointmentEvent appointment;
        public String customerName = "";
        public String customerPhone = "";
        public String endText = "";
        public String duration = "48";
        public String description = "";
        public String comment = "";
        public String lockState = "none";
        public long eventUuid = 0;

        AppointmentData() {
        }
    }

    private class AppointmentDetails {
        String eventId = "";
        String firstName = "";
        String lastName = "";
        String phone = "";
        String email = "";
    }

    /**
     * Unlike the other binds, this has no guard: each call makes a new connection and binds again.
     * On connect it passes the service to serviceManager, so serviceManager must exist by then.
     */
    private void bindInventoryService() {


    inventoryServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inventoryService = a0.a_2.a_3.l(service);
            inventoryServiceBound=true;
            serviceManager.setItemRepository(inventoryService);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            inventoryService = null;
            inventoryServiceBound=false;
        }

    };

        Intent intent = new Intent("com.clover.sdk.inventory.intent.action.INVENTORY_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.sdk.inventory.intent.action.INVENTORY_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
        bindService(intent, inventoryServiceConnection, BIND_AUTO_CREATE);


    }



    /**
     * Binds the employee service, skipping only while dataLoaded shows an earlier connection is
     * live.
     */
    private void bindEmployeeService() {
        if(dataLoaded&&cloverConnection!=null){
            return;
        }
    cloverConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            employeeService = z.a_2.a_3.l(service);
         dataLoaded=true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            employeeService = null;
            dataLoaded=false;
        }

    };

        Intent intent = new Intent("com.clover.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
      bindService(intent, cloverConnection, BIND_AUTO_CREATE);




    }

    /**
     * Fills the duration, unaccounted and break fields from the chosen services. It sums each
     * service's time, keeps the smallest nonzero unaccounted value and the largest break. For
     * example, services timed 30/10/5 and 45/0/15 give 75, 10 and 15.
     */
    private void applyFilter(boolean ischoice) {

        try {

            // When ischoice is set and either value holds something other than "0", the fields are
            // left as they are. Any exception in this check is ignored and filling goes on.
            if (pendingEvent.customerPhone != null && pendingEvent.endText != null) {
                if (ischoice && (!pendingEvent.customerPhone.equals("0") || !pendingEvent.endText.equals("0"))) {
                    return;
                }
            }
        } catch (Exception e) {
        }

        if (employeeId == null) {
            updateItemCursor();
            return;
        }

        if (employeeId.equals("")) {
            updateItemCursor();
            return;
        }
        if (serviceManager.getItemCount() == 0) {
            updateItemCursor();
            return;
        }
        // The all-employee id skips per-service timing entirely. It uses the default event time
        // and zero for the other two fields.
        if (employeeId.equals(getString(R.string.allid))) {
            durationField.setText(defaultDuration2);
            addressEdit.setText("0");
            breakField.setText("0");
            updateItemCursor();
            return;
        }
        int defaultDelay = 60;
        int durationValue = 0;
        // 900 acts as the "no nonzero value seen" mark. It is written out as 0 further down.
        int unaccounted2 = 900;
        int maxBreak = 0;
        for (int i = 0; i < serviceNames.size(); i++) {
            int delay;
            int unaccounted;
            int breakValue;
            try {
                serviceManager.loadTimes(serviceNames.get(i));
                delay = serviceManager.getTimeValue(1);
                unaccounted = serviceManager.getTimeValue(2);
                breakValue = serviceManager.getTimeValue(3);
            } catch (Exception e) {
                // If a service's times cannot be loaded, it counts as the default event time, or
                // 60 if that default does not parse. It adds nothing to unaccounted or break.
                int fallback = defaultDelay;
                try {
                    fallback = Integer.parseInt(defaultDuration2);
                } catch (Exception e2) {
                }
                delay = fallback;
                unaccounted = 0;
                breakValue = 0;

            }
            // Services with no positive time are dropped from both lists at the same index so
            // names and ids stay paired. i-- revisits the slot the next entry shifted into.
            if (delay <= 0) {
                serviceNames.remove(i);
                serviceIds.remove(i);
                i--;
            } else {
                durationValue += delay;
                if (unaccounted < unaccounted2 && unaccounted != 0) {
                    unaccounted2 = unaccounted;
                }
                if (breakValue > maxBreak) {
                    maxBreak = breakValue;
                }
            }
        }

        // A total of 0 or 1 is replaced by the default event time, and unaccounted and break are
        // zeroed with it.
        if (durationValue <= 1) {
            try {
                //lets reload default and apply that solid time
                durationValue = Integer.parseInt(defaultDuration2);

            } catch (Exception e) {
                durationValue = defaultDelay;
            }
            unaccounted2 = 0;
            maxBreak = 0;
        }
        updateItemCursor();
        // With autoSelect off, the service list still refreshes but the three fields keep whatever
        // they held.
        if(!autoSelect){
            return;
        }
        // editing is true only while the three fields are being filled here.
        editing=true;
        this.setTextWatchersEnabled(true);
        durationField.setText(Integer.toString(durationValue));
        if(unaccounted2==900){
            unaccounted2=0;
        }
        addressEdit.setText(Integer.toString(unaccounted2));
        breakField.setText(Integer.toString(maxBreak));
        editing=false;
        this.setTextWatchersEnabled(false);


    }

    /**
     * Rebuilds the appointment's service list on the UI thread, because it swaps the adapter's
     * cursor.
     */
    private void updateItemCursor() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //add check of changes made then fill up updatable bar
                if (changed && updateButton.getText().toString().contains(getString(R.string.update))) {
                    // locked appointments cannot be updated
                    if(pendingEvent.description.contains("locked")){
                        ToastHelper.showToast(context,"APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED",0);
                        return;

                    }

                    updateButton.setEnabled(true);

                }

                cursorResult = new MatrixCursor(new String[]{
                        "_id",
                        "name",
                        "price",
                        "itemid",

                });
                // Rows with an empty service name are skipped. _id counts only the rows kept, so
                // ids run 0..n-1 with no gaps.
                int ss = 0;
                for (int i = 0; i < serviceNames.size(); i++) {
                    if (serviceNames.get(i).equals("")) {
                        continue;
                    }

                    cursorResult.addRow(new Object[]{
                            ss,
                            serviceIds.get(i),
                            "",
                            serviceNames.get(i),

                    });
                    ss++;
                }
                appointmentAdapter.swapCursor(cursorResult);

            }
        });


    }


}
