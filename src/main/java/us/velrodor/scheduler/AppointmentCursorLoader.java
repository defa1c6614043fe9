/*
 * Builds, for one customer, a history list that merges local notes, future appointments and remote
 * orders into a MatrixCursor for display. setCustomerId and setShowCustomOrders configure the
 * loader, refresh runs RefreshTask off the main thread to rebuild historyCursor, and
 * getCustomerRows copies it into rowCursor, which getEntryId and getEntryText read by position.
 * Broadcasts sent while loading carry dataIndex + 1 together with the last employee or a popup
 * note, and the broadcast sent when loading ends carries dataIndex. getCustomerRows copies
 * whatever historyCursor holds at the moment it is called, so calling it before the completion
 * broadcast can give a partial or empty list.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;

public class AppointmentCursorLoader {

    /**
     * Null, "" or "0" means no customer, and RefreshTask then leaves historyCursor empty.
     */
    private String customerId = "";
    /**
     * Snapshot handed out by getCustomerRows; each call closes and replaces it.
     */
    private MatrixCursor rowCursor = null;
    /**
     * Rebuilt by each RefreshTask. Both cursors use the columns _ID, name, email, phone, id, where
     * "name" holds the formatted date, "email" is null, "phone" holds the display text and "id"
     * holds the note uuid, the appointment uuid or the order id.
     */
    private MatrixCursor historyCursor = null;

    private Context context = null;
    /**
     * Sent in the "data" extra: as dataIndex when loading finishes and as dataIndex + 1 in
     * broadcasts sent during loading.
     */
    private int dataIndex = 0;
    private boolean showCustomOrders = false;
    private ScheduleDatabase store = null;
    /**
     * Order totals are in cents and are divided by 100 before this formatter applies the default
     * locale's currency.
     */
    private static final NumberFormat currencyFormat = DecimalFormat.getCurrencyInstance();

    public AppointmentCursorLoader(Context context, int dataIndex,
                       ScheduleDatabase store) {
        this.context = context;
        this.dataIndex = dataIndex;
        this.store = store;
    }

    /**
     * Both fields are set to null after closing, so calling this again does nothing.
     */
    public void closeCursors() {
        if (rowCursor != null) {
            rowCursor.close();
        }
        rowCursor = null;
        if (historyCursor != null) {
            historyCursor.close();
        }
        historyCursor = null;
    }

    /**
     * doInBackground rebuilds historyCursor on a worker thread; onPostExecute then sends the
     * completion broadcast on the main thread.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... params) {
            // This one intent is reused for every broadcast during loading, so extras build up: a
            // popup broadcast also carries any "employee" extra put on it earlier.
            Intent intent = new Intent("us.velrodor.refresh");
            intent.putExtra("data", dataIndex + 1);
            Cursor futureCursor = null, noteCursor = null;
            try {
                // The old history is closed and replaced before anything else, so a customer
                // without an id ends up with an empty list rather than the previous customer's
                // rows.
                if (historyCursor != null){
                    historyCursor.close();
                }
                historyCursor = new MatrixCursor(new String[]{BaseColumns._ID,
                        "name", "email", "phone", "id"});
                if (customerId != null && !customerId.equals("0") && !customerId.equals("")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            context.getString(R.string.format3));
                    // The employee is broadcast only when the store returns at least one past
                    // appointment.
                    Cursor lastCursor = store.findLastPastAppointmentByCustomer(customerId);
                    if (lastCursor != null) {
                        if (lastCursor.getCount() > 0) {
                            String employee = lastCursor.getString(lastCursor
                                    .getColumnIndexOrThrow("employee"));
                            intent.putExtra("employee", employee);
                            context.sendBroadcast(intent);
                        }
                        lastCursor.close();
                    }
                    // The merge below reads each cursor's current row without first moving to the
                    // first row, and only moves forward. The output runs newest first only if
                    // orders, notes and appointments each arrive newest first.
                    futureCursor = store.findFutureAppointmentsByCustomer(customerId);
                    noteCursor = store.getNotesByCustomer(customerId);
                    new StringBuilder().append("got note count:").append(noteCursor.getCount());
                    String pageUrl = "/v3/merchants/" + AppState.merchantId +  "/orders/?filter=customer.id=" + customerId;
                    pageUrl = AppState.apiBaseUrl+ pageUrl;

                    new StringBuilder().append("Trying:").append(pageUrl);
                    String json = AppUtils.httpGet(pageUrl);
                    int i = 0;
                    // A null or empty response, which is what httpGet returns on failure, skips
                    // the merge, and the loops after it list all notes and then all appointments.
                    if (!TextUtils.isEmpty(json)) {
                        new StringBuilder().append("got order result:").append(json);
                        // Expects a top-level object with an "elements" array; anything else
                        // throws into the catch below, and the rows added so far stay in the
                        // history.
                        JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                        JSONArray orders = jsonObject.getJSONArray("elements");
                        new StringBuilder().append("got ").append(orders.length()).append(" records.");
                        for (int j=0; j<orders.length(); j++) {
                            JSONObject order = orders.getJSONObject(j);
                            // An order without "id" adds no row and does not advance the merge.
                            if (order.has("id")) {
                                // A missing modifiedTime counts as 0, so every remaining note and
                                // appointment with a positive time is listed before this order.
                                long modifiedTime = 0;
                                if (order.has("modifiedTime")) {
                                    modifiedTime = order.getLong("modifiedTime");
                                }
                                // notes and appointments newer than this order come before it
                                while (!noteCursor.isAfterLast()) {
                                    long millis = noteCursor.getLong(noteCursor
                                            .getColumnIndexOrThrow("millis"));
                                    // Only strictly newer items are taken. For example, with an
                                    // order at 1000 and notes at 1500 and 1000, the 1500 note is
                                    // added, the loop stops at 1000, the order row follows, and
                                    // the 1000 note is placed before the next older order.
                                    if (millis <= modifiedTime){
                                        break;
                                    }
                                    Date date = new Date(millis);
                                    new StringBuilder().append("showing note").append(noteCursor.getString(noteCursor.getColumnIndexOrThrow("data")));
                                    new StringBuilder().append("uuid = ").append(noteCursor.getString(noteCursor.getColumnIndexOrThrow("uuid")));
                                    String message = context.getString(R.string.note_) + noteCursor.getString(noteCursor.getColumnIndexOrThrow("data"));
                                    // A message containing ".POPUP." is also broadcast with every
                                    // occurrence of the marker removed; here the broadcast text
                                    // includes the note_ prefix.
                                    if (message.contains(".POPUP.")) {
                                        intent.putExtra("message", message.replace(".POPUP.", ""));
                                        context.sendBroadcast(intent);
                                    }
                                    // The running index i becomes _ID, so rows are numbered 0, 1,
                                    // 2 and so on in the order they are added.
                                    historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, message, noteCursor.getString(noteCursor.getColumnIndexOrThrow("uuid"))
                                    });
                                    noteCursor.moveToNext();
                                }
                                // Within one gap between orders, all newer notes are listed before
                                // any newer appointments, whatever their relative times.
                                while (!futureCursor
                                        .isAfterLast()) {
                                    long stime = futureCursor.getLong(futureCursor
                                            .getColumnIndexOrThrow("stime"));
                                    if (stime <= modifiedTime){
                                        break;
                                    }
                                    Date date = new Date(stime);
                                    new StringBuilder().append("uuid = ").append(futureCursor.getString(futureCursor.getColumnIndexOrThrow("uuid")));
                                    historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, "APPOINTMENT", futureCursor.getString(futureCursor.getColumnIndexOrThrow("uuid"))
                                    });
                                    futureCursor.moveToNext();
                                }
                                Date date = new Date(modifiedTime);
                                // An order without "total" adds no row, although the notes and
                                // appointments newer than it have already been added.
                                if (order.has("total")) {
                                    long total = order.getLong("total");
                                    if (order.has("id")){
                                        String id = order.getString("id");
                                        // With showCustomOrders set, the row shows the custorder
                                        // label instead of the amount; the row still carries the
                                        // order id.
                                        if (showCustomOrders) {
                                            historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, context.getString(R.string.custorder), id
                                            });
                                        }
                                        else {
                                            // For example, a total of 1250 becomes 12.5 before
                                            // formatting, which shows as 12.50 in the locale's
                                            // currency.
                                            String message = context.getString(R.string.order_amount_) + currencyFormat.format(total/100.0);
                                            historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, message, id
                                            });
                                        }

                                    }
                                }
                            }
                        }
                    }
                    // Whatever is older than the oldest order, or everything when no orders came
                    // back, is added at the end: all remaining notes first, then all remaining
                    // appointments. These notes are broadcast without the note_ prefix.
                    while (!noteCursor.isAfterLast()) {
                        long millis = noteCursor.getLong(noteCursor
                                .getColumnIndexOrThrow("millis"));
                        Date date = new Date(millis);
                        String message = noteCursor.getString(noteCursor
                                .getColumnIndexOrThrow("data"));
                        new StringBuilder().append("showing X note")
                                .append(message);
                        if (message.contains(".POPUP.")) {
                            intent.putExtra("message", message.replace(".POPUP.", ""));
                            context.sendBroadcast(intent);
                        }
                        historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, context.getString(R.string.note_) + message, noteCursor.getString(noteCursor.getColumnIndexOrThrow("uuid"))
                        });
                        noteCursor.moveToNext();
                    }
                    while (!futureCursor
                            .isAfterLast()) {
                        long stime = futureCursor.getLong(futureCursor
                                .getColumnIndexOrThrow("stime"));
                        Date date = new Date(stime);
                        historyCursor.addRow(new Object[]{i++, dateFormat.format(date), null, "APPOINTMENT", futureCursor.getString(futureCursor.getColumnIndexOrThrow("uuid"))
                        });
                        futureCursor.moveToNext();
                    }
                    // These closes cover the normal path; the catch closes the cursors on failure.
                    noteCursor.close();
                    futureCursor.close();
                }

            } catch (Exception e) {
                // Any failure, such as bad JSON or a missing column, lands here; the rows already
                // added stay in historyCursor.
                e.printStackTrace();
                if (noteCursor != null) noteCursor.close();
                if (futureCursor != null) futureCursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A new intent is used, so the completion broadcast carries only dataIndex, and it is
            // sent even when doInBackground failed.
            Intent intent = new Intent("us.velrodor.refresh");
            intent.putExtra("data", dataIndex);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Each call starts a new task; execute runs tasks one after another on AsyncTask's default
     * serial executor.
     */
    public void refresh() {

        RefreshTask task = new RefreshTask();
        task.execute();


    }

    /**
     * Copies every history row into a new rowCursor, so a later refresh that replaces
     * historyCursor does not change the list already handed out. If historyCursor is null or
     * copying fails, the exception is ignored and the cursor returned holds the rows copied so
     * far, possibly none.
     */
    public MatrixCursor getCustomerRows() {
        if (rowCursor != null) {
            rowCursor.close();
        }
        rowCursor = new MatrixCursor(new String[]{BaseColumns._ID,
                "name", "email",
                "phone", "id"});
        try {
            // Values are copied by position: _ID as an int and the other four columns as strings,
            // with the null "email" staying null.
            int nElements = historyCursor.getColumnCount();
            if (historyCursor.moveToFirst()) {
                do {
                    Object elements[] = new Object[nElements];
                    elements[0] = historyCursor.getInt(0);
                    elements[1] = historyCursor.getString(1);
                    elements[2] = historyCursor.getString(2);
                    elements[3] = historyCursor.getString(3);
                    elements[4] = historyCursor.getString(4);
                    rowCursor.addRow(elements);

                } while (historyCursor.moveToNext());
            }
            // Leaves the snapshot on its first row; on an empty cursor moveToFirst returns false
            // and the position stays before the first row.
            rowCursor.moveToFirst();
        } catch (Exception e) {
        }
        return rowCursor;
    }

    /**
     * Returns the uuid or order id of the row at position; position must lie within rowCursor, or
     * getString throws.
     */
    public String getEntryId(int position) {
        rowCursor.moveToPosition(position);
        int index = rowCursor.getColumnIndex("id");
        return rowCursor.getString(index);
    }

    /**
     * The display text is stored in the "phone" column.
     */
    public String getEntryText(int position) {
        rowCursor.moveToPosition(position);
        int index = rowCursor.getColumnIndex("phone");
        return rowCursor.getString(index);
    }

    /**
     * Used by the next RefreshTask; rows that are already built keep their old labels.
     */
    public void setShowCustomOrders(boolean show) {
        this.showCustomOrders = show;
    }
    /**
     * Takes effect on the next refresh; null, "" or "0" give an empty history.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }
}
