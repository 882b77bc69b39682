package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * <p>Common Functionality for backups</p>
 *
 *
 */
public final class Backups {

	private Backups() {
		throw new AssertionError();
	}

	/**
	 * Create a sink which will write out the backup to the specified location as a directory.
	 * 
	 * @param theDir the directory which will contain the backup.  The directory <strong>must be empty</strong>.
	 * @return the sink for creating backups
	 * @throws FileNotFoundException 
	 */
	public static Backup.BackupSink toDirectory(final File theDir) throws FileNotFoundException {

		Preconditions.checkNotNull(theDir, "backup directory cannot be null");
		if (!theDir.exists()) {
			throw new FileNotFoundException("Backup directory does not exist");
		}
		Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");
		// The emptiness check keeps existing files from mixing into keys() of the resulting
		// backup.
		Preconditions.checkArgument(theDir.listFiles().length == 0, "Backup directory must be empty.");
		
		return new FileBackupSink(theDir);
	}

	/**
	 * Return backups contained in the specified directory.
	 * 
	 * @param theDir the directory
	 * @return the backups
	 * @throws FileNotFoundException 
	 */
	public static Backup fromDirectory(final File theDir) throws FileNotFoundException {

		Preconditions.checkNotNull(theDir, "backup directory cannot be null");
		if (!theDir.exists()) {
			throw new FileNotFoundException("Backup directory does not exist");
		}
		Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");

		return new FileBackup(theDir);
	}

	/**
	 * Return an {@link InputStream} representation of the backup.  {@link #fromStream(InputStream)} can be used to convert the
	 * stream back to a backup.
	 * 
	 * <p>
	 * This is a relatively expensive operation, due to how it is implemented.
	 * </p>
	 * 
	 * @param theBackup the backup to be converted
	 * @return input stream representation of the backup
	 * @throws IOException 
	 * @see #fromStream(InputStream)
	 */
	public static InputStream toStream(final Backup theBackup) throws IOException {
		final List<String> aKeys = theBackup.keys();
		// Slot 0 holds the header and slots 1..n hold the bodies, so slot i carries key i-1.
		final ByteSource[] aSources = new ByteSource[aKeys.size() + 1];
		ByteArrayDataOutput aBytes = ByteStreams.newDataOutput();
		// Header layout: a long key count, then for each key a writeUTF name and a long length.
		// Example: keys "a" (3 bytes) and "bc" (5 bytes) give a header of 8 + 11 + 12 = 31 bytes,
		// followed by 8 body bytes.
		aBytes.writeLong(aKeys.size());
		for (int i = 1; i < aSources.length; i++) {
			String aKey = aKeys.get(i -1);
			aSources[i] = theBackup.get(aKey);
			aBytes.writeUTF(aKey);
			// Each declared size must equal the bytes the source later yields. fromStream cuts
			// bodies purely by these lengths.
			aBytes.writeLong(aSources[i].size());
		}
		aSources[0] = ByteSource.wrap(aBytes.toByteArray());
		return ByteSource.concat(aSources).openStream();
	}

	/**
	 * Create backup from the input stream
	 * 
	 * @param theStream 
	 * @return backup. Cannot be {@code null}.
	 * @throws IOException 
	 */
	public static Backup fromStream(final InputStream theStream) throws IOException {
		final DataInputStream aDataStream = new DataInputStream(theStream);
		try {
			long aKeyCount = aDataStream.readLong();
			List<Pair<String, Long>> aSources = Lists.newArrayList();
			// The whole header is read before any body, mirroring toStream.
			for (int i = 0; i < aKeyCount; i++) {
				String aKey = aDataStream.readUTF();
				long aLength = aDataStream.readLong();
				aSources.add(Pair.create(aKey, aLength));
			}
			// A fresh temp directory is empty, so the check in toDirectory passes.
			File aDir = Files.createTempDir();
			Backup.BackupSink aSink = toDirectory(aDir);
			for (Pair<String, Long> aPair : aSources) {
				String aKey = aPair.first;
				long aLength = aPair.second;
				// limit() stops each key at its declared length, so the next read begins at the
				// next body.
				aSink.get(aKey).writeFrom(ByteStreams.limit(theStream, aLength));
			}
			return aSink.createBackup();
		}
		finally {
			// The caller's stream is closed on both success and failure.
			theStream.close();
		}
	}
	
	public static Backup.BackupSink toPipedStream(final PipedInputStream theInputStream) throws IOException {
		return StreamingBackups.send(theInputStream);
	}

	public static Backup fromStream2(final InputStream theInput) throws IOException {
		return StreamingBackups.receive(theInput);
	}

