package com.selrobex.drasator.index;

/**
 * Convenience methods for working with index listeners.
 * 
 * 
 */
public class IndexListeners {

	private static final IndexListener<Object> NOOP_LISTENER = new IndexListenerBase<Object>(){};

	/**
	 * Returns a listener that does nothing.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T> IndexListener<T> noopListener() {
		// The double cast is sound because the no-op listener never touches its elements.
		return (IndexListener<T>) (IndexListener<?>) NOOP_LISTENER;
	}

    /**
     * Swaps added and removed; updated stays the do-nothing version from IndexListenerBase.
     */
    public static <T> IndexListener<T> reverseListener(IndexListener<T> theListener) {
        return new IndexListenerBase<T>() {
            @Override
			public void added(final T theElement) {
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


	/**
	 * Returns a listener that updates the provided index updater,
	 * throwing RuntimeException if IndexException is generated.
	 * 
	 * @param theUpdater
	 * @return
	 */
	public static <T> AddListener<T> addListener(final IndexUpdater<T> theUpdater) {
		return new IndexListenerBase<T>() {

			@Override
			public void added(T theElement) {
				try {
					theUpdater.value(theElement);
				} catch (IndexException e) {
					// added cannot throw the checked IndexException, so it is wrapped in a
					// RuntimeException.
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
	 * Returns a listener that appends received elements at the end of the input array.
	 * 
	 * @param theArray to add to.
	 * @return
	 */
	@SuppressWarnings("boxing")
    public static <T> AddListener<T> sortedAddListener(final SortedArray<T> theArray) {
		return new IndexListenerBase<T>() {

			@Override
			public void added(T theElement) {
				// Always appends at the current end, so the array stays sorted only if elements
				// arrive in sorted order; finish does nothing.
				final int aIndex = theArray.sizeAsInt();
				theArray.insertAt(aIndex, theElement);
			}
		};
	}
}
