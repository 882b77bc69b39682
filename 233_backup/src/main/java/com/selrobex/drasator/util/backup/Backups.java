package com.selrobex.drasator.util.backup;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.backup.Backup.BackupSink;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupRepository;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static com.selrobex.common.io.ByteWriters.asByteWriter;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.apache.commons.io.FileUtils.forceDelete;

/**
 * Backup utility operations.
 */
public final class Backups {

    private Backups() {
        throw new AssertionError();
    }

    public static BackupRepository repositoryFromUrl(String theUrl) {
        try {
            URI aURI = new URI(theUrl);
            if (aURI.getScheme() == null || "file".equalsIgnoreCase(aURI.getScheme())) {
                return new FileBackupRepository(new File(aURI.getPath()));
            }
            else if ("s3".equalsIgnoreCase(aURI.getScheme())) {
                S3BackupInfo aS3Info = new S3BackupInfo(aURI);
                return new S3BackupRepository(aS3Info);
            }
            else {
                throw new DrasatorException(String.format("%s is not a supported backup repository scheme", aURI.getScheme()));
            }
        }
        catch (URISyntaxException aUriEx) {
            throw new DrasatorException("The URL to the backup is not properly formed");
        }
    }

    /**
     * Opens a backup sink which writes the backup data into the given empty directory.  The caller can create a backup
     * from this sink once the backup data is written.
     */
    public static BackupSink toDirectory(File theDir) throws FileNotFoundException {
        // The directory must already exist, be a directory and be empty. FileBackup.keys() lists
        // every entry in the directory, and dispose() deletes all of it, so leftover files would
        // become backup keys and be deleted with it.
        checkNotNull(theDir, "backup directory cannot be null");
        if (!theDir.exists()) {
            throw new FileNotFoundException("Backup directory does not exist");
        }
        checkArgument(theDir.isDirectory(), "File backup must be a directory");
        checkArgument(theDir.listFiles().length == 0, "Backup directory must be empty.");

        return new FileBackupSink(theDir);
    }


    /**
     * Return an object which will provide access to a restorable backup.
     *
     * @param theDir the directory which holds the backup
     * @return a backup for this path
     * @throws FileNotFoundException if the directory does not exist
     */
    public static Backup fromDirectory(File theDir) throws FileNotFoundException {
        // Unlike toDirectory, the directory need not be empty; its existing entries become the
        // backup keys.
        checkNotNull(theDir, "backup directory cannot be null");
        if (!theDir.exists()) {
            throw new FileNotFoundException("Backup directory does not exist");
        }
        checkArgument(theDir.isDirectory(), "File backup must be a directory");

        return new FileBackup(theDir);
    }

