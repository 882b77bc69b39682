package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.StardocsOptions;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.docs.extraction.RDFExtractor;
import com.selrobex.drasator.docs.extraction.TextExtractor;
import com.selrobex.drasator.docs.impl.DocumentStoreImpl;
import com.selrobex.drasator.docs.impl.NoStorageDocumentStore;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.collect.ImmutableMap;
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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class StardocsConnectableFactory implements ConnectableFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(StardocsConnectableFactory.class);

	private final File mSystemDir;
	
	private boolean mEnabled;


    private ImmutableMap<String, Class<? extends RDFExtractor>> mRDFExtractorClasses;

    private ImmutableMap<String, Class<? extends TextExtractor>> mTextExtractorClasses;
	
    @Inject
	StardocsConnectableFactory(@Named("drasator.home") File theSystemDir, final DrasatorLicense theLicense) {
		this.mSystemDir = theSystemDir;

        // Decided once at construction; community licenses disable documents for every database
        // this factory serves.
        mEnabled = !theLicense.isCommunity();
	}

	@Override
	public Optional<? extends Connectable> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
		// Returning empty means the database gets no document connectable at all.
		if (!mEnabled) {
			return Optional.empty();
		}
		
		DocumentStore aDocStore = createDocumentStore(theMetadata.get());
        // Names come from a plain comma split with no trimming, so "a,b" gives ["a", "b"] but "a,
        // b" gives ["a", " b"].
        Iterable<String> aDefaultRdfExtractorNames = Lists.newArrayList(theMetadata.get(StardocsOptions.DOCS_DEFAULT_RDF_EXTRACTORS).split(","));
        Iterable<String> aDefaultTextExtractorNames = Lists.newArrayList(theMetadata.get(StardocsOptions.DOCS_DEFAULT_TEXT_EXTRACTORS).split(","));
        ExtractorManager aExtractorManager = new ExtractorManager(aDefaultRdfExtractorNames, aDefaultTextExtractorNames);

		return Optional.of(new StardocsConnectable(aDocStore, aExtractorManager));
	}

	private DocumentStore createDocumentStore(final Metadata theMetadata) {
		String aFsUri = theMetadata.get(StardocsOptions.DOCS_FILESYSTEM_URI);
		String aDbName = theMetadata.get(DatabaseOptions.NAME);
		String aDocsPath = theMetadata.get(StardocsOptions.DOCS_PATH);

		if ("none".equals(aFsUri)) {
			return new NoStorageDocumentStore();
		}

		final Path aRoot;

		// For example, home "/opt/d", database "kb" and docs path "docs" give the root
		// "/opt/d/kb/docs".
		if ("file:///".equals(aFsUri)) {
			aRoot = mSystemDir.toPath().resolve(aDbName).resolve(aDocsPath);
		}
		else {
			try {
				FileSystem aFs = null;
				try {
					// An already open file system for the URI is reused. If none is open or no
					// provider is found, a new one is created with the thread's context class
					// loader.
					aFs = FileSystems.getFileSystem(URI.create(aFsUri));
				}
				catch (FileSystemNotFoundException | ProviderNotFoundException e) {
					aFs = FileSystems.newFileSystem(URI.create(aFsUri), new HashMap<>(), Thread.currentThread().getContextClassLoader());
				}
				aRoot = aFs.getPath(aDocsPath);
			}
			catch (IOException e) {
				throw new DrasatorException("Unable to create FileSystem for document store", e);
			}
		}

		if (!Files.exists(aRoot)) {
			try {
				LOGGER.info("Creating document store for {} at {}{}", aDbName, aFsUri, aRoot);
				// Only the immediate parent is created, so a missing grandparent makes
				// createDirectory throw, and the error is rethrown as UncheckedIOException.
				if (aRoot.getParent() != null && !Files.exists(aRoot.getParent())) {
					Files.createDirectory(aRoot.getParent());
				}
				Files.createDirectory(aRoot);
			}
			catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		return new DocumentStoreImpl(aRoot);
	}

	@Override
	public Optional restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
		return create(theMetadata, theIndex);
	}
}
