package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.extraction.RDFExtractor;
import com.drasator.stark.IRI;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * A base class for extractors that use Tika to extract text and then use this text to create statements.
 */
public abstract class TextProvidingRDFExtractor implements RDFExtractor {

    /**
     * Extract RDF from text.
     * @param theText the text to be used in the extraction.
     * @return the extracted statements.
     */
    protected abstract StatementSource extractFromText(Connection theConnection, IRI theDocIri, Reader theText) throws Exception;

    /**
     * Failures come out unchecked: IOException as UncheckedIOException, and anything else
     * (including a BitesException from extractFromText) as DrasatorException.
     */
    @Override
    public StatementSource extract(Connection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {
        try {

            final Metadata aMeta = new Metadata();
            // Tika uses the file name as a hint when detecting the document format.
            aMeta.set(TikaCoreProperties.RESOURCE_NAME_KEY, theDocContents.getFileName().toString());

            // Empty files are not parsed and yield no statements.
            if (theDocContents.toFile().length() > 0) {
                // Tika's reader closes the file stream when the reader is closed, so the file is
                // released once extractFromText returns or throws.
                try (Reader aText = new Tika().parse(Files.newInputStream(theDocContents), aMeta)) {
                    return extractFromText(theConnection, theDocIri, aText);
                }

            } else {
                return StatementSources.empty();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
}
