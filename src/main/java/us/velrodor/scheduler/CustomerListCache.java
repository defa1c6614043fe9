/*
 * Keeps a customer list for autocomplete, fetched page by page from the merchant's customers
 * endpoint into the ScheduleDatabase store and rebuilt from that store into in-memory cursors.
 * Callers set filters or request a refresh, then call startReload. CustomerRefreshTask downloads,
 * loads and filters off the main thread, publishes the result as the snapshot and broadcasts a
 * status code. After that broadcast a caller takes its own copy with copySnapshot and reads rows
 * by position through the getters, which all read that copy. The busy, fetchPending and
 * filterActive flags and the cursor fields are shared between the task thread and the caller's
 * thread. fetchAddress runs on its own and only shows one customer's address as a toast.
 */
package us.velrodor.scheduler;

import agenda.util.AppState;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import app.schedule.store.ScheduleDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Keeps customers for autocomplete. cachedCursor holds every stored row, filteredCursor the rows
 * passing the filters, snapshotCursor whichever of them the last refresh published, and
 * outputCursor the copy handed to callers. Status goes out as "us.velrodor.refresh" with data =
 * broadcastBase + 0..4.
 */
public class CustomerListCache  {

    /**
     * Either a separate cursor built by applyFilters or the very same object as cachedCursor when
     * every filter string is empty; closeFilteredCursor depends on that identity check.
     */
    private MatrixCursor filteredCursor = null;
    private MatrixCursor cachedCursor = null;
    /**
     * Holds the latest copySnapshot result, and every position getter reads this cursor.
     */
    private MatrixCursor outputCursor = null;
    private MatrixCursor snapshotCursor =null;
    private Context context = null;
    /**
     * Status codes sent: +0 after an unfiltered refresh, +1 after a filtered one with rows, +2
     * after a filtered one with none, +3 while a download pages, +4 when a download reaches its
     * last page.
     */
    private int broadcastBase=0;
    /**
     * The four filters are compared as given against the lowercased name and email and against the
     * digit-only phone. An empty string turns that filter off. applyFilters calls length() on
     * each, so setFilters must have run before a filtered refresh.
     */
    private String firstNameFilter = null;
    private String lastNameFilter = null;
    private String emailFilter = null;
    private String phoneFilter = null;
    /**
     * Set only by setFilters and cleared by invalidateCache and requestRefresh; while false a
     * refresh publishes the whole cache.
     */
    public boolean filterActive=false;
    /**
     * Set by requestRefresh; the next refresh task then downloads from the server even if the
     * store already has rows, and clears it.
     */
    private boolean fetchPending=false;
    /**
     * True while a refresh task runs; a task that sees it set waits one 200 ms pause and then runs
     * anyway.
     */
    public boolean busy=false;
    private ScheduleDatabase source = null;

//
// cachedCursor - holds the unfiltered cache of the customer list
// filteredCursor - holds the filtered cache of a the customer list
//
// when autocompletetext calls copySnapshot, return a copy of the current filtered cursor OR the full customer cache if no filter was created.
//
    public CustomerListCache(Context contextIncoming,int base,ScheduleDatabase database) {
        context=contextIncoming;
        this.broadcastBase=base;
        filterActive=false;
        source=database;
    }

