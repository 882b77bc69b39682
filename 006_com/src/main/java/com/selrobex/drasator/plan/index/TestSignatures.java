/*
 * Exercises Normalizer and Signature on lists of scan nodes built from numbered variables. A
 * Normalizer is fed nodes in list order, either as a function through a lazy Iterables.transform
 * or through normalize. It records a mapping from the new variable numbers, starting at 0, back to
 * the original names, and that mapping builds up across every node one instance sees. The
 * signature tests then build Signature objects and check that renamed or copied patterns compare
 * equal while patterns differing only in a bound constant do not.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.drasator.plan.ScanNode;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.openrdf.model.impl.ValueFactoryImpl;

import static com.selrobex.drasator.plan.index.BGPIndexTestUtils.scanNode;
import static com.selrobex.drasator.plan.index.BGPIndexTestUtils.var;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests that equivalent queries will have equivalent signatures.  They need to compare equal wrt equals/hashcode and
 * variables will be renamed appropriately too.
 */
public class TestSignatures {

    @Test
    public void testNormalizeSingle() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)));

        Normalizer aNormalizer = new Normalizer();

        // The transform is lazy, so copying into a new list is what actually runs the normalizer
        // on each node, in list order; getVarMappings is only filled after this line.
        List<ScanNode> aNormalized = Lists.newArrayList(Iterables.transform(aList, aNormalizer));

        assertEquals(1, aNormalized.size());

        ScanNode aNode = aNormalized.get(0);

        // Original names 4, 5, 6 become 0, 1, 2 in subject, predicate, object order, while a null
        // context stays null and the named graphs are carried over unchanged.
        assertEquals(var(0), aNode.getSubject());
        assertEquals(var(1), aNode.getPredicate());
        assertEquals(var(2), aNode.getObject());
        assertTrue(aNode.getContext() == null);
        assertTrue(Arrays.equals(aNode.getNamedGraphs(), aList.get(0).getNamedGraphs()));

        // Keys are the new names and values the original ones, so 0 maps back to 4.
        assertEquals(ImmutableMap.of(0, 4, 1, 5, 2, 6), aNormalizer.getVarMappings());
    }

    @Test
    public void testNormalizeStar() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)), scanNode(var(4), var(7), var(8)),
                                                  scanNode(var(4), var(9), var(10)), scanNode(var(4), var(11), var(12)));

        Normalizer aNormalizer = new Normalizer();

        List<ScanNode> aNormalized = Lists.newArrayList(Iterables.transform(aList, aNormalizer));

        assertEquals(4, aNormalized.size());

        // The shared subject var 4 is numbered once, so four nodes with nine distinct variables
        // yield keys 0 to 8 rather than twelve entries.
        assertEquals(of(0, 4, 1, 5, 2, 6, 3, 7, 4, 8, 5, 9, 6, 10, 7, 11, 8, 12), aNormalizer.getVarMappings());

        assertNormalized(aList, aNormalized, aNormalizer.getVarMappings());
    }

    @Test
    public void testNormalizeChain() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)), scanNode(var(6), var(7), var(8)),
                                                  scanNode(var(8), var(9), var(10)), scanNode(var(10), var(11), var(12)));

        Normalizer aNormalizer = new Normalizer();

        List<ScanNode> aNormalized = Lists.newArrayList(Iterables.transform(aList, aNormalizer));

        assertEquals(4, aNormalized.size());

        // Each joining variable (6, 8, 10) appears in two nodes but is numbered once, again giving
        // nine entries.
        assertEquals(of(0, 4, 1, 5, 2, 6, 3, 7, 4, 8, 5, 9, 6, 10, 7, 11, 8, 12), aNormalizer.getVarMappings());

        assertNormalized(aList, aNormalized, aNormalizer.getVarMappings());
    }

    @Test
    public void testNormalizeUnrelated() {
        // The four-argument node brings a fourth variable, 10, which is numbered along with the
        // rest, so the ten distinct variables 4 to 13 map to 0 to 9.
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)), scanNode(var(7), var(8), var(9), var(10)),
                                                  scanNode(var(11), var(12), var(13)));

        Normalizer aNormalizer = new Normalizer();

        List<ScanNode> aNormalized = Lists.newArrayList(Iterables.transform(aList, aNormalizer));

        assertEquals(3, aNormalized.size());

        assertEquals(of(0, 4, 1, 5, 2, 6, 3, 7, 4, 8, 5, 9, 6, 10, 7, 11, 8, 12, 9, 13), aNormalizer.getVarMappings());

        assertNormalized(aList, aNormalized, aNormalizer.getVarMappings());
    }

    /**
     * Checks each normalized node against the source node at the same list position: for every
     * unbound position the new name is looked up in the mapping and must give back the original
     * name. Bound positions are skipped, and a new name missing from the mapping makes intValue
     * throw on null rather than fail the assertion.
     */
    private void assertNormalized(List<ScanNode> theScanNodes, List<ScanNode> theNormalized, Map<Integer, Integer> theVarMappings) {
        int aIndex = 0;
        for (ScanNode aNode : theScanNodes) {
            if (!aNode.getSubject().hasValue()) {
                assertEquals(aNode.getSubject().getName(), theVarMappings.get(theNormalized.get(aIndex).getSubject().getName()).intValue());
            }
            if (!aNode.getPredicate().hasValue()) {
                assertEquals(aNode.getPredicate().getName(), theVarMappings.get(theNormalized.get(aIndex).getPredicate().getName()).intValue());
            }
            if (!aNode.getObject().hasValue()) {
                assertEquals(aNode.getObject().getName(), theVarMappings.get(theNormalized.get(aIndex).getObject().getName()).intValue());
            }
            // The context is optional, so it is tested for null before hasValue is called.
            if (aNode.getContext() != null && !aNode.getContext().hasValue()) {
                assertEquals(aNode.getContext().getName(), theVarMappings.get(theNormalized.get(aIndex).getContext().getName()).intValue());
            }
            aIndex++;
        }
    }

    @Test
    public void testNormalizeStarWithBound() {
        // The second subject is bound: a URI value with index 11 under the name -1.
        List<ScanNode> aNodes = Lists.newArrayList(scanNode(var(4), var(7), var(5)),
                scanNode(var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11L), var(7), var(6)));

        Normalizer aNormalizer = new Normalizer();

        List<ScanNode> aNormalized = aNormalizer.normalize(aNodes);

        assertEquals(2, aNormalized.size());

        // Numbering does not follow first appearance here: predicate 7, shared by both nodes, gets
        // 0 and the bound node's object 6 gets 1, before subject 4 and object 5 of the first node;
        // the bound subject gets no entry.
        assertEquals(of(0, 7, 1, 6, 2, 4, 3, 5), aNormalizer.getVarMappings());

    }

    @Test
    public void testNormalizeChainWithBound() {
        List<ScanNode> aNodes = Lists.newArrayList(scanNode(var(2), var(3), var(4)),
                scanNode(var(4), var(5), var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 17L)));

        Normalizer aNormalizer = new Normalizer();

        List<ScanNode> aNormalized = aNormalizer.normalize(aNodes);

        assertEquals(2, aNormalized.size());

        // The bound object adds no entry, so only the four unbound variables 2 to 5 are mapped, in
        // their original order.
        assertEquals(of(0, 2, 1, 3, 2, 4, 3, 5), aNormalizer.getVarMappings());
    }


    @Test
    public void testSingleSignatureMatch() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)));

        Normalizer aNormalizer = new Normalizer();

        // The same Normalizer serves both calls, so the two signatures must match even though the
        // instance has already recorded these variables.
        assertEquals(new Signature(aNormalizer.normalize(aList)),
                     new Signature(aNormalizer.normalize(aList)));

        // A pattern using different names, 7 to 9, must give the same signature once renumbered.
        assertEquals(new Signature(aNormalizer.normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(scanNode(var(7), var(8), var(9))))));
    }


    @Test
    public void testSingleSignatureWithBound() {
        ScanNode aScanNode = scanNode(var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11L), var(7), var(6));
        List<ScanNode> aList = Lists.newArrayList(aScanNode);

        // Fresh normalizers on the same list, and on a new list holding the same node, must yield
        // equal signatures with the bound subject included.
        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(aList)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(aScanNode))));
    }

    @Test
    public void testChainMatch() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)), scanNode(var(6), var(7), var(8)),
                                             scanNode(var(8), var(9), var(10)), scanNode(var(10), var(11), var(12)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(aList)));

        // Lists.newArrayList makes a separate list holding the same nodes, so equality cannot rest
        // on list identity.
        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(aList))));
    }

    @Test
    public void testChainWithBoundMatch() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(2), var(3), var(4)),
                                                  scanNode(var(4), var(5), var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 17L)));

        // The chain ends in a bound object with index 17, which both signatures must carry
        // identically.
        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(aList)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(aList))));
    }

    @Test
    public void testStarMatch() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(5), var(6)), scanNode(var(4), var(7), var(8)),
                                                  scanNode(var(4), var(9), var(10)), scanNode(var(4), var(11), var(12)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(aList)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(aList))));
    }

    @Test
    public void testStarWithBoundMatch() {
        List<ScanNode> aList = Lists.newArrayList(scanNode(var(4), var(7), var(5)),
                                                  scanNode(var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11L), var(7), var(6)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(aList)));

        assertEquals(new Signature(new Normalizer().normalize(aList)),
                     new Signature(new Normalizer().normalize(Lists.newArrayList(aList))));
    }

    @Test
    public void testSameVarsDiffConsts() {
        List<ScanNode> aNodes1 = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                    scanNode(var(2), var(3), var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 17L)));
        List<ScanNode> aNodes2 = Lists.newArrayList(scanNode(var(0), var(1), var(2)),
                                                    scanNode(var(2), var(3), var(-1, ValueFactoryImpl.getInstance().createURI("urn:id2"), 18L)));

        // The two lists share every variable name and differ only in the bound object's URI and
        // index (17 versus 18), so unequal signatures show that bound values take part in
        // equality.
        Signature aSig1 = Signature.of(aNodes1);
        Signature aSig2 = Signature.of(aNodes2);

        assertFalse(aSig1.equals(aSig2));
    }

    /**
     * Builds the expected mapping from alternating key and value arguments, so of(0, 4, 1, 5)
     * gives {0=4, 1=5}; an odd count throws ArrayIndexOutOfBoundsException at theInts[i+1], and a
     * repeated key makes build throw IllegalArgumentException.
     */
    private Map<Integer, Integer> of(int... theInts) {
        ImmutableMap.Builder<Integer, Integer> aBuilder = ImmutableMap.builder();
        for (int i = 0; i < theInts.length; i+=2) {
            aBuilder.put(theInts[i], theInts[i+1]);
        }
        return aBuilder.build();
    }
}
