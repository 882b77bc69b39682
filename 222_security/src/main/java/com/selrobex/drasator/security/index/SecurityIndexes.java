/*
 * Sets up and upgrades the security index, using a version number stored as a property of the
 * security manager resource to decide what to do. initialize reads that number and then seeds an
 * index that has none, rejects version 1, or upgrades any other outdated version when auto-upgrade
 * is on. The public migrate skips those checks and goes straight to the upgrade chain. Each public
 * method opens its own connection, reads the version in a transaction it rolls back, and closes
 * the connection quietly in a finally block. Seeding writes the version and the N-Triples seed in
 * one transaction, so both are committed together.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ObsoleteConnectableException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.util.GraphBuilder;

/**
 * A static-only holder: it is final and its constructor throws, so callers use it only through the
 * two public static methods.
 */
public final class SecurityIndexes {
	/**
	 * The version a seeded index gets and the target the migration loop runs until; raising it
	 * needs a migrator whose getToVersion reaches the new value, or upgrades from older versions
	 * throw.
	 */
	private static final int CURRENT_SECURITY_INDEX_VERSION = 4;
	/**
	 * Marks a security index that has no version encoded in it.
	 */
	private static final int NO_VERSION = -1;
	
	/**
	 * N-Triples seed loaded only when an index is first created. It declares wildcard "*" generic
	 * resources for db, admin, named-graph, all, icv-constraints and metadata; a "reader" role
	 * with read on the ALL resource; the users "*", "admin" and "anonymous" (disabled); anonymous
	 * assigned to reader; and read permissions for admin and anonymous on their own User
	 * resources. It must stay valid N-Triples, because a parse failure surfaces as an
	 * AssertionError when the index is created.
	 */
	private static final String DATA = "<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"db\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_ADMIN:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_ADMIN:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_ADMIN:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"admin\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::NAMED_GRAPH:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::NAMED_GRAPH:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::NAMED_GRAPH:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"named-graph\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::ALL:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::ALL:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::ALL:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::CONSTRAINTS:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::CONSTRAINTS:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::CONSTRAINTS:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"icv-constraints\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_METADATA:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:GenericResource> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_METADATA:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:GenericResource::DATABASE_METADATA:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:genericSecurityResourceType> \"metadata\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Role:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:Role> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Role:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Role:4f9069d342ae7862a68efa34d5f02110> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:Role> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Role:4f9069d342ae7862a68efa34d5f02110> <tag:drasator.com:2011-10-11:drasator:security:name> \"reader\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:4312cd9ad40e4dd005e12c692d883c62> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:Permission> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:4312cd9ad40e4dd005e12c692d883c62> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionSubject> <tag:drasator.com:2011-10-11:drasator:security:Role:4f9069d342ae7862a68efa34d5f02110> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:4312cd9ad40e4dd005e12c692d883c62> <tag:drasator.com:2011-10-11:drasator:security:permissionAction> \"read\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:4312cd9ad40e4dd005e12c692d883c62> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionObject> <tag:drasator.com:2011-10-11:drasator:security:GenericResource::ALL:59b178a8811ddede0e6542dc2f4643f1> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:59b178a8811ddede0e6542dc2f4643f1> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:User> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:name> \"*\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:superuser> \"false\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:enabled> \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:59b178a8811ddede0e6542dc2f4643f1> <tag:drasator.com:2011-10-11:drasator:security:hash> \"\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:User> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <tag:drasator.com:2011-10-11:drasator:security:name> \"admin\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <tag:drasator.com:2011-10-11:drasator:security:superuser> \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <tag:drasator.com:2011-10-11:drasator:security:enabled> \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <tag:drasator.com:2011-10-11:drasator:security:hash> \"$2a$10$otRKH2VXZ20j25kGNRbE/.Iglu16QZAYbn/UMKzCoF.hPMY4xh6J2\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> <tag:drasator.com:2011-10-11:drasator:security:sha1hash> \"d033e22ae348aeb5660fc2140aec35850c4da997\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:User> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> <tag:drasator.com:2011-10-11:drasator:security:name> \"anonymous\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> <tag:drasator.com:2011-10-11:drasator:security:superuser> \"false\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> <tag:drasator.com:2011-10-11:drasator:security:enabled> \"false\"^^<http://www.w3.org/2001/XMLSchema#boolean> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> <tag:drasator.com:2011-10-11:drasator:security:hash> \"$2a$10$ex.pgX8Q.O82H6j86dNrJO/RRMA7fafHtLp/8/DTjUUwgwfK7MWFG\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:RoleAssignment:a5a3abe59272892216e73ce9857b28ff> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:RoleAssignment> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:RoleAssignment:a5a3abe59272892216e73ce9857b28ff> <tag:drasator.com:2011-10-11:drasator:security:hasUser> <tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:RoleAssignment:a5a3abe59272892216e73ce9857b28ff> <tag:drasator.com:2011-10-11:drasator:security:hasRole> <tag:drasator.com:2011-10-11:drasator:security:Role:4f9069d342ae7862a68efa34d5f02110> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:6bb45a9c00ec30dd92d6b163a0fc852f> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:Permission> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:6bb45a9c00ec30dd92d6b163a0fc852f> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionSubject> <tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:6bb45a9c00ec30dd92d6b163a0fc852f> <tag:drasator.com:2011-10-11:drasator:security:permissionAction> \"read\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:6bb45a9c00ec30dd92d6b163a0fc852f> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionObject> <tag:drasator.com:2011-10-11:drasator:security:User:3c3cafcd59029cf102f6c0d8e0f28048> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:1339c15b0ea4ad9c015f4aced3ed9c29> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator.com:2011-10-11:drasator:security:Permission> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:1339c15b0ea4ad9c015f4aced3ed9c29> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionSubject> <tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:1339c15b0ea4ad9c015f4aced3ed9c29> <tag:drasator.com:2011-10-11:drasator:security:permissionAction> \"read\" .\n" +
			"<tag:drasator.com:2011-10-11:drasator:security:Permission:1339c15b0ea4ad9c015f4aced3ed9c29> <tag:drasator.com:2011-10-11:drasator:security:hasPermissionObject> <tag:drasator.com:2011-10-11:drasator:security:User:b48f0ce6d66b7c4280c061573a3df87a> .";