    //go out and fetch the customers
    private void downloadCustomers() {
        // One Intent serves every broadcast of the download: its data extra stays broadcastBase+3
        // for progress updates until the last page replaces it with broadcastBase+4.
        Intent refresh = new Intent("us.velrodor.refresh");

        // Starting at 0 means the first full page always sends a progress broadcast.
        long lastSent = 0;

        refresh.putExtra("data", broadcastBase+3);
        long now = 0;
        String urlSuffix = "";
        String customersUrl = "";
        JSONObject page = null;
        JSONArray customers = null;
        JSONObject customer = null;

        // Any exception while paging or parsing a page ends the whole download with no completion
        // broadcast, and pages already inserted stay in the store. A failure inside one customer
        // only skips that customer.
        try {
            int offset = 0;

            // loop until a page returns fewer than 100 customers.
            while (true) {
                //calculate pauses in loading to give user something to look at
                now = System.currentTimeMillis();

                // Pages come 100 at a time in last-name order. A 250-customer list takes offsets
                // 0, 100 and 200, and the last page returns 50 rows.
                urlSuffix = "/v3/merchants/" + AppState.merchantId + "/customers?expand=phoneNumbers,emailAddresses&orderBy=lastName%20ASC&limit=100&offset="+offset;

                customersUrl = AppState.apiBaseUrl + urlSuffix;
                page = null;

                String reply = AppUtils.httpGet(customersUrl);

                // nothing returned, stop loading
                if (android.text.TextUtils.isEmpty(reply)) {
                    // Ends the download with no broadcast. On the first page this happens before
                    // clearCache, so the stored customers stay as they were; on later pages the
                    // earlier pages remain stored.
                    return;
                }

                page = (JSONObject) new JSONTokener(reply).nextValue();

                customers = page.getJSONArray("elements");
                // the stored customers are replaced only once the first page has arrived
                if (offset == 0) source.clearCache();

                for (int r = 0; r < customers.length(); r++) {
                    try {
                        customer = customers.getJSONObject(r);
                        String id = null;
                        String firstName = "";
                        String phone = "";
                        String lastName = "";
                        String email = "";

                        // The id is the key stored with each row, so a customer without one is
                        // skipped.
                        if (customer.has("id")) {
                            id = customer.getString("id");
                        } else {
                            continue;
                        }

                        if (customer.has("phoneNumbers")) {
                            // The expanded phoneNumbers value is read back as a string and parsed
                            // again as an object with an elements array; only the first number is
                            // kept.
                            JSONObject phoneNumbers = (JSONObject) new JSONTokener(customer.getString("phoneNumbers")).nextValue();
                            JSONArray phoneList = phoneNumbers.getJSONArray("elements");
                            if (phoneList.length() > 0) {
                                JSONObject firstPhone = phoneList.getJSONObject(0);
                                if (firstPhone.has("phoneNumber")) {
                                    phone = firstPhone.getString("phoneNumber");
                                    // \W strips every character that is not a letter, digit or
                                    // underscore, so "(555) 123-4567" becomes "5551234567", which
                                    // is what the phone filter later matches against.
                                    phone = phone.replaceAll("[\\W]", "");
                                }
                            }

                        }

                        if (customer.has("emailAddresses")) {
                            JSONObject emailAddresses = (JSONObject) new JSONTokener(customer.getString("emailAddresses")).nextValue();
                            JSONArray emailList = emailAddresses.getJSONArray("elements");
                            if (emailList.length() > 0) {
                                JSONObject firstEmail = emailList.getJSONObject(0);
                                if (firstEmail.has("emailAddress")) {
                                    email = firstEmail.getString("emailAddress").trim();
                                }
                            }

                        }

                        if (customer.has("firstName")) {
                            firstName = customer.getString("firstName");
                        } else {
                            // Missing names get a placeholder and blank ones become "none" below,
                            // so neither name part is ever empty and splitting on "::" keeps first
                            // and last name in the first two positions.
                            firstName = "(no first name)";
                        }

                        if (customer.has("lastName")) {
                            lastName = customer.getString("lastName");
                        } else {
                            lastName = "(no last name)";
                        }


                        //does not like null in the values format

                        if (null == firstName) {
                            firstName = " ";
                        }

                        if (null == lastName) {
                            lastName = " ";
                        }

                        //does not like null if none available
                        if (firstName.trim().equals("")) {
                            firstName = "none";
                        }

                        if (lastName.trim().equals("")) {
                            lastName = "none";
                        }

                        // data field in "first name"::"last name"::"phone"::"email"
                        String dataField = firstName.trim() + "::" + lastName.trim() + "::" + phone + "::" + email;

                        // Example: first "Anna", last "Smith", phone "5551234567" and no email
                        // store "Anna::Smith::5551234567::", which loadCustomerRows later splits
                        // into three parts.
                        source.insertCache(id,dataField);

                    } catch (Exception e) {
                        // if an error happens catch it and continue

                    }
                }
                // A short page is the last one. A list whose size is an exact multiple of 100 ends
                // with an empty page, which also lands here.
                if (customers.length() < 100) {

                    //cache complete so tell screen to reload list.

                    refresh.putExtra("data", broadcastBase+4);
                    context.sendBroadcast(refresh);
                    break;
                }
                // now and lastSent are milliseconds, so 45 * 60 is 2700 ms: after the first page,
                // progress broadcasts go out at most once every 2.7 seconds of paging.
                if (now - lastSent > 45 * 60) {
                    context.sendBroadcast(refresh);
                    lastSent = now;
                }
                offset = offset + 100;

            }
        } catch (Exception e) {
            // stop loading on error
        }

    }

