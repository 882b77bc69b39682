/*
 * Base for index-backed security stores: subclasses share one transactional connection and a query
 * factory built on it. add and delete push a whole statement set through the connection, and
 * setResourceValue replaces a resource's property value at the index level. getResourceValue reads
 * one value, starting and then rolling back a transaction only when none is already open. refresh
 * does nothing unless a subclass overrides it.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Set;

/**
 * Persistence via an index
 *
 */
abstract class IndexPersistence implements Refreshable {

    static final String VAR_URI = "uri";

    final TransactionalConnectableConnection mConnection;
    /**
     * Built on the same connection as mConnection, so queries run by subclasses see the same store
     * as the writes.
     */
    final DefaultQueryFactory mQueryFactory;

    IndexPersistence(final TransactionalConnectableConnection theConnection) {
        mConnection = theConnection;
        mQueryFactory = new DefaultQueryFactory(theConnection);
    }

    @Override
    public void refresh() throws SecurityManagerException {
        // noop
    }

    protected final void add(Set<Statement> theGraph) throws SecurityManagerException {
        // The set is wrapped in an in-memory source so the whole graph reaches the connection in a
        // single add call.
        mConnection.add(MemoryStatementSource.of(theGraph));
    }

    protected final void delete(Set<Statement> theGraph) throws SecurityManagerException {
        mConnection.remove(MemoryStatementSource.of(theGraph));
    }

    /**
     * Set the value for the property specified for the resource
     *
     * @param theURI         the {@link IRI} of the resource
     * @param theProperty
     *                       the property {@link IRI}
     * @param theNewValue
     *                       the new value to set
     * @throws SecurityManagerException
     *                       if there is a problem updating the index
     */
    final void setResourceValue(final IRI theURI, final IRI theProperty, final Value theNewValue)
            throws SecurityManagerException {
        // Works on the raw index connection beneath the transactional wrapper; unlike
        // getResourceValue, no transaction is begun here.
        IndexConnection aConnection = this.mConnection.as(IndexConnection.class).get();
        IndexReader aReader = aConnection.getReader();
        try {
            MappingDictionary aDictionary = aReader.getMappings();
            // Each term is turned into the numeric id that the quads use.
            long s = aDictionary.add(theURI);
            long p = aDictionary.add(theProperty);
            long o = aDictionary.add(theNewValue);
            // The iterator stays open across both updates and is closed by try-with-resources only
            // after the new quad is added.
            try (CloseableIterator<Quad> theCurrentMappings = Indexes.find(aReader, s, p, 0L, ID.NO_CONTEXT_GRAPHS)) {
                IndexWriter aWriter = aConnection.getWriter();
                // Old quads are removed before the new one is added; in the other order, a new
                // value equal to an old one would be added and then deleted. For a resource with
                // values A and B, setting C leaves only C.
                IndexUpdaters.update(aWriter.remove(), theCurrentMappings);
                IndexUpdaters.update(aWriter.add(), Quads.create(s, p, o));
            }
        } catch (IndexException aE) {
            // Index failures reach callers as SecurityManagerException, with the cause kept.
            throw new SecurityManagerException("There was a problem updating the index.", aE);
        }
    }

    final Value getResourceValue(IRI theURI, IRI theProperty)
            throws ResourceNotFoundException, SecurityManagerException {
        IndexConnection aConnection = this.mConnection.as(IndexConnection.class).get();
        // Records whether the caller already has a transaction open, so this method ends only a
        // transaction it started itself.
        boolean txInProgress = aConnection.isInTransaction();
        if (!txInProgress) {
            this.mConnection.begin();
        }
        try {
            try (CloseableIterator<Statement> aIterator = Indexes.statements(aConnection.getReader(), theURI, theProperty, null, ID.NO_CONTEXT_GRAPHS)) {
                // Only the first matching statement's object is returned, and null when none
                // matches; this path raises no ResourceNotFoundException.
                return aIterator.hasNext()
                       ? aIterator.next().object()
                       : null;
            }
        } finally {
            if (!txInProgress) {
                // Rollback rather than commit, since this read made no changes; a caller's open
                // transaction is left untouched.
                this.mConnection.rollback();
            }
        }
    }
}
