/*
 * Keeps the server's catalog of databases, stored queries and stored functions as RDF statements
 * in a dedicated system index, with in-memory maps in front of it. Startup runs init, which gets
 * the index, loads the catalog graph into a name-to-IndexInfo map through _read, and rewrites
 * every entry when the stored schema version differs. Database changes go into that map and a
 * dirty-name set, and _save later replaces only the dirty entries' statements in the catalog
 * graph. Stored queries and functions write to their own named graphs on every change and keep
 * their maps in step with those writes, while key/value settings are single statements on one
 * system resource. Backup and restore copy the whole system index, and beginTransaction hands out
 * a snapshot-based transaction that applies its changes back to the shared map.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.server.FunctionExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.selrobex.drasator.server.QueryExistsException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class RdfSystemInfo extends AbstractSystemInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

	/**
	 * IRIs of the system vocabulary, all under NS except StoredQuery, which reuses the query
	 * serializer's class IRI. CATALOG, StoredQuery and StoredFunction also serve as the named
	 * graphs (contexts) that hold the catalog, the queries and the functions.
	 */
	static class SystemVocab {
		public static final String NS = "http://system.drasator.com/";
		public static final IRI Drasator = Values.iri(NS + "Drasator");
		public static final IRI Index = Values.iri(NS + "Index");
		public static final IRI CATALOG = Values.iri(NS + "catalog");
		public static final IRI SYSTEM_INFO = Values.iri(NS + "SystemInfo");
		public static final IRI VERSION_PROP_URI = Values.iri(NS + "version");
		public static final IRI evaluation = Values.iri(NS + "evaluation");
		public static final IRI evaluationCount = Values.iri(NS + "evaluationCount");
		public static final IRI licenseId = Values.iri(NS + "licenseId");
		public static final IRI lastVersionRun = Values.iri(NS + "lastVersionRun");
		public static final IRI readOnly = Values.iri(NS + "readOnly");
		public static final IRI StoredQuery = StoredQueryIO.Vocabulary.StoredQuery;
		public static final IRI StoredFunction = Values.iri(NS + "StoredFunction");
		public static final IRI functionExpr = Values.iri(NS + "functionExpr");
	}

	/**
	 * Catalog schema version, stored as an integer literal on SYSTEM_INFO; init runs the upgrade
	 * whenever the stored value differs from this one, lower or higher.
	 */
	private static final int VERSION = 2;

	/**
	 * Null until init runs. init takes it from the provider only while it is null, so later calls
	 * to init do nothing, and every other method dereferences it and so needs init first.
	 */
	private Index mIndex;

	private final IndexIO mIndexIO;

	private final KernelProcessManager mProcessManager;

	private final Provider<Index> mIndexProvider;

	/**
	 * Database name to IndexInfo, filled from the catalog by _read and changed by _add, _delete
	 * and the transaction callbacks; _save writes from this map, not from the index.
	 */
	private final Map<String, IndexInfo> mInfoCache = Maps.newHashMap();

	/**
	 * Names added, changed or deleted since the last _save. _save rewrites exactly these and
	 * clears the set in its finally block, even when the save fails.
	 */
	private final Set<String> mDirty = Sets.newHashSet();

	private final StoredQueriesImpl mStoredQueries = new StoredQueriesImpl();

	private final StoredFunctionsImpl mStoredFunctions = new StoredFunctionsImpl();

	/**
	 * Create a new system info with the backing index provided
	 * 
	 */
  @Inject
	RdfSystemInfo(@Named("system.index") final Provider<Index> theIndex,
	                     final IndexIO theIndexIO, final KernelProcessManager pm) {
		super();

		mIndexProvider = theIndex;
		mIndexIO = theIndexIO;
		mProcessManager = pm;
	}

	/**
	 * Null before init.
	 */
	Index getIndex() {
		return mIndex;
	}

	@Override
	public void init(final BiFunction<Integer, Metadata, Metadata> theUpgradeFunction) throws DrasatorException {
		if (mIndex == null) {
			try {
				// The monitor registers startup as a process; the connection begun with it reads
				// the stored version and, when needed, writes the new one.
				try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Startup, null, "system", null)) {
					mIndex = mIndexProvider.get();

					// _read opens its own connections, so the cache is filled before this
					// connection's transaction begins and holds entries in the stored, possibly
					// older, format.
					_read();

					try (IndexConnection idxConn = mIndex.openConnection()) {
						idxConn.begin(m);

						try (IndexReader aReader = idxConn.getReader();
								CloseableIterator<Statement> aIterator = Indexes.statements(aReader, SystemVocab.SYSTEM_INFO, SystemVocab.VERSION_PROP_URI, null, Contexts.DEFAULT)) {
							List<Statement> aVersions = Lists.newArrayList(aIterator);
							// Exactly one version statement gives its integer; none, or more than
							// one, counts as version 0. Example: a fresh index has none, so
							// aCurrentVersion is 0, which differs from VERSION 2, and the upgrade
							// function receives 0.
							int aCurrentVersion = aVersions.size() != 1 ? 0 : Literal.intValue((Literal) aVersions.get(0).object());

							if (aCurrentVersion != VERSION) { // upgrade
								// The upgrade rewrites each cached IndexInfo from the stored
								// version and its current options. The names are added to
								// mDirty, and the catalog is written back before the version is
								// replaced, so a save that throws, or a stop before the version
								// is written, leaves the old version and the upgrade runs again.
								mInfoCache.entrySet().forEach(theEntry -> {
									// setValue replaces each value in place, so the map's
									// structure does not change while forEach runs.
									IndexInfo info = theEntry.setValue(IndexInfo.create(theUpgradeFunction.apply(aCurrentVersion, theEntry.getValue().getOptions())));
									mDirty.add(theEntry.getKey());
								});
								_save();

								// replace the stored version with the current one
								try {
									try (IndexWriter aWriter = idxConn.getWriter()) {
										// Every version statement read above is removed, so
										// duplicates collapse into the single new statement.
										aWriter.remove(MemoryStatementSource.of(aVersions));
										aWriter.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(SystemVocab.SYSTEM_INFO, SystemVocab.VERSION_PROP_URI, Values.literal(VERSION), Contexts.DEFAULT))));
									}
								} catch (IndexException ie) {
									// A rollback failure is kept as a suppressed exception on the
									// write error, which is then rethrown.
									try {
										idxConn.rollback();
									} catch (IndexException rie) {
										ie.addSuppressed(rie);
									}
									throw ie;
								}

								// tryCommit only logs a failed commit, so init returns normally
								// even then.
								tryCommit(idxConn);
							}
						}
					}
				}
			} catch (Exception e) {
				// A DrasatorException passes through unchanged; any other exception is wrapped.
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException("Could not load system information", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void setReadOnly(final boolean readOnly) throws DrasatorException {
		// Stored as the string "true" or "false" and read back by isReadOnly with
		// Boolean.parseBoolean.
		updateDrasatorDefaultContext(SystemVocab.readOnly, String.valueOf(readOnly));
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void setLastVersionRun(final String theVersion) throws DrasatorException {
		updateDrasatorDefaultContext(SystemVocab.lastVersionRun, theVersion);
	}

	/**
	 * Update the value of <tt>theIRI</tt> with <tt>theValue</tt> for the system:Drasator resource in the default context, replacing the current value if present.
	 * @param theIRI
	 * @param theValue the new value of <tt>theIRI</tt>
	 * @throws DrasatorException
	 */
	private void updateDrasatorDefaultContext(final IRI theIRI, final String theValue) throws DrasatorException {
		try {
			try (IndexConnection aConn = mIndex.openConnection()) {
				aConn.begin();

				try (IndexWriter aWriter = aConn.getWriter()) {
					// All current values of the property in the default context are collected, so
					// after the swap one value remains; with none present only the add takes
					// effect.
					final Set<Statement> aRemoveGraph = CloseableIterator.toSet(Indexes.statements(aWriter.getReader(), SystemVocab.Drasator, theIRI, null, Contexts.DEFAULT));
					final Set<Statement> aAddGraph = Sets.newHashSet(Values.statement(SystemVocab.Drasator, theIRI, Values.literal(theValue)));

					Indexes.remove(aWriter, aRemoveGraph);
					Indexes.add(aWriter, aAddGraph);
				}

				// The remove and the add are committed together in one transaction, after the
				// writer has closed.
				aConn.commit();
			}
		}
		catch (final IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void updateLastAdminTx(UUID theUUID) {
		try {
			// The id goes into the index's metadata options rather than into RDF statements, and
			// getLastAdminTx reads it back from the same options.
			mIndex.updateMetadata(Metadata.of(IndexOptions.LAST_COMMITTED_TX, theUUID));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}

	}

	@Override
	public UUID getLastAdminTx() {
		return (UUID) mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selrobex.drasator.SystemInfo#isReadOnly()
	 */
	@Override
	public boolean isReadOnly() throws DrasatorException {
		// A missing value yields null, which Boolean.parseBoolean turns into false, so an index
		// without the setting reports writable.
		String readOnlyValue = getValueFromDrasatorDefaultContext(SystemVocab.readOnly);
		return Boolean.parseBoolean(readOnlyValue);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param key
	 * @param value
	 */
	@Override
	public void setSystemInfoKey(String key, String value) throws DrasatorException {
	  // The key is validated before being appended to the system namespace prefix to form the
	  // property IRI, e.g. key "foo" becomes that prefix followed by foo.
	  validateSystemInfoKey(key);
    updateDrasatorDefaultContext(Values.iri("http://system.drasator.com/" + key), value);
  }

  /**
   * {@inheritDoc}
   *
   */
  @Override
  public void setSystemInfoKeys(Collection<Pair<String, String>> keyValues) {
    // Each pair is written and committed in its own transaction by setSystemInfoKey; if one fails,
    // the pairs before it stay committed and the rest are not written.
    keyValues.stream().forEach(p -> setSystemInfoKey(p.first(), p.second())
    );
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.selrobex.drasator.SystemInfo#getSystemInfoKey(java.lang.String)
   */
	@Override
  public String getSystemInfoKey(String key) throws DrasatorException {
	  // Builds the IRI the same way as setSystemInfoKey, so a value set under a key reads back
	  // under that key.
	  validateSystemInfoKey(key);
    return getValueFromDrasatorDefaultContext(Values.iri("http://system.drasator.com/" + key));
  }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selrobex.drasator.SystemInfo#getLastVersionRun()
	 */
	@Override
	public String getLastVersionRun() throws DrasatorException {
		return getValueFromDrasatorDefaultContext(SystemVocab.lastVersionRun);
	}

	/**
	 * Find the given <tt>theIRI</tt> for the system:Drasator resource in the default context and return its value, if any
	 * @param theIRI
	 * @return
	 * @throws DrasatorException
	 */
	private String getValueFromDrasatorDefaultContext(IRI theIRI) throws DrasatorException {
		try {
			try (IndexConnection aConn = mIndex.openConnection()) {
				aConn.begin();

				try (IndexReader aReader = aConn.getReader();
						final CloseableIterator<Statement> aIterator = Indexes.statements(aReader, SystemVocab.Drasator, theIRI, null, Contexts.DEFAULT)) {
					// Only the first matching statement is read; any further values of the
					// property are ignored.
					if (aIterator.hasNext()) {
						final Statement aStmt = aIterator.next();

						final Value aObj = aStmt.object();
						// The object's lexical form is returned as a string whatever kind of value
						// it is.
						return Value.lex(aObj);
					}
				} finally {
					// Committing in finally ends the read transaction on the return path and the
					// exception path alike.
					aConn.commit();
				}

				// Reached when the property has no value in the default context.
				return null;
			}
		}
		catch (final IndexException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see AutoCloser
	 */
	@Override
	protected void _close() throws DrasatorException {
		// The assert runs only with assertions enabled; it expects every change to have been
		// written by _save before close.
		assert mDirty.isEmpty() : "All system index changes should have been saved synchronously";

		AutoCloser.close(mIndex);
	}

	/**
	 * Get a set of all statements in a given named graph
	 */
	private Set<Statement> getNamedGraph(IRI graph) throws IndexException {
		try (IndexConnection idxConn = mIndex.openConnection()) {
			idxConn.begin();
			try (IndexReader aReader = idxConn.getReader();
					CloseableIterator<Statement> aCloseableIterator = Indexes.statements(aReader, null, null, null, graph)) {

				// ImmutableSet.copyOf drains the iterator before the resources close and the
				// commit runs, so the returned set stays usable afterwards; duplicate statements
				// collapse.
				return ImmutableSet.copyOf(aCloseableIterator);
			}
			finally {
				idxConn.commit();
			}
		}
	}

	/**
	 * Returns the total number of databases stored
	 *
	 */
	@Override
	public int _size() {
		// Counts cached entries, so databases added but not yet saved are included.
		return mInfoCache.size();
	}

	/**
	 * Get the {@link IndexInfo} for the database with the given name or {@code null} if no such {@link IndexInfo} exists
	 *
	 * @param theName the name of the database to get
	 * @return the {@link IndexInfo} for {@code theName} or null
	 */
	@Override
	protected IndexInfo _getInfo(final String theName) throws DrasatorException {
		return mInfoCache.get(theName);
	}

	/**
	 * Add an IndexInfo to the system database
	 *
	 * @param theInfo an IndexInfo of a new database
	 */
	@Override
	public void _add(final IndexInfo theInfo) throws DrasatorException {
		// Re-adding a name replaces its cached info, and the dirty mark makes _save rewrite its
		// statements.
		mDirty.add(theInfo.getName());
		mInfoCache.put(theInfo.getName(), theInfo);
	}

	/**
	 * Remove the IndexInfo with the given name
	 *
	 * @param theName the name of the database to remove
	 */
	@Override
	public boolean _delete(final String theName) throws DrasatorException {
		// Only a name that was cached is marked dirty; deleting an unknown name changes nothing
		// and returns false.
		boolean isRemoved = mInfoCache.remove(theName) != null;

		if (isRemoved) {
			mDirty.add(theName);
		}

		return isRemoved;
	}

	/**
	 * Get a set of all statements in the catalog
	 *
	 * @return the statements
	 */
	private Set<Statement> getCatalog() throws IndexException {
		return getNamedGraph(SystemVocab.CATALOG);
	}

	/**
	 * Return a collection containing all database names
	 */
	@Override
	protected Collection<String> _list() throws DrasatorException {
		// A copy of the keys, so callers can iterate over it while the cache changes.
		return Lists.newArrayList(mInfoCache.keySet());
	}

	/**
	 * Load the information for all index databases from the DB catalog.
	 */
	@Override
	protected void _read() throws DrasatorException {

		try {
			// Clearing first means a catalog with no index resources leaves the cache empty rather
			// than stale.
			mInfoCache.clear();

			Set<Statement> aCatalog = getCatalog();
			// Each subject typed as Index in the catalog graph is one database; its options are
			// read from all catalog statements, and the entry is keyed by the name from those
			// options, not by the subject IRI.
			for (Iterator<Statement> i = aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.Index)).iterator();i.hasNext();) {
				Statement aStmt = i.next();
				Resource aIndexResource = aStmt.subject();
				Metadata aOpts = MetadataIO.readGraph(aCatalog, aIndexResource);
				IndexInfo aInfo = IndexInfo.create(aOpts);
				mInfoCache.put(aInfo.getName(), aInfo);
			}

			// Each named graph is read in its own transaction, and the queries and functions are
			// rebuilt from it.
			mStoredQueries.load(getNamedGraph(SystemVocab.StoredQuery));

			mStoredFunctions.load(getNamedGraph(SystemVocab.StoredFunction));
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Synchronously update the underlying system index with any local changes to the list of databases.
	 */
	@Override
	protected void _save() throws DrasatorException {
		// aGraph collects the new statements to write; toDelete collects the old ones to remove.
		Set<Statement> aGraph;
		Set<Statement> toDelete = new HashSet<>();
		try {
			try (IndexConnection idxConn = mIndex.openConnection()) {
				idxConn.begin();
				try (IndexReader aReader = idxConn.getReader()) {
					// For each dirty name, the catalog subject whose rdfs:label is that name is
					// the root of the database's statements; only the first such subject is used.
					for (String aDirty : mDirty) {
						try (final CloseableIterator<Statement> aIter = Indexes.statements(aReader, null,
						  RDFS.LABEL, Values.literal(aDirty), SystemVocab.CATALOG)) {
							if (aIter.hasNext()) {
								final Resource aSubj = aIter.next().subject();

								final Set<Resource> aToProcess = Sets.newHashSet();
								final Set<Resource> aProcessed = Sets.newHashSet();

								aProcessed.add(aSubj);
								aToProcess.add(aSubj);

								// Walks from the root through resource-valued objects, queuing
								// every statement of each reached resource in the catalog graph
								// for deletion, so nested option nodes are removed too; aProcessed
								// stops cycles. Example: db1 pointing to option node b collects
								// both db1's and b's statements.
								while (!aToProcess.isEmpty()) {
									final Resource aRes = aToProcess.iterator().next();
									aToProcess.remove(aRes);

									aProcessed.add(aRes);

									try (final CloseableIterator<Statement> aStatements = Indexes.statements(aReader,
									  aRes, null, null, SystemVocab.CATALOG)) {
										while (aStatements.hasNext()) {
											final Statement aStmt = aStatements.next();
											toDelete.add(aStmt);
											// Literal objects end the walk along that edge, as do
											// resources already visited.
											if (!(aStmt.object() instanceof Resource) || aProcessed.contains(aStmt.object())) {
												continue;
											}

											aToProcess.add((Resource) aStmt.object());
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e) {
					// Read failures are reported here, before anything has been written.
					throw new DrasatorException("Could not save system catalog, there was an error removing old data", e);
				}

				aGraph = new HashSet<>();

				// Only dirty names still in the cache are written back. Example: after
				// _delete("db1"), db1's old statements are in toDelete and nothing for it is added
				// here.
				for (IndexInfo aInfo : mInfoCache.values()) {
					if (!mDirty.contains(aInfo.getName())) {
						continue;
					}

					// The subject IRI is the system namespace prefix followed by the database
					// name.
					final IRI aRes = Values.iri("http://system.drasator.com/" + aInfo.getName());
					aGraph.add(Values.statement(aRes, RDF.TYPE, SystemVocab.Index));
					aGraph.add(Values.statement(aRes, RDFS.LABEL, Values.literal(aInfo.getName())));

					// Option names become IRIs under the same prefix.
					MetadataIO.writeGraph(aInfo.getOptions(), aGraph, aRes, n -> Values.iri("http://system.drasator.com/" + n));
				}

				// Nothing to remove or add returns without opening a writer; the finally still
				// clears mDirty.
				if (aGraph.isEmpty() && toDelete.isEmpty()) {
					return;
				}

				try {
					try (IndexWriter aWriter = idxConn.getWriter()) {
						Indexes.remove(aWriter, toDelete);
						Indexes.add(aWriter, MemoryStatementSource.of(aGraph, SystemVocab.CATALOG));
					}
				}
				catch (IndexException ie) {
					// A write error is rolled back and rethrown, then wrapped in a
					// DrasatorException below.
					idxConn.rollback();
					throw ie;
				}

				// A failed commit is only logged by tryCommit, so _save returns normally.
				tryCommit(idxConn);
			}
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
		finally {
			mDirty.clear();
		}
	}

	/**
	 * Actually do the backup
	 */
	@Override
	public String backup(final Backup.BackupSink theBackupSink, final Options theOptions, final Liveness theAlive) throws DrasatorException {
		try {
			// The backup of the system index is done entirely by IndexIO, and its result is
			// returned as a string.
			return mIndexIO.backup(mIndex, theBackupSink, theOptions, theAlive).toString();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Actually do the restore.
	 */
	@Override
	protected String _restore(IndexBackup theBackup) throws DrasatorException {
		// The backup is first restored into a separate temporary index in this directory; the
		// finally block removes both whatever the outcome.
		final Path aTempDir = Files2.createTempDir();
		Index aTempIndex = null;
		IndexConnection aTempConn = null;
		try {
			try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Restore, null, "system", null)) {
				try (IndexConnection idxConn = mIndex.openConnection()) {
					// remove the system index contents and update it with the contents of the backup
					final Stopwatch aStopwatch = Stopwatch.createStarted();
					final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
					// Output goes both to the logger and to aOut, whose contents become the return
					// value.
					final PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(RdfSystemInfo.class).buildPrintStream(), aOut));

					// The cache and dirty set are emptied before the restore and are not reloaded
					// in this method.
					mInfoCache.clear();
					mDirty.clear();

					aTempIndex = mIndexIO.restore(theBackup, aTempDir.toFile(), aTempDir.getFileName().toString(), null, m);
					aTempConn = aTempIndex.openConnection();

					idxConn.begin(m);
					try (IndexWriter iw = idxConn.getWriter()) {
						// The system index is emptied and refilled in one transaction, so the
						// commit swaps its whole content for the backup's.
						iw.clear();

						// add all data from backup
						aTempConn.begin(m);
						try (IndexReader aTempReader = aTempConn.getReader();
								 CloseableIterator<Statement> aStatements = Indexes.statements(aTempReader)) {
							// All statements from the temporary index are read into a list before
							// they are added.
							Indexes.add(iw, new MemoryStatementSource(Lists.newArrayList(aStatements)));
						} finally {
							aTempConn.commit();
						}

						// update the last tx id
						iw.set(IndexOptions.LAST_COMMITTED_TX, aTempIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX));
					}

					try {
						idxConn.commit();
					} catch (IndexException ie) {
						// rollbackOnError always rethrows, so a failed commit skips the success
						// message.
						rollbackOnError(idxConn, ie);
					}

					aStopwatch.stop();
					aPrintOut.format("Successfully restored system database from %s in %s.", theBackup,
					  DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

					return new String(aOut.toByteArray(), Charsets.UTF_8);
				}
			}
		} catch (Exception e) {
			Throwables.throwIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		} finally {
			// The name is taken before closing, because the temporary index is dropped by name
			// after it is closed.
			final String aName = null == aTempIndex ? null : aTempIndex.getName();
			IndexUtils.closeQuietly(aTempConn);
			IndexUtils.closeQuietly(aTempIndex);
			if (null != aName) {
				mIndexIO.drop(aName);
			}
			try {
				Files2.deleteRecursively(aTempDir);
			} catch (IOException theE) {
				// A leftover temporary directory is only logged and does not fail the restore.
				LOGGER.warn("Failed to delete temporary directory: {}", aTempDir, theE);
			}
		}
	}

	private void tryCommit(final IndexConnection theConn) {
		// Commit failures are rolled back, logged and swallowed, so the caller cannot tell that
		// the commit failed.
		try {
			theConn.commit();
		}
		catch (IndexException ie) {
			try {
				theConn.rollback();
			}
			catch (IndexException rie) {
				ie.addSuppressed(rie);
			}
			LOGGER.error("Failed to commit writer!", ie);
		}
	}

	@Override
	public StoredQueriesImpl getStoredQueries() {
		return mStoredQueries;
	}

	@Override
	public StoredFunctions getStoredFunctions() {
		return mStoredFunctions;
	}

	@Override
	public SystemInfoTransaction beginTransaction() throws DrasatorException {

		final Map<String, IndexInfo> snapshot = new HashMap<>();

		try {
			final IndexConnection aConn = mIndex.openConnection();

		  // The connection is opened outside the lock; the cache is copied under the read lock of
		  // mLock so the snapshot is taken in one piece.
		  mLock.readLock().lock();
			try {
				snapshot.putAll(mInfoCache);
				aConn.begin();
			}
			catch (Exception e) {
				// If copying or begin fails, the connection is closed here because no transaction
				// object owns it yet.
				aConn.close();
				throw e;
			}
			finally {
				mLock.readLock().unlock();
			}

			// The delta transaction works on the snapshot and receives the write lock plus two
			// callbacks, one putting its added infos into mInfoCache and one removing its deleted
			// names; the wrapper closes aConn when the transaction commits or aborts.
			return new ConnectionClosingSystemInfoTransaction(
				new DeltaSystemInfoTransaction(snapshot, aConn, mLock.writeLock(), mInfoCache::putAll, s -> s.forEach(mInfoCache::remove)), aConn);
		}
		catch (final IndexException e) {
			throw new DrasatorException(e);
		}
	}

	private void rollbackOnError(final IndexConnection theConn, final IndexException ie) throws IndexException {
		// Always ends by throwing ie, with any rollback failure suppressed on it, so code after a
		// call to this runs only when no error occurred.
		try {
			theConn.rollback();
		}
		catch (IndexException rie) {
			ie.addSuppressed(rie);
		}
		throw ie;
	}

  /**
   * Stored queries kept in a name map and in the StoredQuery named graph. Every public method is
   * synchronized on this object, and each change writes the graph and commits before it changes
   * the map.
   */
  private class StoredQueriesImpl implements StoredQueries{

    private final Map<String, StoredQuery> mStoredQueries = Maps.newHashMap();

		private void load(final Set<Statement> aCatalog) {
			mStoredQueries.clear();
			// Only statements typing a subject as StoredQuery inside the StoredQuery graph mark a
			// query; each is parsed from the whole graph and keyed by its name, so a repeated name
			// keeps the last one.
			aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredQuery, new Resource[]{SystemVocab.StoredQuery}))
				.map(stmt -> readStoredQuery(stmt.subject(), aCatalog))
				.forEach(q -> mStoredQueries.put(q.getName(), q));
		}

    @Override
    public synchronized void clear(){
      try (IndexConnection idxConn = mIndex.openConnection()){
      	idxConn.begin();
				try {
					// Removing the whole context drops every stored query's statements at once.
					Indexes.removeContext(idxConn, SystemVocab.StoredQuery);
				} catch (IndexException ie) {
					rollbackOnError(idxConn, ie);
				}
				idxConn.commit();
				// Queries are closed only after the commit has succeeded.
				mStoredQueries.forEach((name, query) -> query.close());
        mStoredQueries.clear();
      }
      catch (Exception e){
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw new DrasatorException(e);
      }
    }

    @Override
    public synchronized StoredQuery get(String name) throws DrasatorException{
      StoredQuery query = mStoredQueries.get(name);
      if (query == null) {
        throw new QueryNotFoundException("Stored query not found: " + name);
      }
      return query;
    }

    @Override
    public synchronized void add(StoredQuery query) throws DrasatorException{
      // An existing name throws before the index is touched.
      if (mStoredQueries.containsKey(query.getName())) {
        throw QueryExistsException.create(query.getName());
      }

      try (IndexConnection idxConn = mIndex.openConnection()){
				idxConn.begin();
				try (IndexWriter aWriter = idxConn.getWriter()) {
					Indexes.add(aWriter, writeStoredQuery(query));
				} catch(IndexException ie) {
					rollbackOnError(idxConn, ie);
				}
				idxConn.commit();

				mStoredQueries.put(query.getName(), query);
      }
      catch (Exception e){
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw new DrasatorException(e);
      }
    }

    @Override
    public synchronized void update(StoredQuery query) throws DrasatorException{
      final StoredQuery previous = mStoredQueries.get(query.getName());
      try (final IndexConnection conn = mIndex.openConnection()){
         conn.begin();
				try (final IndexWriter writer = conn.getWriter() ) {
					if (previous != null) {
						// The previous query's statements are removed first, so properties it had
						// and the new one lacks leave the graph; with no previous query, update
						// acts as add.
						Indexes.remove(writer, writeStoredQuery(previous));
					}
					Indexes.add(writer, writeStoredQuery(query));
				} catch(IndexException ie) {
					rollbackOnError(conn, ie);
				}
				conn.commit();
				if (previous != null) {
					previous.close();
				}
				mStoredQueries.put(query.getName(), query);
      }
      catch (Exception e){
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw new DrasatorException(e);
      }
    }

    @Override
    public synchronized void remove(String name) throws DrasatorException{
      final StoredQuery removedQuery = mStoredQueries.get(name);
      if (removedQuery == null) {
        throw new QueryNotFoundException("Stored query not found: " + name);
      }
      try (final IndexConnection idxConn = mIndex.openConnection())
      {
        idxConn.begin();
				try (IndexWriter aWriter = idxConn.getWriter()) {
					Indexes.remove(aWriter, writeStoredQuery(removedQuery));
				} catch(IndexException ie) {
					rollbackOnError(idxConn, ie);
				}
				idxConn.commit();
				mStoredQueries.remove(name);
				removedQuery.close();
      }
      catch (Exception e){
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw new DrasatorException(e);
      }
    }

		@Override
		public synchronized void rename(final String oldName, final String newName) throws DrasatorException {
			// Both checks come before any write. Example: rename("q", "q") finds "q" already
			// present and throws QueryExistsException.
			if (mStoredQueries.containsKey(newName)) {
				throw QueryExistsException.create(newName);
			}
			final StoredQuery removedQuery = mStoredQueries.get(oldName);
			if (removedQuery == null) {
				throw new QueryNotFoundException("Stored query not found: " + oldName);
			}
			final StoredQuery renamedQuery = removedQuery.withName(newName);
			try ( final IndexConnection idxConn = mIndex.openConnection() ) {
         idxConn.begin();
				try (final IndexWriter writer = idxConn.getWriter() ){
					Indexes.remove(writer, writeStoredQuery(removedQuery));
					Indexes.add(writer, writeStoredQuery(renamedQuery));
				} catch(IndexException ie) {
					rollbackOnError(idxConn, ie);
				}
				idxConn.commit();
				mStoredQueries.remove(oldName);
				removedQuery.close();
				mStoredQueries.put(renamedQuery.getName(), renamedQuery);
			}
			catch(Exception e) {
				Throwables.propagateIfPossible(e, DrasatorException.class);
				throw new DrasatorException(e);
			}
    }

    @Override
    public synchronized Iterator<StoredQuery> iterator(){
      // Copied under the lock, so the iterator is unaffected by later changes.
      return ImmutableList.copyOf(mStoredQueries.values())
        .iterator();
    }

		public ImmutableStoredQuery readStoredQuery(final Resource subj, final Iterable<Statement> theGraph) {
			return StoredQueryIO.fromRDF(subj, theGraph);
    }

    public StatementSource writeStoredQuery(final StoredQuery theValue) {
      // The statements go into the StoredQuery context, the graph that load reads from.
      return new MemoryStatementSource(StoredQueryIO.toRDF(theValue), SystemVocab.StoredQuery);
    }
  }

  /**
   * Stored functions in a concurrent map with no synchronized methods; each map change is atomic
   * per name, and a failed index write undoes the map change.
   */
  private class StoredFunctionsImpl implements StoredFunctions {
    private final ConcurrentMap<String, StoredFunction> mFunctions = Maps.newConcurrentMap();

		/**
		 * Unlike the query loader, this adds to the map without clearing it first and casts each
		 * subject to IRI.
		 */
		private void load(final Set<Statement> aCatalog) {
			aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredFunction, new Resource[]{SystemVocab.StoredFunction}))
				.map(stmt -> readStoredFunction((IRI) stmt.subject(), aCatalog))
				.forEach(f -> mFunctions.put(f.getName(), f));
		}

    @Override
    public void clear() {
      try (final IndexConnection idxConn = mIndex.openConnection()) {
        idxConn.begin();
				try {
					// Any exception here, not only an IndexException, is rolled back and rethrown.
					Indexes.removeContext(idxConn, SystemVocab.StoredFunction);
				} catch (Exception e) {
					try {
						idxConn.rollback();
					} catch (IndexException ie) {
						e.addSuppressed(ie);
					}
					throw e;
				}
				idxConn.commit();
				// The map is cleared only after the commit has succeeded.
				mFunctions.clear();
      }
      catch (Exception e) {
        Throwables.propagateIfPossible(e, DrasatorException.class);
        // Throwables.propagate wraps a checked exception in a RuntimeException.
        throw Throwables.propagate(e);
      }
    }

    @Override
    public StoredFunction get(final String name) throws DrasatorException {
      StoredFunction aFunction = mFunctions.get(name);
      if (aFunction == null) {
        throw new FunctionNotFoundException("Stored function not found: " + name);
      }
      return aFunction;
    }

    @Override
    public void load(final String functions) throws DrasatorException {
      // Loading functions from a string always throws UnsupportedOperationException.
      throw new UnsupportedOperationException();
    }

    @Override
    public void add(final StoredFunction func) throws DrasatorException {
      // putIfAbsent reserves the name atomically, so of two concurrent adds with the same name
      // only one passes; the other throws before any write.
      StoredFunction existingFunc = mFunctions.putIfAbsent(func.getName(), func);
      if (existingFunc != null) {
        throw new FunctionExistsException("Stored function already exists: " + func.getName());
      }

      try (final IndexConnection idxConn = mIndex.openConnection()){
				idxConn.begin();

				try (IndexWriter aWriter = idxConn.getWriter()) {
					Indexes.add(aWriter, writeStoredFunction(func));
				} catch(IndexException ie) {
					rollbackOnError(idxConn, ie);
					throw ie;
				}

				idxConn.commit();
      }
      catch (Exception e){
        // The two-argument remove deletes the entry only while it still maps to this function.
        mFunctions.remove(func.getName(), func);
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw Throwables.propagate(e);
      }
    }

    @Override
    public void remove(final String name) throws DrasatorException {
      // The function leaves the map before the index is updated. A failed write or commit puts it
      // back in the map.
      final StoredFunction removedQuery = mFunctions.remove(name);
      if (removedQuery == null) {
        throw new FunctionNotFoundException("Stored query not found: " + name);
      }
      try (final IndexConnection idxConn = mIndex.openConnection())
      {
        idxConn.begin();
				try (final IndexWriter aWriter = idxConn.getWriter()) {
					Indexes.remove(aWriter, writeStoredFunction(removedQuery));
				} catch (IndexException ie) {
					rollbackOnError(idxConn, ie);
				}
				idxConn.commit();
      }
      catch (final Exception e){
        // putIfAbsent does not overwrite a function added under the same name in the meantime.
        mFunctions.putIfAbsent(name, removedQuery);
        Throwables.propagateIfPossible(e, DrasatorException.class);
        throw Throwables.propagate(e);
      }
    }

    @Override
    public Iterator<StoredFunction> iterator(){
      // A live view of the concurrent map; its iteration is weakly consistent and may or may not
      // reflect concurrent changes.
      return mFunctions.values()
        .iterator();
    }

    public ImmutableStoredFunction readStoredFunction(IRI subj, Set<Statement> theGraph) {
      // Takes the functionExpr object of this subject as a string, or null when there is none;
      // only that expression is passed on to create.
      final String theExprValueString = theGraph.stream()
				//Filter by subject
	        .filter(StatementPattern.s(subj))
				//Filter by predicate
	        .filter(aStmt -> aStmt.predicate().equals(SystemVocab.functionExpr))
				//Get the object lex
	        .map(aStmt -> Value.lex(aStmt.object()))
				//Get the first
	        .findFirst().orElse(null);

      return ImmutableStoredFunction.create(theExprValueString);
    }

    public StatementSource writeStoredFunction(final StoredFunction theValue) {
	    // The subject is derived from the function name, e.g. "f" becomes tag:drasator:api:f.
	    Resource aSubj = Values.iri("tag:drasator:api:" + theValue.getName());
	    Set<Statement> aGraph = new ResourceBuilder(aSubj)
        .addType(SystemVocab.StoredFunction)
        .addProperty(SystemVocab.functionExpr, theValue.getDefinition())
        .graph();

      // The statements go into the StoredFunction context, the graph that load reads from.
      return new MemoryStatementSource(aGraph, SystemVocab.StoredFunction);
    }
  }

	/**
	 * Wraps a transaction so that the connection opened for it in beginTransaction is closed when
	 * it commits or aborts; every other call passes straight through.
	 */
	private static final class ConnectionClosingSystemInfoTransaction implements SystemInfoTransaction {

		private final SystemInfoTransaction mTxn;

		private final IndexConnection mConnection;

		public ConnectionClosingSystemInfoTransaction(final SystemInfoTransaction theTxn, final IndexConnection theConnection) {
			mTxn = theTxn;
			mConnection = theConnection;
		}

		@Override
		public IndexInfo getInfo(final String theDb) throws DrasatorException {
			return mTxn.getInfo(theDb);
		}

		@Override
		public void add(final IndexInfo theInfo) throws DrasatorException {
			mTxn.add(theInfo);
		}

		@Override
		public void add(IndexInfo theInfo, boolean allowOverwrite) throws DrasatorException {
			mTxn.add(theInfo, allowOverwrite);
		}

		@Override
		public boolean delete(final String theInfoName) throws DrasatorException {
			return mTxn.delete(theInfoName);
		}

		@Override
		public <V> void set(String theName, MetaProperty<V> theProperty, V theValue) throws DrasatorException {
			mTxn.set(theName, theProperty, theValue);
		}

		@Override
		public void flush() throws DrasatorException {
			mTxn.flush();
		}

		@Override
		public void commit() throws DrasatorException {
			// mConnection is handed to AutoCloser together with the commit, so it is closed as
			// part of committing.
			AutoCloser.close(mTxn::commit, mConnection);
		}

		@Override
		public void abort() throws DrasatorException {
			AutoCloser.close(mTxn::abort, mConnection);
		}

		@Override
		public Txn getTransaction() {
			return mTxn.getTransaction();
		}

		@Override
		public boolean isOpen() {
			// Reports the connection's state, which changes once commit or abort has closed it.
			return mConnection.isOpen();
		}
	}
}
