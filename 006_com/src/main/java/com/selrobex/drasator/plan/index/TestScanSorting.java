/*
 * Checks that ScanComparator puts scan nodes into one fixed order. Each test lists nodes already
 * in the order the comparator must produce. The shared helper shuffles a copy of that list, sorts
 * it with the comparator and compares the result with the original. The cases cover nodes sharing
 * a first term, chains where one node's third term is the next node's first, nodes with a fourth
 * term, terms built from -1 with a URI and a long, and trailing long arguments to scanNode.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ValueFactoryImpl;

import static com.selrobex.drasator.plan.index.BGPIndexTestUtils.scanNode;
import static com.selrobex.drasator.plan.index.BGPIndexTestUtils.var;

public class TestScanSorting {
    @Test
    public void testStar() {
        // Every node starts with var(0), so the expected list is ordered by the second term and
        // then the third: var(1),var(2) before var(1),var(5) before var(3),var(4) before
        // var(3),var(6).
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(0), var(1), var(5)),
                                                      scanNode(var(0), var(3), var(4)),
                                                      scanNode(var(0), var(3), var(6)));
        test(aExpected);
    }

    @Test
    public void testChain() {
        // Each node's third term is the next node's first, and the expected order follows the
        // first terms 0, 2, 4, 6.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(2), var(3), var(4)),
                                                      scanNode(var(4), var(5), var(6)),
                                                      scanNode(var(6), var(7), var(8)));
        test(aExpected);
    }

    @Test
    public void testStarWithBoundA() {
        Value aVal = ValueFactoryImpl.getInstance().createURI("urn:foo");

        // The first term is built from the same arguments in all four nodes, so the order has to
        // come from the remaining terms, as in testStar.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(-1, aVal, 1L), var(1), var(2)),
                                                      scanNode(var(-1, aVal, 1L), var(1), var(5)),
                                                      scanNode(var(-1, aVal, 1L), var(3), var(4)),
                                                      scanNode(var(-1, aVal, 1L), var(3), var(6)));
        test(aExpected);
    }

    @Test
    public void testStarWithBoundB() {
        Value foo = ValueFactoryImpl.getInstance().createURI("urn:foo");
        Value bar = ValueFactoryImpl.getInstance().createURI("urn:bar");

        // Within each second term, the node whose third term is built from -1 and a URI must come
        // first: var(-1, foo, 1L) precedes var(2), and var(-1, bar, 2L) precedes var(4).
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(-1, foo, 1L)),
                                                      scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(0), var(3), var(-1, bar, 2L)),
                                                      scanNode(var(0), var(3), var(4)));
        test(aExpected);
    }

    @Test
    public void testChainWithBound() {
        Value foo = ValueFactoryImpl.getInstance().createURI("urn:foo");
        Value bar = ValueFactoryImpl.getInstance().createURI("urn:bar");

        // The terms built from -1 sit in different positions, but the first terms 0, 2, 4, 6 still
        // rise through the expected list.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(2), var(-1, foo, 1L), var(4)),
                                                      scanNode(var(4), var(5), var(-1, bar, 2L)),
                                                      scanNode(var(6), var(7), var(8)));

        test(aExpected);
    }

    @Test
    public void testStarWithContexts() {
        // The var(0) nodes, all with fourth term var(10), come first. The var(7) nodes follow: the
        // two without a fourth term, then the two with var(8). The last two nodes are built from
        // identical arguments.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2), var(10)),
                                                      scanNode(var(0), var(1), var(5), var(10)),
                                                      scanNode(var(0), var(3), var(4), var(10)),
                                                      scanNode(var(0), var(3), var(6), var(10)),
                                                      scanNode(var(7), var(1), var(2)),
                                                      scanNode(var(7), var(1), var(5)),
                                                      scanNode(var(7), var(3), var(4), var(8)),
                                                      scanNode(var(7), var(3), var(4), var(8)));
        test(aExpected);
    }

    @Test
    public void testChainWithContexts() {
        // var(6) starts two nodes, ordered by second term 7 then 9. var(10) starts two nodes tied
        // on their first two terms, ordered by third term 12 then 13.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(2), var(3), var(4)),
                                                      scanNode(var(4), var(5), var(6)),
                                                      scanNode(var(6), var(7), var(8)),
                                                      scanNode(var(6), var(9), var(10)),
                                                      scanNode(var(10), var(11), var(12)),
                                                      scanNode(var(10), var(11), var(13)));
        test(aExpected);
    }

    @Test
    public void testTwoStars() {
        // This is the testStar pattern for var(0) followed by the same pattern for var(7). The
        // final two nodes are built from identical arguments.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(0), var(1), var(5)),
                                                      scanNode(var(0), var(3), var(4)),
                                                      scanNode(var(0), var(3), var(6)),
                                                      scanNode(var(7), var(1), var(2)),
                                                      scanNode(var(7), var(1), var(5)),
                                                      scanNode(var(7), var(3), var(4)),
                                                      scanNode(var(7), var(3), var(4)));
        test(aExpected);
    }

    @Test
    public void testTwoChains() {
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                      scanNode(var(2), var(3), var(4)),
                                                      scanNode(var(4), var(5), var(6)),
                                                      scanNode(var(6), var(7), var(8)),
                                                      scanNode(var(6), var(9), var(10)),
                                                      scanNode(var(10), var(11), var(12)),
                                                      scanNode(var(10), var(11), var(13)));
        test(aExpected);
    }

    @Test
    public void testStarWithNGs() {
        // Same terms as testTwoStars, with trailing longs added: -1L on every var(0) node, 3L as
        // well on two of them, and 1L or 2L on the var(7) nodes.
        List<ScanNode> aExpected = Lists.newArrayList(scanNode(var(0), var(1), var(2), -1L),
                                                      scanNode(var(0), var(1), var(5), -1L),
                                                      scanNode(var(0), var(3), var(4), -1L, 3L),
                                                      scanNode(var(0), var(3), var(6), -1L, 3L),
                                                      scanNode(var(7), var(1), var(2),  1L),
                                                      scanNode(var(7), var(1), var(5),  1L),
                                                      scanNode(var(7), var(3), var(4),  2L),
                                                      scanNode(var(7), var(3), var(4),  2L));
        test(aExpected);
    }

    private void test(final List<ScanNode> theExpected) {
        // A copy is needed because shuffle and sort both change the list in place, while
        // theExpected must stay unchanged as the reference order.
        List<ScanNode> aInput = Lists.newArrayList(theExpected);

        // The shuffle is unseeded, so each run tries a different permutation. A comparator that
        // merely kept input order would pass only when the shuffle happened to return the original
        // order.
        Collections.shuffle(aInput);

        // Collections.sort is stable, so nodes the comparator treats as tied keep their shuffled
        // relative order.
        Collections.sort(aInput, ScanComparator.instance());

        // List equality compares element by element with equals, so every position must match the
        // expected list.
        Assert.assertEquals(theExpected, aInput);
    }
}
