/*
 * Implements an ICV connection on top of a SNARL connection by forwarding each operation to an
 * ICVClientImpl built around that connection's own client. Every call passes the connection's
 * current context. The base class delivers constraint additions and removals as change objects
 * through handleConstraintChange. The get, validate, violation and conversion calls first check
 * that the connection is open.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ConstraintViolation;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;

final class SNARLICVConnection extends AbstractICVConnection implements ICVConnection {

	private final ICVSNARLClient mClient;

	SNARLICVConnection(final SNARLConnection theConnection) {
		super(theConnection);
		// Created once per connection around the underlying SNARL client, so ICV messages go
		// through that client.
		mClient = new ICVClientImpl(theConnection.getClient());
	}

	@Override
	protected SNARLConnection getConnection() {
		// The cast holds because the constructor only accepts a SNARLConnection as the base
		// connection.
		return (SNARLConnection)super.getConnection();
	}

	@Override
	protected void handleConstraintChange(final Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		try {
			// Every change type other than Remove is sent as an add.
			if (theConstraints.getChangeType() == ConnectionChangeType.Remove) {
				mClient.removeConstraints(getConnection().getContext(), theConstraints.getChange());
			}
			else {
				mClient.addConstraints(getConnection().getContext(), theConstraints.getChange());
			}
		}
		finally {
			// The change's statement source is closed whether the request succeeds or throws, so
			// its stream is released after one use.
			StatementSources.closeQuietly(theConstraints.getChange());
		}
	}

	@Override
	public void clearConstraints() throws DrasatorException {
		mClient.clearConstraints(getConnection().getContext());

	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		assertOpen("Cannot get constraints from a closed connection");
		// Copying into a HashSet drops constraints that are equal under Constraint's equality.
		return Sets.newHashSet(mClient.getConstraints(getConnection().getContext()));
	}

	@Override
	public final boolean isValid(final Collection<IRI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		assertOpen("Cannot validate a closed connection");
		getConnection().size();
		return mClient.isValid(getConnection().getContext(), theContexts, theConstraints);
	}

	@Override
	public final CloseableIterator<ConstraintViolation<BindingSet>> getViolationBindings(final Collection<IRI> theContexts, final Constraint... theConstraints)
			throws DrasatorException {
		assertOpen("Cannot validate a closed connection");
		return mClient.getViolationBindings(getConnection().getContext(), theContexts, theConstraints);
	}

	@Override
	public String convertConstraint(final Collection<IRI> theActiveGraphs, final Constraint theConstraint) throws DrasatorException {
		assertOpen("Closed connection");
		return mClient.convertConstraint(getConnection().getContext(), theActiveGraphs, theConstraint);
	}
}
