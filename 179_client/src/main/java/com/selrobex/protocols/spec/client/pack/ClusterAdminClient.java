package com.selrobex.protocols.spec.client.pack;

import java.util.List;

import com.selrobex.common.protocols.client.ClientException;

/**
 * The cluster operations a protocol's admin client sends to a cluster node.
 *
 * @param <C> the protocol's connection context
 */
public interface ClusterAdminClient<C> {

	/**
	 * The addresses of the nodes in the cluster.
	 */
	List<String> getNodes(C theContext) throws ClientException;

	/**
	 * Shuts down every node of the cluster.
	 */
	void shutdownAll(C theContext) throws ClientException;
}
