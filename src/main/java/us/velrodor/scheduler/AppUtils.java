/*
 * Static helpers shared by the app: HTTPS GET and POST calls that send the bearer token held in
 * AppState, small SharedPreferences reads and writes, dialog setup and placement with recursive
 * view scaling, and a hand-off of JSON to MainService through an Intent. Both network calls build
 * a TLSv1.2 SSLContext, install it as the process-wide default, and give their own connection a
 * TlsSocketFactory whose sockets are limited to TLSv1.2. httpGet delegates to fetchWithRetry,
 * which retries a 429 response up to three times on fresh connections. Both public network calls
 * turn any exception into a printed stack trace and a null result. positionDialog calls scaleViews
 * when asked to resize text, so the window and every view inside it use the same scale factor.
 */
package us.velrodor.scheduler;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import agenda.util.AppState;

public class AppUtils {

    /**
     * Returns the body with each line ending in "\n", or null if fetchWithRetry throws; a final
     * status of 400 or above makes getInputStream throw, so it also ends up as null.
     */
    static String httpGet(String uri) {
        try {
            return fetchWithRetry(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends data as a UTF-8 JSON body with the bearer token and returns the whole response text,
     * or null on any exception, including an error status that makes getInputStream throw.
     */
    static String httpPost(String url, String data) {
        try {
            URL endpoint = new URL(url);
            // The byte length, not the String length, must go to setFixedLengthStreamingMode,
            // because non-ASCII characters take more than one byte in UTF-8; for example "é" is
            // one char but two bytes.
            byte[] postDataBytes = data.getBytes("UTF-8");
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            // setDefault, like setDefaultSSLSocketFactory below, changes state for every later
            // connection in the process, not just this one.
            SSLContext.setDefault(sslContext);
            HttpsURLConnection conn = (HttpsURLConnection) endpoint
                    .openConnection();

            // This connection is already open, so it gets its factory from the next line; the new
            // static default only reaches connections opened later.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            conn.setSSLSocketFactory(new TlsSocketFactory());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length mode sends Content-Length up front and must be set before the output
            // stream is requested; writing a different number of bytes makes the request fail.
            conn.setFixedLengthStreamingMode(postDataBytes.length);
            conn.setRequestProperty("Authorization", "Bearer "
                    + AppState.accessToken);
            conn.setRequestProperty("Content-Type",
                    "application/json; charset=UTF-8");
            // Writing the body and closing the stream completes the request before the response is
            // read.
            conn.getOutputStream().write(postDataBytes);
            conn.getOutputStream().close();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // read returns -1 at end of stream; reading one char at a time is cheap here only
            // because BufferedReader fills its buffer in blocks.
            for (int c; (c = in.read()) >= 0; )
                sb.append((char) c);
            in.close();
            conn.disconnect();
            return (sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keys are kept and set to empty strings rather than removed, so later reads get "" instead of
     * their default value; apply writes to disk asynchronously.
     */
    static void clearItemPrefs(SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("itemIds", "");
        editor.putString("itemNames", "");
        editor.apply();
    }

    /**
     * After the first request, only status 429 triggers retries; any other code goes straight to
     * reading the body. Exceptions are printed and rethrown to httpGet, and the reader is closed
     * in finally on both paths.
     */
    private static String fetchWithRetry(String url) throws IOException, KeyManagementException, NoSuchAlgorithmException {

        BufferedReader bufferedReader = null;
        try {
            URL endpoint = new URL(url);
            HttpsURLConnection connection;
            SSLContext sslContext;

            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            SSLContext.setDefault(sslContext);

            connection = (HttpsURLConnection) endpoint
                    .openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setRequestProperty("Authorization",
                    "Bearer " + AppState.accessToken);
            connection.setRequestMethod("GET");
            // Only the read timeout is set, 15 seconds; connecting uses the platform default
            // timeout.
            connection.setReadTimeout(15000);

            connection.connect();
            int code = connection.getResponseCode();
            // Trace: 429, then 429, then 200 gives two retries, 100 ms of sleeping in total, and
            // the body of the second retry. If all three retries return something other than 200,
            // the loop ends and the last connection's response is read below.
            if (code == 429) {
                int count = 0;
                while (count < 3) {
                    new StringBuilder().append("got 429 too many requests:").append(count);
                    try {
                        if (count < 2) { // the first two retries follow a short pause
                            Thread.sleep(50);
                        } else { // then slow it down to one second
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                    }
                    count++;
                    // Each retry needs a new connection, because a connection that already has a
                    // response code cannot be reused; the old one is let go first.
                    connection.disconnect();
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, null, new SecureRandom());
                    SSLContext.setDefault(sslContext);
                    connection = (HttpsURLConnection) endpoint
                            .openConnection();
                    connection.setSSLSocketFactory(new TlsSocketFactory());
                    // Unlike the first attempt, each retry also replaces the process-wide default
                    // socket factory.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    connection.setRequestProperty("Authorization",
                            "Bearer " + AppState.accessToken);

                    connection.setRequestMethod("GET");
                    connection.setReadTimeout(15000);
                    connection.connect();
                    code = connection.getResponseCode();
                    if (code == 200) {
                        break;
                    }
                }
            }

            // No charset is passed, so the platform default charset decodes the body.
            bufferedReader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            // readLine strips line terminators and "\n" is added back, so "a\r\nb" comes out as
            // "a\nb\n"; an empty body gives "".
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder
                        .append(line + "\n");
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the value stored by saveView, or 3 when none has been saved.
     */
    static int getSavedView(SharedPreferences settings) {
        int currentView = settings.getInt("currentView",
                3);
        new StringBuilder().append("current saved view for setting:")
                .append(currentView);
        return currentView;
    }

    /**
     * apply updates the in-memory copy at once, so getSavedView on the same SharedPreferences sees
     * the new value immediately, while the disk write finishes later.
     */
    static void saveView(int currentView, SharedPreferences settings) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("currentView", currentView);
        editor.apply();
    }

    /**
     * Scales a view and all its descendants by the same factor: explicit width and height,
     * margins, padding and text size. The view must already have layout params, since their fields
     * are read without a check.
     */
    public static void scaleViews(View v, float scale) {
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // MATCH_PARENT and WRAP_CONTENT are negative flag values, not sizes; multiplying them
        // would produce meaningless sizes, so only explicit pixel sizes are scaled, for example
        // width 200 at scale 1.5 becomes 300.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                && params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Compound assignment truncates back to int: 101 * 1.5 = 151.5 is stored as 151. The
            // margins below are truncated the same way.
            params.width *= scale;
        }

        if (params.height != ViewGroup.LayoutParams.MATCH_PARENT
                && params.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height *= scale;
        }

        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.leftMargin *= scale;
            marginParams.rightMargin *= scale;
            marginParams.topMargin *= scale;
            marginParams.bottomMargin *= scale;
        }

        v.setLayoutParams(params);
        v.setPadding((int) (v.getPaddingLeft() * scale),
                (int) (v.getPaddingTop() * scale),
                (int) (v.getPaddingRight() * scale),
                (int) (v.getPaddingBottom() * scale));

        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to keep the
            // units the same; ceil rounds up, so 21 px at 1.1 gives 23.1 and then 24. Scaling the
            // same tree twice applies the factor twice.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (float) Math.ceil(tv.getTextSize() * scale));
        }

        if (v instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) v;
            for (int index = 0; index < container.getChildCount(); index++) {
                View child = container.getChildAt(index);
                scaleViews(child, scale);
            }
        }
    }

    /**
     * Anchors the dialog window at the top-left; xpos, height and width are multiplied by scale
     * but topMargin is used as given, so xpos 100 at scale 1.5 gives x = 150.
     */
    static void positionDialog(Dialog dialog, int xpos, int topMargin, int height, int width, boolean resizeText, float scale) {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.x = (int) (xpos * scale);
        wlp.y = topMargin;
        wlp.height = (int) (height * scale);
        wlp.width = (int) (width * scale);
        if (resizeText) {
            // Scaling starts at the window's content root, so every view inside the dialog is
            // resized.
            scaleViews(dialog.findViewById(android.R.id.content), scale);
        }
    }

    /**
     * A null json becomes an empty object. "type" overwrites any existing key, and a failed put is
     * ignored.
     */
    static void sendToService(Context context, JSONObject json, int type) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put("type", type);
        } catch (Exception e) {
        }
        // The JSON is sent as a string extra named "json", so the receiving service has to parse
        // it again.
        Intent serviceIntent = new Intent(context, MainService.class);
        serviceIntent.putExtra("json", json.toString());
        context.startService(serviceIntent);
    }