    /**
     * Given a url <code>theBackupLocation</code> this method returns a {@link Backup} to the location.  The protocol
     * of the location is used to determine where the backup is.
     * @param theBackupLocation the url of the backup
     * @return the backup location for the url, the protocol of which is inferred from the given location.
     * @throws DrasatorException thrown if the backup location is not valid
     * @throws FileNotFoundException if a file backup directory does not exist
     * @see {@link FileBackup}
     * @see {@link S3Backup}
     */
    public static Backup backupFromLocation(String theBackupLocation) throws DrasatorException, FileNotFoundException {
        // The S3 scheme is checked first and needs a non-empty bucket. A missing scheme or "file"
        // is treated as a local directory, and any other scheme is rejected.
        try {
            URI aUrl = new URI(theBackupLocation);
            String aScheme = aUrl.getScheme();
            String aPath = aUrl.getPath();
            if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
                S3BackupInfo aS3Info = new S3BackupInfo(aUrl);
                String aBucket = aS3Info.getBucket();
                if (aBucket == null || aBucket.equals("")) {
                    throw new DrasatorException("A bucket for backup must be set");
                }
                return new S3Backup(aS3Info);
            } else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
                return fromDirectory(new File(aPath));
            } else {
                throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));
            }
        }
        catch (URISyntaxException aEx) {
            throw new DrasatorException("The restore URL is not valid", aEx);
        }
    }

    /**
     * @param scheme the scheme of a backup location
     * @return true if the scheme is null or the S3 scheme
     */
    public static boolean isReplicatedScheme(String scheme) {
        // A null scheme counts as replicated, but an explicit "file" scheme does not.
        if (scheme == null) {
            return true;
        }
        else if (S3Backup.SCHEME.equalsIgnoreCase(scheme)) {
            return true;
        }
        return false;
    }

    /**
     * Opens a backup sink from a pipe, where every object written to this sink will be a serialized
     * backup piece which can be read back from the other side of the pipe.
     *
     * @param theInputStream The side of the pipe where the backup data is read _to_
     * @return A sink which can be used to create a backup fed on the backup data written to the output side of the pipe.
     * @throws IOException thrown if there's an exception on the backup
     */
    public static BackupSink toPipedStream(final PipedInputStream theInputStream) throws IOException {
        return StreamingBackups.send(theInputStream);
    }

    /**
     * Opens a backup read from the provided stream.
     *
     * @param theInput the stream the backup data is read _from_
     * @return A backup representation of the given stream
     * @throws IOException if the stream cannot be read
     */
    public static Backup fromStream2(InputStream theInput) throws IOException {
        return StreamingBackups.receive(theInput);
    }

    /**
     * Backup the metadata of a database into an output stream.
     */
    public static void backup(Metadata theMetadata, ByteSink theSink) throws IOException {
        // The try-with-resources block closes the sink stream after the flush, including when the
        // metadata write fails.
        try (OutputStream aMetaOut = theSink.openStream()) {
            MetadataIO.writeBytes(theMetadata, asByteWriter(aMetaOut));
            aMetaOut.flush();
        }
    }

    /**
     * Returns a representation of <code>theBackup</code> where all the paths are prefixed with <code>thePrefix</code>
     *
     * @param theBackup the backup to wrap
     * @param thePrefix a prefix on the backup paths
     * @return a backup exposing only the prefixed keys, with the prefix removed
     */
    public static Backup prefixed(final Backup theBackup, final String thePrefix) {
        // The view maps keys both ways. get prepends the prefix, and keys() keeps only prefixed
        // keys and strips the prefix. For example, with prefix "db1/", the stored key "db1/meta"
        // is listed as "meta", and get("meta") reads "db1/meta".
        return new Backup() {
            @Override
            public ByteSource get(final String theKey) {
                return theBackup.get(thePrefix + theKey);
            }

            @Override
            public List<String> keys() {
                return theBackup.keys()
                                .stream()
                                .filter((key) -> key.startsWith(thePrefix))
                                .map((key) -> key.substring(thePrefix.length()))
                                .collect(Collectors.toList());
            }

            // This does nothing, so disposing the view never deletes the wrapped backup; whoever
            // owns theBackup must dispose it.
            @Override
            public void dispose() throws IOException {
            }
        };
    }

    /**
     * Returns a representation of <code>theBackupSink</code> where the backup data is prefixed with <code>thePrefix</code>
     *
     * @param theBackupSink the sink for creating backups
     * @param thePrefix a prefix on the backup paths
     * @return a sink where the backup output is prefixed
     */
    public static BackupSink prefixed(final BackupSink theBackupSink, final String thePrefix) {
        return new BackupSink() {
            @Override
            public ByteSink get(final String theKey) throws IOException {
                return theBackupSink.get(thePrefix + theKey);
            }

            @Override
            public Backup createBackup() throws IOException {
                // The created backup is wrapped with the same prefix, so keys written through this
                // sink read back under their unprefixed names.
                return Backups.prefixed(theBackupSink.createBackup(), thePrefix);
            }
        };
    }

    /**
     * Reads the metadata from a backup.
     */
    public static Metadata restore(ByteSource theMetaSource) throws IOException {
        // The first attempt streams directly. The byte-level repair below runs only when
        // deserialization fails with InvalidClassException.
        try {
            try (InputStream aMetaStream = theMetaSource.openStream()) {
                return MetadataIO.readBytes(ByteReaders.of(aMetaStream, theMetaSource.size()));
            }
        }
        catch (InvalidClassException e) {
            // try to repair the serialVersionUID in the stream
            byte[] aBytes = theMetaSource.read();
            // Longs.toByteArray is big-endian, which is the byte order Java serialization uses to
            // write a serialVersionUID, so this finds the old identifier as it is stored in the
            // stream.
            int aIdx = Bytes.indexOf(aBytes, Longs.toByteArray(1415298725077989144L));
            if (aIdx != -1) {
                while (aIdx != -1) {
                    // Only a match that directly follows the four bytes 'g', 'U', 'R', 'I' is
                    // rewritten. The new identifier is also eight bytes, so the array length and
                    // the size passed below stay the same.
                    if (aIdx >= 4
                        && aBytes[aIdx - 4] == 'g'
                        && aBytes[aIdx - 3] == 'U'
                        && aBytes[aIdx - 2] == 'R'
                        && aBytes[aIdx - 1] == 'I') {

                        byte[] aNewId = Longs.toByteArray(8492682135904384990L);
                        System.arraycopy(aNewId, 0, aBytes, aIdx, aNewId.length);
                    }
                    int aNext = Bytes.indexOf(Arrays.copyOfRange(aBytes, aIdx + 1, aBytes.length), Longs.toByteArray(1415298725077989144L));
                    aIdx = aNext == -1 ? -1 : aIdx + 1 + aNext;
                }
                return MetadataIO.readBytes(ByteReaders.of(new ByteArrayInputStream(aBytes), theMetaSource.size()));
            }
            else {
                // If the old identifier is not present, the repair cannot help and the original
                // exception is rethrown.
                throw e;
            }
        }
    }


    /**
     * Writes each key as a file directly under the directory. A key containing a separator needs
     * its subdirectory to exist already, because no parent directories are created.
     */
    private static final class FileBackupSink implements BackupSink {

        private final File mDir;

        private boolean mCreated=false;

        private FileBackupSink(File theDir) {
            mDir = theDir;
        }

        @Override
        public Backup createBackup() {
            // Only one backup may be created from a sink; a second call fails with
            // IllegalStateException.
            checkState(!mCreated, "Cannot create multiple backups from the same sink");
            mCreated = true;
            return new FileBackup(mDir);
        }

        @Override
        public ByteSink get(String theKey) {
            return Files.asByteSink(new File(mDir, theKey));
        }

        @Override
        public String toString() {
            return mDir.toString();
        }
    }

    private static final class FileBackup implements Backup {

        private final File mBackupDir;

        private boolean mIsDisposed = false;

        private FileBackup(File theBackupDir) {
            mBackupDir = theBackupDir;
        }

        @Override
        public String toString() {
            return String.format("Backup(%s)", mBackupDir);
        }

        @Override
        public List<String> keys() {
            // Only the direct entries of the directory are listed; nested paths are not walked.
            return Arrays.asList(mBackupDir.list());
        }

        @Override
        public void dispose() throws IOException {
            // Repeated calls do nothing. The first call deletes the whole directory and its
            // contents.
            if (!mIsDisposed) {
                mIsDisposed = true;
                forceDelete(mBackupDir);
            }
        }

        @Override
        public ByteSource get(String theKey) {
            File aFile = new File(mBackupDir, theKey);
            // A missing key fails here at lookup, not later when the source is opened.
            if (!aFile.exists()) {
                throw new IllegalArgumentException("Unknown key, data does not exist: " + theKey);
            }
            return Files.asByteSource(aFile);
        }
    }
}
