/*
 * Tests corruption and repair of on-disk indexes. Each test builds or copies an index into a temp
 * directory and damages one of its files in a set way. It then checks which parts still read
 * (index orders, statistics, mapping dictionary), whether verify reports the directory repairable,
 * and, where a copy was taken before the damage, that the repaired index matches that copy. The
 * mangle helpers overwrite or truncate a file and compare MD5 digests to prove its bytes changed.
 * Most read checks come in pairs: one opens the index from a directory through the shared IndexIO,
 * the other works on an open Index, and finally blocks pass every temp directory to the recursive
 * delete helper.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;

public class IndexRepairTests {
    /**
     * Unseeded, so the junk bytes differ between runs, and a given partial corruption may now and
     * then leave the index readable; testRepairIndex therefore assumes unreadability rather than
     * asserting it.
     */
    private static final Random RAND = new Random();

    private void mangleIndex(final File theFile) throws Exception {
        // Corrupts only the pages file of the index, leaving the statistics and dictionary files
        // untouched.
        mangleFile(new File(theFile, "pages.0"));
    }

    // overwrites the whole pages file with random bytes
    public void mangleIndexFull(final File theFile) throws Exception {
        mangleFile(new File(theFile, "pages.0"), true);
    }

    private void mangleStats(final File theFile) throws Exception {
        // Statistics live in their own subdirectory, and only its object-values file is damaged.
        mangleFile(new File(new File(theFile, "statistics.0"), "stats_obj_values.0"));
    }

    private void mangleDict(final File theFile) throws Exception {
        final File aFile = new File(theFile, "dict.val");
        final String aBefore = md5(aFile);
        final RandomAccessFile aRandomAccessFile = new RandomAccessFile(aFile, "rw");
        final FileChannel aChannel = aRandomAccessFile.getChannel();
        try {
            // Truncation changes only a file longer than 100 bytes; a shorter dict.val would stay
            // as it was and the digest assertion below would fail.
            aChannel.truncate(100);
            // Flushes content and metadata to the device before the file is hashed again and later
            // reopened by the index code.
            aChannel.force(true);
        }
        finally {
            aChannel.close();
            aRandomAccessFile.close();
        }
        final String aAfter = md5(aFile);
        Assert.assertFalse("File should have changed", aBefore.equals(aAfter));
    }

    private void mangleFile(final File theFile) throws Exception {
        mangleFile(theFile, false);
    }

    private void mangleFile(final File theFile, final boolean theFullFile) throws Exception {
        final String aBefore = md5(theFile);
        final RandomAccessFile aRandomAccessFile = new RandomAccessFile(theFile, "rw");
        final FileChannel aChannel = aRandomAccessFile.getChannel();
        try {
            // Partial mode starts writing at the midpoint, so the first half of the file keeps its
            // original bytes.
            aChannel.position(theFullFile ? 0 : aRandomAccessFile.length() / 2);
            // Partial example: a 1000-byte file gives position 500 and 0.1 * (1000 - 500) = 50
            // bytes, so bytes 500 to 549 are overwritten; full mode writes as many bytes as the
            // file holds, starting at 0.
            final int aLenToMangle = theFullFile ? (int) aRandomAccessFile.length() : (int) (0.1 * (aRandomAccessFile.length() - aChannel.position()));
            // Checked only with -ea. A file shorter than 19 bytes gives 0 here (18 bytes: position
            // 9, 0.1 * 9 = 0.9, cast to 0), and without assertions nothing is written, so the
            // digest assertion fails instead.
            assert aLenToMangle > 0;
            final byte[] aJunkData = new byte[aLenToMangle];
            RAND.nextBytes(aJunkData);
            aChannel.write(ByteBuffer.wrap(aJunkData));
            aChannel.force(true);
        }
        finally {
            aChannel.close();
            aRandomAccessFile.close();
        }
        final String aAfter = md5(theFile);
        // Random bytes could by chance match the old ones, and this comparison catches a write
        // that changed nothing.
        Assert.assertFalse("File should have changed", aBefore.equals(aAfter));
    }

    /**
     * Streams the whole file through DigestUtils. The hex MD5 is used only to compare the file
     * before and after mangling.
     */
    private String md5(final File theFile) throws IOException {
        final InputStream aStream = new FileInputStream(theFile);
        try {
            return DigestUtils.md5Hex(aStream);
        }
        finally {
            aStream.close();
        }
    }

    private Index createTestIndex(final File theFile) throws Exception {
        // The Turtle path is relative, so tests must run from the directory holding test/data.
        return TestUtil.createDiskIndex(theFile, new File("test/data/default.ttl"));
    }

    private Index createTestMemIndex(final File theFile) throws Exception {
        // Memory index options that persist into theFile, named after the directory, with the key
        // limit set to unlimited.
        final IndexBulkLoader aLoader = TestUtil.createMemLoader(IndexOptions.memoryPersistable(theFile.getName(), true, theFile).set(IndexLimit.KEY, IndexLimit.UNLIMITED));
        final InputStream aStream = new FileInputStream(new File("test/data/default.ttl"));
        try {
            DrasatorIndexLoader.load(aLoader, aStream, RDFFormat.TURTLE);
        }
        finally {
            // Passing true swallows an IOException from close, so it cannot hide an exception
            // thrown by the load.
            Closeables.close(aStream, true);
        }
        // Callers close the built index at once, so its files are complete on disk before they are
        // copied or corrupted.
        return aLoader.build();
    }

    private void assertCantReadIndex(final File theDir) throws IOException, IndexException {
        assertCantReadIndex(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    private void assertCantReadIndex(final Index theIndex) throws IndexException {
        if (readIndex(theIndex)) {
            Assert.fail("Should not be able to read the index");
        }

    }

    private void assumeCantReadIndex(final File theDir) throws IOException, IndexException {
        assumeCantReadIndex(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    private void assumeCantReadIndex(final Index theIndex) throws IndexException {
        // If the random damage left the index readable, JUnit marks the test as skipped, not
        // failed.
        Assume.assumeTrue(!readIndex(theIndex));
    }

    /**
     * Opens a connection and walks every order. For each one it compares the reported size() with
     * the real iteration count, and binary and unary orders must also have positive counts.
     * Returns true only when all of these hold.
     */
    private boolean readIndex(final Index theIndex) throws IndexException {
        final IndexConnection aConnection = theIndex.openConnection();
        final IndexReader aReader = aConnection.getReader();
        try {
            // An index with no orders counts as unreadable, because the AssertionError raised here
            // is caught below.
            Assert.assertTrue(aReader.getOrders().size() > 0);

            for (final IndexOrder o : aReader.getOrders()) {
                if (o.isTernary()) {
                    Assert.assertEquals(aReader.getTernaryIndex(o).size(), Iterables.size(aReader.getTernaryIndex(o)));
                }
                else if (o.isBinary()) {
                    Assert.assertEquals(aReader.getBinaryIndex(o).size(), Iterables.size(aReader.getBinaryIndex(o)));
                    for (final BinaryCount aCnt : aReader.getBinaryIndex(o)) {
                        Assert.assertTrue(aCnt.getCount() > 0L);
                    }
                }
                else if (o.isUnary()) {
                    Assert.assertEquals(aReader.getUnaryIndex(o).size(), Iterables.size(aReader.getUnaryIndex(o)));
                    for (final UnaryCount aCnt : aReader.getUnaryIndex(o)) {
                        Assert.assertTrue(aCnt.getCount() > 0);
                    }
                }
                else if (o.isContext()) {
                    Assert.assertEquals(aReader.getContextIndex().size(), Iterables.size(aReader.getContextIndex()));
                }
                else {
                    // Reached only for an order of no known kind, which is a test problem rather
                    // than corruption.
                    throw new IllegalStateException();
                }
            }

            return true;
        }
        catch (final Throwable e) {
            // Catching Throwable turns both read errors and failed JUnit assertions into false.
            // Only the IllegalStateException from the unknown-order branch is rethrown, so that
            // case fails the test instead of passing as corruption.
            Throwables.propagateIfInstanceOf(e, IllegalStateException.class);
            return false;
        }
        finally {
            // Reader is closed before the connection it came from, on both success and failure.
            aReader.close();
            aConnection.close();
        }
    }

    private void assertCanReadDictionary(final File theDir) throws IOException, IndexException {
        assertCanReadDictionary(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    private void assertCanReadDictionary(final Index theIndex) throws IOException, IndexException {
        final MappingDictionary aMappingDictionary = theIndex.getMappings();
        try {
            for (final Value aVal : aMappingDictionary) {
                // Each value comes from the dictionary itself, so a -3 lookup result for it is
                // treated as a failure.
                if (aMappingDictionary.getID(aVal) == -3) {
                    Assert.fail("Could not find ID");
                }
            }
        } catch (Exception e) {
            Assert.fail("Should be able to read dictionary");
        }
    }

    private void assertCantReadDictionary(final File theDir) throws IOException, IndexException {
        assertCantReadDictionary(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    /**
     * Passes by returning if any value looks up to -3, if iteration or a round trip throws, or if
     * size() differs from the number of values iterated.
     */
    private void assertCantReadDictionary(final Index theIndex) throws IOException, IndexException {
        final MappingDictionary aMappingDictionary = theIndex.getMappings();
        try {
            for (final Value aVal : aMappingDictionary) {
                if (aMappingDictionary.getID(aVal) == -3) {
                    return;
                }
                // The value-to-ID-to-value round trip makes the ID-to-value direction be read as
                // well.
                aMappingDictionary.getValue(aMappingDictionary.getID(aVal));
            }
            if (aMappingDictionary.size() != Iterables.size(aMappingDictionary)) {
                return;
            }
            // Reached only when every check read cleanly. The AssertionError is not caught by the
            // Exception handler below.
            Assert.fail("Should not be able to read dictionary");
        } catch (Exception e) {
            return;
        }
    }

    private void assertCanReadStats(final File theDir) throws IOException, IndexException {
        assertCanReadStats(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    /**
     * Only IndexException becomes a failure message; any other exception propagates and fails the
     * test.
     */
    private void assertCanReadStats(final Index theIndex) throws IndexException {
        try {
            theIndex.getStatistics().getPropertyStatistics();
            theIndex.getStatistics().getObjectStatistics();
        }
        catch (IndexException e) {
            Assert.fail("Cannot read stats");
        }
    }

    private void assertCantReadStats(final File theDir) throws IOException, IndexException {
        assertCantReadStats(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    private void assertCantReadStats(final Index theIndex) throws IndexException, IOException {
        try {
            // Writing to a writer that discards its output runs each statistics object's write
            // path without producing a file.
            theIndex.getStatistics().getPropertyStatistics().write(ByteWriters.nullWriter());
            theIndex.getStatistics().getObjectStatistics().getObjectObjectCardinality();
            theIndex.getStatistics().getObjectStatistics().getObjectSubjectCardinality();
            theIndex.getStatistics().getObjectStatistics().write(ByteWriters.nullWriter());
            // Reached only if none of the calls above threw IndexException. The AssertionError is
            // not caught by that handler.
            Assert.fail("Should not be able to read stats");
        }
        catch (IndexException e) {
            // ok
        }
    }

    private void assertCanReadIndex(final File theDir) throws IOException, IndexException {
        assertCanReadIndex(TestUtil.getIndexIO().readSystemIndex(theDir));
    }

    /**
     * Unlike readIndex, it checks no sizes or counts. It only iterates every order fully and lets
     * any exception fail the test.
     */
    private void assertCanReadIndex(final Index theIndex) throws IndexException {
        final IndexConnection aConnection = theIndex.openConnection();
        final IndexReader aReader = aConnection.getReader();
        try {
            for (final IndexOrder o : aReader.getOrders()) {
                if (o.isTernary()) {
                    Iterables.size(aReader.getTernaryIndex(o));
                }
                else if (o.isBinary()) {
                    Iterables.size(aReader.getBinaryIndex(o));
                }
                else if (o.isUnary()) {
                    Iterables.size(aReader.getUnaryIndex(o));
                }
                else if (o.isContext()) {
                    Iterables.size(aReader.getContextIndex());
                }
                else {
                    throw new AssertionError();
                }
            }
        }
        finally {
            aReader.close();
            aConnection.close();
        }
    }

    /**
     * Repair changes the directory in place, and the index is then reopened from the repaired
     * files.
     */
    private Index repair(final File theDir) throws IOException, IndexException {
        TestUtil.getIndexIO().repair(theDir);
        return TestUtil.getIndexIO().readSystemIndex(theDir);
    }

    private void delete(final File theDir) {
        // listFiles returns null for a plain file, which ends the recursion at files.
        final File[] aFiles = theDir.listFiles();
        if (aFiles != null) {
            for (final File aFile : aFiles) {
                delete(aFile);
            }
        }
        // A file that cannot be deleted now, for example one still open, is scheduled for deletion
        // when the JVM exits.
        if (!theDir.delete()) {
            theDir.deleteOnExit();
        }
    }

    private void assertCantRepair(final File theFile) throws IOException, IndexException {
        // Verify reports on the directory; repair is a separate call in the repair helper.
        Assert.assertFalse("Should NOT be able to repair", TestUtil.getIndexIO().verify(theFile).isRepairable());
    }

    private void assertCanRepair(final File theFile) throws IOException, IndexException {
        Assert.assertTrue("Should be able to repair", TestUtil.getIndexIO().verify(theFile).isRepairable());
    }

    @Test
    public void testRepairIndex() throws Exception {
        final File aDir = Files.createTempDir();
        // Holds an undamaged copy, taken before mangling, that the repaired index is compared
        // with.
        final File aCopyDir = Files.createTempDir();

        try {
            createTestIndex(aDir).close();
            TestUtil.getIndexIO().copy(aDir, aCopyDir);
            mangleIndex(aDir);
            assumeCantReadIndex(aDir);
            // These checks show the damage stayed in the pages file, leaving statistics and
            // dictionary usable for repair.
            assertCanReadStats(aDir);
            assertCanReadDictionary(aDir);
            assertCanRepair(aDir);
            final Index aCopy = TestUtil.getIndexIO().readSystemIndex(aCopyDir);
            final Index aIndex = repair(aDir);
            IndexTestUtils.assertContentsEquals(aCopy, aIndex);
        }
        finally {
            delete(aDir);
            delete(aCopyDir);
        }
    }

    @Test
    public void testUnrepairableIndex() throws Exception {
        final File aDir = Files.createTempDir();

        try {
            createTestIndex(aDir).close();
            // The whole pages file is overwritten, so unreadability is asserted, not assumed, and
            // verify must report the index unrepairable.
            mangleIndexFull(aDir);
            assertCantReadIndex(aDir);
            assertCantRepair(aDir);
        }
        finally {
            delete(aDir);
        }
    }

    @Test
    @Ignore("No way to detect malformed stats")
    public void testRepairStats() throws Exception {
        final File aDir = Files.createTempDir();
        final File aCopyDir = Files.createTempDir();

        try {
            createTestIndex(aDir).close();
            TestUtil.getIndexIO().copy(aDir, aCopyDir);
            // Damages only statistics, so the index orders and dictionary must still read.
            mangleStats(aDir);
            assertCanReadIndex(aDir);
            assertCantReadStats(aDir);
            assertCanReadDictionary(aDir);
            assertCanRepair(aDir);
            final Index aCopy = TestUtil.getIndexIO().readSystemIndex(aCopyDir);
            final Index aIndex = repair(aDir);
            IndexTestUtils.assertIndexEquals(aCopy, aIndex);
        }
        finally {
            delete(aDir);
            delete(aCopyDir);
        }
    }

    @Test
    public void testUnrepairableDueToDict() throws Exception {
        final File aDir = Files.createTempDir();

        try {
            createTestIndex(aDir).close();
            // Dictionary damage leaves index orders and statistics readable, yet verify must
            // report the directory unrepairable.
            mangleDict(aDir);
            assertCanReadIndex(aDir);
            assertCanReadStats(aDir);
            assertCantReadDictionary(aDir);
            assertCantRepair(aDir);
        }
        finally {
            delete(aDir);
        }
    }

    @Test
    @Ignore("No way to detect malformed stats")
    public void testRepairBothIndexAndStats() throws Exception {
        final File aDir = Files.createTempDir();
        final File aCopyDir = Files.createTempDir();

        try {
            createTestIndex(aDir).close();
            TestUtil.getIndexIO().copy(aDir, aCopyDir);
            mangleIndex(aDir);
            // Both pages and statistics are damaged before any check runs, while the dictionary
            // stays intact.
            mangleStats(aDir);
            assertCantReadIndex(aDir);
            assertCantReadStats(aDir);
            assertCanReadDictionary(aDir);
            assertCanRepair(aDir);
            final Index aCopy = TestUtil.getIndexIO().readSystemIndex(aCopyDir);
            final Index aIndex = repair(aDir);
            IndexTestUtils.assertIndexEquals(aCopy, aIndex);
        }
        finally {
            delete(aDir);
            delete(aCopyDir);
        }
    }

    @Test
    @Ignore("issues with mem indexes prevent accurate testing, #1294, #1295")
    public void testRepairMemIndex() throws Exception {
        final File aDir = Files.createTempDir();
        final File aCopyDir = Files.createTempDir();

        try {
            createTestMemIndex(aDir).close();
            TestUtil.getIndexIO().copy(aDir, aCopyDir);

            final File aFile = new File(aDir, "index.23");
            final String aBefore = md5(aFile);
            final RandomAccessFile aRandomAccessFile = new RandomAccessFile(aFile, "rw");
            final FileChannel aChannel = aRandomAccessFile.getChannel();
            try {
                // Cuts the file to 2 bytes, then the digest check confirms it changed.
                aChannel.truncate(2);
                aChannel.force(true);
            }
            finally {
                aChannel.close();
                aRandomAccessFile.close();
            }
            final String aAfter = md5(aFile);
            Assert.assertFalse("File should have changed", aBefore.equals(aAfter));
            assertCantReadIndex(aDir);
            assertCanRepair(aDir);
            final Index aCopy = TestUtil.getIndexIO().readSystemIndex(aCopyDir);
            final Index aIndex = repair(aDir);
            IndexTestUtils.assertIndexEquals(aCopy, aIndex);
        }
        finally {
            delete(aDir);
            delete(aCopyDir);
        }
    }

    @Ignore
    @Test
    public void testIndexMissingStats() throws Exception {
        Assert.fail("nyi");
    }

    @Ignore
    @Test
    public void testMissingDictionary() throws Exception {
        Assert.fail("nyi");
    }

    @Ignore
    @Test
    public void testMangleDictKeys() throws Exception {
        Assert.fail("nyi");
    }

    @Ignore
    @Test
    public void testMangleIndexKeys() throws Exception {
        Assert.fail("NYI");
    }

    @Ignore
    @Test
    public void testMangleIndexMultiKeys() throws Exception {
        Assert.fail("nyi");
    }

    @Ignore
    @Test
    public void testMangleIndexMultiValues() throws Exception {
        Assert.fail("nyi");
    }

    @Test
    public void testSomePageNotFound() throws Exception {
        // Each of these tests runs repairWithCopying on a damaged fixture directory under
        // test/data/repair.
        repairWithCopying(new File("test/data/repair/system1"));
    }

    @Test
    public void testNoPageNotFound() throws Exception {
        repairWithCopying(new File("test/data/repair/system2"));
    }

    @Test
    public void testDiffIndexInvalid() throws Exception {
        repairWithCopying(new File("test/data/repair/diffIndex1"));
    }

    @Test
    public void testDiffIndexPageNotFound() throws Exception {
        repairWithCopying(new File("test/data/repair/diffIndex2"));
    }

    public void repairWithCopying(final File aOriginalDir) throws Exception {
        final File aDir = Files.createTempDir();
        // Repair writes in place, so working on a temp copy leaves the fixture under test/data
        // unchanged for later runs.
        Files2.copyDirectory(aOriginalDir, aDir);
        try {
            assertCantReadIndex(aDir);
            repair(aDir);
            // Success means every order iterates without throwing after repair; no reference copy
            // is compared here.
            assertCanReadIndex(aDir);
        }
        finally {
            delete(aDir);
        }
    }
}
