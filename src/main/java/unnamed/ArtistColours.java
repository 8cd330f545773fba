/*
 * Derives a small palette from one primary colour and caches it per colour string. The constructor
 * parses the string, keeps its hue and divides its saturation by 1.6. It builds the highlight,
 * mid-tone and background colours from that hue and saturation, with brightness taken from the
 * theme for the highlight and fixed at 0.16 and 0.1 for the other two. getInstance serves palettes
 * from a static Hashtable, and the int overload formats the colour to a string first so both
 * overloads share one cache.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import java.util.Hashtable;
import java.util.Map;

public class ArtistColours {
  private final DebugLogger instanceLogger = new DebugLogger(this);
  private static final DebugLogger classLogger = new DebugLogger(ArtistColours.class.getSimpleName());
  /**
   * Keyed by the exact string passed, so differently written forms of the same colour get separate
   * entries. Hashtable rejects null keys, so a null string throws NullPointerException in the
   * lookup.
   */
  private static final Map<String, ArtistColours> colourCache = new Hashtable<>();
  public final Integer midToneColour;
  public final Integer primaryColour;
  public final String primaryColourString;
  public final Integer highlightColour;
  public final Integer backgroundColour;

  @SuppressLint("NewApi")
  private ArtistColours(final String primaryColourString, final Context context) {
    this.primaryColourString = primaryColourString;
    try {
      this.primaryColour = Color.parseColor(primaryColourString);
    } catch (IllegalArgumentException illegalArgumentException) {
      if (instanceLogger.isWarnEnabled()) instanceLogger.warn("unparseable primaryColourString '" + primaryColourString + "'", illegalArgumentException);
      // Rethrown after logging, so getInstance never caches an entry for an unparseable string.
      throw illegalArgumentException;
    }
    final float primaryColourHsv[] = new float[3];
    Color.colorToHSV(primaryColour, primaryColourHsv);
    final float primaryHue = primaryColourHsv[0];
    final float primarySaturation = primaryColourHsv[1];
    float highlightValue = primaryColourHsv[2];
    if (instanceLogger.isDebugEnabled()) {
      new StringBuilder("primary colour ").append(primaryColourString).append(" hsv: ").append(primaryHue).append(", ").append(primarySaturation).append(", ").append(highlightValue);
    }
    // Example: #FF0000 gives HSV (0, 1.0, 1.0), so the derived saturation is 0.625. The mid-tone
    // is HSV (0, 0.625, 0.16) and the background is (0, 0.625, 0.1).
    final float derivedColourSaturation = primarySaturation / 1.6f;
    if (instanceLogger.isDebugEnabled()) {
      new StringBuilder("all colours use saturation: ").append(derivedColourSaturation).append(" (").append(primarySaturation).append("/1.6)");
    }
    try (final ThemeUtils.ThemeAttributes themeUtils = ThemeUtils.obtainThemeAttributes(context)) {
      // Theme attribute 0 replaces the highlight brightness. If it is undefined, or reading it
      // throws, the primary colour's own value is kept. The resource closes through
      // try-with-resources.
      highlightValue = themeUtils.getTypedArray().getFloat(0, highlightValue);
    } catch (Throwable t) {
      if (instanceLogger.isWarnEnabled()) instanceLogger.warn("ArtistColours()",
          "Error getting highlight variance from theme", t);
    }
    this.highlightColour = Color.HSVToColor(new float[] { primaryHue, derivedColourSaturation, highlightValue });
    if (instanceLogger.isDebugEnabled()) {
      new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined highlight from highlightV '").append(highlightValue).append("': ").append(UiUtils.formatColour(highlightColour));
    }
    this.midToneColour = Color.HSVToColor(new float[] {primaryHue, derivedColourSaturation, 0.16f});
    if (instanceLogger.isDebugEnabled()) {
      new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined midTone: ").append(UiUtils.formatColour(midToneColour));
    }
    this.backgroundColour = Color.HSVToColor(new float[] {primaryHue, derivedColourSaturation, 0.1f});
    if (instanceLogger.isDebugEnabled()) {
      new StringBuilder("primaryColourString: ").append(primaryColourString).append(", determined background: ").append(UiUtils.formatColour(backgroundColour));
    }
  }

  public static final ArtistColours getInstance(final String primaryColourString, final Context context) {
    // Look for an instance in the cache
    ArtistColours artistColours = colourCache.get(primaryColourString);
    if (artistColours == null) {
      if (classLogger.isDebugEnabled()) {
        new StringBuilder("ArtistColours cache miss for primary colour: '").append(primaryColourString).append("', generating...");
      }
      artistColours = new ArtistColours(primaryColourString, context);
        colourCache.put(primaryColourString, artistColours);
      if (classLogger.isDebugEnabled()) {
        new StringBuilder("ArtistColours generated and cached for '").append(primaryColourString).append("'.");
      }
    } else {
      if (classLogger.isDebugEnabled()) {
        new StringBuilder("ArtistColours cache hit for primary colour: '").append(primaryColourString).append("'");
      }
    }
    return artistColours;
  }

  public static final ArtistColours getInstance(final int primaryColour, final Context context) {
    // Formats the int to a string, so the cache and primaryColourString see the formatted form.
    return getInstance(UiUtils.formatColour(primaryColour), context);
  }

  public static final void clearCache() {
    // After clearing, the next getInstance for any colour rebuilds its palette and re-reads the
    // theme through the context it is given.
    colourCache.clear();
  }

  @Override
  public String toString() {
    return "primary: " + UiUtils.formatColour(primaryColour) + " (" + primaryColourString + "), highlight: " + UiUtils.formatColour(highlightColour) + ", midTone: " + UiUtils.formatColour(midToneColour) + ", background: " + UiUtils.formatColour(backgroundColour);
  }
}
