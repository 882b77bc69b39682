/*
 * Combines solution insertion keyed by an off-heap address with viewing and creating off-heap
 * collections, and reports the address after the latest insert.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.OffHeapCollection;
import com.selrobex.drasator.plan.eval.operator.Solution;

interface OffHeapSolutionInserter<T extends Solution>
		extends SolutionInserter<T, Long>,
		        OffHeapCollection.View<com.selrobex.drasator.plan.eval.operator.Solution>,
		        OffHeapCollection.Creator<com.selrobex.drasator.plan.eval.operator.Solution> {

	SolutionSerializer getSerializer();

	long getLastOffHeapAddress();
}
