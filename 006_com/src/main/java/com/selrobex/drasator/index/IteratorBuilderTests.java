/*
 * Checks that IteratorBuilder, for every index order, returns the same entries in the same
 * sequence as a brute-force filter over a fixed quad set. before() loads QUADS into a fresh index
 * and takes a reader; each test then compares builder output against a reference. The reference is
 * a sorted copy of QUADS for ternary orders, IndexTestUtils counts for unary and binary orders, or
 * the context index itself for C. The runner repeats every test once with committed data and once
 * with data still inside an open transaction, and after() closes the writer and connection.
 */
package com.selrobex.drasator.index;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.index.IterableTestUtils.assertEqualsOrdered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The Parameterized runner builds one instance per row of parameters(), so every test method runs
 * twice: once with data read after commit and once before it.
 */
@RunWith(Parameterized.class)
public class IteratorBuilderTests extends AbstractIndexTests {

	/**
	 * Logger
	 */
	protected static final Logger LOGGER = LoggerFactory.getLogger(IteratorBuilderTests.class);

	/**
	 * Each row is passed to the constructor as theQueryUncommitted: false first, then true.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> parameters() throws Exception {

		Object aParams[][] = new Object[][]{
			new Object[]{false},
			new Object[]{true}
		};

		return Arrays.asList(aParams);
	}

	/**
	 * 28 quads: 10 in context -1, 10 in 100, 3 in 101 and 5 in 200. The triple (1, 2, 13) occurs
	 * in all four contexts, so context filtering must keep the copies apart.
	 */
	public static final Quad[] QUADS =
		new Quad[]{
			Quads.create(1, 2, 13, -1),
			Quads.create(1, 5, 13, -1),
			Quads.create(2, 5, 13, -1),
			Quads.create(3, 4, 15, -1),
			Quads.create(3, 10, 25, -1),
			Quads.create(5, 6, 17, -1),
			Quads.create(7, 6, 19, -1),
			Quads.create(9, 8, 21, -1),
			Quads.create(11, 8, 23, -1),
			Quads.create(27, 12, 13, -1),
			Quads.create(1, 2, 13, 100),
			Quads.create(1, 3, 5, 100),
			Quads.create(3, 4, 17, 100),
			Quads.create(4, 1, 25, 100),
			Quads.create(5, 6, 18, 100),
			Quads.create(7, 1, 1, 100),
			Quads.create(7, 6, 1, 100),
			Quads.create(7, 6, 12, 100),
			Quads.create(30, 8, 1, 100),
			Quads.create(30, 2, 15, 100),
			Quads.create(1, 2, 13, 101),
			Quads.create(1, 3, 9, 101),
			Quads.create(3, 4, 20, 101),
			Quads.create(1, 2, 13, 200),
			Quads.create(1, 13, 15, 200),
			Quads.create(3, 3, 15, 200),
			Quads.create(8, 12, 25, 200),
			Quads.create(28, 8, 2, 200)
		};

	/**
	 * Filter rule for one component: an exact value always matches, 0 matches anything except -1,
	 * and -2 matches everything. For example, value -1 passes filter -1 or -2 but fails 0, while
	 * value 100 passes 100, 0 and -2.
	 */
	private static boolean passesFilter(long theValue, long theFilterValue) {
		return theValue == theFilterValue || theFilterValue == 0 && theValue != -1 || theFilterValue == -2;
	}
	
	/**
	 * Reference result for ternary queries. Filtering preserves the input's sequence, so a sorted
	 * input yields an expected list whose order can be compared directly with the iterator.
	 */
	private static List<Quad> filter(Iterable<Quad> theIterable,
										final long theX, final long theY, final long theZ,
										final long[] theContext) {

		final Predicate<Quad> aPredicate = new Predicate<Quad>() {
			@Override
			public boolean apply(Quad theValue) {
				// Arguments are matched against getX, getY and getZ without reordering. With one
				// context the wildcard rules of passesFilter apply. With several contexts only
				// exact membership counts, so 0 or -2 inside a longer array are plain values.
				return passesFilter(theValue.getX(), theX)
						&& passesFilter(theValue.getY(), theY)
						&& passesFilter(theValue.getZ(), theZ)
						&& (theContext.length == 1 ? passesFilter(theValue.getContext(), theContext[0])
											       : Longs.asList(theContext).contains(theValue.getContext()));
			}
		};

		return Lists.newArrayList(Iterators.filter(theIterable.iterator(), aPredicate));
	}

