/*
 * Reads a key and a value as ranges of a ByteBuffer, copying them out as arrays on request and
 * comparing them in place through HashUtil.rangeEquals.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.HashUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

class BufferRangeEntry extends RangeEntry {
    public ByteBuffer bytes;

    public BufferRangeEntry(ByteBuffer bytes) {
        this.bytes = bytes;
    }

    /**
     * For a buffer without an accessible array it sets the position and reads relatively, so the
     * buffer's position moves; any failure is rethrown as RuntimeException carrying offset, length
     * and limit.
     */
    private byte[] toArray(ByteBuffer bytes, int offset, int length) {
    	try {
	        byte[] result;
	        if (bytes.hasArray()) {
	            result = bytes.array();
	            //Copy out unless the range covers the whole backing array
	            if (offset != 0 || length != result.length || bytes.arrayOffset() != 0) {
	                offset += bytes.arrayOffset();
	                result = Arrays.copyOfRange(result, offset, offset+length);
	            }
	        } else {
	            result = new byte[length];
	            bytes.position(offset);
	            bytes.get(result);
	        }
	        return result;
    	}
    	catch(Exception e) {
    		 throw new RuntimeException(e + " " + offset + " "  + length + " " + bytes.limit());
    	}
    }

    public byte[] key() {
        return toArray(bytes, keyOffset, keyLength);
    }

    public byte[] value() {
        return toArray(bytes, valueOffset, valueLength);
    }

	public boolean keyEquals(byte[] bytes) {
		return keyLength == bytes.length && HashUtil.rangeEquals(this.bytes, keyOffset, bytes, 0, keyLength);
	}

	public boolean valueEquals(byte[] bytes) {
		return valueLength == bytes.length && HashUtil.rangeEquals(this.bytes, valueOffset, bytes, 0, valueLength);
	}
}
