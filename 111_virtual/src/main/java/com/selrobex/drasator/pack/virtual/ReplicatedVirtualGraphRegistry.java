/*
 * Decorates a `DefaultVirtualGraphRegistry` so that graph additions and removals are repeated on
 * the other cluster nodes, while lookups, connections, size, cache sync and close act only on the
 * local delegate. `add` and `remove` first call `PackUtils.assertCanPerform` and then apply the
 * change locally. Only if that call returned true do they build one `RemoteVirtualGraphRegistry`
 * proxy per active participant and run the same operation on all of them through
 * `RemoteCalls.execute`. The combined outcome goes to `PackUtils.processResult` along with an
 * operation label and the arguments.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.inject.Decorate;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.impl.RemoteCall;
import com.selrobex.drasator.pack.replication.impl.RemoteCalls;
import com.selrobex.drasator.pack.replication.tx.MultiNodeExecutionResult;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.pack.virtual.protocols.client.ReplicationVirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import it.unibz.krdb.obda.owlrefplatform.core.QuestConnection;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.openrdf.model.IRI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A registry which performs all administrative additions/removals on all nodes.  Queries on virtual graphs are only
 * performed locally.</p>
 *
 */
public final class ReplicatedVirtualGraphRegistry implements VirtualGraphRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReplicatedVirtualGraphRegistry.class);

	private final DefaultVirtualGraphRegistry mDelegate;

	private final Pack mPack;
	private final Kernel mKernel;

	@Inject
	public ReplicatedVirtualGraphRegistry(@Decorate VirtualGraphRegistry theDelegate, Pack thePack, Kernel theKernel) {
		mKernel = theKernel;
		// The injected delegate must really be a `DefaultVirtualGraphRegistry`, since `syncCache`
		// is called on that type; any other implementation makes this cast throw
		// `ClassCastException` at construction.
		mDelegate = (DefaultVirtualGraphRegistry) theDelegate;
		mPack = thePack;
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

		// The returned flag decides whether this node sends the change on to the others; when it
		// is false the change is only made locally.
		boolean isCoordinator = PackUtils.assertCanPerform(mPack);

		// The local removal happens before any remote call, and its result is what the method
		// returns, whatever the remote nodes report.
		boolean aResult = mDelegate.remove(theName);

		if (isCoordinator) {

			// remote calls run without a timeout
			final Function<RemoteVirtualGraphRegistry, RemoteCall<RemoteVirtualGraphRegistry, Boolean>> aCallProto = (theRemoteRegistry) -> new RemoteCall<RemoteVirtualGraphRegistry, Boolean>(theRemoteRegistry) {
				@Override
				public Boolean call() throws Exception {
					return theRemoteRegistry.remove(theName);
				}
			};

			// The proxy list is rebuilt on every call, so it follows the cluster state at the time
			// of this removal.
			MultiNodeExecutionResult<RemoteVirtualGraphRegistry, Boolean> aRemoteResult = RemoteCalls.execute(getRemoteRegistries(),
			                                                                                                  aCallProto,
			                                                                                                  Long.MAX_VALUE);

			// Passes the per-node outcomes to `processResult` with the label "removeGraph" and the
			// graph name as its only argument.
			PackUtils.processResult(mPack, mKernel, "removeGraph", aRemoteResult, new Object[] { theName });
		}

		return aResult;
	}

	@Override
	public void add(final String theName, final String theProps, final String theMappings, final boolean theOverwrite) throws DrasatorException {

		boolean isCoordinator = PackUtils.assertCanPerform(mPack);

		// If the local add throws, the exception leaves the method before any remote node is
		// contacted.
		mDelegate.add(theName, theProps, theMappings, theOverwrite);

		if (isCoordinator) {

			// remote calls run without a timeout
			final Function<RemoteVirtualGraphRegistry, RemoteCall<RemoteVirtualGraphRegistry, Void>> aCallProto = (theRemoteRegistry) -> new RemoteCall<RemoteVirtualGraphRegistry, Void>(theRemoteRegistry) {
				@Override
				public Void call() throws Exception {
					// Each remote node gets the raw properties and mapping text, which
					// `RemoteVirtualGraphRegistry.add` parses again on its side.
					theRemoteRegistry.add(theName, theProps, theMappings, theOverwrite);
					return null;
				}
			};

			MultiNodeExecutionResult<RemoteVirtualGraphRegistry, Void> aResult = RemoteCalls.execute(getRemoteRegistries(),
			                                                                                         aCallProto,
			                                                                                         Long.MAX_VALUE);

			// The properties and mapping text are replaced here by a placeholder string, so only
			// the name and the overwrite flag reach `processResult` as real values.
			PackUtils.processResult(mPack, mKernel, "addMapping", aResult, new Object[] { theName,
			                                                                              "(options and mappings not included)",
			                                                                              theOverwrite });
		}
	}

	@Override
	public void add(Path thePropsFile, Path theMappingsFile) throws DrasatorException {
		// Adding from files is not supported by this registry; every call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(IRI theURI) {
		return mDelegate.contains(theURI);
	}

	@Override
	public QuestConnection connect(IRI theURI) throws Exception {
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

	/**
	 * Runs only on the local delegate and is not sent to any other node.
	 */
	public void syncCache() throws Exception {
		mDelegate.syncCache();
	}

	/**
	 * Builds an immutable list with one proxy per active participant in the current cluster state.
	 * A DrasatorException is rethrown as it is, and any other exception is wrapped.
	 */
	private List<RemoteVirtualGraphRegistry> getRemoteRegistries() throws DrasatorException {
		// The node's admin connection is asked for its `ReplicationVirtualGraphAdminConnection`
		// view, which the proxy then uses under its node's id.
		Function<? super ClusterNode, RemoteVirtualGraphRegistry> aMapper = (theNode) -> {
			return new RemoteVirtualGraphRegistry(theNode.id(),
			                                      (VirtualGraphAdminConnection) theNode.getAdminConnection()
			                                             .as(ReplicationVirtualGraphAdminConnection.class));
		};

		try {
			return mPack.getClusterState()
			            .getActiveParticipants()
			            .stream()
			            .map(aMapper)
			            .collect(ImmutableCollectors.toList());
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
}
