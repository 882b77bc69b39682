/*
 * Holds the key sinks and funnels that a solution table builder uses, kept as separate pairs for
 * the build side and the table side. The two-argument constructor passes the same sink and funnel
 * to both sides, so in that case the two sides share one sink instance.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

public abstract class AbstractSolutionTableBuilder implements SolutionTable.SolutionTableBuilder {

	protected final SolutionKeySink mBuildSink;

	protected final SolutionKeySink mTableSink;

	protected final SolutionFunnel mBuildFunnel;

	protected final SolutionFunnel mTableFunnel;

	protected AbstractSolutionTableBuilder(SolutionKeySink theSink, SolutionFunnel theSolutionFunnel) {
		this(theSink, theSink, theSolutionFunnel, theSolutionFunnel);
	}

	protected AbstractSolutionTableBuilder(SolutionKeySink theBuildSink, SolutionKeySink theTableSink, SolutionFunnel theBuildFunnel, SolutionFunnel theTableFunnel) {
		mBuildSink = theBuildSink;
		mTableSink = theTableSink;
		mBuildFunnel = theBuildFunnel;
		mTableFunnel = theTableFunnel;
	}
}
