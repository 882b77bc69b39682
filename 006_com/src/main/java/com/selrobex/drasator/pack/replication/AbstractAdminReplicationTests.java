package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.pack.replication.util.TestKernel;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * <p>
 * The superclass for tests around replicating the role and permissions management.
 * </p>
 */
public abstract class AbstractAdminReplicationTests {

	/**
	 * The number of servers to include in the default cluster.
	 */
	protected static final int CLUSTER_SIZE = 3;
	
	/**
	 * The protocol (snarl) to apply to each connection.
	 */
	protected static final String PROTOCOL = "snarl";
	
	/**
	 * The default cluster URL to use.
	 */
	protected static String CLUSTER_URL;
	
	/**
	 * The cluster for this suite of tests.
	 */
	protected static Cluster mCluster;
	
	/**
	 * The AdminConnection to the cluster.
	 */
	protected static AdminConnection mClusterConn;
	
	/**
	 * AdminConnections to every node in the cluster.
	 */
	protected static Set<AdminConnection> mNodeConns;
	
	/**
	 * A map from AdminConnection to the given Node the connection is to
	 */
	protected static Map<AdminConnection, Cluster.Node> mNodeMap;

	/**
	 * Picks random nodes of the cluster
	 */
	protected static RandomPick<Cluster.Node> mRandomPick;
	
	/**
	 * Picks random connections to the nodes of the cluster
	 */
	protected static RandomPick<AdminConnection> mRandomConnPick;
	
	
	/**
	 * Starts the cluster and opens admin connections to it and to each of its nodes.
	 * @throws Exception
	 */
	@BeforeClass
	public static void beforeClass() throws Exception {
		mNodeMap = Maps.newHashMap();
		
		mCluster = Cluster.createCluster(CLUSTER_SIZE);
		
		CLUSTER_URL = "snarl://" + mCluster.getAddress();
		
		mClusterConn =
				AdminConnectionConfiguration.toServer(CLUSTER_URL)
					.credentials("admin", "admin")
					.connect();
		
		mNodeConns = Sets.newHashSet();
		
		for (Cluster.Node aServer : mCluster.getNodes()) {
			String aAddressString = PROTOCOL + "://" +  getAddress(aServer);
			AdminConnection aConn = AdminConnectionConfiguration.toServer(aAddressString)
			                                         .credentials("admin", "admin")
			                                         .connect();
			mNodeConns.add(aConn);
			// Lets tests map a per-node connection back to its node, for example to skip the one
			// set to fail.
			mNodeMap.put(aConn, aServer);
		}
		
		mRandomPick = new RandomPick<Cluster.Node>(mCluster.getNodes());
		// Copied into a list because RandomPick indexes by position. HashSet order is unspecified,
		// so positions follow no node order.
		mRandomConnPick = new RandomPick<AdminConnection>(Lists.newArrayList(mNodeConns));
	}
	
	@AfterClass
	public static void afterClass() throws Exception {
		// Null checks cover a beforeClass that threw before these fields were set.
		if (mNodeConns != null) {
			for (AdminConnection aConn : mNodeConns) {
				aConn.close();
			}
		}
		
		if (mClusterConn != null) {
			mClusterConn.close();
		}
		
		if (mCluster != null) {
			mCluster.close();
		}
	}

	@After
	public void after() throws Exception {
		// Resets again after each test, so the class-level cleanup also starts from a full
		// cluster.
		enableAllParticipants();
	}

	@Before
	public void before() throws Exception {
		// Resets every node before each test so a node left failing or dropped by an earlier test
		// does not carry over. It runs before _before so subclass setup sees a full cluster.
		enableAllParticipants();
		_before();
	}

    abstract void _before() throws Exception;
    
    protected static class RandomPick<T> {
        /**
         * The source of pseudorandom data
         */
        protected final Random mRandom = new Random();
        
        protected final List<T> mList;

        RandomPick(final List<T> theList) {
            mList = theList;
        }
        
        public T next() {
            // nextInt throws IllegalArgumentException when the list is empty.
            int aNext = mRandom.nextInt(mList.size());
            return mList.get(aNext);
        }        
    }
	
    /**
     * return a connection querying a random participant
     *
     * @param theDb the database to connect to
     * @throws Exception 
     */
    protected Connection getRandomParticipantConnection(String theDb) throws Exception {
        return ConnectionConfiguration.to(theDb)
                                      .server(PROTOCOL + "://" +  getAddress(selectParticipant()))
                                      .credentials("admin", "admin")
                                      .connect();
    }

    /**
     * return an adminConnection querying a random participant
     *
     * @throws Exception 
     */
    protected AdminConnection getRandomParticipantAdminConnection() throws Exception {
        return AdminConnectionConfiguration.toServer(PROTOCOL + "://" + getAddress(selectParticipant()))
                                      .credentials("admin", "admin")
                                      .connect();
    }

    /**
     * pick a random joined node that is not the coordinator
     *
     * @throws Exception
     */
    protected Cluster.Node selectParticipant() throws Exception {
        Cluster.Node aNode = mRandomPick.next();
        // Needs at least one joined node other than the coordinator, or this loop never ends. Each
        // retry draws again at random, so the same node can come up repeatedly.
        while(isCoordinator(aNode) || !aNode.isJoined()) {
            aNode = mRandomPick.next();
        }
        
        return aNode;
    }
    
