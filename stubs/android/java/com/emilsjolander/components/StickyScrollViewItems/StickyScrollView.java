// Stands in for StickyScrollView of the StickyScrollViewItems library (com.emilsjolander.components).
// A small stand-in, since the library cannot be had here: a plain ScrollView (nothing sticks),
// with the constructors layout inflation uses.
package com.emilsjolander.components.StickyScrollViewItems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StickyScrollView extends ScrollView {

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
