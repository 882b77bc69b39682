/*
 * Tests that QueryEngine.parsePlan reads the text after a QUERYPLAN line as a plan, and that plan
 * rendering lines up sibling nodes. Each test builds plan text with the same tree characters the
 * renderer draws, parses it with null as the second argument, and then checks node types, the
 * dataset, bindings or the rendered text. The last test builds its plan from a paths query and
 * renders a union of that plan's path node with a second path node.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A query plan given as text (its prefixes, QUERYPLAN, then the plan as explain renders it) is read as that plan.
 */
public class QueryPlanTextTest {

	@Test
	public void theTextAfterQueryplanIsReadAsThePlanItRenders() throws Exception {
		// The "+─" marker starts a child that has later siblings and "`─" starts the last child,
		// while the indent gives the depth: a Slice over a Projection over a HashJoin of two
		// scans.
		final String aPlanText = "Slice(offset=0, limit=5)\n"
		                         + "`─ Projection(?s, ?o)\n"
		                         + "   `─ HashJoin(?o)\n"
		                         + "      +─ Scan[PSO](?s, :p, ?o)\n"
		                         + "      `─ Scan[POS](?o, :q, \"x\")\n";

		// The prefix line before QUERYPLAN binds ":" to "urn:", which is why ":p" and ":q" render
		// back below as <urn:p> and <urn:q>.
		final Plan aPlan = QueryEngine.parsePlan("prefix : <urn:>\nQUERYPLAN\n" + aPlanText, null);

		// find returns the first node in the tree that matches the predicate, and get() throws if
		// there is none, so a plan without a join fails the test.
		final JoinPlanNode aJoin = (JoinPlanNode) PlanNodes.find(aPlan.getNode(), n -> n instanceof JoinPlanNode).get();
		assertEquals(JoinType.Hash, aJoin.getJoinType());
		// the text's own prefix names its constants; the plan renders back as given
		assertTrue(new ExplainRenderer().render(aPlan).endsWith(aPlanText.replace(":p", "<urn:p>").replace(":q", "<urn:q>")));
	}

	@Test
	public void aGraphInBracketsAndAValuesNodeOfTwoVariablesAreReadAsWritten() throws Exception {
		// "From <urn:g>" sets the dataset's default graph, and each "`─" line inside the VALUES
		// braces is one row of the listed variables.
		final Plan aPlan = QueryEngine.parsePlan("QUERYPLAN\n"
		                                         + "From <urn:g>\n"
		                                         + "VALUES (?a, ?b) {\n"
		                                         + "`─ ( <urn:x>, <urn:y> )\n"
		                                         + "}\n", null);

		// Only one default graph is given, so the first one from the iterator is that graph.
		assertEquals(Values.iri("urn:g"), aPlan.getQueryDataset().getDefaultGraphs().iterator().next());
		// With no operator above it, the VALUES node is the plan root.
		final ValuesPlanNode aValues = (ValuesPlanNode) aPlan.getNode();
		assertEquals(2, aValues.getVars().size());
		// A row is read by variable id, and the id comes from the plan's var info by the name "b";
		// ?b is the second column, so it holds <urn:y>.
		assertEquals(Values.iri("urn:y"), aValues.getBindings().get(0).get(aPlan.getVarInfo().getVarId("b")));
	}

	@Test
	public void aBindWithoutChildIsNotGivenItsSiblingAsArgument() throws Exception {
		// Bind has no child line of its own, and the Scan below it is written at the same indent
		// as the Bind.
		final Plan aPlan = QueryEngine.parsePlan("prefix : <urn:>\nQUERYPLAN\n"
		                                         + "HashJoin(?s)\n"
		                                         + "+─ Bind(<urn:a> AS ?s)\n"
		                                         + "`─ Scan[PSO](?s, :p, ?o)\n", null);

		final JoinPlanNode aJoin = (JoinPlanNode) aPlan.getNode();
		// If the parser had taken the Scan as the Bind's argument, the join's right side would not
		// be a ScanNode.
		assertTrue(aJoin.getRight() instanceof ScanNode);
	}

	@Test
	public void aNodeAfterAPathIsRenderedAtTheLevelOfThePath() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("paths start ?x = <urn:a> end ?y via <urn:p>", "tag:drasator:api:");
		// The paths query yields a plan that contains a PathPlanNode, and find picks it out.
		final PathPlanNode aPath = (PathPlanNode) PlanNodes.find(aPlan.getNode(), n -> n instanceof PathPlanNode).get();

		// The first rendered line is the union itself and the next line is its first child, the
		// path.
		final String[] aLines = PlanUtil.toString(PlanNodes.union(aPath, aPath.getPath().toBuilder().build())).split("\n");
		// the union's second child is its last line, at the indent of its first child, the path
		assertEquals(aLines[1].indexOf(aLines[1].trim()), aLines[aLines.length - 1].indexOf(aLines[aLines.length - 1].trim()));
	}
}
