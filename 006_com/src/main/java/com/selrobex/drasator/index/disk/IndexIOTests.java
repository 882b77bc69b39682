/*
 * Exercises the index I/O service: backing up and restoring memory and disk indexes, copying and
 * reading disk index directories, and migrating stored indexes from test data. Each test works in
 * fresh temporary directories. Shipped test data is copied first when migration would rewrite it,
 * so the original stays available for comparison. Opened indexes are closed and directories
 * deleted in finally blocks. Failure cases are checked either by the exception type declared on
 * the test or by the start of the exception message.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.rio.RDFFormat;

public class IndexIOTests {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own IndexIO from
	 * the test utilities.
	 */
	private IndexIO io = TestUtil.getIndexIO();

	@Test
	public void testBackupRestore() throws Exception {

		testBackupRestore(IndexOptions.memory());
	}
	
	@Test
	public void testBackupRestoreDisk() throws Exception {
		
		File aFile = Files.createTempDir();
		
		try {
			// The disk index lives under this temp directory, which is removed whether or not the
			// shared backup and restore check passes.
			testBackupRestore(DiskOptions.diskDefault("testBackupRestore", aFile));
		} finally {
			FileUtils.forceDelete(aFile);
		}
	}

	private void testBackupRestore(final Metadata options) throws Exception {
		
		options.set(IndexOptions.AUTO_STATS_UPDATE, false);
		options.set(IndexLimit.KEY, IndexLimit.UNLIMITED);
		
		// Memory options get the memory bulk loader and all others the disk one, so the same check
		// covers both index kinds.
		final IndexBulkLoader aLoader = IndexOptions.isMemory(options)
			                          ? TestUtil.getLoaderFactory().createMemIndexBulkLoader(options)
			                          : TestUtil.getLoaderFactory().createDiskIndexBulkLoader(options);

		DrasatorIndexLoader.load(aLoader, new File("test/data/catalog.rdf"));

		Index aIdx = aLoader.build();
		File aRestoreDir = null;
		Index aCopy = null;
	
		// The same catalog is added again after the build, so the backup is taken of an index that
		// has also had data added through Indexes.add.
		Indexes.add(aIdx, RDFFormat.RDFXML, new FileInputStream("test/data/catalog.rdf"));

		File aFile = Files.createTempDir();

		try {
			Backup aBackup = io.backup(aIdx, aFile);

			aRestoreDir = Files.createTempDir();
			// Restore progress goes to a stream that discards all output.
			aCopy = io.restore(aBackup, aRestoreDir, new PrintStream(ByteStreams.nullOutputStream()));

			IndexTestUtils.assertContentsEquals(aIdx, aCopy);

			Metadata aCopyMetadata  = aCopy.getOptions().copy();
			
			if (IndexOptions.isMemory(options)) {
				// For memory indexes the HOME entry is dropped from the copy's options before the
				// unordered comparison, so only the remaining entries must match the source's.
				aCopyMetadata.remove(IndexOptions.HOME);
			}
			
			IterableTestUtils.assertEqualsUnordered(aIdx.getOptions(), aCopyMetadata);
		}
		finally {
			// Both restore-side variables stay null until their step succeeds, so cleanup skips
			// anything a failed backup or restore never created; the copy is closed before its
			// directory is deleted.
			if (aCopy != null) {
				aCopy.close();
			}
			if (aRestoreDir != null) {
				FileUtils.forceDelete(aRestoreDir);
			}
			FileUtils.forceDelete(aFile);
			aIdx.close();
		}
	}

	@Test(expected = FileNotFoundException.class)
	public void testBackupDirDoesntExist() throws Exception {

		File aFile = new File("adklsfjasf");

		// The assertion guards the precondition: if something of this relative name exists, the
		// test fails with an AssertionError rather than passing on a different path.
		Assert.assertTrue(!aFile.exists());
		
		Index aIdx = TestUtil.createEmptyIndex();
		
		try {
			io.backup(aIdx, aFile);
		}
		finally {
			aIdx.close();
		}
	}

	@Test(expected = NullPointerException.class)
	public void testNoBackupNullIdx() throws Exception {
		File aFile = Files.createTempDir();

		try {
			io.backup(null, aFile);
		}
		finally {
			FileUtils.forceDelete(aFile);
		}
	}

	@Test(expected = NullPointerException.class)
	public void testNoBackupNullDir() throws Exception {

		// A null target directory must raise NullPointerException; the cast selects the File
		// overload of backup.
		io.backup(TestUtil.createEmptyIndex(), (File)null);
	}

	@Test(expected = IllegalArgumentException.class)
	public void testBackupInExistingBackup() throws Exception {

		File aFile = Files.createTempDir();
		Index aIdx = TestUtil.createEmptyIndex();

		try {
			try {

				 io.backup(aIdx, aFile);

			}
			catch (Exception e) {
				// Any failure of the first backup fails the test here, so only the second backup
				// into the now non-empty directory can produce the expected
				// IllegalArgumentException.
				Assert.fail("This should work");
			}

			io.backup(aIdx, aFile);
		}
		finally {
			aIdx.close();
			FileUtils.forceDelete(aFile);
		}
	}
	
	@Test(expected = IndexException.class)
	public void testCopyFailDestAlreadyExists() throws Exception {
		File aFile = Files.createTempDir();
		
		File aDest = Files.createTempDir();
		// A file is placed in the destination, so the copy target is not empty and IndexException
		// is expected.
		Files.touch(new File(aDest, "adsf"));
		
		try {
			final IndexBulkLoader aLoader = IndexTestUtils.newDiskIndexLoader(aFile);

			DrasatorIndexLoader.load(aLoader, new File(TestEnvironment.projectHome(), "test/data/generated1.ttl"));
	
			// The built index is closed before copying, so copy works from the directory alone.
			aLoader.build().close();
			
			io.copy(aFile, aDest);
		}
		finally {
			FileUtil.deltree(aFile);
			FileUtil.deltree(aDest);
		}
	
	}
	
	@Test
	public void testCopy() throws Exception {
		
		File aFile = Files.createTempDir();
		
		File aDest = Files.createTempDir();
		
		try {
			final IndexBulkLoader aLoader = IndexTestUtils.newDiskIndexLoader(aFile);

			DrasatorIndexLoader.load(aLoader, new File(TestEnvironment.projectHome(), "test/data/generated1.ttl"));
	
			Index aIndexToCopy = aLoader.build();
			
			// Unlike the failing case, the source index stays open during the copy and is then
			// compared with the index read back from the destination.
			io.copy(aFile, aDest);
			
			Index aCopy = io.read(aDest);
			
			try {
			
				IndexTestUtils.assertContentsEquals(aIndexToCopy, aCopy);
			
				// The copy read from the destination must take the destination directory's name.
				Assert.assertEquals(aDest.getName(), IndexOptions.name(aCopy.getOptions()));
			}
			finally {
				aIndexToCopy.close();
				aCopy.close();	
			}
		}
		finally {
			FileUtil.deltree(aFile);
			FileUtil.deltree(aDest);
		}
	}
	
	@Test
	public void testCantMigrateOldMem() throws Exception {

		File aFile = new File(TestEnvironment.projectHome(), "test/data/oldMemDb");

		Assert.assertTrue(aFile.exists());
		Assert.assertTrue(aFile.isDirectory());

		//copy to a new temp dir
		File aCopy = Files.createTempDir();
		
		try {
			FileUtils.copyDirectory(aFile, aCopy);
	
			Assert.assertTrue(aCopy.exists());
			Assert.assertTrue(aCopy.isDirectory());
	
			//read the copy
			try {
				io.read(aCopy);
				// Assert.fail throws an AssertionError, which neither catch below intercepts, so a
				// successful read fails the test; only an IndexException with the metadata message
				// passes.
				Assert.fail("Should not be able to read an old, unsupported index.");
			}
			catch (IOException e) {
				Assert.fail("Should not have gotten an IO error trying to read in an old, unsupported index.  Error was: "+e.getMessage());
			}
			catch (IndexException e) {
				Assert.assertTrue(e.getMessage().startsWith("Directory is missing index metadata information, or it is malformed."));
			}
			
			try {
				// Migration must also refuse this directory, reporting it as a persisted memory
				// index.
				io.migrate(aCopy);
				Assert.fail("Should not be able to migrate an old, unsupported index.");
			}
			catch (IOException e) {
				Assert.fail("Should not have gotten an IO error trying to read in an old, unsupported index.  Error was: "+e.getMessage());
			}
			catch (IndexException e) {
				Assert.assertTrue(e.getMessage().startsWith("No metadata found and the existing index appears to be a persisted memory index."));
			}

		}
		finally {
			FileUtil.deleteDir(aCopy);
			aCopy.delete();
		}
	}
	
	@Test
	public void testMigrateVersion203() throws Exception {
		
		File aFile = new File(TestEnvironment.projectHome(), "test/data/diskDb203");
		
		File aCopy = Files.createTempDir();
		
		try {
			FileUtils.copyDirectory(aFile, aCopy);
			
			// The shipped directory is only read, while migration rewrites the temp copy, so the
			// unmigrated index serves as the reference for the content comparison.
			Index aOldIndex = io.read(aFile);
			Index aIndexCopy = null;
			try {
			
				// migrate returns true for this copy; for a directory that needs no migration it
				// returns false, as testNoMigrateIndex checks.
				Assert.assertTrue(io.migrate(aCopy));
				
				aIndexCopy = io.read(aCopy);
			
				IndexTestUtils.assertContentsEquals(aOldIndex, aIndexCopy);
			}
			finally {
				aOldIndex.close();
				if (aIndexCopy != null) {
					aIndexCopy.close();
				}
			}
		}
		finally {
			FileUtils.forceDelete(aCopy);
			aCopy.delete();
		}
		
	}
	
	@Test
	public void testCantBackupVersion203() throws Exception {
		File aFile = new File(TestEnvironment.projectHome(), "test/data/diskDb203");
		
		File aBackupDir = Files.createTempDir();
		
		Index aIdx = io.read(aFile);
		
		try {
			io.backup(aIdx, aBackupDir);
			
			// Any Exception from backup passes the test by returning, and the finally block still
			// runs. The AssertionError from Assert.fail is not an Exception, so a backup that
			// succeeds fails the test.
			Assert.fail("Should not be able to backup old index");
		}
		catch (Exception e) {
			e.printStackTrace();
			
			return;
		}
		finally {
			FileUtils.forceDelete(aBackupDir);
			aIdx.close();
		}
	}
	
	@Ignore("Disabled since we don't support this version anymore")
	@Test
	public void testMigrateVersionZeroDisk() throws Exception {

		File aFile = new File(TestEnvironment.projectHome(), "test/data/oldDiskDb");

		Assert.assertTrue(aFile.exists());
		Assert.assertTrue(aFile.isDirectory());
		Assert.assertTrue(new File(aFile, "data").exists());
		
		//copy to a new temp dir
		File aCopy = Files.createTempDir();

		try {
			FileUtils.copyDirectory(aFile, aCopy);
	
			Assert.assertTrue(aCopy.exists());
			Assert.assertTrue(aCopy.isDirectory());
			Assert.assertTrue(new File(aCopy, "data").exists());
	
			//read the copy
			try {
				// Before migration, reading may fail with the missing-metadata IndexException;
				// that case is accepted, while an IOException fails the test.
				io.read(aCopy);
			}
			catch (IOException e) {
				Assert.fail("Should not have gotten an IO error trying to read in an old, unsupported index.  Error was: "+e.getMessage());
			}
			catch (IndexException e) {
				Assert.assertTrue(e.getMessage().startsWith("Directory is missing index metadata information, or it is malformed."));
			}
			
			Assert.assertTrue(io.migrate(aCopy));
	
			//okay migrated, read it
			Index aIndexCopy = io.read(aCopy);
	
			// After migration the copy must contain an index.metadata file, and further down it
			// must no longer contain the data subdirectory.
			Assert.assertTrue(new File(aCopy, "index.metadata").exists());
	
			DiskDirectory aDir = new DiskDirectory(new File(aFile, "data"), new ChannelFile.Factory());
	
			com.selrobex.drasator.metadata.Metadata aOpts = DiskOptions.diskDefault("testMigrate", aDir.getRootDir());
			aOpts.set(DiskOptions.PAGESIZE, 8192);
			aOpts.set(DiskOptions.FILESIZE, 33554432L);
	
			MappingDictionary aDict = null;
			Index aOldIndex = null;
	
			IndexTestUtils.assertContentsEquals(aOldIndex, aIndexCopy);
	
			Assert.assertTrue(aCopy.exists());
			Assert.assertTrue(aCopy.isDirectory());
			Assert.assertFalse(new File(aCopy, "data").exists());
	
			String aQuery = "select ?p where { <urn:s> ?p ?o }";
	
			IndexConnection aNewConn = aIndexCopy.openConnection();
			IndexConnection aOldConn = aOldIndex.openConnection();
			
			try {
				Query<TupleQueryResult> aNewQuery = new DefaultQueryFactory(ConnectableIndex.of(aNewConn)).createQuery(aQuery, "tag:drasator:api:");
				Query<TupleQueryResult> aOldQuery = new DefaultQueryFactory(ConnectableIndex.of(aOldConn)).createQuery(aQuery, "tag:drasator:api:");
	
				MutableTupleQueryResult aNewQueryResult = new MutableTupleQueryResult(aNewQuery.execute());
				MutableTupleQueryResult aOldQueryResult = new MutableTupleQueryResult(aOldQuery.execute());
	
				Assert.assertTrue(aNewQueryResult.hasNext());
				Assert.assertTrue(aOldQueryResult.hasNext());
	
				Assert.assertTrue(QueryResults.equals(aNewQueryResult, aOldQueryResult));
			}
			finally {
				aNewConn.close();
				aOldConn.close();
			}
		}
		finally {
			FileUtil.deleteDir(aCopy);
			aCopy.delete();
		}
	}
	
	@Test
	public void testNoMigrateIndex() throws Exception {
		File aFile = new File(TestEnvironment.projectHome(), "test/data/diskDb210");
		
		Assert.assertTrue(aFile.exists());
		
		Assert.assertTrue(aFile.isDirectory());
		
		// This index needs no migration, so migrate returns false and the directory must still
		// open and close normally.
		Assert.assertFalse(io.migrate(aFile));
		
		io.read(aFile).close();
	}
}
