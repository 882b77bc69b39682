package com.selrobex.drasator.docs.extraction;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.db.ReadOnlyConnection;
import com.drasator.stark.IRI;

import java.nio.file.Path;

/**
 * Defines the API for extracting information from a document. May be specialized on the return type.
 */
public interface Extractor<Output> {

    /**
     * Extract information from a document, using a read-only view of the given connection.
     */
    default Output extract(DatabaseConnection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {
        // Implementations only ever see a read-only view of the connection here, so they override
        // the Connection overload below, not this one.
        return extract(new ReadOnlyConnection(theConnection), theDocIri, theDocContents);
    }

    /**
     * The default throws, so an extractor that overrides neither overload fails at run time on the
     * first call.
     */
    default Output extract(Connection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {
        throw new UnsupportedOperationException();
    }
}
