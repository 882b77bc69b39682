package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;

import org.apache.curator.framework.CuratorFramework;

/**
 * Creates Curator clients. In ConfiguredCuratorFactory both variants return a started client or
 * throw DrasatorException.
 */
public interface CuratorFactory {

	CuratorFramework newCurator(final String theZKConnString, Options theZkClusterOptions) throws DrasatorException;

	CuratorFramework newCurator(final DrasatorConfiguration theConfig) throws DrasatorException;
}
