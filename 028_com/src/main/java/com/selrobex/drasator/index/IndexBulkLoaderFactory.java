package com.selrobex.drasator.index;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Base factory for creating empty indexes.
 *
 * This also provides the strategy for constructing IndexBulkLoaders with an optional transaction.
 *
 */
public interface IndexBulkLoaderFactory {

    /**
     * Create a bulkloader to build an index,
     * as part of a transaction.
     *
     * @param theHome    the directory to initialize the database in
     * @param theOptions the options for the index
     * @param theTxn RW transaction in which this load will occur or null
     * @param theCheckForInterruption Optional task to check for process interruptions...
     * @return a new bulk loader
     * @throws IndexException any index exception
     */
    @Disk
    default IndexBulkLoader create(File theHome, Metadata theOptions, @Nullable Txn theTxn, Liveness theCheckForInterruption) throws IndexException {
        // the loaders check for cancellation through their own cancellation points (IndexBulkLoader.cancel)
        return createDiskIndexBulkLoader(theHome, theOptions, theTxn);
    }

    /**
     * Create a bulkloader to build a disk-based index, as part of the given transaction if one is given.
     */
    @Disk
    IndexBulkLoader createDiskIndexBulkLoader(File theHome, Metadata theOptions, @Nullable Txn theTxn) throws IndexException;

    /**
     * Create a bulkloader to build a disk-based index,
     * with no transaction or only with an implicit transaction.
     *
     * @param theHome    the directory to initialize the database in
     * @param theOptions the options for the index
     * @param theCheckForInterruption Optional task to check for process interruptions...
     * @return a new bulk loader
     * @throws IndexException any index exception
     */
    /**
     * Create a bulkloader to build a disk-based index, with no transaction and no check for interruption.
     */
    @Disk
    default IndexBulkLoader createDiskIndexBulkLoader(File theHome, Metadata theOptions) throws IndexException {
        return createDiskIndexBulkLoader(theHome, theOptions, Liveness.dummy());
    }

    @Disk
    default IndexBulkLoader createDiskIndexBulkLoader(File theHome,
                                               Metadata theOptions,
                                               Liveness theCheckForInterruption) throws IndexException {
        // Passes a null transaction, which create() accepts as @Nullable, so the load runs without
        // a caller-owned transaction.
        return create(theHome, theOptions, null, theCheckForInterruption);
    }

    /**
     * Create a bulkloader to build a memory index in the directory (none: no directory); @Memory lets the assisted
     * factory map it to the memory loader.
     */
    @Memory
    IndexBulkLoader createMemIndexBulkLoader(@Nullable File theHome, Metadata theOptions) throws IndexException;
}
