package unnamed;

import com.jakewharton.rxrelay.BehaviorRelay;

import rx.Observable;
import rx.functions.Action1;

/**
 * A value that can be set from anywhere and observed; observers get the latest value first.
 */
public class SyncCallback<T> implements Action1<T> {
	private final BehaviorRelay<T> relay;

	private SyncCallback(BehaviorRelay<T> relay) {
		this.relay = relay;
	}

	public static <T> SyncCallback<T> create() {
		return new SyncCallback<>(BehaviorRelay.<T>create());
	}

	public static <T> SyncCallback<T> createWithDefault(T defaultValue) {
		return new SyncCallback<>(BehaviorRelay.create(defaultValue));
	}

	@Override
	public void call(T value) {
		relay.call(value);
	}

	public T getValue() {
		return relay.getValue();
	}

	public Observable<T> asObservable() {
		return relay.asObservable();
	}
}
