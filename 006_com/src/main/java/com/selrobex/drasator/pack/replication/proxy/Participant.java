/*
 * Immutable host and port pair naming a backend node. Equality and the hash code use both fields,
 * so it can serve as a map key or set element, and it prints as "host:port", for example
 * "localhost:5820".
 */
package com.selrobex.drasator.pack.replication.proxy;

import com.google.common.base.Objects;

public final class Participant {

	private final int mPort;

	private final String mHost;

	public Participant(final String theHost, final int thePort) {
		mHost = theHost;
		mPort = thePort;
	}

	@Override
	public String toString() {
		return String.format("%s:%s", mHost, mPort);
	}

	public String getHost() {
		return mHost;
	}

	public int getPort() {
		return mPort;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mHost, mPort);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		} else if (o instanceof Participant) {
			Participant that = (Participant) o;

			return that.mPort == mPort && that.mHost.equals(mHost);
		}

		return false;
	}
}
