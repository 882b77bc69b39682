/*
 * Plugs virtual graph support into the database's connectable framework. It holds the kernel, the
 * secured and unsecured graph registries, the service and the transparency flag, and
 * openConnection hands them, with connections taken from the ConnectionContext, to a new
 * VirtualGraphConnectableConnection. dependsOn names the index and reasoner connectables, whose
 * connections openConnection then looks up in the context. initialize and close only set lifecycle
 * flags, and initialize fails once close has been called.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableOrder;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.reasoning.ConnectableReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.google.common.base.Preconditions;

/**
 * A {@link Connectable} implementation which handles the internals of virtual graph integration with Drasator.
 *
 */
final class VirtualGraphConnectable implements Connectable {

    private final Kernel mKernel;

    private final VirtualGraphRegistry mSecuredRegistry;

    private final VirtualGraphRegistry mUnsecuredRegistry;

    private final VirtualGraphService mService;

    private final boolean mVirtualTransparency;

    /**
     * Once set by close it is never cleared, so a closed instance can never be initialized again.
     */
    private boolean mClosed = false;

    /**
     * Set by initialize but read nowhere else here, so calling initialize repeatedly has no
     * further effect.
     */
    private boolean mInitialized = false;


    VirtualGraphConnectable(Kernel theKernel, VirtualGraphRegistry theSecuredRegistry, VirtualGraphRegistry theUnSecuredRegistry, VirtualGraphService theService, boolean virtualTransparency) {
        mKernel = theKernel;
        mSecuredRegistry = theSecuredRegistry;
        mUnsecuredRegistry = theUnSecuredRegistry;
        mService = theService;
        mVirtualTransparency = virtualTransparency;
    }

    @Override
    public void initialize() {
        // Throws IllegalStateException after close, even if initialize had already run.
        Preconditions.checkState(!mClosed, "Cannot initialize a closed icv database");

        if (!mInitialized) {
            mInitialized = true;
        }
    }

    @Override
    public void close() {
        if (!mClosed) {
            mClosed = true;
        }
    }

    @Override
    public ConnectableOrder dependsOn() {
        // The index connection read by openConnection is required, so this dependency must stay
        // for openConnection to find it in the context.
        return ConnectableOrder.ofClasses(ConnectableIndex.class, ConnectableReasoner.class);
    }

    @Override
    public ConnectableConnection openConnection(ConnectionContext theContext) {
        // The reasoner connection is optional: when the context has none, null is passed on and
        // the connection skips reasoner setup in optimize.
        ReasonerConnection reasonerConn = theContext.get(ConnectableReasonerConnection.class)
                .map(ConnectableReasonerConnection::getReasonerConnection)
                .orElse(null);

        // The database name is required and its toString is used; a missing name throws
        // IllegalArgumentException, while a missing index connection below throws
        // IllegalStateException.
        String name = theContext.get("name")
                .orElseThrow(() -> new IllegalArgumentException("ConnectionContext missing name"))
                .toString();

        ConnectableIndexConnection connectableIndexConnection =  theContext.get(ConnectableIndexConnection.class)
                .orElseThrow(IllegalStateException::new);

        // Each call builds a new connection, so per-connection state such as the closed flag is
        // not shared.
        return new VirtualGraphConnectableConnection(mKernel, mSecuredRegistry, mUnsecuredRegistry, mService, connectableIndexConnection, mVirtualTransparency, reasonerConn, name);
    }
}
