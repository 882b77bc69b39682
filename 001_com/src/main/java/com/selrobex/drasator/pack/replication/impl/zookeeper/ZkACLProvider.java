/*
 * Gives every znode, whatever its path, a single ACL granting all permissions to the identities
 * the creating client authenticated with.
 */
package com.selrobex.drasator.pack.replication.impl.zookeeper;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public class ZkACLProvider implements ACLProvider {

	@Override
	public List<ACL> getDefaultAcl() {
		return Lists.newArrayList(new ACL(ZooDefs.Perms.ALL, ZooDefs.Ids.AUTH_IDS));
	}

	@Override
	public List<ACL> getAclForPath(String path) {
		return getDefaultAcl();
	}
}
