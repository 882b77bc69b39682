/*
 * Makes virtual-graph registry changes run both locally and on other cluster members, while reads
 * go straight to the wrapped default registry. Queries, close and syncCache just delegate. Remove
 * and add each build a Replicate admin action with a local step on the delegate and a remote step
 * on a VirtualGraphAdminConnection, and record the finished admin transaction on the
 * ReplicatedKernel. Any failure reaches callers as a DrasatorException. The remote add step reads
 * the graph back from this registry, so the graph must already be registered locally by the time
 * that step runs.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.ReplicatedKernel;
import com.selrobex.drasator.pack.replication.tx.Replicate;
import com.selrobex.drasator.pack.replication.tx.ReplicatedActionResult;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.util.Iterator;

import org.openrdf.model.IRI;

/**
 * <p>
 * Decorator for the {@link VirtualGraphRegistry} which adds the mutation operations to the Tx broadcasting mechanism.
 * </p>
 *
 */
public final class ReplicatedVirtualGraphRegistry implements VirtualGraphRegistry {

	/**
	 * Concrete type is kept so the undecorated registry is called directly, without going back
	 * through replication.
	 */
	private final DefaultVirtualGraphRegistry mDelegate;

	private final ReplicatedKernel mKernel;

	@Inject
	public ReplicatedVirtualGraphRegistry(@Decorate VirtualGraphRegistry theDelegate, ReplicatedKernel theKernel) {
		mKernel = theKernel;

		// The cast requires the Decorate binding to resolve to DefaultVirtualGraphRegistry; any
		// other implementation fails here with ClassCastException.
		mDelegate = (DefaultVirtualGraphRegistry) theDelegate;
	}

	@Override
	public Iterator<String> getGraphNames() {
		return mDelegate.getGraphNames();
	}

	@Override
	public ExtendedVirtualGraph getGraph(IRI theIRI) {
		return mDelegate.getGraph(theIRI);
	}

	@Override
	public boolean remove(String theName) {
		try {
			// The local step removes from the delegate, the remote step asks the member's
			// connection to remove the same name, and onComplete lets the kernel record this as
			// its latest admin transaction.
			ReplicatedActionResult<Boolean> aResult = Replicate.admin(mKernel.getMyMembership(),
			                                                          m -> m.getAdminConnection().as(VirtualGraphAdminConnection.class))
			                                                    .name("removeVirtualGraph")
			                                                    .local(() -> mDelegate.remove(theName))
			                                                    .remoteCall(r -> r.removeGraph(theName))
			                                                    .onComplete(mKernel::updateLastAdminTx)
			                                                    .build()
			                                                    .executeAndClose();

			// An absent local result is reported as false, the same as the name not being found.
			return aResult.getLocalResult().orElse(false);
		}
		catch (Exception e) {
			// DrasatorException is rethrown unchanged; any other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	@Override
	public void add(String theName, String theProps, String theMappings, boolean theOverwrite) throws DrasatorException {
		try {
			// The local step gets the raw property and mapping strings, but the remote step sends
			// the parsed graph read back from this registry.
			Replicate.admin(mKernel.getMyMembership(),
			                m -> m.getAdminConnection().as(VirtualGraphAdminConnection.class))
			         .name("addVirtualGraph")
			         .local(() -> mDelegate.add(theName, theProps, theMappings, theOverwrite))
			         .remoteCall(r -> add(r, theName, theOverwrite))
			         .onComplete(mKernel::updateLastAdminTx)
			         .build()
			         .executeAndClose();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	public void add(VirtualGraphAdminConnection theConn, String theName, boolean theOverwrite) throws DrasatorException {
		// fetch the locally registered graph so its options and mappings can be sent to the remote member
		final VirtualGraph aVirtualGraph = getGraph(Values.iri("virtual://" + theName));
		// With overwrite set, the remote member updates the existing graph instead of adding a new
		// one.
		if (theOverwrite) {
			theConn.updateGraph(theName, aVirtualGraph.getOptions(), aVirtualGraph.getMappings());
		}
		else {
			theConn.addGraph(theName, aVirtualGraph.getOptions(), aVirtualGraph.getMappings());
		}
	}

	@Override
	public boolean contains(IRI theURI) {
		return mDelegate.contains(theURI);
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
}
