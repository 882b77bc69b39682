/*
 * Registered as "none" for text; it returns a reader over an empty char array, so the first read
 * reports end of stream and the file is never opened.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;

import java.io.CharArrayReader;
import java.io.Reader;
import java.nio.file.Path;

import org.openrdf.model.IRI;

public class NoneTextExtractor implements TextExtractor {

	@Override
	public Reader extract(DatabaseConnection theConnection, IRI theDocId, Path theDocContents) throws StardocsException {
		return new CharArrayReader(new char[0]);
	}
}
