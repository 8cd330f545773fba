package unnamed;

/**
 * Holds the pool interface and its array-backed implementation.
 */
final class Pools {

    /**
     * Interface for managing a pool of objects.
     *
     * @param <T> The pooled type.
     */
    interface Pool<T> {

        /**
         * @return An instance from the pool if such, null otherwise.
         */
        T acquire();

        /**
         * Add an element to the pool.
         *
         * @param instance The element to add.
         * @return True if added successfully, false otherwise.
         */
        boolean release(T instance);

        void releaseAll(T[] instances, int length);

    }

    /**
     * Simple (non-synchronized) pool of objects.
     *
     * @param <T> The pooled type.
     */
    static final class SimplePool<T> implements Pool<T> {
        /**
         * Capacity is fixed at 256. release returns false once the pool is full, while releaseAll
         * silently drops the extras. The pool is not synchronized, so it must stay on one thread.
         */
        private final Object[] elements = new Object[256];

        private int size;

        @SuppressWarnings("unchecked")
        public final T acquire() {
            // Last in, first out. The slot is nulled so the pool keeps no reference to an instance
            // it has handed out.
            if (this.size > 0) {
                final int lastIndex = size - 1;
                final T instance = (T) elements[lastIndex];
                this.elements[lastIndex] = null;
                this.size--;
                return instance;
            }
            return null;
        }

        /**
         * Add an element to the pool.
         *
         * @param instance The element to add.
         * @return True if added successfully, false otherwise.
         */
        public final boolean release(T instance) {
            // Duplicates are not detected, so releasing the same instance twice stores it twice.
            if (this.size < this.elements.length) {
                this.elements[this.size] = instance;
                this.size++;
                return true;
            }
            return false;
        }

        @Override
        public final void releaseAll(T[] instances, int length) {
            // Length is clamped to the array, e.g. length 10 with a 4-element array releases 4.
            // Null entries are stored as well.
            final int loopLength = length > instances.length ? instances.length : length;

            for (int i = 0; i < loopLength; i++) {
                final T instance = instances[i];
                if (this.size < this.elements.length) {
                    this.elements[this.size] = instance;
                    this.size++;
                }
            }
        }
    }
}
