/*
 * Keeps the server's system catalog in an RDF index that a provider supplies: per-index metadata,
 * stored queries, stored functions and a few named string values. init obtains the index, loads
 * the catalog into the in-memory mInfoCache, and upgrades the stored metadata when the recorded
 * system version differs from VERSION. Changes to index infos only touch the cache and add names
 * to mDirty, and _save later rewrites the catalog statements of just those names. Stored queries
 * and functions are kept in concurrent maps that _read fills; each add or remove writes to the
 * index in its own transaction. mIndex is null until init runs, so every method that opens a
 * connection depends on init having run first.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.timer.DurationFormat;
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
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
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

/**
 * Implementation of the SystemInfo interface that is backed by RDF
 */
@Singleton
public final class RdfSystemInfo extends AbstractSystemInfo {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * The index in which to store information
     */
    private Index mIndex;

    /**
     * The current system version
     */
    private static final int VERSION = 2;

    /**
     * Map from the names to the current index infos
     */
    private final Map<String, IndexInfo> mInfoCache = Maps.newHashMap();

    /**
     * Names of dirty indexes
     */
    private final Set<String> mDirty =  Sets.newHashSet();

    /**
     * The index io object
     */
    private final IndexIO mIndexIO;

    /**
     * Provider for creating the index
     */
    private final Provider<Index> mIndexProvider;

    /**
     * Provider and cache for stored/shared queries
     */
    private final StoredQueriesImpl mStoredQueries = new StoredQueriesImpl();

    /**
     * Provider and cache for stored functions
     */
    private final StoredFunctionsImpl mStoredFunctions = new StoredFunctionsImpl();

    /**
     * Create a new RdfSystemInfo from the specified provider
     */
    @Inject
    /* package */ RdfSystemInfo(@Named("system.index") Provider<Index> theIndex, IndexIO theIndexIO) {
        // Only the provider is kept here. The index itself is created in init, so mIndex stays
        // null until then.
        mIndexProvider = theIndex;
        mIndexIO = theIndexIO;
    }

    /**
     * Returns null before init has run.
     */
    Index getIndex() {
        return mIndex;
    }

    /**
     * Runs only while mIndex is null, so a second call returns at once. It creates the index,
     * reads the catalog, then compares the version statement on SYSTEM_INFO with VERSION and, if
     * they differ, upgrades every cached entry, saves it, and replaces the version statement.
     */
    @Override
    public void init(final BiFunction<Integer, Metadata, Metadata> theUpgradeFunction) throws DrasatorException {
        if (mIndex == null) {
            try {
                mIndex = mIndexProvider.get();
                // The catalog must be read before the version check, because the upgrade below
                // iterates mInfoCache.
                _read();
                try (IndexConnection idxConn = mIndex.openConnection()) {
                    idxConn.begin();
                    try (IndexReader aReader = idxConn.getReader()) {
                        final List<Statement> aVersions;
                        try (CloseableIterator<Statement> aIterator = Indexes.statements(aReader,
                                                                                         SystemVocab.SYSTEM_INFO,
                                                                                         SystemVocab.VERSION_PROP_URI,
                                                                                         null,
                                                                                         Contexts.DEFAULT)) {
                            // The statements are copied into a list so the iterator can be closed
                            // and the exact same statements removed later through the writer.
                            aVersions = Lists.newArrayList(aIterator);
                        }

                        // Zero or several version statements both count as version 0, which forces
                        // an upgrade. A non-literal object throws ClassCastException, and the
                        // catch below wraps it in a DrasatorException.
                        final int aCurrentVersion = aVersions.size() == 1 ?
                                                    Literal.intValue((Literal) aVersions.get(0).object()) : 0;

                        // if the current version is not the same as the version here, then we need
                        // to upgrade the index metadata
                        if (aCurrentVersion != VERSION) {
                            // upgrade the index metadata to the current version
                            mInfoCache.entrySet().forEach(theEntry -> {
                                // Each cached entry is replaced by an IndexInfo built from the
                                // upgraded metadata. For example, a stored version of 1 calls the
                                // function with 1 and the old options, and a missing version
                                // statement calls it with 0.
                                IndexInfo info = theEntry.setValue(IndexInfo.create(theUpgradeFunction.apply(aCurrentVersion,
                                                                                                             theEntry.getValue().getOptions())));
                                // Every entry is marked dirty so that _save rewrites all of them,
                                // not only the ones changed since the last save.
                                mDirty.add(theEntry.getKey());
                            });
                            // _save opens and commits its own connection. The upgraded catalog is
                            // therefore committed before the new version statement is written on
                            // idxConn.
                            _save();

                            // update the current version of our system info
                            try (IndexWriter aWriter = idxConn.getWriter()) {
                                // Every old version statement is removed, whether there were none,
                                // one or several. A single literal VERSION is then added in the
                                // default context.
                                aWriter.remove(MemoryStatementSource.of(aVersions));
                                aWriter.add(MemoryStatementSource.of(ImmutableList.of(Values.statement(SystemVocab.SYSTEM_INFO, SystemVocab.VERSION_PROP_URI, Values.literal(VERSION), Contexts.DEFAULT))));
                            }
                            catch (IndexException ie) {
                                // A rollback failure is attached as suppressed to the original
                                // exception, which is then rethrown and wrapped by the outer
                                // catch.
                                try {
                                    idxConn.rollback();
                                }
                                catch (IndexException rie) {
                                    ie.addSuppressed(rie);
                                }

                                throw ie;
                            }

                            // tryCommit logs a commit failure and does not throw, so init
                            // completes. The old version then stays in the index, and the next
                            // init upgrades again.
                            tryCommit(idxConn);
                        }
                    }
                }
            }
            catch (Exception ex) {
                // A DrasatorException is rethrown unchanged, and anything else is wrapped.
                Throwables.propagateIfInstanceOf(ex, DrasatorException.class);
                throw new DrasatorException("Could not load system information", ex);
            }
        }
    }

