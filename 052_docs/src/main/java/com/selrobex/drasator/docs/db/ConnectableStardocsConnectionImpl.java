/*
 * Connects a database to a document store. Storing a document extracts RDF into a named graph
 * whose name is the document's IRI, and indexes extracted text in the search index when the
 * database has one. The file copy itself is queued on a per-transaction DocTransaction and applied
 * only at commit. Callers must call setConnection and join a transaction before putDocument,
 * removeDocument or clear. Reads go to the document store directly and so see only committed
 * files. The RDF graph, the search index entry and the stored file are linked through the document
 * IRI and its dictionary ID.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.Docs;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.StardocsVocabulary;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.waldo.Waldo;
import com.selrobex.drasator.search.waldo.WaldoFields;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.openrdf.model.IRI;
import org.openrdf.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public final class ConnectableStardocsConnectionImpl implements ConnectableStardocsConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableStardocsConnectionImpl.class);

	/**
	 * Knowledge base name combined with each document name by Docs.docIriString to form the
	 * document IRI.
	 */
	private final String mKb;

	private final DocumentStore mDocumentStore;

    /**
     * Null until setConnection is called; putDocument checks it, and every RDF and index operation
     * goes through it.
     */
    private DatabaseConnection mConnection;

    /**
     * Null when the database connection has no SearchIndexConnection view; every text indexing and
     * deletion step is then skipped.
     */
    private SearchIndexConnection mSearchIndexConnection;

    private ExtractorManager mExtractorManager;

	private boolean mClosed;

    /**
     * Replaced by a fresh DocTransaction on each join; putDocument, removeDocument and clear
     * require it to be present and not yet done.
     */
    private DocTransaction mTransaction;

	public ConnectableStardocsConnectionImpl(final DocumentStore theDocumentStore, final String theKb, final ExtractorManager theExtractorManager) {
		this.mDocumentStore = theDocumentStore;
		this.mKb = theKb;
		this.mExtractorManager = theExtractorManager;
	}

    /**
     * Must run before any document operation, because it supplies both the RDF connection and the
     * optional search index used by the private helpers.
     */
    public void setConnection(final DatabaseConnection theConnection) {
        mConnection = theConnection;
        mSearchIndexConnection = theConnection.as(SearchIndexConnection.class).orElse(null);
    }

    /**
     * Runs each named RDF extractor on the file and drops null results. It moves each remaining
     * result into the graph named by the document IRI, then concatenates them starting from an
     * empty source, so an empty name list adds only the type statement.
     */
    private void addRDFContent(final IRI theDocIri, final Path theDocContents, Iterable<String> theExtractorNames) {
        StatementSource aStatements = Streams.stream(theExtractorNames)
                .map(mExtractorManager::getRDFExtractor)
                .map(aEx -> aEx.extract(mConnection, theDocIri, theDocContents))
                .filter(Objects::nonNull)
                .map(aStmts -> StatementSources.usingContext(aStmts, theDocIri))
                .reduce(StatementSources.empty(), (aAcc, aNext) -> StatementSources.concat(aAcc, aNext));

        mConnection.add(aStatements);
        //Make sure to add a statement saying that theDocIri is of type Stardocs:Document
        final Statement aStmt = Values.statement(theDocIri, DrasatorValueFactory.RDF.TYPE,
                                                 StardocsVocabulary.ontology().Document,
                                                 theDocIri);

        // The type statement lives in the document's own graph; clear() and clearTextContent()
        // find document graphs through it.
        mConnection.add(MemoryStatementSource.of(Models2.newModel(aStmt)));
    }

	/**
	 * Deletes every triple in the graph named by the document IRI. When a search index exists, it
	 * also deletes the text entry keyed by the IRI's dictionary ID, the same ID createTextDocument
	 * stored.
	 */
	private void removeContent(final IRI theDocIri) {
		String delStatement = "delete { graph ?theDoc { ?s ?p ?o } } where { graph ?theDoc { ?s ?p ?o } }";
		mConnection.update(delStatement, "tag:drasator:api:")
				.parameter("theDoc", theDocIri)
				.execute();

		if (mSearchIndexConnection != null) {
			// Assumes the connection has an IndexConnection view; Optional.get throws
			// NoSuchElementException otherwise.
			MappingDictionary aMapping = mConnection.as(IndexConnection.class).get().getReader().getMappings();
			try {
				mSearchIndexConnection.deleteDocuments(Waldo.delete(aMapping.getID(theDocIri)));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Builds a search document whose id field is the dictionary ID obtained by adding the IRI to
	 * the mappings. Each non-null text extraction is added as a value field. It runs even when
	 * there is no search index, in which case addTextContent ignores the result.
	 */
	private Document createTextDocument(final IRI theDocIri, final Path theDocContents, Iterable<String> theExtractorNames) {
        MappingDictionary aMappings = mConnection.as(IndexConnection.class).get().getReader().getMappings();

        Document aDoc = new Document();
		aDoc.add(WaldoFields.id(aMappings.add(theDocIri)));

        Streams.stream(theExtractorNames)
                .map(mExtractorManager::getTextExtractor)
                .map(aEx -> aEx.extract(mConnection, theDocIri, theDocContents))
                .filter(Objects::nonNull)
                .map(WaldoFields::value)
                .forEach(aDoc::add);

		return aDoc;
	}

	private void addTextContent(Document theDoc) {
		if (mSearchIndexConnection == null) {
			return;
		}
		try {
			mSearchIndexConnection.addDocument(theDoc);
		}
		catch (IOException e) {
			// IOExceptions from the search index are rethrown unchecked as DrasatorException.
			throw new DrasatorException(e);
		}
	}

	/**
	 * Old content is removed first, so putting the same name twice replaces the graph and text
	 * entry instead of adding to them. Null extractor lists fall back to the manager's defaults.
	 * The store update waits for commit, so getDocument still returns the previous file until
	 * then.
	 */
	@Override
	public IRI putDocument(final String theDocName, final Path theFile, Iterable<String> theRDFExtractorNames, Iterable<String> theTextExtractorNames) {
        // checkNotNull throws NullPointerException without setConnection or join; checkArgument
        // throws IllegalArgumentException once the transaction is done.
        checkNotNull(mConnection);
        checkNotNull(mTransaction, "This operation must be performed in a transaction");
        checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");
		final IRI aDocIri = Values.iri(Docs.docIriString(mKb, theDocName));

        removeContent(aDocIri);
        addRDFContent(aDocIri, theFile, Optional.ofNullable(theRDFExtractorNames).orElse(mExtractorManager.getDefaultRDFExtractorNames()));
        addTextContent(createTextDocument(aDocIri, theFile, Optional.ofNullable(theTextExtractorNames).orElse(mExtractorManager.getDefaultTextExtractorNames())));
        mTransaction.addCreatedDoc(theDocName, theFile);

        return aDocIri;

	}

	@Override
	public InputStream getDocument(final String theDocName) {
		try {
			// Reads straight from the store, so documents put in the still-open transaction are
			// not visible yet.
			return Files.newInputStream(mDocumentStore.get(theDocName));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public long getDocumentSize(String theDocName) {
		try {
			return Files.size(mDocumentStore.get(theDocName));
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	@Override
	public void removeDocument(final String theDocName) {
        checkNotNull(mTransaction, "This operation must be performed in a transaction");
        checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");

        // A name is accepted if it is already stored or was put earlier in this transaction.
        // Because queued operations replay in order, a PUT followed by a REMOVE of the same name
        // leaves nothing stored.
        if (!mDocumentStore.contains(theDocName) && !mTransaction.containsAddedDoc(theDocName)) {
			throw UnknownDocumentException.unknown("Cannot remove", theDocName);
		}

		final IRI aDocIri = Values.iri(Docs.docIriString(mKb, theDocName));

		removeContent(aDocIri);
        mTransaction.addDocToDelete(theDocName);
	}

	@Override
	public long documentCount() {
		// Counts stored files only, so uncommitted puts and removals are not reflected.
		return mDocumentStore.size();
	}

    @Override
    public void clear() {
        checkNotNull(mTransaction, "This operation must be performed in a transaction");
        checkArgument(!mTransaction.isClosed(), "This operation must be performed in a transaction");

        // Text entries must be cleared first, because clearTextContent locates documents through
        // the type statements that the following delete removes; in the other order it would find
        // none.
        clearTextContent();
        final String aDelStatement = String.format("delete { graph ?aDoc { ?s ?p ?o } } where { graph ?aDoc { ?s ?p ?o. ?aDoc a <%s> } }",
                                                   StardocsVocabulary.ontology().Document);
        mConnection.update(aDelStatement, "tag:drasator:api:").execute();

        mTransaction.clear();
    }

	/**
	 * Finds every quad typing a subject as a document, in any context. Each quad's context ID is
	 * the document graph's ID, which equals the id field written by createTextDocument, so that ID
	 * is what gets deleted.
	 */
	private void clearTextContent() {
		if (mSearchIndexConnection == null) {
			return;
		}

        Iterator<Quad> aDocs = Indexes.find(mConnection.as(IndexConnection.class).get().getReader(),
                                            null,
                                            DrasatorValueFactory.RDF.TYPE,
                                            StardocsVocabulary.ontology().Document,
                                            Contexts.ALL);

        Streams.stream(aDocs)
                .map(Quad::getContext)
                .forEach(aId -> {
                    try {
                        mSearchIndexConnection.deleteDocuments(Waldo.delete(aId));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
	}

    /**
     * Returns this connection cast to the requested type when it implements it, otherwise empty;
     * throws IllegalStateException once closed.
     */
    public <T> Optional<T> as(final Class<T> theType) {
		checkState(isOpen(), "Cannot use a closed connection");

        if (theType.isInstance(this)) {
            return Optional.of(theType.cast(this));
        }

        return Optional.empty();
    }

    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() throws Exception {
		// Only marks this connection closed; the database connection and document store are left
		// untouched.
		mClosed = true;
	}

    @Override
    public Set<String> getQueryRewritings() {
        return ImmutableSet.of();
    }

    @Override
    public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
		checkState(isOpen(), "Cannot use a closed connection");
    }

    @Override
    public Options getConnectionProperties() {
		checkState(isOpen(), "Cannot use a closed connection");
		return Options.empty();
    }

    @Override
    public RecoveryContext createRecoveryContext() {
		checkState(isOpen(), "Cannot use a closed connection");

        // Registers this connection under the DocTransaction resource ID with no-op handlers for
        // both recovery actions.
        return DefaultRecoveryContext.builder()
                                     .addResource(DocTransaction.RESOURCE_ID, () -> this, DefaultRecoveryContext.noOp(), DefaultRecoveryContext.noOp())
                                     .build();
    }

    @Override
    public void join(final Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
		checkState(isOpen(), "Cannot use a closed connection");

		// A new DocTransaction is created per join, so operations queued under an earlier
		// transaction are no longer reachable from this connection.
		mTransaction = new DocTransaction(mDocumentStore);
        theTransaction.join(mTransaction);
    }
}