	/**
	 * Same scheme for binary counts, except the third argument is tested against getCount. Callers
	 * pass 0 here, which accepts every count except -1.
	 */
	private static List<BinaryCount> filterBinary(Iterable<BinaryCount> theIterable,
										final long theX, final long theY, final long theZ,
										final long[] theContext) {

		final Predicate<BinaryCount> aPredicate = new Predicate<BinaryCount>() {
			@Override
			public boolean apply(BinaryCount theValue) {
				return passesFilter(theValue.getX(), theX)
						&& passesFilter(theValue.getY(), theY)
						&& passesFilter(theValue.getCount(), theZ)
						&& (theContext.length == 1 ? passesFilter(theValue.getContext(), theContext[0])
											       : Longs.asList(theContext).contains(theValue.getContext()));
			}
		};

		return Lists.newArrayList(Iterators.filter(theIterable.iterator(), aPredicate));
	}

	/**
	 * Reference filter for unary counts: one component plus the context test used by the other
	 * filters.
	 */
	private static List<UnaryCount> filter(Iterable<UnaryCount> theIterable,
										final long theX,
										final long[] theContext) {

		final Predicate<UnaryCount> aPredicate = new Predicate<UnaryCount>() {
			@Override
			public boolean apply(UnaryCount theValue) {
				return passesFilter(theValue.getX(), theX)
						&& (theContext.length == 1 ? passesFilter(theValue.getContext(), theContext[0])
											       : Longs.asList(theContext).contains(theValue.getContext()));
			}
		};

		return Lists.newArrayList(Iterators.filter(theIterable.iterator(), aPredicate));
	}
	
	/**
	 * Keeps context counts whose context passes the single-value or membership rule.
	 */
	private static List<ContextCount> filter(Iterable<ContextCount> theIterable, final long[] theContext) {
		final Predicate<ContextCount> aPredicate = new Predicate<ContextCount>() {
			@Override
			public boolean apply(ContextCount theValue) {
				return theContext.length == 1 ? passesFilter(theValue.getContext(), theContext[0])
						      			      : Longs.asList(theContext).contains(theValue.getContext());
			}
		};
		
		return Lists.newArrayList(Iterators.filter(theIterable.iterator(), aPredicate));
	}

	/**
	 * Covers each context mode: 0 means any context other than -1, -2 means all, -1 means only the
	 * unassigned context, then one exact context and two multi-context sets.
	 */
	private static final long[][] CONTEXTS_TO_TEST = {
		{0}, {-2} ,{-1}, {100}, {100,101}, {100,200}
	};
	
	/**
	 * Set from the runner parameter; when true, before() reads data that was never committed.
	 */
	private boolean mQueryUncommitted;
	private IndexConnection mConn;
	/**
	 * Obtained from the writer in before(), so in the uncommitted case it sees the open
	 * transaction's data.
	 */
	private IndexReader mReader;
	
	public IteratorBuilderTests(boolean theQueryUncommitted) {
		super(MEM_LOADER_OPTIONS);

		mQueryUncommitted = theQueryUncommitted;
	}
	
	@Override
	@After
	public void after() throws Exception {
		// The writer is closed before its connection; both were opened in before().
		mConn.getWriter().close();
		mConn.close();
	}

	@Override
	@Before
	public void before() throws Exception {
		// A new index per test keeps the results of one test from leaking into the next.
		Index aIndex = create();
		mConn = aIndex.openConnection();
		IndexWriter aWriter = mConn.getWriter();
		aWriter.begin();
		aWriter.add().values(QUADS).finish();
		// The transaction begun above stays open when mQueryUncommitted is true, so the reader
		// must return pending data.
		if (!mQueryUncommitted) {
			aWriter.commit();
		}
		mReader = aWriter.getReader();
	}
	
