/*
 * Stores each document as a file under one root, named by a name-based UUID of its document name,
 * inside a subdirectory named by that id's first two characters. Every operation recomputes the
 * path from the name, so no index is kept. Backup keys files by id alone, and restore rebuilds the
 * two-level path from each id.
 */
package com.selrobex.drasator.docs.impl;

import com.selrobex.common.nio.file.Paths2;
import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.common.io.MoreFiles;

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

/**
 * <p>A {@link DocumentStore} implementation backed by a directory on the file system</p>
 */
public final class DocumentStoreImpl implements DocumentStore {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentStoreImpl.class);

	/**
	 * The path where docs are stored
	 */
	private final Path mRoot;

	/**
	 * Create a new DocumentStoreImpl
	 * @param theRoot the parent of the document storage tree.
	 */
	public DocumentStoreImpl(final Path theRoot) {
		// The root checks run only here; later changes on disk are not rechecked.
		Preconditions.checkNotNull(theRoot);

		mRoot = theRoot;
		if (!Files.isDirectory(theRoot)) {
			throw new BitesException("Storage path is not a directory");
		}

		if (!Files.isWritable(theRoot)) {
			throw new BitesException("Storage directory is not writeable");
		}
	}

	private static String docNameToId(final String theDocName) {
		try {
			// nameUUIDFromBytes is deterministic, so a name always maps to the same hex id, and
			// the first two hex digits allow at most 256 prefix directories.
			return UUID.nameUUIDFromBytes(theDocName.getBytes(StandardCharsets.UTF_8.name())).toString();
		}
		catch (UnsupportedEncodingException e) {
			throw new AssertionError(e); // this shouldn't happen, UTF-8 is known to exist
		}
	}

	private Path getDocPath(final String theDocName) {
		return getIdPath(docNameToId(theDocName));
	}

	private Path getIdPath(final String theDocId) {
		// Ids shorter than two characters throw here; otherwise the file lives at root/<first two
		// chars>/<id>.
		final String aPrefixDir = theDocId.substring(0, 2);
		return mRoot.resolve(aPrefixDir).resolve(theDocId);
	}

	public void close() throws IOException {
	}

	@Override
	public long size() {
		// Depth 2 covers the root and its prefix directories, so this counts stored files without
		// descending further.
		try (Stream<Path> aFiles = Files.find(mRoot, 2, (p, attr) -> attr.isRegularFile())) {
			return aFiles.count();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Path update(final Path theFilePath) {
		try {
			// The file's name becomes the document name, and the overload below closes the stream.
			return update(theFilePath.toFile().getName(), Files.newInputStream(theFilePath));
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public Path update(final String theDocName, InputStream theInputStream) throws BitesException {
		try {
			Path aDocPath = getDocPath(theDocName);

			if (!Files.exists(aDocPath.getParent())) {
				// createDirectory, not createDirectories, is enough because the parent is a direct
				// child of the root.
				Files.createDirectory(aDocPath.getParent());
			}
			
			if (Files.exists(aDocPath)) {
				// Files.copy without options fails if the target exists, so the old version is
				// deleted first to allow replacement.
				Files.delete(aDocPath);
			}

			Files.copy(theInputStream, aDocPath);

			return aDocPath;
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		finally {
			try {
				// The stream is closed even on failure, and a close error is only logged, so it
				// cannot replace the result or an earlier exception.
				theInputStream.close();
			}
			catch (IOException e) {
				LOGGER.error("Failed to close input stream while writing file", e);
			}
		}
	}

	@Override
	public void remove(final String theDocName) throws BitesException {
		Path aDocPath = getDocPath(theDocName);
		if (!Files.exists(aDocPath)) {
			throw UnknownDocumentException.unknown("Cannot remove", theDocName);
		}

		try {
			Files.delete(aDocPath);
		}
		catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	@Override
	public Path get(final String theDocName) throws BitesException {
		Path aDocPath = getDocPath(theDocName);
		if (!Files.exists(aDocPath)) {
			throw UnknownDocumentException.unknown("Cannot retrieve", theDocName);
		}

		return aDocPath;
	}

	@Override
	public boolean contains(final String theDocName) throws BitesException {
		return Files.exists(getDocPath(theDocName));
	}

	/**
	 * Writes every stored file to the sink under its id (a backup's keys are flat); {@link #restore} puts them back.
	 */
	public void backup(final Backup.BackupSink theSink) throws IOException {
		try (Stream<Path> aFiles = Files.find(mRoot, 2, (p, attr) -> attr.isRegularFile())) {
			for (Path aFile : (Iterable<Path>) aFiles::iterator) {
				// Keys are bare file names, that is ids, so the prefix directories are dropped and
				// recomputed on restore.
				MoreFiles.asByteSource(aFile).copyTo(theSink.get(aFile.getFileName().toString()));
			}
		}
	}

	public void restore(final Backup theBackup) throws IOException {
		for (String aDocId : theBackup.keys()) {
			final Path aDocPath = getIdPath(aDocId);
			// Restore adds or overwrites files for backed-up ids but leaves other existing
			// documents in place.
			Files.createDirectories(aDocPath.getParent());
			theBackup.get(aDocId).copyTo(MoreFiles.asByteSink(aDocPath));
		}
	}

	@Override
	public void clear() throws BitesException {
		try {
			Paths2.deleteContents(mRoot);
		} catch (IOException e) {
			// Failures while emptying the root surface as BitesException.
			throw new BitesException(e);
		}
	}
}
