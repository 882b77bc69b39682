/*
 * Holds the description of an index, made up of its option Metadata and two version numbers, and
 * converts it to and from a binary file. Reading takes the leading four-byte version and
 * dispatches to one of four layout parsers. Versions 1 and 2 rebuild the options from fixed fields
 * and flag bits, while versions 3 and 4 decode named option values. Writing always emits the
 * version 4 layout: the version int, the index format version long, then the options encoded by
 * MetadataIO, which is what readV4 expects back. toString renders the same data as a two-column
 * text table.
 */
package com.selrobex.drasator.index.io;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.disk.MMapFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IndexMetadata {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexMetadata.class);

    /**
     * Store in memory
     * @deprecated Use {@link IndexOptions#INDEX_TYPE}
     */
    @Deprecated
	private static final byte MEM = 0;
	/**
	 * Stored on disk.
     * @deprecated Use {@link IndexOptions#INDEX_TYPE}
	 */
    @Deprecated
    private static final byte DISK = 2;

    /**
     * Written as the first int of every file produced by write, and the metadata version given to
     * new instances.
     */
    public static final int METADATA_VERSION = 4;

	/**
	 * Is the index searchable
     * @deprecated Use {@link DatabaseOptions#SEARCHABLE}
	 */
	@Deprecated
	public static final long SEARCHABLE = 0x2;

	/**
	 * Starts empty so the no-argument constructor yields empty options; the other constructors
	 * replace it with the supplied object.
	 */
	private Metadata mOptions = Metadata.create();

	/**
	 * The metadata description version
	 */
	private final long mMetadataVersion;

	/**
	 * The version of the persisted format of the index
	 */
	private final long mIndexFormatVersion;

	/**
	 * Used when an index has no metadata file: format version 0 and empty options, skipping the
	 * name check done by the private constructor.
	 */
	public IndexMetadata() {
		mMetadataVersion = METADATA_VERSION;
		mIndexFormatVersion = 0L;
	}

    public IndexMetadata(long theIdxFormatVer, Metadata theOptions) {
        this(METADATA_VERSION, theIdxFormatVer, theOptions);
    }

	private IndexMetadata(long theVersion, final long theIdxFormatVer, final Metadata theOptions) {
		// Rejects options without an index name with a NullPointerException before any field is
		// set.
		Preconditions.checkNotNull(IndexOptions.name(theOptions), "The name of an index cannot be null");

		mMetadataVersion = theVersion;
		mIndexFormatVersion = theIdxFormatVer;
		mOptions = theOptions;
	}


	public Metadata getOptions() {
		return mOptions;
	}

	public boolean isMemory() {
		return IndexOptions.isMemory(mOptions);
	}

	public boolean isDisk() {
		return IndexOptions.isDisk(mOptions);
	}

	public boolean isSearchable() {
		return mOptions.is(DatabaseOptions.SEARCHABLE);
	}

	public String getName() {
		return IndexOptions.name(mOptions);
	}

	public long getMetadataVersion() {
		return mMetadataVersion;
	}

	public long getIndexFormatVersion() {
		return mIndexFormatVersion;
	}

	public static IndexMetadata read(File theFile) throws IOException {
		// A missing file is not an error. It yields the empty default metadata, and HOME is then
		// left unset.
		if (!theFile.exists()) {
			return new IndexMetadata();
		}

		IndexMetadata meta;
		try (InputStream aStream = new FileInputStream(theFile)) {
			meta = read(aStream);
		}

        // Records the directory containing the metadata file as the index home, since that
        // location is not stored in the bytes.
        meta.mOptions.set(IndexOptions.HOME, theFile.getParentFile());

		return meta;
	}

	public static IndexMetadata read(InputStream theStream) throws IOException {
		// Reads the whole stream into memory and closes it, so callers cannot use the stream
		// afterwards.
		byte[] aMetadataAsBytes = ByteStreams.toByteArray(theStream);

		theStream.close();

		ByteBuffer aBuffer = ByteBuffer.wrap(aMetadataAsBytes);

		// The first four bytes, read big-endian as ByteBuffer does by default, select the layout.
		// Any value other than 1 to 4 fails with an IOException.
		int aVersion = aBuffer.getInt();

		switch (aVersion) {
			case 1	: return readV1(aBuffer);
			case 2	: return readV2(aBuffer);
			case 3  : return readV3(aBuffer);
			case 4  : return readV4(aBuffer);
			default:
				throw new IOException("Unknown or unsupported metadata file format: " + aVersion);
		}
	}

	private static IndexMetadata readV1(final ByteBuffer theBuffer) throws IOException {
		// V1 layout: a type byte (MEM or DISK), a long index format version, then trailing bytes
		// whose first byte decides sync for memory indexes.
		byte aIndexType = theBuffer.get();

		long aIndexMetaVer = theBuffer.getLong();

		byte[] aData = new byte[theBuffer.remaining()];

		theBuffer.get(aData);

		boolean sync = false;

		// TODO these should be serialized as objects so we don't have to parse

		if (aData.length == 0 || aData[0] == 0) {
			sync = true;
		}

		if (aIndexType != MEM && aIndexType != DISK) {
			throw new IOException("Unknown index marker: " + aIndexType);
		}

		Metadata aOptions = MetaProperties.defaults(aIndexType == MEM
                                                    ? MetaProperties.memoryProperties()
                                                    : MetaProperties.diskProperties());

		aOptions.set(IndexOptions.PERSIST, true);

		if (aIndexType == MEM) {
			aOptions.set(IndexOptions.SYNC, sync);
		}
		else {
            // these are the defaults for a v1 index
			int aPageSize = (4 << 10) * 2;
			// Fixed v1 disk defaults: (4 << 10) * 2 = 8192-byte pages and 8192 * 4096 = 33,554,432
			// bytes per file, which fits in an int before widening to long.
			long aFileSize= aPageSize * 4096;

			aOptions.set(DiskOptions.PAGESIZE, aPageSize);
			aOptions.set(DiskOptions.FILESIZE, aFileSize);
	    }

		// The stored long becomes the index format version, and the metadata version is recorded
		// as 1.
		return new IndexMetadata(1, aIndexMetaVer, aOptions);
	}

	private static IndexMetadata readV2(final ByteBuffer theBuffer) throws IOException {
		// V2 layout: type byte, format version long, an int name length followed by that many
		// UTF-8 bytes, a long flag word, then type-specific trailing bytes.
		byte aIndexType = theBuffer.get();

		long aIndexMetaVer = theBuffer.getLong();

		if (aIndexType != MEM && aIndexType != DISK) {
			throw new IOException("Unknown index marker: " + aIndexType);
		}

		int aSize = theBuffer.getInt();

		byte[] aNameBuffer = new byte[aSize];

		theBuffer.get(aNameBuffer);

		final String aName = new String(aNameBuffer, Charsets.UTF_8);

		final long aFlags = theBuffer.getLong();

		Metadata aOptions = (aIndexType == MEM)
			                ? Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory)
			                : Metadata.of(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);

		aOptions.set(DatabaseOptions.NAME, aName);
		aOptions.set(IndexOptions.PERSIST, true);

		// Only the SEARCHABLE bit (0x2) is read from the flags. For example, flags 0x3 set
		// searchable, while 0x1 leave it unset.
		if ((aFlags & SEARCHABLE) == SEARCHABLE) {
			aOptions.set(DatabaseOptions.SEARCHABLE, true);
		}

		byte[] aData = new byte[theBuffer.remaining()];

		theBuffer.get(aData);

		boolean sync = false;

		// TODO these should be serialized as objects so we don't have to parse

		if (aData.length == 0 || aData[0] == 0) {
			sync = true;
		}

		if (aIndexType == MEM) {
			aOptions.set(IndexOptions.SYNC, sync);
		}
		else {
			// Disk trailing bytes are read in this order: page size int, file size int (widened to
			// long), dictionary type byte, one unused byte, file factory byte and stats type byte.
			MemoryByteReader aByteReader = new MemoryByteReader(aData);

			int aPageSize  = aByteReader.readInt();
			long aFileSize = aByteReader.readInt();
			// TODO this should be serialized as objects so we don't have to parse
			byte aMapType  = aByteReader.readByte();
			byte ignore    = aByteReader.readByte();  // not used
			byte aFileFactory = aByteReader.readByte();
            byte aStatsType = aByteReader.readByte();

			aOptions.set(DiskOptions.PAGESIZE, aPageSize);
			aOptions.set(DiskOptions.FILESIZE, aFileSize);
            aOptions.set(DiskOptions.STATS_TYPE, aStatsType);
			aOptions.set(DiskOptions.FILE_FACTORY, aFileFactory);
			aOptions.set(DiskOptions.DICTIONARY_TYPE, aMapType);
		}

		return new IndexMetadata(2, aIndexMetaVer, aOptions);
	}

	/**
	 * Maps a stored file factory byte to an implementation: 1 gives memory-mapped files, and every
	 * other value falls back to channel-based files.
	 */
	public static DiskFile.Factory toFileFactory(byte theFileType) {
		switch (theFileType) {
			case 1:
				return new MMapFile.Factory();
			default:
				return new ChannelFile.Factory();
		}
	}

	private static IndexMetadata readV3(final ByteBuffer theBuffer) throws IOException {
		// V3 layout: format version long, then repeated pairs of an option name string and its
		// encoded value until the bytes are consumed.
		long aIndexFormatVer = theBuffer.getLong();

		// Copies the bytes from the current position to the limit. This relies on the buffer
		// wrapping the whole array from offset 0, which is how read creates it.
		MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(),
                                                                           theBuffer.position(),
                                                                           theBuffer.limit()));

		Metadata aOptions = Metadata.create();

		while (!ByteReaders.isConsumed(aReader)) {
			String aOptionName = aReader.readString();
			MetaProperty<Object> aOption = MetaProperties.get(aOptionName);
			// Unknown names are kept rather than dropped, as a generic Object-typed property, so
			// their values still load.
			if (aOption == null) {
				LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
				aOption = MetaProperty.config(aOptionName, Object.class).build();
			}

            ByteIO<Object> aByteIO = aOption.getByteIO();
            if (aByteIO == null) {
                LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
                aByteIO = ByteIO.getGeneric();
            }

			// map legacy package names of serialized classes to the current ones
			aByteIO = ByteIO.legacySerializable("com.clarkparsia", "com.selrobex", aByteIO);

			try {
				Object aVal = aByteIO.read(aReader);
				aOptions.set(aOption, aVal);
			} catch (IOException e) {
				// Rethrows with the option name added so that a corrupt value can be traced to its
				// property.
				throw new IOException(String.format("There was an error while reading the value for %s, message was: %s",
                                                    aOptionName, e.getMessage()), e.getCause());
			}
		}

		return new IndexMetadata(3, aIndexFormatVer, aOptions);
	}

    private static IndexMetadata readV4(final ByteBuffer theBuffer) throws IOException {
        // V4 layout matches what write produces: a format version long, then the option block,
        // decoded by MetadataIO in one call.
        long aIndexFormatVer = theBuffer.getLong();

        MemoryByteReader aReader = new MemoryByteReader(Arrays.copyOfRange(theBuffer.array(),
                                                                    theBuffer.position(),
                                                                    theBuffer.limit()));

        Metadata aOptions = MetadataIO.readBytes(aReader);
        return new IndexMetadata(4, aIndexFormatVer, aOptions);
    }

	public void write(OutputStream theOutput) throws IOException {
        MemoryByteWriter aByteWriter = new MemoryByteWriter();
        // The version written is always METADATA_VERSION, not mMetadataVersion, so metadata read
        // from an older layout is saved in the v4 layout.
        aByteWriter.writeInt(METADATA_VERSION);
        aByteWriter.writeLong(mIndexFormatVersion);
        MetadataIO.writeBytes(mOptions, aByteWriter);
		try {
            theOutput.write(aByteWriter.toArray());
		}
		finally {
			// The output is flushed and closed even if the write fails, so the caller gives up the
			// stream.
			theOutput.flush();
			theOutput.close();
		}
	}

	@Override
	public String toString() {
		final StringWriter aWriter = new StringWriter();
		final DataExporter aExporter = new TextTableExporter(aWriter);

		Column propertyColumn = new StringColumn("Property");
		propertyColumn.setWidth(20);

		Column valueColumn = new StringColumn("Value");
		valueColumn.setWidth(25);

		aExporter.addColumns(propertyColumn, valueColumn);
		// Headers are off, so the output starts directly with the Name, Version and Format Version
		// rows, followed by one row per option.
		aExporter.getOptions().setPrintHeaders(false);
		aExporter.startExporting();
		aExporter.addRow("Name", getName());
		aExporter.addRow("Version", getMetadataVersion());
		aExporter.addRow("Format Version", getIndexFormatVersion());

		for (MetaProperty aOpt : getOptions()) {
			aExporter.addRow(aOpt.toString(), getOptions().get(aOpt));
		}
		aExporter.finishExporting();

		return aWriter.toString();
	}
}
