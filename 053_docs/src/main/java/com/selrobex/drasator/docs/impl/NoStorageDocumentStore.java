package com.selrobex.drasator.docs.impl;

import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.UnknownDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * <p>A {@link DocumentStore} that keeps no document files (file system URI "none"). Documents handed to it are only
 * made readable for the extractors: an uploaded stream goes to a temporary file deleted when the JVM exits, and
 * nothing can be retrieved afterwards.</p>
 */
public final class NoStorageDocumentStore implements DocumentStore {

	@Override
	public long size() {
		return 0;
	}

	@Override
	public Path update(final Path theDocument) throws BitesException {
		// the file is already on disk; it is read in place and not kept
		return theDocument;
	}

	@Override
	public Path update(final String theDocName, final InputStream theContent) throws BitesException {
		try (InputStream aIn = theContent) {
			String aName = theDocName.replaceAll("[^A-Za-z0-9._-]", "_");
			Path aTemp = Files.createTempFile("bites", aName);
			aTemp.toFile().deleteOnExit();
			Files.copy(aIn, aTemp, StandardCopyOption.REPLACE_EXISTING);
			return aTemp;
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void remove(final String theDocName) throws BitesException {
		// no file is kept for any document, so there is no file to delete; the document's RDF is removed by the caller
	}

	@Override
	public Path get(final String theDocName) throws BitesException {
		throw UnknownDocumentException.unknown("Cannot retrieve (documents are not stored)", theDocName);
	}

	@Override
	public boolean contains(final String theDocName) throws BitesException {
		// no file tells which documents were put: any may have been, so that deleting one removes its RDF
		return true;
	}

	@Override
	public void clear() throws BitesException {
		// nothing is stored
	}

	@Override
	public void close() {
	}
}
