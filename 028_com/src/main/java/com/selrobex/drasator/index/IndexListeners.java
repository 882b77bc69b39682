/*
 * Factories for listeners: a shared no-op, one that swaps add and remove events, one that feeds
 * added elements to an IndexUpdater, and one that appends added elements to a SortedArray.
 */
package com.selrobex.drasator.index;

/**
 * <p>
 * Convenience methods for specialized IndexListener implementations.
 * </p>
 */
public class IndexListeners {

    /**
     * One shared instance serves every element type, since it never touches its elements.
     */
    private static final IndexListener<Object> NOOP_LISTENER = new IndexListenerBase<Object>() {
    };

    @SuppressWarnings("unchecked")
    public static <T> IndexListener<T> noopListener() {
        return (IndexListener<T>) NOOP_LISTENER;
    }

    /**
     * Creates a listener that will flip the added to removed, and removed to added when this listener is notified.
     */
    public static <T> IndexListener<T> reverseListener(final IndexListener<T> theListener) {
        return new IndexListenerBase<T>() {
            @Override
            public void added(final T theElement) {
                // Turns an added element into a removal on the wrapped listener; finish passes
                // straight through.
                theListener.removed(theElement);
            }

            @Override
            public void removed(final T theElement) {
                theListener.added(theElement);
            }

            @Override
            public void finish() {
                theListener.finish();
            }
        };
    }
    public static <T> IndexListener<T> addListener(final IndexUpdater<T> theUpdater) {
        return new IndexListenerBase<T>() {
            // Only additions reach the updater; removals fall to the empty base method. Checked
            // IndexExceptions are rethrown unchecked because the listener methods declare none.
            @Override
            public void added(final T theElement) {
                try {
                    theUpdater.value(theElement);
                } catch (IndexException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void finish() {
                try {
                    theUpdater.finish();
                } catch (IndexException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Adds objects to the end of the provided array.
     */
    public static <T> IndexListener<T> sortedAddListener(final SortedArray<T> theArray) {
        return new IndexListenerBase<T>() {
            @Override
            public void added(final T theElement) {
                // Inserting at the current size places the element after the last one; removed
                // elements are ignored.
                theArray.insertAt(theArray.sizeAsInt(), theElement);
            }
        };
    }
}
