package unnamed;

import android.content.Context;
import android.content.res.TypedArray;

import com.supapass.android.player.creativetrade.R;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute, or defaultColour when the theme has none.
     */
    public static int resolveColor(Context context, int attr, int defaultColour) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, defaultColour);
        } finally {
            values.recycle();
        }
    }

    /**
     * The boolean the theme gives the attribute, or null when the theme has none.
     */
    public static Boolean getBooleanAttribute(Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.type != android.util.TypedValue.TYPE_INT_BOOLEAN) {
            return null;
        }
        return value.data != 0;
    }

    /**
     * The theme's android:windowLightStatusBar (API 23+), or null when the theme has none.
     */
    public static Boolean isLightStatusBar(Context context) {
        return android.os.Build.VERSION.SDK_INT >= 23 ? getBooleanAttribute(context, android.R.attr.windowLightStatusBar) : null;
    }

    /**
     * The colour the theme gives the attribute, or null when it has none or it is no colour.
     */
    public static Integer getColorFromTheme(android.content.res.Resources.Theme theme, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return null;
        }
        if (value.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT && value.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            try {
                return android.support.v4.content.res.ResourcesCompat.getColor(theme.getResources(), value.resourceId, theme);
            } catch (android.content.res.Resources.NotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The colour that the style themeResId gives the attribute, or null.
     */
    public static Integer getColorFromThemeResource(Context context, int themeResId, int attr) {
        android.content.res.Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return getColorFromTheme(theme, attr);
    }

    /**
     * The resource id the theme gives the attribute (a style or drawable reference), or null.
     */
    public static Integer resolveAttributeResId(Context context, int attr) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            return null;
        }
        return value.resourceId;
    }

    /**
     * The theme's artist colour attributes; index 0 is the highlight brightness (a float).
     * Close it to recycle the array.
     */
    public static ThemeAttributes obtainThemeAttributes(Context context) {
        return new ThemeAttributes(context.obtainStyledAttributes(new int[]{R.attr.artistHighlightBrightness}));
    }

    public static final class ThemeAttributes implements AutoCloseable {
        private final TypedArray typedArray;

        ThemeAttributes(TypedArray typedArray) {
            this.typedArray = typedArray;
        }

        public TypedArray getTypedArray() {
            return typedArray;
        }

        @Override
        public void close() {
            typedArray.recycle();
        }
    }
}
