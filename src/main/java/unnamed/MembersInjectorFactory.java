package unnamed;

/**
 * Sets the image loader on a SearchResultsFragment from the given provider.
 */
public final class MembersInjectorFactory implements bsr<SearchResultsFragment> {
    private static final boolean assertionsDisabled;
    private final bwx<PicassoImageLoader> imageLoaderProvider;

    private MembersInjectorFactory(bwx<PicassoImageLoader> imageLoaderProvider) {
        // assertionsDisabled is always true, so this null check on the provider never runs.
        if (!assertionsDisabled) {
            if (!(imageLoaderProvider != null)) throw new AssertionError();
        }
        this.imageLoaderProvider = imageLoaderProvider;
    }

    @Override
    public final void a(SearchResultsFragment instance) {
        // A null target throws instead of being skipped.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            // The provider is asked again on every injection.
            instance.imageLoader = this.imageLoaderProvider.a();
        }
    }

    public static bsr<SearchResultsFragment> create(bwx<PicassoImageLoader> imageLoaderProvider) {
        return new MembersInjectorFactory(imageLoaderProvider);
    }

    static {
        assertionsDisabled = true;
    }
}
