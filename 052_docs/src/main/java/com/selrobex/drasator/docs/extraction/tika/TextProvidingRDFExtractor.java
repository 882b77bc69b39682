package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.extraction.RDFExtractor;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.openrdf.model.IRI;

/**
 * An abstract extractor that uses tika to extract text from a document
 */
public abstract class TextProvidingRDFExtractor implements RDFExtractor {

	/**
	 * Receives the text Tika parsed from the file. Any exception thrown here is rethrown wrapped
	 * in DrasatorException.
	 */
	protected abstract StatementSource extractFromText(DatabaseConnection theConnection, IRI theDocId, Reader theText) throws Exception;

	@Override
	public StatementSource extract(DatabaseConnection theConnection, IRI theDocId, Path theDocContents) throws StardocsException {
		try {
			Metadata aMeta = new Metadata();
			// The file name lets Tika use the extension, as well as the content, to detect the
			// type.
			aMeta.set("resourceName", theDocContents.getFileName().toString());
			// The reader owns the opened file stream, so the subclass should close it or read it
			// to the end.
			Reader aText = new Tika().parse(Files.newInputStream(theDocContents), aMeta);
			return extractFromText(theConnection, theDocId, aText);
		}
		catch (IOException e) {
			// A failure to open the file surfaces unchecked, not as StardocsException.
			throw new UncheckedIOException(e);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}
}
