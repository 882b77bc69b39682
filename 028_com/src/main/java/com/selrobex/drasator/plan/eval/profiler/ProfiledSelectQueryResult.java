/*
 * Profiles a select query result of binding sets; counting comes from ProfiledQueryResult, and the
 * variable names are read straight from the wrapped result.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;

import javax.annotation.Nonnull;

public class ProfiledSelectQueryResult extends ProfiledQueryResult<BindingSet, SelectQueryResult> implements SelectQueryResult {

	public ProfiledSelectQueryResult(Plan plan, ProfilingResults theProfilingResult, SelectQueryResult theQueryResult) {
		super(plan, theProfilingResult, theQueryResult);
	}

	@Nonnull
	@Override
	public List<String> variables() {
		// Reading the variables is not counted.
		return mQueryResult.variables();
	}

}
