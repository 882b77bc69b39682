/*
 * Produces a document's plain text as a streaming reader, using the Tika facade that each instance
 * holds.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.extraction.TextExtractor;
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
 * A TextExtractor that uses <a href='https://tika.apache.org'>Apache Tika</a>.
 *
 */
public final class TikaTextExtractor implements TextExtractor {

    /**
     * An instance of the Tika facade.
     */
    private Tika mTika = new Tika();

    @Override
    public Reader extract(Connection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {
        try {
            final Metadata aMeta = new Metadata();
            // The file name gives Tika a hint for content-type detection alongside the bytes.
            aMeta.set(TikaCoreProperties.RESOURCE_NAME_KEY, theDocContents.getFileName().toString());

            // The returned reader takes over the opened file stream, so the caller must close it
            // to release the file. Unlike TextProvidingRDFExtractor, empty files get no special
            // case. An IOException from opening the file comes out as UncheckedIOException.
            return mTika.parse(Files.newInputStream(theDocContents), aMeta);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
