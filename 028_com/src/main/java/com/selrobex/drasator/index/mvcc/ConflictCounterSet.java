/*
 * Holds three mutable tallies of successful, no-op and conflicting updates, which can be merged
 * with add, reduced to one number with finalCount, and packed into a compact byte form. encode
 * writes a mask byte whose bits 1, 2 and 4 mark the nonzero counts, then eight little-endian bytes
 * for each such count in success, no-op, conflict order. decode reads that form and adds the
 * counts into a given set, so repeated decodes into one set accumulate.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.primitives.Serializers;

public class ConflictCounterSet {
    public long successCount;
    public long noopCount;
    public long conflictCount;

    public ConflictCounterSet() {
        this(0, 0, 0);
    }

    public ConflictCounterSet(long success, long noop, long conflict) {
        this.successCount = success;
        this.noopCount = noop;
        this.conflictCount = conflict;
    }

    /**
     * Copies the three counts, so later changes to either set leave the other unchanged.
     */
    public ConflictCounterSet(ConflictCounterSet other) {
        this.successCount = other.successCount;
        this.noopCount = other.noopCount;
        this.conflictCount = other.conflictCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object theO) {
        if (this == theO) return true;
        if (!(theO instanceof ConflictCounterSet)) return false;

        final ConflictCounterSet that = (ConflictCounterSet) theO;

        if (this.successCount != that.successCount) return false;
        if (this.noopCount != that.noopCount) return false;
        if (this.conflictCount != that.conflictCount) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Folds each long into an int as Long.hashCode does and combines them with multiplier 31,
        // using the same three fields that equals compares.
        int result = (int) (this.successCount ^ (this.successCount >>> 32));
        result = 31 * result + (int) (this.noopCount ^ (this.noopCount >>> 32));
        result = 31 * result + (int) (this.conflictCount ^ (this.conflictCount >>> 32));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "("+ (this.successCount) +","+(this.noopCount)+","+(this.conflictCount)+")";
    }


    /**
     * Compress the set, only storing the bytes of values that are nonzero, with a mask telling what has been saved
     * @return the encoded bytes
     */
    public byte[] encode() {
        // The first pass sizes the array and the second fills it in the same order. Example:
        // success 5, no-op 0, conflict 2 gives mask 5 and 1 + 8 + 8 = 17 bytes; all counts zero
        // give a single byte holding mask 0.
        long success=this.successCount,
             ignored=this.noopCount,
             conflicts=this.conflictCount;
        byte mask=0;
        int l=1;
        if (success != 0) {
            mask |= 1;
            l += 8;
        }
        if (ignored != 0) {
            mask |= 2;
            l += 8;
        }
        if (conflicts != 0) {
            mask |= 4;
            l += 8;
        }

        byte[] bytes=new byte[l];
        bytes[0]=mask;

        int offset = 1;
        if (success != 0) {
            Serializers.LITTLE_LONG.serialize(success, bytes, offset);
            offset += 8;
        }
        if (ignored != 0) {
            Serializers.LITTLE_LONG.serialize(ignored, bytes, offset);
            offset += 8;
        }
        if (conflicts != 0) {
            Serializers.LITTLE_LONG.serialize(conflicts, bytes, offset);
        }
        return bytes;
    }

    /**
     * Decode a compressed set
     */
    public static ConflictCounterSet decode(byte[] b, int offset) {
        return decode(b, offset, null);
    }

    /**
     * Decode a compressed set and increment counts on another set, or on a new set if that is null
     */
    public static ConflictCounterSet decode(byte[] b, int sourceOffset, ConflictCounterSet old) {
        // The length read is 1 + 8 per set mask bit, but it is not returned, so callers walking
        // packed sets must work it out from the mask byte.
        int offset=sourceOffset;
        byte mask = b[offset];
        offset ++;
        // With no target a fresh zeroed set is filled, which makes the call a plain read.
        if (old == null) {
            old = new ConflictCounterSet();
        }
        if ((mask & 1) != 0) { // non-zero success
            old.successCount += Serializers.LITTLE_LONG.deserialize(b, offset);
            offset += 8;
        }
        if ((mask & 2) != 0) { // non-zero ignored
            old.noopCount += Serializers.LITTLE_LONG.deserialize(b, offset);
            offset += 8;
        }
        if ((mask & 4) != 0) { // non-zero conflict
            old.conflictCount += Serializers.LITTLE_LONG.deserialize(b, offset);
            offset += 8;
        }
        return old;

    }

    public static void main(String...args) throws Exception {
        byte[] d = {3, 1, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        System.out.println(decode(d, 0));
    }




    public void clear() {
        this.successCount = 0;
        this.conflictCount = 0;
        this.noopCount = 0;
    }

    /**
     * Reduces the counts to a single final count based on the numbers of successes, no-ops and conflicts.
     *
     * @return the final count, never negative
     */
    public long finalCount() {
        // No-ops and conflicts change the result only when both are present: success 3, no-op 1,
        // conflict 5 gives 3 + (1 − 5) = −1, clamped to 0; with no no-ops, success 2 and conflict
        // 4 gives 2.
        long out=this.successCount;

        if (this.noopCount != 0 && this.conflictCount > 0) {
            out += this.noopCount - this.conflictCount;
        }
        return Math.max(0, out);
    }

    /**
     * Sums field by field, with no overflow check.
     */
    public void add(ConflictCounterSet theCounterSet) {
        this.successCount += theCounterSet.successCount;
        this.noopCount += theCounterSet.noopCount;
        this.conflictCount += theCounterSet.conflictCount;
    }
}
