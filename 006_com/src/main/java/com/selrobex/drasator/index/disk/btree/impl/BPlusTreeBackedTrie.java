package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.disk.DiskTrie;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Values are gathered by mTreeBuilder until the tree is first needed, either by a read or by
 * finish. The tree is then built once and the builder is dropped, so at most one of mTree and
 * mTreeBuilder is in use.
 */
public abstract class BPlusTreeBackedTrie<T> extends DiskTrie<T> {

	/**
	 * The BPlusTree in which the data is ultimately stored
	 */
	private BPlusTree<T> mTree;

	/**
	 * Temporary holder of the BPlusTreeBuilder while waiting for a 'build' call
	 */
	private BPlusTreeBuilder<T> mTreeBuilder;

	/**
	 * Construct a new BTreeBackedTrie having the provided {@link BPlusTree}
	 */
	protected BPlusTreeBackedTrie(final BPlusTree<T> theTree) {
		mTree = theTree;
		mTreeBuilder = null;
	}

	/**
	 * Constructs a new BTreeBackedTrie based on the provided {@link BPlusTreeBuilder}
	 */
	protected BPlusTreeBackedTrie(final BPlusTreeBuilder<T> theBuilder) {
		// mTree stays null here, which is how assertTree, saveValueToDisk and finish know the tree
		// is still in builder mode.
		mTreeBuilder = theBuilder;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {

		// Either mode may be active when disposed. Errors closing the builder are only logged, so
		// dispose never throws them.
		if (mTree != null) {
			mTree.dispose();
		}
		try {
			if (mTreeBuilder != null) {
				mTreeBuilder.close();
			}
		}
		catch (final IOException e) {
			LOGGER.debug("There was an error closing a tree", e);
		}
	}

	/**
	 * Checks whether the tree has been build and builds it if necessary.
	 *
	 * @throws IOException
	 *             when there is a problem building the tree on disk.
	 */
	protected void assertTree() throws IOException {
		if (mTree == null) {
			mTree = mTreeBuilder.build();
			// Dropping the builder stops a second build, and stops dispose from closing a builder
			// the tree now owns.
			mTreeBuilder = null;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected T getValueFromDisk(final long[] theKey) throws IOException {

		try {
			assertTree();
			return mTree.get(getEmptyValueForTheKey(theKey));
		}
		catch (final IndexException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Provides value object to be found underneath theKey in the disk-hashed set
	 */
	protected abstract T getEmptyValueForTheKey(final long[] theKey);

    /**
     * Provides value object to be found underneath theKey in the disk-hashed set
     */
    protected abstract T getEmptyValueForTheKey(final List<Long> theKey);

	/** {@inheritDoc} */
	@Override
	protected void saveValueToDisk(final long[] theKey, final T value) throws IOException {

		// Once the tree exists, each save is a replace update followed by a persist of the keys.
		// Before that, values are only added to the builder.
		if (mTree != null) {
			try {
				mTree.update(IndexUpdateFunctions.<T>replace()).value(value).finish();
				mTree.persist();
			}
			catch (IndexException e) {
				throw new IOException(e);
			}
		}
		else {
			mTreeBuilder.add(value);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void finish() throws IOException {

		// Builds the tree if it was never needed by a read; otherwise persists the keys of the
		// existing tree.
		if (mTree == null) {
			mTree = mTreeBuilder.build();
			mTreeBuilder = null;
		}
		else {
			try {
				mTree.persist();
			}
			catch (IndexException e) {
				throw new IOException(e);
			}
		}
	}
}
