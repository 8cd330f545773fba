/*
 * An RxJava callback that ignores its emitted value and asks the given SubscribeFragment to finish
 * its host activity.
 */
package unnamed;

import rx.functions.Action1;

final class ReloadAction
        implements Action1 {
    private final SubscribeFragment fragment;

    ReloadAction(SubscribeFragment subscribeFragment) {
        this.fragment = subscribeFragment;
    }

    @Override
    public final void call(Object object) {
        this.fragment.finishHostActivity();
    }
}
