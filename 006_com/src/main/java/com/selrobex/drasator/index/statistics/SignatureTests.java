/*
 * Checks Signature.getMissingKeys, which, as the asserts show, returns the keys of the argument
 * signature that the receiver lacks, in ascending order, and ignores the order in which keys were
 * given.
 */
package com.selrobex.drasator.index.statistics;

import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class SignatureTests {

    @Test
    public void testGetMissingKeys() {
        Signature aSig1 = new Signature(1L, 4L, 5L, 7L, 9L, 10L);
        Signature aSig2 = new Signature(1L, 3L, 6L, 7L, 8L, 10L);
        List<Long> aMissing = aSig1.getMissingKeys(aSig2);
        Assert.assertEquals(Arrays.asList(3L, 6L, 8L), aMissing);

        aSig1 = new Signature(12L, 4L, 7L, 8L, 9L, 10L);
        aSig2 = new Signature(11L, 4L, 5L, 7L, 8L, 10L);
        aMissing = aSig1.getMissingKeys(aSig2);
        // 11 and 5 appear only in aSig2, and the expected list is [5, 11] even though 11 was
        // passed first.
        Assert.assertEquals(Arrays.asList(5L, 11L), aMissing);

        aSig1 = new Signature(12L, 4L, 7L, 8L, 9L, 10L);
        aSig2 = new Signature(9L, 4L, 8L, 7L, 12L, 10L);
        aMissing = aSig1.getMissingKeys(aSig2);
        Assert.assertTrue(aMissing.isEmpty());
    }
}
