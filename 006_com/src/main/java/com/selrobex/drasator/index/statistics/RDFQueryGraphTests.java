/*
 * JUnit tests that build a query graph from five SPO scans and check its vertex count and its
 * subject stars.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class RDFQueryGraphTests {
	
	/**
	 * Each int becomes a variable through PlanNodes.var; only the subject and object variables end
	 * up as graph vertices.
	 */
	private ScanNode createScan(int theSubj, int thePred, int theObj) {
		return PlanNodes.scan()
				.bgp(PlanNodes.var(theSubj),PlanNodes.var(thePred),PlanNodes.var(theObj))
				.order(IndexOrder.SPO)
				.build();
	}
	
	@Test
	public void testGetGraph() {
		RDFQueryGraph aGraph = new RDFQueryGraph();
		
		aGraph.addTriplePattern(createScan(1, 10, 100));
		aGraph.addTriplePattern(createScan(1, 10, 101));
		aGraph.addTriplePattern(createScan(1, 11, 102));	
		aGraph.addTriplePattern(createScan(102, 12, 103));
		aGraph.addTriplePattern(createScan(102, 13, 104));
		
		Assert.assertNotNull(aGraph.getGraph());
		// Vertices are 1, 100, 101, 102, 103 and 104; predicates 10 to 13 are only edge labels,
		// and 1 and 102 are reused across patterns, giving 6.
		Assert.assertEquals(6, aGraph.getGraph().getVertices().size());
	}
	
	@Test
	public void testGetSubjectStarSubgraphs() {
		RDFQueryGraph aGraph = new RDFQueryGraph();
		
		aGraph.addTriplePattern(createScan(1, 10, 100));
		aGraph.addTriplePattern(createScan(1, 10, 101));
		aGraph.addTriplePattern(createScan(1, 11, 102));	
		aGraph.addTriplePattern(createScan(102, 12, 103));
		aGraph.addTriplePattern(createScan(102, 13, 104));
		
		List<ScanNode[]> aStarGraphs = aGraph.getSubjectStarSubgraphs();
		
		// Only 1, with three outgoing scans, and 102, with two, have outgoing edges, and the
		// descending sort puts the star of 1 first.
		Assert.assertEquals(2, aStarGraphs.size());
		
		ScanNode[] aFirst = aStarGraphs.get(0);
		ScanNode[] aSecond = aStarGraphs.get(1);
		
		Assert.assertEquals(1, aFirst[0].getSubject().getName());
		Assert.assertEquals(3, aFirst.length);
		
		Assert.assertEquals(102, aSecond[0].getSubject().getName());
		Assert.assertEquals(2, aSecond.length);
	}
	
}
