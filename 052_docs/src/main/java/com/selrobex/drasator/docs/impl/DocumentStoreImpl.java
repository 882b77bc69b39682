package com.selrobex.drasator.docs.impl;

import com.selrobex.common.nio.file.Paths2;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DocumentStoreImpl implements DocumentStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentStoreImpl.class);

	private final Path mRoot;

	public DocumentStoreImpl(final Path theRoot) {
		Preconditions.checkNotNull(theRoot);

		mRoot = theRoot;

		// Check that the path provided is actually a directory.
		if (!Files.isDirectory(theRoot)) {
			throw new StardocsException("Storage path is not a directory");
		}

		if (!Files.isWritable(theRoot)) {
			throw new StardocsException("Storage directory is not writeable");
		}
	}

	/**
	 * Given the name of a document return the string-form unique ID of a document
	 * @param theDocName the name of the document
	 * @return the string-form unique ID of that document
	 */
	private static String docNameToId(final String theDocName) {
		try {
			// Name-based UUIDs are deterministic, so the same document name always maps to the
			// same file. UTF-8 is always supported, so the catch below cannot be reached.
			return UUID.nameUUIDFromBytes(theDocName.getBytes(StandardCharsets.UTF_8.name())).toString();
		}
		catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	private Path getDocPath(final String theDocName) {
		final String aDocId = docNameToId(theDocName);
		// The first two characters of the document id string to use as a subdirectory
		// to avoid having tons of files in one folder when we have lots of documents
		final String aPrefixDir = aDocId.substring(0, 2);
		// Layout is root/<first two id characters>/<id>, so an id starting "3f" is stored under
		// root/3f.
		return mRoot.resolve(aPrefixDir).resolve(aDocId);
	}

	public void close() throws IOException {
		// Nothing to do.
	}

	@Override
	public long size() {
		try {
			// Depth 2 reaches the shard subdirectories; only regular files count, so the
			// subdirectories themselves do not.
			try (Stream<Path> aPaths = Files.find(mRoot, 2, (path, attr) -> attr.isRegularFile())) {
				return aPaths.count();
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Path update(final Path theFilePath) {
		try {
			// Only the file name becomes the document name, so same-named files from different
			// directories replace each other.
			return update(theFilePath.toFile().getName(), Files.newInputStream(theFilePath));
		}
		catch (final IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public Path update(final String theDocName, final InputStream theInputStream) throws StardocsException {
		try {
			final Path aDocPath = getDocPath(theDocName);

			// Create the shard subdirectory if it does not already exist.
			if (!Files.exists(aDocPath.getParent())) {
				// Only the shard level is created; the constructor requires the root to already
				// exist.
				Files.createDirectory(aDocPath.getParent());
			}

			// Delete the document if it already exists.
			if (Files.exists(aDocPath)) {
				Files.delete(aDocPath);
			}

			// Files.copy fails if the target already exists, which is why any existing document is
			// deleted first.
			Files.copy(theInputStream, aDocPath);

			return aDocPath;
		}
		catch (final IOException ex) {
			throw new UncheckedIOException(ex);
		}
		finally {
			// The stream is closed here even when the write fails, so callers hand over ownership
			// of it.
			try {
				theInputStream.close();
			}
			catch (final IOException e) {
				LOGGER.error("Failed to close input stream while writing file", e);
			}
		}
	}

	@Override
	public void remove(final String theDocName) throws StardocsException {
		final Path aDocPath = getDocPath(theDocName);

		if (!Files.exists(aDocPath)) {
			throw UnknownDocumentException.unknown("Cannot remove", theDocName);
		}

		try {
			Files.delete(aDocPath);
		}
		catch (final IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public Path get(final String theDocName) throws StardocsException {
		final Path aDocPath = getDocPath(theDocName);

		if (!Files.exists(aDocPath)) {
			throw UnknownDocumentException.unknown("Cannot retrieve", theDocName);
		}
		final Path aInputFile = aDocPath;

		return aInputFile;
	}

	@Override
	public boolean contains(final String theDocName) throws StardocsException {
		final Path aDocPath = getDocPath(theDocName);

		return Files.exists(aDocPath);
	}

	@Override
	public void clear() throws StardocsException {
		try {
			// Only the contents are deleted, so the root stays in place and the store remains
			// usable.
			Paths2.deleteContents(mRoot);
		}
		catch (final IOException e) {
			throw new StardocsException(e);
		}
	}
}
