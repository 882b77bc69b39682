/*
 * Shared Lucene helpers. They open a file-system directory, store a long id as an 8-byte binary
 * field and read it back as a term or a number. They also page through a query's hits with
 * searchAfter, keeping the acquired searcher held until the iterator is closed.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.CloseableIterator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Constants;
import org.apache.lucene.util.NumericUtils;

public class LuceneUtils {

	/**
	 * Lucene FieldType for the stored, indexed and untokenized
	 * binary IDs in the search index.
	 */
	private static FieldType ID_FIELD = new FieldType(StringField.TYPE_STORED);

	private static final String ID = "id";

	public static Directory openDir(Path thePath, boolean theAllowMMAP) throws IOException {
		final FSLockFactory lockFactory = FSLockFactory.getDefault();
		// Memory mapping is used only when requested, on a 64-bit JVM, and when unmapping is
		// supported; otherwise Windows gets SimpleFSDirectory and other systems get
		// NIOFSDirectory.
		if (theAllowMMAP && Constants.JRE_IS_64BIT && MMapDirectory.UNMAP_SUPPORTED) {
			return new MMapDirectory(thePath, lockFactory);
		}
		else if (Constants.WINDOWS) {
			return new SimpleFSDirectory(thePath, lockFactory);
		}
		else {
			return new NIOFSDirectory(thePath, lockFactory);
		}
	}


	public static Document document(long theId) {
		final Document aDoc = new Document();
		// The id goes in as sortable bytes, and term(long) builds the same bytes, so it matches
		// the stored id exactly, as updateDocument and deleteDocuments need.
		aDoc.add(new Field(ID, longToBytes(theId), ID_FIELD));
		return aDoc;
	}

	public static long id(final Document theDoc) {
		return bytesRefToLong(theDoc.getField(ID).binaryValue());
	}

	public static Term term(final Document theDoc) {
		return new Term(ID, theDoc.getField(ID).binaryValue());
	}

	public static Term term(final long theId) {
		return new Term(ID, longToBytesRef(theId));
	}

	private static long bytesRefToLong(final BytesRef theBytes) {
		// Decodes the 8 bytes at the start of the stored array. longToSortableBytes flips the sign
		// bit and writes big-endian, so 1 is stored as 0x80, then six zero bytes, then 0x01.
		return NumericUtils.sortableBytesToLong(theBytes.bytes, 0);
	}

	private static BytesRef longToBytesRef(final long theLong) {
		return new BytesRef(longToBytes(theLong));
	}

	private static byte[] longToBytes(final long theLong) {
		byte[] aBytes = new byte[Long.BYTES];
		NumericUtils.longToSortableBytes(theLong, aBytes, 0);
		return aBytes;
	}

	/**
	 * The hits of a query in the given sort order, read a page of thePageSize hits at a time. The
	 * searcher was acquired from the manager; closing the iterator releases it.
	 */
	public static CloseableIterator<ScoreDoc> search(final SearcherManager theManager, final IndexSearcher theSearcher, final Query theQuery,
	                                                 final Sort theSort, final int thePageSize) throws IOException {
		final ScoreDoc[] aFirstPage = theSearcher.searchAfter(null, theQuery, thePageSize, theSort).scoreDocs;

		return new CloseableIterator.AbstractCloseableIterator<ScoreDoc>() {
			private ScoreDoc[] mPage = aFirstPage;

			private int mNext = 0;

			private boolean mClosed = false;

			@Override
			protected ScoreDoc computeNext() {
				if (mNext == mPage.length) {
					// a short page is the last one
					if (mPage.length < thePageSize) {
						return endOfData();
					}
					try {
						// The last hit of the previous page is the cursor for the next page.
						mPage = theSearcher.searchAfter(mPage[mPage.length - 1], theQuery, thePageSize, theSort).scoreDocs;
					}
					catch (IOException e) {
						throw new UncheckedIOException(e);
					}
					mNext = 0;
					if (mPage.length == 0) {
						return endOfData();
					}
				}
				return mPage[mNext++];
			}

			@Override
			public void close() {
				// Guards against releasing the searcher twice when close is called again.
				if (!mClosed) {
					mClosed = true;
					try {
						theManager.release(theSearcher);
					}
					catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
		};
	}
}
