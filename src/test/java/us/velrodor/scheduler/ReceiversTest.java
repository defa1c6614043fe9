/*
 * Tests that both the Clover app-notification broadcast and the "pushy.me" broadcast start
 * MainService. Each maps its extras onto the "data" and "event" extras the service reads, and
 * "pushy" is set to "yes" only for the push.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Sends the broadcast and idles the main looper so the receiver runs. It then asserts that the
     * next started service is MainService and returns its intent.
     */
    private static Intent started(Application app, Intent broadcast) {
        app.sendBroadcast(broadcast);
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void cloverNotificationAndPushHandPayloadAndEventToMainService() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification's payload and appEvent extras are handed on as data and event.
        Intent notification = started(app, new Intent("com.clover.sdk.app.intent.action.APP_NOTIFICATION")
                .putExtra("appEvent", "sync").putExtra("payload", "5|OTHER|2|1|~"));
        assertEquals("5|OTHER|2|1|~", notification.getStringExtra("data"));
        assertEquals("sync", notification.getStringExtra("event"));
        assertNull(notification.getStringExtra("pushy"));
        // The push already uses data and event; the started intent adds pushy set to "yes".
        Intent push = started(app, new Intent("pushy.me").putExtra("data", "6|OTHER|2|2|~").putExtra("event", "sync"));
        assertEquals("6|OTHER|2|2|~", push.getStringExtra("data"));
        assertEquals("sync", push.getStringExtra("event"));
        assertEquals("yes", push.getStringExtra("pushy"));
    }
}
