/*
 * Builds three date-range reports on background AsyncTasks: employee service splits from paid
 * orders, per-employee appointment agendas, and customer visit and spending summaries. Each task
 * replaces the shared rCursor with a fresh header row plus report rows, writes matching cells to
 * an .xls in the cache directory, and in onPostExecute saves the workbook and broadcasts a result
 * derived from code. setUpReportDialog joins two calendar views to one shared DateRange and starts
 * a task at setup and on each valid date pick. The print buttons walk rCursor by the row layout
 * its task wrote, and the email button sends the cached file's path. Printing closes rCursor, so
 * reports must finish before printing.
 */
package us.velrodor.scheduler;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v1.printer.job.TextPrintJob;
import com.clover.sdk.v3.customers.Customer;
import com.clover.sdk.v3.employees.AccountRole;
import com.clover.sdk.v3.employees.Employee;
import com.clover.sdk.v3.inventory.Item;
import com.clover.sdk.v3.inventory.PriceType;
import com.clover.sdk.v3.order.Discount;
import com.clover.sdk.v3.order.LineItem;
import com.clover.sdk.v3.order.Modification;
import com.clover.sdk.v3.order.Order;
import com.clover.sdk.v3.payments.Payment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.schedule.store.ScheduleDatabase;
import agenda.util.AppState;
import com.clover.sdk.v3.order.IOrderService;
import com.clover.sdk.v3.inventory.IInventoryService;
import clover.employee.EmployeeService;

/**
 * Builds the service, agenda and customer reports into one shared rCursor and into a cached
 * spreadsheet, then broadcasts us.velrodor.refresh with a data extra. Whichever task ran last
 * owns rCursor.
 */
public class ReportController {

	/**
	 * Used for the cache directory, string resources, toasts and the refresh broadcast, by both
	 * the tasks and the dialog code.
	 */
	private Context context = null;
	private SharedPreferences prefs;
	/**
	 * Base of the broadcast "data" value: success sends code (or code + 1 for the customer
	 * report), and a failed workbook write sends code - 1.
	 */
	private int code;
	/**
	 * Source of the per-item, per-employee percent that splits each service line between employee
	 * and owner.
	 */
	private EmployeeScheduleCache cache;
	private IOrderService orderService;
	/**
	 * Read together with employeeNames by index, so both lists must have the same length and
	 * order.
	 */
	private List<String> employeeIds;
	private List<String> employeeNames;
	private ScheduleDatabase db = null;
	/**
	 * When false, the service report keeps only the empid pass and the trailing pass for
	 * unassigned items. setUpReportDialog may overwrite this and empid from the logged-in
	 * employee's role.
	 */
	private boolean admin = false;
	private Account acct;
	private String empid;
	/**
	 * rCursor is filled by whichever report task ran; result is a separate copy made by
	 * buildResultCursor so the caller holds a cursor the next task does not replace.
	 */
	private MatrixCursor rCursor, result;
	private IInventoryService inventoryService;
	/**
	 * Formats dollar values in the default locale's currency, so callers divide cent amounts by
	 * about 100 before formatting.
	 */
	private static final NumberFormat frmt = DecimalFormat
			.getCurrencyInstance();

	/**
	 * Instantiates a new report controller.
	 */
	public ReportController(Context ctx, int code, SharedPreferences prefs,
			boolean admin, String empid, List<String> employeeNames,
			List<String> employeeIds, EmployeeScheduleCache cache,
			IOrderService orderService, Account acct, ScheduleDatabase db,
			IInventoryService inventoryService) {
		// All references are stored as given, so the lists and services stay shared with the
		// caller.
		this.context = ctx;
		this.code = code;
		this.prefs = prefs;
		this.admin = admin;
		this.empid = empid;
		this.employeeIds = employeeIds;
		this.employeeNames = employeeNames;
		this.cache = cache;
		this.orderService = orderService;
		this.acct = acct;
		this.db = db;
		this.inventoryService = inventoryService;
	}

	/**
	 * Builds the customer report into the result cursor and the customer spreadsheet.
	 */
	private class CustomerReportTask extends AsyncTask<DateRange, Void, Void> {

		/**
		 * Created in doInBackground and written and closed in onPostExecute. If creation failed it
		 * stays null, write throws, and the broadcast carries code - 1.
		 */
		WritableWorkbook wb;

		String filename;

