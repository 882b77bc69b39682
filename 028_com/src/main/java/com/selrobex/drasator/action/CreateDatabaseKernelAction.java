/*
 * Creates a new database from requested options and optional RDF streams. execute merges the
 * options with server configuration and defaults, records the database in a system-info
 * transaction and bulk loads the streams into a new index. The streams include the schema and
 * constraint graphs of any requested archetypes. It then wraps the index in a Database, commits,
 * initializes and registers it. loadDatabase, bulkLoad and createDatabase all work inside the same
 * open transaction. Any failure before commit aborts the transaction and deletes the database
 * directory, and the text printed to the reporter becomes the returned string.
 */
package com.selrobex.drasator.action;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.Kernels;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.SystemInfoConnectableMetadata;
import com.selrobex.drasator.SystemInfoTransaction;
import com.selrobex.drasator.TxnManagedSystemInfoConnectableMetadata;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.db.EmbeddedRDFStream;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.disk.rocks.DatabaseMetricsFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.PartitionedMetadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDatabaseKernelAction implements KernelAction<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(CreateDatabaseKernelAction.class);

	private final IndexBulkLoaderFactory mBulkLoaderFactory;

	private final DatabaseFactory mDatabaseFactory;

	/**
	 * The requested options. execute mutates this object by removing CREATION_TIME and
	 * IGNORE_BULK_LOAD_FILE_ERRORS, so those values are gone if it is read again.
	 */
	private final Metadata dbOptions;

	/**
	 * Private copy of the caller's list, because loadDatabase appends archetype schema and
	 * constraint streams to it.
	 */
	private final List<RDFStream> mStreams;

	private final NativeStorageKernel mStorageKernel;

	private final MetricRegistry mMetrics;

	/**
	 * Set once by close; execute throws IllegalStateException once it is true.
	 */
	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	/**
	 * Set in execute's finally block whether creation succeeded or failed; close asserts on it.
	 */
	private final AtomicBoolean mIsFinished = new AtomicBoolean(false);

	public CreateDatabaseKernelAction(final IndexBulkLoaderFactory theBulkLoaderFactory,
	                                  final DatabaseFactory theDatabaseFactory,
	                                  final Metadata theDbOptions,
	                                  final List<RDFStream> theStreams,
	                                  final NativeStorageKernel theStorageKernel,
	                                  final MetricRegistry theMetrics,
	                                  final String theDbName) {
		mBulkLoaderFactory = theBulkLoaderFactory;
		mDatabaseFactory = theDatabaseFactory;
		dbOptions = theDbOptions;
		mStreams = Lists.newArrayList(theStreams);
		mStorageKernel = theStorageKernel;
		mMetrics = theMetrics;
		// The constructor's name is only validated, not stored; execute takes the name from the
		// options and validates it again.
		Kernels.assertValidDatabaseName(theDbName);
	}

	@Override
	public synchronized String execute(final KernelActionContext theKernelCtx, final ProcessMonitor theMonitor) throws DrasatorException {

		if (mClosed.get()) {
			throw new IllegalStateException("Has been closed");
		}

		// These are declared outside the try so the catch block can abort the transaction and
		// delete the directory if creation fails before commit.
		File dbDir = null;
		boolean success = false;
		SystemInfoTransaction txn = null;
		try {

			DateTime aStartTime = (DateTime) dbOptions.remove(DatabaseOptions.CREATION_TIME);
			// A supplied creation time moves the start point back by the wall-clock time already
			// elapsed, so the reported load time includes it. For example, a start 2,000 ms ago
			// gives nanoTime minus 2,000,000,000 ns. A missing value, or -1, starts timing now.
			long time = aStartTime != null && aStartTime.getTime() != -1 ? System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - aStartTime.getTime()) : System.nanoTime();
			final String dbName = (String) dbOptions.get(DatabaseOptions.NAME);
			// The flag is read before the option is removed, so it affects this load but is not
			// stored with the database.
			boolean aIgnoreFileErrors = dbOptions.is(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS);
			// unset this annoying option
			dbOptions.remove(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS);
			Kernels.assertValidDatabaseName(dbName);

			theKernelCtx.getSecurityContext().checkDatabasePermissions();

			// TODO this is not how you want to do this, but is a nice short-term fix for now
			final var aOut = new ByteArrayOutputStream();
			// Each line printed here goes both to the log and to aOut, whose bytes are returned as
			// the result.
			final var aReporter = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream(), aOut));

			// Splits the options into database, index, unrecognized and invalid groups, taking
			// into account whether the index is in memory.
			PartitionedMetadata aPartitionedOptions = MetaProperties.partition(dbOptions,
			                                                                   MetaProperties.CREATABLE,
			                                                                   IndexOptions.isMemory(dbOptions));

			final Metadata aIndexOptions = aPartitionedOptions.mIndexOptions;

			final Metadata aDbOptions = setupDatabaseOptions(dbName, theKernelCtx, aPartitionedOptions, aIndexOptions);

			SystemInfo aSystemInfo = theKernelCtx.getSystemInfo();

			txn = aSystemInfo.beginTransaction();

			// Stamps the database with the begin timestamp of the transaction that creates it.
			aDbOptions.set(DatabaseOptions.CREATION_TX, txn.getTransaction().beginTimestamp());

			// Keys namespaces by prefix. Collectors.toMap throws IllegalStateException on a
			// duplicate prefix. This map is later extended by loadDatabase and bulkLoad.
			final var aNamespaces = aDbOptions.get(DatabaseOptions.NAMESPACES).stream().collect(Collectors.toMap(Namespace::prefix, ns -> ns));
			aDbOptions.set(DatabaseOptions.NAMESPACES, ImmutableSet.copyOf(aNamespaces.values()));

			// Drops every non-null option that is neither an index nor a database property; null
			// entries are left in place.
			Iterables.removeIf(aDbOptions, theOption -> {
				return theOption != null && !theOption.isIndex() && !theOption.isDatabase();
			});

			// The existence check runs inside the transaction. A concurrent creator of the same
			// name surfaces at the flush below as a creation conflict.
			IndexInfo existingInfo = txn.getInfo(dbName);
			if (existingInfo != null) {
				throw new DatabaseExistsException("Database already exists: " + dbName);
			}

			// Rejects when the current count already equals or exceeds the limit. For example, a
			// limit of 3 with 3 existing databases refuses a fourth.
			if (aSystemInfo.size() >= theKernelCtx.getDatabaseCountLimit()) {
				throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + theKernelCtx.getDatabaseCountLimit());
			}

			IndexInfo aInfo = IndexInfo.create(aDbOptions);

			// Recording the info before loading lets bulkLoad read the options back through
			// txn.getInfo when it builds the metrics factory.
			txn.add(aInfo);

			try {
				txn.flush();
			} catch (WriteConflictException we) {
				throw DatabaseActionConflictException.creationConflict(dbName, we);
			}

			final MutableLong aSize = new MutableLong(0);
			// The directory is assigned before loading starts, so a failed load has a path for
			// cleanup to delete.
			dbDir = new File(theKernelCtx.getDrasatorHome(), dbName);
			Database db = loadDatabase(theKernelCtx, aDbOptions, aSize, dbDir, dbName, aIgnoreFileErrors, aReporter, aIndexOptions, aNamespaces, txn, theMonitor);

			// Adds the info a second time, with the flag set, after loadDatabase has rewritten
			// NAMESPACES to include namespaces found during the load.
			txn.add(IndexInfo.create(aDbOptions), true);
			txn.flush();

			txn.commit();

			// Set right after commit, so the catch block never aborts a committed transaction or
			// deletes its directory.
			success = true;

			// Permissions are granted only after the commit succeeded.
			theKernelCtx.getSecurityContext().grantPermissions(dbName);

			// A failed initialize does not fail the action. The error is logged and reported, and
			// the database is still registered.
			try {
				db.initialize(theMonitor);

				// Converts the adjusted start into elapsed milliseconds.
				time = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - time);

				if (!mStreams.isEmpty()) {
					final long size = aSize.getValue();
					// Triples per millisecond equals thousands per second, matching the "K" label.
					// For example, 50,000 triples in 2,000 ms prints 25.0K. A zero time prints 0
					// instead of dividing by zero.
					final float tps = time == 0 ? 0 : (float) size / time;
					aReporter.printf("Loaded %,d triples to %s from %,d file(s) in %s @ %1.1fK triples/sec.%n", size, dbName, mStreams.size(), DurationFormat.LONG.format(time), tps);
				}

				aReporter.println(String.format("Successfully created database '%s'.", dbName));
				LOGGER.debug("Database '{}' initialized.", dbName);
			} catch (Exception e) {
				String aMsg = "Unable to initialize Database '" + dbName + "', Database will be set to the offline state";
				LOGGER.error(aMsg, e);
				aReporter.println(aMsg + ": " + e);
			}

			theKernelCtx.registerDatabase(db);

			theKernelCtx.notifyListeners(Kernels.event(KernelEventType.CreateDatabase).db(db.getName()).create());

			// Returns everything written to the reporter during this call, decoded as UTF-8.
			return new String(aOut.toByteArray(), Charsets.UTF_8);
		} catch (Throwable e) {
			// if txn not successful, abort it first, before deleting directory
			if (!success) {
				// An abort failure is attached to the original error as a suppressed exception
				// rather than replacing it.
				try {
					if (txn != null) {
						txn.abort();
					}
				} catch (DrasatorException se) {
					e.addSuppressed(se);
				}
			}
			// A directory that cannot be deleted is only logged, so the original error is still
			// the one thrown.
			if (!success && dbDir != null) {
				try {
					Files2.deleteRecursively(dbDir.toPath());
				} catch (IOException e1) {
					LOGGER.warn("Unable to delete database directory " + dbDir + ". It should be deleted manually.", e1);
				}
			}
			// DrasatorExceptions pass through unchanged; anything else is wrapped.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			// Wraps non-DrasatorException errors so callers see the declared exception type.
			throw new DrasatorException(e);
		} finally {
			mIsFinished.set(true);
		}
	}

	/**
	 * For each archetype, the method merges its namespaces and queues its schema and constraint
	 * statements as extra streams. Prefixes already present win over the archetype's. The schema
	 * goes into its configured graph or the archetype URI, and the constraints into their
	 * configured graph or the URI plus "-constraints". If either inline option is off, it throws
	 * UnsupportedOperationException. It then bulk loads, records the triple count and returns the
	 * created database.
	 */
	private Database loadDatabase(final KernelActionContext kernelCtx, final Metadata theDbOptions, final MutableLong theSize, final File theDbDir, final String theDbName,
			final boolean theIgnoreFileErrors, final PrintStream theReporter, final Metadata theIndexOptions, final Map<String, Namespace> theNamespaces, SystemInfoTransaction theTxn, final Liveness theAlive)
	{
		// The transform is lazy, so an unknown archetype name throws DrasatorException only when
		// the loop reaches it.
		final Iterable<DatabaseArchetype> aArchetypes = getArchetypes(theDbOptions.get(DatabaseOptions.ARCHETYPES));
		for (var aArchetype : aArchetypes)
		{
			aArchetype.getNamespaces().forEach(ns -> {
				theNamespaces.putIfAbsent(ns.prefix(), ns);
			});

			final var aOptions = aArchetype.getOptions();
			if (aOptions.is(DatabaseArchetypes.OPTION_SCHEMA_INLINE)) {
				IRI aIRI = Optional.ofNullable(aOptions.get(DatabaseArchetypes.OPTION_SCHEMA_GRAPH)).orElse(aArchetype.getURI());
				mStreams.add(RDFStreams.forStatements(aArchetype.getSchema(), aIRI));

				if (aOptions.is(DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE)) {
					IRI aIRI1 = Optional.ofNullable(aOptions.get(DatabaseArchetypes.OPTION_CONSTRAINTS_GRAPH)).orElse(Values.iri(aArchetype.getURI() + "-constraints"));
					mStreams.add(RDFStreams.forStatements(aArchetype.getConstraintStatements(), aIRI1));
				} else {
					throw new UnsupportedOperationException("Database archetype " + aArchetype.getShortName() + " has configuration option "
									+ DatabaseArchetypes.OPTION_CONSTRAINTS_INLINE + " = false which is not supported with Drasator 8.0 and newer.");
				}
			} else {
				throw new UnsupportedOperationException("Database archetype " + aArchetype.getShortName() + " has configuration option "
						+ DatabaseArchetypes.OPTION_SCHEMA_INLINE + " = false which is not supported with Drasator 8.0 and newer.");
			}
		}

		final Index aIndex = bulkLoad(theDbDir, theReporter, theIgnoreFileErrors, theIndexOptions, theNamespaces, mStreams, theTxn, theAlive);

		// The index size feeds the throughput line printed by execute.
		theSize.setValue(aIndex.size());

		// Writes back the merged namespaces, including any the loader reported after building.
		theDbOptions.set(DatabaseOptions.NAMESPACES, ImmutableSet.copyOf(theNamespaces.values()));

		return createDatabase(kernelCtx, theDbName, aIndex, theTxn);
	}

	/*
	 * create effective db options
	 */
	private Metadata setupDatabaseOptions(final String dbName,
	                                      final KernelActionContext kernelCtx,
	                                      final PartitionedMetadata thePartitionedOptions,
	                                      final Metadata theIndexOptions) {
		// Parser settings fall back to server configuration only when the database options do not
		// set them.
		Options aConfigOptions = kernelCtx.getConfiguration().asOptions();

		// For each parser option that is missing at database level but present in the server
		// configuration, the configuration value is copied in. Options absent from both stay
		// unset.
		Metadata aDbOptions = DatabaseOptions.PARSER_OPTIONS.entrySet().stream()

		                      // reduce over global and db specific parser options and return
		                      // options with string defaults set
		                      .reduce(thePartitionedOptions.mDatabaseOptions,

		                              // operations should not change param options so they
		                              // must return modified (cloned) options
		                              (acc, entry) -> {
			                              MetaProperty<?> aProp = entry.getKey();
			                              Option<?> aOpt = entry.getValue();
			                              // don't leak non-recoverable global parse options up to the database level
			                              // set the option default value using the global value
			                              if (!acc.contains(aProp)
			                                  && aConfigOptions.contains(aOpt)) {
				                              return acc.set(aProp, aConfigOptions.get(aOpt));
			                              }
			                              return acc;
		                              },

		                              // just need to be associative
		                              // this combiner should never be called
		                              Metadata::setAll);

		// Resolves strict parsing from the database options, falling back to the kernel
		// configuration, and passes it to the index options.
		theIndexOptions.set(DatabaseOptions.STRICT_PARSING,
		                    aDbOptions.get(DatabaseOptions.STRICT_PARSING, kernelCtx.getConfiguration()));

		theIndexOptions.set(IndexOptions.INDEX_STRATEGY,
		                    IndexStrategy.fromOptions(aDbOptions.get(IndexOptions.INDEXES_AGGREGATE)));

		// Edge properties force ABORT_ON_CONFLICT on the index options. The info message is logged
		// only when the database options do not already request that strategy.
		if (aDbOptions.is(DatabaseOptions.EDGE_PROPERTIES)) {
			if (!aDbOptions.contains(IndexOptions.WRITE_CONFLICT_STRATEGY) || !aDbOptions.get(IndexOptions.WRITE_CONFLICT_STRATEGY).equals(IndexOptions.WriteConflictStrategy.ABORT_ON_CONFLICT)) {
			LOGGER.info("Enabling {}={} for {} because this is required by {}", IndexOptions.WRITE_CONFLICT_STRATEGY.getName(), IndexOptions.WriteConflictStrategy.ABORT_ON_CONFLICT.name(), dbName,
			            DatabaseOptions.EDGE_PROPERTIES.getName());
			}

			// override for Edge Properties
			theIndexOptions.set(IndexOptions.WRITE_CONFLICT_STRATEGY, IndexOptions.WriteConflictStrategy.ABORT_ON_CONFLICT);
		}

		if (!thePartitionedOptions.mUnrecognizedOptions.isEmpty()) {
			LOGGER.warn("Following options were not recognized: {}", thePartitionedOptions.mUnrecognizedOptions);
		}

		if (!thePartitionedOptions.mInvalidOptions.isEmpty()) {
			LOGGER.warn("Following options cannot be set at creation time and/or contradict with other options: {}", thePartitionedOptions.mInvalidOptions);
		}

		// force persist option
		aDbOptions.set(IndexOptions.PERSIST, true);

		// don't set a default for named graph security here; remove it explicitly from the defaults
		Metadata aDefaults = MetaProperties.defaults(MetaProperties.databaseProperties());
		// Removing this default leaves named graph security unset unless the request sets it
		// explicitly.
		aDefaults.remove(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED);

		// set defaults that haven't been set and combine everything
		aDbOptions = MetaProperties.combine(aDefaults, aDbOptions);

		// set creator and creation time

		String aSubject = kernelCtx.getSecurityContext().getSubject().getPrincipal().toString();
		// The creator is the current principal. The creation time set next replaces whatever the
		// request supplied.
		aDbOptions.set(DatabaseOptions.CREATOR, aSubject);

		DateTime aDateTime = DateTime.now();
		aDbOptions.set(DatabaseOptions.CREATION_TIME, aDateTime);

		// Passes the kernel's index limit to the loader through the index options.
		theIndexOptions.set(IndexLimit.KEY, kernelCtx.getIndexLimit());

		return aDbOptions;
	}

	/**
	 * Returns the built index. The loader writes into theDir within theTxn's transaction, and
	 * aIndexOptions is modified in place.
	 */
	private Index bulkLoad(final File theDir,
	                       final PrintStream theReporter,
	                       final boolean theIgnoreFileErrorsFlag,
	                       final Metadata aIndexOptions,
	                       final Map<String, Namespace> theNamespaces,
	                       final List<RDFStream> theStreams,
	                       final SystemInfoTransaction theTxn,
	                       final Liveness theAlive) throws DrasatorException {

		// Starting from an empty map lets the error checks below pass when there are no streams to
		// load.
		Map<RDFStream, Exception> aErrors = Collections.emptyMap();

		aIndexOptions.set(IndexOptions.BULK_LOADER_OVERWRITE_DATA, false);

		try (IndexBulkLoader aLoader = mBulkLoaderFactory.create(theDir, aIndexOptions, theTxn.getTransaction(), theAlive)) {

			aIndexOptions.set(IndexOptions.BULK_LOADER_NAMED_GRAPHS, RDFStreams.hasContext(theStreams));

			aIndexOptions.set(IndexOptions.BULK_LOADER_ESTIMATED_SIZE, RDFStreams.estimatedCount(theStreams));

			// Writes a marker file recording the creating transaction into the new directory.
			NativeStorageKernel.writeTxMarkerFile(theDir.toPath(), theTxn.getTransaction(), ".create_txn");

			final String aName = aIndexOptions.get(DatabaseOptions.NAME);

			if (!theStreams.isEmpty()) {
				theReporter.printf("Bulk loading data to new database %s.%n", aName);
			}

			for (Namespace aNamespace : theNamespaces.values()) {
				aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
			}

			// Default namespaces are added only for prefixes not already supplied, so supplied
			// prefixes shadow defaults.
			for (Namespace aNamespace : DatabaseOptions.NAMESPACES.getDefaultValue()) {
				if (!theNamespaces.containsKey(aNamespace.prefix())) {
					aLoader.addNamespace(aNamespace.prefix(), aNamespace.iri());
				}
			}

			// Builds database metrics from the options recorded in the transaction before loading.
			final DatabaseMetricsFactory aDatabaseMetricsFactory = new DatabaseMetricsFactory(
					DefaultConnectableMetadata.of(theTxn.getInfo(aName).getOptions()),
					mStorageKernel);

			BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> aBuilder = aDatabaseMetricsFactory.create(aName);

			BackUpdatingGaugeSet<NativeDatabaseStatistics> aSBackUpdatingGaugeSet = aBuilder.build();

			// Removes any metrics left under this name, because MetricRegistry.registerAll rejects
			// names that are already registered.
			Metrics.removeDbMetrics(mMetrics, aName);

			mMetrics.registerAll(aSBackUpdatingGaugeSet);

			Index aIndex;
			try {
				// don't load files if there aren't any.
				if (!theStreams.isEmpty()) {
					final boolean aEdgeProps = aIndexOptions.is(DatabaseOptions.EDGE_PROPERTIES);

					// If edge properties are enabled we construct a new set of embedded RDF streams that will translate the statements from theStreams
					// into the format that will actually be loaded into the database.
					final List<RDFStream> aStreams = aEdgeProps
					                                 ? theStreams.stream().map(EmbeddedRDFStream::new).collect(Collectors.toList())
					                                 : theStreams;

					// this does not support longs but that is OK
					final int estimatedCount = Ints.saturatedCast(RDFStreams.estimatedCount(aStreams));

					// These options set the loader's parser and handler concurrency and whether
					// handlers may be resized.
					final int maxParsers = aIndexOptions.get(IndexOptions.BULK_LOAD_MAX_PARSERS);
					final int maxHandlers = aIndexOptions.get(IndexOptions.BULK_LOAD_MAX_HANDLERS);
					final boolean resizeHandlers = aIndexOptions.get(IndexOptions.BULK_LOAD_RESIZE_HANDLERS);

					final var rdfStreamProcessor = DrasatorIndexLoader.loader(aLoader, estimatedCount)
							.monitorOutput(theAlive.reporter().orElse(ProgressReporter.SILENT))
							.maxParsers(maxParsers)
							.maxHandlers(maxHandlers)
							.resizeHandlers(resizeHandlers)
							.add(aStreams);
					// processSilently returns a map from each failed stream to its exception
					// instead of throwing.
					aErrors = rdfStreamProcessor.processSilently();
				}

				if (!aErrors.isEmpty()) {
					if (!theIgnoreFileErrorsFlag) {
						throw new DrasatorException(generateParseErrorMessage(aErrors));
					} else {
						// With file errors ignored, only a cancellation stored under
						// RDFStreams.EMPTY still aborts the load. Other errors are printed after
						// the index is built.
						Exception aRootException = aErrors.get(RDFStreams.EMPTY);
						if (aRootException instanceof CancellationException) {
							throw new DrasatorException("Bulk load was cancelled: " + aRootException.getMessage());
						}
					}
				}
				aIndex = aLoader.build();
				// Namespaces reported by the loader replace same-prefix entries in the shared map.
				aLoader.getNamespaces().forEach(ns -> {
					theNamespaces.put(ns.prefix(), ns);
				});
			} catch (IndexException e) {
				// Failure removes the metrics registered above. IndexException becomes
				// DrasatorException, and everything else, including the DrasatorExceptions thrown
				// above, becomes RuntimeException.
				Metrics.removeDbMetrics(mMetrics, aName);
				throw new DrasatorException(e);
			} catch (Throwable e) {
				Metrics.removeDbMetrics(mMetrics, aName);
				throw new RuntimeException(e);
			}

			// Reached only when errors were ignored, so the load succeeded with some streams
			// failing.
			if (aErrors.size() > 0) {
				theReporter.println(generateParseErrorMessage(aErrors));
			}

			return aIndex;
		} catch (IndexException | IOException theE) {
			// Covers IndexException and IOException from creating or closing the loader.
			LOGGER.info("Unable to create bulk loader " + theE.getMessage(), theE);
			throw new RuntimeException(theE);
		}
	}

	private String generateParseErrorMessage(final Map<RDFStream, Exception> theErrors) {
		// Produces one formatted line per failed stream after a fixed header, separated by the
		// platform line separator. An empty map yields just the header.
		return theErrors.entrySet().stream()
		                .map((theEntry) -> RDFStreams.formatParseException(theEntry.getKey(), theEntry.getValue()))
		                .collect(Collectors.joining(System.lineSeparator(), "Errors were encountered during loading:" + System.lineSeparator(), ""));
	}

	/**
	 * The transaction is attached to the metadata only while the factory creates the database,
	 * then cleared before the database is returned.
	 */
	private Database createDatabase(KernelActionContext kernelCtx, final String dbName, final Index theIndex, final SystemInfoTransaction txn) throws DrasatorException {
		LOGGER.debug("Creating database {}", dbName);

		long s = System.currentTimeMillis();
		SystemInfoConnectableMetadata theOptions = new SystemInfoConnectableMetadata(kernelCtx.getSystemInfo(), dbName);
		var txnMetadata = new TxnManagedSystemInfoConnectableMetadata(theOptions, dbName);
		txnMetadata.setSystemTransaction(txn);

		Database aDb = mDatabaseFactory.create(txnMetadata, theIndex);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Database {} created in {} ms(does not include data load time)", dbName, System.currentTimeMillis() - s);
		}
		txnMetadata.setSystemTransaction(null);

		return aDb;
	}

	/**
	 * Returns a lazy view, so each name is looked up only when the view is iterated.
	 */
	private Iterable<DatabaseArchetype> getArchetypes(final Iterable<String> theArchetypeNames) {
		return Iterables.transform(theArchetypeNames, this::getArchetype);
	}

	private DatabaseArchetype getArchetype(final String theName) {
		// A name that DatabaseArchetypes does not know raises DrasatorException.
		return Optional.ofNullable(DatabaseArchetypes.get(theName))
				.orElseThrow(() -> new DrasatorException("Database archetype not found: " + theName));
	}

	@Override
	public void close() {
		// Only the first close does anything. The assertion, active only with assertions enabled,
		// fails if execute has not yet finished.
		if (mClosed.compareAndSet(false, true)) {
			assert mIsFinished.get() : "Finishing a create database action while bulk loading hasn't finished";
		}
	}
}
