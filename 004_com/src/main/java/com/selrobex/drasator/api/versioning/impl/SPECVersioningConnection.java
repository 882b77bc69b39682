package com.selrobex.drasator.api.versioning.impl;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.api.versioning.Tags;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.spec.client.versioning.SPECVersioningClient;

import java.util.UUID;

/**
 * Versioning aware connection to a Drasator DB. Wraps a SPEC connection, and most methods defer to that.
 *
 * @see     com.selrobex.drasator.api.impl.SPECConnection
 */
public class SPECVersioningConnection extends AbstractVersioningConnection {

	/**
	 * The versioning aware client being used to communicate with the server.
	 */
	private final SPECVersioningClient mClient;

	/**
	 * The versions of the data in the server
	 */
	private final VersioningMetadata mVersioningMetadata;

	/**
	 * Create a new versioning aware connection with the given client and an existing connection
	 *
	 * @param theConnection    the connection
	 * @param theClient        the client
	 */
	public SPECVersioningConnection(SPECConnection theConnection, SPECVersioningClient theClient) {
		super(theConnection);
		mClient = theClient;
		// The metadata uses the same connection and client, so its queries run under this
		// connection's context.
		mVersioningMetadata = new SPECVersioningMetadata(theConnection, mClient);
	}

	/**
	 * Return the client being used on the backend
	 *
	 * @return    the client
	 */
	public SPECVersioningClient getClient() {
		return mClient;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected SPECConnection getConnection() {
		// The constructor passes a SPECConnection to super, and this cast depends on that.
		return (SPECConnection) super.getConnection();
	}

	/**
	 * @return    the message context of this connection
	 */
	private SPECMessageContext getContext() {
		return getConnection().getContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UUID commit(String theMessage) throws DrasatorException {
		try {
			// The transaction id is read before either commit call, so the id returned is the one
			// this version was committed under.
			UUID aTx = getContext().getTx();
			// The versioning client records the version first, and then the underlying connection
			// commits. If the versioning commit throws, the connection commit is never attempted.
			mClient.commit(getContext(), theMessage);
			getConnection().commit();
			return aTx;
		}
		catch (ClientException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void revert(final Version theFromVersion, final Version theToVersion, final String theMsg) throws DrasatorException {
		try {
			// Only the URIs of the two versions are sent to the server.
			mClient.revert(getContext(), theFromVersion.getURI(), theToVersion.getURI(), theMsg);
		}
		catch (ClientException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VersioningMetadata getVersioningMetadata() {
		return mVersioningMetadata;
	}

	/**
	 * Create a new tag manager for this connection
	 *
	 * @return    a new tag manager
	 */
	@Override
	protected Tags createTags() {
		// Tag creation and deletion go through the versioning client. Tag lookups use the
		// inherited queries over the versioning metadata.
		return new AbstractTags(mVersioningMetadata) {
			@Override
			public void create(final Version theVersion, final String theTag) throws DrasatorException {
				try {
					mClient.createTag(getContext(), theVersion.getURI(), theTag);
				}
				catch (ClientException e) {
					throw new DrasatorException(e);
				}
			}

			@Override
			public void drop(String theTag) throws DrasatorException {
				try {
					mClient.deleteTag(getContext(), theTag);
				}
				catch (ClientException e) {
					throw new DrasatorException(e);
				}
			}
		};
	}
}
