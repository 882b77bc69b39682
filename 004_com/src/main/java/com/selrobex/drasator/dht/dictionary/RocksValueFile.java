/*
 * Stores dictionary values in a native key-value store keyed by id. write takes a fresh id from
 * the timestamp generator and adds the bytes to one of several per-processor batch managers,
 * chosen by id modulo their count. contains, read, persist and iterator first flush those batches,
 * then read through a separate batch manager. A semaphore with Integer.MAX_VALUE permits lets
 * writers run together with one permit each, while flush takes every permit.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;
import com.google.common.collect.UnmodifiableIterator;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.BaseRocksBatchManager;
import com.drasator.starrocks.batches.LongKeyRocksBatchManager;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RocksValueFile extends BaseRocksValueFile {
	/**
	 * Cleared by each write and set again by flush, so flush can return at once when nothing was
	 * written since the last one.
	 */
	private volatile boolean mIsFlushed = true;

	private final AtomicBoolean mClosed = new AtomicBoolean(false);

	private final LongKeyRocksBatchManager mRocksBatchManager;
	private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);

	/**
	 * Reuses one cursor: value holds the long id and key holds the decoded Value. Index -1 means
	 * not started, so the first hasNext seeks to the first entry.
	 */
	private final class RocksIterator extends UnmodifiableIterator<ObjectLongCursor<Value>> implements CloseableIterator<ObjectLongCursor<Value>> {

		private final LongKeyIterator mRocksIterator;
		private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<>();

		private boolean mHasNext;
		private boolean mHasNextCalled;

		private RocksIterator() {
			mRocksIterator = mRocksBatchManager.getIterator();
			cursor.index = -1;
			mHasNextCalled = false;

			Disposables.markCreated(this);
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
			try {
				mRocksIterator.close();
			} catch (IOException theE) {
				throw new RuntimeException(theE);
			}
		}

		@Override
		public boolean hasNext() {
			// Repeated hasNext calls return the cached answer, so they don't move the underlying
			// iterator.
			if (mHasNextCalled) {
				return mHasNext;
			}

			if (cursor.index < 0) {
				mHasNext = mRocksIterator.seekToFirst();
			} else {
				mHasNext = mRocksIterator.hasNext();
			}

			mHasNextCalled = true;

			return mHasNext;
		}

		@Override
		public ObjectLongCursor<Value> next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			// Cleared so that the next hasNext asks the store again.
			mHasNextCalled = false;

			try {
				cursor.value = mRocksIterator.key();
				byte[] aBytes = mRocksIterator.value();
				cursor.key = mValueIO.read(ByteBuffers.wrap(aBytes, ByteOrder.BIG_ENDIAN), mDictionary);
				cursor.index++;
				// The iterator moves past the entry only after it has been read, so the next
				// hasNext reports whether another entry follows.
				mRocksIterator.next();

				return cursor;
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}

		/**
		 * Sets index back to -1, so the next hasNext seeks to the first entry again.
		 */
		public void reset() {
			cursor.index = -1;
			mRocksIterator.reset();
			mHasNextCalled = false;
		}
	}

	private final CopyOnWriteArrayList<LongKeyRocksBatchManager> mBatchManagersList = new CopyOnWriteArrayList<>();

	public RocksValueFile(MappingDictionary theDictionary, NativeKVStore theBackingStore, Metadata theOptions, Path theRootDir) throws IOException {
	    super(theDictionary, theBackingStore, theOptions, theRootDir, false);
		mRocksBatchManager = theBackingStore.newEmptyLongKeyedBatch();

		// Creates one batch manager per available processor; with 8 processors there are 8
		// batches, and ids spread over them by modulo.
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			LongKeyRocksBatchManager aLongKeyRocksBatchManager = mBackingStore.newDefaultLongKeyedBatch();
			mBatchManagersList.add(aLongKeyRocksBatchManager);
		}
	}

	@Override
	public long write(ByteOutput bytes, long requestedOffset) throws IOException {
		// The requested offset is ignored and the id comes from the timestamp generator. With
		// assertions on, any value other than -3 fails.
		assert requestedOffset == -3L;

		acquire(1);

		try {
			long aNextId = mTimestampGenerator.nextTimestamp();

			int aSize = mBatchManagersList.size();
			// For example, id 1027 with 8 managers goes to batch 3 (1027 % 8).
			int aIndex = (int) (aNextId % aSize);

			LongKeyRocksBatchManager aBatchManager = mBatchManagersList.get(aIndex);
			aBatchManager.add(aNextId, bytes.data, bytes.length);
			mSize.increment();

			return aNextId;
		} finally {
			// The file is marked dirty in finally, even if the add throws.
			mIsFlushed = false;
			release(1);
		}
	}

	@Override
	public boolean contains(long offset, ByteOutput bytes) throws IOException {
		// Flushes first so that values still held in the batches are visible to the lookup.
		flush();
		byte[] existingBytes = mRocksBatchManager.get(offset);
		return HashUtil.rangeEquals(existingBytes, 0, bytes.data, 0, bytes.length);
	}

	@Override
	public Value read(long offset) throws IOException {
		flush();
		return mValueIO.read(ByteBuffers.wrap(mRocksBatchManager.get(offset), ByteOrder.BIG_ENDIAN), mDictionary);
	}

	@Override
	public void persist() throws IOException {
		flush();
	}

	@Override
	public CloseableIterator<ObjectLongCursor<Value>> iterator() {
		flush();
		return new RocksIterator();
	}

	@Override
	public void close() throws IOException {
		// Only the first call closes; later calls return at once.
		if (!mClosed.compareAndSet(false, true)) {
			return;
		}
		super.close();

		mBatchManagersList.forEach(BaseRocksBatchManager::dispose);
		mBatchManagersList.clear();
		mRocksBatchManager.dispose();
	}

	private void flush() {
		if (mIsFlushed) {
			return;
		}

		// taking every permit waits for all in-flight writes to finish
		acquire(Integer.MAX_VALUE);

		try {
			// Checked again after taking all permits, because another thread may have flushed in
			// the meantime.
			if (!mIsFlushed) {
				mBatchManagersList.forEach(BaseRocksBatchManager::flush);
			}
		} finally {
			// The permits are given back in finally, so writers are not left blocked if a batch
			// flush throws.
			mIsFlushed = true;
			release(Integer.MAX_VALUE);
		}
	}

	private void acquire(int thePermits) {
		try {
			mSemaphore.acquire(thePermits);
		} catch (InterruptedException theE) {
			// Restores the interrupt status, then rethrows the InterruptedException unchecked.
			Thread.currentThread().interrupt();
			throw Utilities.rethrow(theE);
		}
	}

	private void release(int thePermits) {
		mSemaphore.release(thePermits);
	}
}
