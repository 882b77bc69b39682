/*
 * Memoizes a per-file computation and recomputes it once the file's modification time changes.
 * Each key holds the file plus the time read when it was built, but equality uses only the file,
 * so there is one entry per file and get compares stored against fresh times to decide reuse.
 * Entries expire after the configured idle time.
 */
package com.selrobex.drasator.docs.nlp.utils;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class FileChangeCache {

	private final Cache<FileKey, Object> mCache;

	public FileChangeCache(int theDuration, TimeUnit theTimeUnit) {
		mCache =
		    CacheBuilder.newBuilder().expireAfterAccess(theDuration, theTimeUnit).build();
	}

	public synchronized <T> T get(File theKey,
	                              Function<File, T> theFunction,
	                              Class<T> theClass) throws IOException {
		T aValue = null;
		FileKey aKey = new FileKey(theKey);
		// The stored key's time is reachable only through the map entry, so entries are scanned
		// rather than looked up directly.
		for (Map.Entry<FileKey, Object> aElement: mCache.asMap()
		                                                .entrySet()) {
			if (aElement.getKey()
			            .equals(aKey)) {
				// For example, stored time 1000 with the file now at 2000 breaks out and
				// recomputes.
				if (aElement.getKey().mLastModified == aKey.mLastModified) {
					return theClass.cast(mCache.getIfPresent(aKey));
				}
				else {
					break;
				}
			}
		}
		aValue = theFunction.apply(theKey);
		// drop any stale entry so the new key, with its current modification time, is stored
		mCache.invalidate(aKey);
		mCache.put(aKey, aValue);
		return aValue;
	}

	public synchronized void clear(){
		mCache.invalidateAll();
	}

	private static class FileKey {

		final File mFile;
		final long mLastModified;

		FileKey(File theFile) throws IOException {
			mFile = theFile;
			// A file whose time cannot be read, such as a missing one, throws here before the
			// cache is touched.
			mLastModified = Files.getLastModifiedTime(theFile.toPath())
			                     .toMillis();
		}

		@Override
		public int hashCode() {
			return mFile.hashCode();
		}

		@Override
		public boolean equals(final Object obj) {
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
