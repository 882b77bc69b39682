/*
 * Converts each row of the relational results into one RDF statement placed in a fixed graph,
 * using the three value generators for subject, predicate and object.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VirtualGraphStatementIterator extends VirtualGraphIterator<Statement> implements StatementIterator {
    private final IRI mGraph;

    public VirtualGraphStatementIterator(Iterable<TriplesMap> triplesMaps, MaterializationContext matCtx, IRI graph) {
        super(triplesMaps, matCtx);
        mGraph = graph;
    }

    @Override
    protected Statement computeValue(ResultSet theResultSet, ValueGenerator[] theGenerators) throws SQLException {
        try {
            // Generators 0, 1 and 2 produce subject, predicate and object in that order.
            Resource s = (Resource) theGenerators[0].generateValue(theResultSet);
            IRI p = (IRI) theGenerators[1].generateValue(theResultSet);
            Value o = theGenerators[2].generateValue(theResultSet);
            // A null from any generator yields null instead of a statement.
            return s != null && p != null && o != null ? Values.statement(s, p, o, mGraph) : null;
        }
        catch (ClassCastException e) {
            // A term of the wrong kind, such as a literal in subject or predicate position, also
            // yields null rather than an error.
            return null;
        }
    }

    @Override
    public Namespaces namespaces() {
        return Namespaces.DEFAULT;
    }
}
