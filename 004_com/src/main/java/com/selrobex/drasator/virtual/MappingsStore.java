/*
 * Saves, lists, rewrites and deletes virtual graph records in the system index, each operation
 * inside its own connection and transaction. A record is written as statements in a named graph
 * whose name is the virtual graph IRI. A descriptor statement in the STORE graph points at that
 * IRI, and getMappings walks these descriptors first and then reads each named graph.
 * RegistryRecord turns a record into statements for writing, and getMappings rebuilds records from
 * statements. Writes commit, while the read-only listing rolls back.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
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
 * Persistent store for mapping and configuration information for virtual
 * graphs.
 */
final class MappingsStore {

	/**
	 * Subject of the descriptor record kept for each virtual graph
	 */
	private static final IRI GRAPHS = Values.iri(MappingsOntology.NS + "graphs");
	/**
	 * Named graph holding the descriptor records of all virtual graphs
	 */
	private static final IRI STORE = Values.iri(MappingsOntology.NS + "store");
	/**
	 * Obtained once from the provider at construction; every operation opens a fresh connection on
	 * it.
	 */
	private final Index mSystemIndex;

	@Inject
	MappingsStore(@Named("system.index") final Provider<Index> theSystemIndex) {
		mSystemIndex = theSystemIndex.get();
	}

	/**
	 * Persist a new store mapping
	 */
	void store(final RegistryRecord theRecord) throws Exception {
		try (IndexConnection aConn = mSystemIndex.openConnection()) {
			aConn.begin();
			try (IndexWriter aWriter = aConn.getWriter()) {
				// The descriptor links the graph IRI into STORE so getMappings can find it. It
				// goes into the same batch as the record, so both are committed together.
				Statement aGraphRecord = Values.statement(GRAPHS, MappingsOntology.record, theRecord.mGraph, STORE);
				List<Statement> aStatements = theRecord.toStatements();
				aStatements.add(aGraphRecord);
				Indexes.add(aWriter, aStatements);
			}
			// Reached only after the writer has been closed by its try block; an exception before
			// this point leaves the transaction uncommitted.
			aConn.commit();
		}
	}

	/**
	 * Return a list of registry records for all known virtual graphs
	 */
	List<RegistryRecord> getMappings() throws IndexException {
		try (final IndexConnection aConn = mSystemIndex.openConnection()) {
			aConn.begin();
			final ImmutableList.Builder<RegistryRecord> aRecords = ImmutableList.builder();
			// Every statement in STORE is a descriptor whose object is a virtual graph IRI, so
			// subject and predicate are left open.
			try (IndexReader aReader = aConn.getReader();
				 CloseableIterator<Statement> aIter = Indexes.statements(aReader, null, null, null, STORE)) {
				while (aIter.hasNext()) {
					final IRI aGraph = Values.iri(Value.lex(aIter.next().object()));
					try (CloseableIterator<Statement> aStatements = Indexes.statements(aReader, null, null, null, aGraph)) {
						// A graph with no database statement keeps the "*" default. Predicates
						// other than the three known ones are ignored, and a repeated predicate
						// keeps the last value read.
						String aDatabase = "*";
						String aMappings = null;
						String aProperties = null;
						while (aStatements.hasNext()) {
							final Statement aStmt = aStatements.next();
							final String o = Value.lex(aStmt.object());
							if (MappingsOntology.database.equals(aStmt.predicate())) {
								aDatabase = o;
							} else if (MappingsOntology.mappings.equals(aStmt.predicate())) {
								aMappings = o;
							} else if (MappingsOntology.properties.equals(aStmt.predicate())) {
								aProperties = o;
							}
						}
						// toStatements always writes properties, so a graph without them can't be
						// rebuilt into a record, and the whole listing fails.
						if (aProperties == null) {
							throw new DrasatorException("Cannot recover mappings from store");
						}
						aRecords.add(new RegistryRecord(aGraph, aDatabase, aProperties, aMappings));
					}
				}
			}
			// Nothing was written, so the transaction is rolled back rather than committed.
			aConn.rollback();
			return aRecords.build();
		}
	}

