/*
 * Implements "doc reindex": execute views the connection as a BitesConnection, asks it to reindex
 * all documents with optional RDF and text extractor lists, then prints the document count. The
 * comma-separated options are split by DocPut.parseExtractorNames, so an omitted option reaches
 * reindex as null rather than as a list.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleCommand;
import com.selrobex.drasator.docs.BitesConnection;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.text.NumberFormat;

@Command(name = "reindex",
        description = "Reindex all documents in document store.",
        examples = {
                "* Reindex documents with default rdf and text extractors",
                "    $ drasator doc reindex myDb",
                "",
                "* Reindex documents with specific rdf extractors",
                "    $ drasator doc reindex myDb --rdf-extractors tika,entities"
        })
public class DocReindex extends SimpleCommand<Void> {

    // Raw comma-separated RDF extractor names, for example "tika,entities"; null when the option
    // is not given.
    @Option(name = {"-r", "--rdf-extractors"},
            description = "Choose the RDF extractors to be used for this `reindex' request.",
            title = "RDF extractors")
    private String mRDFExtractorNames = null;

    // Raw comma-separated text extractor names; null when the option is not given.
    @Option(name = {"-t", "--text-extractors"},
            description = "Choose the text extractors to be used for this `reindex' request.",
            title = "text extractors")
    private String mTextExtractorNames = null;

    @Inject
    public DocReindex(PasswordReader theReader) {
        super(theReader);
    }

    public void execute(final Connection theConn) throws DrasatorException {
        final BitesConnection aConn = theConn.as(BitesConnection.class);

        // Splits with the same rules as "doc put", with no trimming and with null kept as null.
        aConn.reindex(DocPut.parseExtractorNames(mRDFExtractorNames), DocPut.parseExtractorNames(mTextExtractorNames));

        // The count is requested after reindex returns, so it reflects the store after reindexing,
        // formatted with the default locale's number grouping.
        System.out.println(get("doc.reindex.result", NumberFormat.getNumberInstance().format(aConn.documentCount())));
    }
}
