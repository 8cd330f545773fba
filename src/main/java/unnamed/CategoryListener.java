/*
 * Contract that a category grid host implements so that items can ask it for layout settings,
 * subscription state and bundle checks, and can have their views bound. Every default method
 * delegates to a static helper in GridContextDefaults. The defaults give a 1:1 aspect ratio,
 * accept every view mode, and read item spacing from a dimension resource when the implementer is
 * a Fragment. They also supply a padlock rule for video collections.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.VideoCollection;

import java.util.Collection;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public interface CategoryListener {
    ArtistColours getSubscriptionState();

    int getColumnCount();

    default boolean isEnabledFor(BaseViewModeFragment.ViewMode viewMode) {
        return GridContextDefaults.isEnabledFor(viewMode);
    }

    boolean isSingleColumn();

    default String getAspectRatioText() {
        return GridContextDefaults.getAspectRatio();
    }

    int getDimensionRes();

    default float getItemSpacing() {
        return GridContextDefaults.getItemSpacing(this);
    }

    boolean isTwoPane();

    boolean isGridEnabled();

    boolean isShowingPadlock();

    /**
     * CategoryChildViewModel.getPadlockVisibility calls this with an item's bundle collection; a
     * true result hides that item's padlock.
     */
    boolean isOnBundles(Collection<String> bundles);

    void bindItem(View view, CategoryChildViewModel item);

    default int getPadlockVisibility(VideoCollection videoCollection, Album.FreeTierState freeTierState) {
        return GridContextDefaults.getPadlockVisibility(videoCollection, freeTierState);
    }

    final class GridContextDefaults {
        /**
         * Any non-null mode is accepted; a null mode is rejected with an exception.
         */
        public static boolean isEnabledFor(BaseViewModeFragment.ViewMode viewmode) {
            Intrinsics.checkNotNull(viewmode, "viewmode");
            return true;
        }

        public static String getAspectRatio() {
            return "1:1";
        }

        /**
         * Only Fragment implementers get spacing, read from getDimensionRes() through the
         * Fragment's Context. A Fragment without a Context, as when it is not attached, fails with
         * an exception rather than returning 0, while every other implementer gets 0.
         */
        public static float getItemSpacing(CategoryListener iView) {
            if(iView instanceof Fragment) {
                Context context = ((Fragment) iView).getContext();
                if(context == null) {
                    Intrinsics.throwNpe();
                }

                Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
                return context.getResources().getDimension(iView.getDimensionRes());
            }

            return 0.0F;
        }

        /**
         * The checks run in this order: a SOME or ALL free-tier state hides the padlock; a null
         * artistId hides it after an error is logged with a new Throwable for its stack trace; a
         * bundle subscription reported by the application hides it; in all other cases it is
         * VISIBLE.
         */
        public static int getPadlockVisibility(VideoCollection videoCollection, Album.FreeTierState freeTierState) {
            Intrinsics.checkNotNull(videoCollection, "videoCollection");
            Intrinsics.checkNotNull(freeTierState, "freeTierState");
            if (ArraysKt.contains(new Album.FreeTierState[]{Album.FreeTierState.SOME, Album.FreeTierState.ALL}, freeTierState)) {
                return View.GONE;
            }
            if (videoCollection.artistId == null) {
                if (CategoryViewModelKt.getLog().isErrorEnabled()) {
                    CategoryViewModelKt.getLog().log("getCollectionPadlockVisibility()",
                            "videoCollection has null artistId: " + videoCollection, new Throwable());
                }
                return View.GONE;
            }
            SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
            Integer artistId = videoCollection.artistId;
            Intrinsics.checkExpressionValueIsNotNull(artistId, "videoCollection.artistId");
            if (application.isUserSubscribedToBundle(artistId.intValue(), videoCollection.getAtLeastOneVideoOnBundles())) {
                return View.GONE;
            }
            return View.VISIBLE;
        }
    }
}
