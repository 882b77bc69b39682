package com.selrobex.common.rdf;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;

import java.io.Closeable;
import java.util.List;

/**
 * <p>A generic interface for retrieving statements.</p>
 *
 */
public interface StatementSource extends Closeable {

    /**
     * Special value indicating a source can't provide length information through {@link #estimatedCount()}.
     */
    long NO_ESTIMATE = -1;

    /**
     * Return the statements. The 'statements' might not be defined
     * if the source is not available yet, or an error occurred.
     * The resources associated to the source must not be closed until
     * the iteration over statements are finished.
     *
     * @return an iteration over the statements
     */
    StatementIterator statements();

    /**
     * Get the default context resource for the statement source.
     *
     * @return the context resource
     */
    Resource getContext();

    /**
     * Return the streams (one for each graph represented by the
     * statement source). The 'streams' might not be defined if the source is not
     * available yet, or an error occurred.
     *
     * @return the streams
     */
    List<RDFStream> streams();

    /**
     * Indicates the number of statements that will be present in the source. For several data sources, this method
     * cannot return an authoritative response and thus returning {@link #NO_ESTIMATE} should be the norm.
     *
     * @return the estimated number of statements
     */
    default long estimatedCount() {
        // Default for sources that cannot count cheaply. Callers must accept NO_ESTIMATE.
        return NO_ESTIMATE;
    }
}
