/*
 * Maps long node keys to their PathInfo, supports edge insertion and reset for reuse, and must be
 * closed after use.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.Closeable;
import java.util.function.LongFunction;
import java.util.function.Supplier;

public interface PathInfoMap extends LongFunction<PathInfo>, Closeable {
	void put(long key, PathInfo theInfo);

	Solution addEdge(long key, PathInfo theInfo, Solution theEdge);

	void close();

	void reset();

	interface PathInfoMapFactory extends Supplier<PathInfoMap> {}
}
