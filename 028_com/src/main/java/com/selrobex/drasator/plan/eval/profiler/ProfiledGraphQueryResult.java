/*
 * Profiles a graph query result of statements; iteration and counting come from
 * ProfiledQueryResult, and namespaces are read straight from the wrapped result.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.query.GraphQueryResult;

import javax.annotation.Nonnull;

public class ProfiledGraphQueryResult extends ProfiledQueryResult<Statement, GraphQueryResult> implements GraphQueryResult {

	public ProfiledGraphQueryResult(Plan thePlan, ProfilingResults theProfilingResult, GraphQueryResult theQueryResult) {
		super(thePlan, theProfilingResult, theQueryResult);
	}

	@Nonnull
	@Override
	public Namespaces namespaces() {
		// Reading namespaces adds no count or time to the profile.
		return mQueryResult.namespaces();
	}
}
