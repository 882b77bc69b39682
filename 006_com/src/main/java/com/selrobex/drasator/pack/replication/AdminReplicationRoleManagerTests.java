package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;

import org.junit.Assert;
import org.junit.Test;

/**
 * Uses the shared cluster from the base class. Each test creates user1 and/or role1 and removes
 * them in cleanup, so later tests start without them.
 */
public class AdminReplicationRoleManagerTests extends AbstractAdminReplicationTests {

    /**
     * If a permission for a role is added, it should be transmitted to all nodes.
     *
     * @throws Exception 
     */
    @Test
    public void testGrant() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            // The role is confirmed on every node before granting, so a later failed assertion
            // concerns the permission, not the role.
            for (AdminConnection aConn : mNodeConns) {
                Assert.assertTrue(aConn.getRoleManager().getAllRoles().contains("role1"));
            }
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            // A DELETE grant on USER user1 reads back as the string "drasator:delete:user:user1".
            Assert.assertTrue(mClusterConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
            for (AdminConnection aConn : mNodeConns) {
                Assert.assertTrue(aConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
            }
        } finally {
            deleteUser("user1");
            deleteRole("role1");
        }
    }

    /**
     * If a participant fails while a permission for a role is added, the other nodes should still get it
     * and the failing participant should drop out of the cluster
     *
     * @throws Exception 
     */
    @Test
    public void testGrantWithParticipantFailure() throws Exception {
        // Stays null if setup throws before a participant is chosen; joinCluster ignores null.
        Cluster.Node aNode = null;
        boolean aIsFailMode = false;
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            // Set only after the grant returns. If anything earlier throws, the cluster-wide
            // cleanup alone is used.
            aIsFailMode = true;
            for (AdminConnection aConn : mNodeConns) {
                // The failed node is skipped; only the remaining nodes must show the grant.
                if (!getNode(aConn).equals(aNode)) {
                    Assert.assertTrue(aConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
                }
            }
            assertNotInCluster(aNode);
        } finally {
            deleteUser("user1");
            deleteRole("role1");
            // The cluster-wide deletes ran while the failed node was out. After the rejoin, the
            // same removals are repeated through a connection to that node.
            joinCluster(aNode);
            if (aIsFailMode) {
                deleteUser("user1", aNode.connectAsCoordinator());
                deleteRole("role1", aNode.connectAsCoordinator());
            }
        }
    }

