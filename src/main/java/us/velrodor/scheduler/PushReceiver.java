/*
 * Relays push broadcasts to MainService. It copies the "data" and "event" string extras and adds
 * "pushy" set to "yes", which marks the intent as coming from this receiver.
 */
package us.velrodor.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, MainActivity.class);
        // Overrides the MainActivity component from the constructor, so the service is started.
        serviceIntent.setClassName("us.velrodor.scheduler", "us.velrodor.scheduler.MainService");
        serviceIntent.putExtra("data", intent.getStringExtra("data"));
        serviceIntent.putExtra("event", intent.getStringExtra("event"));
        serviceIntent.putExtra("pushy", "yes");
        context.startService(serviceIntent);
    }
}
