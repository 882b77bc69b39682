/*
 * Implements the 'data export' command, which writes database contents as RDF to standard output,
 * to a local file, or to a file on the server. connectionString splits the positional arguments
 * into the database name and an optional output file. execute depends on that call having run,
 * since that is where mFile and mIsFile are set. execute picks the RDF format (explicit -f, else
 * the file name, else Turtle), wraps it in a compression if one is asked for, chooses the graphs
 * and streams the result. Errors raised during the export become CliException, and a local output
 * file is closed in the finally block.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "export",
         description = "Exports the contents of a database in RDF.",
         discussion = "Exports the database in the specified format to the " +
                      "specified output file, else to STDOUT. By default, " +
                      "only the default graph will be exported.  To export the " +
                      "entire database, or a specific set of named graphs, use " +
                      "the -g/--named-graph parameter to specify the graphs to " +
                      "export. If no format is specified, the format is " +
                      "determined from the output file name; otherwise, " +
                      "TURTLE is the default. Exports of large databases " +
                      "should be performed on the server using the " +
                      "--server-side flag.  This will save the RDF using the " +
                      "specified format in the export directory for the " +
                      "server.  The default server export directory is " +
                      "'.exports' in your $DRASATOR_HOME but can be changed " +
                      "via 'export.dir' in the drasator.properties file.",
         examples =
{"* Export the database 'myDb' as NTRIPLES:",
                 "    $ drasator data export --format NTRIPLES myDb",
                 "",
                 "* Export the entire database 'myDb' to a file in TURTLE:",
                 "    $ drasator data export --named-graphs ALL -- myDb export.ttl",
                 "",
                 "* Export two named graphs of the database 'myDb' as TRIG:",
                 "    $ drasator data export --named-graphs http://examples.org/graph1 http://examples.org/graph2 --format TRIG myDb",
                 "",
                 "* Export the database 'myDb' to a file in TURTLE:",
                 "    $ drasator data export myDb export.ttl",
                 "",
                 "* Export the database 'myDb' to a gzipped file in TURTLE:",
                 "    $ drasator data export myDb export.ttl.gz",
                 "",
                 "* Export the entire database 'myDb' as TRIG to a file on the server",
                 "    $ drasator data export --named-graphs ALL --format TRIG --server-side myDb"})
public class Export extends ConnectionCommand<Void> {

    // Used only to warn when closing the output file fails.
    private static final Logger LOGGER = LoggerFactory.getLogger(Export.class);

    // Turtle is used when -f is absent and there is either no file or a file name that gives no
    // known format.
    public static final RDFFormat DEFAULT_FORMAT = RDFFormats.TURTLE;

    @Option(name = {"-f", "--format"},
            description = "RDF Format [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD] for the exported data.",
            title = "RDF Format")
    public String mFormat;

    // The value is upper-cased before lookup, and a name that Compression.of rejects is reported
    // as an unrecognized compression.
    @Option(name = "--compression",
                    description = "Compression format [GZIP, BZ2] for the exported data.",
                    title = "Compression")
            public String mCompression;

    // Each value may hold several whitespace-separated graphs, and the tokens ALL and DEFAULT are
    // matched case-insensitively. A null list means the option was absent, and execute then
    // chooses graphs by format.
    @Option(name = {"-g", "--named-graph", "--named-graphs"},
            description = "Named graph(s) to export.  Multiple options are separated by " +
                          "whitespaces, e.g., '-g \"urn:context1 urn:context2\"'. " +
                          "The keyword ALL can be used if all named graphs in the db are desired, and the " +
                          "keyword DEFAULT can be used to export the default graph. " +
                          "Virtual graphs can be exported by name, but are not included when ALL is specified. " +
                          "When used as the last option, values " +
                          "should be followed by '--' to denote the end of the named graphs.\"",
            title = "export named graph(s)",
            arity = Integer.MAX_VALUE)
    public List<String> mGraph;

    // This cannot be combined with an output file argument, and execute rejects that pairing
    // before any export.
    @Option(name = {"-s", "--server-side"},
            description = "Export the data to the server",
            title = "Server Side", arity = 0)
    public boolean mServerSide = false;

    // connectionString splits this list: element 0 is the database and element 1 is the output
    // file. Later elements are not read.
    @Arguments(required = true,
               description = "The name of the database or the full connection string of the database to connect to. " +
                             "If only the name is provided, the default server URL will be prepended to the name of " +
                             "the database in order to construct the connection string. Connection parameters " +
                             "such as ';reasoning=true' can be included in the provided database name. Connection " +
                             "parameters specified like this can be overridden by specific options on the command. " +
                             "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                             "If the JVM argument is not set, the default value 'http://localhost:5820' is used. If " +
                             "the server URL has no explicit port value, the default port value '5820' is used.  " +
                             "To use a secure connection, you should specify the full connection string and postfix " +
                             "'s' to the protocol, e.g. https. The second argument is the file to write the output to; " +
                             "if not specified, the output is written to STDOUT. No file can be specified for " +
                             "server-side exports; the output will be written to a file under the " +
                             "DRASATOR_HOME/.exports directory.",
               title = {"dbname", "export file"})
    public List<String> mArgs;

    // Filled lazily by connectionString and cached there. mIsFile records that a second argument
    // was given.
    private String mDbName = null;
    private File mFile = null;
    private boolean mIsFile = false;

    @Inject
    public Export(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Stays standard output unless a local file is opened below. The finally block closes only
        // a stream other than System.out.
        OutputStream aOutput = System.out;

        // This check relies on connectionString having set mIsFile. It is thrown before the try
        // block, so the catch clauses do not rewrap it.
        if (mIsFile && mServerSide) {
            throw new CliException("File arguments are not allowed for server-side exports");
        }

        try {
            RDFFormat aFormat = DEFAULT_FORMAT;

            boolean aIsFormat = !Strings.isNullOrEmpty(mFormat);
            if (aIsFormat) {
                aFormat = CliUtil.getFormat(mFormat);
                // A null from getFormat means an unknown name. As a DrasatorException, it is
                // turned into a CliException below.
                if (aFormat == null) {
                    throw new DrasatorException("Unrecognized output format: " + mFormat);
                }
            } else if (mIsFile) {
                // Example: export.ttl gives Turtle and export.ttl.gz gives compressed Turtle,
                // while an unknown extension falls back to DEFAULT_FORMAT.
                aFormat = RDFFormats.forFile(mFile.getName(), DEFAULT_FORMAT);
            }

            if (!Strings.isNullOrEmpty(mCompression)){
                try {
                    // Upper-cased so "gzip" is accepted. It wraps the base of whichever format was
                    // chosen above (a name like x.ttl.gz already gives a compressed one).
                    FileFormat.Compression aCompression = FileFormat.Compression.of(mCompression.toUpperCase());
                    aFormat = new CompressedRDFFormat(aFormat instanceof CompressedRDFFormat ? ((CompressedRDFFormat) aFormat).baseFormat() : aFormat, aCompression);
                } catch (IllegalArgumentException e) {
                    throw new DrasatorException("Unrecognized compression format: " + mCompression, e);
                }

            }

            // The exporter is bound to the chosen format, and the graphs and destination are added
            // next.
            Exporter aExporter = theConn.export().format(aFormat);

            // This hook returns false in this class, so the extra exporter setting below is
            // applied only by a subclass that overrides it.
            if (shouldObfuscate()) {
                aExporter.obfuscated(getObfuscationConfig());
            }

            List<Resource> aContexts = Lists.newArrayList();
            if (mGraph != null) {
                // a value may name several graphs separated by whitespace, as the option's help shows
                for(String aValue : mGraph.stream().flatMap(aGraphs -> Arrays.stream(aGraphs.trim().split("\\s+"))).collect(Collectors.toList())) {
                    if (aValue == null || aValue.equals(""))
                        continue;

                    if (aValue.equalsIgnoreCase("ALL")) {
                        aContexts.add(Contexts.LOCAL);
                    } else if (aValue.equalsIgnoreCase("DEFAULT")) {
                        aContexts.add(Contexts.DEFAULT);
                    } else {
                        aContexts.add(Values.iri(aValue));
                    }
                }
                // If every value was blank, the list is empty, and that empty list is still passed
                // to the exporter.
                aExporter.context(aContexts);
            } else {
                // Without -g, a format that can carry graph names exports all local graphs, while
                // other formats get only the default graph.
                if (RDFFormats.supportsContexts(aFormat)) {
                    aExporter.context(Contexts.LOCAL);
                } else {
                    aExporter.context(Contexts.DEFAULT);
                }
            }

            if (mServerSide) {
                // The server writes the file itself, and only the text it returns is printed.
                String aResult = aExporter.toServer();
                System.out.println(aResult);
            } else {
                if (mIsFile) {
                    // If opening the file fails, aOutput is still System.out, so the finally block
                    // skips the close and the IOException is reported below.
                    aOutput = Files.newOutputStream(mFile.toPath());
                }

                // Times only the transfer to the stream, for use in the success message.
                Stopwatch aStopwatch = Stopwatch.createStarted();
                aExporter.to(aOutput);
                aStopwatch.stop();
                // No success line is printed for standard output, so only export data goes there.
                if (mFile != null) {
                    System.out.println(get("export.msg.success", aFormat.name(),
                                           mFile.getName(), aStopwatch));
                }
            }
        } catch (IOException e) {
            // Thrown from a catch clause, so it leaves as a DrasatorException and is not wrapped by
            // the catch below.
            throw new DrasatorException("Could not create file for exported data", e);
        } catch (DrasatorException e) {
            // Drasator errors raised in the try block, including format and compression errors,
            // become CLI errors.
            throw new CliException(e);
        } finally {
            // Closes only a file stream opened above; a failure to close is logged rather than
            // thrown, so it cannot replace an exception already leaving the try block.
            if (aOutput != System.out) {
                try {
                    aOutput.close();
                }
                catch (IOException e) {
                    LOGGER.warn("There was an error while closing the file");
                }
            }
        }
    }

    // Returns false in this class. Export is not final, so a subclass can override this to turn on
    // the extra exporter setting in execute.
    protected boolean shouldObfuscate() {
        return false;
    }

    // Supplies the file used by that exporter setting when the hook above returns true; here it is
    // Exporter's default constant.
    protected File getObfuscationConfig() {
        return Exporter.DEFAULT_OBFUSCATION;
    }

    // Supplies the connection target. The first call parses mArgs and caches the name, so later
    // calls return at once. Example: ["myDb", "out.ttl"] sets mDbName to myDb, mFile to out.ttl
    // and mIsFile to true, while a missing or empty mArgs leaves all three unset and returns null.
    @Override
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        }

        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                mFile = new File(mArgs.get(1));
                mIsFile = true;
            }
        }
        return mDbName;
    }
}
