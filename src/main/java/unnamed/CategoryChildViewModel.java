/*
 * Immutable value holder for one child item of a category: an id, display text, media links, a
 * date, and the free-tier and bundle data that decide whether a padlock is shown. equals, hashCode
 * and toString all use the same eleven fields in declaration order. So two instances built from
 * equal values are interchangeable as map keys or list entries. getPadlockVisibility combines the
 * item's own free-tier flag with the listener's bundle check and returns an Android View
 * visibility constant.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

import java.util.Collection;

public final class CategoryChildViewModel {
    /**
     * Every field is final and set only by the eleven-argument constructor; any of the reference
     * fields may be null.
     */
    private final Integer id;

    private final String title;

    private final String artist;

    private final String imageUrl;

    private final String videoSource;

    private final String videoUrl;

    private final String body;

    public final Integer getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getVideoSource() {
        return this.videoSource;
    }

    public final String getVideoUrl() {
        return this.videoUrl;
    }

    public final String getBody() {
        return this.body;
    }

    /**
     * Null when the shorter constructor was used.
     */
    private final Long dateSeconds;
    private final boolean freeTier;
    /**
     * Stored as the reference passed in, so later changes made through the caller's collection
     * show up in getOnBundles, equals and hashCode.
     */
    private final Collection<String> onBundles;
    private final Boolean commentsEnabled;

    public final Long getDateSeconds() {
        return this.dateSeconds;
    }

    public final boolean isFreeTier() {
        return this.freeTier;
    }

    public final Collection<String> getOnBundles() {
        return this.onBundles;
    }

    public final Boolean getCommentsEnabled() {
        return this.commentsEnabled;
    }

    /**
     * Returns View.GONE when the item is free tier, or else when gridContext.isOnBundles matches
     * onBundles; only when both fail does it return View.VISIBLE. For example, freeTier false with
     * isOnBundles false gives VISIBLE, while freeTier true never calls isOnBundles.
     */
    public final int getPadlockVisibility(CategoryListener gridContext) {
        // A null gridContext is rejected with an exception before any branch runs.
        Intrinsics.checkNotNull(gridContext, "gridContext");
        int padlockVisibility;
        if(freeTier) {
            padlockVisibility = View.GONE;
            // The debug strings are built only when the shared category logger has debug output
            // on.
            if(CategoryViewModelKt.getLog().isDebugEnabled()) {
                new StringBuilder("'").append(this.title).append(" has freeTier: ").append(freeTier)
                        .append(", returning no padlock");
            }
        }
        else {
            if(gridContext.isOnBundles(onBundles)) {
                padlockVisibility = View.GONE;
                if(CategoryViewModelKt.getLog().isDebugEnabled()) {
                    new StringBuilder("'").append(this.title).append(" has freeTier: ").append(freeTier)
                            .append(" and onBundles '").append(onBundles)
                            .append("', isUserSubscribedToBundle() returned false, returning no padlock");
                }
            }
            else {
                padlockVisibility = View.VISIBLE;
                if(CategoryViewModelKt.getLog().isDebugEnabled()) {
                    new StringBuilder("'").append(this.title).append(" has freeTier: ").append(freeTier)
                            .append(" and onBundles '").append(onBundles)
                            .append("', isUserSubscribedToBundle() returned false, returning padlock");
                }
            }
        }
        return padlockVisibility;
    }

    public CategoryChildViewModel(
            Integer id,
            String title,
            String artist,
            String imageUrl,
            String videoSource,
            String videoUrl,
            String body,
            Long dateSeconds,
            boolean freeTier,
            Collection<String> onBundles,
            Boolean commentsEnabled
    ) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.imageUrl = imageUrl;
        this.videoSource = videoSource;
        this.videoUrl = videoUrl;
        this.body = body;
        this.dateSeconds = dateSeconds;
        this.freeTier = freeTier;
        this.onBundles = onBundles;
        this.commentsEnabled = commentsEnabled;
    }

    /**
     * Leaves videoSource, videoUrl, body and dateSeconds null and accepts an untyped Collection,
     * which is passed on unchecked as onBundles.
     */
    public CategoryChildViewModel(
        Integer id,
        String title,
        String artist,
        String imageUrl,
        boolean freeTier,
        Collection onBundles,
        Boolean commentsEnabled
    ) {
        this(id, title, artist, imageUrl, null, null, null, null, freeTier, onBundles, commentsEnabled);
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        // Identity gives true at once; otherwise o must be a CategoryChildViewModel whose every
        // field matches, with Intrinsics.areEqual counting two nulls as equal and freeTier
        // compared with ==. Breaking out of the labelled block skips the false assignment in the
        // all-equal case.
        if(this != o) {
            compare: {
                if(o instanceof CategoryChildViewModel) {
                    CategoryChildViewModel other = (CategoryChildViewModel) o;
                    if(Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.title, other.title) && Intrinsics.areEqual(this.artist, other.artist) && Intrinsics.areEqual(this.imageUrl, other.imageUrl) && Intrinsics.areEqual(this.videoSource, other.videoSource) && Intrinsics.areEqual(this.videoUrl, other.videoUrl) && Intrinsics.areEqual(this.body, other.body) && Intrinsics.areEqual(this.dateSeconds, other.dateSeconds) && this.freeTier == other.freeTier && Intrinsics.areEqual(this.onBundles, other.onBundles) && Intrinsics.areEqual(this.commentsEnabled, other.commentsEnabled)) {
                        result = true;
                        break compare;
                    }
                }
                result = false;
            }
        }
        else {
            result = true;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Each nullable field adds 0 when null, freeTier adds 1 or 0, and the running value is
        // multiplied by 31 after every field but the last. With id 1 and every other field null or
        // false, the result is 1 × 31^10, which wraps in int arithmetic.
        int result = (this.id != null? this.id.hashCode(): 0) * 31;
        result = (result + (this.title != null? this.title.hashCode(): 0)) * 31;
        result = (result + (this.artist != null? this.artist.hashCode(): 0)) * 31;
        result = (result + (this.imageUrl != null? this.imageUrl.hashCode(): 0)) * 31;
        result = (result + (this.videoSource != null? this.videoSource.hashCode(): 0)) * 31;
        result = (result + (this.videoUrl != null? this.videoUrl.hashCode(): 0)) * 31;
        result = (result + (this.body != null? this.body.hashCode(): 0)) * 31;
        result = (result + (this.dateSeconds != null? this.dateSeconds.hashCode(): 0)) * 31;
        result = (result + (this.freeTier ? 1 : 0)) * 31;
        result = (result + (this.onBundles != null? this.onBundles.hashCode(): 0)) * 31;
        return result + (this.commentsEnabled != null? this.commentsEnabled.hashCode(): 0);
    }

    @Override
    public final String toString() {
        // Prints every field as name=value in declaration order inside
        // CategoryChildViewModel(...).
        StringBuilder builder = new StringBuilder();
        builder.append("CategoryChildViewModel(id=");
        builder.append(this.id);
        builder.append(", title=");
        builder.append(this.title);
        builder.append(", artist=");
        builder.append(this.artist);
        builder.append(", imageUrl=");
        builder.append(this.imageUrl);
        builder.append(", videoSource=");
        builder.append(this.videoSource);
        builder.append(", videoUrl=");
        builder.append(this.videoUrl);
        builder.append(", body=");
        builder.append(this.body);
        builder.append(", dateSeconds=");
        builder.append(this.dateSeconds);
        builder.append(", freeTier=");
        builder.append(this.freeTier);
        builder.append(", onBundles=");
        builder.append(this.onBundles);
        builder.append(", commentsEnabled=");
        builder.append(this.commentsEnabled);
        builder.append(")");
        return builder.toString();
    }
}
