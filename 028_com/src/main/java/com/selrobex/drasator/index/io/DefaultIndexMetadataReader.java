/*
 * Decodes index metadata files in any of four layouts, selected by the leading big-endian int. The
 * whole stream is read into memory and closed, then one version reader parses the rest of the
 * buffer and returns an IndexMetadata tagged with that layout number. V1 and V2 map a fixed binary
 * record onto option sets, and V3 reads name/value option pairs one by one. V4 hands the remaining
 * bytes to MetadataIO, matching what AbstractIndexMetadataWriter writes: int 4, long format
 * version, then the options.
 */
package com.selrobex.drasator.index.io;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class DefaultIndexMetadataReader implements IndexMetadataReader {

    private static final int V1 = 1;
    private static final int V2 = 2;
    private static final int V3 = 3;
    private static final int V4 = 4;

    @Override
    public IndexMetadata read(final InputStream theStream) throws IOException {
        final byte[] aMetadataAsBytes = ByteStreams.toByteArray(theStream);
        // The caller's stream is closed here after it is fully consumed, so callers cannot reuse
        // it.
        theStream.close();
        final ByteBuffer aBuffer = ByteBuffers.wrap(aMetadataAsBytes, ByteOrder.BIG_ENDIAN);

        // Any value other than 1 to 4 ends in an IOException naming the value.
        final int aVersion = aBuffer.getInt();
        switch (aVersion) {
            case V1:
                return readV1(aBuffer);
            case V2:
                return readV2(aBuffer);
            case V3:
                return readV3(aBuffer);
            case V4:
                return readV4(aBuffer);
            default:
                throw new IOException("Unknown or unsupported metadata file format: " + aVersion);
        }
    }

    /**
     * Read v1 metadata
     */
    private static IndexMetadata readV1(final ByteBuffer theBuffer) throws IOException {
        // The V1 layout is one type byte, one long version, then trailing bytes whose first byte
        // sets the memory sync flag.
        final byte aIndexType = theBuffer.get();
        final long aIndexMetaVer = theBuffer.getLong();

        final byte[] aData = new byte[theBuffer.remaining()];
        theBuffer.get(aData);
        boolean sync = false;
        // An empty tail or a first byte of 0 means sync is true; any other first byte leaves it
        // false.
        if (aData.length == 0 || aData[0] == 0) {
            sync = true;
        }
        // Type 0 is memory and type 2 is disk; anything else is rejected.
        if (aIndexType != 0 && aIndexType != 2) {
            throw new IOException("Unknown index marker: " + aIndexType);
        }

        Metadata aOptions = MetaProperties.defaults(aIndexType == 0
                                                            ? MetaProperties.memoryProperties()
                                                            : MetaProperties.diskProperties());
        aOptions.set(IndexOptions.PERSIST, true);

        if (aIndexType == 0) {
            aOptions.set(IndexOptions.SYNC, sync);
        }
        else {
            // V1 disk indexes store no sizes, so fixed values are used: 8192-byte pages and 32 *
            // 1024 * 1024 = 33554432-byte files.
            int aPageSize = 8192;
            long aFileSize = 32 * 1024 * 1024;
            aOptions.set(DiskOptions.PAGESIZE, aPageSize);
            aOptions.set(DiskOptions.FILESIZE, aFileSize);
        }
        return new IndexMetadata(V1, aIndexMetaVer, aOptions);
    }

    /**
     * Read v2 metadata
     */
    private static IndexMetadata readV2(final ByteBuffer theBuffer) throws IOException {
        final byte aIndexType = theBuffer.get();
        final long aIndexMetaVer = theBuffer.getLong();

        if (aIndexType != 0 && aIndexType != 2) {
            throw new IOException("Unknown index marker: " + aIndexType);
        }

        // read the index name
        int aSize = theBuffer.getInt();
        // The name is length-prefixed: an int byte count followed by that many UTF-8 bytes.
        byte[] aNameBuffer = new byte[aSize];
        theBuffer.get(aNameBuffer);
        final String aName = new String(aNameBuffer, Charsets.UTF_8);

        // read the general index options
        final long aFlags = theBuffer.getLong();

        Metadata aOptions = aIndexType == 0
                            ? Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory)
                            : Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);
        aOptions.set(DatabaseOptions.NAME, aName);
        aOptions.set(IndexOptions.PERSIST, true);

        // Bit value 2 of the flags enables search. For flags 3, 3 & 2 = 2, so search.enabled is
        // set to true, while flags 1 leaves it unset.
        if ((aFlags & 2L) == 2L) {
            aOptions.set(MetaProperty.config("search.enabled", Boolean.valueOf(false)).build(), true);
        }

        // read the index specific options
        final byte[] aData = new byte[theBuffer.remaining()];
        theBuffer.get(aData);
        boolean sync = false;
        if (aData.length == 0 || aData[0] == 0) {
            sync = true;
        }

        if (aIndexType == 0) {
            aOptions.set(IndexOptions.SYNC, sync);
        }
        else {
            // The disk tail is an int page size, an int file size widened to long, a dictionary
            // type byte, a skipped byte, a file factory byte and a stats type byte, read in
            // exactly that order.
            final MemoryByteReader aByteReader = new MemoryByteReader(aData);

            final int aPageSize = aByteReader.readInt();
            final long aFileSize = aByteReader.readInt();
            final byte aMapType = aByteReader.readByte();
            aByteReader.readByte(); // throw away the "cached" preference but read it so we don't have any offset issues
            final byte aFileFactory = aByteReader.readByte();
            final byte aStatsType = aByteReader.readByte();

            aOptions.set(DiskOptions.PAGESIZE, aPageSize);
            aOptions.set(DiskOptions.FILESIZE, aFileSize);
            aOptions.set(DiskOptions.STATS_TYPE, aStatsType);
            aOptions.set(DiskOptions.FILE_FACTORY, aFileFactory);
            aOptions.set(DiskOptions.DICTIONARY_TYPE, aMapType);
        }
        return new IndexMetadata(V2, aIndexMetaVer, aOptions);
    }

    /**
     * Read the v3 metadata
     */
    private static IndexMetadata readV3(final ByteBuffer theBuffer) throws IOException {
        final long aIndexFormatVer = theBuffer.getLong();

        // Copies the bytes after the format version into a separate reader, so parsing ends when
        // that copy is consumed.
        final MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(), theBuffer.position(), theBuffer.limit()));

        Metadata aOptions = Metadata.create();

        // Each entry is a name string followed by a value encoded by that option's ByteIO. The
        // loop repeats until no bytes remain, so an empty tail yields empty options.
        while (!ByteReaders.isConsumed(aReader)) {
            String aOptionName = aReader.readString();

            MetaProperty<Object> aOption = MetaProperties.get(aOptionName);
            // Unknown names are kept under an ad hoc Object-typed property instead of failing, so
            // the value is still consumed and the following entries stay aligned.
            if (aOption == null) {
                IndexMetadata.LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
                aOption = MetaProperty.config(aOptionName, Object.class).build();
            }

            ByteIO<Object> aByteIO = aOption.getByteIO();
            if (aByteIO == null) {
                IndexMetadata.LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
                aByteIO = ByteIO.getGeneric();
            }

            aByteIO = ByteIO.legacySerializable("com.clarkparsia", "com.selrobex", aByteIO);

            try {
                Object aVal = aByteIO.read(aReader);
                aOptions.set(aOption, aVal);
            }
            catch (IOException e) {
                // The rethrown IOException adds the option name to the original message.
                throw new IOException(String.format("There was an error while reading the value for %s, message was: %s", aOptionName, e.getMessage()), e.getCause());
            }
        }
        return new IndexMetadata(V3, aIndexFormatVer, aOptions);
    }

    private static IndexMetadata readV4(final ByteBuffer theBuffer) throws IOException {
        final long aIndexFormatVer = theBuffer.getLong();
        // Unlike V3, all remaining bytes are decoded by MetadataIO.readBytes in one call.
        final MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(), theBuffer.position(), theBuffer.limit()));
        final Metadata aOptions = MetadataIO.readBytes(aReader);
        return new IndexMetadata(V4, aIndexFormatVer, aOptions);
    }

}
