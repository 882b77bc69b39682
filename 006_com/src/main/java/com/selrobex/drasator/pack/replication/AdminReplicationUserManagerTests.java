/*
 * Tests that user-management changes replicate across a cluster of three participant nodes.
 * Changes go through the cluster admin connection mClusterConn and are read back through each node
 * connection in mNodeConns; both fields come from AbstractAdminReplicationTests. Each operation is
 * tried four ways: plainly, with one random participant in failing mode, with the coordinator in
 * failing mode, and sent straight to a participant. The operations are adding and deleting users,
 * enabling and disabling them, granting and revoking permissions, adding and removing roles, and
 * changing passwords. Tests share the fixed names user1 and role1, so each test removes what it
 * created, mostly in finally blocks, before the next one adds them again.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;

import java.net.InetSocketAddress;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;

/**
 * Gets mCluster, mClusterConn, mNodeConns, CLUSTER_URL and the failure and cleanup helpers from
 * its base class.
 */
public class AdminReplicationUserManagerTests extends AbstractAdminReplicationTests {

	/**
	 * Left empty because every test here creates and removes its own user1 and role1.
	 */
	@Override
	void _before() throws Exception {}

	@Test
	public void testAdd() throws Exception {

		// The write goes through the cluster connection; the assertions then read from the cluster
		// and from every node connection, showing the add reached all of them.
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		Assert.assertTrue(mClusterConn.getUserManager().getAllUsers().contains("user1")) ;
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertTrue(aConn.getUserManager().getAllUsers().contains("user1")) ;
		}

		// Deletes user1 only while the cluster still lists it, so the next test that adds user1
		// starts without it.
		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testAddWithParticipantFailure() throws Exception {

		// Shared precondition: the cluster state must list exactly 3 participants before anything
		// is injected, so a node left out by an earlier test makes this assertion fail at once.
		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		// Declared outside the try so the finally block can pass the failing node to joinCluster.
		Cluster.Node aNode = null;
		try {
			// The node returned here is the one the loop below skips and the one later passed to
			// assertNotInCluster.
			aNode = setFailingModeOnRandomParticipant();

			// The add must still return normally through the cluster while one participant is
			// failing.
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			for (AdminConnection aConn : mNodeConns) {
				// Maps each node connection back to its node so the failing one can be recognised
				// with equals.
				Cluster.Node aConnNode = getNode(aConn);
				if (!aConnNode.equals(aNode)) {
					Assert.assertTrue(aConn.getUserManager().getAllUsers().contains("user1"));
				}
			}

			// After the write, the failing participant is checked to be out of the cluster.
			assertNotInCluster(aNode);
		} finally {
			// Cleanup runs whether or not the assertions passed; joinCluster lets the next test
			// again see 3 participants.
			deleteUser("user1");
			joinCluster(aNode);
		}
	}

