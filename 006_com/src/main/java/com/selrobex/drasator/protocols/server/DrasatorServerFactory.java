/*
 * Wraps an injected server factory so that servers for a local in-process address share one stored
 * instance. Servers for any other address come fresh from the wrapped factory on each call.
 */
package com.selrobex.drasator.protocols.server;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.google.common.util.concurrent.Atomics;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.netty.channel.local.LocalAddress;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReference;

@Singleton
public final class DrasatorServerFactory implements ServerFactory {

    /**
     * The actual server factory we're wrapping.
     */
    private final ServerFactory mServerFactory;

    /**
     * Static, so the embedded server is shared by every instance of this factory in the class
     * loader, not just by this singleton.
     */
    private static final AtomicReference<Server> mEmbeddedServer = Atomics.newReference();

    @Inject
    public DrasatorServerFactory(ServerFactory theServerFactory) {
        mServerFactory = theServerFactory;
    }

    public Server createEmbeddedServer(SocketAddress theAddress, Options theOptions) {
        // If two threads both see null, each builds a server but compareAndSet keeps only the
        // first, and both return the stored one. After that, later calls ignore their address and
        // options.
        if (mEmbeddedServer.get() == null) {
            mEmbeddedServer.compareAndSet(null, mServerFactory.createServer(theAddress, theOptions));
        }

        return mEmbeddedServer.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Server createServer(SocketAddress theAddress, Options theOptions) {
        if (theAddress instanceof LocalAddress) {
            return createEmbeddedServer(theAddress, theOptions);
        }
        else {
            return mServerFactory.createServer(theAddress, theOptions);
        }
    }
}
