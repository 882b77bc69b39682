/*
 * Reads and writes fixed-size hash pages by page address, either into a new buffer or into a given
 * one.
 */
package com.selrobex.drasator.dht.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

interface HashPageIO {
    ByteBuffer read(int address) throws IOException;
    void read(int address, ByteBuffer dest) throws IOException;
    void write(int address, ByteBuffer page) throws IOException;
    ByteBuffer buffer() throws IOException;
}
