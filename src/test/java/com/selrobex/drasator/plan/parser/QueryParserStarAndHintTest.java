package com.selrobex.drasator.plan.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.eval.service.list.RdfListLengthServiceQuery;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.filter.functions.rdfterm.Str;

import org.junit.Test;

/**
 * The parser's RDF-star, UNNEST and hint-triple rules: an embedded triple stands for the statement
 * a scan finds, UNNEST binds its variable over the patterns before it, and a predicate naming a
 * registered hint sets that hint on its group instead of matching data; the registered pre-planning
 * rewriters run on the parsed plan.
 */
public class QueryParserStarAndHintTest {

	private static List<PlanNode> collect(final Plan thePlan) {
		return PlanNodes.collect(thePlan.getNode(), theNode -> true);
	}

	@Test
	public void embeddedTripleIsTheStatementOfAScan() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("SELECT * { << ?s <urn:p> ?o >> <urn:q> ?x }", "tag:drasator:api:");
		final List<PlanNode> aNodes = collect(aPlan);

		// the statement variable is bound from the scan of the embedded triple, and is the subject of the outer pattern
		final BindPlanNode aBind = (BindPlanNode) aNodes.stream().filter(n -> n instanceof BindPlanNode).findFirst().get();
		assertEquals(1, aBind.getBindings().size());
		final int aStatementVar = aBind.getBindings().keySet().iterator().next();
		assertTrue(aBind.getBindings().get(aStatementVar) instanceof GetStatement);
		assertTrue(aNodes.stream().anyMatch(n -> n instanceof ScanNode && ((ScanNode) n).getPredicate().getValue().value().toString().equals("urn:p")));
		assertTrue(aNodes.stream().anyMatch(n -> n instanceof ScanNode
		                                        && ((ScanNode) n).getSubject().isVariable()
		                                        && ((ScanNode) n).getSubject().getName() == aStatementVar
		                                        && ((ScanNode) n).getPredicate().getValue().value().toString().equals("urn:q")));
	}

	@Test
	public void embeddedTripleOfATemplateIsTheStatementWritten() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("CONSTRUCT { << ?s <urn:p> ?o >> <urn:q> ?x } WHERE { ?s <urn:p> ?o . ?x <urn:r> ?o }", "tag:drasator:api:");

		// the template binds the statement of its own terms (no graph of its own), which the projection reads
		assertTrue(collect(aPlan).stream().anyMatch(n -> n instanceof BindPlanNode
		                                                 && ((BindPlanNode) n).getBindings().values().stream()
		                                                                      .anyMatch(e -> e instanceof GetStatement && ((GetStatement) e).getArgs().size() == 3)));
	}

	@Test
	public void unnestBindsItsVariableOverThePatternsBefore() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("SELECT * { ?s <urn:p> ?o . UNNEST(?o AS ?m) }", "tag:drasator:api:");

		final UnnestPlanNode aUnnest = (UnnestPlanNode) collect(aPlan).stream().filter(n -> n instanceof UnnestPlanNode).findFirst().get();
		assertEquals(aPlan.getVarInfo().getVarId("m"), aUnnest.getTargetVar());
		assertTrue(aUnnest.getArg() instanceof ScanNode);
		assertTrue(aUnnest.getAssuredVars().contains(aUnnest.getTargetVar()));
	}

	@Test
	public void listFunctionIsRewrittenToItsService() throws Exception {
		// the pre-planning rewriters are service-registered; the list one turns list:length into its service
		final Plan aPlan = new QueryParserImpl().parseQuery("SELECT * { ?s <urn:p> ?l . ?l <tag:drasator:api:list:length> ?n }", "tag:drasator:api:");
		final List<PlanNode> aNodes = collect(aPlan);

		assertTrue(aNodes.stream().anyMatch(n -> n instanceof ServicePlanNode && ((ServicePlanNode) n).getQuery() instanceof RdfListLengthServiceQuery));
		assertEquals(1, aNodes.stream().filter(n -> n instanceof ScanNode).count());
	}

	@Test
	public void hintPredicateSetsTheGroupHint() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("SELECT * { ?s <urn:p> ?o . ?s <tag:drasator:api:hint:push.filters> \"off\" }", "tag:drasator:api:");
		final List<PlanNode> aNodes = collect(aPlan);

		assertTrue(aNodes.stream().anyMatch(n -> n instanceof HintNode && "off".equals(((HintNode) n).hints().getProperty("push.filters"))));
		// only the data pattern is scanned
		assertEquals(1, aNodes.stream().filter(n -> n instanceof ScanNode).count());
	}

	@Test(expected = QueryParseException.class)
	public void hintPredicateValueIsChecked() throws Exception {
		new QueryParserImpl().parseQuery("SELECT * { ?s <urn:p> ?o . ?s <tag:drasator:api:hint:push.filters> \"sideways\" }", "tag:drasator:api:");
	}

	@Test
	public void askIsCutToOneAnswerAfterGroupingAndHaving() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("ASK { ?s <urn:p> ?o } GROUP BY ?s HAVING (COUNT(*) > 5)", "tag:drasator:api:");

		// the group counts every solution of the body: none is cut away before grouping
		final GroupPlanNode aGroup = (GroupPlanNode) collect(aPlan).stream().filter(n -> n instanceof GroupPlanNode).findFirst().get();
		assertTrue(PlanNodes.collect(aGroup, n -> n instanceof SlicePlanNode).isEmpty());
		assertTrue(aPlan.getNode() instanceof SlicePlanNode);
	}

	@Test
	public void notInWithOneExpressionMemberKeepsTheExpression() throws Exception {
		final Plan aPlan = new QueryParserImpl().parseQuery("SELECT * { ?s <urn:p> ?o FILTER(?o NOT IN (str(?s))) }", "tag:drasator:api:");

		final FilterPlanNode aFilter = (FilterPlanNode) collect(aPlan).stream().filter(n -> n instanceof FilterPlanNode).findFirst().get();
		assertTrue(((Compare) aFilter.getConstraint()).getSecondArg() instanceof Str);
	}
}
