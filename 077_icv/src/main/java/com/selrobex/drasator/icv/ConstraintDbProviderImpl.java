/*
 * Opens the integrity-constraint store for one database, backed by a context of the system index.
 * Opening happens in three steps. The database's archetypes are read from its metadata to collect
 * built-in constraints. A connection to the system index is opened and any constraints kept under
 * the old namespace are moved to the current one. The connection, context, limit and built-in
 * constraints are then handed to an IndexConstraintDb, which owns the connection from then on.
 */
package com.selrobex.drasator.icv;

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
import com.selrobex.drasator.index.IndexUpdaters;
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
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider of the {@link ConstraintDb}.
 */
public final class ConstraintDbProviderImpl implements ConstraintDbProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintDbProviderImpl.class);

	/**
	 * Namespace of the first storage format; it is used both to find the old constraints context
	 * and to recognise IRIs to rewrite.
	 */
	public static final String OLD_NS = "http://icv.drasator.com/";
	public static final String NEW_NS = ICV.ID.toString();

	/**
	 * Resolved on every use through get(), while the limit provider is resolved once in the
	 * constructor and the same ICVLimit is shared by every opened store.
	 */
	private final Provider<SystemInfo> mSystemInfo;
	private final Provider<Index> mSystemIndex;
	private final ICVLimit mLimit;

	@Inject
	ConstraintDbProviderImpl(Provider<SystemInfo> theKernel,
	                         @Named("system.index") Provider<Index> theSystemIndex,
	                         Provider<ICVLimit> theLimit) {
		mSystemInfo = theKernel;
		mSystemIndex = theSystemIndex;
		mLimit = theLimit.get();
	}

	@Override
	public ConstraintDb openConstraintDb(String theDb) throws DrasatorAuthenticationException, DrasatorAuthorizationException, DrasatorException {

		try {
			// Built-in constraints are gathered before the index connection is opened, so a
			// failure here leaves no connection behind.
			Set<Constraint> aBuiltinConstraints = getBuiltinConstraints(theDb);
			IndexConnection aConn = mSystemIndex.get().openConnection();

			// Migration swallows its own failures, so opening continues even when the old context
			// could not be moved.
			migrateConstraintsFrom1to2(aConn, theDb);

			// Same context IRI that the migration writes into, so migrated constraints are visible
			// to the new store.
			IRI aContext = Values.iri(ICV.ID + theDb);

			return new IndexConstraintDb(aConn, aContext, mLimit, aBuiltinConstraints);
		}
		catch (IndexException e) {
			// DrasatorException subclasses and unchecked exceptions are rethrown unchanged.
			// Anything else is wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Migrate the constraints context in the system index from the old namespace to the current one.
	 *
	 * @param theConn the system index connection
	 * @param theDb   the name of the context to migrate in the system index.
	 */
	private void migrateConstraintsFrom1to2(IndexConnection theConn, String theDb) {
		// The old format keeps the constraints in the context http://icv.drasator.com/$DBNAME of the system
		// index, the current one in the context ICV.ID + $DBNAME. If constraints in the old context exist then
		// migrate them.

		IndexReader aReader = theConn.getReader();
		IndexWriter aWriter = null;

		try {
			MappingDictionary aDict = aReader.getMappings();
			// getID is used for the old context so that a lookup does not register it, while the
			// new context is added so that it gets an id even when nothing is migrated.
			long aOldContext = aDict.getID(Values.iri(OLD_NS + theDb));
			long aNewContext = aDict.add(Values.iri(ICV.ID + theDb));


			// if there are no constraints in the old format then there is nothing to do
			Iterator<Quad> i = Indexes.find(aReader, 0l, 0l, 0l, aOldContext);
			if (!i.hasNext()) { return; }

			// A writer is taken only once old quads are known to exist, so a database with no old
			// constraints never opens a write transaction.
			aWriter = theConn.getWriter();

			aWriter.begin();

			// add the new context quads
			IndexUpdaters.update(aWriter.add(), Iterators.transform(i, migrateQuad(aDict, aNewContext)));

			// and remove the old context - the iterator is re-built because the dictionary may have changed
			IndexUpdaters.update(aWriter.remove(), Indexes.find(aReader, 0l, 0l, 0l, aOldContext));

			aWriter.commit();
		}
		catch (Exception e) {
			// Failures are only logged; the exception is not rethrown to openConstraintDb.
			LOGGER.warn("Failed to migrate the constraints) from version 1 to 2", e);
		}
		finally {
			// The writer may still be null when the early return or an exception happened before
			// it was taken.
			if (aWriter != null) {
				IndexUtils.closeQuietly(aWriter);
			}
			IndexUtils.closeQuietly(aReader);
		}
	}

	/**
	 * Builds the per-quad rewrite used while copying: each of the three positions is mapped
	 * through migrateID and the context is replaced by the new context id.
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
	 * add is used rather than getID because a rewritten IRI may not be in the dictionary yet; the
	 * returned id is the one stored in the new quad.
	 */
	protected long migrateID(MappingDictionary theDict, long theID) {
		Value aOldValue = theDict.getValue(theID);
		Value aNewValue = migrateValue(aOldValue);

		return theDict.add(aNewValue);
	}

	@SuppressWarnings("unchecked")
	private <T extends Value> T migrateValue(T theValue) {
		if (theValue instanceof IRI) {
			return (T) migrateURI((IRI) theValue);
		}
		else {
			return theValue;
		}
	}

	/**
	 * Example: an IRI whose namespace equals OLD_NS and whose local name is Foo becomes ICV.ID +
	 * "Foo"; IRIs in any other namespace are returned unchanged.
	 */
	private IRI migrateURI(IRI theURI) {
		return theURI.namespace().equals(OLD_NS)
		       ? Values.iri(ICV.ID + theURI.localName())
		       : theURI;
	}


	private Set<Constraint> getBuiltinConstraints(String theDb) throws DrasatorException {
		// Called outside the try, so a DrasatorException from the system info reaches the caller
		// unwrapped.
		Metadata aMetadata = getMetadata(theDb);
		try {
			// A linked set drops duplicate archetype names while keeping the listed order.
			Set<DatabaseArchetype> aBuiltinOntologies = Sets.newLinkedHashSet();
			for (String aBuiltinOntologyName : aMetadata.get(DatabaseOptions.ARCHETYPES)) {
				DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
                // Unknown archetype names are logged and skipped instead of failing the open.
                if (aBuiltinOntology == null) {
                    LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
                    continue;
                }
                aBuiltinOntologies.add(aBuiltinOntology);
			}
			if (aBuiltinOntologies.isEmpty()) {
				// With no known archetypes an immutable empty set is returned; otherwise the
				// result is a mutable HashSet.
				return ImmutableSet.of();
			}
			Set<Constraint> aConstraints = Sets.newHashSet();
			for (DatabaseArchetype aBuiltinOntology : aBuiltinOntologies) {
				// Archetypes that are not ConstrainedDatabaseArchetype add nothing.
				if (aBuiltinOntology instanceof ConstrainedDatabaseArchetype) {
					Iterables.addAll(aConstraints, ((ConstrainedDatabaseArchetype) aBuiltinOntology).getConstraints());
				}
			}
			return aConstraints;
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private Metadata getMetadata(String theDb) throws DrasatorException {
		IndexInfo aIndexInfo = mSystemInfo.get().getInfo(theDb);
		// A database with no info falls back to empty metadata instead of failing.
		return aIndexInfo == null ? Metadata.empty() : aIndexInfo.getOptions();
	}
}
