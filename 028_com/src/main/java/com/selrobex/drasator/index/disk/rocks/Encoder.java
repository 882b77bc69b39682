/*
 * Contract for decoding byte arrays into values, with a maximum encoded size.
 */
package com.selrobex.drasator.index.disk.rocks;

public interface Encoder<T> {

    T decode(byte[] theData);

    int maxEncodedSize();
}
