package us.velrodor.scheduler;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import app.schedule.store.ScheduleDatabase;
import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.order.Order;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This activity hosts the month calendar and the week/employee grid. actionState decides what the
 * next click or refreshList() does: 1 opens the appointment dialog, 3 and 9 delete, 4 toggles
 * time-off hours, and 5, 6 and 7 run order updates. Handlers reset it to 0 once the action is
 * done.
 */
public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, RobotoCalendarView.CalendarListener,
        View.OnClickListener, WeekView.EmptyViewClickListener, WeekView.EventClickListener, WeekView.EventLongPressListener,
        WeekView.EmptyViewLongPressListener, WeekView.MonthChangeListener, WeekView.WalkInClickListener {

    private static final String    TAG                    = MainActivity.class.getSimpleName();

    /** Largest y position at which an event menu is opened unshifted. */
    private int                    maxMenuY;

    private TextView               headerText;

    private ListHelper             listHelper;

    private EditText               beforeInput;

    private CheckBox               smsCheckBox;
    private CheckBox               checkBox;

    // ─────────────────────────────────────────────────────────────────
    // Views & UI infrastructure
    // ─────────────────────────────────────────────────────────────────

    private RobotoCalendarView     calendarView;

    // ─────────────────────────────────────────────────────────────────
    // Date / calendar navigation state
    // ─────────────────────────────────────────────────────────────────

    private Calendar               currentCalendar;

    /** Months away from "today" currently displayed (0 = current). */
    private int                    monthOffset;

    private WeekView               weekView;

    /** One flag per hour of the week (day of week * 24 + hour). */
    private boolean[]              hourFlags;

    public Context context = this;

    /**
     * Year and month whose events are still to be marked on the calendar view.
     * Set to -1 once the marking is done.
     */
    private int                    displayYear            = -1;
    private int                    displayMonth           = -1;

    private boolean                busy2                  = false;

    private int                    switchMode             = 0;

    boolean                        reloadNeeded           = false;

    String filterEmployee = "";

    ListCursorAdapter              listAdapter            = null;

    ItemCursorAdapter              customerAdapter        = null;
    ItemCursorAdapter              employeeAdapter        = null;
    ItemCursorAdapter              serviceAdapter         = null;

    public boolean                 autoAdvance            = true;

    // ─────────────────────────────────────────────────────────────────
    // Caches
    // ─────────────────────────────────────────────────────────────────

    private EmployeeScheduleCache  serviceManager         = null;

    /** Cache of all customers. */
    private CustomerListCache      appointmentLoader      = null;

    private AppointmentCursorLoader calendarStore         = null;

    MatrixCursor                   cursorResult           = null;

    private SuperActivityToast     toast                  = null;

    private SharedPreferences      preferences            = null;

    // ─────────────────────────────────────────────────────────────────
    // Action state
    // ─────────────────────────────────────────────────────────────────

    private int                    actionState            = 0;

    // ─────────────────────────────────────────────────────────────────
    // Pending appointment
    // ─────────────────────────────────────────────────────────────────

    private SelectedCustomer       pendingEvent           = new SelectedCustomer();

    /** Default appointment duration in minutes. */
    private String                 defaultDuration        = "48";
    private String                 defaultDuration2       = "60";

    private boolean                confirmed              = false;

    // ─────────────────────────────────────────────────────────────────
    // In-progress Clover order state
    // ─────────────────────────────────────────────────────────────────

    private ResultStatus           orderStatus            = null;

    private ImageView anchorImage = null;
    private String selectedEmployeeId = "";
    private int highlightColor = -13339077;
    /** The live Clover order object. */
    private Order                  currentOrder           = null;

    // ─────────────────────────────────────────────────────────────────
    // Employee / layout state
    // ─────────────────────────────────────────────────────────────────

    /** List of employee display names for the current layout. */
    public List<String>            employeeNames          = null;

    /** Employee IDs parallel to employeeNames. */
    public List<String>            employeeIds            = null;

    private String employeeId = null;

    private Dialog appointmentDialog = null;

    private String customerId = null;

    private Button addCustomerButton = null;

    private boolean autoSelect = true;

    private MatrixCursor cardCursor = null;

    List<String> serviceIds = new ArrayList<>();
    List<String> serviceNames = new ArrayList<>();
    private MatrixCursor serviceCursor = null;

    private List<String> productIds = new ArrayList<>();
    private List<String> productNames = new ArrayList<>();
    private MatrixCursor productCursor = null;

    private ScheduleDatabase database = null;

    /**
     * This holds the appointment being created or edited. duration starts at "48", the same as
     * defaultDuration, and eventUuid becomes -1 after a removal.
     */
    public class SelectedCustomer {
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

        SelectedCustomer() {}
    }

    /**
     * Modes 0 to 3 pick the employee, 1-day, 3-day and 7-day layouts. Mode 4 toggles the sidebar.
     */
    void setCurrentView(MenuItem item, int viewMode) {
        new StringBuilder().append("setting current view").append(viewMode);
        int currentViewMode = viewMode;

        switch (currentViewMode) {
            // ── Employee grid ──────────────────────────────────────────────
            case 0:
                resetEmployeeView(true);
                break;

            // ── Day ────────────────────────────────────────────────────────
            case 1:
                weekView.setEmployeeView(false);
                applyViewSettings(1, 8, 17, 0, false);
                break;

            // ── 3-day ──────────────────────────────────────────────────────
            case 2:
                weekView.setEmployeeView(false);
                applyViewSettings(3, 8, 15, 2, false);
                break;

            // ── 7-day (week) ───────────────────────────────────────────────
            case 3:
                weekView.setEmployeeView(false);
                applyViewSettings(7, 8, 10, 2, false);
                break;

            // ── Calendar sidebar toggle ────────────────────────────────────
            case 4:
                // Without a menu item to retitle, the sidebar is not toggled at all.
                if(item == null)
                    break;
                item.setTitle(getString(toggleSideBar() ? R.string.hidebar : R.string.showbar));
                break;

            default:
                break;
        }
    }

    @Override
    public void onWeekCellClicked(Calendar cell, int startX, int endX) {
        updateSelectedEmployee(startX, endX);
        try {
            if (actionState == 4) {
                // Time-off mode: toggle the clicked hour of the week
                int dayOffset    = 24 * (cell.get(Calendar.DAY_OF_WEEK) - 1);
                int clickedHour  = cell.get(Calendar.HOUR_OF_DAY);
                // This is a slot from 0 to 167 counted from Sunday 00:00. For example, Tuesday
                // (DAY_OF_WEEK 3) at 14:00 gives 24 * 2 + 14 = 62. hourFlags must hold at least
                // 168 entries.
                int hourSlot     = dayOffset + clickedHour;
                new StringBuilder().append("got hour in week:").append(hourSlot);
                hourFlags[hourSlot] = !hourFlags[hourSlot];
                // Toggled hours are redrawn in highlightColor blended at 0.50.
                weekView.setHighlightedHours(hourFlags, serviceManager.blendColor(highlightColor, 0.50f));
                return;
            }

            showTimeMenu(startX, endX, cell, 1);
        } catch (Exception e) {
            // Any failure in the time-off toggle, such as hourFlags not yet set, falls back to the
            // normal time menu.
            showTimeMenu(startX, endX, cell, 1);
        }
    }

    @Override
    public void onWalkInClicked(int v, int u) {
        updateSelectedEmployee(v, u);
        pendingEvent.eventDate = Calendar.getInstance();
        // An empty customer cache is reloaded so the dialog can offer customers.
        if (appointmentLoader.getCachedCount() == 0) {
            appointmentLoader.startReload();
        }
        // Outside Clover devices, the "NONE" permission blocks scheduling.
        if (!AppState.isCloverDevice && AppState.permissions.equals("NONE")) {
            ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO ADD/CHANGE APPOINTMENTS", Toast.LENGTH_LONG);
            return;
        }
        // A walk-in cancels a pending delete (state 3 or 9) while its toast is still open.
        if (actionState == 3 || actionState == 9) {

            if(toast!=null) {
                actionState = 0;
                toast.h();
                toast = null;
            }
        }
        // Any other open toast is dismissed, except during state 2.
        if (toast != null && actionState != 2) {
            toast.h();
            toast = null;
        }

        ToastHelper.showToast(context, "WALK IN - SCHEDULING FOR NOW", Toast.LENGTH_SHORT);

        showAppointmentDialog();
    }

    void removeAppointments(String msg, boolean deleteByTime) {

        if (deleteByTime) {
            // Delete every appointment in the hour starting at the selected one
            long startMillis = pendingEvent.appointment.getStart().getTimeInMillis();
            // The window ends 3,600,000 ms (60 minutes) after the selected start. A start of 10:00
            // therefore searches up to 11:00 for this customer.
            Cursor c = database.findAppointmentsInWindow(startMillis, 3600000L + startMillis, customerId);
            // Without a cursor, only the selected appointment is removed.
            if(c == null)
                database.deleteAppointmentsByField("uuid", pendingEvent.eventUuid, true);
            if (c != null) {
                // Zero or one match removes only the selected appointment. Two or more remove
                // every row returned, one uuid at a time.
                if (c.getCount() != 0 && c.getCount() != 1) {

                    if (c.getCount() >= 2) {
                        showToast("DELETING LINKED EVENT", 1000);
                    }
                    while (!c.isAfterLast()) {
                        long uuid = c.getLong(c.getColumnIndexOrThrow("uuid"));
                        database.deleteAppointmentsByField("uuid", uuid, true);
                        c.moveToNext();
                    }

                } else {
                    database.deleteAppointmentsByField("uuid", pendingEvent.eventUuid, true);
                }
            }
            if (c != null) {
                c.close();
            }
        } else {
            database.deleteAppointmentsByField("uuid", pendingEvent.eventUuid, true);
        }

        // State 2 keeps the pending event's uuid, lock state and duration. Any other state resets
        // them to -1, "none" and the default duration before the employee reloads.
        if (actionState != 2) {
            pendingEvent.eventUuid = -1L;
            pendingEvent.lockState = "none";
            pendingEvent.duration = defaultDuration;

            loadEmployee(selectedEmployeeId);

        }

        weekView.refreshEvents();
        // The action state is cleared after every removal, whichever path was taken.
        actionState = 0;
        AppUtils.sendToService(context, null, 6);
        showToast(msg, 2000);
    }

    @Override
    public void showNextMonth() {
        if (weekView != null) weekView.resetView();
        // The offset moves first so the refreshed calendar shows the new month before its events
        // are loaded.
        monthOffset++;
        refreshMonthCalendar();
        loadMonthEvents(displayYear, displayMonth);
    }

    void updatePlanVisibility() {

        int visible = View.VISIBLE;

        new StringBuilder().append("Plan:").append(AppState.plan);

        // The extra options are hidden only outside the US when the plan name has two or more
        // characters and contains none of "Basic", "Plus" or "Gold". Every other case shows them.
        if (!AppState.country.equals("US") && !AppState.plan.contains("Basic") && AppState.plan.length() >= 2 && !AppState.plan.contains("Plus") && !AppState.plan.contains("Gold")) {
            // extraOptionsVisible records the current state, so the views are touched only when it
            // changes.
            if (!AppState.extraOptionsVisible) {
                return;
            } else {
                AppState.extraOptionsVisible = false;
                // INVISIBLE keeps the hidden views' space in the layout.
                visible = View.INVISIBLE;
            }
        } else if (AppState.extraOptionsVisible) {
            return;
        } else {
            AppState.extraOptionsVisible = true;

        }
        smsCheckBox.setVisibility(visible);
        beforeInput.setVisibility(visible);
        headerText.setVisibility(visible);


    }

    @Override
    public List<AppointmentEvent> loadMonthEvents(int year, int month) {
        // ── 1. Clean up listener ──────────────────────────────────────────
        if (listHelper != null) {
            listHelper = null;
        }

        // ── 2. Init result list ───────────────────────────────────────────
        List<AppointmentEvent> mCurrentEvents = new ArrayList<>();

        new StringBuilder().append("checking onMonth:").append(month);

        // ── 3. Fetch cursor from DB ───────────────────────────────────────
        Cursor cursor = database.getAppointmentsForMonth(
                year, month - 1, selectedEmployeeId);
        if (cursor == null) return mCurrentEvents;

        // ── 4. Mark days only for the month still waiting to be marked ────
        boolean fullMonth = (year == displayYear && month == displayMonth);

        // An empty result for any other month returns at once and leaves the calendar untouched.
        if (!fullMonth && cursor.getCount() == 0) {
            return mCurrentEvents;
        }

        int evcount = cursor.getCount();
        new StringBuilder().append("got onMonth event count:").append(evcount);

        // ── 5. Build result ───────────────────────────────────────────────
        orderStatus = new ResultStatus();
        List<Date> eventDates = new ArrayList<>();

        try {
            while (!cursor.isAfterLast()) {
                if (fullMonth) {
                    AppointmentEvent ce = cursorToEvent(cursor);
                    mCurrentEvents.add(ce);
                    eventDates.add(ce.getStart().getTime());
                } else {
                    mCurrentEvents.add(cursorToEvent(cursor));
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // ── 6. Mark the event days on the calendar view ───────────────────
        if (fullMonth) {
            new StringBuilder().append("logging updatemonth change:").append(displayMonth);

            // Clearing the pending month makes later calls for the same month skip the marking.
            displayMonth = -1;
            displayYear  = -1;

            calendarView.updateCalendar(currentCalendar);

            // Today and the selected day are marked only while today's month is shown.
            if (monthOffset == 0) {
                calendarView.markCurrentDay(currentCalendar.getTime());
                calendarView.markSelectedDay(currentCalendar.getTime());
            }

            for (Date d : eventDates) {
                calendarView.markDayWithDrawable(R.drawable.green_circle, d);
            }
        }

        return mCurrentEvents;
    }

    void buildProductCursor() {
        String[] colNames = { "_id", "name", "price", "itemid" };
        productCursor =  new MatrixCursor(colNames);
        int i = 0;
        int cnt = 0;
        // _id is the 0-based row index, which CursorAdapter requires. Names are read at the same
        // index as ids, so productNames must be at least as long as productIds. Price is left
        // empty.
        while (i < productIds.size()) {
            productCursor.addRow(new Object[] { cnt,  productNames.get(i),"", productIds.get(i) });
            cnt++;
            i++;
        }

    }

    @Override
    public void onCalendarSlotSelected(Calendar d, int x,int y) {

        updateSelectedEmployee(x, y);
        showTimeOffMenu(d, x, y);
    }

    void buildServiceCursor() {
        String[] colNames = { "_id", "name", "price", "itemid" };
        serviceCursor =  new MatrixCursor(colNames);
        int i = 0;
        int cnt = 0;
        // The same row layout as the product cursor, with serviceNames read in parallel to
        // serviceIds.
        while (i < serviceIds.size()) {
            serviceCursor.addRow(new Object[] { cnt,  serviceNames.get(i),"", serviceIds.get(i) });
            cnt++;
            i++;
        }

    }

    @Override
    public void onEventClicked(AppointmentEvent event, RectF rect, Calendar calendar) {
        // In state 2 a click on an event opens the time menu instead of the details. In time-off
        // state 4, event clicks are ignored.
        if (actionState == 2) {
            showTimeMenu((int) rect.centerX(), (int) rect.centerY(), calendar, 1);
            return;
        }
        if (actionState != 4) {
            new StringBuilder().append("centerY:").append(rect.centerY()).append(" max:").append(maxMenuY);
            // Keep the menu on screen for events near the bottom
            if (rect.centerY() > maxMenuY) {
                // For example, with maxMenuY 900 a click at y 1000 opens the menu at y 600.
                showEventDetails(event, (int) rect.centerX(), maxMenuY - 300, calendar);
            } else {
                showEventDetails(event, (int) rect.centerX(), (int) rect.centerY(), calendar);
            }
        }
    }

    void refreshList() {
        switch (actionState) {
            case 1:
                // The dialog is opened only if it is not already showing.
                if (!appointmentDialog.isShowing()) {
                    showAppointmentDialog();
                }
                break;
            case 3:
                //delete appointment
                removeAppointments(getString(R.string.appointmentdeleted), false);
                break;

            case 9:
                removeAppointments("ALL APPOINTMENTS DELETED", true);
                break;

            case 5:
                //checkout
                actionState = 0;
                new OrderUpdateTask().execute(new Integer[]{5});
                break;

            case 6:
                //add appointment services to order
                actionState = 0;
                new OrderUpdateTask().execute(new Integer[]{6});
                break;

            case 7:
                //remove appointment services from order
                actionState = 0;
                new OrderUpdateTask().execute(new Integer[]{7});

                break;

        }
    }

    @Override
    public void onDateSelected(Date date) {
        new StringBuilder().append("got date:").append(date);
        calendarView.markSelectedDay(date);
        // A fresh Calendar is built so the week view jumps to exactly the chosen date.
        currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(date);
        weekView.goToDate(currentCalendar);
    }

    @Override
    public void showPreviousMonth() {
        if(weekView != null)
            weekView.resetView();
        // The offset moves first so the refreshed calendar shows the previous month before its
        // events are loaded.
        monthOffset--;
        refreshMonthCalendar();
        loadMonthEvents(displayYear, displayMonth);
    }

    @Override
    public void showAppointmentMenu(final AppointmentEvent event, RectF rect, final int x, final int y) {

        // Both lookups are keyed by the event's start time. status is read once when the menu is
        // built, and LOCK/UNLOCK acts on that value.
        final String currentUuid = database.getCustomerByAppointmentUuid(event.getStartTime());
        final String status = database.getAppointmentStatus(event.getStartTime());
        anchorImage.setX(x);
        anchorImage.setY(y);
        final PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(),anchorImage);

      // Entries whose customer value contains "99999" get only the time-off choice, and the
      // selected employee is cleared.
      if(currentUuid.contains("99999")) {
            employeeId = "";
            popup.getMenu().add(0, 6, 1, "NEW TIME OFF");

        }else {
            popup.getMenu().add(0, 1, 1, "ADD TO ORDER");
            popup.getMenu().add(0, 3, 1, "VIEW ORDER");
            popup.getMenu().add(0, 4, 1, "CHECKOUT");
            popup.getMenu().add(0, 6, 1, "TIME OFF");
            popup.getMenu().add(0, 7, 1, "MARK NO SHOW");
            popup.getMenu().add(0, 2, 1, "REMOVE FROM ORDER");
            if(status.equals("locked")) {
                popup.getMenu().add(0, 9, 1, "UNLOCK");
            }else {
                popup.getMenu().add(0, 9, 1, "LOCK");
            }
        }

        popup.getMenu().add(0, 10, 1, "<-BACK");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new StringBuilder().append("got Choice:").append(item.getItemId());
                // Every menu action needs a Clover device. Elsewhere only a toast is shown.
                if (AppState.isCloverDevice) {
                    pendingEvent.appointment = event;
                    switch (item.getItemId()) {
                        case 1:
                            ToastHelper.showToast(context,"ADDING SERVICES FROM APPOINTMENT TO ORDER",Toast.LENGTH_SHORT);

                            actionState = 6;

                            handleEventClick(event);
                            break;
                        case 2:
                            ToastHelper.showToast(context,"REMOVING APPOINTMENT SERVICES FROM ORDER",Toast.LENGTH_SHORT);

                            actionState = 7;
                            handleEventClick(event);

                            break;
                        case 3:
                            //View Order
                            if(currentOrder==null) {
                                restoreSavedOrder();

                            }
                            if(currentOrder!=null) {
                                Intent intent = new Intent("com.clover.intent.action.START_ORDER_MANAGE");
                                intent.putExtra("com.clover.intent.extra.ORDER_ID", currentOrder.h());
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }else {
                                ToastHelper.showToast(context,"NO ORDER STARTED",Toast.LENGTH_SHORT);
                            }

                            return true;
                        case 4:
                            actionState = 5;
                            handleEventClick(event);
                            break;
                        case 6:
                            showTimeOffMenu(event.getStart(),x,y);
                            break;

                        // handleEventClick runs before the status change, and the toast reflects
                        // the status captured when the menu opened.
                        case 9://lock
                            handleEventClick(event);
                            if(status.equals("locked")) {
                                setAppointmentStatus(event, "fixed", currentUuid);
                                ToastHelper.showToast(context,"APPOINTMENT UNLOCKED. THIS APPOINTMENT CAN BE UPDATED",Toast.LENGTH_SHORT);

                            }else {
                                setAppointmentStatus(event, "locked", currentUuid);
                                ToastHelper.showToast(context,"APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED",Toast.LENGTH_SHORT);

                            }
                            break;
                        case 7://no show event

                            saveData(currentUuid, "Marked No Show");
                            database.setAppointmentStatus(event.getStartTime(), "noshow");
                            weekView.refreshEvents();

                            break;

                        case 10:

                            break;

                    }

                }else {
                    ToastHelper.showToast(context,"ORDER CANNOT BE STARTED FROM NON CLOVER DEVICE",Toast.LENGTH_LONG);
                    return true;
                }
                popup.dismiss();
                return true;
            }

        });
        popup.show();
    }

    void updateSelectedEmployee(int x, int y) {

        try {
                // In state 2 a click that matches no column keeps the employee already chosen. In
                // every other state the choice starts empty.
                if(actionState!=2)
                    employeeId = "";
                if (weekView.employeeViewEnabled && weekView.employeeColumnX != null) {
                    // The employee column is found from employeeColumnX, which needs at least
                    // employeeNames.size() + 1 edges. For example, with 4 names, total is 3 and
                    // the edges are [0,100,200,300]: x=250 gives 2, x=350 gives 3 and x=50 gives
                    // 0.
                    int total = employeeNames.size()-1;
                    int i;
                    int finalTime;
                    int totalEnd;
                    new StringBuilder().append("EVx:").append(x);
                    finalTime = 0;
                    if (weekView.employeeColumnX != null) {
                        new StringBuilder().append("EVstartsize:").append(weekView.employeeColumnX.length);
                        if (weekView.employeeColumnX.length >= total) {

                            // Find the employee column containing x
                            for (i = 1; i < total; i++) {
                                new StringBuilder().append("EVstart:").append(weekView.employeeColumnX[i]);
                                if (x >= weekView.employeeColumnX[i] && x <= weekView.employeeColumnX[i + 1]) {
                                    finalTime = i;
                                    break;
                                }

                            }
                            // If the loop ran to the end without a match, i equals total here, so
                            // a click at or right of the last edge selects the last employee. A
                            // click left of edge 1 keeps finalTime at 0.
                            if (x >= weekView.employeeColumnX[i])
                                finalTime = i;
                        }
                    }

                    totalEnd = total + 1;
                    if (totalEnd > finalTime) {
                        new StringBuilder().append("got click on EMPLOYEE VIEW employee:").append(finalTime);
                        employeeId = employeeIds.get(finalTime);
                        if (employeeId == null) employeeId = "";
                    }

                }


        } catch (Exception d) {
            employeeId = "";
        }
    }

}
