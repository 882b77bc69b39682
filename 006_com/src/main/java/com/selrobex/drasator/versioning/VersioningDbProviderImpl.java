/*
 * Opens the versioning store kept for each database. readOrCreate finds, repairs or builds an
 * Index for it. openVersioningDb then wraps a connection to that index in a VersioningDbImpl,
 * together with a namespace list from createNamespaces. With PERSIST and an existing versioning
 * directory, the on-disk index is read again on each open; without PERSIST an empty in-memory
 * index is built on every call. Only a newly built index is seeded with a creation version.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.prov.ProvVocabulary;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.util.Map;

import org.apache.shiro.SecurityUtils;
import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VersioningDbProviderImpl implements VersioningDbProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningDbProviderImpl.class);

	/**
	 * Bound as drasator.home; each database's versioning directory is resolved beneath it.
	 */
	private final File mSystemDir;
	private final IndexIO mIndexIO;
	private final IndexBulkLoaderFactory mBulkLoaderFactory;
	/**
	 * Put into the copied metadata and into the options of every index this class builds.
	 */
	private final IndexLimit mIndexLimit;

	@Inject
	private VersioningDbProviderImpl(@Named("drasator.home") final File theSystemDir,
																	 final IndexIO theIndexIO,
																	 final IndexBulkLoaderFactory theBulkLoaderFactory,
																	 final IndexLimit theIndexLimit) {
		mSystemDir = theSystemDir;
		mIndexIO = theIndexIO;
		mBulkLoaderFactory = theBulkLoaderFactory;
		mIndexLimit = theIndexLimit;
	}

	/**
	 * The store is built before the namespaces are read, so a store failure surfaces first. An
	 * IndexException from openConnection is rethrown as a DrasatorException.
	 */
	@Override
	public VersioningDb openVersioningDb(final Metadata theMetadata) throws DrasatorException {
		final Index aVersioningDb = readOrCreate(theMetadata);

		final Iterable<Namespace> aNamespaces = createNamespaces(theMetadata.get(DatabaseOptions.NAMESPACES));

		try {
			return new VersioningDbImpl(aVersioningDb.openConnection(), aNamespaces);
		}
		catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Returns an open Index for the versioning store; on any failure it closes whatever index it
	 * had obtained and then rethrows. The limit is set on the object returned by theMeta.copy(),
	 * not on theMeta itself.
	 */
	private Index readOrCreate(final Metadata theMeta) throws DrasatorException {
		final Metadata aMeta = theMeta.copy().set(IndexLimit.KEY, mIndexLimit);

		final String aName = IndexOptions.name(aMeta);
		// For a database named myDb the index is named myDb_versioning.
		final String aVersionDbName = aName + "_versioning";

		final File aIndexDir = new File(mSystemDir, aName);
		// Resolves to <drasator.home>/<database name>/<versioning.directory>, which by default is
		// .../myDb/versioning.
		final File aVersionDbDir = new File(aIndexDir, aMeta.get(VersioningOptions.DIRECTORY));

		Index aIndex = null;
		// Set only on the paths that build a new index; it gates the seeding of the creation
		// version below.
		boolean aInitDb = false;

		try {
			if (aMeta.is(IndexOptions.PERSIST)) {
				if (aVersionDbDir.exists()) {
					try {
						aIndex = mIndexIO.read(aVersionDbDir);
					}
					catch (Exception e) {
						// A failed read gets one repair attempt, and the store is read again only
						// if repair returns true. If repair returns false or throws, aIndex stays
						// null and the original read error e is thrown. The warning is logged only
						// when repair itself throws.
						try {
							if (mIndexIO.repair(aVersionDbDir)) {
								aIndex = mIndexIO.read(aVersionDbDir);
							}
						}
						catch (Exception repairException) {
							LOGGER.warn("Version database for {} is invalid and the repair failed: {}", aName, e.getMessage());
						}

						if (aIndex == null) {
							throw new DrasatorException(e);
						}
					}
				}
				else {
					aInitDb = true;
					// IndexOptions.isMemory(aMeta) picks the loader: in-memory options under the
					// versioning name, or disk defaults that place the index in aVersionDbDir.
					final IndexBulkLoader aLoader = IndexOptions.isMemory(aMeta)
					                               ? mBulkLoaderFactory.createMemIndexBulkLoader(IndexOptions.memory(aVersionDbName)
					                                                                                        .set(IndexLimit.KEY, mIndexLimit))
					                               : mBulkLoaderFactory.createDiskIndexBulkLoader(DiskOptions.diskDefault(aVersionDbName, aVersionDbDir)
					                                                                                         .set(IndexLimit.KEY, mIndexLimit));
					aIndex = aLoader.build();
				}
			}
			else {
				// Without PERSIST no directory is consulted, and an empty in-memory index is built
				// each time.
				aInitDb = true;
				aIndex = mBulkLoaderFactory.createMemIndexBulkLoader(IndexOptions.memory(aVersionDbName)
				                                                                 .set(IndexLimit.KEY, mIndexLimit))
				                           .build();
			}

			// An index that was read from disk skips this, so reopening an existing store never
			// adds a second creation version.
			if (aInitDb) {
				final Graph g = Graphs.newGraph();

				// Needs a Shiro subject with a principal. A null principal throws
				// NullPointerException here, which the catch below wraps in a DrasatorException.
				String aUsername = SecurityUtils.getSubject().getPrincipal().toString();

				// The seed is one user resource, a PROV Person labelled with the username, and one
				// version. That version is typed both Version and HeadVersion, attributed to the
				// user, timed with the database's CREATION_TIME and given the message "Database
				// creation".
				Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);

				g.add(aUser, RDF.TYPE, ProvVocabulary.INSTANCE.Person);
				g.add(aUser, RDFS.LABEL, Values.literal(aUsername));

				URI aVersion = VersioningTerms.unique(VersioningTerms.Type.VERSION);
				g.add(aVersion, RDF.TYPE, VersioningVocabulary.INSTANCE.Version);
				g.add(aVersion, RDF.TYPE, VersioningVocabulary.INSTANCE.HeadVersion);
				g.add(aVersion, VersioningVocabulary.INSTANCE.committer, aUser);
				g.add(aVersion, VersioningVocabulary.INSTANCE.commitTime, Values.literal(aMeta.get(DatabaseOptions.CREATION_TIME).toCalendar()));
				g.add(aVersion, VersioningVocabulary.INSTANCE.message, Values.literal("Database creation"));

				// Nothing is written to the index until the whole seed graph exists.
				Indexes.add(aIndex, g);
			}

			return aIndex;
		}
		catch (Exception e) {
			LOGGER.error("Error initializing versioning database", e);
			// Closing here stops a failed open from leaving the index held. A close failure is
			// attached to e as suppressed rather than replacing it.
			if (aIndex != null) {
				try {
					aIndex.close();
				}
				catch (Exception closeException) {
					e.addSuppressed(closeException);
				}
			}
			// A DrasatorException, including the one thrown for a failed repair, and unchecked
			// exceptions are rethrown as they are. Anything else is wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Keeps every caller namespace in its given order and appends the defaults prov and vcs only
	 * for prefixes the caller did not use. Example: input [prov -> X, ex -> Y] gives prov -> X, ex
	 * -> Y, then vcs, so the caller's prov replaces the default. The appended defaults come out in
	 * HashMap iteration order.
	 */
	private static Iterable<Namespace> createNamespaces(final Iterable<Namespace> theNamespaces) {
		Map<String, Namespace> aNewNS = Maps.newHashMap();

		aNewNS.put("prov", Values.namespace("prov", ProvVocabulary.INSTANCE.NAMESPACE));
		aNewNS.put("vcs", Values.namespace("vcs", VersioningVocabulary.INSTANCE.NAMESPACE));

		ImmutableList.Builder<Namespace> aBuilder = ImmutableList.builder();
		for (Namespace aNS : theNamespaces) {
		  String aPrefix = aNS.getPrefix();
		  aBuilder.add(aNS);
		  aNewNS.remove(aPrefix);
		}
		aBuilder.addAll(aNewNS.values());

		return aBuilder.build();
	}
}
