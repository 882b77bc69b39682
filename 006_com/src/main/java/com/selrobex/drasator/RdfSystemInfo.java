/*
 * Keeps a catalog of IndexInfo records in the system index as RDF, plus one lastVersionRun triple.
 * Lookups, listing and size are answered from an in-memory map keyed by index name. add, set and
 * delete change only that map and mark the name dirty. _read reloads the persisted entries from
 * the catalog context, and _save rewrites the stored triples for dirty names only, then clears the
 * dirty set. init must run before the shared connection is used: it gets the index from the
 * provider and opens a long-lived connection. _restore replaces the whole system index with the
 * contents of a backup.
 */
package com.selrobex.drasator;

import com.selrobex.common.collect.Maps2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.model.SetGraph;
import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import info.aduna.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Stores the {@code IndexInfo} objects as RDF in the system index.</p>
 */
@Singleton
final class RdfSystemInfo extends AbstractSystemInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfo.class);

	/**
	 * The current version of the {@link SystemInfo} format.
	 */
	private static final int VERSION = 1;

	/**
	 * The provider of the {@link Index} to use
	 */
	private final Provider<Index> mIndexProvider;

	/**
	 * The system index
	 */
	private Index mIndex;

	/**
	 * The connection to read/write data
	 */
	private IndexConnection mIndexConnection;

	/**
	 * Cache of the data held within the system index.
	 */
	private final Map<String, IndexInfo> mInfoCache = Maps.newHashMap();

	/**
	 * Contains all of the names of the modified indexes.
	 */
	private final Set<String> mDirty = Sets.newHashSet();

	/**
	 * The implementation of the backup support
	 */
	private final IndexIO mIndexIO;

	/**
	 * <p>Create the system info backed by the system index.</p>
	 *
	 * @param theIndex the provider of the system {@link Index}
	 * @param theIndexIO the {@link IndexIO} that will be used to backup the system index
	 */
	@Inject
	RdfSystemInfo(@Named("system.index") Provider<Index> theIndex, IndexIO theIndexIO) {
	    mIndexProvider = theIndex;
	    mIndexIO = theIndexIO;
    }

	/**
	 * Runs once: gets the system index from the provider and opens the long-lived connection used
	 * by the catalog methods. Later calls do nothing while mIndex is set. A DrasatorException from
	 * the provider passes through unchanged; other failures are wrapped.
	 */
	private void init() throws DrasatorException {
	    if (mIndex == null) {
	        try {
	            mIndex = mIndexProvider.get();
	            mIndexConnection = mIndex.openConnection();
	        }
	        catch (Exception e) {
	            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
	            throw new DrasatorException("Could not load system information", e);
	        }
        }
    }

	@Override
	public long getLastCommitId() {
	    try {
	        init();
	    }
	    catch (DrasatorException e) {
	        throw Throwables.propagate(e);
	    }
	    // Propagate turns the checked exception into an unchecked one, because this method
	    // declares none.
	    return mIndex.getOptions().get(IndexOptions.LAST_COMMIT_ID);
	}

	@Override
	public String getLastVersionRun() throws DrasatorException {
		init();

		IndexConnection aConn = null;

		try {
			aConn = mIndex.openConnection();
			final IndexReader aReader = aConn.getReader();

			// The statements are read from the default context, not the catalog. If several values
			// exist, the first one the iterator returns is used.
			final Iterator<Statement> aIterator = Indexes.statements(aReader, SystemVocab.ontology().Drasator, SystemVocab.ontology().lastVersionRun, null, Contexts.DEFAULT);

			if (!aIterator.hasNext()) {
				return null;
			}

			return aIterator.next().getObject().stringValue();
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}

	@Override
	public void setLastVersionRun(final String theVersion) throws DrasatorException {
		init();
		IndexConnection aConn = null;

		try {
			aConn = mIndex.openConnection();
			final IndexWriter aWriter = aConn.getWriter();
			aWriter.begin();

			// remove triples which may exist
			final Graph aRemoveGraph = Graphs.newGraph(Indexes.statements(aWriter.getReader(), SystemVocab.ontology().Drasator, SystemVocab.ontology().lastVersionRun, null, Contexts.DEFAULT));

			final Graph aAddGraph = Graphs.newGraph(DrasatorValueFactory.instance().createStatement(SystemVocab.ontology().Drasator,
			                                                                                  SystemVocab.ontology().lastVersionRun,
			                                                                                  DrasatorValueFactory.instance().createLiteral(theVersion)));
			Indexes.remove(aWriter, aRemoveGraph);
			Indexes.add(aWriter, aAddGraph);

			aWriter.commit();
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
		finally {
			IndexUtils.closeQuietly(aConn);
		}
	}

	/**
	 * <p>Close the system info by closing the connection and the underlying index.</p>
	 */
	@Override
    protected void _close() throws DrasatorException {
		// The connection is closed before the index it belongs to. An error while closing the
		// index is only logged, so _close does not throw for it.
		IndexUtils.closeQuietly(mIndexConnection);

		try {
			if (mIndex != null) {
				mIndex.close();
			}
		}
		catch (IndexException e) {
			LOGGER.warn("There was an error closing the system index: " + e.getMessage());
		}
	}

	private Graph getCatalog() throws IndexException {
	    IndexReader aReader = mIndexConnection.getReader();
	    try {
	        // The statements are copied into a graph so they can still be used after the reader is
	        // closed in finally.
	        return Graphs.newContextGraph(Indexes.statements(aReader, null, null, null, SystemVocab.ontology().CATALOG));
	    }
	    finally {
	        IndexUtils.closeQuietly(aReader);
	    }
    }

	@Override
    public int _size() {
	    return mInfoCache.size();
    }

	@Override
	protected IndexInfo _getInfo(final String theName) throws DrasatorException {
		return mInfoCache.get(theName);
	}

	@Override
	public <T> boolean set(final String theName, final MetaProperty<T> theDrasatorOption, final T theValue) throws DrasatorException {
		// The name is marked dirty before delegating, even if the superclass then returns false.
		mDirty.add(theName);
		return super.set(theName, theDrasatorOption, theValue);
	}

	@Override
    public void _add(IndexInfo theInfo) throws DrasatorException {
	    mDirty.add(theInfo.getName());
	    mInfoCache.put(theInfo.getName(), theInfo);
    }

	@Override
    public boolean _delete(String theName) throws DrasatorException {
	    mDirty.add(theName);
	    // Returns whether an entry existed, but the name is marked dirty in either case.
	    return (mInfoCache.remove(theName) != null);
    }

	@Override
	protected Collection<String> _list() throws DrasatorException {
		// A copy, so callers can change the returned list without touching the cache.
		return Lists.newArrayList(mInfoCache.keySet());
	}

	@Override
	protected void _read() throws DrasatorException {
		// Entries marked persist are dropped and reloaded from the index. Entries not marked
		// persist stay in the cache unless a stored entry with the same name overwrites them. Keys
		// are collected first so that the map is not changed while its key set is being iterated.
		final Set<String> toRemove = Sets.newHashSet();
		for (String aKey : mInfoCache.keySet()) {
			if (mInfoCache.get(aKey).isPersist()) {
				toRemove.add(aKey);
			}
		}

		Maps2.removeKeys(mInfoCache, toRemove);

		Iterable<IndexInfo> aInfos = readInfos();

		for (IndexInfo aInfo : aInfos) {
			mInfoCache.put(aInfo.getName(), aInfo);
		}
	}

	/**
	 * Every subject typed as Index in the catalog becomes one IndexInfo. Any failure here, init's
	 * included, comes out wrapped in a new DrasatorException.
	 */
	private Iterable<IndexInfo> readInfos() throws DrasatorException {
		try {
			init();

			List<IndexInfo> aResult = Lists.newArrayList();

			final Graph aCatalog = getCatalog();
			// Each subject typed as an Index in the catalog becomes one IndexInfo, built from all
			// that subject's catalog triples by MetadataIO.readGraph.
			Iterator<Statement> i = Graphs.filter(aCatalog, null, RDF.TYPE, SystemVocab.ontology().Index).iterator();

			while (i.hasNext()) {
				Statement aStmt = i.next();

				Resource aIndexResource = aStmt.getSubject();

				Metadata aOpts = MetadataIO.readGraph(aCatalog, aIndexResource);
				IndexInfo aInfo = IndexInfo.create(aOpts);
				aResult.add(aInfo);
			}

			return aResult;
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	protected void _save() throws DrasatorException {
		init();
		IndexWriter aWriter = null;

		// First, collect the old triples of all modified indexes so they can be removed
		final IndexReader aReader = mIndexConnection.getReader();
		final Graph toDelete = Graphs.contextGraph();
		try {
			for (String aDirty : mDirty) {
				// Old entries are found through their rdfs:label literal. Only the first subject
				// with that label is collected, and then all of its catalog triples are collected.
				Iterator<Statement> aIter = Indexes.statements(aReader, null, RDFS.LABEL, Values.literal(aDirty), SystemVocab.ontology().CATALOG);

				if (aIter.hasNext()) {
					toDelete.addAll(Graphs.newGraph(Indexes.statements(aReader, aIter.next().getSubject(), null, null, SystemVocab.ontology().CATALOG)));
				}
			}
		}
		catch (Exception e) {
			throw new DrasatorException("Could not save system catalog, there was an error removing old data", e);
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}

		try {
			Graph aGraph = new SetGraph();

			for (IndexInfo aInfo : mInfoCache.values()) {
				// Only dirty names are written. For example, with "a" and "b" cached and only "a"
				// dirty, the graph gets the version triple plus a fresh blank node typed Index
				// with label "a" and its metadata, while "b"'s stored triples are left as they
				// are.
				if (!mDirty.contains(aInfo.getName())) {
					continue;
				}

				// Each save gives the entry a new blank node, so the triples added here never
				// coincide with the old subject's triples that are removed in the same
				// transaction.
				final Resource aRes = Values.bnode();

				aGraph.add(SystemVocab.ontology().SYSTEM_INFO, SystemVocab.ontology().VERSION_PROP_URI, Values.literal(VERSION));
				aGraph.add(aRes, RDF.TYPE, SystemVocab.ontology().Index);
                aGraph.add(aRes, RDFS.LABEL, Values.literal(aInfo.getName()));

				MetadataIO.writeGraph(aInfo.getOptions(), aGraph, aRes, SystemVocab.ontology());
			}

			// Nothing to add and nothing to remove: the dirty set is cleared without opening a
			// write transaction.
			if (aGraph.isEmpty() && toDelete.isEmpty()) {
				mDirty.clear();
				return;
			}

			aWriter = mIndexConnection.getWriter();
			aWriter.begin();

			Indexes.add(aWriter, Graphs.withContext(aGraph, SystemVocab.ontology().CATALOG));
 
			Indexes.remove(aWriter, toDelete);

			aWriter.commit();
			mDirty.clear();
		}
		catch (Exception e) {
			// If the rollback itself fails, its DrasatorException leaves this method instead of
			// the "Could not save" one.
			tryRollback(aWriter);
			throw new DrasatorException("Could not save system catalog", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
			// The dirty set is emptied only once the changes have been stored.
		}
	}

	/**
	 * A failed rollback is logged and rethrown as a DrasatorException.
	 */
	private void tryRollback(IndexWriter theWriter) throws DrasatorException {
		try {
			// The writer is still null when the failure came before getWriter, so there is nothing
			// to roll back.
			if (theWriter != null) {
				theWriter.rollback();
			}
		}
		catch (IndexException e1) {
			LOGGER.warn("There was an error while rolling back changes, system index could be corrupted.", e1);
			throw new DrasatorException(e1);
		}
	}

	@Override
	public void backup(Backup.BackupSink theBackupSink) throws DrasatorException {
		try {
			// DrasatorException thrown by the IndexIO passes through unchanged; anything else is
			// wrapped.
			mIndexIO.backup(mIndex, theBackupSink);
		}
		catch(Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	protected String _restore(final Backup theBackup) throws DrasatorException {
		final File aTermpDir = Files.createTempDir();

		Index aTempIndex = null;
		IndexConnection aTempConn = null;
		IndexReader aTempReader = null;
		IndexWriter aWriter = null;

		try {
			Stopwatch aStopwatch = Stopwatch.createStarted();
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			// Progress text goes to System.out and also into a buffer. The buffer, with the final
			// success line, is returned as the result.
			PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(System.out, aOut));

			// The cache and dirty set are emptied before the restore begins, so a failure part way
			// leaves them empty until the next read.
			mInfoCache.clear();

			mDirty.clear();

			// The backup is first unpacked into a temporary index. Its statements are then copied
			// into the live system index inside one transaction that clears the live index first.
			aTempIndex = mIndexIO.restore(theBackup, aTermpDir, aPrintOut);

			aTempConn = aTempIndex.openConnection();

			aTempReader = aTempConn.getReader();

			aWriter = mIndexConnection.getWriter();

			aWriter.begin();

			aWriter.clear();

			Indexes.add(aWriter, new MemoryStatementSource(Indexes.statements(aTempReader)));

			aWriter.commit();

			aStopwatch.stop();

			aPrintOut.format("Successfully restored system database from %s in %s.", theBackup, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

	    	return new String(aOut.toByteArray(), Charsets.UTF_8);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// The temporary reader, connection and index are closed before the temporary folder is
			// deleted. A folder that cannot be deleted is only logged.
			IndexUtils.closeQuietly(aTempReader);
			IndexUtils.closeQuietly(aTempConn);
			IndexUtils.closeQuietly(aTempIndex);

			if (!FileUtil.deltree(aTermpDir)) {
				LOGGER.warn("Failed to delete temporary folder: {}", aTermpDir);
			}
			IndexUtils.closeQuietly(aWriter);
		}
	}

	private static class SystemVocab extends Vocabulary {

		/**
		 * Created on the first ontology() call and then shared. Every term below is a URI built by
		 * term() under the namespace passed to the superclass.
		 */
		private static SystemVocab VOCAB;
		private SystemVocab() {
			super("http://system.vendor.example/", DrasatorValueFactory.instance());
		}

		public static SystemVocab ontology() {
			if (VOCAB == null) {
				VOCAB = new SystemVocab();
			}

			return VOCAB;
		}

		public final URI Drasator = term("Drasator");

		public final URI Index = term("Index");
		public final URI CATALOG = term("catalog");
		public final URI SYSTEM_INFO = term("SystemInfo");

		public final URI VERSION_PROP_URI = term("version");

		public final URI evaluation = term("evaluation");
		public final URI evaluationCount = term("evaluationCount");
		public final URI licenseId = term("licenseId");

		public final URI lastVersionRun = term("lastVersionRun");
	}
}
