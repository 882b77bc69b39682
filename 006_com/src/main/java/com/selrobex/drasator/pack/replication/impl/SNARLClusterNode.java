/*
 * Represents one peer of a pack cluster reached over the SNARL protocol, identified by an id that
 * also forms its server URL. It hands out RemoteDatabase handles and RemoteKernel wrappers for
 * that peer. It also opens data and admin connections whose password is the login name signed with
 * the pack's secret key through Crypto.sign. Data connections and pings log in as this
 * participant's own id. Admin connections log in as the current authenticated user joined to the
 * coordinator's id.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.pack.replication.ClusterNode;
import com.selrobex.drasator.pack.replication.Pack;
import com.selrobex.drasator.pack.replication.RemoteDatabase;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.pack.replication.security.Crypto;
import com.selrobex.drasator.protocols.snarl.client.SNARLConnection;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SNARLClusterNode implements ClusterNode {
	private static final Logger LOGGER = LoggerFactory.getLogger(SNARLClusterNode.class);
	private final String mId;
	private final String mServerUrl;
	private final Pack mPack;
	
	public SNARLClusterNode(final Pack thePack, final String theId) {
		mId = theId;
		mServerUrl = "snarl://"+theId;
		mPack = thePack;
	}

	
	@Override
	public int hashCode() {
		// The URL is derived from the id, so hashing both fields stays consistent with equals,
		// which compares the same pair.
		return Objects.hashCode(mId, mServerUrl);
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
			return mId.equals(aNode.mId) && mServerUrl.equals(aNode.mServerUrl);
		}
		else {
			return false;
		}
	}
	
	@Override
	public String id() {
		return mId;
	}

	@Override
	public RemoteDatabase openDatabase(final String theDatabaseName) {
		// No connection is made here; the returned handle connects later, in its begin or sync.
		return new SNARLRemoteDatabase(mPack, mId, mServerUrl, theDatabaseName);
	}

	@Override
	public RemoteKernel getRemoteKernel() throws DrasatorException {
		// Opens a new admin connection on every call; the returned kernel takes ownership and
		// closes it in its own close().
		return new RemoteKernelImpl(getAdminConnection(), mId);
	}
	
	public Connection getConnection(String theDb) throws DrasatorException {
		// Logs in under the local participant id, with that id signed by the pack secret key as
		// the password.
		String aSelfId = mPack.getClusterState().getParticipantID();
		SNARLConnection aConn = ConnectionConfiguration.to(theDb)
			.server(mServerUrl)
    	    .credentials(aSelfId, Crypto.sign(aSelfId, mPack.getSecretKey().getBytes()))
    	    .connect().as(SNARLConnection.class);
		// The caller owns the returned connection and must close it.
		return aConn;
	}
	
	public AdminConnection getAdminConnection() throws DrasatorException {
		try {
			String aCurrentUser = DrasatorSecurityUtils.getAuthenticatedUsername();
			// For user "u" and coordinator id "c", the login name is "u,c", and that whole string
			// is what gets signed.
			String aSelfId = aCurrentUser+","+mPack.getClusterState().getCoordinator().id();
			LOGGER.debug("admin connection remote url {} {}", mServerUrl, aSelfId);
			return AdminConnectionConfiguration.toServer(mServerUrl)
					.credentials(aSelfId, Crypto.sign(aSelfId, mPack.getSecretKey().getBytes()))
					.connect();
		} catch (Exception e) {
			// Drasator errors pass through unchanged; anything else is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	/**
	 * Checks that the node is reachable by opening and closing an admin connection to it.
	 */
	@Override
	public void ping() throws DrasatorException {
		try {
			String aSelfId = mPack.getClusterState().getParticipantID();
			LOGGER.debug("pinging {} {}", mServerUrl, aSelfId);
			
			// The connection is opened only to prove that login succeeds, then closed straight
			// away; any failure comes back as a DrasatorException.
			AdminConnectionConfiguration.toServer(mServerUrl)
				.credentials(aSelfId, Crypto.sign(aSelfId, mPack.getSecretKey().getBytes()))			
				.connect().close();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	void openConnection() throws DrasatorException {
		Socket aSocket = null;
		try {
			String aServerAddressNoProtocol = mServerUrl.substring(mServerUrl.indexOf("://")+3);
			String aHost = aServerAddressNoProtocol.substring(0, aServerAddressNoProtocol.indexOf(":"));
			int aPort = Integer.parseInt(aServerAddressNoProtocol.substring(aServerAddressNoProtocol.indexOf(":")+1));
			SocketAddress anAddress = new InetSocketAddress(aHost, aPort);
			aSocket = new Socket();  
			aSocket.connect(anAddress);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
		finally {
			if (aSocket != null) {
				// By this point the connect attempt has either succeeded or thrown, so a failed
				// close is ignored.
				try { aSocket.close(); } catch (IOException e) { }
			}
		}
	}
	
	@Override
	public String toString() {
		return "Node("+mId+")";
	}
}
