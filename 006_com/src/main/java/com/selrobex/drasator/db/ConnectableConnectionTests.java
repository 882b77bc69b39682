package com.selrobex.drasator.db;

import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;

import org.junit.Assert;
import org.junit.Test;

/**
 * <p>Tests for implementations of {@link com.selrobex.drasator.db.ConnectableConnection}.</p>
 *
 */
public abstract class ConnectableConnectionTests {
    /**
     * Open and return a Connectable connection which will be tested by the unit tests
     * @return                                          the Connectable connection
     * @throws Exception                                on error
     */
    public abstract ConnectableConnection openConnection() throws Exception;

    /**
     * Test to make sure that once a connection is closed it can't used again when
     * the connection still maintains a reference to it
     * @throws Exception                                on error
     */
    @Test
    public void testCannotUseClosed() throws Exception {
        // After close, every operation below must fail with IllegalStateException, not only isOpen
        // turning false.
        ConnectableConnection aConn = openConnection();

        // once closed we can't reuse the connection
        aConn.close();
        Assert.assertFalse(aConn.isOpen());

        try {
            aConn.as(aConn.getClass());
            Assert.fail("Should not have worked");
        }
        catch(IllegalStateException e) { }

        try {
            aConn.getConnectionProperties();
            Assert.fail("Should not have worked");
        }
        catch(IllegalStateException e) { }

        try {
            aConn.optimize(OptimizationPipeline._default());
            Assert.fail("Should not have worked");
        }
        catch(IllegalStateException e) { }

        try {
            aConn.supportsCaching();
            Assert.fail("Should not have worked");
        }
        catch(IllegalStateException e) { }

        try {
            // On a closed connection join(null) must give IllegalStateException, while
            // testNoNullToJoin expects NullPointerException on an open one. So the closed check
            // has to run before the null check.
            aConn.join(null);
            Assert.fail("Should not have worked");
        }
        catch(IllegalStateException e) { }
    }

    /**
     * Test asking for a Connectable connection as itself
     * @throws Exception                                on error
     */
    @Test
    public void testAsYourself() throws Exception {
        ConnectableConnection aConn = openConnection();
        try {
            // The very same instance is required, not a wrapper or copy.
            Assert.assertTrue(aConn == aConn.as(ConnectableConnection.class).get());
        }
        finally {
            aConn.close();
        }
    }

    /**
     * Test to make sure that a null value passed to the {@link ConnectableConnection#as(Class)} method
     * results in a NullPointerException.
     * @throws Exception                                on error
     */
    @Test(expected=NullPointerException.class)
    public void testNoNullAs() throws Exception {
        ConnectableConnection aConn = openConnection();
        try {
            aConn.as(null);
        }
        finally {
            // Closing in finally releases the connection while the expected NullPointerException
            // still reaches the test runner.
            aConn.close();
        }
    }

    /**
     * Test that a null value passed to the {@link ConnectableConnection#optimize(com.selrobex.drasator.plan.optimizer.OptimizationPipeline.OptimizationPipelineBuilder)}
     * method results in a NullPointerException.
     * @throws Exception                            on error
     */
    @Test(expected=NullPointerException.class)
    public void testNoNullToOptimize() throws Exception {
        ConnectableConnection aConn = openConnection();
        try {
            aConn.optimize(null);
        }
        finally {
            aConn.close();
        }
    }

    /**
     * Test that a null value passed to the {@link ConnectableConnection#join(com.selrobex.tx.api.Transaction)}
     * method results in a NullPointerException.
     * @throws Exception                            on error
     */
    @Test(expected=NullPointerException.class)
    public void testNoNullToJoin() throws Exception {
        ConnectableConnection aConn = openConnection();
        try {
            aConn.join(null);
        }
        finally {
            aConn.close();
        }
    }
}
