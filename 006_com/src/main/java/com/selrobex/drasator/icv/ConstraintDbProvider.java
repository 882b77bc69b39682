/*
 * Opens the integrity-constraint store of one named database, kept as quads in a per-database
 * context of the shared system index, and seeds it with constraints from the database's configured
 * archetypes. Each open first moves version-1 data from a context under OLD_NS into the context
 * ICV.ID plus the database name, renaming OLD_NS terms on the way. It then hands the same
 * connection to an IndexConstraintDb. System info, the index and the limit come from Guice
 * providers whose get is called on each open.
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DatabaseArchetype;
import com.selrobex.drasator.DatabaseArchetypes;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.SystemInfo;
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

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the constraint database of a database, stored in the system index.
 */
public final class ConstraintDbProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintDbProvider.class);

	/**
	 * Version-1 namespace; during migration the context and the URIs under it are rewritten into
	 * the ICV.ID namespace.
	 */
	public static final String OLD_NS = "http://icv.drasator.com/";
	public static final String NEW_NS = ICV.ID.stringValue();

	private final Provider<SystemInfo> mSystemInfo;

	private final Provider<Index> mSystemIndex;

	private final Provider<ICVLimit> mLimit;

	@Inject
	ConstraintDbProvider(final Provider<SystemInfo> theKernel,
	                     final @Named("system.index") Provider<Index> theSystemIndex,
	                     final Provider<ICVLimit> theLimit) {
		mSystemInfo = theKernel;
		mSystemIndex = theSystemIndex;
		mLimit = theLimit;
	}

	public ConstraintDb openConstraintDb(final String theDb) throws DrasatorAuthenticationException, DrasatorAuthorizationException, DrasatorException {

		try {
			final IndexConnection aConn = mSystemIndex.get().openConnection();
			// Set only once IndexConstraintDb is built, after which the returned store owns the
			// connection; on any earlier throw, such as from getBuiltinConstraints, the finally
			// block closes it here.
			boolean aOpened = false;
			try {
				migrateConstraintsFrom1to2(aConn, theDb);
				final URI aContext = Values.uri(ICV.ID + theDb);

				final ConstraintDb aDb = new IndexConstraintDb(aConn, aContext, mLimit.get(), getBuiltinConstraints(theDb));
				aOpened = true;
				return aDb;
			}
			finally {
				if (!aOpened) {
					IndexUtils.closeQuietly(aConn);
				}
			}

		}
		catch (IndexException e) {
			// Rethrows e as is if it is a DrasatorException or unchecked, otherwise wraps it.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private void migrateConstraintsFrom1to2(IndexConnection theConn, String theDb) {
		IndexReader aReader = theConn.getReader();
		IndexWriter aWriter = null;
		try {
			MappingDictionary aDict = aReader.getMappings();
			// getID only looks up the old context, while add yields an ID for the new context.
			long aOldContext = aDict.getID(Values.uri(OLD_NS + theDb));
			long aNewContext = aDict.add(Values.uri(ICV.ID + theDb));

			final Iterator<Quad> i = Indexes.find(aReader, 0, 0, 0, aOldContext);

			// With no quads in the old context, no writer or transaction is opened.
			if (!i.hasNext()) {
				return;
			}

			aWriter = theConn.getWriter();
			aWriter.begin();
			// Copies first and deletes second in one transaction; the removal queries the old
			// context again because the add consumes the first iterator.
			aWriter.add().values(Iterators.transform(i, migrateQuad(aDict, aNewContext))).finish();
			aWriter.remove().values(Indexes.find(aReader, 0, 0, 0, aOldContext)).finish();
			aWriter.commit();
		}
		catch (Exception ex) {
			// A failed migration is logged and not rethrown, so the open continues with whatever
			// the new context holds.
			LOGGER.warn("Failed to migrate the constraints) from version 1 to 2", ex);
			if (aWriter != null) {
				try {
					aWriter.rollback();
				}
				catch (Exception e) {
					LOGGER.warn("Failed to roll back the constraint migration", e);
				}
			}
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Every term of the quad is remapped and the context replaced; for example, OLD_NS plus
	 * Constraint becomes the ICV.ID namespace with local name Constraint.
	 */
	protected Function<Quad, Quad> migrateQuad(final MappingDictionary theDict, final long theContext) {

		return new Function<Quad, Quad>() {
			public Quad apply(final Quad theQuad) {
				long x = migrateID(theDict, theQuad.getX());
				long y = migrateID(theDict, theQuad.getY());
				long z = migrateID(theDict, theQuad.getZ());

				return Quads.create(x, y, z, theContext);
			}
		};
	}

	protected long migrateID(MappingDictionary theDict, long theID) {
		Value aOldValue = theDict.getValue(theID);
		Value aNewValue = migrateValue(aOldValue);
		return theDict.add(aNewValue);
	}

	private <T extends Value> T migrateValue(T theValue) {

		if (theValue instanceof URI) {
			return (T) migrateURI((URI) theValue);
		}

		return theValue;
	}

	private URI migrateURI(URI theURI) {
		// Only URIs whose namespace equals OLD_NS exactly are renamed, and they keep their local
		// name; any value that is not a URI passes through migrateValue unchanged.
		return theURI.getNamespace().equals(OLD_NS) ? Values.uri(ICV.ID.stringValue(), theURI.getLocalName()) : theURI;
	}

	private Set<Constraint> getBuiltinConstraints(final String theDb) throws DrasatorException {
		Metadata aMetadata = getMetadata(theDb);
		try {
			// A linked set drops repeated archetypes while keeping the configured order.
			Set<DatabaseArchetype> aBuiltinOntologies = Sets.newLinkedHashSet();
			// ARCHETYPES is read as a collection of archetype names; a name with no registered
			// archetype is logged and skipped, so the open does not fail.
			for (String aBuiltinOntologyName : (Collection<String>) (Collection) aMetadata.get(DatabaseOptions.ARCHETYPES)) {
				DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);

				if (aBuiltinOntology == null) {
					LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				}
				else {
					aBuiltinOntologies.add(aBuiltinOntology);
				}
			}

			if (aBuiltinOntologies.isEmpty()) {
				return ImmutableSet.of();
			}

			// Constraints from all archetypes merge into one set; archetypes that carry no
			// constraints add nothing.
			Set<Constraint> aConstraints = Sets.newHashSet();
			for (DatabaseArchetype aBuiltinOntology : aBuiltinOntologies) {
				if (aBuiltinOntology instanceof ConstrainedDatabaseArchetype) {
					Iterables.addAll(aConstraints, ((ConstrainedDatabaseArchetype) aBuiltinOntology).getConstraints());
				}
			}

			return aConstraints;
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private Metadata getMetadata(final String theDb) throws DrasatorException {

		IndexInfo aIndexInfo = mSystemInfo.get().getInfo(theDb);
		// A database with no index info yields empty metadata.
		return aIndexInfo == null ? Metadata.empty() : aIndexInfo.getOptions();
	}
}
