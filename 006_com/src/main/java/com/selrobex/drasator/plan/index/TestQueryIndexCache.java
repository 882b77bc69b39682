/*
 * Parameterized JUnit tests that run the same checks against two BGPIndexCache implementations:
 * one held in memory and one backed by a temporary directory. Before each test, a fresh cache is
 * filled with seven entries. Each entry is keyed by the Signature of one or two ScanNodes and
 * carries a size and a sort value, all derived from a small in-memory quad index. Each test
 * rebuilds a scan-node list, looks the entry up by its signature and compares the index's
 * iteration with expected solutions. Those expected rows are either derived from INDEX_CONTENTS
 * through QuadToSoln and the Selector constants, or written out by hand.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.ArraySolution;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.impl.ValueFactoryImpl;

@RunWith(Parameterized.class)
public class TestQueryIndexCache {

	/**
	 * Creates the cache under test. JUnit passes in one of the two suppliers from parameters() and
	 * calls the constructor once per parameter set.
	 */
	private final Supplier<BGPIndexCache> mProvider;

	/**
	 * Replaced in before(), so every test starts from a new cache holding exactly the seven
	 * entries added there.
	 */
	private BGPIndexCache mCache;

    /**
     * Twelve quads that make up the fixture. Each is built from three numbers (X, Y, Z). Expected
     * results are computed from these values, so changing any quad changes the expected rows of
     * every test.
     */
    private static final Quad[] INDEX_CONTENTS = {
            Quads.create(1, 2, 3),
            Quads.create(1, 4, 5),
            Quads.create(1, 6, 7),
            Quads.create(1, 8, 9),
            Quads.create(11, 4, 13),
            Quads.create(11, 6, 14),
            Quads.create(11, 10, 15),
            Quads.create(13, 2, 17),
            Quads.create(13, 6, 7),
            Quads.create(13, 16, 3),
            Quads.create(15, 2, 3),
            Quads.create(15, 10, 17)
    };

	public TestQueryIndexCache(final Supplier<BGPIndexCache> theProvider) {
		mProvider = theProvider;
	}

	/**
	 * Two parameter sets, so every test runs twice: once against MemBGPIndexCache and once against
	 * DiskBGPIndexCache.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> parameters() {
		return Arrays.asList(
            new Object[][]{
                    {
                            new Supplier<BGPIndexCache>() {
                                @Override
                                public BGPIndexCache get() {
                                    return new MemBGPIndexCache();
                                }
                            }
                    },
                    {
                            new Supplier<BGPIndexCache>() {
                                @Override
                                public BGPIndexCache get() {
                                    // Supplier.get cannot throw checked exceptions, so an
                                    // IOException from the disk cache is rethrown unchecked and
                                    // fails the test run.
                                    try {
                                        return new DiskBGPIndexCache(Files.createTempDir());
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }
                    }
            });
	}

	@Before
    public void before() throws Exception {
		// A new cache is taken from the supplier on every call. For the disk variant, each call
		// also creates a new temporary directory.
		mCache = mProvider.get();

		// Loads INDEX_CONTENTS into a freshly built index; a connection to it is opened below for
		// building the queries.
		IndexBulkLoader aLoader = TestUtil.createMemLoader();

		for (Quad aQuad : INDEX_CONTENTS) {
			aLoader.add(aQuad.getX(), aQuad.getY(), aQuad.getZ(), aQuad.getContext());
		}

		Index aIndex = aLoader.build();

        IndexConnection aConn = aIndex.openConnection();
        try {
        ConnectableIndexConnection aConnIC = ConnectableIndex.of(aConn);
        QueryFactory aQF = new DefaultQueryFactory(aConnIC);

        Query aQuery = aQF.select("SELECT * {?s ?p ?o}", null);
        ScanNode aNode = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                BGPIndexTestUtils.var(1),
                BGPIndexTestUtils.var(2));
        // Each addToCache call passes a size and a sort value. In the seven calls here, the size
        // is one more than the highest variable id in the nodes: ?0..?2 gives 3. The sort value is
        // 0 for single scans and otherwise the id of the variable the two patterns share.
        addToCache(aQuery, Lists.newArrayList(aNode), 3, 0);
        // Each add is followed by a size check, so every new signature must create its own entry
        // rather than replace an earlier one. The count grows from 1 to 7.
        Assert.assertEquals(1, mCache.size());

        aQuery = aQF.select("SELECT * { GRAPH ?g {?s ?p ?o}}", null);
        aNode = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                BGPIndexTestUtils.var(1),
                BGPIndexTestUtils.var(2),
                BGPIndexTestUtils.var(3));
        addToCache(aQuery, Lists.newArrayList(aNode), 4, 0);
        Assert.assertEquals(2, mCache.size());

        aQuery = aQF.select("SELECT * { urn:id1 ?p ?o}}", null);
        // A bound term is built with name -1, a URI and an index. The single-scan test for this
        // signature expects exactly the quads whose X is 1, matching this index.
        aNode = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 1l),
                BGPIndexTestUtils.var(0),
                BGPIndexTestUtils.var(1));
        addToCache(aQuery, Lists.newArrayList(aNode), 2, 0);
        Assert.assertEquals(3, mCache.size());

        aQuery = aQF.select("SELECT * { ?x0 ?x4 ?x1. ?x2 ?x4 ?x3. }}", null);
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                        BGPIndexTestUtils.var(4),
                        BGPIndexTestUtils.var(1)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2),
                        BGPIndexTestUtils.var(4),
                        BGPIndexTestUtils.var(3))
        );
        // Star join: both patterns share predicate ?4, so the sort value is 4.
        addToCache(aQuery, aNodes, 5, 4);
        Assert.assertEquals(4, mCache.size());

        aQuery = aQF.select("SELECT * { ?x0 ?x1 ?x2. ?x2 ?x3 ?x4. }}", null);
        aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                        BGPIndexTestUtils.var(1),
                        BGPIndexTestUtils.var(2)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(4))
        );
        // Chain join: the object ?2 of the first pattern is the subject of the second, so the sort
        // value is 2.
        addToCache(aQuery, aNodes, 5, 2);
        Assert.assertEquals(5, mCache.size());

        aQuery = aQF.select("SELECT * { ?x0 ?x3 ?x1. urn:id1 ?x3 ?x2. }}", null);
        aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(1)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11l),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(2))
        );
        // Star join whose second subject is bound to index 11. The shared predicate ?3 gives sort
        // value 3.
        addToCache(aQuery, aNodes, 4, 3);
        Assert.assertEquals(6, mCache.size());

        aQuery = aQF.select("SELECT * { ?x0 ?x1 ?x2. ?x2 ?x3 urn:id1. }}", null);
        aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                        BGPIndexTestUtils.var(1),
                        BGPIndexTestUtils.var(2)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 17l))
        );
        // Chain join whose final object is bound to index 17. The linking variable ?2 gives sort
        // value 2.
        addToCache(aQuery, aNodes, 4, 2);
        Assert.assertEquals(7, mCache.size());

		} finally {
		// Closing in finally releases the connection even when one of the size assertions above
		// fails.
		aConn.close();
		}
	}

	@Test
	public void findSingleScanAllVars() throws Exception{
        ScanNode aScan = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0), BGPIndexTestUtils.var(1), BGPIndexTestUtils.var(2));

        // Lookup uses only the Signature of the scan list, rebuilt here with the same variables
        // used when the entry was added.
        BGPIndex aIndex = mCache.get(Signature.of(Lists.newArrayList(aScan)));

        Assert.assertTrue(aIndex != null);

		List<Solution> aResult = Iterations.list(aIndex.iteration());

        Map<Variable, Selector> all = Maps.newHashMap();
        all.put(BGPIndexTestUtils.var(0), Selector.X);
        all.put(BGPIndexTestUtils.var(1), Selector.Y);
        all.put(BGPIndexTestUtils.var(2), Selector.Z);

        // Expected rows are every quad in fixture order, each turned into a three-slot solution
        // with ?0=X, ?1=Y and ?2=Z. For example, (1,2,3) becomes [1,2,3].
        List<Solution> aExpected = Lists.newArrayList(Iterables.transform(Iterables2.forArray(INDEX_CONTENTS), new QuadToSoln(supplier(3), all)));
        Assert.assertEquals(aExpected, aResult);
	}

	@Test
	public void findSingleScanAllVarsWithContext() throws Exception{
        ScanNode aScan = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0),
                BGPIndexTestUtils.var(1),
                BGPIndexTestUtils.var(2),
                BGPIndexTestUtils.var(3));
        BGPIndex aIndex = mCache.get(Signature.of(Lists.newArrayList(aScan)));

        Assert.assertTrue(aIndex != null);

        List<Solution> aResult = Iterations.list(aIndex.iteration());
        Map<Variable, Selector> all = Maps.newHashMap();
        all.put(BGPIndexTestUtils.var(0), Selector.X);
        all.put(BGPIndexTestUtils.var(1), Selector.Y);
        all.put(BGPIndexTestUtils.var(2), Selector.Z);
        // Same pattern as above plus the context variable ?3. The solutions have four slots, and
        // slot 3 is read through Selector.C.
        all.put(BGPIndexTestUtils.var(3), Selector.C);
		Assert.assertEquals(
				Lists.newArrayList(Iterables.transform(Iterables2.forArray(INDEX_CONTENTS), new QuadToSoln(supplier(4), all))),
				aResult);
	}

	@Test
	public void findSingleScanWithBound() throws Exception{
        ScanNode aScan = BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 1l),
                BGPIndexTestUtils.var(0),
                BGPIndexTestUtils.var(1));
        BGPIndex aIndex = mCache.get(Signature.of(Lists.newArrayList(aScan)));

        Assert.assertTrue(aIndex != null);

		List<Solution> aResult = Iterations.list(aIndex.iteration());
        Map<Variable, Selector> all = Maps.newHashMap();
        all.put(BGPIndexTestUtils.var(0), Selector.Y);
        all.put(BGPIndexTestUtils.var(1), Selector.Z);

        // Filters the fixture to quads with X == 1 and maps each to [Y, Z]. This yields four rows,
        // from (1,2,3) as [2,3] through (1,8,9) as [8,9].
        Assert.assertEquals(
				Lists.newArrayList(Iterables.transform(Iterables.filter(Iterables2.forArray(INDEX_CONTENTS), new Equals(1, Selector.X)), new QuadToSoln(supplier(2), all))),
				aResult);
	}

	@Test
	public void findSingleScanAllVarsSimilar() throws Exception{
        // Uses variables ?3..?5, while the entry was stored under ?0..?2. The test expects this
        // lookup to find that entry anyway, with values placed in slots 3 to 5 of a six-slot
        // solution.
        ScanNode aScan =  BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(3), BGPIndexTestUtils.var(4), BGPIndexTestUtils.var(5));
        Iteration<Solution, Exception> aIter = mCache.get(Signature.of(Lists.newArrayList(aScan))).iteration();

		Assert.assertTrue(aIter != null);

		List<Solution> aResult = Iterations.list(aIter);
        Map<Variable, Selector> all = Maps.newHashMap();
        all.put(BGPIndexTestUtils.var(3), Selector.X);
        all.put(BGPIndexTestUtils.var(4), Selector.Y);
        all.put(BGPIndexTestUtils.var(5), Selector.Z);

		Assert.assertEquals(
				Lists.newArrayList(Iterables.transform(Iterables2.forArray(INDEX_CONTENTS), new QuadToSoln(supplier(6), all))),
				aResult);
	}

	@Test
	public void testFindStarJoinAllVars() throws Exception{
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0), BGPIndexTestUtils.var(4), BGPIndexTestUtils.var(1)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2), BGPIndexTestUtils.var(4), BGPIndexTestUtils.var(3))
        );

		BGPIndex aIndex = mCache.get(Signature.of(aNodes));
        Assert.assertTrue(aIndex != null);
		SolutionFactory aSolutionFactory = ArraySolution.createSolutionFactory();

        // Slots are [?0,?1,?2,?3,?4]. Rows are grouped by predicate ?4 in fixture order. Each
        // group is the cross product of the quads with that predicate. Predicate 2 has (1,2,3),
        // (13,2,17) and (15,2,3), giving 3×3 = 9 rows. Predicates 4, 6, 8, 10 and 16 add 4, 9, 1,
        // 4 and 1 rows, for 28 in total.
        List<Solution> aExpected = Arrays.asList(
				aSolutionFactory.newSolution(new long[]{1, 3, 1, 3, 2}),
				aSolutionFactory.newSolution(new long[]{1, 3, 13, 17, 2}),
				aSolutionFactory.newSolution(new long[]{1, 3, 15, 3, 2}),
				aSolutionFactory.newSolution(new long[]{13, 17, 1, 3, 2}),
				aSolutionFactory.newSolution(new long[]{13, 17, 13, 17, 2}),
				aSolutionFactory.newSolution(new long[]{13, 17, 15, 3, 2}),
				aSolutionFactory.newSolution(new long[]{15, 3, 1, 3, 2}),
				aSolutionFactory.newSolution(new long[]{15, 3, 13, 17, 2}),
				aSolutionFactory.newSolution(new long[]{15, 3, 15, 3, 2}),
				aSolutionFactory.newSolution(new long[]{1, 5, 1, 5, 4}),
				aSolutionFactory.newSolution(new long[]{1, 5, 11, 13, 4}),
				aSolutionFactory.newSolution(new long[]{11, 13, 1, 5, 4}),
				aSolutionFactory.newSolution(new long[]{11, 13, 11, 13, 4}),
				aSolutionFactory.newSolution(new long[]{1, 7, 1, 7, 6}),
				aSolutionFactory.newSolution(new long[]{1, 7, 11, 14, 6}),
				aSolutionFactory.newSolution(new long[]{1, 7, 13, 7, 6}),
				aSolutionFactory.newSolution(new long[]{11, 14, 1, 7, 6}),
				aSolutionFactory.newSolution(new long[]{11, 14, 11, 14, 6}),
				aSolutionFactory.newSolution(new long[]{11, 14, 13, 7, 6}),
				aSolutionFactory.newSolution(new long[]{13, 7, 1, 7, 6}),
				aSolutionFactory.newSolution(new long[]{13, 7, 11, 14, 6}),
				aSolutionFactory.newSolution(new long[]{13, 7, 13, 7, 6}),
				aSolutionFactory.newSolution(new long[]{1, 9, 1, 9, 8}),
				aSolutionFactory.newSolution(new long[]{11, 15, 11, 15, 10}),
				aSolutionFactory.newSolution(new long[]{11, 15, 15, 17, 10}),
				aSolutionFactory.newSolution(new long[]{15, 17, 11, 15, 10}),
				aSolutionFactory.newSolution(new long[]{15, 17, 15, 17, 10}),
				aSolutionFactory.newSolution(new long[]{13, 3, 13, 3, 16})
        );

		Assert.assertEquals(
                aExpected,
				Iterations.list(aIndex.iteration()));
	}

	@Test
	public void testFindStarJoinWithBound() throws Exception{
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0), BGPIndexTestUtils.var(3), BGPIndexTestUtils.var(1)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11l),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(2))
        );

		BGPIndex aIndex = mCache.get(Signature.of(aNodes));
		Assert.assertTrue(aIndex != null);

		SolutionFactory aSolutionFactory = ArraySolution.createSolutionFactory();

        // Slots are [?0,?1,?2,?3]; the bound subject has name -1 and takes no slot. The quads with
        // subject 11 have predicates 4, 6 and 10, which are paired with 2, 3 and 2 quads sharing
        // those predicates. For example, (11,4,13) with (1,4,5) gives [1,5,13,4].
        List<Solution> aExpected = Arrays.asList(
				aSolutionFactory.newSolution(new long[]{1, 5, 13, 4}),
				aSolutionFactory.newSolution(new long[]{11, 13, 13, 4}),
				aSolutionFactory.newSolution(new long[]{1, 7, 14, 6}),
				aSolutionFactory.newSolution(new long[]{11, 14, 14, 6}),
				aSolutionFactory.newSolution(new long[]{13, 7, 14, 6}),
				aSolutionFactory.newSolution(new long[]{11, 15, 15, 10}),
				aSolutionFactory.newSolution(new long[]{15, 17, 15, 10})
        );

		Assert.assertEquals(
                aExpected,
				Iterations.list(aIndex.iteration()));
	}

	@Test
	public void testFindChainJoinAllVars() throws Exception{
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0), BGPIndexTestUtils.var(1), BGPIndexTestUtils.var(2)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2), BGPIndexTestUtils.var(3), BGPIndexTestUtils.var(4))
        );

		BGPIndex aIndex = mCache.get(Signature.of(aNodes));
		Assert.assertTrue(aIndex != null);

		SolutionFactory aSolutionFactory = ArraySolution.createSolutionFactory();

        // Only the objects 13 and 15 also appear as subjects, reached from (11,4,13) and
        // (11,10,15). Subject 13 has three quads and subject 15 has two, giving five rows such as
        // [11,4,13,16,3].
        List<Solution> aExpected = Arrays.asList(
				aSolutionFactory.newSolution(new long[]{11, 4, 13, 16, 3}),
				aSolutionFactory.newSolution(new long[]{11, 4, 13, 6, 7}),
				aSolutionFactory.newSolution(new long[]{11, 4, 13, 2, 17}),
				aSolutionFactory.newSolution(new long[]{11, 10, 15, 2, 3}),
				aSolutionFactory.newSolution(new long[]{11, 10, 15, 10, 17})
        );

		Assert.assertEquals(
                aExpected,
				Iterations.list(aIndex.iteration()));
	}

    @Test
    public void testFindChainJoinWithBound() throws Exception{
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(0), BGPIndexTestUtils.var(1), BGPIndexTestUtils.var(2)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(2),
                        BGPIndexTestUtils.var(3),
                        BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 17l))
        );

        BGPIndex aIndex = mCache.get(Signature.of(aNodes));
        Assert.assertTrue(aIndex != null);

        SolutionFactory aSolutionFactory = ArraySolution.createSolutionFactory();

        // Only (13,2,17) and (15,10,17) have object 17. Their subjects 13 and 15 are reached from
        // (11,4,13) and (11,10,15), giving [11,4,13,2] and [11,10,15,10].
        List<Solution> aExpected = Arrays.asList(
                aSolutionFactory.newSolution(new long[]{11, 4, 13, 2}),
                aSolutionFactory.newSolution(new long[]{11, 10, 15, 10})
        );

        Assert.assertEquals(
                aExpected,
                Iterations.list(aIndex.iteration()));
    }

	@Test
	public void testClear() {
		// Runs after before() has added seven entries, so the assertion checks that clear removes
		// all of them.
		mCache.clear();
		Assert.assertEquals(0, mCache.size());
	}

	@Test
	@Ignore
	public void testSameSigButDifferentSortOrder() throws DrasatorException {
	}

	@Test
	public void testSameSigButDifferentSize() throws Exception{
        List<ScanNode> aNodes = Lists.newArrayList(
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(4), BGPIndexTestUtils.var(7), BGPIndexTestUtils.var(5)),
                BGPIndexTestUtils.scanNode(BGPIndexTestUtils.var(-1, ValueFactoryImpl.getInstance().createURI("urn:id1"), 11l),
                        BGPIndexTestUtils.var(7),
                        BGPIndexTestUtils.var(6))
        );

		Iteration<Solution, Exception> aIter = mCache.get(Signature.of(aNodes)).iteration();
		Assert.assertTrue(aIter != null);

		SolutionFactory aSolutionFactory = ArraySolution.createSolutionFactory();
        // Same shape as the bound star join, stored with ?0, ?1, ?2, ?3 and size 4. Here it is
        // looked up with ?4, ?5, ?6, ?7, and the expected ten-slot solutions carry those values at
        // positions 4 to 7 with zeros elsewhere.
        List<Solution> aExpected = Arrays.asList(
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 1, 5, 13, 4, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 11, 13, 13, 4, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 1, 7, 14, 6, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 11, 14, 14, 6, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 13, 7, 14, 6, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 11, 15, 15, 10, 0, 0}),
				aSolutionFactory.newSolution(new long[]{0, 0, 0, 0, 15, 17, 15, 10, 0, 0})
        );

		Assert.assertEquals(
                aExpected,
				Iterations.list(aIter));
	}

    @Test
    @Ignore
    public void testSomeSP2B() {

    }

    /**
     * Each get creates a new solution from the factory. Every quad mapped by QuadToSoln therefore
     * fills its own object instead of all rows sharing one mutated instance.
     */
    private Supplier<Solution> supplier(final int theSize) {
        return new Supplier<Solution>() {

            @Override
            public Solution get() {
                return ArraySolution.createSolutionFactory().newSolution(theSize);
            }
        };
    }

    /**
     * Reads one component of a quad. Tests pair each variable with a Selector to describe which
     * quad position fills that variable's slot.
     */
    private interface Selector {
        Selector X = new Selector() {
            @Override
            public long value(Quad theQuad) {
                return theQuad.getX();
            }
        };
        Selector Y = new Selector() {
            @Override
            public long value(Quad theQuad) {
                return theQuad.getY();
            }
        };

        Selector Z = new Selector() {
            @Override
            public long value(Quad theQuad) {
               return theQuad.getZ();
            }
        };

        Selector C = new Selector() {
            @Override
            public long value(Quad theQuad) {
                return theQuad.getContext();
            }
        };

        long value(Quad theQuad);
    }


    /**
     * Predicate used with Iterables.filter. It keeps a quad only when the selected component
     * equals the given long, as in Equals(1, Selector.X) for the bound-subject test.
     */
    private static class Equals implements Predicate<Quad> {

        private final long mValue;

        private final Selector mSelector;

        private Equals(long theValue, Selector theSelector) {
            mValue = theValue;
            mSelector = theSelector;
        }

        @Override
        public boolean apply(Quad theQuad) {
            return mSelector.value(theQuad) == mValue;
        }
    }

    /**
     * Turns one quad into a solution by writing, for each mapped variable, the selected quad
     * component into the slot named by that variable. The map's iteration order does not matter
     * because each key writes its own slot.
     */
    private static class QuadToSoln implements Function<Quad, Solution> {

        private final Supplier<Solution> mSolnSupplier;

        private final Map<Variable, Selector> mVariableSelectorMap;

        public QuadToSoln(Supplier<Solution> theSolnSupplier, Map<Variable, Selector> theVariableSelectorMap) {
            mVariableSelectorMap = theVariableSelectorMap;
            mSolnSupplier = theSolnSupplier;
        }

        @Override
        public Solution apply(Quad theQuad) {
            Solution aSoln = mSolnSupplier.get();

            for (Variable aVar : mVariableSelectorMap.keySet()) {
                // A variable that carries a value writes its index instead of a quad component,
                // unless its name is -1. In that case it has no slot and nothing is written.
                if (aVar.hasValue()) {
                    if (aVar.getName() != -1)
                        aSoln.set(aVar.getName(), aVar.getIndex());
                }
                else {
                    aSoln.set(aVar.getName(), mVariableSelectorMap.get(aVar).value(theQuad));
                }
            }

            return aSoln;
        }
    }

    /**
     * Keys the entry by the signature of the given nodes. Solutions come from getSolutions, and
     * theSize and theSort are passed through unchanged to BGPIndexCache.add.
     */
    private void addToCache(Query theQuery, List<ScanNode> aNodes, int theSize, int theSort) throws Exception {
        mCache.add(Signature.of(aNodes), getSolutions(theQuery), theSize, theSort);
    }


    private Iteration<Solution, OperatorException> getSolutions(Query theQuery) {
        return null;
    }
}
