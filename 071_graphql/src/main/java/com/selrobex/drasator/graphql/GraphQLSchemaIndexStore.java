/*
 * Keeps one schema manager per database, created on first request and cached in a concurrent map.
 * Each manager saves its database's GraphQL schemas as statements in the system index, inside a
 * graph named after the database. It loads the saved schemas when it is built, then keeps its
 * in-memory map and the index in step on add, update, remove and clear. Looking up a schema or
 * listing the names first tries to build a "default" schema from the database's data model when
 * auto-schema is switched on.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;

import graphql.schema.GraphQLSchema;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A system-level store for GraphQL schemas, backed by the Drasator storage engine.
 */
@Singleton
public class GraphQLSchemaIndexStore implements GraphQLSchemaStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLSchemaIndexStore.class);

	/**
	 * The constructor strips this prefix from each subject's local name to get the schema name
	 * back, so schemaIRI and the loader must use the same prefix.
	 */
	private static final String NAME_PREFIX = "Schema-";

	protected final Provider<Kernel> kernel;

	private final Index index;

	/**
	 * Keyed by database name, so there is one manager per database for the life of this singleton.
	 */
	private final Map<String, GraphQLSchemaManager> mSchemaManagers = Maps.newConcurrentMap();

	@Inject
	public GraphQLSchemaIndexStore(@Named("system.index") final Provider<Index> theSystemIndex,
	                               final Provider<Kernel> theKernel) {
		index = theSystemIndex.get();
		kernel = theKernel;
	}

	public GraphQLSchemaManager getSchemaManager(final String db) {
		GraphQLSchemaManager mgr = mSchemaManagers.get(db);
		if (mgr == null) {
			// Double-checked creation: the common path reads the concurrent map without a lock,
			// and only a miss takes the lock.
			synchronized (this) {
				// another thread may have created the manager while we waited for the lock
				mgr = mSchemaManagers.get(db);
				if (mgr == null) {
					// Building a manager reads every saved schema for the database from the index,
					// and this happens under the lock, so each database gets only one manager.
					mgr = new GraphQLSchemaIndexManager(db, index, kernel.get());
					mSchemaManagers.put(db, mgr);
				}
			}
		}
		return mgr;
	}

	@Override
	public synchronized void dropSchemaManager(final String db) {
		// This creates a manager if none is cached, so a database not used since startup still has
		// its stored graph cleared.
		GraphQLSchemaManager mgr = getSchemaManager(db);
		// The cache entry is removed before clearing, so it is already gone even if clearSchemas
		// throws.
		mSchemaManagers.remove(db);
		mgr.clearSchemas();
	}

	/**
	 * A {@link GraphQLSchemaManager} backed by the Drasator {@link Index}
	 */
	private static class GraphQLSchemaIndexManager implements GraphQLSchemaManager {

		/**
		 * The set of GraphQL-related meta properties for a database
		 */
		private static final Set<MetaProperty<?>> GRAPHQL_OPTIONS = ImmutableSet.of(
			GraphQLOptions.AUTO_SCHEMA,
			GraphQLOptions.AUTO_SCHEMA_SOURCE,
			DatabaseOptions.NAMESPACES);

		private final Kernel kernel;
		private final String db;
		private final Index index;
		private final IRI graph;
		private final ConcurrentMap<String, GraphQLSchema> mSchemas = Maps.newConcurrentMap();

		@Inject
		GraphQLSchemaIndexManager(String theDb, Index theSystemIndex, Kernel theKernel) {
			db = theDb;
			// Each database's schemas live in their own graph, NS plus the database name, which is
			// what clearSchemas removes in one step.
			graph = Values.iri(GraphQLVocab.NS + db);
			index = theSystemIndex;
			kernel = theKernel;
			{
				IndexConnection conn;
				try {
					conn = index.openConnection();
				}
				catch (IndexException e) {
					throw new DrasatorException(e);
				}
				try (conn) {
					conn.begin();
					try (IndexReader reader = conn.getReader();
					CloseableIterator<Statement> stmts = Indexes.statements(reader, null, GraphQLVocab.contents, null, graph);) {
						while (stmts.hasNext()) {
							Statement stmt = stmts.next();
							// A subject whose local name is Schema-people loads as the schema
							// named people.
							String name = ((IRI)stmt.subject()).localName().substring(NAME_PREFIX.length());
							String schema = Value.lex(stmt.object());
							mSchemas.put(name, GraphQLSchemas.read(schema));
						}
					}
					// Nothing is written while loading, so the transaction is rolled back.
					conn.rollback();
				}
				catch (IndexException e) {
					throw new DrasatorException(e);
				}
			}
		}

		private IRI schemaIRI(String name) {
			return Values.iri(GraphQLVocab.NS + NAME_PREFIX + name);
		}

		private void generateDefaultSchema() {
			try {
				// Once a schema named default is present, stored or added, generation is skipped;
				// until then, every lookup reads the options again and retries.
				if (!mSchemas.containsKey("default")) {
					Metadata options = kernel.getOptions(db, GRAPHQL_OPTIONS);
					boolean isAutoSchema = options.is(GraphQLOptions.AUTO_SCHEMA);
					if (isAutoSchema) {
						DataModelFormat format = options.get(GraphQLOptions.AUTO_SCHEMA_SOURCE);
						// A reasoning connection is requested only when the model source is OWL.
						boolean isReasoning = format.equals(DataModelFormat.OWL);
						try (DatabaseConnection dbConn = kernel.getConnection(db, Kernel.NO_TX, isReasoning, true);) {
							Optional<DataModel> model = dbConn.generateDataModel(Options.of(DataModelGeneratorOptions.INPUT_FORMAT, format))
									.map(DataModelBuilder::build);
							if (!model.isPresent()) {
								LOGGER.info("Data model source for auto GraphQL schema generation is invalid: {}", format);
							}
							else {
								GraphQLDataModelWriter writer = new GraphQLDataModelWriter();
								GraphQLSchema schema = writer.write(model.get(), Options.of(DataModelWriterOptions.NAMESPACES, options.get(DatabaseOptions.NAMESPACES)));
								mSchemas.put("default", schema);
							}
						}
					}
				}
			}
			catch (Exception e) {
				// Failures are logged and swallowed, so lookups go on with the schemas already
				// present, and a missing default then shows up as the "does not exist" error in
				// getSchema.
				LOGGER.warn("Failed to generate default GraphQL schema automatically", e);
			}
		}

		@Override
		public void addSchema(String name, GraphQLSchema schema) throws DrasatorException {
			// putIfAbsent claims the name in one atomic step before anything is written, so of two
			// concurrent adds with the same name only one goes on to the index.
			GraphQLSchema prev = mSchemas.putIfAbsent(name, schema);
			if (prev != null) {
				throw new DrasatorException("GraphQL schema with this name already exists: " + name);
			}
			Set<Statement> model = new GraphBuilder()
				.instance((com.drasator.stark.Resource) schemaIRI(name), GraphQLVocab.Schema)
				.addProperty(GraphQLVocab.contents, GraphQLSchemas.write(schema))
				.graph();
			try {
				Indexes.add(index, Graphs.applyContext(model, graph));
			}
			catch (IndexException e) {
				// The two-argument remove undoes the claim only if the name still maps to this
				// schema.
				mSchemas.remove(name, schema);
				throw new DrasatorException(e);
			}
			catch (RuntimeException e) {
				mSchemas.remove(name, schema);
				throw e;
			}
		}

		@Override
		public void updateSchema(String name, GraphQLSchema schema) throws DrasatorException {
			boolean aSchemaExists = mSchemas.containsKey(name);
			if (aSchemaExists) {
				// Update is a remove followed by an add, so for a moment between the two the name
				// is absent.
				removeSchema(name);
			}
			addSchema(name, schema);
		}

		@Override
		public void removeSchema(String name) throws DrasatorException {
			try (IndexConnection conn = index.openConnection()) {
				conn.begin();
				try {
					// Deletes every statement whose subject is this schema's IRI within the
					// database's graph.
					Indexes.remove(conn, schemaIRI(name), null, null, graph);
					conn.commit();
				}
				catch (Exception failure) {
					conn.rollback();
					throw failure;
				}
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			// The in-memory entry is dropped only after the commit succeeds, so a failed index
			// change leaves the map as it was.
			mSchemas.remove(name);
		}

		@Override
		public void clearSchemas() throws DrasatorException {
			try (IndexConnection conn = index.openConnection()) {
				conn.begin();
				try {
					Indexes.removeContext(conn, graph);
					conn.commit();
				}
				catch (Exception failure) {
					conn.rollback();
					throw failure;
				}
			}
			catch (IndexException e) {
				throw new DrasatorException(e);
			}
			mSchemas.clear();
		}

		@Override
		public GraphQLSchema getSchema(String name) throws DrasatorException {
			generateDefaultSchema();
			GraphQLSchema schema = mSchemas.get(name);
			if (schema == null) {
				throw new DrasatorException("GraphQL schema with this name does not exist: " + name);
			}
			return schema;
		}

		@Override
		public Iterable<String> getSchemas() throws DrasatorException {
			generateDefaultSchema();
			// Returns the live key view of the concurrent map, so it reflects later adds and
			// removals.
			return mSchemas.keySet();
		}
	}
}
