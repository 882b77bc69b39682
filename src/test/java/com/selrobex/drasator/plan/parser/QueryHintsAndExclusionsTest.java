/*
 * Plans queries through a PlanContext that carries request-level settings and then inspects the
 * plan. Hints given under Plans.HINTS must show up as a Hint node, both for a SELECT and for the
 * WHERE pattern of a DELETE update. A dataset that excludes a graph must leave that graph out of
 * the plan's default graphs.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Hints given with a query (not in its text) cover its whole WHERE pattern, and excluded graphs leave the dataset.
 */
public class QueryHintsAndExclusionsTest {

	@Test
	public void requestHintsWrapTheWherePattern() throws Exception {
		final Plan aPlan = PlanContext.builder()
		                              .set(Plans.HINTS, ImmutableMap.of("join.choice.strategy", "streaming"))
		                              .build()
		                              .planFor("select * { ?s ?p ?o . ?o ?q ?r }");

		// find returns an Optional, so get fails the test with NoSuchElementException when the
		// plan has no Hint node.
		final HintNode aHint = (HintNode) PlanNodes.find(aPlan.getNode(), n -> n.getType() == PlanNodeType.Hint).get();
		assertEquals("streaming", aHint.hints().getProperty("join.choice.strategy"));
	}

	@Test
	public void requestHintsWrapAnUpdatesWherePattern() throws Exception {
		final Plan aPlan = PlanContext.builder()
		                              .set(Plans.HINTS, ImmutableMap.of("join.choice.strategy", "streaming"))
		                              .build()
		                              .planFor("delete { ?s ?p ?o } where { ?s ?p ?o . ?o ?q ?r }");

		// The update plan is searched the same way, and the hint value must arrive unchanged.
		final HintNode aHint = (HintNode) PlanNodes.find(aPlan.getNode(), n -> n.getType() == PlanNodeType.Hint).get();
		assertEquals("streaming", aHint.hints().getProperty("join.choice.strategy"));
		// the hint covers the WHERE pattern's scans
		assertEquals(true, PlanNodes.find(aHint, n -> n.getType() == PlanNodeType.Scan).isPresent());
	}

	@Test
	public void excludedGraphsLeaveTheDataset() throws Exception {
		final IRI aG1 = Values.iri("urn:g1");
		final IRI aG2 = Values.iri("urn:g2");
		// Both graphs are given as default graphs and the second is then excluded, so only urn:g1
		// should remain.
		final Plan aPlan = PlanContext.builder()
		                              .set(Plans.DATASET, Datasets.builder().defaultGraphs(aG1, aG2).excludeGraphs(aG2).build())
		                              .build()
		                              .planFor("select * { ?s ?p ?o }");

		// The plan's query dataset reports the default graphs with the exclusion already applied:
		// a set of one.
		assertEquals(ImmutableSet.of(aG1), aPlan.getQueryDataset().getDefaultGraphs());
	}
}
