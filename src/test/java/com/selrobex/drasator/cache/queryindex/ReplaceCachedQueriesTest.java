/*
 * Checks that ReplaceCachedQueries declines to reuse a cached query when the index changes while a
 * plan is matched against it. The mocked index reports one entry and a state counter that match()
 * advances, so the counter has moved between any read made before match() and any made after it.
 * The plan is a single rdf:type scan inside a scope.
 */
package com.selrobex.drasator.cache.queryindex;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import com.drasator.stark.vocabs.RDF;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;

import org.junit.Test;

/**
 * The optimizer that answers parts of a plan from the cached queries of the database.
 */
public class ReplaceCachedQueriesTest {

	@Test
	public void aCachedQueryAddedWhileThePlanIsBuiltIsNotReused() throws Exception {
		final AtomicInteger aState = new AtomicInteger(1);
		final CachedQueryIndex aIndex = mock(CachedQueryIndex.class);
		when(aIndex.getSize()).thenReturn(1);
		// Answered live from aState, so each call sees the latest value rather than a fixed stub.
		when(aIndex.getStateCounter()).thenAnswer(theInvocation -> aState.get());
		// another thread adds a cached query while the plan is looked up in the index
		when(aIndex.match(any())).thenAnswer(theInvocation -> {
			aState.incrementAndGet();
			return Stream.empty();
		});
		final PlanNode aPlan = PlanNodes.scopeOf(PlanNodes.scan(Expressions.variable(0), Expressions.constant(RDF.TYPE), Expressions.variable(1)));

		final OptimizationResult aResult = new ReplaceCachedQueries(aIndex, null, "db").optimize(aPlan, mock(OptimizationContext.class, RETURNS_DEEP_STUBS));

		// Called with nulls only, so the expected ReplaceNotReused must come from the state change
		// during matching.
		assertEquals(ReuseDecision.ReplaceNotReused, aResult.getReuseFunction().decide(null, null, null));
	}
}
