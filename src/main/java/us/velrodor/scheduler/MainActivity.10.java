package us.velrodor.scheduler;

import android.accounts.Account;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import agenda.util.AgendaCursor;
import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import clover.employee.EmployeeService;
import inventory.InventoryService;
import order.OrderService;
import app.schedule.store.ScheduleDatabase;
import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.employees.AccountRole;
import com.clover.sdk.v3.employees.Employee;
import com.clover.sdk.v3.order.Order;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ListActivity
		implements AdapterView.OnItemClickListener, RobotoCalendarView.d_2,
		View.OnClickListener, WeekView.i_2,
		WeekView.f_2, WeekView.g_2,
		WeekView.e_2, WeekView.j_2, WeekView.d_2
{

	private int employeeServiceToEdit = 0;
	public static boolean active;
	private static final String TAG = MainActivity.class.getSimpleName();
	public static float displayScale;
	public Context context = this;
	boolean dirty = false;
	private int lastScrollPosition;
	String filterEmployee = "";
	AgendaCursorAdapter agendaAdapter = null;
	ListCursorAdapter customerAdapter = null;
	ListCursorAdapter defaultAdapter = null;
	ListCursorAdapter columnAdapter = null;
	ListCursorAdapter calendarTask = null;
	ListCursorAdapter reportAdapter = null;
	ListCursorAdapter appointmentAdapter = null;
	private WeekView weekView;
	public boolean autoAdvance = true;
	private EmployeeScheduleCache serviceManager = null;
	private AgendaCursor calendarController = null;
	private CustomerListCache appointmentLoader = null;
	private AppointmentCursorLoader calendarStore =null;
	MatrixCursor emptyCursor = null;
	private final ToastHelper toaster = new ToastHelper();
    private SharedPreferences preferences =null;
	private int actionState = 0;
	private SelectedCustomer pendingEvent = new SelectedCustomer();
    private boolean changed = false;
    private int refreshCount = 0;
    private String defaultDuration2 ="60";
	private int contentWidth;
	private int height2;
	private CheckBox mycheck;
	private boolean confirmed = false;
	private MenuItem reportMenuItem;
	private boolean dataLoaded = false;
	private ResultStatus orderStatus= null;
	private EmployeeService employeeService=null;
	private OrderService orderService=null;
	private Account account = null;
	private InventoryService appointmentStore=null;
	private boolean inventoryServiceBound = false;
	private ServiceConnection inventoryServiceConnection;
	private ServiceConnection cloverConnection;
	private Button button;
	private ServiceConnection serviceConnection;
	private String selectedEmployeeId="";
	private Order currentOrder = null;
	public List<String> employeeNames=null;
	public List<String> employeeIds=null;
	private MatrixCursor employeeCursor = null;
	private MatrixCursor categoriesCursor = null;
	private List<String> allEmployeeIds = new ArrayList<String>();
	private List<String> allEmployeeNames = new ArrayList<String>();
	private MatrixCursor chosenEmployeesCursor = null;
	private Dialog editDialog = null;
	private Dialog appointmentDialog = null;
	private Dialog initDialog = null;
	private ReportController listHelper;
	private MatrixCursor cursorResult = null;
	List<String> serviceIds2 = new ArrayList<String>();
	List<String> serviceNames2 = new ArrayList<String>();
	private MenuItem settingsMenuItem;
	private boolean busy3=false;
	private MatrixCursor cardCursor = null;
	private boolean initialized = false;
	private ScheduleDatabase database=null;

    private boolean[] dayFlags;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem reportItem = reportMenuItem = menu.findItem(R.id.report);

        // Report and employee items appear only on Clover devices, and refresh only elsewhere.
        if(!AppState.cloverDevice) {
            reportItem.setVisible(false);
        }

        settingsMenuItem = menu.findItem(R.id.newsettings);

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);

        if(AppState.cloverDevice) {
            refreshItem.setVisible(false);
        }

        MenuItem checkItem = menu.findItem(R.id.employee);

        if(!AppState.cloverDevice) {
            checkItem.setVisible(false);
        }

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        // scale relative to a 1366 pixel wide reference layout
        displayScale = ((float)displayRectangle.right)/1366F;
        new StringBuilder().append("ration is:").append(displayScale);
        // lastScrollPosition holds the display's right edge, and the View menu compares the week
        // view's width against it.
        lastScrollPosition = displayRectangle.right;
        // Content width is the display width minus a 311-pixel reference sidebar scaled like
        // everything else; a 2732-wide display gives scale 2.0 and 2732 - 622 = 2110.
        contentWidth = (int)((float)displayRectangle.right - 311F * displayScale);
        // centerY() is (top + bottom) / 2 rounded down, so doubling it gives top + bottom, rounded
        // down to an even number; top 0 and bottom 801 give 800.
        height2 = displayRectangle.centerY()*2;

        if(!AppState.cloverDevice) {

            initDialog = new Dialog(this);


            View inflatedView = ((LayoutInflater)getSystemService("layout_inflater")).inflate(R.layout.init, null, false);
            AppUtils.setupDialog(initDialog, inflatedView);
            // autoAdvance is forced false only while the dialog is positioned, then put back, so
            // the earlier value survives.
            boolean bool = autoAdvance;
            autoAdvance = false;
            AppUtils.positionDialog(initDialog, 100, 100, 510, 1065, false, displayScale);
            autoAdvance = bool;

            initCalendar();

            // "X" is the default when nothing is stored, so any other value counts as a saved
            // token.
            AppState.authToken = preferences.getString("authToken", "X");


            if (!AppState.authToken.equals("X")) {
                weekView.D();
                AppState.pinCode = preferences.getString("pinCode", "X");

                if(AppState.pinCode.equals("X")) {
                    showLoginDialog(false);
                } else {

                    AppUtils.sendToService(context, null, 108);
                }
            } else {

                showLoginDialog(true);

                // With no stored token the scale is reset to 1 before the week view is set up,
                // overriding the value computed above.
                displayScale = 1;
                weekView.D();

            }
        } else {
            weekView.D();
        }

        // Runs on every path, after whichever branch called weekView.D().
        weekView.M();


        return super.onCreateOptionsMenu(menu);
    }



	@Override
	public void onDestroy()
	{

	super.onDestroy();

		active = false;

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

		if(cursorResult != null)
		{
			cursorResult.close();
			cursorResult = null;
		}

		if(cardCursor != null)
		{
			cardCursor.close();
			cardCursor = null;
		}

		if(chosenEmployeesCursor != null)
		{
			chosenEmployeesCursor.close();
			chosenEmployeesCursor  = null;
		}

		// These four helpers are used without null checks, so they must already exist when the
		// activity is destroyed.
		calendarController.clearCursors();
		appointmentLoader.release();
		calendarStore.closeCursors();
		serviceManager.releaseCursors();

		// Each binding is released only when its flag and service are both set, and the flag is
		// cleared so a second pass unbinds nothing.
		if(confirmed && this.orderService != null)
		{
			unbindService(serviceConnection);
			confirmed = false;
			this.orderService=null;
		}

		if(dataLoaded && this.employeeService != null)
		{
			unbindService(cloverConnection);
			dataLoaded = false;
			this.employeeService=null;
		}

		// A failure while unbinding is swallowed so that the database below is still closed.
		try
		{
			if(inventoryServiceBound)
			{
				if(inventoryServiceConnection != null)
				{
					unbindService(inventoryServiceConnection);
					inventoryServiceBound = false;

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

		if(listHelper != null) {

			listHelper = null;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Marked changed before dispatch, even if the branch below then fails.
		changed = true;

		String itemId ="";
		String itemName="";

		// Any exception in a branch is swallowed, and the click is then ignored.
		try {
			switch(parent.getId()) {
				case R.id.defaultserviceview:

					final int cidx2f = categoriesCursor.getColumnIndex("itemid");
					final int cidx2g = categoriesCursor.getColumnIndex("name");
					String c2t = categoriesCursor.getString(cidx2g);
					String c2id = categoriesCursor.getString(cidx2f);

					new StringBuilder().append("got item click c:").append(c2t);

					AppUtils.clearItemPrefs(preferences);
					serviceIds2.add(c2id);
					serviceNames2.add(c2t);

					refreshWeekAdapter();

					break;

				case R.id.itemview:


					// If the service manager lookup throws, the row is read from emptyCursor; when
					// that is null, itemId and itemName stay empty strings.
					try {

						new StringBuilder().append("got service item click:").append(position);

						itemId = serviceManager.getItemIdAt(position);
						itemName = serviceManager.getItemNameAt(position);

					} catch(Exception ex) {

						if(emptyCursor != null) {

							try {
								final int idx = emptyCursor.getColumnIndex("itemid");
								final int idx2 = emptyCursor.getColumnIndex("name");

								emptyCursor.moveToPosition(position);
								itemId = emptyCursor.getString(idx);
								itemName = emptyCursor.getString(idx2);

							} catch(Exception ex2) {

								// This break leaves the switch, so addListEntry and applyFilter
								// are skipped when neither source yields a row.
								ToastHelper.showToast(context, "USE '3 DOT' MENU TO SET DEFAULT CATEGORIES", 0);

								break;
							}
						}
					}

					new StringBuilder().append("got item click i:").append(itemName).append(" id:").append(itemId);

					addListEntry(itemId, itemName);

					applyFilter(false);

					break;

				case R.id.employees:

					final int eidx2f = employeeCursor.getColumnIndex("itemid");
					final int eidx2g = employeeCursor.getColumnIndex("name");
					String s2t = employeeCursor.getString(eidx2g);
					String s2id = employeeCursor.getString(eidx2f);

					new StringBuilder().append("got item click e:").append(s2t);

					// Names and ids are parallel lists, always appended together so that one index
					// refers to the same employee in both.
					allEmployeeNames.add(s2t);
					allEmployeeIds.add(s2id);

					refreshDayAdapter();

					break;

				case R.id.employeecommissionview:

					onCommissionItemClick(position);

					break;

				case R.id.chosenemployees:

					final int ceidx2f = chosenEmployeesCursor.getColumnIndex("itemid");

					String employeeId = chosenEmployeesCursor.getString(ceidx2f);

					int whichIndex = 0;
					while(whichIndex < allEmployeeIds.size()) {

						if (allEmployeeIds.get(whichIndex).equals(employeeId)) {

							// Both lists lose the same index, which keeps names and ids aligned.
							allEmployeeIds.remove(whichIndex);
							allEmployeeNames.remove(whichIndex);
						}

						whichIndex++;
					}

					refreshDayAdapter();

					break;


				case R.id.serviceview:

					final int idx = cursorResult.getColumnIndex("itemid");

					clearEntry(cursorResult.getString(idx));

					applyFilter(false);

					break;

				case R.id.showserviceview:

					final int b_idx = cardCursor.getColumnIndex("itemid");

					String _itemId = cardCursor.getString(b_idx);

					AppUtils.clearItemPrefs(preferences);

					clearAfterConfirmation(_itemId);

					refreshWeekAdapter();

					break;


				case R.id.employeeserviceview:

					onServiceItemClick(position);

					break;

				case R.id.noteview:


					// When order info is hidden the tag handler never runs, and only a notice is
					// shown.
					if(isOrderInfoHidden()) {

						ToastHelper.showToast(context, getString(R.string.restricted), 0);
					}
					else {

						onTagClick(position);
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

			// On non-Clover devices a permission of "NONE" blocks opening appointments entirely.
			if(!AppState.cloverDevice && AppState.permission.equals("NONE")) {

				ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO VIEW APPOINTMENTS", 1);

				return;
			}

			String eventId = ((TextView) view.findViewById(R.id.id)).getText().toString();

			new StringBuilder().append("clicked id:").append(eventId).append(" position:").append(position);

			// rows with this id carry no appointment
			if(eventId.equals("9999")) {
				return;
			}

			AppointmentEvent event = findEvent(eventId);

			// An id with no matching event leaves pendingEvent and actionState untouched.
			if(event == null) {
				return;
			}

			// The event and actionState are set before the editor opens. The Colors and View menus
			// reset to default only when actionState is 4.
			pendingEvent.event = event;
			actionState = 1;

			editAppointment(event);
		} catch(Exception e) {}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(weekView != null)
		{
			// Runs on every menu selection before dispatch, including items passed to the
			// superclass.
			weekView.U();
		}

		switch(item.getItemId())
		{
			case R.id.action_refresh:

				// The refresh request code differs by device type: 106 on Clover, 3 elsewhere.
				if(AppState.cloverDevice)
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

				ToastHelper.showToast(context, detail, 0);
				ToastHelper.showToast(context, detail, 0);
				ToastHelper.showToast(context, detail, 0);

				return true;

			case R.id.newsettings:


				// The item's title doubles as a mode flag. When it is not the settings label, the
				// item acts as a save button for the selected employee's hours.
				if (!settingsMenuItem.getTitle().toString().equals(getString(R.string.settings))) {

					ToastHelper.showToast(context, "SAVED EMPLOYEE HOURS", 0);

					serviceManager.saveHours(selectedEmployeeId, dayFlags, database);

					weekView.T();
					resetToDefault();

					return true;
				}

				final PopupMenu popup = new PopupMenu(AppState.themeSource.getThemedContext(), findViewById(R.id.newsettings));


				popup.getMenu().add(0, 0, 1, "Defaults");
				popup.getMenu().add(0, 1, 1, "Colors");
				// Options 2 to 4 exist only on Clover, so their cases below are reached only
				// there.
				if(AppState.cloverDevice) {
					popup.getMenu().add(0, 2, 1, "Services");
					popup.getMenu().add(0, 3, 1, "Commissions");
					popup.getMenu().add(0, 4, 1, "Employee Hours");
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got Settings Request:").append(item.getItemId());
						String employeeTemp=null;

						AccountRole role = null;
						// If the employee lookup fails, role and employeeTemp stay null, and every
						// role check below then takes the non-admin path.
						try {

							Employee employee = employeeService.getEmployee(orderStatus);
							employeeTemp = employee.e();
							role = employee.f();


						} catch (Exception ee2) {

						}


						switch (item.getItemId()) {
							case 0:

								showSettingsDialog();

								popup.dismiss();


								break;

							case 1:

								if(actionState == 4)
								{
									resetToDefault();

								}


								// Admins and managers open the picker unrestricted, while others
								// get it limited to their own employee value.
								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {


									showColorPicker(null);
								} else {

									showColorPicker(employeeTemp);

									return true;
								}



								popup.dismiss();

								break;

							case 2:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

								} else {

									ToastHelper.showToast(context, "MUST HAVE ADMIN OR MANAGER PERMISSIONS TO SET SERVICES", 1);

									return true;
								}

								// Service times depend on default categories, so an empty
								// "itemIds" preference sends the user to set those first.
								String catIds = preferences.getString("itemIds", "");

								if (catIds.equals("")) {
									ToastHelper.showToast(context, "SET SERVICE TIMES AFTER SETTING DEFAULT CATEGORIES USING '3 DOT MENU'->CHANGE DEFAULTS", 1);
								} else {

									showSalaryDialog();

									popup.dismiss();
								}


								break;


							case 3:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

								} else {

									ToastHelper.showToast(context, "MUST HAVE ADMIN OR MANAGER PERMISSIONS TO SET COMMISSIONS", 1);

									return true;
								}

								showCommissionDialog();

								popup.dismiss();

								break;


							case 4:

								if (role != null && (role == AccountRole.ADMIN || role == AccountRole.MANAGER)) {

									showEmployeePopup(R.id.newsettings, false, null);
								} else {
									showEmployeePopup(R.id.newsettings, false, employeeTemp);



									return true;
								}

								popup.dismiss();

								break;
						}

						return true;
					}
				});



				popup.show();

				return true;

			case R.id.report:

				if(!AppState.cloverDevice) {

					// Only non-Clover devices enter here, and they always end at the return below,
					// so reports open only on Clover.
					if(!AppState.permission.equals(getString(R.string.allid))) {

						ToastHelper.showToast(context, "YOU MUST HAVE ADMIN PRIVILEGES TO VIEW REPORTS", 0);
					}
				}

				if(!AppState.cloverDevice)
				{
					ToastHelper.showToast(context, "ONLY AVAILABLE ON CLOVER DEVICE", 0);

					return true;
				}


				final PopupMenu popup2 = new PopupMenu(AppState.themeSource.getThemedContext(), findViewById(R.id.newsettings));

				popup2.getMenu().add(0, 0, 1, "Service");
				popup2.getMenu().add(0, 1, 1, "Agenda-Forecast");
				popup2.getMenu().add(0, 2, 1, "Customer");


				popup2.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got Report Request:").append(item.getItemId());

						int reportType = item.getItemId();


						// The report list is emptied before a new controller is built. Menu ids 0,
						// 1 and 2 pass through as the report type for Service, Agenda-Forecast and
						// Customer.
						reportAdapter.swapCursor(null);
						listHelper = new ReportController(context, 30, preferences, dirty, filterEmployee, employeeNames, employeeIds, serviceManager,
								orderService, account, database, appointmentStore);

						listHelper.setupReportDialog(employeeService, editDialog, toaster, reportType);



						popup2.dismiss();

						return true;
					}
				});



				popup2.show();

				return true;

			case R.id.ticket:

				ToastHelper.showToast(context, "PLEASE VISIT SUPPORT.EXAMPLE TO CONTACT US. " +
						"ASK ABOUT OUR FREE UPGRADE TO THE NEW SCHEDULDER. THANK YOU.", 0);


				return true;

			case R.id.employee:

				showEmployeePopup(R.id.employee, true, null);

				return true;

			case R.id.view:

				if(actionState == 4)
				{
					resetToDefault();
				}




				final PopupMenu popup3 = new PopupMenu(AppState.themeSource.getThemedContext(), findViewById(R.id.view));
				try {

					// Ids 0–3 are layouts, 4 toggles the side bar, and 5 opens the employee
					// picker. All share order 1, so they appear in insertion order.
					popup3.getMenu().add(0, 5, 1, "Employee");




					popup3.getMenu().add(0, 0, 1, getString(R.string.employeeview));
					popup3.getMenu().add(0, 1, 1, getString(R.string.oned));
					popup3.getMenu().add(0, 2, 1, getString(R.string.threed));
					popup3.getMenu().add(0, 3, 1, getString(R.string.sevend));

					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) weekView.getLayoutParams();
					// A week view narrower than the display means the bar is showing, so the entry
					// offers to hide it. Otherwise it offers to show it.
					if (lp.width < this.lastScrollPosition) {
						popup3.getMenu().add(0, 4, 1, getString(R.string.hidebara));

					} else {

						popup3.getMenu().add(0, 4, 1, getString(R.string.showbara));
					}
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					return true;
				}


				popup3.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						new StringBuilder().append("got selection:").append(item.getItemId());

						int viewSelection = item.getItemId();

						// Clover devices skip the permission checks below.
						if(AppState.cloverDevice)
						{

						}
						else
						{
							if(AppState.permission.equals("NONE"))
							{
								ToastHelper.showToast(context, "YOU DO NOT HAVE PERMISSIONS TO CHANGE VIEW", 1);


								return true;
							}
							else if(!AppState.permission.equals(getString(R.string.allid)))
							{
								// Id 0 is the side-by-side employee view and needs full admin
								// permission.
								if(viewSelection == 0)
								{
									ToastHelper.showToast(context, "MUST HAVE ADMIN PRIVILEGES TO USE SIDE BY SIDE VIEW", 1);

									return true;
								}

							}

						}

						// Only the layout choices 0–3 are persisted. The bar toggle and the
						// employee picker are not saved as a view.
						if(viewSelection >= 0 && viewSelection <= 3)
						{
							AppUtils.saveView(viewSelection, preferences);
						}



						if(viewSelection == 5)
						{

							final boolean employeeSelectType = true;

							// The picker opens anchored to the settings item, and no view change
							// is applied.
							showEmployeePopup(R.id.newsettings, employeeSelectType, null);
							popup3.dismiss();

							return true;
						}

						MainActivity.this.setCurrentView(item, viewSelection);



						popup3.dismiss();

						return true;
					}
				});
				popup3.show();

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
