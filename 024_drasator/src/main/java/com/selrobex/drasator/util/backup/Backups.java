/*
 * Turns backup locations into repositories, readable backups or writable sinks, and serializes
 * metadata to and from byte streams. A URI's scheme picks among a local directory, S3, Google
 * Cloud and Azure, where Azure is matched against a scheme and host taken from the supplied
 * options. Directory backups are read through FileBackup, which treats every file in one directory
 * as a key, and written through FileBackupSink, which hands out one FileBackup per sink. The
 * prefixed wrappers let several logical backups share one store by adding a key prefix on write
 * and stripping it on read.
 */
package com.selrobex.drasator.util.backup;

import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackup;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupInfo;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupRepository;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackup;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupInfo;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupRepository;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupRepository;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A collection of utility methods for working with {@link Backup}
 *
 */
public final class Backups {
	
	/**
	 * Throws so that even reflective instantiation fails; the class holds only static helpers.
	 */
	private Backups() {
		throw new AssertionError();
	}
	
	/**
	 * No scheme or "file" gives a local directory. The S3 and Google Cloud schemes are fixed.
	 * Azure is matched against the configured scheme and host. Anything else, or malformed syntax,
	 * throws DrasatorException.
	 */
	public static BackupRepository repositoryFromUrl(String backupUrl, OptionFunction backupOptions) {
		try {
			URI aURI = new URI(backupUrl);
			if (aURI.getScheme() == null || "file".equalsIgnoreCase(aURI.getScheme())) {
				// Only the URI path is used, so a relative location such as "backups/x" becomes a
				// File relative to the working directory, and any query or fragment is dropped.
				return new FileBackupRepository(new File(aURI.getPath()));
			} else if (S3Backup.SCHEME.equalsIgnoreCase(aURI.getScheme())) {
				S3BackupInfo aS3Info = new S3BackupInfo(aURI);
				return new S3BackupRepository(aS3Info);
			} else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aURI.getScheme())) {
				GoogleCloudBackupInfo aInfo = new GoogleCloudBackupInfo(aURI);
				return new GoogleCloudBackupRepository(aInfo);
			} else if (AzureStorageBackup.isSupportedScheme(aURI, backupOptions.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME), backupOptions.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))) {
				AzureStorageBackupInfo aInfo = new AzureStorageBackupInfo(aURI);
				return new AzureStorageBackupRepository(aInfo);
			} else {
                throw new DrasatorException(String.format("%s is not a supported backup repository scheme", aURI.getScheme()));
			}
		}
		catch (URISyntaxException aUriEx) {
			throw new DrasatorException("The URL to the backup is not properly formed");
		}
	}

	/**
	 * Returns a sink writing into an existing, empty directory; a missing directory gives
	 * FileNotFoundException, while a non-directory or non-empty one gives IllegalArgumentException
	 * from Preconditions, checked in that order.
	 */
	public static Backup.BackupSink toDirectory(File theBackupDir) throws IOException {
		Preconditions.checkNotNull(theBackupDir, "backup directory cannot be null");

		if (!theBackupDir.exists()) {
			throw new FileNotFoundException("Backup directory does not exist");
		}

		Preconditions.checkArgument(theBackupDir.isDirectory(), "File backup must be a directory");
		// Requiring emptiness keeps leftover files from showing up as keys when FileBackup later
		// lists the directory.
		Preconditions.checkArgument(Files2.isDirectoryEmpty(theBackupDir.toPath()), "Backup directory must be empty.");

		return new FileBackupSink(theBackupDir);
	}

	/**
	 * Loads a {@code Backup} which exists in the provided {@code File}
	 *
	 * @param theBackupDir the directory of a backup
	 * @return the backup in the directory
	 * @throws FileNotFoundException if the directory does not exist
	 */
	public static Backup fromDirectory(File theBackupDir) throws FileNotFoundException {
		Preconditions.checkNotNull(theBackupDir, "backup directory cannot be null");

		if (!theBackupDir.exists()) {
			throw new FileNotFoundException("Backup directory does not exist");
		}

		// Unlike toDirectory, existing contents are allowed here since they are the backup being
		// read.
		Preconditions.checkArgument(theBackupDir.isDirectory(), "File backup must be a directory");

		return new FileBackup(theBackupDir);
	}
	
	
	/**
	 * Resolves a location to a readable backup, checking S3, Google Cloud and Azure before local
	 * files, whereas repositoryFromUrl checks local files first; the cloud cases reject a null or
	 * empty bucket or container up front.
	 */
	public static Backup backupFromLocation(String theBackupLocation, OptionFunction backupOptions) throws DrasatorException, FileNotFoundException {
		
		try {
			URI aUrl = new URI(theBackupLocation);
			String aScheme = aUrl.getScheme();
			String aPath = aUrl.getPath();
			if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
				S3BackupInfo aS3Info = new S3BackupInfo(aUrl);
				String aBucket = aS3Info.getBucket();
				if (aBucket != null && !aBucket.equals("")) {
					return new S3Backup(aS3Info);
				} else {
					throw new DrasatorException("A bucket for backup must be set");
				}
			} else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)) {
				GoogleCloudBackupInfo aInfo = new GoogleCloudBackupInfo(aUrl);
				String aBucket = aInfo.getBucket();
				if (aBucket != null && !aBucket.equals("")) {
					return new GoogleCloudBackup(aInfo);
				} else {
					throw new DrasatorException("A bucket for backup must be set");
				}
			} else if (AzureStorageBackup.isSupportedScheme(aUrl, backupOptions.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME), backupOptions.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))) {
				AzureStorageBackupInfo aInfo = new AzureStorageBackupInfo(aUrl);
				String aContainer = aInfo.getContainer();
				if (aContainer != null && !aContainer.equals("")) {
					return new AzureStorageBackup(aInfo);
				} else {
					throw new DrasatorException("A container for backup must be set");
				}
			} else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
				// Goes through fromDirectory, so a missing or non-directory path fails here rather
				// than on first read; no emptiness check applies.
				return fromDirectory(new File(aPath));
			}
			else {
				throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));				
			}
		}
		catch (URISyntaxException aEx) {
			throw new DrasatorException("The restore URL is not valid", aEx);				
		}
	}
	
	/**
	 * Only a location without a scheme counts. An explicit "file:" URI returns false. Any parse
	 * failure is wrapped in DrasatorException.
	 */
	public static boolean isFileBackup(String theBackupLocation) throws DrasatorException
	{
		try {
			 URI aUrl = new URI(theBackupLocation);
			 String aScheme = aUrl.getScheme();
			 return aScheme==null;
		} catch (Exception e) {
			throw new DrasatorException(e);
		}
	}
	
	public static boolean isReplicatedScheme(String theBackupLocation, final String theReplicatedScheme) throws DrasatorException {
		try {
			URI aUri = new URI(theBackupLocation);
			if (aUri.getScheme() != null) {
				return aUri.getScheme().equalsIgnoreCase(theReplicatedScheme);
			}
		}
		catch (URISyntaxException aBadUrl) {
			throw new DrasatorException(String.format("The URL %s is not valid", theBackupLocation), aBadUrl);
		}
		
		return "file".equalsIgnoreCase(theReplicatedScheme);	
	}

	/**
	 * Creates a {@code BackupSink} which sends a backup over the provided {@code PipedInputStream}.
	 * @throws IOException
	 */
	public static Backup.BackupSink toPipedStream(PipedInputStream theInputStream) throws IOException {
		return StreamingBackups.send(theInputStream);
	}

	/**
	 * Returns a backup from the provided {@code InputStream}
	 */
	public static Backup fromStream2(InputStream theInput) throws IOException {
		return StreamingBackups.receive(theInput);
	}

	/**
	 * Writes a backup of the provided {@code Metadata} to {@code theSink}.
	 * 
	 * @throws IOException
	 */
	public static void backup(final Metadata theMetadata, final ByteSink theSink) throws IOException {
		// The stream is closed on exit whether or not the write succeeds.
		try (OutputStream aMetaOut = theSink.openStream()) {
			MetadataIO.writeBytes(theMetadata, ByteWriters.asByteWriter(aMetaOut));
			aMetaOut.flush();
		}
	}

	/**
	 * Wraps a {@code Backup} so that only its keys starting with {@code thePrefix} are visible, with the
	 * prefix removed; lookups add the prefix back in front of the key.
	 */
	public static Backup prefixed(final Backup theBackup, final String thePrefix) {
		return new Backup() {

			@Override
			public ByteSource get(final String theKey) {
				// Lookups add the prefix back, so get("meta") with prefix "p1/" reads key
				// "p1/meta" from the wrapped backup.
				return theBackup.get(thePrefix + theKey);
			}

			@Override
			public List<String> keys() {
				// Keys outside the prefix are hidden; with prefix "p1/", keys "p1/meta" and
				// "p2/meta" yield just "meta".
				return theBackup.keys()
				                .stream()
				                .filter(key -> key.startsWith(thePrefix))
				                .map(key -> key.substring(thePrefix.length()))
				                .collect(Collectors.toList());
			}

			// Does nothing, so disposing this view leaves the wrapped backup and its data in
			// place.
			@Override
			public void dispose() throws IOException {
			}
		};
	}

	/**
	 * Adds a prefix in front of any key of the provided {@code BackupSink}
	 */
	public static Backup.BackupSink prefixed(final Backup.BackupSink theBackupSink, final String thePrefix) {
		return new Backup.BackupSink() {

			@Override
			public ByteSink get(final String theKey) throws IOException {
				return theBackupSink.get(thePrefix + theKey);
			}

			@Override
			public Backup createBackup() throws IOException {
				// The backup made from the sink is wrapped with the same prefix, so keys written
				// through this sink read back under their unprefixed names.
				return Backups.prefixed(theBackupSink.createBackup(), thePrefix);
			}

			@Override
			public File getTarget() {
				// Target and location pass through unchanged; the prefix affects keys only.
				return theBackupSink.getTarget();
			}

			@Override
			public String getTargetLocation() {
				return theBackupSink.getTargetLocation();
			}
		};
	}

	/**
	 * Loads a {@code Metadata} from the provided {@code ByteSource}. Assumes that the
	 * metadata is the only data in the provided source.
	 *
	 * @throws IOException
	 */
	public static Metadata restore(final ByteSource theMetaSource) throws IOException {
		// The whole source size is handed to the reader along with the stream, which matches the
		// requirement that the source holds nothing but the metadata; the stream is closed on
		// exit.
		try (InputStream aMetaStream = theMetaSource.openBufferedStream()) {
			return MetadataIO.readBytes(ByteReaders.of(aMetaStream, theMetaSource.size()));
		}
	}

	/**
	 * Writes each key as a file directly inside one directory and allows a single createBackup
	 * call per instance.
	 */
	private static final class FileBackupSink implements Backup.BackupSink {

		private final File mDir;
		/**
		 * Flips to true on the first createBackup, after which further calls fail with
		 * IllegalStateException.
		 */
		private boolean mCreated = false;

		private FileBackupSink(File theDir) {
			mDir = theDir;
		}

		@Override
		public Backup createBackup() {
			Preconditions.checkState(!mCreated, "Cannot create multiple backups from the same sink");

			mCreated = true;

			return new FileBackup(mDir);
		}

		@Override
		public File getTarget() {
			return mDir;
		}

		@Override
		public String getTargetLocation() {
			return mDir.getAbsolutePath();
		}

		@Override
		public ByteSink get(String theKey) {
			// Each key maps to a file of the same name in mDir, created or overwritten when the
			// sink is opened.
			return MoreFiles.asByteSink(new File(mDir, theKey).toPath());
		}

		@Override
		public String toString() {
			return mDir.toString();
		}
	}

	/**
	 * Reads a backup laid out as one file per key in a directory; disposing it deletes that
	 * directory with all its contents.
	 */
	public static final class FileBackup implements Backup {

		private final Path mBackupDir;
		/**
		 * Guards dispose so the recursive delete runs at most once per instance.
		 */
		private boolean mIsDisposed = false;

		public FileBackup(File theBackupDir) {
			mBackupDir = theBackupDir.toPath();
		}

		@Override
		public String toString() {
			return String.format("Backup(%s)", mBackupDir);
		}

		@Override
		public List<String> keys() {
			try {
				// Only direct children are listed, each by file name alone, matching how
				// FileBackupSink names keys; an I/O failure is rethrown unchecked since keys()
				// declares no checked exception.
				return MoreFiles.listFiles(mBackupDir).stream()
				                .map(Path::getFileName)
				                .map(Path::toString)
				                .collect(Collectors.toList());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void dispose() throws IOException {
			if (!mIsDisposed) {
				// The flag is set before deleting, so a failed delete is not retried by a later
				// dispose call.
				mIsDisposed = true;

				Files2.deleteRecursively(mBackupDir);
			}
		}

		@Override
		public ByteSource get(final String theKey) {
			Path aFile = mBackupDir.resolve(theKey);

			// A missing key fails immediately with IllegalArgumentException instead of yielding a
			// source that would fail only when opened.
			if (Files.notExists(aFile)) {
				throw new IllegalArgumentException("Unknown key, data does not exist: " + theKey);
			}

			return MoreFiles.asByteSource(aFile);
		}
	}
}
