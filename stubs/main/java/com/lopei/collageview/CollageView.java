// Stand-in for com.lopei.collageview.CollageView (a JitPack-only image collage library): a plain layout the feed cards hold.
package com.lopei.collageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CollageView extends LinearLayout {
    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
