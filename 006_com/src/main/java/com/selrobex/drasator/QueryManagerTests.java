/*
 * Exercises KernelQueryManager, which hands out execution monitors for queries and lists the
 * queries currently running. A query is listed only between its monitor's executionStarted and
 * executionEnded calls, or until it is killed or times out. Each query gets a numeric ID drawn
 * from a range fixed by the builder. The tests compare the listed QueryInfo values, without regard
 * to order, against expected entries.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.impl.Operators;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.shiro.SecurityUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class QueryManagerTests {
    /**
     * No timeout value.
     */
    private final Duration NO_TIMEOUT = null;

    /**
     * No reasoning id
     */
    private final ReasoningType NO_REASONING = ReasoningType.NONE;

    @BeforeClass
    public static void beforeClass() throws Exception {
        TestEnvironment.setUp();
        TestEnvironment.resetHome();
        SecurityUtils.setSecurityManager(TestUtil.getSecurityManager());
    }

    @Test
    public void minMaxID() throws Exception {
        // The assertions expect the ID range to be widened to a power-of-two size counted from
        // minID. 1..16 has 16 IDs and stays as it is. 1..14 has 14 IDs and grows to 16, giving max
        // 16. 5..10 has 6 IDs and grows to 8, giving max 5 + 8 - 1 = 12.
        KernelQueryManager manager = KernelQueryManager.builder().minID(1).maxID(16).build();

        Assert.assertEquals(1L, manager.getMinID());
        Assert.assertEquals(16L, manager.getMaxID());

        manager = KernelQueryManager.builder().minID(1).maxID(14).build();

        Assert.assertEquals(1L, manager.getMinID());
        Assert.assertEquals(16L, manager.getMaxID());

        manager = KernelQueryManager.builder().minID(5).maxID(10).build();

        Assert.assertEquals(5L, manager.getMinID());
        Assert.assertEquals(12L, manager.getMaxID());        

    }
    
    @Test
    public void queryID() throws Exception {
        int aMinID = 1;
        int aMaxID = 16;
        
        KernelQueryManager manager = KernelQueryManager.builder().minID(aMinID).maxID(aMaxID).build();

        // This creates exactly enough monitors to use every ID in 1..16 once, so the range is full
        // after the loop.
        int range = aMaxID - aMinID + 1;
        ExecutionMonitor[] aMonitors = new ExecutionMonitor[range];
        QueryInfo[] aExpected = new DefaultQueryInfo[range];
        Operator[] aOps = new Operator[range];

        for(int i=0; i < range; i++) {
            aOps[i] = Operators.emptyOp();
            aMonitors[i] = manager.newExecutionMonitor("kernel1", "q" + i, "db", "user", NO_REASONING, NO_TIMEOUT);
            aMonitors[i].executionStarted(aOps[i]);
            // Expected IDs follow creation order: the monitor made in iteration i gets ID i +
            // minID, as a string.
            aExpected[i] = new DefaultQueryInfo("kernel1", String.valueOf(i + aMinID), "q" + i, "db", "user", NO_REASONING, 0L, 0L, 0L);
        }

        assertContentEquals(manager.getAllQueries(), aExpected);

        // Ends every query except the first and last, which frees IDs 2 through 15 while IDs 1 and
        // 16 stay listed.
        for(int i=1; i < range-1; i++) {
            aMonitors[i].executionEnded(aOps[i]);
        }
        
        assertContentEquals(manager.getAllQueries(), aExpected[0], aExpected[range -1]);
        
        // With the range otherwise full, the new monitors can only get the freed IDs 2 to 15 back.
        // Because they are created in the same order, the full expected list must match again.
        for(int i=1; i < range-1; i++) {
            aMonitors[i] = manager.newExecutionMonitor("kernel1", "q" + i, "db", "user", NO_REASONING, NO_TIMEOUT);
            aMonitors[i].executionStarted(aOps[i]);
        }
        
        assertContentEquals(manager.getAllQueries(), aExpected);
    }
    
    @Test
    public void queryList() throws Exception {

        // Uses the default builder. The expected infos below show that its IDs start at 1 and that
        // this overload takes no kernel name.
        KernelQueryManager manager = KernelQueryManager.builder().build();

        ExecutionMonitor m1 = manager.newExecutionMonitor("q1", "db1", "user1", NO_REASONING, NO_TIMEOUT);
        QueryInfo i1 = new DefaultQueryInfo("1", "q1", "db1", "user1", NO_REASONING, 0L, 0L, 0L);
        Operator o1 = Operators.emptyOp();
        ExecutionMonitor m2 = manager.newExecutionMonitor("q2", "db2", "user2", NO_REASONING, NO_TIMEOUT);
        QueryInfo i2 = new DefaultQueryInfo("2", "q2", "db2", "user2", NO_REASONING, 0L, 0L, 0L);
        Operator o2 = Operators.emptyOp();
        
        // Creating monitors does not list a query; only executionStarted does.
        Assert.assertEquals(0L, manager.getAllQueries().size());
        
        m1.executionStarted(o1);

        assertContentEquals(manager.getAllQueries(), i1);

        m2.executionStarted(o2);

        assertContentEquals(manager.getAllQueries(), i1, i2);
        
        m1.executionEnded(o1);

        assertContentEquals(manager.getAllQueries(), i2);
        
        m2.executionEnded(o2);
        
        Assert.assertEquals(0L, manager.getAllQueries().size());
    }
    
    @Test
    public void queryKill() throws Exception {

        KernelQueryManager manager = KernelQueryManager.builder().build();

        ExecutionMonitor m1 = manager.newExecutionMonitor("q1", "db1", "user1", NO_REASONING, NO_TIMEOUT);
        QueryInfo i1 = new DefaultQueryInfo("1", "q1", "db1", "user1", NO_REASONING, 0L, 0L, 0L);
        Operator o1 = Operators.emptyOp();
        ExecutionMonitor m2 = manager.newExecutionMonitor("q2", "db2", "user2", NO_REASONING, NO_TIMEOUT);
        QueryInfo i2 = new DefaultQueryInfo("2", "q2", "db2", "user2", NO_REASONING, 0L, 0L, 0L);
        Operator o2 = Operators.emptyOp();
        
        Assert.assertEquals(0L, manager.getAllQueries().size());
        
        m1.executionStarted(o1);
        
        assertContentEquals(manager.getAllQueries(), i1);
        
        m2.executionStarted(o2);
        
        assertContentEquals(manager.getAllQueries(), i1, i2);

        // Killing by ID both drops the query from the list and cancels the operator attached by
        // executionStarted.
        manager.killQuery(i1.getID());
        
        assertContentEquals(manager.getAllQueries(), i2);
        Assert.assertTrue(o1.isCanceled());
        
        manager.killQuery(i2.getID());
        
        Assert.assertEquals(0L, manager.getAllQueries().size());
        Assert.assertTrue(o2.isCanceled());
    }
    
    @Test
    public void queryTimeout() throws Exception {
        // The builder is given a started Quartz scheduler for the timeouts. The shutdown in
        // finally stops the scheduler's threads even when an assertion fails.
        Scheduler aScheduler = new StdSchedulerFactory().getScheduler();
        
        aScheduler.start();

        try {
            KernelQueryManager manager = KernelQueryManager.builder().scheduler(aScheduler).build();
            
            ExecutionMonitor m1 = manager.newExecutionMonitor("q1", "db1", "user1", NO_REASONING, new Duration(500L, TimeUnit.MILLISECONDS));
            QueryInfo i1 = new DefaultQueryInfo("1", "q1", "db1", "user1", NO_REASONING, 0L, 0L, 0L);
            Operator o1 = Operators.emptyOp();
            ExecutionMonitor m2 = manager.newExecutionMonitor("q2", "db2", "user2", NO_REASONING, new Duration(50L, TimeUnit.MILLISECONDS));
            QueryInfo i2 = new DefaultQueryInfo("2", "q2", "db2", "user2", NO_REASONING, 0L, 0L, 0L);
            Operator o2 = Operators.emptyOp();
            
            Assert.assertEquals(0L, manager.getAllQueries().size());
            
            m1.executionStarted(o1);
            m2.executionStarted(o2);
            
            assertContentEquals(manager.getAllQueries(), i1, i2);
                    
            // After 200 ms, only the 50 ms query should have been cancelled and removed; the 500
            // ms query is still listed.
            Thread.sleep(200L);
            
            Assert.assertTrue(o2.isCanceled());
            assertContentEquals(manager.getAllQueries(), i1);
      
            // About 1000 ms have now passed, well beyond 500 ms, so the first query is cancelled
            // too and the list must be empty.
            Thread.sleep(800L);
    
            Assert.assertTrue(o1.isCanceled());
            assertContentEquals(manager.getAllQueries());
        }
        finally {
            aScheduler.shutdown();
        }
    }
    
    /**
     * Compares without regard to order. With no expected values, the expected list is empty, so
     * the actual one must be too.
     */
    private void assertContentEquals(final Iterable<QueryInfo> theActual, final QueryInfo... theExpected) {
        IterableTestUtils.assertEqualsUnordered(Arrays.asList(theExpected), theActual);
    }
}