	@Test
	public void testAddWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			setFailingModeOnCoordinator();
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			// Assert.fail throws AssertionError, an Error and not an Exception, so the catch below
			// does not swallow it, and a call that succeeds still fails the test.
			Assert.fail("should have failed");
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		} catch (Exception e) {
			// Coordinator failure mode is expected to reach the caller with the message Supposed
			// to fail; any other message fails the test.
			Assert.assertEquals("Supposed to fail", e.getMessage());
		}
	}

	@Test
	public void testAddInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			// Writes straight to one participant instead of through the cluster, and that write is
			// expected to be rejected.
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			aParticipantConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			// Any Exception counts as a pass here; the message is not checked, unlike
			// testEnableInParticipant and testGrantInParticipant.
			Assert.fail("should have failed");
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		} catch (Exception e) {
		}
	}

	@Test
	public void testAddUserRole() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		// Role and user are both created before addUserRole links them.
		mClusterConn.getRoleManager().addRole("role1");
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		mClusterConn.getUserManager().addUserRole("user1", "role1");

		// Role membership is checked on the cluster first, then on every node.
		Assert.assertTrue(mClusterConn.getUserManager().getUserRoles("user1").contains("role1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertTrue(aConn.getUserManager().getUserRoles("user1").contains("role1"));
		}

		// The role is removed before the user, and each is removed only while still listed.
		if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
			mClusterConn.getRoleManager().deleteRole("role1", true);
		}
		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testAddUserRoleWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		try {
			// Setup runs before failure mode is switched on, so only addUserRole meets the failing
			// participant.
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().addUserRole("user1", "role1");
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertTrue(aConn.getUserManager().getUserRoles("user1").contains("role1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			// enableAllParticipants clears failure mode before the node rejoins, and both run
			// before the guarded deletes go through the cluster.
			enableAllParticipants();
			joinCluster(aNode);

			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testAddUserRoleWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			// The inner try limits the expected exception to addUserRole, so an exception while
			// creating role1 or user1 still fails the test.
			try {
				setFailingModeOnCoordinator();

				mClusterConn.getUserManager().addUserRole("user1", "role1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			// Failure mode is cleared before the cleanup calls, which use the same cluster
			// connection that was made to fail.
			enableAllParticipants();

			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testAddUserRoleInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			try {
				// Obtained inside the try, so an error while getting the connection also passes as
				// the expected rejection.
				AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

				aParticipantConn.getUserManager().addUserRole("user1", "role1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			// No failure mode was set in this test, so cleanup goes straight to the guarded
			// deletes.
			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testDisable() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		// The user is added with the flag true and then disabled, so a false read back on every
		// node can only come from setUserEnabled.
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		mClusterConn.getUserManager().setUserEnabled("user1", false);

		Assert.assertFalse(mClusterConn.getUserManager().isUserEnabled("user1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertFalse(aConn.getUserManager().isUserEnabled("user1"));
		}

		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testDisableWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size()) ;

		Cluster.Node aNode = null;
		// user1 is added before the try, so if addUser throws, no node is yet in failing mode and
		// there is nothing to undo.
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().setUserEnabled("user1", false);
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertFalse(aConn.getUserManager().isUserEnabled("user1"));
				}
			}

			// A successful disable must still leave the failing node outside the cluster.
			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			deleteUser("user1");
		}
	}

	@Test
	public void testDisableWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			// Failure mode is set inside the try, so the finally block clears it even if setting
			// it throws partway.
			setFailingModeOnCoordinator();

			mClusterConn.getUserManager().setUserEnabled("user1", false);
			Assert.fail("should have failed");
		} catch (Exception e) {
		} finally {
			enableAllParticipants();
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testDisableInParticipant() throws Exception {

		// The same 3-participant check; the current participant list is put in the message to show
		// which node is missing or extra.
		Assert.assertEquals("Participants should be correct: " + mCluster.getPack().getClusterState().getParticipants(), 3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			// Any exception passes; a call that succeeds reaches Assert.fail, whose AssertionError
			// is not caught by catch (Exception).
			aParticipantConn.getUserManager().setUserEnabled("user1", false);
			Assert.fail("should have failed");
		} catch (Exception e) {
		} finally {
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testEnable() throws Exception {

		Assert.assertEquals("Participants should be correct: " + mCluster.getPack().getClusterState().getParticipants(), 3, mCluster.getPack().getClusterState().getParticipants().size());

		// The user is created with the flag false, the opposite of what setUserEnabled then sets,
		// so a true read on each node shows the enable replicated.
		mClusterConn.getUserManager().addUser("user1", false, "thePassword".toCharArray());
		mClusterConn.getUserManager().setUserEnabled("user1", true);

		Assert.assertTrue(mClusterConn.getUserManager().isUserEnabled("user1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertTrue(aConn.getUserManager().isUserEnabled("user1"));
		}

		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testEnableWithParticipantFailure() throws Exception {

		Assert.assertEquals("Participants should be correct: " + mCluster.getPack().getClusterState().getParticipants(), 3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			// Failure is injected after the user exists, so only setUserEnabled meets the failing
			// participant.
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().setUserEnabled("user1", true);
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertTrue(aConn.getUserManager().isUserEnabled("user1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			deleteUser("user1");
		}
	}

	@Test
	public void testEnableWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			setFailingModeOnCoordinator();

			mClusterConn.getUserManager().setUserEnabled("user1", true);
			Assert.fail("should have failed");
		} catch (Exception e) {
			// The message check also fails if some other error stopped the call.
			Assert.assertEquals("Supposed to fail", e.getMessage());
		} finally {
			enableAllParticipants();
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testEnableInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			aParticipantConn.getUserManager().setUserEnabled("user1", true);
			Assert.fail("should have failed");
		} catch (Exception e) {
			// Direct writes to a participant must be refused with a message starting with this
			// text; the actual message is shown when it differs.
			Assert.assertTrue("Should have expected error message: " + e.getMessage(), e.getMessage().startsWith("Nodes in Drasator Pack cannot be updated directly by users"));
		} finally {
			deleteUser("user1");
		}
	}

	@Test
	public void testGrant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		// A DELETE grant on USER resource user1 is reported back as the string
		// "drasator:delete:user:user1", which the checks below look for.
		mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");

		// The permission is looked for on the cluster first, then on every node connection.
		Assert.assertTrue(mClusterConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertTrue(aConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
		}

		// Not in a finally block, so it runs only when every assertion above passed.
		mClusterConn.getUserManager().deleteUser("user1");
	}

	@Test
	public void testGrantWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			// Only the grant below runs while a participant is failing; user1 was added
			// beforehand.
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertTrue(aConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			deleteUser("user1");
		}
	}

	@Test
	public void testGrantWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			setFailingModeOnCoordinator();

			mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			Assert.fail("should have failed");
		} catch (Exception e) {
			// The add of user1 happened before failure mode, so cleanup still needs deleteUser
			// after enableAllParticipants.
			Assert.assertEquals("Supposed to fail", e.getMessage());
		} finally {
			enableAllParticipants();
			deleteUser("user1");
		}
	}

	@Test
	public void testGrantInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			aParticipantConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			Assert.fail("should have failed");
		} catch (Exception e) {
			// Same expected prefix as testEnableInParticipant, for a permission write instead of
			// an enable.
			Assert.assertTrue("Should have expected error message: " + e.getMessage(), e.getMessage().startsWith("Nodes in Drasator Pack cannot be updated directly by users"));
		} finally {
			deleteUser("user1");
		}
	}

	@Test
	public void testRemove() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			// Delete follows the add at once; the checks show the removal reached each node, not
			// just the cluster.
			mClusterConn.getUserManager().deleteUser("user1");

			Assert.assertFalse(mClusterConn.getUserManager().getAllUsers().contains("user1"));
			for (AdminConnection aConn : mNodeConns) {
				Collection<String> aAllUsers = aConn.getUserManager().getAllUsers();
				// The message names the node's kernel id and its full user list, so a node that
				// kept user1 can be found.
				Assert.assertFalse(String.format("%s should not have 'user1', current user list: %s", getNode(aConn).getKernel().getId(), aAllUsers), aAllUsers.contains("user1"));
			}
		} finally {
			// Runs in every case, including a passing run where user1 is already gone.
			deleteUser("user1");
		}
	}

	@Test
	public void testRemoveWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		// Stays true until the cluster delete returns; it tells the finally block whether user1
		// may still be on all nodes or only on the failing one.
		boolean aCleanAll = true;

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().deleteUser("user1");
			// Reached only once deleteUser has returned, so from here user1 can remain only on
			// aNode.
			aCleanAll = false;
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertFalse(aConn.getUserManager().getAllUsers().contains("user1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			// If the cluster delete never returned, the general helper removes user1 everywhere.
			if (aCleanAll) {
				deleteUser("user1");
			} else {
				// Otherwise the leftover copy is removed through a coordinator connection opened
				// on aNode itself, for example when the delete reached two nodes and user1 remains
				// only on the third.
				deleteUser("user1", aNode.connectAsCoordinator());
			}
		}
	}

	@Test
	public void testRemoveWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			setFailingModeOnCoordinator();
			// The nested try limits the expected exception to deleteUser, and its message must be
			// Supposed to fail.
			try {
				mClusterConn.getUserManager().deleteUser("user1");
				Assert.fail("should have failed");
			} catch (Exception e) {
				Assert.assertEquals("Supposed to fail", e.getMessage());
			}
		} finally {
			// Failure mode is cleared before deleteUser removes the user1 added at the start.
			enableAllParticipants();
			deleteUser("user1");
		}
	}

	@Test
	public void testRemoveInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			aParticipantConn.getUserManager().deleteUser("user1");
			Assert.fail("should have failed");
		} catch (Exception e) {
		} finally {
			deleteUser("user1");
		}
	}

	@Test
	public void testRemoveRole() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		// The link is made and then removed, so the check below compares the final state with no
		// role.
		mClusterConn.getRoleManager().addRole("role1");
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		mClusterConn.getUserManager().addUserRole("user1", "role1");
		mClusterConn.getUserManager().deleteUserRole("user1", "role1");

		Assert.assertFalse(mClusterConn.getUserManager().getUserRoles("user1").contains("role1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertFalse(aConn.getUserManager().getUserRoles("user1").contains("role1"));
		}

		if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
			mClusterConn.getRoleManager().deleteRole("role1", true);
		}
		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testRemoveRoleWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;

		try {
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			mClusterConn.getUserManager().addUserRole("user1", "role1");
			// Failure is injected only after the role is linked, so only deleteUserRole meets the
			// failing participant.
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().deleteUserRole("user1", "role1");
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertFalse(aConn.getUserManager().getUserRoles("user1").contains("role1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			// Failure mode is cleared and the node rejoins before any cleanup write goes through
			// the cluster.
			enableAllParticipants();
			joinCluster(aNode);
			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
				mClusterConn.getUserManager().deleteUser("user1");
			}
		}
	}

	@Test
	public void testRemoveRoleWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			mClusterConn.getUserManager().addUserRole("user1", "role1");
			// Set after all setup writes, so only deleteUserRole runs against the failing
			// coordinator.
			setFailingModeOnCoordinator();

			try {
				mClusterConn.getUserManager().deleteUserRole("user1", "role1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			enableAllParticipants();

			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			// user1 is removed with the helper, while role1 uses a guarded delete.
			deleteUser("user1");
		}
	}

	@Test
	public void testRemoveRoleInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		try {
			mClusterConn.getRoleManager().addRole("role1");
			mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
			mClusterConn.getUserManager().addUserRole("user1", "role1");

			// Obtained outside the inner try, so an error getting the connection is not taken as
			// the expected rejection.
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
			try {
				aParticipantConn.getUserManager().deleteUserRole("user1", "role1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			if (mClusterConn.getRoleManager().getAllRoles().contains("role1")) {
				mClusterConn.getRoleManager().deleteRole("role1", true);
			}
			deleteUser("user1");
		}
	}

	@Test
	public void testRevoke() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		// Grant and revoke run back to back; the permission string is then checked to be absent
		// everywhere.
		mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
		mClusterConn.getPermissionManager().deleteUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");

		Assert.assertFalse(mClusterConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
		for (AdminConnection aConn : mNodeConns) {
			Assert.assertFalse(aConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
		}

		if (mClusterConn.getUserManager().getAllUsers().contains("user1")) {
			mClusterConn.getUserManager().deleteUser("user1");
		}
	}

	@Test
	public void testRevokeWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			// Failure starts after the grant, so only the revoke meets the failing participant.
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getPermissionManager().deleteUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			for (AdminConnection aConn : mNodeConns) {
				if (!getNode(aConn).equals(aNode)) {
					Assert.assertFalse(aConn.getPermissionManager().getUserPerms("user1").contains("drasator:delete:user:user1"));
				}
			}

			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			deleteUser("user1");
		}
	}

	@Test
	public void testRevokeWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			// The grant runs before failure mode is set; only the revoke is expected to throw.
			mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			setFailingModeOnCoordinator();

			try {
				mClusterConn.getPermissionManager().deleteUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			enableAllParticipants();
			deleteUser("user1");
		}
	}

	@Test
	public void testRevokeInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			mClusterConn.getPermissionManager().addUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();
			try {
				// Any exception from the direct revoke passes; the message is not checked.
				aParticipantConn.getPermissionManager().deleteUserPerm("user1", ActionType.DELETE, CoreResourceType.USER, "user1");
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			deleteUser("user1");
		}
	}

	@Test
	public void testPassword() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		// The change is verified by logging in with the new credentials rather than by reading any
		// stored value.
		mClusterConn.getUserManager().changePassword("user1", "theNewPassword".toCharArray());

		try {
			// Connecting as user1 with the new password through CLUSTER_URL and then listing users
			// shows the cluster address accepts the change.
			AdminConnection anotherConn = AdminConnectionConfiguration.toServer(CLUSTER_URL)
																																.credentials("user1", "theNewPassword")
																																.connect();
			try {
				Assert.assertTrue(anotherConn.getUserManager().getAllUsers().contains("user1")) ;
			} finally {
				// Closed in finally so a failing assertion does not leave the connection open.
				anotherConn.close();
			}

			// Each node is then reached at its own address, so a node that still had the old
			// password would refuse the login.
			for (Cluster.Node aServer : mCluster.getNodes()) {
				// The cast requires the server's bound address to be an InetSocketAddress.
				InetSocketAddress aAddress = (InetSocketAddress) aServer.getServer().address();
				String aAddressString = "snarl://" + aAddress.getHostName() + ":" + aAddress.getPort();
				anotherConn = AdminConnectionConfiguration.toServer(aAddressString)
																					.credentials("user1", "theNewPassword")
																					.connect();
				try {
					Assert.assertTrue(String.format("Should be able to log into %s using the new password", aAddressString), anotherConn.getUserManager().getAllUsers().contains("user1")) ;
				} finally {
					anotherConn.close();
				}
			}
		} finally {
			deleteUser("user1");
		}
	}

	@Test
	public void testPasswordWithParticipantFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		Cluster.Node aNode = null;
		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			// Failing mode starts after user1 is added, so only changePassword meets the failing
			// participant.
			aNode = setFailingModeOnRandomParticipant();

			mClusterConn.getUserManager().changePassword("user1", "theNewPassword".toCharArray());

			for (Cluster.Node aServer : mCluster.getNodes()) {
				// The failing participant is skipped, and no login with the new password is tried
				// against it.
				if (!aServer.equals(aNode)) {
					InetSocketAddress aAddress = (InetSocketAddress) aServer.getServer().address();
					String aAddressString = "snarl://" + aAddress.getHostName() + ":" + aAddress.getPort();
					AdminConnection anotherConn = AdminConnectionConfiguration.toServer(aAddressString)
                                                                                .credentials("user1", "theNewPassword")
                                                                                .connect();
					try {
						Assert.assertTrue(anotherConn.getUserManager().getAllUsers().contains("user1")) ;
					} finally {
						anotherConn.close();
					}
				}
			}

			// Checked only after every other node accepted the new password.
			assertNotInCluster(aNode);
		} finally {
			joinCluster(aNode);
			deleteUser("user1");
		}
	}

	@Test
	public void testPasswordWithCoordinatorFailure() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			setFailingModeOnCoordinator();

			try {
				// The nested try limits the expected exception to changePassword; any exception
				// passes and the message is not checked.
				mClusterConn.getUserManager().changePassword("user1", "theNewPassword".toCharArray());
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			enableAllParticipants();
			deleteUser("user1");
		}
	}

	@Test
	public void testPasswordInParticipant() throws Exception {

		Assert.assertEquals(3, mCluster.getPack().getClusterState().getParticipants().size());

		mClusterConn.getUserManager().addUser("user1", true, "thePassword".toCharArray());
		try {
			AdminConnection aParticipantConn = getRandomParticipantAdminConnection();

			try {
				// Any exception passes here, and a call that succeeds ends at Assert.fail.
				aParticipantConn.getUserManager().changePassword("user1", "theNewPassword".toCharArray());
				Assert.fail("should have failed");
			} catch (Exception e) {
			}
		} finally {
			// Runs whether or not the change was rejected, so user1 is always removed before the
			// next test.
			deleteUser("user1");
		}
	}
}
