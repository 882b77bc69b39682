package com.selrobex.drasator.versioning;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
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
import java.util.Iterator;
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
 * Provides an implementation and management of version metadata
 *
 */
final class VersioningDbImpl implements VersioningDb {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningDbImpl.class);

	/**
	 * A drasator Index which is used to store versioning metadata
	 */
	private final Index mVersionIndex;

	/**
	 * A connection which is used to query versioning metadata
	 */
	private final ConnectableIndexConnection mQueryFactory;

	/**
	 * A map of all open transactions
	 */
	private final ConcurrentMap<UUID,VersioningTx> mOpenTransactions = Maps.newConcurrentMap();

	/**
	 * An IndexIO used to manage the backup of the metadata index.
	 */
	private final IndexIO mIndexIO;

	/**
	 * Create a new versioning database over the given metadata index
	 *
	 * @param theVersionIndex The Index used to retrieve version metadata
	 * @param theNamespaces   The namespaces being used
	 * @param theIndexIO      The IndexIO used to backup/restore version metadata
	 * @throws IndexException if anything goes wrong.
	 */
	public VersioningDbImpl(final Index theVersionIndex, final Iterable<Namespace> theNamespaces, final IndexIO theIndexIO) throws IndexException {
		mVersionIndex = theVersionIndex;
		// This connection stays open for the life of the object and is closed in close().
		mQueryFactory = ConnectableIndex.of(mVersionIndex.openConnection(),
		                                    new NamespacesImpl(theNamespaces));
		mIndexIO = theIndexIO;
	}

	/**
	 * Get a reference to the query factory, which can be used to query over
	 * the underlying data
	 *
	 * @return a never null {@link QueryFactory} which is usable in this VersioningDb
	 * @throws DrasatorException if anything goes wrong
	 */
	@Override
	public QueryFactory getQueryFactory() throws DrasatorException {
		return mQueryFactory;
	}

	/**
	 * Revert the changes in the {@link com.selrobex.drasator.db.DatabaseConnection} from {@code toVersion}
	 * to {@code fromVersion}.
	 *
	 * @param theConnection the open db connection
	 * @param theFromVersion the version to revert to
	 * @param theToVersion the version to revert from
	 * @throws DrasatorException if anything goes wrong
	 */
	@Override
	public synchronized void revert(final DatabaseConnection theConnection, final IRI theFromVersion, final IRI theToVersion) throws DrasatorException {
		Preconditions.checkArgument(!theFromVersion.equals(theToVersion), "Two versions in the range cannot be equal");

		SelectQueryResult aResults = null;

		try (final IndexConnection aConn = mVersionIndex.openConnection();
		     final IndexReader aReader = aConn.getReader()) {

			assertVersionExists(aReader, theFromVersion);

			String aQueryStr = "SELECT * {\n" +
			                   "?version a <" + VersioningVocabulary.Version + ">" +
			                   "  OPTIONAL {\n" +
			                   "    ?version  <" + VersioningVocabulary.updates + "> ?u .\n" +
			                   "   ?u <" + VersioningVocabulary.graph + "> ?g\n" +
			                   "    OPTIONAL { ?u <" + VersioningVocabulary.additions + "> ?additions } \n" +
			                   "   OPTIONAL { ?u <" + VersioningVocabulary.removals + "> ?removals } \n" +
			                   "} OPTIONAL { ?version <" + VersioningVocabulary.revisionOf + "> ?prevVersion }" +
			                   "}";

			final Query<SelectQueryResult> aQuery = mQueryFactory.select(aQueryStr, "urn:base")
			                                                     .parameter("version", theToVersion);

			aResults = aQuery.execute();

			while (aResults.hasNext()) {
				BindingSet aBinding = aResults.next();

				// Stop once the version being reverted to is reached
				IRI aVersionURI = aBinding.iri("version").orElse(null);
				// Versions are undone newest first. Reaching the target stops the walk before any
				// of its own changes are undone, so the data ends at the state right after that
				// version. For example, with the chain V3 → V2 → V1, reverting to V1 undoes V3,
				// then V2, and keeps V1.
				if (aVersionURI.equals(theFromVersion)) {
					break;
				}

				IRI aGraph = aBinding.iri("g").orElse(null);
				LOGGER.debug("Reverting {} to {} ({})", aGraph, aVersionURI.localName(), aVersionURI);

				// A version that touched no graph still yields a row, with no ?g bound. Only its
				// parent link is followed.
				if (aGraph != null) {
					// The default graph is stored under Contexts.DEFAULT in the metadata (see
					// prepare) and is mapped back to null here to address the default graph of the
					// connection.
					if (aGraph.equals(Contexts.DEFAULT)) {
						aGraph = null;
					}

					IRI aAdditions = aBinding.iri("additions").orElse(null);
					if (aAdditions != null) {
						// Additions are removed and removals are added back, which inverts the
						// recorded change. statements() re-runs the CONSTRUCT on every call, so
						// the trace logging above consumes its own iterator and leaves the full
						// set for the add or remove that follows.
						StatementSource ss = createStatementSource(aAdditions, aGraph);
						logStatements("Removing " + aAdditions, ss);
						theConnection.remove(ss);
					}

					IRI aRemovals = aBinding.iri("removals").orElse(null);
					if (aRemovals != null) {
						StatementSource ss = createStatementSource(aRemovals, aGraph);
						logStatements("Adding " + aRemovals, ss);
						theConnection.add(ss);
					}
				}

				// Each query returns only the rows of one version. When they run out, the query is
				// re-run for the parent taken from revisionOf. Every row of a version carries the
				// same prevVersion, so reading it from the last binding is enough. Reaching a root
				// version without meeting the target aborts the revert.
				if (!aResults.hasNext()) {
					IRI aPrevVersionURI = aBinding.iri("prevVersion").orElse(null);

					if (aPrevVersionURI == null) {
						throw new DrasatorException("Version " + aVersionURI + " has no parent version. Aborting revert operation.");
					}

					aResults.close();
					aResults = null;
					aResults = aQuery.parameter("version", aPrevVersionURI)
					                 .execute();
				}
			}
		}
		catch (Exception e) {
			// DrasatorExceptions pass through unchanged; anything else is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			try {
				if (aResults != null) {
					aResults.close();
				}
			} catch (QueryExecutionFailure e) {
				// A failure to close is logged rather than thrown, so it cannot replace an
				// exception raised in the try block.
				LOGGER.warn("Rolling back revert operation failed", e);
			}
		}
	}

	/**
	 * Output goes to standard out as N-Quads, and only when trace logging is enabled.
	 */
	private void logStatements(final String msg, final StatementSource ss) {
		if (!LOGGER.isTraceEnabled()) {
			return;
		}

		try (StatementIterator aIter = ss.statements()) {
			System.out.println(msg);
			RDFWriters.write(System.out, RDFFormats.NQUADS, () -> aIter, Namespaces.DEFAULT);
			System.out.println("------");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return a {@link StatementSource} over the statements of the source graph, placed in the given graph.
	 *
	 * @param theSourceGraph the source graph in the query results
	 * @param theDestGraph   the destination graph to which the data is added
	 * @return a never null StatementSource
	 */
	private StatementSource createStatementSource(final Resource theSourceGraph, final Resource theDestGraph) {
		return new AbstractStatementSource() {
			@Override
			public StatementIterator statements() {
				GraphQueryResult aGraph = mQueryFactory.graph("CONSTRUCT { ?s ?p ?o } WHERE { GRAPH ?g {?s ?p ?o}}", "urn:base")
				                                       .parameter("g", theSourceGraph)
				                                       .execute();

				// Every constructed statement is rewritten into the destination graph; a null
				// destination means the default graph.
				return new GraphQueryResultIterator(aGraph, Contexts.defaultToNull(theDestGraph));

			}
		};
	}

	/**
	 * Check that a given version exists
	 * @param aReader the index reader to use for checking
	 * @param theVersion the version to check existence for
	 * @throws DrasatorException if the version does not exist
	 */
	private void assertVersionExists(final IndexReader aReader, final IRI theVersion) throws DrasatorException {
		// Matches the version's type statement in any context.
		if (!Indexes.find(aReader, theVersion, RDF.TYPE, VersioningVocabulary.Version, (Resource)null).hasNext()) {
			throw new DrasatorException("Unknown version: " + theVersion);
		}
	}

	/**
	 * Assigns a tag to the given version.
	 *
	 * @param theVersion the version to tag
	 * @param theTag     the tag name
	 * @throws DrasatorException if anything goes wrong
	 */
	@Override
	public void createTag(final IRI theVersion, final Literal theTag) throws DrasatorException {
		try (final IndexConnection aConn = mVersionIndex.openConnection();
		     final IndexReader aReader = aConn.getReader()) {

			assertVersionExists(aReader, theVersion);

			Iterator<Statement> aPreviousTags = Indexes.statements(aReader, null, VersioningVocabulary.tag, theTag, (Resource) null);

			// A tag literal may label at most one version.
			if (aPreviousTags.hasNext()) {
				throw new DrasatorException("A version has already been tagged as '" + theTag + "': " + aPreviousTags.next().subject());
			}

			Set<Statement> aGraph = new HashSet<>();

			// The committer is the current Shiro subject's principal.
			String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
			Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);

			aGraph.add(Values.statement(aUser, RDF.TYPE, ProvVocabulary.Person));
			aGraph.add(Values.statement(aUser, RDFS.LABEL, Values.literal(aUsername)));

			IRI aTagURI = VersioningTerms.unique(VersioningTerms.Type.TAG);
			aGraph.add(Values.statement(aTagURI, RDF.TYPE, VersioningVocabulary.Tag));
			aGraph.add(Values.statement(aTagURI, RDFS.LABEL, theTag));
			aGraph.add(Values.statement(aTagURI, VersioningVocabulary.committer, aUser));
			aGraph.add(Values.statement(aTagURI, VersioningVocabulary.commitTime, Values.literal(new GregorianCalendar())));
			// The tag is linked to the version by its literal value, which is what deleteTag and
			// the uniqueness check look up.
			aGraph.add(Values.statement(theVersion, VersioningVocabulary.tag, theTag));

			Indexes.add(aConn, new MemoryStatementSource(aGraph));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void deleteTag(final Literal theTag) throws DrasatorException {
		try (final IndexConnection aConn = mVersionIndex.openConnection();
		     final IndexReader aReader = aConn.getReader()) {

			List<Statement> aStmts = Lists.newArrayList();
			Iterator<Statement> aTaggedVersions = Indexes.statements(aReader, null, VersioningVocabulary.tag, theTag, (Resource) null);

			if (!aTaggedVersions.hasNext()) {
				throw new DrasatorException("Tag not found: " + theTag);
			}

			// All statements are collected before any removal, so reading finishes before the
			// index is modified.
			Iterators.addAll(aStmts, aTaggedVersions);

			// Remove all data about the node labelled with the tag
			Iterator<Statement> aTags = Indexes.statements(aReader, null, RDFS.LABEL, theTag, (Resource) null);
			// Only the first tag resource whose label equals the tag is dropped, together with every
			// statement it is the subject of.
			while (aTags.hasNext()) {
				Resource aTag = aTags.next().subject();
				if (!Indexes.statements(aReader, aTag, RDF.TYPE, VersioningVocabulary.Tag, (Resource) null).hasNext()) {
					continue;
				}

				LOGGER.debug("Dropping {}", aTag);
				Iterators.addAll(aStmts, Indexes.statements(aReader, aTag, null, null, (Resource) null));
				break;
			}

			logStatements("Deleting tag", new MemoryStatementSource(aStmts));

			Indexes.remove(aConn, new MemoryStatementSource(aStmts));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void close() throws DrasatorException {
		// Closing only while open makes repeated close calls a no-op.
		if (mQueryFactory.isOpen()) {
			try {
				mQueryFactory.close();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}
	}

	/**
	 * Set the message for the transaction going to be committed
	 *
	 * @param theTxId the transaction id whose message is being set
	 * @param theMessage the commit message
	 */
	@Override
	public void setCommitMessage(final UUID theTxId, final String theMessage) throws DrasatorException {
		// Only ids passed to beginTx are known here; any other id is rejected.
		VersioningTx aTx = mOpenTransactions.get(theTxId);
		if (aTx == null) {
			throw new DrasatorException(theTxId + " is not a known transaction");
		}
		aTx.setCommitMessage(theMessage);
	}

	@Override
	public void backup(final Backup.BackupSink theBackupSink) throws IndexException, IOException {
		mIndexIO.backup(mVersionIndex, theBackupSink);
	}

	@Override
	public VersioningTx beginTx(UUID theTxId, IndexConnection theDbConnection) throws DrasatorException {
		VersioningTransactionImpl aTx = new VersioningTransactionImpl(theDbConnection, mVersionIndex, theTxId);
		aTx.mOnFinish = () -> mOpenTransactions.remove(theTxId, aTx);
		// An existing entry with the same id is replaced.
		mOpenTransactions.put(theTxId, aTx);
		return aTx;
	}

	private static final class VersioningTransactionImpl implements VersioningTx, IndexListener<Quad> {

		private String mCommitMessage;
		private DateTime mCommitTime;
		private final Index mVersionIndex;
		private final IndexConnection mVersionConn;
		private final IndexWriter mVersionWriter;
		private final IndexUpdater<Quad> mUpdater;
		/**
		 * Keep track of the quads which are being added and removed to
		 * each graph in this update
		 */
		private final Map<Resource,GraphUpdates> mGraphUpdates = Maps.newHashMap();
		private final Function<Statement, Quad> mQuadMapper;
		private final Function<Quad, Statement> mStmtMapper;
		private final IndexListenerCollection<Quad> mListeners;
		private final UUID mTxId;
		private boolean mPrepared = false;
		private Runnable mOnFinish;

		private VersioningTransactionImpl(final IndexConnection theDbConnection, final Index theVersionIndex, UUID theTxId) throws DrasatorException {
			IndexConnection aVersionConn = null;
			try {
				mVersionIndex = theVersionIndex;
				mVersionConn = aVersionConn = theVersionIndex.openConnection();
				mVersionWriter = mVersionConn.getWriter();
				mStmtMapper = Mappings.toStatements(theDbConnection.getWriter().getMappings());
				mQuadMapper = Mappings.toQuads(mVersionWriter.getMappings());
				mVersionWriter.begin();
				mUpdater = mVersionWriter.add();

				// Registration happens last, once the writer has begun and the add updater is
				// open, because change events write straight into mUpdater.
				mListeners = theDbConnection.getWriter().listeners();
				mListeners.add(this);

				mTxId = theTxId;
			}
			catch (IndexException e) {
				IndexUtils.closeQuietly(aVersionConn);
				throw new DrasatorException(e);
			}
			catch (RuntimeException e) {
				IndexUtils.closeQuietly(aVersionConn);
				throw e;
			}
		}

		public void setCommitTime(final DateTime theTime) {
			mCommitTime = theTime;
		}

		@Override
		public void setCommitMessage(final String theMessage) {
			mCommitMessage = theMessage;
		}

		@Override
		public void removed(final Quad theElement) {
			process(theElement, false);
		}

		public void finish() {

		}

		@Override
		public void added(final Quad theElement) {
			process(theElement, true);
		}

		private void process(final Quad theElement, final boolean theAddition) {
			// Quads arrive encoded with the data database's dictionary. They are decoded with it
			// and re-encoded with the version index's dictionary, because ids are not shared
			// between the two indexes.
			Statement aStmt = mStmtMapper.apply(theElement);

			// For each graph in the update keep track of a list of added / removed triples and then handle
			// the cases when we actually hit the prepare method
			Resource aContext = aStmt.context();
			MappingDictionary aDict = mVersionWriter.getMappings();
			GraphUpdates aUpdates = mGraphUpdates.get(aContext);
			// The updates node is allocated on the first change seen in a graph. Its additions and
			// removals graphs are allocated lazily, so a graph with only additions never gets a
			// removals node.
			if (aUpdates == null) {
				aUpdates = new GraphUpdates();

				aUpdates.uri = aDict.add(VersioningTerms.unique(VersioningTerms.Type.UPDATES));
				mGraphUpdates.put(aContext, aUpdates);
			}

			long aGraphID;
			if (theAddition) {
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

			Quad aQuad = Quads.create(aDict.add(aStmt.subject()),
			                                aDict.add(aStmt.predicate()),
			                                aDict.add(aStmt.object()),
			                                aGraphID);
			try {
				mUpdater.value(aQuad);
			}
			catch (IndexException e) {
				// Listener callbacks cannot throw the checked IndexException, so the failure
				// surfaces unchecked.
				throw new RuntimeException("Cannot update versioning metadata");
			}
		}

		private Resource getCurrentHead() throws IndexException {
			try (
				IndexConnection aConn = mVersionIndex.openConnection();
				IndexReader aReader = aConn.getReader();
			) {
				Iterator<Statement> i = Indexes.statements(aReader, null, RDF.TYPE, VersioningVocabulary.HeadVersion, (Resource) null);

				return i.hasNext() ? i.next().subject() : null;
			}
		}

		@Override
		public void prepare() throws DrasatorException {
			// mPrepared is set only after the writer prepares successfully, so a failed prepare
			// leaves it false and commit is refused.
			Preconditions.checkState(!mPrepared, "Cannot prepare more than once");
			try {
				String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
				// The version IRI is derived from the transaction id, so each transaction maps to
				// exactly one version resource.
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

				// Read through a separate connection rather than mVersionWriter. A null result
				// means this is the first version and gets no revisionOf link.
				Resource aCurrentHead = getCurrentHead();
				if (aCurrentHead != null) {
					mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VersioningVocabulary.revisionOf, aCurrentHead)));
				}

				final MappingDictionary aDict = mVersionWriter.getMappings();

				final long aPropType = aDict.add(RDF.TYPE);
				final long aTypeUpdates = aDict.add(VersioningVocabulary.Updates);
				final long aPropUpdates = aDict.add(VersioningVocabulary.updates);
				final long aPropGraph = aDict.add(VersioningVocabulary.graph);
				final long aPropAdditions = aDict.add(VersioningVocabulary.additions);
				final long aPropRemovals = aDict.add(VersioningVocabulary.removals);

				long aVersionID = aDict.add(aVersion);

				for (Map.Entry<Resource, GraphUpdates> aEntry : mGraphUpdates.entrySet()) {
					Resource aContext = aEntry.getKey();
					GraphUpdates aUpdates = aEntry.getValue();

					// Update our graph version with this context
					mUpdater.value(Quads.create(aVersionID, aPropUpdates, aUpdates.uri));
					mUpdater.value(Quads.create(aUpdates.uri, aPropType, aTypeUpdates));
					// A null context is stored as Contexts.DEFAULT; revert maps it back.
					mUpdater.value(Quads.create(aUpdates.uri, aPropGraph, aDict.add(aContext == null ? Contexts.DEFAULT : aContext)));
					// -3L means no change of that kind happened in this graph, so no link is
					// written.
					if (aUpdates.additions != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropAdditions, aUpdates.additions));
					}
					if (aUpdates.removals != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropRemovals, aUpdates.removals));
					}
				}

				// The add updater is finished before the writer's remove updater is used to move
				// the HeadVersion marker off the old head.
				mUpdater.finish();

				// Remove HeadVersion from old version
				if (aCurrentHead != null) {
					IndexUpdaters.update(mVersionWriter.remove(),
					                     mQuadMapper.apply(Values.statement(aCurrentHead, RDF.TYPE, VersioningVocabulary.HeadVersion)));
				}

				mVersionWriter.prepare();

				mPrepared = true;
			}
			catch (Exception e) {
				LOGGER.error("Error updating versioning database", e);
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException(e);
			}
		}

		@Override
		public void commit() throws DrasatorException {
			Preconditions.checkState(mPrepared, "Cannot commit before prepare");
			try {
				mVersionWriter.commit();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			finally {
				// Always runs, even if commit fails, so the listener is detached and later changes
				// to the data database are no longer recorded into this transaction.
				closeWriter();
			}

		}

		@Override
		public void rollback() throws DrasatorException {
			try {
				mVersionWriter.rollback();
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
			// Rolls back only while the writer still reports open, so closing after commit or
			// rollback takes no action.
			if (mVersionWriter.isOpen()) {
				rollback();
			}
		}

		private void closeWriter() {
			try {
				// Removal sits in try so the version connection is closed even if deregistering
				// throws.
				mListeners.remove(this);
			}
			finally {
				IndexUtils.closeQuietly(mVersionConn);
				if (mOnFinish != null) {
					mOnFinish.run();
				}
			}
		}
	}

	/**
	 * Keep track of the (1. graph URI to transform update URI) & (2. Additions URI) & (3. Removals)
	 * for this graph being updated; -3L marks an id that has not been assigned yet
	 */
	private static class GraphUpdates {

		private long uri = -3L;
		private long additions = -3L;
		private long removals = -3L;
	}
}
