/*
 * Parses a one-row VALUES plan, wraps it in an ExecutablePlanImpl over a mocked connection and
 * calls only toString. A monitor in the execution context records every operator that starts and
 * ends. Exactly one operator must start, and the same operators must end in the same order.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolutionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;

/**
 * Rendering an executable plan as text builds its operator tree only to show it: the execution it starts is ended again.
 */
public class ExecutablePlanTextTest {

	@Test
	public void renderingThePlanEndsTheExecutionItStarts() throws Exception {
		// The plan text holds a single VALUES operator binding ?a to one IRI.
		final Plan aPlan = QueryEngine.parsePlan("QUERYPLAN\nVALUES (?a) {\n`─ ( <urn:x> )\n}\n", null);
		final List<Operator> aStarted = new ArrayList<>();
		final List<Operator> aEnded = new ArrayList<>();

		// Deep stubs answer chained calls on the connection; the index view is stubbed explicitly
		// so it is present.
		final ConnectableConnection aConn = Mockito.mock(ConnectableConnection.class, Mockito.RETURNS_DEEP_STUBS);
		Mockito.when(aConn.as(IndexConnection.class)).thenReturn(Optional.of(Mockito.mock(IndexConnection.class)));

		// Solution width 1 matches the plan's one variable, ?a.
		final ExecutionContext aContext = ExecutionContext.builder(aConn, aPlan, new ArraySolutionFactory().size(1))
		                                                  .activeGraphCache(CachedActiveGraph.of(aPlan.getQueryDataset()))
		                                                  .monitor(new ExecutionMonitor() {
			                                                  @Override
			                                                  public void executionStarted(final Operator theOperator) {
				                                                  aStarted.add(theOperator);
			                                                  }

			                                                  @Override
			                                                  public void executionEnded(final Operator theOperator) {
				                                                  aEnded.add(theOperator);
			                                                  }
		                                                  })
		                                                  .build();

		// The only action taken; any start or end recorded comes from rendering the text.
		new ExecutablePlanImpl(aContext).toString();

		assertEquals(1, aStarted.size());
		// Same list in the same order, so every operator started is also ended.
		assertEquals(aStarted, aEnded);
	}
}
