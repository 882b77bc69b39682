/*
 * Tests the plan optimizers, one rewrite at a time and through the whole OptimizationPipeline.
 * Each test builds a plan tree with the PlanNodes builders, then either compares the result with
 * an expected tree by equals or searches it for particular node types. A static Index is
 * bulk-loaded once before all tests and closed after them. Tests that need real ids, statistics or
 * execution open their own IndexConnection on it and close the reader and connection in finally
 * blocks. Other tests use a DummyIndexReader or a fresh empty index, so their outcome rests only
 * on the plan shape and the optimizer rules. Two tests execute a pair of plans that should give
 * the same rows and compare the results.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.openrdf.vocabulary.DC;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.DummyIndexReader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.QueryResults;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.query.parser.ParsedQuery;

public class PlanOptimizerTests {

	/**
	 * Index shared by every test that calls mIndex.openConnection(). It is assigned only in
	 * beforeClass, after the loader has built it, so it stays null if loading throws first.
	 */
	private static Index mIndex;

	@BeforeClass
	public static void beforeClass() throws Exception {
		// The in-memory loader is filled from the sp2b N3 file under the project home before
		// build() is called, so the built index holds those triples. The file path is relative to
		// TestEnvironment.projectHome(), so the tests need that directory layout to run.
		IndexBulkLoader aLoader = TestUtil.createMemLoader();
		DrasatorIndexLoader.load(aLoader, new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/sp2b_10k.n3"));
		mIndex = aLoader.build();
	}

	/**
	 * Runs once after all tests. The null check covers the case where beforeClass threw before
	 * mIndex was assigned, so teardown does not add a NullPointerException on top of the real
	 * failure.
	 */
	@AfterClass
	public static void afterClass() throws Exception {
		if (mIndex != null) {
			mIndex.close();
		}
	}

	/**
	 * Plans a CONSTRUCT whose WHERE clause chains three triple patterns from one fixed subject
	 * through ?v and ?vv, using the data in the shared index. It runs the full pipeline and passes
	 * only if no node in the optimized tree is a hash join. Per the assertion message, the missing
	 * index order is expected to be covered by a sort feeding a merge join.
	 */
	@Test
	public void testEmulationOfMissingIndexes() throws Exception {
		String aQueryStr = "CONSTRUCT {\n" +
		                   "<http://data.kbodata.be/organisation/0200_065_765#id> ?p ?v.\n" +
		                   "?v ?p ?o.\n" +
		                   "?v ?pp ?vv.\n" +
		                   "?vv ?ppp ?vvv.\n" +
		                   "}\n" +
		                   "WHERE {\n" +
		                   "<http://data.kbodata.be/organisation/0200_065_765#id> ?p ?v.\n" +
		                   "?v ?pp ?vv.\n" +
		                   "?vv ?ppp ?vvv.\n" +
		                   "}";

		// The connection is closed in the finally block, so a failed assertion does not leave it
		// open on the shared index that later tests reuse.
		IndexConnection aConn = mIndex.openConnection();
		try {
			IndexReader aReader = aConn.getReader();
			// PlanGenerator builds the unoptimized plan from the query text through this reader.
			// OptimizationPipeline.optimize returns a separate Plan, and only that plan's root is
			// searched.
			Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aQueryStr);

			Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

			// PlanNodes.find walks the whole optimized tree. The Optional is present when some
			// node matches the hash-join predicate, so the assertion covers every depth, not only
			// the root.
			Optional<PlanNode> aFind = PlanNodes.find(aOptimizedPlan.getNode(), PlanNodes.isJoin(JoinType.Hash));

			Assert.assertFalse("There should not be a hash join in this plan, we can emulate the SOP index w/ a sort", aFind.isPresent());
		}
		finally {
			aConn.close();
		}
	}

	/**
	 * The two scans have different subject variables, ?0 and ?1. They share only the constant
	 * object urn:o with id 2, so no variable links them, and the builder produces a loop join,
	 * which the first assertion checks. LoopToJoinOverConstant is then expected to return a hash
	 * join. Its key must equal the variable count from the PlanVarInfo built on the original
	 * loop-join tree.
	 */
	@Test
	public void testLoopJoinOverConstantOptimizer() throws Exception {

		JoinPlanNode aRoot = PlanNodes.join(PlanNodes.scan(PlanNodes.var(0), Variable.of(Values.uri("urn:p"), 1L), Variable.of(Values.uri("urn:o"), 2L)),
		                                    PlanNodes.scan(PlanNodes.var(1), Variable.of(Values.uri("urn:q"), 3L), Variable.of(Values.uri("urn:o"), 2L)));
		Assert.assertEquals(JoinType.Loop, aRoot.getJoinType());
		// The var info comes from the tree before the rewrite and is passed to the optimizer. The
		// same instance supplies the expected join key, so building it from the result instead
		// would change what is compared.
		PlanVarInfo aInfo = PlanVarInfo.create(aRoot);
		PlanNode aResult = new LoopToJoinOverConstant().optimize(aRoot, aInfo, new DummyIndexReader());

		Assert.assertTrue(aResult instanceof JoinPlanNode);
		JoinPlanNode aJoin = (JoinPlanNode) aResult;
		Assert.assertEquals(JoinType.Hash, aJoin.getJoinType());
		Assert.assertEquals(aInfo.getNumVariables(), aJoin.getJoinKey());
	}

	/**
	 * A filter on ?0 over an empty node, under a projection of ?0, goes through the full pipeline.
	 * The root that comes back must itself be Empty, so the filter and the projection above it
	 * must both disappear, not only the filter.
	 */
	@Test
	public void testEmptyNodeInFilter() throws DrasatorException {
		DummyIndexReader aReader = new DummyIndexReader();

		PlanNode aRoot = PlanNodes.filter(ValueProviders.valueOf(PlanNodes.var(0)), PlanNodes.empty());
		aRoot = PlanNodes.projection(Projection.project(ProjectionExpression.of(0)), aRoot);

		// Plan.create pairs the tree with var info built from getLookup(1), a one-entry map that
		// names variable id 0, the only variable the tree uses.
		Plan aPlan = Plan.create(aRoot, PlanVarInfo.create(getLookup(0), aRoot));

		Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

		PlanNode aOptimizedRoot = aOptimizedPlan.getNode();
		Assert.assertEquals(PlanNodeType.Empty, aOptimizedRoot.getType());
	}

	/**
	 * The left side is an SPO scan binding ?0, ?1 and ?2. The optional right side is empty. After
	 * the full pipeline the root must equal a fresh projection of 0, 1 and 2 over that same scan,
	 * so the outer join must be removed and the left input kept unchanged.
	 */
	@Test
	public void testEmptyNodeInLeftOuterJoin() throws DrasatorException {
		DummyIndexReader aReader = new DummyIndexReader();

		PlanNode aScan = PlanNodes.scan()
				.order(IndexOrder.SPO)
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(2))
				.build();
		PlanNode aRoot = PlanNodes.join()
				.left(aScan)
				.right(PlanNodes.empty())
				.leftOuter()
				.build();
		// The projection keeps ids 0, 1 and 2. getLookup(3) names exactly these three ids for the
		// PlanVarInfo below.
		aRoot = PlanNodes.projection(Projection.project(0, 1, 2), aRoot);

		Plan aPlan = Plan.create(aRoot, PlanVarInfo.create(getLookup(3), aRoot));

		Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

		PlanNode aOptimizedRoot = aOptimizedPlan.getNode();
		Assert.assertEquals(PlanNodes.projection(Projection.project(0, 1, 2), aScan), aOptimizedRoot);
	}

	/**
	 * Same tree as the previous test, except the join is built with OuterType.LeftHashedOuter
	 * instead of leftOuter(). For this outer type the expected outcome differs: the whole plan,
	 * projection included, must reduce to a single Empty node rather than to the left scan.
	 */
	@Test
	public void testEmptyNodeInLeftHashedOuterJoin() throws DrasatorException {
		DummyIndexReader aReader = new DummyIndexReader();

		PlanNode aScan = PlanNodes.scan()
				.order(IndexOrder.SPO)
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(2))
				.build();
		PlanNode aRoot = PlanNodes.join()
				.left(aScan)
				.right(PlanNodes.empty())
				.outer(OuterType.LeftHashedOuter)
				.build();
		aRoot = PlanNodes.projection(Projection.project(0, 1, 2), aRoot);

		Plan aPlan = Plan.create(aRoot, PlanVarInfo.create(getLookup(3), aRoot));

		Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

		PlanNode aOptimizedRoot = aOptimizedPlan.getNode();
		Assert.assertEquals(PlanNodeType.Empty, aOptimizedRoot.getType());
	}

	/**
	 * A union of an SPO scan and an empty node is joined on ?0 with a second SPO scan. The full
	 * pipeline must drop the empty branch and the union around it, leaving a merge join whose two
	 * inputs are the two scans themselves.
	 */
	@Test
	public void testEmptyNodeInUnion() throws DrasatorException {
		DummyIndexReader aReader = new DummyIndexReader();
		PlanNode aScan1 = PlanNodes.scan()
				.order(IndexOrder.SPO)
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(2))
				.build();
		PlanNode union = PlanNodes.union(aScan1, PlanNodes.empty());

		// simulate a non-optional pattern
		PlanNode aScan2 = PlanNodes.scan()
				.order(IndexOrder.SPO)
				.subject(new Variable(0))
				.predicate(new Variable(3))
				.object(new Variable(4))
				.build();
		// Key 0 is the subject variable of both scans. Both scans read SPO order with ?0 in the
		// subject slot, which is the setting in which the pipeline is asserted to choose a merge
		// join.
		PlanNode root = PlanNodes.join()
				.joinKey(0)
				.left(union)
				.right(aScan2)
				.build();

		// getLookup(5) names ids 0 to 4, covering every variable in the two scans: ?0, ?1 and ?2
		// in the first, and ?0, ?3 and ?4 in the second.
		Plan aPlan = Plan.create(root, PlanVarInfo.create(getLookup(5), root));

		Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

		PlanNode aOptimizedRoot = aOptimizedPlan.getNode();
		Assert.assertEquals(PlanNodeType.Join, aOptimizedRoot.getType());
		Assert.assertEquals(JoinType.Merge, ((JoinPlanNode) aOptimizedRoot).getJoinType());
		// The operands are compared as a set, so the test passes whichever side the optimizer
		// gives each scan. Join reordering therefore does not break it, but wrapping either scan
		// in another node would.
		Assert.assertEquals(Sets.newHashSet(aScan1, aScan2), Sets.newHashSet(((JoinPlanNode) aOptimizedRoot).getLeft(), ((JoinPlanNode) aOptimizedRoot).getRight()));
		Assert.assertEquals(PlanNodeType.Scan, ((JoinPlanNode) aOptimizedRoot).getLeft().getType());
		Assert.assertEquals(PlanNodeType.Scan, ((JoinPlanNode) aOptimizedRoot).getRight().getType());
	}

	/**
	 * Builds an id-to-name map for ids 0 to theSize-1, naming each id with the decimal text of
	 * 97+i. For example, getLookup(3) gives {0="97", 1="98", 2="99"}, and getLookup(0) gives an
	 * empty map. A BiMap rejects duplicate values, and none occur because 97+i differs for each i.
	 * The result is copied into an ImmutableBiMap before it is returned.
	 */
	private static ImmutableBiMap<Integer, String> getLookup(int theSize) {
		BiMap<Integer, String> lookup = HashBiMap.create();
		for (int i = 0; i < theSize; i++) {
			lookup.put(i, "" + (97 + i));
		}
		return ImmutableBiMap.copyOf(lookup);
	}

	/*
		SELECT
			...
		WHERE {
	      ?avg rev:reviewer ?reviewer ;
	           rev:text ?text .
	      ?reviewer foaf:name ?name .
		  <http://.../dataFromProducer3/Product126> bsbm:reviewFor ?avg;
	             dc:title ?title ;
	      OPTIONAL { ?avg bsbm:rating1 ?rating1 }
	      OPTIONAL { ?avg bsbm:rating2 ?rating2}
	    }
		 */
	@Test
	public void testTransformHashToMergeJoin() throws Exception {
		// s1 is the only scan with two constants: the reviewFor predicate with id 1 and the
		// product with id 2. It reads POS order with predicate and object fixed, so ?6 is its only
		// free slot. The ids are written directly rather than looked up, because the optimizer
		// here only receives a DummyIndexReader.
		ScanNode s1 = PlanNodes.scan()
				.order(IndexOrder.POS)
				.bgp(PlanNodes.var(6),  // avg
				     Variable.of(Values.uri("http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/reviewFor"), 1), // a readily available ID
				     Variable.of(Values.uri("http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/instances/dataFromProducer3/Product126"), 2)) // another readily available ID
				.build();
		// s2 to s6 all read PSO order with a fixed predicate, so their subject is the first free
		// slot. s2, s4, s5 and s6 have ?6 there, while s3 has ?7, the variable that s2 binds as
		// its object.
		ScanNode s2 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(PlanNodes.var(6),   // avg
				     Variable.of(Values.uri("http://purl.org/stuff/rev#reviewer"), 3),
				     PlanNodes.var(7))  // reviewer
				.build();
		ScanNode s3 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(PlanNodes.var(7), // reviewer
						Variable.of(Values.uri("http://xmlns.com/foaf/0.1/name"), 4),
						PlanNodes.var(8) // name
				)
				.build();
		ScanNode s4 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(PlanNodes.var(6), // avg
						Variable.of(Values.uri("http://purl.org/dc/elements/1.1/title"), 5),
						PlanNodes.var(9) // title
				)
				.build();
		ScanNode s5 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(PlanNodes.var(6), // avg
						Variable.of(Values.uri("http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/rating1"), 6),
						PlanNodes.var(10) // rating1
				)
				.build();
		ScanNode s6 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(PlanNodes.var(6), // avg
						Variable.of(Values.uri("http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/rating2"), 7),
						PlanNodes.var(11) // rating2
				)
				.build();

		// The input is a left-deep chain. A merge join of s1 and s2 is hash-joined with s3, then
		// hash-joined with s4, then left-outer hash-joined with s5, and finally left-outer
		// hash-joined with s6. Only the innermost join is already a merge join.
		PlanNode aPlan = PlanNodes.join().hash().leftOuter()
				.left(PlanNodes.join().hash().leftOuter()
						.left(PlanNodes.join().hash()
								.left(PlanNodes.join().hash()
										.left(PlanNodes.join().merge().left(s1).right(s2).build())
										.right(s3)
										.build())
								.right(s4)
								.build())
						.right(s5)
						.build())
				.right(s6)
				.build();

		// Traced from the inside out: merge(s1, s2) is sorted on ?7 so it can merge with s3, whose
		// subject is ?7. That result is sorted on ?6 and merged with s4, whose subject is ?6. The
		// two optional joins then become left-outer merge joins with s5 and s6, with no further
		// sort, and the projection of 6 and 7 stays on top. In the two inner inner joins the plain
		// scan sits on the left and the sorted subtree on the right.
		PlanNode aExpected = PlanNodes.projection(Projection.project(6, 7), // project avg, reviewer
				// finally create the leftMerge from hashes
				         PlanNodes.join().merge().leftOuter()
				               .left(PlanNodes.join().merge().leftOuter()
				                             .left(PlanNodes.join().merge()
				                                           .left(s4)
				                                           .right(PlanNodes.sort().sort(6)
					                                                      .arg(PlanNodes.join().merge()
							                                                           .left(s3)
							                                                           .right(PlanNodes.sort().sort(7)
			                                                                                          .arg(PlanNodes
							                                                                               .join()
							                                                                               .merge()
							                                                                               .left(s1)
							                                                                               .right(s2)
							                                                                               .build())
			                                                                                          .build())
							                                                           .build())
					                                                      .build())
				                                           .build())
				                             .right(s5)
				                             .build())
						               .right(s6)
				               .build()
		);

		// The projection of ?6 and ?7 is added to the input only here, after the join chain is
		// built, so input and expected share the same top node. The var info is then computed from
		// the projected tree.
		aPlan = PlanNodes.projection(Projection.project(6, 7), aPlan);

		PlanVarInfo aInfo = PlanVarInfo.create(aPlan);

		// expected output is a cascade of merge joins which left side order is fixed.
		TransformHashJoinsToMergeJoins aOpt = new TransformHashJoinsToMergeJoins();

		// Only TransformHashJoinsToMergeJoins runs, not the whole pipeline, so the expected tree
		// reflects that one rewrite, including the sort nodes it inserts. This optimizer takes the
		// node, then the var info, then the reader.
		PlanNode aResult = aOpt.optimize(aPlan, aInfo, new DummyIndexReader());

		Assert.assertEquals(aExpected, aResult);
	}

	/**
	 * A bind of 1 to ?2 sits directly over a bind of 3 to ?4, which sits over a singleton. flatten
	 * must merge them into one bind holding both entries over the singleton, compared by equals
	 * with a map built in the order 1, 3.
	 */
	@Test
	public void testBindFlattenVisitor() {
		PlanNode aNode = PlanNodes.bind()
		                          .bindAll(ImmutableMap.<Integer, ValueProvider>of(1, ValueProviders.variable(2)))
		                          .arg(PlanNodes.bind()
		                                        .bindAll(ImmutableMap.<Integer, ValueProvider>of(3, ValueProviders.variable(4)))
		                                        .arg(PlanNodes.singleton())
		                                        .build())
		                          .build();

		PlanNode aExpected = PlanNodes.bind()
		                              .bindAll(ImmutableMap.<Integer, ValueProvider>of(1, ValueProviders.variable(2),
		                                                                               3, ValueProviders.variable(4)))
		                              .arg(PlanNodes.singleton())
		                              .build();

		PlanNode aResult = BindFlattenVisitor.flatten(aNode);

		Assert.assertEquals("bind nodes should have been flattened into a single bind", aExpected, aResult);
	}

	/**
	 * The same two binds are separated by a filter with a constant True condition. flatten must
	 * return a tree equal to the input, so only directly nested binds are merged. The filter is
	 * not removed here, even though its condition is constant True.
	 */
	@Test
	public void testNesteBindFlattenVisitor() {
		PlanNode aNode = PlanNodes.bind()
		                          .bindAll(ImmutableMap.<Integer, ValueProvider>of(1, ValueProviders.variable(2)))
		                          .arg(PlanNodes.filter(ValueProviders.True(),
		                                                PlanNodes.bind()
		                                                         .bindAll(ImmutableMap.<Integer, ValueProvider>of(3, ValueProviders.variable(4)))
		                                                         .arg(PlanNodes.singleton())
		                                                         .build()))
		                          .build();

		PlanNode aResult = BindFlattenVisitor.flatten(aNode);

		Assert.assertEquals("Nested non-contiguous bind nodes should not have been flattened into a single bind", aNode, aResult);
	}

	@Test
	@Ignore
	public void testSetScanAndSortType() {

	}

	@Test
	@Ignore
	public void testLoopJoinOptimize() {

	}

	@Test
	@Ignore
	public void testMergeJoinOptimize() {

	}

	@Test
	@Ignore
	public void testFixJoinType() {

	}

	@Test
	@Ignore
	public void testHashJoinOptimize() {

	}

	@Test
	@Ignore
	public void testHashJoinOptimizeNoSwap() {

	}

	@Test
	@Ignore
	public void testHashJoinOptimizeParentIncompatibleOrder() {

	}

	@Test
	@Ignore
	public void testHashJoinNoOptimizeTooMuchGain() {

	}

	@Test
	@Ignore("It's OK if the union is on top i.e. both triple patterns are propagated into both sides (since it's a small scale)")
	public void testHashToMerge2() throws Exception {
		// Reads q12b from the sp2b query folder as UTF-8, parses it, and plans it against the
		// shared index. After the full pipeline the root must be a slice, with a merge join as its
		// direct argument.
		String aQuery = Files.toString(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/queries/q12b.sparql"), Charsets.UTF_8);
		ParsedQuery pq = TestUtil.parse(aQuery);

		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = aConn.getReader();

		try {
			Plan aPlan = PlanGenerator.Instance.createPlan(aReader, pq);

			Plan p = OptimizationPipeline.optimize(aReader, aPlan);

			PlanNode aOptRoot = p.getNode();

			Assert.assertTrue("Top should should be slice, query is an ask", PlanNodes.is(SlicePlanNode.class).apply(aOptRoot));

			// The cast to UnaryPlanNode depends on the assertion above having confirmed a slice
			// root. getArg then gives the single node under the slice.
			aOptRoot = ((UnaryPlanNode) aOptRoot).getArg();

			Assert.assertTrue("Top join should should be a merge join", PlanNodes.isMergeJoin(aOptRoot));
		}
		finally {
			// The reader is closed first and then the connection, in the finally block, so the
			// shared index is released even when an assertion fails.
			aReader.close();
			aConn.close();
		}
	}

	/**
	 * Plans q6 against a freshly created empty index, so the plan shape does not depend on any
	 * stored data. Only ImplicitJoinDetection.makeImplicitJoinsExplicit is applied. The test
	 * passes if at least one BindPlanNode appears anywhere in the returned tree.
	 */
	@Test
	public void testBindPlanMidPlanIsNotLost() throws Exception {
		String aStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/queries/q6.sparql"), Charsets.UTF_8);

		ParsedQuery pq = TestUtil.parse(aStr);

		// This index is separate from the shared one. It is closed in the finally block, after its
		// reader and connection.
		Index aIndex = TestUtil.createEmptyIndex();

		IndexConnection aConn = aIndex.openConnection();
		IndexReader aReader = aConn.getReader();

		try {
			Plan aPlan = PlanGenerator.Instance.createPlan(aReader, pq);

			PlanNode aOptRoot = ImplicitJoinDetection.makeImplicitJoinsExplicit(aPlan.getNode(), aPlan.getVarInfo());

			Assert.assertTrue("There should be a bind node in this plan because of the detected implicit join", PlanNodes.any(aOptRoot, PlanNodes.is(BindPlanNode.class)));
		}
		finally {
			aReader.close();
			aConn.close();
			aIndex.close();
		}
	}

	@Test
	@Ignore("I dont think that q8 should actually be using the SortUnion optimization")
	public void testSortUnionOptimize() throws Exception {
		// Plans q8 from the profiler query folder with the full pipeline. The root must be a join,
		// and at least one of its operands must be a union that reports itself as sorted.
		String aStr = Files.toString(new File(TestEnvironment.projectHome(), "profiler/queries/sp2b/q8.sparql"),
		                             Charsets.UTF_8);

		ParsedQuery pq = TestUtil.parse(aStr);

		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = aConn.getReader();

		try {
			Plan aPlan = PlanGenerator.Instance.createPlan(aReader, pq);

			Plan aOptPlan = OptimizationPipeline.optimize(aReader, aPlan);

			PlanNode aOptRoot = aOptPlan.getNode();

			Assert.assertTrue("Root should be a join", aOptRoot instanceof JoinPlanNode);

			// Predicates.and requires both the node type and the sortedness for a single operand.
			// Iterables.any succeeds as soon as one operand of the root satisfies both.
			Assert.assertTrue("One of the operands of the join should be the sorted union",
			                  Iterables.any(PlanNodes.operandsOf(aOptRoot),
			                                Predicates.and(PlanNodes.is(UnionPlanNode.class), PlanNodes.isSorted())));
		}
		finally {
			aReader.close();
			aConn.close();
		}
	}

	/**
	 * Executes two plans over the shared index and requires them to return the same rows. The
	 * first plan puts an explicit sort on ?1 above a union. The second plan omits the sort, and
	 * instead each union branch is a scan ordered on ?1.
	 */
	@Test
	public void testSortedUnionSameAsSort1() throws Exception {
		IndexConnection aConn = mIndex.openConnection();
		// The connection's reader is wrapped in UncloseableIndexReader. The finally block closes
		// the wrapper and then the connection.
		IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

		try {
			// The dc:creator and foaf:name ids are looked up in the shared index's mappings, so
			// the constant slots in the scans carry the ids stored with the data.
			long aCreatorId = aReader.getMappings().getID(DC.ontology().creator);
			long aNameId = aReader.getMappings().getID(FOAF.ontology().name);

			// First plan: a creator scan in PSO order marked sort(0) and a name scan in POS order
			// marked sort(2) are combined by a union. A sort on ?1 sits above the union, and a
			// projection of ?1 above that.
			PlanNode aQueryWithSort = PlanNodes.projection(Projection.project(1), PlanNodes.sort()
				                                                                               .sort(1)
				                                                                               .arg(PlanNodes.union(
					                                                                               PlanNodes.scan()
					                                                                                        .order(IndexOrder.PSO)
					                                                                                        .bgp(PlanNodes.var(0),
					                                                                                             Variable.of(DC.ontology()
					                                                                                                            .creator,
					                                                                                                         aCreatorId),
					                                                                                             PlanNodes.var(1))
					                                                                                        .sort(0)
					                                                                                        .build(),
					                                                                               PlanNodes.scan()
					                                                                                        .order(IndexOrder.POS)
					                                                                                        .bgp(PlanNodes.var(1),
					                                                                                             Variable.of(FOAF.ontology().name, aNameId),
					                                                                                             PlanNodes.var(2))
					                                                                                        .sort(2)
					                                                                                        .build()))
				                                                                               .build());


			// Second plan: the scan orders are swapped. The creator scan reads POS with ?1 as its
			// object, and the name scan reads PSO with ?1 as its subject, so each is marked
			// sort(1). The union has no sort node above it.
			PlanNode aQueryWithUnion = PlanNodes.projection(Projection.project(1),
			                                                PlanNodes.union()
			                                                         .left(PlanNodes.scan()
			                                                                        .order(IndexOrder.POS)
			                                                                        .bgp(PlanNodes.var(0),
			                                                                             Variable.of(DC.ontology().creator, aCreatorId),
			                                                                             PlanNodes.var(1))
			                                                                        .sort(1)
			                                                                        .build())
			                                                         .right(PlanNodes.scan()
			                                                                         .order(IndexOrder.PSO)
			                                                                         .bgp(PlanNodes.var(1),
			                                                                              Variable.of(FOAF.ontology().name, aNameId),
			                                                                              PlanNodes.var(2))
			                                                                         .sort(1)
			                                                                         .build())
			                                                         .build());

			// Each plan gets PlanVarInfo from its own tree. Both run through ExecutablePlans on a
			// ConnectableIndex over the same connection. MutableTupleQueryResult materializes the
			// rows so they can be counted and compared afterwards.
			Plan aPlan = Plan.create(aQueryWithSort, PlanVarInfo.create(aQueryWithSort));

			MutableTupleQueryResult aResult = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn),
			                                                                                                                   aPlan)));

			// aPlan is reassigned only after the first result has been fully read into aResult, so
			// the second execution does not overlap the first.
			aPlan = Plan.create(aQueryWithUnion, PlanVarInfo.create(aQueryWithUnion));

			MutableTupleQueryResult aResult2 = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn),
			                                                                                                                    aPlan)));

			Assert.assertTrue(aResult.size() > 0);
			// The sorted plan's row count is fixed at 2404 for the loaded sp2b file, so changing
			// the data file changes this expectation. The union plan is only required to be
			// non-empty before the two results are compared.
			Assert.assertEquals(2404, aResult.size());

			Assert.assertTrue(aResult2.size() > 0);

			Assert.assertTrue("Sorted union and SortOp on top of the union should produce equal results",
			                  QueryResults.equals(aResult, aResult2));
		}
		finally {
			aReader.close();
			aConn.close();
		}
	}

	/**
	 * Same comparison as the previous test, but the union is the right input of a merge join on
	 * ?1. The left input is an rdf:type scan in PSO order, marked sort(1), whose subject is ?1.
	 */
	@Test
	public void testSortedUnionSameAsSort2() throws Exception {
		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

		try {

			// Here the ids come from a QueryMappingDictionary created over the reader's mappings,
			// rather than from the mappings directly as in the previous test.
			QueryMappingDictionary d = QueryMappingDictionary.create(aReader.getMappings());

			long aCreatorId = d.getID(DC.ontology().creator);
			long aNameId = d.getID(FOAF.ontology().name);
			long aTypeId = d.getID(RDF.TYPE);

			// First plan: the right input is sort(1) over a union of a creator scan in PSO order
			// marked sort(0) and a name scan in POS order marked sort(2). It is merge-joined on
			// key 1 with the type scan, and ?0 and ?1 are projected.
			PlanNode aQueryWithSort = PlanNodes.projection(Projection.project(0, 1),
			                                               PlanNodes.join()
				                                                        .right(PlanNodes.sort()
					                                                                        .sort(1)
					                                                                        .arg(PlanNodes.union()
						                                                                             .left(PlanNodes.scan()
						                                                                                            .order(IndexOrder.PSO)
						                                                                                            .bgp(PlanNodes.var(0),
						                                                                                                 Variable.of(DC.ontology()
						                                                                                                                .creator,
						                                                                                                             aCreatorId),
						                                                                                                 PlanNodes.var(1))
						                                                                                            .sort(0)
						                                                                                            .build())
						                                                                             .right(PlanNodes.scan()
						                                                                                             .order(IndexOrder.POS)
						                                                                                             .bgp(PlanNodes.var(1),
						                                                                                                  Variable.of(FOAF.ontology().name, aNameId),
						                                                                                                  PlanNodes.var(2))
						                                                                                             .sort(2)
						                                                                                             .build())
						                                                                             .build())
					                                                                        .build())
				                                                        .left(PlanNodes.scan()
					                                                              .order(IndexOrder.PSO)
					                                                              .bgp(PlanNodes.var(1),
					                                                                   Variable.of(RDF.TYPE, aTypeId),
					                                                                   PlanNodes.var(3))
					                                                              .sort(1)
					                                                              .build())
				                                                        .merge()
				                                                        .joinKey(1)
				                                                        .build());


			// Second plan: the same join and projection, but the union branches use the swapped
			// orders and are both marked sort(1), so no sort node is needed before the merge join.
			PlanNode aQueryWithUnion = PlanNodes.projection(Projection.project(0, 1),
			                                                PlanNodes.join()
				                                                     .right(PlanNodes.union()
					                                                          .left(PlanNodes.scan()
					                                                                         .order(IndexOrder.POS)
					                                                                         .bgp(PlanNodes.var(0),
					                                                                              Variable.of(DC.ontology()
					                                                                                            .creator,
					                                                                                          aCreatorId),
					                                                                              PlanNodes.var(1))
					                                                                         .sort(1)
					                                                                         .build())
					                                                          .right(PlanNodes.scan()
					                                                                          .order(IndexOrder.PSO)
					                                                                          .bgp(PlanNodes.var(1),
					                                                                               Variable.of(FOAF.ontology()
					                                                                                               .name,
					                                                                                           aNameId),
					                                                                               PlanNodes.var(2))
					                                                                          .sort(1)
					                                                                          .build())
					                                                          .build())
				                                                     .left(PlanNodes.scan()
					                                                           .order(IndexOrder.PSO)
					                                                           .bgp(PlanNodes.var(1),
					                                                                Variable.of(RDF.TYPE, aTypeId),
					                                                                PlanNodes.var(3))
					                                                           .sort(1)
					                                                           .build())
				                                                     .merge()
				                                                     .joinKey(1)
				                                                     .build());

			Plan aPlan = Plan.create(aQueryWithSort, PlanVarInfo.create(aQueryWithSort));

			MutableTupleQueryResult aResult = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn),
			                                                                                                                   aPlan)));

			aPlan = Plan.create(aQueryWithUnion, PlanVarInfo.create(aQueryWithUnion));

			MutableTupleQueryResult aResult2 = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn),
			                                                                                                                    aPlan)));

			// Unlike the first sorted-union test, no exact row count is fixed here. Both results
			// only need to be non-empty, and then they must be equal.
			Assert.assertTrue(aResult.size() > 0);

			Assert.assertTrue(aResult2.size() > 0);

			Assert.assertTrue("Sorted union and SortOp on top of the union should produce equal results",
			                  QueryResults.equals(aResult, aResult2));
		}
		finally {
			aReader.close();
			aConn.close();
		}
	}

	/**
	 * The join condition is eq(?2, ?3). Here ?2 is the object of the left scan and ?3 is the
	 * subject of the right scan. Visiting the tree with CompareTransform must yield the same tree
	 * with eq replaced by sameTerm on the same two variables.
	 */
	@Test
	public void testCompareOptimizer() throws Exception {
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.eq(PlanNodes.var(2), PlanNodes.var(3)))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanNode aExpected = PlanNodes.join()
		                              .condition(ValueProviders.sameTerm(PlanNodes.var(2), PlanNodes.var(3)))
		                              .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                              .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                              .build();

		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		// CompareTransform is given the var info of the tree it will visit. The rewritten tree is
		// read back from getNode() after accept, not returned by accept.
		CompareTransform co = new CompareTransform(aVarInfo);

		aPlan.accept(co);

		Assert.assertEquals("Should have replaced compare w/ sameTerm", aExpected, co.getNode());
	}

	/**
	 * Identical to the previous test except that eq compares ?2 with ?5, the object slot of the
	 * right scan, instead of its subject ?3. With that single change, the tree from getNode() must
	 * equal the input.
	 */
	@Test
	public void testCompareOptimizerNotResource() throws Exception {
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.eq(PlanNodes.var(2), PlanNodes.var(5)))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		CompareTransform co = new CompareTransform(aVarInfo);

		aPlan.accept(co);

		Assert.assertEquals("Should not have altered the original plan", aPlan, co.getNode());
	}

	/**
	 * Beyond the shape shown below, the right scan's subject ?3 is renamed to ?2, so both scans
	 * share a variable and the join needs no condition. The bind above the join assigns ?3 from
	 * ?2, so ?3 stays defined for any node that reads it.
	 */
	@Test
	public void testEqVarsInFilterOptimizerVarsOnly() throws Exception {
		// plan =======
		// JOIN [sameTerm(?C ?D)]
		//    Scan spo [A B C]
		//    Scan spo [D E F]
		// optimized ==
		// BIND [D -> ?C]
		//    JOIN
		//       Scan spo [A B C]
		//       Scan spo [C E F]
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.sameTerm(PlanNodes.var(2), PlanNodes.var(3)))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanNode aExpected = PlanNodes.bind()
		                              .bindTo(3, ValueProviders.variable(2))  // replace the right side var with the left side
		                              .arg(PlanNodes.join()
		                                            .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                                            .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                                            .build())
		                              .build();


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		// EqVarsInFilterOptimizer.optimize is static and takes the plan, the reader and then the
		// var info. This differs from the instance optimizers in this file, which take the node,
		// the var info and then the reader.
		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, new DummyIndexReader(), aVarInfo);

		Assert.assertEquals("Should have inlined the sameTerm", aExpected, aResult);
	}

	@Test
	public void testEqVarsInFilterOptimizerVarToValue() throws Exception {
		DummyIndexReader aReader = new DummyIndexReader();
		URI aValue = Values.uri("urn:foo");
		// The constant is added to the dummy reader's mappings before the optimizer runs, and the
		// returned id is used in the expected scan. The rewritten scan must therefore carry the
		// same id for urn:foo in its object slot.
		long aId = aReader.getMappings().add(aValue);

		// plan =======
		// JOIN [sameTerm(?F "foo")]
		//    Scan spo [A B C]
		//    Scan spo [C E F]
		// optimized ==
		// BIND [F -> "foo"]
		//    JOIN
		//       Scan spo [A B C]
		//       Scan spo [C E {"foo"}]
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.sameTerm(PlanNodes.var(5), ValueProviders.constant(aValue)))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanNode aExpected = PlanNodes.bind()
		                              .bindTo(5, ValueProviders.constant(aValue))
		                              .arg(PlanNodes.join()
		                                            .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                                            .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), Variable.of(aValue, aId)))
		                                            .build())
		                              .build();


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, aReader, aVarInfo);

		Assert.assertEquals("Should have inlined the sameTerm", aExpected, aResult);
	}

	/**
	 * ?2 is the object of the left scan and the subject of the right scan, so it is the join
	 * variable. sameTerm(?2, urn:foo) must stay as the join condition, and the result must equal
	 * the input.
	 */
	@Test
	public void testEqVarsInFilterOptimizerDontReplaceJoinVar() throws Exception {
		DummyIndexReader aReader = new DummyIndexReader();
		URI aValue = Values.uri("urn:foo");

		// plan =======
		// JOIN [sameTerm(?C "foo")]
		//    Scan spo [A B C]
		//    Scan spo [C E F]
		// no optimized ==
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.sameTerm(PlanNodes.var(2), ValueProviders.constant(aValue)))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, aReader, aVarInfo);

		Assert.assertEquals("Should not have inlined the sameTerm because its used on a join variable", aPlan, aResult);
	}

	/**
	 * Only the sameTerm conjunct becomes True. The other conjunct, isResource, is kept and
	 * rewritten from ?2 to ?3, and the left scan's object is renamed from ?2 to ?3. Here the left
	 * variable is replaced by the right one, the opposite direction to the vars-only test. The
	 * leftover True is not simplified by this optimizer; testConstantOptimizer1 shows
	 * ConstantOptimization removing it.
	 */
	@Test
	public void testEqVarsInFilterComplexExpr() throws Exception {
		// plan =======
		// JOIN [&&(isResource(?C), sameTerm(?C ?D))]
		//    Scan spo [A B C]
		//    Scan spo [D E F]
		// optimized ==
		// BIND [C -> ?D]
		//    JOIN [&&(isResource(?D), true)]
		//       Scan spo [A B D]
		//       Scan spo [D E F]
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.and(ValueProviders.isResource(PlanNodes.var(2)), ValueProviders.sameTerm(PlanNodes.var(2), PlanNodes.var(3))))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanNode aExpected = PlanNodes.bind()
		                              .bindTo(2, ValueProviders.variable(3))
		                              .arg(PlanNodes.join()
		                                            .condition(ValueProviders.and(ValueProviders.isResource(PlanNodes.var(3)), ValueProviders.True()))
		                                            .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(3)))
		                                            .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                                            .build())
		                              .build();


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, new DummyIndexReader(), aVarInfo);

		Assert.assertEquals("Should have inlined the sameTerm but left the rest of the expression in place", aExpected, aResult);
	}

	/**
	 * Under an OR, the sameTerm does not have to hold for a row to pass, so inlining it would
	 * change results. The optimizer must return a tree equal to the input.
	 */
	@Test
	public void testNoInlineSameTermWithOr() throws Exception {
		// plan =======
		// JOIN [||(isResource(?C), sameTerm(?C ?D))]
		//    Scan spo [A B C]
		//    Scan spo [D E F]
		// no optimized ==
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.or(ValueProviders.isResource(PlanNodes.var(2)), ValueProviders.sameTerm(PlanNodes.var(2), PlanNodes.var(3))))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, new DummyIndexReader(), aVarInfo);

		Assert.assertEquals("Should not have inlined the same term, should be the same as the original plan", aPlan, aResult);
	}

	/**
	 * Under a NOT, sameTerm holding would reject the row, so it cannot be inlined as a binding.
	 * The result must equal the input.
	 */
	@Test
	public void testNoInlineSameTermWithNot() throws Exception {
		// plan =======
		// JOIN [!sameTerm(?C ?D)]
		//    Scan spo [A B C]
		//    Scan spo [D E F]
		// no optimized ==
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.not(ValueProviders.sameTerm(PlanNodes.var(2), PlanNodes.var(3))))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, new DummyIndexReader(), aVarInfo);

		Assert.assertEquals("Should not have inlined the same term, should be the same as the original plan", aPlan, aResult);
	}

	/**
	 * Both scans take four arguments, and ?6 is the fourth slot in each. The sameTerm on ?6 sits
	 * in a filter above the join, not in the join condition. The optimizer must still leave the
	 * tree unchanged.
	 */
	@Test
	public void testNoInlineSameTermWithContext() throws Exception {
		URI aValue = Values.uri("urn:foo");

		// plan =======
		// Filter [sameTerm(?G "foo")]
		// JOIN []
		//    Scan spoc [A B C G]
		//    Scan spoc [C D E G]
		// no optimized ==
		PlanNode aPlan = PlanNodes.filter(ValueProviders.sameTerm(PlanNodes.var(6), ValueProviders.constant(aValue)),
		                                  PlanNodes.join()
		                                           .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2), PlanNodes.var(6)))
		                                           .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(3), PlanNodes.var(4), PlanNodes.var(6)))
		                                           .build());


		PlanVarInfo aVarInfo = PlanVarInfo.create(aPlan);

		PlanNode aResult = EqVarsInFilterOptimizer.optimize(aPlan, new DummyIndexReader(), aVarInfo);

		Assert.assertEquals("Should not have inlined the same term, cannot safely inline graph vars", aPlan, aResult);
	}

	/**
	 * ConstantOptimization runs through TransformingPlanNodeVisitor.transform. The condition
	 * and(isResource(?2), True) must reduce to isResource(?2), with both scans and the join
	 * otherwise unchanged.
	 */
	@Test
	public void testConstantOptimizer1() throws Exception {
		// plan =======
		// JOIN [&&(isResource(?C), true)]
		//    Scan spo [A B C]
		//    Scan spo [C E F]
		// optimized ==
		// JOIN [isResource(?C)]
		//   Scan spo [A B C]
		//   Scan spo [C E F]
		PlanNode aPlan = PlanNodes.join()
		                          .condition(ValueProviders.and(ValueProviders.isResource(PlanNodes.var(2)), ValueProviders.True()))
		                          .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                          .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                          .build();

		PlanNode aExpected = PlanNodes.join()
		                              .condition(ValueProviders.isResource(PlanNodes.var(2)))
		                              .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                              .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                              .build();

		PlanNode aResult = TransformingPlanNodeVisitor.transform(aPlan, new ConstantOptimization());

		Assert.assertEquals("Should have simplified the And because of the true", aExpected, aResult);
	}

	/**
	 * eq over two equal literal constants, 5 and 5, evaluates to a constant, so the whole filter
	 * node must disappear. The join it wrapped becomes the root.
	 */
	@Test
	public void testConstantOptimizerTwoConstants() throws Exception {
		// plan =======
		// Filter [eq(5, 5)]
		//   JOIN []
		//     Scan spo [A B C]
		//     Scan spo [C E F]
		// optimized ==
		// JOIN []
		//   Scan spo [A B C]
		//   Scan spo [C E F]
		PlanNode aPlan = PlanNodes.filter()
		                          .condition(ValueProviders.eq(ValueProviders.constant(Values.literal(5)),
		                                                       ValueProviders.constant(Values.literal(5))))
		                          .arg(PlanNodes.join()
		                                        .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                                        .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                                        .build())
		                          .build();

		PlanNode aExpected = PlanNodes.join()
		                              .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                              .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                              .build();

		PlanNode aResult = TransformingPlanNodeVisitor.transform(aPlan, new ConstantOptimization());

		Assert.assertEquals("No filter should be left as the value was simplified", aExpected, aResult);
	}

	/**
	 * A filter whose condition is the constant True passes every row, so it is removed and its
	 * argument, the join, is returned as the root.
	 */
	@Test
	public void testConstOptimizerFilterWithTrue() throws Exception {
		PlanNode aPlan = PlanNodes.filter()
		                          .condition(ValueProviders.True())
		                          .arg(PlanNodes.join()
		                                        .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                                        .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                                        .build())
		                          .build();

		PlanNode aExpected = PlanNodes.join()
		                              .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                              .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                              .build();

		PlanNode aResult = TransformingPlanNodeVisitor.transform(aPlan, new ConstantOptimization());

		Assert.assertEquals("No filter should be left as the value was simplified", aExpected, aResult);
	}

	/**
	 * A filter whose condition is the constant False passes no rows, so the whole subtree,
	 * including the join and its scans, is replaced by a single empty node.
	 */
	@Test
	public void testConstOptimizerFilterWithFalse() throws Exception {
		PlanNode aPlan = PlanNodes.filter()
		                          .condition(ValueProviders.False())
		                          .arg(PlanNodes.join()
		                                        .left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
		                                        .right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(4), PlanNodes.var(5)))
		                                        .build())
		                          .build();

		PlanNode aExpected = PlanNodes.empty();

		PlanNode aResult = TransformingPlanNodeVisitor.transform(aPlan, new ConstantOptimization());

		Assert.assertEquals("Should have an empty plan since the filter cannot produce values", aExpected, aResult);
	}

	@Test
	public void testOrderLimitOptimizer() throws Exception {
		// The scan binds ?0 as subject and ?4 as object, with rdf:type fixed as the predicate. ?4
		// is the only variable that both the projection and the ordering use.
		ScanNode aScan = PlanNodes.scan(new Variable(0),
		                                Variable.of(RDF.TYPE, -10L),
		                                new Variable(4));
		// The input is a slice with offset 50 and limit 10, over a projection of ?4, over an
		// ascending order on ?4, over the scan. The order node starts below the projection.
		PlanNode aPlan = PlanNodes.slice()
		                          .offset(50L)
		                          .limit(10L)
		                          .arg(PlanNodes.projection(Projection.project(4))
		                                        .arg(PlanNodes.order()
		                                                      .orderBy(OrderBy.asc(ValueProviders.variable(4)))
		                                                      .arg(aScan)
		                                                      .build())
		                                        .build())
		                          .build();

		// The two transforms run in sequence. MoveOrderBy lifts the order above the projection
		// first, so that OrderLimitOffsetOptimize then finds the order directly under the slice
		// and can copy the offset and limit into it.
		PlanNode aNode = TransformingPlanNodeVisitor.transform(aPlan, new OrderByOptimizers.MoveOrderBy());
		aNode = TransformingPlanNodeVisitor.transform(aNode, new OrderByOptimizers.OrderLimitOffsetOptimize());

		Assert.assertTrue("SlicePlanNode is left in place to do the actual slice, " +
		                  "we're just optimizing the ordering w/ info from Slice",
		                  aNode instanceof SlicePlanNode);

		aNode = ((SlicePlanNode) aNode).getArg();

		Assert.assertTrue(aNode instanceof OrderPlanNode);
		// The order node also implements Slice. These checks confirm it received the slice's
		// offset of 50 and limit of 10, while the outer slice is still present.
		Assert.assertTrue(aNode instanceof Slice);

		Assert.assertEquals(50L, ((Slice) aNode).getOffset());
		Assert.assertEquals(10L, ((Slice) aNode).getLimit());

		OrderPlanNode aOrderPlanNode = (OrderPlanNode) aNode;
		Assert.assertEquals(Lists.newArrayList(OrderBy.asc(ValueProviders.variable(4))), aOrderPlanNode.getOrder());
		// After the move, the order's argument must equal the projection directly over the
		// original scan, and the order list must still hold the single ascending key on ?4.
		Assert.assertEquals(PlanNodes.projection(Projection.project(4), aScan), aOrderPlanNode.getArg());
	}

	@Test
	public void testCannotApplyOrderLimit() throws Exception {
		// the order also uses ?B, which the projection drops, so the order cannot be moved
		PlanNode aPlan = PlanNodes.slice()
		                          .offset(50L)
		                          .limit(10L)
		                          .arg(PlanNodes.projection(Projection.project(4))
		                                        .arg(PlanNodes.order()
		                                                      .orderBy(OrderBy.asc(ValueProviders.variable(4)),
		                                                               OrderBy.asc(ValueProviders.variable(1)))
		                                                      .arg(PlanNodes.singleton())
		                                                      .build())
		                                        .build())
		                          .build();

		// The same pair of transforms, applied in the same order. The result must equal the input,
		// compared by equals.
		PlanNode aNode = TransformingPlanNodeVisitor.transform(aPlan, new OrderByOptimizers.MoveOrderBy());
		aNode = TransformingPlanNodeVisitor.transform(aNode, new OrderByOptimizers.OrderLimitOffsetOptimize());

		Assert.assertEquals("Projection does not include all order variables, so the optimizers should not have" +
		                    " fired and the plan should be unchanged.",
		                    aNode,
		                    aPlan);
	}

	@Test
	public void testOrderLimitOptimizerPullAboveDistinctOrReduced() throws Exception {
		// Here a distinct node sits between the slice and the projection. After both transforms
		// the expected chain is: slice, then order carrying offset 50 and limit 10, then distinct,
		// then projection of ?4, then singleton. The order therefore ends up above the distinct.
		PlanNode aPlan = PlanNodes.slice()
		                          .offset(50L)
		                          .limit(10L)
		                          .arg(PlanNodes.distinct(PlanNodes.projection(Projection.project(4))
		                                                           .arg(PlanNodes.order()
		                                                                         .orderBy(OrderBy.asc(ValueProviders.variable(4)))
		                                                                         .arg(PlanNodes.singleton())
		                                                                         .build())
		                                                           .build()))
		                          .build();

		PlanNode aNode = TransformingPlanNodeVisitor.transform(aPlan, new OrderByOptimizers.MoveOrderBy());
		aNode = TransformingPlanNodeVisitor.transform(aNode, new OrderByOptimizers.OrderLimitOffsetOptimize());

		Assert.assertTrue("SlicePlanNode is left in place to do the actual slice, " +
		                  "we're just optimizing the ordering w/ info from Slice",
		                  aNode instanceof SlicePlanNode);

		aNode = ((SlicePlanNode) aNode).getArg();

		Assert.assertTrue(aNode instanceof OrderPlanNode);
		Assert.assertTrue(aNode instanceof Slice);

		Assert.assertEquals(50L, ((Slice) aNode).getOffset());
		Assert.assertEquals(10L, ((Slice) aNode).getLimit());

		OrderPlanNode aOrderPlanNode = (OrderPlanNode) aNode;
		Assert.assertEquals(Lists.newArrayList(OrderBy.asc(ValueProviders.variable(4))), aOrderPlanNode.getOrder());

		Assert.assertTrue("Distinct should have been moved here", aOrderPlanNode.getArg() instanceof DistinctPlanNode);

		aNode = aOrderPlanNode.getArg();

		// The distinct keeps its original argument, the projection of ?4 over the singleton, while
		// the order that was below the projection is gone from there.
		Assert.assertEquals(PlanNodes.projection(Projection.project(4), PlanNodes.singleton()), ((DistinctPlanNode) aNode).getArg());
	}

	@Test
	public void testSortedUnion3() throws Exception {
		// Plans q9 from the profiler query folder against the shared index and runs the full
		// pipeline. No hash join may remain, a union must exist, and that union must report a
		// sorted sort type.
		String aStr = Files.toString(new File(TestEnvironment.projectHome(), "profiler/queries/sp2b/q9.sparql"),
		                             Charsets.UTF_8);
		ParsedQuery aQuery = TestUtil.parse(aStr);

		// This test opens a connection on the shared index and closes it when done.
		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = aConn.getReader();

		try {

		Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aQuery);

		Plan aOptPlan = OptimizationPipeline.optimize(aReader, aPlan);

		// An anonymous predicate matches any JoinPlanNode whose join type is Hash. The find call
		// applies it across the whole optimized tree.
		Optional<PlanNode> aResult = PlanNodes.find(aOptPlan.getNode(), new Predicate<PlanNode>() {
			@Override
			public boolean apply(final PlanNode theNode) {
				return theNode instanceof JoinPlanNode && ((JoinPlanNode) theNode).getJoinType() == JoinType.Hash;
			}
		});

		Assert.assertTrue("There should not be a hash join in this query plan", !aResult.isPresent());

		Optional<PlanNode> aUnion = PlanNodes.find(aOptPlan.getNode(), PlanNodes.is(UnionPlanNode.class));

		Assert.assertTrue("There should be a union in the query", aUnion.isPresent());

		// get() is called only after the previous assertion has confirmed that the Optional holds
		// a union.
		Assert.assertTrue("The union should be sorted.", aUnion.get().getSortType().isSorted());
		}
		finally {
			aReader.close();
			aConn.close();
		}
	}

	@Test
	public void testPropertyPathSortedBySubject() throws DrasatorException {
		// The variables are shared between the input tree and both expected trees, so ids 0, 1 and
		// 2 mean the same thing in each.
		final Variable var0 = PlanNodes.var(0);
		final Variable var1 = PlanNodes.var(1);
		final Variable var2 = PlanNodes.var(2);

		// s1 reads POS order with its predicate fixed, so its object ?1, the join variable,
		// follows directly. s2 is the path step from ?1 to ?2 over predicate urn:q, with minLength
		// 1.
		final ScanNode s1 = PlanNodes.scan()
				.order(IndexOrder.POS)
				.bgp(var0,
						Variable.of(Values.uri("urn:p"), 1), // a readily available ID
						var1)
				.build();
		final ScanNode s2 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(var1,
						Variable.of(Values.uri("urn:q"), 2), // a readily available ID
						var2)
				.build();

		// The input is a plain join with no type or key set. The full default pipeline must make
		// it a merge join on ?1 without inserting any sort, since s1 is already ordered on ?1 and
		// the path starts at ?1.
		PlanNode aPlan = PlanNodes.join()
				.left(s1)
				.right(PlanNodes.propertyPath()
						.pathStart(var1)
						.pathEnd(var2)
						.path(s2)
						.minLength(1)
						.build())
				.build();

		// expected either:
		// JOIN (merge)
		//   Scan [POS ?0 urn:p ?1]
		//   PROPERTY_PATH ?1 ?2
		// OR:
		// JOIN (merge)
		//   PROPERTY_PATH ?1 ?2
		//   Scan [POS ?0 urn:p ?1]

		PlanNode aExpected1 = PlanNodes.join().merge().joinKey(1)
				.left(s1)
				.right(PlanNodes.propertyPath()
						.pathStart(var1)
						.pathEnd(var2)
						.path(s2)
						.minLength(1)
						.build())
				.cardinality(2.0)
				.cost(8.0)
				.build();
		// The second accepted form swaps the sides. Both expected forms also set cardinality 2.0
		// and cost 8.0 on the join.
		PlanNode aExpected2 = PlanNodes.join().merge().joinKey(1)
				.right(s1)
				.left(PlanNodes.propertyPath()
						.pathStart(var1)
						.pathEnd(var2)
						.path(s2)
						.minLength(1)
						.build())
				.cardinality(2.0)
				.cost(8.0)
				.build();
		final PlanVarInfo aInfo = PlanVarInfo.create(aPlan);
		// _default().build().execute takes the node and the var info separately, so no Plan has to
		// be created. The DummyIndexReader supplies the ids and estimates used during
		// optimization.
		final PlanNode aResult = OptimizationPipeline._default().build()
				.execute(new DummyIndexReader(), aPlan, aInfo)
				.getNode();
		// Either side order is accepted, because the test fixes the join type and key but not
		// which input ends up on the left.
		Assert.assertTrue(aExpected1.equals(aResult) || aExpected2.equals(aResult));
	}

	@Test
	public void testPropertyPathSortedByObject() throws DrasatorException {
		final Variable var0 = PlanNodes.var(0);
		final Variable var1 = PlanNodes.var(1);
		final Variable var2 = PlanNodes.var(2);

		// Roles are reversed from the previous test. The path runs over s1 from ?0 to ?1, so the
		// join variable ?1 is the path's end. s2 reads PSO order with ?1 as its subject.
		final ScanNode s1 = PlanNodes.scan()
				.order(IndexOrder.POS)
				.bgp(var0,
						Variable.of(Values.uri("urn:p"), 1), // a readily available ID
						var1)
				.build();
		final ScanNode s2 = PlanNodes.scan()
				.order(IndexOrder.PSO)
				.bgp(var1,
						Variable.of(Values.uri("urn:q"), 2), // a readily available ID
						var2)
				.build();

		PlanNode aPlan = PlanNodes.join()
				.left(s2)
				.right(PlanNodes.propertyPath()
						.pathStart(var0)
						.pathEnd(var1)
						.path(s1)
						.minLength(1)
						.build())
				.build();

		// expected either:
		// JOIN (merge)
		//   Scan [PSO ?1 urn:q ?2]
		//   PROPERTY_PATH ?0 ?1
		// OR:
		// JOIN (merge)
		//   PROPERTY_PATH ?0 ?1
		//   Scan [PSO ?1 urn:q ?2]

		PlanNode aExpected1 = PlanNodes.join().merge().joinKey(1)
				.left(s2)
				.right(PlanNodes.propertyPath()
						.pathStart(var0)
						.pathEnd(var1)
						.path(s1)
						.minLength(1)
						.build())
				.cardinality(2.0)
				.cost(8.0)
				.build();
		// As before, both side orders are accepted. Each expected form is a merge join on key 1
		// with no sort node, carrying cardinality 2.0 and cost 8.0.
		PlanNode aExpected2 = PlanNodes.join().merge().joinKey(1)
				.right(s2)
				.left(PlanNodes.propertyPath()
						.pathStart(var0)
						.pathEnd(var1)
						.path(s1)
						.minLength(1)
						.build())
				.cardinality(2.0)
				.cost(8.0)
				.build();
		final PlanVarInfo aInfo = PlanVarInfo.create(aPlan);
		final PlanNode aResult = OptimizationPipeline._default().build()
				.execute(new DummyIndexReader(), aPlan, aInfo)
				.getNode();
		Assert.assertTrue(aExpected1.equals(aResult) || aExpected2.equals(aResult));
	}

	@Test
	public void testPropertyPathNotSortable() throws DrasatorException {
		final Variable var0 = PlanNodes.var(0);

		// s1 fixes both subject and predicate in SPO order, leaving ?0 as its only free slot. In
		// s2, ?0 is the subject, and the object is the constant urn:o.
		final ScanNode s1 = PlanNodes.scan()
				.order(IndexOrder.SPO)
				.bgp(Variable.of(Values.uri("urn:s"), 2), // a readily available ID
						Variable.of(Values.uri("urn:p"), 1), // a readily available ID
						var0)
				.build();
		final ScanNode s2 = PlanNodes.scan()
				.order(IndexOrder.POS)
				.bgp(var0,
						Variable.of(Values.uri("urn:q"), 3), // a readily available ID
						Variable.of(Values.uri("urn:o"), 4))
				.build();

		// The path starts at s2's subject ?0 and ends at s2's constant object, so the join
		// variable ?0 is the path's start. In this test the path's output is not taken as ordered
		// on ?0.
		PlanNode aPlan = PlanNodes.join()
				.left(s1)
				.right(PlanNodes.propertyPath()
						.pathStart(s2.getSubject())
						.pathEnd(s2.getObject())
						.path(s2)
						.minLength(1)
						.build())
				.build();

		// Exactly one shape is accepted: a merge join on key 0, with s1 on the left as it stands
		// and a sort on ?0 inserted above the path on the right.
		PlanNode aExpected = PlanNodes.join().merge().joinKey(0)
				.left(s1)
				.right(PlanNodes.sort()
						.sort(0)
						.arg(PlanNodes.propertyPath()
								.pathStart(s2.getSubject())
								.pathEnd(s2.getObject())
								.path(s2)
								.minLength(1)
								.build())
						.build())
				.build();

		final PlanVarInfo aInfo = PlanVarInfo.create(aPlan);
		final PlanNode aResult = OptimizationPipeline._default().build()
				.execute(new DummyIndexReader(), aPlan, aInfo)
				.getNode();
		Assert.assertEquals(aExpected, aResult);
	}

	@Test
	public void testConstOptimizerRemovesUnusedVars() throws Exception {
		// attempts to use a variable ?H not used elsewhere in the plan

		FilterPlanNode aPlan = PlanNodes.filter()
				.condition(ValueProviders.sameTerm(ValueProviders.variable(8), new ConstantValueProvider(RDF.TYPE, 2)))
				.arg(PlanNodes.join()
						.left(PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(1), PlanNodes.var(2)))
						.right(PlanNodes.scan(PlanNodes.var(2), PlanNodes.var(3), PlanNodes.var(4)))
						.build())
				.build();

		// ConstantOptimization alone must reduce the whole filter, and the join beneath it, to an
		// empty node.
		PlanNode aExpected = PlanNodes.empty();

		PlanNode aResult = TransformingPlanNodeVisitor.transform(aPlan, new ConstantOptimization());

		Assert.assertEquals("Should have an empty plan since the filter cannot produce values due to the unknown var in the filter expression", aExpected, aResult);
	}

	@Test
	public void testSameTermInlineIntoCorrectLocation() throws Exception {
		// the filtered value should end up in a single bind directly below the group
		String s = "PREFIX rdfbb: <http://baseball.example/rdfbb#>\n" +
		           "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n" +
		           "\n" +
		           "select ?game (count(distinct ?event) as ?awayTeamScore) where {\n" +
		           "\t?play rdfbb:isPartOfGame ?game;\n" +
		           "\t  rdfbb:occurred ?event;\n" +
		           "\t  rdfbb:inningTop true.\n" +
		           "\t?event a rdfbb:Run.\n" +
		           "\tFILTER(?game=<http://baseball.example/rdfbb#CHN201005020f>)\n" +
		           "} GROUP BY ?game";

		// The query filters ?game to one URI and groups by ?game. It is parsed and then planned
		// against the shared index, so the mapped ids come from the loaded data.
		ParsedQuery pq = TestUtil.parse(s);


		IndexConnection aConn = mIndex.openConnection();
		IndexReader aReader = aConn.getReader();

		try {
			Plan aPlan = PlanGenerator.Instance.createPlan(aReader, pq);

			Plan p = OptimizationPipeline.optimize(aReader, aPlan);

			PlanNode aOptRoot = p.getNode();

			// After the full pipeline, no filter may remain anywhere, and exactly one bind must
			// exist. collect gathers every matching node, so this check also fails if the bind is
			// duplicated elsewhere in the tree.
			Assert.assertFalse("Filter should be gone", PlanNodes.find(aOptRoot, PlanNodes.is(FilterPlanNode.class)).isPresent());
			Assert.assertTrue("There should be a bind node", PlanNodes.find(aOptRoot, PlanNodes.is(BindPlanNode.class)).isPresent());
			Assert.assertEquals("But there should only be one bind", 1, PlanNodes.collect(aOptRoot, PlanNodes.is(BindPlanNode.class)).size());
			GroupPlanNode aGroup = (GroupPlanNode) PlanNodes.find(aOptRoot, PlanNodes.is(GroupPlanNode.class)).get();
			BindPlanNode aBind = (BindPlanNode) PlanNodes.find(aOptRoot, PlanNodes.is(BindPlanNode.class)).get();
			// The comparison uses ==, so the bind found by search must be the very object that is
			// the group's argument, not merely an equal copy elsewhere in the tree.
			Assert.assertTrue("bind should be the child of group", aGroup.getArg() == aBind);
			// The assertions treat variable id 1 as ?game. The bind must hold an entry for id 1
			// whose value is the filtered URI.
			Assert.assertTrue("should have a binding for game", aBind.getBindings()
			                                                         .containsKey(1));
			Assert.assertEquals("binding for game should have correct value", Values.uri("http://baseball.example/rdfbb#CHN201005020f"), aBind.getBindings()
			                                                                                                                           .get(1)
			                                                                                                                           .get());
		}
		finally {
			aReader.close();
			aConn.close();
		}
	}
}
