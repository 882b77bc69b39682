// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.query.SPARQLSerializer
package com.clarkparsia.pellet.api.query;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

/**
 * Writes queries in SPARQL syntax.
 */
public final class SPARQLSerializer {

    /**
     * Whether SPARQL 1.1 constructs (FILTER NOT EXISTS, BIND) may be used.
     */
    public static final Option<Boolean> SPARQL11 = Option.create("pellet.sparql11", true);

    private final boolean mSparql11;

    public SPARQLSerializer(final Options theOptions) {
        mSparql11 = theOptions.get(SPARQL11);
    }

    /**
     * @throws IllegalArgumentException if the query needs SPARQL 1.1 and the serializer may only write SPARQL 1.0
     */
    public String serialize(final Query theQuery) {
        if (!(theQuery instanceof SelectQuery)) {
            throw new IllegalArgumentException("Only select queries are serialized: " + theQuery);
        }
        final String aQuery = SparqlWriter.select((SelectQuery) theQuery);
        if (!mSparql11 && (aQuery.contains("NOT EXISTS") || aQuery.contains("BIND("))) {
            throw new IllegalArgumentException("The query needs SPARQL 1.1: " + aQuery);
        }
        return aQuery;
    }
}
