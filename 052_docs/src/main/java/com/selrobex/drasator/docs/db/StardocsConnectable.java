/*
 * Shares one document store and one extractor manager across every connection it opens. Each
 * connection gets the database name from the connection context as its knowledge base name.
 * Initialization, closing and optimization have nothing to do here.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.metadata.Metadata;

final class StardocsConnectable implements Connectable, Optimizable {

    private DocumentStore mDocumentStore;
    private ExtractorManager mExtractorManager;


    StardocsConnectable(DocumentStore theDocumentStore, ExtractorManager theExtractorManager) {
        mDocumentStore = theDocumentStore;
        mExtractorManager = theExtractorManager;
    }

    @Override
    public void initialize() throws Exception {
        // noop
    }

    @Override
    public void close() throws Exception {
        // noop
    }

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		// This name becomes the knowledge base part of every document IRI built by the opened
		// connection.
		String aKb = theContext.require("name", String.class);

		return new ConnectableStardocsConnectionImpl(mDocumentStore, aKb, mExtractorManager);
	}

    @Override
    public void optimize(final Metadata theMetadata) throws Exception {
        // noop: documents are held by the document store, which has nothing to optimize
    }
}
