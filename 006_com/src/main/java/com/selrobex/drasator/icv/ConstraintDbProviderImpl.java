/*
 * Opens per-database constraint stores kept in the shared system index. Each open first collects
 * the built-in constraints of the archetypes named in the database's metadata. It then opens a
 * system index connection and moves any quads still stored under the old-namespace context into
 * the new one. Finally it returns a store scoped to the context built from ICV.ID and the database
 * name. Migration rewrites every old-namespace URI term by term through the index's mapping
 * dictionary.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.DatabaseArchetype;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The protocol implementation that manages connections to the constraint index.
 *
 */
public final class ConstraintDbProviderImpl implements ConstraintDbProvider {
	/** logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintDbProviderImpl.class);

	/** old constraint namespace */
	public static final String OLD_NS = "http://icv.drasator.com/";

	/** new constraint namespace */
	public static final String NEW_NS = ICV.ID.stringValue();

	/** kernel info */
	private final Provider<SystemInfo> mSystemInfo;

	/** system index that holds the constraints */
	private final Provider<Index> mSystemIndex;

	/** the ICV limit on reports */
	private final ICVLimit mLimit;

	@Inject
	ConstraintDbProviderImpl(Provider<SystemInfo> theKernel, @Named("system.index") Provider<Index> theSystemIndex, Provider<ICVLimit> theLimit) {
		mSystemInfo = theKernel;
		mSystemIndex = theSystemIndex;
		// The limit is read once at construction, so every store opened by this provider shares
		// the same ICVLimit instance.
		mLimit = theLimit.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConstraintDb openConstraintDb(String theDb) throws DrasatorAuthenticationException, DrasatorAuthorizationException, DrasatorException {
		try {
			// Built-in constraints are resolved before any connection is opened, so a metadata or
			// archetype failure throws without opening one.
			Set<Constraint> aBuiltinConstraints = getBuiltinConstraints(theDb);

			IndexConnection aConn = mSystemIndex.get().openConnection();

			// Migration runs on every open and only logs its failures, so opening proceeds even if
			// it fails.
			migrateConstraintsFrom1to2(aConn, theDb);

			URI aContext = Values.uri(ICV.ID + theDb);

			return new IndexConstraintDb(aConn, aContext, mLimit, aBuiltinConstraints);
		}
		catch (IndexException e) {
			// An IndexException that is unchecked or already a DrasatorException is rethrown as is;
			// any other is wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private void migrateConstraintsFrom1to2(IndexConnection theConn, String theDb) {
		IndexReader aReader = theConn.getReader();
		try {
			MappingDictionary aDict = aReader.getMappings();

			// The old context is only looked up, while the new context is added so that it has an
			// ID before quads are written under it.
			long aOldContext = aDict.getID(Values.uri(OLD_NS + theDb));

			long aNewContext = aDict.add(Values.uri(ICV.ID + theDb));

			// copy the old data to the system index with the new context
			Iterator<Quad> i = Indexes.find(aReader, 0, 0, 0, aOldContext);

			// If nothing is stored under the old context there is nothing to migrate, and no
			// writer is opened; the reader is still closed in finally.
			if (!i.hasNext()) {
				return;
			}

			IndexWriter aWriter = theConn.getWriter();

			aWriter.begin();

			// The add step consumes the first iterator, so the remove step needs a fresh find over
			// the old context. Both run inside one begin/commit.
			aWriter.add().values(Iterators.transform(i, migrateQuad(aDict, aNewContext))).finish();

			aWriter.remove().values(Indexes.find(aReader, 0, 0, 0, aOldContext)).finish();

			aWriter.commit();

			IndexUtils.closeQuietly(aWriter);
		}
		catch (Exception e) {
			// Any failure is logged and swallowed, so the caller continues with whatever the index
			// already holds.
			LOGGER.warn("Failed to migrate the constraints) from version 1 to 2", e);
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Each copied quad keeps its three terms, rewritten by migrateID, and is placed in theContext
	 * whatever its original context was.
	 */
	protected Function<Quad, Quad> migrateQuad(final MappingDictionary theDict, final long theContext) {

		return new Function<Quad, Quad>() {
			@Override
			public Quad apply(Quad theQuad) {
				long x = migrateID(theDict, theQuad.getX());
				long y = migrateID(theDict, theQuad.getY());
				long z = migrateID(theDict, theQuad.getZ());

				return Quads.create(x, y, z, theContext);
			}
		};
	}

	/**
	 * Maps the ID to its value, rewrites the value and adds the result back to the dictionary, so
	 * the returned ID is that of the rewritten value. Non-URI values pass through unchanged.
	 */
	protected long migrateID(MappingDictionary theDict, long theID) {
		Value aOldValue = theDict.getValue(theID);
		Value aNewValue = migrateValue(aOldValue);
		return theDict.add(aNewValue);
	}

	private <T extends Value> T migrateValue(T theValue) {
		return (theValue instanceof URI)
		            ? (T) migrateURI((URI) theValue)
		            : theValue;
	}

	private URI migrateURI(URI theURI) {
		// Only a URI whose namespace equals OLD_NS exactly is rebuilt, keeping its local name
		// under ICV.ID; for example OLD_NS + "Constraint" becomes ICV.ID + "Constraint".
		return (theURI.getNamespace().equals(OLD_NS))
		           ? Values.uri(ICV.ID.stringValue(), theURI.getLocalName())
		           : theURI;
	}

	private Set<Constraint> getBuiltinConstraints(String theDb) throws DrasatorException {
		Metadata aMetadata = getMetadata(theDb);

		try {
			// The linked set drops duplicate archetype names and keeps them in first-seen order.
			// Unknown names are logged and skipped rather than failing the open.
			Set<DatabaseArchetype> aBuiltinOntologies = Sets.newLinkedHashSet();

			for (String aBuiltinOntologyName : aMetadata.get(DatabaseOptions.ARCHETYPES)) {
				DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
				if (aBuiltinOntology == null) {
					LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
					continue;
				}

				aBuiltinOntologies.add(aBuiltinOntology);
			}

			if (aBuiltinOntologies.isEmpty()) {
				return ImmutableSet.<Constraint> of();
			}

			Set<Constraint> aConstraints = Sets.newHashSet();
			for (DatabaseArchetype aBuiltinOntology : aBuiltinOntologies) {
				// Only constrained archetypes contribute constraints; any other archetype is
				// skipped.
				if (aBuiltinOntology instanceof ConstrainedDatabaseArchetype) {
					Iterables.addAll(aConstraints, ((ConstrainedDatabaseArchetype) aBuiltinOntology).getConstraints());
				}
			}

			return aConstraints;
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged; every other exception, including unchecked
			// ones, is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private Metadata getMetadata(String theDb) throws DrasatorException {
		IndexInfo aIndexInfo = mSystemInfo.get().getInfo(theDb);

		// A database unknown to the system info is treated as having empty metadata rather than
		// causing an error.
		return (aIndexInfo == null) ? Metadata.empty() : aIndexInfo.getOptions();
	}
}