    //build the filtered cursor from the cache

    private void applyFilters() {

        // Kept rows are numbered 1, 2, 3… afresh instead of keeping the cache's _id values.
        int filteredId=1;

        // A filter counts as active only when its string is non-empty.
        boolean bFirst = false;
        boolean bLast = false;
        boolean bEmail=false;
        boolean bPhone=false;

        //determine which filters are active
        if (firstNameFilter.length() > 0) {
            bFirst = true;
        }

        if (lastNameFilter.length() > 0) {
            bLast = true;
        }

        if (emailFilter.length() > 0) {
            bEmail = true;
        }

        if (phoneFilter.length() > 0) {
            bPhone = true;
        }

        String lowerCaseName="",
                lowerCaseEmail="";

        // With no cache loaded, both cursors become empty, so later reads find zero rows instead
        // of null.
        if (cachedCursor==null) {
            cachedCursor = new MatrixCursor(new String[]{"_id", "name", "id", "phone", "email"});
            filteredCursor = new MatrixCursor(new String[]{"_id", "name", "id", "phone", "email"});
            return;
        }

        // Rewinds first, because an earlier pass left the cache cursor after its last row.
        cachedCursor.moveToFirst();

        //if no filters are active then filteredIndex=cache index.
        if (bFirst == false && bLast == false && bEmail == false && bPhone == false) {

            //no filters applied so just return cache
            closeFilteredCursor();

            // The cache object itself becomes the filtered cursor, not a copy; closeFilteredCursor
            // skips it so the cache is never closed through this alias.
            filteredCursor = cachedCursor;
            return;
        }

        closeFilteredCursor();

        filteredCursor = new MatrixCursor(new String[]{"_id", "name", "id", "phone", "email"});

        // Columns follow the fixed cache layout _id, name, id, phone, email built by
        // loadCustomerRows.
        int nameColumn = cachedCursor.getColumnIndex("name");
        int phoneColumn = cachedCursor.getColumnIndex("phone");
        int emailColumn = cachedCursor.getColumnIndex("email");
        int idColumn = cachedCursor.getColumnIndex("id");

        // names are stored as "last, first": the first name filter matches after the comma, the last name filter at the start

        String firstNameMatch=", "+firstNameFilter;

        while (cachedCursor.isAfterLast() == false) {
            // Name and email are lowercased here while the filters are used as given. The phone
            // column holds "digits - email", so the phone filter is a prefix test on the digits.
            lowerCaseName = cachedCursor.getString(nameColumn).toLowerCase();
            String properCaseName = cachedCursor.getString(nameColumn);
            String phone = cachedCursor.getString(phoneColumn);
            lowerCaseEmail = cachedCursor.getString(emailColumn).toLowerCase();

            //apply full name first

            if ((bFirst == true && lowerCaseName.contains(firstNameMatch) == false)) {
                // Example with first-name filter "an": "smith, anna" contains ", an" and passes,
                // while "smith, dan" does not, because the comma ties the filter to the start of
                // the first name.
                cachedCursor.moveToNext();
                continue;
            }

            // Last name, email and phone are prefix tests, and any active one failing skips the
            // row.
            if (
                    (bLast == true && lowerCaseName.startsWith(lastNameFilter) == false) ||
                            (bEmail == true && lowerCaseEmail.startsWith(emailFilter) == false) ||
                            (bPhone == true && phone.startsWith(phoneFilter) == false)
                    ) {
                cachedCursor.moveToNext();
                continue;
            }

            // put filter results into a matrixcursor
            filteredCursor.addRow(new Object[]{filteredId, properCaseName, cachedCursor.getString(idColumn), phone, (lowerCaseEmail)});

            // Only kept rows advance the counter, so the ids stay contiguous.
            filteredId++;

            cachedCursor.moveToNext();
        }
    }

