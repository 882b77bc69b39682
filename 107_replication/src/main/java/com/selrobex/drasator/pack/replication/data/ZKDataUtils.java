package com.selrobex.drasator.pack.replication.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Converts {@link ZKData} (which is {@link java.io.Serializable}) to and from the bytes stored in a zNode.
 */
public final class ZKDataUtils {

	private ZKDataUtils() {
		throw new AssertionError();
	}

	public static byte[] serialize(final ZKData theData) throws IOException {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
			aOut.writeObject(theData);
		}
		return aBytes.toByteArray();
	}

	/**
	 * Reads back the object {@link #serialize} wrote; bytes that hold no serialized object throw an IOException.
	 */
	public static ZKData deserialize(final byte[] theBytes) throws IOException {
		try (ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes))) {
			return (ZKData) aIn.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException("The zNode data is not a serialized ZKData", e);
		}
	}
}
