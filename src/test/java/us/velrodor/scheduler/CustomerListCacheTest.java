package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.schedule.store.ScheduleDatabase;

@RunWith(RobolectricTestRunner.class)
public class CustomerListCacheTest {

    private final ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
    private final CustomerListCache cache = new CustomerListCache(RuntimeEnvironment.getApplication(), 50, db);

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
    public void filtersByFirstLastEmailAndPhone() {
        // rows as the customer download stores them: first::last::phone::email
        db.insertCache("C1", "Ann::Lee::5551234::ann@salon.test");
        db.insertCache("C2", "Bob::Leeds::6667777::bob@mail.test");
        db.insertCache("C3", "Joanne::Smith::5559999::jo@salon.test");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals(List.of("Lee, Ann"), filter("ann", "", "", ""));
        assertEquals(List.of("Lee, Ann", "Leeds, Bob"), filter("", "lee", "", ""));
        assertEquals(List.of("Leeds, Bob"), filter("", "", "bob@", ""));
        assertEquals(List.of("Lee, Ann", "Smith, Joanne"), filter("", "", "", "555"));
        assertEquals(List.of("Smith, Joanne"), filter("", "", "jo", "555"));
    }
}
