package us.velrodor.scheduler;
import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, RobotoCalendarView.RobotoCalendarListener, View.OnClickListener, WeekView.EventClickListener, WeekView.MonthChangeListener, WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener, WeekView.ScrollListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private boolean defaultsPending;
    private EmployeeScheduleCache serviceManager;
    private MerchantSettings accountManager;
    private CustomerListCache appointmentLoader;
    private AppointmentCursorLoader calendarStore;
    private Dialog addDialog;
    MatrixCursor emptyCursor;
    private CheckBox smsCheckBox;
    private TextView employeeLabel;
    private MenuItem menuItem;
    ListCursorAdapter customerAdapter;
    ListCursorAdapter listAdapter;
    ListCursorAdapter calendarTask;
    ListCursorAdapter appointmentAdapter;
    private Button actionButton;
    private CheckBox checkBox;
    private boolean busy2;
    private int switchMode;
    private TextView hintView;
    private SharedPreferences preferences;
    private boolean hasChanges;
    private boolean editing;
    private EditText durationField;
    private EditText addressEdit;
    private EditText breakField;
    private EditText beforeInput;
    private boolean changed;
    private int displayMonth;
    private int actionState;
    private int baseTextSize;
    private String defaultDuration;
    private int fontSizeBase;
    private boolean useNickName;
    private String defaultDuration2;
    private WeekView weekView;
    private AppointmentDetails selectedCustomer;
    private String selectedEmployeeId;
    public boolean autoAdvance;
    public List<String> employeeNames;

    /**
     * Every field starts as an empty string, not null.
     */
    private class AppointmentDetails {
        String eventId;
        String firstName;
        String lastName;
        String phone;
        String email;

        private AppointmentDetails() {
            this.eventId = "";
            this.firstName = "";
            this.lastName = "";
            this.phone = "";
            this.email = "";
        }
    }

    public List<String> employeeIds ;
    private SelectedCustomer pendingEvent;
    private String employeeId;
    private boolean autoSelect;
    private MatrixCursor cursorResult;
    List<String> serviceIds2;
    List<String> serviceNames2;
    private List<String> allEmployeeNames;
    private List<String> allEmployeeIds;
    private String customerId;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailField;
    private EditText codeField;
    private EditText filterField;
    private EditText dataEdit;
    private Button addNoteButton;
    private Button updateButton;
    private Button deleteButton;
    private Button addCustomerButton;
    private Button clearButton;
    private boolean initialized;
    private Dialog appointmentDialog;
    public Context context;
    private int contentWidth;
    private ScheduleDatabase database;


    /**
     * defaultDuration starts at "48" and defaultDuration2 at "60", the same fallbacks the settings
     * dialog shows for SMS time and event time.
     */
    public MainActivity() {


        this.context = this;
        this.defaultsPending = true;
        this.displayMonth = -1;
        this.busy2 = false;
        this.switchMode = 0;
        this.customerAdapter = null;
        this.listAdapter = null;
        this.calendarTask = null;
        this.appointmentAdapter = null;
        this.autoAdvance = true;
        this.serviceManager = null;
        this.accountManager = null;
        this.appointmentLoader = null;
        this.calendarStore = null;
        this.emptyCursor = null;
        this.addDialog = null;
        this.preferences = null;
        this.actionState = 0;
        this.editing = false;
        this.pendingEvent = new SelectedCustomer();
        this.hasChanges = false;
        this.changed = false;
        this.defaultDuration = "48";
        this.baseTextSize = 0;
        this.fontSizeBase = 0;
        this.useNickName = false;
        this.defaultDuration2 = "60";
        this.selectedCustomer = null;
        this.selectedEmployeeId = "";
        this.employeeId = null;
        this.autoSelect = true;
        this.appointmentDialog = null;
        this.customerId = null;
        this.firstNameEdit = null;
        this.lastNameEdit = null;
        this.emailField = null;
        this.codeField = null;
        this.filterField = null;
        this.dataEdit = null;
        this.addNoteButton = null;
        this.updateButton = null;
        this.deleteButton = null;
        this.addCustomerButton = null;
        this.clearButton = null;
        this.cursorResult = null;
        this.serviceIds2 = new ArrayList();
        this.serviceNames2 = new ArrayList();
        this.allEmployeeNames = new ArrayList();
        this.allEmployeeIds = new ArrayList();
        this.initialized = false;
        this.database = null;}

    /**
     * This fills the settings dialog from preferences and wires Cancel to restore the list
     * snapshots and Save to write every setting back.
     */
    private void showSettingsDialog() {
        new EmployeeSyncTask().execute(Boolean.valueOf(true));
        // Copies are taken before the dialog is shown, so Cancel can put back the employee and
        // service lists as they were when it opened.
        final List<String> employeeNamesBackup = new ArrayList();
        final List<String> employeeIdsBackup = new ArrayList();
        final List<String> serviceIdsBackup = new ArrayList();
        final List<String> serviceNamesBackup = new ArrayList();
        // Names and ids are parallel lists: the ids list must be at least as long as the names
        // list, or get(i) throws.
        for (int i = 0; i < this.allEmployeeNames.size(); i++) {
            employeeNamesBackup.add(i, (String) this.allEmployeeNames.get(i));
            employeeIdsBackup.add(i, (String) this.allEmployeeIds.get(i));
        }
        for (int i = 0; i < this.serviceIds2.size(); i++) {
            serviceIdsBackup.add(i, (String) this.serviceIds2.get(i));
            serviceNamesBackup.add(i, (String) this.serviceNames2.get(i));
        }
        Button save = (Button) this.addDialog.findViewById(R.id.save);
        Button cancel = (Button) this.addDialog.findViewById(R.id.cancel);
        TextView beforeSMSTextView = (TextView) this.addDialog.findViewById(R.id.beforesms);
        TextView beforePhoneTextView = (TextView) this.addDialog.findViewById(R.id.beforephone);
        final EditText ed = (EditText) this.addDialog.findViewById(R.id.dappointmenttime);
        final EditText ed2 = (EditText) this.addDialog.findViewById(R.id.dsmstime);
        final EditText ed3 = (EditText) this.addDialog.findViewById(R.id.dphone);
        final CheckBox altFont = (CheckBox) this.addDialog.findViewById(R.id.alternatefont);
        final CheckBox showNick = (CheckBox) this.addDialog.findViewById(R.id.nickname);
        final CheckBox hideOrder = (CheckBox) this.addDialog.findViewById(R.id.hideorder);
        final CheckBox regPrompt = (CheckBox) this.addDialog.findViewById(R.id.prompt);
        final EditText ed4 = (EditText) this.addDialog.findViewById(R.id.dfontsize);
        final EditText ed5 = (EditText) this.addDialog.findViewById(R.id.dmesg);
        // Visibility 4 is INVISIBLE, so the hidden SMS fields still keep their space in the
        // layout.
        if (!AppState.smsEnabled) {
            beforeSMSTextView.setVisibility(4);
            beforePhoneTextView.setVisibility(4);
            ed2.setVisibility(4);
            ed3.setVisibility(4);
            ed5.setVisibility(4);
        }
        ed.setText(this.preferences.getString("defaultEventTime", "60"));
        ed2.setText(this.preferences.getString("defaultSMSTime", "48"));
        ed4.setText(this.preferences.getString("defaultFontIncrease", "0"));
        altFont.setChecked(this.preferences.getBoolean("defaultUseAlternateFont", false));
        hideOrder.setChecked(this.preferences.getBoolean("defaultHideOrderInfo", false));
        regPrompt.setChecked(this.preferences.getBoolean("RegisterPrompt", true));
        showNick.setChecked(this.preferences.getBoolean("defaultUseNickName", false));
        String smsMessage = this.preferences.getString("SMSMessage", "X");
        // A stored message counts as unset when it is the "X" sentinel, contains "default", or is
        // shorter than 2 characters. A template with [time] and [phone] placeholders and the
        // merchant name replaces it.
        if (smsMessage.equals("X") || smsMessage.contains("default") || smsMessage.length() < 2) {
            
            StringBuilder sb  = new StringBuilder().append("Please reply confirm/cancel/reschedule for your appt with ");
                smsMessage = sb.append(AppState.merchantName).append(" on [time] or call [phone]").toString();
            
        }
        ed5.setText(smsMessage);
        String newphone;
        // "X" marks a missing merchantPhone; defaultMerchantPhone falls back to merchantPhone when
        // absent.
        String tmpserver2 = this.preferences.getString("merchantPhone", "X");
        String newphone2 = tmpserver2;
        SharedPreferences sharedPreferences = this.preferences;
        newphone = sharedPreferences.getString("defaultMerchantPhone", tmpserver2);

        String phone = newphone;
        new StringBuilder().append("defaultMerchantPhone:").append(phone).append(" merchantPhone:").append(newphone2);
        // A defaultMerchantPhone longer than one character that differs from a real merchantPhone
        // wins and is saved. If merchantPhone is unset ("X") or empty, the stored value is used
        // when it has at least 2 characters or when AppState's phone has 2 or fewer; otherwise
        // AppState's phone is used, and either result is saved.
        if (newphone2.equals("X") || phone.equals(newphone2) || phone.length() <= 1) {
            if (newphone2.equals("X") || newphone2.length() == 0) {
                String tmpserver22 = this.preferences.getString("merchantPhone", AppState.merchantPhone);
                if (tmpserver22.length() >= 2 || AppState.merchantPhone.length() <= 2) {
                    phone = tmpserver22;
                } else {
                    phone = AppState.merchantPhone;
                    new StringBuilder().append("got merchant phone non default:").append(phone);
                }
                this.accountManager.savePhone(phone);
            } else {
                phone = newphone2;
                AppState.merchantPhone = phone;
                new StringBuilder().append("using merchantPhone").append(AppState.merchantPhone);
            }
        } else {
            phone = newphone;
            this.accountManager.savePhone(newphone);
        }
        ed3.setText(phone);
        // Whichever branch ran, AppState ends up holding the phone that the dialog displays.
        AppState.merchantPhone = phone;
        loadDefaults(true);
        new ServiceItemsLoadTask().execute(new Void[0]);
        new CategoriesLoadTask().execute(new Void[0]);
        // Cancel swaps the snapshot lists back in by reference, discarding anything changed while
        // the dialog was open.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.allEmployeeNames = employeeNamesBackup;
                MainActivity.this.allEmployeeIds = employeeIdsBackup;
                MainActivity.this.serviceIds2 = serviceIdsBackup;
                MainActivity.this.serviceNames2 = serviceNamesBackup;
                String unused = MainActivity.TAG;
                MainActivity.this.hideDialogKeyboard(MainActivity.this.addDialog);
            }
        });
        // This keeps the message the dialog displayed, so Save can tell whether the user edited
        // it.
        final String str = smsMessage;
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This is set before any early return, so a save that is rejected or turned into a
                // command still marks defaults as pending.
                MainActivity.this.defaultsPending = true;
                SharedPreferences.Editor editSet = MainActivity.this.preferences.edit();


                String x = ed5.getText().toString();
                String val;
                // The typed message is processed only when longer than 5 characters and different
                // from the text the dialog showed; otherwise the stored SMSMessage is left
                // untouched. A message containing "default" saves the shown text again, and on a
                // non-Clover device any real change aborts the whole save before apply, so no
                // other setting in the dialog is stored.
                if (x.length() > 5 && !x.equals(str)) {
                    if (!x.contains("default")) {
                        if (!AppState.cloverDevice) {
                            ToastHelper.showToast(MainActivity.this.context, "SMS Message can only be changed from Clover device", 0);
                            return;
                        } else if (!x.contains("[time]") || !x.contains("[phone]")) {
                            ToastHelper.showToast(MainActivity.this.context, "Please add [time] and [phone] to outgoing SMS message", 0);
                            return;
                        } else {
                            AppState.smsMessage = x;
                            AppUtils.sendToService(MainActivity.this.context, null, 208);
                            val = x;

                        }
                    } else {
                        val = str;

                    }
                    editSet.putString("SMSMessage", val);
                }
                // Some values typed into the event-time field act as commands rather than
                // durations. Those that return skip apply, so every other field in the dialog goes
                // unsaved. 861 and 862 apply switchmode at once and then carry on with the normal
                // save.
                String val2 = ed.getText().toString();
                if (val2.length() > 0) {
                    if (AppState.cloverDevice && val2.equals("924")) {
                        String unused = MainActivity.TAG;
                        AppUtils.sendToService(MainActivity.this.context, null, 3);
                        return;
                    }
                    if (val2.equals("861")) {
                        String unused2 = MainActivity.TAG;
                        try {
                            MainActivity.this.switchMode = 60;
                            editSet.putInt("switchmode", 60);
                            editSet.apply();
                        } catch (Exception e) {
                            String unused3 = MainActivity.TAG;
                        }
                    } else if (val2.equals("862")) {
                        String unused4 = MainActivity.TAG;
                        try {
                            MainActivity.this.switchMode = 0;
                            editSet.putInt("switchmode", 0);
                            editSet.apply();
                        } catch (Exception e2) {
                            String unused5 = MainActivity.TAG;
                        }
                    } else if (val2.equals("963")) {
                        String unused6 = MainActivity.TAG;
                        try {
                            // This removes the "s"+id key for each employee in employeeIds (the
                            // displayed list), not allEmployeeIds.
                            for (int i = 0; i < MainActivity.this.employeeIds.size(); i++) {
                                editSet.remove("s" + ((String) MainActivity.this.employeeIds.get(i)));
                            }
                            editSet.apply();
                        } catch (Exception e3) {
                            String unused7 = MainActivity.TAG;
                        }
                        return;
                    } else if (val2.equals("613")) {

                        String unused8 = MainActivity.TAG;
                        // Only the hour height is applied live; the 7 visible days takes effect
                        // only through the saved preference.
                        MainActivity.this.weekView.setHourHeight(60);
                        editSet.putInt("HourHeight", 60);
                        editSet.putInt("VisibleDays", 7);
                        editSet.apply();
                        return;
                    } else if (val2.equals("629")) {
                        if (AppState.cloverDevice) {
                            String unused9 = MainActivity.TAG;
                            AppUtils.sendToService(MainActivity.this.context, null, 311);
                            return;
                        }
                    } else if (val2.equals("312")) {

                        AppUtils.sendToService(MainActivity.this.context, null, 312);
                        return;
                    } else if (!AppState.cloverDevice && val2.equals("314")) {
                        editSet.putString("pinCode", "X");
                        editSet.apply();
                        return;
                    }
                    editSet.putString("defaultEventTime", val2);
                }
                String s2 = ed2.getText().toString();
                if (s2.length() > 0) {
                    // "911" on a non-Clover device with a token longer than 10 characters resets
                    // authToken to the "X" sentinel and is not stored as an SMS time.
                    if (AppState.authToken.length() <= 10 || AppState.cloverDevice || !s2.equals("911")) {
                        if (AppState.authToken.length() > 10 && AppState.cloverDevice && s2.equals("924")) {
                            String unused10 = MainActivity.TAG;
                            AppUtils.sendToService(MainActivity.this.context, null, 3);
                            return;
                        }
                        editSet.putString("defaultSMSTime", s2);
                    } else {
                        editSet.putString("authToken", "X");
                    }
                }
                String s3 = ed4.getText().toString();
                if (s3.length() > 0) {
                    editSet.putString("defaultFontIncrease", s3);
                }
                // This runs even when the field is empty. The parse then fails and the size offset
                // drops to 0, while the stored defaultFontIncrease keeps its old value.
                try {
                    MainActivity.this.baseTextSize = Integer.parseInt(s3);
                } catch (Exception e4) {
                    String unused11 = MainActivity.TAG;
                    MainActivity.this.baseTextSize = 0;
                }
                // Unit 0 is pixels. For example, fontSizeBase 14 and an offset of 3 give event
                // text 17 px high.
                MainActivity.this.weekView.setEventTextSize((int) TypedValue.applyDimension(0, (float) (MainActivity.this.fontSizeBase + MainActivity.this.baseTextSize), MainActivity.this.getResources().getDisplayMetrics()));
                // Apostrophes and commas are stripped, so "555,123'4" becomes "5551234". Both
                // phone keys get the same value, so the next load takes the merchantPhone branch.
                String phone = ed3.getText().toString().replaceAll("'", "").replaceAll(",", "");
                editSet.putString("merchantPhone", phone);
                editSet.putString("defaultMerchantPhone", phone);
                AppState.merchantPhone = phone;
                editSet.putBoolean("defaultUseAlternateFont", altFont.isChecked());
                Boolean showNickChk = showNick.isChecked();
                MainActivity.this.useNickName = showNickChk.booleanValue();
                editSet.putBoolean("defaultUseNickName", showNickChk.booleanValue());
                editSet.putBoolean("defaultHideOrderInfo", hideOrder.isChecked());
                Boolean chk = regPrompt.isChecked();
                editSet.putBoolean("RegisterPrompt", chk.booleanValue());
                AppState.registerPrompt = chk.booleanValue();
                // Lists are stored colon-terminated: ids ["a","b"] become "a:b:", and an empty
                // list becomes "".
                StringBuilder defaultServicesString = new StringBuilder();
                StringBuilder defaultServices = new StringBuilder();
                for (int i = 0; i < MainActivity.this.serviceIds2.size(); i++) {
                    defaultServices.append(((String) MainActivity.this.serviceNames2.get(i)) + ":");
                    defaultServicesString.append(((String) MainActivity.this.serviceIds2.get(i)) + ":");
                }
                editSet.putString("defaultSelectedServiceIds", defaultServicesString.toString());
                editSet.putString("defaultSelectedServices", defaultServices.toString());
                StringBuilder defaultEmployees = new StringBuilder();
                StringBuilder defaultEmployees2 = new StringBuilder();
                for (int i = 0; i < MainActivity.this.allEmployeeNames.size(); i++) {
                    defaultEmployees2.append(((String) MainActivity.this.allEmployeeIds.get(i)) + ":");
                    defaultEmployees.append(((String) MainActivity.this.allEmployeeNames.get(i)) + ":");
                }
                editSet.putString("defaultChosenEmployeeIds", defaultEmployees.toString());
                editSet.putString("defaultChosenEmployees", defaultEmployees2.toString());
                editSet.apply();
                new ItemLoadTask().execute(new Boolean[]{true});
                MainActivity.this.hideDialogKeyboard(MainActivity.this.addDialog);
                // Fresh lists are handed to populateEmployees, so the earlier list objects are no
                // longer referenced by these fields.
                MainActivity.this.employeeNames = new ArrayList();
                MainActivity.this.employeeIds = new ArrayList();
                MainActivity.this.serviceManager.populateEmployees(false, MainActivity.this.employeeNames, MainActivity.this.employeeIds, MainActivity.this.allEmployeeIds, MainActivity.this.allEmployeeNames);
                ((TextView) AppState.actionBar.getCustomView().findViewById(R.id.myemployee)).setTypeface(MainActivity.this.isAlternateFontEnabled() ? Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/RobotoSlab-Regular.ttf") : Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/ElegantDragon.ttf"));
                MainActivity.this.weekView.refresh();
            }
        });
        this.addDialog.show();
    }



    /**
     * This fills and shows the appointment dialog for pendingEvent. With no selectedCustomer it is
     * in new-appointment mode; otherwise the customer's details are loaded for update.
     */
    private void showAppointmentDialog() {
        updatePlanVisibility();
        String tempEmployeeId;
        loadDefaults(false);
        this.appointmentLoader.invalidateCache(false);
        this.autoSelect = true;
        this.initialized = false;
        // editing stays true while fields are filled here and is set false again just before the
        // dialog is shown.
        this.editing = true;
        setTextWatchersEnabled(true);
        this.changed = false;
        this.hasChanges = false;
        this.hintView.setVisibility(4);
        this.clearButton.setEnabled(true);
        this.filterField.setText("");
        this.codeField.setText("");
        this.addNoteButton.setEnabled(false);
        this.addNoteButton.setText(getString(R.string.addnote));
        this.deleteButton.setEnabled(false);
        this.dataEdit.setText("");
        this.updateButton.setEnabled(false);
        this.addCustomerButton.setEnabled(false);
        this.addCustomerButton.setText("Add Customer");
        this.addCustomerButton.getBackground().clearColorFilter();
        SimpleDateFormat format1 = new SimpleDateFormat(getString(R.string.format6));
        SimpleDateFormat format2 = new SimpleDateFormat(getString(R.string.format7));


        Date dt = this.pendingEvent.startTime.getTime();
        ((TextView) this.appointmentDialog.findViewById(R.id.starttime)).setText(format1.format(dt).toUpperCase() + getString(R.string._at_) + format2.format(dt));
        if (this.selectedCustomer == null) {
            this.pendingEvent.customerId = "";
            clearLists();
            this.customerId = null;
            this.actionButton.setVisibility(4);
            this.beforeInput.setText(this.defaultDuration);
            this.smsCheckBox.setChecked(false);
            this.firstNameEdit.setText("");
            this.lastNameEdit.setText("");
            this.emailField.setText("");
            this.codeField.setText("");
            this.updateButton.setText(getString(R.string.addappt));
            this.durationField.setText(this.defaultDuration2);
            this.addressEdit.setText("0");
            this.breakField.setText("0");
            // A null employeeId becomes "" so the length check cannot throw; any id shorter than 2
            // characters is replaced by the employee currently selected.
            if (this.employeeId == null) {
                this.employeeId = "";
            }
            if (this.employeeId.length() < 2) {
                StringBuilder sb = new StringBuilder();
                sb.append("current employee:").append(this.selectedEmployeeId);
                this.employeeId = this.selectedEmployeeId;
            }
            // Availability and conflict checks only raise a toast; the dialog still opens.
            if (!this.serviceManager.isAvailableAt(this.employeeId, this.pendingEvent)) {
                ToastHelper.showToast(this.context, "WARNING.  THIS EMPLOYEES HOURS INDICATE THEY ARE NOT AVAILABLE", 1);
            }
            // There is no conflict check when the "all" employee id is selected.
            if (!(this.selectedEmployeeId == null || this.selectedEmployeeId.equals(getString(R.string.allid)))) {
                
                ScheduleDatabase scheduleDatabase = this.database;
                long timeInMillis = this.pendingEvent.startTime.getTimeInMillis();
                long timeInMillis2 = this.pendingEvent.startTime.getTimeInMillis();
                // The window runs from the start time for defaultDuration2 minutes: "60" gives
                // start + 3,600,000 ms. The value must parse as an integer, or parseInt throws.
                if (scheduleDatabase.hasEmployeeConflict(timeInMillis, timeInMillis2 + Integer.parseInt(this.defaultDuration2) * 60000, this.employeeId)) {
                    ToastHelper.showToast(this.context, "WARNING. EMPLOYEE CONFLICT", 0);
                }
            }
        } else {
            AppointmentDetails selectedAppointmentDetails = this.selectedCustomer;
            this.customerId = selectedAppointmentDetails.eventId;
            this.actionButton.setVisibility(0);
            this.firstNameEdit.setText(selectedAppointmentDetails.firstName);
            this.lastNameEdit.setText(selectedAppointmentDetails.lastName);
            this.emailField.setText(selectedAppointmentDetails.email);
            // "none" in smsPhone means no SMS number, so the customer's phone is shown instead.
            String phone = !this.pendingEvent.smsPhone.equals("none") ? this.pendingEvent.smsPhone : selectedAppointmentDetails.phone;
            this.codeField.setText(phone);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("phone=").append(phone).append(" globalSMS:").append(this.pendingEvent.smsPhone);
            // The SMS box is checked only when SMS is enabled, smsPhone is not "none", and the
            // shown phone is non-empty.
            if (!AppState.smsEnabled || this.pendingEvent.smsPhone.equals("none") || phone.equals("")) {
                this.smsCheckBox.setChecked(false);
            } else {
                this.smsCheckBox.setChecked(true);
            }
            this.beforeInput.setText(this.pendingEvent.smsLeadTime);
            this.updateButton.setEnabled(false);
            // In state 2 the event is being rescheduled, so Update is enabled right away and the
            // action button is hidden.
            if (this.actionState == 2) {
                this.updateButton.setEnabled(true);
                this.actionButton.setVisibility(4);
                ToastHelper.showToast(this.context, getString(R.string.reschedulingevent), 0);
            }
            this.updateButton.setText(getString(R.string.update));
        }
        showEmployeeName(this.employeeId, this.employeeLabel);
        StringBuilder sb3 =  new StringBuilder().append("eLoader with:");
        tempEmployeeId = this.employeeId;
         sb3.append(tempEmployeeId);
        this.serviceManager.loadFilteredItems(false, tempEmployeeId, "");
        this.calendarStore.setCustomerId(this.customerId);
        this.calendarStore.setShowCustomOrders(isOrderInfoHidden());
        this.calendarStore.refresh();
        getOverlappingCursor(false);
        // An existing appointment's values overwrite the new-appointment defaults of 60, "0" and
        // "0" set above.
        if (this.selectedCustomer != null) {
            this.durationField.setText(this.pendingEvent.duration);
            this.addressEdit.setText(this.pendingEvent.address);
            this.breakField.setText(this.pendingEvent.breakTime);
        }
          // The note is split on ':' and the third part is shown: "SERVICE NEEDS:x:wash" gives
          // "wash", and "a:b:c:d" gives only "c". Fewer than three parts leaves the field empty as
          // cleared above.
          if (this.pendingEvent.note.contains("SERVICE NEEDS")) {
            String[] needs = this.pendingEvent.note.split(":");
            StringBuilder sb4 = new StringBuilder();
            sb4.append("note service needs length:").append(needs.length);
            if (needs.length >= 3) {
                this.dataEdit.setText(needs[2]);
            }
        }

        this.editing = false;
        setTextWatchersEnabled(false);
        this.appointmentDialog.show();
    }
}