	/**
	 * Expects the builder to reject this argument combination with IllegalArgumentException. Any
	 * other exception propagates. The AssertionError from fail() is not caught, so a builder that
	 * accepts the arguments fails the test.
	 */
	private void testBuilderFail(IndexOrder theOrder, long... theArgs) throws IndexException {
		try {
			IteratorBuilder.create(mReader, theOrder)
						   .first(theArgs[0])
						   .second(theArgs[1])
						   .third(theArgs[2])
						   .iterator();
			fail("Invalid IteratorBuilder state for order " + theOrder + " args " + Arrays.toString(theArgs));
		} catch (IllegalArgumentException e) {
			//Exception expected
		}
	}
	
	private void testTertiaryIterator(IndexOrder theOrder, long[][] theArgsToTest) throws IndexException {
		assertTrue(theOrder.isTernary());
		// An order the reader does not provide marks the test as skipped rather than failed.
		Assume.assumeTrue(mReader.getOrders().contains(theOrder));
		// Reference sequence: QUADS sorted with this order's comparator, which the index's full
		// iteration must reproduce exactly.
		SortedArray<Quad> aSortedQuads = SortedArray.build(QUADS, null).sort(IndexComparators.Quads.get(theOrder));
		TernaryIndex aIndex = mReader.getTernaryIndex(theOrder);
		
		// Size and full iteration are checked before any filtered query, so a mismatch here points
		// at the index rather than the builder.
		assertEquals(QUADS.length, aIndex.size());
		assertEqualsOrdered(aSortedQuads.iterator(), aIndex.iterator());
		
		// Every argument triple is tried with every context set in CONTEXTS_TO_TEST.
		for (long[] aContexts:CONTEXTS_TO_TEST) {
		for (long[] aArgs:theArgsToTest) {
			
			assertEquals(3, aArgs.length);
			Iterator<Quad> aIter = IteratorBuilder.create(mReader, theOrder)
												  .first(aArgs[0])
												  .second(aArgs[1])
												  .third(aArgs[2])
												  .contexts(aContexts)
												  .iterator();
			// The expected list is a filtered view of the sorted reference, so assertEquals below
			// checks both the membership and the order of the iterator's output.
			List<Quad> aExpected = filter(aSortedQuads, aArgs[0], aArgs[1], aArgs[2], aContexts);
			List<Quad> aActual = Lists.newArrayList(aIter);
			LOGGER.debug(String.format("%n%s %s %s%n Expected: %s%n   Actual: %s %n", theOrder, Arrays.toString(aArgs), Arrays.toString(aContexts), aExpected, aActual));
			assertEquals(aExpected, aActual);
		
		}
		}
	}
	
	private void testBinaryIterator(IndexOrder theOrder, long[][] theArgsToTest) throws IndexException {
		assertTrue(theOrder.isBinary());
		Assume.assumeTrue(mReader.getOrders().contains(theOrder));
		// Reference aggregate counts for this order computed from QUADS by the test utility.
		List<BinaryCount> aBinaryCounts = IndexTestUtils.countBinary(theOrder, QUADS);
		mReader.getBinaryIndex(theOrder);
		// For these four orders the builder's first and second arguments correspond to the
		// reference's Y and X, so they are swapped before filtering.
		boolean aReverted = (theOrder == IndexOrder.SO || theOrder == IndexOrder.OS ||
					  theOrder == IndexOrder.SOC || theOrder == IndexOrder.OSC) ? true : false;
		
		for (long[] aContexts:CONTEXTS_TO_TEST) {
		for (long[] aArgs:theArgsToTest) {
			assertEquals(2, aArgs.length);
			
			// The builder is created before the swap, so it receives the arguments in the order's
			// own positions.
			Iterator<BinaryCount> aIter = IteratorBuilder.create(mReader, theOrder)
					 									 .first(aArgs[0])
					 									 .second(aArgs[1])
					 									 .contexts(aContexts)
					 									 .iterator();
			
			if (aReverted) { //second, first
			    // Example: SO with {7, 1} filters the reference with x = 1 and y = 7.
			    aArgs = new long[]{aArgs[1], aArgs[0]};
			}

			// A count filter of 0 accepts every count except -1.
			List<BinaryCount> aExpected = filterBinary(aBinaryCounts, aArgs[0], aArgs[1], 0, aContexts);
			List<BinaryCount> aActual = Lists.newArrayList(aIter);
			LOGGER.debug(String.format("%n%s %s %s%n Expected: %s%n   Actual: %s %n", theOrder, Arrays.toString(aArgs), Arrays.toString(aContexts), aExpected, aActual));
			assertEquals(aExpected, aActual);
		}
		}
	}
	
