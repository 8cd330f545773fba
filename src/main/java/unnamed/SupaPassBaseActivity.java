/*
 * Base for the app's activities: before super.onCreate() it asks the application to apply the
 * switchable or forced theme, then sets the content view from rootLayoutId, installs the toolbar
 * as the support action bar and hands the action bar to the subclass's applyActionBar(). It then
 * picks a light or dark status bar from theme attributes, chosen by whether artist colouring is
 * on, and on each onStart() paints the toolbar and status bar with the artist's primary colour
 * when the toolbar is opaque. Subclasses configure it through protected fields (rootLayoutId,
 * rootViewId, setActivityTheme, forceActivityTheme, toolbar) that must be set before onCreate()
 * runs. onResume() recreates the activity whenever the application reports that applying the theme
 * changed it, and the class also handles the shared options menu, system UI flags and a
 * request-code-13 result that it passes to the application.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.SettingsActivity;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.logging.Level;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Application activity.
 * <p/>
 * Applies the application's switchable theme (or a forced one), sets the toolbar up as the support action bar
 * and handles the status bar and header colours.
 */
public abstract class SupaPassBaseActivity extends RxAppCompatActivity {

    private static final Logger log = new Logger(Level.FINE, SupaPassBaseActivity.class.getSimpleName());

    /**
     * True only below API 21; setHeaderColours2() then skips setStatusBarColor(), so on API 21 and
     * above the status bar takes the header colour.
     */
    protected static final boolean translucentStatusBar;
    /**
     * Fixed at false, so setHeaderColours2() colours the toolbar through
     * setActionBarBackgroundColour() rather than the root view.
     */
    protected static final Boolean actionBarBackgroundTransparent;

    static  {
        translucentStatusBar = Build.VERSION.SDK_INT < 21;
        actionBarBackgroundTransparent = false;

    }

    /**
     * Per-instance logger whose tag carries the concrete subclass's simple name, because
     * getClass() is evaluated on the running instance.
     */
    private final Logger logger = new Logger(Level.FINE, "SupaPassBaseActivity(" + getClass().getSimpleName() + ")");

    /**
     * When true, onCreate() and onResume() ask the application to apply a theme; when false the
     * activity keeps whatever theme was last set, as recorded in lastSetThemeId.
     */
    protected boolean setActivityTheme;
    /**
     * Passed to applyThemeToActivity(); null lets the application pick its switchable theme, a
     * resource id forces that theme instead.
     */
    protected Integer forceActivityTheme;
    protected boolean setHeaderColours;

    /**
     * Subclasses may assign this before onCreate(); otherwise updateToolbar() looks up
     * R.id.toolbar in the content view. It stays null when the layout has none, which makes
     * isToolbarBackgroundTransparent() return null and skips header colouring in onStart().
     */
    protected Toolbar toolbar;

    /**
     * Layout inflated in onCreate(); if null the subclass must set its content some other way, for
     * example by overriding setDefaultContentView(), or only an error is logged.
     */
    protected Integer rootLayoutId;
    /**
     * Id of the content view whose system UI visibility flags carry the light-status-bar and
     * fullscreen bits; without it setLightStatusAndToolbar() does nothing and changeSystemUiFlag()
     * only logs errors.
     */
    protected Integer rootViewId;
    /**
     * Last light-status state applied on API 23+, used to skip redundant changes. Because it
     * starts at false, a first request for a dark status bar compares false with false, takes the
     * no-change branch and leaves the flags untouched.
     */
    private boolean lightStatusBarSet;
    /**
     * Compared against the toolbar request in setLightStatusAndToolbar() but not assigned there,
     * so it stays false.
     */
    private boolean lightToolBarSet;

    protected boolean artistColoured;

    /**
     * A subclass constructor runs after this one and can change these defaults before onCreate()
     * reads them.
     */
    public SupaPassBaseActivity() {
        setActivityTheme = true;
        forceActivityTheme = null;

        setHeaderColours = true;

        lightStatusBarSet = false;
        lightToolBarSet = false;

        artistColoured = false;
    }

