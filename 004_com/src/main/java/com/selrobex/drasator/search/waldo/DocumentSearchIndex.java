package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.search.AnalyzerFactory;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchIndexMetadata;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Lucene SearchIndex implementation backed up by a Lucene
 * {@link org.apache.lucene.store.Directory}.
 *
 */
final class DocumentSearchIndex implements SearchIndex {
    /**
     * Logger for failures in close and numDocs; both log and do not rethrow.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentSearchIndex.class);

    /**
     * System property that overrides the IndexWriter RAM buffer size. It is read once, when the
     * class loads, and defaults to 256 MB.
     */
    private static final String LUCENE_WRITE_BUFFER_MB = "luceneWriterBufferInMB";

    /**
     * The size of the IndexWriter RAM buffer in MB.
     */
    private static final int WRITE_BUFFER_SIZE_IN_MB = SystemUtil.getPropertyAsInt(LUCENE_WRITE_BUFFER_MB, 256);

    /**
     * The Lucene directory containing the search index
     */
    private final Directory mDir;

    /**
     * The limit of search results returned by the query
     */
    private final SearchLimit mLimit;

    /**
     * The Lucene analyzer to use when searching
     */
    private final AnalyzerFactory mAnalyzerFactory;

    private final Options mOptions;

    /**
     * Hands the Lucene index writer used to index content to one connection at a time.
     */
    private final IndexWriterManager mIndexWriterManager;

    /**
     * The Lucene search manager to search the content.
     */
    private SearcherManager mSearcherManager;

    /**
     * Number of currently indexed documents, updated by {@link #numDocs()}.
     */
    private volatile long numDocs;

    /**
     * Open a new <code>DocumentSearchIndex</code> for the given directory, creating a new search index if requested.
     */
    protected DocumentSearchIndex(final Directory theDir, final SearchLimit theLimit, final AnalyzerFactory theAnalyzerFactory, final Options theOptions, final boolean isCreate) throws IOException {
        mDir = theDir;
        mLimit = theLimit;
        mAnalyzerFactory = theAnalyzerFactory;
        mOptions = theOptions;

        // create the Drasator index (search.metadata and Lucene content, if requested)
        if (!DirectoryReader.indexExists(theDir)) {
            // An index that already exists is always opened as it is, even when isCreate is true;
            // only a missing index is created.
            if (isCreate) {
                createEmptyIndex(theDir, theAnalyzerFactory);
            }
            else {
                // Opening with isCreate false fails here, before any searcher manager or writer is
                // built.
                throw new IOException("No search index found in " + theDir);
            }
        }

        // reader manager
        mSearcherManager = new SearcherManager(theDir, null);

        // writer, opened on first use
        mIndexWriterManager = new IndexWriterManager(theDir, () -> getIndexWriterConfig(theAnalyzerFactory, false));

        // start with 0 docs
        numDocs = 0;
    }

    /**
     * Initialize an empty Lucene index
     */
    private static void createEmptyIndex(Directory theDir, AnalyzerFactory theAnalyzerFactory) throws IOException {
        // create necessary components
        IndexWriterConfig aConfig = getIndexWriterConfig(theAnalyzerFactory, true);
        // The commit below writes a first commit point with no documents. Without it, the
        // SearcherManager built in the constructor could not open a reader on a fresh directory.
        try (IndexWriter writer = new IndexWriter(theDir, aConfig)) {
            // force the index to be created
            writer.commit();
        }

        // set the default metadata
        final Metadata aMeta = Metadata.of(SearchIndexMetadata.VERSION, 3);

        // write it out
        try (IndexOutput aOutput = theDir.createOutput("search.metadata", IOContext.DEFAULT)) {
            // Version 3 is the lowest value DocumentSearchIndexFactory.open accepts. This adapter
            // streams the metadata bytes straight into the Lucene IndexOutput.
            MetadataIO.writeBytes(aMeta, ByteWriters.asByteWriter(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    // OutputStream.write(int) takes only the low eight bits of its argument, so
                    // the narrowing cast keeps exactly that byte.
                    aOutput.writeByte((byte) b);
                }

                // Array writes are forwarded in one call rather than one byte at a time.
                @Override
                public void write(byte[] b) throws IOException {
                    aOutput.writeBytes(b, b.length);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    aOutput.writeBytes(b, off, len);
                }
            }));
        }
    }

    /**
     * Returns an {@code IndexWriterConfig} with the right settings/configuration.
     */
    public static IndexWriterConfig getIndexWriterConfig(AnalyzerFactory theAnalyzerFactory, boolean create) {
        final IndexWriterConfig aConfig = new IndexWriterConfig(theAnalyzerFactory.get());
        // Every writer from this method gets the same buffer size, fixed when the class was
        // loaded.
        aConfig.setRAMBufferSizeMB(WRITE_BUFFER_SIZE_IN_MB);
        // CREATE replaces any index already in the directory. Without it Lucene's default
        // CREATE_OR_APPEND mode keeps what is there. Within this class only createEmptyIndex
        // passes true.
        if (create) {
            aConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }
        return aConfig;
    }

    /**
     * Opens an existing index in the given directory. Fails if there is no index there.
     */
    public static DocumentSearchIndex open(Directory theDir, SearchLimit theLimit, AnalyzerFactory theAnalyzerFactory, Options theOptions) throws IOException {
        return new DocumentSearchIndex(theDir, theLimit, theAnalyzerFactory, theOptions, false);
    }

    /**
     * Creates a new index in the given directory if none exists there, then opens it.
     */
    public static DocumentSearchIndex create(Directory theDir, SearchLimit theLimit, AnalyzerFactory theAnalyzerFactory, Options theOptions) throws IOException {
        return new DocumentSearchIndex(theDir, theLimit, theAnalyzerFactory, theOptions, true);
    }

    /**
     * Failures are logged rather than thrown, so close never propagates an exception.
     */
    @Override
    public void close() {
        try {
            // close the searcher manager, the writer and the directory
            AutoCloser.close(mSearcherManager, mIndexWriterManager, mDir);
        } catch (final Exception e) {
            LOGGER.error("There was an unexpected error closing the search index.", e);
        }
    }

    @Override
    public SearchIndexConnection openConnection() throws SearchException {
        // Every connection shares this index's single writer, searcher manager and directory.
        return new DocumentSearchIndexConnection(mIndexWriterManager, mSearcherManager, mLimit, mAnalyzerFactory, mOptions);
    }

    /**
     * Counts live documents in the searcher the manager currently holds. Nothing here refreshes
     * it, so changes that searcher cannot yet see are not counted. Returns -1 when the count
     * fails, and the cached field keeps its previous value.
     */
    public long numDocs() {
        try {
            IndexSearcher searcher = mSearcherManager.acquire();
            try {
                numDocs = searcher.getIndexReader().numDocs();
            } finally {
                // Released in finally so the searcher goes back to the manager even when reading
                // the count throws.
                mSearcherManager.release(searcher);
            }

            return numDocs;
        } catch (Exception ex) {
            LOGGER.debug("numDocs of the search (full-text) index could not be obtained", ex);

            return -1;
        }
    }
}
