/*
 * Applies update operations to a database connection by acting as an RDF handler. start begins a
 * transaction on the connection and end commits it. Between them, each operation must be bracketed
 * by startOperation and endOperation, which record its type in mOperation. handle then sends each
 * statement to the adder or remover according to that type.
 */
package com.selrobex.drasator.api.update;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Remover;
import com.google.common.base.Preconditions;

import com.drasator.stark.Statement;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFHandlerException;

public class UpdateExecutor extends AbstractRDFHandler implements UpdateHandler {

    private final Connection mConnection;
    private final Adder mAdder;
    private final Remover mRemover;

    /**
     * Null means no operation is open. Otherwise it holds the type of the open operation, which
     * handle reads to route statements.
     */
    protected UpdateOperation.Type mOperation = null;

    public UpdateExecutor(Connection theConnection) throws DrasatorException {
        mConnection = theConnection;
        mAdder = theConnection.add();
        mRemover = theConnection.remove();
    }

    @Override
    public void start() throws RDFHandlerException {
        try {
            mConnection.begin();
        }
        catch (DrasatorException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void end() throws RDFHandlerException {
        try {
            mConnection.commit();
        }
        catch (DrasatorException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void handle(Statement st) throws RDFHandlerException {
        try {
            // handle is only valid between startOperation and endOperation, because a null
            // mOperation cannot be switched on.
            switch (mOperation) {
                case ADD:
                    mAdder.statement(st);
                    break;
                case REMOVE:
                    mRemover.statement(st);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid action type.");
            }
        }
        catch (DrasatorException e) {
            // The store failure is wrapped to fit the handler signature; Updates.execute wraps it
            // again as a DrasatorException.
            throw new RDFHandlerException("There was a problem executing the operation", e);
        }
    }

    @Override
    public void startOperation(UpdateOperation theOperation) {
        // Operations cannot nest: a second start before endOperation fails with
        // IllegalStateException.
        Preconditions.checkState(mOperation == null, "%s have already been started",
                                 mOperation);

        Preconditions.checkArgument(theOperation.getUnboundParameters().isEmpty(), "Cannot execute an operation with unbound parameters", theOperation.getUnboundParameters());

        mOperation = theOperation.getType();
    }

    @Override
    public void endOperation(UpdateOperation theOperation) {
        // Only the type is compared, so ending a different ADD operation while an ADD is open
        // passes.
        Preconditions.checkState(mOperation == theOperation.getType(),"%s have not been started yet",
                                 theOperation);

        // Clearing the type lets the next startOperation pass its check.
        mOperation = null;
    }
}
