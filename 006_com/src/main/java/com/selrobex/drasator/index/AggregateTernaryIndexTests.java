/*
 * JUnit tests for the aggregate ternary index. A small fixed data set wraps a sorted-array base
 * with sorted-array additions and removals, then checks contains, full and ranged iteration and
 * partitioned iteration against a precomputed result. A larger test reads LUBM RDF files into
 * quads, builds the same kind of index, and compares its partitions to base minus removals plus
 * additions, computed with plain sets.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * Each test builds a fresh index through create(), so no state carries over between tests.
 */
public class AggregateTernaryIndexTests {

    /**
     * The comparator for this index
     */
    protected static final Comparator<Quad> mComp = IndexComparators.Quads.get(IndexOrder.SPO);

    // quads to place into index;
    // at index 11 we have an addition that is in result set
    // at index 10 we have an addition in the result set
    private static final Quad[] quads = new Quad[]{
            Quads.create(1, 1, 1, -1L),
            Quads.create(1, 1, 3, -1L),
            Quads.create(1, 3, 2, -1L),
            Quads.create(2, 3, 1, -1L),
            Quads.create(2, 4, 2, -1L),
            Quads.create(3, 1, 1, -1L),
            Quads.create(3, 2, 1, -1L),
            Quads.create(3, 5, 5, -1L),
            Quads.create(4, 1, 1, -1L),
            Quads.create(4, 1, 3, -1L),
            Quads.create(4, 4, 4, -1L),
            Quads.create(1, 3, 5, -1L),
            Quads.create(4, 4, 2, -1L),
            Quads.create(5, 1, 3, -1L),
            Quads.create(10, 10, 10, -1L),
    };

    // base index has the first part of the quads
    private static final Quad[] base = ArrayUtil.copyOf(quads, 10);

    /**
     * Additions mix quads absent from the base (indices 10 to 13) with two quads already in it
     * (indices 3 and 5). Each of those two appears only once in the expected result.
     */
    private static final Quad[] additions = new Quad[]{quads[11], quads[3], quads[5], quads[12], quads[10], quads[13]};

    /**
     * Removals hide indices 0, 2, 6 and 8 from the base. Index 14 is not in the base, so listing
     * it hides no visible quad.
     */
    private static final Quad[] removals = new Quad[]{quads[0], quads[2], quads[6], quads[8], quads[14]};

    /**
     * The expected view is in SPO order: base indices 1, 3, 4, 5, 7 and 9 plus added indices 10 to
     * 13. For example, (1,3,5) from index 11 sorts between (1,1,3) and (2,3,1).
     */
    private static final Quad[] result = new Quad[]{
            quads[1], quads[11], quads[3], quads[4], quads[5], quads[7], quads[9], quads[12], quads[10], quads[13]
    };

    protected AggregateTernaryIndex create() {
        // The base and both diffs are sorted with the same SPO comparator that the wrapped index
        // reports.
        TernaryIndex aBase = IndexUtils.createTernaryIndex(SortedArray.build(base, mComp), IndexOrder.SPO);
        SortedArray<Quad> aAdds = SortedArray.build(additions, mComp);
        SortedArray<Quad> aRemoves = SortedArray.build(removals, mComp);
        return new AggregateTernaryIndex(aBase, aAdds, aRemoves);
    }

    @Test
    public void contains() throws Exception {
        TernaryIndex index = create();

        for (Quad quad : result) {
            Assert.assertTrue("Missing: " + quad, index.contains(quad));
        }

        // Every removed quad must report false, including index 14, which was never in the base.
        for (Quad quad : removals) {
            Assert.assertFalse("Unexpected: " + quad, index.contains(quad));
        }
    }

    @Test
    public void iterator() throws Exception {
        TernaryIndex index = create();
        IterableTestUtils.assertEqualsOrdered(index.iterator(), result);
    }