    /**
     * Rebuilds cachedCursor from every stored row and returns its row count. When the store is
     * empty, an older cachedCursor is kept and its count returned, and with none loaded the result
     * is 0.
     */
    private int loadCustomerRows() {

        Cursor sourceCursor = source.getAllCache();

        int index = 1;

        if (sourceCursor.getCount()>0) {


            int customerIdx = sourceCursor.getColumnIndex("customer");
            int dataidx=sourceCursor.getColumnIndex("data");

            // Closing the old cache also closes snapshotCursor or filteredCursor when they point
            // at it; the refresh task republishes the snapshot afterwards.
            if (cachedCursor!=null)
                cachedCursor.close();

            cachedCursor = new MatrixCursor(new String[]{"_id", "name", "id", "phone", "email"});
            String data= "";

            while (!sourceCursor.isAfterLast()) {
                try {
                    data=sourceCursor.getString(dataidx);
                    String parts[] = data.split("::");
                    if (parts.length==4) {
                        cachedCursor.addRow(new Object[]{index++, parts[1] + ", " + parts[0], sourceCursor.getString(customerIdx), parts[2] + " - " + parts[3], parts[3]});
                    }
                    else if (parts.length==3) {
                        cachedCursor.addRow(new Object[]{index++, parts[1] + ", " + parts[0], sourceCursor.getString(customerIdx), parts[2] + " - ","" });
                    }
                    else if (parts.length==2) {
                        cachedCursor.addRow(new Object[]{index++, parts[1] + ", " + parts[0], sourceCursor.getString(customerIdx), " - ", ""});
                    }
                } catch (Exception e) {
                    // bad customer data, skip the row
                }
                // Advances even after a failed row, so one bad entry cannot stall the loop.
                sourceCursor.moveToNext();
            }
            sourceCursor.close();
        }
        else sourceCursor.close();

        if (cachedCursor==null)
            return 0;

        return cachedCursor.getCount();
    }

    /**
     * Closes and drops every cursor, including the copy last returned by copySnapshot, and clears
     * busy; the getters then return their defaults until the next copy.
     */
    public void release() {

        if (filteredCursor != null)
            filteredCursor.close();


        filteredCursor = null;

        if (cachedCursor != null)
            cachedCursor.close();

        cachedCursor = null;

        if (outputCursor != null)
            outputCursor.close();

        outputCursor = null;

        if (snapshotCursor != null)
            snapshotCursor.close();

        snapshotCursor = null;

        busy = false;
    }

    /**
     * Each call starts a new task whose work depends on fetchPending, filterActive and whether a
     * cache is loaded; its onPostExecute sends a status broadcast.
     */
    public void startReload() {
        new CustomerRefreshTask().execute();
    }

    public int getCachedCount() {
        if (cachedCursor==null)
            return 0;
        return cachedCursor.getCount();
    }

    // the filtered cursor may be the published snapshot or the cache itself, which stay open
    private void closeFilteredCursor() {
        if (filteredCursor != null && filteredCursor != snapshotCursor && filteredCursor != cachedCursor)
            filteredCursor.close();
    }

    //copy the snapshot cursor to a new matrixcursor. If a filter is active, the snapshot only holds the filtered customers.

