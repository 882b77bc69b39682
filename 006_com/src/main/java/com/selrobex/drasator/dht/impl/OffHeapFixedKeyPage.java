package com.selrobex.drasator.dht.impl;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.HashUtil;

import java.io.IOException;

/**
* The Class OffHeapFixedKeyPage.
*/
class OffHeapFixedKeyPage extends OffHeapCompactPage {

	/**
	 * The Class Factory.
	 */
	public static class Factory implements HashPage.Factory {
		
		/** The key length. */
		private final short keyLength;

		/**
		 * Instantiates a new factory.
		 *
		 * @param keyLength
		 *            the key length
		 */
		public Factory(short keyLength) {
			this.keyLength = keyLength;
		}

		@Override
		public PagedDiskHashTable createTable(PagedDiskHashTableBuilder builder) throws IOException {
			return new OffHeapDiskHashTable(builder);
		}

		@Override
		public AbstractHashPage create(PagedDiskHashTable dht) throws IOException {
			return new OffHeapFixedKeyPage((OffHeapDiskHashTable)dht, keyLength);
		}

		@Override
		public int pageSizeInMemory(int pageSize) {
			return 80;
		}

		@Override
		public int entryOverhead() {
			// One length byte per entry holds the value length.
			return 1;
		}
		
		@Override
		public String toString() {
			return OffHeapFixedKeyPage.class.getSimpleName() + "Factory";
		}
	}

	/** The key length. */
	protected final short keyLength;

	/**
	 * Instantiates a new off heap fixed key page.
	 *
	 * @param dht
	 *            the dht
	 * @param keyLength
	 *            the key length
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	OffHeapFixedKeyPage(OffHeapDiskHashTable dht, final short keyLength) throws IOException {
		super(dht);
		this.keyLength = keyLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selrobex.drasator.dht.impl.OffHeapCompactPage#entryLength(com
	 * .selrobex.drasator.dht.EntryCursor)
	 */
	@Override
	byte entryLength(final EntryCursor e) {
		// The key length is fixed, so the length byte holds only the value length. The cast keeps
		// its low 8 bits.
		return (byte)e.valueLength();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrobex.drasator.dht.impl.OffHeapCompactPage#keyLength(byte)
	 */
	@Override
	int keyLength(final byte entryLength) {
		return keyLength;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrobex.drasator.dht.impl.OffHeapCompactPage#valueLength(byte)
	 */
	@Override
	int valueLength(final byte entryLength) {
		// The mask reads the byte back as unsigned (0 to 255). For example, a stored byte of -56
		// gives a value length of 200.
		return entryLength & 0xFF;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrobex.drasator.dht.impl.OffHeapCompactPage#entryValid(com.selrobex
	 * .drasator.dht.EntryCursor)
	 */
	@Override
	boolean entryValid(final EntryCursor entry) {
		// The key must be exactly the fixed length, and the value must fit in one unsigned length
		// byte, so at most 255 bytes.
		return entry.keyLength() == keyLength && entry.valueLength() < 256;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selrobex.drasator.dht.impl.OffHeapCompactPage#debugString(com.selrobex
	 * .drasator.dht.EntryCursor)
	 */
	@Override
	String debugString(final EntryCursor entry) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		sb.append(HashUtil.toHexString(entry.key()));
		sb.append("->");
		// The value is shown decoded as a VAR_LONG.
		sb.append(Serializers.VAR_LONG.deserialize(entry.value()));
		sb.append(']');
		return sb.toString();
	}
}
