/*
 * Tests SimpleJoinGraph by adding and removing scan nodes as graph vertices and checking
 * connectivity. Each scan is built from three numbered variables in subject, predicate and object
 * position. The expectations treat two scans as linked when they share a variable number.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;

import org.junit.Assert;
import org.junit.Test;

public class JoinGraphTests {

    /**
     * Builds a chain: variable 3 links the first two scans, and variable 5 links the second and
     * third.
     */
    private SimpleJoinGraph createBaseGraph() {
        final SimpleJoinGraph aGraph = new SimpleJoinGraph();
        aGraph.addPlanNode(createScan(1, 2, 3));
        aGraph.addPlanNode(createScan(3, 4, 5));
        aGraph.addPlanNode(createScan(5, 6, 7));
        return aGraph;
    }

    /**
     * Every scan uses SPO order, so only the variable numbers tell scans apart.
     */
    private ScanNode createScan(int theSubj, int thePred, int theObj) {
        return PlanNodes.scan().bgp(PlanNodes.var(theSubj), PlanNodes.var(thePred), PlanNodes.var(theObj)).order(IndexOrder.SPO).build();
    }

    @Test
    public void testGetNodes() {
        final SimpleJoinGraph aGraph = createBaseGraph();
        Assert.assertEquals(3, aGraph.getGraph().getVertices().size());
    }

    @Test
    public void testAddNode() {
        final SimpleJoinGraph aGraph = createBaseGraph();
        // Shares 2 with scan (1,2,3) and 6 with scan (5,6,7).
        ScanNode aScan = createScan(2, 8, 6);
        aGraph.addPlanNode(aScan);
        Assert.assertEquals(4, aGraph.getGraph().getVertices().size());
        Assert.assertTrue(aGraph.getGraph().getVertices().contains(aScan));
    }

    @Test
    public void testRemoveNode() {
        final SimpleJoinGraph aGraph = createBaseGraph();
        ScanNode aScan = createScan(2, 8, 6);
        aGraph.addPlanNode(aScan);
        Assert.assertEquals(4, aGraph.getGraph().getVertices().size());
        Assert.assertTrue(aGraph.getGraph().getVertices().contains(aScan));

        aGraph.removePlanNode(aScan);
        Assert.assertFalse(aGraph.getGraph().getVertices().contains(aScan));
    }

    @Test
    public void testIsConnected1() {
        final SimpleJoinGraph aGraph = new SimpleJoinGraph();
        ScanNode aScan1 = createScan(1, 2, 3);
        ScanNode aScan2 = createScan(3, 4, 5);
        ScanNode aScan3 = createScan(5, 6, 7);

        aGraph.addPlanNode(aScan1);
        aGraph.addPlanNode(aScan2);
        aGraph.addPlanNode(aScan3);

        Assert.assertTrue(aGraph.isConnected());

        // With (3,4,5) gone, (1,2,3) and (5,6,7) share no variable.
        aGraph.removePlanNode(aScan2);

        Assert.assertFalse(aGraph.isConnected());

        aGraph.addPlanNode(aScan2);
        Assert.assertTrue(aGraph.isConnected());

        // Removing an end scan leaves (3,4,5) and (5,6,7), still linked through 5.
        aGraph.removePlanNode(aScan1);

        Assert.assertTrue(aGraph.isConnected());
    }

    @Test
    public void testIsConnected2() {
        final SimpleJoinGraph aGraph = new SimpleJoinGraph();
        ScanNode aScan1 = createScan(1, 2, 3);
        ScanNode aScan2 = createScan(3, 4, 5);
        ScanNode aScan3 = createScan(5, 6, 7);
        // Links the first and third scans through variables 2 and 6, giving a second path that
        // bypasses aScan2.
        ScanNode aScan4 = createScan(2, 8, 6);

        aGraph.addPlanNode(aScan1);
        aGraph.addPlanNode(aScan2);
        aGraph.addPlanNode(aScan3);
        aGraph.addPlanNode(aScan4);

        Assert.assertTrue(aGraph.isConnected());

        aGraph.removePlanNode(aScan2);

        // Still connected because aScan4 bridges the gap left by aScan2.
        Assert.assertTrue(aGraph.isConnected());

        aGraph.removePlanNode(aScan4);

        // With both bridges gone, no variable joins (1,2,3) to (5,6,7).
        Assert.assertFalse(aGraph.isConnected());
    }
}
