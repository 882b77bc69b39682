/*
 * Produces a document's plain text as a Reader from Tika's facade, passing the file name as
 * resourceName so type detection can use its extension as well as its content.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.extraction.TextExtractor;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.openrdf.model.IRI;

public final class TikaTextExtractor implements TextExtractor {

	/**
	 * One Tika per instance; ExtractorManager caches instances, so this facade is reused across
	 * documents.
	 */
	private Tika mTika;

	public TikaTextExtractor() {
		mTika = new Tika();
	}

	@Override
	public Reader extract(DatabaseConnection theConnection, IRI theDocIri, Path theDocContents) throws StardocsException {
		try {
			Metadata aMeta = new Metadata();
			aMeta.set("resourceName", theDocContents.getFileName().toString());
			// The returned reader parses as it is read and is responsible for the opened file
			// stream, so the caller should close it when done.
			return mTika.parse(Files.newInputStream(theDocContents), aMeta);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
