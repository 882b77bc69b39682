/*
 * Bulk-loads RDF data into an IndexBulkLoader. The file and stream overloads first turn their
 * inputs into RDFStream lists that use the loader's parser configuration. Every path then goes
 * through loader(), which builds an RDFStreamProcessor on the shared executor. That processor
 * feeds statements to an IndexUpdaterHandler factory sized by the estimated input count, and
 * passes namespaces to the loader. load() lets failures propagate, while loadWithoutExceptions
 * collects them per stream.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.rio.RDFNamespaceHandler;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public final class DrasatorIndexLoader {

    public static void load(IndexBulkLoader theStore, Path... theFiles) throws IOException, InvalidRDF, IndexException {
        List<RDFStream> aInputs = Lists.newArrayList();
        for (Path aFile : theFiles) {
            // forFile(...).build() yields a list, so one file can add several streams; all of them
            // are gathered before any processing starts.
            aInputs.addAll(RDFStreams.forFile(aFile)
                    .config(DatabaseOptions.getParserConfig(theStore.getOptions()))
                    .build());
        }
        load(theStore, aInputs);
    }

    public static void load(IndexBulkLoader theStore, InputStream theStream, RDFFormat theFormat) throws IOException, InvalidRDF, IndexException {
        // The format is given explicitly because a bare stream has no file name to infer it from.
        load(theStore, RDFStreams.forStream(theStream)
                .format(theFormat)
                .config(DatabaseOptions.getParserConfig(theStore.getOptions()))
                .build());
    }

    public static void load(IndexBulkLoader theLoader, List<RDFStream> theInputs) throws InvalidRDF, IOException, IndexException {
        loader(theLoader, theInputs).process();
    }

    public static Map<RDFStream, Exception> loadWithoutExceptions(IndexBulkLoader theLoader, List<RDFStream> theInputs) {
        // Failures are returned keyed by the stream that raised them instead of being thrown.
        return loader(theLoader, theInputs).processSilently();
    }
    

    public static RDFStreamProcessor loader(IndexBulkLoader theLoader, List<RDFStream> theInputs) {
        return RDFStreamProcessor.create()
                .executor(DrasatorExecutor.get())
                .handler(new IndexUpdaterHandler.Factory(theLoader::updater, theLoader.getMappings(), Ints.saturatedCast(RDFStreams.estimatedCount(theInputs))))
                .handler((RDFNamespaceHandler) theLoader::addNamespace)
                .monitorOutput(theLoader.getProgressOutput().orElse(null))
                .add(theInputs);
    }
}
