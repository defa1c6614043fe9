package us.velrodor.scheduler;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import agenda.util.AppState;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * One activity serving as list, click handler and month and week calendar listener for the
 * scheduling screens.
 */
public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener, RobotoCalendarView.RobotoCalendarListener, View.OnClickListener, WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener, WeekView.ScrollListener, WeekView.MonthChangeListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private Button addButton;
    private CheckBox checkBox;
    private CheckBox smsCheckBox;
    private int pendingCount = 0;
    private boolean editing = false;
    private boolean changed = false;
    private boolean busy3 = false;
    private boolean autoSelect = true;
    private String customerId = null;
    private String noteId = null;
    private String employeeId = null;
    private String defaultDuration = "48";
    private String defaultDuration2 = "60";
    private int actionState = 0;
    private int displayMonth = -1;
    private int displayYear = -1;
    private boolean useNickName = false;
    private ServiceConnection serviceConnection;
    private ServiceConnection inventoryServiceConnection;
    private EditText beforeInput;
    private EditText durationField;
    private EditText breakField;
    private EditText addressEdit;
    private Button updateButton;
    private Button addCustomerButton = null;
    private Button clearButton = null;
    private Button addNoteButton = null;
    private Button deleteButton = null;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText emailField = null;
    private EditText codeField = null;
    private EditText dataEdit = null;
    private WeekView weekView;
    private Dialog appointmentDialog = null;
    private Dialog commissionDialog = null;
    private CustomerInfo selectedCustomer = null;
    ListCursorAdapter defaultServiceAdapter = null;
    ListCursorAdapter columnAdapter = null;
    ListCursorAdapter reportAdapter = null;
    List<String> serviceNames = new ArrayList<>();
    List<String> serviceIds = new ArrayList<>();
    private AppointmentCursorLoader calendarStore = null;
    private SelectedCustomer pendingEvent = new SelectedCustomer();
    public Context context = this;
    private MatrixCursor cursorResult = null;
    private EmployeeScheduleCache serviceManager = null;
    private MerchantSettings accountManager = null;
    private CustomerListCache appointmentLoader = null;
    private final ToastHelper toaster = new ToastHelper();

    /**
     * Validates the pending event, then builds the JSON for saveAppointment from the dialog
     * fields.
     */
    void scheduleAppointment() {
        // Appointments more than half a day in the past cannot be scheduled.
        if (System.currentTimeMillis() - AlarmManager.INTERVAL_HALF_DAY > this.pendingEvent.startTime.getTimeInMillis()) {
            this.updateButton.setEnabled(false);
            ToastHelper.showToast(this.context, this.context.getString(R.string.nopastevents), 0);
            return;
        }
        if (this.employeeId == null) {
            ToastHelper.showToast(this.context, this.context.getString(R.string.pleaseselect), 0);
            return;
        }
        // An empty id and the id matching R.string.allid are both rejected, so a single employee
        // must be chosen.
        if (this.employeeId.equals("") || this.employeeId.equals(this.context.getString(R.string.allid))) {
            ToastHelper.showToast(this.context, this.context.getString(R.string.pleaseselect), 0);
            return;
        }
        int i;
        try {
            // An empty field falls back to defaultDuration2, and unparseable text becomes 60 in
            // the catch. Zero or negative values stop here.
            i = Integer.parseInt(this.durationField.getText().toString().length() <= 0 ? this.defaultDuration2 : this.durationField.getText().toString());
            if (i <= 0) {
                ToastHelper.showToast(this.context, this.context.getString(R.string.invalidduration), 0);
                return;
            }
        } catch (Exception e) {
            i = 60;
        }
        try {
            // A caption containing the update text means an existing appointment is open. It is
            // removed and then saved again as new, but only if something changed or actionState is
            // 2; otherwise the dialog just closes.
            if (this.updateButton.getText().toString().contains(this.context.getString(R.string.update))) {
                if (this.changed || this.actionState == 2) {
                    removeAppointments(this.context.getString(R.string.updated), false);
                    this.actionState = 0;
                    this.pendingEvent.orderId = null;
                    showList();
                    refreshMonthCalendar();
                    this.weekView.refreshEvents();
                } else {
                    new StringBuilder().append("no changes made.  glorified cancel:").append(this.changed);
                    ToastHelper.showToast(this.context, "NO CHANGES WERE MADE.", 1);
                    dismissScheduleDialog();
                    return;
                }
            }
            // These are the Calendar fields HOUR_OF_DAY, MINUTE, MONTH, YEAR and DAY_OF_MONTH;
            // smonth is zero-based, so January is sent as 0.
            int i2 = this.pendingEvent.startTime.get(11);
            int i3 = this.pendingEvent.startTime.get(12);
            new StringBuilder().append("gst hour of day:").append(i2).append(" min:").append(i3);
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("employee", this.employeeId);
            if (this.customerId != null) {
                jSONObject.put("customer", this.customerId);
            }
            jSONObject.put("shour", i2);
            jSONObject.put("smin", i3);
            jSONObject.put("smonth", this.pendingEvent.startTime.get(2));
            jSONObject.put("syr", this.pendingEvent.startTime.get(1));
            if (this.smsCheckBox.isChecked()) {
                jSONObject.put("textc", this.codeField.getText().toString().toLowerCase().trim());
            } else {
                jSONObject.put("textc", "none");
            }
            // The reminder lead comes from beforeInput only when SMS is on and the field is
            // non-empty; otherwise defaultDuration "48" is sent.
            if (this.smsCheckBox.isChecked() && this.beforeInput.getText().toString().length() > 0) {
                jSONObject.put("textcb", this.beforeInput.getText().toString());
            } else {
                jSONObject.put("textcb", this.defaultDuration);
            }
            jSONObject.put("sdom", this.pendingEvent.startTime.get(5));
            jSONObject.put("dur", i);
            // The data string is "Last, First:~:" followed by "id::name::" for each service, e.g.
            // "Lee, Kim:~:s1::Trim::s2::Color::".
            StringBuilder sb = new StringBuilder(this.lastNameEdit.getText().toString() + ", " + this.firstNameEdit.getText().toString());
            sb.append(":~:");
            // An empty service list only warns; the appointment is still built and saved.
            if (this.serviceNames.size() <= 0) {
                ToastHelper.showToast(this.context, "WARNING.  NO SERVICES WERE SELECTED.", 1);
            }
            // Ids are read by the same index as names, so serviceIds must hold at least as many
            // entries as serviceNames.
            for (int i4 = 0; i4 < this.serviceNames.size(); i4++) {
                sb.append(this.serviceIds.get(i4) + "::");
                sb.append(this.serviceNames.get(i4) + "::");
            }
            // Both lists are emptied before the save result is known, so a failed save leaves no
            // services selected.
            this.serviceNames.clear();
            this.serviceIds.clear();
            jSONObject.put("data", sb.toString());
            // Only the exact text "0" skips the break. Empty or non-numeric fields fail to parse
            // and are stored as "none" with texteb 1, while texteb 2 marks a stored break window.
            if (!this.breakField.getText().toString().equals("0")) {
                try {
                    JSONObject jSONObject2 = new JSONObject();
                    int parseInt = Integer.parseInt(this.addressEdit.getText().toString().trim());
                    // The break begins after the lead minutes from addressEdit plus the duration
                    // and lasts breakField minutes. Starting at 10:00 with 15 and 60 gives 11:15,
                    // and a break of 30 ends at 11:45. The minute sum stays int until it meets the
                    // long, so it must stay under 35,791.
                    long timeInMillis = this.pendingEvent.startTime.getTimeInMillis() + ((parseInt + i) * 60000);
                    jSONObject2.put("stime", timeInMillis);
                    jSONObject2.put("etime", timeInMillis + (Integer.parseInt(this.breakField.getText().toString().trim()) * 60000));
                    jSONObject.put("texte", jSONObject2.toString());
                    jSONObject.put("texteb", 2);
                } catch (Exception e2) {
                    jSONObject.put("texte", "none");
                    jSONObject.put("texteb", 1);
                }
            } else {
                jSONObject.put("texte", "none");
                jSONObject.put("texteb", 1);
            }
            // A false result is taken to mean no customer was chosen, and the dialog stays open.
            if (saveAppointment(jSONObject)) {
                hideDialogKeyboard(this.appointmentDialog);
                return;
            }
            ToastHelper.showToast(this.context, "PLEASE ADD CUSTOMER OR CHOOSE CUSTOMER FROM LIST BEFORE TAPPING 'SCHEDULE'", 0);
        } catch (Exception e3) {
            ToastHelper.showToast(this.context, "WARNING.  THERE WAS A PROBLEM. THIS APPOINTMENT WAS NOT SCHEDULED!", 1);
            hideDialogKeyboard(this.appointmentDialog);
        }
    }

    /**
     * Loads the two percentages for commission item i into the dialog and wires its buttons to
     * that item's id and index.
     */
    void showCommissionDialog(final int i) {
        try {
            new StringBuilder().append("got click on service commission item:").append(i);
            final String commissionItemId = this.serviceManager.getCommissionItemId(i);
            String commissionItemName = this.serviceManager.getCommissionItemName(i);
            new StringBuilder().append("got click on service commission item:").append(commissionItemId).append(" name:").append(commissionItemName);
            this.serviceManager.loadPercent(commissionItemId);
            Button button = (Button) this.commissionDialog.findViewById(R.id.setvalue);
            Button button2 = (Button) this.commissionDialog.findViewById(R.id.cancel);
            final EditText editText = (EditText) this.commissionDialog.findViewById(R.id.editvalue);
            final EditText editText2 = (EditText) this.commissionDialog.findViewById(R.id.editvalue2);
            ((TextView) this.commissionDialog.findViewById(R.id.item)).setText(commissionItemName);
            editText.setText(Integer.toString(this.serviceManager.getPercent(1)));
            editText2.setText(Integer.toString(this.serviceManager.getPercent(2)));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.hideDialogKeyboard(MainActivity.this.commissionDialog);
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int parseInt = Integer.parseInt(editText.getText().toString().trim());
                        // Value 1 is stored before the total is checked, so a rejected pair still
                        // leaves value 1 written.
                        MainActivity.this.serviceManager.setPercentValue(commissionItemId, 1, parseInt);
                        new StringBuilder().append("val:").append(parseInt);
                        int parseInt2 = Integer.parseInt(editText2.getText().toString().trim());
                        // The two percentages must sum to exactly 100, e.g. 60 and 40. On mismatch
                        // the dialog stays open, while parse errors are swallowed and the dialog
                        // closes.
                        if (parseInt + parseInt2 != 100) {
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", 0);
                            return;
                        }
                        MainActivity.this.serviceManager.setPercentValue(commissionItemId, 2, parseInt2);
                        MainActivity.this.serviceManager.updateCommissionAt(i, parseInt, parseInt2);
                    } catch (Exception e) {
                    }
                    MainActivity.this.hideDialogKeyboard(MainActivity.this.commissionDialog);
                }
            });
            this.commissionDialog.show();
        } catch (Exception e) {
        }
    }

    void dismissScheduleDialog() {
        hideDialogKeyboard(this.appointmentDialog);
        // Resets actionState so a later schedule does not take the update path meant for state 2.
        this.actionState = 0;
    }

    void onSmsCheckClick(View view) {
        // Set while onClick clears the customer fields, so programmatic changes are ignored here.
        if (this.editing) {
            return;
        }
        if (this.pendingEvent.flags.contains("locked")) {
            ToastHelper.showToast(this.context, "APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED", 0);
            return;
        }
        // Toggling SMS on an open appointment counts as a change and re-enables saving.
        if (this.updateButton.getText().toString().contains(this.context.getString(R.string.update))) {
            this.updateButton.setEnabled(true);
        }
        String trim = this.codeField.getText().toString().toLowerCase().trim();
        new StringBuilder().append("checking phone number:").append(trim).append(":done");
        // Checking SMS needs a code of at least 5 characters; a shorter code unchecks the box and
        // clears AppState.smsCustomer.
        if (!((CheckBox) view).isChecked() || trim.length() >= 5) {
            return;
        }
        ToastHelper.showToast(this.context, this.context.getString(R.string.choosecustomer), 0);
        AppState.smsCustomer = null;
        this.smsCheckBox.setChecked(false);
    }

    void onTagClick(int i) {
        String str;
        String customerId = this.calendarStore.getCustomerId(i);
        String customerPhone = this.calendarStore.getCustomerPhone(i);
        new StringBuilder().append("got tag text:").append(customerPhone);
        // Tag text decides the action: the APPOINTMENT prefix only toasts, the note prefix loads
        // the note editor, and anything else opens the order on a Clover device.
        if (customerPhone.startsWith("APPOINTMENT")) {
            ToastHelper.showToast(this.context, "CUSTOMER APPOINTMENT", 0);
            return;
        }
        if (customerPhone.startsWith(this.context.getString(R.string.note))) {
            try {
                // The ".POPUP." marker sets the checkbox and is stripped together with the note
                // prefix before the text is shown.
                if (customerPhone.contains(".POPUP.")) {
                    this.checkBox.setChecked(true);
                    str = customerPhone;
                } else {
                    this.checkBox.setChecked(false);
                    str = customerPhone;
                }
            } catch (Exception e) {
                str = customerPhone;
            }
            this.noteId = customerId;
            // With no note editor inflated, only noteId is recorded.
            if (this.dataEdit != null) {
                this.dataEdit.setText(str.replaceAll(this.context.getString(R.string.note), "").replaceAll(".POPUP.", ""));
                this.addNoteButton.setText("UPDATE");
                this.deleteButton.getBackground().clearColorFilter();
                this.deleteButton.setEnabled(true);
                return;
            }
            return;
        }
        if (!AppState.isClover) {
            ToastHelper.showToast(this.context, "ORDERS CANNOT BE VIEWED FROM NON CLOVER DEVICE", 1);
            return;
        }
        Intent intent = new Intent("clover.intent.action.START_ORDER_MANAGE");
        intent.putExtra("com.clover.intent.extra.ORDER_ID", customerId);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(268435456);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (this.weekView != null) {
            this.weekView.clearSelection();
        }
        switch (view.getId()) {
            case R.id.adv1:
                advanceCalendar(1);
                return;
            case R.id.adv2:
                advanceCalendar(2);
                return;
            case R.id.adv4:
                advanceCalendar(4);
                return;
            case R.id.adv8:
                advanceCalendar(8);
                return;
            case R.id.today:
                advanceCalendar(0);
                return;
            case R.id.refresh:
                // editing stays true while the fields are cleared and the reload starts, and is
                // reset afterwards.
                this.editing = true;
                setTextWatchersEnabled(true);
                this.firstNameEdit.setText("");
                this.lastNameEdit.setText("");
                this.codeField.setText("");
                this.emailField.setText("");
                this.clearButton.setEnabled(false);
                this.appointmentLoader.requestRefresh();
                this.appointmentLoader.startReload();
                this.editing = false;
                setTextWatchersEnabled(false);
                return;
            case R.id.viewaddress:
                if (this.customerId != null) {
                    this.appointmentLoader.fetchAddress(this.customerId);
                    return;
                } else {
                    ToastHelper.showToast(this.context, "PLEASE CHOOSE A CUSTOMER", 0);
                    return;
                }
            case R.id.spinnerEmployee:
                showEmployeePopup(this.employeeId);
                return;
            case R.id.add:
                scheduleAppointment();
                return;
            case R.id.cancel:
                dismissScheduleDialog();
                return;
            case R.id.addcustomer:
                // Customer save takes two taps: the first warns and relabels the button CONFIRM,
                // and the second sends the fields.
                if (this.addCustomerButton.getText().toString().equals("CONFIRM")) {
                    JSONObject jSONObject = new JSONObject();
                    try {
                        // Apostrophes are removed from names. A failed put is swallowed and the
                        // partly filled object is still sent.
                        jSONObject.put("fn", this.firstNameEdit.getText().toString().replaceAll("'", ""));
                        jSONObject.put("ln", this.lastNameEdit.getText().toString().replaceAll("'", ""));
                        jSONObject.put("ph", this.codeField.getText().toString().trim());
                        jSONObject.put("em", this.emailField.getText().toString().trim());
                        // The update key is present only when a customer is already selected,
                        // distinguishing an edit from a new customer.
                        if (this.customerId != null) {
                            jSONObject.put("update", this.customerId);
                        }
                    } catch (Exception e) {
                    }
                    new CustomerSaveTask().execute(new JSONObject[]{jSONObject});
                    return;
                }
                if (this.customerId != null) {
                    ToastHelper.showToast(this.context, "ATTENTION: YOU ARE UPDATING CUSTOMER INFORMATION.", 1);
                } else {
                    ToastHelper.showToast(this.context, "ATTENTION: YOU ARE CREATING A NEW CUSTOMER.", 1);
                }
                this.addCustomerButton.getBackground().setColorFilter(-6155245, PorterDuff.Mode.SRC);
                this.addCustomerButton.setText("CONFIRM");
                return;
            case R.id.showmenu:
                this.weekView.refreshEvents();
                // 8 is View.GONE.
                this.addButton.setVisibility(8);
                AppState.menuDialog.show();
                return;
            case R.id.addnote:
                saveOrderInfo();
                return;
            case R.id.delnote:
                onDeleteClicked();
                return;
            case R.id.checkSMS:
                onSmsCheckClick(view);
                return;
            case R.id.startorder:
                if (!AppState.isClover) {
                    ToastHelper.showToast(this.context, "ORDER CANNOT BE STARTED FROM NON CLOVER DEVICE", 1);
                    return;
                } else if (this.selectedCustomer == null) {
                    return;
                } else {
                    hideDialogKeyboard(this.appointmentDialog);
                    new OrderUpdateTask().execute(new Integer[]{8});
                    return;
                }
            case R.id.nickname:
                this.useNickName = ((CheckBox) view).isChecked();
                new EmployeeSyncTask().execute(new Boolean[]{true});
                return;
            default:
                return;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Portrait (1) and landscape (2) both lock the screen to landscape (0).
        if (configuration.orientation == 1 || configuration.orientation == 2) {
            setRequestedOrientation(0);
        }
    }
}
