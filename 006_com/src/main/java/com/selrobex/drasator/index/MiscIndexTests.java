/*
 * Regression tests for low-level index behavior, run once for each of the four option sets from
 * parameters(): memory and disk loaders, each with two DIFF_INDEX_MIN_LIMIT settings. Each test
 * builds an index from a bundled data file, with a bulk loader or Indexes.add. It then opens a
 * connection and checks sizes, unary counts, query results, literal canonicalization or plan
 * caching. Most tests close the connection and then the index in a finally block. The clearing
 * tests run a writer's begin, clear and commit sequence, then read the size back through a reader.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Low level Index tests.</p>
 *
 */
@RunWith(Parameterized.class)
public class MiscIndexTests extends AbstractIndexTests {

    /**
     * Shared factory for the URIs that the tests compare against query bindings.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();

    @Parameterized.Parameters
    public static Collection<Object[]> parameters() throws Exception {
        // The two Metadata values differ only in DIFF_INDEX_MIN_LIMIT, 0 versus -1.
        final Metadata enableDiffIndex = Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, 0);
        final Metadata disableDiffIndex = Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, -1);

        // Each setting is applied with setAll to copy() of both the memory and the disk loader
        // options, giving four rows; JUnit passes each row to the constructor.
        Object[][] aParams = new Object[][]{
                {MEM_LOADER_OPTIONS.copy().setAll(enableDiffIndex)},
                {DISK_LOADER_OPTIONS.copy().setAll(enableDiffIndex)},
                {MEM_LOADER_OPTIONS.copy().setAll(disableDiffIndex)},
                {DISK_LOADER_OPTIONS.copy().setAll(disableDiffIndex)}
        };

        return Arrays.asList(aParams);
    }

    /**
     * Receives one row's Metadata and hands it to AbstractIndexTests, which the createLoader and
     * create calls below use.
     */
    public MiscIndexTests(final Metadata theOptions) {
        super(theOptions);
    }

