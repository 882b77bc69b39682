/*
 * Common base for the reasoning server functions. It keeps the connection handling of
 * KernelServerFunction and changes only how a connection's context is prepared, so every subclass
 * calling getConnection asks for a reasoning connection.
 */
package com.selrobex.drasator.protocols.snarl.reasoning.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.SPECProtocol;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.google.inject.Inject;
import com.google.inject.Provider;

public abstract class SNARLReasoningServerFunction extends KernelServerFunction {
    @Inject
    SNARLReasoningServerFunction(Provider<Kernel> theKernel) {
        super(theKernel);
    }

    @Override
    protected DatabaseConnection getConnection(SPECMessageContext theContext, boolean theAssertReadPerms) {
        // override the context so that we always try to get a reasoner connection
        if (!theContext.get(SPECProtocol.REASONING_ENABLED)) {
            // When the flag is off, the context is rebuilt through its builder with reasoning set
            // to true before being passed up, and the permission flag is forwarded unchanged.
            return super.getConnection(theContext.toBuilder().reasoning(true).build(), theAssertReadPerms);
        }
        else {
            return super.getConnection(theContext, theAssertReadPerms);
        }
    }
}
