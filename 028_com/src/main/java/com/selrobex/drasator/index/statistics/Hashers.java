/*
 * Hashes long values into a bounded int range for statistics structures, using a multiplier fixed
 * per hasher. Both hashers compute the same 31-bit value and differ only in how it is reduced to
 * the range.
 */
package com.selrobex.drasator.index.statistics;

class Hashers {

    private static final long PRIME_MODULUS = (1L << 31) - 1;

    interface LongHasher {
        /**
         * Generates a hash for the given long into a range of [0, theRange)
         */
        public int hash(long theObject, int theRange);
    }

    interface LinearLongHasher extends LongHasher {
        public int coefficient();
    }

    final static class ModHasher implements LinearLongHasher {

        private final int mA;

        ModHasher(int theA) {
            mA = theA;
        }

        @Override
        public int hash(long theObject, int theRange) {
            long hash = ((long) mA) * theObject;
            // Folds the high 32 bits of the product into the low bits, and the mask then keeps 31
            // bits, so the cast below is never negative; for example mA 3 and theObject 5 give 15,
            // and range 8 gives 7.
            hash += (hash >> 32);
            hash &= PRIME_MODULUS;
            return (int)hash % theRange;
        }

        @Override
        public int coefficient() {
            return mA;
        }
    }

    final static class FastModHasher implements LinearLongHasher {

        private final int mA;

        FastModHasher(int theA) {
            mA = theA;
        }

        @Override
        public int hash(long theObject, int theRange) {
            long hash = ((long) mA) * theObject;
            hash += (hash >> 32);
            hash &= PRIME_MODULUS;
            // Masking with theRange - 1 matches the modulo only when theRange is a power of two;
            // for example 15 & 7 gives 7 for range 8.
            return (int)hash & (theRange - 1);
        }

        @Override
        public int coefficient() {
            return mA;
        }
    }
}
