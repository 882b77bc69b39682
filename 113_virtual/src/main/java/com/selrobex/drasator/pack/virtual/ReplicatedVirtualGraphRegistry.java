/*
 * Wraps a local registry so that reads and connections go straight to it, while add and remove run
 * under a cluster admin write lock. Inside the lock the change is applied locally first; then, on
 * the coordinator only, the same call is sent to a remote registry built for each cluster
 * participant. The remote results are handed to PackUtils for processing, and add also records
 * them on the admin transaction.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.impl.RemoteCalls;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.util.AdminWriteLock;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.pack.virtual.protocols.client.ReplicationVirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import it.unibz.inf.ontop.owlrefplatform.core.QuestConnection;

import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link VirtualGraphRegistry} implementation that wraps an existing registry and performs remote
 * registry management operations.
 */
public final class ReplicatedVirtualGraphRegistry implements VirtualGraphRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedVirtualGraphRegistry.class);

    private final DefaultVirtualGraphRegistry mDelegate;

    private final ReplicatedKernel mKernel;

    @Inject
    public ReplicatedVirtualGraphRegistry(@Decorate VirtualGraphRegistry theDelegate, ReplicatedKernel theKernel) {
        mKernel = theKernel;
        // The cast requires the injected delegate to be a DefaultVirtualGraphRegistry; any other
        // type fails here, when the object is built.
        mDelegate = (DefaultVirtualGraphRegistry) theDelegate;
    }

    @Override
    public Iterator<String> getGraphNames() {
        return mDelegate.getGraphNames();
    }

    @Override
    public VirtualGraph getGraph(String theName) {
        return mDelegate.getGraph(theName);
    }


    @Override
    public boolean remove(final String theName) {
        ClusterState aClusterState = mKernel.getState();
        // The try-with-resources releases the admin lock after both the local and the remote
        // steps, even when either one throws.
        try (AdminWriteLock aAdminLock = PackUtils.acquireAdminWriteLock(aClusterState, mKernel.getId())) {
            // The local removal runs before any remote call, and its result, not the remote ones,
            // is what the method returns.
            boolean aResult = mDelegate.remove(theName);
            // Only a lock holder marked as coordinator forwards the call; on other nodes the
            // change is made locally only.
            if (aAdminLock.isCoordinator()) {
                Function<RemoteVirtualGraphRegistry, Boolean> aCallProto = (local) -> local.remove(theName);
                MultiNodeExecutionResult<Boolean> aRemoteResult = RemoteCalls.execute(getRemoteRegistries(), aCallProto, Long.MAX_VALUE);
                PackUtils.processResult(mKernel, "removeGraph", aRemoteResult, new Object[]{theName});
            }
            return aResult;
        }
    }


    @Override
    public void add(final String theName, final String theProps, final String theMappings, boolean theOverwrite) throws DrasatorException {
        ClusterState aClusterState = mKernel.getState();
        try (AdminWriteLock aAdminLock = PackUtils.acquireAdminWriteLock(aClusterState, mKernel.getId())) {
            // If the local add throws, no remote call is made and the lock is still released.
            mDelegate.add(theName, theProps, theMappings, theOverwrite);
            if (aAdminLock.isCoordinator()) {
                Consumer<RemoteVirtualGraphRegistry> aCallProto = (local) -> local.add(theName, theProps, theMappings, theOverwrite);
                MultiNodeExecutionResult<Void> aResult = RemoteCalls.execute(getRemoteRegistries(), aCallProto, Long.MAX_VALUE);
                // Unlike remove, add records the remote outcome on the admin transaction of the
                // cluster state captured before the lock was taken.
                PackUtils.updateAdminTx(aClusterState, aResult);
                // The properties and mappings are replaced by a placeholder string in the argument
                // array, so only the name and the overwrite flag are passed on with the result.
                PackUtils.processResult(mKernel, "addMapping", aResult, new Object[]{theName, "(options and mappings not included)", theOverwrite});
            }
        }
    }

    @Override
    public boolean contains(IRI theURI) {
        return mDelegate.contains(theURI);
    }

    @Override
    public QuestConnection connect(IRI theURI) throws Exception {
        // Connections are opened on the local delegate only, with no lock and no remote call.
        return mDelegate.connect(theURI);
    }

    @Override
    public int size() {
        return mDelegate.size();
    }

    @Override
    public void close() {
        mDelegate.close();
    }

	@Override
	public void syncCache() throws Exception {
		mDelegate.syncCache();
	}
    private List<RemoteVirtualGraphRegistry> getRemoteRegistries() throws DrasatorException {
        // Each participant node is turned into a RemoteVirtualGraphRegistry that carries its id
        // and its admin connection viewed as a virtual graph admin connection.
        Function<? super ClusterNode, RemoteVirtualGraphRegistry> aMapper = (node) -> new RemoteVirtualGraphRegistry(
                node.id(),
                node.getAdminConnection()
                            .as(ReplicationVirtualGraphAdminConnection.class));
        try {
            // The cluster state is read again here rather than reusing the caller's copy, and the
            // collected list is immutable.
            return mKernel.getState().getParticipants().stream().map(aMapper).collect(ImmutableCollectors.toList());
        }
        catch (Exception e) {
            // DrasatorException is rethrown unchanged; any other exception is wrapped in one.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }
}
