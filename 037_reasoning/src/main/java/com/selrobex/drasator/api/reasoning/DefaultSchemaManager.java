/*
 * Keeps an in-memory map from schema names to their graph IRIs for one database and writes every
 * change back to the database's reasoning options through the admin connection. The constructor
 * fills the map by reading two options: one that holds the default schema's graphs and one that
 * holds the named schemas as schema/graph pairs. The read methods answer from the map only, while
 * setting or removing a schema updates the map first and then rewrites the matching option.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.SchemaGraph;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link SchemaManager}
 *
 */
public class DefaultSchemaManager implements SchemaManager {

	private final AdminConnection mAdminConnection;
	private final String          mDb;
	private final SetMultimap<String, IRI>  mSchemas;

	public DefaultSchemaManager(Connection theConnection) {
		this(theConnection.admin(), theConnection.name());
	}

	public DefaultSchemaManager(final AdminConnection theAdminConnection, final String theDb) {
		mDb = theDb;
		mAdminConnection = theAdminConnection;

		mSchemas = HashMultimap.create();
		// For example, pairs (s1,g1),(s1,g2) from this option with {g0} from the next yield
		// s1→{g1,g2} and default→{g0}.
		mAdminConnection.get(mDb, ReasoningOptions.SCHEMAS).forEach(sg -> mSchemas.put(sg.getSchema(), sg.getGraph()));
		// This runs after the pairs are loaded, so any pairs already under "default" are
		// overwritten.
		mSchemas.replaceValues("default", mAdminConnection.get(mDb, ReasoningOptions.SCHEMA_GRAPHS));
	}

	@Override
	public Set<String> getSchemas() {
		return mSchemas.keySet();
	}

	@Override
	public Set<IRI> getSchemaGraphs(final String theSchema) {
		// An unknown schema gives an empty set rather than null.
		return Collections.unmodifiableSet(mSchemas.get(theSchema));
	}

	@Override
	public void removeSchema(String theSchema) {
		// An empty set makes replaceValues drop the key, so the schema no longer appears in
		// getSchemas.
		setSchemaGraphs(theSchema, Collections.emptySet());
	}

	@Override
	public void setSchemaGraphs(String theSchema, Set<IRI> theSchemaGraphs) {
		// The map must be updated before the write below, because the named-schema option is
		// rebuilt from the map's entries.
		mSchemas.replaceValues(theSchema, theSchemaGraphs);
		// the default schema is stored in its own option, the named schemas together in another
		if (Schemas.isDefault(theSchema)) {
			mAdminConnection.set(mDb, ReasoningOptions.SCHEMA_GRAPHS, theSchemaGraphs);
		}
		else {
			// For example, with s1→{g1} already stored, setting s2 to {g3} writes
			// {(s1,g1),(s2,g3)}.
			Set<SchemaGraph> aSchemaGraphs = mSchemas.entries()
				                                 .stream()
				                                 .filter(e -> !Schemas.isDefault(e.getKey()))
				                                 .map(e -> new SchemaGraph(e.getKey(), e.getValue()))
				                                 .collect(Collectors.toSet());

			mAdminConnection.set(mDb, ReasoningOptions.SCHEMAS, aSchemaGraphs);
		}
	}
}
