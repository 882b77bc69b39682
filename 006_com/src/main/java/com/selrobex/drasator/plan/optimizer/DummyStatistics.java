/*
 * Minimal selectivity statistics that store nothing and estimate the cardinality of a set of plan
 * nodes from the nodes' own cardinalities. getCardinality builds a join graph of the nodes and
 * returns the smallest cardinality if the graph is connected, or the product otherwise. The nested
 * Factory gives a new instance from create, from its loader and from its builder, without using
 * the index. The persistence and reference-counting methods do nothing.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

/**
 * <p>A dummy {@link com.selrobex.drasator.index.statistics.SelectivityStatistics} which returns the minimum
 * of the cardinalities of its arguments if they are connected, and their product otherwise</p>
 *
 */
public class DummyStatistics implements SelectivityStatistics {

	@Override
	public void close() {
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		// No-op
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		// No-op
	}

    @Override
	public double getCardinality(final Collection<? extends PlanNode> theOperators, final IndexReader theReader) throws IndexException {
		SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();
		double aProductCard = 1.0;
		// Starting at MAX_VALUE lets the first node set the minimum; with no nodes the minimum is
		// 0.0 while the product stays 1.0.
		double aMinCard = theOperators.isEmpty() ? 0.0 : Double.MAX_VALUE;

		for (PlanNode aNode : theOperators) {
			aJoinGraph.addPlanNode(aNode);
			aProductCard *= aNode.getCardinality();
			aMinCard = Math.min(aMinCard, aNode.getCardinality());
		}

		// Example: nodes with cardinalities 10 and 200 give 10 when the join graph is connected
		// and 2000 when it is not.
		return aJoinGraph.isConnected() ? aMinCard : aProductCard;
	}

	public static class Factory implements SelectivityStatistics.Factory {

		@Override
		public SelectivityStatistics create(Index theIndex) {
			return new DummyStatistics();
		}

		@Override
		public Loader loader() {
			return new Loader() {
				@Override
				public SelectivityStatistics load(Index theIndex) throws IndexException {
					// Nothing is read, matching the no-op read, so a loaded instance behaves like
					// a newly created one.
					return Factory.this.create(theIndex);
				}
			};
		}

		@Override
		public Builder builder() {
			return new Builder() {

                @Override
                public SelectivityStatistics build(Index theIndex, Optional<PrintStream> theOutput) throws IndexException {
                    // The output stream is not written to, since no statistics are computed.
                    return Factory.this.create(theIndex);
                }
			};
		}
	}

	@Override
	public PropertyStatistics getPropertyStatistics() {
		// A new statistics object is returned on each call; nothing is cached.
		return new PropertyStatistics();
	}

	@Override
	public ObjectStatistics getObjectStatistics() {
		return new ObjectStatistics(0, 0);
	}

	@Override
	public void addRef() {
		// No-op
	}

	@Override
	public void release() {
		// No-op
	}
}
