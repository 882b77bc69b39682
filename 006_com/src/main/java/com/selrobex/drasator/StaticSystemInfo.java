/*
 * Keeps SystemInfo state in memory for tests. Each save replaces the whole index-info set with an
 * immutable copy and advances a commit counter. The last version run is a plain field that starts
 * as null. Backup and restore throw UnsupportedOperationException.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.util.backup.Backup;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

/**
 * <p>{@code SystemInfo} implementation in memory, used for testing</p>
 *
 */
@VisibleForTesting
public final class StaticSystemInfo extends CachingSystemInfo {

    private String mLastVersion;

    private Set<IndexInfo> mInfos = Sets.newHashSet();

	 /**
	  * Starts at zero and rises by one on each _saveInfos; after two saves getLastCommitId returns
	  * 2.
	  */
	 private long mLastCommitId = 0L;

    /**
     * Create a new in-memory system info holding the given infos.
     *
     * @param theInfos the start infos
     */
    @Inject
    public StaticSystemInfo(final IndexInfo... theInfos) {
        // Infos that are equal collapse into one entry in the set.
        for (IndexInfo aInfo : theInfos) {
            mInfos.add(aInfo);
        }
    }

	 /****
     * {@inheritDoc}
     ****/
	 @Override
	 public long getLastCommitId() {
		  return mLastCommitId;
	 }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Iterable<IndexInfo> _readInfos() throws DrasatorException {
        // The copy means callers cannot change the stored set through the returned value.
        return ImmutableSet.copyOf(mInfos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _saveInfos(final Iterable<IndexInfo> theInfos) throws DrasatorException {
        // The set is replaced rather than changed in place, so after the first save mInfos is
        // immutable.
        mInfos = ImmutableSet.copyOf(theInfos);
	     mLastCommitId += 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLastVersionRun(final String theVersion) throws DrasatorException {
        mLastVersion = theVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLastVersionRun() throws DrasatorException {
        return mLastVersion;
    }

	 @Override
	 public void backup(final Backup.BackupSink theBackupSink) throws DrasatorException {
		 throw new UnsupportedOperationException();
	 }

	 @Override
	 protected String _restore(final Backup theBackup) throws DrasatorException {
		  throw new UnsupportedOperationException();
	 }
}
