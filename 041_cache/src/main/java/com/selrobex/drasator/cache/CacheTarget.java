/*
 * Describes a cache database target by name, host, port and credentials, which are checked once at
 * construction and then fixed. withConnection runs an action on a connection from connect and
 * closes it afterwards. equals and hashCode use the same five fields, so equal targets hash alike.
 */
package com.selrobex.drasator.cache;

import com.selrobex.drasator.api.Connection;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.function.Function;

public abstract class CacheTarget {

	/**
	 * The name of the cache database.
	 */
	public static final String CACHE_DB = "drasator-cache";
	
	/**
	 * Name of the local cache target.
	 */
	public final static String LOCAL_CACHE_TARGET_NAME = "localhost";

	
	private final String mName;
	private final String mHostname;
	private final int mPort;
	private final String mUsername;
	private final String mPassword;
	
	public CacheTarget(
			String name,
			String hostname,
			int port,
			String username,
			String password) {
		
		// Name, username and password must be non-null but may be empty, the hostname must also be
		// non-empty, and the port is not checked.
		Preconditions.checkNotNull(name, "Cache target name is missing");
		Preconditions.checkNotNull(hostname, "Cache target hostname is missing");
		Preconditions.checkArgument(hostname.length() > 0, "Cache target hostname is missing");
		Preconditions.checkNotNull(username, "Cache target username is missing");
		Preconditions.checkNotNull(password, "Cache target password is missing");

		mName = name;
		mHostname = hostname;
		mPort = port;
		mUsername = username;
		mPassword = password;
	}
	

	// Always throws; connections are obtained through `withConnection`, which closes them.
	@Deprecated
	public Connection connect() {
		throw new IllegalStateException();
	}
	
	public <T> T withConnection(Function<Connection, T> action) {
		// Try-with-resources closes the connection even when the action throws, so the action must
		// not keep the connection past its return.
		try (Connection conn = connect()) {
			return action.apply(conn);
		}
	}

	public String getName() {
		return mName;
	}

	public String getHostname() {
		return mHostname;
	}

	public int getPort() {
		return mPort;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}


	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mHostname, mPort, mUsername, mPassword);
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test also rejects null, before the cast below.
		if (!(obj instanceof CacheTarget)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		
		CacheTarget ct = (CacheTarget) obj;
		// Calling equals directly cannot hit null, since the constructor rejects null fields.
		return mName.equals(ct.mName) &&
				mHostname.equals(ct.mHostname) &&
				mPort == ct.mPort &&
				mUsername.equals(ct.mUsername) &&
				mPassword.equals(ct.mPassword);
	}

}
