/*
 * Holds the state shared by virtual graphs: the data source, the metadata, and a flag for the
 * graph's own availability. The name, type, database and options come from the metadata, and the
 * entity IRI is the VirtualGraph term of the name. The graph counts as available only while both
 * it and its data source are. Closing marks the graph unavailable and closes the data source only
 * when it is not sharable. The data source is listed as a dependency, so it is written out
 * alongside the graph.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Encapsulates state that's common to different types of virtual graphs, that otherwise could have
 * no relation.
 */
public abstract class AbstractVirtualGraph<DataSource_T extends DataSource> implements ExtendedVirtualGraph {

    protected final DataSource_T mDataSource;
    /**
     * Starts true; the unavailable graph built by the factory sets it to false in its initializer.
     */
    protected volatile boolean mAvailable = true;
    protected final VirtualGraphMetadata mMetadata;

    public AbstractVirtualGraph(DataSource_T dataSource, VirtualGraphMetadata metadata) {
        mDataSource = dataSource;
        mMetadata = metadata;
    }

    @Override
    public VirtualGraphMetadata getMetadata() {
        return mMetadata;
    }

    @Override
    public IRI getDataSourceIri() {
        return mDataSource.getEntityName();
    }

    @Override
    public IRI getEntityName() {
        return VirtualGraph.term(getName());
    }

    @Override
    public String getName() {
        return mMetadata.getName();
    }
    
    @Override
    public IRI getDataSourceName() {
        return mDataSource.getEntityName();
    }

    @Override
    public String getVirtualGraphType() {
        return mMetadata.getTypeName();
    }

    @Override
    public String getDatabase() {
        return mMetadata.getOwningDatabase();
    }

    @Override
    public Properties getOptions() {
        return mMetadata.getOptions();
    }

    @Override
    public boolean isAvailable() {
        // For example, an open graph whose data source has been closed reports false.
        return mAvailable && mDataSource.isAvailable();
    }

    @Override
    public Set<Statement> getMappings() {
        // Unions the RDF of every triples map, rendered with the metadata's dialect; with no
        // triples maps the result is the empty set.
        return getMetadata().getTriplesMaps().stream()
                .map(triplesMap -> triplesMap.toRdf(mMetadata.getDialect(), true))
                .reduce(Collections.emptySet(), Sets::union);
    }

    @Override
    public Set<Statement> toRdf() {
        IRI subject = getEntityName();

        VirtualGraphMetadata.Configuration configuration = getMetadata().getConfiguration();
        // Copies the configuration statements into a new mutable set.
        return new HashSet<>(configuration.toRdf(subject));
    }

    @Override
    public Set<ToRdf> getDependencies() {
        // Adds the data source to the dependencies of the parent interface, so a graph is always
        // stored with its source.
        return Sets.union(Collections.singleton(mDataSource), ExtendedVirtualGraph.super.getDependencies());
    }

    @Override
    public void close() throws Exception {
        mAvailable = false;

        // A sharable source may be used by other graphs, so it is left open here.
        if (!mDataSource.isSharable()) {
            mDataSource.close();
        }
    }

    @Override
    public String toString() {
        return getEntityName().toString();
    }
}
