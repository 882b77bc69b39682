package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Preconditions2;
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

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Contains static utility methods for creating {@link com.selrobex.drasator.util.backup.Backup} and
 * {@link com.selrobex.drasator.util.backup.Backup.BackupSink backup sinks}.
 * 
 */
@SuppressWarnings("deprecation")
public final class Backups {

	/**
	 * Static utility holder; this blocks even reflective instantiation.
	 */
	private Backups() {
		throw new AssertionError();
	}

	public static Backup.BackupSink toDirectory(final File theDir) throws FileNotFoundException {
		Preconditions.checkNotNull(theDir, "backup directory cannot be null");
		Preconditions2.check(theDir.exists(), FileNotFoundException.class, "Backup directory does not exist");
		Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");
		// Must be empty so the backup's keys are exactly the entries written through this sink.
		Preconditions.checkArgument(theDir.listFiles().length == 0, "Backup directory must be empty.");

		return new FileBackupSink(theDir);
	}

	public static Backup fromDirectory(final File theDir) throws FileNotFoundException {
		Preconditions.checkNotNull(theDir, "backup directory cannot be null");
		Preconditions2.check(theDir.exists(), FileNotFoundException.class, "Backup directory does not exist");
		Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");

		return new FileBackup(theDir);
	}

	/**
	 * Returns a portable "byte stream" representation of the given {@link Backup backup} to allow transmitting a backup
	 * over a channel, etc.
	 * 
	 * @param theBackup the backup to represent as a stream
	 * @return an input stream containing a temporary representation of the backup
	 */
	public static InputStream toStream(final Backup theBackup) throws IOException {
		// Stream layout: a long key count, then each key's UTF name and long length, then all data
		// in key order.
		List<String> aKeys = theBackup.keys();

		// Slot 0 holds the header, built only after every entry's size is known.
		ByteSource[] aSources = new ByteSource[aKeys.size() + 1];
		ByteArrayDataOutput aBytes = ByteStreams.newDataOutput();
		aBytes.writeLong(aKeys.size());
		for (int i = 1; i < aSources.length; ++i) {
			final String aKey = aKeys.get(i - 1);
			aSources[i] = theBackup.get(aKey);
			aBytes.writeUTF(aKey);
			aBytes.writeLong(aSources[i].size());
		}

		aSources[0] = ByteSource.wrap(aBytes.toByteArray());

		return ByteSource.concat(aSources).openStream();
	}

	/**
	 * <p>
	 * Returns a backup constructed from the {@link InputStream stream}.
	 * </p>
	 * 
	 * <p>
	 * The given stream will be closed.
	 * </p>
	 * 
	 * @param theStream stream from which the backup should be constructed
	 * @return the backup represented in the stream
	 */
	public static Backup fromStream(final InputStream theStream) throws IOException {
		final DataInputStream aDataStream = new DataInputStream(theStream);

		try {
			final long aKeyCount = aDataStream.readLong();
			final List<Pair<String, Long>> aSources = Lists.newArrayList();

			// The whole header is read before any data, matching the layout toStream writes.
			for (int i = 0; i < aKeyCount; ++i) {
				final String aKey = aDataStream.readUTF();
				final long aLength = aDataStream.readLong();
				aSources.add(Pair.create(aKey, aLength));
			}

			// Data is copied to a fresh temporary directory, so the backup outlives the closed
			// stream.
			final File aDir = Files.createTempDir();
			final Backup.BackupSink aSink = toDirectory(aDir);

			for (final Pair<String, Long> aPair : aSources) {
				final String aKey = aPair.first;
				final long aLength = aPair.second;

				// limit stops each copy at its recorded length so the next copy starts at the next
				// entry; reading theStream directly works because DataInputStream does not read
				// ahead.
				ByteStreams.copy(ByteStreams.limit(theStream, aLength), aSink.get(aKey));
			}

			return aSink.createBackup();
		}
		finally {
			theStream.close();
		}
	}

	/**
	 * Creates a {@link Backup backup} from the given {@link Metadata metadata} and writes it to the given
	 * {@link ByteSink sink}.
	 * 
	 * @param theMetadata metadata to serialize to a backup
	 * @param theSink location where the backup should be written
	 * @throws IOException if an error occurs while writing the backup
	 */
	public static void backup(final Metadata theMetadata, ByteSink theSink) throws IOException {
		final OutputStream aMetaOut = theSink.openStream();
		try {
			MetadataIO.writeBytes(theMetadata, ByteWriters.asByteWriter(aMetaOut));
			aMetaOut.flush();
		}
		finally {
			// Closed in finally so the stream is released even if serialization fails.
			aMetaOut.close();
		}
	}

	/**
	 * Return the {@link Metadata metadata} contained in the backup represented by the given byte source.
	 * 
	 * @param theMetaSource source containing the backup metadata
	 * @return the metadata from the backup
	 */
	public static Metadata restore(final ByteSource theMetaSource) throws IOException {

		final InputStream aMetaStream = theMetaSource.openStream();
		try {
			// The source size tells the reader how many bytes the metadata spans.
			return MetadataIO.readBytes(ByteReaders.of(aMetaStream, theMetaSource.size()));
		}
		finally {
			aMetaStream.close();
		}
	}

	/**
	 * Rejects keys whose canonical path lies outside theDir, such as "../x", so entries stay
	 * inside the backup directory.
	 */
	private static File resolveKey(final File theDir, final String theKey) {
		final File aFile = new File(theDir, theKey);
		try {
			String aDirPath = theDir.getCanonicalPath();
			// The trailing separator stops a sibling like /tmp/backup2 from matching the prefix
			// /tmp/backup.
			if (!aDirPath.endsWith(File.separator)) {
				aDirPath = aDirPath + File.separator;
			}
			if (!aFile.getCanonicalPath().startsWith(aDirPath)) {
				throw new IllegalArgumentException("Invalid backup key: " + theKey);
			}
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Invalid backup key: " + theKey, e);
		}
		return aFile;
	}

	private static final class FileBackupSink implements Backup.BackupSink {
		private final File mDir;
		private boolean mCreated = false;

		private FileBackupSink(File theDir) {
			mDir = theDir;
		}

		@Override
		public Backup createBackup() {
			// One sink yields one backup; a second call throws IllegalStateException.
			Preconditions.checkState(!mCreated, "Cannot create multiple backups from the same sink");
			mCreated = true;
			return new FileBackup(mDir);
		}

		@Override
		public ByteSink get(String theKey) {
			return ByteStreams.asByteSink(Files.newOutputStreamSupplier(resolveKey(mDir, theKey)));
		}

		@Override
		public String toString() {
			return mDir.toString();
		}
	}

	private static final class FileBackup implements Backup {

		private final File mBackupDir;

		private FileBackup(File theBackupDir) {
			mBackupDir = theBackupDir;
		}

		@Override
		public String toString() {
			return String.format("Backup(%s)", mBackupDir);
		}

		@Override
		public List<String> keys() {
			// Keys are the directory's entry names, so any other file placed there also appears as
			// a key.
			return Arrays.asList(mBackupDir.list());
		}

		@Override
		public ByteSource get(String theKey) {
			final File aFile = resolveKey(mBackupDir, theKey);
			// Unknown keys fail here instead of when the returned source is opened.
			if (!aFile.exists()) {
				throw new IllegalArgumentException("Unknown key, data does not exist: " + theKey);
			}
			return Files.asByteSource(aFile);
		}
	}
}
