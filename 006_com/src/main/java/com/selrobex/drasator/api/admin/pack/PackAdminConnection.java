package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.util.backup.Backup;

import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Connection to a pack's admin API
 * </p>
 */
public interface PackAdminConnection extends AdminConnection {

	/**
	 * Returns a list of nodes in this sdpack cluster.
	 */
	public List<String> getNodes() throws DrasatorException;

	/**
	 * Lists all the running queries in the server.
	 *
	 * @return a list of {@link QueryInfo}
	 */
	public Collection<QueryInfo> queryList() throws DrasatorException;

	/**
	 * Returns more information about a running query given its id.
	 *
	 * @param theId the id of the query.
	 */
	public QueryInfo queryGet(String theId) throws DrasatorException;

	/**
	 * Kills a running query.
	 *
	 * @param theId the id of the query.
	 */
	public void queryKill(String theId) throws DrasatorException;

	/**
	 * Synchronize a database in the pack.
	 * 
	 * @param theDb the name of the database.
	 */
	public Backup sync(String theDb) throws DrasatorException;
}
