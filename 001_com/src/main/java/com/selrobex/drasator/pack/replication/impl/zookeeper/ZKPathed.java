/*
 * Exposes the full ZooKeeper path of the znode backing an object.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

public interface ZKPathed {

	public String getZKNode();
}
