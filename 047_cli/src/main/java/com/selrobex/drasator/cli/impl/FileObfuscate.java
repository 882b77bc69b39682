package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.rdf.rio.RDFWriters2;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriter;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Obfuscates files redacting sensitive information.
 */
@Command(name = "obfuscate",
         description = "Obfuscates the contents of the given RDF file",
         discussion = "Obfuscates the contents of the file by replacing all URIs, bnodes, and string literals " +
                      "using a message digest algorithm. " +
                      "Non-string typed literals (integers, floats, dates, etc.) are left unchanged. " +
                      "The obfuscation is guided by a configuration file. " +
                      "Configurations can specify which URIs and strings will be obfuscated " +
                      "by defining inclusion and exclusion filters.",
         examples = {
                 "* Obfuscate input file.",
                 "    $ drasator file obfuscate input.rdf",
                 "",
                 "* Obfuscate input file using a custom configuration and output in TURTLE format:",
                 "    $ drasator file obfuscate --config my_config.ttl --format turtle input.rdf"
         })
public class FileObfuscate implements DrasatorCommand<Void> {
    @Option(name = { "-f", "--format" },
            title = "rdf format",
            description = "RDF Format for the output. The supported formats are NTRIPLES, RDF/XML, TURTLE, " +
                              "PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD. " +
                              "By default output files will have the same format as the first input file.")
    public String mFormat;

    @Option(name = { "-c", "--config" },
            description = "Configuration file for obfuscation",
            title = "obfuscation configuration")
    public String mConfig;

    // A single string rather than a list, so the command takes exactly one input file.
    @Arguments(description = "Input file to obfuscate.", title = "inputFile", required = true)
    private String mFileName;

    @Override
    public Void call() throws Exception {
        final Path aFile = Paths.get(mFileName);
        // Both the option and the input file go to CliUtil.getFormat, which returns the format the
        // writer uses.
        final RDFFormat aFormat = CliUtil.getFormat(mFormat, aFile.toFile());
        final RDFObfuscator aObfuscator = new RDFObfuscator(mConfig);

        // The writer wraps standard output, so redacted statements are printed rather than saved;
        // the shell must redirect them to keep a file.
        final RDFWriter aWriter = RDFWriters2.createObfuscatedWriter(aFormat, System.out, aObfuscator);

        // Parsing drives the writer: each statement is handed to it as it is read, so the file is
        // never held in memory as a whole.
        RDFStreams.forFile(aFile)
                  .config(ParserConfigs.lax())
                  .parse(aWriter);

        return null;
    }
}
