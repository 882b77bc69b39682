/*
 * Base class for reasoning commands. It adds a --schema option that supplies the reasoning schema
 * for the connection. It also narrows the Connection passed to execute into a ReasoningConnection
 * and hands that to the subclass's execute(ReasoningConnection).
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;

import io.airlift.command.Option;

/**
 * Command for working with a database
 *
 */
public abstract class ReasoningConnectionCommand extends ConnectionCommand<Void> {

    /**
     * Defaults to the schema named default; getReasoningSchema returns the value unchanged.
     */
    @Option(
        name = "--schema",
        description = "Turn reasoning on with the specified schema."
    )
    public String mSchema = "default";
    
    public ReasoningConnectionCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected String getReasoningSchema() {
        return mSchema;
    }

    /**
     * Declared final so that subclasses cannot skip the conversion; they implement the abstract
     * overload instead.
     */
    @Override
    public final void execute(Connection theConn) throws DrasatorException {
        ReasoningConnection aReasoningConn = null;

        // If the connection cannot be used as a ReasoningConnection, the command fails with a
        // message. The subclass execute is not called.
        try {
            aReasoningConn = theConn.as(ReasoningConnection.class);
        }
        catch (Exception e) {
            throw new CliException(get("reasoning.connection.error"), e);
        }
        
        execute(aReasoningConn);
    }

    protected abstract void execute(final ReasoningConnection theConn) throws DrasatorException;
}