    static void setupDialog(Dialog dialog, View view) {
        // requestWindowFeature must run before setContentView, or Android throws; that fixes the
        // order of these calls.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back dismisses the dialog, but a touch outside it does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // The keyboard starts hidden, and the window is neither resized nor panned when the
        // keyboard appears.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.setContentView(view);
        // With a transparent window background, the content view's own background is all that
        // shows.
        dialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
    }

    /**
     * Loads the id into AppState and, the first time, when the stored value is still the "none"
     * default, generates a random long and saves it so the same id is used on later launches. The
     * generated value can be negative, for example "-42".
     */
    static void initMachineId(SharedPreferences settings) {
        AppState.machineId = settings.getString("MachineId", "none");
        if (AppState.machineId.equals("none")) {
            String machineId = Long.toString(new Random().nextLong());
            new StringBuilder().append("setting machineId:").append(machineId);
            AppState.machineId = machineId;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("MachineId", machineId);
            editor.apply();
        }

    }


    /**
     * Wraps a default TLS socket factory and limits every socket it creates to TLSv1.2; the cipher
     * suite queries pass straight through to the wrapped factory.
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory delegate;

        public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and random source.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        }

        /**
         * Null and any socket that is not an SSLSocket are returned unchanged.
         */
        private Socket forceTls12(Socket socket) {
            if (socket != null && (socket instanceof SSLSocket)) {
                ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
            }
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return forceTls12(delegate.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return forceTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return  forceTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return  forceTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException {
            return forceTls12(delegate.createSocket(host, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over the already connected socket s, for example one that reaches the
            // host through a proxy; autoClose decides whether closing the TLS socket also closes
            // s.
            return  forceTls12(delegate.createSocket(s, host, port, autoClose));
        }
    }
}
