/*
 * Turns each search hit into the RDF literal it refers to. It loads the hit's Lucene document
 * through the connection, reads that document's numeric id field, and looks the id up in the
 * mapping dictionary. As a Guava Function, it can be applied across a collection of results.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.google.common.base.Function;

import org.apache.lucene.document.Document;
import org.openrdf.model.Literal;

/**
 * <p>Converts an {@link InternalSearchResult} into the <code>Literal</code> that the {@link MappingDictionary}
 * holds for the id of the result's document.</p>
 */
final class InternalSearchResultToLiteral implements Function<InternalSearchResult, Literal> {

    private MappingDictionary mDict;

    private SearchIndexConnection mSearchConn;

    public InternalSearchResultToLiteral(final MappingDictionary theDict, final SearchIndexConnection theSearchIndexConn) {
        mDict = theDict;
        mSearchConn = theSearchIndexConn;
    }

    @Override
    public Literal apply(final InternalSearchResult result) {
        try {
            Document d = mSearchConn.doc(result.getDocumentId());

            if (d != null) {
                final long id = d.getField("id").numericValue().longValue();

                // The cast requires the dictionary to map this id to a Literal; any other value
                // type raises ClassCastException, which the catch wraps.
                return (Literal) mDict.getValue(id);
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            // Checked exceptions from the connection or the dictionary are wrapped because
            // Function.apply cannot declare them.
            throw new RuntimeException(e);
        }
    }
}
