/*
 * Admin command that reads stored query definitions from an RDF file and stores them on the server
 * through the connection's stored query collection. performSecure first settles the RDF format. It
 * uses an explicit --format, which may be wrapped with --compression. Without --format, it guesses
 * the format from the file name and falls back to Turtle. It then parses the whole file into a set
 * of statements, converts them to stored queries and adds or updates each one in list order. An
 * error whose message mentions an existing stored query becomes a CliException built from the
 * stored.overwrite message; other errors are rethrown or wrapped.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

@Command(
        name = "import",
        description = "Imports the stored queries from the given RDF file",
        discussion = "Reads stored queries from an RDF file and adds them to the Drasator server. This action is not atomic so if an error occurs at some point only some of the stored queries might be added as a result.",
        examples = {
                "* Adds new stored queries:",
                "    $ drasator-admin stored import storedQueries.ttl",
                "",
                "* Adds stored queries overwriting any existing :",
                "    $ drasator-admin stored import --overwrite storedQueries.ttl"
        })
public final class StoredQueryImport extends SecureDrasatorAdminCommand<Void> {

    @Option(name = {"-f","--format"},
            title = "rdf format",
            description = "Data format. The supported formats are NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD. If no format is specified, the file name will be used to guess the required format.")
    public String mFormat;

    @Option(name = "--compression",
            title = "Compression",
            description = "Compression format [GZIP, BZ2, ZIP] for the input data.")
    public String mCompression;

    @Option(name = "--overwrite",
            description = "If set existing stored queries with the same name will be overwritten.")
    public boolean mOverwrite = false;

    @Arguments(required = true, title = "file",
          description = "The file containing the RDF serialization of the stored queries.")
    public String mFile;

    @Inject
    public StoredQueryImport(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        // handle file extension and format
        Path aPath = Paths.get(mFile);

        // Both branches below either assign this or throw, so it is never null once parsing
        // starts.
        RDFFormat aFormat = null;

        if (mFormat != null) {

            // A null result means the name was not recognised, and the error then repeats the list
            // of supported names.
            aFormat = CliUtil.getFormat(mFormat);

            if (aFormat == null) {
                throw new CliException(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"));
            }
            // Compression is only combined with an explicitly named format; compressedFormat wraps
            // the base format, for example TURTLE with GZIP.
            if (mCompression != null) {
                FileFormat.Compression aCompression = FileFormat.Compression.of(mCompression);
                aFormat = RDFFormats.compressedFormat(aFormat, aCompression);
            }
        }
        else {

            // Without --format, a --compression value is rejected rather than combined with a
            // guessed format.
            if (mCompression != null) {
                throw new CliException(get("cmd.error.unexpected.compression"));
            }
            // Turtle is used when forFile finds no format for the file name.
            aFormat = RDFFormats.forFile(aPath).orElse(RDFFormats.TURTLE);
        }

        try {

            // The whole file is parsed before anything is sent to the server, so a parse error
            // ends the command with nothing stored; duplicate statements collapse in the set.
            Set<Statement> aStatements = RDFStreams.forFile(aPath).format(aFormat).parseInto(Sets.newHashSet());

            List<StoredQuery> aQueries = StoredQueryIO.fromRDF(aStatements);

            StoredQueries aStoredQueries = theConn.getStoredQueries();

            // Queries are stored one at a time. An exception stops the loop and skips the count
            // message, while queries already stored stay on the server.
            for(StoredQuery aQuery : aQueries) {
                // With --overwrite each query goes through update; otherwise add is used, and a
                // name clash is caught below by its message text.
                if (mOverwrite) {
                    aStoredQueries.update(aQuery);
                }
                else {
                    aStoredQueries.add(aQuery);
                }

                if (mVerbose) {
                    System.out.println("Imported stored query: " + aQuery.getName());
                }
            }

            // Reached only after every query in the list was stored.
            System.out.printf("Imported %d stored queries successfully%n", aQueries.size());
        }

        catch (Exception e) {
            // The match is on message text alone, so any exception type whose message contains
            // this phrase is reported as a name clash.
            if (e.getMessage() != null && e.getMessage().contains("Stored query already exists")) {
                    throw new CliException(get("stored.overwrite", "Query"));
            }
            else {
                // DrasatorException, RuntimeException and Error are rethrown unchanged. Any other
                // checked exception is wrapped in a CliException.
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw new CliException(e);
            }
        }
    }
}
