package unnamed;

import android.content.Context;

/**
 * Ignores the emitted value and runs ChannelFragmentAction with the stored context.
 */
final class ClearCacheAction
        implements cdj {
    private final Context context;

    ClearCacheAction(Context context) {
        this.context = context;
    }

    @Override
    public final void call(Object ignored) {
        ChannelFragmentAction.run(this.context);
    }
}
