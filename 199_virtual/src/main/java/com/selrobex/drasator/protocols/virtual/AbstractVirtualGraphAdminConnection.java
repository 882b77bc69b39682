/*
 * Forwards virtual graph management calls (list, fetch, add, update, remove) from a wrapped admin
 * connection to a virtual graph client built from that connection's stateful admin client. The
 * constructor stores the stateful client first and then passes it to the subclass factory, so both
 * fields rely on the same stateful client. Each operation reads the stateful client's context at
 * call time, hands it with its own arguments to the virtual graph client, and turns any
 * ClientException into a DrasatorException.
 */
package com.selrobex.drasator.protocols.virtual;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnectionImpl;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

import java.util.Collection;
import java.util.Properties;

import org.openrdf.model.Statement;

/**
 * <p>Abstract base for virtual graph admin connections, delegating the virtual graph operations to a {@link VirtualGraphAdminClient}</p>
 */
public abstract class AbstractVirtualGraphAdminConnection extends DelegatingAdminConnection implements VirtualGraphAdminConnection {

	/**
	 * Built by the subclass factory during construction, and every graph operation below goes
	 * through it.
	 */
	protected final VirtualGraphAdminClient<SPECMessageContext> mVirtualGraphClient;
	/**
	 * Supplies the context passed as the first argument on every virtual graph call.
	 */
	protected final StatefulAdminClient<SPECMessageContext> mStatefulAdminClient;

	protected AbstractVirtualGraphAdminConnection(final AdminConnectionImpl theConnection) {
		super(theConnection);
		mStatefulAdminClient = theConnection.getClient();
		// This call runs before any subclass constructor body or field initializer, so the factory
		// implementation must not depend on subclass state.
		mVirtualGraphClient = createVirtualGraphAdminClient(mStatefulAdminClient);
	}

	public abstract VirtualGraphAdminClient createVirtualGraphAdminClient(final StatefulAdminClient theClient);

	@Override
	public Collection<String> getGraphs() throws DrasatorException {
		try {
			// The context is fetched on each call rather than stored, so each request carries
			// whatever context the stateful client holds at that moment.
			return mVirtualGraphClient.getGraphs(mStatefulAdminClient.getContext());
		}
		catch (ClientException e) {
			// ClientException is rethrown as DrasatorException so callers only see the interface's
			// declared exception. Every method here follows the same pattern.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public VirtualGraph getGraph(final String theName) throws DrasatorException {
		try {
			return mVirtualGraphClient.getGraph(mStatefulAdminClient.getContext(), theName);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public boolean removeGraph(final String theName) throws DrasatorException {
		try {
			return mVirtualGraphClient.removeGraph(mStatefulAdminClient.getContext(), theName);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public void addGraph(final String theName, final Properties theProps, final Iterable<Statement> theMappings) throws DrasatorException {
		try {
			mVirtualGraphClient.addGraph(mStatefulAdminClient.getContext(), theName, theProps, theMappings);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

	@Override
	public void updateGraph(final String theName, final Properties theProps, final Iterable<Statement> theStatements) throws DrasatorException {
		try {
			mVirtualGraphClient.updateGraph(mStatefulAdminClient.getContext(), theName, theProps, theStatements);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}
}
