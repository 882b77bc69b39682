package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.openrdf.model.ConstrainedGraph;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.StatementImpl;

/**
 * <p>Default implementation of the Adder.</p>
 */
public final class AdderImpl implements Adder {

    /**
     * The connection which manages all changes, etc.
     */
    private AbstractConnection mConnection;

    /**
     * Create a new AdderImpl
     *
     * @param theConnection the connection which keeps track of all changes
     */
    public AdderImpl(AbstractConnection theConnection) {
        mConnection = theConnection;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Adder statement(final Statement theStmt) throws DrasatorException {
        // The statement's single context becomes a one-element varargs array, so even a null
        // context takes the per-context loop and yields a ContextStatementImpl with a null
        // context.
        return statement(theStmt.getSubject(), theStmt.getPredicate(), theStmt.getObject(), theStmt.getContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Adder statement(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) throws DrasatorException {
        // Runs before argument validation, so a closed connection always fails with
        // IllegalStateException, even for null arguments.
        assertOpenConnection();

        if (theSubj == null) {
            throw new DrasatorException("Cannot add a statement with a null subject");
        }
        else if (thePred == null) {
            throw new DrasatorException("Cannot add a statement with a null predicate");
        }
        else if (theObj == null) {
            throw new DrasatorException("Cannot add a statement with a null object");
        }

        // TODO potentially cache to see about reducing GC pressure, or use a thread-local buffer
        // but for now will leave it be

        Graph aGraph = Graphs.newGraph();

        // Under strict parsing the buffer rejects invalid literals as they are added; the
        // constraint exception is rethrown as DrasatorException and nothing reaches the connection.
        if (mConnection.isStrictParsing()) {
            aGraph = ConstrainedGraph.of(aGraph, ConstrainedGraph.onlyValidLiterals());
        }

        try {
            // One copy of the triple is made per context: two contexts give two statements. With
            // no contexts, a single context-free statement is added.
            if (theContexts != null && theContexts.length > 0) {
                for (Resource aCxt : theContexts) {
                    aGraph.add(new ContextStatementImpl(theSubj, thePred, theObj, aCxt));
                }
            }
            else {
                aGraph.add(new StatementImpl(theSubj, thePred, theObj));
            }
        }
        catch (ConstrainedGraph.StatementViolatedConstraintException e) {
            throw new DrasatorException(e);
        }

        // The whole buffer is applied as one Add change, so a validation failure on any copy
        // applies none of them.
        mConnection.apply(Change.of(ConnectionChangeType.Add, new MemoryStatementSource(aGraph)));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Adder graph(final Graph theGraph, final Resource... theContexts) throws DrasatorException {
        assertOpenConnection();

        Graph aGraph = Graphs.newGraph();

        if (mConnection.isStrictParsing()) {
            aGraph = ConstrainedGraph.of(aGraph, ConstrainedGraph.onlyValidLiterals());
        }

        try {
            if (theContexts != null && theContexts.length > 0) {
                for (Resource aCxt : theContexts) {
                    // Every statement of theGraph is re-tagged with each given context. Without
                    // contexts, statements keep whatever context they already carry.
                    aGraph.addAll(Graphs.withContext(theGraph, aCxt));
                }
            }
            else {
                aGraph.addAll(theGraph);
            }
        }
        catch (ConstrainedGraph.StatementViolatedConstraintException e) {
            throw new DrasatorException(e);
        }

        mConnection.apply(Change.of(ConnectionChangeType.Add, new MemoryStatementSource(aGraph)));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IO io() throws DrasatorException {
        assertOpenConnection();

        // Statements read through this IO are applied to the connection as Add changes by
        // AddChangesHandler.
        return new IOImpl(mConnection, new AddChangesHandler());
    }

    /**
     * Return the enclosing connection, after checking it is still open
     */
    public Connection done() throws DrasatorException {
        assertOpenConnection();
        return mConnection;
    }

    /**
     * Ensure the connection is still open
     */
    private void assertOpenConnection() throws DrasatorException {
        // Throws the unchecked IllegalStateException, not the declared DrasatorException.
        if (!mConnection.isOpen()) {
            throw new IllegalStateException("Enclosing connection has been closed, cannot complete add operation");
        }
    }

    /**
     * A listener which notifies the connection whenever an IO changeset is processed
     */
    private class AddChangesHandler implements IOImpl.IOListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void processChange(final Object theSrc) throws DrasatorException {
            mConnection.apply(Change.of(ConnectionChangeType.Add, theSrc));
        }
    }

}
