package com.selrobex.drasator.icv.api;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.icv.Constraint;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractICVConnection extends DelegatingConnection implements ICVConnection {
    /**
     * Logger
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractICVConnection.class);

    protected AbstractICVConnection(final AbstractConnection theConnection) {
        super(theConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isValid(final Constraint... theConstraints) throws DrasatorException {
        // Checks only against the local context set; callers needing other contexts use the
        // overload that takes a context set.
        return isValid(ContextSets.LOCAL, theConstraints);
    }   

    @Override
    protected AbstractConnection getConnection() {
        // Narrows the delegate's type, which the constructor only accepts as an
        // AbstractConnection.
        return (AbstractConnection) super.getConnection();
    }

    protected void assertOpen(final String theMessage) throws DrasatorException {
        // A closed connection raises Guava's IllegalStateException with this message, not a
        // DrasatorException.
        Preconditions.checkState(isOpen(), theMessage);
    }
}
