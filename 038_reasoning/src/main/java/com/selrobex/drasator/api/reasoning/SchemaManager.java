package com.selrobex.drasator.api.reasoning;

import java.util.Set;

import com.drasator.stark.IRI;

/**
 * <p>The reasoning schemas of a database: each schema, by name, is the set of named graphs holding its axioms.
 * The schema named {@code default} is used when a query names none.</p>
 */
public interface SchemaManager {

	/**
	 * The names of the schemas that have graphs.
	 */
	Set<String> getSchemas();

	/**
	 * The graphs of the schema; empty for an unknown schema.
	 */
	Set<IRI> getSchemaGraphs(String theSchema);

	/**
	 * Removes the schema from the database.
	 */
	void removeSchema(String theSchema);

	/**
	 * Sets the graphs of the schema, making it if it is new; an empty set removes it.
	 */
	void setSchemaGraphs(String theSchema, Set<IRI> theSchemaGraphs);
}
