/*
 * Command that reads database metadata from a file, optionally drops options holding default
 * values, and prints the rest in the requested format, with reading, filtering and writing all
 * done by MetadataCliUtils.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.nio.file.Paths;

@Command(name = "convert",
         description = "Converts the database metadata between different formats.",
         discussion = "Reads database metadata from a file and prints the contents in requested format to the " +
                      "console. If no output format is specified the output will be " +
                      "printed in a human-readable tabular output format. ",
         examples  = {
                 "Print metadata as a human-readable table:",
                 "$ drasator-admin metadata convert index.metadata",
                 "",
                 "Convert metadata from Java properties format to json:",
                 "$ drasator-admin metadata convert --input-format properties --output-format json db_config.props",
                 ""
         })
public final class MetadataConvert extends AbstractDrasatorCommand<Void> {

    // Null makes MetadataCliUtils.write print the table.
    @Option(name = { "--output-format" }, description = MetadataCliUtils.OUTPUT_FORMAT_DESC)
    public String outputFormat = null;

    // Null makes MetadataCliUtils.read choose the format from the input file's name.
    @Option(name = "--input-format", description = MetadataCliUtils.INPUT_FORMAT_DESC)
    public String inputFormat = null;

    // arity 0 makes this a flag: present means true.
    @Option(name = "--non-default", description = "Print only the database options that has value different than the default", arity = 0)
    public boolean mNonDefault = false;

    @Arguments(description = "Input file containing database metadata",
              title = "Input file",
              required = true)
    public String inputFile;

    // No-argument constructor marked for Guice injection; the options are set on the fields.
    @Inject
    public MetadataConvert() {
    }

    @Override
    public Void call() throws IOException {
        Metadata metadata = MetadataCliUtils.read(Paths.get(inputFile), inputFormat);
        if(mNonDefault) {
          // Filtering sits between reading and writing, so it works for any pair of input and
          // output formats.
          metadata = MetadataCliUtils.filterDefaultOptions(metadata);
        }
        MetadataCliUtils.write(metadata, outputFormat);
        return null;
    }
}
