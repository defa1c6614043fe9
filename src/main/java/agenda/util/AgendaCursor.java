/*
 * Loads one employee's appointments from ScheduleDatabase on an AsyncTask into eventCursor, a
 * five-column MatrixCursor. When the task finishes, it broadcasts a refresh intent that carries
 * requestId. The receiver then calls buildResultCursor, which copies eventCursor into a fresh
 * cursor. loadEvents picks the thirty-day listing for filters shorter than 3 chars and a filtered
 * search otherwise. nameFilter is static, so all instances share it, and loading only blocks
 * starting a second filtered search.
 */
package agenda.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.schedule.store.ScheduleDatabase;

public class AgendaCursor  {

    /**
     * Queries use this id until setEmployeeId replaces it.
     */
    private String employeeId = "12345";
    private static String nameFilter = "";
    private MatrixCursor resultCursor = null;
    private MatrixCursor eventCursor = null;

    /**
     * Set on the background thread when a task starts and cleared in onPostExecute or by either
     * setter.
     */
    private boolean loading = false;

    private Context context = null;
    private int requestId = 0;

    private ScheduleDatabase database = null;


    public AgendaCursor(Context context, int requestId, ScheduleDatabase database) {
        this.context = context;
        this.requestId = requestId;
        this.database = database;
    }


  /**
   * After this call, buildResultCursor fails on the null eventCursor and returns an empty cursor.
   */
  public void clearCursors() {

      if (this.resultCursor != null) {
          this.resultCursor.close();
      }
      this.resultCursor = null;

      if (this.eventCursor != null) {
          this.eventCursor.close();
      }
      this.eventCursor = null;

  }

  /**
   * The previous result cursor is closed, so callers must stop using it before calling again.
   */
  public MatrixCursor buildResultCursor() {
    if (resultCursor != null){
      resultCursor.close();
        }
        resultCursor = new MatrixCursor(new String[] {"_id", "name", "email", "phone", "id" });
        try {
            // The row array is sized by eventCursor's column count, which is 5 and matches the
            // five columns copied below. If no task has run yet, eventCursor is null, and the
            // catch returns the empty cursor.
            int count = eventCursor.getColumnCount();
            if (eventCursor.moveToFirst()) {
                do {
                    Object[] row = new Object[count];
                    row[0] = eventCursor.getInt(0);
                    row[1] = eventCursor.getString(1);
                    row[2] = eventCursor.getString(2);
                    row[3] = eventCursor.getString(3);
                    row[4] = eventCursor.getString(4);
                    resultCursor.addRow(row);
                } while (eventCursor.moveToNext());
            }
            resultCursor.moveToFirst();
            return resultCursor;
        } catch (Exception e) {
            return resultCursor;
        }
    }


    /**
     * Clears the shared filter for every instance before loading.
     */
    public void loadThirtyDayAgenda() {
        nameFilter = "";
        ThirtyDayAgendaTask task = new ThirtyDayAgendaTask();
        task.execute();
    }


  /**
   * For example, "ab" reloads the thirty-day listing, while "abc" starts a search only when no
   * task is marked loading. The thirty-day branch ignores loading.
   */
  public void loadEvents() {
        if (nameFilter.length()<3) {
            ThirtyDayAgendaTask task = new ThirtyDayAgendaTask();
            task.execute();
        } else {
            // load new results
            if (!loading) {
              FutureEventsTask task = new FutureEventsTask();
              task.execute();
            }
        }
    }


