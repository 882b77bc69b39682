package com.selrobex.drasator.docs.nlp.utils;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Caches objects computed from files, recomputing them when a file's modification time changes.
 */
public class FileChangeCache {

	private final Cache<FileKey, Object> mCache;

	public FileChangeCache(final int theDuration, final TimeUnit theTimeUnit) {
		// Entries are evicted after theDuration passes with no access, whatever the file's
		// modification time.
		mCache = CacheBuilder.newBuilder().expireAfterAccess(theDuration, theTimeUnit).build();
	}

	/**
	 * Gets the object corresponding to the specified <tt>theKey</tt> using <tt>theFunction</tt>.
	 * If <tt>theKey</tt> was modified since the object was cached, a new object will be computed using <tt>theFunction</tt>.
	 *
	 * @param theKey the file to get the object for
	 * @param theFunction function that will produce the desired output for the file
	 * @param theClass the type of the cached object
	 */
	public synchronized <T> T get(final File theKey, final Function<File, T> theFunction, final Class<T> theClass) {
		FileKey aKey = new FileKey(theKey);
		// FileKey equality ignores the modification time. A plain lookup would return a stale
		// value, so the stored key is found first and its time compared.
		for (Map.Entry<FileKey, Object> aElement : mCache.asMap().entrySet()) {
			if (aElement.getKey().equals(aKey)) {
				if (aElement.getKey().mLastModified == aKey.mLastModified) {
					return theClass.cast(mCache.getIfPresent(aKey));
				}
				break;
			}
		}
		T aValue = theFunction.apply(theKey);
		// drop the stale entry so the new key with the current modification time is stored
		mCache.invalidate(aKey);
		mCache.put(aKey, aValue);
		return aValue;
	}

	/**
	 * Clear cache
	 */
	public synchronized void clear() {
		mCache.invalidateAll();
	}

	private static class FileKey {

		final File mFile;
		/**
		 * This is captured once, when the key is built. A missing file gives 0.
		 */
		final long mLastModified;

		public FileKey(final File theFile) {
			mFile = theFile;
			mLastModified = theFile.lastModified();
		}

		@Override
		public int hashCode() {
			// Hash and equality use only the file, so the cache holds at most one entry per file.
			return mFile.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof FileKey && mFile.equals(((FileKey) obj).mFile);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
			                  .add("file", mFile)
			                  .add("lastModified", mLastModified)
			                  .toString();
		}
	}
}
