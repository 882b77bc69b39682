/*
 * Command that streams one RDF file and spreads its statements over numbered output files,
 * starting a new file when a triple limit or a byte limit is reached. call() first settles the
 * split test, the output format and compression, and a file-name pattern, then parses the input
 * into an anonymous handler. The handler holds the current writer, the byte counter of the current
 * file and its statement count; it opens a file on the first statement and at each limit, and
 * closes the last one when parsing ends. Namespaces seen before the first statement are given to
 * every output file's writer.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.cli.DrasatorCommand;
import com.google.common.collect.Lists;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.MoreFiles;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.CompressedRDFFormat;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Splits a given input file in to multiple output files.
 *
 * Uses {@link RDFStreams#forFile} and {@link RDFWriters}.
 */
@Command(name = "split", description = "Splits a given RDF file to multiple files",
         examples = {
                 "* Splits input file into files with 10K triples each.",
                 "    $ drasator file split -t 10K input.rdf",
                 "",
                 "* Splits input file to 2MB files. The output files will be gzip-compressed Turtle files.",
                 "    $ drasator file split -b 2M input.ttl.gz",
                 "",
                 "* Splits input file to 1M triples. The output files will be in bzip-compressed N-Triples " +
                 "format and named out001.nt.bz2, out002.nt.bz2, and so on",
                 "    $ drasator file split -t 1M --prefix out --suffix 3 --format nt --compression bz2 input.ttl",
                 ""
         })
public class FileSplit implements DrasatorCommand<Void> {
    // Read only when -t is absent, and parsed by Memory.fromReadable.
    @Option(
            name = "-b",
            title = "byteCount[k|m]",
            description = "Create smaller files byteCount bytes in length. " +
                    "Suffix 'k', 'm', or 'g' can be used after the byteCount to indicate " +
                    "kilobyte, megabyte, or gigabyte respectively."
    )
    public String mByteCount;

    // Takes priority over -b: when set, any byte limit is ignored.
    @Option(name = "-t", title = "tripleCount",
            description = "Create smaller files with tripleCount triples")
    public String mTripleCount;

    @Option(name = { "-f", "--format" },
            description = "RDF Format for the output. " +
                    "The supported formats are NTRIPLES, RDF/XML, TURTLE, " +
                    "PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD. " +
                    "By default output files will have same format as input file.",
            title = "rdf format")
    public String mFormat;

    // Upper-cased and looked up with FileFormat.Compression.of; ignored when -f is unset and the
    // format found for the input already carries a compression.
    @Option(
            name = "--compression",
            description = "Compression format [GZIP, BZ2] for the exported data.",
            title = "Compression"
            )
    public String mCompression;

    @Option(
            name = "--prefix",
            description = "Prefix for the output file names. By default the name of the input file is used as the prefix.",
            title = "prefix"
            )
    public String mPrefix;

    // Zero-padding width of the file number: with 2 the names carry 01, 02 and so on, and past 99
    // the number simply widens to 100.
    @Option(
            name = "--suffix",
            description = "Number of letters to form the suffix of the file name.",
            title = "suffix"
            )
    public int mSuffixLength = 2;

    @Arguments(description = "Input file to split.", title = "inputFile", required = true)
    private String mFileName;

