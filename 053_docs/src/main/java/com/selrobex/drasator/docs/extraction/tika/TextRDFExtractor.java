/*
 * Turns a document's text, already parsed by the base class, into exactly one statement linking
 * the document IRI to that text.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.io.Reader;

/**
 * Extracts the full text of the document.
 */
public class TextRDFExtractor extends TextProvidingRDFExtractor {

    @Override
    protected StatementSource extractFromText(Connection theConnection, IRI theDocIri, Reader theText) throws Exception {
        // Reads the whole reader into one in-memory string. The base class closes the reader
        // afterwards and handles empty files itself, so they never reach this method.
        Statement aStatement = Values.statement(theDocIri, BitesVocabulary.text, Values.literal(CharStreams.toString(theText)));
        return MemoryStatementSource.of(Sets.newHashSet(aStatement));
    }
}
