/*
 * Runs the inherited cluster state tests against states created from a
 * JVMClusterState.SharedState.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterState;

import org.junit.Before;

public class JVMClusterStateTests extends AbstractClusterStateTests {

	private JVMClusterState.SharedState mState;

	@Override
	@Before
	public void before() throws Exception {
		super.before();
		// A new SharedState is created after the parent's setup, so no shared state carries over
		// between tests.
		mState = new JVMClusterState.SharedState();
	}

	@Override
	protected ClusterState createState(ClusterNodeFactory theFactory) {
		return mState.create(theFactory);
	}
}
