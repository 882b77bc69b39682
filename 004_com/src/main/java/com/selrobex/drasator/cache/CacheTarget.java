package com.selrobex.drasator.cache;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Defines a target to which a query will be run for the data cache (i.e., the Drasator server that the query
 * will be run against).
 */
public abstract class CacheTarget {

	/**
	 * The database name where cached data will be stored on the server specified by the target.
	 */
	public static final String CACHE_DB = "drasator-cache";
	public static final String LOCAL_CACHE_TARGET_NAME = "localhost";

	private final String mName;
	private final String mHostname;
	private final int mPort;
	private final String mUsername;
	private final String mPassword;

	/**
	 * Creates an instance of CacheTarget with the specified parameters
	 */
	public CacheTarget(final String name, final String hostname, final int port, final String username, final String password) {
		// Name only has to be non-null and may be empty, while hostname must also be non-empty.
		// Username and password may be empty. Port is not range-checked, so zero or negative
		// values are accepted.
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
		// Uses the same five fields as equals, password included; keep the two in step.
		return Objects.hashCode(mName, mHostname, mPort, mUsername, mPassword);
	}

	@Override
	public boolean equals(final Object obj) {
		// This also covers null, since instanceof is false for it. Any two subclasses with equal
		// fields compare equal.
		if (!(obj instanceof CacheTarget)) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		CacheTarget ct = (CacheTarget) obj;
		return mName.equals(ct.mName) && mHostname.equals(ct.mHostname) && mPort == ct.mPort && mUsername.equals(ct.mUsername)
				&& mPassword.equals(ct.mPassword);
	}
}
