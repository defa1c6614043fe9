/*
 * Stand-in setup for the Clover device, not Clover code: installs every stand-in in this folder for a
 * Robolectric run (the merchant account and its sign-in, the order, inventory, employee and apps
 * services, the print service and the REST API) and holds the data they serve, read from clover.json.
 */
package stubs;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;

import com.clover.sdk.v1.ResultStatus;
import com.clover.sdk.v1.printer.job.TextPrintJob;
import com.clover.sdk.v3.apps.AppBillingInfo;
import com.clover.sdk.v3.apps.MerchantBillingStatus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public class CloverStubs {
    /** The merchant's data, changed by the services and the REST API as the app calls them. */
    public static JSONObject data;
    /** The auth token the account hands out and the REST API asks for. */
    public static String token;
    /** What the apps service answers; unpaid until a test sets it. */
    public static AppBillingInfo billing;
    public static String baseUrl;
    private static Application app;

    /** Installs all stand-ins with fresh data; call it once at the start of a test or a run. */
    public static void install(Application application) throws Exception {
        app = application;
        try (InputStream in = CloverStubs.class.getResourceAsStream("/clover.json")) {
            data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        for (int i = 0; i < data.getJSONArray("orders").length(); i++) {
            OrderServiceStub.total(data.getJSONArray("orders").getJSONObject(i));
        }
        token = UUID.randomUUID().toString();
        billing = new AppBillingInfo().setStatus(MerchantBillingStatus.LAPSED).setIsInTrial(false).setBillable(true);
        baseUrl = "https://localhost:" + RestServer.port();
        Robolectric.setupContentProvider(AccountProvider.class, "com.clover.merchants");
        Robolectric.setupContentProvider(AccountProvider.class, "com.clover.app.auth");
        service("com.clover.intent.action.ORDER_SERVICE_V3", new OrderServiceStub().binder());
        service("com.clover.sdk.inventory.intent.action.INVENTORY_SERVICE_V3", new InventoryServiceStub().binder());
        service("com.clover.sdk.employee.intent.action.EMPLOYEE_SERVICE_V3", new EmployeeServiceStub());
        service("com.clover.sdk.app.intent.action.APPS_SERVICE", new AppsServiceStub());
    }

    /** Makes the action resolve and bind, both as the app binds it and as a ServiceConnector does. */
    private static void service(String action, Binder binder) {
        ComponentName cn = new ComponentName("com.clover.engine", binder.getInterfaceDescriptor());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = cn.getPackageName();
        info.serviceInfo.name = cn.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(cn).setPackage(app.getPackageName()), cn, binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setPackage(cn.getPackageName()), cn, binder);
    }

    /** The Clover account of the merchant: its name is the owner's e-mail. */
    public static Account account() throws Exception {
        return new Account(data.getJSONObject("merchant").getJSONObject("owner").getString("email"), "com.clover.account");
    }

    /** Stand-in for the device's print service: the lines of every job sent to it so far. */
    public static List<String> printed() {
        List<String> lines = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if ("com.clover.sdk.printer.intent.action.PRINT_SERVICE".equals(i.getAction())) {
                lines.addAll(((TextPrintJob) i.getParcelableExtra("clover.intent.extra.PRINT_JOB")).lines);
            }
        }
        return lines;
    }

    static JSONObject find(String list, String id) throws Exception {
        JSONArray a = data.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("id").equals(id)) return a.getJSONObject(i);
        }
        return null;
    }

    /** The members of a {"elements": [...]} list, none when the key is missing. */
    static List<JSONObject> elements(JSONObject o, String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject wrap = o.optJSONObject(key);
        JSONArray a = wrap == null ? null : wrap.optJSONArray("elements");
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optJSONObject(i));
        return list;
    }

    interface Call<T> {
        T run() throws Exception;
    }

    /** Runs a service call on the data and reports it in the status: null is NOT_FOUND. */
    static <T> T call(ResultStatus status, Call<T> call) {
        synchronized (CloverStubs.class) {
            try {
                T result = call.run();
                status.setStatus(result == null ? ResultStatus.NOT_FOUND : ResultStatus.OK, result == null ? "not found" : "OK");
                return result;
            } catch (Exception e) {
                status.setStatus(ResultStatus.SERVICE_ERROR, e.toString());
                return null;
            }
        }
    }

    /** A new id in Clover's form: 13 upper-case letters and digits. */
    static String newId() {
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        while (sb.length() < 13) sb.append("ABCDEFGHJKMNPQRSTVWXYZ0123456789".charAt(r.nextInt(32)));
        return sb.toString();
    }
}
