/*
 * Bulk-loads RDF data into an index. Files or a single stream become RDFStream inputs, parsed with
 * the store's strict-parsing and blank-node-id options. Every input of a call goes through one
 * RDFStreamProcessor built by loader, which runs on the shared DrasatorExecutor, feeds parsed data
 * to an IndexUpdaterHandler.Factory over the loader's updater and mappings, and passes namespace
 * declarations back to the loader. load lets failures propagate, while loadWithoutExceptions
 * returns them per input.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.rdf.rio.RDFNamespaceHandler;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;

public final class DrasatorIndexLoader {

    public static void load(IndexBulkLoader theStore, File... theFiles) throws IOException, RDFParseException, IndexException {
        List<RDFStream> aInputs = Lists.newArrayList();
        for (File aFile : theFiles) {
            // One file can yield several streams, hence addAll; the streams of all files are
            // gathered first so that one processor handles them together.
            aInputs.addAll(RDFStreams.forFile(aFile).config(ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theStore.getOptions().is(DatabaseOptions.STRICT_PARSING), theStore.getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS))).build());
        }
        load(theStore, aInputs);
    }

    public static void load(IndexBulkLoader theStore, InputStream theStream, RDFFormat theFormat) throws IOException, RDFParseException, IndexException {
        load(theStore, RDFStreams.forStream(theStream).format(theFormat).config(ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theStore.getOptions().is(DatabaseOptions.STRICT_PARSING), theStore.getOptions().is(DatabaseOptions.PRESERVE_BNODE_IDS))).build());
    }

    public static void load(IndexBulkLoader theLoader, List<RDFStream> theInputs) throws RDFParseException, IOException, IndexException {
        loader(theLoader, theInputs).process();
    }

    public static Map<RDFStream, Exception> loadWithoutExceptions(IndexBulkLoader theLoader,
                                                                  List<RDFStream> theInputs) {
        // Failures are collected into the returned map, keyed by the input stream that raised
        // them, instead of being thrown.
        return loader(theLoader, theInputs).processSilently();
    }

    private static RDFStreamProcessor loader(IndexBulkLoader theLoader,
                                              List<RDFStream> theInputs) {
        // The estimated input count is a long, and Ints.saturatedCast clamps it to the int range,
        // so an estimate above 2147483647 becomes Integer.MAX_VALUE rather than wrapping negative;
        // monitorOutput gets null when no progress output is set.
        return RDFStreamProcessor.create()
                .executor(DrasatorExecutor.get())
                .handler(new IndexUpdaterHandler.Factory(theLoader.updater(), theLoader.getMappings(), Ints.saturatedCast(RDFStreams.estimatedCount(theInputs))))
                .handler(new RDFNamespaceHandler() {
                    public void handleNamespace(String prefix, String uri) {
                        theLoader.addNamespace(prefix, uri);
                    }
                })
                .monitorOutput(theLoader.getProgressOutput().orNull())
                .add(theInputs);
    }
}