	private void testUnaryIterator(IndexOrder theOrder, long[] theArgsToTest) throws IndexException {
		assertTrue(theOrder.isUnary());
		Assume.assumeTrue(mReader.getOrders().contains(theOrder));
		// Reference unary counts computed from QUADS.
		List<UnaryCount> aUnaryCounts = IndexTestUtils.countUnary(theOrder, QUADS);
		mReader.getUnaryIndex(theOrder);
		
		for (long[] aContexts:CONTEXTS_TO_TEST) {
		for (long aArg:theArgsToTest) {
			Iterator<UnaryCount> aIter = IteratorBuilder.create(mReader, theOrder).first(aArg).contexts(aContexts).iterator();

			// Argument 0 keeps every value except -1, giving the full list for that context set.
			List<UnaryCount> aExpected = filter(aUnaryCounts, aArg, aContexts);
			List<UnaryCount> aActual = Lists.newArrayList(aIter);
			LOGGER.debug(String.format("%n%s %s %s%n Expected: %s%n   Actual: %s %n", theOrder, aArg, Arrays.toString(aContexts), aExpected, aActual));
			assertEquals(aExpected, aActual);
		}
		}	
	}
	
	private void testContextIterator() throws IndexException {
		// Counts how often each context occurs among QUADS.
		Multiset<Long> aMultiset = HashMultiset.create();
		for (Quad aQuad:QUADS) {
			aMultiset.add(aQuad.getContext());
		}
		
		ContextIndex aIndex = mReader.getContextIndex();
		// Unlike the other helpers, the expected data here comes from the index itself, so this
		// checks the builder's context filtering, not the stored counts.
		List<ContextCount> aContextCounts = Lists.newArrayList(aIndex);
		
		for (long[] aContexts:CONTEXTS_TO_TEST) {
			// Only contexts are set on the builder, because order C has no component arguments.
			Iterator<ContextCount> aIter = IteratorBuilder.create(mReader, IndexOrder.C).contexts(aContexts).iterator();

			List<ContextCount> aExpected = filter(aContextCounts, aContexts);
			List<ContextCount> aActual = Lists.newArrayList(aIter);
			LOGGER.debug(String.format("%n%s %s%n Expected: %s%n   Actual: %s %n", IndexOrder.C, Arrays.toString(aContexts), aExpected, aActual));
			assertEquals(aExpected, aActual);
		}
	}
	
	@Test
	public void testSPO() throws IndexException {
		testSPO(IndexOrder.SPO);
	}
	
	@Test
	public void testSPOC() throws IndexException {
		testSPO(IndexOrder.SPOC);
	}
	
