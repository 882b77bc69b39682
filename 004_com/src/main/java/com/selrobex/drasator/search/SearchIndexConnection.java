package com.selrobex.drasator.search;

import com.selrobex.common.base.Options;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;

public interface SearchIndexConnection extends AutoCloseable {
	/**
	 * Returns the number of documents stored in the index
	 *
	 * @return the number of documents
	 */
	int numDocs() throws IOException;

	/**
	 * Counts only the documents matching the given query.
	 */
	int numDocs(Query theQuery) throws IOException;

	void addDocument(Document theDocument) throws IOException;

	void addDocuments(Iterable<Document> theDocuments) throws IOException;

	void deleteDocuments(Term... theTerms) throws IOException;

	void updateDocument(Term theTerm, Document theDocument) throws IOException;

	void deleteAll() throws IOException;

	@Override
	void close() throws SearchException;

	/**
	 * Return a searchable implementation configured with the given options
	 */
	Searchable searchable(Options theOptions);

	/**
	 * Changes are bracketed by begin and commit. When the search index joins a distributed
	 * transaction, prepare runs before commit, and rollback discards them.
	 */
	void begin() throws SearchException;

	void prepare() throws SearchException;

	void commit() throws SearchException;

	void rollback() throws SearchException;
}
