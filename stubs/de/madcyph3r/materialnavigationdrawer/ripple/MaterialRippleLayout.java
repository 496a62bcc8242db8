/*
 * Stand-in for the navigation drawer library's ripple layout: the ripple layout of
 * com.balysv:material-ripple under the name the app uses.
 */
package de.madcyph3r.materialnavigationdrawer.ripple;

import android.content.Context;
import android.util.AttributeSet;

public class MaterialRippleLayout extends com.balysv.materialripple.MaterialRippleLayout {

    public MaterialRippleLayout(Context context) {
        super(context);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
