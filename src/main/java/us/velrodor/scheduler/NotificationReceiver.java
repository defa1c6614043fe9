package us.velrodor.scheduler;

import android.content.Context;
import android.content.Intent;

import com.clover.sdk.v1.app.AppNotification;

import com.clover.sdk.v1.app.AppNotificationReceiver;

public class NotificationReceiver extends AppNotificationReceiver {
    @Override
    public void onReceive(Context context, AppNotification appNotification) {
        Intent myintent = new Intent(context, MainActivity.class);
        // This component replaces MainActivity, so the notification payload and event go to
        // MainService.
        myintent.setClassName("us.velrodor.scheduler", "us.velrodor.scheduler.MainService");
        myintent.putExtra("data", appNotification.payload);
        myintent.putExtra("event", appNotification.appEvent);
        context.startService(myintent);
    }
}