    /**
     * Fills eventCursor with a "30 DAY AGENDA" header row followed by one row per appointment in
     * the next month.
     */
    public class ThirtyDayAgendaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... params) {

            loading = true;
            try {
                // Closes the previous rows before replacing them, so a cursor obtained from
                // eventCursor earlier becomes unusable.
                if (eventCursor != null) {
                    eventCursor.close();
                }
                eventCursor = new MatrixCursor(new String[] {"_id", "name", "email", "phone", "id" });
                eventCursor.addRow(new Object[]{0, "30 DAY AGENDA", null, null, "9999"});
               
                Cursor futureEventCursor = database.getAppointmentsForNextMonth(employeeId);
  
                // A null or empty query gives the header plus a "NO APPOINTMENTS" row with id
                // "9999".
                if (futureEventCursor == null || futureEventCursor.getCount()==0) {
                    eventCursor.addRow(new Object[]{0, "NO APPOINTMENTS", null, null, "9999"});
                    if (futureEventCursor != null) futureEventCursor.close();
                } else {
                    String count = null;
                    try {
                        int i = futureEventCursor.getCount();
                        StringBuilder sb = new StringBuilder();
                        sb.append(i);
                        count = sb.toString();
                        
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("got future event count:").append(count);
                    
                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MMM dd  h:mm a");
                        Date startDate;
                        String title;
                        String customerDetails;
                        String date;
                        int n = 0;
                        {
                            // Walks from the cursor's current position until it passes the last
                            // row.
                            while (!futureEventCursor.isAfterLast()) {
                                // stime holds epoch milliseconds.
                                startDate = new Date(futureEventCursor.getLong(futureEventCursor.getColumnIndexOrThrow("stime")));
                                title = futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("uuid"));
                                customerDetails = futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("data"));
                                // The first ":~:" field of data becomes the name shown in the row.
                                String[] customer = customerDetails.split(":~:");

                                // cast off 99999
                                if (futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("customer")).contains("99999")) {
                                    // The cursor has to advance before continue, or the loop would
                                    // reread the same row forever. Skipped rows don't increment n.
                                    futureEventCursor.moveToNext();
                                    continue;
                                }
                                
                                // For example, "ACME SERVICE NEEDS:roof" keeps "ACME SERVICE
                                // NEEDS", the text before the first colon.
                                if (customer[0].contains("SERVICE NEEDS")) {
                                    String[] parts = customer[0].split(":");
                                    customer[0] = parts[0];
                                }
                                
                                // Gives text such as "Mar 05  2:30 PM", with two spaces before the
                                // time.
                                date = sdfDateTime.format(startDate);
                                // Row layout: _id is n, name is the formatted date, email is the
                                // customer name, phone is null, and id is the uuid.
                                eventCursor.addRow(new Object[]{n,date, customer[0], null, title});

                                futureEventCursor.moveToNext();
                                n++;
                            }
                        }
                        futureEventCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        futureEventCursor.close();
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. The requestId extra lets receivers tell which instance
            // finished.
            loading = false;
            Intent intent = new Intent("us.velrodor.refresh");
            intent.putExtra("data", requestId);
            context.sendBroadcast(intent);
        }
    }


  /**
   * Same row building as the thirty-day task, but with no header row and with the query narrowed
   * by nameFilter.
   */
  public class FutureEventsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... params) {

            loading = true;
            try {
                if (eventCursor != null) {
                    eventCursor.close();
                }
                eventCursor = new MatrixCursor(new String[] {"_id", "name", "email", "phone", "id" });
                // Reads the static nameFilter at run time, so a later setNameFilter from any
                // instance can change what is searched.
                Cursor futureEventCursor = database.findAppointmentsByEmployeeAndData(employeeId, nameFilter);
                // Without a header, an empty result leaves only the "NO APPOINTMENTS" row.
                if (futureEventCursor == null || futureEventCursor.getCount()==0) {
                    eventCursor.addRow(new Object[]{0, "NO APPOINTMENTS", null, null, "9999"});
                    if (futureEventCursor != null) futureEventCursor.close();
                } else {
                    String count = null;
                    try {
                        int i = futureEventCursor.getCount();
                        StringBuilder sb = new StringBuilder();
                        sb.append(i);
                        count = sb.toString();

                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("got future event count:").append(count);

                        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MMM dd  h:mm a");

                        Date startDate;
                        String title;
                        String customerDetails;
                        int n = 0;
                        String date;
                        while (!futureEventCursor.isAfterLast()) {
                            startDate = new Date(futureEventCursor.getLong(futureEventCursor.getColumnIndexOrThrow("stime")));
                            title = futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("uuid"));
                            customerDetails = futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("data"));
                            String[] customer = customerDetails.split(":~:");
                            // cast off 99999
                            if (futureEventCursor.getString(futureEventCursor.getColumnIndexOrThrow("customer")).contains("99999")) {
                                futureEventCursor.moveToNext();
                                continue;
                            }
                            if (customer[0].contains("SERVICE NEEDS")) {
                                String[] parts = customer[0].split(":");
                                customer[0] = parts[0];
                            }
                            date = sdfDateTime.format(startDate);

                            eventCursor.addRow(new Object[]{n,date, customer[0], null, title});
                            futureEventCursor.moveToNext();
                            n++;
                        }
                        futureEventCursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        futureEventCursor.close();
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loading = false;
            Intent intent = new Intent("us.velrodor.refresh");
            intent.putExtra("data", requestId);
            context.sendBroadcast(intent);
        }
    }


    // set filters


    public void setEmployeeId(String employeeId) {
        // Clearing loading lets the next loadEvents start a filtered search even while a task is
        // still running.
        this.loading = false;
        this.employeeId = employeeId;
    }


    /**
     * Writes the static field, so every AgendaCursor sees the new filter.
     */
    public void setNameFilter(String nameFilter) {
        this.loading = false;
        AgendaCursor.nameFilter = nameFilter;
    }


}
