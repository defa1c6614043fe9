/*
 * Shows a toast centered on screen in a custom-styled TextView, and skips a message starting with
 * "TEMPO" when it equals the last toast shown, which AppState.lastToastMessage records.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import agenda.util.AppState;

class ToastHelper {

	public static void showToast(Context context, String msg, int duration) {
		Toast toast = Toast.makeText(context, msg, duration);
		// repeated "TEMPO" messages are shown only once in a row
		if (msg.startsWith("TEMPO")) {
			if (msg.equals(AppState.lastToastMessage)) {
				return;
			}
		}
		// Every shown message is recorded, not just "TEMPO" ones, so a repeated "TEMPO" message is
		// shown again once any other toast has come in between.
		AppState.lastToastMessage = msg;
		// The default offsets are halved, and the y offset is then reduced by 100, which moves the
		// toast 100 pixels up from the center.
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2 - 100);
		TextView tv = new TextView(context);
		tv.setBackgroundResource(R.drawable.toastcolor);
		tv.setTextColor(0xffe3ded3);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(10, 10, 10, 10);
		tv.setText(msg);
		toast.setView(tv);
		toast.show();
	}
}
