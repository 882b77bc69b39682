package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.docs.DocumentStore;
import com.selrobex.drasator.docs.extraction.ExtractorManager;
import com.selrobex.drasator.metadata.Metadata;

/**
 * Per-database holder. Every connection it opens shares the same document store, extractor manager
 * and options.
 */
final class BitesConnectable implements Connectable, Optimizable {

	private DocumentStore mDocumentStore;
	private ExtractorManager mExtractorManager;
	private final Options mOptions;

	BitesConnectable(final DocumentStore theDocumentStore, final ExtractorManager theExtractorManager,
	                 final Options theOptions) {
		mDocumentStore = theDocumentStore;
		mExtractorManager = theExtractorManager;
		mOptions = theOptions;
	}

	@Override
	public void initialize() throws Exception {
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public ConnectableConnection openConnection(final ConnectionContext theContext) throws Exception {
		// The context must carry "name". It becomes the knowledge-base name that document IRIs and
		// names are built from.
		final String aKb = theContext.require("name", String.class);
		return new ConnectableBitesConnectionImpl(mDocumentStore, aKb, mExtractorManager, mOptions);

	}

	@Override
	public void optimize(final Metadata theOptions) throws Exception {

	}
}
