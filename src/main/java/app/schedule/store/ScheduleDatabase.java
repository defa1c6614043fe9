/*
 * Keeps appointments, notes, a per-customer cache and an outbound sync queue in a local SQLite
 * database, and turns many writes into pipe-delimited rows in the Synch table. open() must run
 * before any other method, because it builds the SchemaHelper and sets the database and
 * preferences fields that every query and write uses. Methods that return a Cursor leave it on its
 * first row, and the caller must close it. Methods that return a single value close their own
 * cursor. New appointments and notes, and note updates, queue a Synch row through insertSyncEntry
 * when the JSON lacks a "machineId" key; note writes that carry that key copy the note text into
 * the "Employees" preferences instead.
 */
package app.schedule.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class ScheduleDatabase {

    /* Fields */
    final private Context context;
    /**
     * Writable handle assigned by open(). It stays null until then, so calling any query or write
     * method before open() throws a NullPointerException.
     */
    private SQLiteDatabase database;
    /**
     * Owns the connection. open() closes any earlier helper before replacing it, so a second
     * open() call releases the previous connection first.
     */
    private SchemaHelper helper = null;
    /**
     * The "Employees" preferences file, loaded by open(). saveNote and updateNote write note text
     * into it, keyed by the customer string.
     */
    SharedPreferences preferences = null;


    /*****************/
    /* Class Methods */
    /*****************/

    /* Database Constructor */
    public ScheduleDatabase(Context context) {
        // Only stores the context; the database and preferences stay unset until open() runs.
        this.context = context;
    }


    /* Generates a random ID for rows */
    private int generateId() {
        // The result spans the whole int range, including negative numbers and zero. Nothing here
        // checks it against existing rows.
        Random dice = new Random();
        int uuid = dice.nextInt();
        String msg = "saved with uuid:"+uuid;
        return uuid;
    }


    /* Builds general Synch Entry */
    private void insertSyncEntry(int table, int queryType, JSONObject json) {

        // Builds one Synch row whose data column holds the table code and the query type, followed
        // by sixteen JSON slots in a fixed order, all joined by "|". Each missing key becomes "~".
        // Callers pass table code 1 for appointment changes and 2 for note changes. Example: table
        // 2, type 2 and {"where":"uuid=5"} give "2|2|uuid=5" followed by fifteen "|~".
        ContentValues values = new ContentValues();
        try {
            Calendar cal = Calendar.getInstance();
            // This stime is the time the entry was queued, in epoch milliseconds, not an
            // appointment start time.
            values.put("stime", cal.getTimeInMillis());
            StringBuilder builder = new StringBuilder();
            String divider = "|";
            String spacer = "~";

            // Add all the fields
            if (json.has("where")) builder.append(json.get("where")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("employee")) builder.append(json.get("employee")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("customer")) builder.append(json.get("customer")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("stime")) builder.append(json.get("stime")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("etime")) builder.append(json.get("etime")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("dur")) builder.append(json.get("dur")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("textc")) builder.append(json.get("textc")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("textcb")) builder.append(json.get("textcb")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("texte")) builder.append(json.get("texte")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("texteb")) builder.append(json.get("texteb")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("uuid")) builder.append(json.get("uuid")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("millis")) builder.append(json.get("millis")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("id")) builder.append(json.get("id")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("data")) builder.append(json.get("data")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("status")) builder.append(json.get("status")); else builder.append(spacer);
            builder.append(divider);
            if (json.has("zone")) builder.append(json.get("zone")); else builder.append(spacer);

            // The prefix turns the row into table|type|slot1|…|slot16.
            String data = table+"|"+queryType+"|";
            data += builder.toString();

            values.put("data", data);
        } catch(Exception e) {
            e.printStackTrace();
            // Any JSON read failure drops the whole entry, and callers carry on as if it had been
            // queued.
            return;
        }
        database.insert("Synch", null, values);
    }

    /* Find Appointments With Employee/Data Text */
    public Cursor findAppointmentsByEmployeeAndData(String employee, String dataText) {
        // Only hour and minute are reset; seconds and milliseconds keep their current values.
        // Called at 10:42:37.500, the cut-off becomes 00:00:37.500 today, so most of today's
        // appointments still qualify.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);

        long time = cal.getTimeInMillis();

        // The text is wrapped in % for a substring match and passed as a bound argument rather
        // than spliced into the SQL.
        String pattern = "%"+dataText+"%";
        // ORDER BY rides inside the selection text, which query() places right after WHERE. This
        // only works because the orderBy argument stays null.
        String selection = "(stime >= " + time + " AND data LIKE ?) ORDER BY stime";
        String[] args = new String[] { pattern };

        // The employee string "12345" skips the employee filter and matches every employee's rows;
        // any other value restricts rows to that employee.
        if (!employee.equals("12345")) {
            selection = "(stime >= " + time + " AND employee == ? AND data LIKE ?) ORDER BY stime";
            args = new String[] { employee, pattern };
        }

        String msg = "future query:"+selection;

        // DISTINCT cannot merge rows here, because the unique _id is among the selected columns.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                        "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
                }, selection, args, null, null, null, null, null);

        // An empty result leaves the cursor after the last row. Either way, the caller owns the
        // cursor and must close it.
        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* Find Future Appointments By Customer */
    public Cursor findFutureAppointmentsByCustomer(String customer) {
        // Unlike the start-of-day cut-off above, this uses the current instant, so appointments
        // that started earlier today are excluded.
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        String selection = "(stime >= " + now + " AND customer == ?) ORDER BY stime";

        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                        "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
                }, selection, new String[] { customer }, null,
                null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* Find Last Appointment By Customer */
    public Cursor findLastPastAppointmentByCustomer(String customer) {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // Descending order plus LIMIT 1 keep only the latest appointment that started before now.
        // The cursor is empty when the customer has none.
        String selection = "(stime < " + now + " AND customer == ?) ORDER BY stime DESC LIMIT 1";

        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
        }, selection, new String[] { customer }, null,
                null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* Fetch Appointments By Month */
    public Cursor getAppointmentsForMonth(int year, int month, String employee) {

        Calendar cal = Calendar.getInstance();
        // month is zero-based as in Calendar, and milliseconds keep their current value. Adding
        // one month to month 11 rolls over to month 0 of the next year.
        cal.set(year, month, 1, 0, 0, 0);
        long time = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        long end = cal.getTimeInMillis();

        // Both bounds are inclusive, so an appointment starting exactly at the next month's first
        // instant appears in both months. Rows are ordered by employee, not by time.
        String selection = "(stime >= " + time + " AND stime <= " + end + ") ORDER BY employee";
        String[] args = null;

        if (!employee.equals("12345")) {
            selection = "(stime >= " + time + " AND stime <= " + end + " AND employee == ?) ORDER BY employee";
            args = new String[] { employee };
        }

        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                        "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
                }, selection, args, null,
                null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;

    }

    /* Get note uuid for certain customer */
    public String getNoteUuidByCustomer(String customer) {

        String uuid = "";

        // With no ORDER BY, a customer with several notes yields whichever matching row SQLite
        // returns first.
        Cursor c =  database.query(true, "Notes", new String[] {
                "_id", "customer", "millis", "uuid", "data"
        }, "(customer == ?)", new String[] { customer }, null,
                null, null, null, null);

        // An empty string means the customer has no note; the cursor is closed on both paths.
        if (c.getCount()==0) {
            c.close();
            return "";
        }

        c.moveToFirst();
        // uuid is an INTEGER column, read here as its decimal text.
        uuid = c.getString(c.getColumnIndex("uuid"));
        c.close();

        return uuid;
    }

    /* Get all notes for customer */
    public Cursor getNotesByCustomer(String customer) {
        String sq = "Select * FROM Notes";
        String[] args = null;

        // A null or empty customer skips the WHERE clause and lists every note.
        if ((customer != null) && (customer.length() != 0)) {
            sq += " WHERE (customer = ?)";
            args = new String[] { customer };
        }

        // Newest notes come first, by their millis timestamp.
        sq += " ORDER BY millis DESC";

        Cursor myCursor = database.rawQuery(sq, args);
        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* Find appointments for fold */
    public Cursor findAppointmentsInWindow(long start, long end, String customer) {
        // 21600000 ms is six hours. With start 10:00 and end 11:00, the test becomes stime ≥ 04:00
        // and etime ≤ 17:00, so only appointments lying wholly inside the widened window match.
        long margin = 21600000;
        String selection = "(customer == ? AND stime >= " + (start - margin) + " AND etime <= " + (end + margin) + ")";
        String msg = "fold:" + selection;

        Cursor myCursor = database.query(true,
                "Appointments",
                new String[] {
                        "_id",
                        "employee",
                        "customer",
                        "stime",
                        "etime",
                        "dur",
                        "textc",
                        "textcb",
                        "texte",
                        "texteb",
                        "uuid",
                        "status",
                        "zone",
                        "data"
                }, selection, new String[] { customer }, null, null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;

    }


    /* Get Summary Snippets */
    public Cursor getAppointmentSummaries(long start, long end, String employee) {


        // With all employees the rows run newest first; with a single employee the order switches
        // to oldest first.
        String selection = "(stime >= " + start + " AND stime <= " + end + ") ORDER BY stime DESC";
        String[] args = null;

        if (!employee.equals("12345")) {
            selection = "(stime >= " + start + " AND stime <= " + end + " AND employee == ?) ORDER BY stime";
            args = new String[] { employee };
        }

        // Without _id, DISTINCT can merge appointments that match in all seven columns.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                        "customer",
                        "stime",
                        "etime",
                        "dur",
                        "status",
                        "data",
                        "textc"
                }, selection, args, null,
                null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* Get Appointment Status */
    public String getAppointmentStatus(long uuid) {

        // uuid is spliced into the SQL as a number. A missing row yields "", and the cursor is
        // closed before returning.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {"status"}, "(uuid == "+uuid+")", null, null, null, null, null, null);
        if (myCursor != null) {
            myCursor.moveToFirst();
            String status = myCursor.getCount() > 0 ? myCursor.getString(myCursor.getColumnIndexOrThrow("status")) : "";
            myCursor.close();
            return status;
        }

        return "";
    }

    /* returns all info for synch */
    public Cursor getAllSynchEntries() {
        // With no ORDER BY, the queue comes back in whatever order SQLite returns it; entries are
        // removed later by their _id.
        String sq = "Select * FROM Synch";
        Cursor myCursor = database.rawQuery(sq, null);
        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* returns next 30 days */
    public Cursor getAppointmentsForNextMonth(String employee) {

        // The window runs from the start of today, with current seconds kept, to 23:29 thirty days
        // later. Called at 14:05:12, it spans 00:00:12 today to 23:29:12 thirty days on, rolling
        // over month ends as needed.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        long time = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, 30);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 29);
        long end = cal.getTimeInMillis();

        String selection = "(stime >= " + time + " AND stime <= " + end + ") ORDER BY stime";
        String[] args = null;

        if (!employee.equals("12345")) {
            selection = "(stime >= " + time + " AND stime <= " + end + " AND employee == ?) ORDER BY stime";
            args = new String[] { employee };
        }

        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                        "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
                }, selection, args, null,
                null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;

    }

    /* checks for duplicate appointments */
    public boolean hasAppointment(long uuid) {
        boolean hasEntry = false;

        // True when one or more appointment rows carry this uuid; the cursor is closed on both
        // branches.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {"uuid"}, "(uuid == "+uuid+")", null, null, null, null, null, null);

        if ((myCursor != null) && (myCursor.getCount() > 0)) { hasEntry = true; myCursor.close(); }
        else if (myCursor != null) { myCursor.close(); }

        return hasEntry;
    }

    /* checks for duplicate notes */
    public boolean hasNote(long uuid) {
        boolean hasEntry = false;

        // Same test as hasAppointment, run against the Notes table.
        Cursor myCursor =  database.query(true, "Notes", new String[] {"uuid"}, "(uuid == "+uuid+")", null, null, null, null, null, null);

        if ((myCursor != null) && (myCursor.getCount() > 0)) { hasEntry = true; myCursor.close(); }
        else if (myCursor != null) { myCursor.close(); }

        return hasEntry;
    }

    /* checks for employee conflict */
    public boolean hasEmployeeConflict(long stime, long etime, String employee) {

        // Two intervals overlap when the stored one starts before the new one ends and ends after
        // the new one starts. An existing 9–10 slot against a new 10–11 gives 9 < 11 but 10 > 10
        // is false, so back-to-back slots don't conflict.
        String query = "(employee == ? AND stime < " + etime + " AND etime > " + stime + ")";

        Cursor myCursor =  database.query(true, "Appointments", new String[] {"_id"}, query, new String[] { employee }, null, null, null, null, null);
        int count = myCursor.getCount();

        String tmp = "employee count:" + count + " stime:"+stime+" etime:"+etime;

        myCursor.close();
        boolean result = false;
        // Any overlapping row, one or more, counts as a conflict.
        if (count >= 1) { result = true; }
        return result;
    }


    /* Open Database Connection */
    public ScheduleDatabase open() {

        // Closing first lets open() be called repeatedly. getWritableDatabase runs
        // SchemaHelper.onCreate or onUpgrade as needed on first use.
        this.closeHelper();
        helper = new SchemaHelper(context);
        database = helper.getWritableDatabase();
        preferences = context.getSharedPreferences("Employees", Context.MODE_PRIVATE);
        return this;
    }

    /* Export Appointments To Synch */
    public void exportAppointmentsToSynch() {

        ContentValues values;
        // Reads every appointment with no filter, so the export covers the whole table.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {"_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"}, null, null, null,
                null, null, null);

        if ((myCursor != null)) { myCursor.moveToFirst(); }

        // Find column indexes
        int cuid, cdata, cemployee, ccustomer, cstime, cetime, cdur, ctextc, ctextcb, ctexte, ctexteb, cstatus, czone;

        try {
            // If any expected column is missing, the method returns before any row is queued.
            cuid        = myCursor.getColumnIndexOrThrow("uuid");
            cdata       = myCursor.getColumnIndexOrThrow("data");
            cemployee   = myCursor.getColumnIndexOrThrow("employee");
            ccustomer   = myCursor.getColumnIndexOrThrow("customer");
            cstime      = myCursor.getColumnIndexOrThrow("stime");
            cetime      = myCursor.getColumnIndexOrThrow("etime");
            cdur        = myCursor.getColumnIndexOrThrow("dur");
            ctextc      = myCursor.getColumnIndexOrThrow("textc");
            ctextcb     = myCursor.getColumnIndexOrThrow("textcb");
            ctexte      = myCursor.getColumnIndexOrThrow("texte");
            ctexteb     = myCursor.getColumnIndexOrThrow("texteb");
            cstatus     = myCursor.getColumnIndexOrThrow("status");
            czone       = myCursor.getColumnIndexOrThrow("zone");

        } catch (Exception e) { return; }

        // The two leading "1" codes match what saveAppointment queues for a new appointment
        // through insertSyncEntry(1, 1, …), so exported rows look like ordinary inserts.
        String queryType = "1";
        String queryState = "1";
        String divider = "|";
        String blank = "~";

        // ~ json.employee, json.customer, stime, etime, dur, textc, textcb, texte, texteb, uuid
        try {
            while(!myCursor.isAfterLast()) {

                values = new ContentValues();

                try {
                    values.put("stime", Calendar.getInstance().getTimeInMillis());

                    StringBuilder builder = new StringBuilder();

                    // Slots mirror insertSyncEntry's order: "~" for where, the appointment fields,
                    // then "~" for millis and id. A null column comes back from getString as null,
                    // which StringBuilder appends as the text "null" rather than "~".
                    String data = builder.append(blank)
                                    .append(divider)
                                    .append(myCursor.getString(cemployee))
                                    .append(divider)
                                    .append(myCursor.getString(ccustomer))
                                    .append(divider)
                                    .append(myCursor.getString(cstime))
                                    .append(divider)
                                    .append(myCursor.getString(cetime))
                                    .append(divider)
                                    .append(myCursor.getString(cdur))
                                    .append(divider)
                                    .append(myCursor.getString(ctextc))
                                    .append(divider)
                                    .append(myCursor.getString(ctextcb))
                                    .append(divider)
                                    .append(myCursor.getString(ctexte))
                                    .append(divider)
                                    .append(myCursor.getString(ctexteb))
                                    .append(divider)
                                    .append(myCursor.getString(cuid))
                                    .append(divider)
                                    .append(blank)
                                    .append(divider)
                                    .append(blank)
                                    .append(divider)
                                    .append(myCursor.getString(cdata))
                                    .append(divider)
                                    .append(myCursor.getString(cstatus))
                                    .append(divider)
                                    .append(myCursor.getString(czone))
                                    .toString();

                    values.put("data", queryType+divider+queryState+divider+data);
                    database.insert("Synch", null, values);
                } catch (Exception e) {
                    // skip this row
                }

                // The cursor advances outside the inner try, so a row that fails to build is
                // skipped rather than retried forever.
                myCursor.moveToNext();

            }
        } catch (Exception e) { return; }

        if (myCursor != null ) { myCursor.close(); }
        return;

    }

    /* Clear Cache */
    public void clearCache() {
        // Removes every cached customer row; no sync entry is queued.
        database.delete("Cache", null, null);
    }


    /* Update Appointment Status */
    public void updateAppointmentStatus(JSONObject json) {

        ContentValues values = new ContentValues();

        try {
            // The appointment is located by "uuid2". The same JSON then goes to saveNote, which
            // reads "uuid", "data", "millis" and "customer", so callers must supply both sets of
            // keys.
            String uuid = json.getString("uuid2");

            String currentStatus = getStatusByUuid(uuid);

            String status = json.getString("status");
            // A lock survives a status change: a current "done-locked" plus a new "open" stores
            // "open-locked".
            if (currentStatus.contains("locked")) { status += "-locked"; };

            values.put("status", status);
            // Bound as a string, uuid is still compared numerically, because the column has
            // INTEGER affinity.
            database.update("Appointments", values, "uuid = ?", new String[] { uuid });

            // update corresponding note
            saveNote(json);

        } catch(Exception e) {
            // A missing key stops the method before the note is saved. saveNote handles its own
            // failures without throwing.
            e.printStackTrace();
        }

    }


    /* Update Cache */
    public boolean updateCache(String customer, String data) {

        ContentValues values = new ContentValues();

        try {
            values.put("data", data);
            // An update that matches no customer row changes nothing; new customers need
            // insertCache.
            database.update("Cache", values, "customer = ?", new String[] { customer });
        } catch(Exception e) {
            try {
                e.printStackTrace();
            } catch(Exception ee) {
                ee.printStackTrace();
                return false;
            }

        }

        // false is returned only when printing the stack trace itself throws, so a failed update
        // still reports true.
        return true;

    }

    /* updates note */
    public String updateNote(JSONObject json) {

        // local db update
        String rv = "";
        String where;
        String uuid = "";

        ContentValues values = new ContentValues();

        try {
            // The note to change is identified by "id", not "uuid" as in saveNote.
            uuid = json.getString("id");
            where = "uuid="+uuid;
            // Stored under "where", so insertSyncEntry places "uuid=<id>" in the first slot of the
            // queued row.
            json.put("where", where);

            String customer = json.getString("customer");

            // Single quotes are stripped, and the stripped text is written back into json, so the
            // table, the sync entry and the preferences all see the same text.
            json.put("data", json.getString("data").replaceAll("'", ""));

            values.put("data", json.getString("data"));
            // millis is put as text; the INTEGER affinity of the column turns numeric text back
            // into a number.
            values.put("millis", json.getString("millis"));

            // admin update
            if (!json.has("machineId")) {
                // The queued entry uses table 2 and query type 3, and it is written before the
                // local update runs, so it is queued even when no note has this uuid.
                insertSyncEntry(2, 3, json);
            }

            // preferences edit
            else {
                // All three prefix branches write the same key and value. A customer starting with
                // any other letter gets no preference entry.
                if (customer.startsWith("h")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer, json.getString("data"));
                    editor.apply();
                } else if (customer.startsWith("s")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer, json.getString("data"));
                    editor.apply();
                } else if (customer.startsWith("c")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer, json.getString("data"));
                    editor.apply();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // null signals bad input and skips the table update; "" later means no note matched
            // the uuid.
            return null;
        }

        String msg = "";

        database.update("Notes", values, "uuid=?", new String[] { uuid });

        String sq = "Select * FROM Notes WHERE (uuid=?)";
        msg += "updating note using query:"+sq;
        // The note is re-read so its customer can be returned to the caller.
        Cursor myCursor = database.rawQuery(sq, new String[] { uuid });
        if ((myCursor != null)) {
            myCursor.moveToFirst(); }
        msg += "count:"+myCursor.getCount();
        if (myCursor.getCount() > 0) {
            rv = myCursor.getString(myCursor.getColumnIndex("customer"));
        }

        myCursor.close();

        return rv;
    }

    /* sets appointment status */
    public void setAppointmentStatus(long uuid, String status) {

        ContentValues values = new ContentValues();

        try {
            values.put("status", status);
            // The status is overwritten outright, without the "-locked" carry-over that
            // updateAppointmentStatus applies, and no sync entry is queued.
            database.update("Appointments", values, "uuid = "+uuid , null);

            String msg = "updating:"+uuid;

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /* Inserts customer data into cache */
    public boolean insertCache(String customer, String data) {

        ContentValues values = new ContentValues();

        try {
            values.put("customer", customer);
            values.put("data", data);
            // No existing row is checked first, so calling this twice for one customer stores two
            // rows. The method returns true even when the insert fails.
            database.insert("Cache", null, values);

        } catch(Exception e) {
        }

        return true;
    }


    /* close open db helpers */
    public void closeHelper() {
        // The database field is not cleared, so open() must run again before any further query.
        if (helper != null) {
            helper.close();
        }
    }


    /* Insert Appointment into database/sync */
    public int saveAppointment(JSONObject json) {

        boolean update      = false;
        ContentValues values = new ContentValues();

        try {

            // An existing uuid is read with getInt, so a value outside the int range throws, and
            // the method returns 0.
            int uuid = -1;

            // edit current appointment
            if (json.has("uuid")) {
                uuid = json.getInt("uuid");
            }

            // make a new appointment
            else {
                uuid = generateId();
                // The generated id is written back into json, so the queued sync entry carries it
                // in its uuid slot.
                json.put("uuid", uuid);
            }

            // check for updates
            update = hasAppointment(uuid);

            // update is decided by hasAppointment before any write, so a known uuid is updated in
            // place.
            values.put("uuid", uuid);

            json.put("data", json.getString("data").replaceAll("'", ""));

            values.put("data", json.getString("data"));
            // Every one of these keys is required; a missing one throws and the method returns 0.
            // stime and etime are stored as text but converted to numbers by INTEGER affinity, so
            // the range queries above compare them numerically.
            values.put("employee", json.getString("employee"));
            values.put("customer", json.getString("customer"));
            values.put("stime", json.getString("stime"));
            values.put("etime", json.getString("etime"));
            values.put("dur", json.getString("dur"));
            values.put("textc", json.getString("textc"));
            values.put("textcb", json.getString("textcb"));
            values.put("texte", json.getString("texte"));
            values.put("texteb", json.getString("texteb"));
            values.put("status", json.getString("status"));
            values.put("zone", json.getString("zone"));

            if (update) {
                // Updates return the uuid without queuing a sync entry; only newly inserted rows
                // are queued.
                database.update("Appointments", values, "uuid = "+uuid , null);
                return uuid;
            } else if (database.insert("Appointments", null, values) > 0) {

                // admin add
                if (!json.has("machineId")) {
                    // New appointments without "machineId" are queued as table 1, query type 1,
                    // the same codes exportAppointmentsToSynch uses.
                    insertSyncEntry(1, 1, json);
                }

                return uuid;
            } else {
                // insert returns -1 on failure, which this method reports as 0.
                return 0;
            }

        } catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /* Inserts delete sync entry into table */
    public boolean logDeleteSyncMarker() {
        // "type" is not one of the sixteen slots, so the queued row is "1|7" followed by sixteen
        // "~" slots. The method always returns true.
        JSONObject json = new JSONObject();
        try {
            json.put("type", "deletesync");
            insertSyncEntry(1, 7, json);
        } catch (Exception e) {
            // do nothing
        }

        return true;
    }


    /* Inserts Note into database/sync */
    public long saveNote(JSONObject json) {

        ContentValues values = new ContentValues();

        try {

            long uuid = -1;

            if (!json.has("uuid")) {
                uuid = generateId();
                json.put("uuid", uuid);
            } else {
                // getInt limits note ids to the int range even though uuid is a long here.
                uuid = json.getInt("uuid");
            }

            values.put("uuid", uuid);
            boolean exists = hasNote(uuid);

            json.put("data", json.getString("data").replaceAll("'", ""));

            values.put("data", json.getString("data"));
            // Unlike updateNote, millis must parse as a long or the method returns 0.
            values.put("millis", json.getLong("millis"));

            String customer = json.getString("customer");
            values.put("customer", customer);

            // update
            if (exists) {
                // An existing note is updated in place with no sync entry and no preference write,
                // and the method returns 1, not the uuid.
                database.update("Notes", values, "uuid = "+uuid , null);
                return 1;
            }

            else if (database.insert("Notes", null, values) > 0) {

                // admin add
                if (!json.has("machineId")) {
                    // A new note without "machineId" is queued as table 2, query type 1; otherwise
                    // the note text goes to preferences for h, s or c customers.
                    insertSyncEntry(2, 1, json);
                }
                else if (customer.startsWith("h")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer,json.getString("data"));
                    editor.apply();
                } else if (customer.startsWith("s")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer,json.getString("data"));
                    editor.apply();
                } else if (customer.startsWith("c")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(customer,json.getString("data"));
                    editor.apply();
                }

                return 1;
            }

            // 0 means the insert failed; exceptions also end at the 0 below.
            return 0;

        } catch(Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /* deletes all appointments */
    public boolean deleteAllAppointments(boolean remote) {

        int deleted= 1;

        // delete everything
        deleted= database.delete("Appointments", null, null);

        // insert sync entry
        JSONObject json = new JSONObject();
        try {
            json.put("type", "deleteall");
        } catch (Exception e) {
            // do nothing
        }
        // With remote set, the row "1|4" plus sixteen "~" slots is queued even when nothing was
        // deleted, since the "type" key fills no slot. The return value reflects only whether any
        // rows were removed.
        if (remote) { insertSyncEntry(1, 4, json); }

        String msg = "" + deleted;
        return deleted > 0;
    }

    /* deletes all notes */
    public boolean deleteAllNotes(boolean remote) {

        int deleted= 1;

        // delete everything
        deleted= database.delete("Notes", null, null);

        // insert sync entry
        JSONObject json = new JSONObject();
        try {
            json.put("type", "deleteall");
        } catch (Exception e) {
            // do nothing
        }
        // Same as deleteAllAppointments, queued under table code 2.
        if (remote) { insertSyncEntry(2, 4, json); }

        String msg = "" + deleted;
        return deleted > 0;
    }

    /* deletes appointments where any arbitrary string... */
    public boolean deleteAppointmentsWhere(String where) {

        int deleted = 0;

        try {
            // where is passed to SQLite as raw text, and a null where removes every row. No sync
            // entry is queued, and any exception results in false.
            deleted = database.delete("Appointments", where, null);
            String msg = "delete ";
            msg += where;
            msg += deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted > 0;
    }

    /* deletes appointments by field */
    public boolean deleteAppointmentsByField(String field, long value, boolean remote) {

        int deleted = 0;

        try {
            // value is a long, so only field is free text. Field "uuid" and value 42 give
            // "uuid=42", and the queued row becomes "1|2|uuid=42" followed by fifteen "~" slots.
            String where = field+"="+value;
            deleted = database.delete("Appointments", where, null);
            String msg = "delete ";

            // insert sync entry
            JSONObject json = new JSONObject();
            try {
                json.put("where", where);
            } catch (Exception e) {
                // do nothing
            }
            // The entry is queued only when remote is true, even when no row was deleted.
            if (remote) { insertSyncEntry(1, 2, json); }

            msg += where;
            msg += deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deleted > 0;
    }

    /* deletes sms sent notes older than a week */
    public void deleteOldSmsNotes() {
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // one week
        long week = 604800000;
        // 604800000 ms is seven days. LIKE without wildcards matches only notes whose whole text
        // is "SMS Sent", ignoring ASCII case.
        String where = "millis < " + (time - week) + " AND data LIKE 'SMS Sent'";
        String sq = "DELETE FROM Notes WHERE " + where;
        String tmp = "delete SMS entries:"+sq;
        database.execSQL(sq);
    }

    /* deletes appointments after stated date */
    public void deleteAppointmentsAfter(long time) {
        try {
            // The boundary is strict, so an appointment starting exactly at time is kept. No sync
            // entry is queued.
            String where = "stime > " + time;
            database.delete("Appointments", where, null);

            String msg = "delete all appointments where: ";
            msg += where;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* deletes all notes silently */
    public void deleteAllNotesSilently(long time) {
        try {
            // Every note is removed, and unlike deleteAllNotes no sync entry is queued.
            database.delete("Notes", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* deletes note by field */
    public String deleteNoteByField(String field, String value, boolean remote) {

        String rv = null;

        try {
            // field and value are both spliced as text, so value must already be an SQL literal,
            // such as a number.
            String where = field+"="+value;

            // The customer of the first matching note is read before deletion so it can be
            // returned. rv stays null when nothing matches or an error occurs.
            String sq = "Select * FROM Notes WHERE (" + field + " = " + value + ")";
            Cursor myCursor = database.rawQuery(sq, null);
            if ((myCursor != null)) {
                if (myCursor.getCount() > 0) {
                    myCursor.moveToFirst();
                    rv = myCursor.getString(myCursor.getColumnIndex("customer"));
                    String tmp = "returning customer:"+rv;
                }
                myCursor.close();
            }

            database.delete("Notes", where, null);

            if (remote) {
                // insert sync entry
                JSONObject json = new JSONObject();
                try {
                    json.put("where", where);
                    // Queued as table 2, query type 2, with the where clause in the first slot.
                    insertSyncEntry(2, 2, json);
                } catch (Exception e) {
                }
            }

            String msg = "delete ";
            msg += where;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;

    }

    /* deletes notes that match any string */
    public void deleteNotesWhere(String where) {
        try {
            // No sync entry is queued, and a null where removes every note.
            database.delete("Notes", where, null);
            String msg = "delete ";
            msg += where;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* deletes appointments older than a year */
    public boolean deleteOldAppointments() {

        Calendar cal = Calendar.getInstance();
        // The cut-off is exactly one year before now, using calendar rules.
        cal.add(Calendar.YEAR, -1);

        long time = cal.getTimeInMillis();

        String where = "stime < " + time;

        int deleted= database.delete("Appointments", where, null);

        // insert sync entry
        JSONObject json = new JSONObject();
        try {
            json.put("type", "deleteold");
            json.put("where", time);
        } catch (Exception e) { }

        // Unlike the other deletes, this one is queued unconditionally, with no remote flag.
        // "where" carries the cut-off millis in the first slot; "type" fills no slot.
        insertSyncEntry(1, 6, json);

        String msg = "" + deleted;

        // true only when at least one appointment was removed.
        return deleted > 0;

    }


    /* Sql Helper That Creates All Tables */
    private class SchemaHelper extends SQLiteOpenHelper {

        SchemaHelper(Context context) {
            // Raising the version passed here makes existing installs run onUpgrade instead of
            // onCreate.
            super(context, "Clover", null, 91);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Columns declared without a type keep values as given; stime, etime, uuid and millis
            // get INTEGER affinity, so numeric text put into them is stored as numbers. "if not
            // exists" lets the statements run on an existing database without error.
            String appointments_schema = "CREATE TABLE if not exists Appointments (_id integer PRIMARY KEY autoincrement,employee,customer,stime INTEGER ,etime INTEGER ,dur,textc,textcb,texte,texteb,uuid INTEGER ,status,zone,data);";
            String note_schema = "CREATE TABLE if not exists Notes (_id integer PRIMARY KEY autoincrement,customer,millis INTEGER ,uuid INTEGER ,data);";
            String synch_schema = "CREATE TABLE if not exists Synch (_id integer PRIMARY KEY autoincrement,stime INTEGER ,data);";
            String cache_schema = "CREATE TABLE if not exists Cache (_id integer PRIMARY KEY autoincrement,customer,data);";
            db.execSQL(appointments_schema);
            db.execSQL(note_schema);
            db.execSQL(synch_schema);
            db.execSQL(cache_schema);
        }

        // only adds the Cache table when missing
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Other tables are left as they are, so column changes made in onCreate reach only
            // fresh installs.
            String cache_schema = "CREATE TABLE if not exists Cache (_id integer PRIMARY KEY autoincrement,customer,data);";
            db.execSQL(cache_schema);
        }

    }

    /* delete a synchronization entry */
    public void deleteSynchEntry(int id) {

        try {
            // Removes one queued row by the _id read from getAllSynchEntries.
            String where = "_id=" + id;
            int deleted = database.delete("Synch", where, null);
            String msg = "status:" + deleted;
            String tmp = "delete:" + where;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /* cleans up synch table */
    public void clearSynch() {
        try {
            // Empties the whole outbound queue.
            int deleted = database.delete("Synch", null, null);
            String msg = "status:" + deleted;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* deletes all tables contents for entire database */
    public void clearAllTables() {

        // Clears all four tables with no sync entries. There is no try here, so a failure
        // propagates to the caller.
        database.delete("Appointments", null, null);
        database.delete("Notes", null, null);
        database.delete("Synch", null, null);
        database.delete("Cache", null, null);

    }

    /* returns all customer cache data */
    public Cursor getAllCache() {
        // Lists every cache row; the caller closes the cursor.
        Cursor myCursor =  database.query(true, "Cache", new String[] {
                "_id",
                "customer",
                "data"
        }, null, null, null,
                null, null, null);
        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

    /* fetches appointment with uuid */
    public Cursor getAppointmentByUuid(long uuid) {

        // The caller owns the cursor, which is empty when no appointment has this uuid.
        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
        }, "(uuid == "+uuid+")", null, null,
                null, null, null, null);

        if ((myCursor != null)) { myCursor.moveToFirst(); }

        return myCursor;
    }

    /* get appointment start time */
    public long getAppointmentStartTime(long uuid) {

        // 0 is returned when no row matches or when any error occurs.
        long rv = 0;

        String query = "(uuid == "+uuid+")";

        try {

            Cursor myCursor =  database.query(true, "Appointments", new String[] {"stime"}, query, null, null, null, null, null, null);

            if (myCursor != null) {
                myCursor.moveToFirst();

                if (myCursor.getCount() == 0) {
                    myCursor.close();
                    return rv;
                }

                rv = myCursor.getLong(myCursor.getColumnIndexOrThrow("stime"));
            }

            myCursor.close();

        } catch(Exception e) { }

        return rv;
    }

    /* Get Status Of Appointment By Uuid */
    public String getStatusByUuid(String uuid) {

        String rv = "";
        String query = "(uuid == ?)";

        try {

            // The uuid is bound as text, but SQLite applies the column's INTEGER affinity before
            // comparing, so "42" matches a stored 42.
            Cursor myCursor =  database.query(true, "Appointments", new String[] {"status"}, query, new String[] { uuid }, null, null, null, null, null);

            if (myCursor != null) {
                myCursor.moveToFirst();

                if (myCursor.getCount() == 0) {
                    myCursor.close();
                    return rv;
                }

                rv = myCursor.getString(myCursor.getColumnIndexOrThrow("status"));
            }

            myCursor.close();

        } catch(Exception e) { }

        return rv;
    }


    /* get customer cache row */
    public Cursor getCacheByCustomer(String customer) {

        Cursor myCursor =  database.query(true, "Cache", new String[] {
                "_id",
                "customer",
                "data"
        }, "(customer == ?)", new String[] { customer }, null,
                null, null, null, null);

        // Unlike the other finders, a miss returns null instead of an empty cursor, so callers
        // must check for null.
        if (myCursor.getCount()==0) {
            myCursor.close();
            return null;
        }

        myCursor.moveToFirst();


        return myCursor;
    }


    /* get customer by appointment uuid */
    public String getCustomerByAppointmentUuid(long uuid) {

        String customer = "";

        Cursor c =  database.query(true, "Appointments", new String[] {
                "customer"
        }, "(uuid == "+uuid+")", null, null,
                null, null, null, null);

        if (c != null) { //check if not null
            c.moveToFirst(); //move to first position

            // An empty string means no appointment has this uuid.
            if (c.getCount() > 0) customer = c.getString(c.getColumnIndexOrThrow("customer"));
            c.close();
        }

        return customer;
    }


    /* fetch appointments from now on by employee */
    public Cursor getFutureAppointmentsByEmployee(String employee) {

        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        // The cut-off is the current instant; "12345" lists every employee, and any other value
        // filters to that employee.
        String selection = "(stime >= " + now + ") ORDER BY stime";
        String[] args = null;

        if (!employee.equals("12345")) {
            selection = "(stime >= " + now + " AND employee == ?) ORDER BY stime";
            args = new String[] { employee };
        }

        Cursor myCursor =  database.query(true, "Appointments", new String[] {
                "_id", "employee", "customer", "stime", "etime", "dur", "textc", "textcb", "texte", "texteb", "uuid", "status", "zone", "data"
        }, selection, args, null, null, null, null, null);

        if((myCursor != null)) { myCursor.moveToFirst(); }
        return myCursor;
    }

}
