package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.Participant;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.pack.replication.util.PackUtils;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SNARLClusterNode implements ClusterNode {

	private static final Logger LOGGER = LoggerFactory.getLogger(SNARLClusterNode.class);

	private final Participant mParticipant;
	private final String mSnarlUrl;
	private final ClusterState mState;

	public SNARLClusterNode(final ClusterState theState, final Participant theParticipant) {
		mSnarlUrl = "snarlp://" + theParticipant.getAddress();
		mState = theState;
		mParticipant = theParticipant;
	}

	ClusterState getState() {
		return mState;
	}

	@Override
	public int hashCode() {
		// Hashes the participant address and the URL, while equals compares the participant id and
		// the URL.
		return Objects.hashCode(mParticipant.getAddress(), mSnarlUrl);
	}
	
	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof SNARLClusterNode) {
			SNARLClusterNode aNode = (SNARLClusterNode) theObj;
			return mParticipant.getId().equals(aNode.getParticipant().getId()) && mSnarlUrl.equals(aNode.mSnarlUrl);
		}

		return false;
	}

	@Override
	public String id() {
		return mParticipant.getId();
	}

	@Override
	public Participant getParticipant() {
		return mParticipant;
	}

	@Override
	public RemoteDatabase openDatabase(final String theDatabaseName) {
		// Each call returns a new SNARLRemoteDatabase bound to this node, its id, its URL and the
		// named database.
		return new SNARLRemoteDatabase(this, mParticipant.getId(), mSnarlUrl, theDatabaseName);
	}

	@Override
	public RemoteKernel getRemoteKernel() throws DrasatorException {
		// Opens a fresh admin connection on every call. It is closed when the returned kernel is
		// closed.
		return new RemoteKernelImpl(getAdminConnection(), mParticipant.getId());
	}

    private <T extends LoginConnectionConfiguration> T withCredentials(T theConfig) {
        AuthToken aAuthToken = PackUtils.getAuthToken();
        // The token wins when one is present. Without it, the Shiro-authenticated username is used
        // and the password below falls back to that same name.
        String aCurrentUser = aAuthToken != null ? aAuthToken.getUsername() : ShiroUtils.getAuthenticatedUsername();
        String aPassword = aAuthToken != null ? new String(aAuthToken.getPassword()) : aCurrentUser;
        // The login name carries the node id after a comma, for example user "alice" on node "n1"
        // logs in as "alice,n1".
        String aSelfId = aCurrentUser + "," + id();
        LOGGER.debug("Connection remote url {} {}", mSnarlUrl, aSelfId);
        theConfig.credentials(aSelfId, aPassword);
        return theConfig;
    }

    @Override
    public SNARLConnection getConnection(final String theDb) throws DrasatorException {
        return withCredentials(ConnectionConfiguration.to(theDb).server(mSnarlUrl)).connect().as(SNARLConnection.class);
    }


	@Override
	public AdminConnection getAdminConnection() throws DrasatorException {
		try {
            // The configuration is used with credentials set and then connected immediately.
            return withCredentials(AdminConnectionConfiguration.toServer(mSnarlUrl)).connect();
		}
		 catch (Exception e) {
			// DrasatorException is rethrown unchanged, while any other exception is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

	@Override
	public void ping() throws DrasatorException {
		try {
			Participant aSelf = mState.getParticipant();
			LOGGER.debug("pinging {} {} from {}", mSnarlUrl, mParticipant.getId(), aSelf.getId());
			try {
				// The connection is opened only to prove the node answers, so it is closed right
				// away. An authentication rejection also counts as success, because the remote
				// side replied.
				getAdminConnection().close();
			}
			catch (DrasatorAuthenticationException aE) {
				//ignore unauth, this is a successful "ping"
			}

			
			LOGGER.debug("ping successful to {} {} from {}", mSnarlUrl, mParticipant.getId(), aSelf.getId());
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged, and any other failure is wrapped in one.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}

	}

	@Override
	public String toString() {
		return "Node(" + mParticipant.getId() + ", " + mSnarlUrl + ")";
	}
}