	/**
	 * Update an existing mappings store
	 */
	void update(final RegistryRecord theRecord) throws Exception {
		try (IndexConnection aConn = mSystemIndex.openConnection()) {
			aConn.begin();
			// The descriptor in STORE is left untouched, so only the contents of the graph's own
			// named graph are replaced.
			try (IndexWriter aWriter = aConn.getWriter()) {
				// remove the entire named graph
				Indexes.removeContext(aWriter, theRecord.mGraph);
				// re-add the graph statements
				Indexes.add(aWriter, theRecord.toStatements());
			}
			aConn.commit();
		}
	}

	/**
	 * Remove a mappings store
	 */
	void remove(final IRI theGraph) throws Exception {
		try (IndexConnection aConn = mSystemIndex.openConnection()) {
			aConn.begin();
			try (IndexWriter aWriter = aConn.getWriter()) {
				remove(aWriter, theGraph);
			}
			aConn.commit();
		}
	}

	/**
	 * Clears the graph's own named graph, then deletes its descriptor from STORE so getMappings no
	 * longer lists it.
	 */
	private void remove(final IndexWriter aWriter, final IRI theGraph) throws IndexException {
		Indexes.removeContext(aWriter, theGraph);
		final Set<Statement> aGraphRecord = ImmutableSet.of(Values.statement(GRAPHS, MappingsOntology.record, theGraph, STORE));
		Indexes.remove(aWriter, aGraphRecord);
	}

	/**
	 * Namespace and predicate IRIs of the mappings store. Each virtual graph
	 * has its own named graph holding its database, properties and, if
	 * present, mappings.
	 */
	private static class MappingsOntology {
		static final String NS = "tag:drasator:api:mappingsstore:";
		static final IRI database = Values.iri(NS + "database");
		static final IRI properties = Values.iri(NS + "properties");
		static final IRI mappings = Values.iri(NS + "mappings");
		static final IRI record = Values.iri(NS + "record");
	}

	static class RegistryRecord {
		private final IRI mGraph;
		private final String mDatabase;
		private final String mProperties;
		private final String mMappings;
		/**
		 * theMappings may be null, in which case toStatements writes no mappings statement.
		 */
		RegistryRecord(final IRI theGraph, final String theDatabase, final String theProperties, final String theMappings) {
			mGraph = theGraph;
			mDatabase = theDatabase;
			mProperties = theProperties;
			mMappings = theMappings;
		}
		/**
		 * Returns only the local name of the IRI, not the full IRI.
		 */
		public String getGraph() {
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
		 * Each statement has the graph IRI as both subject and context, so all of a record sits in
		 * its own named graph. The list is mutable because store appends the descriptor to it.
		 */
		List<Statement> toStatements() {
			List<Statement> aList = Lists.newArrayList();
			aList.add(Values.statement(mGraph, MappingsOntology.database, Values.literal(mDatabase), mGraph));
			aList.add(Values.statement(mGraph, MappingsOntology.properties, Values.literal(mProperties), mGraph));
			if (mMappings != null) {
				aList.add(Values.statement(mGraph, MappingsOntology.mappings, Values.literal(mMappings), mGraph));
			}
			return aList;
		}
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) return true;
			if (!(obj instanceof RegistryRecord)) return false;
			final RegistryRecord that = (RegistryRecord) obj;
			return Objects.equals(this.mGraph, that.mGraph) &&
				   Objects.equals(this.mDatabase, that.mDatabase) &&
				   Objects.equals(this.mProperties, that.mProperties) &&
				   Objects.equals(this.mMappings, that.mMappings);
		}
		@Override
		public int hashCode() {
			// Hashes only the graph IRI. Records that are equal share a graph, so they get the
			// same hash.
			return Objects.hash(mGraph);
		}
	}
}
