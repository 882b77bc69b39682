/*
 * Base for groupify algorithms that carry an operation tracker, fixed at construction, which
 * subclasses use for memory tracking.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;

abstract class TrackableAlgorithm<I extends Iterator<Solution>> implements GroupifyAlgorithm<I> {

    /**
     * Operation tracker for tracking memory
     */
    final OperationTracker mTracker;

    TrackableAlgorithm(final OperationTracker theTracker) {
        mTracker = theTracker;
    }
}
