package com.selrobex.drasator.db;

import com.selrobex.common.rdf.StatementSource;

import org.openrdf.model.Namespace;
import org.openrdf.model.URI;

/**
 * Explicitly represents the set of statements which are relevant for the
 * definition of the database backend.
 */
public interface DatabaseArchetype {

	/**
	 * @return the URI associated with this archetype
	 */
	URI getURI();

	/**
	 * a short identifier that may also be used as a namespace prefix
	 * 
	 * @return a short name for the resource
	 */
	String getShortName();

	/**
	 * @return the schema statements that comprise this database archetype
	 */
	StatementSource getSchema();

	/**
	 * @return the namespaces supported by this archetype
	 */
	Iterable<Namespace> getNamespaces();
}
