/*
 * Creates search indexes either in memory or over an existing directory on disk, binding each one
 * to a SearchLimit taken from the injected provider at creation time. Opening a directory compares
 * the Lucene format version recorded there with Waldo.LUCENE_VERSION. For an older format, the
 * two-argument create throws ObsoleteIndexException, while the three-argument create rebuilds the
 * index from the given RDF index using the given indexing strategy. An IOException from opening
 * the directory or reading its version becomes a SearchException.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.IndexingStrategy;
import com.selrobex.drasator.search.IndexingUtils;
import com.selrobex.drasator.search.ObsoleteIndexException;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexFactory;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;

import javax.inject.Singleton;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class DocumentSearchIndexFactory implements SearchIndexFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentSearchIndexFactory.class);

    /**
     * Held as a provider, so each created index receives whatever limit the provider yields at
     * that moment.
     */
    private final Provider<SearchLimit> mLimit;

    @Inject
    public DocumentSearchIndexFactory(final Provider<SearchLimit> theLimit) {
        mLimit = theLimit;
    }

    @Override
    public SearchIndex create() throws SearchException {
        // A new in-memory index starts empty, so no format check applies.
        return DocumentSearchIndex.memory(mLimit.get());
    }

    @Override
    public SearchIndex create(final File theFile) throws SearchException, ObsoleteIndexException{
        // A missing path or a plain file fails here with IllegalArgumentException before anything
        // is opened.
        Preconditions.checkArgument(theFile.isDirectory(), "The file for the Waldo index must be a directory");

        try {
            final Directory aDir = FSDirectory.open(theFile);

            final SearchIndex aSearchIndex = DocumentSearchIndex.create(aDir, mLimit.get());

            final Version aVersion = LuceneIndexInfo.getIndexVersion(aDir);

            // onOrAfter accepts the current version and newer ones, so only older formats are
            // rejected.
            if (!aVersion.onOrAfter(Waldo.LUCENE_VERSION)) {

                throw new ObsoleteIndexException(String.format("The search index could not be opened, it's format version %s is out of date and requires migration to the latest format.",
                                                               aVersion.name()));
            }

            return aSearchIndex;
        } catch (IOException e) {
            throw new SearchException(e);
        }
    }

    @Override
    public SearchIndex create(final File theFile,
                              final Index theIndex,
                              final IndexingStrategy theIndexingStrategy) throws SearchException, IndexingException {
        Preconditions.checkArgument(theFile.isDirectory(), "The file for the Waldo index must be a directory");

        try {
            final Directory aDir = FSDirectory.open(theFile);

            final SearchIndex aSearchIndex = DocumentSearchIndex.create(aDir, mLimit.get());

            final Version aVersion = LuceneIndexInfo.getIndexVersion(aDir);

            if (! aVersion.onOrAfter(Waldo.LUCENE_VERSION)) {

                // These two arguments are checked only when migration is needed, so a current
                // index may be opened with both null.
                if (theIndex == null) {
                    throw new IndexingException("The search index must be migrated but the RDF index is null and cannot be completed.");
                }

                if (theIndexingStrategy == null) {
                    throw new IndexingException("The search index must be migrated but no indexing strategy for the migration is specified.");
                }

                LOGGER.info("The search index for {} uses an obsolete format, automatically migrating to the latest version.", theIndex.getName());

                try {
                    // Migration writes into the same index object that is returned, so the caller
                    // receives the rebuilt index.
                    IndexingUtils.index(aSearchIndex, theIndex, theIndexingStrategy);
                }
                catch (IndexingException e) {
                    // Indexing and search failures during migration are both reported as
                    // IndexingException, with the original as cause.
                    throw new IndexingException("Automatic search index migration failed.", e);
                }
                catch (SearchException e) {
                    throw new IndexingException("Automatic search index migration failed.", e);
                }
            }

            return aSearchIndex;

        } catch (IOException e) {
            throw new SearchException(e);
        }
    }
}
