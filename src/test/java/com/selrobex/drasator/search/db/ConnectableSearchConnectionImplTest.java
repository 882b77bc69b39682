/*
 * Starts from the default optimization pipeline builder, lets a search connection add to it, then
 * checks the built pipeline for both Waldo optimizers.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.waldo.WaldoPlanCacheCondition;
import com.selrobex.drasator.search.waldo.WaldoPushSelectiveOptimizer;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * A database's search connection adds the full-text optimizers to the query's pipeline.
 */
public class ConnectableSearchConnectionImplTest {

	@Test
	public void optimizeAddsTheWaldoOptimizers() {
		final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline._default();

		// The index connection is null, so this passes only while optimize adds optimizers without
		// using it.
		new ConnectableSearchConnectionImpl((SearchIndexConnection) null).optimize(aBuilder);

		final OptimizationPipeline aPipeline = aBuilder.build();
		// optimizers() is called once per check because a Java stream can be traversed only once.
		assertTrue(aPipeline.optimizers().anyMatch(WaldoPushSelectiveOptimizer.class::isInstance));
		assertTrue(aPipeline.optimizers().anyMatch(WaldoPlanCacheCondition.class::isInstance));
	}
}
