/*
 * Base for index-backed security stores. It holds a connection, a query factory over that
 * connection, and the commit id seen at the last refresh, so subclasses can ask needsRefresh
 * whether the index has committed since then. It also gives helpers to add or remove every
 * statement of an RDF model, and to read or replace the value of one property on one resource.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityManagerException;

import java.util.Iterator;
import java.util.UUID;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

abstract class IndexPersistence implements Refreshable {

    /**
     * A null sentinel meaning "not refreshed yet", so needsRefresh is true until the first
     * refresh.
     */
    private static final UUID NO_COMMIT = null;

    protected static final String VAR_URI = "uri";

    protected final IndexConnection mConnection;

    protected final DefaultQueryFactory mQueryFactory;

    /**
     * Set only by refresh, from the index option LAST_COMMITTED_TX.
     */
    protected UUID mLoadCommitId = NO_COMMIT;

    public IndexPersistence(final IndexConnection theConnection) {
        mConnection = theConnection;

        // Queries go through the same connection as the updates.
        mQueryFactory = new DefaultQueryFactory(ConnectableIndex.of(theConnection));
    }

    protected boolean needsRefresh() {
        // True before any refresh, or when the stored id differs from the current
        // LAST_COMMITTED_TX. For example, after refresh records commit A, a later commit B makes
        // this true until refresh runs again. If the option is null while an id is stored, equals
        // fails and this is also true.
        return mLoadCommitId == NO_COMMIT || !mLoadCommitId.equals(mConnection.getOptions().get(IndexOptions.LAST_COMMITTED_TX));
    }

    @Override
    public void refresh() throws SecurityManagerException {
        // Only records the current commit id; nothing is reloaded here.
        mLoadCommitId = mConnection.getOptions().get(IndexOptions.LAST_COMMITTED_TX);
    }

    protected final void add(final Model theGraph) throws SecurityManagerException {
        try {
            // Every statement in the model is added through the connection. Index failures surface
            // as SecurityManagerException.
            Indexes.add(mConnection, MemoryStatementSource.of(theGraph));
        }
        catch (IndexException e) {
            throw new SecurityManagerException("Could not add data", e);
        }
    }

    protected final void delete(final Model theGraph) throws SecurityManagerException {
        try {
            // Removes every statement in the model through the connection.
            Indexes.remove(mConnection, MemoryStatementSource.of(theGraph));
        }
        catch (IndexException e) {
            throw new SecurityManagerException("Could not add data", e);
        }
    }

    protected final void setResourceValue(final IRI theURI, final IRI theProperty, final Value theNewValue) throws SecurityManagerException {

        IndexReader aReader = mConnection.getReader();
        IndexWriter aWriter = null;
        try {
            MappingDictionary aDict = aReader.getMappings();

            // Each term is mapped to its dictionary id through add, so the new value has an id
            // even if it was not yet in the index.
            long s = aDict.add(theURI);
            long p = aDict.add(theProperty);
            long o = aDict.add(theNewValue);

            // Remove the existing values of the property, then add the new one
            Iterator<Quad> aValues = Indexes.find(aReader, s, p, 0L, ID.NO_CONTEXT_GRAPHS);
            aWriter = mConnection.getWriter();
            aWriter.begin();
            // Old values are removed before the new quad is added, both within the single begin
            // and commit. If anything throws, commit is skipped.
            IndexUpdaters.update(aWriter.remove(), aValues);
            IndexUpdaters.update(aWriter.add(), Quads.create(s, p, o));
            aWriter.commit();
        }
        catch (IndexException e) {
            throw new SecurityManagerException("There was a problem updating the index.", e);
        }
        finally {
            // Both the reader and the writer are released on every path.
            IndexUtils.closeQuietly(aReader);
            IndexUtils.closeQuietly(aWriter);
        }
    }

    protected final Value getResourceValue(final IRI theURI, final IRI theProperty) throws ResourceNotFoundException, SecurityManagerException {
        IndexReader aReader = mConnection.getReader();
        try {
            // Looks the value up by IRIs directly, without going through the dictionary as
            // setResourceValue does.
            Iterator<Statement> aValues = Indexes.statements(aReader, theURI, theProperty, null, ID.NO_CONTEXT_GRAPHS);
            if (aValues.hasNext()) {
                // If the property has several values, only the first one returned is used.
                return aValues.next().getObject();
            }
            else {
                // An absent value yields null rather than an exception.
                return null;
            }
        }
        finally {
            IndexUtils.closeQuietly(aReader);
        }
    }
}
