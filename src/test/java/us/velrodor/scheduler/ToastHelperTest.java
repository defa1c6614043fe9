/*
 * Checks that an immediate repeat of TEMPO 10 is dropped while repeated SAVED toasts both show,
 * and that TEMPO 10 shows again once another message came between.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastHelperTest {

    @Test
    public void dropsRepeatedTempoMessageAndShowsOthers() {
        Context context = RuntimeEnvironment.getApplication();
        ToastHelper.showToast(context, "TEMPO 10", 0);
        ToastHelper.showToast(context, "TEMPO 10", 0);
        assertEquals(1, ShadowToast.shownToastCount());
        ToastHelper.showToast(context, "SAVED", 0);
        ToastHelper.showToast(context, "SAVED", 0);
        ToastHelper.showToast(context, "TEMPO 10", 0);
        // One TEMPO, two SAVED and the later TEMPO make 4.
        assertEquals(4, ShadowToast.shownToastCount());
        // The latest toast's view is read as a TextView holding the message.
        assertEquals("TEMPO 10", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
