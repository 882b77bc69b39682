/*
 * Persists virtual graph registry records in the system index as RDF statements and reads them
 * back. Each operation opens its own connection, begins, reads or writes through a reader or
 * writer, and commits before the connection closes. store writes a record into the graph's own
 * context plus an entry in the STORE context; getMappings walks the STORE entries and rebuilds
 * each record from its context; update replaces the graph's context; remove deletes the record
 * statements by predicate and then the STORE entry.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A store of mappings to back a {@link VirtualGraphRegistry}. It stores mappings in the system index
 * using an internal RDF representation.
 *
 *
 * Each virtual graph IRI is used as the context of its own record, which holds the following,
 * <ul>
 * <li>graph mvg:database "*" | database</li>
 * <li>graph mvg:properties "properties"</li>
 * <li>graph mvg:mappings "mappings" (optional)</li>
 * </ul>
 * and a statement {@code mvg:graphs mvg:record graph} is kept in the {@code mvg:store} context.
 *
 */
@Deprecated
public final class MappingsStore {

    /**
     * Subject of every entry in the STORE context; each entry's object is a graph IRI that names a
     * record context.
     */
    private static final IRI GRAPHS = Values.iri("tag:drasator:api:mappingsstore:graphs");

    // this is the context of the record relationship statements
    private static final IRI STORE = Values.iri("tag:drasator:api:mappingsstore:store");

    /**
     * Obtained once from the provider at construction and shared by all operations, each of which
     * opens its own connection on it.
     */
    private final Index mSystemIndex;

    @Inject
    public MappingsStore(@Named("system.index") final Provider<Index> theSystemIndex) {
        mSystemIndex = theSystemIndex.get();
    }

    /**
     * Writes the record's statements and its STORE entry in one transaction; unlike update,
     * nothing already in the graph's context is cleared first.
     */
    void store(RegistryRecord theRecord) throws Exception {
        try (final IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();
            try (IndexWriter aWriter = aConn.getWriter()) {
                final Statement aGraphRecord = Values.statement(GRAPHS, MappingsOntology.record, theRecord.mGraph, STORE);
                final List<Statement> aStatements = theRecord.toStatements();
                // toStatements returns a fresh mutable list, which is what allows the STORE entry
                // to be appended here.
                aStatements.add(aGraphRecord);

                Indexes.add(aWriter, aStatements);
            }
            aConn.commit();
        }
    }

