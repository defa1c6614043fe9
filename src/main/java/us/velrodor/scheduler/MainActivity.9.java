package us.velrodor.scheduler;

import accounts.AccountLookup;
import android.accounts.Account;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import core.AgendaManager;
import core.Global;
import data.Database;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.pushy.sdk.Pushy;

public class MainActivity extends ListActivity implements AdapterView.OnItemClickListener,
                                                          RobotoCalendarView.d_2,
                                                          View.OnClickListener,
                                                          WeekView.i_2,
                                                          WeekView.f_2,
                                                          WeekView.g_2,
                                                          WeekView.e_2,
                                                          WeekView.j_2,
                                                          WeekView.d_2 {
    private TextView hoursLabel;
    private EditText beforeInput;
    private EditText endTimeEdit;
    private EditText endTimeEdit2;
    private EditText endTimeEdit3;
    private TextView linkedText;
    private Button showMenuButton;
    private TextView employeeSpinner;
    private Button startOrderButton;
    private Account account;
    private CheckBox smsCheckBox;
    private CheckBox popupCheckBox;
    private RobotoCalendarView calendarView;
    private WeekView weekView;
    public Context context = this;
    private int switchMode = 0;
    AgendaCursorAdapter agendaAdapter = null;
    ListCursorAdapter customerAdapter = null;
    ListCursorAdapter notesAdapter = null;
    ListCursorAdapter defaultServiceAdapter = null;
    ListCursorAdapter employeesAdapter = null;
    ListCursorAdapter employeeServiceAdapter = null;
    ListCursorAdapter itemAdapter = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter serviceAdapter = null;
    ListCursorAdapter showServiceAdapter = null;
    ListCursorAdapter chosenEmployeeAdapter = null;
    ListCursorAdapter commissionAdapter = null;
    private EmployeeCalendar employeeCalendar = null;
    private SettingsHelper settingsHelper = null;
    private AgendaManager agendaManager = null;
    private OrderHelper orderHelper = null;
    private ReportHelper reportHelper = null;
    private SharedPreferences preferences = null;
    private ImageView imageView = null;
    private ImageView circleView = null;
    private String allId = "";
    private String allEmployees = "";
    private int highlightColor = -13339077;
    public List<String> firstNames = null;
    public List<String> employeeIds = null;
    private Dialog defaultsDialog = null;
    private Dialog reportDialog = null;
    private Dialog customerDialog = null;
    private Dialog servicesDialog = null;
    private Dialog commissionDialog = null;
    private Dialog serviceTimeDialog = null;
    private Dialog commissionPercentDialog = null;
    private Dialog reportChangeDialog = null;
    private Dialog timeOffDialog = null;
    private EditText searchBox = null;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText addressEdit = null;
    private EditText phoneNum = null;
    private EditText noteLabelEdit = null;
    private EditText editField = null;
    private Button addNoteButton = null;
    private Button addButton = null;
    private Button deleteButton = null;
    private Button addCustomerButton = null;
    private Button refreshButton = null;
    private Database database = null;

    // Shades every other agenda row
    private class AgendaCursorAdapter extends SimpleCursorAdapter {
        public AgendaCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // Both branches set a background because list rows are recycled through convertView.
            // If one branch left the background alone, a reused row would keep the shading of its
            // previous position. 16777215 is 0x00FFFFFF, whose alpha byte is zero, so even rows
            // are fully transparent.
            if (position % 2 == 0) {
                row.setBackgroundColor(16777215);
            } else {
                row.setBackground(MainActivity.this.getResources()
                        .getDrawable(R.drawable.agendacolor));
            }
            return row;
        }
    }

    // Shades every other list row
    private class ListCursorAdapter extends SimpleCursorAdapter {
        public ListCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layout, cursor, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // Both branches set a background because recycled rows would otherwise keep the
            // shading from their previous position. 16777215 has a zero alpha byte, so even rows
            // are transparent.
            if (position % 2 == 0) {
                row.setBackgroundColor(16777215);
            } else {
                row.setBackground(MainActivity.this.getResources()
                        .getDrawable(R.drawable.listcolor));
            }
            return row;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        firstNames = new ArrayList<>();
        employeeIds = new ArrayList<>();
        // The database is opened only if this instance has none yet.
        if (database == null) {
            (database = new Database(this)).open();
        }
        allId = getString(R.string.allid);
        allEmployees = getString(R.string.allemployees);
        // Mode 0 is Context.MODE_PRIVATE. The "Employees" file holds both settings and auth
        // values.
        preferences = getSharedPreferences("Employees", 0);
        agendaManager = new AgendaManager(this, 25, database);
        orderHelper = new OrderHelper(this, 50, database);
        reportHelper = new ReportHelper(this, 91, database);
        settingsHelper = new SettingsHelper(this, preferences);
        // Registration prompting is on unless it was turned off earlier.
        Global.registerPrompt = preferences.getBoolean("RegisterPrompt", true);
        Global.merchantSms = preferences.getString("MerchantSMS", "none");
        Global.smsMessage = preferences.getString("SMSMessage", "NONE");
        // Block until the accounts permission has been granted
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
            requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, 100);
            // Polls once a second and leaves only after the permission is granted. The account
            // lookup below therefore always runs with the permission in place.
            while (checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}
            }
        }
        // Global.accountLinked is set here and read later to choose the customer and service row
        // layouts and whether stored auth values are loaded. It must be set before the adapters
        // are built.
        if ((account = AccountLookup.find(this)) != null) {
            Global.accountLinked = true;
        }
        Global.lastAppointment = preferences.getLong("lastAppt", 0L);
        Global.lastNote = preferences.getLong("lastNote", 0L);
        setContentView(R.layout.appointment);
        calendarView = (RobotoCalendarView) findViewById(R.id.robotoCalendarPicker);
        imageView = (ImageView) findViewById(R.id.image);
        circleView = (ImageView) findViewById(R.id.circle);
        (searchBox = (EditText) findViewById(R.id.boxa)).addTextChangedListener(searchWatcher);
        (weekView = (WeekView) findViewById(R.id.weekView)).setDefaultEventColor(-1);
        weekView.setEventTextColor(-1);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so these values pass through unchanged: a 1 px
        // column gap and an 18 px text size, whatever the screen density.
        weekView.setColumnGap((int) TypedValue.applyDimension(0, 1.0F, getResources().getDisplayMetrics()));
        weekView.setTextSize((int) TypedValue.applyDimension(0, 18.0F, getResources().getDisplayMetrics()));
        weekView.setMonthChangeListener(this);
        weekView.setOnEventClickListener(this);
        weekView.setEventLongPressListener(this);
        weekView.setEmptyViewLongPressListener(this);
        weekView.setEmptyViewClickListener(this);
        weekView.setWalkInListener(this);
        weekView.M();
        weekView.K(8.0);
        int visibleDays = preferences.getInt("VisibleDays", 0);
        // Zero or a missing key keeps the WeekView default day count.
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
        // The "all employees" entry supplies the highlight colour and is the employee selected at
        // startup.
        highlightColor = (employeeCalendar = new EmployeeCalendar(this, 209, preferences, weekView)).getEmployeeColor(allId);
        employeeCalendar.selectEmployee(allId, getString(R.string.allemployees));
        (Global.actionBar = getActionBar()).setDisplayOptions(18);
        Global.actionBar.setCustomView(R.layout.action);
        Global.actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#e0e0e0")));
        AssetManager assets = getAssets();
        // fontPath keeps the regular face unless useStandardFont() returns false. The typefaces
        // below are loaded once per onCreate.
        String fontPath = "fonts/RobotoSlab-Regular.ttf";
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/RobotoSlab-Regular.ttf");
        ((TextView) Global.actionBar.getCustomView().findViewById(R.id.mytext2)).setTypeface(typeface);
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Bold.ttf");
        ((TextView) Global.actionBar.getCustomView().findViewById(R.id.mytext)).setTypeface(boldTypeface);
        AssetManager employeeAssets;
        if (useStandardFont()) {
            employeeAssets = getAssets();
        } else {
            employeeAssets = getAssets();
            fontPath = "fonts/ElegantDragon.ttf";
        }
        Typeface employeeTypeface = Typeface.createFromAsset(employeeAssets, fontPath);
        ((TextView) Global.actionBar.getCustomView().findViewById(R.id.myemployee))
                .setTypeface(employeeTypeface);
        ((Button) findViewById(R.id.today)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv1)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv2)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv4)).setOnClickListener(this);
        ((Button) findViewById(R.id.adv8)).setOnClickListener(this);
        (showMenuButton = (Button) findViewById(R.id.showmenu)).setOnClickListener(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
        View view = inflater.inflate(R.layout.setup, null, false);
        smsCheckBox = (CheckBox) view.findViewById(R.id.checkSMS);
        // These controls live in the inflated setup view, not the activity layout, so they are
        // found through that view.
        this.popupCheckBox = (CheckBox) view.findViewById(R.id.popup);
        hoursLabel = (TextView) view.findViewById(R.id.hours);
        ((Button) view.findViewById(R.id.viewaddress)).setOnClickListener(this);
        (addCustomerButton = (Button) view.findViewById(R.id.addcustomer)).setOnClickListener(this);
        (refreshButton = (Button) view.findViewById(R.id.refresh)).setOnClickListener(this);
        ((Button) view.findViewById(R.id.cancel)).setOnClickListener(this);
        (addButton = (Button) view.findViewById(R.id.add)).setOnClickListener(this);
        (startOrderButton = (Button) view.findViewById(R.id.startorder)).setOnClickListener(this);
        (addNoteButton = (Button) view.findViewById(R.id.addnote)).setOnClickListener(this);
        (deleteButton = (Button) view.findViewById(R.id.delnote)).setOnClickListener(this);
        phoneNum = (EditText) view.findViewById(R.id.phone);
        firstNameEdit = (EditText) view.findViewById(R.id.firstname);
        lastNameEdit = (EditText) view.findViewById(R.id.lastname);
        addressEdit = (EditText) view.findViewById(R.id.address1);
        linkedText = (TextView) view.findViewById(R.id.linked);
        beforeInput = (EditText) view.findViewById(R.id.before);
        endTimeEdit = (EditText) view.findViewById(R.id.endtime);
        endTimeEdit2 = (EditText) view.findViewById(R.id.endtime2);
        endTimeEdit3 = (EditText) view.findViewById(R.id.endtime3);
        (employeeSpinner = (TextView) view.findViewById(R.id.spinnerEmployee)).setOnClickListener(this);
        editField = (EditText) view.findViewById(R.id.edit);
        firstNameEdit.setInputType(532576);
        lastNameEdit.setInputType(532576);
        addressEdit.setInputType(532512);
        String locale = Locale.getDefault().toString();
        new StringBuilder().append("Locale:").append(locale);
        // SMS reminders are only offered for the US locale
        if (locale.contains("en_US")) {
            Global.usLocale = true;
        } else {
            Global.usLocale = false;
            smsCheckBox.setVisibility(4);
            beforeInput.setVisibility(4);
            ((TextView) view.findViewById(R.id.hours)).setVisibility(4);
        }
        noteLabelEdit = (EditText) view.findViewById(R.id.noteviewlabel);
        AppUtils.setupDialog(customerDialog = new Dialog(this), view);
        defaultsDialog = new Dialog(this);
        View defaultsView = inflater.inflate(R.layout.defaults, null, false);
        AppUtils.setupDialog(defaultsDialog, defaultsView);
        servicesDialog = new Dialog(this);
        View servicesView = inflater.inflate(R.layout.services, null, false);
        AppUtils.setupDialog(servicesDialog, servicesView);
        reportDialog = new Dialog(this);
        View reportsView = inflater.inflate(R.layout.reports, null, false);
        AppUtils.setupDialog(reportDialog, reportsView);
        timeOffDialog = new Dialog(this);
        View timeOffView = inflater.inflate(R.layout.timeoff, null, false);
        AppUtils.setupDialog(timeOffDialog, timeOffView);
        serviceTimeDialog = new Dialog(this);
        View serviceTimeView = inflater.inflate(R.layout.servicetime, null, false);
        AppUtils.setupDialog(serviceTimeDialog, serviceTimeView);
        commissionDialog = new Dialog(this);
        View commissionsView = inflater.inflate(R.layout.commissions, null, false);
        AppUtils.setupDialog(commissionDialog, commissionsView);
        commissionPercentDialog = new Dialog(this);
        View commissionPercentView = inflater.inflate(R.layout.commissionpercent, null, false);
        AppUtils.setupDialog(commissionPercentDialog, commissionPercentView);
        reportChangeDialog = new Dialog(this);
        View reportChangeView = inflater.inflate(R.layout.reportchange, null, false);
        AppUtils.setupDialog(reportChangeDialog, reportChangeView);
        // Every adapter starts with a null cursor, and the lists stay empty until a cursor is
        // supplied. agendaManager.load() runs only after the agenda adapter is in place.
        setListAdapter(agendaAdapter = new AgendaCursorAdapter(context, R.layout.agenda, null,
                new String[]{"name", "email", "phone", "id"},
                new int[]{R.id.name, R.id.email,
                R.id.phone, R.id.id}, 0));
        agendaManager.load();
        // The unlinked variants of the customer and service rows are the layouts ending in "a".
        int customerLayout = !Global.accountLinked ? R.layout.customerlista
                : R.layout.customerlist;
        customerAdapter = new ListCursorAdapter(context, customerLayout, null, new String[]{"name", "id", "phone", "email"},
                new int[]{R.id.name, R.id.id,
                R.id.phone, R.id.email}, 0);
        ListView customerList = (ListView) view.findViewById(R.id.listview);
        customerList.setOnItemClickListener(this);
        customerList.setAdapter(customerAdapter);
        notesAdapter = new ListCursorAdapter(context, R.layout.orderlist, null, new String[]{"name", "phone", "email", "id"},
                new int[]{R.id.name, R.id.phone,
                R.id.email, R.id.id}, 0);
        ListView noteList = (ListView) view.findViewById(R.id.noteview);
        noteList.setOnItemClickListener(this);
        noteList.setAdapter(notesAdapter);
        int serviceLayout = !Global.accountLinked ? R.layout.servicelista : R.layout.servicelist;
        defaultServiceAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        // These lists are looked up inside the dialogs rather than the activity layout, so the
        // dialogs must be set up before this point.
        ListView defaultServiceList = (ListView) defaultsDialog.findViewById(R.id.defaultserviceview);
        defaultServiceList.setOnItemClickListener(this);
        defaultServiceList.setAdapter(defaultServiceAdapter);
        employeesAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView employeeList = (ListView) defaultsDialog.findViewById(R.id.employees);
        employeeList.setOnItemClickListener(this);
        employeeList.setAdapter(employeesAdapter);
        serviceAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView serviceList = (ListView) view.findViewById(R.id.serviceview);
        serviceList.setOnItemClickListener(this);
        serviceList.setAdapter(serviceAdapter);
        showServiceAdapter = new ListCursorAdapter(context, serviceLayout, null, new String[]{"name", "price", "itemid"},
                new int[]{R.id.name, R.id.phone,
                R.id.id}, 0);
        ListView showServiceList = (ListView) defaultsDialog.findViewById(R.id.showserviceview);
        showServiceList.setOnItemClickListener(this);
        showServiceList.setAdapter(showServiceAdapter);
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
        ListView commissionList = (ListView) commissionDialog.findViewById(R.id.employeecommissionview);
        commissionList.setOnItemClickListener(this);
        commissionList.setAdapter(commissionAdapter);
        ListView reportList = (ListView) reportDialog.findViewById(R.id.reportlist);
        reportAdapter = new ListCursorAdapter(context, R.layout.reportlist, null,
                new String[]{"name", "order", "date", "service", "amt", "tip", "owner", "extra"},
                new int[]{R.id.name, R.id.order,
                R.id.date, R.id.service, R.id.amt,
                R.id.tip, R.id.owner,
                R.id.itemtotal}, 0);
        reportList.setOnItemClickListener(this);
        reportList.setAdapter(reportAdapter);
        AppUtils.loadSettings(preferences);
        Pushy.listen(this);
        if (!Global.accountLinked) {
            // An empty store yields "X" for all three values, which is the marker tested just
            // below.
            Global.authToken = preferences.getString("authToken", "X");
            Global.authData = preferences.getString("authData", "X");
            Global.merchantId = preferences.getString("merchantId", "X");
            new StringBuilder().append("jGlobal.authData:").append(Global.authData);
            new StringBuilder().append("jGlobal.authToken:").append(Global.authToken);
            new StringBuilder().append("merchantId:").append(Global.merchantId);
            // Without a linked account, "X" marks that no token has been stored yet. In that case
            // onCreate ends here, so the intro, the update check and the database upgrade wait
            // until a token exists. The Pushy listener and settings above have already run.
            if (Global.authToken.equals("X")) {
                return;
            }
        }
        // First launch: show the introduction once
        if (preferences.getString("doneIntro", "X").equals("X")) {
            // The marker is saved before the intro is shown, so an interrupted intro is not
            // repeated.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("doneIntro", "done");
            editor.apply();
            new IntroGuide(context).showIntro();
        }
        // After an app update: notify, remember the new version and show what changed
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // A missing key reads as 0, so a fresh install also takes this path. On a first
            // launch, both the intro and the what's-new screen are shown. The new version is saved
            // before the guide is shown and the database is upgraded.
            if (preferences.getInt("versionCode", 0) != versionCode) {
                AppUtils.request(context, null, 109);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("versionCode", versionCode);
                editor.apply();
                new IntroGuide(context).showWhatsNew();
                database.upgrade();
            }
        } catch (Exception ignored) {}
    }
}
