/*
 * Gives a SNARL connection the integrity constraint operations by forwarding each one to an
 * ICVClientImpl built from that connection's client, always passing the connection's current
 * context. Constraint changes reported by the base class are sent as add or remove requests, and
 * the change's statement source is closed afterward. Reading, validating, listing violations and
 * converting first check that the connection is open, then delegate directly.
 */
package com.selrobex.drasator.protocols.snarl.icv.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.iterations.Iteration;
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

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;

/**
 * SNARL Client AbstractICVConnection
 *
 */
final class SNARLICVConnection extends AbstractICVConnection implements ICVConnection {

	/**
	 * The client for communicating ICV information to the server
	 */
	private final ICVSNARLClient mClient;

	/**
	 * Constructor
	 *
	 */
	SNARLICVConnection(final SNARLConnection theConnection) {
		super(theConnection);

		// The ICV client reuses the connection's own SNARL client, so ICV requests travel over the
		// same link as the connection's other requests.
		mClient = new ICVClientImpl(theConnection.getClient());
	}

	/**
	 * Return the underlying connection
	 * 
	 * @return	the conenction
	 */
	@Override
	protected SNARLConnection getConnection() {
		// The cast relies on the constructor having passed a SNARLConnection to the base class.
		return (SNARLConnection) super.getConnection();
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.icv.api.AbstractICVConnection#handleConstraintChange(com.selrobex.common.base.Change)
	 */
	@Override
	protected void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
		try {
			// Any change type other than Remove is sent to the server as an add.
			if (theConstraints.getChangeType() == ConnectionChangeType.Remove) {
				mClient.removeConstraints(getConnection().getContext(), theConstraints.getChange());
			}
			else {
				mClient.addConstraints(getConnection().getContext(), theConstraints.getChange());
			}
		}
		finally {
			// The source is closed whether the request succeeds or fails, and closing quietly
			// keeps a close error from hiding the request's exception.
			StatementSources.closeQuietly(theConstraints.getChange());
		}
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.icv.api.AbstractICVConnection#clearConstraints()
	 */
	@Override
	public void clearConstraints() throws DrasatorException {
		mClient.clearConstraints(getConnection().getContext());
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.icv.api.AbstractICVConnection#getConstraints()
	 */
	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		assertOpen("Cannot get constraints from a closed connection");

		// Collecting into a HashSet drops constraints that are equal to one another.
		return Sets.newHashSet(mClient.getConstraints(getConnection().getContext()));
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.icv.api.AbstractICVConnection#isValid(java.util.Collection, com.selrobex.drasator.icv.Constraint[])
	 */
	@Override
	public final boolean isValid(final Collection<URI> theContexts, final Constraint... theConstraints) throws DrasatorException {
		assertOpen("Cannot validate a closed connection");

		// theContexts becomes the active graph list of the request, and a null value makes
		// executeICV throw IllegalArgumentException.
		return mClient.isValid(getConnection().getContext(), theContexts, theConstraints);
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.icv.api.AbstractICVConnection#getViolationBindings(java.util.Collection, com.selrobex.drasator.icv.Constraint[])
	 */
	@Override
	public final Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(final Collection<URI> theContexts,
																								   final Constraint... theConstraints) throws DrasatorException {
		assertOpen("Cannot validate a closed connection");

		// The returned iteration is the one the server streams back in its ViolationsResult reply.
		return mClient.getViolationBindings(getConnection().getContext(), theContexts, theConstraints);
	}

	@Override
	public String convertConstraint(final Collection<URI> theActiveGraphs, final Constraint theConstraint) throws DrasatorException {
		assertOpen("Closed connection");
		return mClient.convertConstraint(getConnection().getContext(), theActiveGraphs, theConstraint);
	}
}
