/*
 * Keeps a virtual graph registry consistent across a cluster by wrapping a local registry. Read
 * calls go straight to that delegate. Changes run as a replicated admin action that applies them
 * locally and then issues the matching call on each other member's admin connection. On the
 * originating node (where isReplication() is false) a change is also recorded as a ZooKeeper child
 * node holding the graph's database, options, original mappings and availability in a
 * length-prefixed binary form. init must run first: it sets the kernel, checks or creates the
 * parent node, syncs the cache, and in single-node mode watches that node so the local registry
 * follows its children.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.pack.replication.ClusterMember;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.impl.zookeeper.CuratorFactory;
import com.selrobex.drasator.pack.replication.impl.zookeeper.ZKUtils;
import com.selrobex.drasator.pack.replication.tx.AdminReplicate;
import com.selrobex.drasator.pack.replication.tx.ReplicatedActionResult;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.pack.replication.tx.Replicate.admin;
import static com.selrobex.drasator.pack.replication.util.PackUtils.isReplication;
import static com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry.onlineDataSourceUsingAddMethod;
import static com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource.prettyPrint;
import static com.google.common.base.Charsets.UTF_8;
import static com.google.common.base.Throwables.throwIfInstanceOf;
import static com.google.common.collect.Sets.newHashSet;
import static java.util.Collections.emptySet;

public final class ReplicatedVirtualGraphRegistry implements VirtualGraphRegistry {

    /**
     * Timeout handed to every replicated admin action built in this class: ten minutes per action.
     */
    private static final Duration    TIME_OUT      = new Duration(10L, TimeUnit.MINUTES);
    private static final Logger      LOGGER        = LoggerFactory.getLogger(ReplicatedVirtualGraphRegistry.class);

    /**
     * Parent ZNode; each child is named after one virtual graph and stores its serialized Vg.
     */
    private static final String      CURATOR_VGS   = "/drasator/cluster/4.3/virtual_graphs";

    private final CuratorFactory     mCuratorFactory;
    /**
     * Created in init only while still null, so a repeated init reuses the same client; closed in
     * close.
     */
    private CuratorFramework         mCuratorFramework;

    /**
     * Read calls are forwarded here unchanged. The constructor casts the injected registry, so any
     * other implementation fails with ClassCastException at construction.
     */
    private final DefaultVirtualGraphRegistry mDelegate;

    /**
     * Handle for the path watch opened in init in single-node mode; it stays null on clustered
     * members, which receive changes through replicated admin calls instead.
     */
    private       Closeable           mZkVgRegistry    = null;

    /**
     * Turns a child path back into a graph name by deleting the parent prefix plus slash, e.g.
     * CURATOR_VGS + "/sales" becomes "sales". replaceAll treats the prefix as a regular expression
     * and removes every match.
     */
    private static final UnaryOperator<String> mPathToVgName = s -> s.replaceAll(CURATOR_VGS + "/", "");

    // Will be null in single-node mode.
    private ReplicatedKernel       mKernel;

    /**
     * Guice injects the delegate bound under the name shown and the factory that builds the
     * ZooKeeper client in init.
     */
    @Inject
    public ReplicatedVirtualGraphRegistry(@Named("SecuredVirtualGraphRegistry.default") VirtualGraphRegistry theDelegate, CuratorFactory theCuratorFactory) {
        mDelegate = (DefaultVirtualGraphRegistry) theDelegate;
        mCuratorFactory = theCuratorFactory;
    }

    /**
     * Steps run in a fixed order: choose the kernel, register the membership listener, make sure
     * the parent node exists, sync the cache, then in single-node mode start the watch.
     */
    @Override
    public void init(final Kernel k) throws Exception {

        // A kernel that is not a ReplicatedKernel leaves mKernel null, and that null selects
        // single-node behaviour in syncCache and init below.
        mKernel = k instanceof ReplicatedKernel ? (ReplicatedKernel)k : null;

        if (mKernel != null) {
            ClusterMember membership = mKernel.getMyMembership();
            // The listener is added before syncCache runs, so a later move to ACTIVE triggers
            // another sync.
            membership.addStateChangeListener(new MembershipChangesListener());
        }

        if (mCuratorFramework == null) {
            // Ensure ZNode exists.
            mCuratorFramework = mCuratorFactory.newCurator(k.getConfiguration());
            // Only a coordinator may create a missing parent node; on any other member, or with no
            // replicated kernel, init throws IllegalStateException before syncCache is reached.
            if (mCuratorFramework.checkExists().forPath(CURATOR_VGS) == null) {
                if (mKernel == null || !mKernel.getMyMembership().isCoordinator()) {
                    LOGGER.warn("Missing {} node in ZooKeeper. Cluster coordinator should create it. Aborting.", CURATOR_VGS);
                    throw new IllegalStateException("Missing " + CURATOR_VGS + " node in ZooKeeper. Cluster coordinator should have create it.");
                }
                LOGGER.info("Creating missing {} node in ZooKeeper.", CURATOR_VGS);
                // creatingParentsIfNeeded also creates any missing ancestors of the path.
                mCuratorFramework.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).forPath(CURATOR_VGS);
            }
        }

        syncCache();

        // Only in single-node mode, and only once. The same handler serves node creation and data
        // changes, so both add or overwrite the graph from the node bytes; a deletion removes it
        // locally.
        if (mKernel == null && mZkVgRegistry == null) {
            mZkVgRegistry = ZKUtils.watchPath(mCuratorFramework, CURATOR_VGS, this::addGraphToCacheTarget, this::addGraphToCacheTarget, this::removeGraphFromCache);
        }
    }

    /**
     * Rebuilds a graph from node bytes. The overwrite flag is true exactly when the delegate
     * already holds a graph of that name, so a changed node replaces it and a new node adds it.
     * Synchronized with removeGraphFromCache so watch callbacks do not interleave.
     */
    private synchronized void addGraphToCacheTarget(final String path, final byte[] data) {
        LOGGER.info("Adding node {} to the registry", path);
        Vg vgDef = deserialize(data);
        String vgName = mPathToVgName.apply(path);
        try {
            // A RuntimeException from the delegate is logged rather than thrown out of the
            // callback. An unsupported version from deserialize is raised above the try and is not
            // caught here.
            mDelegate.addGraph(vgName, vgDef.mDb, vgDef.mProps, vgDef.mMappings, mDelegate.getGraph(VirtualGraph.term(vgName)) != null);
        } catch (RuntimeException e) {
            LOGGER.error("Cannot add virtual graph " + vgName, e);
        }
    }

    /**
     * Removal is skipped when the delegate does not know the name, so a deletion event for a graph
     * never loaded locally does nothing.
     */
    private synchronized void removeGraphFromCache(final String path) {
        LOGGER.info("Removing node {} from the registry", path);
        String vgName = mPathToVgName.apply(path);
        if(mDelegate.contains(VirtualGraph.term(vgName))) {
            mDelegate.removeGraph(vgName);
        }
    }

    /**
     * Get all graph names
     */
    public Collection<String> getGraphNames() {
        // This read and the ones below touch neither ZooKeeper nor other members; they report only
        // this node's delegate state.
        return mDelegate.getGraphNames();
    }

    /**
     * Gets graph information about all configured virtual graphs.
     *
     * @return A collection of {@link VirtualGraphInfo} about all virtual graphs
     *         (available and unavailable), or the empty list if there are no
     *         virtual graphs.
     */
    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        return mDelegate.getVirtualGraphInfos();
    }

    /**
     * Get a virtual graph instance for a given IRI
     */
    @Override
    public ExtendedVirtualGraph getGraph(final IRI theIRI) {
        return mDelegate.getGraph(theIRI);
    }

    /**
     * Return the VirtualGraphInfo associated with theIRI.
     *
     * @return The {@link VirtualGraphInfo} or null if the IRI doesn't exist in the
     *         registry.
     */
    @Override
    public VirtualGraphInfo getVirtualGraphInfo(final IRI theIRI) {
        return mDelegate.getVirtualGraphInfo(theIRI);
    }

    @Override
    public Properties getVirtualGraphOptions(final IRI theIRI) {
        return mDelegate.getVirtualGraphOptions(theIRI);
    }

    @Override
    public String getOriginalMappingsString(final String theName) {
        return mDelegate.getOriginalMappingsString(theName);
    }

    /**
     * Retrieves the string form of the (unprocessed) SMS2 mappings for the
     * {@code theIRI} virtual graph.
     */
    @Override
    public String getMappingsSms2(final IRI theIRI, final Namespaces theNamespaces) {
        return mDelegate.getMappingsSms2(theIRI, theNamespaces);
    }

    /**
     * Retrieves the (unprocessed) SMS2 mappings for the {@code theIRI}
     * virtual graph.
     */
    @Override
    public Set<Statement> getMappings(final IRI theIRI) {
        return mDelegate.getMappings(theIRI);
    }

    /**
     * Get the virtual graph source
     * @param theIRI the IRI of the virtual graph
     * @param idxConn
     *            the index connection
     * @return the virtual graph source
     */
    @Override
    public StatementSource getStatementSource(final IRI theIRI, final ConnectableIndexConnection idxConn, Kernel k) {
        return mDelegate.getStatementSource(theIRI, idxConn, k);
    }

    /**
     * @return A (potentially empty) set of all of the mapped predicates
     */
    @Override
    public Set<PrimitiveTermMap> getAllMappedPredicates() {
        return mDelegate.getAllMappedPredicates();
    }

    /**
     * @return A (potentially empty) set of all of the mapped classes
     */
    @Override
    public Set<PrimitiveTermMap> getAllMappedClasses() {
        return mDelegate.getAllMappedClasses();
    }

    /**
     * The local result comes from the delegate and falls back to false when none is returned.
     * Remote members whose graph is already gone are tolerated by remoteRemove.
     */
    @Override
    public boolean removeGraph(final String theName) {
        boolean result = replicateVgAdmin().name("removeVirtualGraph").timeout(TIME_OUT).localAction(() -> mDelegate.removeGraph(theName))
                                           .remoteCall(r -> remoteRemove(theName, r)).onComplete(mKernel::updateLastAdminTx).build().executeAndClose().getLocalResult().orElse(false);

        // On the originating node the return value is replaced by the ZooKeeper outcome: true if
        // the node was deleted, false if it did not exist.
        if (!isReplication()) {
            return removeVgFromZk(theName);
        }
        return result;

    }

    /**
     * A missing node gives false instead of an error. Any other failure is rethrown as a
     * DrasatorException, wrapped only if it is not already one.
     */
    private boolean removeVgFromZk(final String theName) {
        try {
            mCuratorFramework.delete().forPath(CURATOR_VGS + "/" + theName);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (Exception e) {
            throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * A remote member that no longer has the graph throws ResourceNotFoundException; it is ignored
     * so that member counts as done.
     */
    private void remoteRemove(final String theName, final VirtualGraphAdminConnection r){
        try {
            r.removeGraph(theName);
        } catch (ResourceNotFoundException ex) {
            // swallow
        }
    }

    /**
     * After the replicated online, the stored node is rewritten with forceAvailable set, so its
     * flag reads available even if the local graph still reports otherwise.
     */
    @Override
    public void online(final String theName) {
        replicateVgAdmin().name("onlineVirtualGraph").timeout(TIME_OUT).local(() -> mDelegate.online(theName)).remoteCall(r -> r.onlineGraph(theName))
                          .onComplete(mKernel::updateLastAdminTx).build().executeAndClose();
        if (!isReplication()) {
            updateZkForVg(theName, true);
        }
    }

    /**
     * Uses setData only, so the node must already exist; a missing node surfaces as a
     * DrasatorException wrapping NoNodeException.
     */
    private void updateZkForVg(final String theName, final boolean forceAvailable) {
        try {
            Vg vg = newVgForSerialization(theName, forceAvailable);
            mCuratorFramework.setData().forPath(CURATOR_VGS + "/" + theName, serialize(vg));
        } catch (Exception e) {
            throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * Passes a null data source, which makes replicateGraph take its branch that looks up metadata
     * under a data source named after the graph.
     */
    @Override
    public void addGraph(final String name, @Nullable final Set<Statement> metadata, final String database, final String optionsString, final String mappings, final boolean overwrite) throws DrasatorException {
        replicateGraph(name, null, metadata, database, optionsString, mappings, overwrite);
    }

    @Override
    public void addGraph(final String graphName, @Nonnull final String dataSourceName, @Nullable final Set<Statement> metadata, final String database, final String optionsString, final String mappings, final boolean overwrite) throws DrasatorException {
        replicateGraph(graphName, dataSourceName, metadata, database, optionsString, mappings, overwrite);
    }

    /**
     * Remote members get updateGraph when overwriting and addGraph otherwise. The options sent are
     * this node's options for the graph, read after the local add, not the raw options string. The
     * metadata is the set gathered by the local step.
     */
    private void add(final VirtualGraphAdminConnection connection, final String graphName, final String dataSourceName, final Set<Statement> metadata, final String database, final String mappings, final boolean overwrite) throws DrasatorException {
        IRI iri = VirtualGraph.term(graphName);
        if (overwrite) {
            connection.updateGraph(graphName, dataSourceName, metadata, database, mDelegate.getVirtualGraphOptions(iri), mappings);
        } else {
            connection.addGraph(graphName, dataSourceName, metadata, database, mDelegate.getVirtualGraphOptions(iri), mappings);
        }
    }

    /**
     * Builds an admin action rooted at this member; each other member is reached through its admin
     * connection viewed as a VirtualGraphAdminConnection. T is the type of the local result.
     */
    private <T> AdminReplicate.AdminActionBuilder<VirtualGraphAdminConnection, T> replicateVgAdmin() {
        return admin(mKernel.getMyMembership(), m -> m.getAdminConnection().as(VirtualGraphAdminConnection.class));
    }

    /**
     * Test if the registry contains the name of a virtual graph
     */
    @Override
    public boolean contains(final IRI theURI) {
        return mDelegate.contains(theURI);
    }

    /**
     * Return the number of virtual graphs known by the registry.
     *
     * @return an integer containing the number of virtual graphs known by the registry
     */
    @Override
    public int size() {
        return mDelegate.size();
    }

    /**
     * Add a data source, or update it when {@code overwrite} is set.
     *
     * @param options Options for data source creation.
     */
    @Override
    public void addDataSource(final String name, @Nullable final Set<Statement> metadataSentIn, final Properties options, final boolean overwrite, final boolean force, final boolean shareable) {
        // Filled inside the local step and read inside the remote calls, so remote members receive
        // what the originating node computed.
        Set<Statement> metadataFromRefreshedVgs = newHashSet();
        replicateVgAdmin().name("addDataSource").timeout(TIME_OUT).local(() -> {
            mDelegate.addDataSource(name, metadataSentIn, options, overwrite, force, shareable);
            // The delegate's refreshed metadata for the source is captured only for an overwrite
            // with force on the originating node. Forced updates forward this set; an unforced
            // update sends null.
            if (overwrite && force && !isReplication()) {
                Set<Statement> statements = mDelegate.getDataSourceMetadata((DataSource.term(name)));
                metadataFromRefreshedVgs.addAll(statements);
            }
        }).remoteCall(r -> {
            if (overwrite) {
                if (force) {
                    r.updateDataSource(name, metadataFromRefreshedVgs, options, force, shareable);
                } else {
                    r.updateDataSource(name, null, options, force, shareable);
                }
            } else {
                // A plain add forwards only the name and options; the metadata, force and
                // shareable arguments are not sent.
                r.addDataSource(name, options);
            }
        }).expelFailedNodes(true).onComplete(mKernel::updateLastAdminTx).build().executeAndClose();
    }

    @Override
    public void shareDataSource(final String name) {
        // The remote call has no result, so the remote action returns null to fit the builder.
        replicateVgAdmin().name("sharedDataSource").timeout(TIME_OUT).local(() -> mDelegate.shareDataSource(name)).remoteAction(r -> {
            r.shareDataSource(name);
            return null;
        }).expelFailedNodes(true).concurrent().onComplete(mKernel::updateLastAdminTx).build().executeAndClose();
    }

    @Override
    public boolean removeDataSource(final String theName, final boolean theForce) {
        // Dependent graph names are collected before the replicated removal, and only for a forced
        // removal on the originating node. Their ZooKeeper nodes are deleted after the action
        // completes.
        Set<String> dependentVgs = (theForce && !isReplication()) ? mDelegate.getDependentGraphNames(theName) : emptySet();
        ReplicatedActionResult<Boolean> aResult = replicateVgAdmin().name("removeDataSource").timeout(TIME_OUT)
                                                                    .localAction(() -> mDelegate.removeDataSource(theName, theForce))
                                                                    .remoteCall(r -> r.removeDataSource(theName, theForce)).concurrent().expelFailedNodes(true)
                                                                    .onComplete(mKernel::updateLastAdminTx).build().executeAndClose();

        if (theForce && !isReplication()) {
            dependentVgs.forEach(this::removeVgFromZk);
        }

        // A missing local result is raised as a DrasatorException instead of a default value.
        return aResult.getLocalResult().orElseThrow(() -> new DrasatorException("No local result returned"));
    }

    @Override
    public void onlineDataSource(final String dataSourceName) {
        // Passes this registry, not the delegate, to the shared helper, so any registry calls the
        // helper makes go through these replicating methods.
        onlineDataSourceUsingAddMethod(this, dataSourceName);
    }

    /**
     * Retrieves the information about all of the configured datasources, available or not
     *
     * @return A (potentially empty) collection of all of the datasources known by the registry
     */
    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        return mDelegate.getDataSourceInfos();
    }

    @Override
    public DataSource getDataSource(final IRI theIRI) {
        return mDelegate.getDataSource(theIRI);
    }

    @Override
    public DataSourceInfo getDataSourceInfo(final IRI iri) {
        return mDelegate.getDataSourceInfo(iri);
    }

    @Override
    public Properties getDataSourceOptions(final IRI theIRI) {
        return mDelegate.getDataSourceOptions(theIRI);
    }

    @Override
    public void refreshMetadata(IRI theDataSourceIri, @Nullable String theTableName) {
        // Shares replicateMetadataOperation with refreshCounts; only the delegate method applied
        // differs.
        replicateMetadataOperation("refreshMetadata", mDelegate::refreshMetadata, theDataSourceIri, theTableName);
    }

    @Override
    public void refreshCounts(IRI theDataSourceIri, @Nullable String theTableName) {
        replicateMetadataOperation("refreshCounts", mDelegate::refreshCounts, theDataSourceIri, theTableName);
    }

    /**
     * Only the originating node runs the refresh. Other members receive the statement diff plus a
     * hash of the expected result. Example: before {a,b}, after {b,c} gives removed {a}, added {c}
     * and crc = hash of {b,c}. A member holding {a,b} removes a and adds c, reaches {b,c}, and its
     * hash matches.
     */
    private void replicateMetadataOperation(String theOperationName, BiConsumer<IRI, String> theOperation, IRI theDataSourceIri, @Nullable String theTableName) {
        // Snapshot taken before the replicated action starts, so the differences measure exactly
        // what the refresh changed.
        Set<Statement> metadataBeforeRefresh = mDelegate.getDataSourceMetadata(theDataSourceIri);
        Set<Statement> removed = newHashSet();
        Set<Statement> added = newHashSet();
        // These holders are final references written in the local step and read in the remote
        // calls, because the lambdas cannot reassign captured locals.
        AtomicInteger crc = new AtomicInteger();
        Map<String, Boolean> vgAvailability = new HashMap<>();
        replicateVgAdmin().name(theOperationName).timeout(TIME_OUT).local(() -> {
            if (!isReplication()) {
                theOperation.accept(theDataSourceIri, theTableName);
                Set<Statement> metadataAfterRefresh = mDelegate.getDataSourceMetadata(theDataSourceIri);
                removed.addAll(Sets.difference(metadataBeforeRefresh, metadataAfterRefresh));
                added.addAll(Sets.difference(metadataAfterRefresh, metadataBeforeRefresh));
                crc.set(metadataAfterRefresh.hashCode());
                // Record the VG availability.
                mDelegate.getDependentGraphNames(theDataSourceIri.localName()).forEach(vg -> {
                    Boolean b = vgAvailability.put(vg, mDelegate.getVirtualGraphInfo(VirtualGraph.term(vg)).isAvailable());
                });
            } else {
                // A replicated call must not refresh on its own. Members only apply the diff
                // through applyMetadataDiff.
                throw new IllegalStateException(theOperationName + "(IRI, String) should be called from orchestrating node only");
            }
        }).remoteCall(r -> {
            try {
                r.applyMetadataDiff(theDataSourceIri.localName(), added, removed, crc.get(), vgAvailability);
            } catch (RuntimeException e) {
                // Logs the base set and both diffs before rethrowing, so a hash mismatch can be
                // traced from the sending side.
                LOGGER.info("Send CRC failure - Base:\n" + prettyPrint(metadataBeforeRefresh) + "Added:\n" + prettyPrint(added) + "\nRemoved:\n" + prettyPrint(removed));
                throw e;
            }
        }).expelFailedNodes(true).onComplete(mKernel::updateLastAdminTx).build().executeAndClose();

        // Each dependent graph's node is rewritten from current local state, with forceAvailable
        // off, so its stored availability follows the refresh.
        if (!isReplication()) {
            for (String dependentVG : mDelegate.getDependentGraphNames(theDataSourceIri.localName())) {
                updateZkForVg(dependentVG, false);
            }
        }
    }


    /**
     * Runs only as a replicated call. It applies removals, then additions, to this member's
     * metadata and compares the hash with the sender's. On a mismatch it throws before calling
     * replaceDataSourceMetadata.
     */
    @Override
    public void applyMetadataDiff(IRI theDataSourceIri, Set<Statement> theAdded, Set<Statement> theRemoved, int theExpectedCrc, final Map<String, Boolean> theVgAvailability) {
        if (!isReplication()) {
            throw new IllegalStateException("applyMetadataDiff(IRI, Set, Set, int, Map) should only be called in replication");
        } else {
            Set<Statement> metadata = mDelegate.getDataSourceMetadata(theDataSourceIri);
            metadata.removeAll(theRemoved);
            metadata.addAll(theAdded);
            int actualCrc = metadata.hashCode();
            if (actualCrc != theExpectedCrc) {
                LOGGER.info("Recv CRC failure - Base:\n" + prettyPrint(mDelegate.getDataSourceMetadata(theDataSourceIri)) + "\nAdded:\n" + prettyPrint(theAdded) + "\nRemoved:\n" + prettyPrint(theRemoved));
                throw new IllegalStateException("Apply metadata diff failed CRC.");
            }
            mDelegate.replaceDataSourceMetadata(theDataSourceIri, metadata);
            // Fix availability of VGs if needed
            String dsName = theDataSourceIri.localName();
            // Every listed graph is re-added with overwrite, using its current database, options
            // and original mappings. Expected available sets unavailable.allow=false; expected
            // unavailable sets unavailable.force=true. Graphs already in the expected state are
            // re-added too.
            for(Map.Entry<String, Boolean> entry : theVgAvailability.entrySet()) {
                String vgName = entry.getKey();
                boolean expectAvailable = entry.getValue();
                IRI vgIri = VirtualGraph.term(vgName);
                VirtualGraphInfo info = mDelegate.getVirtualGraphInfo(vgIri);
                String mappings = mDelegate.getOriginalMappingsString(vgName);
                PropertiesBuilder optionsBuilder = PropertiesBuilder.create(mDelegate.getVirtualGraphOptions(vgIri));
                if (expectAvailable) {
                    optionsBuilder.setFalse("unavailable.allow");
                } else {
                    optionsBuilder.setTrue("unavailable.force");
                }
                mDelegate.addGraph(vgName, dsName, info.getDatabase(), optionsBuilder.toString(), mappings, true);
            }
        }
    }


    @Override
    public Set<Statement> getDataSourceMetadata(final IRI theIRI) {
        return mDelegate.getDataSourceMetadata(theIRI);
    }

    /**
     * replace the metadata for a data source that is currently in the registry
     */
    @Override
    public void replaceDataSourceMetadata(final IRI theIRI, final Collection<Statement> theStatements) {
        // Not supported here; data source metadata is only replicated
        // as part of refresh.
        throw new UnsupportedOperationException();
    }

    /**
     * Closes resources for this registry.
     */
    @Override
    public void close() {
        // Closes the watch, then the ZooKeeper client, then the delegate. An IOException from the
        // watch is only logged, so the remaining resources still close.
        if (mZkVgRegistry != null) {
            try {
                mZkVgRegistry.close();
            } catch (IOException e) {
                LOGGER.info("Failed to close ZK registry cache", e);
            }
        }
        if (mCuratorFramework != null) {
            mCuratorFramework.close();
        }
        mDelegate.close();
    }

    /**
     * The coordinator writes its registry into ZooKeeper. Every other node reloads its delegate
     * and, when clustered, aligns each graph's availability with the stored flag. In single-node
     * mode only the delegate reload happens here; the path watch keeps it current afterwards.
     */
    @Override
    public void syncCache() {
        // Coordinator case.
        if (mKernel != null && mKernel.getMyMembership().isCoordinator()) {
            LOGGER.info("Synchronizing ZooKeeper from the virtual graph registry");
            syncToZooKeeper();
        } else {
            // All other nodes case.
            LOGGER.info("Synchronizing the virtual graph registry from ZooKeeper");
            mDelegate.syncCache();
            if (mKernel != null) {
                try {
                    // For each child whose stored flag differs from the local graph: available
                    // means online it; unavailable means re-add it with the stored props plus a
                    // forcing line. Example: props "a=1" become "a=1\nunavailable.force=true\n".
                    ZKUtils.visitKids(mCuratorFramework, CURATOR_VGS, (zkNodePath, data) -> {
                        String vgName = mPathToVgName.apply(zkNodePath);
                        Vg vg = deserialize(data);
                        ExtendedVirtualGraph graph = mDelegate.getGraph(VirtualGraph.term(vgName));
                        if (vg.mAvailable != graph.isAvailable()) {
                            if (vg.mAvailable) {
                                LOGGER.info("Attempting to online virtual graph '{}' to be consistent with coordinator", vgName);
                                mDelegate.online(vgName);
                            } else {
                                LOGGER.info("Taking virtual graph '{}' offline to be consistent with coordinator", vgName);
                                String props = vg.mProps + "\n" + "unavailable.force" + "=true\n";
                                mDelegate.addGraph(vgName, vg.mDb, props, vg.mMappings, true);
                            }
                        }
                    });
                } catch (Exception e) {
                    if (mKernel == null) {
                        throw new DrasatorException("Failed to synchronize the virtual graph registry with ZooKeeper", e);
                    }
                    // When alignment fails, this member expels itself from its cluster by id
                    // instead of throwing, so syncCache returns normally.
                    LOGGER.error("Failed to synchronize the virtual graph registry with ZooKeeper, leaving cluster.", e);
                    mKernel.getMyMembership().getOwningCluster().expel(mKernel.getMyMembership().getId());
                }
            }
        }
    }

    /**
     * A null database becomes "*" only in the ZooKeeper record; the local and remote add calls
     * receive the value as given.
     */
    private void replicateGraph(final String name, final String dataSourceName, final Set<Statement> metadataSentIn, final String database, final String optionsString, final String mappings, final boolean overwrite) {
        String theDatabaseWithDefault = database == null ? "*" : database;
        Set<Statement> metadataFromVg = newHashSet();
        // Without a data source, metadata is read from the data source named after the graph
        // itself. Only this branch asks for expelFailedNodes.
        if (dataSourceName == null) {
            replicateVgAdmin().name("addVirtualGraph").timeout(TIME_OUT).local(() -> {
                mDelegate.addGraph(name, metadataSentIn, database, optionsString, mappings, overwrite);
                if (!isReplication()) {
                    Set<Statement> statements = mDelegate.getDataSourceMetadata((DataSource.term(name)));
                    metadataFromVg.addAll(statements);
                }
            }).remoteCall(r -> add(r, name, null, metadataFromVg, database, mappings, overwrite)).onComplete(mKernel::updateLastAdminTx)
              .expelFailedNodes(true).build().executeAndClose();

        } else {
            replicateVgAdmin().name("addVirtualGraph").timeout(TIME_OUT).local(() -> {
                mDelegate.addGraph(name, dataSourceName, metadataSentIn, database, optionsString, mappings, overwrite);
                if (!isReplication()) {
                    Set<Statement> statements = mDelegate.getDataSourceMetadata((DataSource.term(dataSourceName)));
                    metadataFromVg.addAll(statements);
                }
            }).remoteCall(r -> add(r, name, dataSourceName, metadataFromVg, database, mappings, overwrite)).onComplete(mKernel::updateLastAdminTx).build().executeAndClose();
        }

        // Logs this member's id and the current coordinator's id after both branches finish.
        LOGGER.info("Replication complete on " + mKernel.getId() + " coordinator " + mKernel.getMyMembership().getOwningCluster().getCurrentCoordinator().getId());

        if (!isReplication()) {
            // Availability is read after the local add, so the stored flag reflects whether the
            // new definition came up.
            boolean available = mDelegate.getVirtualGraphInfo(VirtualGraph.term(name)).isAvailable();

            try {
                LOGGER.info("Adding graph {} to the zookeeper", name);
                try {
                    // An overwrite updates the node in place and returns. If the node is missing,
                    // control falls through and the node is created. Without overwrite, creating a
                    // node that already exists fails and is rethrown as DrasatorException.
                    if (overwrite) {
                        mCuratorFramework.setData().forPath(CURATOR_VGS + "/" + name, serialize(new Vg(theDatabaseWithDefault, optionsString, mappings, available)));
                        return;
                    }
                } catch (KeeperException.NoNodeException noExistsEx) {
                    LOGGER.debug("The node {} doesn't exist", CURATOR_VGS + "/" + name);
                }
                // Reached without overwrite, or after an overwrite found no node.
                // creatingParentContainersIfNeeded creates any missing parent as a container node.
                mCuratorFramework.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(CURATOR_VGS + "/" + name, serialize(
                        new Vg(theDatabaseWithDefault, optionsString, mappings, available)));
            } catch (Exception e) {
                LOGGER.warn("Unable to add virtual graph " + name + " to zookeeper.", e);
                throwIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }
    }

    /**
     * Requires a coordinator kernel, enforced by checkState. Each graph known to the delegate is
     * created or overwritten with its current local availability. Nodes for graphs the delegate no
     * longer lists are not deleted here.
     */
    private void syncToZooKeeper() {
        Preconditions.checkState(mKernel != null && mKernel.getMyMembership().isCoordinator());
        try {
            for (VirtualGraphInfo info : mDelegate.getVirtualGraphInfos()) {
                String vgName = info.getName();
                String path = CURATOR_VGS + "/" + vgName;
                byte[] data = serialize(newVgForSerialization(vgName, false));
                if (mCuratorFramework.checkExists().forPath(path) == null) {
                    mCuratorFramework.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(path, data);
                } else {
                    mCuratorFramework.setData().forPath(path, data);
                }
            }
        } catch (Exception e) {
            throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * The graph must exist in the delegate. Options are flattened to a string by
     * PropertiesBuilder, and mappings are the original string. The availability flag is true if
     * forced or if the graph is currently available.
     */
    private Vg newVgForSerialization(final String name, final boolean forceAvailable) {
        IRI iri = VirtualGraph.term(name);
        ExtendedVirtualGraph graph = mDelegate.getGraph(iri);
        String db = graph.getDatabase();
        String props = PropertiesBuilder.propertiesToString(graph.getOptions());
        String mappings = mDelegate.getOriginalMappingsString(name);
        boolean available = forceAvailable || graph.isAvailable();
        return new Vg(db, props, mappings, available);
    }

    /**
     * Writes the marker, version 2, three length-prefixed UTF-8 strings and an int flag. Example:
     * db "*" (1 byte), props "x=1" (3) and 10 bytes of mappings give 8 + 5 + 7 + 14 + 4 = 38
     * bytes. An empty string is written as a zero length with no bytes.
     */
    private static byte[] serialize(final Vg vg) {
        byte[] dbBytes = vg.mDb.getBytes(UTF_8);
        byte[] propsBytes = vg.mProps.getBytes(UTF_8);
        byte[] mappingBytes = vg.mMappings.getBytes(UTF_8);
        ByteBuffer serialized = ByteBuffer.allocate(Integer.BYTES
                * 2 // marker, version number
                + (Integer.BYTES + dbBytes.length)
                + (Integer.BYTES + propsBytes.length)
                + (Integer.BYTES + mappingBytes.length)
                + Integer.BYTES // available flag.
        );
        serialized.putInt(Integer.MAX_VALUE); // marker to distinguish from V1.
        serialized.putInt(2);
        serialized.putInt(dbBytes.length);
        serialized.put(dbBytes);
        serialized.putInt(propsBytes.length);
        serialized.put(propsBytes);
        serialized.putInt(mappingBytes.length);
        serialized.put(mappingBytes);
        serialized.putInt(vg.mAvailable ? 1 : 0);
        return serialized.array();
    }

    /**
     * The first int is either the marker or, in the older layout, the database length. Example of
     * the older layout: [1]["*"][3]["x=1"][mapping bytes to the end]. A marked buffer with any
     * version other than 2 raises IllegalArgumentException.
     */
    private static Vg deserialize(final byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        int dbLenOrMaxInt = bb.getInt();
        if (dbLenOrMaxInt == Integer.MAX_VALUE) {
            int version = bb.getInt();
            switch (version) {
                case 2: return deserializeV2(bb);
                default: throw new IllegalArgumentException("Unsupported serialization version: " + version);
            }
        } else {
            return deserializeV1(bb, dbLenOrMaxInt);
        }
    }

    /**
     * In the older layout the mappings have no length prefix and take every remaining byte. No
     * availability is stored, so the result is always marked available.
     */
    private static Vg deserializeV1(final ByteBuffer bb, final int dbLen) {
        byte[] dbBytes = new byte[dbLen];
        bb.get(dbBytes);
        int propsLen = bb.getInt();
        byte[] propsBytes = new byte[propsLen];
        bb.get(propsBytes);
        int mappingsLen = bb.remaining();
        byte[] mappingsBytes = new byte[mappingsLen];
        bb.get(mappingsBytes);
        return new Vg(new String(dbBytes, UTF_8),
                new String(propsBytes, UTF_8),
                new String(mappingsBytes, UTF_8),
                true);
    }

    /**
     * Every string carries its own length, and any nonzero flag means available. checkArgument
     * rejects trailing bytes, so a buffer longer than its fields fails rather than being partly
     * read.
     */
    private static Vg deserializeV2(final ByteBuffer bb) {
        int dbLen = bb.getInt();
        byte[] dbBytes = new byte[dbLen];
        bb.get(dbBytes);
        int propsLen = bb.getInt();
        byte[] propsBytes = new byte[propsLen];
        bb.get(propsBytes);
        int mappingsLen = bb.getInt();
        byte[] mappingsBytes = new byte[mappingsLen];
        bb.get(mappingsBytes);
        boolean available = bb.getInt() != 0;
        Preconditions.checkArgument(!bb.hasRemaining(), "Should have deserialized the entire buffer");
        return new Vg(new String(dbBytes, UTF_8), new String(propsBytes, UTF_8), new String(mappingsBytes, UTF_8), available);
    }

    /**
     * Holds one stored definition. mAvailable is a boxed Boolean; syncCache compares it to a
     * primitive, which unboxes it.
     */
    private static class Vg {
        final String mDb;
        final String mProps;
        final String mMappings;
        final Boolean mAvailable;

        private Vg(final String db, final String props, final String mappings, final Boolean available) {
            mMappings = mappings;
            mProps = props;
            mDb = db;
            mAvailable = available;
        }
    }

    /**
     * Resyncs every time this member becomes ACTIVE; all other transitions are only logged.
     */
    private class MembershipChangesListener implements ClusterMember.MembershipListener {
        @Override
        public void membershipStateChanges(final ClusterMember.State oldState, final ClusterMember.State newState) {
            if (newState == ClusterMember.State.ACTIVE) {
                syncCache();
            } else {
                LOGGER.info("Ignoring state change from {} to {}", oldState, newState);
            }
        }
    }
}
