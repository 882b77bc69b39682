/*
 * Test helpers for the index layer: they keep a scratch directory on disk, compare indexes,
 * connections and readers with each other or with a list of quads, and print index state. Expected
 * contents for a quad list are built by feeding the quads into fresh in-memory indexes, one per
 * order, with a count of one per quad, and reading them back in index order. A comparison goes
 * from connection to reader to each order's index, and readers and connections are closed in
 * finally blocks. DIRECTORY and DIR are static and shared by every caller, so clean() affects all
 * tests that use them.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.compression.IntCompressor;
import com.selrobex.drasator.index.memory.MemIndexUtils;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexTestUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexTestUtils.class);


	/**
	 * Scratch folder under the project home, created by the static block and emptied and recreated
	 * by clean().
	 */
	public static final File DIRECTORY = new File(TestEnvironment.projectHome(),"TEST_SUITE");

	/**
	 * Disk directory over DIRECTORY, built in the static block; it stays null if that construction
	 * throws an IOException, which is only logged.
	 */
	public static Directory DIR;

	/**
	 * A comparator using the natural ordering of integers.
	 */
	public static final Comparator<Integer> COMPARATOR = new Comparator<Integer>() {
		// Unboxes through compareTo, so a null left operand throws NullPointerException.
		@Override
		public int compare(final Integer theLeft, final Integer theRight) {
			return theLeft.compareTo(theRight);
		}
	};

    /**
     * One compressor instance shared by all callers of this class.
     */
    public static final IntCompressor COMPRESSOR = new IntCompressor();

	static {

		try {
			// Creates the folder only when it is missing; a failed mkdir fails the assertion while
			// the class is being initialised.
			if(!DIRECTORY.exists()) {
                Assert.assertTrue(DIRECTORY.mkdir());
            }
			DIR = new DiskDirectory(DIRECTORY, new ChannelFile.Factory());
		}
		catch (IOException theE) {
			LOGGER.error("Couldn't create default Directory at " + DIRECTORY, theE);
		}
	}

	/**
	 * Empties the scratch folder with up to three deletion attempts, then makes sure the folder
	 * exists again.
	 */
	public static void clean() throws IOException {
		try {
            if(DIRECTORY.exists()) {
                try{
                    // If this throws, deltree is tried, and if that also throws, a plain delete;
                    // the first error is rethrown only when that last delete returns false.
                    FileUtil.deleteFiles(DIRECTORY);
                }
                catch (Throwable e) {
                    try{
                        FileUtil.deltree(DIRECTORY);
                    }
                    catch (Throwable ex) {
                        if(!DIRECTORY.delete()) {
                            throw e;
                        }
                    }
                }
            }
            // Recreates the folder when a deletion removed it, so DIRECTORY exists after a
            // successful call.
            if(!DIRECTORY.exists()) {
                Files2.createDirectory(DIRECTORY);
            }
        }
        catch (Throwable e) {
            // Every Throwable, assertion errors included, leaves this method wrapped in an
            // IOException.
            throw new IOException(e);
        }
	}

    /**
     * @see {@link AbstractIndex#updateStats()}
     */
    public static void updateStats(Index theIndex) throws IndexException{
        ( (AbstractIndex)theIndex).updateStats();
    }

    /**
     * The actual index must yield exactly the expected elements in the same iteration order.
     */
    public static <T extends SupportsContext> void assertIndexEquals(String msg, NaryIndex<T> theActual, Iterable<T> theExpected){
        try{
            IterableTestUtils.assertEqualsOrdered(msg, theActual.iterator(), theExpected.iterator());
        }
        catch (Error e) {
            // Error is caught so that assertion failures print the message first and are then
            // rethrown unchanged.
            if (msg != null) {
                System.out.println(msg);
            }
            throw e;
        }

    }


    /**
     * Prints the index and, for the aggregate kinds, each layer they merge: the base index plus
     * either the pending adds and removes or the pending updates.
     */
    public static void printNaryIndex(String name, NaryIndex<?> theIndex) {
        IndexTestUtils.printlnIterable(name, theIndex);
        if(theIndex instanceof AggregateTernaryIndex){
            IndexTestUtils.printlnIterable("\tbase", ((AggregateTernaryIndex)theIndex).mBaseIndex);
            IndexTestUtils.printlnIterable("\tadd", ((AggregateTernaryIndex)theIndex).mAdds);
            IndexTestUtils.printlnIterable("\trem", ((AggregateTernaryIndex)theIndex).mRemoves);
        }
        else if(theIndex instanceof AggregateBinaryIndex){
            IndexTestUtils.printlnIterable("\tbase", ((AggregateBinaryIndex)theIndex).mBaseIndex);
            IndexTestUtils.printlnIterable("\tupd", ((AggregateBinaryIndex)theIndex).updates());
        }
        else if(theIndex instanceof AggregateUnaryIndex){
            IndexTestUtils.printlnIterable("\tbase", ((AggregateUnaryIndex)theIndex).mBaseIndex);
            IndexTestUtils.printlnIterable("\tupd", ((AggregateUnaryIndex)theIndex).updates());
        }
        else if(theIndex instanceof AggregateContextIndex){
            IndexTestUtils.printlnIterable("\tbase", ((AggregateContextIndex)theIndex).mBaseIndex);
            IndexTestUtils.printlnIterable("\tupd", ((AggregateContextIndex)theIndex).updates());
        }
        System.out.println(theIndex);
        System.out.println(theIndex.getClass());
    }

    /**
     * Copies each option of the metadata, with its current value, into a new HashMap, which keeps
     * no iteration order.
     */
    public static Map<MetaProperty<?>, Object> asMap(Metadata theOptions) {
        Map<MetaProperty<?>, Object> aMap = Maps.newHashMap();
        for(MetaProperty<Object> aOption : theOptions) {
            aMap.put(aOption, theOptions.get(aOption));
        }
        return aMap;
    }

    /**
     * Both indexes must be of the same class, and both connections are closed quietly even when
     * the comparison fails.
     */
    public static void assertIndexEquals(Index theOldIndex, Index theIndexCopy) throws IndexException {
        Assert.assertEquals(theOldIndex.getClass(), theIndexCopy.getClass());
        IndexConnection aOldConn = theOldIndex.openConnection();
        IndexConnection aNewConn = theIndexCopy.openConnection();
        try{
            assertIndexEquals(aOldConn, aNewConn);
        }
        finally{
            IndexUtils.closeQuietly(aOldConn);
            IndexUtils.closeQuietly(aNewConn);
        }
    }

    /**
     * Dictionaries are compared first, then the order lists, then the index of each order in turn,
     * so an earlier mismatch stops the later checks.
     */
    public static void assertIndexEquals(IndexConnection theConn, IndexConnection theOtherConn) throws IndexException {
        IndexReader aOldReader = theConn.getReader();
        IndexReader aNewReader = theOtherConn.getReader();
        try {
            assertDictionaryEquals(aOldReader.getMappings(), aNewReader.getMappings());
            Assert.assertEquals(aOldReader.getOrders(), aNewReader.getOrders());
            for(IndexOrder aOrder : aOldReader.getOrders()) {
                // Only binary orders pass a message (the order's name); ternary, unary and the
                // remaining orders pass null.
                if(aOrder.isTernary()) {
                    assertIndexEquals(null, aOldReader.getTernaryIndex(aOrder), aNewReader.getTernaryIndex(aOrder));
                }
                else if(aOrder.isBinary()) {
                    assertIndexEquals(aOrder.toString(), aOldReader.getBinaryIndex(aOrder), aNewReader.getBinaryIndex(aOrder));
                }
                else if(aOrder.isUnary()) {
                    assertIndexEquals(null, aOldReader.getUnaryIndex(aOrder), aNewReader.getUnaryIndex(aOrder));
                }
                else{
                    // Any order that is neither ternary, binary nor unary is compared as the
                    // context index.
                    assertIndexEquals(null, aOldReader.getContextIndex(), aNewReader.getContextIndex());
                }
            }
        }
        finally {
            // Both readers are closed whether or not an assertion failed.
            aOldReader.close();
            aNewReader.close();
        }
    }

    /**
     * Sizes are checked before contents, so a length difference is reported as such; the entries
     * must then match in iteration order.
     */
    public static void assertDictionaryEquals(MappingDictionary one, MappingDictionary two) {
        Assert.assertEquals(one.size(), two.size());
        IterableTestUtils.assertEqualsOrdered(one.iterator(), two.iterator());
    }

    public static void assertIndexEquals(Index theIndex, Quad ... theElements) throws IndexException {
        assertIndexEquals(null, theIndex, theElements);
    }
    /**
     * Opens its own connection on the index and closes it after comparing against the quads.
     */
    public static void assertIndexEquals(String msg, Index theIndex, Quad ... theElements) throws IndexException {
        IndexConnection aConn = theIndex.openConnection();
        try{
            assertIndexEquals(msg, aConn, theElements);
        }
        finally {
            aConn.close();
        }
    }

    /**
     * The iterable is traversed twice, once to count its elements and once to print them.
     */
    public static void printlnIterable(String name, Iterable<?> i){
        System.out.println(name+" ("+ Iterables.size(i)+"): "+Iterables.toString(i));
    }

    public static void assertIndexEquals(IndexReader reader, Quad ... theElements) throws IndexException {
        assertIndexEquals(null, reader, theElements);
    }
    /**
     * For each order the reader holds, builds the expected contents from the quads: the ternary
     * case sorts them with that order's quad comparator, and the other cases derive per-order
     * counts.
     */
    public static void assertIndexEquals(String msg, IndexReader reader, Quad ... theElements) throws IndexException {
        for(IndexOrder aOrder : reader.getOrders()) {
            if(aOrder.isTernary()) {
                assertIndexEquals(msg, reader.getTernaryIndex(aOrder), SortedArray.build(theElements, null).sort(IndexComparators.Quads.get(aOrder)));
            }
            else if(aOrder.isBinary()) {
                assertIndexEquals(msg, reader.getBinaryIndex(aOrder), countBinary(aOrder, theElements));
            }
            else if(aOrder.isUnary()) {
                assertIndexEquals(msg, reader.getUnaryIndex(aOrder), countUnary(aOrder, theElements));
            }
            else{
                assertIndexEquals(msg, reader.getContextIndex(), countContext(theElements));
            }
        }
    }

    public static void assertIndexEquals(IndexConnection conn, Quad ... theElements) throws IndexException {
        assertIndexEquals(null, conn, theElements);
    }
    public static void assertIndexEquals(String msg, IndexConnection conn, Quad ... theElements) throws IndexException {
        IndexReader aReader = conn.getReader();
        try{
            assertIndexEquals(msg, aReader, theElements);
        }
        finally {
            aReader.close();
        }
    }

    /**
     * Feeds each quad into a new in-memory binary index as the pair chosen by the order's
     * selector, plus its context, with count 1. The returned list follows that index's iteration
     * order, and how repeated pairs combine is left to the index's updater.
     */
    public static List<BinaryCount> countBinary(IndexOrder theOrder, Quad... theElements) throws IndexException{
        PairSelector aPairSelector = PairSelector.getSelector(theOrder);
        MutableBinaryIndex aIndex = MemIndexUtils.createBinaryIndex(theOrder);
        IndexUpdater<BinaryCount> aUpdater=aIndex.update();
        for(Quad aQuad :theElements) {
            aUpdater.value(BinaryCounts.create(aPairSelector.first(aQuad), aPairSelector.second(aQuad), 1L, aQuad.getContext()));
        }
        // The updater is finished before the index is read back.
        aUpdater.finish();
        return Lists.newArrayList(aIndex);
    }

    /**
     * Same as countBinary, but keeps only the first selected component and the context of each
     * quad.
     */
    public static List<UnaryCount> countUnary(IndexOrder theOrder, Quad... theElements) throws IndexException{
        PairSelector aPairSelector = PairSelector.getSelector(theOrder);
        MutableUnaryIndex aIndex = MemIndexUtils.createUnaryIndex(theOrder);
        IndexUpdater<UnaryCount> aUpdater=aIndex.update();
        for(Quad aQuad :theElements) {
            aUpdater.value(UnaryCounts.create(aPairSelector.first(aQuad), 1L, aQuad.getContext()));
        }
        aUpdater.finish();
        return Lists.newArrayList(aIndex);
    }

    /**
     * Counts each quad once under its context alone, through an in-memory context index.
     */
    public static List<ContextCount> countContext(Quad... theElements) throws IndexException{
        MutableContextIndex aIndex = MemIndexUtils.createContextIndex();
        IndexUpdater<ContextCount> aUpdater=aIndex.update();
        for(Quad aQuad :theElements) {
            aUpdater.value(ContextCounts.create(1L, aQuad.getContext()));
        }
        aUpdater.finish();
        return Lists.newArrayList(aIndex);
    }

    public static IndexBulkLoader newDiskIndexLoader() throws IndexException{
        return newDiskIndexLoader(DIRECTORY);
    }
    /**
     * Uses the default disk options, named after the file and placed at it, with the index limit
     * set to unlimited.
     */
    public static IndexBulkLoader newDiskIndexLoader(File theFile) throws IndexException{

        return TestUtil.getLoaderFactory().createDiskIndexBulkLoader(DiskOptions.diskDefault(theFile.getName(), theFile).set(IndexLimit.KEY, IndexLimit.UNLIMITED));
    }

    /**
     * Each id of an old quad is translated through the old dictionary to its value and then to the
     * new dictionary's id, and the translated quad must be contained in the new index; only this
     * direction is checked.
     */
    public static void assertContentsEquals(TernaryIndex theOldIndex, MappingDictionary theOldDict, TernaryIndex theNewIndex, MappingDictionary theNewDict) throws Exception {
        for(Quad aQuad : theOldIndex) {
            long s = theNewDict.getID(theOldDict.getValue(aQuad.getX()));
            long p = theNewDict.getID(theOldDict.getValue(aQuad.getY()));
            long o = theNewDict.getID(theOldDict.getValue(aQuad.getZ()));
            // A quad without context is looked up with -1L as its context.
            long c = !aQuad.hasContext() ? -1L : theNewDict.getID(theOldDict.getValue(aQuad.getContext()));
            Assert.assertTrue(theNewIndex.contains(Quads.create(s, p, o, c)));
        }
    }

    /**
     * For each old count, the translated pair must report the same count in the new index; the
     * lookup key carries -1L in its count slot, and -1L as context when there is none.
     */
    public static void assertContentsEquals(BinaryIndex theOldIndex, MappingDictionary theOldDict, BinaryIndex theNewIndex, MappingDictionary theNewDict) throws Exception {
        for(BinaryCount aQuad : theOldIndex) {
            long s = theNewDict.getID(theOldDict.getValue(aQuad.getX()));
            long p = theNewDict.getID(theOldDict.getValue(aQuad.getY()));
            long c = !aQuad.hasContext() ? -1L : theNewDict.getID(theOldDict.getValue(aQuad.getContext()));
            Assert.assertEquals(aQuad.getCount(), theNewIndex.count(BinaryCounts.create(s, p, -1L, c)));
        }
    }

    /**
     * Works like the binary variant, with a single translated component.
     */
    public static void assertContentsEquals(UnaryIndex theOldIndex, MappingDictionary theOldDict, UnaryIndex theNewIndex, MappingDictionary theNewDict) throws Exception {
        for(UnaryCount aQuad : theOldIndex) {
            long s = theNewDict.getID(theOldDict.getValue(aQuad.getX()));
            long c = !aQuad.hasContext() ? -1L : theNewDict.getID(theOldDict.getValue(aQuad.getContext()));
            Assert.assertEquals(aQuad.getCount(), theNewIndex.count(UnaryCounts.create(s, -1L, c)));
        }
    }

    /**
     * Opens a connection on each index and closes both after the comparison, even when it fails.
     */
    public static void assertContentsEquals(Index theOldIndex, Index theIndexCopy) throws Exception{
        IndexConnection aNewConfn = theIndexCopy.openConnection();
        IndexConnection aOldConfn = theOldIndex.openConnection();
        try{
            assertContentsEquals(aOldConfn, aNewConfn);
        }
        finally{
            aNewConfn.close();
            aOldConfn.close();
        }
    }

    /**
     * The entries on the actual side are translated through its dictionary into the expected
     * side's ids and looked up there. Sizes and order lists must also be equal, and orders that
     * are neither ternary, binary nor unary get no content check.
     */
    public static void assertContentsEquals(IndexConnection theExpected, IndexConnection theActual) throws Exception {
        IndexReader aNewConn = theExpected.getReader();
        IndexReader aOldConn = theActual.getReader();
        try{
            Assert.assertEquals(aNewConn.size(), aOldConn.size());
            Assert.assertEquals(aNewConn.getOrders(), aOldConn.getOrders());
            MappingDictionary aOldDict = aOldConn.getMappings();
            MappingDictionary aNewDict = aNewConn.getMappings();
            for(IndexOrder aOrder : aNewConn.getOrders()) {
                if(aOrder.isTernary()) {
                    TernaryIndex aOldIndex = aOldConn.getTernaryIndex(aOrder);
                    TernaryIndex aNewIndex = aNewConn.getTernaryIndex(aOrder);
                    assertContentsEquals(aOldIndex,  aOldDict, aNewIndex, aNewDict);
                }
                else if(aOrder.isBinary()) {
                    BinaryIndex aOldIndex = aOldConn.getBinaryIndex(aOrder);
                    BinaryIndex aNewIndex = aNewConn.getBinaryIndex(aOrder);
                    assertContentsEquals(aOldIndex,  aOldDict, aNewIndex, aNewDict);
                }
                else if(aOrder.isUnary()) {
                    UnaryIndex aOldIndex = aOldConn.getUnaryIndex(aOrder);
                    UnaryIndex aNewIndex = aNewConn.getUnaryIndex(aOrder);
                    assertContentsEquals(aOldIndex,  aOldDict, aNewIndex, aNewDict);
                }
            }
        }
        finally{
            aNewConn.close();
            aOldConn.close();
        }
    }


}
