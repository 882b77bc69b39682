package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * <p>Interface for access a cluster nodes metadata.</p>
 */
public interface ClusterNode {

	/**
	 * Identifier of the node this metadata describes.
	 */
	String id();

	/**
	 * Cluster membership entry for this node: its id, address and path.
	 */
	Participant getParticipant();

	/**
	 * Access a cluster nodes database
	 *
	 * @param theDatabaseName the database name
	 * @return remote database
	 */
	RemoteDatabase openDatabase(String theDatabaseName);

	/**
	 * Create a connection to a kernal
	 *
	 * @return a connection to a kernal
	 */
	RemoteKernel getRemoteKernel() throws DrasatorException;

	/**
	 * Send a ping to a cluster node
	 *
	 * @throws DrasatorException
	 */
	void ping() throws DrasatorException;

    /**
     * Get a connection to a database on this cluster node.
     *
     * @param theDatabaseName the database name
     * @return a connection to Drasator
     */
    Connection getConnection(String theDatabaseName) throws DrasatorException;

	/**
     * Get an administrative connection to the cluster
     *
     * @return an administrative connection
     */
	AdminConnection getAdminConnection() throws DrasatorException;

}