    @Override
    public Void call() throws Exception {
        final Path aFile = Paths.get(mFileName);

        // Gets the statement count and the byte count of the current file and says whether the
        // next statement must go to a new file.
        final BiPredicate<Long, Long> aShouldSplit;
        if (mTripleCount != null) {
            final long aTripleLimit = Numbers.fromReadable(mTripleCount).longValue();
            // The test is >=, so with a limit of 3 each file holds 3 statements: after the third,
            // tripleCount is 3 and the fourth opens a new file.
            aShouldSplit = (tripleCount, fileSize) -> tripleCount >= aTripleLimit;
        }
        else {
            // Without -t or -b the limit is a tenth of the input size, e.g. a 50,000,000 byte
            // input gives 5,000,000 bytes per file; an input under 10 bytes gives 0, so each
            // statement gets its own file.
            final long aByteLimit = mByteCount == null ? Files.size(aFile)/10 : Memory.fromReadable(mByteCount);
            // The check runs before a statement is written, so a file can exceed the limit by the
            // bytes of its last statement.
            aShouldSplit = (tripleCount, fileSize) -> fileSize >= aByteLimit;            
        }

        final RDFFormat outputFormat = CliUtil.getFormat(mFormat, aFile.toFile());

        // A compressed format is taken apart: the writer gets the base syntax and the compression
        // is applied by wrapping each file's stream.
        final boolean isCompressedFormat = outputFormat instanceof CompressedRDFFormat;

        final RDFFormat baseOutputFormat = isCompressedFormat ? ((CompressedRDFFormat)outputFormat).baseFormat() : outputFormat;

        // Compression comes from the format only when it was found without -f; otherwise from
        // --compression, or none. E.g. with -f given and no --compression the output is
        // uncompressed even if the input was compressed.
        final FileFormat.Compression outputCompression = isCompressedFormat && mFormat == null
                                                            ? ((CompressedRDFFormat)outputFormat).compression()
                                                            : mCompression != null
                                                                ? FileFormat.Compression.of(mCompression.toUpperCase())
                                                                : null;

        // Default prefix: the compression extension's length is cut off the input name when its
        // format is compressed, then the remaining extension is removed.
        if (mPrefix == null) {
            String filename = mFileName;
            // With null as the default, an unknown name yields null, which fails the instanceof
            // test and leaves the name unchanged.
            final RDFFormat inputFormat = RDFFormats.forFile(filename, null);
            if (inputFormat instanceof CompressedRDFFormat) {
                filename = filename.substring(0, filename.length() - ((CompressedRDFFormat) inputFormat).compression().extension().length());
            }

            mPrefix = MoreFiles.getNameWithoutExtension(Paths.get(filename));
        }

        // String.format pattern: prefix, file number zero-padded to mSuffixLength digits, a dot,
        // the output format's default extension, then the compression extension if any.
        final String fileNameFormat = mPrefix + "%0" + mSuffixLength + "d." + outputFormat.defaultExtension() +
                                            (outputCompression != null ? outputCompression.extension() : "");

        RDFStreams.forFile(aFile)
                .config(ParserConfigs.lax())
                .parse(new AbstractRDFHandler() {
                    // Filled only before the first file opens; each writer opened later gets all
                    // of them.
                    List<Namespace> namespaces = Lists.newArrayList();
                    // Number for the next file name, starting at 1.
                    int fileCount = 1;
                    long tripleCount = 0;
                    // Stream the writer writes to: the counter itself, or a compressor over it.
                    OutputStream out;
                    // Sits beneath any compressor, so the byte limit counts compressed bytes as
                    // they reach the file, not RDF text.
                    CountingOutputStream counter;
                    RDFWriter writer;

                    @Override
                    public void namespace(String prefix, String uri) {
                        // Once the first file is open, writer is never null again, so later
                        // namespaces are dropped.
                        if (writer == null) {
                            namespaces.add(Values.namespace(prefix, uri));
                        }
                    }

                    @Override
                    public void handle(Statement stmt) {
                        // writer is null only before the first statement, so the first file opens
                        // lazily and an empty input creates no file.
                        if (writer == null || aShouldSplit.test(tripleCount, counter.getCount())) {
                            startNewFile();
                        }

                        writer.handle(stmt);
                        // The writer holds back what it writes: flushed, the statement's bytes reach
                        // the counter before the next check of the byte limit.
                        if (mTripleCount == null) {
                            writer.flush();
                        }

                        // Count for the current file only; startNewFile resets it to 0.
                        tripleCount++;
                    }

                    @Override
                    public void end() {
                        // Closes the file still open at the end of input; with no statements there
                        // is none to close.
                        finishLastFile();
                    }

                    private void finishLastFile() {
                        try {
                            if (writer != null) {
                                // end() before close(): the writer finishes its document, then
                                // closing out flushes and closes the compressor, buffer and file
                                // beneath it.
                                writer.end();
                                out.close();
                            }
                        } catch (Exception e) {
                            // finishLastFile declares no exceptions, so RDFHandlerException is
                            // unchecked and every failure leaves wrapped in it.
                            throw new RDFHandlerException(e);
                        }
                    }

                    private void startNewFile() throws RDFHandlerException {
                        try {
                            finishLastFile();
                            // Reset before the new file opens so the triple limit counts per file.
                            tripleCount = 0;

                            // Post-increment: the first file gets 1, e.g. prefix data with width 2
                            // gives data01 followed by the extensions.
                            final String fileName = String.format(fileNameFormat, fileCount++);

                            // Progress goes to standard output, one line per file.
                            System.out.println("Writing file " + fileName);

                            counter = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
                            out = outputCompression == null ? counter : outputCompression.compress(counter);
                            // The writer gets the base format only, since compression is done by
                            // the stream, and is given the collected namespaces as writer options.
                            writer = RDFWriters.to(out, baseOutputFormat, WriterOptions.namespaces(new NamespacesImpl(namespaces))).get();
                            // Opens the document; its end() is called in finishLastFile.
                            writer.start();
                        } catch (Exception e) {
                            throw new RDFHandlerException(e);
                        }
                    }
                });

        return null;
    }
}
