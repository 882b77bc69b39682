package com.selrobex.drasator.index;

/**
 * <p>
 * Interface to listen for events regarding an index
 * </p>
 *
 *
 * @param <T> the type of objects being reported on
 */
public interface IndexListener<T> {

    /**
     * Indicates that the element was added to the index
     */
    void added(T theElement);

    /**
     * Indicates that the element was removed from the index
     */
    void removed(T theElement);

    /**
     * Signal that no more elements will be added.
     */
    default void finish() {
        
    }

    /**
     * Shared do-nothing listener. IndexListenerList compares against it by identity and never
     * stores it.
     */
    public static final IndexListener<?> NOOP = new IndexListener<Object>() {

        @Override
        public void added(final Object theElement) {
        }

        @Override
        public void finish() {
            
        }

        @Override
        public void removed(final Object theElement) {
        }
    };

    /**
     * The unchecked cast is harmless because NOOP never reads its elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> IndexListener<T> noop() {
        return (IndexListener<T>) NOOP;
    }

    /**
     * Sends each event to the listeners in array order. If one throws, the rest are not called.
     * The array is held by reference, so changes to it are seen.
     */
    static <T> IndexListener<T> forArray(final IndexListener<T>[] listeners) {
        return new IndexListener<T>() {
            @Override
            public void added(final T theElement) {
                for (IndexListener<T> l : listeners) {
                    l.added(theElement);
                }
            }

            @Override
            public void removed(final T theElement) {
                for (IndexListener<T> l : listeners) {
                    l.removed(theElement);
                }
            }

            @Override
            public void finish() {
                for (IndexListener<T> l : listeners) {
                    l.finish();
                }
            }
        };
    }
}
