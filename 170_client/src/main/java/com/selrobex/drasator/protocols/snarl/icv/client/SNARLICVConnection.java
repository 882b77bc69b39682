/*
 * Adapts a SNARL connection to the ICV connection API. Each operation reads the connection's
 * current context and forwards to an ICVClientImpl built once over the connection's client.
 * Constraint additions and removals arrive as change records through handleConstraintChange. The
 * get, validate and convert methods first assert the connection is open; clearConstraints and
 * handleConstraintChange do not.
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

final class SNARLICVConnection extends AbstractICVConnection implements ICVConnection {

    private final ICVSNARLClient mClient;

    SNARLICVConnection(SNARLConnection theConnection) {
        super(theConnection);

        mClient = new ICVClientImpl(theConnection.getClient());
    }

    @Override
    protected SNARLConnection getConnection() {
        // The constructor only accepts a SNARLConnection and hands it to the superclass, which
        // this cast relies on.
        return (SNARLConnection) super.getConnection();
    }

    protected void handleConstraintChange(Change<ConnectionChangeType, StatementSource> theConstraints) throws DrasatorException {
        try {
            // Any change type other than Remove is sent as an add.
            if (theConstraints.getChangeType() == ConnectionChangeType.Remove) {
                mClient.removeConstraints(getConnection().getContext(), theConstraints.getChange());
            }
            else {
                mClient.addConstraints(getConnection().getContext(), theConstraints.getChange());
            }
        }
        finally {
            // The change's statement source is closed whether the call succeeds or throws, and
            // close errors are swallowed.
            StatementSources.closeQuietly(theConstraints.getChange());
        }
    }

    public void clearConstraints() throws DrasatorException {
        mClient.clearConstraints(getConnection().getContext());
    }

    public Set<Constraint> getConstraints() throws DrasatorException {
        assertOpen("Cannot get constraints from a closed connection");

        // Copying into a HashSet drops duplicate constraints, as judged by Constraint equality,
        // and loses server order.
        return Sets.newHashSet(mClient.getConstraints(getConnection().getContext()));
    }

    public final boolean isValid(Collection<URI> theContexts, Constraint... theConstraints) throws DrasatorException {
        assertOpen("Cannot validate a closed connection");

        return mClient.isValid(getConnection().getContext(), theContexts, theConstraints);
    }

    public final Iteration<ConstraintViolation<BindingSet>, DrasatorException> getViolationBindings(Collection<URI> theContexts, Constraint... theConstraints) throws DrasatorException {
        assertOpen("Cannot validate a closed connection");

        return mClient.getViolationBindings(getConnection().getContext(), theContexts, theConstraints);
    }

    public String convertConstraint(Collection<URI> theActiveGraphs, Constraint theConstraint) throws DrasatorException {
        assertOpen("Closed connection");

        return mClient.convertConstraint(getConnection().getContext(), theActiveGraphs, theConstraint);
    }

}