    @Test
    public void iteratorFrom() throws Exception {
        TernaryIndex index = create();
        // quads[0] is removed but sorts below every visible quad, so starting there yields the
        // whole result. quads[14] (10,10,10) is removed and no visible quad lies above it, so that
        // iterator is empty.
        IterableTestUtils.assertEqualsOrdered(index.iterator(quads[0]), result);
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[0]), result);
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[4]), Arrays.copyOfRange(result, 4, 10));
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[8]), Arrays.copyOfRange(result, 8, 10));
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[9]), new Quad[]{result[9]});
        IterableTestUtils.assertEqualsOrdered(index.iterator(quads[14]), new Quad[]{});
    }

    @Test
    public void iteratorFromTo() throws Exception {
        TernaryIndex index = create();
        IterableTestUtils.assertEqualsOrdered(index.iterator(quads[0], quads[14]), result);
        // The end bound is excluded. The range from result[0] to result[9] gives the first nine
        // quads, and the range from result[8] to result[9] gives only result[8].
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[0], result[9]), Arrays.copyOfRange(result, 0, 9));
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[4], result[9]), Arrays.copyOfRange(result, 4, 9));
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[4], result[6]), Arrays.copyOfRange(result, 4, 6));
        IterableTestUtils.assertEqualsOrdered(index.iterator(result[8], result[9]), new Quad[]{result[8]});
        IterableTestUtils.assertEqualsOrdered(index.iterator(quads[14], Quads.create(100, 100, 100, -1L)), new Quad[]{});
    }

    @Test
    public void iterators() throws Exception {
        TernaryIndex index = create();

        List<Quad> expected = Arrays.asList(result);

        iterators(index, 2, expected);
        iterators(index, 3, expected);
        iterators(index, 4, expected);
        iterators(index, 5, expected);
        // 15 partitions is more than the ten visible quads, so at least five partitions must come
        // back empty.
        iterators(index, 15, expected);
    }

    public void iterators(TernaryIndex index, int partitionCount, Iterable<Quad> expected) throws Exception {
        List<SkippingIterator<Quad>> partitions = index.iterators(partitionCount);

        // Checks for exactly the requested number of partitions, then checks that their
        // concatenation reproduces the expected order. Together these show the partitions are in
        // order and neither overlap nor drop quads.
        Assert.assertEquals(partitions.size(), partitionCount);

        IterableTestUtils.assertEqualsOrdered("Failed with " + partitionCount + " partitions",
                Iterators.concat(partitions.iterator()), expected.iterator());
    }

    @Test
    public void iteratorsLUBM() throws Exception {
        MappingDictionary dict = new MemoryMappingDictionary();
        // One dictionary serves all three reads, so the quads in the three sets come from one
        // shared mapping.
        Set<Quad> base = readQuads(dict, fileLUBM(0,1,2,3,4));
        Set<Quad> additions = readQuads(dict, fileLUBM(5, 6, 7));
        // The removal files 1 and 3 are also among the base files.
        Set<Quad> removals = readQuads(dict, fileLUBM(1, 3));

        // Additions are made disjoint from the removals before the index is built.
        additions.removeAll(removals);

        TernaryIndex aBase = IndexUtils.createTernaryIndex(SortedArray.build(base, mComp), IndexOrder.SPO);
        SortedArray<Quad> aAdds = SortedArray.build(additions, mComp);
        SortedArray<Quad> aRemoves = SortedArray.build(removals, mComp);

        TernaryIndex index = new AggregateTernaryIndex(aBase, aAdds, aRemoves);

        // The same sets are then reused to compute the expected view: base minus removals plus
        // additions, sorted like the index.
        base.removeAll(removals);
        base.addAll(additions);

        SortedArray<Quad> expected = SortedArray.build(base, mComp);
        // The partition count is drawn at random from 1 to 10, so separate runs can exercise
        // different splits.
        iterators(index, new Random().nextInt(10) + 1, expected);
    }

    private File[] fileLUBM(Integer... ids) {
        File[] files = new File[ids.length];
        for (int i = 0; i < files.length; i++) {
            // Each id selects one LUBM university file under the test data directory.
            files[i] = TestEnvironment.file("test/data/eval/lubm/data/University0_" + ids[i] + ".owl");
        }
        return files;
    }

    private Set<Quad> readQuads(final MappingDictionary theDict, File... theFiles) throws RDFParseException, RDFHandlerException, IOException {
        // A hash set keeps only one copy of statements that map to equal quads.
        Set<Quad> quads = Sets.newHashSet();
        final Function<Statement, Quad> transformer = Mappings.toQuads(theDict);
        RDFHandler theHandler = new RDFHandlerBase() {

            @Override
            public void handleStatement(Statement s) throws RDFHandlerException {
                quads.add(transformer.apply(s));
            }
        };
        // All files are parsed as one stream into the single handler.
        RDFStreams.forFiles(theFiles).parse(theHandler);
        return quads;
    }

}
