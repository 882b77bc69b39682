/*
 * Declares a function that maps the bytes readable from a ByteReader to an int hash.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

public interface Hasher {

  int hash(ByteReader byteReader);
}