    @Test
    public void testUnaryMiscount() throws Exception {
        IndexBulkLoader aLoader = createLoader();
        DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/add_data.nt")), RDFFormat.NTRIPLES);
        Index aIndex = aLoader.build();
        try {
            IndexReader aReader = aIndex.openConnection().getReader();

            // Uses the S order if the reader offers it and SC otherwise, so the test runs against
            // whichever unary order this configuration builds.
            IndexOrder aOrder = aReader.getOrders().contains(IndexOrder.S) ? IndexOrder.S : IndexOrder.SC;

            // add_data.nt must yield exactly 3 entries in that unary index.
            Assert.assertEquals(3, aReader.getUnaryIndex(aOrder).size());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testClear() throws Exception {
        Index mIndex = create();

        Indexes.add(mIndex, RDFFormat.NTRIPLES, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/add_data.nt")));

        IndexConnection aConn = mIndex.openConnection();

        try {
            IndexWriter aWriter = aConn.getWriter();

            // Checking that the loaded data is non-empty matters, because otherwise the zero size
            // after clear would prove nothing.
            Assert.assertTrue(aWriter.getReader().size() > 0);

            // The clear takes place between begin and commit, and the size is read from the
            // writer's reader only after the commit.
            aWriter.begin();
            aWriter.clear();
            aWriter.commit();

            Assert.assertEquals(0, aWriter.getReader().size());
        }
        finally {
            aConn.close();
            mIndex.close();
        }
    }

    @Test
    public void testClearWithNG() throws Exception {
        Index mIndex = create();

        // This repeats testClear with TriG data holding named graphs, so clear must empty the
        // index even when the quads sit in named graphs.
        Indexes.add(mIndex, RDFFormat.TRIG, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/named_graphs.trig")));

        IndexConnection aConn = mIndex.openConnection();

        try {
            IndexWriter aWriter = aConn.getWriter();

            Assert.assertTrue(aWriter.getReader().size() > 0);

            aWriter.begin();
            aWriter.clear();
            aWriter.commit();

            Assert.assertEquals(0, aWriter.getReader().size());
        }
        finally {
            aConn.close();
            mIndex.close();
        }
    }


    @Test
    public void testWeirdSkippingBug() throws Exception {
        IndexBulkLoader aLoader = createLoader();
        DrasatorIndexLoader.load(aLoader, new GZIPInputStream(new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/db-dump.trig.gz"))), RDFFormat.TRIG);
        Index aIndex = aLoader.build();
        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = aConn.getReader();
            // The gzipped dump must load exactly 35539 statements before the query runs.
            Assert.assertEquals(35539, aReader.size());

            // The query joins patterns inside one named graph and then keeps only the subjects for
            // which the OPTIONAL type pattern, with its inequality and regex filters, left ?v0
            // unbound. Exactly 2 distinct resources are expected.
            final String aQuery = "select distinct ?resource\n" +
                                  "where {\n" +
                                  "  GRAPH <tag:sswap.info:2011-02:sswap:ds:MergedABox-5468ef3b-3843-4239-a59a-9095eb036151> {\n" +
                                  "    ?resource <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://sswapmeet.sswap.info/sswap/SSWAP>.\n" +
                                  "    ?resource <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://sswapmeet.sswap.info/sswap/Resource>.\n" +
                                  "    ?resource <http://sswapmeet.sswap.info/sswap/operatesOn> ?graph.\n" +
                                  "    ?graph <http://sswapmeet.sswap.info/sswap/hasMapping> ?subject.\n" +
                                  "    ?subject <http://sswapmeet.sswap.info/sswap/mapsTo> ?object.\n" +
                                  "    ?object <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://sswapmeet.sswap.info/sswap/Object>.\n" +
                                  "    ?object <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://sswapmeet.sswap.info/sswap/SSWAP>.\n" +
                                  "    ?subject <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://sswapmeet.sswap.info/sswap/Subject>.\n" +
                                  "    OPTIONAL {\n" +
                                  "      ?subject <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?v0.\n" +
                                  "      filter ( ( ( ( ( ((?v0 != <http://sswap.gramene.org/vpin/ontologies/qtl/QtlBySymbolRequest>) && (?v0 != <http://sswapmeet.sswap.info/qtl/QTL>)) && (?v0 != <http://sswapmeet.sswap.info/sswap/Subject>)) && (?v0 != <http://sswapmeet.sswap.info/qtl/QTLs>)) && (?v0 != <http://www.w3.org/2002/07/owl#Thing>)) && (?v0 != <http://sswapmeet.sswap.info/sswap/SSWAP>)) && ( !( regex( str(?v0), \"\"\"^tag:sswap.info:bnode:\"\"\"))))\n" +
                                  "    }.\n" +
                                  "    filter ( !( bound(?v0))).\n" +
                                  "}}";


            Query<TupleQueryResult> q = new DefaultQueryFactory(ConnectableIndex.of(aConn))
                    .createQuery(aQuery, "http://drasator.com/");

            TupleQueryResult aResult = q.execute();
            // Rows are counted by iterating rather than by buffering the result.
            int cnt = 0;
            while (aResult.hasNext()) {
                aResult.next();
                cnt++;
            }

            // The assertion sits inside try so the result is closed even when the count is wrong.
            try {
                Assert.assertEquals(2, cnt);
            } finally {
                aResult.close();
            }
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testEmpireExistsQuery() throws Exception {
        IndexBulkLoader aLoader = createLoader();
        final URI aContext = VF.createURI("urn:context");

        // The first load puts add_data.nt into urn:context; the second load, of get_data.nt, gives
        // no context.
        DrasatorIndexLoader.load(aLoader,
                                RDFStreams.forStream(new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/add_data.nt")))
                                        .format(RDFFormat.NTRIPLES)
                                        .context(aContext)
                                        .build());

        DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/get_data.nt")), RDFFormat.NTRIPLES);
        Index aIndex = aLoader.build();
        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = aConn.getReader();
            // The two loads together must hold 16 statements.
            Assert.assertEquals(16, aReader.size());

            // DISTINCT collapses every triple whose subject passes the equality filter into a
            // single row, so exactly one binding is expected.
            final String aQuery = "select distinct ?s where { ?s ?p ?o. filter(?s = <http://localhost/publications/articles/Journal1/1940/Article1>) }";

            Query<TupleQueryResult> q = new DefaultQueryFactory(ConnectableIndex.of(aConn))
                    .createQuery(aQuery, "http://drasator.com/");

            // MutableTupleQueryResult buffers the rows so that size() can be asserted and next()
            // can then read the first row.
            MutableTupleQueryResult aResult = new MutableTupleQueryResult(q.execute());

            try {
                Assert.assertEquals(1, aResult.size());

                Assert.assertEquals(VF.createURI("http://localhost/publications/articles/Journal1/1940/Article1"), aResult.next().getValue("s"));
            } finally {
                aResult.close();
            }
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testConstCaching() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        IndexConnection aConn = aIndex.openConnection();
        try {
            // The reader is wrapped in UncloseableIndexReader and then in an anonymous
            // DelegatingIndexReader whose getMappings returns a QueryMappingDictionary built over
            // the reader's own mappings. This wrapped reader is used only to generate the plan
            // that serves as the cache lookup key.
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

            final QueryMappingDictionary aNewDict = QueryMappingDictionary.create(aReader.getMappings());
            aReader = new DelegatingIndexReader(aReader) {
                @Override
                public MappingDictionary getMappings() {
                    return aNewDict;
                }
            };
            // The index starts empty, so urn:A has not yet been stored.
            Assert.assertEquals(0, aReader.size());

            final String aQuery = "select ?x where { ?x rdf:type <urn:A> }";


            Query<TupleQueryResult> q = new DefaultQueryFactory(ConnectableIndex.of(aConn))
                    .createQuery(aQuery, "http://drasator.com/");

            // The first run on the empty index must return nothing. The lookup that follows
            // expects this run to have put its plan into the connection's plan cache.
            TupleQueryResult aResult = q.execute();

            try {
                Assert.assertTrue("Should not have results", !aResult.hasNext());
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
            }

            // The plan is regenerated from the same query text so that it can serve as the cache
            // lookup key.
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader,
                                                           aQuery,
                                                           "http://drasator.com/");

            Optional<Plan> aCachedPlan = aConn.getPlanCache().lookup(aPlan);
            Assert.assertTrue("plan should be in the cache", aCachedPlan.isPresent());

            // Before urn:A is stored, the cached scan's object constant has a value but a negative
            // index.
            ScanNode aScan = (ScanNode) Optionals.require(PlanNodes.find(aCachedPlan.get().getNode(), PlanNodes.is(ScanNode.class)));
            Assert.assertTrue(aScan.getObject().hasValue());
            Assert.assertTrue(aScan.getObject().getIndex() < 0);

            IndexWriter aWriter = aConn.getWriter();
            aWriter.begin();

            // Adding a single triple whose object is urn:A gives the constant a stored value.
            Indexes.add(aWriter, Graphs.newGraph(Values.statement(Values.uri("urn:subject"), RDF.TYPE, Values.uri("urn:A"))));

            aWriter.commit();

            // The same query text runs again on the same connection, so it should now return the
            // new subject.
            aResult = (TupleQueryResult) new DefaultQueryFactory(ConnectableIndex.of(aConn))
                    .createQuery(aQuery, "http://drasator.com/")
                    .execute();

            try {
                Assert.assertTrue("Should have results", aResult.hasNext());
                MutableTupleQueryResult aMutableTupleQueryResult = new MutableTupleQueryResult(aResult);
                Assert.assertEquals(1, aMutableTupleQueryResult.size());
                Assert.assertEquals(Values.uri("urn:subject"), aMutableTupleQueryResult.get(0).getValue("x"));
            } finally {
                AdunaIterations.closeQuietly(aResult);
            }

            // The first cached plan is kept so its node can be compared with the one found after
            // the write.
            Plan aOldCachedPlan = aCachedPlan.get();

            // This time the lookup key is built from the connection's own reader and a parsed
            // query, rather than from the wrapped reader and the query string.
            aCachedPlan = aConn.getPlanCache().lookup(PlanGenerator.Instance.createPlan(aConn.getReader(), TestUtil.parse(aQuery)));

            Assert.assertTrue("plan should still be in the cache", aCachedPlan.isPresent());

            // The equal nodes, together with the positive index checked below, show that the
            // cached entry was kept and that its scan now carries a positive index for urn:A.
            Assert.assertEquals("Should be the same plan", aOldCachedPlan.getNode(), aCachedPlan.get().getNode());

            aScan = (ScanNode) Optionals.require(PlanNodes.find(aCachedPlan.get().getNode(), PlanNodes.is(ScanNode.class)));
            Assert.assertTrue(aScan.getObject().hasValue());
            Assert.assertTrue(aScan.getObject().getIndex() > 0);
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testUnaryIteration() throws Exception {
        IndexBulkLoader aLoader = createLoader();
        DrasatorIndexLoader.load(aLoader, new GZIPInputStream(new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/catalog.rdf.gz"))), RDFFormat.RDFXML);
        Index aIndex = aLoader.build();
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();

            IndexOrder aOrder = aReader.getOrders().contains(IndexOrder.S) ? IndexOrder.S : IndexOrder.SC;

            // The bounds run from (0, 0, -1) up to (Long.MAX_VALUE, 0, -1). By the NaryIndex
            // contract the end bound is exclusive, so the range spans the first component from 0
            // up to Long.MAX_VALUE.
            Iterator<UnaryCount> aIter = aReader.getUnaryIndex(aOrder)
                                                    .iterator(UnaryCounts.create(0, 0, -1),
                                                              UnaryCounts.create(Long.MAX_VALUE, 0, -1));

            // Checking hasNext first makes an empty iteration fail on its own line before the
            // count is checked.
            Assert.assertTrue(aIter.hasNext());

            // The catalog data must produce 27665 unary entries in that range.
            Assert.assertEquals(27665, Iterators.size(aIter));
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testEnabledDisableCanonicalizationViaOptions() throws Exception {
        // The first phase loads with CANONICAL_LITERALS on.
        IndexBulkLoader aLoader = createLoader(Metadata.of(IndexOptions.CANONICAL_LITERALS, true));

        // The label "001.00", typed as xsd:float, is not in canonical form, so canonicalization
        // has something to change.
        final String aValue = "001.00";
        DrasatorIndexLoader.load(aLoader,
                                new ByteArrayInputStream(("<urn:a> <urn:p> \"" + aValue + "\"^^<" + XMLSchema.FLOAT + ">.").getBytes(Charsets.UTF_8)),
                                RDFFormat.NTRIPLES);

        Index aIndex = aLoader.build();

        IndexConnection aConn = aIndex.openConnection();

        try {
            // With canonicalization on, the index's mappings are expected to be an
            // InliningMappingDictionary.
            Assert.assertTrue(aIndex.getMappings() instanceof InliningMappingDictionary);

            IndexReader aReader = aConn.getReader();

            // Only one triple was loaded, so the first SPO quad holds it; its object ID (getZ) is
            // mapped back to the stored literal.
            Literal aLiteral = (Literal) aReader.getMappings().getValue(
                    aReader.getTernaryIndex(IndexOrder.SPO).iterator().next().getZ());

            Assert.assertFalse(aValue.equals(aLiteral.getLabel()));
            // The stored label is the canonical "1.0" rather than the input text.
            Assert.assertEquals("1.0", aLiteral.getLabel());
        } finally {
            if (aConn != null) {
                aConn.close();
            }

            aIndex.close();
        }

        // The second phase uses a fresh loader with canonicalization off and loads the same
        // triple.
        aLoader = createLoader(Metadata.of(IndexOptions.CANONICAL_LITERALS, false));

        DrasatorIndexLoader.load(aLoader,
                                new ByteArrayInputStream(("<urn:a> <urn:p> \"" + aValue + "\"^^<" + XMLSchema.FLOAT + ">.").getBytes(Charsets.UTF_8)),
                                RDFFormat.NTRIPLES);

        aIndex = aLoader.build();

        aConn = aIndex.openConnection();

        try {
            // With canonicalization off, the mappings are not inlining, and the label must come
            // back exactly as given.
            Assert.assertFalse(aIndex.getMappings() instanceof InliningMappingDictionary);

            IndexReader aReader = aConn.getReader();

            Literal aLiteral = (Literal) aReader.getMappings().getValue(
                    aReader.getTernaryIndex(IndexOrder.SPO).iterator().next().getZ());


            Assert.assertEquals(aValue, aLiteral.getLabel());
        } finally {
            if (aConn != null) {
                aConn.close();
            }

            aIndex.close();
        }

    }

    @Test
    public void testClearIndexNotActuallyClearing() throws Exception {
        // PERSIST is set so that the index can be read back from IndexTestUtils.DIRECTORY after it
        // is closed.
        IndexBulkLoader aLoader = createLoader(Metadata.of(IndexOptions.PERSIST, true));
        DrasatorIndexLoader.load(aLoader, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
        Index aIndex = aLoader.build();
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();

        // add_data.nt holds 5 statements.
        Assert.assertEquals(5l, aReader.size());

        // The reader is closed before the writer is taken from the same connection.
        aReader.close();

        IndexWriter aWriter = aConn.getWriter();

        aWriter.begin();
        aWriter.clear();
        aWriter.commit();
        aWriter.close();

        aReader = aConn.getReader();

        Assert.assertEquals(0, aReader.size());

        aReader.close();
        aConn.close();
        aIndex.close();

        // Reopening from disk and finding size 0 shows that the clear reached storage and not only
        // the open index.
        aIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);

        aConn = aIndex.openConnection();
        aReader = aConn.getReader();

        Assert.assertEquals(0, aReader.size());

        aReader.close();
        aConn.close();
        aIndex.close();

    }

    @Test
    public void testBugAutoClosingIndexConnection() throws Exception {
        // The connection timeout is 3 seconds; the index is unlimited, is not persisted and has
        // the stats minimum size set to 0.
        Metadata aOptions = IndexOptions.memory("testBugAutoClosingIndexConnection1")
                                        .set(IndexLimit.KEY, IndexLimit.UNLIMITED)
                                        .set(IndexOptions.PERSIST, false)
                                        .set(IndexOptions.STATS_UPDATE_DB_MIN_SIZE, 0l)
                                        .set(IndexOptions.INDEX_CONNECTION_TIMEOUT_MS, TimeUnit.SECONDS.toMillis(3))
                                        .immutable();

        Index aIndex = TestUtil.createMemLoader(aOptions).build();
        IndexConnection aConn = aIndex.openConnection();
        // The test sleeps 5 seconds, past the 3-second timeout, and then opens and closes 100
        // further connections. After that, the first connection, idle the whole time, must report
        // that it is no longer open.
        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
        for (int i = 0; i < 100; i++) {
            IndexConnection c = aIndex.openConnection();
            c.close();
        }
        Assert.assertFalse(aConn.isOpen());
    }
}
