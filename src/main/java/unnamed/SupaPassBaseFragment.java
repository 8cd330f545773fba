package unnamed;

import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import rx.Observable;
import rx.functions.Func1;

/**
 * Base of all fragments: an RxFragment whose subscriptions end with the fragment's lifecycle.
 */
public abstract class SupaPassBaseFragment extends RxFragment {

    /** Emits once, when the fragment is destroyed. */
    public Observable<FragmentEvent> getLifecycleObservable() {
        return lifecycle().filter(new Func1<FragmentEvent, Boolean>() {
            @Override
            public Boolean call(FragmentEvent event) {
                return event == FragmentEvent.DESTROY;
            }
        });
    }
}
