package com.selrobex.drasator.dht;

import com.selrobex.common.primitives.Serializers;

import java.io.IOException;

/**
 * Maps strings to ints over a DiskHashTable. Misses are reported as NON_EXISTENT rather than null.
 */
public class StringIntDHT {

	/**
	 * Returned to indicate that no mapping was found
	 */
	public static final int NON_EXISTENT = Integer.MIN_VALUE;

	/**
	 * String serializer for the keys
	 */
	public static final Serializers.ObjectSerializer<String> KEY = Serializers.STRING;

	/**
	 * Int serializer for the values
	 */
	public static final Serializers.IntSerializer VAL = Serializers.INT;

	private final DiskHashTable dht;

	public StringIntDHT(final DiskHashTable theDHT) {
		dht = theDHT;
	}

	public boolean contains(final String theKey) throws IOException {
		return dht.contains(KEY.serialize(theKey));
	}

	/**
	 * Get the value associated with the key, returns {@link #NON_EXISTENT} if none exists.
	 *
	 * @param theKey the key
	 *
	 * @return the value associated with the key, or {@link #NON_EXISTENT} if none exists.
	 *
	 * @throws IOException if happens
	 */
	public int get(final String theKey) throws IOException {
		final byte[] aResult = dht.get(KEY.serialize(theKey));

		// NON_EXISTENT is Integer.MIN_VALUE, so a stored Integer.MIN_VALUE reads the same as a
		// missing key.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	/**
	 * Set the value associated with the key, returning the previous value, {@link #NON_EXISTENT} if it did not previously exist
	 *
	 * @param theKey   the key
	 * @param theValue the value
	 *
	 * @return the previous value or {@link #NON_EXISTENT} if it did not previously exist
	 *
	 * @throws IOException if the table cannot be written
	 */
	public int put(final String theKey, final int theValue) throws IOException {
		final byte[] aKeyBytes = KEY.serialize(theKey);
		// the table's put returns nothing, so the previous value is read first
		final byte[] aResult = dht.get(aKeyBytes);
		dht.put(aKeyBytes, VAL.serialize(theValue));

		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public int putIfAbsent(final String theKey, final int theValue) throws IOException {
		final byte[] aResult = dht.putIfAbsent(KEY.serialize(theKey), VAL.serialize(theValue));

		// Returns the value already mapped, or NON_EXISTENT when the table reports none.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public int remove(final String theKey) throws IOException {
		final byte[] aResult = dht.remove(KEY.serialize(theKey));

		// Returns the removed value, or NON_EXISTENT if nothing was mapped.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);
	}

	public void persist() throws IOException {
		dht.persist();
	}

	public long size() {
		// The count comes back as a long from the table even though values are ints.
		return dht.size();
	}
}
