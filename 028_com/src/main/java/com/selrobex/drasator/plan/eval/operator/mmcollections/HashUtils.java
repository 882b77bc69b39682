package com.selrobex.drasator.plan.eval.operator.mmcollections;

/**
 * Integer hash mixing helpers. All arithmetic wraps silently on int overflow.
 */
final class HashUtils {

    /**
     *
     * @param theHash the input hash
     * @return the final hash
     */
    static int jenkinsFinal(int theHash) {
        theHash += (theHash << 3);
        // >> is an arithmetic shift and copies the sign bit, unlike the unsigned >>> used in
        // murmurRound.
        theHash ^= (theHash >> 11);
        theHash += (theHash << 15);

        return theHash;
    }

    /**
     * @param theHash the input hash
     * @param theVar the input var
     * @return the updated hash
     */
    static int jenkinsRound(int theHash, int theVar) {
        // One accumulation step per value. Apply jenkinsFinal once after the last round.
        theHash += theVar;
        theHash += (theHash << 10);
        theHash ^= (theHash >> 6);

        return theHash;
    }

    /**
     * One mixing round of MurmurHash2.
     *
     * theM and theR are the multiplier and shift constants of MurmurHash2.
     *
     * @param theM the m variable
     * @param theR r variable
     * @param theH h input value
     * @param theK k input value
     * @return the updated hash
     */
    static int murmurRound(final int theM,
                                   final int theR,
                                   int theH,
                                   int theK) {
        theK *= theM;
        theK ^= theK >>> theR;
        theK *= theM;

        theH *= theM;
        theH ^= theK;

        return theH;
    }
}
