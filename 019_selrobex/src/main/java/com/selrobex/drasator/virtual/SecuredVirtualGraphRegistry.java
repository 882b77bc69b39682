/*
 * Puts permission checks in front of an unsecured VirtualGraphRegistry, which is injected under
 * the UNSECURED binding name and does all the real work. Most operations first call ShiroUtils to
 * require an action on a virtual-graph or data-source resource, then delegate. A failed check
 * throws DrasatorAuthorizationException before the delegate is touched. Listing calls do not
 * throw: they drop the entries the user may not see, and graph infos also lose their data source
 * name when the user has no rights on that data source. Graphs and data sources handed out are
 * wrapped in SecuredVirtualGraph and SecuredDataSource, so later calls on them are checked as
 * well.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.SecuredDataSource;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Singleton
public final class SecuredVirtualGraphRegistry implements VirtualGraphRegistry {
    /**
     * UNSECURED is the Guice binding name that the constructor uses to get the wrapped registry.
     */
    public static final String
            UNSECURED = "SecuredVirtualGraphRegistry.unsecured",
            DEFAULT = "SecuredVirtualGraphRegistry.default";

    /**
     * The only state this class holds; every result comes from this delegate.
     */
    private final VirtualGraphRegistry mVirtualGraphRegistry;

    @Inject
    public SecuredVirtualGraphRegistry(@Named(UNSECURED) VirtualGraphRegistry virtualGraphRegistry) {
        mVirtualGraphRegistry = virtualGraphRegistry;
    }

    @Override
    public void init(final Kernel k) throws Exception {
        mVirtualGraphRegistry.init(k);
    }

    @Override
    public Collection<String> getGraphNames() {
        return Streams.stream(mVirtualGraphRegistry.getGraphNames())
                      .filter(SecuredVirtualGraphRegistry::hasVirtualGraphAnyPerms)
                      .collect(Collectors.toSet());
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        return Streams.stream(mVirtualGraphRegistry.getVirtualGraphInfos())
                      .filter(info -> hasVirtualGraphAnyPerms(info.getIri()))
                      .map(this::maskDataSource)
                      .collect(Collectors.toList());
    }

    // hides the data source name when the user has no permission on the data source
    private VirtualGraphInfo maskDataSource(final VirtualGraphInfo info) {
        // Looks up the graph's info again by name and then the data source info, which costs two
        // extra delegate calls per listed graph; these go straight to the delegate, so they raise
        // no permission errors here.
        if (hasDataSourceAnyPerms(getDataSourceForGraph(info.getName()).getEntityName().toString())) {
            return info;
        }

        // Copies every field except the data source name, which becomes null.
        return new VirtualGraphInfo(info.getName(), null, info.getDatabase(), info.isAvailable());
    }

    @Override
    public ExtendedVirtualGraph getGraph(IRI name) {
        return SecuredVirtualGraph.wrap(mVirtualGraphRegistry.getGraph(name));
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(IRI theIRI) {
        // Only needs any permission on the graph, whereas options and mappings below need read.
        assertVirtualGraphAnyPerms(theIRI.toString());
        return mVirtualGraphRegistry.getVirtualGraphInfo(theIRI);
    }

    @Override
    public Properties getVirtualGraphOptions(IRI iri) {
        assertVirtualGraphReadPerms(iri.toString());
        return mVirtualGraphRegistry.getVirtualGraphOptions(iri);
    }

    @Override
    public String getOriginalMappingsString(final String name) {
        assertVirtualGraphReadPerms("virtual://" + name);
        return mVirtualGraphRegistry.getOriginalMappingsString(name);
    }

    @Override
    public String getMappingsSms2(IRI iri, Namespaces namespaces) {
        assertVirtualGraphReadPerms(iri.toString());
        return mVirtualGraphRegistry.getMappingsSms2(iri, namespaces);
    }

    @Override
    public Set<Statement> getMappings(IRI iri) {
        assertVirtualGraphReadPerms(iri.toString());
        return mVirtualGraphRegistry.getMappings(iri);
    }

    @Override
    public StatementSource getStatementSource(IRI iri, ConnectableIndexConnection idxConn, Kernel kernel) {
        return mVirtualGraphRegistry.getStatementSource(iri, idxConn, kernel);
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedPredicates() {
        return mVirtualGraphRegistry.getAllMappedPredicates();
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedClasses() {
        return mVirtualGraphRegistry.getAllMappedClasses();
    }

    @Override
    public boolean removeGraph(final String theName) {
        // VirtualGraph.term turns the bare name into the graph IRI whose string form is the
        // resource name checked.
        final IRI vgIri = VirtualGraph.term(theName);
        // Delete permission is checked before the existence test, so an unauthorized caller gets
        // an exception rather than false for a graph that does not exist.
        assertVirtualGraphDeletePerms(vgIri.toString());

        if (mVirtualGraphRegistry.contains(vgIri)) {
            final DataSourceInfo dataSourceInfo = getDataSourceForGraph(theName);
            // A data source marked sharable needs no data source delete permission; any other one
            // does.
            if (!dataSourceInfo.isSharable()) {
                assertDataSourceDeletePerms(dataSourceInfo.getEntityName().toString());
            }

            return mVirtualGraphRegistry.removeGraph(theName);
        }

        return false;
    }

    /**
     * Two-step lookup: graph info gives the data source name as a string, Values.iri turns it into
     * an IRI, and that IRI fetches the data source info. Both calls bypass this class's checks.
     */
    private DataSourceInfo getDataSourceForGraph(final String theGraphName) {
        final String dataSourceName = mVirtualGraphRegistry.getVirtualGraphInfo(VirtualGraph.term(theGraphName)).getDataSourceName();
        return mVirtualGraphRegistry.getDataSourceInfo(Values.iri(dataSourceName));
    }

    @Override
    public void online(final String theName) {
        // Bringing a graph online needs create on all graphs and delete on this one, the same
        // rights as replacing it.
        assertVirtualGraphCreatePerms();
        assertVirtualGraphDeletePerms("virtual://" + theName);

        final String dataSourceName = Values.iri(mVirtualGraphRegistry.getVirtualGraphInfo(VirtualGraph.term(theName)).getDataSourceName()).localName();
        // Checked as an overwrite with force, which also requires delete on every graph that
        // depends on the data source.
        assertDataSourceAddPerms(dataSourceName, true, true);

        mVirtualGraphRegistry.online(theName);
    }

    @Override
    public void addGraph(final String name,
                         @Nullable final Set<Statement> metadata,
                         final String database,
                         final String options,
                         final String mappings,
                         final boolean overwrite)
            throws DrasatorException {
        assertVirtualGraphCreatePerms();
        assertDataSourceCreatePerms();
        if (overwrite) {
            assertVirtualGraphDeletePerms("virtual://" + name);
            assertDataSourceDeletePerms("data-source://" + name);
        }
        mVirtualGraphRegistry.addGraph(name, metadata, database, options, mappings, overwrite);
    }

    @Override
    public void addGraph(final String name,
                         @Nonnull final String dataSource,
                         @Nullable final Set<Statement> metadata,
                         final String database,
                         final String options,
                         final String mappings,
                         final boolean overwrite)
            throws DrasatorException {
        // This overload reuses an existing data source, so read on that data source is enough and
        // no data source create or delete is needed.
        assertVirtualGraphCreatePerms();
        assertDataSourceReadPerms("data-source://" + dataSource);
        if (overwrite) {
            assertVirtualGraphDeletePerms("virtual://" + name);
        }
        mVirtualGraphRegistry.addGraph(name, dataSource, metadata, database, options, mappings, overwrite);
    }

    @Override
    public boolean contains(final IRI theIRI) {return mVirtualGraphRegistry.contains(theIRI);}

    @Override
    public int size() {
        return mVirtualGraphRegistry.size();
    }

    @Override
    public void close() {
        mVirtualGraphRegistry.close();
    }

    @Override
    public void syncCache() {
        mVirtualGraphRegistry.syncCache();
    }

    private static boolean hasDataSourceAnyPerms(final String dsQName) {
        // Turns the throwing check into a boolean so it can be used as a stream filter.
        try {
            assertDataSourceAnyPerms(dsQName);
        } catch (final DrasatorAuthorizationException e) {
            return false;
        }

        return true;
    }

    private static void assertDataSourceCreatePerms() {
        // Checked against the wildcard "*" rather than a name, because the data source does not
        // exist yet.
        ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATA_SOURCE, "*");
    }

    private static void assertDataSourceDeletePerms(final String dsQName) {
        ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATA_SOURCE, dsQName);
    }

    private static void assertDataSourceReadPerms(final String dsQName) {
        ShiroUtils.require(ActionType.READ, CoreResourceType.DATA_SOURCE, dsQName);
    }

    private static void assertDataSourceWritePerms(final String dsQName) {
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATA_SOURCE, dsQName);
    }

    // passes if any of read, create or delete is allowed; otherwise rethrows the read failure
    private static void assertDataSourceAnyPerms(final String dsQName) {
        // The create check is made on "*" and ignores dsQName, so a user allowed to create data
        // sources passes this for every data source. The read failure e1 is the one rethrown, so
        // the caller sees why read was denied.
        try {
            assertDataSourceReadPerms(dsQName);
        } catch (final DrasatorAuthorizationException e1) {
            try {
                assertDataSourceCreatePerms();
            } catch (final DrasatorAuthorizationException e2) {
                try {
                    assertDataSourceDeletePerms(dsQName);
                } catch (final DrasatorAuthorizationException e3) {
                    throw e1;
                }
            }
        }
    }

    private static boolean hasVirtualGraphAnyPerms(final String vgQName) {
        // Boolean form of assertVirtualGraphAnyPerms, used to filter graph listings.
        try {
            assertVirtualGraphAnyPerms(vgQName);
        } catch (final DrasatorAuthorizationException e) {
            return false;
        }

        return true;
    }

    private static void assertVirtualGraphCreatePerms() {
        // Checked on "*" because a new graph has no name to check against yet.
        ShiroUtils.require(ActionType.CREATE, CoreResourceType.VIRTUAL_GRAPH, "*");
    }

    private static void assertVirtualGraphDeletePerms(final String vgQName) {
        ShiroUtils.require(ActionType.DELETE, CoreResourceType.VIRTUAL_GRAPH, vgQName);
    }

    private static void assertVirtualGraphReadPerms(final String vgQName) {
        ShiroUtils.require(ActionType.READ, CoreResourceType.VIRTUAL_GRAPH, vgQName);
    }

    // passes if any of read, create or delete is allowed; otherwise rethrows the read failure
    private static void assertVirtualGraphAnyPerms(final String vgQName) {
        // As with data sources, create permission on "*" is enough to pass for any graph name.
        try {
            assertVirtualGraphReadPerms(vgQName);
        } catch (final DrasatorAuthorizationException e1) {
            try {
                assertVirtualGraphCreatePerms();
            } catch (final DrasatorAuthorizationException e2) {
                try {
                    assertVirtualGraphDeletePerms(vgQName);
                } catch (final DrasatorAuthorizationException e3) {
                    throw e1;
                }
            }
        }
    }

    /**
     * Wraps one graph so that each method with a check calls ShiroUtils.require again on every
     * invocation. Mappings, options, metadata, counts and accessibility need read. Name, data
     * source name, database and availability need any permission.
     */
    private static class SecuredVirtualGraph implements ExtendedVirtualGraph {

        private final ExtendedVirtualGraph mGraph;
        /**
         * Resource name of the wrapped graph, computed once so each check reuses it.
         */
        private final String mVgQName;

        static SecuredVirtualGraph wrap(final ExtendedVirtualGraph graph) {
            // Passes null through so that getGraph keeps the delegate's result for a missing
            // graph.
            if (graph == null) {
                return null;
            }

            return new SecuredVirtualGraph(graph);
        }

        private SecuredVirtualGraph(final ExtendedVirtualGraph graph) {
            mGraph = graph;
            // Reads the name from the inner graph directly, so building the wrapper triggers no
            // permission check.
            mVgQName = VirtualGraph.term(mGraph.getName()).toString();
        }

        @Override
        public StatementSource getStatementSource(Kernel kernel, ConnectableIndexConnection idxConn) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanNode translate(IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<TriplesMap> getTriplesMaps() {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.getTriplesMaps();
        }

        @Override
        public VirtualGraphMetadata getMetadata() {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.getMetadata();
        }

        @Override
        public String getMappingsSms2(final Namespaces namespaces) {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.getMappingsSms2(namespaces);
        }

        @Override
        public double estimatedTripleCount() {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.estimatedTripleCount();
        }

        @Override
        public boolean isAccessibleFrom(String dbName) {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.isAccessibleFrom(dbName);
        }

        @Override
        public String getVirtualGraphType() {
            return mGraph.getVirtualGraphType();
        }

        @Override
        public IRI getDataSourceIri() {
            return mGraph.getDataSourceIri();
        }

        @Override
        public String getName() {
            assertVirtualGraphAnyPerms(mVgQName);
            return mGraph.getName();
        }

        @Override
        public IRI getDataSourceName() {
            assertVirtualGraphAnyPerms(mVgQName);
            return mGraph.getDataSourceName();
        }

        @Override
        public Set<Statement> toRdf() {
            return mGraph.toRdf();
        }

        @Override
        public IRI getType() {
            return mGraph.getType();
        }

        @Override
        public IRI getEntityName() {
            return mGraph.getEntityName();
        }

        @Override
        public String getDatabase() {
            assertVirtualGraphAnyPerms(mVgQName);
            return mGraph.getDatabase();
        }

        @Override
        public Set<Statement> getMappings() {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.getMappings();
        }

        @Override
        public Properties getOptions() {
            assertVirtualGraphReadPerms(mVgQName);
            return mGraph.getOptions();
        }

        @Override
        public boolean isAvailable() {
            assertVirtualGraphAnyPerms(mVgQName);
            return mGraph.isAvailable();
        }

        @Override
        public void close() throws Exception {
            mGraph.close();
        }

        @Override
        public String toString() {
            // getEntityName has no check, so printing a wrapper never throws an authorization
            // error.
            return String.format("VirtualGraph(%s)", getEntityName());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            if (obj == null) {
                return false;
            }
            else if (obj instanceof SecuredVirtualGraph) {
                SecuredVirtualGraph aNode = (SecuredVirtualGraph) obj;

                return mGraph.equals(aNode.mGraph);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return mGraph.hashCode();
        }
    }

    @Override
    public void addDataSource(final String theName,
                              @Nullable final Set<Statement> metadata,
                              final Properties options,
                              final boolean overwrite,
                              final boolean force,
                              final boolean shared) {
        // The overwrite and force flags decide how much more than create is needed; see
        // assertDataSourceAddPerms.
        assertDataSourceAddPerms(theName, overwrite, force);
        mVirtualGraphRegistry.addDataSource(theName, metadata, options, overwrite, force, shared);
    }

    /**
     * The data source, wrapped so that each use checks the user's permissions on it.
     */
    @Override
    public DataSource getDataSource(final IRI theName) {
        // Read is checked on the full IRI string. The returned wrapper checks again on each use.
        assertDataSourceReadPerms(theName.toString());
        return new SecuredDataSource(mVirtualGraphRegistry.getDataSource(theName));
    }

    @Override
    public void shareDataSource(final String theName) {
        // Sharing a data source needs write on it; this later lets graphs be removed without
        // delete on the data source.
        assertDataSourceWritePerms("data-source://" + theName);
        mVirtualGraphRegistry.shareDataSource(theName);
    }

    @Override
    public boolean removeDataSource(final String theName, final boolean theForce) {
        // A forced removal also needs delete on every graph that uses the data source.
        assertDataSourceDeletePerms("data-source://" + theName);
        if (theForce) {
            assertDependentVgsDeletePerms(theName);
        }
        return mVirtualGraphRegistry.removeDataSource(theName, theForce);
    }

    @Override
    public void onlineDataSource(final String dataSourceName) {
        assertDataSourceAddPerms(dataSourceName, true, true);
        mVirtualGraphRegistry.onlineDataSource(dataSourceName);
    }

    private void assertDataSourceAddPerms(final String theName, final boolean theOverwrite, final boolean theForce) {
        assertDataSourceCreatePerms();
        if (theOverwrite) {
            assertDataSourceDeletePerms("data-source://" + theName);
            if (theForce) {
                assertVirtualGraphCreatePerms();
                assertDependentVgsDeletePerms(theName);
            }
        }
    }

    // checks every dependent graph, throwing the first failure with the rest suppressed
    private void assertDependentVgsDeletePerms(final String dsQName) {
        // Every dependent graph is checked, so the user sees all graphs that block the action at
        // once. With no dependents, nothing is thrown.
        DrasatorAuthorizationException exception = null;
        for (final String s : mVirtualGraphRegistry.getDependentGraphNames(dsQName)) {
            try {
                assertVirtualGraphDeletePerms(VirtualGraph.term(s).toString());
            } catch (final DrasatorAuthorizationException e) {
                if (exception == null) {
                    exception = e;
                } else {
                    exception.addSuppressed(e);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        return Streams.stream(mVirtualGraphRegistry.getDataSourceInfos())
                      .filter(info -> hasDataSourceAnyPerms(info.getEntityName().toString()))
                      .collect(Collectors.toList());
    }

    @Override
    public DataSourceInfo getDataSourceInfo(IRI theIRI) {
        // Any permission is enough for the info, whereas options and metadata below need read.
        assertDataSourceAnyPerms(theIRI.toString());
        return mVirtualGraphRegistry.getDataSourceInfo(theIRI);
    }

    @Override
    public Properties getDataSourceOptions(IRI theIRI) {
        assertDataSourceReadPerms(theIRI.toString());
        return mVirtualGraphRegistry.getDataSourceOptions(theIRI);
    }

    @Override
    public void refreshMetadata(IRI theDataSourceIri, @Nullable String theTableName) {
        // Refreshing needs both read and write on the data source.
        assertDataSourceReadPerms(theDataSourceIri.toString());
        assertDataSourceWritePerms(theDataSourceIri.toString());
        // The dependents are looked up by local name. Only when at least one graph depends on the
        // data source are graph create and delete on each dependent also required.
        if (!mVirtualGraphRegistry.getDependentGraphNames(theDataSourceIri.localName()).isEmpty()) {
            assertVirtualGraphCreatePerms();
            assertDependentVgsDeletePerms(theDataSourceIri.localName());
        }
        mVirtualGraphRegistry.refreshMetadata(theDataSourceIri, theTableName);
    }

    @Override
    public void applyMetadataDiff(final IRI theDataSourceIri,
                                  final Set<Statement> theAdded,
                                  final Set<Statement> theRemoved,
                                  final int theCrc,
                                  final Map<String, Boolean> theVgAvailability) {
        // Applying a raw diff is limited to superusers, with no per-resource checks.
        ShiroUtils.requireSuperuser();
        mVirtualGraphRegistry.applyMetadataDiff(theDataSourceIri, theAdded, theRemoved, theCrc, theVgAvailability);
    }

    @Override
    public void refreshCounts(IRI theDataSourceIri, @Nullable String theTableName) {
        // Unlike refreshMetadata, refreshing counts needs no rights on dependent graphs.
        assertDataSourceReadPerms(theDataSourceIri.toString());
        assertDataSourceWritePerms(theDataSourceIri.toString());
        mVirtualGraphRegistry.refreshCounts(theDataSourceIri, theTableName);
    }

    @Override
    public Set<Statement> getDataSourceMetadata(final IRI theIRI) {
        assertDataSourceReadPerms(theIRI.toString());
        return mVirtualGraphRegistry.getDataSourceMetadata(theIRI);
    }

    @Override
    public void replaceDataSourceMetadata(final IRI theIRI, final Collection<Statement> theStatements) {
        // Replacing metadata needs write only, not read.
        assertDataSourceWritePerms(theIRI.toString());
        mVirtualGraphRegistry.replaceDataSourceMetadata(theIRI, theStatements);
    }
}
