/*
 * Adds, to the off-heap solution inserter, access to a hashable serializer for fixed-size
 * solutions.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.HashableObjectSerializer;
import com.selrobex.drasator.plan.eval.operator.Solution;

interface OffHeapFixedSizeSolutionInserter<T extends Solution> extends OffHeapSolutionInserter<T> {

	HashableObjectSerializer<Solution> getHashableSolutionSerializer();
}
