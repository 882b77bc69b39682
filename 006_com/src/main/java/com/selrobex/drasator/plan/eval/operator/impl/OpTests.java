/*
 * Exercises the query-evaluation operators against small hand-built solution lists and against a
 * tiny in-memory graph. Class setup creates one empty index, wraps it in a ConnectableIndex and
 * opens a shared connection, and every ExecutionContext built by context() is bound to that
 * connection. Input lists reach the operators through iteratorOp, which presents them as operators
 * sorted on a chosen column. Each check drains or skips through the operator under test and
 * compares its output, multiplicities included, with the expected lists held in the static fields
 * at the end. Property-path, top and scan checks first call createPropertyPathData, which rewrites
 * the index contents and replaces the shared connection.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.MemoryHashJoinTable;
import com.selrobex.drasator.plan.eval.operator.util.MutableMapSolutionTable;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;

import static com.google.common.collect.Sets.newHashSet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OpTests {
	/**
	 * Builder factory handed to each LoopJoin; as an instance field it is created anew for every
	 * test method, since JUnit builds a fresh instance per method.
	 */
	private SolutionSequence.BuilderFactory<?> mBuilderProvider = LinkedSolutionSequence.factory();

	/**
	 * Shared by all test methods: created in beforeClass and closed in afterClass. mConn is
	 * replaced whenever createPropertyPathData runs, and context() reads its current value on each
	 * call.
	 */
	private static Index mIndex;
	private static ConnectableConnection mConn;
	private static ConnectableIndex mConnectableIndex;

	
	@BeforeClass
	public static void beforeClass() throws Exception {
		// Order matters: the index must exist before it is wrapped, and initialize runs before
		// openConnection hands out the shared connection.
		mIndex = TestUtil.createEmptyIndex();
		mConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test")), TestUtil.getIndexIO(), mIndex);
		mConnectableIndex.initialize();
		mConn = mConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new DefaultTransactionManager(TxLogs.noOp())));
	}
	
	@AfterClass
	public static void afterClass() throws Exception {
		// Closes in reverse order of creation: the connection, then the wrapper, then the
		// underlying index.
		mConn.close();
		mConnectableIndex.close();
		mIndex.close();
	}
	
	@Test
	public void testAssuredVars() {
		// Subject and object are plain variables with ids 0 and 1. The expected sets follow the
		// letters of each index order: both ids when S and O both appear (SPO, SO), only 0 when
		// just S does (S, SP), and only 1 when just O does (O, PO).
		Variable s = new Variable(0);
		Variable p = Variable.of(RDF.TYPE, 1);
		Variable o = new Variable(1);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.SPO).sort(0).build().getAssuredVars(), 0, 1);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.SO).sort(0).build().getAssuredVars(), 0, 1);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.S).sort(0).build().getAssuredVars(), 0);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.SP).sort(0).build().getAssuredVars(), 0);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.O).sort(1).build().getAssuredVars(), 1);
		IterableTestUtils.assertEqualsUnordered(PlanNodes.scan().bgp(s, p, o).order(IndexOrder.PO).sort(1).build().getAssuredVars(), 1);
	}

	@Test
	public void testEmpty() {
		EmptyOp aOp = new EmptyOp();
		assertEmptyOpExecute(aOp);
	}

	/**
	 * Passes only if hasNext reports false and next then throws NoSuchElementException. An
	 * OperatorException from either call fails with its message, and a value returned by next
	 * fails as well.
	 */
	private void assertEmptyOpExecute(EmptyOp theOp) {

		try {
			Assert.assertFalse(theOp.hasNext());
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}

		try {
			theOp.next();
			Assert.fail("Should not have executed");
		}
		catch (NoSuchElementException e) {
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Ignore
	@Test
	public void testFilter() {

	}

	@Ignore
	@Test
	public void testOrderOp() {

	}

	private ExecutionContext context() {
		return context(1);
	}

	/**
	 * Builds a fresh ExecutionContext over the current mConn on every call, so contexts made after
	 * createPropertyPathData use the reopened connection. The size goes straight to the
	 * constructor: join checks pass 3, property-path and scan checks pass 2, and the rest pass 1.
	 */
	private ExecutionContext context(int theSize) {
		return new ExecutionContext(mConn, theSize);
	}

	@Test
	public void testDistinctOp() throws OperatorException, IndexException {
		// The input holds rows with multiplicity 20 and 10, yet every row that comes out must
		// carry multiplicity 1.
		DistinctOp aDistinctOp = new DistinctOp(context(), iteratorOp(multiplicity));
		while (aDistinctOp.hasNext()) {
			final Solution aResult = aDistinctOp.next();
			Assert.assertEquals(1, aResult.getMultiplicity());
		}
	}

	@Test
	public void testSliceOp() throws OperatorException, IndexException {

		// aSize counts the list entries in joinLeft (4), not the expanded row count (5). Starts
		// therefore run from 0 to 3, and for each start the lengths run from 0 up to aSize - start
		// - 1, plus one unbounded slice with size -1.
		final int aSize = joinLeft.size();
		for (int i = 0; i < aSize; i++) {
			testSlice(i, -1);
			for (int j = 0; j < aSize - i; j++) {
				testSlice(i, j);
			}
		}

	}

	/**
	 * Computes the expected slice by expanding each entry into as many positions as its
	 * multiplicity, keeping positions from theStart onward until theSize are taken (no cap when
	 * theSize is negative), and folding the kept positions back into a copy with the reduced
	 * multiplicity. For joinLeft the positions are {1,2,0}, {3,4,0}, {3,5,0} twice, {5,6,0}. Start
	 * 2 with size 2 gives {3,5,0} x2, while start 1 with size 2 gives {3,4,0} x1 and {3,5,0} x1.
	 */
	private List<Solution> getSubsetSolution(Collection<Solution> theEntries, int theStart, int theSize) {
		final List<Solution> aSubset = Lists.newArrayList();

		Iterator<Solution> aEntryIterator = theEntries.iterator();
		int pos = 0, size = 0;
		while (aEntryIterator.hasNext()) {
			Solution aCurrentEntry = aEntryIterator.next();
			Solution aNewEntry = aCurrentEntry.copy();
			// The copy starts at multiplicity 0, so it counts only the positions that fall inside
			// the window; entries with nothing kept are dropped below.
			aNewEntry.setMultiplicity(0);
			for (int i = 0; i < aCurrentEntry.getMultiplicity(); i++) {
				if (pos >= theStart && (theSize < 0 || size < theSize)) {
					aNewEntry.setMultiplicity(aNewEntry.getMultiplicity() + 1);
					size++;
				}
				pos++;
			}
			if (aNewEntry.getMultiplicity() > 0) {
				aSubset.add(aNewEntry);
			}
		}

		return aSubset;
	}

	/**
	 * Compares the operator with the expected subset, then requires the operator to be exhausted,
	 * so a slice that runs too long also fails.
	 */
	private void testSlice(long theStart, long theSize) throws OperatorException, IndexException {
		final SliceOp aSliceOp = new SliceOp(context(), iteratorOp(joinLeft), theStart, theSize);
		final List<Solution> aEntries = getSubsetSolution(joinLeft, (int) theStart, (int) theSize);
		TestUtil.assertSolutionEquals(aEntries, aSliceOp);
		Assert.assertFalse(aSliceOp.hasNext());
	}

	@Test
	public void testUnionOp() throws OperatorException, IndexException {
		// Both expectations are checked against the same operator, one after the other. The output
		// must therefore be all of joinLeft followed by all of joinRight, and then nothing.
		final UnionOp aUnionOp = new UnionOp(context(), iteratorOp(joinLeft), iteratorOp(joinRight), SortType.by(-1));
		TestUtil.assertSolutionEquals(joinLeft, aUnionOp);
		TestUtil.assertSolutionEquals(joinRight, aUnionOp);
		Assert.assertFalse(aUnionOp.hasNext());
	}

	@Test
	public void testSortedUnionOp() throws OperatorException, IndexException {
		// Both inputs ascend on column 0 and the union is declared sorted on it, so the output
		// interleaves them. Keys 1, 1 and 2 come from the left, 3 from the right, 5 from the left
		// and 6 from the right, which matches unionResult.
		final UnionOp aUnionOp = new UnionOp(context(), iteratorOp(unionLeft), iteratorOp(unionRight), SortType.by(0));
		TestUtil.assertSolutionEquals(unionResult, aUnionOp);
		Assert.assertFalse(aUnionOp.hasNext());
	}

	@Test
	public void testMergeJoin() throws IndexException {
		// Each operator gets new iteratorOp inputs, because draining one operator consumes the
		// list iterators it wraps. The variants built with true and null are checked against the
		// outer expectations, and the last one uses inputs where a right key finds no partner.
		final MergeJoinOp aJoinOp = new MergeJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), 0, LinkedSolutionSequence.factory());
		testJoin(aJoinOp);

		testOuterJoin(new MergeJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), true, null, 0, LinkedSolutionSequence.factory()));

		testOuterMergeJoin(new MergeJoinOp(context(3), iteratorOp(outerMergeJoinLeft), iteratorOp(outerMergeJoinRight), true, null, 0, LinkedSolutionSequence.factory()));
	}

	@Test
	public void testMergeJoinSkipToCurrentSolution() throws Exception {
		final MergeJoinOp aJoinOp = new MergeJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), 0, LinkedSolutionSequence.factory());
		testJoinSkipToCurrentSolution(aJoinOp);
	}

	@Test
	public void testMergeJoinSkipAtTheEnd() throws OperatorException {
		final MergeJoinOp aJoinOp = new MergeJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), 0, LinkedSolutionSequence.factory());

		// Builds a target one past the last join result in every column: {3,5,5} becomes {4,6,6}.
		// Once the last result has been returned, skipping to that target must give null.
		ArraySolution aLast = joinResult.get(joinResult.size() - 1);
		ArraySolution aBeyondLast = new ArraySolution(aLast.size());
		for (int i = 0; i < aBeyondLast.size(); i++) {
			aBeyondLast.set(i, aLast.get(i) + 1);
		}

		while (aJoinOp.hasNext()) {
			Solution aNext = aJoinOp.next();
			if (aNext.equals(aLast)) {
				aNext = aJoinOp.skipTo(aBeyondLast);
				assertNull(aNext);
			}
		}
	}

	@Test
	public void testGraceHashJoin() throws Exception {
		// Column 0 is the only hash key, and it is also the column both inputs are sorted on.
		final int[] aKeys = new int[] { 0 };

		final GraceHashJoin aJoin = new GraceHashJoin(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), false, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys));

		testJoin(aJoin);

		testOuterJoin(new GraceHashJoin(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), true, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys)));
	}

	@Test
	public void testHashJoin() throws IndexException {
		final int[] aKeys = new int[] { 0 };

		final HashJoinOp aJoinOp = new HashJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), false, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys));

		testJoin(aJoinOp);

		testOuterJoin(new HashJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), true, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys)));

		// The condition applies NE to columns 1 and 2. Key 3 would combine {3,0,1} and {3,1,0}
		// into {3,1,1}, where 1 equals 1, so the condition fails and the expected output keeps
		// {3,0,1} x2 unextended. Key 5 combines {5,0,3} and {5,4,0} into {5,4,3}, which passes and
		// comes first in hashOuterRightJoinResult.
		testRightOuterHashJoinWithCondition(new LeftHashedOuterJoinOp(context(3), iteratorOp(hashOuterRightJoinLeft), iteratorOp(hashOuterRightJoinRight), true, new FastCompare(Compare.Op.NE,
				new VarBindingProvider(1), new VarBindingProvider(2)), 0, aKeys, MemoryHashJoinTable.factory(aKeys)));
	}

	@Test
	public void testHashJoinSkipToCurrentSolution() throws Exception {
		final int[] aKeys = new int[] { 0 };

		final HashJoinOp aJoinOp = new HashJoinOp(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), false, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys));

		testJoinSkipToCurrentSolution(aJoinOp);
	}

	@Test
	public void testLoopJoin() throws IndexException {
		final LoopJoin aLoopJoin = new LoopJoin(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), mBuilderProvider);

		testJoin(aLoopJoin);

		testOuterJoin(new LoopJoin(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), true, null, mBuilderProvider));
	}

	@Test
	public void testLoopJoinSkipToCurrentSolution() throws Exception {
		final LoopJoin aLoopJoin = new LoopJoin(context(3), iteratorOp(joinLeft), iteratorOp(joinRight), mBuilderProvider);

		testJoinSkipToCurrentSolution(aLoopJoin);
	}

	/**
	 * Drains the join and compares each solution with positive multiplicity, in order, with
	 * joinResult. Solutions with multiplicity 0 are passed over without advancing the index.
	 * {3,4,0} x1 with {3,0,5} x2 gives {3,4,5} x2, and {3,5,0} x2 with the same row gives {3,5,5}
	 * x4; keys 1, 5 and 7 find no partner.
	 */
	private void testJoin(JoinOperator theJoin) {
		try {
			int index = 0;
			while (theJoin.hasNext()) {
				final Solution aSoln = theJoin.next();

				if (aSoln.getMultiplicity() > 0) {
					Assert.assertEquals(joinResult.get(index).getMultiplicity(), aSoln.getMultiplicity());
					Assert.assertEquals(joinResult.get(index), aSoln);
					index++;
				}
			}
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Calls hasNext once, then skips to the first expected result. The operator must return that
	 * same result, so a skipTo aimed at a solution not yet consumed must not pass over it.
	 */
	private void testJoinSkipToCurrentSolution(JoinOperator theJoin) throws Exception {
		theJoin.hasNext();
		Solution aNext = theJoin.skipTo(joinResult.get(0));
		assertEquals(joinResult.get(0), aNext);
	}

	/**
	 * The outer expectations add the unmatched left rows {1,2,0} x1 and {5,6,0} x1 in key order
	 * around the two joined rows. The right row with key 7 does not appear.
	 */
	private void testOuterJoin(JoinOperator theJoin) {
		try {
			int index = 0;
			while (theJoin.hasNext()) {
				final Solution aSoln = theJoin.next();

				if (aSoln.getMultiplicity() > 0) {
					Assert.assertEquals(outerJoinResult.get(index), aSoln);
					Assert.assertEquals(outerJoinResult.get(index).getMultiplicity(), aSoln.getMultiplicity());
					index++;
				}
			}
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}
	}

	/**
	 * Left {3,0,1} x2 meets right keys 2 and 3. Only key 3 matches, giving {3,5,1} with
	 * multiplicity 2 x 1 = 2, and the unmatched right row {2,1,0} is not expected.
	 */
	private void testOuterMergeJoin(MergeJoinOp theJoin) {
		try {
			int index = 0;
			while (theJoin.hasNext()) {
				final Solution aSoln = theJoin.next();

				if (aSoln.getMultiplicity() > 0) {
					Assert.assertEquals(outerMergeJoinResult.get(index), aSoln);
					Assert.assertEquals(outerMergeJoinResult.get(index).getMultiplicity(), aSoln.getMultiplicity());
					index++;
				}
			}
		}
		catch (OperatorException e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Same positive-multiplicity walk as testJoin, checked against hashOuterRightJoinResult.
	 */
	private void testRightOuterHashJoinWithCondition(LeftHashedOuterJoinOp theJoin) {
		try {
			int index = 0;
			while (theJoin.hasNext()) {
				final Solution aSoln = theJoin.next();

				if (aSoln.getMultiplicity() > 0) {
					Assert.assertEquals(hashOuterRightJoinResult.get(index), aSoln);
					Assert.assertEquals(hashOuterRightJoinResult.get(index).getMultiplicity(), aSoln.getMultiplicity());
					index++;
				}
			}
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testSingletonOp() {
		SingletonOp aOp = new SingletonOp(ArraySolution.createSolutionFactory().newSolution(3));
		assertSingletonExecute(aOp);
	}

	/**
	 * A singleton must report one solution, yield it with multiplicity 1, and then report no more.
	 */
	private void assertSingletonExecute(SingletonOp theOp) {
		try {
			Assert.assertTrue(theOp.hasNext());
			final Solution aResult = theOp.next();
			Assert.assertEquals(1, aResult.getMultiplicity());
			Assert.assertFalse(theOp.hasNext());
		}
		catch (OperatorException e) {
			Assert.fail(e.getMessage());
		}
	}

	@Test
	public void testGroupify() throws Exception {
		// Both inputs are sorted on column 0 and group on no variables. The first has the row
		// {1,2,0} twice and two {5,6,0} rows with multiplicities 1 and 2, and the second lacks
		// that last row. Each case expects three output solutions, each with multiplicity 1.
		final SortType aSortType = SortType.by(0);
		final Collection<Integer> aNoVars = Collections.emptySet();
		Operator op1 = Operators.iteratorOp(groupifySorted1, aNoVars, aSortType, true);
		Operator op2 = Operators.iteratorOp(groupifySorted2, aNoVars, aSortType, true);
		testGroupify(new GroupifySortedOp(context(), op1, aNoVars, MutableMapSolutionTable.orderedFactory(3)), 1, 1, 1);
		testGroupify(new GroupifySortedOp(context(), op2, aNoVars, MutableMapSolutionTable.orderedFactory(3)), 1, 1, 1);
	}

	/**
	 * Checks multiplicities by position and then the total count. An extra output solution fails
	 * on an array index error before the count check is reached.
	 */
	private void testGroupify(GroupByOperator theOp, int... theExpMults) throws OperatorException {
		int count = 0;
		while (theOp.hasNext()) {
			final Solution aSoln = theOp.next();

			Assert.assertEquals(theExpMults[count], aSoln.getMultiplicity());
			count++;
		}

		Assert.assertEquals(theExpMults.length, count);
	}

    /**
     * Replaces the index contents with nine edges that all use predicate 10, and returns the URIs
     * urn:1 to urn:10 at indexes 1 to 10, with slot 0 left null. The writer steps run in order:
     * begin, clear, add, finish, commit. Each URI is then added to the writer's mapping
     * dictionary, and the code asserts it gets the ID equal to its index, so the numeric IDs in
     * the quads line up with the URIs. Finally the shared connection is closed and reopened, so
     * contexts created afterwards use a connection opened after the commit.
     */
    public URI[] createPropertyPathData() throws Exception {
		IndexConnection aConn = mIndex.openConnection();
		IndexWriter aWriter = aConn.getWriter();
		URI[] values;
		try {
			aWriter.begin();
			aWriter.clear();
			aWriter.add()
			       .value(Quads.create(1, 10, 9, -1))
			       .value(Quads.create(2, 10, 4, -1))
			       .value(Quads.create(3, 10, 8, -1))
			       .value(Quads.create(3, 10, 7, -1))
			       .value(Quads.create(5, 10, 6, -1))
			       .value(Quads.create(7, 10, 5, -1))
			       .value(Quads.create(8, 10, 1, -1))
			       .value(Quads.create(9, 10, 3, -1))
			       .value(Quads.create(9, 10, 5, -1))
			       .finish();

			aWriter.commit();

			MappingDictionary dict = aWriter.getMappings();
			values = new URI[11];
			for (int i = 1; i < values.length; i++) {
				values[i] = Values.uri("urn:" + i);
				assertEquals(i, dict.add(values[i]));
			}
		}
		finally {
			aWriter.close();
			aConn.close();
		}

		mConn.close();

		mConn = mConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new DefaultTransactionManager(TxLogs.noOp())));

		return values;
	}

	@Test
	public void testPropertyPathAllVarsSortedSubj() throws Exception {
		testPropertyPathAllVars(0);
	}

	@Test
	public void testPropertyPathAllVarsSortedObj() throws Exception {
		testPropertyPathAllVars(1);
	}

	/**
	 * Sort key 0 scans in PSO order and key 1 in POS order. Results are checked as a set, and for
	 * non-decreasing values in the sort column; the order among rows with equal keys is not
	 * checked.
	 */
	public void testPropertyPathAllVars(int theSortKey) throws Exception {
		Operator aOp = createPropertyPathAllVars(theSortKey);
		assertSortedResults(aOp, theSortKey, propertyPath);
	}

	public Operator createPropertyPathAllVars(int theSortKey) throws Exception {
		URI[] values = createPropertyPathData();

		Variable s = new Variable(0);
		Variable p = Variable.of(values[10], 10);
		Variable o = new Variable(1);

		// The predicate is bound to ID 10, the only predicate in the data, and the second letter
		// of the chosen order is the sort column. The assertion below confirms that the scan
		// reports that sort type.
		ScanNode path = PlanNodes.scan()
	              .bgp(s, p, o).order(theSortKey == 0 ? IndexOrder.PSO : IndexOrder.POS).sort(theSortKey)
	               .build();
		
		assertEquals(SortType.by(theSortKey), path.getSortType());
		return new PropertyPathAllVarsOp(context(2), path, 1, s, o, (Variable)null, new long[]{ -1 }, path.getSortType(), PlanVarInfo.create(path));
	}

	@Test
	public void testPropertyPathAllVarsSkipping() throws Exception {
		// Positions in propertyPath by subject: 1 at 0-6, 2 at 7, 3 at 8-14, 5 at 15, 7 at 16-17,
		// 8 at 18-24, 9 at 25-31. Skipping to subject 2 lands on index 7, and skipping to 6, which
		// has no edges, lands on the first row of 7 at index 16. After next reaches index 18
		// ({8,1}), skipping to {8,0} returns index 19, so skipTo does not move back to an earlier
		// row.
		Operator aOp = createPropertyPathAllVars(0);
		SolutionComparator cmp = new SolutionComparator(0);
		
		assertEquals(propertyPath.get(0), aOp.next());
		assertEquals(propertyPath.get(1), aOp.next());
		assertEquals(propertyPath.get(7), aOp.skipTo(new ArraySolution(new long[] { 2, 0 })));
		assertEquals(propertyPath.get(16), aOp.skipTo(new ArraySolution(new long[] { 6, 0 })));
		assertEquals(propertyPath.get(17), aOp.next());
		assertEquals(propertyPath.get(18), aOp.next());
		assertEquals(propertyPath.get(19), aOp.skipTo(new ArraySolution(new long[] { 8, 0 })));
		assertEquals(propertyPath.get(20), aOp.next());
	}
	
	@Test
	public void testPropertyPathAllVarsSkippingIssue866() throws Exception {
		// Same sequence as above, except that hasNext is called after the first row. The skip to
		// {6,0} must still go straight to index 16 from the position hasNext left.
		Operator aOp = createPropertyPathAllVars(0);
		SolutionComparator cmp = new SolutionComparator(0);

		assertEquals(propertyPath.get(0), aOp.next());
		aOp.hasNext();
		assertEquals(propertyPath.get(16), aOp.skipTo(new ArraySolution(new long[] { 6, 0 })));
		assertEquals(propertyPath.get(17), aOp.next());
		assertEquals(propertyPath.get(18), aOp.next());
		assertEquals(propertyPath.get(19), aOp.skipTo(new ArraySolution(new long[] { 8, 0 })));
		assertEquals(propertyPath.get(20), aOp.next());
	}
	
	@Test
	public void skippingTest() throws Exception {
		Function<Solution, Solution> aFunction = new Function<Solution, Solution>() {
			@Override
			public Solution apply(Solution theSoln) {
				Solution s = theSoln.copy();
				s.set(1,  0);
				return theSoln;
			}
		};
		
		// Each operator kind gets fresh inputs and must reproduce the same next and skipTo walk
		// that assertSkipping expects on propertyPath.
		Operator aOp = iteratorOp(propertyPath);
		Operator aOtherOp = iteratorOp(Lists.transform(propertyPath, aFunction));
		SolutionComparator cmp = new SolutionComparator(0);
		assertSkipping(new MergeJoinOp(context(2), aOp, aOtherOp, 0, LinkedSolutionSequence.factory()), cmp);
		
		aOp = iteratorOp(propertyPath);
		aOtherOp = iteratorOp(Lists.transform(propertyPath, aFunction));
		int[] aKeys = new int[] { 0 };
		assertSkipping(new HashJoinOp(context(2), aOp, aOtherOp, false, null, 0, aKeys, MemoryHashJoinTable.factory(aKeys)), cmp);

		aOp = iteratorOp(propertyPath);
		aOtherOp = iteratorOp(Lists.transform(propertyPath, aFunction));
		assertSkipping(new LoopJoin(context(2), aOp, aOtherOp, mBuilderProvider), cmp);

		// Splitting at index 16 puts subjects 1 to 5 in the left half and 7 to 9 in the right, so
		// the sorted union has to merge them back on column 0.
		aOp = iteratorOp(propertyPath.subList(0, propertyPath.size() / 2));
		aOtherOp = iteratorOp(propertyPath.subList(propertyPath.size() / 2, propertyPath.size()));
		assertSkipping(new UnionOp(context(), aOp, aOtherOp, SortType.by(0)), cmp);
		
		// The sort orders on column 0 with a comparator on that column, and the expected walk
		// keeps the input order among rows with equal subjects.
		assertSkipping(new SortOp(context(), iteratorOp(propertyPath), SortType.by(0), ArraySolutionSequence.factory(cmp)), cmp);
	}
	
	@Test
	public void testTopSorted() throws Exception {
		createPropertyPathData();
		
		// Walks values of variable 0 over the rebuilt data, fed by a singleton of a fresh
		// solution. The anonymous subclass only supplies a visitor hook that does nothing.
		AbstractTopOp op = new AbstractTopOp(context(2), new Variable(0), null, ID.NO_CONTEXT_GRAPHS, new SingletonOp(context(2).newSolution()), newHashSet()) {
			@Override
			public void accept(OperatorVisitor theVisitor) {	
			}
		};
		
		// -3 is below every ID the data uses, so the first value always passes the ordering check.
		long aPrev = -3;
		while (op.hasNext()) {
			Solution aSolution = op.next();
			long aCurr = aSolution.get(0);
			assertTrue("Not sorted: " + aCurr + " < " + aPrev, aCurr >= aPrev );
			aPrev = aCurr;
		}
	}
	
	@Test
	public void testTopSkipping() throws Exception {
		createPropertyPathData();

		AbstractTopOp op = new AbstractTopOp(context(2), new Variable(0), null, ID.NO_CONTEXT_GRAPHS, new SingletonOp(context(2).newSolution()), newHashSet()) {
			@Override
			public void accept(OperatorVisitor theVisitor) {	
			}
		};
		SolutionComparator cmp = new SolutionComparator(0);
		
		// The expected values run 1, 5, 6, 8, 9. Each skipTo target is itself present and is
		// returned exactly, and the peek calls between steps must not consume anything, since the
		// following next still returns the very next value.
		assertEquals(new ArraySolution(new long[] {1, 0}, 1), op.next());
		op.peek();
		assertEquals(new ArraySolution(new long[] {5, 0}, 1), op.skipTo(new ArraySolution(new long[] { 5, 0 })));
		op.peek();
		assertEquals(new ArraySolution(new long[] {6, 0}, 1), op.next());
		op.peek();
		assertEquals(new ArraySolution(new long[] {8, 0}, 1), op.skipTo(new ArraySolution(new long[] { 8, 0 })));
		op.peek();
		assertEquals(new ArraySolution(new long[] {9, 0}, 1), op.next());                                  
	}
	
	@Test
	public void testIndexScanSkipping() throws Exception {
		createPropertyPathData();
		
		// Scans predicate 10 in PSO order and yields (subject, object) pairs. Skipping to subject
		// 5 returns its only edge {5,6}, and next moves on to {7,5}. Skipping past subject 8 to
		// subject 9 returns its lower object 3, and next then gives {9,5}.
		IndexScan op = new IndexScan(context(2), IndexOrder.PSO, 0, new Variable(0), new Variable(-1, RDF.TYPE, 10), new Variable(1), null, ID.NO_CONTEXT_GRAPHS);
		
		SolutionComparator cmp = new SolutionComparator(0);
		
		assertEquals(new ArraySolution(new long[] {1, 9}, 1), op.next());
		assertEquals(new ArraySolution(new long[] {5, 6}, 1), op.skipTo(new ArraySolution(new long[] { 5, 0 })));
		assertEquals(new ArraySolution(new long[] {7, 5}, 1), op.next());
		assertEquals(new ArraySolution(new long[] {9, 3}, 1), op.skipTo(new ArraySolution(new long[] { 9, 0 })));
		assertEquals(new ArraySolution(new long[] {9, 5}, 1), op.next());                                  
	}
	
	@Test
	public void testBinaryScanSkipping() throws Exception {
		createPropertyPathData();
		// The binary scan yields one row per subject with column 1 left at 0. This walk visits
		// subjects 1, 5, 7, 8 and 9, and the skip to 5 passes over 2 and 3.
		BinaryIndexScan op = new BinaryIndexScan(context(2), IndexOrder.PSC, 0, new Variable(0), new Variable(-1, RDF.TYPE, 10), new Variable(1), null, ID.NO_CONTEXT_GRAPHS);
		
		SolutionComparator cmp = new SolutionComparator(0);
		
		assertEquals(new ArraySolution(new long[] {1, 0}, 1), op.next());
		assertEquals(new ArraySolution(new long[] {5, 0}, 1), op.skipTo(new ArraySolution(new long[] { 5, 0 })));
		assertEquals(new ArraySolution(new long[] {7, 0}, 1), op.next());
		assertEquals(new ArraySolution(new long[] {8, 0}, 1), op.skipTo(new ArraySolution(new long[] { 8, 0 })));
		assertEquals(new ArraySolution(new long[] {9, 0}, 1), op.next());                                  
	}
	
	/**
	 * Shared walk for skippingTest, using the same propertyPath indexes as
	 * testPropertyPathAllVarsSkipping.
	 */
	private void assertSkipping(Operator theOp, SolutionComparator cmp) throws Exception {
		assertEquals(propertyPath.get(0), theOp.next());
		assertEquals(propertyPath.get(1), theOp.next());
		assertEquals(propertyPath.get(7), theOp.skipTo(new ArraySolution(new long[] { 2, 0 })));
		assertEquals(propertyPath.get(16), theOp.skipTo(new ArraySolution(new long[] { 6, 0 })));
		assertEquals(propertyPath.get(17), theOp.next());
		assertEquals(propertyPath.get(18), theOp.next());
		assertEquals(propertyPath.get(19), theOp.skipTo(new ArraySolution(new long[] { 8, 0 })));
		assertEquals(propertyPath.get(20), theOp.next());
	}
	
	/**
	 * Checks that sort-column values never decrease and that the output equals the expected set.
	 * Each solution must remove a still-present expected entry, so a duplicate or unknown solution
	 * fails as Unexpected and any leftover fails as Missing.
	 */
	private void assertSortedResults(Operator theOp, int theSortKey, Iterable<Solution> theSolutions) throws OperatorException {
		final Set<Solution> aExpected = Sets.newHashSet(theSolutions);
		long aActualSize = 0;
		long aPrev = -3;
		while (theOp.hasNext()) {
			final Solution aSoln = theOp.next();
			long aCurr = aSoln.get(theSortKey);
			Assert.assertTrue("Not sorted: " + aCurr + " < " + aPrev, aCurr >= aPrev );
			Assert.assertTrue("Unexpected: " + aSoln, aExpected.remove(aSoln));

			aPrev = aCurr;
			aActualSize++;
		}

		Assert.assertTrue("Missing: " + aExpected, aExpected.isEmpty());
	}

	/**
	 * Defaults the declared sort column to 0; every list passed here ascends on that column.
	 */
	private Operator iteratorOp(List<Solution> theSolutions) {
		return iteratorOp(theSolutions, 0);
	}

	/**
	 * Wraps a new iterator over the list on each call, so repeated calls give independent
	 * operators over the same data, with no variables and a sort on theJoinKey.
	 */
	private Operator iteratorOp(List<Solution> theSolutions, int theJoinKey) {
		return Operators.iteratorOp(theSolutions.iterator(), theSolutions.size(), Collections.emptySet(), SortType.by(theJoinKey), true);
	}

	/**
	 * Builds each row with ArraySolution's one-argument constructor; the returned list is
	 * fixed-size.
	 */
	private static List<Solution> solutions(long[][] theValues) {
		Solution[] aSolutions = new Solution[theValues.length];
		for (int i = 0; i < aSolutions.length; i++) {
			aSolutions[i] = new ArraySolution(theValues[i]);
		}
		return Arrays.asList(aSolutions); 
	}

	/**
	 * Expected (subject, reachable object) pairs, grouped by ascending subject, where an object is
	 * reachable through one or more predicate-10 edges. For example, 1 reaches 9 directly, 3 and 5
	 * in two steps, 6, 7 and 8 in three, and itself in four (1, 9, 3, 8, 1), while 2 reaches only
	 * 4.
	 */
	private static final List<Solution> propertyPath = solutions(new long[][] {
		{1, 9}, {1, 3}, {1, 5}, {1, 7}, {1, 8}, {1, 6}, {1, 1},
		{2, 4},
		{3, 7}, {3, 5}, {3, 6}, {3, 8}, {3, 1}, {3, 9}, {3, 3},
		{5, 6},
		{7, 5}, {7, 6},
		{8, 1}, {8, 9}, {8, 3}, {8, 5}, {8, 7}, {8, 8}, {8, 6},
		{9, 3}, {9, 7}, {9, 8}, {9, 5}, {9, 1}, {9, 6}, {9, 9} });

	/**
	 * Ascends on column 0; the rows at multiplicities 20 and 10 are the ones DistinctOp must bring
	 * down to 1.
	 */
	private static final List<Solution> multiplicity = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 2, 3, 1 }, 1), new ArraySolution(new long[] { 3,
			4, 0 }, 20), new ArraySolution(new long[] { 4, 5, 1 }, 1), new ArraySolution(new long[] { 5, 6, 0 }, 1), new ArraySolution(new long[] { 6, 7, 1 }, 1), new ArraySolution(new long[] { 7, 8, 0 },
			1), new ArraySolution(new long[] { 8, 9, 1 }, 10), new ArraySolution(new long[] { 9, 10, 0 }, 1), new ArraySolution(new long[] { 10, 11, 1 }, 1));

	private static final List<Solution> groupifySorted1 = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] {
			3, 5, 0 }, 1), new ArraySolution(new long[] { 5, 6, 0 }, 1), new ArraySolution(new long[] { 5, 6, 0 }, 2));

	private static final List<Solution> groupifySorted2 = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 3,
			5, 0 }, 1), new ArraySolution(new long[] { 5, 6, 0 }, 1));

	/**
	 * Ascends on column 0. A 0 in a column is filled from the partner row in the joined results,
	 * as {3,4,0} with {3,0,5} giving {3,4,5} shows.
	 */
	private static final List<Solution> joinLeft = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 3, 4, 0 }, 1), new ArraySolution(new long[] { 3, 5,
			0 }, 2), new ArraySolution(new long[] { 5, 6, 0 }, 1));

	private static final List<Solution> joinRight = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 0, 5 }, 2), new ArraySolution(new long[] { 7, 0, 9 }, 1));

	/**
	 * Ascends on column 0, with keys 1, 1, 2, 5, so unionRight's keys 3 and 6 must be slotted in
	 * between them.
	 */
	private static final List<Solution> unionLeft = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 1, 3, 1 }, 1), new ArraySolution(new long[] { 2, 4,
			1 }, 2), new ArraySolution(new long[] { 5, 6, 0 }, 1));

	private static final List<Solution> unionRight = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 5, 0 }, 2), new ArraySolution(new long[] { 6, 7, 9 }, 1));

	/**
	 * Inner join of joinLeft and joinRight on column 0, where multiplicities multiply: 1 x 2 = 2
	 * and 2 x 2 = 4.
	 */
	private static final List<ArraySolution> joinResult = Arrays.asList(new ArraySolution(new long[] { 3, 4, 5 }, 2), new ArraySolution(new long[] { 3, 5, 5 }, 4));
	private static final List<Solution> unionResult = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 1, 3, 1 }, 1), new ArraySolution(new long[] { 2, 4,
			1 }, 2), new ArraySolution(new long[] { 3, 5, 0 }, 2), new ArraySolution(new long[] { 5, 6, 0 }, 1), new ArraySolution(new long[] { 6, 7, 9 }, 1));

	private static final List<Solution> outerJoinResult = Arrays.<Solution> asList(new ArraySolution(new long[] { 1, 2, 0 }, 1), new ArraySolution(new long[] { 3, 4, 5 }, 2), new ArraySolution(new long[] {
			3, 5, 5 }, 4), new ArraySolution(new long[] { 5, 6, 0 }, 1));

	private static final List<Solution> hashOuterRightJoinLeft = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 0, 1 }, 2), new ArraySolution(new long[] { 5, 0, 3 }, 1));

	private static final List<Solution> hashOuterRightJoinRight = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 1, 0 }, 2), new ArraySolution(new long[] { 5, 4, 0 }, 1));

	private static final List<Solution> hashOuterRightJoinResult = Arrays.<Solution> asList(new ArraySolution(new long[] { 5, 4, 3 }, 1), new ArraySolution(new long[] { 3, 0, 1 }, 2));

	private static final List<Solution> outerMergeJoinLeft = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 0, 1 }, 2));
	private static final List<Solution> outerMergeJoinRight = Arrays.<Solution> asList(new ArraySolution(new long[] { 2, 1, 0 }, 2), new ArraySolution(new long[] { 3, 5, 0 }, 1));
	private static final List<Solution> outerMergeJoinResult = Arrays.<Solution> asList(new ArraySolution(new long[] { 3, 5, 1 }, 2));

}
