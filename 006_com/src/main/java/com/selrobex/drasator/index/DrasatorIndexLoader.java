/*
 * Bulk-loads RDF from files, a stream or prebuilt RDFStream inputs into an IndexBulkLoader. Each
 * entry point wraps its inputs as RDFStreams and passes them to an RDFStreamProcessor, which takes
 * its parser and handler counts from DrasatorConfiguration. Statement batches reach
 * BulkLoaderHandler instances made by a Factory. Each handler maps the subject, predicate, object
 * and context to long ids through the loader's MappingDictionaryBuilder and buffers the resulting
 * quads. Buffers are handed to the loader's add and cleared, and finish flushes whatever remains.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.rdf.rio.RDFStatementHandler;
import com.selrobex.common.rdf.rio.RDFStatementList;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

/**
 * <p>A utility for loading RDF data into a Drasator Index</p>
 *
 */
public final class DrasatorIndexLoader {

    public static void load(IndexBulkLoader theStore, File... theFiles) throws IOException, RDFParseException, IndexException {
        List<RDFStream> aInputs = Lists.newArrayList();
        for (File aFile : theFiles) {
             // Parser settings follow the store's STRICT_PARSING and PRESERVE_BNODE_IDS options,
             // with tag:drasator:api: as the base. build yields a collection, so its streams are
             // appended with addAll.
             aInputs.addAll(RDFStreams.forFile(aFile)
                                      .config(ParserConfigs.getDefaultParserConfig("tag:drasator:api:",
                                                                                   theStore.getOptions().is(DatabaseOptions.STRICT_PARSING),
                                                                                   theStore.getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS)))
                                      .build());
        }
        load(theStore, aInputs);
    }

    public static void load(IndexBulkLoader theStore, InputStream theStream, RDFFormat theFormat) throws IOException, RDFParseException, IndexException {
        // Uses the same parser configuration as the file overload, with the caller's format set on
        // the builder.
        load(theStore, RDFStreams.forStream(theStream)
                .format(theFormat)
                .config(ParserConfigs.getDefaultParserConfig("tag:drasator:api:",
                                                              theStore.getOptions().is(DatabaseOptions.STRICT_PARSING),
                                                              theStore.getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS)))
                .build());
    }


    public static void load(final IndexBulkLoader theLoader, List<RDFStream> theInputs) throws RDFParseException, IOException, IndexException {
        loader(theLoader, theInputs).process();
    }

    public static Map<RDFStream, Throwable> loadWithoutExceptions(IndexBulkLoader theLoader, List<RDFStream> theInputs) {
        // Runs the same pipeline but returns the processor's map from RDFStream to Throwable
        // instead of propagating checked exceptions.
        return loader(theLoader, theInputs).processSilently();
    }

    private static RDFStreamProcessor loader(IndexBulkLoader theLoader, List<RDFStream> theInputs) {

        // monitorOutput receives null when the loader has no progress output.
        return RDFStreamProcessor.forStreams(theInputs)
                                 .handler(new BulkLoaderHandler.Factory(theLoader))
                                 .parserCount(DrasatorConfiguration.get().LOAD_PARSER_COUNT)
                                 .handlerCount(DrasatorConfiguration.get().LOAD_PROCESSOR_COUNT)
                                 .monitorOutput(theLoader.getProgressOutput().orNull());
    }

    /**
     * <p>RDF handler that directly parses input statements into quads.</p>
     *
     * <p>Consecutive statements often share a subject, so the subject of the previous statement is cached to avoid
     * re-mapping a subject to a node id that we have already done for the previous statement.</p>
     *
     *
     */
    private static class BulkLoaderHandler implements RDFStatementHandler {

        private final IndexBulkLoader mLoader;
        private final MappingDictionaryBuilder mDict;
        /**
         * Keyed by identity, so only the very same Resource object hits the cache; an equal but
         * distinct context object is mapped again through the dictionary.
         */
        private final Map<Resource, Long> mContextMap;

        private final BufferList<Quad> mQuads;

        private BulkLoaderHandler(final IndexBulkLoader theLoader) {
            mLoader = theLoader;

            mDict = mLoader.getMappings();

            mContextMap = Maps.newIdentityHashMap();

            // Fixed-capacity buffer sized by DiskOptions.bulkLoadingBucketSize for the loader's
            // options.
            mQuads = BufferLists.fixed(DiskOptions.bulkLoadingBucketSize(mLoader.getOptions()));
        }

        @Override
        public void handleNamespace(String prefix, String uri) {
            mLoader.addNamespace(prefix, uri);
        }

        @Override
        public void handleStatements(RDFStatementList theList) throws IOException {
            Resource subj = null;
            long s = 0;
            // The list-level context is mapped once per batch; a null one becomes -1.
            long context = mapContext(theList.getContext());
            final Statement[] aStmts = theList.statements();
            final int n = theList.size();
            for (int i = 0; i < n; i++) {
                Statement aStatement = aStmts[i];
                Resource newSubj = aStatement.getSubject();
                // Reference comparison: a run of statements that share the same subject object
                // maps it once, while an equal but separate subject object is simply mapped again.
                if (subj != newSubj) { // reusing the same s for subsequent p,o,c
                    subj = newSubj;
                    s = mDict.map(subj);
                }

                long p = mDict.map(aStatement.getPredicate());
                long o = mDict.map(aStatement.getObject());
                // A statement's own context overrides the batch context.
                long c = aStatement.getContext() == null
                         ? context
                         : mDict.map(aStatement.getContext());

                // When add returns true, the buffered quads go to the loader and the buffer is
                // cleared so it can be reused for the rest of the batch.
                if (mQuads.add(Quads.create(s, p, o, c))) {
                    mLoader.add(mQuads);
                    mQuads.clear();
                }
            }
        }

        @Override
        public void finish() throws IOException {
            // Flushes the partly filled buffer left after the last batch; nothing is sent when the
            // buffer is empty.
            if (!mQuads.isEmpty()) {
                mLoader.add(mQuads);
            }
        }

        private long mapContext(Resource theContext) {
            if (theContext == null) {
                // -1 marks the absence of a context in the quad's context slot.
                return -1;
            }

            Long aContext = mContextMap.get(theContext);
            if (aContext == null) {
                aContext = mDict.map(theContext);
                mContextMap.put(theContext, aContext);
            }

            return aContext;
        }

        private static class Factory implements RDFStatementHandler.Factory {

            private final IndexBulkLoader mLoader;

            private Factory(final IndexBulkLoader theLoader) {
                mLoader = theLoader;
            }

            @Override
            public RDFStatementHandler create() {
                // Each call returns a fresh handler with its own quad buffer and context cache,
                // sharing only the loader and the dictionary it returns.
                return new BulkLoaderHandler(mLoader);
            }
        }
    }
}
