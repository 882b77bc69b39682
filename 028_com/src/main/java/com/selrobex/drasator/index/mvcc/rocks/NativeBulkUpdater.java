/*
 * Applies a batch of quad additions or deletions to a native database through a
 * RocksIndexUpdateRunner that sorts them on disk. The runner is built lazily on the first value or
 * values call. That call also creates a per-update temporary directory and a sorter factory, which
 * later runners reuse. Each flush hands the collected quads to the runner, marks read caches
 * dirty, runs the runner with the listener, then discards the runner and empties the sorting
 * directory. finish does a final flush, closes the sorter factory, deletes the temporary tree and
 * finishes the listener; the public methods are synchronized because they share this state.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListenerList;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.rocks.ExternalSorterFactory;
import com.selrobex.drasator.index.disk.rocks.RocksIndexUpdateRunner;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NativeBulkUpdater extends IndexUpdaterBase<Quad> {

    private final Txn mTxn;
    private final NativeDatabase mDb;

    /**
     * {@code true} for 'delete' updates
     */
    private final boolean isDelete;

    /**
     * map containing information about disk data for each index order
     */
    private final NativeWriterDataMap mNativeWriterDataMap;

    private final CancelCheck mCheck;

    /**
     * Base directory for this update
     */
    private Path mDirectory = null;

    /**
     * Directory for writing out files for external sorting
     */
    private DiskDirectory mSortingDirectory = null;

    /**
     * The factory to generate disk-backed sorters
     */
    private ExternalSorterFactory mSorterFactory;

    /**
     * The internal RocksDB update runner.
     */
    private RocksIndexUpdateRunner mUpdateRunner;

    /**
     * Create a new {@link com.selrobex.drasator.index.mvcc.rocks.NativeBulkUpdater}
     */
    NativeBulkUpdater(final Txn theTxn, final NativeDatabase theDb, final NativeWriterDataMap theNativeWriterDataMap, final boolean theIsDelete, final CancelCheck theCheck) {
        isDelete = theIsDelete;
        mNativeWriterDataMap = theNativeWriterDataMap;
        mCheck = theCheck;
        mTxn = theTxn;
        mDb = theDb;
        final IndexListenerList<Quad> listeners = mNativeWriterDataMap.getListeners();
        // mListener is set only when listeners are registered; otherwise the value inherited from
        // IndexUpdaterBase is kept.
        if (!listeners.isEmpty()) {
            mListener = listeners.asListener();
        }
    }

    private void createUpdateRunner() throws IndexException {
        try {
            // A runner lives for one flush cycle: flushInternal nulls it afterwards, so the next
            // value or values call builds a new one, while the sorter factory and directories made
            // by the first call are reused.
            if (mUpdateRunner == null) {

                if (mSorterFactory == null) {
                    final Metadata theOptions = mNativeWriterDataMap.getIndexData().getOptions();

                    createDirectories();
                    mSorterFactory = new ExternalSorterFactory(mSortingDirectory, theOptions);
                }

                final boolean isTransactional=true;
                mUpdateRunner = new RocksIndexUpdateRunner(mDb, mTxn, true, isDelete, mNativeWriterDataMap.getIndexData().getOptions(), mSorterFactory, mDirectory.toString(), mCheck,null);
            }
        }
        catch (final Exception theE) {
            // Any failure, including an IOException from creating the directories, is rethrown as
            // an IndexException.
            throw new IndexException(theE);
        }
    }

    private void createDirectories() throws IOException {
        assert mDirectory == null;
        // The name combines the database name, System.nanoTime() and the current thread id, which
        // keeps names apart across threads and calls; Files.createDirectory throws if the path
        // already exists.
        mDirectory = mDb.getTmpSstLocation().resolve(mDb.name()+"_tx_bulk_load_" + System.nanoTime() + "_" +
                                                            Thread.currentThread().getId());
        Files.createDirectory(mDirectory);
        final Path sortDir = mDirectory.resolve("sorter");
               mSortingDirectory = new DiskDirectory(Files.createDirectory(sortDir), new ChannelFile.Factory());
    }

    private void removeAllTmpDirs() throws IOException {
        if (mDirectory != null) {
            // Checks that the path is one built by createDirectories before deleting it
            // recursively.
            assert mDirectory.toString().contains("tx_bulk_load_");
            Files2.deleteRecursively(mDirectory);

            // Clearing both fields lets createDirectories pass its assertion if directories are
            // needed again.
            mDirectory = null;
            mSortingDirectory = null;
        }
    }

    private void clearSortingDir() throws IOException{
        if (mSortingDirectory != null) {
            Files2.deleteDirectoryContents(mSortingDirectory.getRootDir());
        }
    }

    @Override
    public synchronized IndexUpdater.Result value(final Quad quad, final IndexUpdateFunction<Quad> func) throws IndexException {
        createUpdateRunner();
        mUpdateRunner.getUpdater().value(quad, func);

        // The effect of the update is only known once the runner runs at flush time, so UNKNOWN is
        // returned.
        return IndexUpdater.Result.UNKNOWN;
    }

    @Override
    public synchronized void values(BufferList<Quad> updates) throws IndexException {
        createUpdateRunner();
        mUpdateRunner.getUpdater().values(updates);
    }

    private void flushInternal(final boolean finish) throws IndexException {
        try {
            if (mUpdateRunner == null) {
                return;
            }
            if (finish) {
                mUpdateRunner.getUpdater().finish();
            }
            else {
                mUpdateRunner.getUpdater().flush();
            }

            mNativeWriterDataMap.dirtyReadCaches();

            // Read caches are marked dirty before the runner writes, so cached reads are not
            // trusted across this update.
            mUpdateRunner.run(mListener);
        }
        finally {
            // Runs whether or not the update succeeded: closes the runner and deletes the sorting
            // directory's contents while keeping the directory itself for the next runner.
            AutoCloser.close(mUpdateRunner, this::clearSortingDir );
            mUpdateRunner = null;
        }
    }

    @Override
    public synchronized void flush() throws IndexException {
        flushInternal(false);
    }

    @Override
    public synchronized void finish() {
        // Four steps go to AutoCloser in order: a final flush that calls finish on the inner
        // updater, closing the sorter factory, deleting the whole temporary tree, then finishing
        // the listener.
        AutoCloser.close(() -> flushInternal(true),
                         () -> {

                             if (mSorterFactory != null) {
                                 mSorterFactory.close();
                             }
                             mSorterFactory = null;
                         },
                         this::removeAllTmpDirs,
                         mListener::finish);
    }

}
