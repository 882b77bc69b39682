/*
 * Builds virtual graphs from a data source, and when the graph cannot be built and the options
 * allow it, returns a placeholder graph instead. create first checks the force-unavailable option,
 * then createWithAvailability checks the source type, the source's availability and any runtime
 * failure of createInternal, falling back to the placeholder where allowed. fromRdf rebuilds a
 * graph from stored configuration and always allows the fallback, so stored graphs still load when
 * their source is down. The placeholder reports itself unavailable, and its query and mapping
 * methods throw UnsupportedOperationException.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphFactory;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.common.base.Preconditions;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

public abstract class AbstractVirtualGraphFactory implements VirtualGraphFactory {

    protected final DataSourceFactory mDataSourceFactory;

    public AbstractVirtualGraphFactory(DataSourceFactory dataSourceFactory) {
        mDataSourceFactory = dataSourceFactory;
    }

    /**
     * createWithAvailability tests the source against this class before anything else, so a source
     * of the wrong kind is rejected even when unavailable graphs are allowed.
     */
    protected abstract Class<? extends DataSource> getDataSourceClass();

    protected abstract ExtendedVirtualGraph createInternal(String name, DataSource source, String database, Properties options, String mappings);

    private ExtendedVirtualGraph createUnavailable(String name, DataSource source, String database, Properties options, String mappings) {
        // The placeholder's metadata is built from the caller's values with an empty set and this
        // factory's type name, and the placeholder's type comes from loadsEntitiesOfType.
        return createUnavailable(source, loadsEntitiesOfType(),
                                 new VirtualGraphMetadata(name, database, options, mappings, Collections.emptySet(), getTypeName(), null, -1));
    }

    protected <DataSource_T extends DataSource> ExtendedVirtualGraph createUnavailable(DataSource_T dataSource, IRI vgType, VirtualGraphMetadata metadata) {
        // The instance initializer runs after the parent constructor, so mAvailable ends up false
        // and isAvailable is false whatever state the source is in.
        return new AbstractVirtualGraph<DataSource_T>(dataSource, metadata) {
            {
                mAvailable = false;
            }

            @Override
            public IRI getType() {
                return vgType;
            }

            @Override
            public StatementSource getStatementSource(Kernel kernel, ConnectableIndexConnection idxConn) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public String getMappingsSms2(Namespaces namespaces) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public PlanNode translate(IRI graph, PlanNode pattern, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean forUpdate) {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public Set<TriplesMap> getTriplesMaps() {
                throw new UnsupportedOperationException("Virtual graph is not available");
            }

            @Override
            public Set<Statement> getMappings() {
                // Overridden to throw as well, because the inherited version would read triples
                // maps that the placeholder does not have.
                throw new UnsupportedOperationException("Virtual graph is not available");
            }
        };
    }

    @Override
    public ExtendedVirtualGraph create(String name, DataSource source, String database, Properties options, String mappings) {
        // A forced-unavailable graph is returned at once, before the source-type and availability
        // checks run.
        if (VirtualGraphOptions.isForceUnavailable(options)) {
            return createUnavailable(name, source, database, options, mappings);
        }
        final boolean allowUnavailable = VirtualGraphOptions.isAllowUnavailable(options);
        return createWithAvailability(name, source, database, options, mappings, allowUnavailable);
    }

    private ExtendedVirtualGraph createWithAvailability(String name, DataSource source, String database, Properties options, String mappings,
                                                        boolean allowUnavailable) {
        // A type mismatch raises IllegalArgumentException whose message includes the source's
        // simple class name.
        Preconditions.checkArgument(getDataSourceClass().isInstance(source),
                                    "Cannot create " + getTypeName() +
                                            " virtual graph with data source of type %s",
                                    source.getClass().getSimpleName());

        // For example, with the source down, allowUnavailable true gives the placeholder, while
        // false throws a DrasatorException that names the source by the local part of its IRI.
        if (!source.isAvailable()) {
            if (allowUnavailable) {
                return createUnavailable(name, source, database, options, mappings);
            }
            throw new DrasatorException("Data source '" + source.getEntityName().localName() + "' is unavailable");
        }

        try {
            return createInternal(name, source, database, options, mappings);
        }catch (RuntimeException e) {
            if (allowUnavailable) {
                return createUnavailable(name, source, database, options, mappings);
            }
            throw e;
        }
    }

    @Override
    public ToRdf fromRdf(IRI name, StatementsIndex statements, Set<ToRdf> deps) {
        // Exactly one dependency is expected, namely the data source listed by getDependencies;
        // any other count raises IllegalArgumentException.
        Preconditions.checkArgument(deps.size() == 1);
        DataSource dataSource = (DataSource) deps.iterator().next();
        VirtualGraphMetadata.Configuration configuration = VirtualGraphMetadata.Configuration.fromRdf(name, statements);
        // Passes true so that a stored graph whose source is down or whose build fails comes back
        // as the placeholder instead of stopping the load.
        return createWithAvailability(name.localName(), dataSource, configuration.getOwningDatabase(), configuration.getOptions(),
                configuration.getMappingsString(), true);
    }
}
