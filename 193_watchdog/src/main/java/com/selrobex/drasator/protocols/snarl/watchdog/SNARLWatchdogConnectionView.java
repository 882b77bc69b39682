/*
 * Lets a SNARLConnection be used as a WatchdogConnection: canView decides whether the conversion
 * applies, and as wraps the connection in a SNARLWatchdogConnection.
 */
package com.selrobex.drasator.protocols.snarl.watchdog;

import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.watchdog.WatchdogConnection;

/**
 * The view for the SNARLWatchdog connection
 */
final class SNARLWatchdogConnectionView implements ConnectionView<SPECConnection, WatchdogConnection> {
    @Override
    public WatchdogConnection as(final SPECConnection theConn) {
        // The cast throws ClassCastException for a connection that is not a SNARLConnection, so
        // canView should return true before this is called.
        return new SNARLWatchdogConnection((SNARLConnection) theConn);
    }

    @Override
    public boolean canView(final SPECConnection theConnection, final Class<WatchdogConnection> theView) {
        // isAssignableFrom accepts a requested view that is WatchdogConnection itself or any
        // supertype of it.
        return SNARLConnection.class.isInstance(theConnection) && theView.isAssignableFrom(WatchdogConnection.class);
    }
}
