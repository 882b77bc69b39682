package com.selrobex.common.cache;

/**
 * Base implementation of a cache key.  The hash code is computed once from the partition ID and the key's hash code
 * provided to {@link #BaseCacheKey(int, int)}.
 *
 */
public abstract class BaseCacheKey {
	/**
	 * The partition ID
	 */
	protected final int mID;

	/**
	 * The cached hash code
	 */
	private final int mHashCode;

	/**
	 * Create a new {@link BaseCacheKey} using the provided ID and hash code.  The two values are combined in the
	 * style of {@code hashCombine}.
	 * 
	 * @param theID the partition ID
	 * @param theKeyHashCode the key hashcode
	 */
	protected BaseCacheKey(int theID, int theKeyHashCode) {
		mID = theID;
		// Int arithmetic wraps silently, and theID >> 2 is an arithmetic shift, so negative
		// partition IDs still mix in. Equal IDs and equal key hashes always give equal codes, as
		// equals requires.
		mHashCode = mID ^  (theKeyHashCode + 0x9e3779b9 + (theID << 6) + (theID >> 2));
	}

	/**
	 * Return the partition ID
	 * 
	 * @return the ID
	 */
	public long getID() {
		return mID;
	}

	/** 
	 * @return the combined hash code
	 */
	@Override
	public final int hashCode() {
		return mHashCode;
	}

	/**
	 * Return the provided key in string format
	 * 
	 * @param theKey the key in string format
	 * 
	 * @return the {@link String} representation
	 */
	protected String toString(String theKey) {
		return String.format("CacheKey(%d, %s)", mID, theKey);
	}
}
