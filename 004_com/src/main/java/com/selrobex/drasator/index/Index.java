package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.nio.file.Path;

/**
 * <p>
 * Drasator's basic data storage and retrieval interface.  An {@code Index} represents a persistent store of
 * RDF data, represented as {@link Quad quads} and supporting
 * the key triple store operations of adding and removing data, as well as looking up values.
 * </p>
 *
 */
public interface Index extends AutoCloseable {

    @Override
    void close() throws IndexException;

    boolean isClosed();

    IndexData getData();

    IndexState getState();

    /**
     * Add the set of quads to the index
     */
    IndexData commit(IndexDataCommit theCommit) throws IndexException;

    void updateMetadata(Metadata theMetadata) throws IndexException;

    Path getLocation();

    MappingDictionary getMappings();

    SelectivityStatistics getStatistics();

    IndexConnection openConnection() throws IndexException;

    Metadata getOptions();

    void optimize(Metadata theMetadata) throws IndexException;

    /**
     * Returns the size of this index in number of quads.
     *
     * @return The number of quads in this index.
     */
    default long size() {
        // Reads the stored IndexOptions.SIZE option rather than counting quads, so it is only as
        // current as the index options.
        return getOptions().get(IndexOptions.SIZE);
    }

    long getVersion();

    String getName();

    PlanCache getPlanCache();

    /**
     * The limit on index size. The interface's UNLIMITED constant is one possible value.
     */
    IndexLimit getIndexLimit();
}
