/*
 * Marks objects that expose the profiling results gathered for a query.
 */
package com.selrobex.drasator.plan.eval.profiler;

public interface HasProfilingResults<T> {

	public ProfilingResults getProfilingResults();
}
