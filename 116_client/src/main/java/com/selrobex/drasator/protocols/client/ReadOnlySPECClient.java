/*
 * Restricts a wrapped SPECClient by overriding update, add, remove, removeAll, removeContext,
 * begin, commit and rollback to throw before the delegate is reached. All other calls, including
 * execute, explain, size, export, connect and close, still forward unchanged. The overrides are
 * final, so a subclass cannot restore any of these operations.
 */
package com.selrobex.drasator.protocols.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.StatementSource;

import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.Dataset;

/**
 * <p>A {@link SPECClient} which rejects all write and transaction operations.</p>
 */
public class ReadOnlySPECClient<ConnectionContext> extends DelegatingSPECClient<ConnectionContext> {

	/**
	 * All forwarding behaviour comes from DelegatingSPECClient. This class adds no state of its
	 * own.
	 */
	public ReadOnlySPECClient(final SPECClient<ConnectionContext> theClient) {
		super(theClient);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Boolean update(final ConnectionContext theConnectionContext, final String theQuery, final String theBaseURI, final Map<String, Value> theBindings, final Dataset theDataset) throws ClientException {
		// The exception is the unchecked UnsupportedOperationException, not ClientException, so a
		// caller that catches only ClientException will not catch it. The arguments are ignored
		// and the delegate is never called.
		throw new UnsupportedOperationException("Read only connection");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean add(final ConnectionContext theConnectionContext, final StatementSource theStmtsToAdd) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean remove(final ConnectionContext theConnectionContext, final StatementSource theStmtsToAdd) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean removeAll(final ConnectionContext theConnectionContext) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean removeContext(final ConnectionContext theConnectionContext, final Resource theContextToRemove) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	/**
	 * Refusing begin means no transaction can be opened through this wrapper. Commit and rollback
	 * below are refused in the same way.
	 */
	@Override
	public final ConnectionContext begin(final ConnectionContext theConnectionContext) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	@Override
	public final ConnectionContext commit(final ConnectionContext theConnectionContext) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

	@Override
	public final ConnectionContext rollback(final ConnectionContext theConnectionContext) throws ClientException {
		throw new UnsupportedOperationException("Read only connection");
	}

}
