/*
 * Records a version history of the changes made to a database as RDF in a separate version index,
 * and supports tagging and reverting versions. beginTx creates a transaction that listens to the
 * database writer. Each added or removed quad that really changes the database is copied into a
 * per-graph additions or removals graph in the version index. prepare writes the version resource,
 * its committer, time, optional message, parent head and per-graph update records, then moves the
 * HeadVersion marker to the new version. commit or rollback closes the transaction and removes it
 * from the open-transaction map. revert walks the revisionOf chain backwards, undoing each
 * version's changes on a caller's connection. A tag is a labelled resource, and a version points
 * to it through the tag literal.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexListenerCollection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.prov.ProvVocabulary;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages versioning information for a collection of graphs
 */
final class VersioningDbImpl implements VersioningDb {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningDbImpl.class);

	/**
	 * Holds all version metadata; each version transaction, tag change and head lookup opens its
	 * own connection on it, and close() closes it.
	 */
	private final Index mVersionIndex;

	/**
	 * Single shared connection used by revert and createStatementSource; close() uses its isOpen
	 * state to decide whether anything is left to close.
	 */
	private final ConnectableIndexConnection mQueryFactory;

	/**
	 * The connection each thread queries the versions through. A connection holds one transaction at a time, so
	 * queries that run at the same time, as from several users, each need one of their own; the index closes them as
	 * it closes.
	 */
	private final ThreadLocal<ConnectableIndexConnection> mThreadQueryFactory;

	/**
	 * Transactions created by beginTx, keyed by transaction id, so that setCommitMessage can find
	 * them; each entry removes itself through mOnFinish when its transaction finishes.
	 */
	private final ConcurrentMap<UUID, VersioningTx> mOpenTransactions = Maps.newConcurrentMap();

	private final IndexIO mIndexIO;

	/**
	 * Both kinds of query connection are built over one NamespacesImpl made from theNamespaces.
	 */
	public VersioningDbImpl(Index theVersionIndex, Iterable<Namespace> theNamespaces, IndexIO theIndexIO) throws IndexException {
		super();
		mVersionIndex = theVersionIndex;
		// A connection with transactions: each query reads in a transaction of its own, so it sees the versions and tags
		// committed since the previous one.
		final NamespacesImpl aNamespaces = new NamespacesImpl(theNamespaces);
		mQueryFactory = (ConnectableIndexConnection) ConnectableIndex.txnFor(mVersionIndex.openConnection(), aNamespaces);
		// The initializer runs on each thread's first get(); the supplier cannot throw a checked
		// IndexException, so it is passed through Utilities.rethrow instead.
		mThreadQueryFactory = ThreadLocal.withInitial(() -> {
			try {
				return (ConnectableIndexConnection) ConnectableIndex.txnFor(mVersionIndex.openConnection(), aNamespaces);
			}
			catch (IndexException e) {
				throw Utilities.rethrow(e);
			}
		});
		mIndexIO = theIndexIO;
	}

	@Override
	public QueryFactory getQueryFactory() throws DrasatorException {
		// Returns the calling thread's own connection, creating it on the first call from that
		// thread.
		return mThreadQueryFactory.get();
	}

	@Override
	public synchronized void revert(DatabaseConnection mConnection, IRI theFromVersion, IRI theToVersion) throws DrasatorException {

		Preconditions.checkArgument(!theFromVersion.equals(theToVersion), "Two versions in the range cannot be equal");

		SelectQueryResult aResults = null;

		try {
			// The caller has begun the transaction on mConnection; it sets the message and commits.
			IndexUtils.doInTx(mVersionIndex, aReader -> { assertVersionExists(aReader, theFromVersion); return null; });

			// Yields one row per update record of the bound version (graph, plus optional
			// additions and removals graphs), together with its parent; a version with no updates
			// yields one row with g unbound. If theToVersion is not typed as a Version, no row
			// matches and nothing is changed.
			String aQueryStr = "SELECT * { " +
							   "  ?version a <" + VersioningVocabulary.Version + ">" +
							   "  OPTIONAL {    " +
							   "    ?version  <" + VersioningVocabulary.updates + "> ?u . " +
							   "   ?u <" + VersioningVocabulary.graph + "> ?g" +
							   "    OPTIONAL { ?u <" + VersioningVocabulary.additions + "> ?additions }" +
							   "   OPTIONAL { ?u <" + VersioningVocabulary.removals + "> ?removals }" +
							   " } OPTIONAL { ?version <" + VersioningVocabulary.revisionOf + "> ?prevVersion }}";

			Query<SelectQueryResult> aQuery = mQueryFactory.select(aQueryStr, "urn:base")
														   .parameter("version", theToVersion);

			aResults = aQuery.execute();

			// Example: with chain v1 <- v2 <- v3, from v1 and to v3, the rows of v3 are undone,
			// then v2 is queried and undone, then v1 is queried, and its first row hits the break.
			while (aResults.hasNext()) {
				BindingSet aBinding = aResults.next();

				IRI aVersionURI = aBinding.iri("version").orElse(null);
				// Breaking here leaves aResults open; the finally block closes it.
				if (aVersionURI.equals(theFromVersion)) {
					break;
				}

				IRI aGraph = aBinding.iri("g").orElse(null);

				LOGGER.debug("Reverting {} to {} ({})", aGraph, aVersionURI.localName(), aVersionURI);

				// A row without g belongs to a version with no recorded updates; only the parent
				// step below applies to it.
				if (aGraph != null) {
					// Version metadata names the default graph Contexts.DEFAULT; null is used for
					// it when the destination graph is passed on.
					if (aGraph.equals(Contexts.DEFAULT)) {
						aGraph = null;
					}

					IRI aAdditions = aBinding.iri("additions").orElse(null);
					// Undo is the inverse: statements the version added are removed, and
					// statements it removed are added back.
					if (aAdditions != null) {
						StatementSource ss = createStatementSource(aAdditions, aGraph);
						logStatements("Removing " + aAdditions, ss);
						mConnection.remove(ss);
					}

					IRI aRemovals = aBinding.iri("removals").orElse(null);
					if (aRemovals != null) {
						StatementSource ss = createStatementSource(aRemovals, aGraph);
						logStatements("Adding " + aRemovals, ss);
						mConnection.add(ss);
					}
				}

				// After a version's last row, its parent is taken from that row and the same query
				// is rerun for it. Reaching a version without a parent before theFromVersion
				// aborts the revert and rolls back.
				if (!aResults.hasNext()) {
					IRI aPrevVersionURI = aBinding.iri("prevVersion").orElse(null);
					if (aPrevVersionURI == null) {
						throw new DrasatorException("Version " + aVersionURI + " has no parent version. Aborting revert operation.");
					}

					// Nulling aResults before the re-execute means that if execute throws, finally
					// does not close the old result a second time.
					aResults.close();
					aResults = null;
					aResults = aQuery.parameter("version", aPrevVersionURI).execute();
				}
			}
		}
		catch (Exception e) {
			// Any failure rolls back the caller's connection. A rollback failure is only logged,
			// so the original error is the one that propagates.
			LOGGER.warn("Reverting to an earlier version failed, will rollback", e);
			try {
				mConnection.rollback();
			}
			catch (Exception rollbackError) {
				LOGGER.warn("Rolling back revert operation failed", rollbackError);
			}
			// A DrasatorException is rethrown as it is; any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			if (aResults != null) {
				try {
					aResults.close();
				}
				catch (QueryExecutionFailure e) {
					LOGGER.warn("Rolling back revert operation failed", e);
				}
			}
		}
	}

	/**
	 * Does nothing unless trace logging is on. It then prints the statements as N-Quads to
	 * standard output between msg and a separator line. Errors are printed, not thrown, so this
	 * logging never interrupts a revert or a tag deletion.
	 */
	private void logStatements(String msg, StatementSource ss) {
		if (!LOGGER.isTraceEnabled()) {
			return;
		}

		try {
			try (StatementIterator aIter = ss.statements()) {
				System.out.println(msg);
				RDFWriters.write(System.out, RDFFormats.NQUADS, () -> aIter, Namespaces.DEFAULT);
				System.out.println("------");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The returned source is lazy: each statements() call runs a fresh CONSTRUCT over the named
	 * graph theSourceGraph in the version index and places the results in theDestGraph, or in the
	 * default graph when that is null or the default context.
	 */
	private StatementSource createStatementSource(final Resource theSourceGraph, final Resource theDestGraph) {
		return new AbstractStatementSource() {
			@Override
			public StatementIterator statements() {
				GraphQueryResult aGraph = mQueryFactory.graph("CONSTRUCT { ?s ?p ?o } WHERE { GRAPH ?g {?s ?p ?o}}", "urn:base")
													   .parameter("g", theSourceGraph)
													   .execute();

				return new GraphQueryResultIterator(aGraph, Contexts.defaultToNull(theDestGraph));
			}
		};
	}

	/**
	 * A version counts as existing only when some statement in any context gives it type Version.
	 */
	private void assertVersionExists(IndexReader aReader, IRI theVersion) throws DrasatorException {
		if (!Indexes.find(aReader, theVersion, RDF.TYPE, VersioningVocabulary.Version, (Resource)null).hasNext()) {
			throw new DrasatorException("Unknown version: " + theVersion);
		}
	}

	@Override
	public void createTag(IRI theVersion, Literal theTag) throws DrasatorException {
		try (IndexConnection aConn = mVersionIndex.openConnection()) {
			aConn.begin();

			try (IndexReader aReader = aConn.getReader()) {
				assertVersionExists(aReader, theVersion);

				// A previous use of the tag on any version, including theVersion itself, causes a
				// failure.
				try (CloseableIterator<Statement> aPreviousTags = Indexes.statements(aReader, null, VersioningVocabulary.tag, theTag, (Resource)null)) {
					if (aPreviousTags.hasNext()) {
						throw new DrasatorException("A version has already been tagged as '" + theTag + "': " + aPreviousTags.next().subject());
					}
				}
			}

			Set<Statement> aGraph = new HashSet<>();

			// The committer is the current Shiro subject's principal, recorded as a Person with
			// that name as its label.
			String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
			Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);
			aGraph.add(Values.statement(aUser, RDF.TYPE, ProvVocabulary.Person));
			aGraph.add(Values.statement(aUser, RDFS.LABEL, Values.literal(aUsername)));

			// deleteTag finds the tag resource again through this label.
			IRI aTagURI = VersioningTerms.unique(VersioningTerms.Type.TAG);
			aGraph.add(Values.statement(aTagURI, RDF.TYPE, VersioningVocabulary.Tag));
			aGraph.add(Values.statement(aTagURI, RDFS.LABEL, theTag));
			aGraph.add(Values.statement(aTagURI, VersioningVocabulary.committer, aUser));
			aGraph.add(Values.statement(aTagURI, VersioningVocabulary.commitTime, Values.literal(new GregorianCalendar())));

			// The version is linked to the tag literal, not to aTagURI.
			aGraph.add(Values.statement(theVersion, VersioningVocabulary.tag, theTag));

			// All the tag statements are added and then committed together.
			Indexes.add(aConn, new MemoryStatementSource(aGraph));

			aConn.commit();
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void deleteTag(Literal theTag) throws DrasatorException {
		// Collects the version-to-tag statements plus all statements about one Tag resource with
		// that label, then removes them. It fails when no version carries the tag.
		try (IndexConnection aConn = mVersionIndex.openConnection()) {
			List<Statement> aStmts = Lists.newArrayList();
			aConn.begin();
			try (IndexReader aReader = aConn.getReader()) {
				try (CloseableIterator<Statement> aTaggedVersions = Indexes.statements(aReader, null, VersioningVocabulary.tag, theTag, (Resource)null)) {
					if (!aTaggedVersions.hasNext()) {
						throw new DrasatorException("Tag not found: " + theTag);
					}

					Iterators.addAll(aStmts, aTaggedVersions);

					try (CloseableIterator<Statement> aTags = Indexes.statements(aReader, null, RDFS.LABEL, theTag, (Resource)null)) {
						while (aTags.hasNext()) {
							// Only the first tag resource labelled with the tag is dropped, together
							// with every statement whose subject it is.
							Resource aTag = aTags.next().subject();
							// Resources whose label merely equals the tag text, such as a user
							// labelled with the same string, are skipped because they lack type
							// Tag.
							try (CloseableIterator<Statement> aTagTypes = Indexes.statements(aReader, aTag, RDF.TYPE, VersioningVocabulary.Tag, (Resource)null)) {
								if (!aTagTypes.hasNext()) {
									continue;
								}
							}

							LOGGER.debug("Dropping {}", aTag);

							try (CloseableIterator<Statement> aTagStmts = Indexes.statements(aReader, aTag, null, null, (Resource)null)) {
								Iterators.addAll(aStmts, aTagStmts);
							}
							break;
						}
					}
				}
			}

			// Nothing was written in this transaction, so the rollback only ends the read; the
			// removal follows after it.
			aConn.rollback();

			logStatements("Deleting tag", new MemoryStatementSource(aStmts));
			Indexes.remove(aConn, new MemoryStatementSource(aStmts));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void close() throws DrasatorException {
		if (mQueryFactory.isOpen()) {
			try {
				mQueryFactory.close();
				mVersionIndex.close();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}
	}

	@Override
	public void setCommitMessage(UUID theTxId, String theMessage) throws DrasatorException {
		VersioningTx aTx = mOpenTransactions.get(theTxId);

		if (aTx == null) {
			throw new DrasatorException(theTxId + " is not a known transaction");
		}

		aTx.setCommitMessage(theMessage);
	}

	@Override
	public void backup(Backup.BackupSink theBackupSink) throws IndexException, IOException {
		mIndexIO.backup(mVersionIndex, theBackupSink);
	}

	@Override
	public VersioningTx beginTx(UUID theTxId, IndexConnection theDbConnection) throws DrasatorException {
		VersioningTransactionImpl aTx = new VersioningTransactionImpl(theDbConnection, mVersionIndex, theTxId);
		aTx.mOnFinish = () -> mOpenTransactions.remove(theTxId, aTx);
		mOpenTransactions.put(theTxId, aTx);
		return aTx;
	}

	/**
	 * Transaction lifecycle: changes are recorded as they happen, then prepare, then commit;
	 * rollback or close ends the transaction at any point. Every ending path passes through
	 * closeWriter.
	 */
	private final static class VersioningTransactionImpl implements VersioningTx, IndexListener<Quad> {
		private String mCommitMessage;

		private DateTime mCommitTime;

		private final Index mVersionIndex;

		private final IndexConnection mVersionConn;

		private final IndexWriter mVersionWriter;

		private final IndexUpdater<Quad> mUpdater;

		/**
		 * Keyed by the changed statement's context; an entry is created on the first change to
		 * that graph.
		 */
		private final Map<Resource, GraphUpdates> mGraphUpdates = Maps.newHashMap();

		/**
		 * mQuadMapper encodes statements with the version index's dictionary, and mStmtMapper
		 * decodes quads with the database's dictionary. Because the two dictionaries differ, each
		 * change is decoded and then re-encoded.
		 */
		private final Function<Statement, Quad> mQuadMapper;

		private final Function<Quad, Statement> mStmtMapper;

		private final IndexListenerCollection<Quad> mListeners;

		private final IndexReader mDbReader;

		private final UUID mTxId;

		/**
		 * Makes prepare run once and commit only after a successful prepare.
		 */
		private boolean mPrepared = false;

		private Runnable mOnFinish;

		/**
		 * Opens a version connection and begins a transaction on it; both stay open until commit
		 * or rollback. If any step fails, the connection is closed quietly.
		 */
		private VersioningTransactionImpl(IndexConnection theDbConnection, Index theVersionIndex, UUID theTxId) throws DrasatorException {
			IndexConnection aVersionConn = null;
			try {
				mVersionIndex = theVersionIndex;
				mVersionConn = aVersionConn = theVersionIndex.openConnection();
				mVersionConn.begin();
				mVersionWriter = mVersionConn.getWriter();
				mStmtMapper = Mappings.toStatements(theDbConnection.getWriter().getMappings());
				mQuadMapper = Mappings.toQuads(mVersionWriter.getMappings());
				mUpdater = mVersionWriter.add();
				mListeners = theDbConnection.getWriter().listeners();
				mDbReader = theDbConnection.getReader();
				mListeners.add(this);
				mTxId = theTxId;
			}
			catch (IndexException e) {
				IndexUtils.closeQuietly(aVersionConn);
				throw new DrasatorException(e);
			}
		}

		public void setCommitTime(DateTime theTime) {
			mCommitTime = theTime;
		}

		@Override
		public void setCommitMessage(String theMessage) {
			mCommitMessage = theMessage;
		}

		@Override
		public void removed(Quad theElement) {
			process(theElement, false);
		}

		public void finish() {

		}

		@Override
		public void added(Quad theElement) {
			process(theElement, true);
		}

		/**
		 * Example: the first addition of (s,p,o) in graph G creates G's GraphUpdates, assigns its
		 * updates id and an additions id, and writes (s,p,o) into that additions graph. A later
		 * removal in G assigns a removals id in the same GraphUpdates. Both changes are kept.
		 */
		private void process(Quad theElement, boolean aAddition) {
			// The writer reports each quad it is asked to write, before writing it: one the database already holds
			// (or, for a removal, lacks) is no change, and the version records only the actual changes.
			if (Indexes.ask(mDbReader, theElement.getX(), theElement.getY(), theElement.getZ(), theElement.getContext()) == aAddition) {
				return;
			}

			Statement aStmt = mStmtMapper.apply(theElement);

			// The context may be null; prepare stores a null context as Contexts.DEFAULT.
			Resource aContext = aStmt.context();

			// Updates.  Just track the most recent additions/removals as we go
			MappingDictionary aDict = mVersionWriter.getMappings();

			GraphUpdates aUpdates = mGraphUpdates.get(aContext);

			if (aUpdates == null) {
				aUpdates = new GraphUpdates();
				// These ids are added to the version dictionary even if prepare never runs.
				aUpdates.uri = aDict.add(VersioningTerms.unique(VersioningTerms.Type.UPDATES));
				mGraphUpdates.put(aContext, aUpdates);
			}

			long aGraphID;

			// -3 marks an id that has not been assigned yet
			if (aAddition) {
				if (aUpdates.additions == -3L) {
					aUpdates.additions = aDict.add(VersioningTerms.unique(VersioningTerms.Type.ADDITIONS));
				}
				aGraphID = aUpdates.additions;

			}
			else {
				if (aUpdates.removals == -3L) {
					aUpdates.removals = aDict.add(VersioningTerms.unique(VersioningTerms.Type.REMOVALS));
				}
				aGraphID = aUpdates.removals;
			}

			// The fourth argument puts the copied statement into the additions or removals graph,
			// not into its original context.
			Quad aQuad = Quads.create(
					aDict.add(aStmt.subject()),
					aDict.add(aStmt.predicate()),
					aDict.add(aStmt.object()),
					aGraphID
			);

			try {
				// Listener methods cannot throw IndexException, so a write failure surfaces as an
				// unchecked exception.
				mUpdater.value(aQuad);
			}
			catch (IndexException e) {
				throw new RuntimeException("Cannot update versioning metadata");
			}
		}

		/**
		 * Reads through a separate connection in its own transaction. It returns the subject of
		 * the first HeadVersion statement found, or null when no version exists yet.
		 */
		private Resource getCurrentHead() throws IndexException {
			try (IndexConnection aConn = mVersionIndex.openConnection()) {
				return IndexUtils.doInTx(aConn, aIdxConn -> {
					try {
						try (IndexReader aReader = aIdxConn.getReader();
							 CloseableIterator<Statement> headStatements = Indexes.statements(aReader, null, RDF.TYPE, VersioningVocabulary.HeadVersion, (Resource)null)) {
							return headStatements.hasNext() ? headStatements.next().subject() : null;
						}
					}
					catch (IndexException e) {
						throw Utilities.rethrow(e);
					}
				});
			}
		}

		@Override
		public void prepare() throws DrasatorException {
			Preconditions.checkState(!mPrepared, "Cannot prepare more than once");

			try {
				String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
				// The version IRI is derived from the transaction id, so the same id always yields
				// the same version resource.
				Resource aVersion = VersioningTerms.fromTx(VersioningTerms.Type.VERSION, mTxId);
				Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);
				mUpdater.value(mQuadMapper.apply(Values.statement(aUser, RDF.TYPE, ProvVocabulary.Person)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aUser, RDFS.LABEL, Values.literal(aUsername))));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, RDF.TYPE, VersioningVocabulary.Version)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, RDF.TYPE, VersioningVocabulary.HeadVersion)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VersioningVocabulary.committer, aUser)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VersioningVocabulary.commitTime, Values.literal(new GregorianCalendar()))));

				if (mCommitMessage != null) {
					mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VersioningVocabulary.message, Values.literal(mCommitMessage))));
				}

				Resource aCurrentHead = getCurrentHead();

				if (aCurrentHead != null) {
					mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VersioningVocabulary.revisionOf, aCurrentHead)));
				}

				MappingDictionary aDict = mVersionWriter.getMappings();

				// Ids are looked up or added in the version dictionary so the update records can
				// be written directly as quads.
				long aPropType = aDict.add(RDF.TYPE);
				long aTypeUpdates = aDict.add(VersioningVocabulary.Updates);
				long aPropUpdates = aDict.add(VersioningVocabulary.updates);
				long aPropGraph = aDict.add(VersioningVocabulary.graph);
				long aPropAdditions = aDict.add(VersioningVocabulary.additions);
				long aPropRemovals = aDict.add(VersioningVocabulary.removals);
				long aVersionID = aDict.add(aVersion);

				// For each graph G this writes: version updates U, U type Updates, U graph G, and
				// U additions A and U removals R where present. revert's query reads exactly this
				// shape.
				for (Map.Entry<Resource, GraphUpdates> aEntry : mGraphUpdates.entrySet()) {

					Resource aContext = aEntry.getKey();
					GraphUpdates aUpdates = aEntry.getValue();

					mUpdater.value(Quads.create(aVersionID, aPropUpdates, aUpdates.uri));
					mUpdater.value(Quads.create(aUpdates.uri, aPropType, aTypeUpdates));
					mUpdater.value(Quads.create(aUpdates.uri, aPropGraph, aDict.add(aContext == null ? Contexts.DEFAULT : aContext)));

					// -3 means no change of that kind occurred in this graph, so no link is
					// written.
					if (aUpdates.additions != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropAdditions, aUpdates.additions));
					}

					if (aUpdates.removals != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropRemovals, aUpdates.removals));
					}
				}

				// The add updater is finished before a remove updater is opened for the head
				// marker.
				mUpdater.finish();

				// remove HeadVersion marker from previous version
				if (aCurrentHead != null) {
					IndexUpdaters.update(mVersionWriter.remove(), mQuadMapper.apply(Values.statement(aCurrentHead, RDF.TYPE, VersioningVocabulary.HeadVersion)));
				}

				mVersionConn.prepare();

				mPrepared = true;
			}
			catch (Exception e) {
				LOGGER.error("Error updating versioning database", e);

				// A DrasatorException is rethrown as it is, and anything else is wrapped.
				// mPrepared stays false, so a later commit fails its state check.
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);

				throw new DrasatorException(e);
			}
		}

		@Override
		public void commit() throws DrasatorException {
			// closeWriter runs even when the commit fails, so the listener is detached and the
			// transaction leaves the open map either way.
			Preconditions.checkState(mPrepared, "Cannot commit before prepare");

			try {
				mVersionConn.commit();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			finally {
				closeWriter();
			}
		}

		@Override
		public void rollback() throws DrasatorException {
			try {
				if (mVersionConn.isInTransaction()) {
					mVersionConn.rollback();
				}
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			finally {
				closeWriter();
			}
		}

		@Override
		public void close() {
			if (mVersionWriter.isOpen()) {
				rollback();
			}
		}

		/**
		 * The listener is removed inside try so that the reader and connection are still closed,
		 * and mOnFinish still runs, even if removal throws.
		 */
		private void closeWriter() {
			try {
				mListeners.remove(this);
			}
			finally {
				IndexUtils.closeQuietly(mDbReader);
				IndexUtils.closeQuietly(mVersionConn);
				if (mOnFinish != null) {
					mOnFinish.run();
				}
			}
		}
	}

	/**
	 * Version-dictionary ids for one database graph: its updates resource, its additions graph and
	 * its removals graph. -3 means not yet assigned; process assigns uri as soon as it creates the
	 * object.
	 */
	private static class GraphUpdates {
		private long uri = -3L;
		private long additions = -3L;
		private long removals = -3L;
	}
}
