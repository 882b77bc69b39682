package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.util.List;

/**
 * <p>Represents an administrative connection to a drasator cluster server node.
 */
public interface ClusterAdminConnection extends AdminConnection {

	/**
	 * Returns a list of cluster node URLs that are active in the group
	 * @return list of URLs
	 * @throws DrasatorException as per contract
	 */
	List<String> getNodes() throws DrasatorException;

    /**
     * Initiate cluster-wide shutdown of all cluster nodes
     * @throws DrasatorException as per contract
     */
    void shutdownAll() throws DrasatorException;
}
