// Stand-in for com.lopei.collageview.CollageView (a JitPack-only image collage library): a plain layout the feed cards hold, showing a post's photos side by side.
package com.lopei.collageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.List;

public class CollageView extends LinearLayout {
    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the photos side by side, each loaded from its URL; an empty list shows none. */
    public void loadPhotos(List<String> urls) {
        removeAllViews();
        for (String url : urls) {
            final ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(photo, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            Picasso.with(getContext()).load(url).into(photo);
        }
    }
}