	/**
	 * Throwing rather than only being private also stops instances made through reflection.
	 */
	private SecurityIndexes() {
		// no construction
		throw new AssertionError();
	}

	/**
	 * Brings an existing index up to the current version. An index with no version marker reads as
	 * -1, for which no migrator exists, so this throws DrasatorSecurityException.
	 */
	public static void migrate(final Index theIndex) throws IndexException, DrasatorSecurityException {
		// The connection belongs to this method alone and is closed in the finally block even when
		// reading the version or a migrator throws.
		final IndexConnection aConnection = theIndex.openConnection();
		try {
			// The version is read and its transaction rolled back before migration begins. The
			// migrators then get the same open connection. If the stored version is already
			// CURRENT_SECURITY_INDEX_VERSION, the loop body never runs and nothing is written.
			migrate(getSecurityIndexVersion(aConnection), aConnection);
		}
		finally {
			IndexUtils.closeQuietly(aConnection);
		}
	}

	/**
	 * Decides on startup what the index needs. NO_VERSION seeds it. Version 1 throws.
	 * CURRENT_SECURITY_INDEX_VERSION passes untouched. Any other value needs AUTO_UPGRADE,
	 * otherwise ObsoleteConnectableException, and then goes through migration, which throws
	 * DrasatorSecurityException for versions no migrator handles, such as 0 or 5.
	 */
	public static void initialize(final Index theIndex, final DrasatorConfiguration theConfig) throws IndexException, DrasatorSecurityException {
		final IndexConnection aConnection = theIndex.openConnection();
		try {
			final int aSecurityIndexVersion = getSecurityIndexVersion(aConnection);
			// A freshly seeded index already holds CURRENT_SECURITY_INDEX_VERSION, and the upgrade
			// check below excludes NO_VERSION, so no migration follows a first-time creation.
			if(aSecurityIndexVersion == NO_VERSION) {
				createIndexForTheFirstTime(aConnection);
			}
			else if (aSecurityIndexVersion == 1) {
				// Version 1 is refused before the auto-upgrade check, so enabling upgrades does
				// not help it; the migration chain has no step from it.
				throw new DrasatorSecurityException("Invalid security data format");
			}

			// Both tests use the version read before any seeding. For example, a stored 3 passes
			// both, while a stored 4 or an empty index, read as -1, skips the upgrade.
			if (aSecurityIndexVersion != NO_VERSION && aSecurityIndexVersion != CURRENT_SECURITY_INDEX_VERSION) {
				// 	requires upgrade security index
				if (!(boolean)theConfig.get(DrasatorConfiguration.AUTO_UPGRADE)) {
					// The config value is cast to boolean and unboxed, so the AUTO_UPGRADE entry
					// must hold a Boolean for this check to run.
					throw new ObsoleteConnectableException("Obsolete security index version and auto upgrade is disabled. Enabled auto-upgrade or start the server with the --upgrade flag. " +
			                                               "Upgrades are one-time only and not backward compatible.");
				}
				// The same connection is passed on. The version was read in its own rolled-back
				// transaction, so no transaction is open here.
				migrate(aSecurityIndexVersion, aConnection);
			}
		}
		finally {
			IndexUtils.closeQuietly(aConnection);
		}
	}