    /**
     * Turn off fail mode on all cluster nodes and join the ones that are not joined.
     * @throws Exception
     */
    protected void enableAllParticipants() throws Exception {
    	for (Cluster.Node aNode : mCluster.getNodes()) {
    		((TestKernel)aNode.getKernel()).setFailMode(false);
    		// Joined nodes are left as they are; only nodes that dropped out are joined again.
    		if (!aNode.isJoined()) {
    			aNode.join();
    		}
    	}
    }


    /**
     * Set a random participant to fail mode
     *
     * @return the participant set to fail mode
     * @throws Exception 
     */
    protected Cluster.Node setFailingModeOnRandomParticipant() throws Exception {
        Cluster.Node aNode = selectParticipant();
        ((TestKernel)aNode.getKernel()).setFailMode(true);
        return aNode;
    }

    private boolean isCoordinator(final Cluster.Node theNode) throws Exception {
        return mCluster.getCoordinatorNode().equals(theNode);
    }

	/**
	 * return a string representing the address of the given node
	 * @param theNode the node
	 */
	protected static String getAddress(final Cluster.Node theNode) {
		// The cast assumes the server is bound to an InetSocketAddress. getHostName may perform a
		// reverse lookup.
		InetSocketAddress aAddress = (InetSocketAddress) theNode.getServer().address();
		// Produces "host:port", for example "localhost:5820".
		return String.format("%s:%s", aAddress.getHostName(), aAddress.getPort());
	}

	protected List<String> participantIds() throws Exception {
	    // Ids come from the cluster state held by the pack, and are compared with each kernel's
	    // id.
	    return Lists.newArrayList(Iterables.transform(mCluster.getPack().getClusterState().getParticipants(), new Function<ClusterNode, String>() { 
            @Override
            public String apply(ClusterNode input) {
                return input.id();
            }            
        }));
	}


	/**
	 * assert that the given node is currently in the cluster
	 *
	 * @param theNode
	 * @throws Exception 
	 */
	protected void assertInCluster(Cluster.Node theNode) throws Exception {
	    Assert.assertTrue(participantIds().contains(theNode.getKernel().getId()));
	}

    /**
     * assert that the given node is currently not in the cluster
     *
     * @param theNode
     * @throws Exception 
     */
    protected void assertNotInCluster(Cluster.Node theNode) throws Exception {
        Assert.assertFalse(participantIds().contains(theNode.getKernel().getId()));
    }

    /**
     * remove the fail mode on a node and rejoin the cluster
     *
     * @param theNode
     * @throws Exception 
     */
    protected void joinCluster(Cluster.Node theNode) throws Exception {
        // Tests call this from finally, where the node is still null if the failure came before a
        // participant was chosen.
        if(theNode == null) {
            return;
        }
        ((TestKernel)theNode.getKernel()).setFailMode(false);
        // Checks both the node's own joined flag and the cluster's participant list; either one
        // showing the node out triggers a rejoin.
        if(!theNode.isJoined() || !participantIds().contains(theNode.getKernel().getId())) {
            ((TestKernel)theNode.getKernel()).delegate().rejoin();
        }
    }

    /**
     * Set coordinator to fail mode
     *
     * @return the coordinator
     * @throws Exception 
     */
    protected Cluster.Node setFailingModeOnCoordinator() throws Exception {
        Cluster.Node aNode = mCluster.getCoordinatorNode();
        ((TestKernel)aNode.getKernel()).setFailMode(true);
        return aNode;
    }

    protected Cluster.Node getNode(AdminConnection aConn) {
        return mNodeMap.get(aConn);
    }
    

    protected void deleteUser(String theUser) throws Exception {
        // Opens a fresh connection to the coordinator on each call; the overload closes it.
        deleteUser(theUser, mCluster.getCoordinatorNode().connect());
    }
    
    /**
     * Closes theConnection in every case, even when the lookup or delete throws, so callers hand
     * over a connection they do not use afterwards.
     */
    protected void deleteUser(String theUser, AdminConnection theConnection) throws Exception {
        try {
            UserManager aManager = theConnection.getUserManager();
            // Deleting only when present lets cleanup run after tests that never created the user.
            if(aManager.getAllUsers().contains(theUser)) {
                aManager.deleteUser(theUser);
            }
        }
        finally {
            theConnection.close();
        }        
    }
    
    
    protected void deleteRole(String theRole) throws Exception {
        deleteRole(theRole, mCluster.getCoordinatorNode().connect());
    }
    
    protected void deleteRole(String theRole, AdminConnection theConnection) throws Exception {
        try {
            RoleManager aManager = theConnection.getRoleManager();
            // Checked first so cleanup works whether or not the test got as far as creating the
            // role.
            if(aManager.getAllRoles().contains(theRole)) {
                aManager.deleteRole(theRole, true);
            }
        }
        finally {
            theConnection.close();
        }        
    }


}
