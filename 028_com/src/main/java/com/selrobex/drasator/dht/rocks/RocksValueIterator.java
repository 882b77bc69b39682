/*
 * Walks a LongKeyIterator and turns each stored entry into a cursor whose key is the Value decoded
 * by ValueIO through the dictionary and whose value is the entry's long key. hasNext caches its
 * answer until next consumes it. The first check seeks to the start because the cursor index is
 * still -1. reset puts the iterator back into that state, and close releases the underlying
 * iterator.
 */
package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Throwables;
import com.google.common.collect.UnmodifiableIterator;
import com.drasator.stark.Value;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;

public final class RocksValueIterator extends UnmodifiableIterator<ObjectLongCursor<Value>> implements CloseableIterator<ObjectLongCursor<Value>> {

	private final LongKeyIterator mRocksIterator;
	private final ValueIO mValueIO;
	private final MappingDictionary mDictionary;
	private boolean mHasNext;
	private boolean mHasNextCalled;
	private final ObjectLongCursor<Value> cursor;

	public RocksValueIterator(LongKeyIterator valueIterator, ValueIO io, MappingDictionary mapper) {
		// One cursor object is returned by every next call and overwritten each time, so a caller
		// that keeps an entry must copy its fields before advancing.
		cursor = new ObjectLongCursor<Value>();
		mValueIO = io;
		mRocksIterator = valueIterator;
		mDictionary = mapper;
		cursor.index = -1;
		mHasNextCalled = false;
		Disposables.markCreated(this);
	}

	@Override
	public void close() {
		Disposables.markReleased(this);
		this.mRocksIterator.close();
	}

	@Override
	public boolean hasNext() {
		if (mHasNextCalled) {
			return mHasNext;
		}
		// An index of -1 means nothing has been read since construction or reset, so the position
		// must be seeded with seekToFirst rather than checked with hasNext.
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
		// The cached answer is cleared before the underlying iterator moves, so the next hasNext
		// asks it again.
		mHasNextCalled = false;
		try {
            cursor.value = mRocksIterator.key();
			byte[] aBytes = mRocksIterator.value();
			// Bytes are decoded big-endian.
			cursor.key = mValueIO.read(ByteBuffers.wrap(aBytes, ByteOrder.BIG_ENDIAN), mDictionary);
			cursor.index++;
			mRocksIterator.next();
			return cursor;
		}
        catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	public void reset() {
		cursor.index = -1;
		mRocksIterator.reset();
		mHasNextCalled = false;
	}
}
