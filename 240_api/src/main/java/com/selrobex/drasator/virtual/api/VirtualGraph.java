package com.selrobex.drasator.virtual.api;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Properties;
import java.util.Set;

/**
 * 
 * Convenience methods for constructing terms for virtual graphs
 * 
 */
public interface VirtualGraph {

	/**
	 * Create a term for referring to the virtual graph
	 * 
	 * URI = virtual://vgname
	 * 
	 * @param theGraph The name of the virtual graph
	 * @return The created URI.
	 */
	public static IRI term(String theGraph) {
		return Values.iri("virtual://" + theGraph);
	}
	
	/**
	 * Returns an appropriately formatted SPARQL GRAPH clause for the virtual graph.
	 */
	public static String service(String theGraph) {
		return "graph <" + term(theGraph) + ">";
	}
	
	/**
	 * 
	 * Returns an appropriately formatted SPARQL GRAPH clause to use within a
	 * query to consult a particular virtual graph.
	 */
	public static String graphClause(String theGraph) {
		return "graph <" + VirtualGraph.term(theGraph) + ">";
	}
	
	/**
	 * 
	 * Returns an appropriately formatted SPARQL SERVICE clause to use within a
	 * query to consult a particular virtual graph.
	 */
	public static String serviceClause(String theGraph) {
		return "service <" + VirtualGraph.term(theGraph) + ">";
	}

	/**
	 * 
	 * Returns the name of the virtual graph in the database
	 */	
	public abstract String getName();

	/**
	 * 
	 * Returns the name of the data source used by the virtual graph
	 */
	public abstract IRI getDataSourceName();

	/**
	 * 
	 * Return the database supporting the virtual graph.
	 */
	public abstract String getDatabase();

	/**
	 * Obtain the mappings of a virtual graph
	 * 
	 * @return The set of mappings between the data source and this virtual graph
	 */
	public abstract Set<Statement> getMappings();

	/**
	 * Obtain the options of a virtual graph
	 * 
	 * @return The options of the virtual graph
	 */
	public abstract Properties getOptions();

	/**
	 * Returns <code>true</code> if the virtual graph is currently available or
	 * <code>false</code> if it is unavailable.
	 */
	public abstract boolean isAvailable();

}