    /**
     * Stored as a literal on the Drasator resource under the lastVersionRun property; any earlier
     * value is replaced.
     */
    @Override
    public void setLastVersionRun(final String theVersion) throws DrasatorException {
        setDrasatorValue(SystemVocab.lastVersionRun, theVersion);
    }

    @Override
    public void setSystemInfoKey(final String theKey, final String theValue) throws DrasatorException {
        // SystemVocab.key rejects an invalid key with IllegalArgumentException before the index is
        // opened.
        setDrasatorValue(SystemVocab.key(theKey), theValue);
    }

    @Override
    public String getSystemInfoKey(final String theKey) throws DrasatorException {
        // The key is validated as in setSystemInfoKey. Returns null when no value is stored for
        // it.
        return getDrasatorValue(SystemVocab.key(theKey));
    }

    /**
     * Replaces all values of theProp on the Drasator resource with one plain literal, in a single
     * transaction. Existing values are read through the writer's own reader, so the lookup sees
     * the same transaction that writes.
     */
    private void setDrasatorValue(final IRI theProp, final String theValue) throws DrasatorException {
        try (IndexConnection aConn = mIndex.openConnection()) {
            aConn.begin();
            try (IndexWriter aWriter = aConn.getWriter()) {
                final Set<Statement> aRemoveGraph;
                try (CloseableIterator<Statement> aIter = Indexes.statements(aWriter.getReader(),
                                                                             SystemVocab.Drasator,
                                                                             theProp,
                                                                             null,
                                                                             Contexts.DEFAULT)) {
                    // The old statements are collected into a set and the iterator is closed
                    // before any change is made through the writer.
                    aRemoveGraph = Sets.newHashSet(aIter);
                }
                Set<Statement> aAddGraph = Sets.newHashSet(Values.statement(SystemVocab.Drasator,
                                                                            theProp,
                                                                            Values.literal(theValue)));
                // The remove comes before the add. When the new value equals the old one, the same
                // statement is in both sets, and remove-then-add leaves it in place.
                Indexes.remove(aWriter, aRemoveGraph);
                Indexes.add(aWriter, aAddGraph);
            }
            // The commit comes after the writer is closed. Any IndexException from the steps above
            // reaches the catch and is wrapped in DrasatorException.
            aConn.commit();
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void updateLastAdminTx(final UUID theUUID) {
        try {
            // The id is written into the index's own metadata, not as RDF statements.
            // getLastAdminTx reads it back from the options.
            mIndex.updateMetadata(Metadata.of(IndexOptions.LAST_COMMITTED_TX, theUUID));
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public UUID getLastAdminTx() {
        // Reads the value that updateLastAdminTx or _restore stored in the index options.
        return mIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
    }

    @Override
    public String getLastVersionRun() throws DrasatorException {
        return getDrasatorValue(SystemVocab.lastVersionRun);
    }

    /**
     * Returns the lexical form of the first object that the iterator yields for theProp on the
     * Drasator resource, or null when there is none. When several values exist, any after the
     * first are ignored.
     */
    private String getDrasatorValue(final IRI theProp) throws DrasatorException {
        try (IndexConnection aConn = mIndex.openConnection()) {
            aConn.begin();
            try (IndexReader aReader = aConn.getReader();
                 CloseableIterator<Statement> aIterator = Indexes.statements(aReader,
                                                                             SystemVocab.Drasator,
                                                                             theProp,
                                                                             null,
                                                                             Contexts.DEFAULT)) {
                if (aIterator.hasNext()) {
                    return Value.lex(aIterator.next().object());
                }
            }
            finally {
                // The read transaction is committed on every path, including the early return
                // inside the try.
                aConn.commit();
            }
        }
        catch (IndexException e) {
            throw new DrasatorException(e);
        }
    
        // Reached only when no statement matched.
        return null;
    }

    @Override
    protected void _close() throws DrasatorException {
        // A failure while closing the index is logged as a warning and not thrown. A null mIndex,
        // when init never ran, is skipped.
        try {
            if (mIndex != null) {
                mIndex.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error closing the system index: " + e.getMessage());
        }
    }

    /**
     * Copies every statement of one named graph into an immutable set, so the caller can use it
     * after the connection is closed. The read-only transaction is committed in the finally block.
     */
    private Set<Statement> getNamedGraph(final IRI graph) throws IndexException {
        try (IndexConnection idxConn = mIndex.openConnection()) {
            idxConn.begin();
            try (IndexReader aReader = idxConn.getReader();
                 CloseableIterator<Statement> aCloseableIterator = Indexes.statements(aReader, null, null, null, graph)) {
                return ImmutableSet.copyOf(aCloseableIterator);
            }
            finally {
                idxConn.commit();
            }
        }
    }

    /**
     * Counts cached entries, so additions and deletions that are not yet saved are already
     * reflected.
     */
    @Override
    public int _size() {
        return mInfoCache.size();
    }

    @Override
    protected IndexInfo _getInfo(final String theName) throws DrasatorException {
        // Returns null for a name that is not in the cache.
        return mInfoCache.get(theName);
    }

    @Override
    public <T> boolean set(final String theName, final MetaProperty<T> theDrasatorOption, final T theValue) throws DrasatorException {
        // The name is marked dirty only when the superclass reports that the value was set. The
        // change reaches the index only at the next _save.
        boolean isSet = super.set(theName, theDrasatorOption, theValue);
        if (isSet) {
            mDirty.add(theName);
        }
        return isSet;
    }

    @Override
    public void _add(final IndexInfo theInfo) throws DrasatorException {

        // An existing entry under the same name is replaced, and the name is marked dirty so that
        // _save deletes its old catalog statements and writes the new ones.
        mDirty.add(theInfo.getName());
        mInfoCache.put(theInfo.getName(), theInfo);
    }


    @Override
    public boolean _delete(final String theName) throws DrasatorException {

        // A name is marked dirty only if it was cached. A dirty name that is no longer cached
        // makes _save delete its statements and write nothing new, which is how a deletion reaches
        // the index.
        boolean isRemoved = mInfoCache.remove(theName) != null;

        if (isRemoved) {
            mDirty.add(theName);
        }

        return isRemoved;
    }

    private Set<Statement> getCatalog() throws IndexException {
        return getNamedGraph(SystemVocab.CATALOG);
    }

    @Override
    protected Collection<String> _list() throws DrasatorException {
        // A copy is returned, so callers can keep it while the cache changes.
        return Lists.newArrayList(mInfoCache.keySet());
    }

    /**
     * Rebuilds all in-memory state from the index. The cache is emptied first, so unsaved entries
     * are discarded; mDirty is left as it is.
     */
    @Override
    protected void _read() throws DrasatorException {
        try {
            mInfoCache.clear();

            // The catalog is read once into memory in its own read transaction, and every lookup
            // below works on that set.
            final Set<Statement> aCatalog = getCatalog();

            // Each subject typed SystemVocab.Index is one index entry. MetadataIO.readGraph then
            // reads that entry's metadata from the whole catalog set.
            Iterator<Statement> i = aCatalog.stream().filter(Statements.matches(null, RDF.TYPE, SystemVocab.Index)).iterator();

            while (i.hasNext()) {
                final Statement aStmt = i.next();
                final Resource aIndexResource = aStmt.subject();
    
                final Metadata aOpts = MetadataIO.readGraph(aCatalog, aIndexResource);
                final IndexInfo aInfo = IndexInfo.create(aOpts);
                // Entries are keyed by the name in their metadata. When two resources carry the
                // same name, the one read later replaces the other.
                mInfoCache.put(aInfo.getName(), aInfo);
            }

            // Stored queries and stored functions live in their own named graphs, and each is read
            // in a separate transaction.
            mStoredQueries.load(getNamedGraph(SystemVocab.StoredQuery));
            mStoredFunctions.load(getNamedGraph(SystemVocab.StoredFunction));
        }
        catch (Exception e) {
            // Any failure, checked or unchecked, is wrapped in DrasatorException.
            throw new DrasatorException(e);
        }
    }

    /**
     * Works in two phases on one connection. First it collects the catalog statements of every
     * dirty name; then it builds fresh statements for the dirty names that are still cached, and
     * applies removals and additions with one writer and one commit.
     */
    @Override
    protected void _save() throws DrasatorException {
        final Set<Statement> toDelete = new HashSet<Statement>();
        try (IndexConnection idxConn = mIndex.openConnection()) {
            idxConn.begin();
            try (IndexReader aReader = idxConn.getReader()) {
                for (final String aDirty : mDirty) {
                    // find resource to remove
                    try (CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, RDFS.LABEL, Values.literal(aDirty), SystemVocab.CATALOG)) {
                        if (aIter.hasNext()) {
                            final Resource aSubj = aIter.next().subject();

                            // traverse every resource reachable from the index resource to find
                            // all of its statements in the catalog
                            final Set<Resource> aToProcess = Sets.newHashSet();
                            final Set<Resource> aProcessed = Sets.newHashSet();

                            // aProcessed holds every resource already visited, so cycles between
                            // resources do not loop forever.
                            aProcessed.add(aSubj);
                            aToProcess.add(aSubj);

                            while (!aToProcess.isEmpty()) {
                                Resource aRes = aToProcess.iterator().next();
                                aToProcess.remove(aRes);
                                aProcessed.add(aRes);

                                try (CloseableIterator<Statement> aStatements = Indexes.statements(aReader, aRes, null, null, SystemVocab.CATALOG)) {
                                    while (aStatements.hasNext()) {
                                        final Statement aStmt = aStatements.next();

                                        toDelete.add(aStmt);

                                        // Only resource objects are followed; literals end the
                                        // path, and resources already processed are not queued
                                        // again.
                                        if (aStmt.object() instanceof Resource && !aProcessed.contains(aStmt.object())) {
                                            aToProcess.add((Resource) aStmt.object());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // The failure occurred before anything was written, so the catalog is unchanged.
                throw new DrasatorException("Could not save system catalog, there was an error removing old data", e);
            }

            final Set<Statement> aGraph = new HashSet<Statement>();
            // Only dirty names that are still cached are written; deleted names contribute only
            // removals.
            for (final IndexInfo aInfo : mInfoCache.values()) {
                if (! mDirty.contains(aInfo.getName())) {
                    continue;
                }
                // The subject is NS followed by the index name, so an index named db1 gets the IRI
                // NS + "db1". It has to match the label lookup above for the next save to find it
                // again.
                final IRI aRes = Values.iri("http://system.drasator.com/" + aInfo.getName());

                aGraph.add(Values.statement(aRes, RDF.TYPE, SystemVocab.Index));
                aGraph.add(Values.statement(aRes, RDFS.LABEL, Values.literal(aInfo.getName())));
                // The last argument turns a name that MetadataIO passes into an IRI in the same
                // system namespace.
                MetadataIO.writeGraph(aInfo.getOptions(), aGraph, aRes, n -> Values.iri("http://system.drasator.com/" + n));
            }
    
            // When there is nothing to remove or add, no write transaction is started, but mDirty
            // is still cleared below.
            if (!aGraph.isEmpty() || !toDelete.isEmpty()) {
                try {
                    try (IndexWriter aWriter = idxConn.getWriter()) {
                        // Removing before adding within one writer replaces a dirty entry's old
                        // statements. All new statements go into the CATALOG context.
                        Indexes.remove(aWriter, toDelete);
                        Indexes.add(aWriter, MemoryStatementSource.of(aGraph, SystemVocab.CATALOG));
                    }
                    idxConn.commit();
                }
                catch (IndexException ie) {
                    // The exception is rethrown after the rollback and wrapped below. mDirty is
                    // not cleared on this path, so a later _save tries the same names again.
                    idxConn.rollback();
                    throw ie;
                }
            }
            // Reached only after a successful commit or when there was nothing to write.
            mDirty.clear();
        }
        catch (IndexException ex) {
            throw new DrasatorException(ex);
        }
    }

    @Override
    public void backup(final Backup.BackupSink theBackupSink) throws DrasatorException {
        try {
            // Any DrasatorException from the backup passes through, and other failures are wrapped.
            mIndexIO.backup(mIndex, theBackupSink);
        } catch (final Exception e) {
            // Any DrasatorException from the backup is rethrown unchanged, and any other exception
            // is wrapped.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    protected String _restore(final IndexBackup theBackup) throws DrasatorException {
        final Path aTempDir;
        try {
            // The directory is created before the try, so the finally block below always has a
            // path to delete.
            aTempDir = Files2.createTempDir();
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }

        Index aTempIndex = null;
        IndexConnection aTempConn = null;
        try {
            try (IndexConnection idxConn = mIndex.openConnection()) {
                final Stopwatch aStopwatch = Stopwatch.createStarted();
                final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
                // Whatever is printed goes both to the log and into aOut, whose bytes become the
                // return value.
                final PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(RdfSystemInfo.class).buildPrintStream(), aOut));

                // The caches are emptied before the restore starts, so no entry from before the
                // restore can be saved over the restored catalog.
                mInfoCache.clear();
                mDirty.clear();

                // restore it to a temporary place
                aTempIndex = mIndexIO.restore(theBackup, aTempDir.toFile());
                aTempConn = aTempIndex.openConnection();

                // clear the system index
                idxConn.begin();
                try (IndexWriter iw = idxConn.getWriter()) {
                    // Clearing and refilling happen in the same writer and transaction, so the
                    // commit replaces the whole contents at once.
                    iw.clear();

                    // restore from temp to system index
                    aTempConn.begin();
                    try (IndexReader aTempReader = aTempConn.getReader();
                         CloseableIterator<Statement> aStatements = Indexes.statements(aTempReader)) {
                        // Every statement of the temporary index is buffered into an in-memory
                        // list before it is added.
                        Indexes.add(iw, new MemoryStatementSource(Lists.newArrayList(aStatements)));
                    }
                    finally {
                        // The temporary read transaction is committed even when the copy fails.
                        aTempConn.commit();
                    }

                    // The last committed transaction id is carried over from the backup, so
                    // getLastAdminTx afterwards reports the backup's value.
                    iw.set(IndexOptions.LAST_COMMITTED_TX, aTempIndex.getOptions().get(IndexOptions.LAST_COMMITTED_TX));
                }

                try {
                    idxConn.commit();
                }
                catch (IndexException ie) {
                    // rollbackOnError always rethrows, so a failed commit leaves this method
                    // through the catch below.
                    rollbackOnError(idxConn, ie);
                }

                aStopwatch.stop();

                // The message names the backup and the elapsed time, with the milliseconds
                // formatted by DurationFormat.LONG.
                aPrintOut.format("Successfully restored system database from %s in %s.", theBackup, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

                return new String(aOut.toByteArray(), Charsets.UTF_8);
            }
        }
        catch (final Exception ex) {
            // A DrasatorException is rethrown unchanged; anything else is wrapped.
            Throwables.throwIfInstanceOf(ex, DrasatorException.class);
            throw new DrasatorException(ex);
        }
        finally {
            // The temporary connection and index are closed and the directory is deleted on every
            // path. A failed delete is only logged.
            IndexUtils.closeQuietly(aTempConn);
            IndexUtils.closeQuietly(aTempIndex);
            try {
                Files2.deleteRecursively(aTempDir);
            }
            catch (final IOException theE) {
                LOGGER.warn("Failed to delete temporary directory: {}", aTempDir, theE);
            }
        }
    }

    /**
     * Commits, and on failure attempts a rollback and logs both errors without throwing, so a
     * caller cannot tell that the commit failed.
     */
    private void tryCommit(final IndexConnection theConn) {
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

    private class StoredQueriesImpl implements StoredQueries {

        /**
         * Map from query name to query definition. The underlying database is
         * always the most up-to-date source of truth; keeping this map synced
         * with the db is responsibility of StoredQueriesImpl.
         */
        private final ConcurrentMap<String, StoredQuery> mStoredQueries = Maps.newConcurrentMap();

        /**
         * At first load, read existing stored queries/shared from graph.
         */
        private void load(final Set<Statement> aCatalog) {
            // The map is emptied first, so a reload drops queries that are no longer in the graph.
            mStoredQueries.clear();
            // Only rdf:type StoredQuery statements in the StoredQuery context mark a query. Its
            // fields are read from the whole set, and a later query with the same name replaces an
            // earlier one.
            aCatalog.stream()
                    .filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredQuery, SystemVocab.StoredQuery))
                    .map(stmt -> readStoredQuery(stmt.subject(), aCatalog))
                    .forEach(q-> {
                         final StoredQuery query = mStoredQueries.put(q.getName(), q);
                     });
        }

        @Override
        public void clear() {
            // Removes the whole StoredQuery context in one transaction. The cache is cleared only
            // after the commit succeeds.
            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    Indexes.removeContext(idxConn, SystemVocab.StoredQuery);
                }
                catch (Exception failure) {
                    try {
                        idxConn.rollback();
                    }
                    catch (IndexException ie) {
                        failure.addSuppressed(ie);
                    }
                    
                    throw failure;
                }

                idxConn.commit();

                mStoredQueries.clear();
            }
            catch (Exception e) {
                // DrasatorException and unchecked exceptions are rethrown as they are; any other
                // exception is wrapped in a RuntimeException.
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public StoredQuery get(final String name) throws DrasatorException {
            // a full path (folders/name) names the query of that name in those folders
            final StoredQuery query = mStoredQueries.get(name.substring(name.lastIndexOf(StoredQuery.PATH_SEPARATOR) + 1));
            if (query == null || name.contains(StoredQuery.PATH_SEPARATOR) && !name.equals(StoredQuery.getFullPath(query))) {
                throw new QueryNotFoundException("Stored query not found: " + name);
            }
            return query;
        }

        @Override
        public void add(final StoredQuery query) throws DrasatorException {
            // putIfAbsent reserves the name atomically before anything is written. A duplicate
            // name throws without touching the index.
            final StoredQuery removedQuery = mStoredQueries.putIfAbsent(query.getName(), query);
            if (removedQuery != null) {
                throw QueryExistsException.create(query.getName());
            }

            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    try (IndexWriter aWriter = idxConn.getWriter()) {
                        // The statements from StoredQueryIO.toRDF are written into the StoredQuery
                        // context.
                        Indexes.add(aWriter, writeStoredQuery(query));
                    }
                }
                catch (IndexException ie) {
                    // rollbackOnError rethrows, so the catch below removes the reserved entry.
                    rollbackOnError(idxConn, ie);
                }

                // A commit failure is logged by tryCommit and not thrown, so on that path the
                // query stays in the cache.
                tryCommit(idxConn);
            }
            catch (Exception e) {
                // DrasatorException and unchecked exceptions pass through as they are. Any other
                // checked exception is wrapped in a RuntimeException.
                mStoredQueries.remove(query.getName(), query);
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void remove(final String name) throws DrasatorException {
            // The name is removed from memory first. The statements deleted are rebuilt by
            // writeStoredQuery from the cached query, so they only match the stored ones if every
            // field is unchanged since it was written.
            // a full path names the query as get does
            final StoredQuery removedQuery = mStoredQueries.remove(get(name).getName());
            // get already throws for an unknown name, so this catches a query that was removed
            // concurrently between the two calls.
            if (removedQuery == null) {
                throw new QueryNotFoundException("Stored query not found: " + name);
            }

            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    try (IndexWriter aWriter = idxConn.getWriter()) {
                        // The rebuilt statements are removed from the StoredQuery context.
                        Indexes.remove(aWriter, writeStoredQuery(removedQuery));
                    }
                }
                catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }

                // Unlike the add, a failure here does not put the query back into the cache.
                tryCommit(idxConn);
            }
            catch (Exception e) {
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            // The iterator walks the live values of the concurrent map, so adds and removes made
            // while iterating do not make it fail.
            return mStoredQueries.values().iterator();
        }

        ImmutableStoredQuery readStoredQuery(final Resource subj, final Set<Statement> theGraph) {
            return StoredQueryIO.fromRDF(subj, theGraph);
        }

        StatementSource writeStoredQuery(final StoredQuery theValue) {
            // Everything is placed in the StoredQuery context, which is the graph that _read loads
            // and clear removes.
            return new MemoryStatementSource(StoredQueryIO.toRDF(theValue), SystemVocab.StoredQuery);
        }
    }

    /**
     * Rolls back and then always rethrows ie, with any rollback failure attached as suppressed. It
     * never returns normally.
     */
    private void rollbackOnError(final IndexConnection theConn, final IndexException ie) throws IndexException {
        try {
            theConn.rollback();
        }
        catch (IndexException rie) {
            ie.addSuppressed(rie);
        }
        
        throw ie;
    }

    private class StoredFunctionsImpl implements StoredFunctions {

        /**
         * Map from function name to StoredFunction. The underlying database is always the most up-to-date source of truth;
         * keeping this map synced with the db is responsibility of StoredFunctionsImpl.
         */
        private final ConcurrentMap<String, StoredFunction> mFunctions = Maps.newConcurrentMap();

        /**
         * At startup, read existing stored functions from graph.
         */
        private void load(final Set<Statement> aCatalog) {
            // Unlike the query loader, this does not clear the map first. Each subject is cast to
            // IRI, so a stored function with a blank-node subject makes the load fail.
            aCatalog.stream()
                    .filter(Statements.matches(null, RDF.TYPE, SystemVocab.StoredFunction, SystemVocab.StoredFunction))
                    .map(stmt -> readStoredFunction((IRI) stmt.subject(), aCatalog))
                    .forEach(f -> {
                        final StoredFunction function = mFunctions.put(f.getName(), f);
                    });
        }

        @Override
        public void clear() {
            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    // Removes the whole StoredFunction context. The map is cleared only after the
                    // commit below succeeds.
                    Indexes.removeContext(idxConn, SystemVocab.StoredFunction);
                }
                catch (Exception failure) {
                    try {
                        idxConn.rollback();
                    }
                    catch (IndexException ie) {
                        failure.addSuppressed(ie);
                    }
                    
                    throw failure;
                }
                idxConn.commit();
                mFunctions.clear();
            }
            catch (Exception e) {
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public StoredFunction get(String name) throws DrasatorException {
            // The lookup uses the exact name, with no path handling as for queries.
            final StoredFunction aFunction = mFunctions.get(name);
            if (aFunction == null) {
                throw new FunctionNotFoundException("Stored function not found: " + name);
            }

            return aFunction;
        }

        @Override
        public void load(String functions) throws DrasatorException {
            // Loading from a string is not supported and always throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(StoredFunction func) throws DrasatorException {
            // The name is reserved atomically before writing, and a duplicate throws without
            // touching the index.
            final StoredFunction existingFunc = mFunctions.putIfAbsent(func.getName(), func);
            if (existingFunc != null) {
                throw new FunctionExistsException("Stored function already exists: " + func.getName());
            }

            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    try (IndexWriter aWriter = idxConn.getWriter()) {
                        Indexes.add(aWriter, writeStoredFunction(func));
                    }
                }
                catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                    
                    throw ie;
                }
                // The commit is called directly here, so a commit failure propagates to the
                // caller.
                idxConn.commit();
            }
            catch (Exception e) {
                // On any failure, including a failed commit, the reserved entry is removed, but
                // only if it still maps to this function.
                mFunctions.remove(func.getName(), func);
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void remove(final String name) throws DrasatorException {
            // The function is removed from the cache first. Its statements are then rebuilt from
            // the name and definition and deleted from the index.
            final StoredFunction removedQuery = mFunctions.remove(name);
            if (removedQuery == null) {
                throw new FunctionNotFoundException("Stored query not found: " + name);
            }

            try (IndexConnection idxConn = mIndex.openConnection()) {
                idxConn.begin();
                try {
                    try (IndexWriter aWriter = idxConn.getWriter()) {
                        Indexes.remove(aWriter, writeStoredFunction(removedQuery));
                    }
                }
                catch (IndexException ie) {
                    rollbackOnError(idxConn, ie);
                }
                // A failed commit reaches the catch below, which restores the cache entry.
                idxConn.commit();
            }
            catch (Exception e) {
                // The function is put back only if no other function has taken the name in the
                // meantime.
                mFunctions.putIfAbsent(name, removedQuery);
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public Iterator<StoredFunction> iterator() {
            return mFunctions.values().iterator();
        }

        /**
         * Uses the lexical form of the first functionExpr object of subj. When there is none, null
         * is passed to create.
         */
        public ImmutableStoredFunction readStoredFunction(final IRI subj, final Set<Statement> theGraph) {
            return ImmutableStoredFunction.create(theGraph.stream()
                                                          .filter(StatementPattern.s(subj))
                                                          .filter(aStmt -> aStmt.predicate().equals(SystemVocab.functionExpr))
                                                          .map(aStmt -> Value.lex(aStmt.object())).findFirst()
                                                          .orElse(null));
        }

        public StatementSource writeStoredFunction(final StoredFunction theValue) {
            // Function resources use a tag IRI rather than the system namespace. For example, "f"
            // gives tag:drasator:api:f.
            final Resource aSubj = Values.iri("tag:drasator:api:" + theValue.getName());
            // The graph holds an rdf:type StoredFunction statement and a functionExpr literal with
            // the definition, and it is placed in the StoredFunction context.
            final Set<Statement> aGraph = new ResourceBuilder(aSubj).addType(SystemVocab.StoredFunction)
                                                                    .addProperty(SystemVocab.functionExpr,
                                                                                 theValue.getDefinition())
                                                                    .graph();
            return new MemoryStatementSource(aGraph, SystemVocab.StoredFunction);
        }
    }

    /**
     * Constants for vocabularies
     */
    /* package */ static class SystemVocab {

        /**
         * The name space for system vocabulary
         */
        public static final String NS = "http://system.drasator.com/";

        /**
         * The URI for the Drasator system resource
         */
        public static final IRI Drasator = Values.iri("http://system.drasator.com/Drasator");

        /**
         * The URI for an index type in the system
         */
        public static final IRI Index = Values.iri("http://system.drasator.com/Index");

        /**
         * The catalog named graph URI
         */
        public static final IRI CATALOG = Values.iri("http://system.drasator.com/catalog");

        /**
         * A URI for the system info
         */
        public static final IRI SYSTEM_INFO = Values.iri("http://system.drasator.com/SystemInfo");

        /**
         * URI for version property.
         */
        public static final IRI VERSION_PROP_URI = Values.iri("http://system.drasator.com/version");

        public static final IRI evaluation = Values.iri("http://system.drasator.com/evaluation");

        public static final IRI evaluationCount = Values.iri("http://system.drasator.com/evaluationCount");

        public static final IRI licenseId = Values.iri("http://system.drasator.com/licenseId");

        /**
         * Used by setLastVersionRun and getLastVersionRun as a property of the Drasator resource.
         */
        public static final IRI lastVersionRun = Values.iri("http://system.drasator.com/lastVersionRun");

        /**
         * The property under which a named system key (e.g. the JWT audience) is stored on {@link #Drasator}
         */
        static IRI key(final String theKey) {
            // A key must start with a letter followed only by letters, digits, underscore, dot or
            // hyphen. "jwt.audience" passes, while null, "1abc" or "a b" throw
            // IllegalArgumentException.
            if (theKey == null || !theKey.matches("[A-Za-z][A-Za-z0-9_.-]*")) {
                throw new IllegalArgumentException("Not a valid system info key: " + theKey);
            }
            return Values.iri("http://system.drasator.com/" + theKey);
        }

        /**
         * Stored / shared queries
         */
        public static final IRI StoredQuery = Values.iri("http://system.drasator.com/StoredQuery");
        public static final IRI SharedQuery = Values.iri("http://system.drasator.com/SharedQuery");
        public static final IRI queryName = Values.iri("http://system.drasator.com/queryName");
        public static final IRI queryString = Values.iri("http://system.drasator.com/queryString");
        public static final IRI queryDatabase = Values.iri("http://system.drasator.com/queryDatabase");
        public static final IRI queryCreator = Values.iri("http://system.drasator.com/queryCreator");

        /**
         * Stored functions
         */
        public static final IRI StoredFunction = Values.iri("http://system.drasator.com/StoredFunction");
        /**
         * Holds a function's definition as a literal. writeStoredFunction writes it and
         * readStoredFunction reads it back.
         */
        public static final IRI functionExpr = Values.iri("http://system.drasator.com/functionExpr");
    }
}
