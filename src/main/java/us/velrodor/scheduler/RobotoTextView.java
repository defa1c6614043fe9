/*
 * A TextView whose font comes from FontLoader, chosen by the integer typeface attribute in the
 * layout, or by 0 when that attribute is absent.
 */
package us.velrodor.scheduler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import agenda.util.FontLoader;

public class RobotoTextView extends TextView {
    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    /**
     * Returns early in the layout editor preview, which keeps the default font. The TypedArray is
     * recycled right after the read because it is a pooled resource.
     */
    private void applyAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (isInEditMode()) {
            return;
        }
        int typefaceValue = 0;
        if (attrs != null) {
            TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView, defStyle, 0);
            typefaceValue = values.getInt(R.styleable.RobotoTextView_typeface, 0);
            values.recycle();
        }
        Typeface typeface = FontLoader.getTypeface(context, typefaceValue);
        setTypeface(typeface);
    }
}
