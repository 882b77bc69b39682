/*
 * Extractor registered as "none" in the RDF table, used when no statements should be produced.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesException;
import com.drasator.stark.IRI;

import java.nio.file.Path;

/**
 * An RDF Extractor that does nothing (extracts no RDF).
 */
public class NoneRDFExtractor implements RDFExtractor {

    @Override
    public StatementSource extract(Connection theConnection,
                                   IRI theDocIri,
                                   Path theDocContents) throws BitesException {
        // Returns an empty source without touching the file, so the path is never opened.
        return StatementSources.empty();
    }
}
