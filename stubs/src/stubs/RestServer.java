/*
 * Stand-in for Clover's REST API (v3), not Clover code: an HTTPS server on this machine's loopback that
 * answers the paths, filters, orderBy, paging, expansions and posts the app sends, from and into the
 * data of clover.json, for callers that send the token the account stand-in hands out. Its key and
 * certificate are the keystore named by javax.net.ssl.keyStore, which the build makes with keytool.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves Clover-style v3 GET and POST paths from the shared CloverStubs data, on a loopback HTTPS
 * port that port creates once. Each request is handled while holding the CloverStubs class lock.
 */
public class RestServer implements HttpHandler {
    private static final Pattern FILTER = Pattern.compile("([\\w.]+?)(>=|<=|!=|=|>|<)(.*)");
    private static HttpsServer server;

    /** Starts the server once per run, on a free loopback port, and returns the port. */
    static synchronized int port() throws Exception {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getInstance("Default")));
            server.createContext("/", new RestServer());
            server.start();
        }
        return server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int code = 200;
        JSONObject answer = null;
        synchronized (CloverStubs.class) {
            try {
                // A wrong or missing bearer token gives 401, an unknown path or id gives 404 and
                // any thrown exception gives 400, each with the body {"message":"<code>"}.
                if (!("Bearer " + CloverStubs.token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                } else if ((answer = answer(x)) == null) {
                    code = 404;
                }
            } catch (Exception e) {
                code = 400;
            }
        }
        byte[] out = (answer != null ? answer.toString() : "{\"message\":\"" + code + "\"}").getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** Paths are /v3/merchants/{mId}[/{list}[/{id}[/{list of those that refer to it}]]]. */
    private static JSONObject answer(HttpExchange x) throws Exception {
        String[] p = x.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "").split("/");
        Map<String, List<String>> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] pair = kv.split("=", 2);
            q.computeIfAbsent(URLDecoder.decode(pair[0], UTF_8), k -> new ArrayList<>())
                    .add(pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
        }
        JSONObject data = CloverStubs.data, merchant = data.getJSONObject("merchant");
        if (p.length < 3 || !p[0].equals("v3") || !p[1].equals("merchants") || !p[2].equals(merchant.getString("id"))) {
            return null;
        }
        if (p.length == 3) return view(merchant, q);
        if (data.optJSONArray(p[3]) == null || p.length > 6) return null;
        if (x.getRequestMethod().equals("POST")) {
            return p.length > 5 ? null : post(p[3], p.length > 4 ? p[4] : null, new JSONObject(new String(x.getRequestBody().readAllBytes(), UTF_8)));
        }
        if (p.length == 4) return list(all(p[3]), q);
        JSONObject one = CloverStubs.find(p[3], p[4]);
        if (one == null || p.length == 5) return one == null ? null : view(one, q);
        if (data.optJSONArray(p[5]) == null) return null;
        List<JSONObject> members = new ArrayList<>();
        for (JSONObject o : all(p[5])) {
            for (JSONObject ref : CloverStubs.elements(o, p[3])) {
                if (ref.optString("id").equals(p[4])) members.add(o);
            }
        }
        return list(members, q);
    }

    private static List<JSONObject> all(String list) {
        List<JSONObject> all = new ArrayList<>();
        JSONArray a = CloverStubs.data.optJSONArray(list);
        for (int i = 0; i < a.length(); i++) all.add(a.optJSONObject(i));
        return all;
    }

    /** A list page: the filtered objects, sorted by orderBy (newest first by default), from offset to limit. */
    private static JSONObject list(List<JSONObject> objects, Map<String, List<String>> q) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : objects) {
            boolean matches = true;
            for (String f : q.getOrDefault("filter", List.of())) matches &= matches(o, f);
            if (matches) found.add(o);
        }
        String[] order = first(q, "orderBy", "createdTime DESC").split(" ");
        Comparator<JSONObject> byField = Comparator.comparing(o -> sortKey(o.opt(order[0])));
        found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byField.reversed() : byField);
        // No upper bound is put on limit here, while Clover's REST API returns at most 1000 per
        // page.
        int offset = Integer.parseInt(first(q, "offset", "0")), limit = Integer.parseInt(first(q, "limit", "100"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.put(view(found.get(i), q));
        return new JSONObject().put("elements", page);
    }

    private static String first(Map<String, List<String>> q, String key, String otherwise) {
        return q.containsKey(key) ? q.get(key).get(0) : otherwise;
    }

    private static String sortKey(Object v) {
        // Numbers are zero-padded to 20 digits so they sort as strings in numeric order: 5 becomes
        // 00000000000000000005 and sorts before 12.
        return v instanceof Number ? String.format("%020d", ((Number) v).longValue()) : v == null ? "" : v.toString().toLowerCase();
    }

    /** A filter such as createdTime>123 or customer.id=C1; a dotted name looks into the object's lists. */
    private static boolean matches(JSONObject o, String filter) {
        Matcher m = FILTER.matcher(filter);
        if (!m.matches()) throw new IllegalArgumentException(filter);
        List<Object> values = new ArrayList<>();
        collect(o, m.group(1).split("\\."), 0, values);
        for (Object v : values) {
            int c;
            try {
                c = Long.compare(((Number) v).longValue(), Long.parseLong(m.group(3)));
            } catch (RuntimeException e) {
                c = String.valueOf(v).compareTo(m.group(3));
            }
            switch (m.group(2)) {
                case "=": if (c == 0) return true; break;
                case "!=": if (c != 0) return true; break;
                case ">": if (c > 0) return true; break;
                case "<": if (c < 0) return true; break;
                case ">=": if (c >= 0) return true; break;
                default: if (c <= 0) return true;
            }
        }
        return false;
    }

    private static void collect(Object v, String[] path, int i, List<Object> out) {
        JSONObject o = v instanceof JSONObject ? (JSONObject) v : null;
        if (o != null && o.has("elements")) {
            JSONArray a = o.optJSONArray("elements");
            for (int j = 0; a != null && j < a.length(); j++) collect(a.opt(j), path, i, out);
        } else if (i == path.length) {
            out.add(v);
        } else if (o != null) {
            // A segment missing from the object is tried again with an s added, so customer.id
            // reaches the ids inside customers.elements.
            collect(o.has(path[i]) ? o.opt(path[i]) : o.opt(path[i] + "s"), path, i + 1, out);
        }
    }

    /** A copy in which nested objects not named in expand are cut down to their id, or left out. */
    private static JSONObject view(JSONObject o, Map<String, List<String>> q) throws Exception {
        List<String> expand = new ArrayList<>();
        for (String e : q.getOrDefault("expand", List.of())) expand.addAll(Arrays.asList(e.split(",")));
        JSONObject v = new JSONObject(o.toString());
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            JSONObject nested = o.optJSONObject(key);
            if (nested != null && !expand.contains(key)) {
                v.put(key, nested.has("id") ? new JSONObject().put("id", nested.get("id")) : null);
            }
        }
        return v;
    }

    /** Creates an object in a list, or updates the one with the given id; given lists are stored as {"elements": [...]}. */
    private static JSONObject post(String list, String id, JSONObject in) throws Exception {
        JSONObject o = id == null ? new JSONObject().put("id", CloverStubs.newId()) : CloverStubs.find(list, id);
        if (o == null) return null;
        for (Iterator<String> k = in.keys(); k.hasNext(); ) {
            String key = k.next();
            Object v = in.get(key);
            if (!key.equals("id")) o.put(key, v instanceof JSONArray ? new JSONObject().put("elements", v) : v);
        }
        if (id == null) CloverStubs.data.getJSONArray(list).put(o);
        return o;
    }
}
