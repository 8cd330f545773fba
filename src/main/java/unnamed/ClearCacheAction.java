/*
 * An RxJava callback that ignores its emitted value and sends the finish-activity broadcast
 * through the context given at construction.
 */
package unnamed;

import android.content.Context;

import rx.functions.Action1;

final class ClearCacheAction
        implements Action1 {
    private final Context context;

    ClearCacheAction(Context context) {
        this.context = context;
    }

    @Override
    public final void call(Object ignored) {
        ChannelFragmentAction.sendFinishActivityBroadcast(this.context);
    }
}
