package us.velrodor.scheduler;

import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.larswerkman.holocolorpicker.ColorPicker;
import inventory.InventoryService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import app.schedule.store.ScheduleDatabase;

public class MainActivity extends ListActivity implements
        AdapterView.OnItemClickListener,
        RobotoCalendarView.CalendarListener,
        View.OnClickListener,
        WeekView.EventClickListener,
        WeekView.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener, WeekView.ScrollListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    public Context context = this;
    public boolean autoAdvance = true;
    public List<String> employeeNames = null;
    public List<String> employeeIds = null;

    boolean dirty = false;
    String filterEmployee = "";
    AgendaCursorAdapter agendaAdapter = null;
    ListCursorAdapter customerAdapter = null;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter appointmentAdapter = null;
    ListCursorAdapter categoriesAdapter = null;
    ListCursorAdapter chosenEmployeeAdapter = null;

    private String employeeId = null;

    private WeekView weekView;
    private CheckBox checkBox;
    private int monthOffset;
    private EditText durationField;
    private String customerId = null;
    private EditText searchField = null;
    private InventoryService appointmentStore;
    private EmployeeScheduleCache serviceManager = null;
    private CustomerListCache appointmentLoader = null;
    private AppointmentCursorLoader calendarStore = null;
    private RobotoCalendarView calendarView;
    private Calendar currentCalendar;
    private TextView hintView;
    private Button actionButton;


    private int displayMonth = -1;
    private int displayYear = -1;
    private MenuItem settingsMenuItem;

    private boolean busy2 = false;
    private int lastScrollPosition;
    private int contentWidth;
    private int switchMode = 0;
    private EditText codeField = null;
    private boolean autoSelect = true;
    private MatrixCursor cardCursor = null;

    private List<String> allEmployeeNames = new ArrayList<>();
    private List<String> allEmployeeIds = new ArrayList<>();


    private MatrixCursor chosenEmployeesCursor = null;


    MatrixCursor emptyCursor = null;
    private final ToastHelper toaster = new ToastHelper();

    private SuperActivityToast toast = null;


    private SharedPreferences preferences = null;
    private int actionState = 0;
    private AppointmentData pendingEvent = new AppointmentData();
    private boolean hasChanges = false;

    private String defaultDuration = "48";
    private int rowCount = 0;
    private AppointmentDetails selectedCustomer = null;
    private ImageView anchorImage = null;
    private ImageView arrowRight = null;
    private String selectedEmployeeId = "";
    private String employeeName = "";
    private int highlightColor = -13339077;

    private ScheduleDatabase database = null;

    /**
     * Shows the action menu for a tapped appointment at screen point (x, y). A null customer id or
     * status from the database would throw at the contains and equals calls below.
     */
    private void showEventMenu(final AppointmentEvent event, int x, int y, Calendar clickedTime) {
        // An empty customer cache starts a reload so the cache is filling while the user picks an
        // action.
        if (this.appointmentLoader.getCachedCount() == 0) {
            this.appointmentLoader.startReload();
        }
        final String customerId = this.database.getCustomerByAppointmentUuid(event.getStartTime());
        final String status = this.database.getAppointmentStatus(event.getStartTime());
        this.anchorImage.setX(x);
        this.anchorImage.setY(y);
        PopupMenu popup = new PopupMenu(AppState.activity.getThemedContext(), this.anchorImage);
        popup.getMenu().add(0, 1, 1, getString(R.string.viewevent));
        popup.getMenu().add(0, 2, 1, "ADD NEW APPT");
        popup.getMenu().add(0, 3, 1, getString(R.string.rescheduleevent));
        if (status.equals("checkedin")) {
            popup.getMenu().add(0, 5, 1, "UNDO CHECK IN");
        } else {
            popup.getMenu().add(0, 5, 1, "CHECK IN");
        }
        if (status.equals("confirmed")) {
            popup.getMenu().add(0, 6, 1, "UNDO CONFIRM");
        } else {
            popup.getMenu().add(0, 6, 1, "CONFIRM");
        }
        popup.getMenu().add(0, 4, 1, getString(R.string.deleteevent));

// find all linked appointments in the window
        // customer ids containing 99999 mark employee time off
        if (!customerId.contains("99999")) {
            long seekTime = event.getStart().getTimeInMillis();
            // One hour (3,600,000 ms) from this appointment's start, for the same customer. Two or
            // more rows in that window add the option to delete them together.
            Cursor overLaps = this.database.findAppointmentsInWindow(seekTime, seekTime + 3600000L, customerId);
            if (overLaps.getCount() >= 2) {
                popup.getMenu().add(0, 8, 1, "DELETE ALL LINKED");
            }
        }
        // Item 7 has no case in the listener, so choosing it only dismisses the menu.
        popup.getMenu().add(0, 7, 1, "<-BACK");
        final PopupMenu finalPopup = popup;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String str = MainActivity.TAG;
                new StringBuilder().append("got Choice:").append(item.getItemId());
                // Action states set here: 1 view, 2 reschedule, 3 delete, 9 delete linked. The
                // confirm toast and later taps read them.
                switch (item.getItemId()) {
                    case 1:
                        str = MainActivity.TAG;
                        // View resets the pending event (no uuid, unlocked, default duration)
                        // before the event is opened.
                        MainActivity.this.actionState = 1;
                        MainActivity.this.pendingEvent.appointment = event;
                        MainActivity.this.pendingEvent.eventUuid = -1L;
                        MainActivity.this.pendingEvent.lockState = "none";
                        MainActivity.this.pendingEvent.duration = MainActivity.this.defaultDuration;
                        MainActivity.this.handleEventClick(event);
                        break;
                    case 2:
                        // The side-by-side layout refuses a second appointment at the same time,
                        // so no time menu is shown.
                        if (MainActivity.this.weekView.sideBySideView) {
                            ToastHelper toastHelper = MainActivity.this.toaster;
                            ToastHelper.showToast(MainActivity.this.context, "SIDE BY SIDE VIEW DOES NOT ALLOW MULTIPLE APPOINTMENTS AT SAME TIME", 0);
                            break;
                        } else {
                            MainActivity.this.showTimeMenu(x, y, clickedTime, 1);
                            break;
                        }
                    case 3:
                        str = MainActivity.TAG;
                        MainActivity.this.actionState = 2;
                        MainActivity.this.handleEventClick(event);
                        break;
                    case 4:
                        str = MainActivity.TAG;
                        MainActivity.this.actionState = 3;
                        MainActivity.this.customerId = customerId;
                        MainActivity.this.pendingEvent.appointment = event;
                        // Time off gets its own delete prompt. Both prompts use toast mode 7.
                        if (customerId.contains("99999")) {
                            MainActivity.this.showConfirmToast(R.drawable.discard, "DELETE TIME OFF?", MainActivity.this.getString(R.string.confirmdelete), 7);
                            break;
                        } else {
                            MainActivity.this.showConfirmToast(R.drawable.discard, MainActivity.this.getString(R.string.deleteevent), MainActivity.this.getString(R.string.confirmdelete), 7);
                            break;
                        }
                    case 5:
                        // Check-in and confirm do not apply to time off.
                        if (customerId.contains("99999")) {
                            ToastHelper toastHelper2 = MainActivity.this.toaster;
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE TIME OFF", 0);
                            break;
                        } else {
                            MainActivity.this.handleEventClick(event);
                            MainActivity.this.pendingEvent.appointment = event;
                            // Choosing the option again sets the status back to "fixed".
                            if (status.equals("checkedin")) {
                                MainActivity.this.setAppointmentStatus(event, "fixed", customerId);
                                break;
                            } else {
                                MainActivity.this.setAppointmentStatus(event, "checkedin", customerId);
                                break;
                            }
                        }
                    case 6:
                        if (customerId.contains("99999")) {
                            ToastHelper toastHelper3 = MainActivity.this.toaster;
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE TIME OFF", 0);
                            break;
                        } else {
                            MainActivity.this.handleEventClick(event);
                            MainActivity.this.pendingEvent.appointment = event;
                            if (status.equals("confirmed")) {
                                MainActivity.this.setAppointmentStatus(event, "fixed", customerId);
                                break;
                            } else {
                                MainActivity.this.setAppointmentStatus(event, "confirmed", customerId);
                                break;
                            }
                        }
                    case 8:
                        str = MainActivity.TAG;
                        MainActivity.this.actionState = 9;
                        MainActivity.this.customerId = customerId;
                        MainActivity.this.pendingEvent.appointment = event;
                        MainActivity.this.showConfirmToast(R.drawable.discard, MainActivity.this.getString(R.string.deleteeventq), MainActivity.this.getString(R.string.confirmdelete), 7);
                        break;
                }
                finalPopup.dismiss();
                return true;
            }
        });
        popup.show();
    }


    private void resetToDefault() {
        toggleSideBar();
        this.settingsMenuItem.setTitle(getString(R.string.settings));
        this.weekView.refresh();
        this.actionState = 0;
        if (this.toast != null) {
            this.toast.h();
            this.toast = null;
        }
        // The employee id must be set before its color is looked up and the employee is loaded.
        this.selectedEmployeeId = "12345";
        this.highlightColor = this.serviceManager.getEmployeeColor(this.selectedEmployeeId);
        this.employeeName = getString(R.string.allemployees);
        loadEmployee(this.selectedEmployeeId);
    }

    /**
     * Moves the shown date by d weeks (field 3 is WEEK_OF_YEAR). d == 0 restarts from today. In
     * state 4 it only resets the view.
     */
    private void advanceCalendar(int d) {
        if (this.actionState == 4) {
            resetToDefault();
            return;
        }
        new StringBuilder().append("got advance:").append(d);
        if (d == 0 || this.currentCalendar == null) {
            this.currentCalendar = Calendar.getInstance();
        }
        this.currentCalendar.add(3, d);
        // displayYear receives the 1-based month (MONTH + 1) and displayMonth the year.
        this.displayYear = this.currentCalendar.get(2) + 1;
        this.displayMonth = this.currentCalendar.get(1);
        new StringBuilder().append("target:").append(this.currentCalendar.get(5));
        this.monthOffset = 0;
        try {
            this.calendarView.setCalendar(this.currentCalendar);
            this.weekView.goToDate(this.currentCalendar);
            this.weekView.goToHour(8.0);
            // goToDate is repeated after initCalendar so the week view still ends on the target
            // date.
            if (d == 0) {
                initCalendar();
                this.weekView.goToDate(this.currentCalendar);
            }
        } catch (Exception e) {
        }
    }

    private boolean toggleSideBar() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.weekView.getLayoutParams();
        boolean sideBarVisible = true;
        TextClock textClock = (TextClock) findViewById(R.id.clock);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // Widths at or above lastScrollPosition count as full width, so this call shrinks the view
        // to contentWidth and shows the side panels. Toggling back depends on contentWidth being
        // below lastScrollPosition. Otherwise every call takes this branch.
        if (lp.width >= this.lastScrollPosition) {
            lp.width = this.contentWidth;
            this.calendarView.setVisibility(View.VISIBLE);
            this.searchField.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            textClock.setVisibility(View.VISIBLE);
        } else {
            lp.width = this.lastScrollPosition;
            this.calendarView.setVisibility(View.GONE);
            this.searchField.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            textClock.setVisibility(View.GONE);
            sideBarVisible = false;
        }
        this.weekView.setLayoutParams(lp);
        // True when the side panels are shown after this call.
        return sideBarVisible;
    }

    /**
     * Looks for other appointments of the current customer from the pending start time through the
     * duration typed in the field. Returns null with no customer, an empty or non-numeric duration
     * (parseInt throws), or when the count is within the allowance.
     */
    private Cursor getOverlappingCursor(boolean returnCursor) {
        if (this.customerId == null) {
            return null;
        }
        // One overlapping row is tolerated while the action button is visible, none while it is
        // invisible.
        int allowed = this.actionButton.getVisibility() == View.INVISIBLE ? 0 : 1;
        try {
            int durationMinutes = Integer.parseInt(this.durationField.getText().toString());
            Cursor overLaps = this.database.findAppointmentsInWindow(this.pendingEvent.eventDate.getTimeInMillis(), this.pendingEvent.eventDate.getTimeInMillis() + durationMinutes * 60000, this.customerId);
            new StringBuilder().append("got overlapping count:").append(overLaps.getCount());
            if (overLaps.getCount() <= allowed) {
                this.hintView.setVisibility(View.INVISIBLE);
                this.hasChanges = false;
                return null;
            } else if (returnCursor) {
                return overLaps;
            } else {
                // hasChanges makes the linking toast appear once, until a check finds no overlap
                // and clears it.
                if (!this.hasChanges) {
                    ToastHelper.showToast(this.context, "LINKING CUSTOMER ORDERS", 0);
                    this.hasChanges = true;
                    this.hintView.setVisibility(View.VISIBLE);
                }
                overLaps.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Points the calendar at today plus monthOffset months.
     */
    private void refreshMonthCalendar() {
        this.currentCalendar = Calendar.getInstance();
        this.currentCalendar.add(2, this.monthOffset);
        this.displayYear = this.currentCalendar.get(2) + 1;
        this.displayMonth = this.currentCalendar.get(1);
        new StringBuilder().append("updateCal:").append(this.displayYear);
    }

    /**
     * Fills a popup with employees. Menu ids equal list indexes, so the click handler indexes
     * employeeIds directly.
     */
    private void showEmployeeMenu(String currentEmployee, final TextView view, boolean selectAll, final ColorPicker picker, final boolean loadItems, final boolean loadProducts, final EditText percent, final EditText remainder) {
        this.employeeNames = new ArrayList<>();
        this.employeeIds = new ArrayList<>();
        this.serviceManager.populateEmployees(selectAll, this.employeeNames, this.employeeIds, this.allEmployeeIds, this.allEmployeeNames);
        final PopupMenu popup = new PopupMenu(AppState.activity.getThemedContext(), view);
        view.setText(getString(R.string.selectemployee));
        try {
            if (!selectAll) {
                // Index 0 is left out when selectAll is false.
                for (int i = 1; i < this.employeeIds.size(); i++) {
                    popup.getMenu().add(0, i, 1, this.employeeNames.get(i));
                }
            } else {
                for (int i2 = 0; i2 < this.employeeIds.size(); i2++) {
                    popup.getMenu().add(0, i2, 1, this.employeeNames.get(i2));
                }
            }
            showEmployeeName(currentEmployee, view);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String str = MainActivity.TAG;
                new StringBuilder().append("got Employee:").append(item.getItemId());
                int chosenItem = item.getItemId();
                MainActivity.this.employeeId = MainActivity.this.employeeIds.get(chosenItem);
                if (MainActivity.this.employeeId == null) {
                    MainActivity.this.employeeId = "";
                }
                view.setText(MainActivity.this.employeeNames.get(chosenItem));
                // With a picker, the choice also becomes selectedEmployeeId and sets the picker's
                // center color.
                if (picker != null) {
                    int color = MainActivity.this.serviceManager.getEmployeeColor(MainActivity.this.employeeId);
                    MainActivity.this.selectedEmployeeId = MainActivity.this.employeeId;
                    picker.setNewCenterColor(color);
                }
                if (loadItems) {
                    MainActivity.this.serviceManager.loadFilteredItems(true, MainActivity.this.employeeId, "");
                }
                if (loadProducts) {
                    MainActivity.this.serviceManager.loadEmployeeItems(true, MainActivity.this.employeeId, "");
                    try {
                        int wage = MainActivity.this.serviceManager.parseEmployeeValue("7777777", MainActivity.this.employeeId);
                        // Negative values are taken as positive. Example: 30 gives 30 in percent
                        // and 70 in remainder. A parse failure leaves both fields unchanged.
                        if (wage < 0) {
                            wage *= -1;
                        }
                        int otherInt = 100 - wage;
                        percent.setText(Integer.toString(wage));
                        remainder.setText(Integer.toString(otherInt));
                    } catch (Exception e) {
                        String str2 = MainActivity.TAG;
                    }
                }
                popup.dismiss();
                return true;
            }
        });
        popup.show();
    }


    private void refreshDayAdapter() {
        // The cursor is built and swapped on the UI thread because the adapter feeds views.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivity.this.buildProductCursor();
                chosenEmployeeAdapter.swapCursor(MainActivity.this.chosenEmployeesCursor);
            }

        });

    }


    private void showTimeMenu(int x, int y, Calendar anchor, final int mode) {
        if (this.appointmentLoader.getCachedCount() == 0) {
            this.appointmentLoader.startReload();
        }
        if (AppState.permissionsGranted || !AppState.permissionLevel.equals("NONE")) {
            // A pending delete confirmation (state 3 or 9) is dropped when a new slot is tapped,
            // so that delete cannot be confirmed afterwards.
            if ((this.actionState == 3 || this.actionState == 9) && this.toast != null) {
                this.actionState = 0;
                this.toast.h();
                this.toast = null;
            }
            this.anchorImage.setX(x);
            this.anchorImage.setY(y);
            new StringBuilder().append("x:").append(x).append(" y:").append(y);
            if (y > 385) {
                this.arrowRight.setY(y - 8);
            } else {
                this.arrowRight.setY(y);
            }
            this.arrowRight.setX(x - 8);
            this.arrowRight.setVisibility(View.VISIBLE);
            Calendar previous = (Calendar) anchor.clone();
            previous.add(10, -24);
            int eight = 0;
            int five = 0;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
            try {
                // "Z" gives an offset such as "-0500". Removing the zeros and "+" leaves "-5". If
                // the first parse throws, both values stay 0 and no shift is applied.
                eight = Integer.parseInt(simpleDateFormat.format(anchor.getTime()).replace("0", "").replace("+", ""));
                five = Integer.parseInt(simpleDateFormat.format(previous.getTime()).replace("0", "").replace("+", ""));
            } catch (Exception e) {
                new StringBuilder().append("trouble parsing time:").append(anchor.getTime());
            }
            new StringBuilder().append("y:").append(five).append("now:").append(eight).append("currentState:").append(this.actionState);
            // Keeps the chosen customer only while rescheduling.
            if (this.actionState != 2) {
                this.selectedCustomer = null;
            }
            // shift the slot by the change of the zone offset over the past day
            final Calendar slot = (Calendar) anchor.clone();
            // Example: the anchor is at -0400 and the previous day was at -0500, so h_offset = -5
            // - (-4) = -1 and the slot moves back one hour.
            if (eight != five) {
                int h_offset = five - eight;
                slot.add(10, h_offset);
            }
            // Slots more than 12 hours (43,200,000 ms) in the past are refused. Anything later,
            // including earlier today, is allowed.
            if (System.currentTimeMillis() - 43200000L > slot.getTimeInMillis()) {
                showToast(getString(R.string.nopastevents),2000);
                return;
            }
            final PopupMenu finalPopup = new PopupMenu(AppState.activity.getThemedContext(), this.anchorImage);
            String daystring = new SimpleDateFormat("EEEE h").format(slot.getTime()).toUpperCase();
            String ampm = new SimpleDateFormat("a").format(slot.getTime());
            // Menu ids 1 to 4 map to the minutes set in the click handler below. Both lists must
            // change together, and the choice also depends on switchMode.
            finalPopup.getMenu().add(0, 1, 1, daystring + ":00 " + ampm);
            if (this.switchMode > 0) {
                finalPopup.getMenu().add(0, 2, 1, daystring + ":10 " + ampm);
                finalPopup.getMenu().add(0, 3, 1, daystring + ":20 " + ampm);
                finalPopup.getMenu().add(0, 4, 1, daystring + ":40 " + ampm);
            } else {
                finalPopup.getMenu().add(0, 2, 1, daystring + ":15 " + ampm);
                finalPopup.getMenu().add(0, 3, 1, daystring + ":30 " + ampm);
                finalPopup.getMenu().add(0, 4, 1, daystring + ":45 " + ampm);
            }
            finalPopup.getMenu().add(0, 5, 1, "<-BACK");
            finalPopup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    MainActivity.this.arrowRight.setVisibility(View.INVISIBLE);
                }
            });
            finalPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String str = MainActivity.TAG;
                    new StringBuilder().append("got Choice:").append(item.getItemId());
                    switch (item.getItemId()) {
                        case 1:
                            slot.set(Calendar.MINUTE, 0);
                            break;
                        case 2:
                            if (MainActivity.this.switchMode > 0) {
                                slot.set(Calendar.MINUTE, 10);
                                break;
                            } else {
                                slot.set(Calendar.MINUTE, 15);
                                break;
                            }
                        case 3:
                            if (MainActivity.this.switchMode > 0) {
                                slot.set(Calendar.MINUTE, 20);
                                break;
                            } else {
                                slot.set(Calendar.MINUTE, 30);
                                break;
                            }
                        case 4:
                            if (MainActivity.this.switchMode > 0) {
                                slot.set(Calendar.MINUTE, 40);
                                break;
                            } else {
                                slot.set(Calendar.MINUTE, 45);
                                break;
                            }
                        // BACK (id 5) returns before pendingEvent is touched, so the slot is
                        // discarded.
                        default:
                            return true;
                    }
                    // A toast shown while rescheduling (state 2) stays up. Any other toast is
                    // closed once a time is picked.
                    if (MainActivity.this.toast != null && MainActivity.this.actionState != 2) {
                        str = MainActivity.TAG;
                        MainActivity.this.toast.h();
                        MainActivity.this.toast = null;
                    }
                    MainActivity.this.pendingEvent.eventDate = (Calendar) slot.clone();
                    finalPopup.dismiss();
                    // Mode 2 opens the time-off dialog. Every other mode opens the appointment
                    // dialog.
                    if (mode != 2) {
                        MainActivity.this.showAppointmentDialog();
                        return true;
                    }
                    MainActivity.this.showTimeOffDialog(2);
                    return true;
                }
            });
            finalPopup.show();
            return;
        }
        ToastHelper.showToast(this.context, "YOU DO NOT HAVE PERMISSIONS TO ADD/CHANGE APPOINTMENTS", 1);
    }

    private void refreshWeekAdapter() {
        // The cursor is built and swapped on the UI thread because the adapter feeds views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.buildServiceCursor();
                MainActivity.this.categoriesAdapter.swapCursor(MainActivity.this.cardCursor);
            }
        });



    }
}
