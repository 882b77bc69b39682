/*
 * Search over paths that looks up per-node PathInfo by long key and exposes iteration over end
 * edges.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.LongFunction;

public interface PathSearch extends LongFunction<PathInfo> {

	public static final long MARKER = Long.MAX_VALUE;

	Iterator<Solution> getEndEdges();

}
