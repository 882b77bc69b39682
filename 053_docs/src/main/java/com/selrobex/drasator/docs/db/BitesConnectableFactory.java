package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.docs.impl.DocumentStoreImpl;
import com.selrobex.drasator.docs.impl.NoStorageDocumentStore;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BitesConnectableFactory implements ConnectableFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(BitesConnectableFactory.class);

	private final File mSystemDir;
	private boolean mEnabled;

	@Inject
	BitesConnectableFactory(@Named("drasator.home") File theSystemDir, DrasatorLicense theLicense) {
		mSystemDir = theSystemDir;
		// Decided once at construction: under a community license, create and restore both return
		// empty.
		mEnabled = !theLicense.isCommunity();
	}

	@Override
	public Optional<BitesConnectable> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception {
		if (!mEnabled) {
			return Optional.empty();
		}
		final Options aOptions = Options.of(
				BitesOptions.NLP_MODELS,
				new File(theMetadata.get(BitesOptions.DOCS_OPENNLP_MODELS_PATH)));

		final DocumentStore aDocStore = createDocumentStore(theMetadata.get());


		// split keeps empty pieces between commas and does no trimming, so "a,,b" gives three
		// names and "a, b" gives " b".
		final Iterable<String> aDefaultRdfExtractorNames = Lists.newArrayList(theMetadata.get(BitesOptions.DOCS_DEFAULT_RDF_EXTRACTORS).split(","));
		final Iterable<String> aDefaultTextExtractorNames = Lists.newArrayList(theMetadata.get(BitesOptions.DOCS_DEFAULT_TEXT_EXTRACTORS).split(","));
		final ExtractorManager aExtractorManager = new ExtractorManager(aDefaultRdfExtractorNames, aDefaultTextExtractorNames);
		return Optional.of(new BitesConnectable(aDocStore, aExtractorManager, aOptions));
	}

	private DocumentStore createDocumentStore(final Metadata theMetadata) {
		final String aFsUri = theMetadata.get(BitesOptions.DOCS_FILESYSTEM_URI);
		final String aDbName = theMetadata.get(DatabaseOptions.NAME);
		final String aDocsPath = theMetadata.get(BitesOptions.DOCS_PATH);
		LOGGER.debug("createDocumentStore {}", aFsUri);


		// The literal "none" turns off file storage, so no directory is checked or created.
		if ("none".equals(aFsUri)) {
			return new NoStorageDocumentStore();
		}

		final Path aRoot;
		// The local case ignores the URI's path and places files at home/database/docs path; for
		// example, home /opt/d, database "kb" and docs path "docs" give /opt/d/kb/docs.
		if ("file:///".equals(aFsUri)) {
			aRoot = mSystemDir.toPath().resolve(aDbName).resolve(aDocsPath);

		} else {
			try {
				FileSystem aFs = null;
				try {

					// Reuses a filesystem already open for this URI; the catch opens a new one
					// when none is open or no provider is found by the default lookup.
					aFs = FileSystems.getFileSystem(URI.create(aFsUri));
				} catch (final FileSystemNotFoundException | ProviderNotFoundException e) {
					final Map<String, Object> aMap = new HashMap<>();
					final URI aUrl = URI.create(aFsUri);

					// Only s3 URIs with a host part get path-style access, and HTTP is set only
					// when the protocol option equals HTTP, ignoring case; other schemes get an
					// empty environment map.
					if ("s3".equals(aUrl.getScheme())) {
						if (aUrl.getHost() != null) {
							LOGGER.debug("Using S3 as document store with path style");
							aMap.put("s3fs_path_style_access", "true");

							final String aS3Protocol = theMetadata.get(BitesOptions.DOCS_S3_PROTOCOL);
							if ("HTTP".equalsIgnoreCase(aS3Protocol)) {
								aMap.put("s3fs_protocol", "HTTP");
							}
						}
					}

					// Passing the thread's context class loader lets providers that the default
					// lookup cannot see still be found.
					aFs = FileSystems.newFileSystem(URI.create(aFsUri), aMap, Thread.currentThread().getContextClassLoader());
				}
				// On a non-default filesystem, the docs path is resolved inside that filesystem
				// alone, without the home directory or database name.
				aRoot = aFs.getPath(aDocsPath);
			} catch (final IOException e) {
				throw new DrasatorException("Unable to create FileSystem for document store", e);
			}
		}

		if (!Files.exists(aRoot)) {
			try {
				LOGGER.info("Creating document store for {} at {}{}", aDbName, aFsUri, aRoot);
				// Only one missing parent level is created; if the grandparent is also missing,
				// createDirectory fails, and the failure is rethrown as UncheckedIOException.
				if (aRoot.getParent() != null && !Files.exists(aRoot.getParent())) {
					Files.createDirectory(aRoot.getParent());
				}
				Files.createDirectory(aRoot);
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		return new DocumentStoreImpl(aRoot);
	}

	@Override
	public Optional restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, PrintStream theStream) throws Exception {
		// Going through create keeps the license check and store choice identical; when the
		// factory is disabled, nothing is read from the backup.
		final Optional<BitesConnectable> aConnectable = create(theMetadata, theIndex);
		if (aConnectable.isPresent()) {
			aConnectable.get().restore(theBackup);
		}
		return aConnectable;
	}

}
