/*
 * Base class for commands that need a reasoning connection. It converts the plain connection with
 * as(ReasoningConnection.class) and passes it to the subclass execute. If the conversion throws,
 * an error message is printed instead.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;

public abstract class ReasoningConnectionCommand extends ConnectionCommand<Void> {

    public ReasoningConnectionCommand(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    /**
     * Always true, so every subclass is flagged as needing reasoning.
     */
    protected boolean isReasoningEnabled() {
        return true;
    }


    @Override
    public final void execute(final Connection theConn) throws DrasatorException {
        ReasoningConnection aReasoningConn = null;
        try {
            // Any exception from the conversion prints a message, and the method returns without
            // running the subclass.
            aReasoningConn = theConn.as(ReasoningConnection.class);
        } catch (Exception e) {
            System.out.println(get("reasoning.connection.error"));
            return;
        }

        execute(aReasoningConn);
    }

    protected abstract void execute(ReasoningConnection theConnection) throws DrasatorException;

}
