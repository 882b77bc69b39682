package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.virtual.api.VirtualGraph;

import java.util.Collection;
import java.util.Properties;

import org.openrdf.model.Statement;

/**
 * <p>Admin connection for managing virtual graphs.</p>
 */
public interface VirtualGraphAdminConnection extends AdminConnection {


	//get virtual graphs
	Collection<VirtualGraph> getGraphs() throws DrasatorException;
	
	VirtualGraph getGraph(String name) throws DrasatorException;
	
	boolean removeGraph(String name) throws DrasatorException;
	
	/**
	 * Mappings are passed as RDF statements alongside the Properties for the graph; failures
	 * surface as DrasatorException.
	 */
	void addGraph(String name, Properties properties, Iterable<Statement> mappings) throws DrasatorException;

	/**
	 * Takes the same arguments as addGraph, with the graph identified by name.
	 */
	void updateGraph(String name, Properties properties, Iterable<Statement> mappings) throws DrasatorException;	
}
