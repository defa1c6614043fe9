package us.velrodor.scheduler;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import java.util.ArrayList;
import java.util.List;

import agenda.util.AgendaCursor;
import agenda.util.AppState;
import service.OrderService;
import app.schedule.store.ScheduleDatabase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ListActivity implements
        AdapterView.OnItemClickListener
        ,RobotoCalendarView.d_2
        ,View.OnClickListener
        ,WeekView.i_2
        ,WeekView.f_2
        ,WeekView.g_2
        ,WeekView.e_2
        , WeekView.j_2
        ,WeekView.d_2 {

    private static final String TAG = MainActivity.class.getSimpleName();

    private int lastScrollPosition;
    private int lastScrollOffset;

    private ReportController listHelper;

    private OrderService orderService;

    private CheckBox checkBox;

    private MenuItem menuItem;

    private WeekView weekView;

    public Context context = this;

    private int displayMonth = -1;

    private boolean busy2 = false;

    AgendaCursorAdapter agendaAdapter = null;
    ListCursorAdapter customerAdapter = null;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter defaultServiceAdapter = null;
    ListCursorAdapter columnAdapter = null;
    ListCursorAdapter calendarTask = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter categoriesAdapter = null;
    ListCursorAdapter commissionAdapter = null;

    public boolean hideOrderInfo = true;

    private EmployeeScheduleCache serviceManager = null;
    private AgendaCursor calendarController = null;
    private CustomerListCache appointmentLoader = null;
    private AppointmentCursorLoader calendarStore = null;

    MatrixCursor employeeCursor2 = null;
    MatrixCursor emptyCursor = null;

    private boolean busy = false;
    private final ToastHelper toaster = new ToastHelper();

    private SharedPreferences preferences = null;

    private int refreshCount = 0;

    private String defaultDuration2 = "60";

    private boolean initialized = false;

    private String selectedEmployeeId = "";
    private String employeeName = "";

    public List<String> employeeNames = null;
    public List<String> employeeIds = null;

    private String customerId = null;

    private Button addCustomerButton = null;

    private boolean firstLoad = true;

    List<String> serviceIds2 = new ArrayList<>();

    private boolean busy3 = false;

    private ScheduleDatabase database = null;

    /**
     * Loads the merchant's items into the two item cursors, either from the server or from
     * preferences, then asks appointmentLoader to reload.
     */
    private class ItemLoadTask extends AsyncTask<Boolean, Void, Void> {

        boolean category = false;

        boolean abort = false;

        Boolean force = true;

        @Override
        protected Void doInBackground(Boolean... params) {
            force = params[0];
            // A second load that starts while another is fetching ends at once, and its
            // onPostExecute does nothing.
            if(busy3){
                abort = true;
                return null;
            }

            // If the caller does not force a fetch, the network is skipped whenever an "itemIds"
            // preference exists. onPostExecute then rebuilds both cursors from preferences. If no
            // such preference exists, the fetch runs as if forced.
            if (!force) {
                String itemIds = preferences.getString("itemIds", "none");
                if (itemIds.equals("none")) {
                    force = true;
                }else {
                    return null;
                }
            }

            // The flag is set only after the preference check, so a load served from preferences
            // never blocks a later forced load.
            busy3 = true;

            try {
                if (employeeCursor2 != null)
                    employeeCursor2.close();
                employeeCursor2 = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
                int count = 0;
                int findex = 1;
                // A non-empty serviceIds2 means one paged fetch per category id. Otherwise a
                // single paged fetch covers all of the merchant's items.
                if (MainActivity.this.serviceIds2.size() > 0) {
                    findex = MainActivity.this.serviceIds2.size();
                    category = true;
                }

                for (int cindex = 0; cindex < findex; cindex++) {
                    int offset = 0;
                    int size = 0;
                    // Pages hold up to 500 items, and the loop asks again only when a page comes
                    // back full. With 1200 items the offsets are 0, 500 and 1000, and the third
                    // page of 200 ends the loop. An empty or failed response also ends paging for
                    // that category.
                    do {
                        size = 0;

                        String uri = category ?
                                "/v3/merchants/" + AppState.merchantId + "/categories/" + MainActivity.this.serviceIds2.get(cindex) +
                                        "/items?expand=items" + "&limit=500&offset=" + offset :
                                "/v3/merchants/" + AppState.merchantId + "/items?limit=500&offset=" + offset;

                        String url = AppState.baseUrl+uri;

                        String response = "";
                        try {
                            response = AppUtils.httpGet(url);
                        }catch (Exception ex){
                        }
                        if (!TextUtils.isEmpty(response)) {
                            JSONArray jarray = ((JSONObject) new JSONTokener(response).nextValue()).getJSONArray("elements");
                            for (int index = 0; index < jarray.length(); index++) {
                                JSONObject service = jarray.getJSONObject(index);
                                String itemId = null;
                                // Elements without an id, or with an id but no name, add no row.
                                // count only rises on added rows, so _id runs 0, 1, 2 with no
                                // gaps.
                                if (service.has("id")) {
                                    itemId = service.getString("id");
                                } else {
                                    continue;
                                }
                                if (service.has("name")) {

                                    employeeCursor2.addRow(new Object[]{count++, service.getString("name"), "NA", itemId});
                                }

                            }
                            // A full page means there may be more items at the next offset
                            if (jarray.length() >= 500) {
                                offset += 500;
                                size = 1;
                            }
                        }
                    } while (size > 0);
                }
            }catch (Exception ex){
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // An aborted run returns before clearing busy3, so only the run that set the flag
            // clears it; the run still fetching keeps it.
            if(abort){
                return;
            }

            busy3 = false;

            if(emptyCursor != null)
                emptyCursor.close();
            if (force) {
                // After a forced load, emptyCursor and employeeCursor2 refer to the same cursor
                // object, so closing either closes both.
                emptyCursor = employeeCursor2;
                MainActivity.this.serviceManager.updateItems(category, employeeCursor2);
            } else {
                MainActivity.this.serviceManager.loadItemsFromPrefs();
                try {
                emptyCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});

                employeeCursor2 = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
                // The preferences hold colon-separated lists, and the entry before the first colon
                // is never read. Later entries go in pairs: odd positions to emptyCursor, even
                // positions to employeeCursor2. nameArray must have at least as many entries as
                // idArray.
                String[] idArray = preferences.getString("itemIds", "none").split(":");
                String[] nameArray = preferences.getString("itemNames", "none").split(":");

                    for (int index = 0; index < idArray.length; ) {
                        emptyCursor.addRow(new Object[]{index, nameArray[index+1],"NA",idArray[index+1]});
                        employeeCursor2.addRow(new Object[]{index+1, nameArray[index+2],"NA",idArray[index+2]});
                        index += 2;
                    }
                }catch (Exception ex){
                    return;
                }
            }

            appointmentLoader.startReload();
        }
    }

    /**
     * Handles app refresh broadcasts. The int extra "data" picks the action, and any error, such
     * as missing extras, is swallowed.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals("us.velrodor.refresh")) {
                try {
                    int flag = intent.getExtras().getInt("data");

                    String message = "";

                    switch(flag){
                        case 25:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    agendaAdapter.swapCursor(calendarController.buildResultCursor());
                                }
                            });
                            break;

                        case 55:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(), "REFRESH COMPLETE", 0);
                                }
                            });
                            break;

                        case 220:
                            // With no employee set, admin devices only get a toast. Other devices
                            // are asked to log in again. Either way no employee is loaded.
                            if (AppState.employeeId.equals("NONE")) {
                                if (AppState.adminDevice) {
                                    ToastHelper.showToast(context, "SYNC NOT REQUIRED ON THIS DEVICE.", 0);
                                } else {
                                    ToastHelper.showToast(context, "EMPLOYEE PIN NOT FOUND. PLEASE TRY AGAIN", 0);
                                    promptEmployeeLogin(false);
                                }
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        selectedEmployeeId = AppState.employeeId;
                                        // The "all" id shows the menu item only on admin devices.
                                        // A specific id hides it and takes the name at the
                                        // matching index of employeeIds, which must stay parallel
                                        // to employeeNames. If no id matches, employeeName keeps
                                        // its previous value.
                                        if (selectedEmployeeId.equals(getString(R.string.allid))) {
                                            employeeName = getString(R.string.allemployees);
                                            if (AppState.adminDevice) {
                                                menuItem.setVisible(true);
                                            }
                                        } else {
                                            menuItem.setVisible(false);
                                            for (int index = 0; index < employeeIds.size(); index++) {
                                                if (employeeIds.get(index).equals(selectedEmployeeId)) {
                                                    employeeName = employeeNames.get(index);
                                                }
                                            }
                                        }
                                        // For any id other than "12345", the week view leaves
                                        // employee view.
                                        if (!selectedEmployeeId.equals("12345")) {
                                            weekView.setEmployeeView(false);
                                        }
                                        loadEmployee(selectedEmployeeId);
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            break;

                        case 91:
                            //refresh appointment list
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    listAdapter.swapCursor(calendarStore.getCustomerRows());
                                }
                            });

                            break;

                        case 92:
                            // If an employee extra is present, the toast names that employee, and
                            // a lookup result of "none" suppresses the toast. Without that extra,
                            // the "message" extra is shown as it is.
                            String reminder = intent.getStringExtra("employee");

                            if(reminder != null) {
                                String employee = serviceManager.getEmployeeName(reminder);
                                if (!employee.equals("none"))
                                    message = "LAST SERVICED BY:" + serviceManager.getEmployeeName(reminder);
                                else {
                                    return;
                                }
                            }else{
                                reminder = intent.getStringExtra("message");
                                message = reminder;
                            }

                            final String n = message;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(), n, 0);
                                }
                            });


                            break;

                        case 29:
                            ToastHelper.showToast(context, "PROBLEM WITH REPORT EMAIL", 0);
                            break;

                        case 30:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listHelper != null) {
                                        reportAdapter.swapCursor(listHelper.buildResultCursor(false));
                                    }
                                }
                            });

                            break;

                        case 31:

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listHelper != null) {
                                        reportAdapter.swapCursor(listHelper.buildResultCursor(true));
                                    }
                                }
                            });

                            break;

                        case 50:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(appointmentLoader.copySnapshot());
                                }
                            });

                            break;

                        case 51:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(appointmentLoader.copySnapshot());
                                }
                            });
                            // Unlike the cursor swap, the customer reset and refresh run directly
                            // here and are not posted to the UI thread.
                            calendarStore.setCustomerId(null);
                            calendarStore.setShowCustomOrders(isOrderInfoHidden());
                            calendarStore.refresh();

                            break;

                        case 52:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(appointmentLoader.copySnapshot());
                                }
                            });
                            break;

                        case 53:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(),
                            "REFRESHING CUSTOMER LIST. PLEASE WAIT. DO NOT TAP THE REFRESH BUTTON AGAIN", 0);

                                }
                            });
                            break;

                        case 209:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyFilter(true);
                                    columnAdapter.swapCursor(serviceManager.getSummaryCursor());
                                    calendarTask.swapCursor(serviceManager.getSummaryCursor());

                                }
                            });

                            break;

                        case 210:
                        case 212:

                            ToastHelper.showToast(context, "PLEASE SET DEFAULT SERVICE CATEGORIES", 1);
                            break;

                        case 211:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyFilter(true);

                                    commissionAdapter.swapCursor(serviceManager.getCommissionCursor());

                                }
                            });

                            break;

                        default:

                            // Every unlisted flag marks busy2 and reloads the currently selected
                            // employee.
                            busy2 = true;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadEmployee(selectedEmployeeId);
                                }
                            });

                            break;

                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Creates a customer, or updates one when "update" holds its id. It records the returned id in
     * customerId and the local cache, then reloads the customer list.
     */
    private class CustomerSaveTask extends AsyncTask<JSONObject, Void, Void> {
        JSONObject cjo = null;
        String firstName = "";
        String lastName = "";
        String phoneNumber = "";
        String emailAddress = "";
        String completion = null;

        @Override
        protected void onPostExecute(Void result) {
            // The toast and button reset depend only on customerId being set.
            if (MainActivity.this.customerId!= null) {
                ToastHelper.showToast(context, (cjo.has("update") ? "UPDATED CUSTOMER: " :
                        getString(R.string.addnew) + " ") + completion, 0);

                addCustomerButton.setText("Add Customer");
                addCustomerButton.setEnabled(false);
                addCustomerButton.getBackground().clearColorFilter();

            }

            // A "CompleteSave" key chains straight into saving the appointment whenever it is
            // present.
            if(cjo.has("CompleteSave")){
                if (!saveAppointment(cjo)) {
                    ToastHelper.showToast(context, "PROBLEM SAVING APPOINTMENT", 0);
                }
            }
        }

        @Override
        protected final Void doInBackground(JSONObject... params) {

            // The input must carry "fn", "ln", "ph" and "em". If one is missing, the whole save is
            // skipped and customerId is left as it was.
            cjo = params[0];
            try {
                firstName = cjo.getString("fn");
                lastName = cjo.getString("ln");
                phoneNumber = cjo.getString("ph");
                emailAddress = cjo.getString("em");

                String urlString = "";

                JSONObject data = new JSONObject();

                if (cjo.has("update")) {
                    String customerId = cjo.getString("update");
                    urlString = "/v3/merchants/" + AppState.merchantId + "/customers/" + customerId;
                    data.put("id", customerId);
                } else {
                    urlString = "/v3/merchants/" + AppState.merchantId + "/customers";
                }

                data.put("lastName", lastName);
                data.put("firstName", firstName);

                JSONArray jarray = new JSONArray();
                // Values of one character or less, including empty ones, are not sent.
                if (emailAddress.length() > 1) {
                    JSONObject ejo = new JSONObject();
                    ejo.put("emailAddress", emailAddress);
                    jarray.put(ejo);
                    data.put("emailAddresses", jarray);
                }

                jarray = new JSONArray();
                if (phoneNumber.length() > 1) {
                    JSONObject pjo = new JSONObject();
                    pjo.put("phoneNumber", phoneNumber);
                    jarray.put(pjo);
                    data.put("phoneNumbers", jarray);
                }
                data.put("marketingAllowed", true);

                String response = AppUtils.httpPost(AppState.baseUrl+urlString, data.toString());

                // An empty response leaves customerId, the cache and the customer list untouched.
                if (TextUtils.isEmpty(response))
                    return null;

                JSONObject returnObject = new JSONObject(response);

                if (returnObject.has("id")) {
                    MainActivity.this.customerId = returnObject.getString("id");

                    completion = firstName + " " + lastName;
                    // Cache values join the four fields with "::". For example, "Ann", "Lee",
                    // "555", "" gives "Ann::Lee::555::".
                    if (cjo.has("update"))
                        database.updateCache(MainActivity.this.customerId, firstName + "::" + lastName + "::" + phoneNumber + "::" + emailAddress);
                    else
                        database.insertCache(MainActivity.this.customerId, firstName + "::" + lastName + "::" + phoneNumber + "::" + emailAddress);
                } else {
                    MainActivity.this.customerId = null;
                }
                // The reload runs whether or not the response held an id, but not after an
                // exception.
                appointmentLoader.invalidateCache(true);
                appointmentLoader.startReload();
            } catch (Exception ex) {
            }

            return null;
        }
    }

}
