package unnamed;

/**
 * Maps every emitted value to null; only the fact of an emission matters downstream.
 */
final class NullMapper<T, R> implements cdn<T, R> {
    public static final NullMapper INSTANCE = new NullMapper<>();

    @Override
    public final Object a(Object o) {
        return null;
    }
}
