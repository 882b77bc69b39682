/*
 * Registered as "none" in the RDF registry; it ignores its arguments and returns an empty
 * statement source without opening the file or using the database.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;

import java.nio.file.Path;

import org.openrdf.model.IRI;

public class NoneRDFExtractor implements RDFExtractor {

	@Override
	public StatementSource extract(DatabaseConnection theConnection, IRI theDocId, Path theDocContents) throws StardocsException {
		return StatementSources.empty();
	}
}
