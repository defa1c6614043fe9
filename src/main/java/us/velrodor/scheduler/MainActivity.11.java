package us.velrodor.scheduler;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import app.account.AccountHelper;
import app.order.OrderService;
import app.schedule.store.ScheduleDatabase;
import clover.employee.EmployeeService;
import com.clover.sdk.v1.ResultStatus;
import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.j_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ListActivity implements
		AdapterView.OnItemClickListener, RobotoCalendarView.RobotoCalendarListener,
		View.OnClickListener, WeekView.EventClickListener, WeekView.MonthChangeListener,
		WeekView.EventLongPressListener, WeekView.EmptyViewClickListener, WeekView.ScrollListener,
		WeekView.EmptyViewLongPressListener {

	private static final String TAG = MainActivity.class.getSimpleName();
	public Context context = this;
	private OrderService orderService;
	private EmployeeService employeeService;

	public static boolean forceRefresh;
	public static float displayScale;

	private RefreshReceiver receiver;
	private RobotoCalendarView calendarView;
	private Calendar currentCalendar;

	private int monthOffset;
	private int displayMonth = -1, displayYear = -1;
	private boolean busy2 = false;
	String filterEmployee = "";
	AgendaCursorAdapter agendaAdapter = null;
	ListCursorAdapter listAdapter = null;
	ListCursorAdapter defaultServiceAdapter = null;
	ListCursorAdapter defaultAdapter = null;
	ListCursorAdapter columnAdapter = null;
	ListCursorAdapter reportAdapter = null;
	ListCursorAdapter appointmentAdapter = null;
	public boolean autoAdvance = true;

	private EmployeeScheduleCache serviceManager = null;

	MatrixCursor emptyCursor = null;
	private boolean busy = false;

	private final ToastHelper toaster = new ToastHelper();
	private SuperActivityToast toast = null;
	private SharedPreferences preferences = null;

	private int actionState = 0;

	private AppointmentData pendingEvent = new AppointmentData();
	private boolean hasChanges = false;
	private boolean busy1 = false;

	private int refreshCount = 0;

	private boolean confirmed = false;
	private boolean dataLoaded = false;
	private ResultStatus orderStatus = null;
	private boolean inventoryServiceBound = false;

	private ImageView anchorImage = null;
	private ImageView arrowRight = null;
	private String employeeId = null;

	private MatrixCursor categoriesCursor = null;
	private MatrixCursor employeeCursor = null;
	private Dialog addDialog = null;
	private Dialog editDialog = null;
	private Dialog appointmentDialog = null;
	private Dialog confirmDialog = null;
	private Dialog colorDialog = null;
	private Dialog cancelDialog = null;
	private Dialog timeOffDialog = null;

	private Button clearButton = null;
	private boolean defaultsPending = true;
	private boolean autoSelect = true;

	List<String> serviceNames = new ArrayList<String>();
	List<String> serviceIds = new ArrayList<String>();
	List<String> serviceIds2 = new ArrayList<String>();
	List<String> serviceNames2 = new ArrayList<String>();
	private List<String> allEmployeeNames = new ArrayList<String>();
	private List<String> allEmployeeIds = new ArrayList<String>();

	private boolean busy3 = false;

	private ScheduleDatabase database = null;

	@Override
	public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
	}

	@Override
	protected void onPause() {
		forceRefresh = false;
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

		busy3 = false;
		forceRefresh = true;
		defaultsPending = true;
		if (clearButton != null)
			clearButton.setEnabled(true);
		pendingEvent.customerName = null;
		pendingEvent.customerPhone = null;
		pendingEvent.endText = null;
		pendingEvent.description = null;
		hasChanges = false;
		pendingEvent.comment = "";
		pendingEvent.eventUuid = 0L;
		pendingEvent.lockState = null;
		pendingEvent.duration = null;

		serviceIds2.clear();
		serviceNames2.clear();

		serviceNames.clear();
		serviceIds.clear();

		allEmployeeNames.clear();
		allEmployeeIds.clear();
		if (this.receiver == null)
			this.receiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter("us.velrodor.refresh");
		this.registerReceiver(this.receiver, filter);
		if (arrowRight != null)
			arrowRight.setVisibility(View.INVISIBLE);
		loadDefaults(true);

		if (AppState.hasAccount) {

			if (!confirmed || orderService == null)
				bindOrderService();

			if (!dataLoaded || employeeService == null)
				bindEmployeeService();

			if (!inventoryServiceBound)
				bindInventoryService();

			new AccountLoadTask().execute();
		} else {
			new StringBuilder().append("jGlobal.authData:").append(AppState.baseUrl);
			new StringBuilder().append("jGlobal.authToken:").append(AppState.authToken);
			new StringBuilder().append("merchantId:").append(AppState.merchantId);
			AppState.authToken = preferences.getString("authToken", "X");
			if (AppState.authToken.equals("X"))
				return;
			if (!AppState.hasAccount) {
				if (AppState.sessionStartMillis > 0)
					AppState.sessionStartMillis -= 432000;
				if (AppState.lastRefreshMillis > 0)
					AppState.lastRefreshMillis -= 432000;
			}

			EmployeeSyncTask task = new EmployeeSyncTask();
			task.execute(false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		SuperActivityToast.J(state);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
			if (busy)
				return;
			busy = true;
			if (AppState.hasAccount && displayScale >= 0.98 && displayScale <= 1.02) {
				displayScale = 1.0f;
				autoAdvance = false;
			}
			if (autoAdvance)
				AppUtils.scaleViews(findViewById(android.R.id.content), displayScale);

		new StringBuilder().append("using ratioX").append(displayScale);
			AppUtils.positionDialog(appointmentDialog,65,0,675,1230,autoAdvance,displayScale);
		if (AppState.hasAccount)
			AppUtils.positionDialog(addDialog,100,0,650,1170,autoAdvance,displayScale);
		else
			AppUtils.positionDialog(addDialog,100,0,650,1170,autoAdvance,displayScale);
		AppUtils.positionDialog(editDialog,30,0,590,1300,autoAdvance,displayScale);
		AppUtils.positionDialog(confirmDialog,435,0,635,490,autoAdvance,displayScale);
		AppUtils.positionDialog(colorDialog,435,0,635,490,autoAdvance,displayScale);
		AppUtils.positionDialog(cancelDialog,435,0,635,490,autoAdvance,displayScale);
		AppUtils.positionDialog(timeOffDialog,340,75,230,560,autoAdvance,displayScale);
			if (autoAdvance)
				AppUtils.scaleViews(AppState.actionBar.getCustomView(), displayScale);

			initCalendar();
	}


	void onServiceItemClick(final int position) {
		try {
			new StringBuilder().append("got click on service item:").append(position);
			final String newSearch = serviceManager.getItemIdAt(position);
			final String title = serviceManager.getItemNameAt(position);
			new StringBuilder().append("got click on service item:").append(newSearch).
					append(" name:").append(title);
			serviceManager.loadTimes(newSearch);
			Button save = cancelDialog.findViewById(R.id.setvalue);
			Button del = cancelDialog.findViewById(R.id.cancel);
			EditText edtTxt = cancelDialog.findViewById(R.id.editvalue);
			EditText edtTxt2 = cancelDialog.findViewById(R.id.editvalue2);
			EditText edtTxt3 = cancelDialog.findViewById(R.id.editvalue3);
			TextView txt = cancelDialog.findViewById(R.id.item);
			txt.setText(title);
			edtTxt.setText(Integer.toString(serviceManager.getTimeValue(1)));
			edtTxt2.setText(Integer.toString(serviceManager.getTimeValue(2)));
			edtTxt3.setText(Integer.toString(serviceManager.getTimeValue(3)));
			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideDialogKeyboard(cancelDialog);
				}
			});
			save.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int val = Integer.parseInt(edtTxt.getText().toString().trim());
						serviceManager.setTimeValue(newSearch, 1, val);
						new StringBuilder().append("val:").append(val);
						int val1 = Integer.parseInt(edtTxt2.getText().toString().trim());
						serviceManager.setTimeValue(newSearch, 2, val1);
						new StringBuilder().append("val:").append(val1);
						int val2 = Integer.parseInt(edtTxt3.getText().toString().trim());
						serviceManager.setTimeValue(newSearch, 3, val2);
						new StringBuilder().append("val:").append(val2);
						if (val2 > 0 && val1 == 0) {
							// the dialog stays open so the values can be corrected
							ToastHelper.showToast(context, "BREAK TIME MUST BE GREATER THAN ZERO IF YOU HAVE A FINISH TIME", 0);
							return;
						}
						serviceManager.updateItemAt(position, val, val1, val2);
					} catch (Exception ignored) {
					}
					hideDialogKeyboard(cancelDialog);
				}
			});
			cancelDialog.show();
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

		serviceIds.clear();
		serviceNames.clear();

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
							serviceIds.add(splitData[i]);
							i++;
							serviceNames.add(splitData[i]);
						}
					} catch (Exception ignored) {
						new StringBuilder().append("exception with service data:").append(response);
					}
					i++;
				}
			}

			updateItemCursor();
		}
	}

	void removeOfferedService(String newSearch) {

		for (int i = 0; i < serviceIds2.size(); i++) {

			if (serviceIds2.get(i).equals(newSearch)) {
				new StringBuilder().append("removing offered service:").append(serviceNames2.get(i));
				serviceIds2.remove(i);
				serviceNames2.remove(i);
			}
		}
	}

	void removeService(String newSearch) {

		for (int i = 0; i < serviceNames.size(); i++) {

			if (serviceNames.get(i).equals(newSearch)) {
				serviceNames.remove(i);
				serviceIds.remove(i);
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
		if (toast != null) {
			toast.h();
			toast = null;
		}
		toast = new SuperActivityToast(this, j_2.BUTTON);
		toast.K(com.github.johnpersano.supertoasts.e_2.FLYIN);
		toast.M(R.drawable.check, buttonText);
		toast.P(clickWrapper);
		toast.Q(dismissWrapper);
		toast.L(R.drawable.toastcolor);
		toast.S(25);
		toast.N(seconds * 1000);
		toast.R(message);
		toast.O(icon, com.github.johnpersano.supertoasts.g_2.LEFT);
		toast.T();
	}

	public void saveServices(String name, String services) {
		new StringBuilder().append("Saving services for employee:").append(name);
		String id = database.getNoteUuidByCustomer(name);
		new StringBuilder().append("got note uuid:").append(id);
		JSONObject obj = new JSONObject();
		try {
			obj.put("customer",name);
			obj.put("data",services);
			Date date = new Date();
			obj.put("date",new SimpleDateFormat(getString(R.string.format5)).format(date));
			obj.put("millis",System.currentTimeMillis());
			if (id.length() > 2) {
				obj.put("id",id);
				database.updateNote(obj);
			} else
				database.saveNote(obj);
		} catch (Exception ignored) {}
	}

	public class AppointmentData {
		public String customerName = "";
		public String customerPhone = "";
		public String endText = "";
		public String description = "";
		public Calendar eventDate;
		public String comment = "";
		public long eventUuid = 0L;
		public String lockState = "none";
		public String duration = "48";
		public AppointmentEvent appointment;

		AppointmentData() {
		}
	}

	private class AccountLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected final Void doInBackground(Void... load) {
			try {
				AccountHelper.AccountInfo accountInfo = AccountHelper.load(MainActivity.this, account);
				AppState.baseUrl = accountInfo.prefs.getString("base_url");
				AppState.authToken = accountInfo.authToken;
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
			new EmployeeSyncTask().execute(false);
		}
	}

	private class ServiceItemsLoadTask extends AsyncTask<Void, Void, Void> {

		MatrixCursor cursor = null;

		@Override
		protected final Void doInBackground(Void... load) {
			List<String> names = new ArrayList<>();
			List<String> ids = new ArrayList<>();
			serviceManager.fillItemLists(true, names, ids, allEmployeeIds, allEmployeeNames);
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
			defaultAdapter.swapCursor(employeeCursor);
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
					String response = AppUtils.fetchUrl(AppState.baseUrl + categoriesUrl);
					if (TextUtils.isEmpty(response))
						return null;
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
				}
				return null;
			}
			cursor = categoriesCursor;
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			categoriesCursor = cursor;
			defaultServiceAdapter.swapCursor(categoriesCursor);
		}
	}
}
