/*
 * Records the change history of a database as RDF versioning metadata in a separate index, and
 * undoes changes by replaying that history backwards. A Listener, made once through
 * createListener, receives each added or removed quad of a database transaction and copies it into
 * a per-graph additions or removals graph in the versioning index. On commit it writes a new
 * Version linked to those graphs, its committer and the prior head, then moves the HeadVersion
 * type onto it. revert reads these records through the query factory and walks from the target
 * version back along revisionOf links, applying each recorded change in reverse. Tags are stored
 * in the same index as labels tied to versions.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.GraphQueryResultIteration;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.prov.ProvVocabulary;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class VersioningDbImpl implements VersioningDb {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningDbImpl.class);
	private static final VersioningVocabulary VOCAB = VersioningVocabulary.INSTANCE;
	private final IndexConnection mVersionConn;
	private boolean mClosed = false;
	private Listener mListener;
	private final QueryFactory mQueryFactory;

	/**
	 * Queries built by the factory run against the versioning index, so every query in this class
	 * reads version metadata, not database contents.
	 */
	public VersioningDbImpl(final IndexConnection theConn, final Iterable<Namespace> theNamespaces) {
		mVersionConn = theConn;
		mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConn, theNamespaces));
	}

	@Override
	public QueryFactory getQueryFactory() throws DrasatorException {
		return mQueryFactory;
	}

	@Override
	public void revert(final DatabaseConnection mConnection, final URI theFromVersion, final URI theToVersion, final String theMsg) throws DrasatorException {
		assertVersionExists(theFromVersion);

		Preconditions.checkArgument(!theFromVersion.equals(theToVersion), "Two versions in the range cannot be equal");

		TupleQueryResult aResults = null;

		try {
			mConnection.begin();
			// The message goes to the current listener field, so a listener must already exist; if
			// none does, the failure is caught below and the transaction is rolled back.
			mListener.setCommitMessage(theMsg);

			// A version yields one row per recorded graph update, or one row with ?g unbound if it
			// has none; ?prevVersion repeats on every row of that version.
			String aQueryStr = "SELECT * {" +
			                   " ?version a <" + VOCAB.Version + "> " +
			                   " OPTIONAL { " +
			                   "   ?version  <" + VOCAB.updates +"> ?u ." +
			                   "   ?u <" + VOCAB.graph + "> ?g " +
			                   "   OPTIONAL { ?u <" + VOCAB.additions + "> ?additions }" +
			                   "   OPTIONAL { ?u <" + VOCAB.removals + "> ?removals }" +
			                   " }" +
			                   " OPTIONAL { ?version <" + VOCAB.revisionOf + "> ?prevVersion }" +
			                   "}";

			Query<TupleQueryResult> aQuery = mQueryFactory.select(aQueryStr, "urn:base").parameter("version", theToVersion);

			aResults = aQuery.execute();

			while (aResults.hasNext()) {
				BindingSet aBinding = aResults.next();

				URI aVersionURI = (URI) aBinding.getValue("version");

				// Reaching theFromVersion ends the walk before any of its rows are applied.
				if (aVersionURI.equals(theFromVersion)) {
					break;
				}

				URI aGraph = (URI) aBinding.getValue("g");

				LOGGER.debug("Reverting {} to {} ({})", aGraph, aVersionURI.getLocalName(), aVersionURI);

				if (aGraph != null) {
					// Updates of the default graph are recorded under Contexts.DEFAULT; mapping it
					// to null sends the replayed statements into the default context.
					if (aGraph.equals(Contexts.DEFAULT)) {
						aGraph = null;
					}

					URI aAdditions = (URI) aBinding.getValue("additions");

					// An addition is undone by removing the statements held in its additions
					// graph.
					if (aAdditions != null) {
						StatementSource ss = createStatementSource(aAdditions, aGraph);

						logStatements("Removing " + aAdditions, ss);
						mConnection.remove(ss);
					}

					URI aRemovals = (URI) aBinding.getValue("removals");

					// A removal is undone by re-adding the statements held in its removals graph.
					if (aRemovals != null) {
						StatementSource ss = createStatementSource(aRemovals, aGraph);

						logStatements("Adding " + aRemovals, ss);
						mConnection.add(ss);
					}
				}

				// Once a version's rows run out, the same query is rerun for its parent. Example:
				// V3 revisionOf V2 revisionOf V1 with from = V1 undoes all V3 rows, then all V2
				// rows, then stops on the first V1 row.
				if (!aResults.hasNext()) {
					URI aPrevVersionURI = (URI) aBinding.getValue("prevVersion");

					if (aPrevVersionURI == null) {
						// The walk reached a root version without meeting theFromVersion, so it is
						// not an ancestor of theToVersion and the revert aborts.
						throw new DrasatorException("Version " + aVersionURI + " has no parent version. Aborting revert operation.");
					}

					aResults = (TupleQueryResult) aQuery.parameter("version", aPrevVersionURI).execute();
				}
			}

			mConnection.commit();
		}
		catch (Exception e) {
			LOGGER.warn("Reverting to an earlier version failed, will rollback", e);
			try {
				mConnection.rollback();
			}
			catch (Exception e1) {
				LOGGER.warn("Rolling back revert operation failed", e1);
			}
			// A DrasatorException is rethrown unchanged; any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			try {
				if (aResults != null) {
					aResults.close();
				}
			} catch (QueryEvaluationException e) {
				LOGGER.warn("Rollling back revert operation failed", e);
			}
		}
	}

	/**
	 * Dumps the statements as N-Quads to standard output, but only when trace logging is enabled,
	 * so the statement source is not iterated otherwise.
	 */
	private void logStatements(final String msg, final StatementSource ss) {
		if (!LOGGER.isTraceEnabled()) {
			return;
		}
		try {
			System.out.println(msg);
			RDFWriters.write(ss.iteration(), RDFFormat.NQUADS, Namespaces.DEFAULT, System.out);
			System.out.println("------");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The returned source runs its CONSTRUCT each time iteration() is called, reading the named
	 * graph theSourceGraph from the versioning index and giving every statement theDestGraph as
	 * context. A default-graph destination becomes null. Query failures surface as IOException
	 * because iteration() may throw only that.
	 */
	private StatementSource createStatementSource(final Resource theSourceGraph, final Resource theDestGraph) {
		return new AbstractStatementSource() {
			@Override
			public StatementIteration iteration() throws IOException {
				try {
					GraphQueryResult aGraph = null;

					aGraph= mQueryFactory.graph("CONSTRUCT { ?s ?p ?o } WHERE { GRAPH ?g {?s ?p ?o}}", "urn:base")
								.parameter("g", theSourceGraph)
								.execute();

					return new GraphQueryResultIteration(aGraph, Contexts.defaultToNull(theDestGraph));
				}
				catch (Exception e) {
					throw new IOException(e);
				}
			}
		};
	}

	private void assertVersionExists(final URI theVersion) throws DrasatorException {
		IndexReader aReader = null;

		try {
			aReader = mVersionConn.getReader();
			// A version exists only if the index holds an rdf:type Version statement for it.
			if (!Indexes.find(aReader, theVersion, RDF.TYPE, VOCAB.Version, null).hasNext()) {
				throw new DrasatorException("Unknown version: " + theVersion);
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public void createTag(final URI theVersion, final Literal theTag) throws DrasatorException {
		assertVersionExists(theVersion);

		IndexReader aReader = null;

		try {
			aReader = mVersionConn.getReader();

			Iterator<Statement> aPreviousTags = Indexes.statements(aReader, null, VOCAB.tag, theTag, null);

			if (aPreviousTags.hasNext()) {
				throw new DrasatorException("A version has already been tagged as '" + theTag + "': " + aPreviousTags.next().getSubject());
			}

			Graph aGraph = Graphs.newGraph();
			// The committer is the principal of the current security subject, so a subject with a
			// principal is required here.
			String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
			Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);
			aGraph.add(aUser, RDF.TYPE, ProvVocabulary.INSTANCE.Person);
			aGraph.add(aUser, RDFS.LABEL, Values.literal(aUsername));
			URI aTagURI = VersioningTerms.unique(VersioningTerms.Type.TAG);
			aGraph.add(aTagURI, RDF.TYPE, VOCAB.Tag);
			aGraph.add(aTagURI, RDFS.LABEL, theTag);
			aGraph.add(aTagURI, VOCAB.committer, aUser);
			aGraph.add(aTagURI, VOCAB.commitTime, Values.literal(new GregorianCalendar()));
			aGraph.add(theVersion, VOCAB.tag, theTag);

			Indexes.add(mVersionConn, new MemoryStatementSource(aGraph));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Drops a version tag; fails if the tag does not exist.
	 */
	@Override
	public void deleteTag(final Literal theTag) throws DrasatorException {
		IndexReader aReader = null;

		try {
			aReader = mVersionConn.getReader();
			List<Statement> aStmts = Lists.newArrayList();

			// Every version carrying this tag literal is collected, so all such links are dropped
			// together.
			Iterator<Statement> aTaggedVersions = Indexes.statements(aReader, null, VOCAB.tag, theTag, null);
			if (!aTaggedVersions.hasNext()) {
				throw new DrasatorException("Tag not found: " + theTag);
			}

			Iterators.addAll(aStmts, aTaggedVersions);

			// Only the first resource whose rdfs:label equals the literal is taken as the tag, and
			// all statements with it as subject are removed.
			Iterator<Statement> aTags = Indexes.statements(aReader, null, RDFS.LABEL, theTag, null);
			if (aTags.hasNext()) {
				Resource aTag = aTags.next().getSubject();
				LOGGER.debug("Dropping {}", aTag);
				Iterators.addAll(aStmts, Indexes.statements(aReader, aTag, null, null, null));
			}

			logStatements("Deleting tag", new MemoryStatementSource(aStmts));

			Indexes.remove(mVersionConn, new MemoryStatementSource(aStmts));
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		} finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public void close() throws DrasatorException {
		// mClosed makes repeated calls close the versioning connection only once.
		if (!mClosed) {
			mClosed = true;
			try {
				mVersionConn.close();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
		}
	}

	@Override
	public void setCommitMessage(final String theMessage) {
		// Only valid between createListener and the listener's commit or rollback, which clear
		// mListener.
		Preconditions.checkState(mListener != null, "No listener created");
		mListener.setCommitMessage(theMessage);
	}

	@Override
	public VersioningIndexListener createListener(final IndexConnection theDbConnection) throws DrasatorException {
		// Only one listener may exist at a time; a new one can be created only after the previous
		// one commits or rolls back.
		Preconditions.checkState(mListener == null, "Listener already created");

		mListener = new Listener(theDbConnection);

		return mListener;
	}

	// -3 marks an id that has not been assigned yet
	private static class GraphUpdates {
		/**
		 * uri is the dictionary id of the updates resource for one graph. Its additions and
		 * removals graphs get ids only when first needed, so a graph that only gained statements
		 * never gets a removals graph.
		 */
		private long uri = -3L;
		private long additions = -3L;
		private long removals = -3L;
	}

	private final class Listener implements VersioningIndexListener {
		private String mCommitMessage;
		private DateTime mCommitTime;
		private IndexWriter mVersionWriter = null;
		private IndexReader mDbReader = null;
		private IndexUpdater<Quad> mUpdater;
		/**
		 * Keyed by statement context, with null standing for the default graph.
		 */
		private Map<Resource, GraphUpdates> mGraphUpdates = Maps.newHashMap();
		/**
		 * The version that was head when the listener was created; the new version becomes its
		 * revision, and it loses the HeadVersion type on commit.
		 */
		private Resource mCurrentHead;
		private final Function<Statement, Quad> mQuadMapper;
		private final Function<Quad, Statement> mStmtMapper;

		/**
		 * Opens a writer on the versioning index and a reader on the database. The two indexes use
		 * separate dictionaries, so mStmtMapper decodes incoming database quads and mQuadMapper
		 * encodes statements for the versioning index. mUpdater is set last, so a null value in
		 * finally means setup failed and both resources are closed.
		 */
		private Listener(final IndexConnection theDbConnection) throws DrasatorException {
			try {
				mVersionWriter = mVersionConn.getWriter();

				mDbReader = theDbConnection.getReader();
				mStmtMapper = Mappings.toStatements(mDbReader.getMappings());
				mQuadMapper = Mappings.toQuads(mVersionWriter.getMappings());

				Iterator<Statement> i = Indexes.statements(mVersionWriter.getReader(), null, RDF.TYPE, VersioningDbImpl.VOCAB.HeadVersion, null);
				// If several resources carry HeadVersion, whichever is found first becomes the
				// head.
				mCurrentHead = i.hasNext() ? i.next().getSubject() : null;

				mVersionWriter.begin();
				mUpdater = mVersionWriter.add();
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			finally {
				if (mUpdater == null) {
					IndexUtils.closeQuietly(mDbReader);
					IndexUtils.closeQuietly(mVersionWriter);
				}
			}
		}

		public void setCommitMessage(final String theMsg) {
			mCommitMessage = theMsg;
		}

		public void setCommitTime(final DateTime theTime) {
			mCommitTime = theTime;
		}

		@Override
		public void removed(final Quad theElement) {
			process(theElement, false);
		}

		@Override
		public void finish() {
		}

		@Override
		public void added(final Quad theElement) {
			process(theElement, true);
		}

		@Override
		public void updated(final Quad theOldElement, final Quad theNewElement) {
			assert false : "Illegal state";
		}

		/**
		 * Decodes the quad with the database dictionary and re-encodes it with the versioning
		 * dictionary, filing it under the graph's additions or removals id. Example: the first
		 * addition in graph G allocates ids for G's updates resource and its additions graph, and
		 * later additions in G reuse them. A removal in G then allocates only a removals id.
		 */
		private void process(final Quad theElement, final boolean theAddition) {
			Statement aStmt = mStmtMapper.apply(theElement);
			Resource aContext = aStmt.getContext();

			MappingDictionary aDict = mVersionWriter.getMappings();

			GraphUpdates aUpdates = mGraphUpdates.get(aContext);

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

			Quad aQuad  = Quads.create(aDict.add(aStmt.getSubject()), aDict.add(aStmt.getPredicate()), aDict.add(aStmt.getObject()), aGraphID);

			try {
				mUpdater.value(aQuad);
			} catch (IndexException e) {
				// wrap
				throw new RuntimeException("Cannot update versioning metadata");
			}
		}

		@Override
		public void commit() throws DrasatorException {
			try {
				String aUsername = SecurityUtils.getSubject().getPrincipal().toString();
				Resource aVersion = VersioningTerms.unique(VersioningTerms.Type.VERSION);
				Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);

				mUpdater.value(mQuadMapper.apply(Values.statement(aUser, RDF.TYPE, ProvVocabulary.INSTANCE.Person)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aUser, RDFS.LABEL, Values.literal(aUsername))));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, RDF.TYPE, VOCAB.Version)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, RDF.TYPE, VOCAB.HeadVersion)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VOCAB.committer, aUser)));
				mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VOCAB.commitTime, Values.literal(new GregorianCalendar()))));

				if (mCommitMessage != null) {
					mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VOCAB.message, Values.literal(mCommitMessage))));
				}

				if (mCurrentHead != null) {
					mUpdater.value(mQuadMapper.apply(Values.statement(aVersion, VOCAB.revisionOf, mCurrentHead)));
				}

				MappingDictionary aDict = mVersionWriter.getMappings();
				final long aPropUpdates = aDict.add(VOCAB.updates);
				final long aPropGraph = aDict.add(VOCAB.graph);
				final long aPropAdditions = aDict.add(VOCAB.additions);
				final long aPropRemovals = aDict.add(VOCAB.removals);
				final long aVersionID = aDict.add(aVersion);

				for (Map.Entry<Resource, GraphUpdates> aEntry : mGraphUpdates.entrySet()) {
					Resource aContext = aEntry.getKey();
					GraphUpdates aUpdates = aEntry.getValue();

					mUpdater.value(Quads.create(aVersionID, aPropUpdates, aUpdates.uri));
					// A null context is stored as Contexts.DEFAULT, which revert maps back to
					// null.
					mUpdater.value(Quads.create(aUpdates.uri, aPropGraph, aDict.add(aContext == null ? Contexts.DEFAULT : aContext)));

					if (aUpdates.additions != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropAdditions, aUpdates.additions));
					}
					if (aUpdates.removals != -3L) {
						mUpdater.value(Quads.create(aUpdates.uri, aPropRemovals, aUpdates.removals));
					}
				}

				// The add updater is finished before a remove is started on the same writer.
				mUpdater.finish();

				// if this was a revision, remove the head version
				if (mCurrentHead != null) {
					mVersionWriter.remove().value(mQuadMapper.apply(Values.statement(mCurrentHead, RDF.TYPE, VOCAB.HeadVersion))).finish();
				}

				mVersionWriter.commit();
			}
			catch (Exception e) {
				LOGGER.error("Error updating versioning database", e);
				Throwables.propagateIfInstanceOf(e, DrasatorException.class);
				throw new DrasatorException(e);
			}
			finally {
				IndexUtils.closeQuietly(mDbReader);
				IndexUtils.closeQuietly(mVersionWriter);
				// Clearing the field lets createListener be called again, even if the commit
				// failed.
				mListener = null;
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
				IndexUtils.closeQuietly(mDbReader);
				IndexUtils.closeQuietly(mVersionWriter);
				mListener = null;
			}
		}
	}
}
