/*
 * Estimates how many triples match a subject, predicate and object pattern within given named
 * graphs, returning a Cardinality, and can be written and read through the Persistable byte
 * methods. Callers holding a ScanNode use the default overload, which unpacks the scan's terms,
 * while empty() supplies an instance that holds no data.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.io.IOException;
import java.util.function.Supplier;

/**
 * Represents cardinality details regarding a specific triple pattern.
 *
 *
 */
public interface TriplePatternStatistics extends Persistable {

    public Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long... theNamedGraphs);

    /**
     * Reads the three terms from the scan and calls the supplier once per call to get the graph
     * ids, then delegates to the abstract overload.
     */
    default Cardinality estimate(IndexReader theReader, ScanNode theScan, Supplier<long[]> theGetActiveGraph) {
        return estimate(theReader, theScan.getSubject(), theScan.getPredicate(), theScan.getObject(), theGetActiveGraph.get());
    }

    /**
     * Each call builds a new instance around one zero cardinality marked PROBABLY_OFF; both
     * estimate overloads return it, and write and read touch no bytes, so nothing is stored for
     * it.
     */
    static TriplePatternStatistics empty() {
        Cardinality aZero = Cardinality.of(0.0, Accuracy.PROBABLY_OFF);
        return new TriplePatternStatistics() {

            @Override
            public Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long... theNamedGraphs) {
                return aZero;
            }

            @Override
            public Cardinality estimate(IndexReader theReader, ScanNode theScan, Supplier<long[]> theGetActiveGraph) {
                return aZero;
            }

            @Override
            public void write(ByteWriter theWriter) throws IOException {

            }

            @Override
            public void read(ByteReader theReader) throws IOException {

            }
        };
    }

    default int sizeInBytes() {
        return 0;
    }
}
