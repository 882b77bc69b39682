/*
 * Builds DatabaseImpl instances from one set of injected services, starting from a ready index, a
 * stored home directory or a backup. Reading a persisted index falls back to a repair and a second
 * read. A database that is not persisted gets a fresh in-memory index built under the configured
 * index limit. Restoring first restores the index files from the backup, then lets the new
 * database restore its own state from the same backup. The static create bulk-loads RDF files into
 * a new index and reports progress, load rate and per-file parse errors through the load options.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.stark.Namespace;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.NoSuchFileException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Instance of a database factory</p>
 */

public final class DatabaseFactoryImpl implements DatabaseFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseFactoryImpl.class);

    /**
     * A provider, so the scheduler is fetched from it again for each database built.
     */
    private final Provider<Scheduler> mScheduler;
    /**
     * Passed as-is to every DatabaseImpl this factory builds, together with the other injected
     * services.
     */
    private final Set<ConnectableFactory> mConnectableFactories;
    private final IndexIO mIndexIO;
    private final DrasatorConfiguration mConfiguration;
    private final IndexBulkLoaderFactory mBulkLoaderFactory;
    private final IndexLimit mIndexLimit;

    private final ServiceRegistry mServiceRegistry;
    private final MetricRegistry mMetricRegistry;
    private final TransactionOracle mTransactionOracle;
	private final NativeStorageKernel mNativeStorageKernel;

    @Inject
    DatabaseFactoryImpl(final Set<ConnectableFactory> theConnectableFactories,
                        final Provider<Scheduler> theScheduler, final DrasatorConfiguration theConfiguration,
                        final IndexBulkLoaderFactory theFactory,
                        final IndexIO theIndexIO,
                        final IndexLimit theIndexLimit,
                        final ServiceRegistry theServiceRegistry,
                        final MetricRegistry theMetricRegistry,
                        final TransactionOracle theTransactionOracle,
                        final NativeStorageKernel theNativeStorageKernel) {
        mBulkLoaderFactory = theFactory;
        mConnectableFactories = theConnectableFactories;
        mScheduler = theScheduler;
        mIndexIO = theIndexIO;
        mConfiguration = theConfiguration;
        mIndexLimit = theIndexLimit;
        mServiceRegistry = theServiceRegistry;
        mMetricRegistry = theMetricRegistry;
        mTransactionOracle = theTransactionOracle;
		mNativeStorageKernel = theNativeStorageKernel;
    }

    /**
     * Any DrasatorException from building the database reaches the caller as a DatabaseException.
     */
    @Override
    public DatabaseImpl create(final ConnectableMetadata theDbOptions, final Index theIndex) throws DatabaseException {
        try {
            // The given index is used as supplied; nothing is read from disk on this path.
            return new DatabaseImpl(mConnectableFactories,
                                    mScheduler.get(),
                                    mConfiguration,
                                    DefaultTransactionStatus.FACTORY,
                                    mServiceRegistry,
                                    mMetricRegistry,
                                    mTransactionOracle,
									mNativeStorageKernel,
                                    mIndexIO,
                                    theDbOptions,
                                    theIndex);
        }
        catch (DrasatorException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public DatabaseImpl read(final ConnectableMetadata theDbOptions, final File theFile) throws DatabaseException {
        Index aIndex = null;

        // The stored index is read only when the database is marked PERSIST and a home is given.
        // Otherwise the home is ignored and an in-memory index is built.
        if (theDbOptions.get().is(IndexOptions.PERSIST) && theFile != null) {
            // Read progress is printed to standard output.
            PrintStream aOut = System.out;

            try {
                aIndex = mIndexIO.read(theFile, Options.of(IndexIO.DISPLAY_PROGRESS, aOut));
            }
            catch (Exception e) {
                // License and obsolete-database errors, thrown directly or as the cause, propagate
                // unchanged and skip the repair. Every other read failure leads to a repair
                // attempt.
                Throwables.propagateIfInstanceOf(e, DrasatorLicenseException.class);
                Throwables.propagateIfInstanceOf(e.getCause(), DrasatorLicenseException.class);
                Throwables.propagateIfInstanceOf(e, ObsoleteConnectableException.class);
                Throwables.propagateIfInstanceOf(e.getCause(), ObsoleteConnectableException.class);

                try {
                    // A second read, without progress output, happens only when repair reports
                    // success. If repair returns false, aIndex stays null and the original read
                    // error is thrown below. If repair or the second read throws, that exception
                    // is wrapped, while the log message shows the original read error.
                    if (mIndexIO.repair(theFile, aOut)) {
                        aIndex = mIndexIO.read(theFile);
                    }
                }
                catch (Exception ioException) {
                    LOGGER.warn("Database {} is invalid and the repair failed: {}", theFile.getName(), e.getMessage());
                    throw new DatabaseException(ioException);
                }

                if (aIndex == null) {
                    throw new DatabaseException(e);
                }
            }
        }
        else {
            try {
                // The index limit is set on the copied metadata, so it reaches the bulk loader
                // through its options.
                Metadata aOptions = theDbOptions.get().copy();

                aOptions.set(IndexLimit.KEY, mIndexLimit);

                // No directory and no data are given, so build returns an index with nothing
                // loaded into it.
                aIndex = mBulkLoaderFactory.createMemIndexBulkLoader(null, aOptions)
                        .build();
            }
            catch (IndexException e) {
                throw new DatabaseException(e);
            }
        }

        // Built with the same service arguments as create; only the index differs by path.
        return new DatabaseImpl(mConnectableFactories,
                                mScheduler.get(),
                                mConfiguration,
                                DefaultTransactionStatus.FACTORY,
                                mServiceRegistry,
                                mMetricRegistry,
                                mTransactionOracle,
								mNativeStorageKernel,
                                mIndexIO,
                                theDbOptions,
                                aIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabaseImpl restore(final ConnectableMetadata theMetadata, final File theHome, final Backup theBackup) throws DatabaseException, DatabaseConsistencyException {
        // The home directory is not checked. The index is restored into a subdirectory named by
        // the database NAME option; for example, home /data and name people give /data/people.
        Preconditions.checkNotNull(theMetadata, "Connectable options are required, cannot be null");
        Preconditions.checkNotNull(theBackup, "Backup cannot be null");

        try {
            Index aIndex = mIndexIO.restore(theBackup, new File(theHome, theMetadata.get(DatabaseOptions.NAME)));

            return restore(theMetadata, aIndex, theBackup);
        }
        catch (IndexException | IOException e) {
            // Both index and I/O failures reach the caller as DatabaseException.
            throw new DatabaseException(e);
        }
    }

    private DatabaseImpl restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup) throws DatabaseException, DatabaseConsistencyException {
        DatabaseImpl aDatabase = new DatabaseImpl(mConnectableFactories,
                                                  mScheduler.get(),
                                                  mConfiguration,
                                                  DefaultTransactionStatus.FACTORY,
                                                  mServiceRegistry,
                                                  mMetricRegistry,
                                                  mTransactionOracle,
												  mNativeStorageKernel,
                                                  mIndexIO,
                                                  theMetadata,
                                                  theIndex);
        // The database is constructed around the already restored index before its own restore
        // step runs with the same backup.
        aDatabase.restore(theBackup);

        return aDatabase;
    }

    /**
     * Creates an {@link Index} based on the provided {@link LoadOptions}. The given {@link IndexBulkLoaderFactory} is
     * responsible for building an {@link IndexBulkLoader} which will be responsible for populating the {@link Index}.
     *
     * @throws DrasatorException
     */
    public static Index create(IndexBulkLoaderFactory theIndexBulkLoaderFactory, LoadOptions theOptions) throws DrasatorException {
        // The bulk-loader settings below are written to this copy of the load options.
        Metadata aOptions = theOptions.getOptions().copy();

        // One stream per input file, each parsed with settings derived from the options and tagged
        // with the requested contexts.
        List<RDFStream> aStreams = RDFStreams.forFiles(theOptions.getFiles())
                                             .config(DatabaseOptions.getParserConfig(aOptions))
                                             .contexts(theOptions.getContexts())
                                             .build();

        // The loader is told whether any stream carries a context and how many statements the
        // streams are estimated to hold.
        aOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, RDFStreams.hasContext(aStreams));
        aOptions.set(IndexOptions.BULK_LOADER_ESTIMATED_SIZE, RDFStreams.estimatedCount(aStreams));

        IndexBulkLoader aLoader;

        try {
            // Both loader kinds receive the same directory and options. A creation failure is
            // logged and rethrown as DrasatorException.
            aLoader = theOptions.isMemory() ? theIndexBulkLoaderFactory.createMemIndexBulkLoader(theOptions.getDir(), aOptions)
                                            : theIndexBulkLoaderFactory.createDiskIndexBulkLoader(theOptions.getDir(), aOptions);
        }
        catch (Exception e) {
            LOGGER.error("Unable to create loader for database.", e);
            throw new DrasatorException("Unable to create loader for database.", e);
        }

        String aName = aOptions.get(DatabaseOptions.NAME);

        if (!aStreams.isEmpty()) {
            theOptions.getReporter().printf("Bulk loading data to new database %s.%n", aName);
        }

        // The default namespaces are added to the loader before any data. The raw cast lets the
        // option's default value be iterated as Namespace objects.
        for (Namespace aNamespace : (Collection<Namespace>) (Collection) DatabaseOptions.NAMESPACES.getDefaultValue()) {
            aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
        }

        long time = System.currentTimeMillis();

        // With no files, loading is skipped and the error map is empty. Otherwise
        // loadWithoutExceptions returns the failures keyed by stream.
        Map<RDFStream, Exception> aErrors = theOptions.getFiles().length == 0 ? Collections.emptyMap() : DrasatorIndexLoader.loadWithoutExceptions(aLoader, aStreams);

        // Any load error aborts unless errors are ignored. When they are ignored, the index is
        // still built and the errors are printed after the summary.
        if (!aErrors.isEmpty() && !theOptions.isIgnoreErrors()) {
            throw new DrasatorException(generateParseErrorMessage(aErrors));
        }

        Index aIndex;
        long size;

        try {
            aIndex = aLoader.build();
            size = aIndex.size();

            // The namespaces gathered by the loader are handed to the namespace consumer from the
            // load options, after the index is built.
            aLoader.getNamespaces().forEach(theOptions.getNamespaces());
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }

        time = System.currentTimeMillis() - time;
        // time is in milliseconds, so size/time is thousands of triples per second: 50,000 triples
        // in 2,000 ms gives 25.0, printed as "25.0K triples/sec". A zero duration gives 0 instead
        // of a float Infinity or NaN.
        float tps = time == 0 ? 0 : ((float) size) / time;

        if (!aStreams.isEmpty()) {
            // Like the opening message, the summary prints only when there were streams to load.
            theOptions.getReporter().printf("Loaded %,d triples to %s from %,d file(s) in %s @ %1.1fK triples/sec.%n",
                                            size,
                                            aName,
                                            aStreams.size(),
                                            DurationFormat.LONG.format(time),
                                            tps);
        }

        if (aErrors.size() > 0) {
            theOptions.getReporter().println(generateParseErrorMessage(aErrors));
        }

        return aIndex;
    }

    /**
     * Generates a readable message listing the errors encountered while loading each file.
     *
     * @param theErrors the errors, keyed by the stream that failed
     * @return the error message
     */
    private static String generateParseErrorMessage(Map<RDFStream, Exception> theErrors) {
        // Builds one line per failed stream under a header line, joined with the platform line
        // separator. A NoSuchFileException is reported by its file path instead of its own
        // message, e.g. "File: <stream> Message: No such file or directory: data.ttl", where the
        // stream appears as its toString.
        return theErrors.entrySet()
                        .stream()
                        .map(theEntry -> {
                            String aMessage = theEntry.getValue().getMessage();

                            if (theEntry.getValue() instanceof NoSuchFileException) {
                                aMessage = String.format("No such file or directory: %s", ((NoSuchFileException) theEntry.getValue()).getFile());
                            }

                            return String.format("File: %s Message: %s", theEntry.getKey(), aMessage);
                        })
                        .collect(Collectors.joining(System.lineSeparator(), "Errors were encountered during loading:" + System.lineSeparator(), ""));
    }
}