		@Override
		protected final Void doInBackground(DateRange... intervals) {
			// Only the first DateRange is read, and its two fields are copied here, so later
			// changes to the shared interval do not reach this run.
			long startTime = intervals[0].startTime;
			long endTime = intervals[0].endTime;
			Cursor appointments = null;
			// appointment counts per customer
			Map<String, Integer> ncounts = new HashMap<String, Integer>();
			// order counts per customer
			Map<String, Integer> ocounts = new HashMap<String, Integer>();
			// freqs holds each customer's largest gap in ms, first holds the stime of the first
			// row seen, totals holds order totals in cents, and phones holds the first textc seen.
			Map<String, Long> freqs = new HashMap<String, Long>();
			Map<String, Long> first = new HashMap<String, Long>();
			// A TreeMap keyed "Last, First:id", so report rows come out sorted by that key and
			// same-named customers stay apart through the id suffix.
			Map<String, String> names = new TreeMap<String, String>();
			Map<String, Long> totals = new HashMap<String, Long>();
			Map<String, String> phones = new HashMap<String, String>();
			WritableSheet sheet = null;
			// Next _id for rCursor, also used as the sheet row, so both stay aligned under the
			// header at row 0.
			int rowCount = 1;
			SimpleDateFormat fmt = new SimpleDateFormat("MMddyy");
			// The sheet is named begin-end, each part in MMddyy form. If this block fails, sheet
			// stays null, the first sheet write below throws, and the outer catch ends the task
			// with only the header row in rCursor.
			try {
				String begin = fmt.format(new Date(startTime));
				String end = fmt.format(new Date(endTime));
				filename = context.getCacheDir().toString() + "/customerxl.xls";
				wb = jxl.Workbook.createWorkbook(new File(filename));
				sheet = wb.createSheet(begin + "-" + end, 0);
			} catch (Exception e) {
			}
			// The nine column names are shared by all three reports; each report gives them its
			// own meaning through its header row.
			rCursor = new MatrixCursor(new String[] { "_id", "name", "order",
					"date", "service", "amt", "tip", "owner", "extra" });
			rCursor.addRow(new Object[] { 0, "CUSTOMER", "PURCHASES",
					"PURCHASE AVG", "AVG FREQUENCY", "LAST VISIT",
					"NEXT VISIT", "PHONE", "" });
			try {

				// Sheet column 3 has no header because it later holds the "N ORDERS" text beside
				// the purchase total in column 2.
				sheet.addCell(new jxl.write.Label(1, 0, "CUSTOMER"));
				sheet.addCell(new jxl.write.Label(2, 0, "PURCHASES"));
				sheet.addCell(new jxl.write.Label(4, 0, "PURCHASE AVG"));
				sheet.addCell(new jxl.write.Label(5, 0, "AVG FREQUENCY"));
				sheet.addCell(new jxl.write.Label(6, 0, "LAST VISIT"));
				sheet.addCell(new jxl.write.Label(7, 0, "NEXT VISIT"));
				sheet.addCell(new jxl.write.Label(8, 0, "PHONE"));
				// The appointment summaries are read with this literal id string rather than an
				// employee id, unlike the per-employee agenda query.
				appointments = db.getAppointmentSummaries(startTime, endTime, "12345");

				// With no appointment rows, one "No Customers" row is written and the task
				// returns; onPostExecute still saves the workbook.
				if (appointments.getCount() > 0) {

					while (true) {
						if (appointments.isAfterLast()) {
							break;
						}
						// A row whose columns cannot be read is skipped by the catch below, and
						// the loop still moves on.
						long stime = 0;
						try {
							String customerId = appointments
									.getString(appointments
											.getColumnIndexOrThrow("customer"));
							stime = appointments
									.getLong(appointments
											.getColumnIndexOrThrow("stime"));
							String phone = appointments
									.getString(appointments
											.getColumnIndexOrThrow("textc"));
							// The first phone seen for a customer is kept even if later rows
							// differ.
							if (!phones.containsKey(customerId)) {
								phones.put(customerId, phone);
							}
							// The first row for a customer starts the count at 1, records its
							// stime as the reference point, and sets the gap to 0.
							if (!ncounts.containsKey(customerId)) {
								ncounts.put(customerId, 1);
								first.put(customerId, stime);
								freqs.put(customerId, 0l);
							} else {

								int count = ncounts.get(customerId);
								count++;
								ncounts.put(customerId, count);

								// For each customer, freqs keeps the largest gap from the first row seen
								// to a later row. Rows seen in the order T, T-7d, T-14d keep 14 days
								// over 2 gaps, which shows as EVERY 1.0 WEEKS.
								long freq = first.get(customerId) - stime;
								freq = Math.max(freq, freqs.get(customerId));
								freqs.put(customerId, freq);
							}
						} catch (Exception e) {
						}
						appointments.moveToNext();

					}
				} else {
					rCursor.addRow(new Object[] { rowCount, "", "No Customers",
							"", "", "", "", "", "" });
					sheet.addCell(new jxl.write.Label(2, rowCount, "No Customers"));
					appointments.close();
					return null;
				}
				appointments.close();

				// One ResultStatus is reused for every getOrder call in the loop.
				ResultStatus status = new ResultStatus();

				// Orders are fetched 200 at a time, with createdTime strictly between start and
				// end. A blank or unreadable response or a page shorter than 200 ends the loop.
				int offset = 0;
				outerloop: while (true) {
					String url;
					// %3E and %3C are the URL encodings of > and <, so both bounds exclude orders
					// created exactly at startTime or endTime.
					String ordersUrl = "/v3/merchants/" + AppState.merchantId
							+ "/orders/?filter=createdTime%3E" + startTime
							+ "&filter=createdTime%3C" + endTime
							+ "&limit=200&offset=" + offset;
					url = AppState.apiBaseUrl + ordersUrl;
					// get orders in batches of 200
					JSONArray elements;
					try {
						String raw = null;
						raw = AppUtils.httpGet(url);
						if (TextUtils.isEmpty(raw)) {
							break;
						}
						// A response that is not a JSON object fails the cast and ends the loop
						// through the catch.
						JSONObject json = (JSONObject) new JSONTokener(raw)
								.nextValue();
						elements = json.getJSONArray("elements");
					} catch (Exception e) {
						// an unreadable batch ends the loop, as a blank one does
						break;
					}
					// Each order id costs a separate getOrder call, so a long range makes many
					// service calls.
					for (int i = 0; i < elements.length(); i++) {
						JSONObject oitem = null;
						try {
							oitem = elements.getJSONObject(i);
							if (oitem.has("id")) {
								String oid = oitem.getString("id");
								Order o = null;
								// A lookup error or an order with no first customer throws, and
								// the catch skips that order only.
								if ((o = orderService.getOrder(oid, status)) != null) {
									Customer c = null;
									// An order is tallied only when getId() of its first customer is
									// already a key of ncounts. So only customers met in the
									// appointment pass get rows.
									if (o.getLineItems() != null
											&& ((o.isNotEmptyPayments() || o.hasCredits()) && (o.hasCustomers() || !o
													.isNotNullCustomers()))
											&& ncounts.containsKey((c = o.getCustomers()
													.get(0)).getId())) {
										// Spaces are removed from both name parts before joining,
										// so "Van Dam" becomes "VanDam" in the row label.
										String customerName = o.getCustomers().get(0).getLastName()
												.replaceAll(" ", "")
												+ ", "
												+ o.getCustomers().get(0).getFirstName()
														.replaceAll(" ", "");
										String cusKey = customerName + ":"
												+ c.getId();
										customerName = customerName.replaceAll(
												"  ", " ");
										names.put(cusKey, customerName);
										// Totals are in cents, as the later divisions by about 100
										// show.
										long total = o.getTotal();
										// The first tallied order for a customer puts both totals
										// and ocounts together, so every key in names later has
										// both entries.
										if (totals.containsKey(c.getId())) {
											total += totals.get(c.getId());
											totals.put(c.getId(), total);
											if (ocounts.containsKey(c.getId())) {
												ocounts.put(c.getId(),
														ocounts.get(c.getId()) + 1);
											}
										} else {
											totals.put(c.getId(), total);
											ocounts.put(c.getId(), 1);
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
					// A full page of 200 asks for the next page at offset 200, 400 and so on.
					if (elements.length() < 200) {
						break outerloop;
					}
					offset += 200;
				}
				Iterator<Map.Entry<String, String>> iterator = names.entrySet()
						.iterator();
				while (iterator.hasNext()) {
					try {
						Long value;
						Map.Entry<String, String> entry = iterator.next();
						String key = entry.getKey();
						// data[0] is the "Last, First" label and data[1] the customer id that keys
						// every other map.
						String[] data = key.split(":");
						String customerId = data[1];
						value = freqs.get(customerId);
						String frequency = null;
						float avgdays = 0;
						try {
							// Days between visits are the gap in ms divided by the appointment
							// count less one and by 86,400,000. A missing map entry throws while
							// unboxing, and that customer is skipped.
							avgdays = ((float) value) / Math.max(1, ncounts.get(customerId) - 1)
									/ (1000 * 60 * 60 * 24);
						} catch (Exception e) {
							continue;
						}
						// A customer with one appointment row keeps freqs 0, so 0 / 1 / 86,400,000
						// gives 0 and the text "ONLY VISIT".
						if (avgdays <= 0) {
							frequency = "ONLY VISIT";
						}
						else {
							// For example a gap of 6 days over 2 later rows gives 3.0, shown as
							// "EVERY 3.0 DAYS".
							if (avgdays < 7) {
								frequency = String.format("EVERY %.1f DAYS", avgdays);
							}
							else {
								frequency = String.format("EVERY %.1f WEEKS", avgdays / 7.0d);
							}
						}
						// Only the cursor's current row is read, and any read error skips this
						// customer through the outer catch.
						Cursor future = db.findFutureAppointmentsByCustomer(customerId);
						String nextVisit = "NOT SCHEDULED";
						if (future != null && future.getCount() != 0) {
							long stime = future.getLong(future
									.getColumnIndexOrThrow("stime"));
							// Days from the range end to the next appointment. A start 3.5 days
							// after endTime shows "IN 3.5 DAYS"; "TODAY" needs the float
							// difference to be exactly 0.
							avgdays = ((float) stime - (float) endTime)
									/ (1000 * 60 * 60 * 24);
							if (avgdays < 0) {
								nextVisit = "NOT SCHEDULED";
							}
							else if (avgdays == 0) {
								nextVisit = "TODAY";
							}
							else if (avgdays < 7) {
								nextVisit = String.format("IN %.1f DAYS", avgdays);
							}
							else {
								nextVisit = String.format("IN %.1f WEEKS", avgdays / 7.0d);
							}
						}
						if (future != null) {
							future.close();
						}
						// Measured from the stime of the first row seen to endTime; a row 10 days
						// before the end gives 10 / 7 and "1.4 WEEKS AGO".
						float last = ((float) endTime - (float) first.get(customerId))
								/ (1000 * 60 * 60 * 24);
						String lastVisit = "???";
						if (last < 0) {
							lastVisit = "???";
						}
						else if (last < 7)
							lastVisit = String.format("%.1f DAYS AGO", last);
						else {
							lastVisit = String.format("%.1f WEEKS AGO", last / 7.0d);
						}
						// A null phone throws on length() and drops this customer's row through
						// the catch.
						String phone = phones.get(customerId);
						String phoneText = "NONE";
						// Five characters or fewer stay "NONE". Ten characters "abcdefghij" become
						// "(abc) def-ghij", eleven starting with 1 drop that 1 first, and any
						// other length puts the first three in parentheses before the rest.
						if (phone.length() > 5) {
							if (phone.length() == 10)
								phoneText = String.format("(%s) %s-%s",
										phone.substring(0, 3),
										phone.substring(3, 6),
										phone.substring(6, 10));
							else if (phone.length() == 11
									&& phone.startsWith("1")) {
								phoneText = String.format("(%s) %s-%s",
										phone.substring(1, 4),
										phone.substring(4, 7),
										phone.substring(7, 11));
							}
							else {
								phoneText = String.format("(%s) %s",
										phone.substring(0, 3),
										phone.substring(3));
							}
						}
						// Safe to unbox here because every names key was added together with its
						// totals and ocounts entries.
						long total = totals.get(customerId);
						int count = ocounts.get(customerId);
						// A total of 5000 cents over 2 orders shows "$50.00" with "(2 ORDERS)" and
						// an average of 5000 / 200 = $25.00.
						rCursor.addRow(new Object[] { rowCount++,
								data[0],
								frmt.format(total / 99.9999d) + "\n("
										+ count + " ORDERS)",
								frmt.format(total / (count * 100d)), frequency, lastVisit,
								nextVisit, phoneText, "" });
						// rowCount was already advanced by the addRow above, so the row just added
						// is rowCount - 1.
						int row = rowCount - 1;
						sheet.addCell(new jxl.write.Label(1, row, data[0]));
						sheet.addCell(new jxl.write.Number(2, row, total / 99.9999d));
						sheet.addCell(new jxl.write.Label(3, row, count + " ORDERS"));
						sheet.addCell(new jxl.write.Number(4, row, total / (count * 100d)));
						sheet.addCell(new jxl.write.Label(5, row, frequency));
						sheet.addCell(new jxl.write.Label(6, row, lastVisit));
						sheet.addCell(new jxl.write.Label(7, row, nextVisit));
						sheet.addCell(new jxl.write.Label(8, row, phoneText));
					} catch (Exception e) {
					}
				}
				// The maps are emptied before returning; rCursor and the workbook keep the
				// results.
				ncounts.clear();
				ncounts = null;
				ocounts.clear();
				ocounts = null;
				freqs.clear();
				freqs = null;
				first.clear();
				first = null;
				names.clear();
				names = null;
				totals.clear();
				totals = null;
				phones.clear();
				phones = null;
				return null;
			} catch (Exception e) {
				// Any failure ends the task with the rows added so far left in rCursor.
				return null;
			}
		}

		/**
		 * Runs on the main thread after doInBackground, so the workbook is written only after all
		 * rows are added.
		 */
		@Override
		protected void onPostExecute(Void nothing) {
			int result = 0;
			Intent intent = new Intent("us.velrodor.refresh");
			try {
				wb.write();
				wb.close();
				// The customer report's success value is code + 1, while the other two reports
				// send code, so a receiver can tell them apart.
				result = code + 1;
			} catch (Exception e) {
				result = code - 1;
			}
			intent.putExtra("data", result);
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Builds the result cursor.
	 */
	public MatrixCursor buildResultCursor(boolean printing) {
		// Each call closes the previous copy, so a caller holding an earlier result must not use
		// it afterwards.
		if (result != null)
			result.close();
		result = new MatrixCursor(new String[] { "_id", "name", "order",
				"date", "service", "amt", "tip", "owner", "extra" });

		// With no report run yet, or an empty one, the caller gets an empty cursor with the same
		// nine columns.
		if (rCursor == null) {
			return result;
		}

		if (rCursor.getCount() == 0) {
			return result;
		}

		try {
			int lineCnt = rCursor.getColumnCount();
			if (rCursor.moveToFirst()) {
				do {
					Object[] row = new Object[lineCnt];
					int col = 0;
					// _id is copied as an int and every other column as a string, so numbers
					// become their text.
					row[col++] = rCursor.getInt(0);
					row[col++] = rCursor.getString(1);
					row[col++] = rCursor.getString(2);
					row[col++] = rCursor.getString(3);
					row[col++] = rCursor.getString(4);
					row[col++] = rCursor.getString(5);
					row[col++] = rCursor.getString(6);
					row[col++] = rCursor.getString(7);
					row[col] = rCursor.getString(8);
					result.addRow(row);
				} while (rCursor.moveToNext());
			}
			// Leaves result at its first row, while rCursor ends past its last row.
			result.moveToFirst();
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Close cursors.
	 */
	public void closeCursors() {
		// Both fields are set to null so buildResultCursor and the print methods see no report
		// afterwards.
		if (rCursor != null)
			rCursor.close();
		rCursor = null;
		if (result != null)
			result.close();
		result = null;
	}

	/**
	 * One instance is shared by the dialog listeners and buttons; each task copies both fields
	 * when it starts.
	 */
	private class DateRange {
		long startTime;
		long endTime;

		DateRange(long start, long end) {
			this.startTime = start;
			this.endTime = end;
		}
	}

	/**
	 * Builds the employee service report into the result cursor and the service spreadsheet.
	 */
	private class ServiceReportTask extends AsyncTask<DateRange, Void, Void> {
		/**
		 * Path of the cached service spreadsheet, the same path the email button sends for type 0.
		 */
		String filename;
		WritableWorkbook wb;

		protected final Void doInBackground(DateRange... intervals) {
			Cursor ccursor = null;
			long startTime = intervals[0].startTime;
			long endTime = intervals[0].endTime;
			Order order = null;
			String orderName = "", custName = "";
			long amt = 0;
			// grand totals in cents
			int commission = 0, tips = 0, owner = 0;
			// Counts only the _id of rows held in nonServiceRows; those rows get new ids from
			// nextRow when copied.
			int row = 0;
			WritableSheet sheet = null;
			SimpleDateFormat fmt = new SimpleDateFormat("MMddyy");
			try {
				String begin = fmt.format(new Date(startTime));
				String end = fmt.format(new Date(endTime));
				filename = context.getCacheDir().toString() + "/servicexl.xls";
				wb = jxl.Workbook.createWorkbook(new File(filename));
				sheet = wb.createSheet(begin + "-" + end, 0);
			} catch (Exception e) {
			}
			// All orders in the range are loaded before the employee passes, and every pass walks
			// the whole list.
			List<Order> orders = new ArrayList<Order>();
			try {
				rCursor = new MatrixCursor(new String[] { "_id", "name",
						"order", "date", "service", "amt", "tip", "owner",
						"extra" });
				// fmt is reused with the resource pattern for the DATE/TIME column once the sheet
				// name is set.
				fmt = new SimpleDateFormat(context.getString(R.string.format5));
				rCursor.addRow(new Object[] { 0, "EMPLOYEE", "ORDER", "DATE/TIME",
						"ITEM", "EMPL AMT", "TIP", "OWNER AMT", "AMT" });
				sheet.addCell(new jxl.write.Label(1, 0, "EMPLOYEE"));
				sheet.addCell(new jxl.write.Label(2, 0, "ORDER"));
				sheet.addCell(new jxl.write.Label(3, 0, "DATE/TIME"));
				sheet.addCell(new jxl.write.Label(4, 0, "ITEM"));
				sheet.addCell(new jxl.write.Label(5, 0, "EMPLOYEE AMT"));
				sheet.addCell(new jxl.write.Label(6, 0, "EMPLOYEE COMMISSION"));
				sheet.addCell(new jxl.write.Label(7, 0, "TIP"));
				sheet.addCell(new jxl.write.Label(8, 0, "OWNER AMT"));
				sheet.addCell(new jxl.write.Label(9, 0, "OWNER COMMISSION"));
				sheet.addCell(new jxl.write.Label(10, 0, "TOTAL AMT"));
				ResultStatus status = new ResultStatus();
				int offset = 0;
				outerloop: while (true) {
					String url;
					String ordersUrl = "/v3/merchants/" + AppState.merchantId
							+ "/orders/?filter=createdTime%3E" + startTime
							+ "&filter=createdTime%3C" + endTime
							+ "&limit=200&offset=" + offset;
					url = AppState.apiBaseUrl + ordersUrl;
					String raw = null;
					// Unlike the customer report, a blank page ends paging but a fetch or parse
					// error jumps to the outer catch and ends the whole report.
					raw = AppUtils.httpGet(url);
					if (TextUtils.isEmpty(raw)) {
						break;
					}
					JSONObject json = (JSONObject) new JSONTokener(raw)
							.nextValue();
					JSONArray elements = json.getJSONArray("elements");
					for (int i = 0; i < elements.length(); i++) {
						JSONObject item = elements.getJSONObject(i);
						if (item.has("id")) {
							String oid = item.getString("id");
							if ((order = orderService.getOrder(oid, status)) != null) {
								orders.add(order);
							}
						}
					}
					if (elements.length() < 200) {
						break outerloop;
					}
					offset += 200;
				}
				int nextRow = 1;
				// the extra last pass collects items without a known employee
				for (int x = 0; x <= employeeIds.size(); x++) {
					// A non-admin run skips every listed employee but empid; the trailing pass at
					// x == size still runs.
					if (!admin && x < employeeIds.size()) {
						if (!employeeIds.get(x).equals(empid)) {
							continue;
						}
					}
					// The previous pass's nonServiceRows is closed here, once its rows are copied
					// into rCursor.
					if (ccursor != null) {
						ccursor.close();
					}
					String employeeName = null;
					String employeeId = null;
					String storedName = null;
					MatrixCursor nonServiceRows = new MatrixCursor(new String[] { "_id",
							"name", "order", "date", "service", "amt", "tip",
							"owner", "extra", "one", "two", "three", "four",
							"five" });
					ccursor = nonServiceRows;
					if (x < employeeIds.size()) {
						employeeId = employeeIds.get(x);
						employeeName = employeeNames.get(x);

						// Item notes can match either the display name or this stored name.
						storedName = getStoredEmployeeName(employeeId);
					} else {
						// The trailing pass uses these literal values, and its stored name equals
						// the default note text below, so items with no note land here.
						employeeId = "11111";
						employeeName = "Not Specified";
						storedName = "Choose Employee";
					}
					// An entry whose id equals the R.string.allid string gets no pass.
					if (employeeId.equals(context.getString(R.string.allid))) {
						continue;
					}
					// nextRow is both the _id and the sheet row. Each addRow takes nextRow++, and
					// that row's sheet cells go to nextRow - 1.
					rCursor.addRow(new Object[] { nextRow++, employeeName, "",
							"", "", "", "", "", "" });
					int currow = nextRow - 1;
					sheet.addCell(new jxl.write.Label(1, currow, employeeName));
					// Set by any matched item, including ones routed to nonServiceRows.
					boolean matched = false;
					// employee totals in cents
					int empCommission = 0, empTips = 0, empOwner = 0;
					for (Order o : orders) {
						orderName = o.getId();
						custName = "";
						// Customer names are added only for admin runs and start with a newline so
						// they sit under the order id.
						try {
							if (admin
									&& o.hasCustomers()
									&& o.isNotNullCustomers()
									&& o.getCustomers().get(0).hasFirstName()
									&& o.getCustomers().get(0).hasLastName()
									&& (o.getCustomers().get(0).isNotNullFirstName() && o.getCustomers().get(0).isNotNullLastName())) {
								custName = "\n"
										+ o.getCustomers().get(0).getFirstName().replace(" ", "")
										+ " "
										+ o.getCustomers().get(0).getLastName().replace(" ", "");
							}
						} catch (Exception e) {
						}
						// The order is skipped when getLineItems() is null, when neither isNotEmptyPayments() nor hasCredits() holds,
						// when isNotEmptyRefunds() holds, or when any of these reads throws.
						List<LineItem> items = null;
						boolean paid = false;
						try {
							items = o.getLineItems();
							if (items == null) {
								continue;
							}
							// A failure reading the items or payments skips the order rather than
							// ending the pass.
							paid = o.isNotEmptyPayments();
						} catch (Exception e) {
							continue;
						}
						if (!paid) {
							try {
								if (!o.hasCredits()) {
									continue;
								}
							} catch (Exception e) {
								continue;
							}
						}

						try {
							if (o.isNotEmptyRefunds()) {
								continue;
							}
						} catch (Exception e) {
							continue;
						}
						List<Payment> payments = null;
						long ordertotal = 0;
						List<Discount> discounts = null;
						try {
							payments = o.getPayments();
							ordertotal = o.getTotal();
							discounts = o.getDiscounts();
						} catch (Exception e) {
							continue;
						}
						// tipAmt and tax are the sums over all payments, in cents.
						long tipAmt = 0, tax = 0;
						try {
							// Each discount adds adjustment to the running ordertotal, so a later
							// percentage discount is taken on the already adjusted total.
							if (discounts != null) {
								double adjustment = 0;
								for (Discount d : discounts) {
									if (d.hasPercentage()) {
										// With ordertotal 2000, percentage 10 gives adjustment
										// 200.0002 and 2200 after the cast, and amount 300 gives
										// adjustment -300 and 1700.
										adjustment = ordertotal * (d.getPercentage() / 99.9999d);
									}
									else if (d.hasAmount()) {
										adjustment = -d.getAmount();
									}
									ordertotal = (long) (ordertotal + adjustment);
								}
							}
							for (Payment p : payments) {
								if (p.hasTipAmount() && p.isNotNullTipAmount()) {
									tipAmt += p.getTipAmount();
								}
								if (p.hasTaxAmount() && p.isNotNullTaxAmount()) {
									tax += p.getTaxAmount();
								}
							}
						} catch (Exception e) {
							continue;
						}
						// Each item is tried alone, so a failing item does not drop the rest of
						// the order.
						for (LineItem li : items) {
							try {
								if (li.hasRefunded()) {
									if (li.isNotNullRefunded() && li.getRefunded()) {
										continue;
									}
								}
								String itemId;
								long time = 0;
								amt = 0;
								// Items with no employee text keep this default, so they match
								// only the last pass, whose storedName is "Choose Employee".
								String itemEmployee = "by Choose Employee";
								if (li.hasNote()) {
									if (li.isNotNullNote()) {
										itemEmployee = li.getNote();
									}
								}

								// "Cut by X" splits into "Cut " and "X". With two "by " parts the
								// last two pieces are joined back, so "A by B by C" compares "B by
								// C".
								String[] name = itemEmployee.split("by ");

								if (name.length >= 2) {
									if (name.length == 3) {
										name[1] += ("by " + name[2]);
									}
									if (name[1].equals(employeeName)
											|| name[1].equals(storedName)) {
										time = li.getCreatedTime();
										String itemName = li.getName();
										if (li.hasItem() && li.isNotNullItem()) {
											itemId = li.getItem().getId();
										} else {
											itemId = "12345";
										}
										// A negative stored percent is turned positive below and
										// marks the item as non-service when it has an item id.
										int percent = cache
												.parseEmployeeValue(
														itemId, employeeId);
										// a negative percent marks a non service item unless the item has a known id
										boolean notowner = true;
										if (percent < 0) {
											percent *= -1;
											if (li.hasItem() && li.isNotNullItem()) {
												notowner = false;
											}
										}
										Date ddate = new Date(time);
										amt = li.getPrice();
										double splitTip = 0, mods = 0;
										// Each discount reduces amt in order. Price 3000 with
										// percentage 10 takes 300.0003, leaving 2699 after the
										// cast, and disctot becomes -300.0003, which is appended
										// to the name.
										if (li.hasDiscounts()) {
											if (li.isNotNullDiscounts()) {
												List<Discount> liDiscounts = li
														.getDiscounts();
												double discount = 0;
												double disctot = 0;
												for (Discount d : liDiscounts) {
													if (d.hasPercentage()) {
														discount = amt * (d.getPercentage() / 99.9999d);
													} else if (d.hasAmount()) {
														discount = -d.getAmount();
													}
													amt = (long) (amt - discount);
													disctot -= discount;
												}
												if (disctot < 0) {
													itemName = itemName + "-DISC:" + frmt.format(disctot / 99.9999);
												}
											}
										}
										if (li.hasModifications()) {
											if (li.isNotNullModifications()) {
												List<Modification> lmods = li
														.getModifications();
												// Every modification amount with a value is added to
												// amt after the discounts.
												for (Modification m : lmods) {
													if (m.hasAmount()
															&& m.isNotNullAmount()) {
														mods = m.getAmount();
														amt += mods;
													}
												}
											}
										}

										// tip share proportional to the item's part of the taxless ticket
										if ((ordertotal - amt - tax) > 0) {
											splitTip = tipAmt
													* ((double) amt / (ordertotal - tax));
										} else
											splitTip = tipAmt;
										matched = true;
										// With percent 40 and amt 2300 the employee share is about
										// 920 cents, shown "$9.20 (40%)", and the owner gets 60%.
										double pct = percent / 99.9999;
										double emplAmt = pct * amt;
										String emplText = frmt.format(emplAmt / 99.9999)
												+ " (" + percent + "%)";
										double tipDollars = splitTip / 99.9999;
										String tipText = frmt.format(tipDollars);
										int ownerPct = 100 - percent;
										double ownerAmt = ownerPct / 99.9999 * amt;
										String ownerText = frmt.format(ownerAmt / 99.9999)
												+ " (" + ownerPct + "%)";
										double totalDollars = amt / 99.9999;
										String totalText = frmt.format(totalDollars);
										// Rows with notowner false go to nonServiceRows and are listed
										// later under "Non Service Items". That happens only when
										// the stored percent was negative and the item id came
										// from the line item.
										if (notowner) {
											rCursor.addRow(new Object[] {
													nextRow++,
													"",
													orderName + custName,
													fmt.format(ddate),
													itemName, emplText,
													tipText, ownerText,
													totalText });
											// nextRow was advanced by the addRow above, so the
											// sheet row matches the row's _id.
											int myrow = nextRow - 1;
											sheet.addCell(new jxl.write.Label(2, myrow, orderName));
											sheet.addCell(new jxl.write.Label(3, myrow, fmt
													.format(ddate)));
											sheet.addCell(new jxl.write.Label(4, myrow, itemName));
											sheet.addCell(new jxl.write.Number(5, myrow,
													(float) pct
															* (float) amt
															/ 99.9999));
											sheet.addCell(new jxl.write.Number(6, myrow, percent));
											sheet.addCell(new jxl.write.Number(7, myrow, tipDollars));
											sheet.addCell(new jxl.write.Number(8, myrow,
													(float) (ownerPct
															/ 100.0
															* amt
															/ 99.9999)));
											sheet.addCell(new jxl.write.Number(9, myrow, ownerPct));
											sheet.addCell(new jxl.write.Number(10, myrow,
													(float) amt / 99.9999));
										} else {
											// nonServiceRows keeps the numbers in columns 9 to 13 so the
											// sheet cells can be written when these rows are
											// copied below. Its own counter row is never used as a
											// sheet row.
											nonServiceRows.addRow(new Object[] { row++,
													"", orderName + custName,
													fmt.format(ddate),
													itemName, emplText,
													tipText, ownerText,
													totalText,
													percent,
													tipDollars,
													(float) (percent / 100.0
															* amt / 99.9999),
													(float) (ownerPct / 100.0
															* amt / 99.9999),
													totalDollars });
										}
										// Compound += on an int casts the double back to int, so
										// each item's fractional cents are dropped, e.g. 0 +=
										// 450.9 leaves 450.
										empTips += splitTip;
										empCommission += emplAmt;
										empOwner += ownerAmt;
										tips += splitTip;
										commission += emplAmt;
										owner += ownerAmt;

									}
								}
							} catch (Exception e) {

							}
						}
					}
					// A pass with no matching item still gets a "No Services" line before its
					// totals.
					if (!matched) {
						rCursor.addRow(new Object[] { nextRow++, "",
								"No Services", "", "", "", "", "", "" });
						sheet.addCell(new jxl.write.Label(2, nextRow - 1,
								"No Services"));
					}
					// Non-service rows come after the employee's other rows and take new _ids from
					// nextRow.
					if (nonServiceRows.getCount() > 0) {
						rCursor.addRow(new Object[] { nextRow++, "",
								"Non Service Items", "", "", "", "", "", "" });
						sheet.addCell(new jxl.write.Label(2, nextRow - 1,
								"Non Service Items"));
						// Each copied row takes a fresh nextRow as both _id and sheet row, and its
						// numbers come from the hidden columns 9 to 13.
						int columns = rCursor.getColumnCount();
						int sheetRow = 0;
						if (nonServiceRows.moveToFirst()) {
							do {
								Object[] nrow = new Object[columns];
								sheetRow = nextRow++;
								nrow[0] = sheetRow;
								nrow[1] = nonServiceRows.getString(1);
								nrow[2] = nonServiceRows.getString(2);
								nrow[3] = nonServiceRows.getString(3);
								nrow[4] = nonServiceRows.getString(4);
								nrow[5] = nonServiceRows.getString(5);
								nrow[6] = nonServiceRows.getString(6);
								nrow[7] = nonServiceRows.getString(7);
								nrow[8] = nonServiceRows.getString(8);
								int pcent = nonServiceRows.getInt(9);
								float stip = nonServiceRows.getFloat(10);
								float emp = nonServiceRows.getFloat(11);
								float own = nonServiceRows.getFloat(12);
								float total = nonServiceRows.getFloat(13);
								rCursor.addRow(nrow);
								sheet.addCell(new jxl.write.Label(2, sheetRow, nrow[2].toString()));
								sheet.addCell(new jxl.write.Label(3, sheetRow, nrow[3].toString()));
								sheet.addCell(new jxl.write.Label(4, sheetRow, nrow[4].toString()));
								sheet.addCell(new jxl.write.Number(5, sheetRow, emp));
								sheet.addCell(new jxl.write.Number(6, sheetRow, pcent));
								sheet.addCell(new jxl.write.Number(7, sheetRow, stip));
								sheet.addCell(new jxl.write.Number(8, sheetRow, own));
								sheet.addCell(new jxl.write.Number(9, sheetRow, 100 - pcent));
								sheet.addCell(new jxl.write.Number(10, sheetRow, total));
							} while (nonServiceRows.moveToNext());
						}
					}
					// Totals are in cents, so empCommission 920 shows "$9.20"; the extra column
					// holds owner plus employee amounts.
					rCursor.addRow(new Object[] { nextRow++, "", "TOTALS",
							"", "", frmt.format(empCommission / 100.0),
							frmt.format(empTips / 100.0),
							frmt.format(empOwner / 100.0),
							frmt.format((empOwner + empCommission) / 100.0) });
					sheet.addCell(new jxl.write.Label(2, nextRow - 1, "TOTALS"));
					sheet.addCell(new jxl.write.Number(5, nextRow - 1, empCommission / 100.0));
					sheet.addCell(new jxl.write.Number(7, nextRow - 1, empTips / 100.0));
					sheet.addCell(new jxl.write.Number(8, nextRow - 1, empOwner / 100.0));
					sheet.addCell(new jxl.write.Number(10, nextRow - 1, empOwner / 100.0
							+ Math.round(empCommission) / 100.0));

				}// done employees- moving on to final tally

				// The FINAL row sums every pass, including the trailing one.
				rCursor.addRow(new Object[] { nextRow++, "FINAL", "", "", "",
						frmt.format(commission / 99.999),
						frmt.format(tips / 99.999),
						frmt.format(owner / 99.999),
						frmt.format((commission + owner) / 99.999) });
				sheet.addCell(new jxl.write.Label(2, nextRow - 1, "FINAL"));
				sheet.addCell(new jxl.write.Number(5, nextRow - 1, commission / 99.999));
				sheet.addCell(new jxl.write.Number(7, nextRow - 1, tips / 99.999));
				sheet.addCell(new jxl.write.Number(8, nextRow - 1, owner / 99.999));
				sheet.addCell(new jxl.write.Number(10, nextRow - 1, (commission + owner) / 99.999));
			} catch (Exception e) {
				// The stack trace is printed and the rows added so far stay in rCursor.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			int result = 0;
			Intent intent = new Intent("us.velrodor.refresh");
			try {
				wb.write();
				wb.close();
				// Success sends code itself, unlike the customer report's code + 1.
				result = code;
			} catch (Exception e) {
				result = code - 1;
			}
			intent.putExtra("data", result);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Builds the agenda report into the result cursor and the agenda spreadsheet.
	 */
	private class AgendaReportTask extends AsyncTask<DateRange, Void, Void> {
		WritableWorkbook wb;
		String filename;

		protected final Void doInBackground(DateRange... intervals) {
			String custName = "";
			long startTime = intervals[0].startTime;
			long endTime = intervals[0].endTime;
			// Next _id, also the sheet row, starting at 1 after the header.
			int row = 0;
			WritableSheet sheet = null;
			SimpleDateFormat fmt = new SimpleDateFormat("MMddyy");
			try {
				String begin = fmt.format(new Date(startTime));
				String end = fmt.format(new Date(endTime));
				filename = context.getCacheDir().toString() + "/agendaxl.xls";
				wb = jxl.Workbook.createWorkbook(new File(filename));
				sheet = wb.createSheet(begin + "-" + end, 0);

			} catch (Exception e) {
			}
			try {
				Cursor c = null;
				rCursor = new MatrixCursor(new String[] { "_id", "name",
						"order", "date", "service", "amt", "tip", "owner",
						"extra" });
				rCursor.addRow(new Object[] { 0, "EMPLOYEE", "CUSTOMER",
						"DATE/TIME", "SERVICES", "DURATION", "NON VARIABLE\nAMOUNT",
						"", "" });
				row = 1;
				sheet.addCell(new jxl.write.Label(1, 0, "EMPLOYEE"));
				sheet.addCell(new jxl.write.Label(2, 0, "CUSTOMER"));
				sheet.addCell(new jxl.write.Label(3, 0, "DATE/TIME"));
				sheet.addCell(new jxl.write.Label(4, 0, "SERVICES"));
				sheet.addCell(new jxl.write.Label(5, 0, "DURATION"));
				sheet.addCell(new jxl.write.Label(6, 0, "AMOUNT"));
				SimpleDateFormat fmt1 = new SimpleDateFormat(
						context.getString(R.string.format5));
				// Every listed employee gets a block except the R.string.allid entry; this task
				// does not filter by admin.
				for (int x = 0; x < employeeIds.size(); x++) {
					String employeeId = employeeIds.get(x);
					String name = employeeNames.get(x);
					if (employeeId.equals(context.getString(R.string.allid))) {
						continue;
					}

					rCursor.addRow(new Object[] { row++, name, "", "", "", "",
							"", "", "" });

					sheet.addCell(new jxl.write.Label(1, row - 1, name));
					c = null;
					// A null cursor throws here and ends the report through the outer catch.
					c = db.getAppointmentSummaries(startTime, endTime, employeeId);
					if (c.getCount() > 0) {
						// amt is per appointment, total counts minutes and totalAmt counts cents
						// for the whole employee block.
						ResultStatus status = new ResultStatus();
						long amt = 0, total = 0, totalAmt = 0;
						while (true) {
							String serv = "";
							int mins = 0;
							try {

								if (c.isAfterLast()) {
									break;
								}
								String data = c.getString(c
										.getColumnIndexOrThrow("data"));
								String[] items = data.split(":~:");
								// A first part holding "SERVICE NEEDS" is split on ":" into the
								// customer name at index 0 and the service text at index 2 when
								// present, with no amount.
								if (items[0].contains("SERVICE NEEDS")) {
									String[] svc = items[0].split(":");
									if (svc.length >= 3) {
										serv = svc[2];
									}
									custName = svc[0];
									amt = 0;
								} else {
									custName = items[0];
									StringBuilder sbuf = new StringBuilder();
									amt = 0;
									// Without a second part the appointment shows an empty
									// services text and amount 0.
									if (items.length > 1) {
										// item names alternate with item ids
										String[] names = items[1].split("::");
										// The a++ in the body steps over the id, so the list runs
										// name, id, name, id. Only items whose getPriceType() is
										// PriceType.FIXED add getPrice() to amt. With an odd count, the
										// last lookup throws and is skipped.
										for (int a = 0; a < names.length; a++) {
											sbuf.append(names[a] + " ");
											a++;
											try {
												Item item = inventoryService
														.getItem(names[a],
																status);
												if (item != null) {
													if (item.getPriceType() == PriceType.FIXED) {
														amt += item.getPrice();
													}

												}
											} catch (Exception e) {
											}
										}
									}
									serv = sbuf.toString();
								}
								Date sdate = new Date(c.getLong(c
										.getColumnIndexOrThrow("stime")));
								String duration = c.getString(c
										.getColumnIndexOrThrow("dur"));
								// A value with ":" adds its first and third parts, so "30::15"
								// gives 45 minutes. Fewer than three parts or non-numbers fall
								// back to reading the column as an int.
								int dur1 = 0, dur2 = 0;
								try {
									if (duration.contains(":")) {
										String[] dur = duration.split(":");
										dur1 = Integer.parseInt(dur[0]);
										dur2 = Integer.parseInt(dur[2]);
									} else {
										dur1 = c.getInt(c
												.getColumnIndexOrThrow("dur"));
									}
								} catch (Exception e) {
									dur1 = c.getInt(c
											.getColumnIndexOrThrow("dur"));
								}
								mins = dur1 + dur2;
								total += mins;
								rCursor.addRow(new Object[] { row++, "",
										custName, fmt1.format(sdate),
										serv, (mins) + " minutes",
										frmt.format(amt / 99.9999), "",
										"" });
								int myrow = row - 1;
								sheet.addCell(new jxl.write.Label(2, myrow, custName));
								sheet.addCell(new jxl.write.Label(3, myrow, fmt1.format(sdate)));
								sheet.addCell(new jxl.write.Label(4, myrow, serv + ""));
								sheet.addCell(new jxl.write.Number(5, myrow, mins));
								sheet.addCell(new jxl.write.Number(6, myrow, amt / 100.0));
								totalAmt += amt;
								c.moveToNext();
							} catch (Exception e) {
								e.printStackTrace();
								c.close();
								return null;
							}
						}// cycle through db
						// Hours use two decimals, so 150 minutes shows "2.50 hours".
						rCursor.addRow(new Object[] { row++, "", "TOTAL", "", "",
								String.format("%.2f", total / 60.0) + " hours",
								frmt.format(totalAmt / 99.9999), "", "" });
						sheet.addCell(new jxl.write.Label(2, row - 1, "TOTAL"));
						sheet.addCell(new jxl.write.Number(5, row - 1, total / 60.0));
						sheet.addCell(new jxl.write.Number(6, row - 1, totalAmt / 100.0));
						c.close();
					} else {
						rCursor.addRow(new Object[] { row++, "", "No Appointments", "",
								"", "", "", "", "" });
						sheet.addCell(new jxl.write.Label(2, row - 1, "No Appointments"));
						c.close();

					} // no appointments
				} // each employee
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			int result = 0;
			Intent intent = new Intent("us.velrodor.refresh");
			try {
				wb.write();
				wb.close();
				result = code;
			} catch (Exception e) {
				result = code - 1;
			}
			intent.putExtra("data", result);
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Sets up the report dialog for the given report type
	 * (0 service, 1 agenda, 2 customer).
	 */
	public void setUpReportDialog(EmployeeService empService,
			final Dialog dialog, ToastHelper toaster, final int type) {
		// create Calendars with the desired time span, initialized to today's date
		ResultStatus status = new ResultStatus();
		// etime starts today at 23:59 and stime today at 00:00; startOfDay and endOfDay below set
		// the exact bounds.
		final Calendar etime = Calendar.getInstance();
		final Calendar stime = Calendar.getInstance();
		stime.set(Calendar.HOUR_OF_DAY, 0);
		stime.set(Calendar.MINUTE, 0);
		etime.set(Calendar.HOUR_OF_DAY, 23);
		etime.set(Calendar.MINUTE, 59);
		// When role checking is on, managers and admins see everything and others are limited to
		// their own id. If the employee lookup fails the dialog is never shown.
		if (AppState.checkEmployeeRole) {
			Employee emp;
			try {
				emp = empService.getEmployee(status);
				AccountRole role = emp.getRole();
				if (role == AccountRole.ADMIN || role == AccountRole.MANAGER) {
					admin = true;
				} else {
					admin = false;
					empid = emp.getId();
				}
			} catch (Exception e) {
				return;
			}
		}
		/* setup interface here */
		final Button printButton = (Button) dialog.findViewById(R.id.print);
		final Button summaryButton = (Button) dialog.findViewById(R.id.printsummary);
		// Enabled once a service report has been started, since it prints that report's rows.
		summaryButton.setEnabled(false);
		final Button emailButton = (Button) dialog.findViewById(R.id.email);
		final Button close = (Button) dialog.findViewById(R.id.cancel);

		final RobotoCalendarView startCal = (RobotoCalendarView) dialog
				.findViewById(R.id.startDay);
		final RobotoCalendarView endCal = (RobotoCalendarView) dialog
				.findViewById(R.id.endDay);
		TextView top = (TextView) dialog.findViewById(R.id.reports);
		// A non-admin may still open the service report, limited to their own rows, but the agenda
		// and customer dialogs return before showing.
		switch (type) {
		case 0:
			if (!admin) {
				ToastHelper.showToast(context,
						"LOGIN AS OWNER OR ADMIN TO REPORT ON ALL EMPLOYEES", Toast.LENGTH_SHORT);
			}
			printButton.setEnabled(true);
			top.setText("EMPLOYEE SERVICE REPORT");
			break;
		case 1:
			if (!admin) {
				ToastHelper.showToast(context,
						"MUST BE ADMIN OR MANAGER TO USE AGENDA REPORT", Toast.LENGTH_SHORT);
				return;
			}
			printButton.setEnabled(true);
			top.setText("AGENDA-FORECAST REPORT");
			break;
		case 2:
			if (!admin) {
				ToastHelper.showToast(context,
						"MUST BE ADMIN OR MANAGER TO USE CUSTOMER REPORT", Toast.LENGTH_SHORT);
				return;
			}
			printButton.setEnabled(false);
			top.setText("CUSTOMER REPORT");
			break;
		}
		// startTime stays 0 until it is set to seven days back below, before any report runs.
		final DateRange interval = new DateRange(0, 0);
		endCal.initializeCalendar(etime);

		interval.endTime = (endOfDay(etime.getTime())).getTime();
		endCal.markDayAsCurrentDay(etime.getTime());
		endCal.markDayAsSelectedDay(etime.getTime());
		// Every valid end-date pick starts a new task without stopping earlier ones, and each task
		// replaces rCursor when it starts.
		endCal.setRobotoCalendarListener(new RobotoCalendarView.RobotoCalendarListener() {

			@Override
			public void onDateSelected(Date date) {
				endCal.markDayAsSelectedDay(date);
				interval.endTime = endOfDay(date).getTime();
				// The rejected end date stays in interval, so a later start pick is checked
				// against it.
				if (interval.endTime < interval.startTime) {
					ToastHelper.showToast(context,
							"END TIME MUST FOLLOW START TIME", Toast.LENGTH_SHORT);
				} else {
					switch (type) {
					case 0:
						summaryButton.setEnabled(true);
						runServiceReport(interval, toaster);
						break;
					case 1:
						runAgendaReport(interval, toaster);
						break;
					case 2:
						runCustomerReport(interval, toaster);
						break;
					}
				}
			}

			@Override
			public void showPreviousMonth() {
				// Month navigation only redraws the calendar; the selected range is unchanged.
				etime.add(Calendar.MONTH, -1);
				endCal.initializeCalendar(etime);
			}

			@Override
			public void showNextMonth() {
				etime.add(Calendar.MONTH, 1);
				endCal.initializeCalendar(etime);
			}

		});

		// The default range runs from the start of the day seven days ago to the end of today.
		stime.add(Calendar.DATE, -7);
		startCal.initializeCalendar(stime);

		startCal.markDayAsCurrentDay(stime.getTime());
		interval.startTime = (startOfDay(stime.getTime())).getTime();

		startCal.markDayAsSelectedDay(stime.getTime());
		startCal.setRobotoCalendarListener(new RobotoCalendarView.RobotoCalendarListener() {

			@Override
			public void onDateSelected(Date date) {
				startCal.markDayAsSelectedDay(date);
				interval.startTime = (startOfDay(date).getTime());
				if (interval.startTime > interval.endTime) {
					ToastHelper.showToast(context,
							"START TIME MUST PRECEDE END TIME", Toast.LENGTH_SHORT);

				} else {
					switch (type) {
					case 0:
						summaryButton.setEnabled(true);
						runServiceReport(interval, toaster);
						break;
					case 1:
						runAgendaReport(interval, toaster);
						break;
					case 2:
						runCustomerReport(interval, toaster);
						break;
					}
				}
			}

			@Override
			public void showPreviousMonth() {
				stime.add(Calendar.MONTH, -1);
				startCal.initializeCalendar(stime);
			}

			@Override
			public void showNextMonth() {
				stime.add(Calendar.MONTH, 1);
				startCal.initializeCalendar(stime);
			}

		});
		// The chosen report runs once with the default range as the dialog opens.
		switch (type) {

		case 2:
			runCustomerReport(interval, toaster);
			break;

		case 1:
			runAgendaReport(interval, toaster);
			break;

		case 0:
			summaryButton.setEnabled(true);
			runServiceReport(interval, toaster);
			break;
		}

		// Only the service report has a summary print; it prints employee, total and final lines.
		summaryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (type) {
				case 0:
					printDetailedReport(interval, true);
					break;
				case 1:
					break;
				case 2:
					break;
				}
			}
		});
		// The customer report has no print action, which matches its print button being disabled.
		printButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (type) {
				case 0:
					printDetailedReport(interval, false);
					break;
				case 1:
					printSummaryReport(interval);
					break;
				case 2:
					break;
				}

			}
		});

		emailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// If the employee lookup fails, "to" is missing and email stays "", so the length
				// check below stops the send.
				JSONObject json = new JSONObject();
				File cacheDir = null;
				String email = "";
				try {
					cacheDir = context.getCacheDir();
					Employee employee = empService
							.getEmployee(status);
					email = employee.getEmail();
					json.put("to", email);
				} catch (Exception e) {
				}
				switch (type) {
				case 0:
					try {
						json.put("subject", "Salon Scheduler Service Report");
						json.put("text", "Here is your service report.");
						// The path is fixed per report type, so the file sent is whatever that
						// report last wrote.
						json.put("filename", cacheDir.toString()
								+ "/servicexl.xls");
					} catch (Exception e) {

					}
					break;
				case 1:
					try {
						json.put("subject", "Salon Scheduler Agenda Report");
						json.put("text", "Here is your agenda report.");
						json.put("filename", cacheDir.toString()
								+ "/agendaxl.xls");
					} catch (Exception e) {

					}
					break;
				case 2:
					try {
						json.put("subject", "Salon Scheduler Customer Report");
						json.put("text", "Here is your customer report.");
						json.put("filename", cacheDir.toString()
								+ "/customerxl.xls");
					} catch (Exception e) {

					}
					break;
				}
				// An address shorter than three characters, or null, only shows a toast and sends
				// nothing.
				if (email == null || email.length() < 3) {
					ToastHelper.showToast(context,
							"PLEASE SET EMAIL FOR LOGGED IN EMPLOYEE USING CLOVER EMPLOYEES APP",
							Toast.LENGTH_LONG);
					return;
				}
				ToastHelper.showToast(context, "REPORT EMAILED TO " + email, Toast.LENGTH_LONG);
				// The JSON with to, subject, text and filename is handed to AppUtils.sendToService
				// with the value 110.
				AppUtils.sendToService(context, json, 110);

			}
		});

		// Closing releases both cursors before dismissing.
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeCursors();
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Prints the service report; with summaryOnly set only the employee,
	 * total and final lines are printed.
	 */
	public void printDetailedReport(DateRange interval, boolean summaryOnly) {
		// Relies on the service layout: past the header row, a non-empty name marks the employee or FINAL rows,
		// and detail rows have an empty name.
		try {
			List<String> lines = new ArrayList<String>();
			SimpleDateFormat fmt = new SimpleDateFormat(
					context.getString(R.string.format5));
			// Nothing prints until a report has added rows.
			if (rCursor == null || rCursor.getCount() == 0) {
				return;
			}

			try {
				lines.add(AppState.merchantName);
				lines.add("From: " + fmt.format(new Date(interval.startTime)));
				lines.add("To: " + fmt.format(new Date(interval.endTime)));
			} catch (Exception e) {
			}

			// Position 1 skips the header row.
			rCursor.moveToPosition(1);
			while (true) {
				try {
					if (rCursor.isAfterLast()) {
						break;
					}
					String name = rCursor.getString(rCursor
							.getColumnIndexOrThrow("name"));
					String service = rCursor.getString(rCursor
							.getColumnIndexOrThrow("order"));
					// A name of two or more characters containing "FINAL" prints the grand totals
					// on two lines.
					if (name.length() > 1 && name.contains("FINAL")) {

						lines.add("");
						String emplAmt = rCursor.getString(rCursor
								.getColumnIndexOrThrow("amt"));
						String tip = rCursor.getString(rCursor
								.getColumnIndexOrThrow("tip"));
						String ownerAmt = rCursor.getString(rCursor
								.getColumnIndexOrThrow("owner"));
						String totalAmt = rCursor.getString(rCursor
								.getColumnIndexOrThrow("extra"));
						lines.add(name + ":" + emplAmt + "      TIPS:" + tip);
						lines.add(ownerAmt + "," + totalAmt);

					} else {
						boolean transactions = false;
						// An employee row prints its name and moves on to the row after it. If
						// that row's order column holds "Transactions", both share one line and
						// that row is stepped over too.
						if (name.length() > 1) {

							lines.add("");
							rCursor.moveToNext();
							service = rCursor.getString(rCursor
									.getColumnIndexOrThrow("order"));
							if (service.contains("Transactions")) {
								lines.add(name + " - " + service);
								rCursor.moveToNext();
								transactions = true;
							} else {
								lines.add(name);
							}
						}
						if (!transactions) {
							// Rows whose order column holds "TOTAL" print in both modes. Any other
							// row prints only in full mode, so "No Services" prints as "(No
							// Services)" with an empty date.
							if (service.contains("TOTAL")) {
								String emplAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("amt"));
								String tip = rCursor.getString(rCursor
										.getColumnIndexOrThrow("tip"));
								String ownerAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("owner"));
								String totalAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("extra"));
								lines.add("TOTAL: " + emplAmt + "      TIP:" + tip);
								lines.add(ownerAmt + "," + totalAmt);

							} else if (!summaryOnly) {
								String date = rCursor.getString(rCursor
										.getColumnIndexOrThrow("date"));
								// Dates formatted with " AT" print with a comma in its place.
								date = date.replaceAll(" AT", ",");
								lines.add(date + "(" + service + ")");

								service = rCursor.getString(rCursor
										.getColumnIndexOrThrow("service"));
								String emplAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("amt"));
								String tip = rCursor.getString(rCursor
										.getColumnIndexOrThrow("tip"));
								String ownerAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("owner"));
								String totalAmt = rCursor.getString(rCursor
										.getColumnIndexOrThrow("extra"));
								lines.add(service + " " + emplAmt + " TIP:" + tip);
								lines.add(ownerAmt + "," + totalAmt);
							}
						}
					}
					rCursor.moveToNext();
				} catch (Exception e) {
				}

			}
			// The cursor is closed once the lines are built, before the print job is sent.
			if (rCursor != null)
				rCursor.close();

			// Sends all lines as one text print job for acct.
			new TextPrintJob.Builder().
					lines(lines)
					.build()
					.print(context, acct);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Prints the agenda report, one print job per employee.
	 */
	public void printSummaryReport(DateRange interval) {
		try {
			List<String> lines = new ArrayList<String>();
			SimpleDateFormat fmt = new SimpleDateFormat(
					context.getString(R.string.format5));
			if (rCursor == null || rCursor.getCount() == 0) {
				return;
			}
			// Position 1 skips the agenda header row.
			rCursor.moveToPosition(1);
			while (true) {
				try {
					if (rCursor.isAfterLast()) {
						break;
					}
					String name = rCursor.getString(rCursor
							.getColumnIndexOrThrow("name"));
					// An employee row flushes the previous employee's lines as their own print
					// job, then starts a new header.
					if (name.length() > 2) {
						if (lines.size() > 0) {
							new TextPrintJob.Builder().
									lines(lines)
									.build()
									.print(context, acct);
							lines.clear();
						}
						lines.add(AppState.merchantName);
						lines.add("From: " + fmt.format(new Date(interval.startTime)));
						lines.add("To: " + fmt.format(new Date(interval.endTime)));
						lines.add("");
						lines.add(name);
						rCursor.moveToNext();
					}
					String service = rCursor.getString(rCursor
							.getColumnIndexOrThrow("order"));
					// "No Appointments" clears that employee's lines, so no job prints for them.
					if (service.contains("No Appointments")) {
						lines.clear();
					} else {
						// In agenda rows this column holds the duration text, such as "45
						// minutes", and in the TOTAL row the hours text.
						String duration = rCursor.getString(rCursor
								.getColumnIndexOrThrow("amt"));
						if (service.contains("TOTAL")) {
							lines.add("TOTAL:" + duration + " HOURS");
						} else {
							String serv = rCursor.getString(rCursor
									.getColumnIndexOrThrow("service"));
							String date = rCursor.getString(rCursor
									.getColumnIndexOrThrow("date"));
							lines.add(date + " " + service);
							lines.add(serv + " for " + duration);

						}
					}
					rCursor.moveToNext();
				} catch (Exception e) {
					// An error stops printing without sending the lines already built and without
					// closing the cursor.
					return;
				}
			}
			// The last employee's lines print here, since no later employee row flushes them.
			if (lines.size() > 0) {

				new TextPrintJob.Builder().
						lines(lines)
						.build()
						.print(context, acct);
				lines.clear();
			}
			if (rCursor != null)
				rCursor.close();
		} catch (Exception e) {
			return;
		}
	}

	private void runAgendaReport(DateRange interval, ToastHelper toaster) {
		startAgendaTask(interval);
	}

	/**
	 * Shows the wait toast, then starts a fresh task on every call.
	 */
	private void runCustomerReport(DateRange interval, ToastHelper toaster) {
		ToastHelper.showToast(context, "PLEASE WAIT. PULLING CUSTOMER DATA.", Toast.LENGTH_SHORT);
		startCustomerTask(interval);
	}

	private void runServiceReport(DateRange interval, ToastHelper toaster) {
		ToastHelper.showToast(context,
				"PLEASE WAIT UP TO 1 MINUTE. PULLING ORDER DATA.", Toast.LENGTH_SHORT);
		startServiceTask(interval);
	}

	/**
	 * Start agenda task.
	 */
	public void startAgendaTask(final DateRange interval) {
		// A new task each time, because an AsyncTask instance can be executed only once.
		new AgendaReportTask().execute(interval);
	}

	/**
	 * Start customer task.
	 */
	public void startCustomerTask(final DateRange interval) {
		new CustomerReportTask().execute(interval);
	}

	/**
	 * Start service task.
	 */
	public void startServiceTask(final DateRange interval) {
		new ServiceReportTask().execute(interval);
	}

	/**
	 * Start of day.
	 */
	private Date startOfDay(Date date) {
		// Sets each time field to its minimum, giving 00:00:00.000 on the same local date.
		Date todayStart;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
		todayStart = cal.getTime();
		return todayStart;
	}

	/**
	 * End of day.
	 */
	private Date endOfDay(Date date) {
		// Sets each time field to its maximum, giving 23:59:59.999 on the same local date.
		Date todayEnd;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
		todayEnd = cal.getTime();
		return todayEnd;
	}

	/**
	 * Gets the stored employee name.
	 */
	private String getStoredEmployeeName(String empid) {
		// Reads the preference key "f" plus the id; with no entry it returns "none", so only a
		// note ending "by none" would match it.
		String name = prefs.getString("f" + empid, "none");
		return name;
	}

}
