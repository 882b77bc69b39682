/*
 * Wraps BAData as an index that can write its data to disk under the configured home directory.
 * Options turn persistence on, and each persist call stores the newest data in one atomic slot. In
 * Sync mode the data is written at once; in Async mode a background task is scheduled about a
 * second later. The writer takes the slot's contents, holds a native file-system lock on the data
 * directory while delegating to the base persist, and puts the data back on failure. Close flushes
 * anything still pending.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.MemCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.NativeFSLockFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of an in-memory Index based on {@link BAData}
 * </p>
 */
final class BAIndex extends AbstractIndex implements Index {

    private static Logger LOGGER = LoggerFactory.getLogger(BAIndex.class);

    /**
     * Lock name
     */
    private static final String LOCK = "write.lock";

    /**
     * Maximum time in ms to wait to obtain a write lock.
     */
    private static final long LOCK_TIMEOUT_IN_MS = TimeUnit.MINUTES.toMillis(5L);

    /**
     * Default statistics strategy.
     */
    public static final SelectivityStatistics.Factory DEFAULT_STATS_FACTORY = new MemCharacteristicSetStatistics.Factory();

    /**
     * Set of possible sync types
     */
    public static enum Persist {
        Sync, Async
    };

    //
    // Variables
    //

    /**
     * Whether or not the in-memory index is persistent
     */
    private boolean mPersist;

    /**
     * Synchronization option for persistence of the in-memory index
     */
    private Persist mPersistType = Persist.Sync;

    /**
     * Scheduled persists
     */
    private AtomicReference<IndexData> mPersistScheduled = new AtomicReference<>();

    //
    // Constructors
    //

    BAIndex(final Metadata theOptions, final BAData theData, final MappingDictionary theDict, final SelectivityStatistics.Factory theStatsFactory) throws IndexException {
        super(getDirectory(theOptions), new IndexMetadata(1l, theOptions), theData, theDict, theStatsFactory);

        // Statistics can only be built after the base constructor, because the statistics builder
        // is given this index itself.
        SelectivityStatistics aStats = theStatsFactory.builder().build(this, IndexOptions.bulkOutput(theOptions));
        setStatistics(aStats);

        setFromOptions();
    }

    /**
     * Returns null when no home directory is configured; otherwise a disk directory for the data
     * folder under home. An IOException is rethrown unchecked.
     */
    private static Directory getDirectory(final Metadata theOptions) {
        File theFile = IndexOptions.home(theOptions);
        try {
            return theFile == null ? null : new DiskDirectory(IndexUtils.getDataDir(theFile), new ChannelFile.Factory());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void setFromOptions() {
        Metadata aOptions = getOptions();
        // Persistence is enabled only through options. The SYNC flag selects immediate writes;
        // otherwise writes are deferred.
        if (IndexOptions.isPersist(aOptions)) {
            setPersist(true);

            if (aOptions.is(IndexOptions.SYNC)) {
                setPersistSync(Persist.Sync);
            }
            else {
                setPersistSync(Persist.Async);
            }
        }
    }

    private void setPersist(final boolean thePersist) {
        mPersist = thePersist;
    }

    private void setPersistSync(final Persist theSyncDelay) {
        mPersistType = theSyncDelay;
    }

    boolean isPersist() {
        return mPersist;
    }

    Persist getPersistSync() {
        return mPersistType;
    }

	@Override
	public void close() throws IndexException {
		// Pending deferred data is written before the base close, because PersistTask does nothing
		// once the index is closed.
		persistScheduled(); // Persist the data if scheduled
        super.close();
	}

	@Override
    public String toString() {
        return "BA" + super.toString();
    }

    /**
     * {@inheritDoc}
     *
     * In the async mode, even the index stream is closed, we will still persist the data
     */
    @Override
    protected void persist(final IndexData theData) throws IndexException {

        if (!isPersist()) {
            return;
        }

        LOGGER.debug("Persisting memory index");
        
        // Only the newest data is kept, so a later call replaces data not yet written. Several
        // quick async calls therefore lead to one write of the latest state, and tasks that find
        // the slot empty just return.
        mPersistScheduled.set(theData);

        if (getPersistSync() == Persist.Sync) {
        	persistScheduled();
        } else {
            schedulePersist(SYNC_DELAY);
        }
    }

    /**
     * Updates metadata
     */
	@Override
	protected void persistMetadata() throws IOException {

		// Metadata is written only when the index is persistent.
		if (!isPersist()) {
            return;
        }

		super.persistMetadata();
	}

    private static final long SYNC_DELAY = 1000;

    private void schedulePersist(final long theSyncDelay) {
        if (theSyncDelay == 0) {
            DrasatorExecutor.execute(new PersistTask());
        }
        else {
            DrasatorExecutor.schedule(new PersistTask(), theSyncDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Writes right away whatever the Sync/Async setting, and without checking whether persistence
     * is enabled.
     */
    void persistNow(final IndexData theData) throws IndexException {
        mPersistScheduled.set(theData);
        persistScheduled();
    }

    private void persistScheduled() throws IndexException {
    	
    	// getAndSet takes the pending data atomically, so when a task and close race, only one of
    	// them writes a given snapshot.
    	IndexData theData = mPersistScheduled.getAndSet(null);
    	if (theData==null) {
    		return;
    	}
    	
    	Lock aLock = null;
    	boolean aDone = false;
        try {
        	
            // The lock file sits in the data directory's root. Obtaining it waits at most
            // LOCK_TIMEOUT_IN_MS (five minutes) before failing with an IOException.
            File theFile = ((DiskDirectory) getLocation()).getRootDir();
            LockFactory aLockFactory = new NativeFSLockFactory(theFile);            
            aLock = aLockFactory.makeLock(LOCK);
            
            boolean obtained = aLock.obtain(LOCK_TIMEOUT_IN_MS);
            if (!obtained) {
                throw new IOException("Memory index persistence failed, could not obtain write lock");
            }
            
            super.persist(theData);
            aDone = true;
            } catch (IOException e) {
                throw new IndexException(e);
            } finally {
            	// Unwritten data is handed back unless newer data is already pending.
            	if (!aDone) {
            		mPersistScheduled.compareAndSet(null, theData);
            	}
            	// The lock is released even after a failed write, and a failure to release it is
            	// reported as an IndexException.
            	if (aLock!=null) {
            		try {
            			aLock.close();
            		} catch (IOException e) {
            			throw new IndexException(e);
            		}
            	}
            }
    }

    /**
     * Runs a deferred write while holding the index's monitor, and skips the work if the index is
     * already closed.
     */
    private class PersistTask implements Runnable {
        @Override
		public void run() {
        	
            synchronized(BAIndex.this) {
            	if (!BAIndex.this.isClosed()) {
            		try {
                        LOGGER.debug("Persisting the in-memory index...");
                        persistScheduled();
                        
            		} catch (Exception e) {
            			
                        LOGGER.warn("Persistence failed for the in-memory index", e);
                        // On failure the data has already been put back into the slot, so the task
                        // is rescheduled after 1 ms. This repeats until a write succeeds or the
                        // index is closed.
                        schedulePersist(1);
            			
            		}
            	}
			}
        }
    }
}
