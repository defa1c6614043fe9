package app.schedule.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        ScheduleDatabase db = new ScheduleDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals(0, db.getAllSynchEntries().getCount());
    }
}
