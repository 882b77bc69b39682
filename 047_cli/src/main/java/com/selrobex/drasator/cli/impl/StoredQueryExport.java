/*
 * Writes the stored queries as RDF to a file or to standard output, narrowed by the --db and
 * --query patterns that StoredQueryBulkGet provides. performSecure picks the RDF format, opens the
 * output, writes through an RDFWriter and closes the output only if it opened a file. Exceptions
 * other than DrasatorException and unchecked ones are wrapped in CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>Exports all stored queries in RDF format.</p>
 */
@Command(name = "export",
         description = "Exports the stored queries in RDF format",
         discussion = "Exports the queries currently stored in the system in RDF format.",
         examples = {"* Export the stored queries:",
                     "    $ drasator-admin stored export",
                     "",
                     "* Export the stored queries to a file:",
                     "    $ drasator-admin stored export export.ttl",
                     ""})
public final class StoredQueryExport extends StoredQueryBulkGet {

    // When given, this takes precedence over the file extension, and an unrecognized name is an
    // error.
    @Option(name = {"-f", "--format"}, description = "RDF Format [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD] for the exported data.", title = "RDF Format")
    public String mFormat;

    // Applied only together with --format and has no effect without it. It is upper-cased first,
    // so gzip and GZIP both work.
    @Option(name = {"--compression"}, description = "Compression format [GZIP, BZ2] for the exported data.", title = "Compression")
    public String mCompression;

    // Null means standard output.
    @Arguments(required = false, description = "The file to write the output to; if not specified, the output is written to STDOUT. ", title = "export file")
    public String mFile;

    @Inject
    public StoredQueryExport(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        OutputStream aOutput = System.out;
        try {
            // Turtle is the default, and it is also what RDFFormats.forFile receives along with
            // the file name.
            RDFFormat aFormat = RDFFormats.TURTLE;

            boolean aIsFormat = !Strings.isNullOrEmpty(mFormat);

            if (aIsFormat) {
                // CliUtil.getFormat gives null for a name it doesn't know, which the next check
                // turns into an error.
                aFormat = CliUtil.getFormat(mFormat);

                if (aFormat == null) {
                    throw new DrasatorException("Unrecognized output format: " + mFormat);
                }

                if (!Strings.isNullOrEmpty(mCompression)) {
                    try {
                        FileFormat.Compression aCompression = FileFormat.Compression.of(mCompression.toUpperCase());
                        aFormat = new CompressedRDFFormat(aFormat, aCompression);
                    }
                    catch (IllegalArgumentException e) {
                        throw new DrasatorException("Unrecognized compression format: " + mCompression, e);
                    }
                }
            }
            else if (mFile != null){
                // Without --format, the output file name is used to choose the format.
                aFormat = RDFFormats.forFile(mFile, aFormat);
            }
            if (mFile != null) {
                // The file is opened only after the format checks, so a bad format or compression
                // leaves no file behind.
                aOutput = new FileOutputStream(mFile);
            }
            final RDFWriter aWriter = RDFWriters.to(aOutput, aFormat).get();
            // filterQueries applies the inherited --db and --query patterns as a lazy view, so the
            // listing is filtered while it is written.
            StoredQueryIO.toRDF(filterQueries(theConn.getStoredQueries()), false, aWriter);
        }
        catch (Exception e) {
            // DrasatorException and unchecked exceptions pass through unchanged, and others are
            // wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new CliException(e);
        }
        finally {
            // Standard output stays open; only a file opened here is closed.
            if (aOutput != System.out) {
                // A failure while closing is ignored so it cannot replace an exception thrown by
                // the write.
                try {
                    aOutput.close();
                }
                catch (IOException e) {
                    // nothing more can be done with the stream at this point
                }
            }
        }
    }
}
