/*
 * Declares the versioning database contract: query access, tag creation and deletion, reverting
 * from a source IRI to a target IRI with a message, setting a commit message, and creating
 * listeners for an index connection. The listener receives quad index events and adds prepare,
 * commit, rollback and close, which the versioning resource transaction calls from its own
 * matching steps.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.query.QueryFactory;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;

public interface VersioningDb extends AutoCloseable {

    public QueryFactory getQueryFactory() throws DrasatorException;

    public void createTag(IRI theName, Literal theHash) throws DrasatorException;

    public void deleteTag(Literal theName) throws DrasatorException;

    public void revert(DatabaseConnection theConn, IRI theSource, IRI theTarget, String theMessage) throws DrasatorException;

    @Override
    public void close() throws DrasatorException;

    public void setCommitMessage(String theMsg) throws DrasatorException;

    /**
     * Called once per resource transaction; the returned listener is added to the connection
     * writer's listeners and removed before it is closed.
     */
    public VersioningIndexListener createListener(IndexConnection theConn) throws DrasatorException;

    interface VersioningIndexListener extends IndexListener<Quad>{
        public void prepare() throws DrasatorException;

        public void commit() throws DrasatorException;

        public void rollback() throws DrasatorException;

        public void close();
    }
}
