/*
 * Integration tests for administrative operations issued through a cluster admin connection:
 * create, list, drop, copy, backup, optimize, online/offline, option setting, and listing and
 * killing running queries. Most operations are tried four ways: on a healthy cluster, with one
 * participant put into failing mode, with the coordinator put into failing mode, and sent straight
 * to a participant's admin connection. The healthy and participant-failure cases expect the
 * operation to succeed and show on the remaining nodes' admin connections, while the
 * coordinator-failure and direct-to-participant cases expect an exception. The inner QueryThread
 * runs a select on its own thread so the query manager has a live query to list or kill, and
 * verifyClusterSize polls the coordinator's participant count. The fixtures mClusterConn,
 * mNodeConns and mCluster come from the superclass.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.openrdf.model.GraphIO;
import com.selrobex.drasator.DefaultQueryInfo;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.QueuePropertyFunction;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionTestUtils;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.query.TupleQueryResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AdminReplicationTests extends AbstractAdminReplicationTests {

    /**
     * Drops each database the cluster connection lists; the tests reuse fixed names such as "test"
     * and "foo" and call create() with no check for an existing database, so this clears any such
     * name first.
     */
    @Override
    void _before() throws Exception {
        for (String aDB : mClusterConn.list()) {
            mClusterConn.drop(aDB);
        }
    }

    @Test
    public void testList() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        assertTrue(mClusterConn.list().contains(aName));
        for (AdminConnection aKernel : mNodeConns) {
            assertTrue(aKernel.list().contains(aName));
        }
    }

    @Test
    public void testListQueries() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        // The constructor blocks until the query object exists and then 500 ms more, so by the
        // next line the select built with the value 1000 is expected to still be the one entry the
        // query manager reports.
        final QueryThread aQueryThread = new QueryThread(ConnectionConfiguration
                .to(aName)
                .server(CLUSTER_URL)
                .credentials("admin", "admin"), 1000, 500);
        QueryManager aQueryManager = mClusterConn.getQueryManager();
        Collection<QueryInfo> queries = aQueryManager.getAllQueries();
        assertEquals(1, queries.size());
        QueryInfo aActual = queries.iterator().next();
        // Kernel ID and query ID are taken from the listed entry itself, so the equality check
        // compares the remaining fields: the exact query string, database name, user "admin" and
        // no reasoning.
        QueryInfo aExpected = new DefaultQueryInfo(aActual.getKernelID(),
                aActual.getID(),
                aQueryThread.getQueryStr(),
                aName,
                "admin",
                ReasoningType.NONE,
                -1L,
                -1L,
                0L);
        assertEquals(aExpected, aActual);
        assertTrue(aActual.getExecutionTime() > 0);
        // Looking the query up by its ID must give an entry equal to the one from the full
        // listing.
        aActual = aQueryManager.getQuery(aActual.getID());
        assertEquals(aExpected, aActual);
        // Waits for the thread to end and requires no error and at least one result row, so the
        // query must finish normally after being listed.
        aQueryThread.assertSuccess();

        //also, make sure the cluster health is still good
        for (Cluster.Node aNode : mCluster.getNodes()) {
            assertInCluster(aNode);
        }
    }

    @Test
    public void testCreateDb() throws Exception {
        String aName = "foo";
        mClusterConn.disk(aName).create();
        // The drop sits in finally so the database is removed even when an assertion fails.
        try {
            assertTrue(mClusterConn.list().contains(aName));
            for (AdminConnection aConn : mNodeConns) {
                assertTrue(aConn.list().contains(aName));
            }
        }
        finally {
            mClusterConn.drop(aName);
        }
    }

    @Test
    public void testCreateDbWithData() throws Exception {
        String aName = "foo";
        // The same N-Triples file is parsed locally and passed to create(), so aGraph is the data
        // each node is expected to hold after the load.
        Graph aGraph = GraphIO.readGraph(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
        mClusterConn.disk(aName).create(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
        try {
            assertTrue(mClusterConn.list().contains(aName));
            for (AdminConnection aConn : mNodeConns) {
                assertTrue(aConn.list().contains(aName));
            }
            for (Cluster.Node aNode : mCluster.getNodes()) {
                // Each node is connected to directly rather than through the cluster, so the check
                // proves the load reached every node; the connection is closed in finally even
                // when assertContains fails.
                Connection aConn = aNode.connect(aName);
                try {
                    ConnectionTestUtils.assertContains(aConn, aGraph);
                } finally {
                    aConn.close();
                }
            }
        }
        finally {
            mClusterConn.drop(aName);
        }
    }

    @Test
    public void testCreateDbWithParticipantFailure() throws Exception {
        String aName = "theDb";
        Cluster.Node aNode = null;
        try {
            // The failing node is picked before create(); the test expects create to still
            // succeed, the failing node to be out of the cluster, and every other node to list the
            // database.
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.disk("theDb").create();
            assertNotInCluster(aNode);
            for (AdminConnection aConn : mNodeConns) {
                // The failed node is skipped because it is not expected to have applied the
                // create.
                if (getNode(aConn).equals(aNode)) {
                    continue;
                }
                assertTrue(aConn.list().contains("theDb"));
            }
        } finally {
            // Kept in finally so joinCluster runs for the failing node whether or not the
            // assertions pass.
            joinCluster(aNode);
        }
    }

    @Test
    public void testCreateDbWithCoordinatorFailure() throws Exception {
        String aName = "theDb";
        try {
            setFailingModeOnCoordinator();
            mClusterConn.disk("theDb").create();
            // fail() raises AssertionError, which is an Error rather than an Exception, so the
            // catch below does not swallow it and the test fails if create() succeeds; the same
            // holds for every fail() inside a catch (Exception) in this class.
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testCreateDbInParticipant() throws Exception {
        String aName = "theDb";
        try {
            // Create sent to a participant's own admin connection is expected to throw, since
            // these operations must go through the coordinator.
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.disk("theDb").create();
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testKillQuery() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        // A larger value than in testListQueries (3000 versus 1000) is placed in the query
        // pattern; the test relies on the query still being listed after the 500 ms wait.
        final QueryThread aQueryThread = new QueryThread(ConnectionConfiguration
                .to(aName)
                .server(CLUSTER_URL)
                .credentials("admin", "admin"), 3000, 500);
        QueryManager aQueryManager = mClusterConn.getQueryManager();
        Collection<QueryInfo> queries = aQueryManager.getAllQueries();
        assertEquals(1, queries.size());
        QueryInfo aQuery = queries.iterator().next();
        // Killing by the listed ID must make the query thread end with an exception, which
        // assertException checks after join().
        aQueryManager.killQuery(aQuery.getID());
        aQueryThread.assertException();

        //also, make sure the cluster health is still good
        for (Cluster.Node aNode : mCluster.getNodes()) {
            assertInCluster(aNode);
        }
    }

    @Test
    public void testKillQueryWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            // Participant failure is set after the database exists, so only the query and the kill
            // run with a failing node.
            aNode = setFailingModeOnRandomParticipant();
            String aQueryNode = getAddress(selectParticipant());
            String aFailAddr = getAddress(aNode);
            // Re-picks until the query is sent to a node other than the failing one; the loop ends
            // only once selectParticipant returns a different address.
            while (aQueryNode.equals(aFailAddr)) {
                aQueryNode = getAddress(selectParticipant());
            }
            final QueryThread aQueryThread = new QueryThread(ConnectionConfiguration
                    .to(aName)
                    .server("snarl://" + aQueryNode)
                    .credentials("admin", "admin"), 2000, 500);
            // The query list is read before the failed node is checked and must still hold the
            // single query running on the healthy node.
            QueryManager aQueryManager = mClusterConn.getQueryManager();
            Collection<QueryInfo> queries = aQueryManager.getAllQueries();
            assertNotInCluster(aNode);
            assertEquals(1, queries.size());
            QueryInfo aQuery = queries.iterator().next();
            // The kill is issued while a participant is failing and must still reach the query,
            // ending its thread with an exception.
            aQueryManager.killQuery(aQuery.getID());
            aQueryThread.assertException();
        } finally {
            joinCluster(aNode);
        }
    }

    @Test
    public void testKillQueryWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            setFailingModeOnCoordinator();
            // The thread is started only so a query exists; the kill uses the literal ID "1" and
            // is expected to throw because the coordinator is failing.
            new QueryThread(ConnectionConfiguration
                    .to(aName)
                    .server("snarl://" + getAddress(selectParticipant()))
                    .credentials("admin", "admin"), 2000, 500);
            QueryManager aQueryManager = mClusterConn.getQueryManager();
            aQueryManager.killQuery("1");
            fail("should have failed");
        } catch (Exception e) {
            //should get here
        } finally {
            // Placed in finally so this clean-up runs on the expected exception path and on a kill
            // that unexpectedly succeeds.
            enableAllParticipants();
        }
    }

    @Test
    public void testKillQueryInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            new QueryThread(ConnectionConfiguration
                    .to(aName)
                    .server("snarl://" + getAddress(selectParticipant()))
                    .credentials("admin", "admin"), 2000, 500);
            // The kill goes through a participant's query manager, so the exception must be the
            // security exception for a non-coordinator rather than any failure; an unexpected
            // success still fails through fail(), as AssertionError is not caught here.
            QueryManager aQueryManager = getRandomParticipantAdminConnection().getQueryManager();
            aQueryManager.killQuery("1");
            fail("should have failed");
        } catch (Exception e) {
            assertTrue("should have failed due to not being coordinator", e instanceof DrasatorSecurityException);
        }
    }

    @Test
    public void testOnlineOffline() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        mClusterConn.offline(aName);
        try {
            // A second offline on an already offline database is expected to throw; the timeout
            // overload is used with DEFAULT_OFFLINE_TIMEOUT read as milliseconds.
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            fail("should be offline already");
        } catch (Exception t) {
            //expected
        }

        try {
            // Opening a connection to an offline database must fail, and the message must contain
            // "is not online" so a failure for some other reason is not accepted.
            getRandomParticipantConnection(aName);
            fail("should have failed to get a connection to an offline db");
        } catch (Exception e) {
            assertTrue(String.format("Exception message is not due to offline. Actual message: '%s'", e.getMessage()), e.getMessage().contains("is not online"));
        }

        mClusterConn.online(aName);
        // After online, a participant connection must work; size() serves as a round trip that
        // must not throw, and the connection is closed in finally.
        Connection aConn = getRandomParticipantConnection(aName);
        try {
            aConn.size();
        } catch (Exception e) {
            fail("should have worked: " + e.getMessage());
        } finally {
            aConn.close();
        }
    }

    @Test
    public void testOnlineOfflineWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            // With one participant failing, offline and online must each succeed once and be
            // rejected when repeated, and the failing node must end up out of the cluster.
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.offline(aName);
            try {
                mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
                fail("should be offline already");
            } catch (Exception t) {
                //expected
            }
            mClusterConn.online(aName);
            try {
                mClusterConn.online(aName);
                fail("should be online already");
            } catch (Exception t) {
                //expected
            }

            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testOfflineWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            setFailingModeOnCoordinator();
            // Offline is expected to be refused once the coordinator is failing.
            mClusterConn.offline(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testOnlineWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName);
            // The database is taken offline while the coordinator is healthy, so only the online
            // call runs under coordinator failure.
            setFailingModeOnCoordinator();
            mClusterConn.online(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testOfflineInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            // Offline sent directly to a participant is expected to throw.
            aParticipantConn.offline(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testOnlineInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            // The database is taken offline through the cluster first so the participant's online
            // call is not rejected merely because the database is already online.
            mClusterConn.offline(aName);
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.online(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testCopyDb() throws Exception {
        String aName = "test";
        String aDbCopy = "test_copy";
        mClusterConn.disk(aName).create();
        // Each copy test takes the source offline first, so copy is always issued on an offline
        // database.
        mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
        mClusterConn.copy(aName, aDbCopy);
        // The copy must be listed by the cluster and by every node's admin connection.
        assertTrue(mClusterConn.list().contains(aDbCopy));
        for (AdminConnection aConn : mNodeConns) {
            assertTrue(aConn.list().contains(aDbCopy));
        }
    }

    @Test
    public void testCopyDbWithParticipantFailure() throws Exception {
        String aName = "test";
        String aDbCopy = "test_copy";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            aNode = setFailingModeOnRandomParticipant();
            // Failure is set after create but before offline and copy, so both run with a failing
            // participant, and the copy must still appear on every other node.
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            mClusterConn.copy(aName, aDbCopy);
            for (AdminConnection aConn : mNodeConns) {
                if (getNode(aConn).equals(aNode)) {
                    continue;
                }
                assertTrue(aConn.list().contains(aDbCopy));
            }

            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testCopyDbWithCoordinatorFailure() throws Exception {
        String aName = "test";
        String aDbCopy = "test_copy";
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            // Failing mode is set only after offline succeeds, so the copy alone is expected to
            // throw.
            setFailingModeOnCoordinator();
            mClusterConn.copy(aName, aDbCopy);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testCopyDbInParticipant() throws Exception {
        String aName = "test";
        String aDbCopy = "test_copy";
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            // The source is already offline through the cluster, so the expected exception is not
            // about the database being online.
            aParticipantConn.copy(aName, aDbCopy);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testBackup() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        String aResult = mClusterConn.backup(aName);
        // Only the start of the message is checked, e.g. "Backup of test saved" for aName "test";
        // whatever follows is not compared.
        assertTrue(aResult.startsWith(String.format("Backup of %s saved", aName)));
    }

    @Test
    public void testBackupWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            aNode = setFailingModeOnRandomParticipant();
            // With a participant failing, the backup must still return the same success message,
            // and the failing node must end up out of the cluster.
            String aResult = mClusterConn.backup(aName);
            assertTrue(aResult.startsWith(String.format("Backup of %s saved", aName)));
            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testBackupWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            setFailingModeOnCoordinator();
            // Backup is expected to throw once the coordinator is failing.
            mClusterConn.backup(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testBackupInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            // Backup sent directly to a participant is expected to throw.
            aParticipantConn.backup(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testDropDatabase() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        // Dropping through the cluster must remove the name from the cluster's list and from each
        // node's list.
        mClusterConn.drop(aName);
        assertFalse(mClusterConn.list().contains(aName));
        for (AdminConnection aSlave : mNodeConns) {
            assertFalse(aSlave.list().contains(aName));
        }
    }

    @Test
    public void testDropDatabaseWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.drop(aName);
            for (AdminConnection aSlave : mNodeConns) {
                if (getNode(aSlave).equals(aNode)) {
                    continue;
                }
                // The failing node is skipped above since it is not expected to have applied the
                // drop; all others must no longer list the name.
                assertFalse(aSlave.list().contains(aName));
            }
            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testDropDatabaseWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            setFailingModeOnCoordinator();
            mClusterConn.drop(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testDropDatabaseInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.drop(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testOptimize() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
        // No assertion follows: the test passes if optimize on the offline database does not
        // throw.
        mClusterConn.optimize(aName);
    }

    @Test
    public void testOptimizeWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            // Failure is set after offline, so only optimize runs with a failing participant.
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.optimize(aName);
            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testOptimizeWithCoordinatorFailure() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            setFailingModeOnCoordinator();
            mClusterConn.optimize(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testOptimizeInParticipant() throws Exception {
        String aName = "test";
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.optimize(aName);
            fail("should have failed");
        } catch (Exception e) {
            //expected
        }
    }

    @Test
    public void testSetOption() throws Exception {
        String aName = "test";
        mClusterConn.disk(aName).create();
        mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
        // The option is set while offline and read back after online, first through the cluster
        // and then from each node, so the change must have reached every node.
        mClusterConn.set(aName, DatabaseOptions.SEARCHABLE, true);
        mClusterConn.online(aName);
        boolean aMeta = mClusterConn.get(aName, DatabaseOptions.SEARCHABLE);
        assertTrue("should be now searchable", aMeta);
        for (AdminConnection aConn : mNodeConns) {
            aMeta = aConn.get(aName, DatabaseOptions.SEARCHABLE);
            assertTrue("should be now searchable", aMeta);
        }
    }

    @Test
    public void testSetOptionWithParticipantFailure() throws Exception {
        String aName = "test";
        Cluster.Node aNode = null;
        try {
            mClusterConn.disk(aName).create();
            mClusterConn.offline(aName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
            aNode = setFailingModeOnRandomParticipant();
            // With a participant failing, the option set and online must still succeed and the
            // value must read true on every other node.
            mClusterConn.set(aName, DatabaseOptions.SEARCHABLE, true);
            mClusterConn.online(aName);
            for (AdminConnection aConn : mNodeConns) {
                if (getNode(aConn).equals(aNode)) {
                    continue;
                }
                boolean aMeta = aConn.get(aName, DatabaseOptions.SEARCHABLE);
                assertTrue("should be now searchable", aMeta);
            }
            assertNotInCluster(aNode);
        } finally {
            enableAllParticipants();
            joinCluster(aNode);
        }
    }

    @Test
    public void testHealthCheckerWithFailingParticipant() throws Exception {
        Cluster.Node aNode = null;
        try {
            aNode = setFailingModeOnRandomParticipant();
            // The coordinator's participant count is expected to settle at 1 within
            // verifyClusterSize's ten-second limit once one participant is failing.
            verifyClusterSize(1);
        } finally {
            joinCluster(aNode);
            enableAllParticipants();
        }
    }


    @Test
    public void testHealthCheckerWithFailingCoordinatorFailure() throws Exception {
        setFailingModeOnCoordinator();
        // The count is read from the coordinator node and must still reach 1 within the limit;
        // read failures while it settles are retried.
        verifyClusterSize(1);
    }

    /**
     * Polls the coordinator's participant count every 100 ms until it equals the expected value or
     * 10 seconds pass, then asserts it. The sleep comes before each read, so the first read is
     * after about 100 ms. Read failures keep the last value, so if every read throws, size stays
     * at its starting value 3 and the assertion fails for any expected size but 3. E.g. expected 1
     * with reads giving 2, 2, 1 ends after about 300 ms.
     */
    private void verifyClusterSize(final int theExpectedSize) {
        Stopwatch aStopwatch = Stopwatch.createStarted();
        int size = 3;
        do {
            Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
            try {
                size = mCluster.getCoordinatorNode().getState().getParticipants().size();
            } catch (Exception e) {
                // the coordinator may be unreachable while the cluster settles; retry
            }
        } while (size != theExpectedSize
                && aStopwatch.elapsed(TimeUnit.MILLISECONDS) < TimeUnit.SECONDS.toMillis(10));
        assertEquals(theExpectedSize, size);
    }

    /**
     * Runs one select on its own thread and records its outcome for later assertions. The
     * constructor starts the thread and returns only once the query object exists or setup failed,
     * plus theWaitTime milliseconds. mResultCount and mException are written on this thread and
     * read by assertSuccess and assertException only after join(), which makes those writes
     * visible to the caller.
     */
    public final class QueryThread extends Thread {

        private final String mQueryStr;

        /**
         * Rows seen by run(); assertSuccess requires it above zero.
         */
        private int mResultCount = 0;

        /**
         * Failure from connecting or from running the query; stays null on a normal finish.
         */
        private Throwable mException;

        private final ConnectionConfiguration mConfiguration;

        /**
         * Single count; a countDown after the count reaches zero has no effect, so run() may
         * release it on both its success and failure paths.
         */
        private final CountDownLatch mLatch;

        public QueryThread(ConnectionConfiguration theConfig, final int theQueryTimeout, int theWaitTime) {
            super("QueryThread");

            // The pattern puts theQueryTimeout as the object of a QueuePropertyFunction triple,
            // e.g. a value of 1000 yields "... > 1000 . }"; run() expects every bound ?x to be an
            // integer literal 0.
            mQueryStr = "select ?x where { ?x <" + QueuePropertyFunction.URI + "> " + theQueryTimeout + " . }";
            mConfiguration = theConfig.copy();
            mLatch = new CountDownLatch(1);

            // The thread starts inside the constructor, so run() may already use the fields; all
            // of them are assigned above this line.
            start();
            try {
                // Counted down in run() after select() but before execute(), or when setup fails, so
                // this waits for the connection and query object, not for results.
                mLatch.await();
                // Extra delay after the latch before the caller goes on to list or kill the query.
                Thread.sleep(theWaitTime);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked because the constructor declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void run() {
            // Called outside the try: if connecting fails, getConnection has already recorded the
            // error and released the latch, and its RuntimeException ends the thread without
            // reaching the finally below.
            Connection aConnection = getConnection();
            try {
                SelectQuery aIdxQuery = aConnection.select(mQueryStr, null);
                mLatch.countDown();
                TupleQueryResult aResult = aIdxQuery.execute();
                while (aResult.hasNext()) {
                    final int aNewVal = ((Literal) aResult.next().getValue("x")).intValue();
                    // An assertion failure here is an Error, caught below as Throwable and stored
                    // in mException, so it surfaces through assertSuccess rather than being lost
                    // on this thread.
                    assertEquals(0, aNewVal);
                    mResultCount++;
                    // Pauses 20 ms per row, so iterating N rows takes at least N times 20 ms.
                    Uninterruptibles.sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
                }
                aResult.close();
            }
            catch (Throwable e) {
                // Catches Throwable so assertion errors and failures from a killed query are both
                // recorded; the countDown is needed when select() itself failed, since the latch
                // was not yet released.
                e.printStackTrace();
                mException = e;
                mLatch.countDown();
            }
            finally {
                try {
                    // The connection is closed on every path once it was opened; a close failure
                    // is only printed and does not overwrite mException.
                    aConnection.close();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Records the failure and releases the latch before rethrowing, so a failed connect does
         * not leave the constructor blocked on await().
         */
        private Connection getConnection() {
            try {
                return mConfiguration.connect();
            } catch (Throwable e) {
                mException = e;
                mLatch.countDown();
                throw new RuntimeException(e);
            }
        }

        public String getQueryStr() {
            return mQueryStr;
        }

        public void assertSuccess() throws InterruptedException {
            // Joins first so the final values written by run() are visible; passes only with no
            // exception and at least one row.
            join();
            assertNull("Unexpected exception: " + mException, mException);
            assertTrue("Incorrect query results: " + mResultCount, mResultCount > 0);
        }

        public void assertException() throws InterruptedException {
            // Passes whenever run() recorded any Throwable, including one from connecting; the
            // type is not checked.
            join();
            assertNotNull(mException);
        }
    }
}
