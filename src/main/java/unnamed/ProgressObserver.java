package unnamed;

import rx.Subscriber;

/**
 * Receives the result (onNext), the end (onCompleted) or the failure (onError) of a background step.
 */
public abstract class ProgressObserver<T> extends Subscriber<T> {
}