	/**
	 * Backup the provided metadata
	 *
	 * @param theMetadata
	 * @param theSink
	 */
	public static void backup(final Metadata theMetadata, final ByteSink theSink) throws IOException {
		try (OutputStream aMetaOut = theSink.openStream()) {
			MetadataIO.writeBytes(theMetadata, ByteWriters.asByteWriter(aMetaOut));
			aMetaOut.flush();
		}
	}

	/**
	 * Restore the metadata specified in the provided source.
	 * 
	 * @param theMetaSource
	 * @return the restored metadata
	 * @throws IOException
	 */
	public static Metadata restore(final ByteSource theMetaSource) throws IOException {
		try (InputStream aMetaStream = theMetaSource.openStream()) {
			return MetadataIO.readBytes(ByteReaders.of(aMetaStream, theMetaSource.size()));
		}
		catch (InvalidClassException theE) {
			// replace an outdated serial version id that follows the bytes "gURI" and read again
			byte[] aBytes = theMetaSource.read();
			int aIdx = Bytes.indexOf(aBytes, Longs.toByteArray(1415298725077989144L));
			// When the old id is absent, the original exception is rethrown unchanged.
			if (aIdx == -1) {
				throw theE;
			}
			while (aIdx != -1) {
				if (aIdx > 4 && aBytes[aIdx - 4] == (byte) 'g' && aBytes[aIdx - 3] == (byte) 'U'
				    && aBytes[aIdx - 2] == (byte) 'R' && aBytes[aIdx - 1] == (byte) 'I') {
					byte[] aNewId = Longs.toByteArray(8492682135904384990L);
					System.arraycopy(aNewId, 0, aBytes, aIdx, aNewId.length);
				}
				int aNext = Bytes.indexOf(Arrays.copyOfRange(aBytes, aIdx + 1, aBytes.length), Longs.toByteArray(1415298725077989144L));
				aIdx = aNext == -1 ? -1 : aIdx + 1 + aNext;
			}

			// The patch swaps one 8-byte long for another, so the original size still holds.
			return MetadataIO.readBytes(ByteReaders.of(new ByteArrayInputStream(aBytes), theMetaSource.size()));
		}
	}
	
	/**
	 * Rejects keys that resolve to the directory itself or outside it, such as "" or "../x". A
	 * canonicalization failure becomes IllegalArgumentException.
	 */
	private static File resolveKey(final File theDir, final String theKey) {
		final File aFile = new File(theDir, theKey);
		try {
			final File aBase = theDir.getCanonicalFile();
			final File aTarget = aFile.getCanonicalFile();
			if (aTarget.equals(aBase) || !aTarget.toPath().startsWith(aBase.toPath())) {
				throw new IllegalArgumentException("Invalid backup key: " + theKey);
			}
		}
		catch (IOException theE) {
			throw new IllegalArgumentException("Invalid backup key: " + theKey, theE);
		}
		return aFile;
	}

	private static final class FileBackupSink implements Backup.BackupSink {

		private final File mDir;
		private boolean mCreated = false;
		
		private FileBackupSink(final File theDir) {
			mDir = theDir;
		}

		@Override
		public Backup createBackup() {
			// A sink yields at most one backup. The second call throws IllegalStateException.
			Preconditions.checkState(!mCreated, "Cannot create multiple backups from the same sink");
			
			mCreated = true;
			return new FileBackup(mDir);
		}

		@Override
		public ByteSink get(final String theKey) {
			return Files.asByteSink(resolveKey(mDir, theKey));
		}
		
		@Override
		public String toString() {
			return mDir.toString();
		}
	}

	private static final class FileBackup implements Backup {

		private final File mBackupDir;

		private boolean mIsDisposed = false;
		
		private FileBackup(final File theBackupDir) {
			mBackupDir = theBackupDir;
		}
		
		@Override
		public String toString() {
			return String.format("Backup(%s)", mBackupDir);
		}

		
		@Override
		public List<String> keys() {
			// Keys are the file names in the directory, in whatever order the file system lists
			// them.
			return Arrays.asList(mBackupDir.list());
		}

		@Override
		public void dispose() throws IOException {
			// Repeated calls are no-ops. The first call deletes the whole directory.
			if (!mIsDisposed) {
				mIsDisposed = true;
				FileUtils.forceDelete(mBackupDir);
			}
		}

		@Override
		public ByteSource get(final String theKey) {
			File aFile = resolveKey(mBackupDir, theKey);
			if (!aFile.exists()) {
				throw new IllegalArgumentException("Unknown key, data does not exist: " + theKey);
			}
			return Files.asByteSource(aFile);
		}
	}
}
