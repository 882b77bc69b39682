/*
 * Describes a backup archive by its format version, dictionary size, quad order and sortedness,
 * and reads or writes that description as one entry of a Backup. read first tries the single entry
 * written by write. When that entry is absent or unreadable, it rebuilds the values from the older
 * separate version and dictionary-size entries, fixing the order to SPOC and sorted to true.
 * Instances are immutable and are built only through Builder, whose defaults describe a
 * current-version, empty, sorted SPOC backup.
 */
package com.selrobex.drasator.index.io;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteSource;
import com.google.common.primitives.Ints;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds backup metadata
 *
 */
public class BackupMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupMetadata.class);

    /**
     * Entry name holding the version of older backups as four raw big-endian bytes, read by
     * readOldVersion.
     */
    public static final String BACKUP_VERSION = "version";

    /**
     * Used as the Builder's default version, so metadata built without an explicit version and
     * then written records 4.
     */
    public static final int BACKUP_VERSION_CURRENT = 4;

    /**
     * Entry name for the dictionary size in older backups; readOldDictSize reads a single long
     * from it.
     */
    public static final String BACKUP_DICT_SIZE = "dict_size.bk";

    /**
     * Entry name of the combined metadata written by write and read by readV4; its presence is
     * what marks a v4 backup.
     */
    public static final String BACKUP_METADATA = "backup.metadata.bk";

    private final int version;
    private final long dictSize;
    private final IndexOrder order;
    private final boolean sorted;

    private BackupMetadata(final Builder theBuilder) {
        this.version = theBuilder.version;
        this.dictSize = theBuilder.dictSize;
        this.order = theBuilder.order;
        this.sorted = theBuilder.sorted;
    }

    public int getVersion() {
        return version;
    }

    public long getDictSize() {
        return dictSize;
    }

    public IndexOrder getOrder() {
        return order;
    }

    public boolean isSorted() {
        return sorted;
    }

    /**
     * Layout is int version, long dict size, UTF order name, boolean sorted, the same order readV4
     * reads. Failures are logged and rethrown as an IOException.
     */
    public void write(final Backup.BackupSink theDestination) throws IOException {
        try (DataOutputStream out = new DataOutputStream(theDestination.get(BACKUP_METADATA).openBufferedStream())) {
            out.writeInt(version);
            out.writeLong(dictSize);
            // The enum name is stored so readV4 can restore it with IndexOrder.valueOf. Renaming
            // an IndexOrder constant would make readV4 reject existing files and fall back to the
            // old entries.
            out.writeUTF(order.name());
            out.writeBoolean(sorted);
        }
        catch (Exception ex) {
            LOGGER.warn("Error writing backup metadata", ex);
            throw new IOException("Error writing backup metadata", ex);
        }
    }

    /**
     * Returns the v4 metadata when available, else the legacy reconstruction. A legacy version of
     * 0 raises UnsupportedOperationException, and a missing or short version entry raises
     * DrasatorException from readOldVersion.
     */
    public static BackupMetadata read(final Backup theBackup, final Metadata theIndexMetadata) throws IOException {
        BackupMetadata metadata = readV4(theBackup);
        if (metadata == null) {
            // v3 -> v1
            metadata = readOldMetadata(theBackup, theIndexMetadata);
            // v1 does not have metadata backup file but version key and
            // dict size key is present
            if (metadata.getVersion() == 0) {
                throw new UnsupportedOperationException("The backup is created with Drasator version " +
                    "3 or earlier and cannot be restored");
            }
        }
        return metadata;
    }

    /**
     * Returns null both when the entry is absent and when reading it fails, for example on a
     * truncated stream or an order name with no matching IndexOrder constant. The failure is only
     * logged, so read silently falls back to the legacy path.
     */
    private static BackupMetadata readV4(final Backup theBackup) throws IOException {
        BackupMetadata metadata = null;
        if (theBackup.keys().contains(BACKUP_METADATA)) {
            try (DataInputStream in = new DataInputStream(theBackup.get(BACKUP_METADATA).openBufferedStream())) {
                metadata = new Builder()
                    .version(in.readInt())
                    .dictSize(in.readLong())
                    .order(IndexOrder.valueOf(in.readUTF()))
                    .sorted(in.readBoolean())
                    .build();
            }
            catch (Exception ex) {
                LOGGER.warn("Invalid backup metadata", ex);
            }
        }
        return metadata;
    }

    private static BackupMetadata readOldMetadata(final Backup theBackup, final Metadata theIndexMetadata) throws IOException {
        return new Builder()
            .version(readOldVersion(theBackup))
            .dictSize(readOldDictSize(theBackup, theIndexMetadata))
            // older backups are always in SPOC order and sorted
            .order(IndexOrder.SPOC)
            .sorted(true)
            .build();
    }

    /**
     * Fills a four-byte array with a single read call. If that call returns fewer than four bytes,
     * the method falls through to the "does not exist" exception, as it does when the entry is
     * missing. For example, bytes 00 00 00 03 give version 3.
     */
    private static int readOldVersion(final Backup theBackup) {
        if (theBackup.keys().contains(BACKUP_VERSION)) {
            try (InputStream aIn = theBackup.get(BACKUP_VERSION).openStream()) {
                byte[] bytes = new byte[4];
                if (aIn.read(bytes) == 4) {
                    return Ints.fromByteArray(bytes);
                }
            }
            catch (Exception ex) {
                throw new DrasatorException("Cannot read backup version", ex);
            }
        }

        throw new DrasatorException("Backup version does not exist");
    }

    /**
     * Prefers the dict size entry. Any exception opening or reading it, including a missing entry,
     * switches to the DICT_SIZE option of the index metadata, obtained through its remove call;
     * only when that is also null does it throw.
     */
    private static long readOldDictSize(final Backup theBackup, final Metadata theIndexMetadata) {
        try {
            ByteSource aByteSourceSize = theBackup.get(BACKUP_DICT_SIZE);
            try (InputStream aSizeMetaStream = aByteSourceSize.openStream()) {
                ByteReader aReader = ByteReaders.of(aSizeMetaStream);
                return aReader.readLong();
            }
        }
        catch (Exception theE) {
            // fall back to the dictionary size stored in the index metadata
            Long aDictSize = theIndexMetadata.remove(IndexIO.BackupOptions.DICT_SIZE);
            if (aDictSize == null) {
                throw new DrasatorException("Backup metadata does not exist");
            }
            return aDictSize;
        }
    }

    /**
     * Defaults are the current version, dictionary size 0, SPOC order and sorted; readOldMetadata
     * sets all four explicitly rather than relying on them.
     */
    public static class Builder {

        private int version = BACKUP_VERSION_CURRENT;
        private long dictSize = 0L;
        private IndexOrder order = IndexOrder.SPOC;
        private boolean sorted = true;

        public Builder version(final int theVersion) {
            this.version = theVersion;
            return this;
        }

        public Builder dictSize(final long theDictSize) {
            this.dictSize = theDictSize;
            return this;
        }

        public Builder order(final IndexOrder theOrder) {
            this.order = theOrder;
            return this;
        }

        public Builder sorted(final boolean theSorted) {
            this.sorted = theSorted;
            return this;
        }

        public int getVersion() {
            return version;
        }

        public long getDictSize() {
            return dictSize;
        }

        public IndexOrder getOrder() {
            return order;
        }

        public boolean isSorted() {
            return sorted;
        }

        public BackupMetadata build() {
            return new BackupMetadata(this);
        }
    }
}
