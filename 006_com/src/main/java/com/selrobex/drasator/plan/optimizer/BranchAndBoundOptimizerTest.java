/*
 * Checks how BranchAndBoundOptimizer.getLongestChain walks back from a variable through a query
 * graph built from triple-pattern scans. Each test registers property statistics for the predicate
 * ids, builds the scans into an RDFQueryGraph, starts the chain at the last object variable and
 * asserts the chain's length and where it ends. The three cases cover a fork in the graph, a
 * non-functional property and a subject that is not a plain numbered variable.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.RDFQueryGraph;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.ValueFactory;

/**
 * <p>
 * Test the longest chain extraction of BranchAndBoundOptimizer
 * </p>
 *
 */
public class BranchAndBoundOptimizerTest {

	private static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * Overrides the protected method only to widen where it can be called: declared in this class,
	 * it is reachable from this package, so the tests can load statistics directly.
	 */
	private static class TestPropertyStatistics extends PropertyStatistics {
		@Override
		protected void addPropertyStatistics(long theProp, double theOOCard,
				boolean theIsFunc) {
			super.addPropertyStatistics(theProp, theOOCard, theIsFunc);
		}
	}

	@Test
	public void testGetLongestChainBranch() {
		TestPropertyStatistics aPropStats = new TestPropertyStatistics();
		// Registers properties 1 to 4, matching the long ids on the predicate variables below,
		// each with cardinality 0 and marked functional, so only the graph shape limits the chain.
		aPropStats.addPropertyStatistics(4, 0, true);
		aPropStats.addPropertyStatistics(3, 0, true);
		aPropStats.addPropertyStatistics(2, 0, true);
		aPropStats.addPropertyStatistics(1, 0, true);

		// Scans from 11 and 12 both end at 13, then 13 leads to 14 and 14 to 15, giving a fork at
		// 13.
		List<ScanNode> aOperators = Arrays.asList(PlanNodes.scan(new Variable(11), new Variable(-1, VF.createURI("http://test.com/pred1"), 1L), new Variable(13)),
		                                          PlanNodes.scan(new Variable(12), new Variable(-1, VF.createURI("http://test.com/pred2"), 2L), new Variable(13)),
		                                          PlanNodes.scan(new Variable(13), new Variable(-1, VF.createURI("http://test.com/pred3"), 3L), new Variable(14)),
		                                          PlanNodes.scan(new Variable(14), new Variable(-1, VF.createURI("http://test.com/pred4"), 4L), new Variable(15)));
		List<ScanNode> aChain = BranchAndBoundOptimizer.getLongestChain(new Variable(15), new RDFQueryGraph(aOperators).getGraph(), Collections.<Variable>emptySet(), aPropStats);

		// Walking back from 15, the chain takes the pred4 scan and then the pred3 scan, and is
		// expected to stop at 13 where the two incoming scans meet, so neither pred1 nor pred2 is
		// included.
		Assert.assertEquals(2, aChain.size());
		Assert.assertEquals(new Variable(15), aChain.get(0).getObject());
		Assert.assertEquals(new Variable(13), aChain.get(1).getSubject());
	}

	@Test
	public void testGetLongestChain() {
		TestPropertyStatistics aPropStats = new TestPropertyStatistics();
		aPropStats.addPropertyStatistics(4, 0, true);
		aPropStats.addPropertyStatistics(3, 0, true);
		// Only property 2 is non-functional here, and that is what bounds the chain in this test.
		aPropStats.addPropertyStatistics(2, 0, false);
		aPropStats.addPropertyStatistics(1, 0, true);

		// A straight path 11, 12, 13, 14, 15 with no fork.
		List<ScanNode> aOperators = Arrays.asList(PlanNodes.scan(new Variable(11), new Variable(-1, VF.createURI("http://test.com/pred1"), 1L), new Variable(12)),
		                                          PlanNodes.scan(new Variable(12), new Variable(-1, VF.createURI("http://test.com/pred2"), 2L), new Variable(13)),
		                                          PlanNodes.scan(new Variable(13), new Variable(-1, VF.createURI("http://test.com/pred3"), 3L), new Variable(14)),
		                                          PlanNodes.scan(new Variable(14), new Variable(-1, VF.createURI("http://test.com/pred4"), 4L), new Variable(15)));
		List<ScanNode> aChain = BranchAndBoundOptimizer.getLongestChain(new Variable(15), new RDFQueryGraph(aOperators).getGraph(), Collections.<Variable>emptySet(), aPropStats);

		// Three scans are expected, pred4, pred3 and pred2, ending at subject 12 after the
		// non-functional pred2 scan, so the pred1 scan from 11 is left out.
		Assert.assertEquals(3, aChain.size());
		Assert.assertEquals(new Variable(14), aChain.get(1).getObject());
		Assert.assertEquals(new Variable(12), aChain.get(2).getSubject());
	}

	@Test
	public void testGetLongestChainBoundSubject() {
		TestPropertyStatistics aPropStats = new TestPropertyStatistics();
		aPropStats.addPropertyStatistics(3, 0, true);
		aPropStats.addPropertyStatistics(2, 0, true);
		aPropStats.addPropertyStatistics(1, 0, true);

		// Unlike the numbered variables, aX carries a URI value and id 12, and it is the object of
		// the first scan and the subject of the second.
		Variable aX = new Variable(-1, VF.createURI("http://test.com/x"), 12L);

		List<ScanNode> aOperators = Arrays.asList(PlanNodes.scan(new Variable(11), new Variable(-1, VF.createURI("http://test.com/pred1"), 1L), aX),
		                                          PlanNodes.scan(aX, new Variable(-1, VF.createURI("http://test.com/pred2"), 2L), new Variable(13)),
		                                          PlanNodes.scan(new Variable(13), new Variable(-1, VF.createURI("http://test.com/pred3"), 3L), new Variable(14)));
		List<ScanNode> aChain = BranchAndBoundOptimizer.getLongestChain(new Variable(14), new RDFQueryGraph(aOperators).getGraph(), Collections.<Variable>emptySet(), aPropStats);

		// Starting at 14, the chain keeps the pred3 and pred2 scans and is expected to stop at aX,
		// leaving the pred1 scan out.
		Assert.assertEquals(2, aChain.size());
		Assert.assertEquals(new Variable(13), aChain.get(0).getSubject());
		Assert.assertEquals(aX, aChain.get(1).getSubject());
	}
}
