/*
 * Holds a participant's address and an optional enabled flag, and converts itself to and from
 * bytes through ZKDataUtils. An unset flag reads as disabled, and null or empty bytes decode to an
 * instance with both fields unset.
 */
package com.selrobex.drasator.pack.replication.data;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParticipantZKData implements ZKData {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParticipantZKData.class);

	private final String mAddress;

	/**
	 * Boolean so the flag can be unset; isEnabled maps null to false.
	 */
	private final Boolean mEnabled;

	public ParticipantZKData(String theAddress, Boolean theEnabled) {
		mAddress = theAddress;
		mEnabled = theEnabled;
	}

	private ParticipantZKData() {
		this(null, null);
	}

	private ParticipantZKData(String theAddress) {
		this(theAddress, null);
	}

	private ParticipantZKData(boolean theEnabled) {
		this(null, theEnabled);
	}

	public String getAddress() {
		return mAddress;
	}

	public boolean hasAddress() {
		return mAddress != null;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("address", mAddress)
			.add("enabled", mEnabled)
			.toString();
	}

	public boolean isEnabled() {
		return mEnabled != null && mEnabled;
	}

	@Override
	public byte[] toBytes() throws IOException {
		// Stays empty if serializing fails with anything other than IOException, which is logged
		// instead of thrown.
		byte[] aBytes = new byte[0];
		try {
			aBytes = ZKDataUtils.serialize(this);
		}
		catch (Throwable e) {
			// Rethrows only IOException; any other throwable falls through to the log line.
			Throwables.propagateIfInstanceOf(e, IOException.class);
			LOGGER.error("There was an unexpected exception when serializing the ZKData", e);
		}
		return aBytes;
	}

	public static ParticipantZKData fromBytes(final byte[] theBytes) throws IOException {
		ParticipantZKData aZKData = null;
		try {
			if (theBytes != null && theBytes.length > 0) {
				// The cast expects bytes written by this class; any other decoded type throws
				// ClassCastException, which is logged, and null is returned.
				aZKData = (ParticipantZKData) ZKDataUtils.deserialize(theBytes);
			}
			else {
				aZKData = newInstance();
			}
		}
		catch (Throwable e) {
			Throwables.propagateIfInstanceOf(e, IOException.class);
			LOGGER.error("There was an unexpected exception when deserializing the ZKData", e);
		}
		return aZKData;
	}

	public static ParticipantZKData newInstance() {
		return new ParticipantZKData();
	}

	/**
	 * theUrl becomes the address.
	 */
	public static ParticipantZKData newInstance(String theUrl, boolean theEnabled) {
		return new ParticipantZKData(theUrl, theEnabled);
	}

	public static ParticipantZKData newInstance(String theAddress) {
		return new ParticipantZKData(theAddress);
	}

	public static ParticipantZKData newInstance(boolean theEnabled) {
		return new ParticipantZKData(theEnabled);
	}
}
