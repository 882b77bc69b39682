/*
 * Unit tests for the solution hashing helpers in this package. They check that funnels write the
 * expected longs in the expected order, and that single-field and multi-field keys keep the equals
 * contract. They also check that these keys can be built by feeding a funnel into a key sink. Most
 * tests capture output with an anonymous AbstractPrimitiveSink whose putLong appends to a list, so
 * a test can count and compare exactly what a funnel emitted.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.hash.AbstractPrimitiveSink;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Lists;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MiscSolutionSeqTests {

    @Test
    public void testSolutionValueFunnel() {

        // Only the first generated solution is used, and its value is overwritten so the expected
        // funnel output is known.
        Solution aSoln = TestUtil.buildRandomSolutions(5, 1, 100).iterator().next();

        aSoln.setValue(42L);

        final List<Long> aResult = Lists.newArrayList();

        // Only putLong is overridden, so the list records just the long writes the value funnel
        // makes.
        SolutionFunnels.value().funnel(aSoln, new AbstractPrimitiveSink() {
            @Override
            public PrimitiveSink putLong(final long theLong) {
                aResult.add(theLong);
                return this;
            }
        });

        Assert.assertEquals(1, aResult.size());
        Assert.assertEquals(42, aResult.get(0).longValue());
    }

    @Test
    public void testSingleKey() {

        SingleSolutionKey aKey = new SingleSolutionKey(5L);

        Assert.assertEquals(aKey, aKey);
        // A copy must equal the original, and two keys built from the same long must be equal.
        Assert.assertEquals(aKey, aKey.copy());
        Assert.assertEquals(aKey, new SingleSolutionKey(5L));
        Assert.assertFalse(aKey.equals(new Object()));
        Assert.assertFalse(aKey.equals(null));
        // A key built from a different long (50 against 5) must not be equal.
        Assert.assertFalse(aKey.equals(new SingleSolutionKey(50)));
    }

    @Test
    public void testCreateSingleKeyFromFunnel() {

        Funnel<Solution> aFunnel = SolutionFunnels.of(2);

        Solution aSoln = TestUtil.buildRandomSolutions(5, 1, 100).iterator().next();

        // The sink turns whatever the funnel writes into a key, which getKey returns after
        // funnelling.
        final SolutionKeySink aSink = SolutionKeySinks.one();

        aFunnel.funnel(aSoln, aSink);

        // The funnel for field 2 writes one long, so the resulting key equals a single key built
        // from field 2 directly.
        Assert.assertEquals(new SingleSolutionKey(aSoln.get(2)), aSink.getKey());
    }

    @Test
    public void testMultiKey() {

        MultiSolutionKey aKey = new MultiSolutionKey(new long[]{5, 6});

        Assert.assertEquals(aKey, aKey);
        Assert.assertEquals(aKey, aKey.copy());
        Assert.assertEquals(aKey, new MultiSolutionKey(new long[]{5, 6}));
        Assert.assertFalse(aKey.equals(new Object()));
        Assert.assertFalse(aKey.equals(null));
        // Arrays of different length never match, so {5, 6} differs from {5, 6, 7}.
        Assert.assertFalse(aKey.equals(new MultiSolutionKey(new long[]{5, 6, 7})));
    }

    @Test
    public void testCreateMultiKeyFromFunnel() {

        MultiKeySolutionFunnel aFunnel = new MultiKeySolutionFunnel(new int[]{2, 3});

        Solution aSoln = TestUtil.buildRandomSolutions(5, 1, 100).iterator().next();

        // The sink is sized for two longs because the funnel writes fields 2 and 3.
        MultiKeySink aSink = new MultiKeySink(2);

        aFunnel.funnel(aSoln, aSink);

        Assert.assertEquals(new MultiSolutionKey(new long[]{aSoln.get(2), aSoln.get(3)}), aSink.getKey());
    }

    @Test
    public void testSingleKeyFunnel() {

        SingleKeySolutionFunnel aFunnel = new SingleKeySolutionFunnel(2);

        Solution aSoln = TestUtil.buildRandomSolutions(5, 1, 100).iterator().next();

        final List<Long> aResult = Lists.newArrayList();

        aFunnel.funnel(aSoln, new AbstractPrimitiveSink() {
            @Override
            public PrimitiveSink putLong(final long theLong) {
                aResult.add(theLong);
                return this;
            }
        });

        Assert.assertEquals(1, aResult.size());
        Assert.assertEquals(aSoln.get(2), aResult.get(0).longValue());
    }

    @Test
    public void testMultiKeyFunnel() {

        MultiKeySolutionFunnel aFunnel = new MultiKeySolutionFunnel(new int[]{2, 3});

        Solution aSoln = TestUtil.buildRandomSolutions(5, 1, 100).iterator().next();

        final List<Long> aResult = Lists.newArrayList();

        aFunnel.funnel(aSoln, new AbstractPrimitiveSink() {
            @Override
            public PrimitiveSink putLong(final long theLong) {
                aResult.add(theLong);
                return this;
            }
        });

        Assert.assertEquals(2, aResult.size());
        // Order matters: field 2 must arrive before field 3, matching the order of the int array
        // given to the funnel.
        Assert.assertEquals(aSoln.get(2), aResult.get(0).longValue());
        Assert.assertEquals(aSoln.get(3), aResult.get(1).longValue());
    }
}
