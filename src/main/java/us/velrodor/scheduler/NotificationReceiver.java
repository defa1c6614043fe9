/*
 * Relays app notifications to MainService, copying the notification payload into the "data" extra
 * and its event into "event".
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.content.Intent;

import com.clover.sdk.v1.app.AppNotification;

import com.clover.sdk.v1.app.AppNotificationReceiver;

public class NotificationReceiver extends AppNotificationReceiver {
    @Override
    public void onReceive(Context context, AppNotification appNotification) {
        Intent serviceIntent = new Intent(context, MainActivity.class);
        // setClassName replaces the MainActivity component set by the constructor, so this intent
        // starts the service instead.
        serviceIntent.setClassName("us.velrodor.scheduler", "us.velrodor.scheduler.MainService");
        serviceIntent.putExtra("data", appNotification.payload);
        serviceIntent.putExtra("event", appNotification.appEvent);
        context.startService(serviceIntent);
    }
}
