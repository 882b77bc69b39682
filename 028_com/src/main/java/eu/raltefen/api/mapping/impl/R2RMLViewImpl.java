/*
 * A logical table defined by an SQL query, stored as given and written back as an rr:sqlQuery
 * literal.
 */
package eu.raltefen.api.mapping.impl;

import java.util.Set;

import eu.raltefen.api.mapping.LibConfiguration;
import eu.raltefen.api.mapping.R2RMLView;

/**
 * A logical table given by an SQL query.
 */
public class R2RMLViewImpl extends R2RMLResource implements R2RMLView {

    private String mQuery;

    public R2RMLViewImpl(LibConfiguration theLib, String theQuery) {
        super(theLib);
        setSqlQuery(theQuery);
    }

    @Override
    public void setSqlQuery(String query) {
        // Rejects null and whitespace-only queries, so neither the constructor nor a later call
        // can leave the query empty; for example, "  " throws.
        if (query == null || query.trim().isEmpty()) {
            throw new IllegalArgumentException("An SQL query is required");
        }
        mQuery = query;
    }

    @Override
    public String getSQLQuery() {
        return mQuery;
    }

    @Override
    void collect(Set<Object> theTriples) {
        addLiteral(theTriples, R2RMLVocabulary.SQL_QUERY, mQuery);
    }

    @Override
    public String toString() {
        return "R2RMLView[" + mQuery + "]";
    }
}
