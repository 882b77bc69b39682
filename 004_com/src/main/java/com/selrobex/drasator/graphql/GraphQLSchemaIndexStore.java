/*
 * Keeps GraphQL schemas per database in the system index, with an in-memory cache of parsed
 * schemas in front of it. The store lazily creates one manager per database name, and each manager
 * owns one named graph. A manager loads every schema already stored in its graph when it is built.
 * After that, reads are served only from its map. Writes update both the index and the map: add
 * reserves the name in memory before writing, while remove and clear commit to the index before
 * touching memory.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;

import graphql.schema.GraphQLSchema;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * A schema index manager implementation that stores schemas with
 * same lifecycle as DB.
 * 
 */
@Singleton
public class GraphQLSchemaIndexStore implements GraphQLSchemaStore {

    /**
     * Prefix of each schema subject's local name; the loader strips exactly this many characters
     * to recover the schema name.
     */
    private static final String NAME_PREFIX = "Schema-";

    // System index that stores the schemas
    private final Index index;

    /**
     * Cache of managers keyed by database name. It is concurrent so the unlocked lookup in
     * getSchemaManager can read it while another thread inserts under the lock.
     */
    private final Map<String, GraphQLSchemaManager> mSchemaManagers = Maps.newConcurrentMap();

    
    @Inject
    public GraphQLSchemaIndexStore (@Named("system.index") Provider<Index> theSystemIndex) {
        this.index = theSystemIndex.get();
    }

    @Override
    public GraphQLSchemaManager getSchemaManager(final String db) {
        GraphQLSchemaManager mgr = mSchemaManagers.get(db);
        // Double-checked creation: the second lookup under the lock keeps two threads from each
        // building a manager, and each build reads the whole graph, for the same database.
        if (mgr == null) {
            synchronized (this) {
                mgr = mSchemaManagers.get(db);
                if (mgr == null) {
                
                // The graph IRI is the base IRI plus the database name, so database "foo" maps to
                // graph .../graphql/foo.
                final IRI graph = Values.iri("http://api.drasator.com/graphql/" + db);
                mgr = new GraphQLSchemaIndexManager(graph, index);
                mSchemaManagers.put(db, mgr);
                }
            }
        }
        return mgr;
    }

    @Override
    public synchronized void dropSchemaManager(String db) {
        // If no manager is cached, one is created here, loading from the index, so the database's
        // graph is still cleared. Holding the same lock as creation keeps a concurrent
        // getSchemaManager from re-caching it between these steps.
        GraphQLSchemaManager mgr = getSchemaManager(db);
        mSchemaManagers.remove(db);
        mgr.clearSchemas();
    }
    
    private static class GraphQLSchemaIndexManager implements GraphQLSchemaManager {

        private final Index index;
        private final IRI graph;
        
        /**
         * Parsed schemas keyed by schema name; this map is the only source for getSchema and
         * getSchemas after construction.
         */
        private final ConcurrentMap<String, GraphQLSchema> mSchemas = Maps.newConcurrentMap();

        @Inject
        GraphQLSchemaIndexManager(final IRI theGraph, final Index theSystemIndex) {
        	this.graph = theGraph;
        	this.index = theSystemIndex;
        	
            // Read-only load: the transaction is opened only to get a reader and is rolled back,
            // since nothing is written.
            try (IndexConnection conn = index.openConnection()) {
                conn.begin();
                try (IndexReader reader = conn.getReader()) {
                    try (CloseableIterator<Statement> stmts = Indexes.statements(reader,
                                                                                                          null,
                                                                                                          GraphQLVocab.contents,
                                                                                                          null,
                                                                                                          graph)) {
                        while (stmts.hasNext()) {
                            final Statement stmt = stmts.next();
                            // In order to get back the name of the schema, we only get the IRI local name
                            // and remove the prefix
                            final String name = ((IRI) stmt.subject()).localName().substring(NAME_PREFIX.length());
                            String schema  = Value.lex(stmt.object());
                            mSchemas.put(name, GraphQLSchemas.read(schema));
                        }
                    }
                }
                conn.rollback();
            }
            catch (IndexException e) {
                throw new DrasatorException(e);
            }
        }

        /**
         * The subject IRI does not include the database, so the same schema name in two databases
         * shares a subject, kept apart only by the graph context.
         */
        private IRI schemaIRI(String name) {
            return Values.iri("http://api.drasator.com/graphql/" + NAME_PREFIX + name);
        }
        
        @Override
        public void addSchema(String name, GraphQLSchema schema) throws DrasatorException {

            // putIfAbsent claims the name before the index write, so a concurrent add of the same
            // name fails instead of writing twice.
            GraphQLSchema prev = mSchemas.putIfAbsent(name, schema);
            if (prev != null) {
                throw new DrasatorException("GraphQL schema with this name already exists: " + name);
            }

            Set<Statement> model = new GraphBuilder().instance(schemaIRI(name), GraphQLVocab.Schema)
                 .addProperty(GraphQLVocab.contents, GraphQLSchemas.write(schema))
                 .graph();
            
            try {
                // applyContext places the statements in this database's graph, which is what the
                // constructor and clearSchemas select on.
                Indexes.add(index, Graphs.applyContext(model, graph));
            }
            catch (IndexException e) {
                // Two-argument remove drops the cache entry only if it still maps to this schema.
                mSchemas.remove(name, schema);
                throw new DrasatorException(e);
            }
        }

        @Override
        public void removeSchema(String name) throws DrasatorException{

            // remove the schema's triples from the context
            try (IndexConnection conn = index.openConnection()) {
                conn.begin();
                try {
                    // Deletes every statement whose subject is this schema's IRI, within this
                    // graph only.
                    Indexes.remove(conn, schemaIRI(name), null, null, graph);
                    conn.commit();
                } catch (Exception e) {
                    conn.rollback();
                    throw e;
                }
            }
            catch (IndexException e) {
                throw new DrasatorException(e);
            }

            // The cache entry is removed only after the commit succeeds, so a failed delete leaves
            // the schema visible.
            mSchemas.remove(name);
            
        }

        @Override
        public void clearSchemas() throws DrasatorException {
            // remove all triples with the context
            try (IndexConnection conn = index.openConnection()) {
                conn.begin();
                try {
                    // Removes the entire graph, which holds every schema of this database.
                    Indexes.removeContext(conn, graph);
                    conn.commit();
                } catch (Exception e) {
                    conn.rollback();
                    throw e;
                }
            }
            catch (IndexException e) {
                throw new DrasatorException(e);
            }

            mSchemas.clear();
        }

        @Override
        public GraphQLSchema getSchema(String name) throws DrasatorException {
            GraphQLSchema schema = mSchemas.get(name);
            if (schema == null) {
                throw new DrasatorException("GraphQL schema with this name does not exist: " + name);
            }
            return schema;   
        }

        @Override
        public Iterable<String> getSchemas() throws DrasatorException {
            // Returns the live key view of the concurrent map, so later adds and removes show
            // through it.
            return mSchemas.keySet();
        }
        
    }

}
