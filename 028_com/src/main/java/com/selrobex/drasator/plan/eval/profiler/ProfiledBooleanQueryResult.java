/*
 * Profiles a boolean query result; iteration and result counting are all inherited from
 * ProfiledQueryResult, which wraps the given result.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.Plan;
import com.drasator.stark.query.BooleanQueryResult;

public class ProfiledBooleanQueryResult extends ProfiledQueryResult<Boolean, BooleanQueryResult> implements BooleanQueryResult {

	public ProfiledBooleanQueryResult(Plan thePlan, ProfilingResults theProfilingResult, BooleanQueryResult theQueryResult) {
		super(thePlan, theProfilingResult, theQueryResult);
	}

}
