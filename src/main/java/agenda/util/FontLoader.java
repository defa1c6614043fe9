/*
 * Caches one Typeface per index of FONTS, read from fonts/<name>.ttf in the assets the first time
 * that index is asked for.
 */
package agenda.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the RobotoTextView typeface values (0, 1, 2) from assets/fonts, once each.
 */
public class FontLoader {
    private static final String[] FONTS = {"RobotoSlab-Regular", "RobotoSlab-Bold", "ElegantDragon"};
    private static final Typeface[] typefaces = new Typeface[FONTS.length];

    public static Typeface getTypeface(Context context, int typefaceValue) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException before any load.
        if (typefaces[typefaceValue] == null) {
            typefaces[typefaceValue] = Typeface.createFromAsset(context.getAssets(), "fonts/" + FONTS[typefaceValue] + ".ttf");
        }
        return typefaces[typefaceValue];
    }
}
