/*
 * Creates the ZooKeeper-backed Cluster, with its dependencies supplied by Guice injection. Each
 * getCluster call builds a new ZkCluster from the injected CuratorFactory and member connector,
 * plus the caller's options, node id and strategy manager. The ZooKeeper address comes from the
 * kernel's configuration rather than from the options passed in.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.pack.replication.Cluster;
import com.selrobex.drasator.pack.replication.ClusterFactory;
import com.selrobex.drasator.pack.replication.impl.ClusterMemberConnector;
import com.selrobex.drasator.pack.replication.syncwithlock.StrategyManager;
import com.google.inject.name.Named;

import java.io.File;

import javax.inject.Inject;

public class ZKClusterFactory implements ClusterFactory {
	private final ClusterMemberConnector mClusterMemberConnector;
	private CuratorFactory mCuratorFactory;
	private DrasatorLicense mDrasatorLicense;
	private File mHome;

	/**
	 * The home directory is bound under the name "drasator.home" in the injector.
	 */
	@Inject
	public ZKClusterFactory(final ClusterMemberConnector theClusterMemberConnector,
	                        final CuratorFactory theCuratorFactory,
	                        final DrasatorLicense theLicense,
	                        @Named("drasator.home") final File theDrasatorHome) {
		mClusterMemberConnector = theClusterMemberConnector;
		mCuratorFactory = theCuratorFactory;
		mDrasatorLicense = theLicense;
		mHome = theDrasatorHome;
	}

	@Override
	public Cluster getCluster(StrategyManager theStrategyManager, Kernel theKernel, Options clusterOptions, String theNodeId) throws DrasatorException {
		DrasatorConfiguration configuration = theKernel.getConfiguration();
		// The connection string is read from the kernel configuration, not from clusterOptions, so
		// those options carry only the timeout and retry settings.
		String zkConnString = ZKUtils.getZkConnString(configuration);

		return new ZkCluster(mCuratorFactory, zkConnString, clusterOptions, mClusterMemberConnector, theNodeId, theStrategyManager);
	}
}
