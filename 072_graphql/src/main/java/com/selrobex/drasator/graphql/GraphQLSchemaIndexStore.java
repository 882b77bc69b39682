/*
 * Keeps GraphQL schemas for each database, storing each one as a statement in a system index under
 * a named graph for that database and holding the parsed schemas in memory. The store lazily
 * builds one manager per database name. Each manager, when constructed, reads all contents
 * statements in its graph and parses them into its map. Adds reserve the name in the map and then
 * write to the index. Removals and clears delete from the index first and then from the map. Reads
 * are answered from the map alone.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.util.ModelBuilder;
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

import graphql.schema.GraphQLSchema;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;

@Singleton
public class GraphQLSchemaIndexStore implements GraphQLSchemaStore {
    private final Index index;
    /**
     * One manager per database name; the concurrent map lets getSchemaManager look up existing
     * managers without taking the lock.
     */
    private final Map<String, GraphQLSchemaManager> mSchemaManagers = Maps.newConcurrentMap();


    @Inject
    public GraphQLSchemaIndexStore(@Named("system.index") Provider<Index> theSystemIndex) {
        index = theSystemIndex.get();
    }


    @Override
    public GraphQLSchemaManager getSchemaManager(String db) {
        // Fast path without locking; the second lookup inside the synchronized block stops two
        // threads from each building, and loading, a manager for the same db.
        GraphQLSchemaManager mgr = mSchemaManagers.get(db);
        if (mgr == null) {
            synchronized (this) {
                mgr = mSchemaManagers.get(db);
                if (mgr == null) {
                    // The graph is the vocabulary term named by the database, e.g. db "sales"
                    // gives term "sales" in the vocabulary namespace.
                    IRI graph = GraphQLVocab.INSTANCE.term(db);
                    mgr = new GraphQLSchemaIndexManager(graph, index);
                    mSchemaManagers.put(db, mgr);
                }
            }
        }
        return mgr;
    }


    @Override
    public synchronized void dropSchemaManager(String db) {
        // If no manager is cached, one is built and loaded here, so the graph is cleared even for
        // a database not yet used; removing it from the map first makes later lookups build a
        // fresh, empty manager.
        GraphQLSchemaManager mgr = getSchemaManager(db);
        mSchemaManagers.remove(db);
        mgr.clearSchemas();
    }


    // prefix of the local name of each schema's IRI, followed by the schema name
    private final static String NAME_PREFIX = "Schema-";



    private class GraphQLSchemaIndexManager implements GraphQLSchemaManager {

        private final Index index;
        private final IRI graph;

        /**
         * Sole source for getSchema and getSchemas; the index is only read in the constructor.
         */
        private final ConcurrentMap<String, GraphQLSchema> mSchemas = Maps.newConcurrentMap();

        @Inject
        GraphQLSchemaIndexManager(IRI theGraph, Index theSystemIndex) {
            this.graph = theGraph;
            this.index = theSystemIndex;

            try (IndexConnection conn = index.openConnection();
                 IndexReader reader = conn.getReader();
                 CloseableIterator<Statement> stmts = Indexes.statements(reader, null, GraphQLVocab.INSTANCE.contents, null, graph)) {

                while (stmts.hasNext()) {
                    Statement stmt = stmts.next();

                    // Subjects are the IRIs made by schemaIRI, so stripping the prefix recovers
                    // the name, e.g. local name "Schema-people" gives "people".
                    String name = ((IRI) stmt.getSubject()).getLocalName().substring(NAME_PREFIX.length());
                    String schema = stmt.getObject().stringValue();

                    mSchemas.put(name, GraphQLSchemas.read(schema));
                }
            }
            catch (IndexException e) {
                throw new DrasatorException(e);
            }
        }


        private IRI schemaIRI(String name) {
            return GraphQLVocab.INSTANCE.term(NAME_PREFIX + name);
        }

        @Override
        public void addSchema(String name, GraphQLSchema schema) throws DrasatorException {
            // putIfAbsent reserves the name atomically, so of two concurrent adds with one name
            // only one proceeds to the index write.
            GraphQLSchema prev = mSchemas.putIfAbsent(name, schema);
            if (prev != null) {
                throw new DrasatorException("GraphQL schema with this name already exists: " + name);
            }
            Model model = new ModelBuilder()
                    .instance(GraphQLVocab.INSTANCE.Schema, schemaIRI(name))
                    .addProperty(GraphQLVocab.INSTANCE.contents, GraphQLSchemas.write(schema))
                    .model();

            try {
                Indexes.add(index, Models2.withContext(model, graph));
            }
            catch (IndexException e) {
                // The two-argument remove drops the entry only while it still maps to this schema,
                // undoing just this call's reservation.
                mSchemas.remove(name, schema);
                throw new DrasatorException(e);
            }
        }

        @Override
        public void removeSchema(String name) throws DrasatorException {
            try (IndexConnection conn = index.openConnection()) {
                // Deletes every statement in this graph whose subject is the schema IRI, i.e. its
                // type and contents; the map is updated only after this succeeds.
                Indexes.remove(conn, schemaIRI(name), null, null, graph);
            }
            catch (IndexException e) {
                throw new DrasatorException(e);
            }

            mSchemas.remove(name);
        }

        @Override
        public void clearSchemas() throws DrasatorException {
            try (IndexConnection conn = index.openConnection()) {
                // Removes the whole graph, covering every schema of this database at once.
                Indexes.removeContext(conn, graph);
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
            // A live view of the map's keys, so later adds and removes show through it.
            return mSchemas.keySet();
        }
    }
}
