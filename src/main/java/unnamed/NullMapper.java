/*
 * Maps every value to null, leaving the stream as a bare change signal.
 */
package unnamed;

import rx.functions.Func1;

final class NullMapper<T, R> implements Func1<T, R> {
    public static final NullMapper INSTANCE;

    @Override
    public final R call(final T t) {
        return null;
    }

    static {
        INSTANCE = new NullMapper();
    }
}
