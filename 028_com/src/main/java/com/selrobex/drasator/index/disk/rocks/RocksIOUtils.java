package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;

import java.io.IOException;
import java.util.Arrays;

public class RocksIOUtils {

    /**
     * The key holds the bitwise complement of the id; ~ restores it, so a stored long of all 0xFF
     * bytes reads as id 0.
     */
    public static long readTransactionId(byte[] elementKey, int offset) throws IOException {
        long encodedTxn = Serializers.LONG.deserialize(elementKey, offset);
        return ~encodedTxn;
    }

    /**
     * The long starts overheadSize bytes before the end of the key, so overheadSize must be at
     * least Long.BYTES for the read to stay inside the array.
     */
    public static long readTxnId(byte[] elementKey, int overheadSize) throws IOException {
        return readTransactionId(elementKey, elementKey.length - overheadSize);
    }


    /**
     * Return a byte array containing the prefix in <code>element</code> from offset, of (length - overheadSize) bytes.
     * If currPrefix is null or has a different length than (length - overheadSize), then a new byte array
     * of correct length is allocated
     */
    static byte[] extractPrefix(byte[] element, int offset, int length, byte[] currPrefix, int overheadSize) {
        // The caller's buffer is reused only when its length already matches; otherwise a new one
        // is allocated and returned.
        if (currPrefix == null || currPrefix.length != (length - overheadSize)) {
            currPrefix = new byte[length - overheadSize];
        }
        System.arraycopy(element, offset, currPrefix, 0, length - overheadSize);
        return currPrefix;
    }

    /**
     * Return <code>true</code> iff the first <code>left.length</code> bytes of <code>right</code> equal <code>left</code>.
     */
    static boolean matchesPrefix(byte[] left,
                                 byte[] right) {
        return BytesUtils.equals(left, right, left.length);
    }

    public static void main(String... args) throws IOException {
        byte[] b = new byte[16];
        // b[0] is outside the trailing 8 bytes, so txnId1 is the complement of all ones, which is
        // 0.
        Arrays.fill(b, (byte) -1);
        b[0] = 0x7f;
        long txnId1 = readTxnId(b, Long.BYTES);
        b[b.length - 1] = (byte) 0xfc;
        long txnId2 = readTxnId(b, Long.BYTES);
        System.out.printf("%d,%d%n", txnId1, txnId2);
    }
}