	/**
	 * Repeats passes over the migrators until the version equals CURRENT_SECURITY_INDEX_VERSION.
	 * In each pass, any migrator whose getFromVersion matches the running version migrates the
	 * connection and moves the version to its getToVersion. A pass in which nothing matched
	 * throws. A starting value of NO_VERSION matches no migrator here, so it ends in that
	 * exception.
	 */
	private static void migrate(final int theVersion, final IndexConnection theConnection) throws DrasatorSecurityException {
		// Array order matters within a pass. The for loop compares each later entry with the
		// already updated version, so if the first entry goes from 2 to 3 and the second from 3 to
		// 4, a start at 2 runs both in one pass.
		final SecurityIndexMigrator[] MIGRATORS = {SecurityMigratorFrom2To3.Instance, SecurityIndexMigrator3To4.Instance};

		int aVersion = theVersion;
		// Ends only on an exact match. Reaching the target ends the loop after the current pass,
		// and a version past the target keeps looping only while some migrator matches it.
		while(aVersion != CURRENT_SECURITY_INDEX_VERSION) {
			boolean aFound = false;

			for (final SecurityIndexMigrator aMigrator : MIGRATORS) {
				if (aMigrator.getFromVersion() == aVersion) {
					aMigrator.migrate(theConnection);
					aVersion = aMigrator.getToVersion();
					// The flag is not reset inside a pass, so one successful step is enough to
					// start another pass from the new version.
					aFound = true;
				}
			}

			// Reached when no getFromVersion equals the running version. The migrators that
			// already ran in earlier passes have worked on the connection, and this method does
			// nothing to undo their changes.
			if (!aFound) {
				throw new DrasatorSecurityException("Unable to migrate security index.");
			}

		}
	}

	/**
	 * Writes the version statement and the parsed seed inside one begin/commit. The writer is a
	 * try-with-resources resource, so it is closed after commit on success, and before the catch
	 * block's rollback on failure.
	 */
	private static void createIndexForTheFirstTime(final IndexConnection theConnection) throws IndexException {
		theConnection.begin();
		try (IndexWriter aWriter = theConnection.getWriter()) {
			// the version is a property of the security manager's IRI, where getSecurityIndexVersion reads it (the cast picks
			// instance(subject, types...): instance(types...) would put it on a blank node of that type)
			Indexes.add(aWriter, new GraphBuilder().instance((com.drasator.stark.Resource) SecurityConstantsVocabulary.SECURITY_MANAGER)
			                                       .addProperty(SecurityConstantsVocabulary.HAS_VERSION, Values.literal(CURRENT_SECURITY_INDEX_VERSION))
			                                       .graph());

			// The seed goes into the same transaction as the version, so a failure while parsing
			// or adding it rolls back the version too. An index is therefore never left marked
			// current but without its seed.
			Indexes.add(aWriter, RDFParsers.read(DATA, RDFFormats.NTRIPLES));
			// The commit sits inside the try, so an IndexException from the commit itself also
			// reaches the rollback below.
			theConnection.commit();
		}
		catch (IndexException | RuntimeException e) {
			// Only IndexException and RuntimeException are caught and rethrown unchanged after the
			// rollback; anything else leaves the method without reaching this rollback.
			theConnection.rollback();
			throw e;
		}
	}

	/**
	 * Returns the integer value of the first statement linking the security manager to
	 * HAS_VERSION, with the object unrestricted (null) and ID.NO_CONTEXT_GRAPHS as the context
	 * argument. It returns NO_VERSION when no such statement exists or when its object is not a
	 * literal.
	 */
	private static int getSecurityIndexVersion(final IndexConnection theConnection) throws IndexException {
		// the connection reads only inside a transaction; this one writes nothing and is rolled back
		theConnection.begin();
		// The iterator is declared after the reader, so it is closed first and the reader second,
		// and both are closed before the finally block rolls back.
		try (IndexReader aReader = theConnection.getReader();
		     CloseableIterator<Statement> aIter = Indexes.statements(aReader, SecurityConstantsVocabulary.SECURITY_MANAGER,
		                                                             SecurityConstantsVocabulary.HAS_VERSION, null, ID.NO_CONTEXT_GRAPHS)) {
			int aVersion = NO_VERSION;
			// Only the first match counts; if several version statements exist, which one comes
			// first depends on the index's iteration order.
			if (aIter.hasNext()) {
				final Value aValue = aIter.next().object();
				if (aValue instanceof Literal) {
					// Literal.intValue turns the stored literal into the int compared above. For
					// example, a seeded index stores Values.literal(4) and reads back 4.
					aVersion = Literal.intValue((Literal) aValue);
				}
			}

			// The value is returned from inside the try, yet the resources still close and the
			// finally rollback still runs before the caller receives it.
			return aVersion;
		}
		finally {
			// Rolling back rather than committing ends the read-only transaction without writing
			// anything. It also leaves the connection free for the transaction that
			// createIndexForTheFirstTime or a migrator begins next.
			theConnection.rollback();
		}
	}
}
