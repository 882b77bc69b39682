package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.hash.MurmurHash;
import com.selrobex.common.primitives.Serializers;
import com.google.common.base.Preconditions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Supported IDHasher implementations.
 *
 */
public enum Hasher {

    /**
     * Murmur's 64-bit hash is written as a var-long, so the byte length depends on the value;
     * hence not fixed length and not collision free.
     */
    MURMUR(0, 64, false, false) {
        public byte[] hash(byte[] input, int inputLength) {
            return Serializers.VAR_LONG.serialize(MurmurHash.hash64(input, inputLength));
        }
    },

    SHA1(1, 160, true, true) {
        // Enum constants are shared by every thread, and a MessageDigest keeps state between
        // calls, so each thread gets its own instance.
        final ThreadLocal<MessageDigest> mDigest = new ThreadLocal<MessageDigest>() {
            @Override
            protected MessageDigest initialValue() {
                try {
                    return MessageDigest.getInstance("SHA1");
                }
                catch (NoSuchAlgorithmException e) {
                    //Cannot happen because the JCA requires support for SHA
                    throw new AssertionError("Every JVM should support SHA1 hash function");
                }
            }
        };

        public byte[] hash(byte[] input, int inputLength) {

            MessageDigest md = mDigest.get();

            // Clears any input left by an earlier call that failed before digest.
            md.reset();
            md.update(input, 0, inputLength);

            // Always 20 bytes, matching the 160 bits declared above.
            return md.digest();
        }
    };

    Hasher(int id, int bits, boolean fixedLength, boolean collisionFree) {
        this.id = id;
        this.bits = bits;
        this.fixedLength = fixedLength;
        this.collisionFree = collisionFree;
    }

    private final int id;

    private final int bits;

    private final boolean fixedLength;

    private final boolean collisionFree;

    /**
     * Return the ID of the hasher.
     */
    public int id() {
        return id;
    }

    /**
     * Returns the hash length in bits.
     */
    public int bits() {
        return bits;
    }

    /**
     * Returns {@code true} if the hash length is always the same, and {@code false} otherwise.
     */
    public boolean isFixedLength() {
        return fixedLength;
    }

    /**
     * Returns {@code true} if the hash is collision free, and {@code false} otherwise.
     */
    public boolean isCollisionFree() {
        return collisionFree;
    }

    public abstract byte[] hash(byte[] input, int inputLength);

    public static Hasher forID(int id) {
        Hasher[] hashers = Hasher.values();
        Preconditions.checkArgument(id >= 0 && id < hashers.length, "Invalid hasher id: ", id);

        Hasher hasher = Hasher.values()[id];
        // Lookup goes by ordinal, so constants must stay declared in id order; a reorder fails
        // here.
        Preconditions.checkArgument(id == hasher.id, "Invalid hasher id: %s != %s", id, hasher.id);
        return hasher;
    }
}
