package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Namespace;

import java.io.PrintStream;
import java.util.Optional;

import org.apache.commons.lang3.NotImplementedException;

/**
 * <p>A helper class for building a large index, which requires first processing a mapping dictionary and accumulating
 * and then resolving after pre-processing.</p>
 *
 */
public interface IndexBulkLoader extends AutoCloseable {

    enum IndexBulkLoadingEvent {
        /**
         * Success events mark the end of a stage. The error values report a failure in indexing or
         * in statistics computation.
         */
        DictionaryBuilt, IndexBuilt, StatisticsComputed, IndexingError, StatisticsError
    }

    interface EventListener {
        void onEvent(final IndexBulkLoadingEvent theEvent);
    }

    /**
     * Returns a mapping dictionary builder for this tool.
     *
     * @return  a mapping dictionary for this build
     */
    MappingDictionaryBuilder getMappings();

    /**
     * Return an index updater.
     * @return an index updater, used to add quads.
     */
    IndexUpdater<Quad> updater();

    /**
     * Registers a namespace with a prefix to use for any IRIs which start with the namespace.
     *
     * @param thePrefix      the prefix to use
     * @param theNamespace   the namespace
     */
    void addNamespace(String thePrefix, String theNamespace);

    /**
     * Get an iterator over the namespaces that have been added to the loader.
     */
    Iterable<Namespace> getNamespaces();

    /**
     * Builds the final index from the internal state of this tool.
     *
     * @return  the resulting index
     * @throws IndexException    if something goes wrong while building the index
     */
    Index build() throws IndexException;

    /**
     * The name is ignored by default. Implementations that use it must override this method.
     */
    default Index build(String theName) throws IndexException {
        return build();
    }

    /**
     * Cancels any on-going indexing.
     */
    void cancel();

    /**
     * Cancels any on-going indexing and then blocks on the indexing thread to terminate.
     */
    void cancelAndWait() throws NotImplementedException;

    /**
     * Returns the optional printstream for output.
     */
    Optional<PrintStream> getProgressOutput();

    /**
     * Gets the options used by the loader
     */
    Metadata getOptions();

    /**
     * Does nothing by default, so no events reach the listener unless an implementation overrides
     * this.
     */
    default void registerListener(EventListener theListener) {
    }


    /**
     * Releases what the loader holds; an index already built stays open.
     */
    @Override
    void close();
}
