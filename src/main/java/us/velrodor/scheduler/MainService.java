package us.velrodor.scheduler;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v3.order.IOrderService;
import com.clover.sdk.v3.order.LineItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import agenda.util.AesCipher;
import agenda.util.AppState;
import agenda.util.SocketConnector;
import app.schedule.store.ScheduleDatabase;

/**
 * The background service every part sends its work to: a "json" command with an int "type", a
 * push or Clover notification with another device's entries in "data", the connectivity broadcast
 * or a plain start. Each start runs in turn on one worker thread, and the UI hears back through
 * the "us.velrodor.refresh" broadcast.
 */
public class MainService extends Service {

    // The Synch row fields after table|op, in insertSyncEntry's order.
    private static final String[] KEYS = {"where", "employee", "customer", "stime", "etime", "dur", "textc",
            "textcb", "texte", "texteb", "uuid", "millis", "id", "data", "status", "zone"};
    /**
     * One worker thread runs the commands one at a time in arrival order, so sync, apply and order
     * never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ScheduleDatabase database;
    private SharedPreferences preferences;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("Employees", MODE_PRIVATE);
        database = new ScheduleDatabase(this).open();
        AppUtils.initMachineId(preferences);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        worker.execute(() -> handle(intent));
        // A start lost with a killed process is not redelivered. Rows still in Synch go with the
        // next sync.
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        try {
            String json = intent == null ? null : intent.getStringExtra("json");
            if (json == null) {
                // A push or Clover notification brings entries; the connectivity broadcast and a
                // plain start send what is queued.
                String data = intent == null ? null : intent.getStringExtra("data");
                if (data != null) apply(data); else sync();
                return;
            }
            JSONObject cmd = new JSONObject(json);
            // Types not listed are ignored.
            switch (cmd.getInt("type")) {
                case 0: case 5: case 6: case 7:
                    sync();
                    break;
                case 3: case 106:
                    // Pushes this device's queue before fetching, then asks for everything newer
                    // than the two stamps. "no" means nothing new, and null means the server could
                    // not be reached.
                    sync();
                    String entries = request("get", AppState.lastAppointmentStamp + "|" + AppState.lastNoteStamp);
                    if (entries != null && !entries.equals("no")) {
                        apply(entries);
                        broadcast(55);
                    }
                    break;
                case 100: case 117:
                    order(cmd);
                    break;
                case 105:
                    // With no reply, String.valueOf gives "null", which is one line, so the stored
                    // token is kept. Only a two-line reply "token\ndata" replaces it.
                    String[] auth = String.valueOf(request("auth", "")).split("\n");
                    if (auth.length == 2) {
                        preferences.edit().putString("authToken", auth[0]).putString("authData", auth[1])
                                .putString("merchantId", AppState.merchantId).apply();
                    }
                    break;
                case 108:
                    login();
                    break;
                case 110:
                    email(cmd);
                    break;
                case 208:
                    request("sms", AppState.smsMessage);
                    break;
                case 311:
                    // Sends this device's whole calendar; the marker makes the others drop theirs first.
                    database.logDeleteSyncMarker();
                    database.exportAppointmentsToSynch();
                    sync();
                    break;
                case 312:
                    database.deleteOldAppointments();
                    database.deleteOldSmsNotes();
                    sync();
                    break;
            }
        } catch (Exception e) {
            // Any failure ends only this command. The worker thread goes on with the next.
            e.printStackTrace();
        }
    }

    private void broadcast(int code) {
        sendBroadcast(new Intent("us.velrodor.refresh").putExtra("data", code));
    }

    /**
     * One request a connection to the app's server: each way an int length and one AES block, the
     * request being "command\nmerchantId\nmachineId\npayload". Returns the reply, or null when the
     * server cannot be reached.
     */
    private String request(String command, String payload) {
        // Key, host and port in the preferences override the resource defaults.
        String key = preferences.getString("syncKey", getString(R.string.sync_key));
        try (Socket socket = SocketConnector.connect(preferences.getString("syncHost", getString(R.string.sync_host)),
                preferences.getInt("syncPort", getResources().getInteger(R.integer.sync_port)), 5000)) {
            // 5 s to connect, then 15 s for each read.
            socket.setSoTimeout(15000);
            byte[] block = AesCipher.encrypt(command + "\n" + AppState.merchantId + "\n" + AppState.machineId + "\n" + payload, key);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(block.length);
            out.write(block);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            block = new byte[in.readInt()];
            in.readFully(block);
            // trim drops surrounding whitespace so callers can compare with "ok" and "no". Any
            // failure, a short reply included, gives null.
            return AesCipher.decrypt(block, block.length, key).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** Sends the Synch queue in order, one row a line, and deletes the rows the server took. */
    private void sync() {
        List<Integer> ids = new ArrayList<>();
        StringBuilder rows = new StringBuilder();
        Cursor cursor = database.getAllSynchEntries();
        // Starts at the cursor's current row, so getAllSynchEntries must hand it back on the first
        // row.
        for (; !cursor.isAfterLast(); cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
            rows.append(cursor.getString(cursor.getColumnIndex("data"))).append('\n');
        }
        cursor.close();
        // Rows are deleted only after "ok". On any other reply or none, the whole batch stays and
        // is sent again next time. Rows queued meanwhile are not in ids and stay.
        if (!ids.isEmpty() && "ok".equals(request("put", rows.toString()))) {
            for (int id : ids) database.deleteSynchEntry(id);
        }
    }

    /**
     * Applies entries of other machines, one "stamp|machineId|Synch row" a line, and keeps the
     * server stamps of the newest as the lastAppt/lastNote marks.
     */
    private void apply(String lines) throws Exception {
        long lastAppt = AppState.lastAppointmentStamp, lastNote = AppState.lastNoteStamp;
        for (String line : lines.split("\n")) {
            // Limit -1 keeps trailing empty fields, so a full line has 20: stamp, machineId,
            // table, op and the 16 KEYS. Other lines, the empty one included, are skipped.
            String[] f = line.split("\\|", -1);
            if (f.length != 20) continue;
            // "machineId" keeps the change out of the queue and sends h/s/c notes to the preferences.
            JSONObject json = new JSONObject().put("machineId", f[1]);
            for (int i = 0; i < KEYS.length; i++) {
                // "~" marks a field with no value, and it is left out of the JSON.
                if (!f[i + 4].equals("~")) json.put(KEYS[i], f[i + 4]);
            }
            // A delete carries "uuid=<n>"; 1|6 carries the cut-off millis.
            long value = f[4].equals("~") ? 0 : Long.parseLong(f[4].substring(f[4].indexOf('=') + 1));
            // Table then op: "12" is table 1, op 2. Pairs not listed still advance a stamp.
            switch (f[2] + f[3]) {
                case "11": database.saveAppointment(json); break;
                case "12": database.deleteAppointmentsByField("uuid", value, false); break;
                case "14": case "17": database.deleteAllAppointments(false); break;
                case "16": database.deleteAppointmentsWhere("stime < " + value); break;
                case "21": database.saveNote(json); break;
                case "22": database.deleteNoteByField("uuid", "" + value, false); break;
                case "23": database.updateNote(json); break;
                case "24": database.deleteAllNotes(false); break;
            }
            long stamp = Long.parseLong(f[0]);
            // Any table but "1" counts toward the note stamp.
            if (f[2].equals("1")) lastAppt = Math.max(lastAppt, stamp); else lastNote = Math.max(lastNote, stamp);
        }
        AppState.lastAppointmentStamp = lastAppt;
        AppState.lastNoteStamp = lastNote;
        preferences.edit().putLong("lastAppt", lastAppt).putLong("lastNote", lastNote).apply();
        broadcast(0);
    }

    /** Finds AppState.pinCode among the merchant's employees; "NONE" when nobody has it. */
    private void login() throws Exception {
        // Cleared first, so a failed lookup or a thrown request leaves nobody signed in.
        AppState.currentEmployeeId = AppState.permissionLevel = "NONE";
        AppState.isManager = false;
        String body = AppUtils.httpGet(AppState.apiBaseUrl + "/v3/merchants/" + AppState.merchantId + "/employees");
        // No body gives an empty list, so the result stays "NONE".
        JSONArray employees = body == null ? new JSONArray() : new JSONObject(body).getJSONArray("elements");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            // There is no break, so when several employees share the PIN, the last one wins.
            if (employee.optString("pin").equals(AppState.pinCode)) {
                String role = employee.optString("role");
                AppState.currentEmployeeId = employee.getString("id");
                AppState.isManager = role.equals("ADMIN") || role.equals("MANAGER");
                // Only ADMIN gets the allid value. Everyone else, managers included, gets their
                // own id.
                AppState.permissionLevel = role.equals("ADMIN") ? getString(R.string.allid) : AppState.currentEmployeeId;
            }
        }
        broadcast(220);
    }

    /**
     * On the Clover order: 117 opens MainInfoActivity for each line that still needs an amount (no
     * price) or an employee (no "by " note); 100 sets what it sent back, the line's "by <employee>"
     * note (mytype 2) or its amount (mytype 1).
     */
    private void order(JSONObject cmd) throws Exception {
        // onServiceConnected runs on the main thread while this worker waits on the queue for the
        // binder.
        final LinkedBlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.clover.intent.action.ORDER_SERVICE_V3");
        // With no order service installed, resolveService returns null and the command ends with
        // an exception before binding.
        ResolveInfo info = getPackageManager().resolveService(intent, 0);
        intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        intent.setPackage(getPackageName());
        intent.putExtra("clover.intent.extra.ACCOUNT", CloverAccount.getAccount(this));
        bindService(intent, connection, BIND_AUTO_CREATE);
        try {
            // If the service does not connect within 10 s, poll returns null and the first call
            // below fails. The finally still unbinds.
            IOrderService orders = IOrderService.Stub.asInterface(bound.poll(10, TimeUnit.SECONDS));
            String orderId = cmd.getString("orderId");
            if (cmd.getInt("type") == 117) {
                for (LineItem line : orders.getOrder(orderId, new ResultStatus()).getLineItems()) {
                    // Price is checked first. A line with no price asks for the amount (1) even
                    // without a note. A priced line with no "by " note asks for the employee (2),
                    // and 0 needs nothing.
                    int type = line.getPrice() == null || line.getPrice() == 0 ? 1 : line.hasNote() && line.getNote().contains("by ") ? 0 : 2;
                    if (type > 0) {
                        startActivity(new Intent(this, MainInfoActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("us.velrodor.scheduler.orderid", orderId)
                                .putExtra("us.velrodor.scheduler.lineid", line.getId())
                                .putExtra("us.velrodor.scheduler.itemname", line.getName())
                                .putExtra("us.velrodor.scheduler.type", type));
                    }
                }
                return;
            }
            String lineId = cmd.getString("lineId");
            if (cmd.getInt("mytype") == 2) {
                orders.setLineItemNote(orderId, lineId, "by " + cmd.getString("employee"), new ResultStatus());
            } else {
                orders.updateLineItems(orderId, Collections.singletonList(new LineItem().setId(lineId)
                        .setPrice(cmd.getLong("amount"))), new ResultStatus());
            }
        } finally {
            // Runs on every path, the 117 return included.
            unbindService(connection);
        }
    }

    /** E-mails the report file; broadcasts 29 when it cannot. */
    private void email(JSONObject cmd) {
        try {
            File file = new File(cmd.getString("filename"));
            // A missing file ends in broadcast 29, as a missing key in cmd does.
            if (!file.exists()) throw new Exception("no report file");
            startActivity(new Intent(Intent.ACTION_SEND).setType("application/vnd.ms-excel")
                    .putExtra(Intent.EXTRA_EMAIL, new String[] {cmd.getString("to")})
                    .putExtra(Intent.EXTRA_SUBJECT, cmd.getString("subject"))
                    .putExtra(Intent.EXTRA_TEXT, cmd.getString("text"))
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            broadcast(29);
        }
    }
}