    /**
     * Fallback used by onCreate() when rootLayoutId is null: it sets no content and only logs an
     * error with a new Throwable to capture the stack.
     */
    public void setDefaultContentView() {
        if(logger.isErrorEnabled()) {
            logger.error("setContentView()", "default implementation called, " +
                    "rootLayoutId: '" + rootLayoutId + "' - " +
                    "either rootLayoutId should be set or setContentView() should be overridden.", new Throwable());
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        /*
         * The theme is applied before super.onCreate().
         */

        if(setActivityTheme) {
            // True when the application changed this activity's theme; here the result only
            // selects a log message, while onResume() recreates the activity on true.
            final boolean themeApplied =
                    SupaPassPlayerApplication.getInstance()
                            .applyThemeToActivity(this, forceActivityTheme);
            if(SupaPassPlayerApplication.themeLog.isInfoEnabled()) {
                if(themeApplied) {
                    if(forceActivityTheme == null) {
                        if(SupaPassPlayerApplication.themeLog.isInfoEnabled()) {
                            final String message = "Activity " + getClass().getSimpleName() + "'s theme overridden by application switchable theme";
                        }

                    } else {
                        if(SupaPassPlayerApplication.themeLog.isInfoEnabled()) {
                            final String message = "Activity " + getClass().getSimpleName() + " theme overridden by forceActivityTheme: " + ResourceNames.describe(forceActivityTheme);
                        }
                    }
                } else {
                    if(SupaPassPlayerApplication.themeLog.isInfoEnabled()) {
                        final String message = "application.applyThemeToActivity(" + getClass().getSimpleName() + ") did not change this activity's theme - forceActivityTheme: '" + ResourceNames.describe(forceActivityTheme) + "', lastSetThemeId: " + ResourceNames.describe(lastSetThemeId) + ".";
                    }
                }
            }
        } else {
            if(SupaPassPlayerApplication.themeLog.isInfoEnabled()) {
                final String message = "Activity " + getClass().getSimpleName() + " has setActivityTheme=false, leaving its theme as lastSetThemeId: " + ResourceNames.describe(lastSetThemeId);
            }
        }

        // Runs only after the theme step so that the support library and the layout inflated next
        // use the applied theme; moving theme application below this would leave the views styled
        // by the earlier theme.
        super.onCreate(savedInstanceState);

        // Content must exist before updateToolbar(), which searches it for R.id.toolbar.
        if (rootLayoutId != null) {
            setContentView(rootLayoutId);
        } else {
            setDefaultContentView();
        }

        updateToolbar();

        // An override may return null, in which case neither window style is applied; equals() on
        // the Boolean constants avoids unboxing a null.
        final Boolean artistColoured = isArtistColoured();
        if(logger.isDebugEnabled()) {
            final String message = "isArtistColoured() returned: " + artistColoured;
        }
        if(Boolean.FALSE.equals(artistColoured)) {
            applyNonArtistWindowStyle();
        } else if(Boolean.TRUE.equals(artistColoured)) {
            applyArtistWindowStyle();
        }

    }

    /**
     * Final, so subclasses cannot hook the post-create step; it only delegates.
     */
    @Override public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override public void onStart() {
        super.onStart();

        /*
         * With an opaque toolbar and artist colouring in use, the artist's primary colour is applied to the header.
         */
        final Boolean transparent = isToolbarBackgroundTransparent();
        // Only a definite FALSE (opaque toolbar) gets the artist colour: TRUE keeps the
        // see-through header and null means no toolbar was found. Because this runs in every
        // onStart(), colours are reapplied each time the activity returns to the foreground.
        if(Boolean.FALSE.equals(transparent)) {
            if(!getPlayerApplication().isArtistColouringDisabled()) {
                final ArtistColours artistColours = getPlayerApplication().getArtistColours();
                // With no artist colours available the header keeps its theme colour.
                if (artistColours != null) {
                    setHeaderColour(artistColours.primaryColour);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                final String message = "isToolbarBackgroundTransparent() returned: " + transparent;
            }
        }
    }

    @Override public void onResume() {
        // A true result means the application changed the theme since this activity was created,
        // so recreate() rebuilds it and onCreate() runs again under the new theme.
        if(setActivityTheme) {
            if(SupaPassPlayerApplication.getInstance()
                    .applyThemeToActivity(this, forceActivityTheme)) {
                recreate();
            }
        }
        super.onResume();

    }

    @Override public void onStop() {
        super.onStop();
    }


    @Override public void onDestroy() {
        super.onDestroy();
        isTaskRoot();
    }

    /*
     * Keep custom font/glyph expectations.
     */

    @Override protected void attachBaseContext(Context newBase) {
        // Wrapping happens here because attachBaseContext() runs before onCreate(), so every later
        // inflation goes through the Calligraphy context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Uses a toolbar preset by the subclass, else looks up R.id.toolbar; a toolbar found this way
     * becomes the support action bar. Whatever getSupportActionBar() then returns, from the
     * toolbar or from the window theme, is passed to applyActionBar(); when it is null the
     * subclass is not called.
     */
    private void updateToolbar() {
        if(logger.isDebugEnabled()) {
            final String message = "called, mToolbar: " + toolbar;
        }

        if(toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        } else {
            if(logger.isDebugEnabled()) {
                final String message = "mToolbar already set: " + toolbar + ", findViewById(R.id.toolbar): " + toolbar;
            }
        }

        if(logger.isDebugEnabled()) {
            final String message = "findViewById(R.id.toolbar): " + toolbar;
        }
        if(toolbar != null) {
            if(logger.isDebugEnabled()) {
                final String message = "findViewById(R.id.toolbar) returned not null, calling setSupportActionBar('" + toolbar + "')...";
            }
            setSupportActionBar(toolbar);
            if(logger.isDebugEnabled()) {
                final String message = "setSupportActionBar() done, mToolbar: " + toolbar + ", getSupportActionBar(): " + getSupportActionBar();
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            applyActionBar(actionBar);
        }
        if(logger.isDebugEnabled()) {
            final String message = "updateActionBarDecorations() done, mToolbar: " + toolbar + ", getSupportActionBar(): " + getSupportActionBar();
        }
    }

    /**
     * Called from onCreate() with a non-null action bar so each subclass can set its title, home
     * button and similar.
     */
    public abstract void applyActionBar(ActionBar actionBar);

    /**
     * Returns TRUE, FALSE or null when there is no toolbar. The toolbar's own ColorDrawable wins;
     * with no background the theme colour from UiUtils is checked; any other drawable counts as
     * opaque.
     */
    private Boolean isToolbarBackgroundTransparent() {
        final Boolean transparent;
        if(toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if(background == null) {

                if (logger.isDebugEnabled()) {
                    final String message = "mToolbar (" + toolbar + ") .getBackground() is null, checking theme...";
                }
                Integer themeBackground = UiUtils.getBackgroundColour(toolbar);
                // Exact match against Color.TRANSPARENT (0): a colour of 0x00FFFFFF has zero alpha
                // but is not equal to 0, so it yields false; a null theme colour also yields
                // false.
                transparent = themeBackground != null && themeBackground == android.graphics.Color.TRANSPARENT;
                if(logger.isDebugEnabled()) {
                    final String message = "mToolbar.getBackground() is null, theme's background is " + themeBackground + " (" + (themeBackground != null ? UiUtils.formatColour(themeBackground) : "null") + "), Color.TRANSPARENT: " + android.graphics.Color.TRANSPARENT + ", returning transparent = " + transparent;
                }
            } else if(background instanceof ColorDrawable) {
                // After setHeaderColour() has run, View.setBackgroundColor() leaves a
                // ColorDrawable here, so later onStart() calls read the artist colour and find the
                // toolbar opaque.
                final int color = ((ColorDrawable) background).getColor();

                transparent = color == android.graphics.Color.TRANSPARENT;
                if(logger.isDebugEnabled()) {
                    final String message = "mToolbar's background is a ColorDrawable with color: " + color + " (" + UiUtils.formatColour(color) + "), returning transparent = " + transparent;
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("isToolbarBackgroundTransparent()", "mToolbar's background is not a ColorDrawable: " + background, new Throwable());
                }
                // Image or gradient backgrounds are treated as opaque, so onStart() still applies
                // the artist colour over them.
                transparent = false;
            }
        } else {
            if(logger.isErrorEnabled()) {
                logger.error("isToolbarBackgroundTransparent()", "mToolbar is null.", new Throwable());
            }
            transparent = null;
        }
        return transparent;
    }

    /**
     * Null when there is no toolbar or its background is not a ColorDrawable.
     */
    protected final Integer getToolbarBackgroundColour() {
        if(toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if(background instanceof ColorDrawable) {
                final int color = ((ColorDrawable) background).getColor();
                return color;
            }
        }
        return null;
    }



    /**
     * Reads the non-artist status bar and toolbar attributes from the current theme and passes
     * both, possibly null, to setLightStatusAndToolbar(), where a null leaves that part unchanged.
     */
    public final void applyNonArtistWindowStyle() {
        final Boolean makeStatusBarLight =
                ThemeUtils.getBooleanAttribute(this, R.attr.lightStatusBarForNonArtistWindows);
        final Boolean makeToolBarTextForLightBackground =
                ThemeUtils.getBooleanAttribute(this, R.attr.lightToolBarForNonArtistWindows);

        if(logger.isDebugEnabled()) {
            final String message = "from current theme, " +
                    "makeStatusBarLight: " + makeStatusBarLight + ", " +
                    "makeToolBarTextForLightBackground: " + makeToolBarTextForLightBackground;
        }
        setLightStatusAndToolbar(makeStatusBarLight, makeToolBarTextForLightBackground);
    }

    public final void applyArtistWindowStyle() {
        final Boolean makeStatusBarLight;
        if(toolbar != null) {
            final Context context = toolbar.getContext();
            // The toolbar's own themed context decides first; only when it yields null, or there
            // is no toolbar, does the activity theme's artist-window attribute apply.
            makeStatusBarLight = ThemeUtils.isLightStatusBar(context);
        } else {
            makeStatusBarLight = null;
        }
        final Boolean remoteMakeStatusBarLight =
                makeStatusBarLight != null ?
                        makeStatusBarLight :
                        ThemeUtils.getBooleanAttribute(this, R.attr.lightStatusBarForArtistWindows);
        final Boolean makeToolBarTextForLightBackground =
                ThemeUtils.getBooleanAttribute(this, R.attr.lightToolBarForArtistWindows);

        if(logger.isDebugEnabled()) {
            final String message = "from current theme, " +
                    "makeStatusBarLight: " + remoteMakeStatusBarLight + ", " +
                    "makeToolBarTextForLightBackground: " + makeToolBarTextForLightBackground;
        }
        setLightStatusAndToolbar(remoteMakeStatusBarLight, makeToolBarTextForLightBackground);
    }

    /**
     * Acts only when rootViewId resolves to a view. The status bar part works on API 23+ and only
     * when the request differs from lightStatusBarSet; the toolbar part compares with
     * lightToolBarSet and leaves the title colour to the theme, so it changes no view.
     */
    public final void setLightStatusAndToolbar(Boolean makeStatusBarLight, Boolean makeToolBarTextForLightBackground) {

        if(logger.isDebugEnabled()) {
            final String message = "makeStatusBarLight: " + makeStatusBarLight + ", " +
                    "makeToolBarTextForLightBackground: " + makeToolBarTextForLightBackground;
        }
        if(rootViewId != null) {
            final View rootView = findViewById(rootViewId);
            if (rootView != null) {

                if (makeStatusBarLight != null) {
                    if (lightStatusBarSet != makeStatusBarLight) {
                        if (!makeStatusBarLight) {
                            // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23; below that
                            // neither the flag nor lightStatusBarSet changes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (logger.isDebugEnabled()) {
                                    final String message = "makeStatusBarLight: " + makeStatusBarLight + ", " +
                                            "OS >=23, setting status bar to dark...";
                                }
                                final int oldSystemUiVisibility =
                                        rootView.getSystemUiVisibility();
                                // Clears only the light bit: old flags 0x2400 (light 0x2000 plus
                                // layout-fullscreen 0x0400) become 0x0400.
                                final int newSystemUiVisibilityFlags =
                                        oldSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                                // Skips the call when the bit was already clear, avoiding a
                                // redundant visibility update.
                                if (newSystemUiVisibilityFlags != oldSystemUiVisibility) {
                                    if (logger.isDebugEnabled()) {
                                        final String message = "calling setSystemUiVisibility(" + newSystemUiVisibilityFlags + ") on rootView '" + rootView + "'";
                                    }
                                    rootView.setSystemUiVisibility(
                                            newSystemUiVisibilityFlags);
                                }
                                // Recorded even when no call was made, so the field tracks the
                                // requested state rather than what the view held.
                                lightStatusBarSet = false;
                            }
                        } else {
                            // If Android OS 6 or above,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                final int oldSystemUiVisibility = rootView.getSystemUiVisibility();
                                if (logger.isDebugEnabled()) {
                                    final String message = "makeStatusBarLight: " + makeStatusBarLight + ", " +
                                            "OS >=23, setting status bar to light... " +
                                            "current getSystemUiVisibility(): " + oldSystemUiVisibility + ", " +
                                            "View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR: " + View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                                }
                                final int newSystemUiVisibilityFlags =
                                        oldSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                                if (newSystemUiVisibilityFlags != oldSystemUiVisibility) {
                                    if (logger.isDebugEnabled()) {
                                        final String message = "calling setSystemUiVisibility(" + newSystemUiVisibilityFlags + " on rootView '" + rootView + "'";
                                    }
                                    rootView.setSystemUiVisibility(newSystemUiVisibilityFlags);
                                }
                                if (logger.isDebugEnabled()) {
                                    final String message = "set status bar to light... " +
                                            "rootView: '" + rootView + "', " +
                                            "rootView.getSystemUiVisibility: " + rootView.getSystemUiVisibility();
                                }
                                lightStatusBarSet = true;
                            }
                        }
                    } else {
                        if(logger.isDebugEnabled()) {
                            final String message = "makeStatusBarLight: " + makeStatusBarLight + ", " +
                                    "lightStatusBarSet: " + lightStatusBarSet + ", no change to make.";
                        }
                    }
                }

                if (makeToolBarTextForLightBackground != null) {
                    if (toolbar != null) {
                        if (lightToolBarSet != makeToolBarTextForLightBackground) {

                            // The toolbar title text colour is left to the theme.
                            if(logger.isDebugEnabled()) {
                                final String message = "DISABLED!!!  makeToolBarTextForLightBackground: " + makeToolBarTextForLightBackground + ", NOT setting toolbar title text colour.";
                            }
                        } else {
                            if(logger.isDebugEnabled()) {
                                final String message = "makeToolBarTextForLightBackground: " + makeToolBarTextForLightBackground + ", lightToolBarSet: " + lightToolBarSet + ", no change to make.";
                            }
                        }
                    }
                } else {
                    if (logger.isErrorEnabled()) {
                        logger.error("setLightStatusAndActionBar()", "mToolbar not set.", new Throwable());
                    }
                }
            } else {
                if(logger.isErrorEnabled()) {
                    logger.error("setLightStatusAndActionBar()", "could not find rootView with id '" + rootViewId + "'", new Throwable());
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Every subclass gets R.menu.main; returning true makes the menu show.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(toolbar != null) {
            final Context context = toolbar.getContext();
            // Uses the toolbar's context so the settings icon tint follows the toolbar's theme,
            // which may differ from the activity's; without a toolbar the icon is left untinted.
            UiUtils.tintMenuSettingsIcon(context, menu);
        }

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Home (up) acts as back. The settings item starts SettingsActivity but does not return,
        // so super.onOptionsItemSelected() still runs and its result is returned.
        if(item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if(item != null && item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        if(item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set header colour for this activity's window.
     * <p>
     *     This sets the background of the root view if actionBarBackgroundTransparent is true
     * (the activity needs a rootViewId), else the background of the toolbar.
     *     The status bar colour is also set where supported.
     * </p>
     *
     * @param toColour The colour to set to.
     */
    public final void setHeaderColour(final int toColour) {
        // Delegates to the static form, which takes the activity as a parameter.
        setHeaderColours2(this, toColour);
    }

    /**
     * @param supaPassBaseActivity
     * @param toColour
     */
    public static final void setHeaderColours2(final SupaPassBaseActivity supaPassBaseActivity, final int toColour) {

        if(SupaPassPlayerApplication.headerLog.isDebugEnabled()) {
            final String message = "called for activity '" + supaPassBaseActivity + " with toColour: " + toColour + " " + UiUtils.formatColour(toColour) + ", actionbarBackgroundFromThemeIsTransparent: " + actionBarBackgroundTransparent;
        }
        // Root-view colouring applies only when actionBarBackgroundTransparent is TRUE; with its
        // static value false, colouring goes to the toolbar, which must exist or only an error is
        // logged.
        if(Boolean.TRUE.equals(actionBarBackgroundTransparent)) {
            if(supaPassBaseActivity.rootViewId != null) {
                final View rootView = supaPassBaseActivity.findViewById(
                        supaPassBaseActivity.rootViewId);
                if(rootView != null) {
                    rootView.setBackgroundColor(toColour);
                } else {
                    if(SupaPassPlayerApplication.headerLog.isErrorEnabled()) {
                        SupaPassPlayerApplication.headerLog.error("setHeaderColours()", "actionbarBackgroundFromThemeIsTransparent is '" + actionBarBackgroundTransparent + "' but activity.findViewById(activity.rootViewId) (activity: '" + supaPassBaseActivity + "') is null", new Throwable());
                    }
                }
            } else {
                if(SupaPassPlayerApplication.headerLog.isErrorEnabled()) {
                    SupaPassPlayerApplication.headerLog.error("setHeaderColours()", "actionbarBackgroundFromThemeIsTransparent is '" + actionBarBackgroundTransparent + "' but activity.rootViewId is null", new Throwable());
                }
            }
        } else {

            if(SupaPassPlayerApplication.headerLog.isDebugEnabled()) {
                final String message = "calling setActionBarBackgroundColour(" + UiUtils.formatColour(toColour) + ")...";
            }
            // Calling the private method on another instance is allowed because the call stays
            // inside SupaPassBaseActivity.
            supaPassBaseActivity.setActionBarBackgroundColour(toColour);
        }

        // setStatusBarColor() exists from API 21; translucentStatusBar is true exactly below 21,
        // so this test reduces to SDK_INT >= 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !translucentStatusBar) {

            if(SupaPassPlayerApplication.headerLog.isDebugEnabled()) {
                final String message = "calling setStatusBarColor(" + UiUtils.formatColour(toColour) + ")...";
            }
            supaPassBaseActivity.getWindow().setStatusBarColor(toColour);
        } else {
            if(SupaPassPlayerApplication.headerLog.isDebugEnabled()) {
                final String message = "Build.VERSION.SDK_INT is below 21 (" + Build.VERSION.SDK_INT + ") or STATUS_BAR_TRANSLUCENT is true (" + translucentStatusBar + ") so not calling setStatusBarColor()";
            }
        }
    }

    /**
     * Sets the toolbar's background colour.
     *
     * @param toColour
     */
    private void setActionBarBackgroundColour(final int toColour) {
        if(toolbar != null) {
            if(SupaPassPlayerApplication.headerLog.isDebugEnabled()) {
                final String message = "setting actionBar / toolbar colour to " + UiUtils.formatColour(toColour);
            }
            // View.setBackgroundColor() gives the toolbar a ColorDrawable, which
            // isToolbarBackgroundTransparent() and getToolbarBackgroundColour() read later.
            toolbar.setBackgroundColor(toColour);
        } else {
            if(SupaPassPlayerApplication.headerLog.isErrorEnabled()) {
                SupaPassPlayerApplication.headerLog.error("setActionBarBackgroundColour()", "Called when mToolbar is null. this: " + this, new Throwable());
            }
        }
    }


    public final SupaPassPlayerApplication getPlayerApplication() {
        // The cast requires the manifest's application class to be SupaPassPlayerApplication or a
        // subclass, else a ClassCastException is thrown.
        return (SupaPassPlayerApplication) getApplication();
    }

    public final FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }


    protected final Integer getRootViewId() {
        return rootViewId;
    }

    protected final void hideSystemUi() {
        // Requests both flags through changeSystemUiFlag() with hide true; showSystemUi() passes
        // the same pair with hide false.
        changeSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN", View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        changeSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION", View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
    }

    protected final void showSystemUi() {
        changeSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN", View.SYSTEM_UI_FLAG_FULLSCREEN, false);
        changeSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION", View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, false);
    }

    private void changeSystemUiFlag(String simpleUiFlagName, int flag, boolean hide) {
        // Needs rootViewId set and present in the current layout; otherwise it logs an error and
        // leaves the flags alone.
        if(rootViewId != null) {
            final View rootView = findViewById(rootViewId);
            if(rootView != null) {
                if(logger.isDebugEnabled()) {
                    final String message = "calling changeSystemUiVisibilityFlag() on rootView: " + rootView;
                }
                UiUtils.changeSystemUiVisibilityFlag(simpleUiFlagName, rootView, flag, hide);
            } else {
                if(logger.isErrorEnabled()) {
                    logger.error("changeFlag()", "rootViewId not found", new Throwable());
                }
            }
        } else {
            if(logger.isErrorEnabled()) {
                logger.error("changeFlag()", "rootViewId not set", new Throwable());
            }
        }
    }

    public final MediaControllerCompat getMediaControllerCompat() {
        // Returns the controller registered on this activity, or null when none has been set.
        return MediaControllerCompat.getMediaController(this);
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 13 that carry an Intent are handled; its extras tell the
        // application what to do next.
        final int theRequestCode = 13;
        if(requestCode == theRequestCode && data != null) {
            try {
                // -1 when the extra is missing; handleResultThen() receives it unchanged together
                // with the result code.
                final int then = data.getIntExtra("ACTIVITY_EXTRA_ON_RESULT_THEN_CODE", -1);
                final SupaPassPlayerApplication ourApp = getPlayerApplication();
                ourApp.handleResultThen(this, resultCode, then, data.getExtras().getBundle("ACTIVITY_EXTRA_ON_RESULT_THEN_EXTRAS"));
            } catch (Throwable t) {
                if (logger.isErrorEnabled()) {
                    logger.error("onActivityResult", "error handling requestCode '" + requestCode + "' and resultCode '" + resultCode + "'", t);
                }
            }
        }
    }

    public final void showLogoutConfirm() {
        showLogoutDialog(getSupportFragmentManager());
    }

    /**
     * Static so code holding only a FragmentManager can show the dialog; the tag lets the manager
     * find the fragment again.
     */
    public static void showLogoutDialog(FragmentManager fragmentManager) {
        final SettingsActivity.LogoutConfirmDialogFragment logoutDialogFragment = new SettingsActivity.LogoutConfirmDialogFragment();
        logoutDialogFragment.show(fragmentManager, "dialogFragmentLogoutConfirm");
    }

    /**
     * The base answer is true unless the application disables artist colouring; an override may
     * return null so that onCreate() applies no window style.
     */
    public Boolean isArtistColoured() {
        boolean artistColoured = !getPlayerApplication().isArtistColouringDisabled();
        return artistColoured;
    }

    private int cachedThemeId = -1;
    private int cachedStyleId = -1;
    private int cachedColorId = -1;
    private int cachedLayoutId = -1;
    private int cachedMenuId = -1;
    private int cachedTitleId = -1;
    private int cachedIconId = -1;
    private int cachedSubtitleId = -1;

    /**
     * Set by the setTheme() override and shown in onCreate()'s theme log messages; null until
     * setTheme() is called on this instance.
     */
    private Integer lastSetThemeId;

    @Override public void setTheme(int themeResId) {
        // Recorded on every call, whoever makes it, so getLastSetThemeId() reports the theme most
        // recently set on this activity.
        this.lastSetThemeId = themeResId;
        super.setTheme(themeResId);

        if(SupaPassPlayerApplication.themeLog.isDebugEnabled()) {
            final Integer applicationLastSetThemeId = getPlayerApplication().getLastSetThemeId();
            final Integer applicationManifestThemeId = getPlayerApplication().getAppManifestThemeId();
            if (SupaPassPlayerApplication.themeLog.isDebugEnabled()) {
                final String caller = "" + getClass().getSimpleName() + ".setTheme()";
                final String message = "called with themeId: " + ResourceNames.describe(themeResId) +
                ", application.lastSetThemeId: " + ResourceNames.describe(applicationLastSetThemeId) +
                ", application.appManifestThemeId: " + ResourceNames.describe(applicationManifestThemeId);
            }
        }
    }

    public final Integer getLastSetThemeId() {
        return lastSetThemeId;
    }

    public final Toolbar getToolbar() {
        return toolbar;
    }
}
