package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.watchdog.WatchdogConnection;

import java.util.Map;

/**
 * A connection wrapper which maps {@link WatchdogConnection} operations into the equivalent java client operations.
 */
public class SNARLWatchdogConnection extends DelegatingConnection implements WatchdogConnection {

    /**
     * The delegate client
     */
    private final WatchdogClient mWatchdogClient;

    /**
     * Create a new {@link WatchdogConnection} wrapper around the provided {@code theConnection} which allows java clients to invoke {@link
     * WatchdogClient} operations.
     *
     * @param theConnection a connection
     */
    public SNARLWatchdogConnection(final SNARLConnection theConnection) {
        super(theConnection);

        // The watchdog client wraps this connection's own SNARL client, so watchdog requests use
        // the same underlying client.
        mWatchdogClient = new WatchdogClientImpl(theConnection.getClient());
    }

    @Override
    protected SNARLConnection getConnection() {
        // The constructor only ever hands a SNARLConnection to the superclass, which this cast
        // relies on.
        return (SNARLConnection) super.getConnection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getDBMS() throws DrasatorException {
        // Each call sends the connection's current context, read at call time, with the request.
        return mWatchdogClient.getDBMS(getConnection().getContext());
    }

}