    public MatrixCursor copySnapshot() {
        try {

            // A filtered cursor that is no longer the published snapshot is closed here, since
            // nothing else reads it.
            closeFilteredCursor();

            // The previous copy is closed, so a caller must stop using a cursor it got earlier
            // once a new copy is requested.
            if (outputCursor != null)
                outputCursor.close();

            outputCursor = new MatrixCursor(new String[]{"_id", "name", "id", "phone", "email"});
            // Before anything is published the caller gets an empty cursor, never null.
            if (snapshotCursor == null)
                return outputCursor;

            Object data[] = null;
            int columnCount = snapshotCursor.getColumnCount();

            if (snapshotCursor.moveToFirst() == true) {
                do {
                    data = new Object[columnCount];

                    data[0] = snapshotCursor.getInt(0); // _id needed for cusor adapter in autocompletetext

                    //copies everything
                    data[1] = snapshotCursor.getString(1);
                    data[2] = snapshotCursor.getString(2);
                    data[3] = snapshotCursor.getString(3);
                    data[4] = snapshotCursor.getString(4);

                    outputCursor.addRow(data);

                } while (snapshotCursor.moveToNext() != false);
            }

            // Left on its first row so the caller can read it without moving it.
            outputCursor.moveToFirst();
        } catch(Exception e) {
            // return what was copied so far
        }

        return outputCursor;
    }

    public String getEmail(int position) {
        if (outputCursor==null)
            return "";
        // Position indexes the last copy; the call also moves that copy's cursor, which the caller
        // holds too.
        outputCursor.moveToPosition(position);
        int idx=outputCursor.getColumnIndex("email");
        return outputCursor.getString(idx);
    }

    public String getId(int position) {
        if (outputCursor==null)
            return "";
        outputCursor.moveToPosition(position);
        int idx=outputCursor.getColumnIndex("id");
        return outputCursor.getString(idx);
    }
    public String getName(int position) {
        // The default keeps the "last, first" shape of real names.
        if (outputCursor==null)
            return "Unknown, Unknown";
        outputCursor.moveToPosition(position);
        int idx=outputCursor.getColumnIndex("name");
        return outputCursor.getString(idx);
    }
    public String getPhone(int position) {
        if (outputCursor==null)
            return "";
        outputCursor.moveToPosition(position);
        // Returns the combined "digits - email" text built by loadCustomerRows, not the phone
        // alone.
        int idx=outputCursor.getColumnIndex("phone");
        return outputCursor.getString(idx);
    }

