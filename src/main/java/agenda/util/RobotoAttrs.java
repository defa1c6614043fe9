package agenda.util;

import us.velrodor.scheduler.R;

/**
 * The RobotoTextView styleable (res/values/attrs.xml); index 0 is its typeface attribute.
 */
public class RobotoAttrs {
    public static final int[] RobotoTextView = R.styleable.RobotoTextView;
}
