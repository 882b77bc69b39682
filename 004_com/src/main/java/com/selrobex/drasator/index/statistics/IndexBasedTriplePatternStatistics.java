/*
 * Estimates how many facts match a triple pattern of subject, predicate and object terms within
 * the given context ids, by branching on which of the three terms are constants. Each mix of
 * constants picks a count index order whose leading components are the bound terms, and a helper
 * reads the count through that order. When the helper returns null because no usable order exists,
 * the code falls back on per-property statistics, a fixed guess of one fact, or approximations
 * from CardinalityEstimations. The class holds no per-instance state.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.QueryTerm;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimate a pattern's cardinality by examining an index.
 */
public class IndexBasedTriplePatternStatistics implements TriplePatternStatistics {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexBasedTriplePatternStatistics.class);

	/**
	 * With no instance state, there is nothing to persist, so write and read both do nothing.
	 */
	@Override
	public void write(final ByteWriter theWriter) throws IOException {

	}

	@Override
	public void read(final ByteReader theReader) throws IOException {

	}

	/**
	 * Uses the count indexes to estimate the cardinality of the pattern. If no suitable index is available,
	 * it falls back on property statistics or approximations.
	 **/
	@Override
	public Cardinality estimate(IndexReader r, final QueryTerm s, final QueryTerm p, final QueryTerm o, final long... ctx) {

		// Every lookup below, including the property statistics fallbacks, goes through the base
		// reader rather than r itself.
		IndexReader base = r.getBaseReader();

		if (s.isConstant()) {
			if (p.isConstant()) {
				if (o.isConstant()) {
					// A fully bound pattern is counted as a single fact without consulting any
					// index.
					return Cardinality.of(1.0);
				} else {
					// SPC is keyed subject then predicate, so the bound values are passed in that
					// order as first and second.
					Cardinality c = getBinaryCardinality(base, IndexOrder.SPC, s.getIndex(), p.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						// fall back on the average out degree of the property
						return Cardinality.of(base.getStatistics().getPropertyStatistics().forProperty(p.getIndex()).getAverageOutDegree(),
								              Accuracy.MOSTLY_ACCURATE);
					}
				}
			} else {
				if (o.isConstant()) {
					// OSC leads with the object, so the arguments are swapped from pattern order:
					// for s=5, o=9 the call binds first=9, second=5.
					Cardinality c = getBinaryCardinality(base, IndexOrder.OSC, o.getIndex(), s.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						// approximate the two constants (S & O) by a single fact
						return Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
					}
				} else {
					// Only the subject is bound, so a unary count from SC is used, and otherwise
					// an approximation is made over the full SPOC order.
					Cardinality c = getUnaryCardinality(base, IndexOrder.SC, s.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						return CardinalityEstimations.getApproximateUnaryCardinality(base, IndexOrder.SPOC, s.getIndex(), ctx);
					}
				}
			}
		} else {
			// the subject is a variable

			if (p.isConstant()) {
				if (o.isConstant()) {
					// POC leads with the predicate, then the object, matching the two constants
					// here.
					Cardinality c = getBinaryCardinality(base, IndexOrder.POC, p.getIndex(), o.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						// Use the average in-degree
						return Cardinality.of(base.getStatistics().getPropertyStatistics().forProperty(p.getIndex()).getAverageInDegree(),
								              Accuracy.POSSIBLY_OFF);
					}
				} else {
					Cardinality c = getUnaryCardinality(base, IndexOrder.PC, p.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						// Use the max(range size, domain size)
						SinglePropertyStatistics stats = base.getStatistics().getPropertyStatistics().forProperty(p.getIndex());
						// The larger of the two sizes wins: range 40 and domain 120 give an
						// estimate of 120.
						return Cardinality.of(Math.max(stats.getRangeSize(), stats.getDomainSize()),
								              Accuracy.MOSTLY_ACCURATE);
					}
				}
			} else {
				if (o.isConstant()) {
					Cardinality c = getUnaryCardinality(base, IndexOrder.OC, o.getIndex(), ctx);
					if (c != null) {
						return c;
					} else {
						return CardinalityEstimations.getApproximateUnaryCardinality(base, IndexOrder.OSPC, o.getIndex(), ctx);
					}
				} else {
					// With no constants, the estimate depends only on ctx.
					return CardinalityEstimations.getContextCardinality(base, null, ctx);
				}
			}
		}
	}

	/**
	 * Returns zero for an empty ctx, or null when no order is usable, so that the caller uses its
	 * fallback. Otherwise it returns the count read through the iterator, which try-with-resources
	 * closes afterwards.
	 */
	private Cardinality getBinaryCardinality(IndexReader r, IndexOrder order, long c0, long c1, long[] ctx) {
		// An empty context list yields a non-null zero here, so the callers' fallbacks never apply
		// to it.
		if (ctx.length == 0) {
			return Cardinality.of(0.0);
		}

		// The requested order is replaced by whatever IndexOrders.selectOrder returns for this
		// reader, and null means none can be used.
		order = IndexOrders.selectOrder(r, order, true);
		if (order == null) {
			return null;
		}

		try (final SkippingIterator<BinaryCount> it = IteratorBuilder.create(r, order)
		                                                             .first(c0)
		                                                             .second(c1)
		                                                             .contexts(ctx)
		                                                             .iterator()) {
			return CardinalityEstimations.getCardinality(r, it, ctx);
		}
	}

	/**
	 * Follows the same rules as getBinaryCardinality, but binds only the first component of the
	 * order.
	 */
	private Cardinality getUnaryCardinality(IndexReader r, IndexOrder order, long c0, long[] ctx) {
		if (ctx.length == 0) {
			return Cardinality.of(0.0);
		}

		order = IndexOrders.selectOrder(r, order, true);
		if (order == null) {
			return null;
		}

		try (final SkippingIterator<UnaryCount> it = IteratorBuilder.create(r, order)
		                                                            .first(c0)
		                                                            .contexts(ctx)
		                                                            .iterator()) {
			return CardinalityEstimations.getCardinality(r, it, ctx);
		}
	}
}
