/*
 * Builds a B+Tree from elements that already arrive in comparator order, writing them straight to
 * the page manager with no buckets or merge. For each page created, a listener on the page writer
 * records the key of the page's first element and the page id, and adds the page's element count
 * to the total. build flushes the writer so the last page is reported. It then writes the
 * collected keys and positions through the keys IO and has the factory open the tree over the same
 * page manager.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

/**
 * A default B+Tree builder
 * 
 * @param <T>
 *            the type of the objects
 */
public class SortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

	private final BPlusTreeFactory<T> mFactory;
	private final KeysIO<T> mKeysIO;

	private final ObjectArrayList<T> mKeys = new ObjectArrayList<T>();
	private final LongArrayList mPositions = new LongArrayList();
	private PageObjectWriter<T> mObjectWriter;
	private int mWrittenCount;

	public SortedBPlusTreeBuilder(PageManager thePageManager, final KeysIO<T> theKeysIO, SortedDataCompressor<T> theCompression,
			Comparator<T> theComparator) {

		mFactory = BPlusTreeFactory.factory().comparator(theComparator).compressor(theCompression).pages(thePageManager).keys(theKeysIO);

		mKeysIO = theKeysIO;
		mObjectWriter = new PageObjectWriterImpl<T>(thePageManager, theCompression);
		mObjectWriter.listener(new PageListener<T>() {

			@Override
			public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
				// Each page gets one key, taken from its first element, and it is paired by index
				// with the page id added next.
				mKeys.add(key(theFirst));
				mPositions.add(thePageID);
				mWrittenCount += theCount;
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void add(T theElement) throws IOException {
		mObjectWriter.write(theElement);
	}

	/**
	 * Returns the key associated with the element.
	 * 
	 * @param element
	 *            the object
	 * @return the key used in the b+tree
	 */
	protected T key(T element) {
		// Subclasses can override this to store a different key. By default each element is its
		// own key.
		return element;
	}

	/** {@inheritDoc} */
	@Override
	public BPlusTree<T> build() throws IOException {
		mObjectWriter.flush();
		// The backing buffers may be longer than their contents, so the key count is passed along
		// to bound them.
		mKeysIO.write(new ArrayKeysInfo<T>(mKeys.buffer, mPositions.buffer, mKeys.elementsCount, mWrittenCount));
		return mFactory.build();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		return;
	}
}
