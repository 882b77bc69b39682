/*
 * Maps long keys to long values in a DiskHashTable by encoding both sides with the variable-length
 * long serializer and decoding the byte array the table returns. Each method serializes the key,
 * makes one or two table calls, and turns a null result into a sentinel value.
 */
package com.selrobex.drasator.dht;

import com.selrobex.common.primitives.Serializers;

import java.io.IOException;

public class LongLongDHT {


	public static final long NON_EXISTENT = Long.MIN_VALUE;

	public static final Serializers.VarLongSerializer KEY = Serializers.VAR_LONG;

	public static final Serializers.VarLongSerializer VAL = Serializers.VAR_LONG;

	private final DiskHashTable dht;

	public LongLongDHT(DiskHashTable theDHT) throws IOException{
		dht = theDHT;
	}

	public long putIfAbsent(final long theKey, final long theValue) throws IOException {
		final byte[] aResult = dht.putIfAbsent(KEY.serialize(theKey), VAL.serialize(theValue));

		// A null result means the key had no mapping, so NON_EXISTENT is returned; otherwise the
		// decoded value already under the key is returned.
		return aResult == null ? NON_EXISTENT : VAL.deserialize(aResult);

	}

	public long put(final long theKey, final long theValue) throws IOException {
		final byte[] aKeyBytes = KEY.serialize(theKey);
		// the table's put returns nothing, so the previous value is read first
		final byte[] aResult = dht.get(aKeyBytes);
		dht.put(aKeyBytes, VAL.serialize(theValue));

		// An absent previous value yields 0 here, unlike putIfAbsent, which yields NON_EXISTENT.
		return aResult == null ? 0L : VAL.deserialize(aResult);
	}

	//get a data fld for a key
	public long get(final long theKey) throws IOException {
		final byte[] aResult = dht.get(KEY.serialize(theKey));

		// As in put and remove, a missing key gives 0, the same as a stored 0.
		return aResult ==null? 0L : VAL.deserialize(aResult);
	}

	public long remove(final long theKey) throws IOException {

		final byte[] aResult = dht.remove(KEY.serialize(theKey));

		return aResult == null ? 0L : VAL.deserialize(aResult);
	}

	public long size() {
		return dht.size();
	}
}
