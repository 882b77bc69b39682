/*
 * Produces quads from virtual graph rows. Each generator triple yields subject, predicate and
 * object ids for the current row, and all three are paired with one fixed graph id.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VirtualGraphQuadIterator extends VirtualGraphIterator<Quad> {

    /**
     * The dictionary id of the graph IRI, used as the graph of every quad.
     */
    private long mGraph;

    public VirtualGraphQuadIterator(final Iterable<TriplesMap> triplesMaps,
                                    final MaterializationContext matCtx,
                                    final long graph) {
        super(triplesMaps, matCtx);
        mGraph = graph;
    }

    @Override
    protected Quad computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {

        // Ids come from generate, which yields 0 when a term's string is null. Only -3 is filtered
        // below.
        final long s = theGenerators[0].generate(theResultSet);
        final long p = theGenerators[1].generate(theResultSet);
        final long o = theGenerators[2].generate(theResultSet);

        // a term with the id -3 yields no quad for this row
        return ((s != -3L)
                && (p != -3L)
                && (o != -3L))
                ? Quads.create(s, p, o, mGraph) : null;
    }


}
