/*
 * Estimates the cardinality of a triple pattern from subject, predicate and object terms and the
 * named graphs. The ScanNode overload takes the terms from the scan and the graphs from the
 * supplier. empty() gives an instance that answers every estimate with zero at PROBABLY_OFF
 * accuracy and persists nothing. It becomes a PrecomputedTriplePatternStatistics once it is given
 * context statistics.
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

public interface TriplePatternStatistics extends Persistable {
	Cardinality estimate(IndexReader theReader, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, long... theNamedGraphs);
	default Cardinality estimate(IndexReader theReader, ScanNode theScan, Supplier<long[]> theGetActiveGraph) {
		return estimate(theReader, theScan.getSubject(), theScan.getPredicate(), theScan.getObject(), theGetActiveGraph.get());
	}

	TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics);

	static TriplePatternStatistics empty() {
		// One zero cardinality is shared by both estimate overloads.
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

			@Override
			public TriplePatternStatistics updateContextStatistics(ContextStatistics theStatistics) {
				// This is how empty statistics pick up context statistics, for example when
				// SetStatisticsCallbacks.contexts receives them.
				return new PrecomputedTriplePatternStatistics(theStatistics);
			}
		};
	}

	// not persistable by default
	default int sizeInBytes() {
		return 0;
	}
}
