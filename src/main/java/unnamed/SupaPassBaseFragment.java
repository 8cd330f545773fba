package unnamed;

import com.trello.rxlifecycle.components.support.RxFragment;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Base of all fragments: an RxFragment whose subscriptions end with the fragment's lifecycle.
 */
public abstract class SupaPassBaseFragment extends RxFragment {

    public Scheduler getUiScheduler() {
        return AndroidSchedulers.mainThread();
    }

    /** Ends the subscription with the fragment's lifecycle (= bindToLifecycle()). */
    public <T> Observable.Transformer<T, T> preserveUntil() {
        return bindToLifecycle();
    }
}