    /**
     * If the coordinator fails while a permission for a role is added, the operation should fail.
     *
     * @throws Exception 
     */
    @Test
    public void testGrantWithCoordinatorFailure() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            setFailingModeOnCoordinator();
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            // Assert.fail throws AssertionError, which catch (Exception) does not catch, so a
            // grant that wrongly succeeds still fails the test.
            Assert.fail("should have failed");
        } catch (Exception e) {
            e.printStackTrace();
            // Requires the fail-mode error text, which shows that the coordinator's fail mode
            // stopped the grant, not some other error.
            Assert.assertTrue(e.getMessage().contains("Supposed to fail"));
        } finally {
            // Fail mode is cleared before cleanup because deleteUser and deleteRole connect to the
            // coordinator.
            enableAllParticipants();
            deleteUser("user1");
            deleteRole("role1");
        }
    }

    /**
     * It should not be possible to add a permission for a role directly on a participant.
     *
     * @throws Exception 
     */
    @Test
    public void testGrantInParticipant() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            // Any exception counts as the expected rejection, including one from setup; only the
            // AssertionError from Assert.fail gets past the catch.
            aParticipantConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
    
            Assert.fail("should have failed");
        } catch (Exception e) {
            // expected
        } finally {
            deleteUser("user1");
            deleteRole("role1");
        }
    }

    /**
     * If a permission for a role is removed, it should be transmitted to all nodes.
     *
     * @throws Exception 
     */
    @Test
    public void testRevoke() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            for (AdminConnection aConn : mNodeConns) {
                System.err.println("roles: " + aConn.getRoleManager().getAllRoles());
                Assert.assertTrue(aConn.getRoleManager().getAllRoles().contains("role1"));
            }
            System.err.println("adding role perm");
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            System.err.println("deleting role perm");
            mClusterConn.getPermissionManager().deleteRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            Assert.assertFalse(mClusterConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
            for (AdminConnection aConn : mNodeConns) {
                System.err.println("roles: " + aConn.getRoleManager().getAllRoles());
                Assert.assertFalse(aConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
            }
        } finally {
            deleteRole("role1");
            deleteUser("user1");
        }
    }

    /**
     * If a participant fails while a permission for a role is removed, the other nodes should still lose it
     * and the failing participant should drop out of the cluster
     *
     * @throws Exception 
     */
    @Test
    public void testRevokeWithParticipantFailure() throws Exception {
        Cluster.Node aNode = null;
        boolean aCleanAll = true;
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.getPermissionManager().deleteRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            // Cleared only after the revoke returns; it then also removes user1 and role1 through
            // the rejoined node.
            aCleanAll = false;
            for (AdminConnection aConn : mNodeConns) {
                if (!getNode(aConn).equals(aNode)) {
                    Assert.assertFalse(aConn.getPermissionManager().getRolePerms("role1").contains("drasator:delete:user:user1"));
                }
            }
            assertNotInCluster(aNode);
        } finally {
            deleteUser("user1");
            deleteRole("role1");
            joinCluster(aNode);
            if (!aCleanAll) {
                deleteUser("user1", aNode.connectAsCoordinator());
                deleteRole("role1", aNode.connectAsCoordinator());
            }
        }
    }

    /**
     * If the coordinator fails while a permission for a role is removed, the operation should fail.
     *
     * @throws Exception 
     */
    @Test
    public void testRevokeWithCoordinatorFailure() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            setFailingModeOnCoordinator();
            mClusterConn.getPermissionManager().deleteRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            Assert.fail("should have failed");
        } catch (Exception e) {
            // Same check as in the grant case: the fail-mode text must appear in the error.
            Assert.assertTrue(e.getMessage().contains("Supposed to fail"));
        } finally {
            enableAllParticipants();
            deleteUser("user1");
            deleteRole("role1");
        }
    }

    /**
     * It should not be possible to remove a permission for a role directly on a participant.
     *
     * @throws Exception 
     */
    @Test
    public void testRevokeInParticipant() throws Exception {
        try {
            mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
            mClusterConn.getRoleManager().addRole("role1");
            mClusterConn.getPermissionManager().addRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.getPermissionManager().deleteRolePerm("role1", ActionType.DELETE, CoreResourceType.USER, "user1");
            Assert.fail("should have failed");
        } catch (Exception e) {
            // expected
        } finally {
            deleteUser("user1");
            deleteRole("role1");
        }
    }

    /**
     * If a role is added, it should be transmitted to all nodes.
     *
     * @throws Exception 
     */
    @Test
    public void testAdd() throws Exception {
        mClusterConn.getRoleManager().addRole("role1");
        Assert.assertTrue(mClusterConn.getRoleManager().getAllRoles().contains("role1"));
        for (AdminConnection aConn : mNodeConns) {
            Assert.assertTrue(aConn.getRoleManager().getAllRoles().contains("role1"));
        }
        deleteRole("role1");
    }

    /**
     * If a participant fails while a role is added, the other nodes should still get it
     * and the failing participant should drop out of the cluster
     *
     * @throws Exception 
     */
    @Test
    public void testAddWithParticipantFailure() throws Exception {
        Cluster.Node aNode = null;
        boolean aCleanAll = true;
        try {
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.getRoleManager().addRole("role1");
            // False only once the add went through while the node was failing.
            aCleanAll = false;
            for (AdminConnection aConn : mNodeConns) {
                if (!getNode(aConn).equals(aNode)) {
                    Assert.assertTrue(aConn.getRoleManager().getAllRoles().contains("role1"));
                }
            }
            assertNotInCluster(aNode);
        } finally {
            joinCluster(aNode);
            if (aCleanAll) {
                deleteRole("role1");
            }
            else {
                // After a successful add, the role is removed through a connection to the rejoined
                // node. Otherwise the cluster-wide delete is enough.
                deleteRole("role1",aNode.connectAsCoordinator());
            }
        }
    }

    /**
     * If the coordinator fails while a role is added, the operation should fail.
     *
     * @throws Exception 
     */
    @Test
    public void testAddWithCoordinatorFailure() throws Exception {
        try {
            setFailingModeOnCoordinator();
            mClusterConn.getRoleManager().addRole("role1");
            Assert.fail("should have failed");
        } catch (Exception e) {
            // Fail mode on the coordinator must make the add itself fail with the fail-mode text.
            Assert.assertTrue(e.getMessage().contains("Supposed to fail"));
        } finally {
            // The add may have partly applied before failing, so the role is removed once all
            // nodes are healthy again.
            enableAllParticipants();
            deleteRole("role1");
        }
    }

    /**
     * It should not be possible to add a role directly on a participant.
     *
     * @throws Exception 
     */
    @Test
    public void testAddInParticipant() throws Exception {
        try {
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.getRoleManager().addRole("role1");
            Assert.fail("should have failed");
        } catch (Exception e) {
            // A participant rejects direct role changes with this message.
            Assert.assertTrue(e.getMessage().contains("cannot be updated directly by users"));
        } finally {
            deleteRole("role1");
        }
    }

    /**
     * If a role is removed, it should be transmitted to all nodes.
     *
     * @throws Exception 
     */
    @Test
    public void testRemove() throws Exception {
        mClusterConn.getRoleManager().addRole("role1");
        mClusterConn.getRoleManager().deleteRole("role1", true);
        Assert.assertFalse(mClusterConn.getRoleManager().getAllRoles().contains("role1"));
        for (AdminConnection aConn : mNodeConns) {
            Assert.assertFalse(aConn.getRoleManager().getAllRoles().contains("role1"));
        }
    }

    /**
     * If a participant fails while a role is removed, the other nodes should still lose it
     * and the failing participant should drop out of the cluster
     *
     * @throws Exception 
     */
    @Test
    public void testRemoveWithParticipantFailure() throws Exception {
        Cluster.Node aNode = null;
        boolean aCleanAll = true;
        try {
            mClusterConn.getRoleManager().addRole("role1");
            aNode = setFailingModeOnRandomParticipant();
            mClusterConn.getRoleManager().deleteRole("role1", true);
            // Set only after the delete returns with a participant failing.
            aCleanAll = false;
            for (AdminConnection aConn : mNodeConns) {
                if (!getNode(aConn).equals(aNode)) {
                    Assert.assertFalse(aConn.getRoleManager().getAllRoles().contains("role1"));
                }
            }
            assertNotInCluster(aNode);
            // Re-adds role1 while the failed node is out, then rejoins every node before cleanup
            // runs.
            mClusterConn.getRoleManager().addRole("role1");
            enableAllParticipants();
        } finally {
            joinCluster(aNode);
            if (aCleanAll) {
                deleteRole("role1");
            }
            else {
                deleteRole("role1",aNode.connectAsCoordinator());
            }
        }
    }

    /**
     * If the coordinator fails while a role is removed, the operation should fail.
     *
     * @throws Exception 
     */
    @Test
    public void testRemoveWithCoordinatorFailure() throws Exception {
        try {
            mClusterConn.getRoleManager().addRole("role1");
            setFailingModeOnCoordinator();
            mClusterConn.getRoleManager().deleteRole("role1", true);
            Assert.fail("should have failed");
        } catch (Exception e) {
            // expected
        } finally {
            enableAllParticipants();
            deleteRole("role1");
        }
    }

    /**
     * It should not be possible to remove a role directly on a participant.
     *
     * @throws Exception 
     */
    @Test
    public void testRemoveInParticipant() throws Exception {
        try {
            mClusterConn.getRoleManager().addRole("role1");
            AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
            aParticipantConn.getRoleManager().deleteRole("role1", true);
            Assert.fail("should have failed");
        } catch (Exception e) {
            e.printStackTrace();
            // Removing a role on a participant must fail with the same message as adding one.
            Assert.assertTrue(e.getMessage().contains("cannot be updated directly by users"));
        } finally {
            deleteRole("role1");
        }
    }

	/**
	 * Nothing extra to set up; the base class has already reset every node.
	 */
	@Override
	void _before() throws Exception {
	}
}
