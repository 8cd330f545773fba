/*
 * Binds one album row: the album's name and year fill two text views, and a play icon takes its
 * visibility from one presenter and its background tint from another. Each setter stores its
 * value, sets its own dirty bit (1 for the album presenter, 2 for the user presenter, 4 for the
 * album) and asks for a rebind, while invalidateAll sets bit 8. executeBindings later takes and
 * clears those bits under the lock and refreshes only the views whose masks they touch. Setters
 * can therefore run in any order, and many times, before a single pass applies them.
 */
package unnamed;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatImageView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Album;

public final class AlbumItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Gives the three views that carry no binding expression their slots, 4 to 6, in the array
     * that mapBindings fills; slots 0 to 3 hold the tagged views.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.margin_start, 4);
        sViewsWithIds.put(R.id.margin_end, 5);
        sViewsWithIds.put(R.id.albumArt, 6);
    }

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces this with 8, the
     * full-rebind bit.
     */
    private long dirtyFlags = -1;

    public final AppCompatImageView albumArt;

    public final ImageView playIcon;

    public final Guideline marginStart;

    public final Guideline marginEnd;

    private final FrameLayout rootLayout;

    public final TextView nameView;

    public final TextView yearView;

    private SearchResultsFragment albumPresenter;

    private BundlesHost userPresenter;

    private Album album;

    public AlbumItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // 7 is the slot count: four tagged views plus the three looked up by id above.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.albumArt = (AppCompatImageView) bindings[6];
        this.playIcon = (ImageView) bindings[1];
        this.playIcon.setTag(null);
        this.marginStart = (Guideline) bindings[4];
        this.marginEnd = (Guideline) bindings[5];
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.nameView = (TextView) bindings[2];
        this.nameView.setTag(null);
        this.yearView = (TextView) bindings[3];
        this.yearView.setTag(null);
        setRootTag(root);


        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 8 is part of every mask tested in executeBindings, so a full rebind refreshes
            // every view, including the padlock background that depends on no variable.
            dirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        boolean variableSet = true;
        // An id not listed here returns false, which tells the caller that this layout has no such
        // variable.
        if (26 == variableId) {
            setAlbumPresenter((SearchResultsFragment) variable);
        } else if (11 == variableId) {
            setUserPresenter((BundlesHost) variable);
        } else if (3 == variableId) {
            setAlbum((Album) variable);
        } else {
            variableSet = false;
        }

        return variableSet;
    }

    public final void setAlbumPresenter(final SearchResultsFragment albumPresenter) {
        this.albumPresenter = albumPresenter;
        synchronized (this) {
            // Bit 1 is only in mask 13, so a new album presenter recomputes just the icon
            // visibility, using the album already held rather than re-reading name and year.
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    public final void setUserPresenter(final BundlesHost userPresenter) {
        this.userPresenter = userPresenter;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    public final void setAlbum(final Album album) {
        this.album = album;
        synchronized (this) {
            dirtyFlags |= 4;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected final void executeBindings() {
        long sDirtyFlags;
        // The flags are copied and cleared under the same lock the setters use. A setter that runs
        // during the pass sets a fresh bit and asks for another rebind, so its change is not lost.
        synchronized (this) {
            sDirtyFlags = dirtyFlags;
            dirtyFlags = 0;
        }
        final SearchResultsFragment albumPresenter = this.albumPresenter;
        final BundlesHost userPresenter = this.userPresenter;
        final Album album = this.album;

        int albumPresenterPadlockVisibility = View.VISIBLE;
        String albumName = null;
        String albumYearString = null;
        int albumYearValue = 0;
        boolean albumYearNotNull = false;
        // 13 is bits 1, 4 and 8, because the icon visibility depends on both the album presenter
        // and the album.
        if ((sDirtyFlags & 13) != 0) {
            // 12 is bits 4 and 8, so name and year are re-read only for a new album or a full
            // rebind.
            if ((sDirtyFlags & 12) != 0) {
                Integer albumYear = null;
                if (album != null) {
                    // read album.name
                    albumName = album.name;
                    // read album.year
                    albumYear = album.year;
                }
                albumYearNotNull = albumYear != null;
                // read ViewDataBinding.safeUnbox(album.year)
                albumYearValue = ViewDataBinding.safeUnbox(albumYear);
                if ((sDirtyFlags & 12) != 0) {
                    if (albumYearNotNull) {
                        // Bit 32 is set only on this local copy and marks a non-null year; it is
                        // combined with a non-zero value below to choose the year view's
                        // visibility.
                        sDirtyFlags |= 32;
                    } else {
                        sDirtyFlags |= 16;
                    }
                }
                // The text is built even when the year will be hidden, so a null year still writes
                // "0" into the view.
                albumYearString = String.valueOf(albumYearValue);
            }

            // With no album presenter, the icon keeps the default VISIBLE; when a presenter is
            // present, it receives the album even if that album is null.
            if (albumPresenter != null) {
                // read albumPresenter.getPadlockVisibility(album)
                albumPresenterPadlockVisibility = albumPresenter.getPadlockVisibility(album);
            }
        }
        Integer userPresenterBundleSourcePrimaryColour = null;
        // 10 is bits 2 and 8. If the user presenter or its bundle source is null, the tint colour
        // stays null.
        if ((sDirtyFlags & 10) != 0) {
            ArtistColours userPresenterBundleSource = null;

            if (userPresenter != null) {
                // read userPresenter.getBundleSource()
                userPresenterBundleSource = userPresenter.getBundleSource();
            }

            if (userPresenterBundleSource != null) {
                // read userPresenter.getBundleSource().primaryColour
                userPresenterBundleSourcePrimaryColour = userPresenterBundleSource.primaryColour;
            }
        }
        // album.year is shown only when it is set and not zero
        boolean albumYearNonZero = (sDirtyFlags & 32) != 0 && albumYearValue != 0;
        // visibility
        int albumYearVISIBLEINVISIBLE = 0;
        // Example: year 1999 sets bit 32, is non-zero, and the view shows "1999" as VISIBLE. Year
        // 0 or null shows "0" but INVISIBLE, so the view still keeps its layout space.
        if ((sDirtyFlags & 12) != 0) {
            if (!albumYearNotNull) {
                albumYearNonZero = false;
            }
            if (albumYearNonZero) {
                sDirtyFlags |= 128;
            } else {
                sDirtyFlags |= 64;
            }

            // read album.year != null && album.year != 0 ? View.VISIBLE : View.INVISIBLE
            albumYearVISIBLEINVISIBLE = albumYearNonZero ? View.VISIBLE : View.INVISIBLE;
        }

        if ((sDirtyFlags & 8) != 0) {
            // This runs only on a full rebind, since the padlock background takes no variable.
            ViewBindings.setPadlockBackground(this.playIcon);
        }
        if ((sDirtyFlags & 10) != 0) {
            ViewBindings.setBackgroundTint(this.playIcon, userPresenterBundleSourcePrimaryColour);
        }
        if ((sDirtyFlags & 13) != 0) {
            this.playIcon.setVisibility(albumPresenterPadlockVisibility);
        }
        if ((sDirtyFlags & 12) != 0) {
            TextViewBindingAdapter.setText(this.nameView, albumName);
            this.yearView.setVisibility(albumYearVISIBLEINVISIBLE);
            TextViewBindingAdapter.setText(this.yearView, albumYearString);
        }
    }

    @Override
    protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because the constructor registered no observable fields (count 0), so no
        // field change needs a rebind.
        return false;
    }

}
