/*
 * Static helpers shared by the UI. They tint drawables and menu icons with theme colours, derive
 * translucent or darker colours, and look up toolbar and view background colours. They also
 * schedule work on the main thread and toggle system UI visibility flags. Colour lookups return a
 * boxed Integer, so null means no colour was found, and callers must handle it. A fully
 * transparent result sends the background lookups on to the enclosing theme. The nested
 * ActivitySource keeps weak references to a fragment or an activity, so a longer-lived object can
 * reach the current activity without keeping it alive.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import java.lang.ref.WeakReference;

public class UiUtils {

    private static final Logger logger = new Logger(UiUtils.class.getSimpleName());

    /**
     * Starts the player activity with an explicit intent that carries no extras or flags, so the
     * given context must be able to start activities on its own.
     */
    public static final void startMusicPlayer(final Context context) {

        if (logger.makeAssertions()) {
            new Throwable();
        }

        context.startActivity(new Intent(context, MusicPlayerActivity.class));
    }

    /**
     * The cast throws ClassCastException if the activity's Application is not the app's own
     * Application subclass.
     */
    public static final SupaPassPlayerApplication getApp(final Activity activity) {
        return (SupaPassPlayerApplication) activity.getApplication();
    }


    /**
     * From API 21 the view's own image tint list is set, and a null tintList clears it there.
     * Below 21 the drawable is wrapped and tinted through DrawableCompat instead, and a null tint
     * or a missing drawable only logs and leaves the image as it was.
     */
    public static final void setTintList2(final ImageView mediaRouteIconImageView, final ColorStateList tintList, boolean mutate) {

        if (Build.VERSION.SDK_INT < 21) {

            if (tintList != null) {
                if (mediaRouteIconImageView.getDrawable() != null) {
                    // Mutating before wrapping gives this drawable its own state, so the tint does
                    // not also show on other views that load the same resource.
                    if(mutate) {
                        mediaRouteIconImageView.getDrawable().mutate();
                    }
                    final Drawable wrapped = DrawableCompat.wrap(mediaRouteIconImageView.getDrawable());

                    if (logger.makeAssertions()) {
                        new StringBuilder("setting non-null colorStateList '").append(tintList).append("' on imageView: ").append(mediaRouteIconImageView);
                    }

                    DrawableCompat.setTintList(wrapped, tintList);
                    // The wrapper returned by wrap may be a different object from the original, so
                    // it has to be set back on the view to be the one that is drawn.
                    mediaRouteIconImageView.setImageDrawable(wrapped);

                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("setTintList()", "called with imageview with no drawable, cannot set tint", new Throwable());
                    }
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("setTintList()", "called with null colorStateList on SDK " + Build.VERSION.SDK_INT + ", cannot set tint", new Throwable());
                }
            }
        } else {
            mediaRouteIconImageView.setImageTintList(tintList);
        }
    }

    /**
     * A pure pass-through to tintDrawable with the same arguments.
     */
    @Deprecated
    public static final Drawable tintDrawableLegacy(final Drawable originalDrawable, final int palette_lightVibrantColor) {
        return tintDrawable(originalDrawable, palette_lightVibrantColor);
    }

    /**
     * A null drawable gives null, so callers such as applyIconTint can pass a menu item's missing
     * icon without a check.
     */
    public static final Drawable tintDrawable(final Drawable originalDrawable, final int tintColor) {
        if (originalDrawable != null) {
            Drawable drawable = DrawableCompat.wrap(originalDrawable);
            DrawableCompat.setTint(drawable, tintColor);
            return drawable;
        } else {
            return null;
        }
    }


    /**
     * Keeps the RGB channels and forces alpha to 127, about half opacity, whatever the input alpha
     * was; for example 0xFF336699 becomes 0x7F336699.
     */
    public static final int getTranslucentColor(int color) {
        return Color.argb(127, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Scales only the HSV value by 0.7 and keeps hue and saturation. White (saturation 0, value
     * 1.0) becomes a grey at value 0.7. HSVToColor gives an opaque result, so any input alpha is
     * dropped.
     */
    public static final int getDarkerColor(final int color) {

        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        final float multiplier = 0.7f;
        final int darkerColour = Color.HSVToColor(new float[]{
                hsv[0],
                hsv[1],
                hsv[2] * multiplier
        });

        return darkerColour;
    }


    /**
     * The menu must contain the settings item, because findItem returns null otherwise and
     * tintMenuIcon then reads an icon from null.
     */
    public static final void tintMenuSettingsIcon(final Context toolbarContext, final Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.menu_item_settings);
        tintMenuIcon(toolbarContext, menuItem);
    }


    /**
     * colorControlNormal is read directly from the theme of the given context, which is normally
     * the toolbar's themed context, so the icon matches the toolbar's controls. If the theme has
     * no value, the icon stays untouched.
     */
    public static final void tintMenuIcon(final Context toolbarContext, final MenuItem menuItem) {

        if (logger.makeAssertions()) {
            new StringBuilder("looking up R.attr.colorControlNormal on toolbarContext.getTheme(): ").append(toolbarContext.getTheme());
        }

        final Integer colorControlNormal = ThemeUtils.getColorFromTheme(toolbarContext.getTheme(), android.support.design.R.attr.colorControlNormal);
        if (colorControlNormal != null) {

            if (logger.makeAssertions()) {
                new StringBuilder("color 'colorControlNormal' from toolbarContext's theme is ").append(colorControlNormal)
                        .append(" (").append(UiUtils.formatColour(colorControlNormal)).append("), tinting icon with it...");
            }

            applyIconTint(toolbarContext, menuItem, colorControlNormal);
        }
    }

    /**
     * A solid ColorDrawable background is preferred. If the view has no background, has a
     * non-colour background such as a gradient, or has a fully transparent colour, the theme's
     * background attribute is used instead, and that can still be null.
     */
    public static Integer getBackgroundColour(final View view) {

        Integer colour = null;

        final Drawable viewBackgroundDrawable = view.getBackground();
        if (viewBackgroundDrawable != null &&
                viewBackgroundDrawable instanceof ColorDrawable) {
            colour = ((ColorDrawable) viewBackgroundDrawable).getColor();
            if (logger.makeAssertions()) {
                new StringBuilder("colourAttribute is R.attr.background, view's background's getColor(): ").append(colour)
                        .append((colour != null) ? " " + UiUtils.formatColour(colour) : "").append(". view: ").append(view);
            }
        } else {
            if (logger.makeAssertions()) {
                new StringBuilder("colourAttribute is R.attr.background but view's background is not a ColorDrawable: ").append(viewBackgroundDrawable);
            }
        }

        // Color.TRANSPARENT is 0, so a colour of exactly 0 counts as unset; equals compares the
        // Integer against the boxed int 0.
        if (colour == null || colour.equals(Color.TRANSPARENT)) {
            colour = ThemeUtils.getColorFromTheme(view.getContext().getTheme(), android.support.design.R.attr.background);
            if (logger.makeAssertions()) {
                new StringBuilder("view's context's theme's 2130772059 attr: ").append(colour)
                        .append((colour != null) ? " " + UiUtils.formatColour(colour) : "").append(". view: ").append(view);
            }
        }

        return colour;
    }


    /**
     * Unlike tintMenuIcon, this reads colorControlNormal from the style that the context's
     * toolbar_theme attribute points to, not from the context's own theme.
     */
    public static final Integer getToolbarNormalColour(final Context toolbarContext) {
        return getToolbarThemeColour(toolbarContext, android.support.design.R.attr.colorControlNormal);
    }


    /**
     * A two-step lookup. First the custom toolbar_theme attribute is resolved to a style resource
     * ID, then colourAttribute is read from that style. The result is null when the attribute is
     * missing or the style lacks the colour.
     */
    private static Integer getToolbarThemeColour(final Context context, int colourAttribute) {

        Integer contextToolbarThemeResId = ThemeUtils.resolveAttributeResId(context, R.attr.toolbar_theme);

        if (logger.makeAssertions()) {
            new StringBuilder("context's theme's R.attr.toolbar_theme: ").append(contextToolbarThemeResId).append(", context: ").append(context);
        }

        Integer colour;
        if (contextToolbarThemeResId != null) {
            if (logger.makeAssertions()) {
                new StringBuilder("looking up color of contextToolbarThemeResId: ").append(contextToolbarThemeResId);
            }

            colour = ThemeUtils.getColorFromThemeResource(context, contextToolbarThemeResId, colourAttribute);

            if (logger.makeAssertions()) {
                new StringBuilder("from getColorFromThemeResource(): context's toolbar theme ").append(contextToolbarThemeResId)
                        .append(" has colourAttribute ").append(colourAttribute).append(" of color ").append(colour)
                        .append((colour != null) ? " " + UiUtils.formatColour(colour) : "").append(" (transparent: 0)");
            }
        } else {
            colour = null;
            if (logger.isInfoEnabled()) {
                logger.info("getToolbarColourFromToolbarTheme()", "given context has no value for attribute 'R.attr.toolbar_theme': " + context, new Throwable());
            }
        }
        return colour;
    }

    /**
     * Tries the toolbar style first. A null or transparent result then falls back to the
     * background of the context's own theme, as getBackgroundColour does.
     */
    public static Integer getToolbarBackgroundColour(final Context toolbarContext) {
        final int colourAttribute = android.R.attr.background;

        Integer colour = getToolbarThemeColour(toolbarContext, colourAttribute);
        if (logger.makeAssertions()) {
            new StringBuilder("getToolbarColourFromToolbarTheme() returned " +
                    "context's toolbar's theme's android.R.attr.background (").append(colourAttribute).append("): ")
                    .append(colour).append((colour != null) ? " " + UiUtils.formatColour(colour) : "");
        }

        if (colour == null || colour.equals(Color.TRANSPARENT)) {
            colour = ThemeUtils.getColorFromTheme(toolbarContext.getTheme(), android.R.attr.background);
            if (logger.makeAssertions()) {
                new StringBuilder("context's theme's android.R.attr.background (").append(colourAttribute).append("): ")
                        .append(colour).append((colour != null) ? " " + UiUtils.formatColour(colour) : "");
            }
        }

        return colour;
    }

    /**
     * Replaces the item's icon with a tinted wrapper; an item with no icon gets setIcon(null).
     */
    private static void applyIconTint(Context toolbarContext, MenuItem menuItem, int colorIconNormal) {

        final Drawable settingsIcon = menuItem.getIcon();

        toolbarContext.getApplicationContext();

        final Drawable tintDrawable = tintDrawableLegacy(settingsIcon, colorIconNormal);

        menuItem.setIcon(tintDrawable);
    }


    /**
     * Compares thread identity with the main looper's thread, so it gives true only on the UI
     * thread.
     */
    public static final boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * On the main thread the runnable runs at once, before this returns. From any other thread it
     * is only queued, so the caller cannot rely on it having run.
     */
    public static void runOnMainThread(Runnable run) {
        if (isOnMainThread()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /**
     * Always queues, even on the main thread, so the runnable runs only after the current message
     * finishes.
     */
    public static void postOnMainThread(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * The Handler is not kept or returned, so this post cannot later be removed through it.
     */
    public static void postOnMainThreadDelayed(Runnable run, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(run, delayMillis);
    }


    /**
     * Walks the view's context wrappers up to the hosting activity.
     * Returns null if the view is null or no activity is found.
     */
    public static ActionBarCastActivity findActionBarCastActivity(final View button) {
        Context context;
        if (button != null) {
            context = button.getContext();
        } else {
            context = null;
        }

        ActionBarCastActivity actionBarCastActivity = null;

        if (context == null) {
            actionBarCastActivity = null;
        } else {
            // The walk stops at the first Activity in the wrapper chain. The cast throws
            // ClassCastException if that activity is not an ActionBarCastActivity. A chain that
            // reaches a base context that is not a wrapper ends the loop with null.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    actionBarCastActivity = (ActionBarCastActivity) context;
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return actionBarCastActivity;
    }

    /**
     * An absent key gives null rather than the 0 that getLong returns, so a missing value and a
     * real 0 can be told apart; metadata must be non-null.
     */
    public static Long getMetadataLong(MediaMetadataCompat metadata, String longKey) {
        return (metadata.containsKey(longKey) ? metadata.getLong(longKey) : null);
    }

    /**
     * The drawable is wrapped in a one-layer LayerDrawable that turns the canvas 180 degrees
     * before drawing. The pivot is half the inner drawable's bounds size, using integer division;
     * bounds 0,0,48,24 give the pivot (24,12).
     */
    public static Drawable rotateBy180(final Drawable drawable) {
        class RotateDrawable extends LayerDrawable {
            private final float angle = 180f;

            public RotateDrawable(Drawable d) {
                super(new Drawable[]{d});
            }

            @Override
            public void draw(Canvas canvas) {
                // save and restore confine the rotation to this draw, so later drawing on the same
                // canvas is not rotated.
                canvas.save();
                canvas.rotate(angle, drawable.getBounds().width() / 2, drawable.getBounds().height() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        }
        RotateDrawable rotateDrawable = new RotateDrawable(drawable);
        return rotateDrawable;
    }

    public static final String formatColour(final Integer colour) {
        return toHexString(colour);
    }


    /**
     * The alpha byte is masked off and RGB is printed as six uppercase hex digits; 0x80FF8800
     * gives "#FF8800". A null colour gives null, which log concatenation prints as "null".
     */
    private static String toHexString(Integer colorValue) {
        if (colorValue == null) {
            return null;
        }
        return String.format("#%06X", (0xFFFFFF & colorValue));
    }


    /**
     * storageType.getCode() is used as an index into the string array, so every code must be below
     * the array length or ArrayIndexOutOfBoundsException is thrown.
     */
    public static final String getStorageTypeDescription(final Context context,
                                                         final DownloadHelper.StorageType storageType) {
        return context.getResources().getStringArray(R.array.storage_type_descs)[storageType.getCode()];
    }


    /**
     * Both branches return the same resource; from API 21 Context.getDrawable is called directly,
     * and earlier versions go through ContextCompat.
     */
    public static Drawable getDrawableCompat(Context context, int drawableResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable status = context.getDrawable(drawableResId);
            return status;
        } else {
            final Drawable ret = ContextCompat.getDrawable(context, drawableResId);
            return ret;
        }
    }

    /**
     * Abstract, so each dialog fragment extends it to inherit the onDestroyView handling below.
     */
    public static abstract class SafeDismissDialogFragment extends DialogFragment {
        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();

            // keeps a retained dialog from being dismissed when its view is destroyed
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }
    }


    /**
     * Does nothing unless the logger's assertions are on, and also does nothing for a null or
     * empty bundle. Each key is paired with its untyped value.
     */
    public static void logBundle(Logger logger, Bundle bundle) {
        if (logger.makeAssertions()) {
            if (bundle != null) {
                if (bundle.size() > 0) {
                    for (String key : bundle.keySet()) {
                        new StringBuilder(" ").append(key).append(": ").append(bundle.get(key));
                    }
                }
            }
        }
    }

    /**
     * Changes one flag on the view's system UI visibility and leaves every other bit as it was.
     * With current 0x4 and flag 0x2, setting gives 0x6 and clearing gives 0x4. A null view only
     * logs.
     */
    public static void changeSystemUiVisibilityFlag(String logFlagString, View contentView, int systemUiFlag, boolean setFlag) {
        if (contentView != null) {
            View decorView = contentView;

            if (logger.makeAssertions()) {
                new StringBuilder("current SystemUiVisibility: ").append(decorView.getSystemUiVisibility()).append(", ")
                        .append(setFlag ? "setting" : "clearing").append(" ").append(logFlagString).append("...");
            }

            if (setFlag) {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | systemUiFlag);
            } else {
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~systemUiFlag);
            }

            if (logger.makeAssertions()) {
                new StringBuilder().append(setFlag ? "set" : "cleared").append(" ").append(logFlagString)
                        .append(", SystemUiVisibility now: ").append(decorView.getSystemUiVisibility())
                        .append(" on contentView '").append(contentView).append("'.");
            }
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("changeSystemUiVisibilityFlag()", "changeFlag() called with null contentView", new Throwable());
            }
        }
    }


    /**
     * Resolves an activity on demand. It first tries the fragment's current activity, which tracks
     * recreation when the fragment is retained, and then the activity captured at construction.
     * The creator stack trace is kept for the log written when the activity is gone. appContext is
     * the application context held strongly, so it keeps no activity alive.
     */
    public final static class ActivitySource<T extends SupaPassBaseActivity> {

        WeakReference<Fragment> fragmentRef;
        WeakReference<T> activityRef;
        final StackTraceElement[] creatorStackTrace;

        final Context appContext;

        /**
         * The fragment must be attached, because its context is read at the end for appContext. If
         * the attached activity is not a SupaPassBaseActivity, activityRef stays null and only the
         * fragment path can resolve an activity.
         */
        public ActivitySource(final Fragment fragment) {

            if (!fragment.getRetainInstance()) {
                if (logger.isErrorEnabled()) {
                    new StringBuilder("constructed with fragment '").append(fragment)
                            .append("' which is not retained. This ActivitySource will be useless if the fragment gets recreated by the system.");
                    new Throwable();
                }
            }

            this.fragmentRef = new WeakReference<>(fragment);

            if (logger.makeAssertions()) {
                new StringBuilder("activitySource ").append(this).append(" constructed with fragment '").append(fragment)
                        .append("', retained: '").append(fragment.getRetainInstance())
                        .append("', fragment.getActivity(): ").append(fragment.getActivity())
                        .append("', fragment.getFragmentManager(): '").append(fragment.getFragmentManager()).append("'");
            }

            final FragmentActivity activity = fragment.getActivity();
            if (activity != null && activity instanceof SupaPassBaseActivity) {
                // Only SupaPassBaseActivity is checked. The cast to T is erased, so a wrong T only
                // fails where the caller uses the result.
                this.activityRef = new WeakReference<T>((T) activity);
            }

            // Recorded for getCreatorStackTraceString and for the log in getActivity when the
            // reference has been cleared.
            this.creatorStackTrace = Thread.currentThread().getStackTrace();

            this.appContext = fragment.getContext().getApplicationContext();
        }


        /**
         * The activity must be non-null. fragmentRef stays null, so getActivity reads only
         * activityRef.
         */
        public ActivitySource(final T activity) {
            this.activityRef = new WeakReference<T>(activity);

            if (logger.makeAssertions()) {
                new StringBuilder("constructed with activity '").append(activity).append("'");
            }

            this.creatorStackTrace = Thread.currentThread().getStackTrace();

            this.appContext = activity.getApplicationContext();
        }


        public String getCreatorStackTraceString() {
            return CsvJoiner.join(creatorStackTrace);
        }

        /**
         * Returns null only when both paths fail, that is when the fragment is gone or detached
         * and the captured activity has been collected or was never set.
         */
        public T getActivity() {
            T activity = null;
            if (fragmentRef != null) {
                final Fragment fragment = fragmentRef.get();
                if (fragment != null) {

                    final FragmentActivity f_getActivity = fragment.getActivity();

                    if (logger.makeAssertions()) {
                        new StringBuilder("fragmentWR.get(): '").append(fragment)
                                .append("', f.getActivity(): '").append(f_getActivity)
                                .append("', f.getFragmentManager(): '").append(fragment.getFragmentManager()).append("'");
                    }

                    try {
                        activity = (T) f_getActivity;
                    } catch (Throwable e) {
                        if (logger.isInfoEnabled()) {
                            logger.info("ActivitySource.getActivity()", "fragment '" + fragment + "'.getActivity(): " + f_getActivity + " could not be cast to T.", new Throwable());
                        }
                    }
                } else {
                    if (logger.makeAssertions()) {
                    }
                }
            } else {
                if (logger.makeAssertions()) {
                }
            }

            // A detached fragment, whose getActivity is null, still falls back to the activity
            // captured at construction while that reference holds.
            if (activity == null) {
                if (activityRef != null) {
                    activity = activityRef.get();
                    if (activity != null) {
                        if (logger.makeAssertions()) {
                            new StringBuilder("activityWR.get(): ").append(activity);
                        }
                    } else {
                        if (logger.isInfoEnabled()) {
                            logger.info("getActivity()", "activityWR.get() returned null, creator: " + CsvJoiner.join(creatorStackTrace), new Throwable());
                        }
                    }
                } else {
                    if (logger.makeAssertions()) {
                    }
                }
            }

            if (logger.makeAssertions()) {
                new StringBuilder("returning Activity: ").append(activity);
            }

            return activity;
        }
    }
}