    /**
     * Get all stored mappings from the index.
     * @return the stored records
     * @throws IndexException
     */
    List<RegistryRecord> getMappings() throws IndexException {

        try (final IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();
            final ImmutableList.Builder<RegistryRecord> aRecords = ImmutableList.builder();
            // get all the record statements in the STORE context
            try (IndexReader aReader = aConn.getReader();
                 final CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, null, null, STORE)) {

                // Every statement in the STORE context is treated as a record entry whatever its
                // subject or predicate; the lexical form of its object is turned back into the
                // graph IRI.
                while (aIter.hasNext()) {
                    final Statement aStmt = aIter.next();
                    // the graph of the mapping is the object of the statement
                    final IRI aGraph = Values.iri(Value.lex(aStmt.object()));

                    // now let's find the database, mappings, and properties
                    try (final CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, aGraph)) {
                        // The database defaults to "*" when the context has no database statement,
                        // and mappings stays null when its optional statement is absent.
                        String aDatabase = "*";
                        String aMappings = null;
                        String aProperties = null;

                        // If a predicate occurs more than once in the context, the value iterated
                        // last is kept.
                        while (aStatements.hasNext()) {
                            final Statement aStmt2 = aStatements.next();
                            final String aObject = Value.lex(aStmt2.object());
                            if (MappingsOntology.database.equals(aStmt2.predicate())) {
                                aDatabase = aObject;
                            }
                            else if (MappingsOntology.mappings.equals(aStmt2.predicate())) {
                                aMappings = aObject;
                            }
                            else if (MappingsOntology.properties.equals(aStmt2.predicate())) {
                                aProperties = aObject;
                            }
                        }
                        // A context without a properties statement cannot be rebuilt, so the whole
                        // read fails instead of skipping that one graph.
                        if (aProperties == null) {
                            throw new DrasatorException("Cannot recover mappings from store");
                        }
                        final RegistryRecord aRecord = new RegistryRecord(aGraph, aDatabase, aProperties, aMappings);
                        aRecords.add(aRecord);
                    }
                }
            }
            aConn.commit();
            return aRecords.build();
        }
    }

    /**
     * Clears every statement in the graph's context and then writes the record's current
     * statements in one transaction; the STORE entry lives in another context and is kept.
     */
    void update(RegistryRecord theRecord) throws Exception {
        try (final IndexConnection aConn = mSystemIndex.openConnection()) {

            aConn.begin();
            try (IndexWriter aWriter = aConn.getWriter()) {
                Indexes.removeContext(aWriter, theRecord.mGraph);
                Indexes.add(aWriter, theRecord.toStatements());
            }
            aConn.commit();
        }
    }

    void remove(IRI theGraph) throws Exception {
        try(final IndexConnection aConn = mSystemIndex.openConnection()) {
            aConn.begin();
            try (final IndexWriter aWriter = aConn.getWriter()) {
                remove(aConn, aWriter, theGraph);
            }
            aConn.commit();
        }
    }

    /**
     * Gets IDs for the three record predicates and the graph through add on the reader's mappings,
     * then, for each predicate, removes the quads that Indexes.find returns for subject graphId,
     * that predicate, object argument 0 and context graphId. Unlike update, only these three
     * predicates are targeted rather than the whole context.
     */
    private void remove(IndexConnection theConn, IndexWriter aWriter, IRI theGraph) throws IndexException {
        try (final IndexReader aReader = theConn.getReader()) {
            final long databaseId = aReader.getMappings().add(MappingsOntology.database);
            final long mappingsId = aReader.getMappings().add(MappingsOntology.mappings);
            final long propertiesId = aReader.getMappings().add(MappingsOntology.properties);

            final long graphId = aReader.getMappings().add(theGraph);


            for(long anId : new long[] { databaseId, mappingsId, propertiesId}) {
                try (final CloseableIterator<Quad> aQuads = Indexes.find(new DummyCancellationPoint(), aReader, graphId, anId, 0, new long[] { graphId })) {
                    // The found quads are fed to the writer's remove updater while the reader that
                    // produced them is still open.
                    IndexUpdaters.update(aWriter.remove(), aQuads);
                }
            }
        }

        // The STORE entry is rebuilt exactly as store creates it and removed after the reader
        // closes, which drops the graph from what getMappings returns.
        final Set<Statement> aGraphRecord = ImmutableSet.of(Values.statement(GRAPHS, MappingsOntology.record, theGraph, STORE));

        Indexes.remove(aWriter, aGraphRecord);
    }

    /**
     * Immutable value holding one graph's record as strings; toStatements produces the form that
     * getMappings parses back.
     */
    @Deprecated
    static class RegistryRecord {

        private final IRI mGraph;
        private final String mDatabase;
        private final String mProperties;
        private final String mMappings;

        RegistryRecord(IRI theGraph, String theDatabase, String theProperties, String theMappings) {
            mGraph = theGraph;
            mDatabase = theDatabase;
            mProperties = theProperties;
            mMappings = theMappings;
        }

        /**
         * Only the local name of the graph IRI is returned, not the full IRI.
         */
        public String getName() {
            return mGraph.localName();
        }

        public String getDatabase() {
            return mDatabase;
        }

        public String getProperties() {
            return mProperties;
        }

        public String getMappings() {
            return mMappings;
        }

        /**
         * Each statement uses the graph as both subject and context, so update can clear a record
         * by context alone. The mappings statement is written only when mappings is non-null, and
         * getMappings reads its absence back as null.
         */
        List<Statement> toStatements() {
            final List<Statement> aList = Lists.newArrayList();
            aList.add(Values.statement(mGraph, MappingsOntology.database, Values.literal(mDatabase), mGraph));
            aList.add(Values.statement(mGraph, MappingsOntology.properties, Values.literal(mProperties), mGraph));
            if (mMappings != null) {
                aList.add(Values.statement(mGraph, MappingsOntology.mappings, Values.literal(mMappings), mGraph));
            }
            return aList;
        }

        @Override
        public boolean equals(Object theObj) {
            if (this == theObj) {
                return true;
            }
            if (!(theObj instanceof RegistryRecord)) {
                return false;
            }
            RegistryRecord that = (RegistryRecord) theObj;
            return Objects.equals(this.mGraph, that.mGraph) &&
                   Objects.equals(this.mDatabase, that.mDatabase) &&
                   Objects.equals(this.mProperties, that.mProperties) &&
                   Objects.equals(this.mMappings, that.mMappings);
        }

        /**
         * Hashes the graph alone; records equal by equals always share a graph, so equal records
         * get equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(mGraph);
        }
    }

    /**
     * Predicates for the record statements; they share the same prefix as the GRAPHS and STORE
     * IRIs.
     */
    private static class MappingsOntology {
        static final String NS = "tag:drasator:api:mappingsstore:";
        static final IRI database = Values.iri(NS + "database");
        static final IRI properties = Values.iri(NS + "properties");
        static final IRI mappings = Values.iri(NS + "mappings");
        static final IRI record = Values.iri(NS + "record");
    }
}
