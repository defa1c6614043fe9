/*
 * Stand-in for the app's own sync server, which cannot be had; not that server. TCP on loopback in
 * the protocol MainService defines: one request a connection, each way an int length and one AES
 * block as AesCipher makes it, the request being "command\nmerchantId\nmachineId\npayload". It
 * authorizes the merchant of clover.json and refuses others, keeps what devices send and hands each
 * device the entries of the other machines.
 */
package stubs;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import agenda.util.AesCipher;
import us.velrodor.scheduler.R;

public class SyncServer extends Thread {
    /** Every entry taken, as "stamp|machineId|Synch row", oldest first. */
    public final List<String> entries = new ArrayList<>();
    /** The SMS template a device sent last. */
    public String smsMessage;
    private final ServerSocket socket;
    private final String key;
    private long stamp;

    private static SyncServer server;

    private SyncServer(String key) throws IOException {
        this.key = key;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    /**
     * Starts the server once per run on a free loopback port with the app's secret, empties it and
     * points the app's syncPort preference at it.
     */
    public static synchronized SyncServer install(Context app) throws IOException {
        if (server == null) server = new SyncServer(app.getString(R.string.sync_key));
        server.entries.clear();
        server.smsMessage = null;
        app.getSharedPreferences("Employees", Context.MODE_PRIVATE).edit().putInt("syncPort", server.socket.getLocalPort()).commit();
        return server;
    }

    @Override
    public void run() {
        while (true) {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] block = new byte[in.readInt()];
                in.readFully(block);
                String[] request = AesCipher.decrypt(block, block.length, key).trim().split("\n", 4);
                block = AesCipher.encrypt(answer(request[0], request[1], request[2], request.length > 3 ? request[3] : ""), key);
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(block.length);
                out.write(block);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized String answer(String command, String merchant, String machine, String payload) throws Exception {
        if (!merchant.equals(CloverStubs.data.getJSONObject("merchant").getString("id"))) return "no";
        switch (command) {
            case "auth":
                return CloverStubs.token + "\n" + CloverStubs.baseUrl;
            case "sms":
                smsMessage = payload;
                return "ok";
            case "put":
                for (String row : payload.split("\n")) {
                    stamp = Math.max(stamp + 1, System.currentTimeMillis());
                    if (!row.isEmpty()) entries.add(stamp + "|" + machine + "|" + row);
                }
                return "ok";
            case "get":
                // The payload holds the device's marks: the newest appointment and note stamps it has.
                String[] marks = payload.split("\\|");
                StringBuilder reply = new StringBuilder();
                for (String entry : entries) {
                    String[] f = entry.split("\\|", 4);
                    if (!f[1].equals(machine) && Long.parseLong(f[0]) > Long.parseLong(marks[f[2].equals("1") ? 0 : 1])) {
                        reply.append(entry).append('\n');
                    }
                }
                return reply.toString();
        }
        return "no";
    }
}
