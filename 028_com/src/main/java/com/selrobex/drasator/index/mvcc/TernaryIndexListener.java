package com.selrobex.drasator.index.mvcc;

/**
 * <p>A listener for the updates to the indexes from the transactional connections (e.g. to count temporary and
 * stable statements and allow efficiently detecting write conflicts).</p>
 * 
 */
public interface TernaryIndexListener<T> {
	/**
	 * Returns a no-op listener.
	 */
	@SuppressWarnings("unchecked")
	public static <T> TernaryIndexListener<T> noopListener() {
		// NOOP's methods ignore every argument, so one raw instance serves any T despite the
		// unchecked cast.
		return NOOP;
	}
	
	/** no-op listener **/
	public static TernaryIndexListener NOOP = new TernaryIndexListener() {
		@Override
		public void added(Object row, int duplicateCount, boolean inConflict) {}
		@Override
		public void removed(Object row, int duplicateCount, boolean inConflict) {}
		@Override
		public void ignoredAdd(Object row, int count, boolean inConflict) {}
		@Override
		public void ignoredRemove(Object row, int count, boolean inConflict) {}
	};

    /**
     * Shorthand with duplicateCount 0.
     */
    default void added(T data, boolean inConflict) {
    	added(data, 0, inConflict);
    }

	void added(T data, int duplicateCount, boolean inConflict);

    default void removed(T data, boolean inConflict) {
    	removed(data, 0, inConflict);
    }

	void removed(T data, int duplicateCount, boolean inConflict);
	
    /**
     * The ignored forms default count to 1, unlike the duplicateCount 0 used by added and removed.
     */
    default void ignoredAdd(T data, boolean inConflict) {
    	ignoredAdd(data, 1, inConflict);
    }
	
	void ignoredAdd(T data, int count, boolean inConflict);

    default void ignoredRemove(T data, boolean inConflict) {
    	ignoredRemove(data, 1, inConflict);
    }
	
	void ignoredRemove(T data, int count, boolean inConflict);
}