	/**
	 * Shared body for SPO and SPOC. The parameter holds whichever of the two orders is under test.
	 */
	public void testSPO(IndexOrder SPO) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{1,0,0},
			{1,2,0},
			{1,2,13},
			{3,0,0},
			{3,10,0},
			{4,0,0},
			{1,3,9}
		};
		testTertiaryIterator(SPO, aArgsToTest);
		// Combination that IteratorBuilder must reject for this order.
		testBuilderFail(SPO, 0, 10, 0);
	}
	
	@Test
	public void testSOP() throws IndexException {
		testSOP(IndexOrder.SOP);
	}
	
	@Test
	public void testSOPC() throws IndexException {
		testSOP(IndexOrder.SOPC);
	}
	
	/**
	 * Shared by SOP and SOPC. {3,0,25} and {3,10,25} are both compared against the quad whose x, y
	 * and z are 3, 10 and 25.
	 */
	public void testSOP(IndexOrder SOP) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{1,0,0},
			{1,0,13},
			{1,2,13},
			{3,0,0},
			{3,0,25},
			{3,10,25}
		};
		testTertiaryIterator(SOP, aArgsToTest);
		// Combination that IteratorBuilder must reject for this order.
		testBuilderFail(SOP, 3, 10, 0);
	}
	
	@Test
	public void testPSO() throws IndexException {
		testPSO(IndexOrder.PSO);
	}
	
	@Test
	public void testPSOC() throws IndexException {
		testPSO(IndexOrder.PSOC);
	}
	
	/**
	 * Shared by PSO and PSOC. {3,2,0} and {0,2,0} use the same second value with and without a
	 * fixed first value.
	 */
	public void testPSO(IndexOrder PSO) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{0,8,0},
			{11,8,0},
			{11,8,23},
			{3,2,0},
			{0,2,0},
			{1,2,13}
		};
		
		testTertiaryIterator(PSO, aArgsToTest);
		// A fixed first value with both later positions at 0 must be rejected for this order.
		testBuilderFail(PSO, 3, 0, 0);
	}
	
	@Test
	public void testPOS() throws IndexException {
		testPOS(IndexOrder.POS);
	}
	
	@Test
	public void testPOSC() throws IndexException {
		testPOS(IndexOrder.POSC);
	}
	
	public void testPOS(IndexOrder POS) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{0,8,0},
			{0,8,23},
			{11,8,23},
			{0,2,0},
			{0,2,13},
			{1,2,13}
		};
		
		testTertiaryIterator(POS, aArgsToTest);
		testBuilderFail(POS, 0, 0, 1);
	}
	
	@Test
	public void testOSP() throws IndexException {
		testOSP(IndexOrder.OSP);
	}
	
	@Test
	public void testOSPC() throws IndexException {
		testOSP(IndexOrder.OSPC);
	}
	
	/**
	 * Shared by OSP and OSPC. {27,12,23} matches no quad, since 27 occurs only with 12 and 13.
	 */
	public void testOSP(IndexOrder OSP) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{0,0,13},
			{27,0,13},
			{27,12,23},
			{1,0,13},
			{1,2,13},
			{0,0,15}
		};
		
		testTertiaryIterator(OSP, aArgsToTest);
		testBuilderFail(OSP, 3, 0, 0);
	}
	
	@Test
	public void testOPS() throws IndexException {
		testOPS(IndexOrder.OPS);
	}
	
	@Test
	public void testOPSC() throws IndexException {
		testOPS(IndexOrder.OPSC);
	}
	
	public void testOPS(IndexOrder OPS) throws IndexException {
		long[][] aArgsToTest = {
			{0,0,0},
			{0,0,13},
			{0,12,13},
			{27,12,23},
			{0,2,13},
			{1,2,13},
			{0,0,1},
			{0,0,17}
		};
		
		testTertiaryIterator(OPS, aArgsToTest);
		testBuilderFail(OPS, 0, 1, 0);
	}
	
	@Test
	public void testSP() throws IndexException {
		testSP(IndexOrder.SP);
	}
	
	@Test
	public void testSPC() throws IndexException {
		testSP(IndexOrder.SPC);
	}
	
	/**
	 * Shared by SP and SPC; {4,0} puts 4 in the x slot, where no quad has it.
	 */
	public void testSP(IndexOrder SP) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{1,0},
			{1,2},
			{3,0},
			{3,10},
			{4,0},
			{1,3}
		};
		
		testBinaryIterator(SP, aArgsToTest);
		testBuilderFail(SP, 0, 10, 0);
	}
	
	@Test
	public void testSO() throws IndexException {
		testSO(IndexOrder.SO);
	}
	
	@Test
	public void testSOC() throws IndexException {
		testSO(IndexOrder.SOC);
	}
	
	/**
	 * Arguments reach the reference swapped, for example {3,25} filters the reference with x = 25
	 * and y = 3.
	 */
	public void testSO(IndexOrder SO) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{3,0},
			{3,25},
			{1,0},
			{1,13},
			{7,1},
			{1,3}
		};
		
		testBinaryIterator(SO, aArgsToTest);
		testBuilderFail(SO, 0, 10, 0);
	}
	
	@Test
	public void testPS() throws IndexException {
		testPS(IndexOrder.PS);
	}
	
	@Test
	public void testPSC() throws IndexException {
		testPS(IndexOrder.PSC);
	}
	
	public void testPS(IndexOrder PS) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{0,7},
			{7,6},
			{0,2},
			{1,2}
		};
		
		testBinaryIterator(PS, aArgsToTest);
		testBuilderFail(PS, 10, 0, 0);
	}
	
	@Test
	public void testPO() throws IndexException {
		testPO(IndexOrder.PO);
	}
	
	@Test
	public void testPOC() throws IndexException {
		testPO(IndexOrder.POC);
	}
	
	public void testPO(IndexOrder PO) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{6,0},
			{6,17},
			{2,0},
			{2,13}
		};
		
		testBinaryIterator(PO, aArgsToTest);
		testBuilderFail(PO, 0, 10, 0);
	}
	
	@Test
	public void testOS() throws IndexException {
		testOS(IndexOrder.OS);
	}
	
	@Test
	public void testOSC() throws IndexException {
		testOS(IndexOrder.OSC);
	}
	
	/**
	 * Also swapped: {13,1} filters the reference with x = 1 and y = 13.
	 */
	public void testOS(IndexOrder OS) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{0,13},
			{27,13},
			{0,1},
			{13,1}
		};
		
		testBinaryIterator(OS, aArgsToTest);
		testBuilderFail(OS, 10, 0, 0);
	}
	
	@Test
	public void testOP() throws IndexException {
		testOP(IndexOrder.OP);
	}
	
	@Test
	public void testOPC() throws IndexException {
		testOP(IndexOrder.OPC);
	}
	
	public void testOP(IndexOrder OP) throws IndexException {
		long[][] aArgsToTest = {
			{0,0},
			{0,13},
			{12,13},
			{13,2}
		};
		
		testBinaryIterator(OP, aArgsToTest);
		testBuilderFail(OP, 10, 0, 0);
	}
	
	/**
	 * Unary orders accept only a first argument; the failing call also sets second to 1.
	 */
	@Test
	public void testS() throws IndexException {
		long[] aArgsToTest = {0,1,3,6};
		testUnaryIterator(IndexOrder.S, aArgsToTest);
		testBuilderFail(IndexOrder.S, 0, 1, 0);
		
	}
	
	@Test
	public void testSC() throws IndexException {
		long[] aArgsToTest = {0,1,3,6};
		testUnaryIterator(IndexOrder.SC, aArgsToTest);
		testBuilderFail(IndexOrder.SC, 0, 1, 0);
	}
	
	@Test
	public void testP() throws IndexException {
		// 99 appears in no component of QUADS.
		long[] aArgsToTest = {0,1,2,4,12,99};
		testUnaryIterator(IndexOrder.P, aArgsToTest);
		testBuilderFail(IndexOrder.P, 0, 1, 0);
		
	}
	
	@Test
	public void testPC() throws IndexException {
		long[] aArgsToTest = {0,1,2,4,12,99};
		testUnaryIterator(IndexOrder.PC, aArgsToTest);
		testBuilderFail(IndexOrder.PC, 0, 1, 0);
	}
	
	@Test
	public void testO() throws IndexException {
		long[] aArgsToTest = {0,1,13,15,20};
		testUnaryIterator(IndexOrder.O, aArgsToTest);
		testBuilderFail(IndexOrder.O, 0, 1, 0);
	}
	
	@Test
	public void testOC() throws IndexException {
		long[] aArgsToTest = {0,1,13,15,20};
		testUnaryIterator(IndexOrder.OC, aArgsToTest);
		testBuilderFail(IndexOrder.OC, 0, 1, 0);
	}
	
	@Test
	public void testC() throws IndexException {
		// For order C even a first argument alone must be rejected.
		testContextIterator();
		testBuilderFail(IndexOrder.C, 1, 0, 0);
	}
}
