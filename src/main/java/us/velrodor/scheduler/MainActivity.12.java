package us.velrodor.scheduler;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import agenda.util.AppState;
import clover.employee.EmployeeService;
import inventory.InventoryService;
import order.OrderService;
import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.base.Reference;
import com.clover.sdk.v3.inventory.Item;
import com.clover.sdk.v3.inventory.PriceType;
import com.clover.sdk.v3.order.LineItem;
import com.clover.sdk.v3.order.Order;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, RobotoCalendarView.OnDateSelectedListener, View.OnClickListener, WeekView.OnEmptyViewClickListener, WeekView.OnEventClickListener, WeekView.OnEventLongPressListener, WeekView.OnScrollListener, WeekView.OnMonthChangeListener, WeekView.OnDayClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    public Context context = this;
    private int displayMonth = -1;
    private int displayYear = -1;
    private boolean busy2 = false;
    private int switchMode = 0;
    boolean dirty = false;
    String filterEmployee = "";
    AgendaCursorAdapter agendaAdapter = null;
    ListCursorAdapter customerAdapter = null;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter defaultServiceAdapter = null;
    ListCursorAdapter columnAdapter = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter appointmentAdapter = null;
    ListCursorAdapter categoriesAdapter = null;
    ListCursorAdapter chosenEmployeeAdapter = null;
    ListCursorAdapter commissionAdapter = null;
    private EmployeeScheduleCache serviceManager = null;
    private MerchantSettings accountManager = null;
    private SharedPreferences preferences = null;
    private MenuItem settingsMenuItem;
    private AppointmentData pendingEvent = new AppointmentData();
    private boolean useNickName = false;
    private EmployeeService employeeService;
    private boolean dataLoaded = false;
    private OrderService orderService;
    private ResultStatus orderStatus = null;
    private AppointmentDetails selectedCustomer = null;
    private String selectedEmployeeId = "";
    private Order currentOrder = null;
    private InventoryService appointmentStore;
    private int gridHeight;
    private WeekView weekView;
    public List<String> employeeNames = null;
    public List<String> employeeIds = null;
    private String employeeId = null;
    private Button addCustomerButton = null;
    private boolean autoSelect = true;
    List<String> serviceNames = new ArrayList<>();
    private List<String> allEmployeeNames = new ArrayList<>();
    private List<String> allEmployeeIds = new ArrayList<>();
    private boolean started = false;

    /**
     * Runs one order action, passed as the first argument, off the main thread. Actions 5, 6 and 8
     * create the order if none is held and add the selected services; action 7 removes services.
     * resultCode tells onPostExecute which toast to show and whether to keep the saved order.
     */
    private class OrderUpdateTask extends AsyncTask<Integer, Void, Void> {
        int resultCode = 0;
        Integer action = 0;
        boolean orderCreated = false;

        @Override
        protected Void doInBackground(Integer... args) {
            this.action = args[0];
            try {
                // With no order in memory, the saved one is restored first. Its return value seeds
                // resultCode, and later steps may overwrite it.
                if (MainActivity.this.currentOrder == null) {
                    this.resultCode = MainActivity.this.restoreSavedOrder();
                }
                if (this.action.intValue() == 7) {
                    // Removal needs both an order and at least one selected service. Otherwise
                    // code 2 shows "NO ITEMS TO REMOVE".
                    if (MainActivity.this.currentOrder == null || MainActivity.this.serviceNames.size() == 0) {
                        this.resultCode = 2;
                        return null;
                    }
                    List<LineItem> lineItems = MainActivity.this.currentOrder.i();
                    if (lineItems == null) {
                        this.resultCode = 1;
                        return null;
                    }
                    List<String> itemIdsToDelete = new ArrayList<>();
                    for (LineItem lineItem : lineItems) {
                        String itemId = lineItem.g().d();
                        String itemNames = lineItem.j();
                        String selectedEmployeeName = MainActivity.this.serviceManager.getEmployeeName(MainActivity.this.employeeId);
                        for (int j = 0; j < MainActivity.this.serviceNames.size(); j++) {
                            // A line item is removed only when its g().d() matches a selected
                            // service and j() contains the selected employee's name. Each match is
                            // added to itemIdsToDelete before the call.
                            if (MainActivity.this.serviceNames.get(j).equals(itemId) && itemNames.contains(selectedEmployeeName)) {
                                itemIdsToDelete.add(lineItem.f());
                                MainActivity.this.orderService.removeLineItems(MainActivity.this.currentOrder.h(), itemIdsToDelete, MainActivity.this.orderStatus);
                                break;
                            }
                        }
                    }
                    return null;
                } else if (MainActivity.this.serviceNames.size() == 0) {
                    this.resultCode = 1;
                    return null;
                } else {
                    // A new order's h() value is written to preferences under "currentOrder" right
                    // away, so a later run can restore it.
                    if ((this.action.intValue() == 8 || this.action.intValue() == 5 || this.action.intValue() == 6) && MainActivity.this.currentOrder == null) {
                        MainActivity mainActivity = MainActivity.this;
                        mainActivity.currentOrder = mainActivity.orderService.createOrder(new Order(), MainActivity.this.orderStatus);
                        SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                        editor.putString("currentOrder", MainActivity.this.currentOrder.h());
                        editor.apply();
                        this.orderCreated = true;
                    }
                    // Action 5 adds the services only to an order created in this run. Actions 6
                    // and 8 add them to any order.
                    if ((this.action.intValue() == 5 && this.orderCreated) || this.action.intValue() == 6 || this.action.intValue() == 8) {
                        for (int i3 = 0; i3 < MainActivity.this.serviceNames.size(); i3++) {
                            try {
                                Item item = MainActivity.this.appointmentStore.findItem(MainActivity.this.serviceNames.get(i3), MainActivity.this.orderStatus);
                                if (item != null) {
                                    // The item's price type picks the add call. Per-unit items get
                                    // quantity 1000, and any type other than fixed or per-unit
                                    // gets 0.
                                    if (item.f() == PriceType.FIXED) {
                                        MainActivity.this.orderService.addItem(MainActivity.this.currentOrder.h(), MainActivity.this.serviceNames.get(i3), null, null, MainActivity.this.orderStatus);
                                    } else if (item.f() == PriceType.PER_UNIT) {
                                        MainActivity.this.orderService.addItemWithQuantity(MainActivity.this.currentOrder.h(), MainActivity.this.serviceNames.get(i3), 1000, null, null, MainActivity.this.orderStatus);
                                    } else {
                                        MainActivity.this.orderService.addItemWithQuantity(MainActivity.this.currentOrder.h(), MainActivity.this.serviceNames.get(i3), 0, null, null, MainActivity.this.orderStatus);
                                    }
                                }
                            } catch (Exception e) {
                                // items that fail to load are skipped
                            }
                        }
                        MainActivity mainActivity2 = MainActivity.this;
                        // The order is fetched again so the loop below sees the line items just
                        // added.
                        mainActivity2.currentOrder = mainActivity2.orderService.fetchOrder(MainActivity.this.currentOrder.h(), MainActivity.this.orderStatus);
                        List<LineItem> lineItems2 = MainActivity.this.currentOrder.i();
                        if (lineItems2 == null) {
                            this.resultCode = 1;
                            return null;
                        }
                        for (LineItem lineItem2 : lineItems2) {
                            // Items where q() is true and j() already contains "by " keep their
                            // note. Every other item is tagged with the current employee's name.
                            if (!lineItem2.q() || !lineItem2.j().contains("by ")) {
                                MainActivity.this.orderService.setLineItemNote(MainActivity.this.currentOrder.h(), lineItem2.f(), "by " + MainActivity.this.serviceManager.getEmployeeName(MainActivity.this.employeeId), MainActivity.this.orderStatus);
                            }
                        }
                    }
                    // Services from overlapping appointments are merged only into an order created
                    // in this run, not into a restored one.
                    if (this.orderCreated) {
                        Cursor appointmentCursor = MainActivity.this.getOverlappingCursor(true);
                        if (appointmentCursor != null) {
                            while (!appointmentCursor.isAfterLast()) {
                                // the pending event itself is skipped
                                if (appointmentCursor.getLong(appointmentCursor.getColumnIndexOrThrow("uuid")) != MainActivity.this.pendingEvent.eventUuid) {
                                    String data = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow("data"));
                                    String[] sections = data.split(":~:");
                                    if (sections.length > 1) {
                                        String originalEmployeeId = appointmentCursor.getString(appointmentCursor.getColumnIndexOrThrow("employee"));
                                        // the second section holds service names and ids in turn, separated by "::"
                                        if (sections[1].length() > 2) {
                                            String[] services = sections[1].split("::");
                                            for (int i4 = 0; i4 < services.length; i4++) {
                                                if (services[i4].length() > 1) {
                                                    int k = i4 + 1;
                                                    String serviceId = services[k];
                                                    i4 = k;
                                                    Item item2 = MainActivity.this.appointmentStore.findItem(serviceId, MainActivity.this.orderStatus);
                                                    if (item2.f() == PriceType.FIXED) {
                                                        MainActivity.this.orderService.addItem(MainActivity.this.currentOrder.h(), serviceId, null, null, MainActivity.this.orderStatus);
                                                    } else if (item2.f() == PriceType.PER_UNIT) {
                                                        MainActivity.this.orderService.addItemWithQuantity(MainActivity.this.currentOrder.h(), serviceId, 1000, null, null, MainActivity.this.orderStatus);
                                                    } else {
                                                        MainActivity.this.orderService.addItemWithQuantity(MainActivity.this.currentOrder.h(), serviceId, 0, null, null, MainActivity.this.orderStatus);
                                                    }
                                                    // For action 6, any merged item sets code 10, which
                                                    // shows "AUTO ADDING ALL LINKED ITEMS FOR CUSTOMER".
                                                    if (this.action.intValue() == 6) {
                                                        this.resultCode = 10;
                                                    }
                                                }
                                            }
                                            MainActivity mainActivity3 = MainActivity.this;
                                            mainActivity3.currentOrder = mainActivity3.orderService.fetchOrder(MainActivity.this.currentOrder.h(), MainActivity.this.orderStatus);
                                            for (LineItem lineItem3 : MainActivity.this.currentOrder.i()) {
                                                // Merged items are tagged with the employee of the
                                                // overlapping appointment, not the current one.
                                                if (!lineItem3.q()) {
                                                    MainActivity.this.orderService.setLineItemNote(MainActivity.this.currentOrder.h(), lineItem3.f(), "by " + MainActivity.this.serviceManager.getEmployeeName(originalEmployeeId), MainActivity.this.orderStatus);
                                                }
                                            }
                                        }
                                    }
                                }
                                appointmentCursor.moveToNext();
                            }
                        }
                        // The cursor is closed after the walk, whether or not any rows matched.
                        if (appointmentCursor != null) {
                            appointmentCursor.close();
                        }
                    }
                   // After a 500 ms pause the order is fetched again, so currentOrder reflects the
                   // items and notes added above.
                   int syncTime=500;
                    Thread.sleep((long) syncTime);
                    MainActivity mainActivity4 = MainActivity.this;
                    mainActivity4.currentOrder = mainActivity4.orderService.fetchOrder(MainActivity.this.currentOrder.h(), MainActivity.this.orderStatus);
                    if (this.orderCreated) {
                        Reference resRef = MainActivity.this.currentOrder.g();
                        if (resRef != null) {
                            // When employeeId is null, selectedEmployeeId is used instead. With no
                            // reference from g(), the order is updated unchanged.
                            resRef.e(MainActivity.this.employeeId == null ? MainActivity.this.selectedEmployeeId : MainActivity.this.employeeId);
                            MainActivity.this.currentOrder.q(resRef);
                        }
                        MainActivity.this.orderService.updateOrder(MainActivity.this.currentOrder, MainActivity.this.orderStatus);
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e4) {
                this.resultCode = 3;
                MainActivity.this.currentOrder = null;
            }
            // The service is always told about the order. If currentOrder is null here, the call
            // throws and the order stays dropped.
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("orderId", MainActivity.this.currentOrder.h());
                AppUtils.sendToService(MainActivity.this.context, dataJson, 117);
                Thread.sleep(500);
            } catch (Exception e3) {
                MainActivity.this.currentOrder = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Codes 1 to 9 clear the saved order, so the next run starts fresh. Codes 0, 10 and 11
            // keep it.
            int i2 = this.resultCode;
            if (i2 >= 1 && i2 <= 9) {
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putString("currentOrder", "");
                editor.apply();
            }
            int i3 = this.resultCode;
            // Codes 1, 2 and 3 show a toast and stop here. Codes 10 and 11 show a toast and fall
            // through to the register launch.
            if (i3 != 1) {
                if (i3 != 2) {
                    if (i3 == 3) {
                        ToastHelper.showToast(MainActivity.this.context, "PROBLEM WITH ORDER. PLEASE TRY AGAIN", 0);
                        return;
                    } else if (i3 != 10) {
                        if (i3 == 11) {
                            Context context2 = MainActivity.this.context;
                            ToastHelper.showToast(context2, "ORDER TOO OLD. STARTING NEW ORDER", 0);
                        }
                    } else {
                        Context context3 = MainActivity.this.context;
                        ToastHelper.showToast(context3, "AUTO ADDING ALL LINKED ITEMS FOR CUSTOMER", 0);
                    }
                } else {
                    ToastHelper.showToast(MainActivity.this.context, "NO ITEMS TO REMOVE", 0);
                    return;
                }
            } else {
                ToastHelper.showToast(MainActivity.this.context, "PLEASE SELECT AT LEAST ONE SERVICE", 0);
                return;
            }
            // Only actions 5 and 8 open the register. Action 6 only adds items to the order.
            if (MainActivity.this.currentOrder != null && (this.action.intValue() == 5 || this.action.intValue() == 8)) {
                if (MainActivity.this.pendingEvent != null && MainActivity.this.pendingEvent.appointment != null) {
                    MainActivity mainActivity = MainActivity.this;
                    // selectedCustomer is read here and below without a null check, so these
                    // actions need a customer chosen beforehand.
                    mainActivity.setAppointmentStatus(mainActivity.pendingEvent.appointment, "ordermade", MainActivity.this.selectedCustomer.eventId);
                }
                Intent intent = new Intent("com.clover.intent.action.START_REGISTER");
                intent.putExtra("clover.intent.extra.ORDER_ID", MainActivity.this.currentOrder.h());
                intent.putExtra("com.clover.intent.extra.OBEY_AUTO_LOGOUT", MainActivity.this.currentOrder.h());
                // With a first name, the customer JSON carries id, last and first name, plus email
                // and phone when present. The closing brace is appended when the extra is set.
                // Without a first name only the id is sent.
                if (MainActivity.this.selectedCustomer.firstName != null) {
                    String extras = String.format("{\"id\":\"%s\",\"lastName\":\"%s\",\"firstName\":\"%s\"", new Object[]{MainActivity.this.selectedCustomer.eventId, MainActivity.this.selectedCustomer.lastName, MainActivity.this.selectedCustomer.firstName});
                    if (MainActivity.this.selectedCustomer.email != null) {
                        extras = extras + String.format(",\"emailAddresses\":[{\"emailAddress\":\"%s\"}]", new Object[]{MainActivity.this.selectedCustomer.email});
                    }
                    if (MainActivity.this.selectedCustomer.phone != null) {
                        extras = extras + String.format(",\"phoneNumbers\":[{\"phoneNumber\":\"%s\"}]", new Object[]{MainActivity.this.selectedCustomer.phone});
                    }
                    intent.putExtra("com.clover.intent.extra.CUSTOMER", extras + "}");
                } else {
                    intent.putExtra("com.clover.intent.extra.CUSTOMER", "{\"id\": \"" + MainActivity.this.selectedCustomer.eventId + "\"}");
                }
                intent.setFlags(589824);
                Intent newIntent = new Intent(MainActivity.this.context, MainActivity.class);
                // MainActivity sits under the register in the back stack, so leaving the register
                // returns here.
                PendingIntent pendingIntent = TaskStackBuilder.create(MainActivity.this.context).addNextIntent(newIntent).addNextIntent(intent).getPendingIntent(0, 134217728);
                new android.support.v4.app.d_2.d_3(MainActivity.this.context).c(pendingIntent);
                // The register takes over the order, so the saved key is cleared. The in-memory
                // order is dropped whether or not the send succeeds.
                SharedPreferences.Editor editor2 = MainActivity.this.preferences.edit();
                editor2.putString("currentOrder", "");
                editor2.apply();
                try {
                    MainActivity.this.currentOrder = null;
                    pendingIntent.send();
                } catch (Exception e) {
                    MainActivity.this.currentOrder = null;
                }
            }
        }
    }

    /**
     * Loads the merchant's employees into serviceManager and into colon-terminated preference
     * lists, e.g. "A1:B2:". It then runs ItemLoadTask with the same force flag.
     */
    private class EmployeeSyncTask extends AsyncTask<Boolean, Void, Void> {
        Boolean force = true;

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                this.force = params[0];
                // without force, a cached employee list is kept
                if (!this.force.booleanValue()) {
                    String employeeIds = MainActivity.this.preferences.getString("allEmployeeIds", "none");
                    if (!employeeIds.equals("none")) {
                        return null;
                    }
                }
                String empName = "", empId = "";
                StringBuilder empIds = new StringBuilder();
                StringBuilder empNames = new StringBuilder();
                String url = ("/v3/merchants/" + AppState.merchantId) + "/employees";
                String result = AppUtils.httpGet(AppState.apiBase + url);
                if (TextUtils.isEmpty(result)) {
                    return null;
                }
                JSONArray emps = ((JSONObject) new JSONTokener(result).nextValue()).getJSONArray("elements");
                for (int updated = 0; updated < emps.length(); updated++) {
                    JSONObject record = emps.getJSONObject(updated);
                    if (record.has("id")) {
                        empId = record.getString("id");
                    }
                    if (record.has("name")) {
                        String fullName = record.getString("name");
                        // The nickname is shown only when useNickName is set and the record has
                        // one. saveEmployeeId always receives the full name.
                        if (MainActivity.this.useNickName && record.has("nickname")) {
                            empName = record.getString("nickname");
                        } else {
                            empName = record.getString("name");
                        }
                        MainActivity.this.serviceManager.saveEmployeeName(empId, empName);
                        MainActivity.this.serviceManager.saveEmployeeId(empId, fullName);
                        empIds.append(empId + ":");
                        empNames.append(empName + ":");
                    }
                }
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putString("allEmployeeIds", empIds.toString());
                editor.putString("allEmployeeNames", empNames.toString());
                editor.apply();
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The employee lists are rebuilt as new lists, so earlier references to employeeNames
            // and employeeIds no longer see updates.
            MainActivity.this.weekView.busy = false;
            MainActivity.this.employeeNames = new ArrayList<>();
            MainActivity.this.employeeIds = new ArrayList<>();
            MainActivity.this.busy2 = true;
            MainActivity.this.serviceManager.populateEmployees(false, MainActivity.this.employeeNames, MainActivity.this.employeeIds, MainActivity.this.allEmployeeIds, MainActivity.this.allEmployeeNames);
            MainActivity mainActivity = MainActivity.this;
            mainActivity.loadEmployee(mainActivity.selectedEmployeeId);
            try {
                if (MainActivity.this.preferences.getBoolean("EmployeeView", false)) {
                    MainActivity.this.resetEmployeeView(false);
                }
            } catch (Exception e) {
                // the employee view stays as it is
            }
            new ItemLoadTask().execute(this.force);
            // An empty access token fills AppState with placeholder owner values before fetching
            // merchant info. Otherwise the service is notified with code 0.
            if (AppState.accessToken.equals("")) {
                AppState.ownerType = "MERCHANT";
                AppState.ownerRole = "OWNER";
                AppState.ownerEmail = "owneremail";
                AppState.ownerId = "ownerId";
                MainActivity.this.accountManager.fetchMerchantInfo();
            } else {
                AppUtils.sendToService(MainActivity.this.context, null, 0);
            }
            // The saved view is restored only once the settings menu item exists.
            if (MainActivity.this.settingsMenuItem != null) {
                MainActivity mainActivity2 = MainActivity.this;
                mainActivity2.setCurrentView(null, AppUtils.getSavedView(mainActivity2.preferences));
            }
        }
    }
}
