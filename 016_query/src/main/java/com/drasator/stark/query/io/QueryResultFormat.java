package com.drasator.stark.query.io;

import com.drasator.stark.IRI;
import com.drasator.stark.io.FileFormat;

import javax.annotation.Nonnull;

/**
 * A format of query results. Formats are compared by identity: get them from {@link QueryResultFormats}.
 */
public interface QueryResultFormat extends FileFormat {

    /**
     * The IRI naming the format.
     */
    @Nonnull
    IRI iri();

    /**
     * Whether the format holds SELECT results (else ASK results).
     */
    boolean isSelect();
}
