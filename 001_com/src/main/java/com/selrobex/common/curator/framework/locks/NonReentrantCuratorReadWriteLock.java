package com.selrobex.common.curator.framework.locks;

import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.CuratorLockUtils;
import org.apache.curator.framework.recipes.locks.PredicateResults;
import org.apache.curator.framework.recipes.locks.StandardLockInternalsDriver;
import org.apache.curator.utils.ZKPaths;

/**
 * A distributed read/write lock held by transactions (not threads) under one ZooKeeper path: any
 * number of readers, or one writer. Lock nodes of both kinds are ordered by their sequence number; a
 * reader gets the lock when no write node comes before its own, a writer when its node is the
 * first. Not reentrant: a transaction holds each lock once.
 */
public class NonReentrantCuratorReadWriteLock {

	private static final String READ_LOCK_NAME = "__READ__";

	private static final String WRITE_LOCK_NAME = "__WRIT__";

	private final NonReentrantMutex mReadLock;

	private final NonReentrantMutex mWriteLock;

	public NonReentrantCuratorReadWriteLock(final CuratorFramework theClient, final String theBasePath) {
		mWriteLock = new NonReentrantMutex(theClient, theBasePath, WRITE_LOCK_NAME, 1, new SortingDriver());
		mReadLock = new NonReentrantMutex(theClient, theBasePath, READ_LOCK_NAME, Integer.MAX_VALUE, new SortingDriver() {
			@Override
			public PredicateResults getsTheLock(final CuratorFramework theFramework, final List<String> theChildren, final String theSequenceNodeName,
			                                    final int theMaxLeases) throws Exception {
				return readLockPredicate(theChildren, theSequenceNodeName);
			}
		});
	}

	/**
	 * The lock shared by readers
	 */
	public NonReentrantMutex readLock() {
		return mReadLock;
	}

	/**
	 * The lock of the one writer
	 */
	public NonReentrantMutex writeLock() {
		return mWriteLock;
	}

	private static PredicateResults readLockPredicate(final List<String> theChildren, final String theSequenceNodeName) throws Exception {
		int aIndex = 0;
		int aFirstWriteIndex = Integer.MAX_VALUE;
		int aOurIndex = -1;
		for (String aNode : theChildren) {
			if (aNode.contains(WRITE_LOCK_NAME)) {
				aFirstWriteIndex = Math.min(aIndex, aFirstWriteIndex);
			}
			else if (aNode.startsWith(theSequenceNodeName)) {
				aOurIndex = aIndex;
				break;
			}
			aIndex++;
		}
		CuratorLockUtils.validateOurIndex(theSequenceNodeName, aOurIndex);

		final boolean aGetsTheLock = aOurIndex < aFirstWriteIndex;
		final String aPathToWatch = aGetsTheLock ? null : theChildren.get(aFirstWriteIndex);
		return new PredicateResults(aPathToWatch, aGetsTheLock);
	}

	/**
	 * Orders read and write nodes together, by their sequence numbers
	 */
	private static class SortingDriver extends StandardLockInternalsDriver {
		@Override
		public String fixForSorting(final String theNode, final String theLockName) {
			return super.fixForSorting(theNode.substring(theNode.lastIndexOf(ZKPaths.PATH_SEPARATOR) + 1).replace(READ_LOCK_NAME, WRITE_LOCK_NAME), WRITE_LOCK_NAME);
		}
	}
}
