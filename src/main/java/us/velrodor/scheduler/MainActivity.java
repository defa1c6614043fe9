package us.velrodor.scheduler;

import android.accounts.Account;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.order.Order;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.i_2;
import com.larswerkman.holocolorpicker.ColorPicker;

import agenda.util.AppointmentEvent;
import agenda.SearchFilter;
import device.DeviceHelper;
import clover.employee.EmployeeService;
import inventory.InventoryService;
import orders.OrderService;
import toast.ClickWrapper;
import toast.DismissWrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener,
								RobotoCalendarView.d_2, View.OnClickListener,
								WeekView.i_2, WeekView.f_2,
								WeekView.g_2, WeekView.e_2,
								WeekView.j_2, WeekView.d_2 {
	private static final String TAG = MainActivity.class.getSimpleName();
	public static float displayScale;
	public static boolean sharedFlag;
	public Context context = this;

	private RefreshReceiver receiver;
	private ServiceConnection serviceConnection;
	private OrderService orderService;
	private ServiceConnection cloverConnection;
	private EmployeeService employeeService;
	private Account account;
	private InventoryService inventoryService;
	private ServiceConnection inventoryConnection;
	private AppointmentManager appointmentManager;

	private CheckBox checkBox;
	private RobotoCalendarView calendarView;
	private int currentMonthIndex;
	private boolean dayFlags[];
	private Calendar currentCalendar;
	private int contentWidth;
	private int gridHeight;
	private int monthOffset;
	private MenuItem settingsMenuItem;
	private MenuItem menuItem;
	private WeekView weekView;
	private TextView headerText;
	private TextView statusText;
	private int displayMonth = -1;
	private int displayYear = -1;
	private boolean busy2 = false;
	private int selectedPosition = 0;
	boolean loaded = false;
	String title = "";
	public boolean autoAdvance = true;
	private TextView employeeLabel;
	private ImageView anchorImage = null;
	private ImageView arrowRight = null;
	private String selectedEmployeeId = "";
	private String employeeName = "";
	private int highlightColor = -13339077;
	private Order currentOrder = null;
	public List<String> employeeNames = null;
	public List<String> employeeIds = null;
	private String employeeId = null;

	private int actionState = 0;

	private ScheduleDatabase scheduleDatabase = null;
	private SearchFilter searchFilter = null;
	private CustomerLookup customerLookup = null;
	private CalendarSync calendarSync = null;
	private boolean started = false;
	private final ToastHelper toastHelper = new ToastHelper();
	private SuperActivityToast activeToast = null;
	private SharedPreferences preferences = null;
	private boolean updatingFields = false;
	private String defaultDuration = "48";
	private int baseTextSize = 0;
	private int eventTextSize = 0;
	private String slotMinutes = "60";
	private boolean serviceBound = false;
	private boolean cloverBound = false;
	private CustomerRecord selectedCustomer = null;
	private boolean inventoryBound = false;
	private DeviceHelper deviceHelper = null;


	// calendar list cursor adapter
	private class AgendaCursorAdapter extends SimpleCursorAdapter {

		public AgendaCursorAdapter(Context context, int layout, Cursor c, String[] from,
								   int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Both branches set a background because convertView may be a recycled row of the
			// other parity. 0xFFFFFF has a zero alpha byte, so even rows end up fully transparent.
			if (position % 2 == 0) {
				view.setBackgroundColor(0xFFFFFF);
			} else {
				view.setBackground(getResources().getDrawable(R.drawable.agendacolor));
			}
			return view;
		}
	}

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

	private class CustomerRecord {
		String id = "";
		String firstName = "";
		String lastName = "";
		String email = "";
		String phone = "";
	}

	AgendaCursorAdapter agendaAdapter = null;
	ListCursorAdapter customerAdapter = null;
	ListCursorAdapter listAdapter = null;
	ListCursorAdapter defaultServiceAdapter = null;
	ListCursorAdapter defaultAdapter = null;
	ListCursorAdapter columnAdapter = null;
	ListCursorAdapter calendarTask = null;
	ListCursorAdapter reportAdapter = null;
	ListCursorAdapter appointmentAdapter = null;
	ListCursorAdapter categoriesAdapter = null;
	ListCursorAdapter chosenEmployeeAdapter = null;
	ListCursorAdapter commissionAdapter = null;

	private MatrixCursor categoriesCursor = null;
	private MatrixCursor employeeCursor = null;
	MatrixCursor employeeCursor2 = null;
	MatrixCursor emptyCursor = null;

	private MerchantSettings accountManager = null;

	// Dialogs
	private Dialog addDialog = null;
	private Dialog editDialog = null;
	private Dialog appointmentDialog = null;
	private Dialog confirmDialog = null;
	private Dialog colorDialog = null;
	private Dialog cancelDialog = null;
	private Dialog commissionDialog = null;
	private Dialog paymentDialog = null;
	private Dialog initDialog = null;
	private Dialog timeOffDialog = null;

	private String customerId = null;
	private String noteId = null;

	// EditTexts
	private EditText searchField = null;
	private EditText firstNameEdit = null;
	private EditText lastNameEdit = null;
	private EditText emailField = null;
	private EditText codeField = null;
	private EditText filterField = null;
	private EditText dataEdit = null;

	// Buttons
	private Button confirmButton;
	private Button closeButton;
	private Button addNoteButton = null;
	private Button updateButton = null;
	private Button deleteButton = null;
	private Button addCustomerButton = null;
	private Button clearButton = null;

	private MatrixCursor cursorResult = null;
	private CheckBox smsCheckBox;
	private boolean defaultsPending = true;
	private boolean autoSelect = true;
	List<String> choiceLabels = new ArrayList<>();
	List<String> choiceValues = new ArrayList<>();
	List<String> optionLabels = new ArrayList<>();
	List<String> optionValues = new ArrayList<>();
	private MatrixCursor optionCursor = null;
	private List<String> itemLabels = new ArrayList<>();
	private List<String> itemValues = new ArrayList<>();
	private MatrixCursor itemCursor = null;
	private boolean searchActive = false;
	private boolean customerAdded = false;

	public class SelectedCustomer {

		public AppointmentEvent appointment;
		public Calendar eventDate;
		public String customerName;
		public String customerPhone;
		public String endText;
		public String description;
		public String comment;
		public long eventUuid;
		public String lockState;
		public String duration;

		/**
		 * The duration starts at the same text as defaultDuration, and lockState starts as "none".
		 */
		SelectedCustomer() {
			eventUuid = 0;
			description = "";
			comment = "";
			customerName = "";
			customerPhone = "";
			endText = "";
			lockState = "none";
			duration = "48";
		}
	}
	private SelectedCustomer pendingEvent = new SelectedCustomer();
	private boolean hasChanges = false;
	private boolean changed = false;
	private boolean confirmed = false;
	private EditText beforeInput;
	private EditText durationField;
	private EditText addressEdit;
	private EditText breakField;
	private ResultStatus orderStatus = null;

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
			// This is set while fields are filled in by code, so those edits don't count as user
			// changes.
			if (updatingFields) {
				return;
			}
			// While the pending event's description mentions "locked", no edit in any watched
			// field has any effect.
			if (pendingEvent.description != null && pendingEvent.description.contains("locked")) {
				return;
			}
			// Fields are told apart by the identity of their Editable, so each branch handles
			// exactly one field and returns.
			if (editable == searchField.getEditableText()) {
				searchFilter.setQuery(editable.toString().toLowerCase());
				searchFilter.refresh();
				return;
			}
			if (editable == filterField.getEditableText()) {
				// View mode 0 filters the appointments in place. Every other mode runs a database
				// search for the logged-in employee, or for the selected one if nobody is logged
				// in.
				if (scheduleDatabase.getViewMode() == 0) {
					filterAppointments(editable.toString().toLowerCase());
					return;
				}
				String id = employeeId != null ? employeeId : selectedEmployeeId;
				scheduleDatabase.searchAppointments(false, id, editable.toString().toLowerCase());
				return;
			}
			if (editable == dataEdit.getEditableText()) {
				String note = editable.toString();
				// A typed newline only hides the keyboard. The note buttons are left as they were.
				if (note.contains("\n")) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(dataEdit.getWindowToken(), 0);
					return;
				}
				// A note needs at least one character and either a picked or a known customer.
				// Otherwise the button goes back to "add" mode and the note being edited is
				// forgotten.
				if (note.length() >= 1 && (selectedCustomer != null || customerId != null)) {
					addNoteButton.setEnabled(true);
				} else {
					addNoteButton.setEnabled(false);
					addNoteButton.setText(getString(R.string.addnote));
					noteId = null;
				}
				return;
			}
			// Editing a known customer's details turns the add button into an update button.
			if ((editable == firstNameEdit.getEditableText()
					|| editable == lastNameEdit.getEditableText()
					|| editable == emailField.getEditableText()
					|| editable == codeField.getEditableText()) && customerId != null) {
				ToastHelper.showToast(context, getString(R.string.tempchange), 0);
				addCustomerButton.getBackground().clearColorFilter();
				addCustomerButton.setEnabled(true);
				addCustomerButton.setText("Update");
			}
			if (updateButton.getText().toString().contains(getString(R.string.update))) {
				updateButton.setEnabled(true);
			}
			changed = true;
			int beforeLength = beforeInput.getText().toString().length();
			int durationLength = durationField.getText().toString().length();
			int addressLength = addressEdit.getText().toString().length();
			int breakLength = breakField.getText().toString().length();
			String lastName = lastNameEdit.getText().toString().trim().toLowerCase();
			String firstName = firstNameEdit.getText().toString().trim().toLowerCase();
			if (editable == durationField.getEditableText() || editable == addressEdit.getEditableText()
					|| editable == breakField.getEditableText()) {
				// Clearing any of these three fields turns off autoSelect for good. Nothing in
				// this watcher turns it back on.
				if (durationLength == 0 || addressLength == 0 || breakLength == 0) {
					ToastHelper.showToast(context, "MANUAL DURATION MODE ENABLED", 0);
					autoSelect = false;
				}
				getOverlappingCursor(false);
			}
			// Saving needs all four: the before field, the duration and both names, each non-empty
			// after trimming where trimmed.
			if (beforeLength >= 1 && durationLength >= 1 && firstName.length() >= 1 && lastName.length() >= 1) {
				updateButton.setEnabled(true);
			} else {
				updateButton.setEnabled(false);
			}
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
			if (editable == firstNameEdit.getEditableText() || editable == lastNameEdit.getEditableText()) {
				lookup = true;
			} else if (editable == emailField.getEditableText()) {
				email = editable.toString().toLowerCase();
				lookup = true;
			} else if (editable == codeField.getEditableText()) {
				phone = editable.toString().toLowerCase().trim();
				// More than five characters in this field is taken as an SMS-capable number. For
				// example, "55512" leaves the box unchecked and "555123" checks it.
				smsCheckBox.setChecked(phone.length() > 5);
				lookup = true;
			}
			// The lookup runs only for the four customer fields. An email or phone change passes
			// that field's value, and empty strings stand for the unused ones.
			if (lookup) {
				customerLookup.search(firstName, lastName, email, phone);
				customerLookup.update();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		}
	};

	private ClickWrapper toastClickWrapper = new ClickWrapper("onclickwrapper_one",
			new com.github.johnpersano.supertoasts.h_2() {

		@Override
		public void a(View view, Parcelable token) {
			// Only cases 1 and 2 reach the reset of actionState below. Cases 3, 9 and 4, and any
			// unknown state, return with the state unchanged, so a later click sees the same
			// state.
			switch (actionState) {
				case 1:
					break;
				case 2:
					pendingEvent.appointment = null;
					showList();
					refreshMonthCalendar();
					weekView.T();
					break;
				case 3:
				case 9:
					if (pendingEvent.appointment != null) {
						openAppointment(pendingEvent.appointment);
					}
					return;
				case 4:
					resetState();
					return;
				default:
					return;
			}
			actionState = 0;
		}
	});

	private DismissWrapper toastDismissWrapper = new DismissWrapper("ondismisswrapper_one", new i_2() {

		@Override
		public void a(View view) {
			// Dismissing the toast while in state 2 does the same work as clicking it, so the
			// pending appointment is cleared either way.
			if (actionState == 2) {
				actionState = 0;
				pendingEvent.appointment = null;
				showList();
				refreshMonthCalendar();
				weekView.T();
			}
		}
	});

	static {
		DecimalFormat.getCurrencyInstance();
		displayScale = 1.0F;
		sharedFlag = false;
	}

	private int restoreSavedOrder() {
		int status = 0;
		try {
			String savedOrder = preferences.getString("currentOrder", "");
			// Five characters or fewer, including the empty default, counts as no saved order.
			if (savedOrder.length() > 5) {
				currentOrder = orderService.getOrder(savedOrder, orderStatus);
				if (currentOrder != null) {
					// reads the order's id and status before checking its age
					currentOrder.h();
					orderStatus.f();
					orderStatus.c();
					// An order more than 10 minutes old (10 × 60 × 1000 = 600,000 ms) is dropped,
					// and its saved id is cleared so it isn't restored again.
					long orderAge = System.currentTimeMillis() - currentOrder.d();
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
		// Returns 11 only when an expired order was discarded, and 0 otherwise. Any exception is
		// swallowed and leaves the status at 0.
		return status;
	}

	private void showEmployeeName(String employeeId, TextView tv) {
		if(employeeId == null) {
			return;
		}

		// The name is skipped only when the id is empty and the selection is the all-employees id.
		if(!employeeId.equals("") || !selectedEmployeeId.equals(getString(R.string.allid))) {
			// get employee name from id
			try {
				// employeeIds and employeeNames are parallel lists matched by index. With no
				// break, the last match wins. A null or shorter names list ends in the catch,
				// leaving the text unchanged.
				for (int x = 0; x < employeeIds.size(); x++) {
					if (employeeId.equals(employeeIds.get(x))) {
						tv.setText(employeeNames.get(x));
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	private void applyViewSettings(int days, int height, int textSize, int padding, boolean employeeView) {
		weekView.setNumberOfVisibleDays(days);
		weekView.K(height);

		// COMPLEX_UNIT_PX returns the value unchanged, so the size is simply baseTextSize +
		// textSize pixels. Only the offset is kept in eventTextSize.
		weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, baseTextSize + textSize, getResources().getDisplayMetrics()));
		eventTextSize = textSize;

		weekView.setEventPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, padding, getResources().getDisplayMetrics()));

		// The stored values are read back from weekView, so they reflect what it accepted rather
		// than the arguments. Any failure to save is ignored.
		try {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("HourHeight", weekView.getHourHeight());
			edit.putInt("VisibleDays", weekView.getNumberOfVisibleDays());
			edit.putBoolean("EmployeeView", employeeView);
			edit.apply();
		} catch (Exception ex) {}

	}

	private void showColorPicker(final String targetEmployeeId) {
		final Dialog dialog = new Dialog(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater.inflate(R.layout.colorpick, null, false);
		AppUtils.setupDialog(dialog, customView);
		AppUtils.positionDialog(dialog, 1000, 50, 395, 275, autoAdvance, displayScale);

		// Opening the picker always switches to the 7-day, non-employee layout and persists that
		// layout.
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
				loadEmployee(selectedEmployeeId);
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
				// Only the logged-in employee's color may change. A null target means no
				// particular employee was passed in, and it skips this check.
				if (targetEmployeeId != null && !targetEmployeeId.equals(employeeId)) {
					ToastHelper.showToast(context, "MUST BE ADMIN OR MANAGER TO CHANGE COLOR OF NOT LOGGED IN EMPLOYEES", 0);
					return;
				}
				if (employeeId != null) {
					if (!employeeId.equals("") && !employeeId.equals(getString(R.string.allid))) {
							// The color is stored under the employee id itself as the preference
							// key.
							editor.putInt(employeeId, picker.getColor());
							editor.apply();
							highlightColor = picker.getColor();
							selectedEmployeeId = employeeId;
							employeeName = chooseView.getText().toString();
							busy2 = true;
							loadEmployee(employeeId);
							picker.setNewCenterColor(highlightColor);
					} else {
						ToastHelper.showToast(context, getString(R.string.pleaseselect), 0);
					}
				} else {
					ToastHelper.showToast(context, getString(R.string.pleaseselect), 0);
				}
			}
		});

		// Only the new center color is shown, so the picker opens showing the current highlight
		// color.
		picker.setColor(highlightColor);
		picker.setShowOldCenterColor(false);
		dialog.show();
	}

}
