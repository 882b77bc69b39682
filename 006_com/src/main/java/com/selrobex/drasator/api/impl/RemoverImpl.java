/*
 * Turns removal requests into Change objects applied to the connection, using the Remove,
 * RemoveContext and RemoveAll change types. A fully bound triple is removed directly, one
 * statement per given context; a partial pattern is first resolved through a Getter and its
 * matches are removed, while a pattern with nothing bound becomes a context removal or a removal
 * of everything. Graphs are copied, optionally re-contexted, before removal, and IO input is
 * routed through a listener that emits Remove changes.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Change;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.model.SetGraph;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.Remover;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>Implementation of the Remover interface</p>
 *
 */
public final class RemoverImpl implements Remover {

	/**
	 * The ValueFactory used to create statements
	 */
	private static final ValueFactory VF = DrasatorValueFactory.instance();

	/**
	 * The connection which manages all changes, etc.
	 */
	private AbstractConnection mConnection;

    /**
     * Create a new RemoverImpl
     *
     * @param theConnection a connection
     */
	public RemoverImpl(final AbstractConnection theConnection) {
		// The connection receives every change this remover produces.
		mConnection = theConnection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover statement(final Statement theStatement) throws DrasatorException {
		// The statement's context travels as a one-element varargs array, even when it is null; a
		// null context then reaches createStatement for a full triple, or becomes Contexts.DEFAULT
		// through context() when the triple fields are all null.
		return statements(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject(), theStatement.getContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover statements(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) throws DrasatorException {
        assertOpenConnection();

        // With subject, predicate and object all null, nothing is queried: the request becomes
        // whole-context or whole-store removal.
        if (theSubj == null && thePred == null && theObj == null) {
            if (theContexts == null || theContexts.length == 0) {
                // Without contexts, the empty pattern means removing every statement.
                all();
            }
            else {
                for (Resource aCxt : theContexts) {
                    // Each listed context is cleared separately, with a null entry mapped to
                    // Contexts.DEFAULT by context().
                    context(aCxt);
                }
            }

            return this;
        }
        else if (theSubj != null && thePred != null && theObj != null) {
            // fully bound triple: remove it directly, once per given context
            Graph aGraph = new SetGraph();

            // With no contexts the statement is built without one; otherwise one copy of the
            // triple is added per context, so three contexts yield three statements in one change.
            if (theContexts == null || theContexts.length == 0) {
                aGraph.add(VF.createStatement(theSubj, thePred, theObj));
            }
            else {
                for (Resource aCxt : theContexts) {
                    aGraph.add(VF.createStatement(theSubj, thePred, theObj, aCxt));
                }
            }

	        mConnection.apply(Change.of(ConnectionChangeType.Remove ,new MemoryStatementSource(aGraph)));
        }
        else {
            // If we don't have a non-null SPO then we need to do some work first
	        Getter aGetter = mConnection.get().subject(theSubj).predicate(thePred).object(theObj);
            if (theContexts == null || theContexts.length == 0) {
	            // Matches are materialized with graph() before the Remove change is applied, so
	            // the query finishes before any removal is applied to the connection.
	            mConnection.apply(Change.of(ConnectionChangeType.Remove, new MemoryStatementSource(aGetter.graph())));
            }
            else {
                for (Resource aCxt : theContexts) {
	                // The same getter is reused and its context overwritten each pass, so every
	                // query is limited to the current context; that context is still set on the
	                // getter after the loop.
	                mConnection.apply(Change.of(ConnectionChangeType.Remove, new MemoryStatementSource(aGetter.context(aCxt).graph())));
                }
            }
        }

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover context(final Resource theContext) throws DrasatorException {
		// A null context is mapped to Contexts.DEFAULT, so removing context null clears the
		// default graph; unlike the other removals, this path does not check that the connection
		// is open.
		mConnection.apply(Change.of(ConnectionChangeType.RemoveContext, theContext == null ? Contexts.DEFAULT : theContext));

		return this;
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public Remover graph(final Graph theGraph, final Resource... theContexts) throws DrasatorException {
		assertOpenConnection();

        // Copies the input into a new graph so that, when contexts are given, one re-contexted
        // copy of every statement is added per context.
        Graph aGraph = Graphs.newGraph();

        if (theContexts != null && theContexts.length > 0) {
            for (Resource aCxt : theContexts) {
                aGraph.addAll(Graphs.withContext(theGraph, aCxt));
            }
        }
        else {
            aGraph.addAll(theGraph);
        }

        mConnection.apply(Change.of(ConnectionChangeType.Remove, new MemoryStatementSource(aGraph)));

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Remover all() throws DrasatorException {
        // The RemoveAll change carries the value true as its payload.
        mConnection.apply(Change.of(ConnectionChangeType.RemoveAll, true));

		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IO io() throws DrasatorException {
		// Each source the IO layer processes is forwarded to the connection as a Remove change by
		// the listener.
		return new IOImpl(mConnection, new RemoveChangesHandler());
	}

	/**
	 * Check if the connection is still open
	 */
	private void assertOpenConnection() throws DrasatorException {
		if (! mConnection.isOpen()) {
			// The unchecked IllegalStateException is thrown here, not the declared
			// DrasatorException.
			throw new IllegalStateException("Enclosing connection has been closed, cannot complete remove operation");
		}
	}

	/**
	 * The inner class reaches the enclosing remover's connection, so its changes go to the same
	 * connection.
	 */
	private class RemoveChangesHandler implements IOImpl.IOListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void processChange(final Object theSrc) throws DrasatorException {
			mConnection.apply(Change.of(ConnectionChangeType.Remove, theSrc));
		}
	}
}
