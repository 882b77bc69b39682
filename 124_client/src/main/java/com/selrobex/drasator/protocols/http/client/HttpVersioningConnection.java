/*
 * Turns an HTTP connection into a versioning connection. Commits, reverts and tag changes become
 * calls on the versioning client, and version queries go through one SPECVersioningMetadata built
 * in the constructor. commit needs an open transaction, because it sends the message for that
 * transaction before committing it.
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
 * Versioning connection.
 */
public class HttpVersioningConnection extends AbstractVersioningConnection {
	private final HttpVersioningClient mClient;

	private final VersioningMetadata mVersioningMetadata;

	public HttpVersioningConnection(HttpConnection theConnection, HttpVersioningClient theClient) {
		super(theConnection);
		mClient = theClient;
		// This is built once and shared by every Tags object that createTags returns.
		mVersioningMetadata = new SPECVersioningMetadata(theConnection, mClient);
	}

	public HttpVersioningClient getClient() {
		return mClient;
	}

	@Override
	protected HttpConnection getConnection() {
		// The constructor only accepts an HttpConnection, so this cast matches what was passed to
		// super.
		return HttpConnection.class.cast(super.getConnection());
	}

	@Override
	public UUID commit(String theMessage) throws DrasatorException {
		// The message is sent while the transaction is still open, and only then does the
		// connection commit. With no open transaction, HttpVersioningClientImpl rejects the null
		// id and nothing is committed.
		final UUID aTx = getConnection().getTxId();
		mClient.commit(aTx, theMessage);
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
		// Tags are created and dropped through the versioning client, and listing them relies on
		// the shared metadata.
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
