/*
 * Tests for characteristic-set statistics in two settings: a small hand-made index built from
 * DATA, whose computed sets are compared with EXPECTED, and an SP2B data file loaded into a shared
 * index, where star and multi-join cardinality estimates are compared with row counts from
 * actually executing the same joins. Concrete subclasses supply the bulk loader, the statistics
 * factory and the way statistics are built for an index, so one set of checks runs against each
 * implementation. The estimate tests share one pattern: build scans, chain them with join, turn
 * them into a plan with plan, count real rows with cardinality, then ask the statistics for a
 * prediction. Each such test requires the ratio of the larger value to the smaller to stay within
 * a per-test bound. The SP2B index lives in a static field, is loaded lazily by getSP2BIndex and
 * is closed once after all tests of the class.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.openrdf.vocabulary.DC;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

public abstract class AbstractCharacteristicSetsTests {

    /**
     * Static, so it is shared by all SP2B tests of a class and also by all subclasses, since the
     * field belongs to this abstract class; it is null until getSP2BIndex first loads it.
     */
    private static Index mSP2BIndex = null;

    /**
     * Each quad is read by createIndex as subject, predicate and object through getX, getY and
     * getZ. Subjects fall into three predicate signatures: 1 and 100 to 103 use {2,3,4}, 104 to
     * 106 use {5,6} and 107 uses only {6}, so exactly three characteristic sets result. Repeated
     * predicates, such as subject 102 using predicate 4 twice, feed the per-set property counts.
     */
    private static final Collection<Quad> DATA = Arrays.asList(
            Quads.create(1, 2, 10),
            Quads.create(1, 3, 10),
            Quads.create(1, 4, 10),

            Quads.create(100, 2, 11),
            Quads.create(100, 3, 11),
            Quads.create(100, 4, 12),

            Quads.create(101, 2, 12),
            Quads.create(101, 3, 12),
            Quads.create(101, 4, 13),

            Quads.create(102, 2, 13),
            Quads.create(102, 3, 14),
            Quads.create(102, 4, 14),
            Quads.create(102, 4, 15),

            Quads.create(103, 2, 14),
            Quads.create(103, 2, 16),
            Quads.create(103, 3, 15),
            Quads.create(103, 4, 15),
            Quads.create(103, 4, 17),

            Quads.create(104, 5, 15),
            Quads.create(104, 6, 15),
            Quads.create(104, 6, 16),
            Quads.create(104, 6, 17),

            Quads.create(105, 5, 15),
            Quads.create(105, 5, 16),
            Quads.create(105, 6, 16),

            Quads.create(106, 5, 14),
            Quads.create(106, 6, 14),
            Quads.create(106, 6, 15),

            Quads.create(107, 6, 16));

    /**
     * Hand-computed sets for DATA, filled by the static block below, which replays each subject in
     * turn: its property counts, its object counts and one subject increment.
     */
    protected static final Collection<MemCharacteristicSet> EXPECTED = Lists.newArrayList();

    static {
        // Signature of subject 107 alone, which only uses predicate 6.
        MemCharacteristicSet a6cs = new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(6, 0), 0);
        // Signature shared by subjects 104, 105 and 106.
        MemCharacteristicSet a56cs = new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(5, 0, 6, 0), 0);
        // Signature shared by subjects 1, 100, 101, 102 and 103.
        MemCharacteristicSet a234cs = new MemCharacteristicSet(CarrotUtil.newLongIntOpenHashMap(2, 0, 3, 0, 4, 0), 0);

        LongIntOpenHashMap propCnt1 = new LongIntOpenHashMap();
        // Object counts of subject 107: its single triple points at object 16.
        LongIntOpenHashMap objCnt1 = CarrotUtil.newLongIntOpenHashMap(16, 1);
        // Subject 107 uses predicate 6 once; the double-brace form is an anonymous subclass that
        // fills the map in its instance initializer.
        a6cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(6, 1);
        }});
        a6cs.addObjectCounts(objCnt1);
        // One increment per replayed subject, so after the block a6cs has counted 1 subject, a56cs
        // 3 and a234cs 5.
        a6cs.incrementSubjectCount();

        // Subject 104 uses predicate 5 once and predicate 6 three times.
        a56cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(5, 1);
            put(6, 3);
        }});
        // Object 15 is reached by both (104,5,15) and (104,6,15), hence 15 maps to 2, while 16 and
        // 17 appear once each.
        a56cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(15, 2, 16, 1, 17, 1));
        a56cs.incrementSubjectCount();

        // Subject 105 uses predicate 5 twice (objects 15 and 16) and predicate 6 once (object 16),
        // so object 16 counts 2.
        a56cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(5, 2);
            put(6, 1);
        }});
        a56cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(15, 1, 16, 2));
        a56cs.incrementSubjectCount();

        // Subject 106 uses predicate 5 once and 6 twice; object 14 is reached through both
        // predicates, giving 14 mapped to 2.
        a56cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(5, 1);
            put(6, 2);
        }});
        a56cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(14, 2, 15, 1));
        a56cs.incrementSubjectCount();

        // Subject 1 uses each predicate once and all three triples point at object 10, giving 10
        // mapped to 3.
        a234cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(2, 1);
            put(3, 1);
            put(4, 1);
        }});
        a234cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(10, 3));
        a234cs.incrementSubjectCount();

        // Subject 100: objects 11 (through predicates 2 and 3) and 12 (through predicate 4).
        a234cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(2, 1);
            put(3, 1);
            put(4, 1);
        }});
        a234cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(11, 2, 12, 1));
        a234cs.incrementSubjectCount();

        // Subject 101: object 12 through predicates 2 and 3, object 13 through predicate 4.
        a234cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(2, 1);
            put(3, 1);
            put(4, 1);
        }});
        a234cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(12, 2, 13, 1));
        a234cs.incrementSubjectCount();

        // Subject 102 uses predicate 4 twice (objects 14 and 15); object 14 is also reached
        // through predicate 3, so it counts 2.
        a234cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(2, 1);
            put(3, 1);
            put(4, 2);
        }});
        a234cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(13, 1, 14, 2, 15, 1));
        a234cs.incrementSubjectCount();

        // Subject 103 uses predicates 2 and 4 twice each; object 15 is reached through predicates
        // 3 and 4, so it counts 2.
        a234cs.addPropertyCounts(propCnt1 = new LongIntOpenHashMap() {{
            put(2, 2);
            put(3, 1);
            put(4, 2);
        }});
        a234cs.addObjectCounts(objCnt1 = CarrotUtil.newLongIntOpenHashMap(14, 1, 15, 2, 16, 1, 17, 1));
        a234cs.incrementSubjectCount();

        // Insertion order does not matter because both checks pair expected and stored sets by
        // signature.
        EXPECTED.add(a234cs);
        EXPECTED.add(a56cs);
        EXPECTED.add(a6cs);
    }

    @Before
    public void init() throws IndexException, IOException {
        // Runs before every test, so each test starts from whatever state IndexTestUtils.clean
        // leaves behind.
        IndexTestUtils.clean();
    }

    @BeforeClass
    public static void staticInit() throws Exception {
        // Dropping the reference here makes every test class, including each subclass sharing this
        // static field, load the SP2B data through its own createIndexLoader.
        mSP2BIndex = null;
    }

    @AfterClass
    public static void staticDispose() throws Exception {
        // The null check covers a class in which no SP2B test ran; nulling the field afterwards
        // lets the next class start afresh.
        if (mSP2BIndex != null) {
            mSP2BIndex.close();
            mSP2BIndex = null;
        }
    }

    /**
     * Builds a fresh index from DATA with the subclass loader; the caller owns the result and must
     * close it, which the small-data tests do in finally blocks.
     */
    protected Index createIndex() throws IndexException, IOException {
        IndexBulkLoader aLoader = createIndexLoader();
        for (Quad aQuad : DATA) {
            // Every quad is added with -1 as its fourth argument.
            aLoader.add(aQuad.getX(), aQuad.getY(), aQuad.getZ(), -1);
        }
        return aLoader.build();
    }

    /**
     * Compares the computed sets with EXPECTED field by field, including the per-object counts;
     * the index is closed in the finally block even when an assertion fails.
     */
    protected void testSimple() throws Exception {
        Index aIndex = createIndex();
        try {
        AbstractCharacteristicSetStatistics aCSets = createCharacteristicSetsStatistics(aIndex);
        // DATA yields three signatures, so any implementation that splits or merges sets fails
        // here first.
        Assert.assertEquals(EXPECTED.size(), aCSets.getCharacteristicSets().size());

        for (MemCharacteristicSet aExpCSet : EXPECTED) {
            for (AbstractCharacteristicSet aCSet : aCSets.getCharacteristicSets().getAllCharacteristicSets()) {

                // Expected and stored sets are paired by signature; an expected set is compared
                // only with the stored set carrying the same predicates.
                if (aCSet.getSignature().equals(aExpCSet.getSignature())) {
                    Assert.assertEquals(aExpCSet.getDistinct(), aCSet.getDistinct());
                    Assert.assertEquals(aExpCSet.getPropertyMap(), aCSet.getPropertyMap());

                    // Only object ids present in the expected map are looked up. For a56cs, for
                    // example, object 15 must be stored with count 2; objects absent from the
                    // expected map are not inspected.
                    aExpCSet.getObjectCounts().forEach(new LongIntProcedure() {
                        @Override
                        public void apply(long objId, int count) {
                            int aStored = aCSet.getObjectCount(objId);
                            Assert.assertEquals("count for obj " + objId, count, aStored);
                        }
                    });

                }
            }
        }
        } finally {
            IndexUtils.closeQuietly(aIndex);
        }

    }

    /**
     * Creates statistics through the subclass factory rather than
     * createCharacteristicSetsStatistics, then queries two predicates whose ids come from the
     * index mappings by URI, although DATA was loaded as bare numeric ids. The star estimate must
     * come back negative and RDF.TYPE must not be reported as quasi-functional; any exception from
     * either call fails the test.
     */
    @Test
    public void testEmptyStatsNPEBug() throws Exception {
        Index aIndex = createIndex();

        try {
            IndexConnection aConn = aIndex.openConnection();
            IndexReader aReader = aConn.getReader();

            SelectivityStatistics.Factory aFact = getStatsFactory();
            // The cast requires the factory to produce an AbstractCharacteristicSetStatistics; any
            // other statistics type ends the test with a ClassCastException.
            AbstractCharacteristicSetStatistics aStats = (AbstractCharacteristicSetStatistics) aFact.create(aIndex);

            // two simple triple pattern scans.
            ScanNode aScan1 = PlanNodes.scan()
                    .order(IndexOrder.POS)
                    .subject(new Variable(1))
                    .predicate(new Variable(-1, RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE)))
                    .object(new Variable(2))
                    .build();

            ScanNode aScan2 = PlanNodes.scan()
                    .order(IndexOrder.POS)
                    .subject(new Variable(1))
                    .predicate(new Variable(-1, RDF.PROPERTY, aIndex.getMappings().getID(RDF.PROPERTY)))
                    .object(new Variable(3))
                    .build();

            // Both scans share subject variable 1, so the pair forms one star, which is the case
            // that must yield a negative estimate.
            Assert.assertTrue(aStats.getCharacteristicSets().cardinality(aReader,Arrays.asList(aScan1, aScan2)) < 0);
            Assert.assertFalse(aStats.getPropertyStatistics().isQuasiFunctional(aIndex.getMappings().getID(RDF.TYPE)));
        } finally {
            IndexUtils.closeQuietly(aIndex);
        }
    }


    /**
     * Tests the characteristic sets without checking their object counts.
     *
     * @throws Exception
     */
    protected void testSimpleDontCheckObjectCounts() throws Exception {
        Index aIndex = createIndex();
        try {
        AbstractCharacteristicSetStatistics aCSets = createCharacteristicSetsStatistics(aIndex);
        // Same count check as testSimple: exactly three sets must be produced.
        Assert.assertEquals(EXPECTED.size(), aCSets.getCharacteristicSets().size());

        for (MemCharacteristicSet aExpCSet : EXPECTED) {
            for (AbstractCharacteristicSet aCSet : aCSets.getCharacteristicSets().getAllCharacteristicSets()) {

                // Same signature pairing as testSimple, but only the subject count and property
                // map are compared, so implementations that keep object counts differently can
                // still pass.
                if (aCSet.getSignature().equals(aExpCSet.getSignature())) {
                    Assert.assertEquals(aExpCSet.getDistinct(), aCSet.getDistinct());
                    Assert.assertEquals(aExpCSet.getPropertyMap(), aCSet.getPropertyMap());
                }
            }
        }
        } finally {
            IndexUtils.closeQuietly(aIndex);
        }
    }


    /**
     * Reloads when the field is null or the index was closed, so a test that closes it does not
     * break later tests; otherwise every caller gets the same open instance.
     */
    private Index getSP2BIndex() throws Exception {
        if (mSP2BIndex == null || mSP2BIndex.isClosed()) {
            IndexBulkLoader aLoader = createIndexLoader();

            // The data file is resolved against TestEnvironment.projectHome and parsed as N3 into
            // the subclass loader.
            DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/sp2b_10k.n3")), RDFFormat.N3);
            mSP2BIndex = aLoader.build();
        }

        return mSP2BIndex;
    }

    /**
     * Uses the statistics the index built for itself; the cast requires the loader to attach
     * characteristic-set statistics, and the SP2B sample must produce exactly 50 sets.
     */
    @Test
    public void testRealWorld() throws Exception {
        Index aIndex = getSP2BIndex();
        IndexConnection aConn = aIndex.openConnection();

        try {
            AbstractCharacteristicSetStatistics aCSets = (AbstractCharacteristicSetStatistics) aIndex.getStatistics();

            Assert.assertEquals(50, aCSets.getCharacteristicSets().getAllCharacteristicSets().size());
        } finally {
            // Only the connection is closed; the shared index stays open for the other SP2B tests.
            aConn.close();
        }
    }

    /**
     * Query 2 in SP2B.
     *
     * @throws Exception
     */
    @Test
    public void testCardinalityEstimatesQ2SP2B() throws Exception {
        Index aIndex = getSP2BIndex();
        IndexConnection aConn = aIndex.openConnection();
        AbstractCharacteristicSetStatistics aCSets = (AbstractCharacteristicSetStatistics) aIndex.getStatistics();

        IndexReader aReader = aConn.getReader();
        AbstractCharacteristicSets cs = aCSets.getCharacteristicSets();

        String BENCH = "http://localhost/vocabulary/bench/";

        URI InProceedings = TestUtil.VF.createURI(BENCH + "Inproceedings");
        URI Booktitle = TestUtil.VF.createURI(BENCH + "booktitle");
        URI DCTPartOf = TestUtil.VF.createURI("http://purl.org/dc/terms/partOf");
        URI DCTIssued = TestUtil.VF.createURI("http://purl.org/dc/terms/issued");

        // Every scan below uses inproc, Variable(0), as its subject, which is the shared variable
        // that join's fixed join key 0 needs.
        Variable inproc = new Variable(0);
        Variable author = new Variable(1);
        Variable booktitle = new Variable(2);
        Variable dctitle = new Variable(3);
        Variable proc = new Variable(4);
        Variable url = new Variable(5);
        Variable year = new Variable(6);

        // Constants are built with name -1, the URI and its id from the index mappings; plan
        // leaves them out of the projection because they have a value.
        Variable rdfType = new Variable(-1, RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE));
        Variable inp = new Variable(-1, InProceedings, aIndex.getMappings().getID(InProceedings));
        Variable bt = new Variable(-1, Booktitle, aIndex.getMappings().getID(Booktitle));
        Variable dcCreator = new Variable(-1, DC.ontology().creator, aIndex.getMappings().getID(DC.ontology().creator));
        Variable dcTitle = new Variable(-1, DC.ontology().title, aIndex.getMappings().getID(DC.ontology().title));
        Variable dctPartOf = new Variable(-1, DCTPartOf, aIndex.getMappings().getID(DCTPartOf));
        Variable dctIssued = new Variable(-1, DCTIssued, aIndex.getMappings().getID(DCTIssued));
        Variable foafHomepage = new Variable(-1, FOAF.ontology().homepage, aIndex.getMappings().getID(FOAF.ontology().homepage));


        ScanNode aScan1 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(rdfType).object(inp).build();
        ScanNode aScan2 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcCreator).object(author).build();
        ScanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(bt).object(booktitle).build();
        ScanNode aScan4 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcTitle).object(dctitle).build();
        ScanNode aScan5 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dctPartOf).object(proc).build();
        ScanNode aScan6 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(foafHomepage).object(url).build();
        ScanNode aScan7 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dctIssued).object(year).build();

        Plan aExpectedPlan;
        double MAX_REL_ERROR;
        long aExpectedCard;
        double newPrediction;

        // First check is exact: the creator and booktitle scans over the shared subject give 280
        // distinct real rows, and cs.cardinality must match within 0.0001.
        aExpectedPlan = plan(aConn, join(aScan2, aScan3));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan2, aScan3));
        // Set after the exact check and used by every later ratio check. Example: a real count of
        // 260 with a prediction of 350 gives 350/260 ≈ 1.35 and passes, while a prediction of 400
        // gives ≈ 1.54 and fails.
        MAX_REL_ERROR = 1.5;

        Assert.assertEquals(aExpectedCard, 280);
        Assert.assertEquals(newPrediction, 280, 0.0001);


        aExpectedPlan = plan(aConn, join(aScan1, aScan2));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2));

        Assert.assertEquals(aExpectedCard, 260);
        // Larger over smaller makes the check symmetric in over- and under-estimates; a prediction
        // of 0 divides by 0.0, giving infinity, and fails.
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2, aScan3));

        Assert.assertEquals(aExpectedCard, 260);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2, aScan3, aScan4));

        Assert.assertEquals(aExpectedCard, 260);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4, aScan5));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2, aScan3, aScan4, aScan5));

        // Adding the partOf scan lowers the real count from 260 to 208, so the estimate must also
        // reflect subjects lacking that predicate.
        Assert.assertEquals(aExpectedCard, 208);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6));

        Assert.assertEquals(aExpectedCard, 208); // url should be many-many so no reduction in results.
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aExpectedPlan = plan(aConn, join(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6, aScan7));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = cs.cardinality(aReader, Sets.newHashSet(aScan1, aScan2, aScan3, aScan4, aScan5, aScan6, aScan7));

        Assert.assertEquals(aExpectedCard, 208); // many-one.
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        // Closes only the connection; the shared index remains open.
        aConn.close();
    }


    /**
     * NOTE: Importantly, you need to translate the individual scans into the new variable form
     * as shown below in the join code.
     *
     * @throws Exception
     */
    @Test
    public void testCardinalityEstimatesQ5BSP2B() throws Exception {
        Index aIndex = getSP2BIndex();
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();


        // Looser bound than the Q2 test, since this query links two stars through a shared object.
        double MAX_REL_ERROR = 2;
        double newPrediction = 0;
        Plan aExpectedPlan = null;
        long aExpectedCard = 0;

        String BENCH = "http://localhost/vocabulary/bench/";
        URI Article = TestUtil.VF.createURI(BENCH + "Article");
        URI InProceedings = TestUtil.VF.createURI(BENCH + "Inproceedings");

        Variable article = new Variable(0);
        Variable person = new Variable(1);
        Variable inproc = new Variable(2);
        Variable name = new Variable(3);

        Variable rdfType = new Variable(-1, RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE));
        Variable dcCreator = new Variable(-1, DC.ontology().creator, aIndex.getMappings().getID(DC.ontology().creator));
        Variable benchArticle = new Variable(-1, Article, aIndex.getMappings().getID(Article));
        Variable foafName = new Variable(-1, FOAF.ontology().name, aIndex.getMappings().getID(FOAF.ontology().name));
        Variable benchInProc = new Variable(-1, InProceedings, aIndex.getMappings().getID(InProceedings));

        ScanNode aScan1 = PlanNodes.scan().order(IndexOrder.POS).subject(article).predicate(rdfType).object(benchArticle).build();
        ScanNode aScan2 = PlanNodes.scan().order(IndexOrder.POS).subject(article).predicate(dcCreator).object(person).build();
        ScanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(rdfType).object(benchInProc).build();
        ScanNode aScan4 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcCreator).object(person).build();
        // Starts from person, the variable shared with the creator scans, and reads foaf name in
        // PSO order.
        ScanNode aScan5 = PlanNodes.scan().order(IndexOrder.PSO).subject(person).predicate(foafName).object(name).build();


        // assignCost returns a PlanNode, so each result is cast back to ScanNode before further
        // rebuilding.
        aScan1 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan1);
        aScan2 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan2);
        aScan3 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan3);
        aScan4 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan4);
        aScan5 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan5);

        // join always uses key 0, so the inproc scans get subject Variable(0) before being paired
        // on their own.
        aScan3 = (ScanNode) aScan3.toBuilder().subject(new Variable(0)).build();
        aScan4 = (ScanNode) aScan4.toBuilder().subject(new Variable(0)).build();


        aExpectedPlan = plan(aConn, join(aScan3, aScan4));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        // Predicts through the reader's general statistics entry point, passing only the scans and
        // no join tree.
        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan3, aScan4), aReader);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        // These scans already use Variable(0) as subject; rebuilding leaves that unchanged.
        aScan1 = (ScanNode) aScan1.toBuilder().subject(new Variable(0)).build();
        aScan2 = (ScanNode) aScan2.toBuilder().subject(new Variable(0)).build();

        aExpectedPlan = plan(aConn, join(aScan1, aScan2));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2), aReader);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aScan1 = (ScanNode) aScan1.toBuilder().subject(new Variable(0)).build();
        aScan2 = (ScanNode) aScan2.toBuilder().subject(new Variable(0)).build();

        // For the four-way plan inproc returns to name 2, so article (0) and inproc (2) stay
        // distinct and only person (1) links the two stars.
        aScan3 = (ScanNode) aScan3.toBuilder().subject(new Variable(2)).build();
        aScan4 = (ScanNode) aScan4.toBuilder().subject(new Variable(2)).build();

        // Each star is joined on its own subject variable (0 and 2), and the two stars are joined
        // on person, variable 1.
        JoinPlanNode aJoin12 = PlanNodes.join().left(aScan1).right(aScan2).joinKey(0).build();
        JoinPlanNode aJoin34 = PlanNodes.join().left(aScan3).right(aScan4).joinKey(2).build();
        JoinPlanNode aJoin1234 = PlanNodes.join().left(aJoin12).right(aJoin34).joinKey(1).build(); // should work here.

        aExpectedPlan = plan(aConn, aJoin1234);
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        // All four scans are passed as one flat list; the estimator receives no information about
        // how they were grouped in the plan.
        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2, aScan3, aScan4), aReader);
        // The message reports the real and predicted counts when the bound is exceeded.
        Assert.assertTrue(aExpectedCard + ", " + newPrediction, 1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        JoinPlanNode aJoin12345 = PlanNodes.join().left(aJoin1234).right(aScan5).joinKey(1).build(); // should work here.
        // aJoin12345 still holds the scan instance costed earlier; the reassigned copy is what the
        // estimator receives below.
        aScan5 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan5);

        aExpectedPlan = plan(aConn, aJoin12345);

        aExpectedCard = cardinality(aConn, aExpectedPlan);

        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2, aScan3, aScan4, aScan5), aReader);

        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aConn.close();
    }


    @Test
    public void testCardinalityEstimatesQ9SP2B() throws Exception {
        Index aIndex = getSP2BIndex();
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();

        // Bound of 5 for joins over unbound predicates.
        double MAX_REL_ERROR = 5;
        long aExpectedCard = 0;
        double newPrediction = 0;

        // foaf Person class, used as the bound object of the type scans.
        URI person = ValueFactoryImpl.getInstance().createURI("http://xmlns.com/foaf/0.1/Person");

        // Subjects typed as foaf Person.
        ScanNode aScan1 = PlanNodes.scan().order(IndexOrder.POS).subject(new Variable(0))
                .predicate(Variable.of(RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE)))
                .object(Variable.of(person, aIndex.getMappings().getID(person)))
                .build();

        // Every outgoing triple of those subjects, read in SPO order with predicate and object
        // unbound.
        ScanNode aScan2 = PlanNodes.scan().order(IndexOrder.SPO).subject(new Variable(0))
                .predicate(new Variable(1))
                .object(new Variable(2))
                .build();

        // Identical to aScan1, kept separate so the second plan has its own scan.
        ScanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(new Variable(0))
                .predicate(Variable.of(RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE)))
                .object(Variable.of(person, aIndex.getMappings().getID(person)))
                .build();

        // OSP order with variable 0 in the object position, so this scan yields triples pointing
        // at typed persons; joining on key 0 therefore matches the object with the typed subject.
        ScanNode aScan4 = PlanNodes.scan().order(IndexOrder.OSP).subject(new Variable(1))
                .predicate(new Variable(2))
                .object(new Variable(0))
                .build();

        Plan aExpectedPlan;

        aScan1 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan1);
        aScan2 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan2);
        aScan3 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan3);
        aScan4 = (ScanNode) Costs.assignCost(aConn.getReader(), aScan4);

        // Join over outgoing edges of each typed person.
        aExpectedPlan = plan(aConn, join(aScan1, aScan2));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2), aReader);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        // Join over incoming edges of each typed person.
        aExpectedPlan = plan(aConn, join(aScan3, aScan4));
        aExpectedCard = cardinality(aConn, aExpectedPlan);
        newPrediction = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan3, aScan4), aReader);
        Assert.assertTrue(1.0 * Math.max(aExpectedCard, newPrediction) / Math.min(aExpectedCard, newPrediction) <= MAX_REL_ERROR);

        aConn.close();
    }


    /**
     * Tests Q7 in the SP2B SPARQL benchmark.  The concern with this query is join order
     * in such a way that the query must be nested. There are two ways of doing this.
     * <p/>
     * 1. 1 \bowtie 2 \bowtie 3 \bowtie 4
     * 2. (1' \bowtie 2') \bowtie (3' \bowtie 4')
     * <p/>
     * Where 1' and 2' look similar to 3' and 4'
     */
    @Test
    public void testCardinalityEstimatesQ7SP2B() throws Exception {
        Index aIndex = getSP2BIndex();

        // Widest bound in the class, since this estimate chains two joins on different variables.
        double MAX_REL_ERROR = 10;
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();

        URI refs = ValueFactoryImpl.getInstance().createURI("http://purl.org/dc/terms/references");
        URI doc = ValueFactoryImpl.getInstance().createURI("http://xmlns.com/foaf/0.1/Document");

        // Subjects (0) that reference something (2), read in PSO order.
        ScanNode aScan1 = PlanNodes.scan().order(IndexOrder.PSO).subject(new Variable(0))
                .predicate(Variable.of(refs, aIndex.getMappings().getID(refs)))
                .object(Variable.of(2))
                .sort(0)
                .build();

        // Type (1) of those same subjects.
        ScanNode aScan2 = PlanNodes.scan().order(IndexOrder.PSO).subject(new Variable(0))
                .predicate(Variable.of(RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE)))
                .object(Variable.of(1))
                .sort(0)
                .build();

        // Types (1) declared as subclasses of foaf Document, read in POS order.
        ScanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(new Variable(1))
                .predicate(Variable.of(RDFS.SUBCLASSOF, aIndex.getMappings().getID(RDFS.SUBCLASSOF)))
                .object(Variable.of(doc, aIndex.getMappings().getID(doc)))
                .sort(1)
                .build();

        // Every triple whose subject is a type (1); costed below but not part of the estimated
        // portion.
        ScanNode aScan4 = PlanNodes.scan().order(IndexOrder.SPO).subject(new Variable(1))
                .predicate(Variable.of(3))
                .object(new Variable(4))
                .sort(1)
                .build();

        // Costs must be assigned before the scans are handed to the statistics, as in the other
        // estimate tests.
        aScan1 = (ScanNode) Costs.assignCost(aReader, aScan1);
        aScan2 = (ScanNode) Costs.assignCost(aReader, aScan2);
        aScan3 = (ScanNode) Costs.assignCost(aReader, aScan3);
        aScan4 = (ScanNode) Costs.assignCost(aReader, aScan4);

        // portion of this that corresponds to a nested join.

        Plan aExpectedPlan = plan(aConn, PlanNodes.join().left(join(aScan1, aScan2)).right(aScan3).joinKey(1).build());
        // Real count of the nested join: scans 1 and 2 joined on subject 0, then joined on type
        // variable 1 with scan 3; plan adds distinct, so duplicate rows count once.
        double aExpectedCard = (double) cardinality(aConn, aExpectedPlan);

        // Only the three scans of the nested portion are passed, matching the plan just counted.
        double aPredictedCard = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2, aScan3), aReader);

        Assert.assertTrue(1.0 * Math.max(aExpectedCard, aPredictedCard) / Math.min(aExpectedCard, aPredictedCard) <= MAX_REL_ERROR);


        aConn.close();
    }

    /**
     * Tests the cardinality estimate of a star over the inproceedings fragment.
     *
     * @throws Exception
     */
    @Test
    public void testCardinalityEstimatesSP2BCustomStar() throws Exception {
        Index aIndex = getSP2BIndex();
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();

        ValueFactory VF = ValueFactoryImpl.getInstance();

        String BENCH = "http://localhost/vocabulary/bench/";

        URI InProceedings = VF.createURI(BENCH + "Inproceedings");
        URI Booktitle = VF.createURI(BENCH + "booktitle");
        URI DCTPartOf = VF.createURI("http://purl.org/dc/terms/partOf");

        // All five scans share inproc, Variable(0), forming one star around it.
        Variable inproc = new Variable(0);
        Variable author = new Variable(1);
        Variable booktitle = new Variable(2);
        Variable dctitle = new Variable(3);
        Variable proc = new Variable(4);

        Variable rdfType = new Variable(-1, RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE));
        Variable inp = new Variable(-1, InProceedings, aIndex.getMappings().getID(InProceedings));
        Variable bt = new Variable(-1, Booktitle, aIndex.getMappings().getID(Booktitle));
        Variable dcCreator = new Variable(-1, DC.ontology().creator, aIndex.getMappings().getID(DC.ontology().creator));
        Variable dcTitle = new Variable(-1, DC.ontology().title, aIndex.getMappings().getID(DC.ontology().title));
        Variable dctPartOf = new Variable(-1, DCTPartOf, aIndex.getMappings().getID(DCTPartOf));

        // build this large star, show it works.
        PlanNode aScan1 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(rdfType).object(inp).build();
        PlanNode aScan2 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcCreator).object(author).build();
        PlanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(bt).object(booktitle).build();
        PlanNode aScan4 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcTitle).object(dctitle).build();
        PlanNode aScan5 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dctPartOf).object(proc).build();

        // Costs are assigned before the statistics see the scans.
        aScan1 = Costs.assignCost(aReader, aScan1);
        aScan2 = Costs.assignCost(aReader, aScan2);
        aScan3 = Costs.assignCost(aReader, aScan3);
        aScan4 = Costs.assignCost(aReader, aScan4);
        aScan5 = Costs.assignCost(aReader, aScan5);


        // Estimate for the five-predicate star; no real count is computed in this test.
        double aPredictedCard = aReader.getStatistics().getCardinality(Lists.newArrayList(aScan1, aScan2, aScan3, aScan4, aScan5), aReader);
        // Reader and connection are closed before the assertion; the index itself stays open.
        aReader.close();
        aConn.close();


        // Only a non-negative estimate is required here, unlike testEmptyStatsNPEBug, where the
        // star must yield a negative value.
        Assert.assertTrue(aPredictedCard >= 0);

    }


    /**
     * Executes the plan and counts rows one by one with next; the result is closed in the finally
     * block even when iteration throws. Because plan wraps nodes in distinct, the count is the
     * number of distinct rows.
     */
    private long cardinality(final IndexConnection theConn, Plan thePlan) throws Exception {
        // evaluate the plan and count the number of rows output.
        TupleQueryResult aResult = ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(theConn), thePlan));
        long count = 0;
        try {
            while (aResult.hasNext()) {
                count++;
                aResult.next();
            }
        }
        finally {
            aResult.close();
        }

        return count;
    }

    /**
     * Builds an executable plan whose output lists every unbound variable of the scans the visitor
     * reaches, removes duplicate rows and runs the optimization pipeline. For join(aScan2, aScan3)
     * in the Q2 test the projection is {0,1,2}: inproc, author and booktitle.
     */
    private Plan plan(IndexConnection theConn, PlanNode theNode) throws DrasatorException {
        final PlanNode aNode = theNode;

        // A set, because a shared variable such as inproc appears in every scan but must be
        // projected once.
        final Set<Integer> proj = Sets.newHashSet();
        aNode.accept(new BasePlanNodeVisitor() {
            public void visit(final ScanNode theNode) {
                // Bound positions, the constants built with a value, have nothing to project.
                if (!theNode.getSubject().hasValue()) {
                    proj.add(theNode.getSubject().getName());
                }
                if (!theNode.getPredicate().hasValue()) {
                    proj.add(theNode.getPredicate().getName());
                }
                if (!theNode.getObject().hasValue()) {
                    proj.add(theNode.getObject().getName());
                }
            }
        });

        Projection aProj = Projection.project(Ints.toArray(proj));
        PlanNode aNode2 = PlanNodes.projection(aProj).arg(aNode).build();
        // Distinct keeps repeated solutions from inflating the counts that the estimates are
        // compared with.
        aNode2 = PlanNodes.distinct(aNode2);
        Plan aPlan = Plan.create(aNode2, PlanVarInfo.create(aNode2));
        // The optimized plan, not the raw tree, is what cardinality executes.
        aPlan = OptimizationPipeline.optimize(theConn.getReader(), aPlan);
        return aPlan;
    }

    /**
     * Builds a left-deep chain in argument order, always joining on variable 0: join(a, b, c)
     * becomes (a ⋈ b) ⋈ c. A single argument comes back unchanged, and an empty call throws
     * ArrayIndexOutOfBoundsException at the first element.
     */
    private PlanNode join(PlanNode... theScans) {
        PlanNode aNode = theScans[0];

        for (int i = 1; i < theScans.length; i++) {
            aNode = PlanNodes.join().left(aNode).right(theScans[i]).joinKey(0).build();
        }
        return aNode;
    }

    /**
     * Factory used by testEmptyStatsNPEBug to build statistics for the DATA index.
     */
    protected abstract SelectivityStatistics.Factory getStatsFactory();

    /**
     * Loader used both for DATA in createIndex and for the SP2B file in getSP2BIndex.
     */
    protected abstract IndexBulkLoader createIndexLoader() throws IndexException;

    /**
     * Builds the characteristic-set statistics that testSimple and testSimpleDontCheckObjectCounts
     * compare with EXPECTED.
     */
    protected abstract AbstractCharacteristicSetStatistics createCharacteristicSetsStatistics(Index theIndex) throws IndexException;
}
