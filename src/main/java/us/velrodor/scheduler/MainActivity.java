package us.velrodor.scheduler;

import agenda.util.AgendaCursor;
import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import android.accounts.Account;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;
import app.schedule.store.ScheduleDatabase;
import clover.employee.EmployeeService;
import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.util.CloverAuth;
import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.base.Reference;
import com.clover.sdk.v3.employees.AccountRole;
import com.clover.sdk.v3.employees.Employee;
import com.clover.sdk.v3.inventory.IInventoryService;
import com.clover.sdk.v3.inventory.Item;
import com.clover.sdk.v3.inventory.PriceType;
import com.clover.sdk.v3.order.IOrderService;
import com.clover.sdk.v3.order.LineItem;
import com.clover.sdk.v3.order.Order;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.OnDismissWrapper;
import com.larswerkman.holocolorpicker.ColorPicker;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Locale;
import me.pushy.sdk.Pushy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This activity hosts the month calendar and the week/employee grid. actionState decides what the
 * next click or runPendingAction() does: 1 opens the appointment dialog, 3 and 9 delete, 4 toggles
 * time-off hours, and 5, 6 and 7 run order updates. Handlers reset it to 0 once the action is
 * done.
 */
public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener,
		RobotoCalendarView.RobotoCalendarListener, View.OnClickListener, WeekView.EventClickListener, WeekView.MonthChangeListener,
		WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.EmptyViewLongPressListener, WeekView.WalkInClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Ratio of the visible display frame's right edge to a 1366 px reference width.
	 * onCreateOptionsMenu sets it and forces it back to 1 on the authorization path, and
	 * onWindowFocusChanged snaps values between 0.98 and 1.02 to exactly 1 on Clover devices. It
	 * is static and is passed to every AppUtils.positionDialog and scaleViews call.
	 */
	public static float displayScale;
	/**
	 * Set true in onResume and false in onPause and onDestroy. Because it is public and static, it
	 * can be read without a reference to this activity.
	 */
	public static boolean activityVisible;
	/**
	 * The activity itself, kept as a field so anonymous listeners and AsyncTasks can pass a
	 * Context to toasts, intents and helpers.
	 */
	public Context context = this;

	/**
	 * Created once in onResume and registered there on every resume for the refresh action.
	 * onPause unregisters it, so broadcasts are handled only between resume and pause.
	 */
	private RefreshReceiver receiver;
	private ServiceConnection orderConnection;
	/**
	 * Remote Clover order interface. It is null until the connection made by bindOrderService
	 * reports onServiceConnected, and null again after a disconnect or onDestroy.
	 */
	private IOrderService orderService;
	private ServiceConnection employeeConnection;
	private EmployeeService employeeService;
	/**
	 * Clover account found in onCreate. A non-null value is what marks this run as a Clover
	 * device, and it is passed as the account extra of every service bind.
	 */
	private Account account;
	private IInventoryService inventoryService;
	private ServiceConnection inventoryConnection;


	private CheckBox popupCheckBox;
	private RobotoCalendarView calendarView;

	/**
	 * Per-hour availability flags for the selected employee, indexed (DAY_OF_WEEK − 1) × 24 +
	 * hour, so Sunday 00:00 is 0 and Saturday 23:00 is 167. selectEmployee replaces the array from
	 * serviceManager.getAvailabilityMask, onWeekCellClicked flips entries while actionState is 4,
	 * and the Settings item saves it when hours editing ends.
	 */
	private boolean hourFlags[];
	/**
	 * Date the month calendar and week view are centred on. advanceCalendar moves it by weeks and
	 * refreshMonthCalendar by monthOffset months, while initCalendar and onDateSelected reset it.
	 */
	private Calendar currentCalendar;
	/**
	 * Week view width while the side panels are shown. onCreateOptionsMenu computes it as the
	 * display's right edge minus 311 px scaled by displayScale, and toggleSideBar swaps the view's
	 * width between this and displayWidth.
	 */
	private int contentWidth;
	private int maxMenuY;
	/**
	 * showNextMonth and showPreviousMonth step it by one, and initCalendar and advanceCalendar set
	 * it back to 0. loadMonthEvents marks today on the calendar only while it is 0.
	 */
	private int monthOffset;
	/**
	 * Settings action item whose title doubles as a mode flag. showEmployeePopup retitles it with
	 * the savehours string when hours editing starts, onOptionsItemSelected saves hourFlags when
	 * the title is not the settings string, and resetToDefault restores the title.
	 */
	private MenuItem settingsMenuItem;
	private MenuItem reportMenuItem;
	private WeekView weekView;
	private TextView smsLeadLabel;
	private TextView linkedLabel;
	/**
	 * refreshMonthCalendar and advanceCalendar set both values from currentCalendar. The month is
	 * kept 1-based, so loadMonthEvents subtracts 1 before it queries the database.
	 */
	private int displayMonth = -1;
	private int displayYear = -1;
	/**
	 * When true, the next selectEmployee calls weekView.refreshEvents instead of loadMonthEvents
	 * and clears the flag. The color picker, EmployeeSyncTask and unlisted refresh broadcasts set
	 * it.
	 */
	private boolean reloadWeekView = false;
	/**
	 * Minute layout of the start time menu: above 0 it offers :00, :10, :20 and :40, otherwise
	 * :00, :15, :30 and :45. onCreate reads it from the "switchmode" preference, and typing 861 or
	 * 862 as the event time in the Defaults dialog sets it to 60 or 0.
	 */
	private int switchMode = 0;
	boolean loaded = false;
	String title = "";
	public boolean scaleToDisplay = true;
	private TextView employeeLabel;
	private ImageView anchorImage = null;
	private ImageView slotMarker = null;
	private String selectedEmployeeId = "";
	private String employeeName = "";
	/**
	 * Color of the selected employee, from serviceManager.getEmployeeColor. It tints the action
	 * bar name and is the base for event colors and the blended hour shading; in the all-employees
	 * view buildEvent overwrites it for each row.
	 */
	private int highlightColor = -13339077;
	/**
	 * Open Clover order. OrderUpdateTask stores its id under the "currentOrder" preference when it
	 * creates it, so restoreSavedOrder can bring it back later until it is 10 minutes old.
	 */
	private Order currentOrder = null;
	/**
	 * Employee display names, parallel to employeeIds. Several methods replace both lists with new
	 * ones filled by serviceManager.populateEmployees, so an index is valid only against the pair
	 * of lists it came from.
	 */
	public List<String> employeeNames = null;
	public List<String> employeeIds = null;
	/**
	 * Employee the open dialog or menu acts on, separate from selectedEmployeeId, which filters
	 * the calendar. Null and "" both mean none chosen. updateSelectedEmployee clears it on each
	 * tap outside rescheduling, and several paths fall back to selectedEmployeeId when it is
	 * empty.
	 */
	private String employeeId = null;

	/**
	 * State 2 means a reschedule is waiting for a tap on a new slot. In that state showTimeMenu
	 * keeps selectedCustomer, removeAppointments keeps the pending SMS values and buildEvent
	 * labels the event. onResume resets it to 0.
	 */
	private int actionState = 0;


	/**
	 * Agenda loader behind the ListActivity list. The search field watcher sets its name filter,
	 * selectEmployee sets its employee, and RefreshReceiver flag 25 swaps its buildResultCursor()
	 * into agendaAdapter.
	 */
	private AgendaCursor agendaCursor = null;
	/**
	 * Customer search cache behind the booking dialog's customer list. The text watcher sets its
	 * name, email and phone filters, many taps start a reload when it is empty, and flags 50 to 52
	 * swap its copySnapshot() into customerAdapter.
	 */
	private CustomerListCache customerLookup = null;
	/**
	 * Note and order history of the dialog's customer. Callers set the customer id and the hide
	 * flag and then refresh, and flag 91 swaps getCustomerRows() into historyAdapter.
	 */
	private AppointmentCursorLoader historyLoader = null;
	/**
	 * Makes onWindowFocusChanged scale views and position dialogs once per activity instance, on
	 * the first focus change.
	 */
	private boolean started = false;
	private final ToastHelper toastHelper = new ToastHelper();
	/**
	 * The single SuperActivityToast on screen. showToast and showActionToast dismiss any earlier
	 * one before creating theirs, and several handlers dismiss it when the pending action changes.
	 */
	private SuperActivityToast activeToast = null;
	private SharedPreferences preferences = null;
	/**
	 * True while code fills the dialog fields. The text watcher and onSmsCheckClick return at
	 * once, so filled-in text is not taken as a user edit; every place that sets it also detaches
	 * the watchers with suspendTextWatchers.
	 */
	private boolean updatingFields = false;
	/**
	 * SMS reminder lead as text, read from "defaultSMSTime" by loadDefaults. It fills smsLeadField
	 * for a new booking and replaces a stored lead of "none" or "0".
	 */
	private String defaultSmsLead = "48";
	/**
	 * Font size increase read from "defaultFontIncrease". It is added to eventTextSize whenever
	 * the event text size is set, and text that does not parse gives 0.
	 */
	private int baseTextSize = 0;
	/**
	 * Text size offset of the current view preset. It is kept so the Defaults dialog can add it to
	 * a new font increase.
	 */
	private int eventTextSize = 0;
	/**
	 * Default duration in minutes as text, from "defaultEventTime". Callers parse it with
	 * Integer.parseInt where needed, and applyServiceTimes and scheduleAppointment fall back to
	 * 60.
	 */
	private String defaultEventMinutes = "60";
	private boolean orderBound = false;
	private boolean employeeBound = false;
	/**
	 * Customer of the appointment being opened. Outside rescheduling, showTimeMenu sets it to null
	 * for a new booking, and showAppointmentDialog checks null against non-null to choose between
	 * a blank form and an edit form.
	 */
	private CustomerRecord selectedCustomer = null;
	private boolean inventoryBound = false;



	// calendar list cursor adapter
	private class AgendaCursorAdapter extends SimpleCursorAdapter {

		public AgendaCursorAdapter(Context context, int layout, Cursor c, String[] from,
								   int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		/**
		 * Calls super.getView to bind the row, then sets a background in both branches, because a
		 * recycled convertView keeps whatever the previous row set. Even positions get the color
		 * 0xFFFFFF and odd ones the agendacolor drawable.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (position % 2 == 0) {
				view.setBackgroundColor(0xFFFFFF);
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.agendacolor));
			}
			return view;
		}
	}

	/**
	 * Row adapter for the customer, history, service, employee, commission and report lists.
	 * getView alternates backgrounds the same way as the agenda adapter, using the listcolor
	 * drawable on odd positions.
	 */
	private class ListCursorAdapter extends SimpleCursorAdapter {

		public ListCursorAdapter(Context context, int layout, Cursor c, String[] from,
								   int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (position % 2 == 0) {
				view.setBackgroundColor(0xFFFFFF);
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.listcolor));
			}
			return view;
		}
	}

	/**
	 * Customer fields as read from the local cache (handleEventClick) or the customers API
	 * (CustomerLookupTask). Fields start as "" so the form can show them without null checks, and
	 * CustomerLookupTask sets id "BAD" when the lookup fails.
	 */
	private class CustomerRecord {
		String id = "";
		String firstName = "";
		String lastName = "";
		String email = "";
		String phone = "";
	}

	AgendaCursorAdapter agendaAdapter = null;
	ListCursorAdapter customerAdapter = null;
	ListCursorAdapter historyAdapter = null;
	ListCursorAdapter categoryAdapter = null;
	ListCursorAdapter employeeChoiceAdapter = null;
	ListCursorAdapter employeeServiceAdapter = null;
	ListCursorAdapter itemAdapter = null;
	ListCursorAdapter reportAdapter = null;
	ListCursorAdapter selectedServiceAdapter = null;
	ListCursorAdapter chosenCategoryAdapter = null;
	ListCursorAdapter chosenEmployeeAdapter = null;
	ListCursorAdapter commissionAdapter = null;

	private MatrixCursor categoriesCursor = null;
	private MatrixCursor employeeCursor = null;
	MatrixCursor itemCursor = null;
	MatrixCursor filteredItemCursor = null;

	private MerchantSettings merchantSettings = null;

	// Dialogs
	private Dialog defaultsDialog = null;
	private Dialog reportsDialog = null;
	private Dialog appointmentDialog = null;
	private Dialog servicesDialog = null;
	private Dialog commissionsDialog = null;
	private Dialog serviceTimeDialog = null;
	private Dialog commissionPercentDialog = null;
	private Dialog reportChangeDialog = null;
	private Dialog loginDialog = null;
	private Dialog timeOffDialog = null;

	private String customerId = null;
	private String noteId = null;

	// EditTexts
	private EditText searchField = null;
	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText emailField = null;
	private EditText phoneField = null;
	private EditText serviceFilterField = null;
	private EditText noteEdit = null;

	// Buttons
	private Button menuButton;
	private Button startOrderButton;
	private Button addNoteButton = null;
	private Button scheduleButton = null;
	private Button deleteButton = null;
	private Button addCustomerButton = null;
	private Button clearButton = null;

	private MatrixCursor selectedServicesCursor = null;
	private CheckBox smsCheckBox;
	private boolean defaultsPending = true;
	private boolean autoSelect = true;








	private boolean itemLoadRunning = false;
	private boolean customerAdded = false;

	/**
	 * Mutable state of the appointment being booked or edited. The menus, the dialog and the
	 * background tasks share it through the single pendingEvent field, and minute values are kept
	 * as text so they can go straight into the EditTexts.
	 */
	public class AppointmentData {

		/**
		 * Event the pending action applies to. handleEventClick and the menus set it, buildEvent
		 * compares its uuid to label the event being rescheduled, and onResume clears it.
		 */
		public AppointmentEvent appointment;
		/**
		 * Start of the slot being booked or given time off. showTimeMenu stores a copy of the
		 * chosen slot, while handleEventClick and CustomerLookupTask set it to the event's start.
		 */
		public Calendar eventDate;
		public String durationMinutes;
		/**
		 * Break and finish minutes as text. loadAppointment derives them from the finish window
		 * stored in texte, or sets "0" when there is none.
		 */
		public String breakMinutes;
		public String finishMinutes;
		public String status;
		/**
		 * Raw data column, "Last, First:~:" followed by "name::id::" pairs, as scheduleAppointment
		 * writes it. parseServices and handleEventClick read it back.
		 */
		public String data;
		/**
		 * Database uuid of the loaded appointment. It is 0 at start and after onResume, the
		 * event's uuid after loadAppointment, and -1 after the View menu entry or a removal
		 * outside rescheduling. removeAppointments deletes by it, and OrderUpdateTask skips it
		 * among linked bookings.
		 */
		public long eventUuid;
		/**
		 * Phone number for SMS reminders, from the textc column, or "none" when reminders are off.
		 * showAppointmentDialog shows it in place of the customer's phone.
		 */
		public String smsPhone;
		public String smsLead;

		/**
		 * smsLead starts at the same text as defaultSmsLead, and smsPhone starts as "none".
		 */
		AppointmentData() {
			eventUuid = 0;
			status = "";
			data = "";
			durationMinutes = "";
			breakMinutes = "";
			finishMinutes = "";
			smsPhone = "none";
			smsLead = "48";
		}
	}

	private boolean linkingShown = false;
	/**
	 * Set by any user edit, employee change or list click. Outside rescheduling, an Update press
	 * without it closes the dialog with a NO CHANGES toast.
	 */
	private boolean changed = false;

	private EditText smsLeadField;
	private EditText durationField;
	private EditText breakField;
	private EditText finishField;
	/**
	 * ResultStatus handed to every Clover service call. Several methods replace it with a fresh
	 * instance before use, and the UI thread and the background tasks share it.
	 */
	private ResultStatus orderStatus = null;

	/**
	 * One watcher shared by the agenda search field and all dialog fields. afterTextChanged finds
	 * the source by comparing the Editable with each field's getEditableText(), and the order of
	 * the checks decides which branch handles it.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
			if (updatingFields) {
				return;
			}
			// While the pending event's status mentions "locked", no edit in any watched
			// field has any effect.
			if (pendingEvent.status != null && pendingEvent.status.contains("locked")) {
				return;
			}
			// The agenda search applies its lowercase text as a name filter and reloads, returning
			// before any of the dialog logic below.
			if (editable == searchField.getEditableText()) {
				agendaCursor.setNameFilter(editable.toString().toLowerCase());
				agendaCursor.loadEvents();
				return;
			}
			// When serviceManager has no summary rows, the filter runs locally over itemCursor.
			// Otherwise serviceManager reloads the item list for employeeId, or for
			// selectedEmployeeId when employeeId is null.
			if (editable == serviceFilterField.getEditableText()) {
				if (serviceManager.getCursorCount() == 0) {
					filterItemCursor(editable.toString().toLowerCase());
					return;
				}
				String id = employeeId != null ? employeeId : selectedEmployeeId;
				serviceManager.loadFilteredItems(false, id, editable.toString().toLowerCase());
				return;
			}
			if (editable == noteEdit.getEditableText()) {
				String note = editable.toString();
				// A newline means Enter was typed: the keyboard closes and the newline stays in
				// the text, and saveNoteFromEditor later turns it into ", ".
				if (note.contains("\n")) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
					return;
				}
				// The Add Note button needs at least one character and a customer. When either is
				// missing, the button resets to its add text and noteId is dropped, so the next
				// save creates a note instead of updating one.
				if (note.length() >= 1 && (selectedCustomer != null || customerId != null)) {
					addNoteButton.setEnabled(true);
				} else {
					addNoteButton.setEnabled(false);
					addNoteButton.setText(getString(R.string.addnote));
					noteId = null;
				}
				return;
			}
			// Editing the name, email or phone of a customer already loaded arms the customer
			// button as Update. The onClick handler then needs a second press, as CONFIRM, before
			// CustomerSaveTask runs.
			if ((editable == firstNameEdit.getEditableText()
					|| editable == lastNameEdit.getEditableText()
					|| editable == emailField.getEditableText()
					|| editable == phoneField.getEditableText()) && customerId != null) {
				ToastHelper.showToast(context, getString(R.string.tempchange), Toast.LENGTH_SHORT);
				addCustomerButton.getBackground().clearColorFilter();
				addCustomerButton.setEnabled(true);
				addCustomerButton.setText("Update");
			}
			// For an existing appointment, any watched edit enables Update again.
			if (scheduleButton.getText().toString().contains(getString(R.string.update))) {
				scheduleButton.setEnabled(true);
			}
			changed = true;
			int beforeLength = smsLeadField.getText().toString().length();
			int durationLength = durationField.getText().toString().length();
			int breakLength = breakField.getText().toString().length();
			int finishLength = finishField.getText().toString().length();
			String lastName = lastNameEdit.getText().toString().trim().toLowerCase();
			String firstName = firstNameEdit.getText().toString().trim().toLowerCase();
			// Clearing any of the three duration fields switches to manual mode: autoSelect
			// becomes false, so applyServiceTimes stops overwriting the fields. The linked booking
			// check then runs again with the new duration.
			if (editable == durationField.getEditableText() || editable == breakField.getEditableText()
					|| editable == finishField.getEditableText()) {
				if (durationLength == 0 || breakLength == 0 || finishLength == 0) {
					ToastHelper.showToast(context, "MANUAL DURATION MODE ENABLED", Toast.LENGTH_SHORT);
					autoSelect = false;
				}
				getOverlappingCursor(false);
			}
			// Schedule needs an SMS lead, a duration and both names. For example, with every field
			// filled except the last name, the button stays disabled.
			if (beforeLength >= 1 && durationLength >= 1 && firstName.length() >= 1 && lastName.length() >= 1) {
				scheduleButton.setEnabled(true);
			} else {
				scheduleButton.setEnabled(false);
			}
			// Without both names no customer can be added. customerAdded is cleared so the button
			// can be enabled again once both names are typed.
			if (firstName.length() == 0 || lastName.length() == 0) {
				addCustomerButton.setEnabled(false);
				customerAdded = false;
				addCustomerButton.setText("Add Customer");
				addCustomerButton.getBackground().clearColorFilter();
			}
			if (firstName.length() > 0 && lastName.length() > 0 && !customerAdded) {
				addCustomerButton.setEnabled(true);
			}

			// look up matching customers when one of the customer fields changed
			String email = "";
			String phone = "";
			boolean lookup = false;
			// Only the edited field passes its own text to the lookup; name edits pass empty email
			// and phone. A phone edit longer than 5 characters also ticks the SMS box, and a
			// shorter one unticks it.
			if (editable == firstNameEdit.getEditableText() || editable == lastNameEdit.getEditableText()) {
				lookup = true;
			} else if (editable == emailField.getEditableText()) {
				email = editable.toString().toLowerCase();
				lookup = true;
			} else if (editable == phoneField.getEditableText()) {
				phone = editable.toString().toLowerCase().trim();
				smsCheckBox.setChecked(phone.length() > 5);
				lookup = true;
			}
			if (lookup) {
				customerLookup.setFilters(firstName, lastName, email, phone);
				customerLookup.startReload();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		}
	};

	/**
	 * Runs when the action toast's button is tapped and acts on actionState. State 2 cancels the
	 * reschedule and redraws, 3 and 9 hand the stored event to handleEventClick, which performs
	 * the delete, and 4 ends hours editing. Only states 1 and 2 reach the reset to 0 at the end;
	 * removeAppointments resets 3 and 9, and resetToDefault resets 4.
	 */
	private OnClickWrapper toastClickWrapper = new OnClickWrapper("onclickwrapper_one",
			new SuperToast.OnClickListener() {

		@Override
		public void onClick(View view, Parcelable token) {
			switch (actionState) {
				case 1:
					break;
				case 2:
					pendingEvent.appointment = null;
					showList();
					refreshMonthCalendar();
					weekView.refreshEvents();
					break;
				case 3:
				case 9:
					if (pendingEvent.appointment != null) {
						handleEventClick(pendingEvent.appointment);
					}
					return;
				case 4:
					resetToDefault();
					return;
				default:
					return;
			}
			actionState = 0;
		}
	});

	/**
	 * When the reschedule toast closes for any reason, including its 30-second timeout, the
	 * reschedule is cancelled the same way as by its button. Other states are left as they are.
	 */
	private OnDismissWrapper toastDismissWrapper = new OnDismissWrapper("ondismisswrapper_one", new SuperToast.OnDismissListener() {

		@Override
		public void onDismiss(View view) {
			if (actionState == 2) {
				actionState = 0;
				pendingEvent.appointment = null;
				showList();
				refreshMonthCalendar();
				weekView.refreshEvents();
			}
		}
	});

	static {
		DecimalFormat.getCurrencyInstance();
		displayScale = 1.0F;
		activityVisible = false;
	}

	/**
	 * Brings back the order whose id was saved under "currentOrder"; a stored value of 5
	 * characters or fewer counts as none. It returns 11 when the order was older than 10 minutes
	 * and has been dropped, and 0 otherwise, including when the service call throws.
	 */
	private int restoreSavedOrder() {
		int status = 0;
		try {
			String savedOrder = preferences.getString("currentOrder", "");
			if (savedOrder.length() > 5) {
				orderStatus = new ResultStatus();
				currentOrder = orderService.getOrder(savedOrder, orderStatus);
				if (currentOrder != null) {
					// reads the order's id and status before checking its age
					currentOrder.getId();
					orderStatus.isSuccess();
					orderStatus.getStatusMessage();
					long orderAge = System.currentTimeMillis() - currentOrder.getCreatedTime();
					// 10 × 60 × 1000 gives 600,000 ms. An order created 11 minutes ago is 660,000
					// ms old, so currentOrder becomes null and the saved id is cleared, and
					// OrderUpdateTask then creates a new order for actions 5, 6 and 8.
					if(orderAge > (10L * 60L * 1000L)) {
						currentOrder = null;
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("currentOrder", "");
						edit.apply();
						status = 11;
					}
				}
			}
		} catch (Exception ex) {
		}
		return status;
	}

	/**
	 * Writes into tv the name whose id equals employeeId, leaving the text as it was when nothing
	 * matches and doing nothing for null. It is skipped when employeeId is "" and the calendar
	 * shows all employees. The loop does not stop at the first match, and index errors from lists
	 * of different length are swallowed.
	 */
	private void showEmployeeName(String employeeId, TextView tv) {
		if(employeeId == null) {
			return;
		}

		if(!employeeId.equals("") || !selectedEmployeeId.equals(getString(R.string.allid))) {
			// get employee name from id
			try {
				for (int x = 0; x < employeeIds.size(); x++) {
					if (employeeId.equals(employeeIds.get(x))) {
						tv.setText(employeeNames.get(x));
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Applies a view preset: the number of visible days, the hour passed as height to goToHour, an
	 * event text size of baseTextSize + textSize px and padding in px. It then saves the week
	 * view's hour height, visible days and the employee view flag, which onCreate and
	 * EmployeeSyncTask restore. For example, the day view passes (1, 8, 17, 0, false): one day
	 * from 8:00 with text of 17 px plus the font increase.
	 */
	private void applyViewSettings(int days, int height, int textSize, int padding, boolean employeeView) {
		weekView.setNumberOfVisibleDays(days);
		weekView.goToHour(height);

		weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, baseTextSize + textSize, getResources().getDisplayMetrics()));
		eventTextSize = textSize;

		weekView.setEventPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, padding, getResources().getDisplayMetrics()));

		try {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("HourHeight", weekView.getHourHeight());
			edit.putInt("VisibleDays", weekView.getNumberOfVisibleDays());
			edit.putBoolean("EmployeeView", employeeView);
			edit.apply();
		} catch (Exception ex) {}

	}

	/**
	 * Opens the color dialog after switching the week view to seven days without employee columns.
	 * The name label opens the employee menu with the picker attached, which previews that
	 * employee's color, and Set color stores the picker's color in preferences keyed by the
	 * employee id. Cancel returns to all employees. A non-null targetEmployeeId limits saving to
	 * that employee.
	 */
	private void showColorPicker(final String targetEmployeeId) {
		final Dialog dialog = new Dialog(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.colorpick, null, false);
		AppUtils.setupDialog(dialog, customView);
		AppUtils.positionDialog(dialog, 1000, 50, 395, 275, scaleToDisplay, displayScale);

		weekView.setEmployeeView(false);
		applyViewSettings(7, 8, 10, 2, false);

		final SharedPreferences.Editor editor = preferences.edit();
		final ColorPicker picker = (ColorPicker) dialog.findViewById(R.id.picker);
		final TextView chooseView = (TextView) dialog.findViewById(R.id.choose);
		if (selectedEmployeeId == null) {
			selectedEmployeeId = "12345";
		}

		chooseView.setText("Select Employee");
		chooseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showEmployeeMenu(selectedEmployeeId, chooseView, false, picker, false, false, null, null);
			}
		});

		// Setup Cancel button
		Button button = (Button) dialog.findViewById(R.id.cancel);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				selectedEmployeeId = getString(R.string.allid);
				employeeName = getString(R.string.allemployees);
				selectEmployee(selectedEmployeeId);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		// Setup Color picker button
		button = (Button) dialog.findViewById(R.id.setcolor);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The Colors menu passes the user's own id here when the role is neither admin nor
				// manager, so a choice of any other employee is refused.
				if (targetEmployeeId != null && !targetEmployeeId.equals(employeeId)) {
					ToastHelper.showToast(context, "MUST BE ADMIN OR MANAGER TO CHANGE COLOR OF NOT LOGGED IN EMPLOYEES", Toast.LENGTH_SHORT);
					return;
				}
				if (employeeId != null) {
					// A real employee's color is stored and that employee becomes the selected
					// one. reloadWeekView makes selectEmployee redraw the week instead of
					// reloading the month.
					if (!employeeId.equals("") && !employeeId.equals(getString(R.string.allid))) {
							editor.putInt(employeeId, picker.getColor());
							editor.apply();
							highlightColor = picker.getColor();
							selectedEmployeeId = employeeId;
							employeeName = chooseView.getText().toString();
							reloadWeekView = true;
							selectEmployee(employeeId);
							picker.setNewCenterColor(highlightColor);
					} else {
						ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
					}
				} else {
					ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
				}
			}
		});

		picker.setColor(highlightColor);
		picker.setShowOldCenterColor(false);
		dialog.show();
	}



    private EmployeeScheduleCache serviceManager;






























    private boolean useNickName;














    List<String> defaultCategoryIds;
    List<String> defaultCategoryNames;
    private List<String> chosenEmployeeNames;
    private List<String> chosenEmployeeIds;
















    private ScheduleDatabase database;


    /**
     * defaultSmsLead starts at "48" and defaultEventMinutes at "60", the same fallbacks the settings
     * dialog shows for SMS time and event time.
     */
    public MainActivity() {


        this.context = this;
        this.defaultsPending = true;
        this.displayMonth = -1;
        this.reloadWeekView = false;
        this.switchMode = 0;
        this.customerAdapter = null;
        this.historyAdapter = null;
        this.itemAdapter = null;
        this.selectedServiceAdapter = null;
        this.scaleToDisplay = true;
        this.serviceManager = null;
        this.merchantSettings = null;
        this.customerLookup = null;
        this.historyLoader = null;
        this.filteredItemCursor = null;
        this.defaultsDialog = null;
        this.preferences = null;
        this.actionState = 0;
        this.updatingFields = false;
        this.pendingEvent = new AppointmentData();
        this.linkingShown = false;
        this.changed = false;
        this.defaultSmsLead = "48";
        this.baseTextSize = 0;
        this.eventTextSize = 0;
        this.useNickName = false;
        this.defaultEventMinutes = "60";
        this.selectedCustomer = null;
        this.selectedEmployeeId = "";
        this.employeeId = null;
        this.autoSelect = true;
        this.appointmentDialog = null;
        this.customerId = null;
        this.firstNameEdit = null;
        this.lastNameEdit = null;
        this.emailField = null;
        this.phoneField = null;
        this.serviceFilterField = null;
        this.noteEdit = null;
        this.addNoteButton = null;
        this.scheduleButton = null;
        this.deleteButton = null;
        this.addCustomerButton = null;
        this.clearButton = null;
        this.selectedServicesCursor = null;
        this.defaultCategoryIds = new ArrayList();
        this.defaultCategoryNames = new ArrayList();
        this.chosenEmployeeNames = new ArrayList();
        this.chosenEmployeeIds = new ArrayList();
        this.customerAdded = false;
        this.database = null;}

    /**
     * Fills and shows the Defaults dialog. The chosen employees and default categories are copied
     * first, because list clicks in the dialog change the live lists and Cancel must put them
     * back. Fields come from preferences with the same fallbacks loadDefaults uses, and three
     * tasks refresh the lists shown. Save validates the SMS message, treats some exact numbers in
     * the time fields as commands, stores everything and reloads items and employees.
     */
    private void showSettingsDialog() {
        // A forced sync, so the dialog's employee lists include the merchant's latest employees
        // instead of the cached "allEmployeeIds".
        new EmployeeSyncTask().execute(Boolean.valueOf(true));
        final List<String> employeeNamesBackup = new ArrayList();
        final List<String> employeeIdsBackup = new ArrayList();
        final List<String> categoryIdsBackup = new ArrayList();
        final List<String> categoryNamesBackup = new ArrayList();
        // Entries are copied by index, so chosenEmployeeIds must have at least as many entries as
        // chosenEmployeeNames; the categories loop needs the same of its two lists.
        for (int i = 0; i < this.chosenEmployeeNames.size(); i++) {
            employeeNamesBackup.add(i, this.chosenEmployeeNames.get(i));
            employeeIdsBackup.add(i, this.chosenEmployeeIds.get(i));
        }
        for (int i = 0; i < this.defaultCategoryIds.size(); i++) {
            categoryIdsBackup.add(i, this.defaultCategoryIds.get(i));
            categoryNamesBackup.add(i, this.defaultCategoryNames.get(i));
        }
        Button save = (Button) this.defaultsDialog.findViewById(R.id.save);
        Button cancel = (Button) this.defaultsDialog.findViewById(R.id.cancel);
        TextView beforeSMSTextView = (TextView) this.defaultsDialog.findViewById(R.id.beforesms);
        TextView beforePhoneTextView = (TextView) this.defaultsDialog.findViewById(R.id.beforephone);
        final EditText eventTimeEdit = (EditText) this.defaultsDialog.findViewById(R.id.dappointmenttime);
        final EditText smsTimeEdit = (EditText) this.defaultsDialog.findViewById(R.id.dsmstime);
        final EditText phoneEdit = (EditText) this.defaultsDialog.findViewById(R.id.dphone);
        final CheckBox altFont = (CheckBox) this.defaultsDialog.findViewById(R.id.alternatefont);
        final CheckBox showNick = (CheckBox) this.defaultsDialog.findViewById(R.id.nickname);
        final CheckBox hideOrder = (CheckBox) this.defaultsDialog.findViewById(R.id.hideorder);
        final CheckBox regPrompt = (CheckBox) this.defaultsDialog.findViewById(R.id.prompt);
        final EditText fontSizeEdit = (EditText) this.defaultsDialog.findViewById(R.id.dfontsize);
        final EditText messageEdit = (EditText) this.defaultsDialog.findViewById(R.id.dmesg);
        // INVISIBLE, so the hidden SMS fields still keep their space in the layout.
        if (!AppState.smsEnabled) {
            beforeSMSTextView.setVisibility(View.INVISIBLE);
            beforePhoneTextView.setVisibility(View.INVISIBLE);
            smsTimeEdit.setVisibility(View.INVISIBLE);
            phoneEdit.setVisibility(View.INVISIBLE);
            messageEdit.setVisibility(View.INVISIBLE);
        }
        eventTimeEdit.setText(this.preferences.getString("defaultEventTime", "60"));
        smsTimeEdit.setText(this.preferences.getString("defaultSMSTime", "48"));
        fontSizeEdit.setText(this.preferences.getString("defaultFontIncrease", "0"));
        altFont.setChecked(this.preferences.getBoolean("defaultUseAlternateFont", false));
        hideOrder.setChecked(this.preferences.getBoolean("defaultHideOrderInfo", false));
        regPrompt.setChecked(this.preferences.getBoolean("RegisterPrompt", true));
        showNick.setChecked(this.preferences.getBoolean("defaultUseNickName", false));
        String smsMessage = this.preferences.getString("SMSMessage", "X");
        // A missing, placeholder or very short message is replaced for display by a template that
        // names the merchant and holds the [time] and [phone] placeholders. Save stores a message
        // only when it differs from what was shown here, so an untouched template is not written.
        if (smsMessage.equals("X") || smsMessage.contains("default") || smsMessage.length() < 2) {
            
            StringBuilder sb  = new StringBuilder().append("Please reply confirm/cancel/reschedule for your appt with ");
                smsMessage = sb.append(AppState.merchantName).append(" on [time] or call [phone]").toString();
            
        }
        messageEdit.setText(smsMessage);
        // Chooses the phone to show. A defaultMerchantPhone that is set and differs from
        // merchantPhone wins and is saved; otherwise a usable merchantPhone is used. When
        // merchantPhone is missing, the stored value or AppState.merchantPhone is taken and saved.
        // With no defaultMerchantPhone stored, its default is merchantPhone, so the two are equal
        // and merchantPhone is shown.
        String defaultPhone;
        String merchantPhone = this.preferences.getString("merchantPhone", "X");
        defaultPhone = this.preferences.getString("defaultMerchantPhone", merchantPhone);

        String phone = defaultPhone;
        new StringBuilder().append("defaultMerchantPhone:").append(phone).append(" merchantPhone:").append(merchantPhone);
        if (merchantPhone.equals("X") || phone.equals(merchantPhone) || phone.length() <= 1) {
            if (merchantPhone.equals("X") || merchantPhone.length() == 0) {
                String storedPhone = this.preferences.getString("merchantPhone", AppState.merchantPhone);
                if (storedPhone.length() >= 2 || AppState.merchantPhone.length() <= 2) {
                    phone = storedPhone;
                } else {
                    phone = AppState.merchantPhone;
                    new StringBuilder().append("got merchant phone non default:").append(phone);
                }
                this.merchantSettings.savePhone(phone);
            } else {
                phone = merchantPhone;
                AppState.merchantPhone = phone;
                new StringBuilder().append("using merchantPhone").append(AppState.merchantPhone);
            }
        } else {
            phone = defaultPhone;
            this.merchantSettings.savePhone(defaultPhone);
        }
        phoneEdit.setText(phone);
        AppState.merchantPhone = phone;
        // Rereads every default from preferences, after the list copies were taken above, so the
        // dialog shows what is stored.
        loadDefaults(true);
        new EmployeeListLoadTask().execute(new Void[0]);
        new CategoriesLoadTask().execute(new Void[0]);
        // Cancel puts back the copies taken on open and writes nothing to preferences.
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.chosenEmployeeNames = employeeNamesBackup;
                MainActivity.this.chosenEmployeeIds = employeeIdsBackup;
                MainActivity.this.defaultCategoryIds = categoryIdsBackup;
                MainActivity.this.defaultCategoryNames = categoryNamesBackup;
                MainActivity.this.hideDialogKeyboard(MainActivity.this.defaultsDialog);
            }
        });
        final String shownMessage = smsMessage;
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.defaultsPending = true;
                SharedPreferences.Editor editSet = MainActivity.this.preferences.edit();


                String message = messageEdit.getText().toString();
                String savedMessage;
                // A changed message over 5 characters is checked: off a Clover device it is
                // refused, and it must contain both [time] and [phone]. An accepted message goes
                // to the service with code 208, and one containing "default" stores the template
                // shown instead. A refusal returns before anything is applied.
                if (message.length() > 5 && !message.equals(shownMessage)) {
                    if (!message.contains("default")) {
                        if (!AppState.isCloverDevice) {
                            ToastHelper.showToast(MainActivity.this.context, "SMS Message can only be changed from Clover device", Toast.LENGTH_SHORT);
                            return;
                        } else if (!message.contains("[time]") || !message.contains("[phone]")) {
                            ToastHelper.showToast(MainActivity.this.context, "Please add [time] and [phone] to outgoing SMS message", Toast.LENGTH_SHORT);
                            return;
                        } else {
                            AppState.smsMessage = message;
                            AppUtils.sendToService(MainActivity.this.context, null, 208);
                            savedMessage = message;

                        }
                    } else {
                        savedMessage = shownMessage;

                    }
                    editSet.putString("SMSMessage", savedMessage);
                }
                String eventTime = eventTimeEdit.getText().toString();
                // Some exact numbers typed as event time act as commands. On Clover, 924 sends
                // code 3 and 629 sends code 311; 312 sends code 312 on any device; 963 removes
                // each listed employee's "s" service time preference; 613 stores hour height 60
                // and 7 visible days; 314 off Clover resets the stored PIN. These return before
                // the other fields are stored, though apply() in 963, 613 and 314 also commits the
                // SMS message put above. 861 and 862 set switchMode and then go on like any other
                // value.
                if (eventTime.length() > 0) {
                    if (AppState.isCloverDevice && eventTime.equals("924")) {
                        AppUtils.sendToService(MainActivity.this.context, null, 3);
                        return;
                    }
                    if (eventTime.equals("861")) {
                        try {
                            MainActivity.this.switchMode = 60;
                            editSet.putInt("switchmode", 60);
                            editSet.apply();
                        } catch (Exception e) {
                        }
                    } else if (eventTime.equals("862")) {
                        try {
                            MainActivity.this.switchMode = 0;
                            editSet.putInt("switchmode", 0);
                            editSet.apply();
                        } catch (Exception e2) {
                        }
                    } else if (eventTime.equals("963")) {
                        try {
                            // This removes the "s"+id key for each employee in employeeIds (the
                            // displayed list), not chosenEmployeeIds.
                            for (int i = 0; i < MainActivity.this.employeeIds.size(); i++) {
                                editSet.remove("s" + MainActivity.this.employeeIds.get(i));
                            }
                            editSet.apply();
                        } catch (Exception e3) {
                        }
                        return;
                    } else if (eventTime.equals("613")) {

                        MainActivity.this.weekView.setHourHeight(60);
                        editSet.putInt("HourHeight", 60);
                        editSet.putInt("VisibleDays", 7);
                        editSet.apply();
                        return;
                    } else if (eventTime.equals("629")) {
                        if (AppState.isCloverDevice) {
                            AppUtils.sendToService(MainActivity.this.context, null, 311);
                            return;
                        }
                    } else if (eventTime.equals("312")) {

                        AppUtils.sendToService(MainActivity.this.context, null, 312);
                        return;
                    } else if (!AppState.isCloverDevice && eventTime.equals("314")) {
                        editSet.putString("pinCode", "X");
                        editSet.apply();
                        return;
                    }
                    editSet.putString("defaultEventTime", eventTime);
                }
                String smsTime = smsTimeEdit.getText().toString();
                if (smsTime.length() > 0) {
                    // On a non-Clover device with an access token over 10 characters, 911 typed as
                    // SMS time stores "X" as authToken instead of a lead time. On Clover with such
                    // a token, 924 sends code 3 and returns. Any other text is stored as the SMS
                    // lead.
                    if (AppState.accessToken.length() <= 10 || AppState.isCloverDevice || !smsTime.equals("911")) {
                        if (AppState.accessToken.length() > 10 && AppState.isCloverDevice && smsTime.equals("924")) {
                            AppUtils.sendToService(MainActivity.this.context, null, 3);
                            return;
                        }
                        editSet.putString("defaultSMSTime", smsTime);
                    } else {
                        editSet.putString("authToken", "X");
                    }
                }
                String fontIncrease = fontSizeEdit.getText().toString();
                if (fontIncrease.length() > 0) {
                    editSet.putString("defaultFontIncrease", fontIncrease);
                }
                // An empty or non-numeric font field sets the increase to 0 for this session,
                // while only non-empty text is stored.
                try {
                    MainActivity.this.baseTextSize = Integer.parseInt(fontIncrease);
                } catch (Exception e4) {
                    MainActivity.this.baseTextSize = 0;
                }
                // In pixels. For example, fontSizeBase 14 and an offset of 3 give event text 17 px
                // high.
                MainActivity.this.weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) (MainActivity.this.eventTextSize + MainActivity.this.baseTextSize), MainActivity.this.getResources().getDisplayMetrics()));
                // Apostrophes and commas are removed, and the result is stored under both phone
                // keys and in AppState, so both keys match the next time the dialog opens.
                String phone = phoneEdit.getText().toString().replaceAll("'", "").replaceAll(",", "");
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
                // Lists are stored as colon-terminated strings, for example ids a and b as "a:b:",
                // and loadDefaults splits them back on ':'. An id or name must therefore not
                // contain a colon.
                StringBuilder defaultServiceIds = new StringBuilder();
                StringBuilder defaultServices = new StringBuilder();
                for (int i = 0; i < MainActivity.this.defaultCategoryIds.size(); i++) {
                    defaultServices.append(MainActivity.this.defaultCategoryNames.get(i) + ":");
                    defaultServiceIds.append(MainActivity.this.defaultCategoryIds.get(i) + ":");
                }
                editSet.putString("defaultSelectedServiceIds", defaultServiceIds.toString());
                editSet.putString("defaultSelectedServices", defaultServices.toString());
                StringBuilder defaultEmployees = new StringBuilder();
                StringBuilder defaultEmployeeIds = new StringBuilder();
                for (int i = 0; i < MainActivity.this.chosenEmployeeNames.size(); i++) {
                    defaultEmployeeIds.append(MainActivity.this.chosenEmployeeIds.get(i) + ":");
                    defaultEmployees.append(MainActivity.this.chosenEmployeeNames.get(i) + ":");
                }
                editSet.putString("defaultChosenEmployeeIds", defaultEmployeeIds.toString());
                editSet.putString("defaultChosenEmployees", defaultEmployees.toString());
                editSet.apply();
                // A forced item load, so the item list follows the default categories just saved.
                new ItemLoadTask().execute(new Boolean[]{true});
                MainActivity.this.hideDialogKeyboard(MainActivity.this.defaultsDialog);
                // New lists for populateEmployees, so the employee menus reflect the chosen
                // employees just saved.
                MainActivity.this.employeeNames = new ArrayList();
                MainActivity.this.employeeIds = new ArrayList();
                MainActivity.this.serviceManager.populateEmployees(false, MainActivity.this.employeeNames, MainActivity.this.employeeIds, MainActivity.this.chosenEmployeeIds, MainActivity.this.chosenEmployeeNames);
                ((TextView) AppState.actionBar.getCustomView().findViewById(R.id.myemployee)).setTypeface(MainActivity.this.useAlternateFont() ? Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/RobotoSlab-Regular.ttf") : Typeface.createFromAsset(MainActivity.this.getAssets(), "fonts/ElegantDragon.ttf"));
                MainActivity.this.weekView.refreshEvents();
            }
        });
        this.defaultsDialog.show();
    }



    /**
     * Prepares and shows the booking dialog for pendingEvent. A null selectedCustomer means a new
     * booking: fields get defaults, employeeId falls back to the calendar's employee, and toasts
     * warn when that employee is unavailable or already booked. Otherwise the customer and the
     * stored SMS settings fill the form and the button reads Update. The service list, history and
     * linked booking check are refreshed before the watchers come back.
     */
    private void showAppointmentDialog() {
        updatePlanVisibility();
        String tempEmployeeId;
        loadDefaults(false);
        this.customerLookup.invalidateCache(false);
        this.autoSelect = true;
        this.customerAdded = false;
        // updatingFields stays true while fields are filled here and is set false again just
        // before the dialog is shown.
        this.updatingFields = true;
        suspendTextWatchers(true);
        this.changed = false;
        this.linkingShown = false;
        this.linkedLabel.setVisibility(View.INVISIBLE);
        this.clearButton.setEnabled(true);
        this.serviceFilterField.setText("");
        this.phoneField.setText("");
        this.addNoteButton.setEnabled(false);
        this.addNoteButton.setText(getString(R.string.addnote));
        this.deleteButton.setEnabled(false);
        this.noteEdit.setText("");
        this.scheduleButton.setEnabled(false);
        this.addCustomerButton.setEnabled(false);
        this.addCustomerButton.setText("Add Customer");
        this.addCustomerButton.getBackground().clearColorFilter();
        SimpleDateFormat format1 = new SimpleDateFormat(getString(R.string.format6));
        SimpleDateFormat format2 = new SimpleDateFormat(getString(R.string.format7));


        // The heading is the start formatted with format6 in upper case, then the _at_ string,
        // then format7.
        Date dt = this.pendingEvent.eventDate.getTime();
        ((TextView) this.appointmentDialog.findViewById(R.id.starttime)).setText(format1.format(dt).toUpperCase() + getString(R.string._at_) + format2.format(dt));
        if (this.selectedCustomer == null) {
            this.pendingEvent.status = "";
            clearServices();
            this.customerId = null;
            this.startOrderButton.setVisibility(View.INVISIBLE);
            this.smsLeadField.setText(this.defaultSmsLead);
            this.smsCheckBox.setChecked(false);
            this.firstNameEdit.setText("");
            this.lastNameEdit.setText("");
            this.emailField.setText("");
            this.phoneField.setText("");
            this.scheduleButton.setText(getString(R.string.addappt));
            this.durationField.setText(this.defaultEventMinutes);
            this.breakField.setText("0");
            this.finishField.setText("0");
            if (this.employeeId == null) {
                this.employeeId = "";
            }
            // An employeeId shorter than 2 characters counts as unset and takes the calendar's
            // selected employee.
            if (this.employeeId.length() < 2) {
                StringBuilder sb = new StringBuilder();
                sb.append("current employee:").append(this.selectedEmployeeId);
                this.employeeId = this.selectedEmployeeId;
            }
            // When serviceManager.isAvailableAt is false, only a warning is shown, and the booking
            // can still go ahead.
            if (!this.serviceManager.isAvailableAt(this.employeeId, this.pendingEvent)) {
                ToastHelper.showToast(this.context, "WARNING.  THIS EMPLOYEES HOURS INDICATE THEY ARE NOT AVAILABLE", Toast.LENGTH_LONG);
            }
            // The conflict check is skipped when the calendar shows all employees.
            if (!(this.selectedEmployeeId == null || this.selectedEmployeeId.equals(getString(R.string.allid)))) {
                
                long timeInMillis = this.pendingEvent.eventDate.getTimeInMillis();
                // The window runs from the start time for defaultEventMinutes minutes: "60" gives
                // start + 3,600,000 ms. The value must parse as an integer, or parseInt throws.
                if (this.database.hasEmployeeConflict(timeInMillis, timeInMillis + Integer.parseInt(this.defaultEventMinutes) * 60000, this.employeeId)) {
                    ToastHelper.showToast(this.context, "WARNING. EMPLOYEE CONFLICT", Toast.LENGTH_SHORT);
                }
            }
        } else {
            CustomerRecord customer = this.selectedCustomer;
            this.customerId = customer.id;
            this.startOrderButton.setVisibility(View.VISIBLE);
            this.firstNameEdit.setText(customer.firstName);
            this.lastNameEdit.setText(customer.lastName);
            this.emailField.setText(customer.email);
            // The appointment's own SMS phone is shown in place of the customer's phone unless it
            // is "none".
            String phone = !this.pendingEvent.smsPhone.equals("none") ? this.pendingEvent.smsPhone : customer.phone;
            this.phoneField.setText(phone);
            StringBuilder sb2 = new StringBuilder();
            sb2.append("phone=").append(phone).append(" globalSMS:").append(this.pendingEvent.smsPhone);
            // The SMS box is ticked only when SMS is enabled, the appointment has an SMS phone and
            // the phone shown is not empty.
            if (!AppState.smsEnabled || this.pendingEvent.smsPhone.equals("none") || phone.equals("")) {
                this.smsCheckBox.setChecked(false);
            } else {
                this.smsCheckBox.setChecked(true);
            }
            this.smsLeadField.setText(this.pendingEvent.smsLead);
            this.scheduleButton.setEnabled(false);
            // During a reschedule the Update button is enabled at once and the order button
            // hidden.
            if (this.actionState == 2) {
                this.scheduleButton.setEnabled(true);
                this.startOrderButton.setVisibility(View.INVISIBLE);
                ToastHelper.showToast(this.context, getString(R.string.reschedulingevent), Toast.LENGTH_SHORT);
            }
            this.scheduleButton.setText(getString(R.string.update));
        }
        showEmployeeName(this.employeeId, this.employeeLabel);
        StringBuilder sb3 =  new StringBuilder().append("eLoader with:");
        tempEmployeeId = this.employeeId;
         sb3.append(tempEmployeeId);
        // Reloads the item list for this employee with no filter text.
        this.serviceManager.loadFilteredItems(false, tempEmployeeId, "");
        this.historyLoader.setCustomerId(this.customerId);
        this.historyLoader.setShowCustomOrders(isOrderInfoHidden());
        this.historyLoader.refresh();
        // Runs with the watchers off, so a linked booking shows its label and toast as the dialog
        // opens.
        getOverlappingCursor(false);
        // For an existing appointment, the stored duration, break and finish minutes replace what
        // the fields held.
        if (this.selectedCustomer != null) {
            this.durationField.setText(this.pendingEvent.durationMinutes);
            this.breakField.setText(this.pendingEvent.breakMinutes);
            this.finishField.setText(this.pendingEvent.finishMinutes);
        }
          // Data containing "SERVICE NEEDS" is split on ':' and its third part becomes the note
          // text; for example "SERVICE NEEDS:x:wash hair" shows "wash hair".
          if (this.pendingEvent.data.contains("SERVICE NEEDS")) {
            String[] needs = this.pendingEvent.data.split(":");
            StringBuilder sb4 = new StringBuilder();
            sb4.append("note service needs length:").append(needs.length);
            if (needs.length >= 3) {
                this.noteEdit.setText(needs[2]);
            }
        }

        this.updatingFields = false;
        suspendTextWatchers(false);
        this.appointmentDialog.show();
    }













    /**
     * Report source built for each report chosen in the menu. Flags 30 and 31 swap its cursor into
     * reportAdapter, and loadMonthEvents and onDestroy drop it.
     */
    private ReportController reportController;



















    private int displayWidth;
    private AppointmentData pendingEvent = new AppointmentData();




































    /**
     * Opens the commissions dialog with no employee chosen, an empty list and a 100/0 split.
     * Picking an employee on the name label loads their items and stored split. Save checks that
     * the split totals 100, stores it for that employee and copies it to employees who have none,
     * while Save All writes it to every employee. Both skip id "12345" in the copy and send code 7
     * to the service.
     */
    private void showCommissionDialog() {

        Button copyButton, saveButton;
        TextView myNameText;
        final EditText empPercent;
        final EditText ownerPercent;

        saveButton = (Button) commissionsDialog.findViewById(R.id.save);
        copyButton = (Button) commissionsDialog.findViewById(R.id.cancel);
        Button copyAllButton = (Button) commissionsDialog.findViewById(R.id.saveall);


        myNameText = (TextView) commissionsDialog.findViewById(R.id.myname);
        empPercent = (EditText) commissionsDialog.findViewById(R.id.emp);
        ownerPercent = (EditText) commissionsDialog.findViewById(R.id.emp2);
        copyButton.setText("CANCEL");
        employeeId = "12345";
        myNameText.setText("Select Employee");
        commissionAdapter.swapCursor(null);

        empPercent.setText("100");
        ownerPercent.setText("0");


        myNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // pop up employee menu - with code to select
                showEmployeeMenu(employeeId, myNameText, false, null, false, true, empPercent, ownerPercent);

            }
        });

        // Cancel, relabelled DONE after a save, reloads items for the calendar's selected employee
        // and closes the dialog.
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                serviceManager.loadEmployeeItems(false, selectedEmployeeId, "");
                hideDialogKeyboard(commissionsDialog);
            }

        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The split is stored under the item id "7777777", which showEmployeeMenu reads
                // back with parseEmployeeValue. Text that does not parse throws and is swallowed,
                // so the save goes on with the split stored before.
                try {
                    int employeeValue = Integer.parseInt(empPercent.getText().toString().trim());
                    int ownerValue = Integer.parseInt(ownerPercent.getText().toString().trim());
                    if ((employeeValue + ownerValue) != 100) {
                        ToastHelper.showToast(context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", Toast.LENGTH_SHORT);
                        return;
                    }
                    // set on service
                    serviceManager.setPercentValue("7777777", 1, employeeValue);
                    serviceManager.setPercentValue("7777777", 2, ownerValue);

                } catch (Exception e) {
                    // ignore
                }

                // Nothing is saved while employeeId is the allid string.
                if (employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);

                } else {
                    copyButton.setText("DONE");
                    // saveEmployeePercents returns the value to copy to other employees, or null,
                    // which skips both the copying and the summary note.
                    String c = serviceManager.saveEmployeePercents(employeeId);
                    if (c != null) {
                        saveServices("c" + employeeId, serviceManager.getPercentSummary());

                        SharedPreferences.Editor editor = preferences.edit();
                        // Employees with no "c"+id preference receive this employee's value, so
                        // the first employee saved seeds the rest. The summary was stored above as
                        // a note keyed "c" + employeeId.
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
                            if (!id.equals("12345")) {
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

        // Save All writes the value to every employee's "c"+id preference and saves the summary
        // note for each, replacing what they had.
        copyAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    int employeeValue = Integer.parseInt(empPercent.getText().toString().trim());
                    int ownerValue = Integer.parseInt(ownerPercent.getText().toString().trim());
                    if ((employeeValue + ownerValue) != 100) {
                        ToastHelper.showToast(context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", Toast.LENGTH_SHORT);
                        return;
                    }
                    // set on service
                    serviceManager.setPercentValue("7777777", 1, employeeValue);
                    serviceManager.setPercentValue("7777777", 2, ownerValue);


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

                    hideDialogKeyboard(commissionsDialog);
                }

            }
        });

        commissionsDialog.show();
    }

    /**
     * Opens the services dialog with no employee chosen. Picking an employee loads their items
     * with service times, and tapping a row opens onServiceItemClick. Save stores that employee's
     * times and copies them to employees with no "s"+id value yet, while Save All overwrites every
     * employee. Both send code 7 to the service.
     */
    private void showServicesDialog() {

        Button copyButton, saveButton;
        TextView employeeNameText;

        saveButton = (Button) servicesDialog.findViewById(R.id.save);
        copyButton = (Button) servicesDialog.findViewById(R.id.cancel);
        Button copyAllButton = (Button) servicesDialog.findViewById(R.id.saveall);


        employeeNameText = (TextView) servicesDialog.findViewById(R.id.myname);
        copyButton.setText("CANCEL");
        employeeId = "12345";
        employeeNameText.setText("Select Employee");
        employeeServiceAdapter.swapCursor(null);
        employeeNameText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // pop up employee menu
                showEmployeeMenu(employeeId, employeeNameText, false, null, true, false, null, null);

            }
        });

        // Cancel, relabelled DONE after a save, reloads items for the calendar's selected employee
        // and closes the dialog.
        copyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                serviceManager.loadFilteredItems(false, selectedEmployeeId, "");
                hideDialogKeyboard(servicesDialog);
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

                    // saveTimes returns the value to copy, or null, and getTimeSummary is stored
                    // as a note keyed "s" + employeeId.
                    String c = serviceManager.saveTimes(employeeId);
                    if (c != null) {
                        saveServices("s" + employeeId, serviceManager.getTimeSummary());

                        SharedPreferences.Editor editor = preferences.edit();
                        for (int i = 0; i < employeeIds.size(); i++) {
                            String id = employeeIds.get(i);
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

        // Save All refuses null, "" and the allid id, then writes this employee's times to every
        // other employee's "s"+id preference and summary note.
        copyAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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

                    hideDialogKeyboard(servicesDialog);


                }

            }
        });


        servicesDialog.show();
    }


    // selecting a particular employee from the popup
    private void showEmployeePopup(String currentEmployeeId) {

        // Employee chooser anchored to the booking dialog's employee label. The lists are rebuilt
        // here, and menu item id i − 1 stands for list entry i.
        PopupMenu showPopup = new PopupMenu(AppState.actionBar.getThemedContext(), appointmentDialog.findViewById(R.id.spinnerEmployee));

        // get cached employees
        employeeNames = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        employeeIds = ids;

        serviceManager.populateEmployees(false, employeeNames, ids, chosenEmployeeIds, chosenEmployeeNames);

        employeeLabel.setText(getString(R.string.selectemployee));

        int numEmployees = employeeNames.size();

        // With one entry or none there is no employee to offer, since entry 0 is not listed.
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
            showEmployeeName(currentEmployeeId, employeeLabel);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        showPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Item ids were stored one lower, so adding 1 gives the list index; for example id
                // 0 is employeeIds[1].
                int i = item.getItemId() + 1;

                employeeId = employeeIds.get(i);
                if (employeeId == null) {
                    employeeId = "";
                }
                if (!serviceManager.isAvailableAt(employeeId, pendingEvent)) {

                    ToastHelper.showToast(context, "WARNING.  THIS EMPLOYEES HOURS INDICATE THEY ARE NOT AVAILABLE", Toast.LENGTH_LONG);

                }
                if (pendingEvent.status.contains("locked")) {
                    ToastHelper.showToast(context, "CANNOT CHANGE LOCKED APPOINTMENT", Toast.LENGTH_SHORT);
                    return true;
                }
                employeeLabel.setText(employeeNames.get(i));
                serviceManager.loadFilteredItems(false, employeeId, serviceFilterField.getText().toString().toLowerCase());

                refreshChosenCategories();

                // An employee change counts as an edit: Update is enabled and changed is set.
                if (scheduleButton.getText().toString().contains(getString(R.string.update))) {
                    scheduleButton.setEnabled(true);
                }
                changed = true;
                showPopup.dismiss();

                return true;
            }

        });

        showPopup.show();


    }

    /**
     * Brings back the agenda list, search field and action bar and hides the floating Menu button.
     * resetEmployeeView and hideList do the reverse.
     */
    private void showList() {
        ListView lv = (ListView) findViewById(android.R.id.list);
        searchField.setVisibility(View.VISIBLE);

        lv.setVisibility(View.VISIBLE);

        AppState.actionBar.show();
        menuButton.setVisibility(View.GONE);
    }


    /**
     * login / authorization dialog
     *
     * @param bound
     */
    private void showLoginDialog(boolean bound) {

        Button go = (Button) loginDialog.findViewById(R.id.go);
        final TextView explain = (TextView) loginDialog.findViewById(R.id.explain);
        final TextView title = (TextView) loginDialog.findViewById(R.id.title);
        final TextView enter = (TextView) loginDialog.findViewById(R.id.enter);

        // Called with false when a token is stored but no PIN, and with true when there is no
        // token. False relabels the dialog for an employee PIN login, while true keeps the
        // layout's own text.
        if (!bound) {
            AppState.loginStatus = "NONE";
            go.setText("LOGIN");
            explain.setText("Please login using your Clover Employee PIN as setup under EMPLOYEES.");
            title.setText("LOGIN");
            enter.setText("EMPLOYEE PIN:");

        }

        go.setEnabled(true);


        final EditText merchantId = (EditText) loginDialog.findViewById(R.id.merchantid);


        go.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled on tap so one press sends one request; the next showLoginDialog enables
                // it again.
                go.setEnabled(false);

                // The PIN is upper-cased, trimmed, stored and sent for login with code 108, and
                // the dialog is hidden. The other path stores the merchant id, requests
                // authorization with code 105 and finishes the activity.
                if (!bound) {
                    AppState.pinCode = merchantId.getText().toString().toUpperCase().trim();
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pinCode", AppState.pinCode);
                    editor.apply();
                    ToastHelper.showToast(context, "PLEASE WAIT. LOGGING IN.", Toast.LENGTH_LONG);

                    AppUtils.sendToService(context, null, 108);
                    loginDialog.hide();

                } else {
                    AppState.merchantId = merchantId.getText().toString().toUpperCase().trim();
                    ToastHelper.showToast(context, "PLEASE WAIT. AUTHORIZING.", Toast.LENGTH_LONG);

                    AppUtils.sendToService(context, null, 105);


                    finish();
                }
            }

        });

        loginDialog.show();

    }


    /**
     * Saves a note with the customer id (left out when null), the text, a format5 date and epoch
     * millis, then sends code 7 to the service. JSON errors are swallowed, and the note is saved
     * with whatever was put.
     */
    private void addNote(String id, String note) {

        JSONObject jsonObject = new JSONObject();
        try {
            if (id != null) {
                jsonObject.put("customer", id);
            }
            jsonObject.put("data", note);
            Date date = new Date();
            String d = new SimpleDateFormat(getString(R.string.format5)).format(date);
            jsonObject.put("date", d);
            jsonObject.put("millis", System.currentTimeMillis());
        } catch (Exception e) {
            // ignore
        }
        database.saveNote(jsonObject);

        AppUtils.sendToService(context, null, 7);
    }

    /**
     * Fills and shows the time off dialog. A width of 1 means all day: the start moves to 05:00
     * and the duration field holds 1020 minutes, which is 17 hours. Other values show the start
     * and a 120-minute default that can be edited. Add checks that an employee is chosen, that the
     * duration parses and that the start is no more than 12 hours ago, then saves through
     * addTimeOff.
     */
    private void showTimeOffDialog(int width) {
        Button add;
        Button cancel;

        add = (Button) timeOffDialog.findViewById(R.id.addtimeoff);
        cancel = (Button) timeOffDialog.findViewById(R.id.cancel);

        final TextView starttime = (TextView) timeOffDialog.findViewById(R.id.starttime);

        final TextView employeeTV = (TextView) timeOffDialog.findViewById(R.id.spinneremployee);

        final EditText endTime = (EditText) timeOffDialog.findViewById(R.id.endtime);

        final TextView durationtv = (TextView) timeOffDialog.findViewById(R.id.durationbox);

        if (width == 1) {

            starttime.setText("ALL DAY");
            endTime.setVisibility(View.INVISIBLE);
            durationtv.setVisibility(View.INVISIBLE);
            pendingEvent.eventDate.set(Calendar.HOUR_OF_DAY, 5);
            pendingEvent.eventDate.set(Calendar.MINUTE, 0);
            endTime.setText("1020");
        } else {
            endTime.setText("120");
            endTime.setVisibility(View.VISIBLE);
            durationtv.setVisibility(View.VISIBLE);

            // format date
            SimpleDateFormat timeFormat = new SimpleDateFormat(getString(R.string.format6));
            SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format7));
            Date temp = pendingEvent.eventDate.getTime();

            starttime.setText(timeFormat.format(temp).toUpperCase() + getString(R.string._at_) + dateFormat.format(temp));
        }
        if (employeeId == null) {
            employeeId = "";
        }


        // get employee
        if (employeeId.equals("")) {

            String name;
            // With no employee chosen, the calendar's selected employee is used unless it is
            // "12345".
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
                if (employeeId.equals("") || employeeId.equals(getString(R.string.allid))) {
                    ToastHelper.showToast(context, getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
                    return;
                }

                int delta;
                try {

                    delta = Integer.parseInt(endTime.getText().toString());
                } catch (Exception e) {
                    toastHelper.showToast(context, "PLEASE SPECIFY A VALID DURATION", Toast.LENGTH_SHORT);
                    return;
                }

                // verify not scheduled in the past
                long today = System.currentTimeMillis();
                // tomorrow is 12 hours before now (43,200,000 ms), and a start earlier than that
                // is refused.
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














































    /**
     * Rows of the default categories for the Defaults dialog, rebuilt from defaultCategoryIds by
     * buildChosenCategoriesCursor. onItemClick reads a removed category from it and onDestroy
     * closes it.
     */
    private MatrixCursor chosenCategoriesCursor = null;





    /**
     * Rows of the chosen employees for the Defaults dialog, rebuilt from chosenEmployeeIds by
     * buildChosenEmployeesCursor. onItemClick reads removals from it and onDestroy closes it.
     */
    private MatrixCursor chosenEmployeesCursor = null;
























    /**
     * Menu for a tapped event. Customer and status are read once when it opens, so the check in
     * and confirm entries toggle against that status. DELETE ALL LINKED appears when the same
     * customer has two or more appointments in the hour from this event's start. Delete entries
     * only arm a confirmation toast, and the delete runs from its button.
     */
    private void showEventMenu(final AppointmentEvent event, int x, int y, Calendar clickedTime) {
        // An empty customer cache starts loading now, so handleEventClick after a choice can find
        // the customer in it.
        if (this.customerLookup.getCachedCount() == 0) {
            this.customerLookup.startReload();
        }
        final String customerId = this.database.getCustomerByAppointmentUuid(event.getUuid());
        final String status = this.database.getAppointmentStatus(event.getUuid());
        this.anchorImage.setX(x);
        this.anchorImage.setY(y);
        PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(), this.anchorImage);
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
            Cursor overLaps = this.database.findAppointmentsInWindow(seekTime, seekTime + 3600000L, customerId);
            if (overLaps.getCount() >= 2) {
                popup.getMenu().add(0, 8, 1, "DELETE ALL LINKED");
            }
            overLaps.close();
        }
        popup.getMenu().add(0, 7, 1, "<-BACK");
        final PopupMenu finalPopup = popup;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new StringBuilder().append("got Choice:").append(item.getItemId());
                switch (item.getItemId()) {
                    case 1:
                        // View resets the pending event (no uuid, no SMS phone, default SMS lead)
                        // before the event is opened.
                        MainActivity.this.actionState = 1;
                        MainActivity.this.pendingEvent.appointment = event;
                        MainActivity.this.pendingEvent.eventUuid = -1L;
                        MainActivity.this.pendingEvent.smsPhone = "none";
                        MainActivity.this.pendingEvent.smsLead = MainActivity.this.defaultSmsLead;
                        MainActivity.this.handleEventClick(event);
                        break;
                    case 2:
                        if (MainActivity.this.weekView.employeeViewEnabled) {
                            ToastHelper.showToast(MainActivity.this.context, "SIDE BY SIDE VIEW DOES NOT ALLOW MULTIPLE APPOINTMENTS AT SAME TIME", Toast.LENGTH_SHORT);
                            break;
                        } else {
                            MainActivity.this.showTimeMenu(x, y, clickedTime, 1);
                            break;
                        }
                    // Reschedule: handleEventClick sees state 2, stores the event, hides the list
                    // and shows the tap-new toast.
                    case 3:
                        MainActivity.this.actionState = 2;
                        MainActivity.this.handleEventClick(event);
                        break;
                    // The delete itself waits for the toast button, which calls handleEventClick
                    // in state 3. That call removes time off directly, or reaches runPendingAction
                    // for an appointment.
                    case 4:
                        MainActivity.this.actionState = 3;
                        MainActivity.this.customerId = customerId;
                        MainActivity.this.pendingEvent.appointment = event;
                        if (customerId.contains("99999")) {
                            MainActivity.this.showActionToast(R.drawable.discard, "DELETE TIME OFF?", MainActivity.this.getString(R.string.confirmdelete), 7);
                            break;
                        } else {
                            MainActivity.this.showActionToast(R.drawable.discard, MainActivity.this.getString(R.string.deleteevent), MainActivity.this.getString(R.string.confirmdelete), 7);
                            break;
                        }
                    // handleEventClick runs first so pendingEvent reflects this event. The new
                    // status is then set on every appointment returned for the customer id in the
                    // hour window, and a second tap sets fixed again.
                    case 5:
                        if (customerId.contains("99999")) {
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE TIME OFF", Toast.LENGTH_SHORT);
                            break;
                        } else {
                            MainActivity.this.handleEventClick(event);
                            MainActivity.this.pendingEvent.appointment = event;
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
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE TIME OFF", Toast.LENGTH_SHORT);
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
                    // State 9 deletes every appointment of this customer in the hour from the
                    // event's start, once the toast's button is tapped.
                    case 8:
                        MainActivity.this.actionState = 9;
                        MainActivity.this.customerId = customerId;
                        MainActivity.this.pendingEvent.appointment = event;
                        MainActivity.this.showActionToast(R.drawable.discard, MainActivity.this.getString(R.string.deleteeventq), MainActivity.this.getString(R.string.confirmdelete), 7);
                        break;
                }
                finalPopup.dismiss();
                return true;
            }
        });
        popup.show();
    }


    /**
     * Ends hours editing. toggleSideBar brings back the panels that hours editing hid, the
     * Settings title returns, the toast and actionState are cleared, and employee "12345" is
     * selected under the all-employees name.
     */
    private void resetToDefault() {
        toggleSideBar();
        this.settingsMenuItem.setTitle(getString(R.string.settings));
        this.weekView.refreshEvents();
        this.actionState = 0;
        if (this.activeToast != null) {
            this.activeToast.dismiss();
            this.activeToast = null;
        }
        this.selectedEmployeeId = "12345";
        this.highlightColor = this.serviceManager.getEmployeeColor(this.selectedEmployeeId);
        this.employeeName = getString(R.string.allemployees);
        selectEmployee(this.selectedEmployeeId);
    }

    /**
     * Moves the calendar by d weeks from its current date; d 0 jumps to today and reinitializes
     * the calendar. For example, d 2 on 3 March moves to 17 March, sets displayMonth to 3 and
     * shows the week from 8:00. In hours editing any of these buttons only ends that mode.
     * Exceptions from the views are swallowed.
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
        this.currentCalendar.add(Calendar.WEEK_OF_YEAR, d);
        this.displayMonth = this.currentCalendar.get(Calendar.MONTH) + 1;
        this.displayYear = this.currentCalendar.get(Calendar.YEAR);
        new StringBuilder().append("target:").append(this.currentCalendar.get(Calendar.DAY_OF_MONTH));
        this.monthOffset = 0;
        try {
            this.calendarView.initializeCalendar(this.currentCalendar);
            this.weekView.goToDate(this.currentCalendar);
            this.weekView.goToHour(8.0);
            if (d == 0) {
                initCalendar();
                this.weekView.goToDate(this.currentCalendar);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches the week view between full display width and contentWidth, hiding or showing the
     * calendar, search field, agenda list and clock to match. It returns true when the panels are
     * now visible.
     */
    private boolean toggleSideBar() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.weekView.getLayoutParams();
        boolean sideBarVisible = true;
        TextClock textClock = (TextClock) findViewById(R.id.clock);
        ListView listView = (ListView) findViewById(android.R.id.list);
        // Widths at or above displayWidth count as full width, so this call shrinks the view
        // to contentWidth and shows the side panels. Toggling back depends on contentWidth being
        // below displayWidth. Otherwise every call takes this branch.
        if (lp.width >= this.displayWidth) {
            lp.width = this.contentWidth;
            this.calendarView.setVisibility(View.VISIBLE);
            this.searchField.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            textClock.setVisibility(View.VISIBLE);
        } else {
            lp.width = this.displayWidth;
            this.calendarView.setVisibility(View.GONE);
            this.searchField.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            textClock.setVisibility(View.GONE);
            sideBarVisible = false;
        }
        this.weekView.setLayoutParams(lp);
        return sideBarVisible;
    }

    /**
     * Looks for this customer's appointments between the pending start and start + duration
     * minutes. The allowed count is 0 while the order button is hidden (a new booking) and 1 when
     * it is visible, because an existing appointment finds itself. Above that count, returnCursor
     * true returns the open cursor for the caller to close; otherwise the linked label is shown.
     * For example, an existing 10:00–11:00 booking with another at 10:30 gives 2, which is more
     * than 1.
     */
    private Cursor getOverlappingCursor(boolean returnCursor) {
        if (this.customerId == null) {
            return null;
        }
        int allowed = this.startOrderButton.getVisibility() == View.INVISIBLE ? 0 : 1;
        try {
            int durationMinutes = Integer.parseInt(this.durationField.getText().toString());
            Cursor overLaps = this.database.findAppointmentsInWindow(this.pendingEvent.eventDate.getTimeInMillis(), this.pendingEvent.eventDate.getTimeInMillis() + durationMinutes * 60000, this.customerId);
            new StringBuilder().append("got overlapping count:").append(overLaps.getCount());
            if (overLaps.getCount() <= allowed) {
                overLaps.close();
                this.linkedLabel.setVisibility(View.INVISIBLE);
                this.linkingShown = false;
                return null;
            } else if (returnCursor) {
                return overLaps;
            } else {
                // linkingShown makes the linking toast appear once, until a check finds no overlap
                // and clears it.
                if (!this.linkingShown) {
                    ToastHelper.showToast(this.context, "LINKING CUSTOMER ORDERS", Toast.LENGTH_SHORT);
                    this.linkingShown = true;
                    this.linkedLabel.setVisibility(View.VISIBLE);
                }
                overLaps.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Resets currentCalendar to today plus monthOffset months and sets displayMonth and
     * displayYear from it, so the next loadMonthEvents for that month marks its days. It redraws
     * nothing itself.
     */
    private void refreshMonthCalendar() {
        this.currentCalendar = Calendar.getInstance();
        this.currentCalendar.add(Calendar.MONTH, this.monthOffset);
        this.displayMonth = this.currentCalendar.get(Calendar.MONTH) + 1;
        this.displayYear = this.currentCalendar.get(Calendar.YEAR);
        new StringBuilder().append("updateCal:").append(this.displayYear);
    }

    /**
     * General employee chooser anchored to view. With selectAll, entry 0 is offered too, and menu
     * ids equal list indexes. A choice sets employeeId and the label. With a picker it also
     * selects the employee and previews their color; loadItems reloads their service times;
     * loadProducts loads their commission items and fills percent and remainder from the stored
     * split, so a stored 70 gives 70 and 30, after a negative value is made positive.
     */
    private void showEmployeeMenu(String currentEmployee, final TextView view, boolean selectAll, final ColorPicker picker, final boolean loadItems, final boolean loadProducts, final EditText percent, final EditText remainder) {
        this.employeeNames = new ArrayList<>();
        this.employeeIds = new ArrayList<>();
        this.serviceManager.populateEmployees(selectAll, this.employeeNames, this.employeeIds, this.chosenEmployeeIds, this.chosenEmployeeNames);
        final PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(), view);
        view.setText(getString(R.string.selectemployee));
        try {
            if (!selectAll) {
                for (int i = 1; i < this.employeeIds.size(); i++) {
                    popup.getMenu().add(0, i, 1, this.employeeNames.get(i));
                }
            } else {
                for (int i = 0; i < this.employeeIds.size(); i++) {
                    popup.getMenu().add(0, i, 1, this.employeeNames.get(i));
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
                new StringBuilder().append("got Employee:").append(item.getItemId());
                int chosenItem = item.getItemId();
                MainActivity.this.employeeId = MainActivity.this.employeeIds.get(chosenItem);
                if (MainActivity.this.employeeId == null) {
                    MainActivity.this.employeeId = "";
                }
                view.setText(MainActivity.this.employeeNames.get(chosenItem));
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
                        if (wage < 0) {
                            wage *= -1;
                        }
                        int otherInt = 100 - wage;
                        percent.setText(Integer.toString(wage));
                        remainder.setText(Integer.toString(otherInt));
                    } catch (Exception e) {
                    }
                }
                popup.dismiss();
                return true;
            }
        });
        popup.show();
    }


    /**
     * Posts to the UI thread so it can be called from any thread; loadDefaults and onItemClick
     * call it after changing the chosen employee lists.
     */
    private void refreshChosenEmployees() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivity.this.buildChosenEmployeesCursor();
                chosenEmployeeAdapter.swapCursor(MainActivity.this.chosenEmployeesCursor);
            }

        });

    }


    /**
     * Start minute menu for the tapped hour, which needs a Clover device or a permission level
     * other than NONE. It clears a pending delete, marks the tap, corrects the slot for a zone
     * offset change since the previous day and refuses slots more than 12 hours ago. A chosen
     * minute opens the booking dialog, or the time off dialog when mode is 2. Outside a reschedule
     * it forgets selectedCustomer, so the dialog opens blank.
     */
    private void showTimeMenu(int x, int y, Calendar anchor, final int mode) {
        if (this.customerLookup.getCachedCount() == 0) {
            this.customerLookup.startReload();
        }
        if (AppState.isCloverDevice || !AppState.permissionLevel.equals("NONE")) {
            if ((this.actionState == 3 || this.actionState == 9) && this.activeToast != null) {
                this.actionState = 0;
                this.activeToast.dismiss();
                this.activeToast = null;
            }
            this.anchorImage.setX(x);
            this.anchorImage.setY(y);
            new StringBuilder().append("x:").append(x).append(" y:").append(y);
            if (y > 385) {
                this.slotMarker.setY(y - 8);
            } else {
                this.slotMarker.setY(y);
            }
            this.slotMarker.setX(x - 8);
            this.slotMarker.setVisibility(View.VISIBLE);
            Calendar previous = (Calendar) anchor.clone();
            previous.add(Calendar.HOUR, -24);
            int anchorOffset = 0;
            int previousOffset = 0;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("Z");
            try {
                // "Z" gives an offset such as "-0500" or "+1000". Without the "+", a hundredth of
                // the number is the hours: -5 or 10. If the first parse throws, both values stay 0
                // and no shift is applied.
                anchorOffset = Integer.parseInt(simpleDateFormat.format(anchor.getTime()).replace("+", "")) / 100;
                previousOffset = Integer.parseInt(simpleDateFormat.format(previous.getTime()).replace("+", "")) / 100;
            } catch (Exception e) {
                new StringBuilder().append("trouble parsing time:").append(anchor.getTime());
            }
            new StringBuilder().append("y:").append(previousOffset).append("now:").append(anchorOffset).append("currentState:").append(this.actionState);
            if (this.actionState != 2) {
                this.selectedCustomer = null;
            }
            // shift the slot by the change of the zone offset over the past day
            final Calendar slot = (Calendar) anchor.clone();
            // Example: the anchor is at -0400 and the previous day was at -0500, so hourShift = -5
            // - (-4) = -1 and the slot moves back one hour.
            if (anchorOffset != previousOffset) {
                int hourShift = previousOffset - anchorOffset;
                slot.add(Calendar.HOUR, hourShift);
            }
            // 43,200,000 ms is 12 hours, and showToast shows the refusal for 2 seconds.
            if (System.currentTimeMillis() - 43200000L > slot.getTimeInMillis()) {
                showToast(getString(R.string.nopastevents),2000);
                return;
            }
            final PopupMenu finalPopup = new PopupMenu(AppState.actionBar.getThemedContext(), this.anchorImage);
            String daystring = new SimpleDateFormat("EEEE h").format(slot.getTime()).toUpperCase();
            String ampm = new SimpleDateFormat("a").format(slot.getTime());
            finalPopup.getMenu().add(0, 1, 1, daystring + ":00 " + ampm);
            // Items 2 to 4 map to the same minutes in the click handler below, so both lists must
            // change together.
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
                    MainActivity.this.slotMarker.setVisibility(View.INVISIBLE);
                }
            });
            finalPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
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
                        default:
                            return true;
                    }
                    // A reschedule keeps its toast so it can still be cancelled; any other toast
                    // is dismissed once a minute is chosen.
                    if (MainActivity.this.activeToast != null && MainActivity.this.actionState != 2) {
                        MainActivity.this.activeToast.dismiss();
                        MainActivity.this.activeToast = null;
                    }
                    // A copy is stored, so pendingEvent keeps its own Calendar.
                    MainActivity.this.pendingEvent.eventDate = (Calendar) slot.clone();
                    finalPopup.dismiss();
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
        ToastHelper.showToast(this.context, "YOU DO NOT HAVE PERMISSIONS TO ADD/CHANGE APPOINTMENTS", Toast.LENGTH_LONG);
    }

    /**
     * Same as refreshChosenEmployees, for the default categories.
     */
    private void refreshChosenCategories() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.buildChosenCategoriesCursor();
                MainActivity.this.chosenCategoryAdapter.swapCursor(MainActivity.this.chosenCategoriesCursor);
            }
        });



    }


















    ListCursorAdapter employeeListAdapter = null;
    ListCursorAdapter serviceListAdapter = null;




























    /**
     * Services on the pending appointment, as parallel lists. addService and parseServices fill
     * them; clearServices, removeService, scheduleAppointment and onResume empty them;
     * applyServiceTimes drops services with no time; OrderUpdateTask reads them.
     */
    List<String> serviceIds = new ArrayList<>();
    List<String> serviceNames = new ArrayList<>();








    /**
     * Binds the order service. It skips the bind only while an earlier connection is live, since
     * orderBound is set on connect and cleared on disconnect.
     */
    private void bindOrderService() {
        if(orderBound&&orderConnection!=null) {
            return;
        }
        orderConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            orderService = IOrderService.Stub.asInterface(service);
            orderBound=true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            orderService = null;
            orderBound=false;
        }

    };

        // The order service is located by its action. resolveService returns null when no
        // installed app offers it, and onResume calls this only on Clover devices.
        Intent intent = new Intent("com.clover.intent.action.ORDER_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.intent.action.ORDER_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        // The Clover account found in onCreate goes as an extra.
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
        bindService(intent, orderConnection, BIND_AUTO_CREATE);


    }

    /**
     * Copies defaults from preferences into fields: event minutes, SMS lead, font increase, the
     * nickname flag, default categories and chosen employees. It runs only while defaultsPending
     * is true and clears it at the end, and restart true forces a run. Names are read at the index
     * of each id, so both stored lists must have matching entries; a chosen employee with an empty
     * id is skipped.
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
        defaultEventMinutes = time;
        time = preferences.getString("defaultSMSTime", "48");
        defaultSmsLead = time;
        time = preferences.getString("defaultFontIncrease", "0");
        try {
            baseTextSize = Integer.parseInt(time);
        } catch (Exception e) {
            baseTextSize = 0;
        }

        useNickName = preferences.getBoolean("defaultUseNickName", false);

        String[] ids;
        String[] names;

        // The lists are cleared even when nothing is stored, so a missing preference means no
        // defaults.
        defaultCategoryIds.clear();
        defaultCategoryNames.clear();
        time = preferences.getString("defaultSelectedServices", "");
        if (!time.equals("")) {
            names = time.split(":");
            time = preferences.getString("defaultSelectedServiceIds", "");
            ids = time.split(":");
            for (int i = 0; i < ids.length; i++) {
                defaultCategoryIds.add(ids[i]);
                defaultCategoryNames.add(names[i]);
            }
            this.refreshChosenCategories();
        }


        chosenEmployeeNames.clear();
        chosenEmployeeIds.clear();
        time = preferences.getString("defaultChosenEmployees", "");
        if (!time.equals("")) {
            names = time.split(":");
            time = preferences.getString("defaultChosenEmployeeIds", "");
            ids = time.split(":");
            for (int i = 0; i < ids.length; i++) {
                if (!ids[i].equals("")) {
                    chosenEmployeeNames.add(names[i]);
                    chosenEmployeeIds.add(ids[i]);
                }
            }
            this.refreshChosenEmployees();
        }

        defaultsPending=false;


    }

    /**
     * Resolves the customer behind a tapped event. loadAppointment's key containing "99999" marks
     * time off. Any cache miss, name mismatch or exception falls back to CustomerLookupTask.
     * runPendingAction runs only when the cached customer matches.
     */
    private void handleEventClick(AppointmentEvent apt) {
        try {
            String customerKey = loadAppointment(apt.getUuid());
            if(customerLookup.getCachedCount()==0) {
                customerLookup.startReload();
            }
            // With an empty cache, appointments that are not time off are resolved by
            // CustomerLookupTask, whose onPostExecute runs runPendingAction.
            if (!customerKey.contains("99999") && customerLookup.getCachedCount()==0) {
                new CustomerLookupTask().execute(apt);
                return;
            } else {
                pendingEvent.eventDate = apt.getStart();
                // time off entries are not regular appointments
                if (customerKey.contains("99999")) {
                    // Time off has no customer: state 3 deletes it, and any other state only
                    // toasts and resets.
                    if(actionState==3){
                        this.removeAppointments("TIME OFF DELETED", false);
                        return;

                    } else {
                        ToastHelper.showToast(this.context, "EMPLOYEE TIME OFF", Toast.LENGTH_SHORT);
                        actionState = 0;
                        return;
                    }

                } else if (actionState == 2) {
                    //otherwise we are rescheduling
                    if(pendingEvent.status.contains("locked")){
                        pendingEvent.appointment=null;
                        pendingEvent.status="";
                        actionState=0;
                        ToastHelper.showToast(this.context, "CANNOT CHANGE LOCKED APPOINTMENT", Toast.LENGTH_SHORT);
                        return;
                    }
                    // The stored appointment is what the next empty-slot tap moves. buildEvent
                    // labels it as rescheduling by comparing its getUuid() with each row's
                    // uuid.
                    pendingEvent.appointment = apt;
                    hideList();
                    this.showActionToast(R.drawable.refresh, getString(R.string.tapnew), getString(R.string.cancelb), 30);

                    weekView.refreshEvents();
                }
                selectedCustomer=null;
                selectedCustomer = new CustomerRecord();
                Cursor cacheCursor = database.getCacheByCustomer(customerKey);
                if (cacheCursor != null && cacheCursor.getCount() > 0) {
                    String name = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("customer"));
                    selectedCustomer.id = customerKey;
                    customerId = customerKey;
                    selectedCustomer.phone = "";
                    selectedCustomer.email = "";
                    String data = cacheCursor.getString(cacheCursor.getColumnIndexOrThrow("data"));
                    // The cached data splits on "::" into first name, last name, phone and email,
                    // and split drops trailing empty parts. For example "Ann::Lee::5551234::"
                    // gives three fields, so email stays "".
                    String[] fields = data.split("::");
                    if (fields.length == 4) {
                        selectedCustomer.firstName = fields[0];
                        selectedCustomer.lastName = fields[1];
                        selectedCustomer.phone = fields[2];
                        selectedCustomer.email = fields[3];

                    } else if (fields.length == 3) {
                        selectedCustomer.firstName = fields[0];
                        selectedCustomer.lastName = fields[1];
                        selectedCustomer.phone = fields[2];
                    } else if (fields.length == 2) {
                        selectedCustomer.firstName = fields[0];
                        selectedCustomer.lastName = fields[1];

                    }
                    if ( pendingEvent.data != null) {
                        // The data's first ":~:" segment is read as "Last, First". For example,
                        // "Lee, Ann" matches first name Ann and last name Lee. A mismatch closes
                        // the cursor and looks the customer up again.
                        String[] sections = pendingEvent.data.split(":~:");
                        if (sections.length > 0) {
                            String[] names = sections[0].split(", ");
                            if (names.length == 2) {
                                if (!selectedCustomer.firstName.equals(names[1]) || !selectedCustomer.lastName.equals(names[0])) {
                                    cacheCursor.close();
                                    new CustomerLookupTask().execute(apt);
                                    return;

                                }
                            }
                        }
                    }
                    cacheCursor.close();

                } else {
                    new CustomerLookupTask().execute(apt);
                    return;

                }
            }
        } catch (Exception e) {
            new CustomerLookupTask().execute(apt);
            return;
        }

        runPendingAction();

    }

    /**
     * Turns a database row into an AppointmentEvent for the week view. The title is the customer
     * part of data, then the first service name cut to 15 characters (25 in expanded mode) with
     * "..." when a second service follows, then a status label and, in the all-employees view, the
     * employee name. The color follows the status. Rows with texteb 3 or 4 yield no event, and any
     * exception returns null.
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
                // Names and ids alternate, so more than 2 parts means a second service;
                // "Trim::s1::Color::s2::" splits into 4 parts and shows "Trim...".
                if (serviceParts.length > 2) {
                    services = services + "...";
                }
            } else {
                services = "";
            }
            String status = cursor.getString(cursor.getColumnIndexOrThrow("status")).toLowerCase();
            String employee = selectedEmployeeId;
            // In the all-employees view the row's own employee decides the color, and
            // highlightColor is overwritten for each row.
            if (employee.equals(getString(R.string.allid))) {
                employee = cursor.getString(cursor.getColumnIndexOrThrow("employee"));
                highlightColor = serviceManager.getEmployeeColor(employee);
            }
            int color = -6155245;
            AppointmentEvent rescheduled;
            // The checks run in order and the first match wins; for example, the status "checkedin
            // locked" is labelled Checked In.
            if (actionState == 2 && (rescheduled = pendingEvent.appointment) != null && rescheduled.getUuid() == uuid) {
                statusLabel = getString(R.string.rescheduling);
            } else if (status.contains("checkedin")) {
                statusLabel = "Checked In";
                color = -11776948;
            } else if (status.contains("ordermade")) {
                statusLabel = "Ordered";
                color = -3092272;
            } else if (status.contains("locked")) {
                // Only the exact status "locked" gets the Locked label; other statuses containing
                // it take the lock color without a label.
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
                // Reschedule, pending and waiting statuses blend the employee color by 0.45, 0.3
                // and 0.15.
                color = serviceManager.blendColor(highlightColor, 0.45F);
            } else if (status.contains(getString(R.string.pending))) {
                statusLabel = getString(R.string.smspending);
                color = serviceManager.blendColor(highlightColor, 0.3F);
            } else if (status.contains(getString(R.string.waiting))) {
                statusLabel = getString(R.string.smssent);
                color = serviceManager.blendColor(highlightColor, 0.15F);
            } else {
                // Remaining statuses use the employee color. A confirm status is labelled
                // confirmed, fixed gets no label, and anything else is shown in upper case; cancel
                // statuses keep the initial color.
                if (status.contains(getString(R.string.confirm2))) {
                    statusLabel = getString(R.string.confirmed);
                } else if (!status.contains(getString(R.string.fixed))) {
                    statusLabel = status.toUpperCase();
                }
                color = highlightColor;
            }
            if (customer.contains("99999")) {
                title = "TIME OFF {" + serviceManager.getEmployeeName(employee) + "}";
            } else {
                if (services.length() > 0) {
                    title = title + " (" + services + ")";
                }
                if (statusLabel.length() > 0) {
                    title = title + "[" + statusLabel + "]";
                }
                if (selectedEmployeeId.equals(getString(R.string.allid))) {
                    title = title + "{" + serviceManager.getEmployeeName(employee) + "}";
                }
            }
            AppointmentEvent event;
            // texteb 2 means texte holds the finish window, and it builds a type 2 event with that
            // text. For 3 and 4 the event stays null, so setColor below throws into the catch,
            // which returns null.
            if (textType != 2) {
                if (textType != 3 && textType != 4) {
                    event = new AppointmentEvent(uuid, title, start, end, 1, "none");
                } else {
                    event = null;
                }
            } else {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texte"));
                event = new AppointmentEvent(uuid, title, start, end, 2, text);
            }
            event.setColor(color);
            // The int id is the uuid cast to int, so only its low 32 bits are kept.
            event.setId((int) uuid);
            return event;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes id the calendar's employee: color, item list, action bar name, availability shading
     * and a month calendar reset. It then redraws the week when reloadWeekView is set, clearing
     * that flag, or loads the month otherwise, and finally loads the 30-day agenda. employeeName
     * must already hold the name to show.
     */
    private void selectEmployee(String id) {
        selectedEmployeeId = id;
        highlightColor = serviceManager.getEmployeeColor(id);
        serviceManager.loadFilteredItems(false, id, "");
        TextView view = (TextView) AppState.actionBar.getCustomView().findViewById(R.id.myemployee);
        view.setText(employeeName + "  ");
        view.setTextColor(highlightColor);
        boolean[] mask = hourFlags = serviceManager.getAvailabilityMask(id, employeeIds);
        weekView.setAvailableHours(mask, serviceManager.blendColor(highlightColor, 0.9F));
        initCalendar();
        refreshMonthCalendar();
        if (reloadWeekView) {
            reloadWeekView = false;
            weekView.refreshEvents();
        } else {
            loadMonthEvents(displayYear, displayMonth);
        }
        agendaCursor.setEmployeeId(id);
        agendaCursor.loadThirtyDayAgenda();
    }

    private boolean useAlternateFont() {
        return preferences.getBoolean("defaultUseAlternateFont", false);
    }



    /**
     * Fields start as empty strings rather than null, and smsLead starts at "48".
     */




    private void bindInventoryService() {


    // Unlike the other binds there is no early return, and onResume calls this only while
    // inventoryBound is false. On connect the interface is handed to serviceManager for item
    // lookups.
    inventoryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            inventoryService = IInventoryService.Stub.asInterface(service);
            inventoryBound=true;
            serviceManager.setItemRepository(inventoryService);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            inventoryService = null;
            inventoryBound=false;
        }

    };

        // Located by its action, the same way as the order service.
        Intent intent = new Intent("com.clover.sdk.inventory.intent.action.INVENTORY_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.sdk.inventory.intent.action.INVENTORY_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
        bindService(intent, inventoryConnection, BIND_AUTO_CREATE);


    }



    /**
     * Binds the employee service, skipping only while employeeBound shows an earlier connection is
     * live.
     */
    private void bindEmployeeService() {
        if(employeeBound&&employeeConnection!=null){
            return;
        }
    employeeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            employeeService = EmployeeService.Stub.asInterface(service);
         employeeBound=true;

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            employeeService = null;
            employeeBound=false;
        }

    };

        // Located by its action like the other services; its connection only records the interface
        // and the bound flag.
        Intent intent = new Intent("com.clover.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3");

        PackageManager manager = context.getPackageManager();
        ResolveInfo info = manager.resolveService(intent, 0);

        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));

        intent.setAction("com.clover.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3");
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", account);
      bindService(intent, employeeConnection, BIND_AUTO_CREATE);




    }

    /**
     * Fills the duration, break and finish fields from the chosen services. It sums each
     * service's time, keeps the smallest nonzero break and the largest finish time. For
     * example, services timed 30/10/5 and 45/0/15 give 75, 10 and 15.
     */
    private void applyServiceTimes(boolean ischoice) {

        try {

            // When called from a broadcast (ischoice true), stored non-zero break or finish
            // minutes are kept and nothing is recomputed.
            if (pendingEvent.breakMinutes != null && pendingEvent.finishMinutes != null) {
                if (ischoice && (!pendingEvent.breakMinutes.equals("0") || !pendingEvent.finishMinutes.equals("0"))) {
                    return;
                }
            }
        } catch (Exception e) {
        }

        // Without an employee or any items, only the selected service list is refreshed.
        if (employeeId == null) {
            updateSelectedServices();
            return;
        }

        if (employeeId.equals("")) {
            updateSelectedServices();
            return;
        }
        if (serviceManager.getItemCount() == 0) {
            updateSelectedServices();
            return;
        }
        // The all-employees entry gets the default duration with no break or finish.
        if (employeeId.equals(getString(R.string.allid))) {
            durationField.setText(defaultEventMinutes);
            breakField.setText("0");
            finishField.setText("0");
            updateSelectedServices();
            return;
        }
        int defaultDelay = 60;
        int durationValue = 0;
        // 900 is the starting point of the search for the smallest non-zero break, and if no
        // service has a break it stays 900 and is shown as 0 below. For example, breaks of 10 and
        // 5 give 5.
        int minBreak = 900;
        int maxFinish = 0;
        for (int i = 0; i < serviceIds.size(); i++) {
            int delay;
            int breakTime;
            int finishTime;
            try {
                serviceManager.loadTimes(serviceIds.get(i));
                delay = serviceManager.getTimeValue(1);
                breakTime = serviceManager.getTimeValue(2);
                finishTime = serviceManager.getTimeValue(3);
            } catch (Exception e) {
                // If a service's times cannot be loaded, it counts as the default event time, or
                // 60 if that default does not parse. It adds nothing to break or finish time.
                int fallback = defaultDelay;
                try {
                    fallback = Integer.parseInt(defaultEventMinutes);
                } catch (Exception e2) {
                }
                delay = fallback;
                breakTime = 0;
                finishTime = 0;

            }
            // Services whose time is not positive are removed from the appointment, and i-- keeps
            // the loop on the entry that moved into slot i.
            if (delay <= 0) {
                serviceIds.remove(i);
                serviceNames.remove(i);
                i--;
            } else {
                durationValue += delay;
                if (breakTime < minBreak && breakTime != 0) {
                    minBreak = breakTime;
                }
                if (finishTime > maxFinish) {
                    maxFinish = finishTime;
                }
            }
        }

        // A total of 0 or 1 is replaced by the default event time, and break and finish time are
        // zeroed with it.
        if (durationValue <= 1) {
            try {
                //lets reload default and apply that solid time
                durationValue = Integer.parseInt(defaultEventMinutes);

            } catch (Exception e) {
                durationValue = defaultDelay;
            }
            minBreak = 0;
            maxFinish = 0;
        }
        updateSelectedServices();
        // In manual mode the service list is refreshed but the typed durations stay.
        if(!autoSelect){
            return;
        }
        // updatingFields is true only while the three fields are being filled here.
        updatingFields=true;
        this.suspendTextWatchers(true);
        durationField.setText(Integer.toString(durationValue));
        if(minBreak==900){
            minBreak=0;
        }
        breakField.setText(Integer.toString(minBreak));
        finishField.setText(Integer.toString(maxFinish));
        updatingFields=false;
        this.suspendTextWatchers(false);


    }

    /**
     * Rebuilds the selected services list on the UI thread. For an edited existing appointment it
     * enables Update first, while a locked appointment toasts and returns before the list is
     * rebuilt.
     */
    private void updateSelectedServices() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //add check of changes made then fill up updatable bar
                if (changed && scheduleButton.getText().toString().contains(getString(R.string.update))) {
                    // locked appointments cannot be updated
                    if(pendingEvent.status.contains("locked")){
                        ToastHelper.showToast(context,"APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED", Toast.LENGTH_SHORT);
                        return;

                    }

                    scheduleButton.setEnabled(true);

                }

                selectedServicesCursor = new MatrixCursor(new String[]{
                        "_id",
                        "name",
                        "price",
                        "itemid",

                });
                // Rows with an empty service id are skipped. _id counts only the rows kept, so
                // ids run 0..n-1 with no gaps.
                int ss = 0;
                for (int i = 0; i < serviceIds.size(); i++) {
                    if (serviceIds.get(i).equals("")) {
                        continue;
                    }

                    selectedServicesCursor.addRow(new Object[]{
                            ss,
                            serviceNames.get(i),
                            "",
                            serviceIds.get(i),

                    });
                    ss++;
                }
                selectedServiceAdapter.swapCursor(selectedServicesCursor);

            }
        });


    }



    /**
     * Set when an employee is picked from the action bar employee menu.
     */
    private boolean employeeSelected = false;


















































































































    /**
     * Completes and stores a booking given the start fields shour, smin, smonth, syr and sdom and
     * a duration dur. The customer falls back to customerId. It returns false only when neither
     * exists; other failures are printed and true is still returned. The end is start + dur − 1
     * minutes, so 10:00 with 60 ends at 10:59. After the insert the calendar, week and agenda
     * redraw, and the JSON with its new uuid goes to the service with code 5.
     */
    private boolean saveAppointment(JSONObject jsonObject) {
        try {
            if (!jsonObject.has("customer")) {
                if (customerId == null) {
                    return false;
                }
                jsonObject.put("customer", customerId);
            }
            Calendar startCal = Calendar.getInstance();
            startCal.set(Calendar.HOUR_OF_DAY, jsonObject.getInt("shour"));
            startCal.set(Calendar.MINUTE, jsonObject.getInt("smin"));
            startCal.set(Calendar.MONTH, jsonObject.getInt("smonth"));
            startCal.set(Calendar.YEAR, jsonObject.getInt("syr"));
            startCal.set(Calendar.DAY_OF_MONTH, jsonObject.getInt("sdom"));

            jsonObject.put("zone", startCal.get(Calendar.HOUR_OF_DAY));
            // A missing employee throws here, before anything is stored.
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
            // No SMS phone ("none") gives status fixed, and a phone gives pending.
            jsonObject.put("status", jsonObject.get("textc")
                    .equals("none") ? "fixed" : "pending");
            String id = String.valueOf(database.saveAppointment(jsonObject));
            jsonObject.put("uuid", id);
            initCalendar();
            refreshMonthCalendar();
            weekView.refreshEvents();
            agendaCursor.setEmployeeId(selectedEmployeeId);
            agendaCursor.loadThirtyDayAgenda();
            AppUtils.sendToService(context, jsonObject, 5);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Saves or updates the note in the editor. Newlines become ", ", quotes are removed, and a
     * ticked popup box moves the .POPUP. tag to the end. With noteId the note is updated and the
     * history reloaded for the customer the database returns; otherwise a new note goes to
     * customerId or the selected customer, and with neither only the button and keyboard are
     * reset.
     */
    private void saveNoteFromEditor() {

        JSONObject jsonObject = new JSONObject();
        try {
            if (customerId == null) {
                if (selectedCustomer != null)
                    jsonObject.put("customer", selectedCustomer.id);
            } else {
                jsonObject.put("customer", customerId);
            }
            if (noteId != null) jsonObject.put("id", noteId);
            String cleanText = noteEdit.getText().toString().replaceAll("\n", ", ").replaceAll("'", "").replaceAll("\"", "");
            // handle tags
            try {
                if (popupCheckBox.isChecked()) {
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
            String customerLoad = database.updateNote(jsonObject);
            new StringBuilder().append("got customer:").append(customerLoad);
            historyLoader.setCustomerId(customerLoad);
            historyLoader.setShowCustomOrders(isOrderInfoHidden());
            historyLoader.refresh();
            AppUtils.sendToService(context, null, 7);
        } else {

            // now add a new entry
            if (customerId != null) {
                database.saveNote(jsonObject);
                historyLoader.setCustomerId(customerId);
            } else if (selectedCustomer != null) {
                database.saveNote(jsonObject);
                historyLoader.setCustomerId(selectedCustomer.id);
            } else {
                addNoteButton.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
                return;
            }
            historyLoader.setShowCustomOrders(isOrderInfoHidden());
            historyLoader.refresh();

            AppUtils.sendToService(context, null, 7);
            addNoteButton.setEnabled(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(noteEdit.getWindowToken(), 0);
        }

    }

    /**
     * Finds the event for an agenda row id. It first tries the id as a numeric uuid in the
     * database, then scans the selected employee's future appointments for a uuid text equal to
     * itemId, and returns null when neither finds it.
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

            AppointmentEvent result = buildEvent(eventCursor);
            eventCursor.close();
            return result;

        }
        if (eventCursor != null) eventCursor.close();

        eventCursor = database.getFutureAppointmentsByEmployee(selectedEmployeeId);
        if (eventCursor != null && eventCursor.getCount() != 0) {

            int count = eventCursor.getCount();
            new StringBuilder().append("got future appt event count:").append(count);
            orderStatus = new ResultStatus();

            try {
                Cursor cursor = eventCursor;

                while (!cursor.isAfterLast()) {

                    String id = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                    if (id.equals(itemId)) {
                        AppointmentEvent result = buildEvent(cursor);
                        cursor.close();
                        return result;
                    }
                    cursor.moveToNext();

                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                eventCursor.close();
            }

        } else if (eventCursor != null) eventCursor.close();
        return null;
    }

    /**
     * Fills the booking dialog from customer list row position with the watchers off: names,
     * email, phone, SMS tick, customerId and history. Locked appointments and an empty cache stop
     * it first. Afterwards the watchers come back, Add Note and delete are disabled and the linked
     * booking check runs.
     */
    private void selectCustomerItem(int position) {

        new StringBuilder().append("got customer item:").append(position);

        if (pendingEvent.status.contains("locked")) {
            ToastHelper.showToast(context, "CANNOT CHANGE LOCKED APPOINTMENT", Toast.LENGTH_SHORT);

            return;
        }
        try {
            popupCheckBox.setChecked(false);
        } catch (Exception ex) {
        }


        if (customerLookup.getCachedCount() == 0) return;
        try {
            customerAdded = true;

            addCustomerButton.setEnabled(false);
            addCustomerButton.setText("Add Customer");
            addCustomerButton.getBackground().clearColorFilter();
            String name = customerLookup.getName(position);

            // Names are stored as "last, first": part 0 is the last name, part 1 the first name. A
            // name without a comma sets only the last name.
            String[] names = name.split(",");

            updatingFields = true;
            suspendTextWatchers(true);

            String itemPhone = customerLookup.getPhone(position);
            new StringBuilder().append("got tag:").append(itemPhone);

            String eventId = customerLookup.getId(position);
            if (names != null && names.length > 1)
                firstNameEdit.setText(names[1].trim());
            if (names != null && names.length > 0)
                lastNameEdit.setText(names[0].trim());

            emailField.setText(customerLookup.getEmail(position));

            // The phone text is split on " - " and only the first part is used; for example
            // "5551234 - mobile" gives "5551234". SMS is ticked when that part has more than 5
            // characters and SMS is enabled.
            String[] codes = customerLookup.getPhone(position).split(" - ");
            if (codes != null && codes.length > 0) {
                String code = codes[0].trim();
                phoneField.setText(code);

                // set the state of SMS order information
                if (AppState.smsEnabled && code.length() > 5) {
                    smsCheckBox.setChecked(true);
                } else {
                    smsCheckBox.setChecked(false);
                }
            }
            noteEdit.setText("");
            customerId = customerLookup.getId(position);
            new StringBuilder().append("got customer id:").append(customerId);

            scheduleButton.setEnabled(true);

            historyLoader.setCustomerId(eventId);
            historyLoader.setShowCustomOrders(isOrderInfoHidden());
            historyLoader.refresh();

            updatingFields = false;
            suspendTextWatchers(false);
            addNoteButton.setEnabled(false);
            deleteButton.setEnabled(false);


            getOverlappingCursor(false);


        } catch (Exception ex) {
            // watchers suspended above are attached again
            if (updatingFields) {
                updatingFields = false;
                suspendTextWatchers(false);
            }
        }

    }

    /**
     * Two-step delete. The first tap turns the button red with the confirm text. A tap while the
     * text contains the confirm string deletes note noteId, clears the editor and reloads the
     * history for the customer the database returns.
     */
    private void onDeleteClicked() {
        String checkString = deleteButton.getText().toString();
        if (checkString.contains(getString(R.string.confirm))) {
            // actually delete the note from database

            deleteButton.setEnabled(false);
            deleteButton.getBackground().clearColorFilter();
            deleteButton.setText(getString(R.string.delete));
            String customerLoad = database.deleteNoteByField("uuid", noteId, true);
            new StringBuilder().append("got customer:").append(customerLoad);
            noteId = null;
            noteEdit.setText("");

            historyLoader.setCustomerId(customerLoad);
            historyLoader.setShowCustomOrders(isOrderInfoHidden());
            historyLoader.refresh();

            AppUtils.sendToService(context, null, 7);


        } else {
            deleteButton.getBackground().setColorFilter(0xFFA21413, PorterDuff.Mode.SRC);
            deleteButton.setText(getString(R.string.confirmdelete));

        }
    }

    /**
     * Hides the agenda list and search field while a reschedule waits for a slot; showList brings
     * them back.
     */
    private void hideList() {
        ListView listView = (ListView) this.findViewById(android.R.id.list);
        searchField.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Loads appointment row eventId into pendingEvent and employeeId and returns its customer id,
     * or null when there is no row. A finish window JSON in texte gives finishMinutes as the
     * window's length and breakMinutes as the gap from the row's etime to the window start;
     * otherwise both are "0". The services in data are parsed into serviceIds and serviceNames.
     */
    private String loadAppointment(long eventId) {

        Cursor eventCursor = database.getAppointmentByUuid(eventId);

        if (eventCursor != null && eventCursor.getCount() != 0) {
            String checkString = eventCursor.getString(eventCursor.getColumnIndexOrThrow("customer"));
            employeeId = eventCursor.getString(eventCursor.getColumnIndexOrThrow("employee"));
            String apptText = eventCursor.getString(eventCursor.getColumnIndexOrThrow("texte"));
            // the "dur" column, in minutes
            String durationText = eventCursor.getString(eventCursor.getColumnIndexOrThrow("dur"));
            pendingEvent.status = eventCursor.getString(eventCursor.getColumnIndexOrThrow("status"));
            new StringBuilder().append("Duration data:").append(apptText);
            boolean isSet = false;
            if (!apptText.equals("none")) {


                try {
                    JSONObject jdur = new JSONObject(apptText);
                    if (jdur.has("stime") && jdur.has("etime")) {
                        pendingEvent.durationMinutes = durationText;
                        long timeDiff = jdur.getLong("etime") - jdur.getLong("stime");

                        // For example, a window from 11:15 to 11:45 is 1,800,000 ms, which gives
                        // finish "30".
                        pendingEvent.finishMinutes = Integer.toString((int) timeDiff / (1000 * 60));

                        long otherTimeDiff = jdur.getLong("stime") - eventCursor.getLong(eventCursor.getColumnIndexOrThrow("etime"));
                        pendingEvent.breakMinutes = Integer.toString((int) otherTimeDiff / (1000 * 60));
                        new StringBuilder().append("gd2:").append(pendingEvent.breakMinutes).append(" gd3:").append(pendingEvent.finishMinutes);
                    }
                    isSet = true;
                } catch (Exception ex) {
                }

            }
            if (!isSet) {

                pendingEvent.durationMinutes = durationText;
                pendingEvent.breakMinutes = "0";
                pendingEvent.finishMinutes = "0";

            }
            pendingEvent.data = eventCursor.getString(eventCursor.getColumnIndexOrThrow("data"));
            pendingEvent.eventUuid = eventId;
            pendingEvent.smsPhone = eventCursor.getString(eventCursor.getColumnIndexOrThrow("textc"));
            pendingEvent.smsLead = eventCursor.getString(eventCursor.getColumnIndexOrThrow("textcb"));
            // "none" or "0" falls back to defaultSmsLead.
            if (pendingEvent.smsLead.equals("none") || pendingEvent.smsLead.equals("0"))
                pendingEvent.smsLead = defaultSmsLead;
            new StringBuilder().append("globalTimeBefore:").append(pendingEvent.smsLead).append(" customer:").append(checkString)
                    .append(" duration:").append(pendingEvent.durationMinutes).append(" id:").append(eventId);
            eventCursor.close();

            parseServices(pendingEvent.data);
            return checkString;
        }
        if (eventCursor != null) eventCursor.close();
        return null;
    }

    /**
     * Hides the soft keyboard using the focused view's window token, or a new view's token when
     * nothing has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:

        View v = MainActivity.this.getCurrentFocus();
        if (v == null) v = new View(MainActivity.this);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                0);
    }


    /**
     * Standard FLYIN toast shown for duration ms, replacing any active toast. Text equal to
     * AppState.suppressedToastText is not shown.
     */
    private void showToast(String toastText, int duration) {
        new StringBuilder().append("TOAST:").append(toastText);
        if (toastText.equals(AppState.suppressedToastText)) return;

        if (activeToast != null) {
            activeToast.dismiss();
            activeToast = null;
        }

        activeToast = new
                SuperActivityToast(this, SuperToast.Type.STANDARD);
        activeToast.setAnimations(SuperToast.Animations.FLYIN);
        activeToast.setBackground(R.drawable.toastcolor);

        activeToast.setTextSize(25);
        activeToast.setDuration(duration);
        activeToast.setText(toastText);

        activeToast.show();
    }


    /**
     * Reads defaultHideOrderInfo. History loads pass it on, and when it is true, history row
     * clicks show only a restricted toast.
     */
    private boolean isOrderInfoHidden() {

        return preferences.getBoolean("defaultHideOrderInfo", false);
    }

    // true detaches the text watchers while fields are filled in from code
    private void suspendTextWatchers(boolean suspend) {
        // Detach and attach calls must alternate: TextView keeps a list of watchers, so two
        // attaches in a row would register the watcher twice. The SMS box's click listener is
        // removed and restored along with them.
        if (suspend) {
            lastNameEdit.removeTextChangedListener(textWatcher);
            firstNameEdit.removeTextChangedListener(textWatcher);
            noteEdit.removeTextChangedListener(textWatcher);
            finishField.removeTextChangedListener(textWatcher);
            breakField.removeTextChangedListener(textWatcher);
            smsLeadField.removeTextChangedListener(textWatcher);
            durationField.removeTextChangedListener(textWatcher);
            emailField.removeTextChangedListener(textWatcher);
            phoneField.removeTextChangedListener(textWatcher);
            serviceFilterField.removeTextChangedListener(textWatcher);
            smsCheckBox.setOnClickListener(null);
            return;
        }
        smsCheckBox.setOnClickListener(this);
        lastNameEdit.addTextChangedListener(textWatcher);
        firstNameEdit.addTextChangedListener(textWatcher);
        noteEdit.addTextChangedListener(textWatcher);
        finishField.addTextChangedListener(textWatcher);
        breakField.addTextChangedListener(textWatcher);
        smsLeadField.addTextChangedListener(textWatcher);
        durationField.addTextChangedListener(textWatcher);
        emailField.addTextChangedListener(textWatcher);
        phoneField.addTextChangedListener(textWatcher);
        serviceFilterField.addTextChangedListener(textWatcher);
    }

    /**
     * Builds filteredItemCursor from the itemCursor rows whose lowercase name contains filter,
     * numbering _id from 0, and hands it to serviceManager. For example, filter "cut" keeps
     * "Haircut" and "Cut & Color".
     */
    protected void filterItemCursor(String filter) {
        MatrixCursor sourceCursor = this.itemCursor;
        if (sourceCursor == null) {
            return;
        }
        sourceCursor.moveToFirst();
        filteredItemCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
        int nameIndex = this.itemCursor.getColumnIndex("name");
        int itemIdIndex = this.itemCursor.getColumnIndex("itemid");
        int rowId = 0;
        while (!this.itemCursor.isAfterLast()) {
            String name = this.itemCursor.getString(nameIndex);
            String itemId = this.itemCursor.getString(itemIdIndex);
            if (name.toLowerCase().contains(filter)) {
                filteredItemCursor.addRow(new Object[]{rowId, name, "NA", itemId});
                rowId++;
            }
            this.itemCursor.moveToNext();
        }
        serviceManager.updateItems(false, filteredItemCursor);
    }

    /**
     * Action bar employee chooser, which needs a manager or a current employee of allid.
     * includeAll offers entry 0, and allowedEmployeeId limits a non-manager to their own hours.
     * Without includeAll, and while Settings shows its normal title, the choice starts hours
     * editing: the save title, a hidden side bar, actionState 4, a prompt toast for managers and
     * the hour mask shown.
     */
    void showEmployeePopup(int viewId, final boolean includeAll, final String allowedEmployeeId) {
        if (actionState == 4) {
            resetToDefault();
        }
        if (!AppState.isManager && !AppState.currentEmployeeId.equals(getString(R.string.allid))) {
            ToastHelper.showToast(this.context, "YOU DO NOT HAVE PERMISSIONS TO CHANGE EMPLOYEE", Toast.LENGTH_LONG);
            return;
        }
        final PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(), findViewById(viewId));
        employeeNames = new ArrayList<>();
        employeeIds = new ArrayList<>();
        serviceManager.populateEmployees(false, employeeNames, employeeIds, chosenEmployeeIds, chosenEmployeeNames);
        // entry 0 is only offered when includeAll is set
        int index = !includeAll ? 1 : 0;
        try {
            for (; index < employeeIds.size(); index++) {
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
                if (allowedEmployeeId != null && !allowedEmployeeId.equals(chosenId)) {
                    ToastHelper.showToast(context, "MUST BE ADMIN OR MANAGER TO CHANGE THIS EMPLOYEES HOURS", Toast.LENGTH_SHORT);
                } else {
                    selectedEmployeeId = chosenId;
                    weekView.setEmployeeView(false);
                    employeeName = employeeNames.get(itemId);
                    new StringBuilder().append("got employee id:").append(selectedEmployeeId);
                    employeeSelected = true;
                    selectEmployee(selectedEmployeeId);
                    // Only the Employee Hours path passes includeAll false, so the other callers
                    // just change the selected employee.
                    if (!includeAll && settingsMenuItem.getTitle().toString()
                            .equals(getString(R.string.settings))) {
                        settingsMenuItem.setTitle(getString(R.string.savehours));
                        weekView.startHoursEditing();
                        toggleSideBar();
                        actionState = 4;
                        if (AppState.isManager) {
                            showActionToast(R.drawable.refresh,
                                    getString(R.string.available),
                                    getString(R.string.cancelb), 300);
                        }
                        // selectEmployee has just reloaded hourFlags for the chosen employee.
                        weekView.setAvailableHours(hourFlags,
                                serviceManager.blendColor(highlightColor, 0.5F));
                    }
                }
                popup.dismiss();
                return true;
            }
        });
        popup.show();
    }

    /**
     * Switches to side-by-side employee columns. It hides the action bar, shows the floating Menu
     * button and, for managers, the report item, selects all employees and applies one day with
     * text offset 15 and no padding. reload rebuilds the employee lists and reselects;
     * EmployeeSyncTask passes false because it has just done both.
     */
    void resetEmployeeView(boolean reload) {
        AppState.actionBar.hide();
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
        }
        if (AppState.isManager) {
            if (reportMenuItem != null) {
                reportMenuItem.setVisible(true);
            }
        }
        selectedEmployeeId = getString(R.string.allid);
        employeeName = getString(R.string.allemployees);
        if (reload) {
            employeeNames = new ArrayList<>();
            employeeIds = new ArrayList<>();
            serviceManager.populateEmployees(false, employeeNames, employeeIds, chosenEmployeeIds, chosenEmployeeNames);
            selectEmployee(selectedEmployeeId);
        }
        applyViewSettings(1, 8, 15, 0, true);
        weekView.setEmployeeView(true);
    }

    /**
     * Sets status on every appointment returned for the hour from the event's start and the third
     * argument, so linked bookings change together. The week redraws except for ordermade.
     */
    void setAppointmentStatus(AppointmentEvent event, String status, String employee) {
        new StringBuilder().append("setting status to:").append(status);
        if (status.equals("locked"))
            ToastHelper.showToast(context, "APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED", Toast.LENGTH_SHORT);

        // first get the appointments in the hour from the event start
        Cursor cursor = database.findAppointmentsInWindow(event.getStart().getTimeInMillis(),
                1000 * 60 * 60L + event.getStart().getTimeInMillis(), employee);
        if(cursor != null) {
            while (!cursor.isAfterLast()) {
                long uuid = cursor.getLong(cursor.getColumnIndexOrThrow("uuid"));
                database.setAppointmentStatus(uuid, status);
                cursor.moveToNext();
            }

        }

        if(cursor != null) cursor.close();
        if (!status.equals("ordermade"))
            weekView.refreshEvents();
    }

    /**
     * Saves time off as an appointment for forEmployee that starts at pendingEvent.eventDate and
     * lasts duration minutes, with no SMS, texteb 1 and fixed data. buildEvent, the menus and
     * handleEventClick check for the customer id built below. JSON and substring failures are
     * swallowed.
     */
    void addTimeOff(int duration, String forEmployee) {
        try {
            JSONObject jsonObject = new JSONObject();
            int hourOfDay = pendingEvent.eventDate.get(Calendar.HOUR_OF_DAY);
            int min = pendingEvent.eventDate.get(Calendar.MINUTE);
            new StringBuilder().append("gst hour of day:").append(hourOfDay).append(" min:").append(min).append(" employee:")
                    .append(forEmployee);
            jsonObject.put("employee", forEmployee);
            // The customer id is the first 8 characters of the merchant id plus "99999". A shorter
            // merchant id throws, and nothing is saved.
            jsonObject.put("customer", AppState.merchantId.substring(0, 8) + "99999");
            jsonObject.put("shour", hourOfDay);
            jsonObject.put("smin", min);
            jsonObject.put("smonth", pendingEvent.eventDate.get(Calendar.MONTH));
            jsonObject.put("syr", pendingEvent.eventDate.get(Calendar.YEAR));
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

    void addService(String id, String name) {
        new StringBuilder().append("added:").append(name).append(" using id:").append(id);
        serviceIds.add(id);
        serviceNames.add(name);
    }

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

    void clearServices() {
        serviceIds.clear();
        serviceNames.clear();
        updateSelectedServices();
    }



    /** Largest y position at which an event menu is opened unshifted. */











    // ─────────────────────────────────────────────────────────────────
    // Views & UI infrastructure
    // ─────────────────────────────────────────────────────────────────



    // ─────────────────────────────────────────────────────────────────
    // Date / calendar navigation state
    // ─────────────────────────────────────────────────────────────────



    /** Months away from "today" currently displayed (0 = current). */




    /** One flag per hour of the week (day of week * 24 + hour). */




    /**
     * Year and month whose events are still to be marked on the calendar view.
     * Set to -1 once the marking is done.
     */














    ListCursorAdapter              employeeAdapter        = null;
    ListCursorAdapter              serviceAdapter         = null;



    // ─────────────────────────────────────────────────────────────────
    // Caches
    // ─────────────────────────────────────────────────────────────────



    /** Cache of all customers. */










    // ─────────────────────────────────────────────────────────────────
    // Action state
    // ─────────────────────────────────────────────────────────────────



    // ─────────────────────────────────────────────────────────────────
    // Pending appointment
    // ─────────────────────────────────────────────────────────────────



    /** Default appointment duration in minutes. */





    // ─────────────────────────────────────────────────────────────────
    // In-progress Clover order state
    // ─────────────────────────────────────────────────────────────────






    /** The live Clover order object. */


    // ─────────────────────────────────────────────────────────────────
    // Employee / layout state
    // ─────────────────────────────────────────────────────────────────

    /** List of employee display names for the current layout. */


    /** Employee IDs parallel to employeeNames. */
























    /**
     * This holds the appointment being created or edited. smsLead starts at "48", the same as
     * defaultSmsLead, and eventUuid becomes -1 after a removal.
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
                int hourSlot     = dayOffset + clickedHour;
                new StringBuilder().append("got hour in week:").append(hourSlot);
                hourFlags[hourSlot] = !hourFlags[hourSlot];
                weekView.setAvailableHours(hourFlags, serviceManager.blendColor(highlightColor, 0.50f));
                return;
            }

            showTimeMenu(startX, endX, cell, 1);
        } catch (Exception e) {
            showTimeMenu(startX, endX, cell, 1);
        }
    }

    @Override
    public void onWalkInClicked(int x, int y) {
        updateSelectedEmployee(x, y);
        pendingEvent.eventDate = Calendar.getInstance();
        if (customerLookup.getCachedCount() == 0) {
            customerLookup.startReload();
        }
        if (!AppState.isCloverDevice && AppState.permissionLevel.equals("NONE")) {
            ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO ADD/CHANGE APPOINTMENTS", Toast.LENGTH_LONG);
            return;
        }
        if (actionState == 3 || actionState == 9) {

            if(activeToast!=null) {
                actionState = 0;
                activeToast.dismiss();
                activeToast = null;
            }
        }
        if (activeToast != null && actionState != 2) {
            activeToast.dismiss();
            activeToast = null;
        }

        ToastHelper.showToast(context, "WALK IN - SCHEDULING FOR NOW", Toast.LENGTH_SHORT);

        showAppointmentDialog();
    }

    void removeAppointments(String msg, boolean deleteByTime) {

        if (deleteByTime) {
            // Delete every appointment in the hour starting at the selected one
            long startMillis = pendingEvent.appointment.getStart().getTimeInMillis();
            Cursor c = database.findAppointmentsInWindow(startMillis, 3600000L + startMillis, customerId);
            if(c == null)
                database.deleteAppointmentsByField("uuid", pendingEvent.eventUuid, true);
            if (c != null) {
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

        // State 2 keeps the pending event's uuid, SMS phone and SMS lead. Any other state resets
        // them to -1, "none" and the default SMS lead before the employee reloads.
        if (actionState != 2) {
            pendingEvent.eventUuid = -1L;
            pendingEvent.smsPhone = "none";
            pendingEvent.smsLead = defaultSmsLead;

            selectEmployee(selectedEmployeeId);

        }

        weekView.refreshEvents();
        actionState = 0;
        AppUtils.sendToService(context, null, 6);
        showToast(msg, 2000);
    }

    @Override
    public void showNextMonth() {
        if (weekView != null) weekView.resetView();
        monthOffset++;
        refreshMonthCalendar();
        loadMonthEvents(displayYear, displayMonth);
    }

    void updatePlanVisibility() {

        int visible = View.VISIBLE;

        new StringBuilder().append("Plan:").append(AppState.plan);

        if (!AppState.country.equals("US") && !AppState.plan.contains("Basic") && AppState.plan.length() >= 2 && !AppState.plan.contains("Plus") && !AppState.plan.contains("Gold")) {
            if (!AppState.extraOptionsVisible) {
                return;
            } else {
                AppState.extraOptionsVisible = false;
                visible = View.INVISIBLE;
            }
        } else if (AppState.extraOptionsVisible) {
            return;
        } else {
            AppState.extraOptionsVisible = true;

        }
        smsCheckBox.setVisibility(visible);
        smsLeadField.setVisibility(visible);
        smsLeadLabel.setVisibility(visible);


    }

    @Override
    public List<AppointmentEvent> loadMonthEvents(int year, int month) {
        // ── Clean up listener ─────────────────────────────────────────────
        if (reportController != null) {
            reportController = null;
        }

        // ── Init result list ──────────────────────────────────────────────
        List<AppointmentEvent> events = new ArrayList<>();

        new StringBuilder().append("checking onMonth:").append(month);

        // ── Fetch cursor from DB ──────────────────────────────────────────
        Cursor cursor = database.getAppointmentsForMonth(
                year, month - 1, selectedEmployeeId);
        if (cursor == null) return events;

        // ── Mark days only for the month still waiting to be marked ───────
        boolean fullMonth = (year == displayYear && month == displayMonth);

        if (!fullMonth && cursor.getCount() == 0) {
            cursor.close();
            return events;
        }

        int evcount = cursor.getCount();
        new StringBuilder().append("got onMonth event count:").append(evcount);

        // ── Build result ──────────────────────────────────────────────────
        orderStatus = new ResultStatus();
        List<Date> eventDates = new ArrayList<>();

        try {
            while (!cursor.isAfterLast()) {
                if (fullMonth) {
                    AppointmentEvent event = buildEvent(cursor);
                    events.add(event);
                    eventDates.add(event.getStart().getTime());
                } else {
                    events.add(buildEvent(cursor));
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // ── Mark the event days on the calendar view ──────────────────────
        if (fullMonth) {
            new StringBuilder().append("logging updatemonth change:").append(displayMonth);

            displayMonth = -1;
            displayYear  = -1;

            calendarView.initializeCalendar(currentCalendar);

            if (monthOffset == 0) {
                calendarView.markDayAsCurrentDay(currentCalendar.getTime());
                calendarView.markDayAsSelectedDay(currentCalendar.getTime());
            }

            for (Date d : eventDates) {
                calendarView.markDayWithDrawable(R.drawable.green_circle, d);
            }
        }

        return events;
    }

    void buildChosenEmployeesCursor() {
        String[] colNames = { "_id", "name", "price", "itemid" };
        chosenEmployeesCursor =  new MatrixCursor(colNames);
        int i = 0;
        int cnt = 0;
        // _id is the 0-based row index, which CursorAdapter requires. Names are read at the same
        // index as ids, so chosenEmployeeNames must be at least as long as chosenEmployeeIds.
        // Price is left empty.
        while (i < chosenEmployeeIds.size()) {
            chosenEmployeesCursor.addRow(new Object[] { cnt,  chosenEmployeeNames.get(i),"", chosenEmployeeIds.get(i) });
            cnt++;
            i++;
        }

    }

    @Override
    public void onCalendarSlotSelected(Calendar day, int x,int y) {

        updateSelectedEmployee(x, y);
        showTimeOffMenu(day, x, y);
    }

    void buildChosenCategoriesCursor() {
        String[] colNames = { "_id", "name", "price", "itemid" };
        chosenCategoriesCursor =  new MatrixCursor(colNames);
        int i = 0;
        int cnt = 0;
        // The same row layout as the chosen employees cursor, with defaultCategoryNames read
        // in parallel to defaultCategoryIds.
        while (i < defaultCategoryIds.size()) {
            chosenCategoriesCursor.addRow(new Object[] { cnt,  defaultCategoryNames.get(i),"", defaultCategoryIds.get(i) });
            cnt++;
            i++;
        }

    }

    @Override
    public void onEventClicked(AppointmentEvent event, RectF rect, Calendar calendar) {
        if (actionState == 2) {
            showTimeMenu((int) rect.centerX(), (int) rect.centerY(), calendar, 1);
            return;
        }
        if (actionState != 4) {
            new StringBuilder().append("centerY:").append(rect.centerY()).append(" max:").append(maxMenuY);
            // Keep the menu on screen for events near the bottom
            if (rect.centerY() > maxMenuY) {
                showEventMenu(event, (int) rect.centerX(), maxMenuY - 300, calendar);
            } else {
                showEventMenu(event, (int) rect.centerX(), (int) rect.centerY(), calendar);
            }
        }
    }

    void runPendingAction() {
        switch (actionState) {
            case 1:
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
        calendarView.markDayAsSelectedDay(date);
        currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(date);
        weekView.goToDate(currentCalendar);
    }

    @Override
    public void showPreviousMonth() {
        if(weekView != null)
            weekView.resetView();
        monthOffset--;
        refreshMonthCalendar();
        loadMonthEvents(displayYear, displayMonth);
    }

    @Override
    public void showAppointmentMenu(final AppointmentEvent event, RectF rect, final int x, final int y) {

        // Both lookups are keyed by the event's uuid. status is read once when the menu is
        // built, and LOCK/UNLOCK acts on that value.
        final String currentUuid = database.getCustomerByAppointmentUuid(event.getUuid());
        final String status = database.getAppointmentStatus(event.getUuid());
        anchorImage.setX(x);
        anchorImage.setY(y);
        final PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(),anchorImage);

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
                                Intent intent = new Intent("clover.intent.action.START_ORDER_MANAGE");
                                intent.putExtra("clover.intent.extra.ORDER_ID", currentOrder.getId());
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

                            addNote(currentUuid, "Marked No Show");
                            database.setAppointmentStatus(event.getUuid(), "noshow");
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
                if(actionState!=2)
                    employeeId = "";
                if (weekView.employeeViewEnabled && weekView.employeeColumnX != null) {
                    int total = employeeNames.size()-1;
                    int i;
                    int column;
                    int totalEnd;
                    new StringBuilder().append("EVx:").append(x);
                    column = 0;
                    if (weekView.employeeColumnX != null) {
                        new StringBuilder().append("EVstartsize:").append(weekView.employeeColumnX.length);
                        if (weekView.employeeColumnX.length >= total) {

                            // Find the employee column containing x
                            for (i = 1; i < total; i++) {
                                new StringBuilder().append("EVstart:").append(weekView.employeeColumnX[i]);
                                if (x >= weekView.employeeColumnX[i] && x <= weekView.employeeColumnX[i + 1]) {
                                    column = i;
                                    break;
                                }

                            }
                            // If the loop ran to the end without a match, i equals total here, so
                            // a click at or right of the last edge selects the last employee. A
                            // click left of edge 1 keeps column at 0.
                            if (x >= weekView.employeeColumnX[i])
                                column = i;
                        }
                    }

                    totalEnd = total + 1;
                    if (totalEnd > column) {
                        new StringBuilder().append("got click on EMPLOYEE VIEW employee:").append(column);
                        employeeId = employeeIds.get(column);
                        if (employeeId == null) employeeId = "";
                    }

                }


        } catch (Exception d) {
            employeeId = "";
        }
    }




















































    void scheduleAppointment() {
        // Appointments more than half a day in the past cannot be scheduled.
        if (System.currentTimeMillis() - AlarmManager.INTERVAL_HALF_DAY > this.pendingEvent.eventDate.getTimeInMillis()) {
            this.scheduleButton.setEnabled(false);
            ToastHelper.showToast(this.context, this.context.getString(R.string.nopastevents), Toast.LENGTH_SHORT);
            return;
        }
        if (this.employeeId == null) {
            ToastHelper.showToast(this.context, this.context.getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
            return;
        }
        if (this.employeeId.equals("") || this.employeeId.equals(this.context.getString(R.string.allid))) {
            ToastHelper.showToast(this.context, this.context.getString(R.string.pleaseselect), Toast.LENGTH_SHORT);
            return;
        }
        int durationMinutes;
        try {
            // An empty field falls back to defaultEventMinutes, and unparseable text becomes 60 in
            // the catch. Zero or negative values stop here.
            durationMinutes = Integer.parseInt(this.durationField.getText().toString().length() <= 0 ? this.defaultEventMinutes : this.durationField.getText().toString());
            if (durationMinutes <= 0) {
                ToastHelper.showToast(this.context, this.context.getString(R.string.invalidduration), Toast.LENGTH_SHORT);
                return;
            }
        } catch (Exception e) {
            durationMinutes = 60;
        }
        try {
            if (this.scheduleButton.getText().toString().contains(this.context.getString(R.string.update))) {
                if (this.changed || this.actionState == 2) {
                    removeAppointments(this.context.getString(R.string.updated), false);
                    this.actionState = 0;
                    this.pendingEvent.appointment = null;
                    showList();
                    refreshMonthCalendar();
                    this.weekView.refreshEvents();
                } else {
                    new StringBuilder().append("no changes made.  glorified cancel:").append(this.changed);
                    ToastHelper.showToast(this.context, "NO CHANGES WERE MADE.", Toast.LENGTH_LONG);
                    dismissScheduleDialog();
                    return;
                }
            }
            int hour = this.pendingEvent.eventDate.get(Calendar.HOUR_OF_DAY);
            int minute = this.pendingEvent.eventDate.get(Calendar.MINUTE);
            new StringBuilder().append("gst hour of day:").append(hour).append(" min:").append(minute);
            JSONObject appointment = new JSONObject();
            appointment.put("employee", this.employeeId);
            if (this.customerId != null) {
                appointment.put("customer", this.customerId);
            }
            appointment.put("shour", hour);
            appointment.put("smin", minute);
            appointment.put("smonth", this.pendingEvent.eventDate.get(Calendar.MONTH));
            appointment.put("syr", this.pendingEvent.eventDate.get(Calendar.YEAR));
            if (this.smsCheckBox.isChecked()) {
                appointment.put("textc", this.phoneField.getText().toString().toLowerCase().trim());
            } else {
                appointment.put("textc", "none");
            }
            // The reminder lead comes from smsLeadField only when SMS is on and the field is
            // non-empty; otherwise defaultSmsLead "48" is sent.
            if (this.smsCheckBox.isChecked() && this.smsLeadField.getText().toString().length() > 0) {
                appointment.put("textcb", this.smsLeadField.getText().toString());
            } else {
                appointment.put("textcb", this.defaultSmsLead);
            }
            appointment.put("sdom", this.pendingEvent.eventDate.get(Calendar.DAY_OF_MONTH));
            appointment.put("dur", durationMinutes);
            // The data string is "Last, First:~:" followed by "name::id::" for each service, e.g.
            // "Lee, Kim:~:Trim::s1::Color::s2::".
            StringBuilder sb = new StringBuilder(this.lastNameEdit.getText().toString() + ", " + this.firstNameEdit.getText().toString());
            sb.append(":~:");
            if (this.serviceIds.size() <= 0) {
                ToastHelper.showToast(this.context, "WARNING.  NO SERVICES WERE SELECTED.", Toast.LENGTH_LONG);
            }
            // Names are read by the same index as ids, so serviceNames must hold at least as many
            // entries as serviceIds.
            for (int i = 0; i < this.serviceIds.size(); i++) {
                sb.append(this.serviceNames.get(i) + "::");
                sb.append(this.serviceIds.get(i) + "::");
            }
            this.serviceIds.clear();
            this.serviceNames.clear();
            appointment.put("data", sb.toString());
            // Only the exact text "0" skips the finish window. Empty or non-numeric fields fail to
            // parse and are stored as "none" with texteb 1, while texteb 2 marks a stored window.
            if (!this.finishField.getText().toString().equals("0")) {
                try {
                    JSONObject finishWindow = new JSONObject();
                    int breakTime = Integer.parseInt(this.breakField.getText().toString().trim());
                    // The finish window begins after the break minutes from breakField plus the
                    // duration and lasts finishField minutes. Starting at 10:00 with 15 and 60
                    // gives 11:15, and a finish time of 30 ends at 11:45. The minute sum stays int
                    // until it meets the long, so it must stay under 35,791.
                    long timeInMillis = this.pendingEvent.eventDate.getTimeInMillis() + ((breakTime + durationMinutes) * 60000);
                    finishWindow.put("stime", timeInMillis);
                    finishWindow.put("etime", timeInMillis + (Integer.parseInt(this.finishField.getText().toString().trim()) * 60000));
                    appointment.put("texte", finishWindow.toString());
                    appointment.put("texteb", 2);
                } catch (Exception e2) {
                    appointment.put("texte", "none");
                    appointment.put("texteb", 1);
                }
            } else {
                appointment.put("texte", "none");
                appointment.put("texteb", 1);
            }
            if (saveAppointment(appointment)) {
                hideDialogKeyboard(this.appointmentDialog);
                return;
            }
            ToastHelper.showToast(this.context, "PLEASE ADD CUSTOMER OR CHOOSE CUSTOMER FROM LIST BEFORE TAPPING 'SCHEDULE'", Toast.LENGTH_SHORT);
        } catch (Exception e3) {
            ToastHelper.showToast(this.context, "WARNING.  THERE WAS A PROBLEM. THIS APPOINTMENT WAS NOT SCHEDULED!", Toast.LENGTH_LONG);
            hideDialogKeyboard(this.appointmentDialog);
        }
    }

    void showCommissionDialog(final int i) {
        try {
            new StringBuilder().append("got click on service commission item:").append(i);
            final String commissionItemId = this.serviceManager.getCommissionItemId(i);
            String commissionItemName = this.serviceManager.getCommissionItemName(i);
            new StringBuilder().append("got click on service commission item:").append(commissionItemId).append(" name:").append(commissionItemName);
            this.serviceManager.loadPercent(commissionItemId);
            Button setButton = (Button) this.commissionPercentDialog.findViewById(R.id.setvalue);
            Button cancelButton = (Button) this.commissionPercentDialog.findViewById(R.id.cancel);
            final EditText employeePercentEdit = (EditText) this.commissionPercentDialog.findViewById(R.id.editvalue);
            final EditText ownerPercentEdit = (EditText) this.commissionPercentDialog.findViewById(R.id.editvalue2);
            ((TextView) this.commissionPercentDialog.findViewById(R.id.item)).setText(commissionItemName);
            employeePercentEdit.setText(Integer.toString(this.serviceManager.getPercent(1)));
            ownerPercentEdit.setText(Integer.toString(this.serviceManager.getPercent(2)));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.hideDialogKeyboard(MainActivity.this.commissionPercentDialog);
                }
            });
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        int employeePercent = Integer.parseInt(employeePercentEdit.getText().toString().trim());
                        new StringBuilder().append("val:").append(employeePercent);
                        int ownerPercent = Integer.parseInt(ownerPercentEdit.getText().toString().trim());
                        // The two percentages must sum to exactly 100, e.g. 60 and 40. On mismatch
                        // the dialog stays open and neither value is stored, while parse errors
                        // are swallowed and the dialog closes.
                        if (employeePercent + ownerPercent != 100) {
                            ToastHelper.showToast(MainActivity.this.context, "EMPLOYEE + OWNER COMMISSION MUST TOTAL 100 (PERCENT)", Toast.LENGTH_SHORT);
                            return;
                        }
                        MainActivity.this.serviceManager.setPercentValue(commissionItemId, 1, employeePercent);
                        MainActivity.this.serviceManager.setPercentValue(commissionItemId, 2, ownerPercent);
                        MainActivity.this.serviceManager.updateCommissionAt(i, employeePercent, ownerPercent);
                    } catch (Exception e) {
                    }
                    MainActivity.this.hideDialogKeyboard(MainActivity.this.commissionPercentDialog);
                }
            });
            this.commissionPercentDialog.show();
        } catch (Exception e) {
        }
    }

    void dismissScheduleDialog() {
        hideDialogKeyboard(this.appointmentDialog);
        this.actionState = 0;
    }

    void onSmsCheckClick(View view) {
        if (this.updatingFields) {
            return;
        }
        if (this.pendingEvent.status.contains("locked")) {
            ToastHelper.showToast(this.context, "APPOINTMENT LOCKED. THIS APPOINTMENT CANNOT BE UPDATED", Toast.LENGTH_SHORT);
            return;
        }
        if (this.scheduleButton.getText().toString().contains(this.context.getString(R.string.update))) {
            this.scheduleButton.setEnabled(true);
        }
        String trim = this.phoneField.getText().toString().toLowerCase().trim();
        new StringBuilder().append("checking phone number:").append(trim).append(":done");
        if (!((CheckBox) view).isChecked() || trim.length() >= 5) {
            return;
        }
        ToastHelper.showToast(this.context, this.context.getString(R.string.choosecustomer), Toast.LENGTH_SHORT);
        AppState.smsCustomer = null;
        this.smsCheckBox.setChecked(false);
    }

    void onHistoryItemClick(int position) {
        String noteText;
        String entryId = this.historyLoader.getEntryId(position);
        String tagText = this.historyLoader.getEntryText(position);
        new StringBuilder().append("got tag text:").append(tagText);
        if (tagText.startsWith("APPOINTMENT")) {
            ToastHelper.showToast(this.context, "CUSTOMER APPOINTMENT", Toast.LENGTH_SHORT);
            return;
        }
        if (tagText.startsWith(this.context.getString(R.string.note))) {
            try {
                if (tagText.contains(".POPUP.")) {
                    this.popupCheckBox.setChecked(true);
                    noteText = tagText;
                } else {
                    this.popupCheckBox.setChecked(false);
                    noteText = tagText;
                }
            } catch (Exception e) {
                noteText = tagText;
            }
            this.noteId = entryId;
            if (this.noteEdit != null) {
                this.noteEdit.setText(noteText.replaceAll(this.context.getString(R.string.note), "").replaceAll(".POPUP.", ""));
                this.addNoteButton.setText("UPDATE");
                this.deleteButton.getBackground().clearColorFilter();
                this.deleteButton.setEnabled(true);
                return;
            }
            return;
        }
        if (!AppState.isCloverDevice) {
            ToastHelper.showToast(this.context, "ORDERS CANNOT BE VIEWED FROM NON CLOVER DEVICE", Toast.LENGTH_LONG);
            return;
        }
        Intent intent = new Intent("clover.intent.action.START_ORDER_MANAGE");
        intent.putExtra("clover.intent.extra.ORDER_ID", entryId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
                // updatingFields stays true while the fields are cleared and the reload starts,
                // and is reset afterwards.
                this.updatingFields = true;
                suspendTextWatchers(true);
                this.firstNameEdit.setText("");
                this.lastNameEdit.setText("");
                this.phoneField.setText("");
                this.emailField.setText("");
                this.clearButton.setEnabled(false);
                this.customerLookup.requestRefresh();
                this.customerLookup.startReload();
                this.updatingFields = false;
                suspendTextWatchers(false);
                return;
            case R.id.viewaddress:
                if (this.customerId != null) {
                    this.customerLookup.fetchAddress(this.customerId);
                    return;
                } else {
                    ToastHelper.showToast(this.context, "PLEASE CHOOSE A CUSTOMER", Toast.LENGTH_SHORT);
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
                if (this.addCustomerButton.getText().toString().equals("CONFIRM")) {
                    JSONObject customer = new JSONObject();
                    try {
                        customer.put("fn", this.firstNameEdit.getText().toString().replaceAll("'", ""));
                        customer.put("ln", this.lastNameEdit.getText().toString().replaceAll("'", ""));
                        customer.put("ph", this.phoneField.getText().toString().trim());
                        customer.put("em", this.emailField.getText().toString().trim());
                        if (this.customerId != null) {
                            customer.put("update", this.customerId);
                        }
                    } catch (Exception e) {
                    }
                    new CustomerSaveTask().execute(new JSONObject[]{customer});
                    return;
                }
                if (this.customerId != null) {
                    ToastHelper.showToast(this.context, "ATTENTION: YOU ARE UPDATING CUSTOMER INFORMATION.", Toast.LENGTH_LONG);
                } else {
                    ToastHelper.showToast(this.context, "ATTENTION: YOU ARE CREATING A NEW CUSTOMER.", Toast.LENGTH_LONG);
                }
                this.addCustomerButton.getBackground().setColorFilter(-6155245, PorterDuff.Mode.SRC);
                this.addCustomerButton.setText("CONFIRM");
                return;
            case R.id.showmenu:
                this.weekView.refreshEvents();
                this.menuButton.setVisibility(View.GONE);
                AppState.menuDialog.show();
                return;
            case R.id.addnote:
                saveNoteFromEditor();
                return;
            case R.id.delnote:
                onDeleteClicked();
                return;
            case R.id.checkSMS:
                onSmsCheckClick(view);
                return;
            case R.id.startorder:
                if (!AppState.isCloverDevice) {
                    ToastHelper.showToast(this.context, "ORDER CANNOT BE STARTED FROM NON CLOVER DEVICE", Toast.LENGTH_LONG);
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
        // Portrait and landscape both lock the screen to landscape.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
































































    // Shades every other agenda row


    // Shades every other list row


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        employeeNames = new ArrayList<>();
        employeeIds = new ArrayList<>();
        if (database == null) {
            (database = new ScheduleDatabase(this)).open();
        }
        selectedEmployeeId = getString(R.string.allid);
        employeeName = getString(R.string.allemployees);
        // The "Employees" file holds both settings and auth values.
        preferences = getSharedPreferences("Employees", MODE_PRIVATE);
        agendaCursor = new AgendaCursor(this, 25, database);
        customerLookup = new CustomerListCache(this, 50, database);
        historyLoader = new AppointmentCursorLoader(this, 91, database);
        merchantSettings = new MerchantSettings(this, preferences);
        AppState.registerPrompt = preferences.getBoolean("RegisterPrompt", true);
        AppState.merchantSms = preferences.getString("MerchantSMS", "none");
        AppState.smsMessage = preferences.getString("SMSMessage", "NONE");
        // Block until the accounts permission has been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 100);
            while (checkSelfPermission("android.permission.GET_ACCOUNTS") != PackageManager.PERMISSION_GRANTED) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}
            }
        }
        // AppState.isCloverDevice is set here and read later to choose the customer and service row
        // layouts and whether stored auth values are loaded. It must be set before the adapters
        // are built.
        if ((account = CloverAccount.getAccount(this)) != null) {
            AppState.isCloverDevice = true;
            // No PIN login here: the settings menu checks the Clover employee's role itself.
            AppState.isManager = true;
        }
        AppState.lastAppointmentStamp = preferences.getLong("lastAppt", 0L);
        AppState.lastNoteStamp = preferences.getLong("lastNote", 0L);
        setContentView(R.layout.appointment);
        calendarView = (RobotoCalendarView) findViewById(R.id.robotoCalendarPicker);
        anchorImage = (ImageView) findViewById(R.id.image);
        slotMarker = (ImageView) findViewById(R.id.circle);
        (searchField = (EditText) findViewById(R.id.boxa)).addTextChangedListener(textWatcher);
        (weekView = (WeekView) findViewById(R.id.weekView)).setDefaultEventColor(Color.WHITE);
        weekView.setEventTextColor(Color.WHITE);
        // COMPLEX_UNIT_PX passes these values through unchanged: a 1 px column gap and an 18 px
        // text size, whatever the screen density.
        weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.0F, getResources().getDisplayMetrics()));
        weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 18.0F, getResources().getDisplayMetrics()));
        weekView.setMonthChangeListener(this);
        weekView.setOnEventClickListener(this);
        weekView.setEventLongPressListener(this);
        weekView.setEmptyViewLongPressListener(this);
        weekView.setEmptyViewClickListener(this);
        weekView.setWalkInListener(this);
        weekView.goToToday();
        weekView.goToHour(8.0);
        int visibleDays = preferences.getInt("VisibleDays", 0);
        if (visibleDays > 0) {
            new StringBuilder().append("using novd:").append(visibleDays);
            weekView.setNumberOfVisibleDays(visibleDays);
        }
        switchMode = preferences.getInt("switchmode", 0);
        int hourHeight = preferences.getInt("HourHeight", 0);
        if (hourHeight > 0) {
            new StringBuilder().append("using hh:").append(hourHeight);
            // Reset an out-of-range saved hour height
            if (hourHeight > 1000) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("HourHeight", 60);
                editor.apply();
                hourHeight = 60;
            }
            weekView.setHourHeight(hourHeight);
        }
        highlightColor = (serviceManager = new EmployeeScheduleCache(this, 209, preferences, weekView)).getEmployeeColor(selectedEmployeeId);
        serviceManager.saveEmployeeName(selectedEmployeeId, getString(R.string.allemployees));
        (AppState.actionBar = getActionBar()).setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        AppState.actionBar.setCustomView(R.layout.action);
        AppState.actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
        AssetManager assets = getAssets();
        // fontPath keeps the regular face unless useAlternateFont() returns false. The typefaces
        // below are loaded once per onCreate.
        String fontPath = "fonts/RobotoSlab-Regular.ttf";
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/RobotoSlab-Regular.ttf");
        ((TextView) AppState.actionBar.getCustomView().findViewById(R.id.mytext2)).setTypeface(typeface);
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        ((TextView) AppState.actionBar.getCustomView().findViewById(R.id.mytext)).setTypeface(boldTypeface);
        AssetManager employeeAssets;
        if (useAlternateFont()) {
            employeeAssets = getAssets();
        } else {
            employeeAssets = getAssets();
            fontPath = "fonts/ElegantDragon.ttf";
        }
        Typeface employeeTypeface = Typeface.createFromAsset(employeeAssets, fontPath);
        ((TextView) AppState.actionBar.getCustomView().findViewById(R.id.myemployee))
                .setTypeface(employeeTypeface);
        ((Button) findViewById(R.id.today)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv1)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv2)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv4)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv8)).setOnClickListener(this);
        (menuButton = (Button) findViewById(R.id.showmenu)).setOnClickListener(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View view = inflater.inflate(R.layout.setup, null, false);
        smsCheckBox = (CheckBox) view.findViewById(R.id.checkSMS);
        this.popupCheckBox = (CheckBox) view.findViewById(R.id.popup);
        smsLeadLabel = (TextView) view.findViewById(R.id.hours);
        ((Button) view.findViewById(R.id.viewaddress)).setOnClickListener(this);
        (addCustomerButton = (Button) view.findViewById(R.id.addcustomer)).setOnClickListener(this);
        (clearButton = (Button) view.findViewById(R.id.refresh)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(this);
        (scheduleButton = (Button) view.findViewById(R.id.add)).setOnClickListener(this);
        (startOrderButton = (Button) view.findViewById(R.id.startorder)).setOnClickListener(this);
        (addNoteButton = (Button) view.findViewById(R.id.addnote)).setOnClickListener(this);
        (deleteButton = (Button) view.findViewById(R.id.delnote)).setOnClickListener(this);
        phoneField = (EditText) view.findViewById(R.id.phone);
        firstNameEdit = (EditText) view.findViewById(R.id.firstname);
        lastNameEdit = (EditText) view.findViewById(R.id.lastname);
        emailField = (EditText) view.findViewById(R.id.address1);
        linkedLabel = (TextView) view.findViewById(R.id.linked);
        smsLeadField = (EditText) view.findViewById(R.id.before);
        durationField = (EditText) view.findViewById(R.id.endtime);
        breakField = (EditText) view.findViewById(R.id.endtime2);
        finishField = (EditText) view.findViewById(R.id.endtime3);
        (employeeLabel = (TextView) view.findViewById(R.id.spinnerEmployee)).setOnClickListener(this);
        noteEdit = (EditText) view.findViewById(R.id.edit);
        firstNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        lastNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        emailField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String locale = Locale.getDefault().toString();
        new StringBuilder().append("Locale:").append(locale);
        // SMS reminders are only offered for the US locale
        if (locale.contains("en_US")) {
            AppState.smsEnabled = true;
        } else {
            AppState.smsEnabled = false;
            smsCheckBox.setVisibility(View.INVISIBLE);
            smsLeadField.setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.hours)).setVisibility(View.INVISIBLE);
        }
        serviceFilterField = (EditText) view.findViewById(R.id.noteviewlabel);
        AppUtils.setupDialog(appointmentDialog = new Dialog(this), view);
        defaultsDialog = new Dialog(this);
        View defaultsView = inflater.inflate(R.layout.defaults, null, false);
        AppUtils.setupDialog(defaultsDialog, defaultsView);
        servicesDialog = new Dialog(this);
        View servicesView = inflater.inflate(R.layout.services, null, false);
        AppUtils.setupDialog(servicesDialog, servicesView);
        reportsDialog = new Dialog(this);
        View reportsView = inflater.inflate(R.layout.reports, null, false);
        AppUtils.setupDialog(reportsDialog, reportsView);
        timeOffDialog = new Dialog(this);
        View timeOffView = inflater.inflate(R.layout.timeoff, null, false);
        AppUtils.setupDialog(timeOffDialog, timeOffView);
        serviceTimeDialog = new Dialog(this);
        View serviceTimeView = inflater.inflate(R.layout.servicetime, null, false);
        AppUtils.setupDialog(serviceTimeDialog, serviceTimeView);
        commissionsDialog = new Dialog(this);
        View commissionsView = inflater.inflate(R.layout.commissions, null, false);
        AppUtils.setupDialog(commissionsDialog, commissionsView);
        commissionPercentDialog = new Dialog(this);
        View commissionPercentView = inflater.inflate(R.layout.commissionpercent, null, false);
        AppUtils.setupDialog(commissionPercentDialog, commissionPercentView);
        reportChangeDialog = new Dialog(this);
        View reportChangeView = inflater.inflate(R.layout.reportchange, null, false);
        AppUtils.setupDialog(reportChangeDialog, reportChangeView);
        // Every adapter starts with a null cursor, and the lists stay empty until a cursor is
        // supplied. agendaCursor.loadThirtyDayAgenda() runs only after the agenda adapter is in
        // place.
        setListAdapter(agendaAdapter = new AgendaCursorAdapter(context, R.layout.agenda, null,
                new String[]{"name", "email", "phone", "id"},
                new int[]{R.id.name, R.id.email,
                R.id.phone, R.id.id}, 0));
        agendaCursor.loadThirtyDayAgenda();
        int customerLayout = !AppState.isCloverDevice ? R.layout.customerlista
                : R.layout.customerlist;
        customerAdapter = new ListCursorAdapter(context, customerLayout, null, new String[]{"name", "id", "phone", "email"},
                new int[]{R.id.name, R.id.id,
                R.id.phone, R.id.email}, 0);
        ListView customerList = (ListView) view.findViewById(R.id.listview);
        customerList.setOnItemClickListener(this);
        customerList.setAdapter(customerAdapter);
        historyAdapter = new ListCursorAdapter(context, R.layout.orderlist, null, new String[]{"name", "phone", "email", "id"},
                new int[]{R.id.name, R.id.phone,
                R.id.email, R.id.id}, 0);
        ListView noteList = (ListView) view.findViewById(R.id.noteview);
        noteList.setOnItemClickListener(this);
        noteList.setAdapter(historyAdapter);
        int serviceLayout = !AppState.isCloverDevice ? R.layout.servicelista : R.layout.servicelist;
        categoryAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView defaultServiceList = (ListView) defaultsDialog.findViewById(R.id.defaultserviceview);
        defaultServiceList.setOnItemClickListener(this);
        defaultServiceList.setAdapter(categoryAdapter);
        employeeChoiceAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView employeeList = (ListView) defaultsDialog.findViewById(R.id.employees);
        employeeList.setOnItemClickListener(this);
        employeeList.setAdapter(employeeChoiceAdapter);
        selectedServiceAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView serviceList = (ListView) view.findViewById(R.id.serviceview);
        serviceList.setOnItemClickListener(this);
        serviceList.setAdapter(selectedServiceAdapter);
        chosenCategoryAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView showServiceList = (ListView) defaultsDialog.findViewById(R.id.showserviceview);
        showServiceList.setOnItemClickListener(this);
        showServiceList.setAdapter(chosenCategoryAdapter);
        itemAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView itemList = (ListView) view.findViewById(R.id.itemview);
        itemList.setOnItemClickListener(this);
        itemList.setAdapter(itemAdapter);
        chosenEmployeeAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView chosenEmployeeList = (ListView) defaultsDialog.findViewById(R.id.chosenemployees);
        chosenEmployeeList.setAdapter(chosenEmployeeAdapter);
        chosenEmployeeList.setOnItemClickListener(this);
        employeeServiceAdapter = new ListCursorAdapter(context, R.layout.employeeservicelist, null,
                new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.time,
                R.id.id}, 0);
        ListView employeeServiceList = (ListView) servicesDialog.findViewById(R.id.employeeserviceview);
        employeeServiceList.setOnItemClickListener(this);
        employeeServiceList.setAdapter(employeeServiceAdapter);
        commissionAdapter = new ListCursorAdapter(context, R.layout.employeecommissionlist, null,
                new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.time,
                R.id.id}, 0);
        ListView commissionList = (ListView) commissionsDialog.findViewById(R.id.employeecommissionview);
        commissionList.setOnItemClickListener(this);
        commissionList.setAdapter(commissionAdapter);
        ListView reportList = (ListView) reportsDialog.findViewById(R.id.reportlist);
        reportAdapter = new ListCursorAdapter(context, R.layout.reportlist, null,
                new String[]{"name", "order", "date", "service", "amt", "tip", "owner", "extra"},
                new int[]{R.id.name, R.id.order,
                R.id.date, R.id.service, R.id.amt,
                R.id.tip, R.id.owner,
                R.id.itemtotal}, 0);
        reportList.setOnItemClickListener(this);
        reportList.setAdapter(reportAdapter);
        AppUtils.initMachineId(preferences);
        Pushy.listen(this);
        if (!AppState.isCloverDevice) {
            AppState.accessToken = preferences.getString("authToken", "X");
            AppState.apiBaseUrl = preferences.getString("authData", "X");
            AppState.merchantId = preferences.getString("merchantId", "X");
            new StringBuilder().append("jGlobal.authData:").append(AppState.apiBaseUrl);
            new StringBuilder().append("jGlobal.authToken:").append(AppState.accessToken);
            new StringBuilder().append("merchantId:").append(AppState.merchantId);
            if (AppState.accessToken.equals("X")) {
                return;
            }
        }
        // First launch: show the introduction once
        if (preferences.getString("doneIntro", "X").equals("X")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("doneIntro", "done");
            editor.apply();
            new WelcomeDialog(context).showWelcomeDialog();
        }
        // After an app update: notify, remember the new version and show what changed
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (preferences.getInt("versionCode", 0) != versionCode) {
                AppUtils.sendToService(context, null, 109);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("versionCode", versionCode);
                editor.apply();
                new WelcomeDialog(context).showReleaseNotes();
                database.exportAppointmentsToSynch();
            }
        } catch (Exception ignored) {}
    }

	private int employeeServiceToEdit = 0;


























    private int refreshCount = 0;



	private CheckBox mycheck;











	private Button button;

























    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem reportItem = reportMenuItem = menu.findItem(R.id.report);

        if(!AppState.isCloverDevice) {
            reportItem.setVisible(false);
        }

        settingsMenuItem = menu.findItem(R.id.newsettings);

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);

        if(AppState.isCloverDevice) {
            refreshItem.setVisible(false);
        }

        MenuItem checkItem = menu.findItem(R.id.employee);

        if(!AppState.isCloverDevice) {
            checkItem.setVisible(false);
        }

        // The employee columns hide the action bar; their Menu button offers its visible items.
        final List<MenuItem> menuItems = new ArrayList<>();
        List<CharSequence> menuTitles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                menuItems.add(menu.getItem(i));
                menuTitles.add(menu.getItem(i).getTitle());
            }
        }
        AppState.menuDialog = new AlertDialog.Builder(this)
                .setTitle("Menu")
                .setItems(menuTitles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showList();
                        onOptionsItemSelected(menuItems.get(which));
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showList();
                    }
                })
                .create();

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // scale relative to a 1366 pixel wide reference layout
        displayScale = ((float)displayRectangle.right)/1366F;
        new StringBuilder().append("ration is:").append(displayScale);
        // displayWidth holds the display's right edge, and the View menu compares the week
        // view's width against it.
        displayWidth = displayRectangle.right;
        contentWidth = (int)((float)displayRectangle.right - 311F * displayScale);
        maxMenuY = displayRectangle.centerY()*2;

        if(!AppState.isCloverDevice) {

            loginDialog = new Dialog(this);


            View inflatedView = ((LayoutInflater)getSystemService("layout_inflater")).inflate(R.layout.init, null, false);
            AppUtils.setupDialog(loginDialog, inflatedView);
            // scaleToDisplay is forced false only while the dialog is positioned, then put back, so
            // the earlier value survives.
            boolean bool = scaleToDisplay;
            scaleToDisplay = false;
            AppUtils.positionDialog(loginDialog, 100, 100, 510, 1065, false, displayScale);
            scaleToDisplay = bool;

            initCalendar();

            AppState.accessToken = preferences.getString("authToken", "X");


            if (!AppState.accessToken.equals("X")) {
                weekView.clearSelection();
                AppState.pinCode = preferences.getString("pinCode", "X");

                if(AppState.pinCode.equals("X")) {
                    showLoginDialog(false);
                } else {

                    AppUtils.sendToService(context, null, 108);
                }
            } else {

                showLoginDialog(true);

                displayScale = 1;
                weekView.clearSelection();

            }
        } else {
            weekView.clearSelection();
        }

        // Runs on every path, after whichever branch called weekView.clearSelection().
        weekView.goToToday();


        return super.onCreateOptionsMenu(menu);
    }



	@Override
	public void onDestroy()
	{

	super.onDestroy();

		activityVisible = false;

		if(appointmentDialog != null)
		{


            appointmentDialog.dismiss();
        }

		appointmentDialog = null;


		if(categoriesCursor != null)
		{
			categoriesCursor.close();
			categoriesCursor = null;
		}



		if(employeeCursor != null)
		{
			employeeCursor.close();
			employeeCursor = null;
		}

		if(selectedServicesCursor != null)
		{
			selectedServicesCursor.close();
			selectedServicesCursor = null;
		}

		if(chosenCategoriesCursor != null)
		{
			chosenCategoriesCursor.close();
			chosenCategoriesCursor = null;
		}

		if(chosenEmployeesCursor != null)
		{
			chosenEmployeesCursor.close();
			chosenEmployeesCursor  = null;
		}

		agendaCursor.clearCursors();
		customerLookup.release();
		historyLoader.closeCursors();
		serviceManager.releaseCursors();

		if(orderBound && this.orderService != null)
		{
			unbindService(orderConnection);
			orderBound = false;
			this.orderService=null;
		}

		if(employeeBound && this.employeeService != null)
		{
			unbindService(employeeConnection);
			employeeBound = false;
			this.employeeService=null;
		}

		try
		{
			if(inventoryBound)
			{
				if(inventoryConnection != null)
				{
					unbindService(inventoryConnection);
					inventoryBound = false;

				}
			}
		}
		catch(Exception e){}

		if(database != null)
		{
			database.closeHelper();
		  	database = null;

		}

		this.account=null;
		this.currentOrder=null;

		if(reportController != null) {

			reportController = null;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		changed = true;

		String itemId ="";
		String itemName="";

		try {
			switch(parent.getId()) {
				case R.id.defaultserviceview:

					final int categoryIdIndex = categoriesCursor.getColumnIndex("itemid");
					final int categoryNameIndex = categoriesCursor.getColumnIndex("name");
					String categoryName = categoriesCursor.getString(categoryNameIndex);
					String categoryId = categoriesCursor.getString(categoryIdIndex);

					new StringBuilder().append("got item click c:").append(categoryName);

					AppUtils.clearItemPrefs(preferences);
					defaultCategoryIds.add(categoryId);
					defaultCategoryNames.add(categoryName);

					refreshChosenCategories();

					break;

				case R.id.itemview:


					// If the service manager lookup throws, the row is read from filteredItemCursor;
					// when that is null, itemId and itemName stay empty strings.
					try {

						new StringBuilder().append("got service item click:").append(position);

						itemId = serviceManager.getItemIdAt(position);
						itemName = serviceManager.getItemNameAt(position);

					} catch(Exception ex) {

						if(filteredItemCursor != null) {

							try {
								final int idIndex = filteredItemCursor.getColumnIndex("itemid");
								final int nameIndex = filteredItemCursor.getColumnIndex("name");

								filteredItemCursor.moveToPosition(position);
								itemId = filteredItemCursor.getString(idIndex);
								itemName = filteredItemCursor.getString(nameIndex);

							} catch(Exception ex2) {

								// This break leaves the switch, so addService and applyServiceTimes
								// are skipped when neither source yields a row.
								ToastHelper.showToast(context, "USE '3 DOT' MENU TO SET DEFAULT CATEGORIES", Toast.LENGTH_SHORT);

								break;
							}
						}
					}

					new StringBuilder().append("got item click i:").append(itemName).append(" id:").append(itemId);

					addService(itemId, itemName);

					applyServiceTimes(false);

					break;

				case R.id.employees:

					final int employeeIdIndex = employeeCursor.getColumnIndex("itemid");
					final int employeeNameIndex = employeeCursor.getColumnIndex("name");
					String pickedEmployeeName = employeeCursor.getString(employeeNameIndex);
					String pickedEmployeeId = employeeCursor.getString(employeeIdIndex);

					new StringBuilder().append("got item click e:").append(pickedEmployeeName);

					chosenEmployeeNames.add(pickedEmployeeName);
					chosenEmployeeIds.add(pickedEmployeeId);

					refreshChosenEmployees();

					break;

				case R.id.employeecommissionview:

					showCommissionDialog(position);

					break;

				case R.id.chosenemployees:

					final int chosenIdIndex = chosenEmployeesCursor.getColumnIndex("itemid");

					String removedEmployeeId = chosenEmployeesCursor.getString(chosenIdIndex);

					int whichIndex = 0;
					while(whichIndex < chosenEmployeeIds.size()) {

						if (chosenEmployeeIds.get(whichIndex).equals(removedEmployeeId)) {

							chosenEmployeeIds.remove(whichIndex);
							chosenEmployeeNames.remove(whichIndex);
						}

						whichIndex++;
					}

					refreshChosenEmployees();

					break;


				case R.id.serviceview:

					final int idx = selectedServicesCursor.getColumnIndex("itemid");

					removeService(selectedServicesCursor.getString(idx));

					applyServiceTimes(false);

					break;

				case R.id.showserviceview:

					final int chosenCategoryIdIndex = chosenCategoriesCursor.getColumnIndex("itemid");

					String removedCategoryId = chosenCategoriesCursor.getString(chosenCategoryIdIndex);

					AppUtils.clearItemPrefs(preferences);

					removeDefaultCategory(removedCategoryId);

					refreshChosenCategories();

					break;


				case R.id.employeeserviceview:

					onServiceItemClick(position);

					break;

				case R.id.noteview:


					if(isOrderInfoHidden()) {

						ToastHelper.showToast(context, getString(R.string.restricted), Toast.LENGTH_SHORT);
					}
					else {

						onHistoryItemClick(position);
					}

					break;

				case R.id.listview:

					selectCustomerItem(position);

					break;
			}
		} catch(Exception e) {

		}
	}


	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {

		try {
			super.onListItemClick(listView, view, position, id);

			if(!AppState.isCloverDevice && AppState.permissionLevel.equals("NONE")) {

				ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO VIEW APPOINTMENTS", Toast.LENGTH_LONG);

				return;
			}

			String eventId = ((TextView) view.findViewById(R.id.id)).getText().toString();

			new StringBuilder().append("clicked id:").append(eventId).append(" position:").append(position);

			// rows with this id carry no appointment
			if(eventId.equals("9999")) {
				return;
			}

			AppointmentEvent event = findAppointment(eventId);

			if(event == null) {
				return;
			}

			pendingEvent.appointment = event;
			actionState = 1;

			handleEventClick(event);
		} catch(Exception e) {}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(weekView != null)
		{
			weekView.clearSelection();
		}

		switch(item.getItemId())
		{
			case R.id.action_refresh:

				if(AppState.isCloverDevice)
				{
					AppUtils.sendToService(context, null, 106);
				}
				else
				{
					AppUtils.sendToService(context, null, 3);
				}

				return true;

			case R.id.faq:


				String detail = "YOUR MERCHANT ID IS "+AppState.merchantId+"\nPLEASE VISIT SUPPORT.EXAMPLE TO CONTACT US. " +
						"ASK ABOUT OUR FREE UPGRADE TO THE NEW SCHEDULDER. THANK YOU";

				ToastHelper.showToast(context, detail, Toast.LENGTH_SHORT);
				ToastHelper.showToast(context, detail, Toast.LENGTH_SHORT);
				ToastHelper.showToast(context, detail, Toast.LENGTH_SHORT);

				return true;

			case R.id.newsettings:


				if (!settingsMenuItem.getTitle().toString().equals(getString(R.string.settings))) {

					ToastHelper.showToast(context, "SAVED EMPLOYEE HOURS", Toast.LENGTH_SHORT);

					serviceManager.saveAvailabilityMask(selectedEmployeeId, hourFlags, database);

					weekView.refreshEvents();
					resetToDefault();

					return true;
				}

				final PopupMenu settingsPopup = new PopupMenu(AppState.actionBar.getThemedContext(), findViewById(R.id.newsettings));


				settingsPopup.getMenu().add(0, 0, 1, "Defaults");
				settingsPopup.getMenu().add(0, 1, 1, "Colors");
				if(AppState.isCloverDevice) {
					settingsPopup.getMenu().add(0, 2, 1, "Services");
					settingsPopup.getMenu().add(0, 3, 1, "Commissions");
					settingsPopup.getMenu().add(0, 4, 1, "Employee Hours");
				}

				settingsPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got Settings Request:").append(item.getItemId());
						String employeeTemp=null;

						AccountRole role = null;
						try {

							Employee employee = employeeService.getEmployee(orderStatus);
							employeeTemp = employee.getId();
							role = employee.getRole();


						} catch (Exception ee2) {

						}


						switch (item.getItemId()) {
							case 0:

								showSettingsDialog();

								settingsPopup.dismiss();


								break;

							case 1:

								if(actionState == 4)
								{
									resetToDefault();

								}


								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {


									showColorPicker(null);
								} else {

									showColorPicker(employeeTemp);

									return true;
								}



								settingsPopup.dismiss();

								break;

							case 2:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

								} else {

									ToastHelper.showToast(context, "MUST HAVE ADMIN OR MANAGER PERMISSIONS TO SET SERVICES", Toast.LENGTH_LONG);

									return true;
								}

								String catIds = preferences.getString("itemIds", "");

								if (catIds.equals("")) {
									ToastHelper.showToast(context, "SET SERVICE TIMES AFTER SETTING DEFAULT CATEGORIES USING '3 DOT MENU'->CHANGE DEFAULTS", Toast.LENGTH_LONG);
								} else {

									showServicesDialog();

									settingsPopup.dismiss();
								}


								break;


							case 3:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

								} else {

									ToastHelper.showToast(context, "MUST HAVE ADMIN OR MANAGER PERMISSIONS TO SET COMMISSIONS", Toast.LENGTH_LONG);

									return true;
								}

								showCommissionDialog();

								settingsPopup.dismiss();

								break;


							case 4:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

									showEmployeePopup(R.id.newsettings, false, null);
								} else {
									showEmployeePopup(R.id.newsettings, false, employeeTemp);



									return true;
								}

								settingsPopup.dismiss();

								break;
						}

						return true;
					}
				});



				settingsPopup.show();

				return true;

			case R.id.report:

				if(!AppState.isCloverDevice) {

					if(!AppState.permissionLevel.equals(getString(R.string.allid))) {

						ToastHelper.showToast(context, "YOU MUST HAVE ADMIN PRIVILEGES TO VIEW REPORTS", Toast.LENGTH_SHORT);
					}
				}

				if(!AppState.isCloverDevice)
				{
					ToastHelper.showToast(context, "ONLY AVAILABLE ON CLOVER DEVICE", Toast.LENGTH_SHORT);

					return true;
				}


				final PopupMenu reportPopup = new PopupMenu(AppState.actionBar.getThemedContext(), findViewById(R.id.newsettings));

				reportPopup.getMenu().add(0, 0, 1, "Service");
				reportPopup.getMenu().add(0, 1, 1, "Agenda-Forecast");
				reportPopup.getMenu().add(0, 2, 1, "Customer");


				reportPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got Report Request:").append(item.getItemId());

						int reportType = item.getItemId();


						reportAdapter.swapCursor(null);
						reportController = new ReportController(context, 30, preferences, loaded, title, employeeNames, employeeIds, serviceManager,
								orderService, account, database, inventoryService);

						reportController.setUpReportDialog(employeeService, reportsDialog, toastHelper, reportType);



						reportPopup.dismiss();

						return true;
					}
				});



				reportPopup.show();

				return true;

			case R.id.ticket:

				ToastHelper.showToast(context, "PLEASE VISIT SUPPORT.EXAMPLE TO CONTACT US. " +
						"ASK ABOUT OUR FREE UPGRADE TO THE NEW SCHEDULDER. THANK YOU.", Toast.LENGTH_SHORT);


				return true;

			case R.id.employee:

				showEmployeePopup(R.id.employee, true, null);

				return true;

			case R.id.view:

				if(actionState == 4)
				{
					resetToDefault();
				}




				final PopupMenu viewPopup = new PopupMenu(AppState.actionBar.getThemedContext(), findViewById(R.id.view));
				try {

					viewPopup.getMenu().add(0, 5, 1, "Employee");




					viewPopup.getMenu().add(0, 0, 1, getString(R.string.employeeview));
					viewPopup.getMenu().add(0, 1, 1, getString(R.string.oned));
					viewPopup.getMenu().add(0, 2, 1, getString(R.string.threed));
					viewPopup.getMenu().add(0, 3, 1, getString(R.string.sevend));

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) weekView.getLayoutParams();
					if (lp.width < this.displayWidth) {
						viewPopup.getMenu().add(0, 4, 1, getString(R.string.hidebara));

					} else {

						viewPopup.getMenu().add(0, 4, 1, getString(R.string.showbara));
					}
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					return true;
				}


				viewPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got selection:").append(item.getItemId());

						int viewSelection = item.getItemId();

						if(AppState.isCloverDevice)
						{

						}
						else
						{
							if(AppState.permissionLevel.equals("NONE"))
							{
								ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO CHANGE VIEW", Toast.LENGTH_LONG);


								return true;
							}
							else if(!AppState.permissionLevel.equals(getString(R.string.allid)))
							{
								if(viewSelection == 0)
								{
									ToastHelper.showToast(context, "MUST HAVE ADMIN PRIVILEGES TO USE SIDE BY SIDE VIEW", Toast.LENGTH_LONG);

									return true;
								}

							}

						}

						if(viewSelection >= 0 && viewSelection <= 3)
						{
							AppUtils.saveView(viewSelection, preferences);
						}



						if(viewSelection == 5)
						{

							final boolean employeeSelectType = true;

							showEmployeePopup(R.id.newsettings, employeeSelectType, null);
							viewPopup.dismiss();

							return true;
						}

						MainActivity.this.setCurrentView(item, viewSelection);



						viewPopup.dismiss();

						return true;
					}
				});
				viewPopup.show();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}













































































	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	@Override
	protected void onPause() {
		activityVisible = false;
		try {
			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();

		actionState = 0;
		showList();

		pendingEvent.appointment = null;

		itemLoadRunning = false;
		activityVisible = true;
		defaultsPending = true;
		if (clearButton != null)
			clearButton.setEnabled(true);
		pendingEvent.durationMinutes = null;
		pendingEvent.breakMinutes = null;
		pendingEvent.finishMinutes = null;
		pendingEvent.status = null;
		linkingShown = false;
		pendingEvent.data = "";
		pendingEvent.eventUuid = 0L;
		pendingEvent.smsPhone = null;
		pendingEvent.smsLead = null;

		defaultCategoryIds.clear();
		defaultCategoryNames.clear();

		serviceIds.clear();
		serviceNames.clear();

		chosenEmployeeNames.clear();
		chosenEmployeeIds.clear();
		if (this.receiver == null)
			this.receiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter("us.velrodor.refresh");
		this.registerReceiver(this.receiver, filter);
		if (slotMarker != null)
			slotMarker.setVisibility(View.INVISIBLE);
		loadDefaults(true);

		if (AppState.isCloverDevice) {

			if (!orderBound || orderService == null)
				bindOrderService();

			if (!employeeBound || employeeService == null)
				bindEmployeeService();

			if (!inventoryBound)
				bindInventoryService();

			new AccountLoadTask().execute();
		} else {
			new StringBuilder().append("jGlobal.authData:").append(AppState.apiBaseUrl);
			new StringBuilder().append("jGlobal.authToken:").append(AppState.accessToken);
			new StringBuilder().append("merchantId:").append(AppState.merchantId);
			AppState.accessToken = preferences.getString("authToken", "X");
			if (AppState.accessToken.equals("X"))
				return;
			if (!AppState.isCloverDevice) {
				if (AppState.lastAppointmentStamp > 0)
					AppState.lastAppointmentStamp -= 432000;
				if (AppState.lastNoteStamp > 0)
					AppState.lastNoteStamp -= 432000;
			}

			EmployeeSyncTask task = new EmployeeSyncTask();
			task.execute(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		SuperActivityToast.onSaveState(state);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
			if (started)
				return;
			started = true;
			if (AppState.isCloverDevice && displayScale >= 0.98 && displayScale <= 1.02) {
				displayScale = 1.0f;
				scaleToDisplay = false;
			}
			if (scaleToDisplay)
				AppUtils.scaleViews(findViewById(android.R.id.content), displayScale);

		new StringBuilder().append("using ratioX").append(displayScale);
			AppUtils.positionDialog(appointmentDialog,65,0,675,1230,scaleToDisplay,displayScale);
		if (AppState.isCloverDevice)
			AppUtils.positionDialog(defaultsDialog,100,0,650,1170,scaleToDisplay,displayScale);
		else
			AppUtils.positionDialog(defaultsDialog,100,0,650,1170,scaleToDisplay,displayScale);
		AppUtils.positionDialog(reportsDialog,30,0,590,1300,scaleToDisplay,displayScale);
		AppUtils.positionDialog(servicesDialog,435,0,635,490,scaleToDisplay,displayScale);
		AppUtils.positionDialog(commissionsDialog,435,0,635,490,scaleToDisplay,displayScale);
		AppUtils.positionDialog(serviceTimeDialog,435,0,635,490,scaleToDisplay,displayScale);
		AppUtils.positionDialog(timeOffDialog,340,75,230,560,scaleToDisplay,displayScale);
			if (scaleToDisplay)
				AppUtils.scaleViews(AppState.actionBar.getCustomView(), displayScale);

			initCalendar();
	}


	void onServiceItemClick(final int position) {
		try {
			new StringBuilder().append("got click on service item:").append(position);
			final String itemId = serviceManager.getItemIdAt(position);
			final String itemName = serviceManager.getItemNameAt(position);
			new StringBuilder().append("got click on service item:").append(itemId).
					append(" name:").append(itemName);
			serviceManager.loadTimes(itemId);
			Button save = serviceTimeDialog.findViewById(R.id.setvalue);
			Button del = serviceTimeDialog.findViewById(R.id.cancel);
			EditText serviceTimeEdit = serviceTimeDialog.findViewById(R.id.editvalue);
			EditText breakTimeEdit = serviceTimeDialog.findViewById(R.id.editvalue2);
			EditText finishTimeEdit = serviceTimeDialog.findViewById(R.id.editvalue3);
			TextView itemLabel = serviceTimeDialog.findViewById(R.id.item);
			itemLabel.setText(itemName);
			serviceTimeEdit.setText(Integer.toString(serviceManager.getTimeValue(1)));
			breakTimeEdit.setText(Integer.toString(serviceManager.getTimeValue(2)));
			finishTimeEdit.setText(Integer.toString(serviceManager.getTimeValue(3)));
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialogKeyboard(serviceTimeDialog);
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int serviceTime = Integer.parseInt(serviceTimeEdit.getText().toString().trim());
						new StringBuilder().append("val:").append(serviceTime);
						int breakTime = Integer.parseInt(breakTimeEdit.getText().toString().trim());
						new StringBuilder().append("val:").append(breakTime);
						int finishTime = Integer.parseInt(finishTimeEdit.getText().toString().trim());
						new StringBuilder().append("val:").append(finishTime);
						if (finishTime > 0 && breakTime == 0) {
							// the dialog stays open, with nothing stored, so the values can be corrected
							ToastHelper.showToast(context, "BREAK TIME MUST BE GREATER THAN ZERO IF YOU HAVE A FINISH TIME", Toast.LENGTH_SHORT);
							return;
						}
						serviceManager.setTimeValue(itemId, 1, serviceTime);
						serviceManager.setTimeValue(itemId, 2, breakTime);
						serviceManager.setTimeValue(itemId, 3, finishTime);
						serviceManager.updateItemAt(position, serviceTime, breakTime, finishTime);
					} catch (Exception ignored) {
					}
					hideDialogKeyboard(serviceTimeDialog);
				}
			});
			serviceTimeDialog.show();
		} catch (Exception ignored) {
		}
	}

	void showTimeOffMenu(final Calendar calendar, final int x, final int y) {
		anchorImage.setX(x);
		anchorImage.setY(y);

		PopupMenu popup = new PopupMenu(AppState.actionBar.getThemedContext(), anchorImage);

		popup.getMenu().add(0, 1, 1, "TIME OFF ALL DAY");
		popup.getMenu().add(0, 2, 1, "TIME OFF PART OF DAY");
		popup.getMenu().add(0, 3, 1, "<-BACK");

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				new StringBuilder().append("got Choice:").append(item.getItemId());
				switch (item.getItemId()) {
					case 1:
						pendingEvent.eventDate = calendar;
						if (employeeId == null || employeeId.equals("")) {
							showTimeOffDialog(1);
							popup.dismiss();
						} else {
							new StringBuilder().append("create time off for all day for employee:").append(employeeId);
							pendingEvent.eventDate.set(Calendar.HOUR_OF_DAY,5);
							pendingEvent.eventDate.set(Calendar.MINUTE, 0);
							addTimeOff(1020,employeeId);
							return true;
						}
						break;
					case 2:
						showTimeMenu(x, y, calendar,2);
						popup.dismiss();
						break;
					default:
						popup.dismiss();
						break;
				}
				return true;
			}
		});
		popup.show();

	}

	void parseServices(String response) {

		serviceNames.clear();
		serviceIds.clear();

		String[] split = response.split(":~:");

		if (split.length > 1) {

			if (split[1].length() > 2) {

				int i = 0;

				String[] splitData = split[1].split("::");
				while (i < splitData.length) {
					try {
						if (splitData.length < 2 || splitData[i].length() <= 1) {
						} else if (splitData[i] == null) {
						} else if (splitData[i + 1] == null) {
						} else {
							serviceNames.add(splitData[i]);
							i++;
							serviceIds.add(splitData[i]);
						}
					} catch (Exception ignored) {
						new StringBuilder().append("exception with service data:").append(response);
					}
					i++;
				}
			}

			updateSelectedServices();
		}
	}

	void removeDefaultCategory(String categoryId) {

		for (int i = 0; i < defaultCategoryIds.size(); i++) {

			if (defaultCategoryIds.get(i).equals(categoryId)) {
				new StringBuilder().append("removing offered service:").append(defaultCategoryNames.get(i));
				defaultCategoryIds.remove(i);
				defaultCategoryNames.remove(i);
			}
		}
	}

	void removeService(String itemId) {

		for (int i = 0; i < serviceIds.size(); i++) {

			if (serviceIds.get(i).equals(itemId)) {
				serviceIds.remove(i);
				serviceNames.remove(i);
				break;
			}
		}
	}

	void initCalendar() {

		monthOffset = 0;
		currentCalendar = Calendar.getInstance();

		calendarView.initializeCalendar(currentCalendar);
		calendarView.setRobotoCalendarListener(this);

		calendarView.markDayAsCurrentDay(currentCalendar.getTime());
		calendarView.markDayAsSelectedDay(currentCalendar.getTime());

	}

	void showActionToast(int icon, String message, String buttonText, int seconds) {
		if (activeToast != null) {
			activeToast.dismiss();
			activeToast = null;
		}
		activeToast = new SuperActivityToast(this, SuperToast.Type.BUTTON);
		activeToast.setAnimations(SuperToast.Animations.FLYIN);
		activeToast.setButtonIcon(R.drawable.check, buttonText);
		activeToast.setOnClickWrapper(toastClickWrapper);
		activeToast.setOnDismissWrapper(toastDismissWrapper);
		activeToast.setBackground(R.drawable.toastcolor);
		activeToast.setTextSize(25);
		activeToast.setDuration(seconds * 1000);
		activeToast.setText(message);
		activeToast.setIcon(icon, SuperToast.IconPosition.LEFT);
		activeToast.show();
	}

	public void saveServices(String name, String services) {
		new StringBuilder().append("Saving services for employee:").append(name);
		String id = database.getNoteUuidByCustomer(name);
		new StringBuilder().append("got note uuid:").append(id);
		JSONObject note = new JSONObject();
		try {
			note.put("customer",name);
			note.put("data",services);
			Date date = new Date();
			note.put("date",new SimpleDateFormat(getString(R.string.format5)).format(date));
			note.put("millis",System.currentTimeMillis());
			if (id.length() > 2) {
				note.put("id",id);
				database.updateNote(note);
			} else
				database.saveNote(note);
		} catch (Exception ignored) {}
	}



	private class AccountLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected final Void doInBackground(Void... load) {
			try {
				CloverAuth.AuthResult accountInfo = CloverAuth.authenticate(MainActivity.this);
				AppState.apiBaseUrl = accountInfo.authData.getString("base_url");
				AppState.accessToken = accountInfo.authToken;
				AppState.merchantId = accountInfo.merchantId;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			if (AppState.merchantId.equals("MERCHANT_ID"))
				throw new EmptyStackException();
			if (AppState.merchantId.equals("BLOCKED_MERCHANT_ID"))
				throw new EmptyStackException();
			new EmployeeSyncTask().execute(false);
		}
	}

	private class EmployeeListLoadTask extends AsyncTask<Void, Void, Void> {

		MatrixCursor cursor = null;

		@Override
		protected final Void doInBackground(Void... load) {
			List<String> names = new ArrayList<>();
			List<String> ids = new ArrayList<>();
			serviceManager.populateEmployees(true, names, ids, chosenEmployeeIds, chosenEmployeeNames);
			cursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
			int row = 0;
			// the first entry is skipped
			int i = 1;
			try {
				while (i < ids.size()) {
					cursor.addRow(new Object[]{row, names.get(i), "NA", ids.get(i)});
					i++;
					row++;
				}
			} catch (Exception ignored) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			if (employeeCursor != null)
				employeeCursor.close();
			employeeCursor = cursor;
			employeeChoiceAdapter.swapCursor(employeeCursor);
		}
	}

	private class CategoriesLoadTask extends AsyncTask<Void, Void, Void> {

		MatrixCursor cursor = null;

		@Override
		protected final Void doInBackground(Void... load) {
			orderStatus = new ResultStatus();
			if (categoriesCursor == null) {
				cursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
				try {
					String id = "";
					String categoriesUrl = "/v3/merchants/" + AppState.merchantId + "/categories";
					new StringBuilder().append("getting categories:").append(categoriesUrl);
					String response = AppUtils.httpGet(AppState.apiBaseUrl + categoriesUrl);
					// a failed fetch caches nothing, so the next load asks again
					if (TextUtils.isEmpty(response)) {
						cursor = null;
						return null;
					}
					JSONArray elements = ((JSONObject) new JSONTokener(response).nextValue()).getJSONArray("elements");
					new StringBuilder().append("got ").append(elements.length()).append(" records.");
					int row = 0;
					for (int i = 0; i < elements.length(); i++) {
						JSONObject element = elements.getJSONObject(i);
						if (element.has("id"))
							id = element.getString("id");
						if (element.has("name")) {
							String name = element.getString("name").toUpperCase();
							cursor.addRow(new Object[]{row, name, "N/A", id});
							row++;
						}
					}
				} catch (Exception ignored) {
					cursor = null;
				}
				return null;
			}
			cursor = categoriesCursor;
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			categoriesCursor = cursor;
			categoryAdapter.swapCursor(categoriesCursor);
		}
	}













































    private class OrderUpdateTask extends AsyncTask<Integer, Void, Void> {
        int resultCode = 0;
        Integer action = 0;
        boolean orderCreated = false;

        @Override
        protected Void doInBackground(Integer... args) {
            this.action = args[0];
            try {
                if (MainActivity.this.currentOrder == null) {
                    this.resultCode = MainActivity.this.restoreSavedOrder();
                }
                if (this.action.intValue() == 7) {
                    if (MainActivity.this.currentOrder == null || MainActivity.this.serviceIds.size() == 0) {
                        this.resultCode = 2;
                        return null;
                    }
                    List<LineItem> lineItems = MainActivity.this.currentOrder.getLineItems();
                    if (lineItems == null) {
                        this.resultCode = 1;
                        return null;
                    }
                    List<String> itemIdsToDelete = new ArrayList<>();
                    for (LineItem lineItem : lineItems) {
                        String itemId = lineItem.getItem().getId();
                        String itemNames = lineItem.getNote();
                        String selectedEmployeeName = MainActivity.this.serviceManager.getEmployeeName(MainActivity.this.employeeId);
                        for (int j = 0; j < MainActivity.this.serviceIds.size(); j++) {
                            // A line item is removed only when its item id matches a selected
                            // service and its note contains the selected employee's name. Each
                            // call sends that match alone in itemIdsToDelete.
                            if (MainActivity.this.serviceIds.get(j).equals(itemId) && itemNames != null && itemNames.contains(selectedEmployeeName)) {
                                itemIdsToDelete.clear();
                                itemIdsToDelete.add(lineItem.getId());
                                MainActivity.this.orderService.deleteLineItems(MainActivity.this.currentOrder.getId(), itemIdsToDelete, MainActivity.this.orderStatus);
                                break;
                            }
                        }
                    }
                    return null;
                } else if (MainActivity.this.serviceIds.size() == 0) {
                    this.resultCode = 1;
                    return null;
                } else {
                    // A new order's id is written to preferences under "currentOrder" right
                    // away, so a later run can restore it.
                    if ((this.action.intValue() == 8 || this.action.intValue() == 5 || this.action.intValue() == 6) && MainActivity.this.currentOrder == null) {
                        MainActivity.this.currentOrder = MainActivity.this.orderService.createOrder(new Order(), MainActivity.this.orderStatus);
                        SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                        editor.putString("currentOrder", MainActivity.this.currentOrder.getId());
                        editor.apply();
                        this.orderCreated = true;
                    }
                    if ((this.action.intValue() == 5 && this.orderCreated) || this.action.intValue() == 6 || this.action.intValue() == 8) {
                        for (int i = 0; i < MainActivity.this.serviceIds.size(); i++) {
                            try {
                                Item item = MainActivity.this.inventoryService.getItem(MainActivity.this.serviceIds.get(i), MainActivity.this.orderStatus);
                                if (item != null) {
                                    if (item.getPriceType() == PriceType.FIXED) {
                                        MainActivity.this.orderService.addFixedPriceLineItem(MainActivity.this.currentOrder.getId(), MainActivity.this.serviceIds.get(i), null, null, MainActivity.this.orderStatus);
                                    } else if (item.getPriceType() == PriceType.PER_UNIT) {
                                        MainActivity.this.orderService.addPerUnitLineItem(MainActivity.this.currentOrder.getId(), MainActivity.this.serviceIds.get(i), 1000, null, null, MainActivity.this.orderStatus);
                                    } else {
                                        MainActivity.this.orderService.addPerUnitLineItem(MainActivity.this.currentOrder.getId(), MainActivity.this.serviceIds.get(i), 0, null, null, MainActivity.this.orderStatus);
                                    }
                                }
                            } catch (Exception e) {
                                // items that fail to load are skipped
                            }
                        }
                        MainActivity.this.currentOrder = MainActivity.this.orderService.getOrder(MainActivity.this.currentOrder.getId(), MainActivity.this.orderStatus);
                        List<LineItem> lineItems2 = MainActivity.this.currentOrder.getLineItems();
                        if (lineItems2 == null) {
                            this.resultCode = 1;
                            return null;
                        }
                        for (LineItem lineItem2 : lineItems2) {
                            // Items whose note already contains "by " keep their
                            // note. Every other item is tagged with the current employee's name.
                            if (!lineItem2.hasNote() || !lineItem2.getNote().contains("by ")) {
                                MainActivity.this.orderService.setLineItemNote(MainActivity.this.currentOrder.getId(), lineItem2.getId(), "by " + MainActivity.this.serviceManager.getEmployeeName(MainActivity.this.employeeId), MainActivity.this.orderStatus);
                            }
                        }
                    }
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
                                            for (int index = 0; index < services.length; index++) {
                                                if (services[index].length() > 1) {
                                                    int k = index + 1;
                                                    String serviceId = services[k];
                                                    index = k;
                                                    Item linkedItem = MainActivity.this.inventoryService.getItem(serviceId, MainActivity.this.orderStatus);
                                                    // services no longer in inventory are skipped
                                                    if (linkedItem == null) continue;
                                                    if (linkedItem.getPriceType() == PriceType.FIXED) {
                                                        MainActivity.this.orderService.addFixedPriceLineItem(MainActivity.this.currentOrder.getId(), serviceId, null, null, MainActivity.this.orderStatus);
                                                    } else if (linkedItem.getPriceType() == PriceType.PER_UNIT) {
                                                        MainActivity.this.orderService.addPerUnitLineItem(MainActivity.this.currentOrder.getId(), serviceId, 1000, null, null, MainActivity.this.orderStatus);
                                                    } else {
                                                        MainActivity.this.orderService.addPerUnitLineItem(MainActivity.this.currentOrder.getId(), serviceId, 0, null, null, MainActivity.this.orderStatus);
                                                    }
                                                    if (this.action.intValue() == 6) {
                                                        this.resultCode = 10;
                                                    }
                                                }
                                            }
                                            MainActivity.this.currentOrder = MainActivity.this.orderService.getOrder(MainActivity.this.currentOrder.getId(), MainActivity.this.orderStatus);
                                            for (LineItem lineItem3 : MainActivity.this.currentOrder.getLineItems()) {
                                                if (!lineItem3.hasNote()) {
                                                    MainActivity.this.orderService.setLineItemNote(MainActivity.this.currentOrder.getId(), lineItem3.getId(), "by " + MainActivity.this.serviceManager.getEmployeeName(originalEmployeeId), MainActivity.this.orderStatus);
                                                }
                                            }
                                        }
                                    }
                                }
                                appointmentCursor.moveToNext();
                            }
                        }
                        if (appointmentCursor != null) {
                            appointmentCursor.close();
                        }
                    }
                   int syncTime=500;
                    Thread.sleep(syncTime);
                    MainActivity.this.currentOrder = MainActivity.this.orderService.getOrder(MainActivity.this.currentOrder.getId(), MainActivity.this.orderStatus);
                    if (this.orderCreated) {
                        Reference resRef = MainActivity.this.currentOrder.getEmployee();
                        if (resRef != null) {
                            // When employeeId is null, selectedEmployeeId is used instead. With no
                            // employee reference, the order is updated unchanged.
                            resRef.setId(MainActivity.this.employeeId == null ? MainActivity.this.selectedEmployeeId : MainActivity.this.employeeId);
                            MainActivity.this.currentOrder.setEmployee(resRef);
                        }
                        MainActivity.this.orderService.updateOrder(MainActivity.this.currentOrder, MainActivity.this.orderStatus);
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception e4) {
                this.resultCode = 3;
                MainActivity.this.currentOrder = null;
            }
            try {
                JSONObject dataJson = new JSONObject();
                dataJson.put("orderId", MainActivity.this.currentOrder.getId());
                AppUtils.sendToService(MainActivity.this.context, dataJson, 117);
                Thread.sleep(500);
            } catch (Exception e3) {
                MainActivity.this.currentOrder = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int code = this.resultCode;
            if (code >= 1 && code <= 9) {
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putString("currentOrder", "");
                editor.apply();
            }
            if (code != 1) {
                if (code != 2) {
                    if (code == 3) {
                        ToastHelper.showToast(MainActivity.this.context, "PROBLEM WITH ORDER. PLEASE TRY AGAIN", Toast.LENGTH_SHORT);
                        return;
                    } else if (code != 10) {
                        if (code == 11) {
                            ToastHelper.showToast(MainActivity.this.context, "ORDER TOO OLD. STARTING NEW ORDER", Toast.LENGTH_SHORT);
                        }
                    } else {
                        ToastHelper.showToast(MainActivity.this.context, "AUTO ADDING ALL LINKED ITEMS FOR CUSTOMER", Toast.LENGTH_SHORT);
                    }
                } else {
                    ToastHelper.showToast(MainActivity.this.context, "NO ITEMS TO REMOVE", Toast.LENGTH_SHORT);
                    return;
                }
            } else {
                ToastHelper.showToast(MainActivity.this.context, "PLEASE SELECT AT LEAST ONE SERVICE", Toast.LENGTH_SHORT);
                return;
            }
            if (MainActivity.this.currentOrder != null && (this.action.intValue() == 5 || this.action.intValue() == 8)) {
                if (MainActivity.this.pendingEvent != null && MainActivity.this.pendingEvent.appointment != null) {
                    MainActivity.this.setAppointmentStatus(MainActivity.this.pendingEvent.appointment, "ordermade", MainActivity.this.selectedCustomer.id);
                }
                Intent intent = new Intent("com.clover.intent.action.START_REGISTER");
                intent.putExtra("clover.intent.extra.ORDER_ID", MainActivity.this.currentOrder.getId());
                intent.putExtra("com.clover.intent.extra.OBEY_AUTO_LOGOUT", MainActivity.this.currentOrder.getId());
                if (MainActivity.this.selectedCustomer.firstName != null) {
                    String extras = String.format("{\"id\":\"%s\",\"lastName\":\"%s\",\"firstName\":\"%s\"", new Object[]{MainActivity.this.selectedCustomer.id, MainActivity.this.selectedCustomer.lastName, MainActivity.this.selectedCustomer.firstName});
                    if (MainActivity.this.selectedCustomer.email != null) {
                        extras = extras + String.format(",\"emailAddresses\":[{\"emailAddress\":\"%s\"}]", new Object[]{MainActivity.this.selectedCustomer.email});
                    }
                    if (MainActivity.this.selectedCustomer.phone != null) {
                        extras = extras + String.format(",\"phoneNumbers\":[{\"phoneNumber\":\"%s\"}]", new Object[]{MainActivity.this.selectedCustomer.phone});
                    }
                    intent.putExtra("com.clover.intent.extra.CUSTOMER", extras + "}");
                } else {
                    intent.putExtra("com.clover.intent.extra.CUSTOMER", "{\"id\": \"" + MainActivity.this.selectedCustomer.id + "\"}");
                }
                intent.setFlags(589824);
                Intent newIntent = new Intent(MainActivity.this.context, MainActivity.class);
                PendingIntent pendingIntent = TaskStackBuilder.create(MainActivity.this.context).addNextIntent(newIntent).addNextIntent(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                new Notification.Builder(MainActivity.this.context).setContentIntent(pendingIntent);
                SharedPreferences.Editor editor = MainActivity.this.preferences.edit();
                editor.putString("currentOrder", "");
                editor.apply();
                try {
                    MainActivity.this.currentOrder = null;
                    pendingIntent.send();
                } catch (Exception e) {
                    MainActivity.this.currentOrder = null;
                }
            }
        }
    }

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
                String result = AppUtils.httpGet(AppState.apiBaseUrl + url);
                if (TextUtils.isEmpty(result)) {
                    return null;
                }
                JSONArray employees = ((JSONObject) new JSONTokener(result).nextValue()).getJSONArray("elements");
                for (int i = 0; i < employees.length(); i++) {
                    JSONObject record = employees.getJSONObject(i);
                    if (record.has("id")) {
                        empId = record.getString("id");
                    }
                    if (record.has("name")) {
                        String fullName = record.getString("name");
                        // The nickname is shown only when useNickName is set and the record has
                        // one. saveEmployeeFullName always receives the full name.
                        if (MainActivity.this.useNickName && record.has("nickname")) {
                            empName = record.getString("nickname");
                        } else {
                            empName = record.getString("name");
                        }
                        MainActivity.this.serviceManager.saveEmployeeName(empId, empName);
                        MainActivity.this.serviceManager.saveEmployeeFullName(empId, fullName);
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
            MainActivity.this.weekView.busy = false;
            MainActivity.this.employeeNames = new ArrayList<>();
            MainActivity.this.employeeIds = new ArrayList<>();
            MainActivity.this.reloadWeekView = true;
            MainActivity.this.serviceManager.populateEmployees(false, MainActivity.this.employeeNames, MainActivity.this.employeeIds, MainActivity.this.chosenEmployeeIds, MainActivity.this.chosenEmployeeNames);
            MainActivity.this.selectEmployee(MainActivity.this.selectedEmployeeId);
            try {
                if (MainActivity.this.preferences.getBoolean("EmployeeView", false)) {
                    MainActivity.this.resetEmployeeView(false);
                }
            } catch (Exception e) {
                // the employee view stays as it is
            }
            new ItemLoadTask().execute(this.force);
            // With an access token, AppState gets placeholder owner values and the merchant info
            // is fetched (its task then notifies the service with code 0). Otherwise the service
            // is notified with code 0 at once.
            if (!AppState.accessToken.equals("")) {
                AppState.merchantName = "MERCHANT";
                AppState.ownerName = "OWNER";
                AppState.ownerEmail = "owneremail";
                AppState.ownerId = "ownerId";
                MainActivity.this.merchantSettings.fetchMerchantInfo();
            } else {
                AppUtils.sendToService(MainActivity.this.context, null, 0);
            }
            if (MainActivity.this.settingsMenuItem != null) {
                MainActivity.this.setCurrentView(null, AppUtils.getSavedView(MainActivity.this.preferences));
            }
        }
    }




    private int lastScrollOffset;



























    public boolean hideOrderInfo = true;






























    private boolean firstLoad = true;







    /**
     * Loads the merchant's items into the two item cursors, either from the server or from
     * preferences, then asks customerLookup to reload.
     */
    private class ItemLoadTask extends AsyncTask<Boolean, Void, Void> {

        boolean category = false;

        boolean abort = false;

        Boolean force = true;

        @Override
        protected Void doInBackground(Boolean... params) {
            force = params[0];
            if(itemLoadRunning){
                abort = true;
                return null;
            }

            if (!force) {
                String itemIds = preferences.getString("itemIds", "none");
                if (itemIds.equals("none")) {
                    force = true;
                }else {
                    return null;
                }
            }

            itemLoadRunning = true;

            try {
                if (itemCursor != null)
                    itemCursor.close();
                itemCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
                int count = 0;
                int fetchCount = 1;
                // A non-empty defaultCategoryIds means one paged fetch per category id. Otherwise a
                // single paged fetch covers all of the merchant's items.
                if (MainActivity.this.defaultCategoryIds.size() > 0) {
                    fetchCount = MainActivity.this.defaultCategoryIds.size();
                    category = true;
                }

                for (int fetchIndex = 0; fetchIndex < fetchCount; fetchIndex++) {
                    int offset = 0;
                    int size = 0;
                    do {
                        size = 0;

                        String uri = category ?
                                "/v3/merchants/" + AppState.merchantId + "/categories/" + MainActivity.this.defaultCategoryIds.get(fetchIndex) +
                                        "/items?expand=items" + "&limit=500&offset=" + offset :
                                "/v3/merchants/" + AppState.merchantId + "/items?limit=500&offset=" + offset;

                        String url = AppState.apiBaseUrl+uri;

                        String response = "";
                        try {
                            response = AppUtils.httpGet(url);
                        }catch (Exception ex){
                        }
                        if (!TextUtils.isEmpty(response)) {
                            JSONArray elements = ((JSONObject) new JSONTokener(response).nextValue()).getJSONArray("elements");
                            for (int index = 0; index < elements.length(); index++) {
                                JSONObject service = elements.getJSONObject(index);
                                String itemId = null;
                                if (service.has("id")) {
                                    itemId = service.getString("id");
                                } else {
                                    continue;
                                }
                                if (service.has("name")) {

                                    itemCursor.addRow(new Object[]{count++, service.getString("name"), "NA", itemId});
                                }

                            }
                            // A full page means there may be more items at the next offset
                            if (elements.length() >= 500) {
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

            // An aborted run returns before clearing itemLoadRunning, so only the run that set the
            // flag clears it; the run still fetching keeps it.
            if(abort){
                return;
            }

            itemLoadRunning = false;

            if(filteredItemCursor != null)
                filteredItemCursor.close();
            if (force) {
                // After a forced load, filteredItemCursor and itemCursor refer to the same cursor
                // object, so closing either closes both.
                filteredItemCursor = itemCursor;
                MainActivity.this.serviceManager.updateItems(category, itemCursor);
            } else {
                MainActivity.this.serviceManager.loadItemsFromPrefs();
                try {
                filteredItemCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});

                itemCursor = new MatrixCursor(new String[]{"_id", "name", "price", "itemid"});
                // The preferences hold colon-terminated lists, and every entry goes to both
                // cursors, as after a forced load; a cleared list ("") adds none. nameArray must
                // have at least as many entries as idArray.
                String[] idArray = preferences.getString("itemIds", "none").split(":");
                String[] nameArray = preferences.getString("itemNames", "none").split(":");

                    for (int index = 0; index < idArray.length && !idArray[index].equals(""); index++) {
                        filteredItemCursor.addRow(new Object[]{index, nameArray[index],"NA",idArray[index]});
                        itemCursor.addRow(new Object[]{index, nameArray[index],"NA",idArray[index]});
                    }
                }catch (Exception ex){
                    return;
                }
            }

            customerLookup.startReload();
        }
    }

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
                                    agendaAdapter.swapCursor(agendaCursor.buildResultCursor());
                                }
                            });
                            break;

                        case 55:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(), "REFRESH COMPLETE", Toast.LENGTH_SHORT);
                                }
                            });
                            break;

                        case 220:
                            if (AppState.currentEmployeeId.equals("NONE")) {
                                if (AppState.adminDevice) {
                                    ToastHelper.showToast(context, "SYNC NOT REQUIRED ON THIS DEVICE.", Toast.LENGTH_SHORT);
                                } else {
                                    ToastHelper.showToast(context, "EMPLOYEE PIN NOT FOUND. PLEASE TRY AGAIN", Toast.LENGTH_SHORT);
                                    showLoginDialog(false);
                                }
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        selectedEmployeeId = AppState.currentEmployeeId;
                                        if (selectedEmployeeId.equals(getString(R.string.allid))) {
                                            employeeName = getString(R.string.allemployees);
                                            if (AppState.adminDevice) {
                                                reportMenuItem.setVisible(true);
                                            }
                                        } else {
                                            reportMenuItem.setVisible(false);
                                            for (int index = 0; index < employeeIds.size(); index++) {
                                                if (employeeIds.get(index).equals(selectedEmployeeId)) {
                                                    employeeName = employeeNames.get(index);
                                                }
                                            }
                                        }
                                        if (!selectedEmployeeId.equals("12345")) {
                                            weekView.setEmployeeView(false);
                                        }
                                        selectEmployee(selectedEmployeeId);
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

                                    historyAdapter.swapCursor(historyLoader.getCustomerRows());
                                }
                            });

                            break;

                        case 92:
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

                            final String toastText = message;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
                                }
                            });


                            break;

                        case 29:
                            ToastHelper.showToast(context, "PROBLEM WITH REPORT EMAIL", Toast.LENGTH_SHORT);
                            break;

                        case 30:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (reportController != null) {
                                        reportAdapter.swapCursor(reportController.buildResultCursor(false));
                                    }
                                }
                            });

                            break;

                        case 31:

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (reportController != null) {
                                        reportAdapter.swapCursor(reportController.buildResultCursor(true));
                                    }
                                }
                            });

                            break;

                        case 50:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(customerLookup.copySnapshot());
                                }
                            });

                            break;

                        case 51:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(customerLookup.copySnapshot());
                                }
                            });
                            historyLoader.setCustomerId(null);
                            historyLoader.setShowCustomOrders(isOrderInfoHidden());
                            historyLoader.refresh();

                            break;

                        case 52:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customerAdapter.swapCursor(customerLookup.copySnapshot());
                                }
                            });
                            break;

                        case 53:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(getApplicationContext(),
                            "REFRESHING CUSTOMER LIST. PLEASE WAIT. DO NOT TAP THE REFRESH BUTTON AGAIN", Toast.LENGTH_SHORT);

                                }
                            });
                            break;

                        case 209:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyServiceTimes(true);
                                    employeeServiceAdapter.swapCursor(serviceManager.getSummaryCursor());
                                    itemAdapter.swapCursor(serviceManager.getSummaryCursor());

                                }
                            });

                            break;

                        case 210:
                        case 212:

                            ToastHelper.showToast(context, "PLEASE SET DEFAULT SERVICE CATEGORIES", Toast.LENGTH_LONG);
                            break;

                        case 211:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    applyServiceTimes(true);

                                    commissionAdapter.swapCursor(serviceManager.getCommissionCursor());

                                }
                            });

                            break;

                        default:

                            // Every unlisted flag marks reloadWeekView and reloads the currently selected
                            // employee.
                            reloadWeekView = true;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectEmployee(selectedEmployeeId);
                                }
                            });

                            break;

                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private class CustomerSaveTask extends AsyncTask<JSONObject, Void, Void> {
        JSONObject request = null;
        String firstName = "";
        String lastName = "";
        String phoneNumber = "";
        String emailAddress = "";
        String completion = null;

        @Override
        protected void onPostExecute(Void result) {
            // The toast and button reset need customerId set by this save, which also sets completion.
            if (MainActivity.this.customerId!= null && completion != null) {
                ToastHelper.showToast(context, (request.has("update") ? "UPDATED CUSTOMER: " :
                        getString(R.string.addnew) + " ") + completion, Toast.LENGTH_SHORT);

                addCustomerButton.setText("Add Customer");
                addCustomerButton.setEnabled(false);
                addCustomerButton.getBackground().clearColorFilter();

            }

            if(request.has("CompleteSave")){
                if (!saveAppointment(request)) {
                    ToastHelper.showToast(context, "PROBLEM SAVING APPOINTMENT", Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected final Void doInBackground(JSONObject... params) {

            request = params[0];
            try {
                firstName = request.getString("fn");
                lastName = request.getString("ln");
                phoneNumber = request.getString("ph");
                emailAddress = request.getString("em");

                String urlString = "";

                JSONObject data = new JSONObject();

                if (request.has("update")) {
                    String customerId = request.getString("update");
                    urlString = "/v3/merchants/" + AppState.merchantId + "/customers/" + customerId;
                    data.put("id", customerId);
                } else {
                    urlString = "/v3/merchants/" + AppState.merchantId + "/customers";
                }

                data.put("lastName", lastName);
                data.put("firstName", firstName);

                JSONArray jarray = new JSONArray();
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

                String response = AppUtils.httpPost(AppState.apiBaseUrl+urlString, data.toString());

                if (TextUtils.isEmpty(response))
                    return null;

                JSONObject returnObject = new JSONObject(response);

                if (returnObject.has("id")) {
                    MainActivity.this.customerId = returnObject.getString("id");

                    completion = firstName + " " + lastName;
                    if (request.has("update"))
                        database.updateCache(MainActivity.this.customerId, firstName + "::" + lastName + "::" + phoneNumber + "::" + emailAddress);
                    else
                        database.insertCache(MainActivity.this.customerId, firstName + "::" + lastName + "::" + phoneNumber + "::" + emailAddress);
                } else {
                    MainActivity.this.customerId = null;
                }
                customerLookup.invalidateCache(true);
                customerLookup.startReload();
            } catch (Exception ex) {
            }

            return null;
        }
    }









































    private class CustomerLookupTask extends
            AsyncTask<AppointmentEvent, Void, Void>
    {

        @Override
        protected final Void doInBackground(AppointmentEvent... params)
        {
            AppointmentEvent event = params[0];
            pendingEvent.eventDate = event.getStart();
            String customerId = loadAppointment(event.getUuid());

            try
            {
                selectedCustomer = null;

                String path = "/v3/merchants/" + AppState.merchantId
                        + "/customers/" + customerId
                        + "?expand=phoneNumbers,emailAddresses";
                String reply = AppUtils.httpGet(AppState.apiBaseUrl + path);

                if (TextUtils.isEmpty(reply))
                {
                    return null;
                }
                else
                {
                    String id = "";
                    JSONArray list = null;
                    JSONObject object = new JSONObject(reply);

                    selectedCustomer = new CustomerRecord();

                    if (object.has("id"))
                    {
                        id = object.getString("id");
                        selectedCustomer.id = id;
                    }

                    if (object.has("firstName"))
                    {
                        id = object.getString("firstName");
                        selectedCustomer.firstName = id;
                    }

                    if (object.has("lastName"))
                    {
                        id = object.getString("lastName");
                        selectedCustomer.lastName = id;
                    }

                    if (object.has("phoneNumbers"))
                    {
                        id = object.getString("phoneNumbers");

                        JSONTokener tokener = new JSONTokener(id);
                        list = ((JSONObject) tokener.nextValue())
                                .getJSONArray("elements");

                        if (list.length() > 0)
                        {
                            JSONObject entry = list.getJSONObject(0);
                            if (entry.has("phoneNumber"))
                            {
                                selectedCustomer.phone = entry.getString("phoneNumber");
                            }
                        }
                    }

                    if (object.has("emailAddresses"))
                    {
                        id = object.getString("emailAddresses");

                        JSONTokener tokener = new JSONTokener(id);
                        list = ((JSONObject) tokener.nextValue())
                                .getJSONArray("elements");

                        if (list.length() > 0)
                        {
                            JSONObject entry = list.getJSONObject(0);
                            if (entry.has("emailAddress"))
                            {
                                selectedCustomer.email = entry.getString("emailAddress");
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any lookup failure marks the customer as missing from Clover
                selectedCustomer = new CustomerRecord();
                selectedCustomer.id = "BAD";
                selectedCustomer.firstName = "Customer";
                selectedCustomer.lastName = "Not_In_Clover";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (null == selectedCustomer)
            {
                actionState = 0;
                return;
            }
            runPendingAction();
            if (selectedCustomer.id.equals("BAD"))
            {
                toastHelper.showToast(context,
                        "CUSTOMER NOT FOUND IN CLOVER", Toast.LENGTH_SHORT);
            }
        }
    }
}
