/*
 * Adapts an HTTP connection to the versioning API: commits, reverts and tag changes are forwarded
 * to an HttpVersioningClient, and queries over version history go through one
 * SPECVersioningMetadata built in the constructor from the same connection and client.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.versioning.Tags;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.api.versioning.impl.AbstractTags;
import com.selrobex.drasator.api.versioning.impl.AbstractVersioningConnection;

import java.util.UUID;

/**
 * <p>A {@link com.selrobex.drasator.api.versioning.VersioningConnection} that uses the HTTP protocol.</p>
 * 
 */
public class HttpVersioningConnection extends AbstractVersioningConnection {
	
	private final HttpVersioningClient mClient;
	
	private final VersioningMetadata mVersioningMetadata;
	
	public HttpVersioningConnection(HttpConnection theConnection, HttpVersioningClient theClient) {
		super(theConnection);
		mClient = theClient;
        mVersioningMetadata = new SPECVersioningMetadata(theConnection, mClient);
	}

	public HttpVersioningClient getClient() {
		return mClient;
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}
	
	@Override
	public UUID commit(String theMessage) throws DrasatorException {
		// Pending changes are pushed first so they belong to the transaction, and the message is
		// set on that transaction's id before commit ends it; the same id is returned.
		getConnection().pushOutstanding();
		UUID aTx = getConnection().getTxId();
		mClient.setCommitMessage(aTx, theMessage);
		getConnection().commit();
		return aTx;
	}

	@Override
	public void revert(Version theFromVersion, Version theToVersion, String theMsg) throws DrasatorException {
		mClient.revert(theFromVersion.getURI(), theToVersion.getURI(), theMsg);
	}

    @Override
    public VersioningMetadata getVersioningMetadata() {
        return mVersioningMetadata;
    }

	@Override
	protected Tags createTags() {
		// Tag lookups come from the shared versioning metadata, while creating and dropping a tag
		// are sent to the client by version URI and tag name.
		return new AbstractTags(mVersioningMetadata) {
			
			@Override
			public void create(Version theVersion, String theTag) throws DrasatorException {
				mClient.createTag(theVersion.getURI(), theTag);
			}

			@Override
			public void drop(String theTag) throws DrasatorException {
                mClient.deleteTag(theTag);
			}
		};
	}
}
