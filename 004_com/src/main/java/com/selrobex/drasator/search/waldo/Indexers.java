package com.selrobex.drasator.search.waldo;

import com.carrotsearch.hppc.LongCollection;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.drasator.search.SearchIndexConnection;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.NumericRangeQuery;
import org.openrdf.model.Literal;

/**
 * Static helpers only; the constructor throws so the class is never instantiated.
 */
final class Indexers {

    private Indexers() {
        throw new AssertionError();
    }

    /**
     * Creates a {@link Document} for the literal for the purpose of indexing.
     *
     * @param theLiteralID The ID of the literal
     * @param theLiteral The literal
     */
    static Document createDocument(final long theLiteralID, final Literal theLiteral, final LongCollection theContexts) {
        final Document aDoc = new Document();

        // Add the id
        aDoc.add(WaldoFields.id(theLiteralID));

        // Add the value
        aDoc.add(WaldoFields.value(theLiteral));

        // One context field per graph; an empty collection gives a document with no contexts,
        // which then produces no search results.
        for (LongCursor ctx : theContexts) {
            // Add the context
            aDoc.add(WaldoFields.context(ctx.value));
        }

        return aDoc;
    }

    /**
     * Deletes the documents in the index that contain the ID in the id field
     *
     * @param theConnection The search index connection
     * @param theId The ID of the literal
     * @throws IOException If an exception occurs when removing the documents
     */
    static void deleteDocuments(final SearchIndexConnection theConnection, final long theId) throws IOException {
        // Both bounds are theId and inclusive, so only documents whose id field equals theId are
        // deleted.
        theConnection.deleteDocuments(NumericRangeQuery.newLongRange("id", Integer.MAX_VALUE, theId, theId, true, true));

    }
}
