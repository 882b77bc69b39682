package com.selrobex.drasator.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * <p>
 * Class for obfuscating (or unobfuscating) strings in a reversable fashion.
 * </p>
 */
public final class Shroud {

	private final UUID mDefaultPad = new UUID(-1774107057469307100L, -5085536540702663583L);
	private byte[] mPad;

	public Shroud() {
		mPad = uuidToBytes(mDefaultPad);
	}

	/**
	 * Allows for a custom padding to be set. This version
	 * requires passing a UUID to be used for padding, and
	 * both the shroud/unshroud methods must use the same UUID
	 * @param padUuid the padding UUID, or {@code null} for the default padding
	 */
	public Shroud(final UUID padUuid){
		mPad = uuidToBytes( ( (padUuid == null ) ? mDefaultPad : padUuid) );
	}

	public String shroudString(String input) {
		byte[] shroudedBytes = shroudStringToBytes(input);
		return Base64.getEncoder().encodeToString(shroudedBytes);
	}

	public String shroudByteArray(byte[] input) {
		byte[] shroudedBytes = shroudBytes(input);
		return Base64.getEncoder().encodeToString(shroudedBytes);
	}

	public String unshroudString(String input) {
		byte[] decodedBytes = Base64.getDecoder().decode(input);
		return unshroudStringFromBytes(decodedBytes);
	}

	public byte[] unshroudByteArray(String input) {
		byte[] decodedBytes = Base64.getDecoder().decode(input);
		return unshroudBytes(decodedBytes);
	}

	byte[] shroudStringToBytes(String input) {
		return shroudBytes(input.getBytes(StandardCharsets.UTF_8));
	}

	String unshroudStringFromBytes(byte[] input) {
		byte[] strBytes = unshroudBytes(input);
		return new String(strBytes, StandardCharsets.UTF_8);
	}

	byte[] shroudBytes(final byte[] input) {
		byte[] output = new byte[input.length];

		int k = 0;
		for (int j = 0; j < input.length; j++) {
			output[j] = (byte) (input[j] ^ mPad[k]);
			k++;

			if (k >= mPad.length) {
				k = 0;
			}
		}

		return output;
	}

	byte[] unshroudBytes(final byte[] input) {
		return shroudBytes(input);
	}

	private static byte[] uuidToBytes(final UUID uuid) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
		byteBuffer.putLong(uuid.getMostSignificantBits());
		byteBuffer.putLong(uuid.getLeastSignificantBits());
		return byteBuffer.array();
	}
}
