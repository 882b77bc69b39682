package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A {@link RocksIO} which makes an object unique for a given transaction by
 * appending the transaction id, followed by a unique sequence number, to the
 * end of the key.
 *
 *
 */
class UniqueVersionedRocksIO<T> implements RocksIO<T> {

	/**
	 * Static, so one counter is shared by every instance and transaction in the process. Sequence
	 * numbers therefore never repeat before a restart, when the counter starts again from 0.
	 */
	private static final AtomicLong seqGenerator = new AtomicLong(0);

	/**
	 * The size of a LONG for the txn followed by a LONG for the sequence number
	 */
	static final int OVERHEAD_SIZE = 16;

	private final RocksIO<T> theIo;

	private final long txnId;

	private final byte[] encodedTxn;

	/**
	 * Create a new instance
	 * @param theDelegateIo the delegate io which is used to read and write the actual objects
	 * @param theTxn the transaction in which the objects will be represented
	 */
	public UniqueVersionedRocksIO(RocksIO<T> theDelegateIo, Txn theTxn) {
		this(theDelegateIo, theTxn.beginTimestamp());
	}

	public UniqueVersionedRocksIO(RocksIO<T> theDelegateIo, long theTxnId) {
		theIo = theDelegateIo;
		txnId = theTxnId;
		// The id is complemented, so a larger id gives a smaller signed value. For example, ~5 =
		// -6 and ~6 = -7.
		encodedTxn = Serializers.LONG.serialize(~txnId);
	}

	@Override
	public int writeKey(T element, byte[] key, int offset) throws IOException {
		offset  = theIo.writeKey(element, key, offset);

		System.arraycopy(encodedTxn, 0, key, offset, encodedTxn.length);
		// This assumes the encoded transaction is exactly Long.BYTES long.
		offset += Long.BYTES;

		// A fresh number is drawn on every call, so writing the same element twice in one
		// transaction gives two distinct keys.
		final long seqId = ~seqGenerator.incrementAndGet();

		Serializers.LONG.serialize(seqId, key, offset);

		offset += Long.BYTES;

		return offset;
	}

	@Override
	public int writeValue(T element, byte[] key, int offset) throws IOException {
		return theIo.writeValue(element, key, offset);
	}

	@Override
	public int valueSize(T element) throws IOException {
		return theIo.valueSize(element);
	}

	@Override
	public int keySize(T element) throws IOException {
		// Callers must size key buffers with this value, since writeKey appends the 16 suffix
		// bytes.
		return theIo.keySize(element) + OVERHEAD_SIZE;
	}

	@Override
	public T read(byte[] elementKey, int keyOffset, int keyLen, byte[] elementValue, int valueOffset, int valueLen) throws IOException {
		// The 16-byte suffix is cut off, so the delegate sees only the key it wrote itself.
		return theIo.read(elementKey, keyOffset, keyLen - OVERHEAD_SIZE, elementValue, valueOffset, valueLen);
	}

	/**
	 * Return the delegate {@link RocksIO} used to read and write the main components of the record.
	 */
	public RocksIO<T> delegate() {
		return theIo;
	}

	/**
	 * Writes the one-byte value {1} as the marker for a deleted element; the element is ignored
	 * when writing the value.
	 */
	public static class Delete<E> extends UniqueVersionedRocksIO<E> {
		/**
		 * The value of a key which represents a delete.
		 */
		private static final byte[] DELETE_BYTES = {1};

		public Delete(RocksIO<E> theDelegateIo, Txn txn) {
			super(theDelegateIo, txn);
		}

		@Override
		public int valueSize(E element) throws IOException {
			return 1;
		}

		@Override
		public int writeValue(E element, byte[] value, int offset) throws IOException {
			System.arraycopy(DELETE_BYTES, 0, value, offset, DELETE_BYTES.length);
			return offset + DELETE_BYTES.length;
		}
	}

}
