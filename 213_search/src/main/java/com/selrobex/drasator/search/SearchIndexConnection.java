package com.selrobex.drasator.search;

import com.selrobex.common.pool.Poolable;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * A transactional interface to a search index.  A thread **MUST** create a new
 * connection for *each* even of concurrent access.
 *
 */
public interface SearchIndexConnection extends Poolable<SearchException> {
	/**
	 * Connections are Poolable, so a reference may outlive a use. This tells whether it can still
	 * be used.
	 */
	public boolean isOpen();

	/**
	 * <p>Finds the Documents which match the given query.  The documents will be ordered by their similary score
	 * (highest scores first).</p>
	 *
	 * @param theQuery the query to execute
	 * @param theNumResults the maximum number of hits to return
	 * @return the docs matching the query, or null if the index is empty.
	 * @throws IOException if there is a low-level search error.
	 */
	TopDocs search(Query theQuery, int theNumResults) throws IOException;

	/**
	 * <p>Finds the top <code>n</code> hits for <code>query</code>, applying <code>filter</code> if non-null,
	 * where results are ordered by the given {@link org.apache.lucene.search.Sort}.</p>
	 *
	 * @param theQuery the query to search for
	 * @param theNumResults the maximum number of hits
	 * @param theSort the sorting information
	 * @return a TopFieldDocs object with the hits and sorting information
	 * @throws java.io.IOException
	 */
	TopDocs search(Query theQuery, int theNumResults, Sort theSort) throws IOException;

	/**
	 * Returns the stored fields of the nth document in this index.
	 *
	 * @param theDoc the internal document id
	 * @return The stored fields of the <code>n<code>-th document in the index.
	 */
	Document doc(int theDoc) throws IOException;

	/**
	 * Returns one greater than the largest possible document number.  This may be used to, e.g., determine how big to allocate an array which will have an                 element for every document number in an index.
	 *
	 * @return The largest possible document number in the current snapshot of the index.
	 */
	int numDocs() throws IOException;

	/**
	 * Adds a document to this index.  If the document contains more than {@link org.apache.lucene.index.IndexWriter#setMaxFieldLength(int) maxFieldLength} terms
	 * for a given field, the remainder are discarded.
	 *
	 * @param theDocument the document to add
	 */
	void addDocument(Document theDocument) throws IOException;

	/**
	 * Removes all objects matching <code>query<code>
	 *
	 * @param theTerm The object to delete
	 */
	void deleteDocument(Term theTerm) throws IOException;

	/**
	 * Deletes documents that match the given <code>query</code>.
	 *
	 * @param theQuery The object to delete
	 */
	void deleteDocuments(Query theQuery) throws IOException;

	/**
	 * @param theDocNum the internal id of the document to delete
	 */
	boolean deleteDocument(int theDocNum) throws IOException;

	/**
	 * Removes all objects from the index.
	 *
	 * @throws IOException if there is a low-level IO error
	 */
	void deleteAll() throws IOException;

	/**
	 * Return the searchable interface for this search index
	 *
	 * @return a Searchable
	 */
	public Searchable searchable();

	/**
	 * Narrows Poolable's close to SearchException. IndexingUtils closes the connection after
	 * commit or rollback, on success and on failure alike.
	 */
	@Override
	public void close() throws SearchException;

	/**
	 * IndexingUtils calls this before the strategy adds or deletes documents. It follows with
	 * commit, or rollback on failure. A commit throwing SearchException is itself followed by
	 * rollback.
	 */
	public void begin() throws SearchException;

	/**
	 * Not called by IndexingUtils, which goes straight from begin to commit.
	 */
	public void prepare() throws SearchException;

	public void commit() throws SearchException;

	/**
	 * After an IndexException from the source, IndexingUtils still calls this. If this throws, the
	 * caller sees that SearchException instead.
	 */
	public void rollback() throws SearchException;
}
