/*
 * Checks that the text view's typeface follows its typeface attribute: robotoSlabBold gives
 * FontLoader's face 1, and no attribute set gives face 0.
 */
package us.velrodor.scheduler;

import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import agenda.util.FontLoader;

@RunWith(RobolectricTestRunner.class)
public class RobotoTextViewTest {

    @Test
    public void takesTheTypefaceOfItsAttribute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RobotoTextView view = new RobotoTextView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.typeface, "robotoSlabBold").build());
        // assertSame needs the very Typeface object FontLoader hands out, not just an equal one.
        assertSame(FontLoader.getTypeface(activity, 1), view.getTypeface());
        assertSame(FontLoader.getTypeface(activity, 0), new RobotoTextView(activity, null).getTypeface());
    }
}
