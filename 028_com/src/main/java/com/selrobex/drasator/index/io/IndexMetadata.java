package com.selrobex.drasator.index.io;

import com.brsanthu.dataexporter.DataExporter;
import com.brsanthu.dataexporter.model.Column;
import com.brsanthu.dataexporter.model.StringColumn;
import com.brsanthu.dataexporter.output.texttable.TextTableExporter;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Manages the metadata for each index.</p>
 */
public final class IndexMetadata {

    static final Logger LOGGER = LoggerFactory.getLogger(IndexMetadata.class);

    /**
     * Deprecated literal option value for storing data in-memory ONLY.
     */
    @Deprecated
    static final byte MEM = 0;

    /**
     * Deprecated literal option value for storing data on disk.
     */
    @Deprecated
    static final byte DISK = 2;

    public static final int METADATA_VERSION = 4;

    /**
     * The requisite version of the index format for the metadata.
     */
    public static final int INDEX_FROMAT_VERSION = 4;

    /**
     * Deprecated literal option value for storing data on disk to be searchable.
     */
    @Deprecated
    public static final long SEARCHABLE = 2;

    /**
     * The actual options
     */
    private Metadata mOptions = Metadata.create();

    private final long mMetadataVersion;

    private final long mIndexFormatVersion;

    /**
     * Creates a new IndexMetadata with the {@link #METADATA_VERSION}
     */
    public IndexMetadata() {
        mMetadataVersion = METADATA_VERSION;
        // The index format version starts at 1 here, not INDEX_FROMAT_VERSION; only the metadata
        // version takes the current constant.
        mIndexFormatVersion = 1;
    }

    /**
     * @param theIdxFormatVer  the index format version
     * @param theOptions       option values
     */
    public IndexMetadata(final long theIdxFormatVer, final Metadata theOptions) {
        this(METADATA_VERSION, theIdxFormatVer, theOptions);
    }

    /**
     * @param theVersion    the metadata version
     * @param theIdxFormatVer  the index format version
     * @param theOptions    option values
     */
    IndexMetadata(final long theVersion, final long theIdxFormatVer, final Metadata theOptions) {
        mMetadataVersion = theVersion;
        mIndexFormatVersion = theIdxFormatVer;
        // The options are stored by reference, so changes made through getOptions() are seen by
        // this metadata and by whatever is later written from it.
        mOptions = theOptions;
    }

    /**
     * Return the backing options.
     */
    public Metadata getOptions() {
        return mOptions;
    }

    /**
     * Returns {@code true} if the options indicate that this index is in-memory only.
     */
    public boolean isMemory() {
        return IndexOptions.isMemory(mOptions);
    }
    /**
     * Returns {@code true} if the options indicate that this index is on disk.
     */
    public boolean isDisk() {
        return IndexOptions.isDisk(mOptions);
    }

    /**
     * Returns the metadata version.
     */
    public long getMetadataVersion() {
        return mMetadataVersion;
    }

    /**
     * Returns the index format metadata version.
     */
    public long getIndexFormatVersion() {
        return mIndexFormatVersion;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringWriter aWriter = new StringWriter();
        final DataExporter aExporter = new TextTableExporter(aWriter);

        final Column p = new StringColumn("Property");
        p.setWidth(20);

        final Column v = new StringColumn("Value");
        v.setWidth(25);

        aExporter.addColumns(p, v);
        // Headers are turned off, so the output is only property/value rows. Columns and options
        // must be set before startExporting.
        aExporter.getOptions().setPrintHeaders(false);

        aExporter.startExporting();

        // The two version rows always come first, then one row per option in the order
        // getOptions() iterates.
        aExporter.addRow("Version", getMetadataVersion());
        aExporter.addRow("Format Version", getIndexFormatVersion());

        for (MetaProperty aOpt : getOptions()) {
            aExporter.addRow(aOpt.toString(), getOptions().get(aOpt));
        }

        // Rows must be added between startExporting and finishExporting; the writer holds the full
        // table only after finishing.
        aExporter.finishExporting();        
        return aWriter.toString();
    }

    /**
     * Read the metadata from the file.
     */
    public static IndexMetadata read(final Path theFile) throws IOException {
        // A missing file does not fail. It yields a fresh IndexMetadata with default versions and
        // empty options.
        return new DefaultIndexMetadataReader().read(theFile);
    }

    /**
     * Write the metadata to the file.
     */
    public static void write(final Path theSink, final IndexMetadata theMetadata) throws IOException {
        // try-with-resources closes the writer even when write throws.
        try (IndexMetadataWriter aWriter = getWriter(theSink)) {
            aWriter.write(theMetadata);
        }
    }
    public static IndexMetadataWriter getWriter(Path theSink) {
        return FOSIndexMetadataWriter.create(theSink);
    }

    /**
     * Mutates theOptions in place and only when INLINING_VERSION is absent, so an explicit version
     * is never overwritten. If INLINE_BOOLEANS is true the version becomes 1; if it is false or
     * absent, the version becomes 0.
     */
    public static void adjustDefaultInliningVersion(Metadata theOptions) {
        // when no version number is set, boolean inlining if defined determines it
        if (!theOptions.contains(IndexOptions.INLINING_VERSION)) {
            if (theOptions.contains(IndexOptions.INLINE_BOOLEANS)) {
                boolean aInlineBooleans = theOptions.get(IndexOptions.INLINE_BOOLEANS);
                theOptions.set(IndexOptions.INLINING_VERSION, aInlineBooleans ? 1 : 0);
            } else {
                theOptions.set(IndexOptions.INLINING_VERSION, 0);
            }
        }
    }
}
