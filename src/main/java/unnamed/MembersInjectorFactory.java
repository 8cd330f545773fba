/*
 * Dagger members injector that sets a SearchResultsFragment's imageLoader field from the
 * PicassoImageLoader provider passed to create.
 */
package unnamed;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class MembersInjectorFactory implements MembersInjector<SearchResultsFragment> {
    private static final boolean assertionsDisabled;
    private final Provider<PicassoImageLoader> imageLoaderProvider;

    private MembersInjectorFactory(Provider<PicassoImageLoader> imageLoaderProvider) {
        if (!assertionsDisabled) {
            if (!(imageLoaderProvider != null)) throw new AssertionError();
        }
        this.imageLoaderProvider = imageLoaderProvider;
    }

    @Override
    public final void injectMembers(SearchResultsFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // A loader is fetched from the provider on every injection. A null fragment is
            // rejected before that with a NullPointerException.
            instance.imageLoader = this.imageLoaderProvider.get();
        }
    }

    public static MembersInjector<SearchResultsFragment> create(Provider<PicassoImageLoader> imageLoaderProvider) {
        return new MembersInjectorFactory(imageLoaderProvider);
    }

    static {
        // Because this is set to true, the constructor's null check on the provider never runs.
        assertionsDisabled = true;
    }
}
