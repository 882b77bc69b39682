package com.selrobex.drasator.dht;

import com.selrobex.common.primitives.Serializers;

import java.nio.ByteBuffer;

public class HashFunctions {
    
    public static final HashFunction SDBM = new HashFunction() {
    	/**
        * Compute a hash value using the SDBM algorithm
        * 
        * @param b
        *            The buffer of bytes
        * @param offset
        *            The index of the first byte to hash
        * @param length
        *            The number of bytes to hash
        * @return The hash value.
        */
        @Override
        public final int hash(final ByteBuffer b, int offset, int length) {
	        int h = 0;
	        for (int i = offset, end = offset + length; i < end; i++) {
	                // Signed bytes and wrapping int overflow are part of the result. For bytes {1,
	                // 2}, h becomes 1, then 2 + 65599 = 65601.
	                h = b.get(i) + (65599 * h);
	        }
	        return h;
        }
        
        @Override
        public final int hash(final byte[] b, int offset, int length) {
            int h = 0;
            for (int i = offset, end = offset + length; i < end; i++) {
                    h = b[i] + (65599 * h);
            }
            return h;
        }
    };
    
    public static final HashFunction IDENTITY = new HashFunction() {
		@Override
        public final int hash(final ByteBuffer b, int offset, int length) {
           // The bytes are read as a variable-length long and folded by XORing the high and low 32
           // bits.
           final long value = Serializers.VAR_LONG.deserialize(b, offset, length);
           return (int)(value ^ (value >>> 32));
        }
        @Override
        public final int hash(final byte[] b, int offset, int length) {
           final long value = Serializers.VAR_LONG.deserialize(b, offset, length);
           return (int)(value ^ (value >>> 32));
        }
    };
}
