package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;

import java.io.IOException;

/**
 * <p>Implementation of {@code KeysIO} which simply stores the value in memory, avoiding the need to access the disk.</p>
 */
public class MemKeysIO<K> implements KeysIO<K> {

	/**
	 * The key info to be stored
	 */
	private KeysInfo<K> mKeyInfo;

	/**
	 * Leaves the key info unset, so read returns null until write is called.
	 */
	public MemKeysIO() {
	}

	public MemKeysIO(final KeysInfo<K> theKeyInfo) {
		mKeyInfo = theKeyInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public KeysInfo<K> read() throws IOException {
		// Returns whatever was last written, with no disk access.
		return mKeyInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(final KeysInfo<K> theKeysInfo) throws IOException {
		mKeyInfo = theKeysInfo;
	}
}
