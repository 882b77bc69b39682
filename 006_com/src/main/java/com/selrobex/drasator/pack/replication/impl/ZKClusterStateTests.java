/*
 * Runs the shared cluster-state tests from AbstractClusterStateTests against ZKClusterState,
 * backed by an in-process ZooKeeper test server. Before each test a fresh TestingServer starts,
 * and a Curator client connects to it with digest authentication; every node that client creates
 * gets an ACL granting all permissions to authenticated identities. After each test it pauses one
 * second, then closes the client and the server. createState hands the shared client to each new
 * ZKClusterState and wraps construction failures in an unchecked exception.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterState;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.test.TestingServer;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.After;
import org.junit.Before;

public class ZKClusterStateTests extends AbstractClusterStateTests {

	private TestingServer mServer = null;
    private CuratorFramework mCuratorFramework = null;
    private static final String mCredentials = "user:pass";
    
    @Override
    @Before
    public void before() throws Exception {
    	// A new server per test, so no ZooKeeper data carries over between tests.
    	this.mServer   = new TestingServer();
        // The retry policy starts at a 1000 ms base sleep and gives up after 3 retries; the client
        // is unusable until start() is called at the end of this method.
        this.mCuratorFramework = CuratorFrameworkFactory.builder()
                                                  .connectString(mServer.getConnectString())
                                                  .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                                                  .aclProvider(new ACLProvider() {
                                                	  
															@Override
															public List<ACL> getDefaultAcl() {
																// AUTH_IDS grants ALL to whichever identities are
																// authenticated on the session, here the digest
																// credentials added below.
																List<ACL> acl = Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
                                                	              return acl;
															}
													
															@Override
															public List<ACL> getAclForPath(String paramString) {
																// Every path gets the same ACL as the default.
																return getDefaultAcl();
															}
                                                      
		                                                })
		                               .authorization("digest", mCredentials.getBytes())	  
		                               .build();
        this.mCuratorFramework.start();
    }
    
    @After
    public void after() throws Exception {
    	// The pause is uninterruptible, so an interrupt during teardown does not cut it short.
    	Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
        
    	// The client is closed before the server it talks to, and closeQuietly swallows any close
    	// error so the server is still closed.
    	CloseableUtils.closeQuietly(mCuratorFramework);
    	CloseableUtils.closeQuietly(mServer);

    }

    @Override
	protected ClusterState createState(ClusterNodeFactory theFactory) {
		try {
			return new ZKClusterState(mCuratorFramework, theFactory);
		} catch (Exception e) {
			// Wrapped because the factory method declares no checked exception.
			throw new RuntimeException(e);
		}
	}
}
