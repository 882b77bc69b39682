/*
 * JUnit tests that run the branch-and-bound join order optimizer over scans costed through a dummy
 * index reader. One test gives four scans on a shared subject to statistics whose estimate depends
 * on operator order, and checks the cardinality of the resulting plan. The other checks that two
 * scans sharing only a variable, used as a context on one side, are joined by a merge join on it.
 * The nested statistics class supplies the order-dependent estimate and leaves the other
 * statistics methods empty.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.DummyIndexReader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class JoinOrderOptimizerTests {

    /**
     * Both tests get their optimizer from here, so both run against BranchAndBoundOptimizer.
     */
    private JoinOrderOptimizer createOptimizer() {
        return new BranchAndBoundOptimizer();
    }

    @Test
    public void testSimpleOptimize() throws IndexException {
        // test is based on an order dependent cardinality measure, so the order in
        // which each operator is applied is significant.

        SelectivityStatistics stats = new OrderDependentDummyStats();
        IndexReader aReader = new DummyIndexReader(stats);

        JoinOrderOptimizer aOptimizer = createOptimizer();

        // All four scans share subject Variable(10) and differ in their other variables and in
        // cardinalities 2000, 4000, 3000 and 1000, so every pair has a variable in common.
        PlanNode a = PlanNodes.scan()
                           .order(IndexOrder.SPO)
                           .subject(new Variable(10))
                           .predicate(new Variable(0))
                           .object(new Variable(2))
                           .cardinality(2000d)
                           .build();

        PlanNode b = PlanNodes.scan()
                           .order(IndexOrder.SPO)
                           .subject(new Variable(10))
                           .predicate(new Variable(3))
                           .object(new Variable(4))
                           .cardinality(4000d)
                           .build();
        PlanNode c = PlanNodes.scan()
                           .order(IndexOrder.SPO)
                           .subject(new Variable(10))
                           .predicate(new Variable(5))
                           .object(new Variable(6))
                           .cardinality(3000d)
                           .build();
        PlanNode d = PlanNodes.scan()
                           .order(IndexOrder.SPO)
                           .subject(new Variable(10))
                           .predicate(new Variable(7))
                           .object(new Variable(8))
                           .cardinality(1000d)
                           .build();

        // The list is passed in the order d, a, b, c. For cardinalities 1000, 2000, 4000 and 3000
        // in that order, the dummy stats give 1000 + 1000 + 2000 + 1000 = 5000.
        List<PlanNode> aOps = PlanNodes.assignCosts(Arrays.asList(d, a, b, c), aReader);
        PlanNode aOptimal = aOptimizer.optimize(aOps, aReader);

        Assert.assertFalse(aOptimal.getType().equals(PlanNodeType.Empty));
        // The plan's cardinality must match the dummy estimate for the operator list as passed in,
        // within a tolerance of 1.
        Assert.assertEquals(stats.getCardinality(aOps, aReader), aOptimal.getCardinality(), 1d);
    }

    @Test
    public void testContextVarInJoin() {
        // test binds a context in a couple of operators; with bound quads the scans
        // should be joined with a merge join on the context variable.

        // need to run the sort type optimizer to get the scans into the right sort type

        DummyStatistics stats = new DummyStatistics();
        IndexReader aReader = new DummyIndexReader(stats);

        JoinOrderOptimizer aOptimizer = createOptimizer();

        PlanNode a = PlanNodes.scan()
                           .order(IndexOrder.SPOC)
                           .subject(new Variable(0))
                           .predicate(new Variable(1))
                           .object(new Variable(2))
                           .build();

        // Its context is Variable(0), which is the subject of a and the only variable the two
        // scans share, so the expected join key is 0.
        PlanNode b = PlanNodes.scan()
                           .order(IndexOrder.SPO)
                           .subject(new Variable(3))
                           .predicate(new Variable(4))
                           .object(new Variable(5))
                           .context(new Variable(0))
                           .build();

        a = new SetScanSortType().optimize(a, null, aReader);
        b = new SetScanSortType().optimize(b, null, aReader);

        List<PlanNode> aOps = PlanNodes.assignCosts(Arrays.asList(a, b), aReader);
        PlanNode aOptimal = aOptimizer.optimize(aOps, aReader);

        Assert.assertTrue(aOptimal.getType().equals(PlanNodeType.Join));
        JoinPlanNode aTopJoin = (JoinPlanNode) aOptimal;
        Assert.assertEquals(JoinType.Merge, aTopJoin.getJoinType());
        Assert.assertEquals(0L, aTopJoin.getJoinKey());  // join key is Var(0)
        Assert.assertEquals(PlanNodeType.Scan, aTopJoin.getLeft().getType());
        Assert.assertEquals(PlanNodeType.Scan, aTopJoin.getRight().getType());
    }

    /**
     * Estimates cardinality from the order of the operators alone, so different orders over the
     * same scans give different numbers. Persistence and reference counting do nothing, and the
     * other statistics getters return new default objects.
     */
    private static class OrderDependentDummyStats implements SelectivityStatistics {

        @Override
        public void write(ByteWriter theWriter) throws IOException {
        }

        @Override
        public void read(ByteReader theReader) throws IOException {
        }

        @Override
        public double getCardinality(Collection<? extends PlanNode> theOperators, IndexReader theReader) throws IndexException {
            double aCard = 0d;
            // A negative value marks that no operator has been seen yet. The first operator then
            // adds its whole cardinality, and each later one adds only its absolute difference
            // from the one before. An empty collection gives 0.
            double aPrevCard = -1d;

            for (PlanNode aOp : theOperators) {
                // For 2000 then 500 the sum is 2000 + 1500 = 3500, while 500 then 2000 gives 500 +
                // 1500 = 2000.
                aCard += aPrevCard >= 0d ? Math.abs(aPrevCard - aOp.getCardinality()) : aOp.getCardinality();
                aPrevCard = aOp.getCardinality();
            }
            return aCard;
        }

        @Override
        public PropertyStatistics getPropertyStatistics() {
            return new PropertyStatistics();
        }

        @Override
        public ObjectStatistics getObjectStatistics() {
            return new ObjectStatistics(0d, 0d);
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void addRef() {
        }

        @Override
        public void release() {
        }
    }

}
