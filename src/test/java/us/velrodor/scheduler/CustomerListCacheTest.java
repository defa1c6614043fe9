/*
 * Checks that CustomerListCache downloads customers from the stubbed Clover API and filters them
 * by first name, last name, email and phone. Each filter call sets all four filters, starts a
 * reload, idles the main looper and reads the name column of a snapshot copy. The final step shows
 * that a refresh which cannot reach the server leaves the customers already stored.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;

import com.clover.sdk.util.CloverAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import agenda.util.AppState;
import app.schedule.store.ScheduleDatabase;
import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
public class CustomerListCacheTest {

    private final ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
    private final CustomerListCache cache = new CustomerListCache(RuntimeEnvironment.getApplication(), 50, db);

    /**
     * As the expected lists show, names come back as 'Last, First' and in last-name order.
     */
    private List<String> filter(String first, String last, String email, String phone) {
        cache.setFilters(first, last, email, phone);
        cache.startReload();
        shadowOf(Looper.getMainLooper()).idle();
        MatrixCursor rows = cache.copySnapshot();
        List<String> names = new ArrayList<>();
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            names.add(rows.getString(rows.getColumnIndex("name")));
        }
        return names;
    }

    @Test
    public void downloadsCustomersAndFiltersByFirstLastEmailAndPhone() throws Exception {
        CloverStubs.install(RuntimeEnvironment.getApplication());
        CloverAuth.AuthResult auth = CloverAuth.authenticate(RuntimeEnvironment.getApplication());
        AppState.apiBaseUrl = auth.authData.getString("base_url");
        AppState.accessToken = auth.authToken;
        AppState.merchantId = auth.merchantId;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // clover.json customers by last name: Lou Adams 2175550122, Kim Stone 2175550111, Mia Young 2175550133
        assertEquals(List.of("Stone, Kim"), filter("kim", "", "", ""));
        assertEquals(List.of("Young, Mia"), filter("", "young", "", ""));
        // A partial email matches.
        assertEquals(List.of("Adams, Lou"), filter("", "", "lou@", ""));
        // The prefix 21755501 fits all three numbers, so all three come back in last-name order.
        assertEquals(List.of("Adams, Lou", "Stone, Kim", "Young, Mia"), filter("", "", "", "21755501"));
        // Filters combine: with Kim's full phone only her row is left, although the email filter
        // is just 'k'.
        assertEquals(List.of("Stone, Kim"), filter("", "", "k", "2175550111"));

        // a refresh that cannot reach the server keeps the stored customers
        cache.requestRefresh();
        // Port 1 on localhost makes the download fail.
        AppState.apiBaseUrl = "https://localhost:1";
        cache.startReload();
        // The customers stored earlier are still filtered after the failed refresh.
        assertEquals(List.of("Young, Mia"), filter("", "young", "", ""));
    }
}
