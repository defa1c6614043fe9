/*
 * Checks that AppsServiceClient.getBillingInfo, run against the services installed by CloverStubs,
 * reports a LAPSED billing status. The call runs on its own thread inside a FutureTask. Meanwhile
 * the test thread idles the paused main looper every 10 ms until the task is done, so anything the
 * call queues on the main thread gets processed.
 */
package clover.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.clover.sdk.util.CloverAccount;
import com.clover.sdk.v3.apps.AppBillingInfo;
import com.clover.sdk.v3.apps.MerchantBillingStatus;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloverStubs;

@RunWith(RobolectricTestRunner.class)
public class AppsServiceClientTest {

    @Test
    public void billingInfoFromTheDeviceIsUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloverStubs.install(app);
        AppsServiceClient client = new AppsServiceClient(app, CloverAccount.getAccount(app));
        // Calling getBillingInfo directly on the test thread would leave no one to idle the main
        // looper while it waits.
        FutureTask<AppBillingInfo> billing = new FutureTask<>(client::getBillingInfo);
        new Thread(billing).start();
        while (!billing.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(MerchantBillingStatus.LAPSED, billing.get().getStatus());
    }
}
