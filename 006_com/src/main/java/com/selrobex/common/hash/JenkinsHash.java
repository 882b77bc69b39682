package com.selrobex.common.hash;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * Bob Jenkins' one-at-a-time hash of bytes.
 */
public final class JenkinsHash {

	private JenkinsHash() {
		throw new AssertionError();
	}

	/**
	 * The hash of the bytes from the offset
	 */
	public static int hash(final byte[] theBytes, final int theOffset, final int theLength) {
		int aHash = 0;
		for (int i = theOffset; i < theOffset + theLength; i++) {
			aHash = step(aHash, theBytes[i]);
		}
		return finish(aHash);
	}

	/**
	 * The hash of the next bytes of the reader (which moves past them)
	 */
	public static int hash(final ByteReader theReader, final int theLength) throws IOException {
		int aHash = 0;
		for (int i = 0; i < theLength; i++) {
			aHash = step(aHash, theReader.readByte());
		}
		return finish(aHash);
	}

	private static int step(int theHash, final byte theByte) {
		theHash += theByte & 0xFF;
		theHash += theHash << 10;
		theHash ^= theHash >>> 6;
		return theHash;
	}

	private static int finish(int theHash) {
		theHash += theHash << 3;
		theHash ^= theHash >>> 11;
		theHash += theHash << 15;
		return theHash;
	}
}
