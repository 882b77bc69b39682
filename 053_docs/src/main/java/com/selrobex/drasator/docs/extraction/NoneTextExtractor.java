/*
 * Text extractor registered as "none"; it yields no text.
 */
package com.selrobex.drasator.docs.extraction;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesException;
import com.drasator.stark.IRI;

import java.io.CharArrayReader;
import java.io.Reader;
import java.nio.file.Path;

/**
 * A TextExtractor that does nothing (extracts no text).
 */
public class NoneTextExtractor implements TextExtractor {

    @Override
    public Reader extract(Connection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {
        // A fresh empty reader per call; its first read reports end of stream, and the file is
        // never opened.
        return new CharArrayReader(new char[0]);
    }
}