    public class CustomerRefreshTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... nothing) {
            // A running task delays this one by a single 200 ms pause, after which this task goes
            // on whether or not the other has finished.
            if (busy==true) {
                //wait 200 milliseconds
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }

            }

            busy=true;
            try {

                // A pending fetch downloads first, then publishes the whole cache and returns
                // without filtering, even when filterActive is set.
                if (fetchPending == true) {
                    fetchPending=false;
                    downloadCustomers();
                    int cnt=loadCustomerRows();
                    // If nothing could be loaded, the previous snapshot stays published.
                    if(cnt==0)
                        return null;

                    snapshotCursor = cachedCursor;
                    return null;
                }

                // if the list has never been loaded, then load it.
                if ((cachedCursor == null || cachedCursor.getCount() == 0)) {
                    // The store is tried first, and the server is contacted only when the store is
                    // empty.
                    if(loadCustomerRows()==0) {
                        downloadCustomers();
                        int cnt=loadCustomerRows();
                        if(cnt==0)
                            return null;

                        // Execution continues after this, so the filter step below may still
                        // replace the snapshot.
                        snapshotCursor = cachedCursor;
                    }
                }

                // Without a cache the snapshot is cleared, so copySnapshot hands out an empty
                // cursor.
                if (cachedCursor==null) {
                    snapshotCursor = null;
                    return null;
                }

                if (filterActive==false) {

                    snapshotCursor = cachedCursor;
                    return null;
                }

                // The filter strings are set here, because filterActive becomes true only in
                // setFilters.
                applyFilters();
                snapshotCursor = filteredCursor;
            } catch (Exception e) {
                // leave the snapshot as it is
            }
            return null;

        }
        protected void onPostExecute(Void unused) {
            busy=false;
            int data=broadcastBase;

            Intent refresh = new Intent("us.velrodor.refresh");

            // Example with broadcastBase 10: an unfiltered refresh sends 10, a filtered one with
            // matches 11, and a filtered one with none 12.
            if (filterActive==true) {
                if (snapshotCursor==null || snapshotCursor.getCount()==0)
                    data=broadcastBase+2;
                else
                    data=broadcastBase+1;
            }
            refresh.putExtra("data",data);
            context.sendBroadcast(refresh);
        }

    }

    /**
     * Clears the filter and the busy flag. With resetCache the cache reference is dropped, so the
     * next refresh rebuilds it from the store rather than the server.
     */
    public void invalidateCache(boolean resetCache) {
        filterActive=false;
        busy=false;

        if (resetCache) {
            cachedCursor = null;
        }
    }
    /**
     * Only marks work for the next startReload, which then downloads from the server; nothing runs
     * until that call.
     */
    public void requestRefresh() {

        //tell the cache to be reloaded on the next change
        filterActive=false;
        busy=false;
        fetchPending=true;
        cachedCursor=null;
    }


    // set the filter strings for the cache

    public void setFilters(String txtFirst, String txtLast, String txtEmail, String txtPhone) {

        firstNameFilter = txtFirst;
        lastNameFilter = txtLast;
        emailFilter = txtEmail;
        phoneFilter = txtPhone;

        // Takes effect on the next startReload; when all four strings are empty, the filtered
        // cursor becomes the cache itself.
        filterActive = true;


    }

    /**
     * Runs a separate task that only shows the address as a long toast and touches neither the
     * cursors nor the busy flag.
     */
    public void fetchAddress(String id) {

        AsyncTask<String, Void, Void> task = new AddressFetchTask();
        task.execute(id);

    }

    private class AddressFetchTask extends AsyncTask<String, Void, Void> {

        /**
         * The parts start empty, so missing fields leave blank slots between the commas.
         */
        String address1 = "";
        String address2 = "";
        String address3 = "";
        String city = "";
        String state = "";
        String zip = "";
        /**
         * Stays as shown when the request or parsing throws, since fullAddress is assigned only
         * after parsing succeeds.
         */
        String fullAddress="ERROR GETTING ADDRESS";

        protected Void doInBackground(String... params) {
            String customerId = params[0];

            try {

                String urlSuffix = "/v3/merchants/" + AppState.merchantId + "/customers/" + customerId + "?expand=addresses";

                String customersUrl = AppState.apiBaseUrl + urlSuffix;

                String result = AppUtils.httpGet(customersUrl);

                // nothing returned, keep the error text
                if (TextUtils.isEmpty(result)) {
                    // Returns before fullAddress is assigned, so the error text is shown.
                    return null;
                }

                JSONObject customer = new JSONObject(result);

                // parse the first address, if any

                if (customer.has("addresses")) {
                    // Like the phone numbers, addresses are parsed again from a string and only
                    // the first entry is used.
                    JSONObject addresses = (JSONObject) new JSONTokener(customer.getString("addresses")).nextValue();
                    JSONArray addressList = addresses.getJSONArray("elements");
                    if (addressList.length() > 0) {
                        JSONObject firstAddress = addressList.getJSONObject(0);

                        if (firstAddress.has("address1")) {
                            address1 = firstAddress.getString("address1");
                        }

                        if (firstAddress.has("address2")) {
                            address2 = firstAddress.getString("address2");
                        }

                        if (firstAddress.has("address3")) {
                            address3 = firstAddress.getString("address3");
                        }

                        if (firstAddress.has("city")) {
                            city = firstAddress.getString("city");
                        }

                        if (firstAddress.has("state")) {
                            state = firstAddress.getString("state");
                        }

                        if (firstAddress.has("zip")) {
                            zip = firstAddress.getString("zip");
                        }


                    }
                }

                fullAddress = address1 + ", " + address2 + ", " + address3 + ", " + city + ", " + state + ", " + zip;

                // Matches only when every part is empty; "12 Main, , , , , 90210" is shown as it is.
                if (fullAddress.equals(", , , , , ")) {
                    fullAddress = "NO ADDRESS LISTED";
                }
            } catch (Exception e) {
                // keep the error text
            }

            return null;
        }

        protected void onPostExecute(Void x) {
            final   String address=fullAddress;

            // The Handler binds to the thread running onPostExecute, the main thread, so the toast
            // is posted there to run after this callback returns.
            Handler handler = new Handler();

            Runnable showAddress = new Runnable() {

                public void run() {
                  ToastHelper.showToast(context,address,Toast.LENGTH_LONG);
                }

            };

            handler.post(showAddress);
        }

    }

}
