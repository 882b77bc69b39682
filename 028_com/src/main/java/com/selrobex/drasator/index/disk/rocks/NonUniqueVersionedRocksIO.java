package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;
import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * A delegating RocksIO implementation that appends the negated transaction id to each key
 */
public class NonUniqueVersionedRocksIO<T> implements RocksIO<T> {

    /**
     * Length of the appended txn id, one serialized long; keySize and read both rely on it
     * matching encodedTxn.
     */
    static final int OVERHEAD_SIZE = 8;

    private final RocksIO<T> theIo;
    private final long txnId;
    private final byte[] encodedTxn;

    public NonUniqueVersionedRocksIO(RocksIO<T> theTheIo, Txn theTxn) {
        this(theTheIo, theTxn.beginTimestamp());
    }

    public NonUniqueVersionedRocksIO(RocksIO<T> theTheIo, long theTxnId) {
        theIo = theTheIo;
        txnId = theTxnId;
        // Encoded once because the id is fixed per instance. The complement makes larger ids give
        // smaller values: as unsigned, ~5 is below ~3.
        encodedTxn = Serializers.LONG.serialize(~txnId);
    }

    /**
     * Write the delegate's key followed by the encoded txn id into the array, returning offset for next write.
     *
     * @param element   the element to write to the index
     * @param key       the array to write too
     * @param offset    where to start writing in the array
     * @return          the next offset to start writing from
     * @throws IOException  if there is an error encoding the element and key
     */
    @Override
    public int writeKey(T element, byte[] key, int offset) throws IOException {
        // The key array needs room for keySize(element) bytes from offset.
        offset = theIo.writeKey(element, key, offset);

        // Append the negated txn id
        System.arraycopy(encodedTxn, 0, key, offset, encodedTxn.length);
        offset += OVERHEAD_SIZE;

        return offset;
    }
    @Override
    public int writeValue(T element, byte[] value, int offset) throws IOException {
        return theIo.writeValue(element, value, offset);
    }

    @Override
    public int valueSize(T element) throws IOException {
        return theIo.valueSize(element);
    }

    @Override
    public int keySize(T element) throws IOException {
        return theIo.keySize(element) + OVERHEAD_SIZE;
    }

    @Override
    public T read(byte[] elementKey, int keyOffset, int keyLen, byte[] elementValue, int valueOffset, int valueLen) throws IOException {
        // Strips the trailing txn id so the delegate sees only its own key bytes.
        return theIo.read(elementKey, keyOffset, keyLen - OVERHEAD_SIZE, elementValue, valueOffset, valueLen);
    }

    public RocksIO<T> delegate() {
        return theIo;
    }

    /**
     * A subclass that writes a marker value indicating that the element was deleted in this txn.
     *
     * @param <E>   the type being indexed
     */
    public static class Delete<E> extends NonUniqueVersionedRocksIO<E> {

        /**
         * A delete marker stores this single byte in place of the delegate's value.
         */
        private static final byte[] DELETE_BYTES = { 1 };

        public Delete(RocksIO<E> theTheIo, Txn txn) {
            super(theTheIo, txn);

        }

        @Override
        public int valueSize(E element) throws IOException {
            // Must equal the number of bytes writeValue writes.
            return 1;
        }

        @Override
        public int writeValue(E element, byte[] value, int offset) throws IOException {
            System.arraycopy(DELETE_BYTES, 0, value, offset, DELETE_BYTES.length);
            return offset + DELETE_BYTES.length;
        }
    }
}
