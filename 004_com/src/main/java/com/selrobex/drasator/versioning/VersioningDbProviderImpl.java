/*
 * Opens, creates or restores the versioning index for a database under the home directory. It
 * wraps that index in a VersioningDbImpl, together with the database's namespaces plus prov and
 * vcs. readOrCreate reads a persisted index and attempts one repair if the read fails; otherwise
 * it builds a new disk or memory index. Every newly built index is seeded with a first head
 * version that describes the database creation. If initialization fails, the new index is closed,
 * and its directory is deleted when the database is persisted.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.base.AutoCloser;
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
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VersioningDbProviderImpl implements VersioningDbProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(VersioningDbProviderImpl.class);
	/**
	 * Root directory under which each database's versioning directory is placed.
	 */
	private final File mSystemDir;
	private final IndexIO mIndexIO;
	private final IndexBulkLoaderFactory mBulkLoaderFactory;
	/**
	 * This limit is set on the copied metadata and on the options of every bulk loader.
	 */
	private final IndexLimit mIndexLimit;

	@Inject
	private VersioningDbProviderImpl(@Named("drasator.home") File theSystemDir, IndexIO theIndexIO, IndexBulkLoaderFactory theBulkLoaderFactory, IndexLimit theIndexLimit) {
		mSystemDir = theSystemDir;
		mIndexIO = theIndexIO;
		mBulkLoaderFactory = theBulkLoaderFactory;
		mIndexLimit = theIndexLimit;
	}

	@Override
	public boolean canRestoreFrom(Backup theBackup) throws DrasatorException {
		int aBackupVersion = mIndexIO.getVersion(theBackup);
		// A backup can be restored only when the IndexIO version read from it is at least 2. For
		// lower versions the factory falls back to create.
		return aBackupVersion >= 2;
	}

	@Override
	public VersioningDb restoreVersioningDb(Metadata theMetadata, Backup theBackup) throws DrasatorException {
		// Directory is <drasator.home>/<database name>/<database name>_<VersioningOptions.DIRECTORY>. For
		// example, home /data, name "db" and directory "versioning" give /data/db/db_versioning.
		File aVersionDbDir = getVersioningDir(theMetadata);
		try {
			// The backup is restored into the versioning directory before wrapping. IndexException
			// and IOException both become DrasatorException.
			Index aVersioningDb = mIndexIO.restore(theBackup, aVersionDbDir);
			return createVersioningDb(theMetadata, aVersioningDb);
		}
		catch (IndexException | IOException e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public VersioningDb openVersioningDb(Metadata theMetadata, UUID theInitTx) throws DrasatorException {
		// Unlike restore, this path may build and seed a new index.
		Index aVersioningDb = readOrCreate(theMetadata, theInitTx);
		return createVersioningDb(theMetadata, aVersioningDb);
	}

	private VersioningDb createVersioningDb(Metadata theMetadata, Index theIndex) {
		// The cast requires that the NAMESPACES option holds Namespace values.
		Iterable<Namespace> aNamespaces = createNamespaces((Iterable<Namespace>) theMetadata.get(DatabaseOptions.NAMESPACES));
		try {
			return new VersioningDbImpl(theIndex, aNamespaces, mIndexIO);
		} catch (IndexException e) {
			throw new DrasatorException(e);
		}
	}

	private File getVersioningDir(Metadata theMeta) {
		String aName = theMeta.get(DatabaseOptions.NAME);
		File aIndexDir = new File(mSystemDir, aName);
		// The storage names an index after its directory, so each database's history gets a name of its own.
		return new File(aIndexDir, aName + "_" + theMeta.get(VersioningOptions.DIRECTORY));
	}

	private Index readOrCreate(Metadata theMeta, UUID theInitTx) throws DrasatorException {
		// The index limit is set on a copy of the metadata. The copy is what decides persistence
		// and memory mode below.
		Metadata aMeta = theMeta.copy().set(IndexLimit.KEY, mIndexLimit);
		File aVersionDbDir = getVersioningDir(aMeta);

		Index aIndex = null;
		// aInitDb marks that a new index was built here. Only in that case is the seed written
		// and, on failure, the index closed and its directory deleted.
		boolean aInitDb = false;
		try {
			if (aMeta.is(IndexOptions.PERSIST)) {
				if (aVersionDbDir.exists()) {
					try {
						// An unreadable index gets one repair attempt and a second read. If repair
						// returns false or throws, the first read error is thrown as a
						// DrasatorException.
						aIndex = mIndexIO.read(aVersionDbDir);
					} catch (Exception e) {
						try {
							if (mIndexIO.repair(aVersionDbDir, IndexIO.NO_PROGRESS_OUTPUT)) {
								aIndex = mIndexIO.read(aVersionDbDir);
							}
						} catch (Exception fe) {
							// The warning reports the first read error's message, not the repair
							// error.
							LOGGER.warn("Version database for {} is invalid and the repair failed: {}", theMeta.get(DatabaseOptions.NAME), e.getMessage());
						}

						if (aIndex == null) {
							throw new DrasatorException(e);
						}
					}
				}
				else {
					aInitDb = true;

					// A persisted database still picks its index type from the memory option, and
					// either loader is given the versioning directory.
					final IndexBulkLoader aLoader = IndexOptions.isMemory(aMeta)
										  ? mBulkLoaderFactory.createMemIndexBulkLoader(aVersionDbDir, IndexOptions.memory().set(IndexLimit.KEY, mIndexLimit))
										  : mBulkLoaderFactory.createDiskIndexBulkLoader(aVersionDbDir, DiskOptions.defaults().set(IndexLimit.KEY, mIndexLimit));
					aIndex = aLoader.build();
				}
			}
			else {
				aInitDb = true;
				// A non-persisted database gets a memory index with no directory, so that index is
				// always new and always seeded.
				aIndex = mBulkLoaderFactory.createMemIndexBulkLoader(null, IndexOptions.memory().set(IndexLimit.KEY, mIndexLimit)).build();
			}

			if (aInitDb) {
				Set<Statement> aStatements = new HashSet<>();
				// The creator is the current Shiro subject's principal. Its string form becomes
				// both the user IRI's local name and its label.
				String aUsername = SecurityUtils.getSubject().getPrincipal().toString();

				// create special prov statements, stating who created the database
				Resource aUser = VersioningTerms.create(VersioningTerms.Type.USER, aUsername);
				aStatements.add(Values.statement(aUser, RDF.TYPE, ProvVocabulary.Person));
				aStatements.add(Values.statement(aUser, RDFS.LABEL, Values.literal(aUsername)));

				// The first version's IRI comes from theInitTx, e.g.
				// tag:drasator:api:versioning:version:<uuid>. It is also typed as the head version.
				IRI aVersion = VersioningTerms.fromTx(VersioningTerms.Type.VERSION, theInitTx);
				aStatements.add(Values.statement(aVersion, RDF.TYPE, VersioningVocabulary.Version));
				aStatements.add(Values.statement(aVersion, RDF.TYPE, VersioningVocabulary.HeadVersion));
				aStatements.add(Values.statement(aVersion, VersioningVocabulary.committer, aUser));
				// commitTime holds the database's creation time from the metadata, not the current
				// time.
				aStatements.add(Values.statement(aVersion, VersioningVocabulary.commitTime, Values.literal(aMeta.get(DatabaseOptions.CREATION_TIME).toDate())));
				aStatements.add(Values.statement(aVersion, VersioningVocabulary.message, Values.literal("Database creation")));

				// The seed has seven statements: two about the user and five about the version.
				Indexes.add(aIndex, aStatements);
			}

			return aIndex;
		} catch (Exception e) {
			LOGGER.error("Error initializing versioning database", e);
			if (aInitDb) {
				// Only an index built here is closed and removed. An index read from disk is left
				// in place.
				AutoCloser.closeSuppressedBy(e, aIndex);
				// deleteQuietly reports failure by returning false rather than throwing. The
				// exists check means the warning is logged only when the directory is still
				// present.
				if (aMeta.is(IndexOptions.PERSIST) && !FileUtils.deleteQuietly(aVersionDbDir) && aVersionDbDir.exists()) {
					LOGGER.warn("Could not delete {}", aVersionDbDir);
				}
			}
			// DrasatorException and unchecked exceptions pass through unchanged. Any other
			// exception is wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	private static Iterable<Namespace> createNamespaces(final Iterable<Namespace> theNamespaces) {
		// Defaults for prov and vcs, keyed by prefix. A database namespace with the same prefix
		// replaces the default.
		Map<String, Namespace> aNewNS = Maps.newHashMap();
		aNewNS.put("prov", Values.namespace("prov", "http://www.w3.org/ns/prov#"));
		aNewNS.put("vcs", Values.namespace("vcs", "tag:drasator:api:versioning:"));

		ImmutableList.Builder<Namespace> aBuilder = ImmutableList.builder();
		for (Namespace aNS : theNamespaces) {
			String aPrefix = aNS.prefix();
			aBuilder.add(aNS);
			// Database namespaces keep their order and come first. A default is dropped whenever
			// its prefix is already taken, so a database prov prefix keeps its own IRI.
			aNewNS.remove(aPrefix);
		}

		// Add any remaining namespaces
		aBuilder.addAll(aNewNS.values());

		return aBuilder.build();
	}
}
