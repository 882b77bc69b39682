/*
 * Opens a ConstraintDb for a named database from four parts: a connection to the system index, a
 * context IRI made by appending the name to ICV.ID, the ICVLimit, and the builtin constraints of
 * the database's archetypes. To find those constraints, openConstraintDb reads the database's
 * options through SystemInfo and resolves each name listed under DatabaseOptions.ARCHETYPES. It
 * then merges the constraints of every resolved archetype that is a ConstrainedDatabaseArchetype.
 * SystemInfo and the system index are fetched from their providers on each call, while the limit
 * is fetched once and shared by every ConstraintDb this instance opens.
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
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConstraintDbProviderImpl implements ConstraintDbProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstraintDbProviderImpl.class);

	public static final String OLD_NS = "http://icv.drasator.com/";
	/**
	 * The same ICV.ID prefix that openConstraintDb puts in front of a database name to form its
	 * constraint context.
	 */
	public static final String NEW_NS = ICV.ID.toString();

	private final Provider<SystemInfo> mSystemInfo;
	private final Provider<Index> mSystemIndex;
	private final ICVLimit mLimit;

	@Inject
	ConstraintDbProviderImpl(Provider<SystemInfo> theSystemInfo,
			@Named("system.index") Provider<Index> theSystemIndex,
			Provider<ICVLimit> theLimit) {

		mSystemInfo = theSystemInfo;
		mSystemIndex = theSystemIndex;
		// Resolved once at construction, unlike the other two providers, so later changes behind
		// the limit provider are not seen by this instance.
		mLimit = theLimit.get();
	}

	@Override
	public ConstraintDb openConstraintDb(final String theDb) throws DrasatorException {
		try {
			// Builtin constraints are gathered before the index connection is opened, so a failure
			// while reading metadata or archetypes happens before any connection exists.
			Set<Constraint> aBuiltinConstraints = getBuiltinConstraints(theDb);
			IndexConnection aConn = mSystemIndex.get().openConnection();
			// The name is appended with no separator, so database "people" gets the context IRI
			// ICV.ID followed directly by "people".
			IRI aContext = Values.iri(ICV.ID + theDb);
			return new IndexConstraintDb(aConn, aContext, mLimit, aBuiltinConstraints);
		} catch (IndexException e) {
			// Rethrows a DrasatorException or unchecked exception as is; anything else is wrapped
			// below.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

	}

	/**
	 * Archetype names that do not resolve are logged and skipped rather than failing the open.
	 * When no archetype resolves, an immutable empty set is returned; otherwise the result is a
	 * mutable HashSet.
	 */
	private Set<Constraint> getBuiltinConstraints(String theDb) throws DrasatorException {
		Metadata aMetadata = getMetadata(theDb);
		
		try {
			// A linked set keeps the listed order and collapses names that resolve to the same
			// archetype, so its constraints are not gathered twice.
			Set<DatabaseArchetype> aBuiltinOntologies = Sets.newLinkedHashSet();
			for (String aBuiltinOntologyName : aMetadata.get(DatabaseOptions.ARCHETYPES)) {
				DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
				if(aBuiltinOntology == null) {
					LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				}
				else {
					aBuiltinOntologies.add(aBuiltinOntology);					
				}
			}

			if (aBuiltinOntologies.isEmpty()) {
				return ImmutableSet.of();
			}

			Set<Constraint> aConstraints = Sets.newHashSet();

			for (DatabaseArchetype aBuiltinOntology : aBuiltinOntologies) {
				// Archetypes that are not ConstrainedDatabaseArchetype add no constraints.
				if (aBuiltinOntology instanceof ConstrainedDatabaseArchetype) {
					Iterables.addAll(aConstraints, ((ConstrainedDatabaseArchetype)aBuiltinOntology).getConstraints());
				}
			}

			return aConstraints;
		} catch (Exception e) {
			// DrasatorException passes through unchanged; any other failure is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}		
	}

	private Metadata getMetadata(String theDb) throws DrasatorException {
		final IndexInfo aIndexInfo = mSystemInfo.get().getInfo(theDb);
		// A database unknown to SystemInfo (null info) is given empty metadata instead of causing
		// an error.
		return aIndexInfo == null ? Metadata.empty() : aIndexInfo.getOptions();
	}

}
