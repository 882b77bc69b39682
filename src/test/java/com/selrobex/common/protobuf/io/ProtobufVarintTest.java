/*
 * Compares Protobuf's raw 32-bit varint writer byte for byte with protobuf's own
 * CodedOutputStream, and reads each value back. The values cover encoding-length boundaries and
 * negative ints.
 */
package com.selrobex.common.protobuf.io;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The tx log frames each record with a protocol buffer varint.
 */
public class ProtobufVarintTest {

	@Test
	public void varintsMatchProtocolBuffersAndRoundTrip() throws IOException {
		// 127 and 128 straddle the one-byte limit. writeInt32NoTag sign-extends negatives to 64
		// bits, so -1 and Integer.MIN_VALUE take 10 bytes, and the writer here must produce those
		// same 10 bytes.
		for (int aValue : new int[] { 0, 1, 127, 128, 300, Integer.MAX_VALUE, -1, Integer.MIN_VALUE }) {
			ByteArrayOutputStream aOurs = new ByteArrayOutputStream();
			Protobuf.writeRawVarint32(new DataOutputStream(aOurs), aValue);

			ByteArrayOutputStream aTheirs = new ByteArrayOutputStream();
			CodedOutputStream aCoded = CodedOutputStream.newInstance(aTheirs);
			aCoded.writeInt32NoTag(aValue);
			// CodedOutputStream buffers its output, and its bytes only reach the array stream
			// after flush.
			aCoded.flush();

			assertArrayEquals(aTheirs.toByteArray(), aOurs.toByteArray());
			assertEquals(aValue, Protobuf.readRawVarint32(new DataInputStream(new ByteArrayInputStream(aOurs.toByteArray()))));
		}
	}
}
