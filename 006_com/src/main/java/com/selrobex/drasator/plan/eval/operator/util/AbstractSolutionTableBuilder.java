/*
 * Base for solution table builders, holding a key sink and hashing funnel for the solutions being
 * added and a possibly different pair for the table being probed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.hash.Funnel;

public abstract class AbstractSolutionTableBuilder implements SolutionTable.SolutionTableBuilder {

    protected final SolutionKeySink mBuildSink;

    protected final SolutionKeySink mTableSink;

    protected final Funnel<Solution> mBuildFunnel;

    protected final Funnel<Solution> mTableFunnel;

    protected AbstractSolutionTableBuilder(final SolutionKeySink theSink, Funnel<Solution> theSolutionFunnel) {
        // With a single sink and funnel, build-side and table-side keys are computed identically.
        this(theSink, theSink, theSolutionFunnel, theSolutionFunnel);
    }

    protected AbstractSolutionTableBuilder(final SolutionKeySink theBuildSink, final SolutionKeySink theTableSink, Funnel<Solution> theBuildFunnel, Funnel<Solution> theTableFunnel) {
        mBuildSink = theBuildSink;
        mTableSink = theTableSink;
        mBuildFunnel = theBuildFunnel;
        mTableFunnel = theTableFunnel;
    }
}
