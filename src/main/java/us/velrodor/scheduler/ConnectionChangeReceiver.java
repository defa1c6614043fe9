/*
 * Forwards each broadcast it receives to MainService by retargeting the received intent itself, so
 * the intent's action and extras reach the service unchanged.
 */
package us.velrodor.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName("us.velrodor.scheduler", "us.velrodor.scheduler.MainService");
        context.startService(intent);
    }
}
