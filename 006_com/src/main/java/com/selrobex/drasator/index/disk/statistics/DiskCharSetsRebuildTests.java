/*
 * JUnit tests for disk-backed characteristic set statistics. They check that statistics can be
 * rebuilt while other threads keep estimating cardinalities, and that numbered statistics
 * directories are created and cleaned up as expected. They also check that statistics survive
 * closing and reopening the index, and that superseded statistics objects reject use once they are
 * replaced. Every test builds its index with automatic statistics updates turned off, so
 * statistics change only when a test calls IndexTestUtils.updateStats explicitly. Background
 * threads report failures through shared AtomicBoolean flags, because an exception thrown in
 * another thread does not fail the JUnit test by itself. printStatsInfo is a separate helper that
 * writes a readable dump of an index's statistics to standard output.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.openrdf.vocabulary.DC;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.util.PrefixMapping;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.index.AbstractIndexTests;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSets;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFFormat;

import static com.selrobex.common.base.Numbers.readable;
import static com.selrobex.common.rdf.model.Values.uri;
import static com.selrobex.drasator.TestUtil.getIndexIO;
import static com.selrobex.drasator.index.IndexOptions.AUTO_STATS_UPDATE;
import static com.selrobex.drasator.index.IndexOrders.selectOrder;
import static com.selrobex.drasator.index.IndexUtils.closeQuietly;
import static com.selrobex.drasator.index.IterableTestUtils.assertEqualsUnordered;
import static com.selrobex.drasator.index.disk.statistics.DiskCharacteristicSetsStatistics.getMainStatisticsDirName;
import static com.selrobex.drasator.index.disk.statistics.DiskCharacteristicSetsStatistics.getStatisticsDirName;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.primitives.Longs.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DiskCharSetsRebuildTests extends AbstractIndexTests {

    /**
     * Value factory used by createOperators to build the benchmark vocabulary URIs.
     */
    private static final ValueFactory VF = DrasatorValueFactory.instance();

    /**
     * Set by the rebuild thread when updateStats throws IndexException. testRebuildStats checks it
     * after the join, since the thread's own exception never reaches JUnit.
     */
    private final AtomicBoolean mRebuildFailed = new AtomicBoolean(false);

    public DiskCharSetsRebuildTests() {
        // Passes the disk loader options so the index is disk-backed, which assertStatsDirs needs
        // for its DiskDirectory cast.
        super(DISK_LOADER_OPTIONS);
    }

    @Before
    public void init() throws IOException {

        // Removes leftover index data before each test, so statistics directories from earlier
        // runs do not change the directory sets that assertStatsDirs expects.
        IndexTestUtils.clean();
    }

    @Test
    public void testDirNames() throws Exception {
        // Statistics directory number 0 must be the main statistics directory.
        assertEquals(getMainStatisticsDirName(), getStatisticsDirName(0));
    }

    @Test
    public void testRebuildStats() throws Exception {

        Index aIndex = createLoader(Metadata.of(AUTO_STATS_UPDATE, false)).build();

        // Loads the 10k-triple SP2B dataset so the rebuild has enough data to take real time while
        // the readers run.
        Indexes.add(aIndex, RDFFormat.N3, new FileInputStream(new File(TestEnvironment.projectHome(),
                                                                       "test/data/eval/sp2b/sp2b_10k.n3")));

        final AtomicBoolean finish = new AtomicBoolean(false);

        final AtomicBoolean error = new AtomicBoolean(false);

        // The operators and their costs are computed once against the initial statistics, then
        // shared read-only by every reader thread.
        final Collection<PlanNode> aOps = createOperators(aIndex);

        // Readers are started before the rebuild so their estimations overlap with the swap to the
        // new statistics.
        Thread[] clientThreads = readStats(aOps, aIndex, finish, error);

        Thread rebuildThread = rebuildStats(aIndex);

        // Waits at most 2000 ms. A rebuild that is still running after that counts as a failure.
        rebuildThread.join(2000);

        if (rebuildThread.getState() != Thread.State.TERMINATED) {
            // Interrupts the rebuild and tells the readers to stop, so their loops end before the
            // test fails.
            rebuildThread.interrupt();

            finish.set(true);

            fail("Did not manage to recompute the stats, took too long");
        }

        if (mRebuildFailed.get()) {
            finish.set(true);

            fail("Did not manage to recompute the stats, see error output");
        }

        // Opens a new connection after the rebuild so the reader sees the rebuilt statistics.
        IndexConnection aConn = aIndex.openConnection();
        IndexReader aReader = aConn.getReader();
        // finally we do a little sanity check to make sure that the updated records are actually there.
        // we can't predict what the size should be, but we do check that foaf:name is quasi-functional
        boolean aCondition = aReader.getStatistics().getPropertyStatistics().isQuasiFunctional(aIndex.getMappings().getID(FOAF.ontology().name));
        closeQuietly(aReader);
        closeQuietly(aConn);
        // Readers are stopped only after the sanity check, so they keep estimating right up to
        // that point.
        finish.set(true);

        for (Thread clientThread : clientThreads) {
            // Each reader leaves its loop at the next check of the finish flag, so these joins
            // return once any current estimation completes.
            clientThread.join();
        }

        // Both assertions come after the joins, so no reader threads are left running when the
        // test fails.
        assertTrue(aCondition);

        // The error flag is set by any reader that got a negative cardinality or an
        // IndexException.
        if (error.get()) {
            fail("Some stats estimations were invalid (cardinality is less or equal zero where it isn't supposed to be). " +
                 "See error output.");
        }
    }

    @Test
    public void testDiskStatsCleanup() throws Exception {

        Index aIndex = createLoader(Metadata.of(AUTO_STATS_UPDATE, false)).build();

        // A freshly built index has only directory 0.
        assertStatsDirs(aIndex, 0);

        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));

        // Each explicit update adds the next numbered directory, so two updates give 0, 1 and 2.
        IndexTestUtils.updateStats(aIndex);

        IndexTestUtils.updateStats(aIndex);

        assertStatsDirs(aIndex, 0, 1, 2);

        // Cleanup is expected to leave only directory 0.
        DiskCharacteristicSetsStatistics.doStatsCleanup(aIndex);

        assertStatsDirs(aIndex, 0);
    }

    /**
     * Lists the statistics directories under the index root and checks they are exactly the
     * expected numbered ones, in any order. Any extra or missing directory fails the test.
     */
    private void assertStatsDirs(Index theIndex, int... theExpected) {

        // This cast only works for disk-backed indexes, which the constructor's loader options
        // ensure.
        File aRoot = ((DiskDirectory) theIndex.getLocation()).getRootDir();

        List<File> aExpectedFiles = Lists.newArrayList();

        for (int aExpectedIndex : theExpected) {

            // Maps each expected number to its directory name through getStatisticsDirName, the
            // same naming the index uses.
            aExpectedFiles.add(new File(aRoot, getStatisticsDirName(aExpectedIndex)));
        }

        assertEqualsUnordered(aExpectedFiles,
                              aRoot.listFiles(new StatsDirFileFilter()));
    }

    @Test
    public void testDiskStatsFlush() throws Exception {

        Index aIndex = createLoader(Metadata.of(AUTO_STATS_UPDATE, false)).build();

        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));

        IndexTestUtils.updateStats(aIndex);

        // One update gives directories 0 and 1.
        assertStatsDirs(aIndex, 0, 1);

        // Closes and rereads the index from IndexTestUtils.DIRECTORY, so the following checks run
        // against statistics loaded back from disk rather than held in memory.
        closeQuietly(aIndex);
        aIndex = getIndexIO().read(IndexTestUtils.DIRECTORY);

        SelectivityStatistics aStats = aIndex.getStatistics();

        assertNotNull(aStats);

        MappingDictionary aDict = aIndex.getMappings();

        // The three property signatures expected for add_data.nt, as dictionary IDs. Arrays.equals
        // compares in order, so these must match the key order that getKeys returns.
        List<long[]> aExpectedCS = newArrayList(new long[]{aDict.getID(uri("urn:p"))},
                                                new long[]{aDict.getID(uri("urn:p")), aDict.getID(uri("urn:p3"))},
                                                new long[]{aDict.getID(uri("urn:p2"))});
        for (AbstractCharacteristicSet aCharSet : ((AbstractCharacteristicSetStatistics) aStats).getCharacteristicSets()) {

            // Each characteristic set in this data has exactly one distinct subject.
            assertEquals(1, aCharSet.getDistinct());

            long[] aActual = aCharSet.getSignature().getKeys();

            boolean aFound = false;
            for (Iterator<long[]> i = aExpectedCS.iterator(); i.hasNext(); ) {
                if (Arrays.equals(aActual, i.next())) {
                    // A matched signature is removed, so a second set with the same signature
                    // would find no match and fail the assertTrue below.
                    i.remove();
                    aFound = true;
                }
            }

            assertTrue(aFound);
        }

        // An empty list means every expected signature was found.
        assertTrue(aExpectedCS.isEmpty());
        closeQuietly(aIndex);
    }

    /**
     * Writes a statistics dump to standard output: a table of characteristic sets with subject
     * counts and property names, the object cardinalities, and a per-property table. It returns
     * early, printing nothing further, when the statistics are null or contain no characteristic
     * sets. The reader and connection are closed in the finally block on every path, including the
     * early returns.
     */
    public static void printStatsInfo(Index theIndex, SelectivityStatistics aStats) throws IndexException {

        final PrefixMapping PREFIX_MAPPING = new PrefixMapping();

        IndexConnection aConn = theIndex.openConnection();
        IndexReader aData = null;

        try {
            aData = aConn.getReader();
            final MappingDictionary aDict = theIndex.getMappings();

            if (aStats == null) {
                return;
            }

            System.out.format("%nStats: %s%n", aStats.getClass());

            if (aStats instanceof AbstractCharacteristicSetStatistics) {

                AbstractCharacteristicSets aCharSets = ((AbstractCharacteristicSetStatistics) aStats).getCharacteristicSets();

                if (aCharSets == null || aCharSets.size() <= 0) {
                    return;
                }

                System.out.println("Char Sets: " + aCharSets.size());
                long aSubjectCount = 0;

                TextTabularOutput aTable = new TextTabularOutput(System.out, "ID", "Subject Count", "Props");
                aTable.setMaxColWidth(200);

                for (AbstractCharacteristicSet aCharSet : aCharSets) {
                    // Builds the signature column by looking up each property ID in the dictionary
                    // and shortening it to a qname, then joining the results with commas.
                    String signature = Joiner.on(", ").join(transform(asList(aCharSet.getSignature().getKeys()), new Function<Long, String>() {
                        @Override
                        public String apply(Long aProp) {
                            return PREFIX_MAPPING.qname(aDict.getValue(aProp).stringValue());
                        }
                    }));

                    aTable.addRow(aCharSet.getID(), readable(aCharSet.getDistinct()), signature);

                    // Totals the distinct subjects over all sets for the summary line below.
                    aSubjectCount += aCharSet.getDistinct();
                }
                aTable.output();

                System.out.println("Subject Count: " + readable(aSubjectCount));
            }

            System.out.format("Obj-Obj Card : %.2e%n", aStats.getObjectStatistics().getObjectObjectCardinality());
            System.out.format("Obj-Subj Card: %.2e%n", aStats.getObjectStatistics().getObjectSubjectCardinality());

            System.out.println("Prop Stats: ");

            PropertyStatistics aPropStats = aStats.getPropertyStatistics();
            LongOpenHashSet  aProcessed = new LongOpenHashSet();
            TextTabularOutput aTable = new TextTabularOutput(System.out, "Prop ID", "Functional", "Obj-Obj Card", "Prop");
            aTable.setMaxColWidth(100);
            // Walks the unary index in PC order to list the properties and their counts. The
            // property ID is read from getX.
            for (UnaryCount aPropCount : aData.getUnaryIndex(selectOrder(aData.getOrders(), IndexOrder.PC, false))) {

                long aProp = aPropCount.getX();

                // The hash set skips property IDs already printed, so each property appears in
                // only one row.
                if (!aProcessed.add(aProp)) {
                    continue;
                }

                aTable.addRow(aProp,
                              aPropStats.isQuasiFunctional(aProp),
                              readable((long) aPropStats.getObjectObjectCardinality(aProp)),
                              PREFIX_MAPPING.qname(aDict.getValue(aProp).stringValue()));

                // Stops after more than 1000 distinct properties and adds a marker row in place of
                // the rest.
                if (aProcessed.size() > 1000) {
                    aTable.addRow("...", "...", "...", "*Too many properties*");
                    break;
                }
            }
            aTable.output();
        }
        finally {
            closeQuietly(aData);
            closeQuietly(aConn);
        }
    }

    /**
     * The test passes only if IndexException is thrown. It expects statistics that were replaced
     * by two updates to refuse work once both readers holding them are closed.
     */
    @Test(expected = IndexException.class)
    public void testOldStatsProperlyClosedWhenReadersClose() throws Exception {

        Index aIndex = createLoader(Metadata.of(AUTO_STATS_UPDATE, false)).build();
        IndexConnection aOldConnection = null;

        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));

        try {
            aOldConnection = aIndex.openConnection();

            IndexReader aOldReader = aOldConnection.getReader();

            IndexReader aOldReader2 = aOldConnection.getReader();

            SelectivityStatistics aOldStats = aOldReader.getStatistics();

            // Shows that a reader starts out with the index's current statistics object.
            assertSame(aOldStats, aIndex.getStatistics());

            IndexTestUtils.updateStats(aIndex);

            IndexTestUtils.updateStats(aIndex);

            // After two updates the index holds a different statistics object, while the readers
            // still refer to the old one.
            assertNotSame(aOldStats, aIndex.getStatistics());

            aOldReader.close();

            aOldReader2.close();

            // Uses the old statistics after all readers are closed. This call should throw
            // IndexException. If it returns normally, the test fails.
            aOldStats.getCardinality(Collections.<PlanNode>emptyList(), aOldReader);
        }
        finally {
            closeQuietly(aOldConnection);
            closeQuietly(aIndex);
        }
    }

    /**
     * Like the test above, but the old statistics are never held by a reader before the updates.
     * They come straight from the index, so releasing them cannot depend on any reader closing.
     */
    @Test(expected = IndexException.class)
    public void testOldStatsProperlyClosedWhenThereAreNoOldReaders() throws Exception {

        Index aIndex = createLoader(Metadata.of(AUTO_STATS_UPDATE, false)).build();
        IndexConnection aOldConnection = null;

        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));

        try {
            SelectivityStatistics aOldStats = aIndex.getStatistics();

            aOldConnection = aIndex.openConnection();

            IndexTestUtils.updateStats(aIndex);

            IndexTestUtils.updateStats(aIndex);

            // The reader is opened only after both updates. The call on the old statistics is
            // expected to throw IndexException.
            aOldStats.getCardinality(Collections.<PlanNode>emptyList(), aOldConnection.getReader());
        }
        finally {
            closeQuietly(aOldConnection);
            closeQuietly(aIndex);
        }
    }

    /**
     * Builds five POS-order scans that share the subject variable inproc, one each for rdf:type
     * Inproceedings, dc:creator, booktitle, dc:title and dcterms:partOf, and assigns costs to
     * each. The temporary reader used for costing is closed before returning, but the costed nodes
     * are returned and used later by the reader threads. IndexException is rethrown unchecked so
     * the method can be called without a throws clause.
     */
    private Collection<PlanNode> createOperators(Index aIndex) {

        IndexConnection aConn = null;
        IndexReader aReader = null;

        try {

            aConn = aIndex.openConnection();

            aReader = aConn.getReader();

            final String BENCH = "http://localhost/vocabulary/bench/";
            URI InProceedings = VF.createURI(BENCH + "Inproceedings");
            URI Booktitle = VF.createURI(BENCH + "booktitle");
            URI DCTPartOf = VF.createURI("http://purl.org/dc/terms/partOf");

            // Variables numbered 0 to 4 are the query variables. Scans that reuse the same
            // Variable share it, so inproc links all five scans.
            Variable inproc = new Variable(0);
            Variable author = new Variable(1);
            Variable booktitle = new Variable(2);
            Variable dctitle = new Variable(3);
            Variable proc = new Variable(4);

            // These Variables are built with index -1 together with a value and its dictionary ID
            // from this index, and they fill the bound predicate and object positions.
            Variable rdfType = new Variable(-1, RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE));
            Variable inp = new Variable(-1, InProceedings, aIndex.getMappings().getID(InProceedings));
            Variable bt = new Variable(-1, Booktitle, aIndex.getMappings().getID(Booktitle));
            Variable dcCreator = new Variable(-1, DC.ontology().creator, aIndex.getMappings().getID(DC.ontology().creator));
            Variable dcTitle = new Variable(-1, DC.ontology().title, aIndex.getMappings().getID(DC.ontology().title));
            Variable dctPartOf = new Variable(-1, DCTPartOf, aIndex.getMappings().getID(DCTPartOf));

            PlanNode aScan1 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(rdfType).object(inp).build();

            PlanNode aScan2 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcCreator).object(author).build();

            PlanNode aScan3 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(bt).object(booktitle).build();

            PlanNode aScan4 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dcTitle).object(dctitle).build();

            PlanNode aScan5 = PlanNodes.scan().order(IndexOrder.POS).subject(inproc).predicate(dctPartOf).object(proc).build();

            // assignCost returns a new node, so each scan is reassigned to keep the costed
            // version.
            aScan1 = Costs.assignCost(aReader, aScan1);
            aScan2 = Costs.assignCost(aReader, aScan2);
            aScan3 = Costs.assignCost(aReader, aScan3);
            aScan4 = Costs.assignCost(aReader, aScan4);
            aScan5 = Costs.assignCost(aReader, aScan5);

            return Arrays.asList(aScan1, aScan2, aScan3, aScan4, aScan5);
        }
        catch (IndexException e) {
            throw new RuntimeException(e);
        }
        finally {
            closeQuietly(aReader);
            closeQuietly(aConn);
        }
    }

    /**
     * Starts a thread named rebuildStats that runs a single updateStats. The flag is set before
     * rethrowing because the exception only reaches the thread's uncaught-exception handler, never
     * the test.
     */
    private Thread rebuildStats(final Index theIndex) {
        final Thread aThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IndexTestUtils.updateStats(theIndex);
                }
                catch (IndexException e) {
                    mRebuildFailed.set(true);
                    throw new RuntimeException(e);
                }
            }
        }, "rebuildStats");

        aThread.start();

        return aThread;
    }

    /**
     * Starts ten named reader threads. Each loops until theFinish is set, and every iteration
     * opens a fresh connection and reader so it uses whatever statistics are current at that
     * moment.
     */
    private Thread[] readStats(final Collection<PlanNode> theOps, final Index theIndex, final AtomicBoolean theFinish, final AtomicBoolean theError) {
        // start a bunch of threads that start calculating some selectivity estimations
        int aThreadCount = 10;
        Thread[] clientThreads = new Thread[aThreadCount];
        for (int i = 0; i < aThreadCount; i++) {
            clientThreads[i] = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (!theFinish.get()) {
                        IndexConnection aConn = null;
                        try {
                            aConn = theIndex.openConnection();
                            IndexReader aReader = aConn.getReader();
                            double aCard = aReader.getStatistics().getCardinality(theOps, aReader);
                            // A negative estimate sets the shared error flag, and the exception
                            // then ends that reader thread.
                            if (aCard < 0) {
                                theError.set(true);
                                throw new RuntimeException("Invalid cardinality estimation: " + aCard);
                            }
                        }
                        catch (IndexException e) {
                            // IndexException also sets the flag before ending the thread, because
                            // the exception alone would not fail the test.
                            theError.set(true);
                            throw new RuntimeException(e);
                        }
                        finally {
                            closeQuietly(aConn);
                        }
                    }
                }
            }, "readStats." + i);
            clientThreads[i].start();
        }
        return clientThreads;
    }
}
