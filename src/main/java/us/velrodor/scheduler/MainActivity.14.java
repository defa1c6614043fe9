package us.velrodor.scheduler;

import accounts.AccountHelper;
import agenda.util.AppState;
import agenda.util.AppointmentEvent;
import android.accounts.Account;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import java.util.Calendar;
import java.util.EmptyStackException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends ListActivity implements
        AdapterView.OnItemClickListener, RobotoCalendarView.CalendarListener,
        View.OnClickListener, WeekView.EventClickListener, WeekView.MonthChangeListener,
        WeekView.EventLongPressListener, WeekView.EmptyViewClickListener,
        WeekView.ScrollListener, WeekView.EmptyViewLongPressListener
{

    public Context context = this;

    private static final String TAG = MainActivity.class.getSimpleName();

    private Account account;
    private CheckBox checkBox;

    private int displayMonth = -1;
    private int displayYear = -1;

    private boolean busy2 = false;
    private int switchMode = 0;

    boolean dirty = false;
    ListCursorAdapter listAdapter = null;
    ListCursorAdapter columnAdapter = null;
    ListCursorAdapter calendarTask = null;
    ListCursorAdapter reportAdapter = null;
    ListCursorAdapter categoriesAdapter = null;

    private final ToastHelper toaster = new ToastHelper();

    private int actionState = 0;
    private AppointmentData pendingEvent = new AppointmentData();
    private int pendingRequests = 0;

    private AppointmentDetails selectedCustomer = null;

    private boolean autoSelect = true;

    public class AppointmentData {

        public String customerId = "";
        public String firstName = "";
        public String lastName = "";
        public String phone = "";
        public String email = "";
        public long eventId = 0L;
        public Calendar eventDate;
        public String status = "none";
        public String duration = "48";
        public AppointmentEvent appointment;

        AppointmentData() {}
    }

    private class AppointmentDetails {

        String id = "";
        String firstName = "";
        String lastName = "";
        String phone = "";
        String email = "";
    }

    private class AgendaCursorAdapter extends SimpleCursorAdapter
    {

        public AgendaCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            // Even rows get a fully transparent background (alpha 0x00), so the parent shows
            // through. Odd rows get the agenda drawable, which makes the rows alternate.
            if (position % 2 == 0)
            {
                v.setBackgroundColor(0x00FFFFFF);
            }
            else
            {
                v.setBackground(getResources().getDrawable(
                        R.drawable.agendacolor));
            }
            return v;
        }

    }

    /**
     * This is the same striping as AgendaCursorAdapter. The only difference is the drawable used
     * for odd rows.
     */
    private class ListCursorAdapter extends SimpleCursorAdapter
    {

        public ListCursorAdapter(Context context, int layout, Cursor c,
                String[] from, int[] to, int flags)
        {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = super.getView(position, convertView, parent);
            if (position % 2 == 0)
            {
                v.setBackgroundColor(0x00FFFFFF);
            }
            else
            {
                v.setBackground(getResources().getDrawable(R.drawable.listcolor));
            }
            return v;
        }

    }

    /**
     * Loads account settings into the shared AppState, then starts the employee sync on the UI
     * thread.
     */
    private class AccountLoadTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected final Void doInBackground(Void... params)
        {
            try
            {
                AccountHelper.AccountInfo noteData = AccountHelper
                        .getAccountInfo(MainActivity.this, account);
                JSONObject settings = noteData.settings;
                // If "base_url" is missing, getString throws before token and merchantId are set.
                // Those two then keep whatever values they held before, because the exception is
                // only logged.
                AppState.baseUrl = settings.getString("base_url");
                AppState.token = noteData.token;
                AppState.merchantId = noteData.merchantId;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The app refuses to run for this merchant
            if (AppState.merchantId.equals("BLOCKED_MERCHANT_ID"))
            {
                throw new EmptyStackException();
            }
            // The employee sync starts only after the background load has finished, so it sees the
            // base URL, token and merchant id set above, or their earlier values if loading
            // failed.
            new EmployeeSyncTask().execute(false);
        }
    }

    private class CustomerLookupTask extends
            AsyncTask<AppointmentEvent, Void, Void>
    {

        @Override
        protected final Void doInBackground(AppointmentEvent... params)
        {
            // Only the first event passed in is used.
            AppointmentEvent event = params[0];
            pendingEvent.eventDate = event.getStart();
            String customerId = loadAppointment(event.getStartTime());

            try
            {
                // Cleared before the request so that an empty reply leaves it null. onPostExecute
                // then resets actionState and skips the refresh.
                selectedCustomer = null;

                String path = "/v3/merchants/" + AppState.merchantId
                        + "/customers/" + customerId
                        + "?expand=phoneNumbers,emailAddresses";
                String reply = AppUtils.httpGet(AppState.baseUrl + path);

                if (TextUtils.isEmpty(reply))
                {
                    return null;
                }
                else
                {
                    String id = "";
                    JSONArray list = null;
                    JSONObject object = new JSONObject(reply);

                    // Created before parsing, so any key absent from the reply leaves that field
                    // as an empty string.
                    selectedCustomer = new AppointmentDetails();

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

                        // The field holds a nested object whose "elements" array lists the
                        // numbers. Only the first entry is read, and an empty array leaves the
                        // phone blank.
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

                        // This follows the same layout as phoneNumbers. Only the first element's
                        // "emailAddress" is taken.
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
                selectedCustomer = new AppointmentDetails();
                // The id "BAD" is a marker that onPostExecute checks to show the not-found toast.
                // Any exception here lands in this branch, including a malformed reply, a network
                // error or a missing "elements" array.
                selectedCustomer.id = "BAD";
                selectedCustomer.firstName = "Customer";
                selectedCustomer.lastName = "Not_In_Clover";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A null customer only happens when the reply was empty. In that case the action is
            // abandoned without refreshing the list.
            if (null == selectedCustomer)
            {
                actionState = 0;
                return;
            }
            // The list is refreshed even for the "BAD" placeholder, so the placeholder name is
            // shown before the toast appears.
            refreshList();
            if (selectedCustomer.id.equals("BAD"))
            {
                toaster.showToast(context,
                        "CUSTOMER NOT FOUND IN CLOVER", 0);
            }
        }
    }

}
