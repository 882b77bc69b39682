/*
 * Command that reads every named RDF file in turn through one parse stream with lax parser
 * settings and writes all their statements to standard output through a single writer, so the
 * inputs come out as one document. The output format is picked by CliUtil.getFormat from the -f
 * option and the first input file.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Concatenates RDF input files and prints to stdout.
 *
 * Uses {@link RDFStreams#forFiles(List)}. Parses and writes the data on-the-fly.
 */
@Command(name = "cat",
         description = "Concatenate and print RDF files in desired format",
         examples = {
                 "* Concatenate input files and output in Turtle format.",
                 "    $ drasator file cat input1.ttl input2.nt input3.rdf",
                 "",
                 "* Concatenate input files and output in RDF/XML format.",
                 "    $ drasator file cat -f rdf/xml input1.ttl input2.nt input3.rdf",
                 "",
                 "* Concatenate input files and output in gzipped Turtle format.",
                 "    $ drasator file cat -f rdf/xml input1.ttl.gz input2.ttl.gz > output.ttl.gz"
         })
public class FileCat implements DrasatorCommand<Void> {
    // Passed, together with the first input file, to CliUtil.getFormat, which returns the output
    // format; it may be null.
    @Option(name = { "-f", "--format" },
            title = "rdf format",
            description = "RDF Format for the output. The supported formats are NTRIPLES, RDF/XML, TURTLE, " +
                          "PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD. " +
                          "By default output files will have the same format as the first input file.")
    public String mFormat;

    // Marked required, so the command line must name at least one file; call() reads element 0
    // without checking for an empty list.
    @Arguments(description = "Input files to concatenate.", title = "inputFile", required = true)
    private List<String> mFileNames;

    @Override
    public Void call() throws Exception {
        final List<Path> aFiles = mFileNames.stream().map(name -> Paths.get(name)).collect(Collectors.toList());

        // Only the first file takes part in the format lookup, so inputs in mixed syntaxes all
        // come out in the one format chosen here.
        final RDFFormat aFormat = CliUtil.getFormat(mFormat, aFiles.get(0).toFile());

        // One writer for all inputs: statements from every file go into the same output stream in
        // file order.
        final RDFWriter writer = RDFWriters.to(System.out, aFormat).get();

        // The writer is the parse handler, so output is driven by parsing: statements are written
        // as they are read.
        RDFStreams.forFiles(aFiles)
                  .config(ParserConfigs.lax())
                  .parse(writer);

        // Void command: all output has already gone to standard output.
        return null;
    }
}
