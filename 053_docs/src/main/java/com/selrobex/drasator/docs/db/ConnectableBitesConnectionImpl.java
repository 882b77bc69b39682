/*
 * A per-database documents connection that keeps each document's extracted RDF in a named graph
 * equal to the document IRI and its extracted text in the search index. The file bytes are tracked
 * by a DocTransaction. setConnection must be called, and a transaction joined, before putDocument,
 * reindex or clear, and a transaction must be joined before removeDocument. These operations check
 * for an open transaction and record file additions and deletions in it rather than writing the
 * store directly. getDocument, getDocumentSize and documentCount read the store directly.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.Docs;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.docs.extraction.Extractor;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.waldo.LuceneUtils;
import com.selrobex.drasator.search.waldo.WaldoFields;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import com.selrobex.common.base.CloseableIterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;

public final class ConnectableBitesConnectionImpl implements ConnectableBitesConnection {

	private final String mKb;
	private final DocumentStore mDocumentStore;
	private final Options mOptions;

	/**
	 * Null until setConnection is called; all RDF, query and dictionary work goes through it.
	 */
	private DatabaseConnection mConnection;
	/**
	 * Null when the database has no search index; in that case text indexing and search deletes
	 * are skipped.
	 */
	private SearchIndexConnection mSearchIndexConnection;
	private ExtractorManager mExtractorManager;
	private boolean mClosed;
	/**
	 * Replaced on each join; the mutating operations require it to be present and not closed.
	 */
	private DocTransaction mTransaction;

	public ConnectableBitesConnectionImpl(final DocumentStore theDocumentStore, final String theKb,
	                                      final ExtractorManager theExtractorManager, Options theOptions) {
		mDocumentStore = theDocumentStore;
		mKb = theKb;
		mExtractorManager = theExtractorManager;
		mOptions = theOptions;
	}

	@Override
	public void setConnection(DatabaseConnection theConnection) {
		mConnection = theConnection;
		// The search index is optional, and a null here is how the rest of the class knows to skip
		// text work.
		mSearchIndexConnection = theConnection.as(SearchIndexConnection.class).orElse(null);
	}

	/**
	 * adds RDF content of the Doc to its own named graph
	 *
	 * @param theDocIri        the iri of the doc
	 * @param theDocContents   the contents of the doc
	 * @param theExtractorNames the names of the extractors to use
	 */
	private void addRDFContent(final IRI theDocIri, final Path theDocContents, final Iterable<String> theExtractorNames) {

		// Runs each named extractor and drops null results. The remaining statements are moved
		// into the document's own graph and concatenated, starting from an empty source, so an
		// empty name list still yields a valid, empty source.
		final StatementSource aStatements = Streams.stream(theExtractorNames).map(mExtractorManager::getRDFExtractor)
		                                           .map(extract(theDocIri, theDocContents)).filter(Objects::nonNull).map(aStmts -> StatementSources.usingContext(aStmts, theDocIri))
		                                           .reduce(
				                                           StatementSources.empty(),
				                                           (aSoFar, aNext) -> StatementSources.concat(aSoFar, aNext));

		mConnection.add(aStatements);

		// The type quad goes into the document's graph even when no extractor produced anything;
		// reindex and clearTextContent find documents by this quad.
		final Statement aStmt = Values.statement(theDocIri, RDF.TYPE, BitesVocabulary.Document, theDocIri);
		mConnection.add(MemoryStatementSource.of(ImmutableSet.of(aStmt)));


	}

	private void removeContent(IRI theDocIri) {
		// Drops every triple in the document's named graph, including the type marker added by
		// addRDFContent.
		final String aDelStatement = "delete { graph ?theDoc { ?s ?p ?o } } where { graph ?theDoc { ?s ?p ?o } }";
		mConnection.update(aDelStatement, "tag:drasator:api:")
		         .parameter("theDoc", theDocIri)
		         .execute();


		if (mSearchIndexConnection != null) {
			// clean search indexes for aDoc
			MappingDictionary aMappings = mConnection.as(IndexConnection.class).get().getReader().getMappings();
			try {
				mSearchIndexConnection.deleteDocuments(LuceneUtils.term(aMappings.getID(theDocIri)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Builds a lucene document for the current Doc by running the passed extractors and returns it.
	 *
	 * @param theDocIri        the iri of the doc
	 * @param theDocContents   the contents of the doc
	 * @param theExtractorNames the names of the extractors to use
	 * @return Document
	 */
	private Document createTextDocument(final IRI theDocIri, final Path theDocContents, final Iterable<String> theExtractorNames) {
		final MappingDictionary aMappings = mConnection.as(IndexConnection.class).get().getReader().getMappings();

		// The IRI goes into the dictionary here so that its id keys the search document;
		// removeContent later looks up the same id with getID.
		final Document aDoc = LuceneUtils.document(aMappings.add(theDocIri));
		// An empty file gets a search document holding only its id, with no extracted text fields.
		if (theDocContents.toFile().length() > 0) {
			Streams.stream(theExtractorNames).map(mExtractorManager::getTextExtractor)
			       .map(extract(theDocIri, theDocContents)).filter(Objects::nonNull)
			       .map(WaldoFields::value).forEach(aDoc::add);
		}
		return aDoc;
	}

	private <T> Function<Extractor<T>, T> extract(final IRI theDocIRI, final Path theDocContents) {
		// Each extractor first gets a read-only view of the connection; an extractor that throws
		// UnsupportedOperationException is run again with the full connection.
		return aExtractor -> {
			try {
				return aExtractor.extract(new ReadOnlyConnection(mConnection), theDocIRI, theDocContents);
			} catch (UnsupportedOperationException e) {
				return aExtractor.extract(mConnection, theDocIRI, theDocContents);
			}
		};
	}

	private void addTextContent(final Document theDoc) {
		if (mSearchIndexConnection == null) {
			return;
		}
		try {
			mSearchIndexConnection.addDocument(theDoc);
		} catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public void reindex(Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames, boolean theKeepAssertions) {
		Preconditions.checkNotNull(mConnection);
		// Together these checks require that join has been called and its transaction is still
		// open.
		Preconditions.checkNotNull(mTransaction, "This operation must be performed in a transaction");
		Preconditions.checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");

		// Document names are collected before anything is cleared, because clearing removes the
		// type quads that this query reads.
		final String aQuery = String.format("select ?aDoc where { graph ?aDoc { ?aDoc a <%s> } }", BitesVocabulary.Document);
		final List<String> aDocNames = mConnection.select(aQuery, "tag:drasator:api:")
		                                    .execute()
		                                    .stream()
		                                    .map((aDoc) -> Docs.docName(mKb, (IRI) aDoc.get("aDoc")))
		                                    .collect(Collectors.toList());

		if (!theKeepAssertions) {
			// clear(false) wipes the graphs and search entries but leaves the stored files, which
			// the loop below extracts from again.
			clear(false);
		}

		for (String aDocName : aDocNames) {
			// keepAssertions is true because the old content was either just cleared or is meant
			// to stay; addToDocStore is false because the file is already in the store.
			putDocument(aDocName, mDocumentStore.get(aDocName), theRDFExtractorNames, theTextExtractorNames, true, false);
		}
	}

	@Override
	public IRI putDocument(final String theDocName, final Path theDocPath, final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames, final boolean theKeepAssertions) {
		// Public puts always record the file as created in the transaction.
		return putDocument(theDocName, theDocPath, theRDFExtractorNames, theTextExtractorNames, theKeepAssertions, true);
	}

	private IRI putDocument(final String theDocName, final Path theDocPath, final Iterable<String> theRDFExtractorNames, final Iterable<String> theTextExtractorNames, final boolean theKeepAssertions, final boolean addToDocStore) {
		Preconditions.checkNotNull(mConnection);
		Preconditions.checkNotNull(mTransaction, "This operation must be performed in a transaction");
		Preconditions.checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");

		// The IRI depends only on the knowledge-base name and the document name, so putting the
		// same name twice targets the same graph and search key.
		final IRI aDocIri = Values.iri(Docs.docIriString(mKb, theDocName));

		// With the flag false, the earlier graph and search entry are removed first; with true,
		// new statements are added alongside the old ones.
		if (!theKeepAssertions) {
			// delete the previous assertions if they exists
			removeContent(aDocIri);
		}

		// A null list means the manager's defaults; an empty list runs no extractors and leaves
		// only the type quad.
		addRDFContent(aDocIri, theDocPath, Optional.ofNullable(theRDFExtractorNames).orElse(mExtractorManager.getDefaultRDFExtractorNames()));
		// add the text content of the doc to the search index

		addTextContent(createTextDocument(aDocIri, theDocPath, Optional.ofNullable(theTextExtractorNames).orElse(mExtractorManager.getDefaultTextExtractorNames())));
		if (addToDocStore) {
			mTransaction.addCreatedDoc(theDocName, theDocPath);
		}

		return aDocIri;
	}

	@Override
	public InputStream getDocument(final String theDocName) {
		try {
			return Files.newInputStream(mDocumentStore.get(theDocName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long getDocumentSize(final String theDocName) {
		try {
			return Files.size(mDocumentStore.get(theDocName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void removeDocument(final String theDocName) {
		Preconditions.checkNotNull(mTransaction, "This operation must be performed in a transaction");
		Preconditions.checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");
		// A name is accepted if it is in the store or was added earlier in this transaction;
		// otherwise UnknownDocumentException is thrown before anything is deleted.
		if (!mDocumentStore.contains(theDocName) && !mTransaction.containsAddedDoc(theDocName)) {
			throw UnknownDocumentException.unknown("Cannot remove", theDocName);
		}
		final IRI aDocIri = Values.iri(Docs.docIriString(mKb, theDocName));

		// delete contents in both rdf index and lucene index
		removeContent(aDocIri);
		// Only the file's deletion is deferred to the transaction; the RDF and search content were
		// removed just above.
		mTransaction.addDocToDelete(theDocName);
	}

	@Override
	public long documentCount() {
		// Counts what the store holds now, without consulting additions or deletions recorded in
		// the transaction.
		return mDocumentStore.size();
	}

	@Override
	public void clear() {
		clear(true);
	}

	public void clear(boolean clearDocStore) {
		Preconditions.checkNotNull(mTransaction, "This operation must be performed in a transaction");
		Preconditions.checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");
		// delete from lucene and then rdfIndex.
		clearTextContent();
		// Only graphs that contain their own Document type quad are dropped; other named graphs
		// and the default graph stay.
		final String aDelStatement = String.format("delete { graph ?aDoc { ?s ?p ?o } } where { graph ?aDoc { ?s ?p ?o. ?aDoc a <%s> } }", BitesVocabulary.Document);
		mConnection.update(aDelStatement, "tag:drasator:api:").execute();

		// Passing false, as reindex does, keeps the stored files so they can be extracted again.
		if (clearDocStore) {
			mTransaction.clear();
		}
	}

	private void clearTextContent() {
		if (mSearchIndexConnection == null) {
			return;
		}

		// find all of the docs in the rdf index
		// (closed when read: an open index iterator keeps the native store from closing)
		try (CloseableIterator<Quad> aDocs = Indexes.find(mConnection.as(IndexConnection.class).get().getReader(), null, RDF.TYPE, BitesVocabulary.Document, Contexts.ALL)) {

		// then delete them one by one from the search index
		Streams.stream(aDocs).map(q -> q.getContext())
		       .forEach((aId) -> {
					   // The quad's context id serves directly as the search key, matching the
					   // dictionary id stored by createTextDocument; one failure stops the
					   // remaining deletes and surfaces as UncheckedIOException.
					   try {
						   mSearchIndexConnection.deleteDocuments(LuceneUtils.term(aId));
					   } catch (IOException e) {
						   throw new UncheckedIOException(e);
					   }
				   }
		       );
		}
	}

	@Override
	public <T> Optional<T> as(Class<T> theType) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		if (theType.isInstance(this)) {
			// Only types that this object itself implements are returned; any other type yields
			// empty.
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	public boolean isOpen() {
		return !mClosed;
	}

	@Override
	public void close() throws Exception {
		// The search connection is closed along with this one; the database connection given to
		// setConnection is not closed here.
		if(mSearchIndexConnection != null) {
			mSearchIndexConnection.close();
		}

		mClosed = true;
	}

	@Override
	public Set<String> getQueryRewritings() {
		// This connection adds no query rewritings.
		return ImmutableSet.of();
	}

	@Override
	public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
	}

	@Override
	public Options getConnectionProperties() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		return mOptions;
	}

	@Override
	public RecoveryContext createRecoveryContext() {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		// Registers this connection under DocTransaction's resource id, with no-op handlers for
		// both recovery actions.
		return DefaultRecoveryContext.builder()
		                             .addResource(DocTransaction.RESOURCE_ID, () -> this, DefaultRecoveryContext.noOp(), DefaultRecoveryContext.noOp())
		                             .build();
	}

	@Override
	public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		Preconditions.checkState(isOpen(), "Cannot use a closed connection");
		// set up the transaction action to ensure consistency of the two resources
		mTransaction = new DocTransaction(mDocumentStore);

		theTransaction.join(mTransaction);
	}
}
