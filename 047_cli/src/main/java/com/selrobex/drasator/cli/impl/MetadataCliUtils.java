/*
 * Helpers shared by the metadata commands: they read a file in one of four formats into a Metadata
 * object, can drop options still at their default values, and print Metadata to standard output in
 * one of those formats or as a table. The format comes from a name given by the user or, on input,
 * from the file name. In the RDF form every option hangs off a single subject typed with the
 * system Index class, both when read and when written.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.drasator.http.io.JSON;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class MetadataCliUtils {

  public static final String OUTPUT_FORMAT_DESC = "Format for output. Valid values are [BINARY, JSON, PROPERTIES, RDF]. If no output format is specified the output will be "
                                                  + "printed in a human-readable tabular output format. If BINARY output is selected the output should be directed to a file.";

  public static final String INPUT_FORMAT_DESC = "Format for input. Valid values are [BINARY, JSON, PROPERTIES, RDF]. If no input format is provided the "
                                                  + "format will be guessed from the file extension. "
                                                  + "The BINARY metadata format is used in database backups. "
                                                  + "The JSON format is used by the HTTP API. "
                                                  + "The PROPERTIES format is used by the CLI commands. "
                                                  + "The RDF format is used within the system database.";

  /**
   * Names accepted by getFormat, matched after upper-casing.
   */
  public enum MetadataFormat {
    BINARY,
    PROPERTIES,
    RDF,
    JSON
  }

  private static final String SYSTEM_NS = "http://system.drasator.com/";

  /**
   * Type marking the one subject that carries the options in the RDF form.
   */
  private static final IRI INDEX = Values.iri(SYSTEM_NS, "Index");

  public static Metadata read(Path inputFile, String inputFormatName) throws IOException {
    // A given name wins; only without one is the file name used. orElse still evaluates
    // getFormatForFilename, which only inspects the string.
    final MetadataFormat inputFormat = Optional.ofNullable(inputFormatName)
      .map(MetadataCliUtils::getFormat)
      .orElse(getFormatForFilename(inputFile.toString()));
    return read(inputFile, inputFormat);
  }

  public static Metadata read(Path inputFile, MetadataFormat inputFormat) throws IOException {
    final Metadata metadata;
    // The stream is closed when the switch ends, including the index-metadata branch, which reads
    // the path on its own and leaves the stream unread.
    try (InputStream in = Files.newInputStream(inputFile)) {
      switch (inputFormat) {
        case BINARY:
          // A database's index.metadata holds the index metadata around the options: read as the server reads it.
          if (IndexIO.INDEX_METADATA.equals(String.valueOf(inputFile.getFileName()))) {
            metadata = IndexMetadata.read(inputFile).getOptions();
            break;
          }
          // The whole file is read into memory so the byte reader can be given its exact length.
          byte[] bytes = ByteStreams.toByteArray(in);
          metadata = MetadataIO.readBytes(ByteReaders.of(new ByteArrayInputStream(bytes), bytes.length));
          break;
        case PROPERTIES:
          metadata = Metadata.create();
          MetadataIO.readProperties(metadata, in);
          break;
        case RDF:
          // Syntax from the file extension, TriG when none is recognised.
          RDFFormat format = RDFFormats.forFile(inputFile.toString(), RDFFormats.TRIG);
          Set<Statement> stmts = RDFParsers.read(in, format);
          Set<Resource> subjects = stmts.stream()
                  .filter(StatementPattern.po(RDF.TYPE, INDEX))
                  .map(Statement::subject)
                  .collect(Collectors.toSet());
          // Zero or several Index subjects throw IllegalArgumentException, e.g. input merging two
          // databases' metadata fails here.
          Preconditions.checkArgument(subjects.size() == 1, "One and only one subject with rdf:type system:Index is expected in the RDF input");
          metadata = MetadataIO.readGraph(stmts, subjects.iterator().next());
          break;
        case JSON:
          metadata = JSON.GSON.fromJson(new InputStreamReader(in), Metadata.class);
          break;
        default:
          throw new RuntimeException("Unrecognized input format: " + inputFormat);
      }
    }
    return metadata;
  }

  /**
   * Keeps an option only when its value differs from both its default and its system default;
   * Objects.equals makes a null value match a null default.
   */
  public static Metadata filterDefaultOptions(final Metadata metadata) {
    return MetaProperties.filter(metadata, p ->
        !Objects.equals(p.getDefaultValue(), metadata.get(p)) &&
        !Objects.equals(p.getSystemDefaultValue(), metadata.get(p)));
  }

  public static void write(Metadata metadata, String outputFormatName) throws IOException {
    // A null name selects the human-readable table.
    if (outputFormatName == null) {
      MetadataIO.writeTable(metadata, System.out);
    }
    else {
      final MetadataFormat outputFormat = MetadataCliUtils.getFormat(outputFormatName);
      switch (outputFormat) {
        case BINARY:
          // Buffered over System.out and flushed, not closed, so standard output stays open
          // afterwards.
          BufferedOutputStream out = new BufferedOutputStream(System.out);
          MetadataIO.writeBytes(metadata, ByteWriters.asByteWriter(out));
          out.flush();
          break;
        case PROPERTIES:
          MetadataIO.writeProperties(metadata, System.out);
          break;
        case RDF:
          // A random subject each run, so two writes of the same metadata differ in that IRI; read
          // finds the subject again by its Index type.
          IRI subj = Values.iri(SYSTEM_NS, UUID.randomUUID().toString());
          Set<Statement> stmts = Sets.newHashSet();
          stmts.add(Values.statement(subj, RDF.TYPE, INDEX));
          // Each option name n becomes an IRI by appending it to the system namespace.
          MetadataIO.writeGraph(metadata, stmts, subj, n -> Values.iri(SYSTEM_NS + n));
          // Written as Turtle whatever syntax the metadata was read from.
          RDFWriters.write(System.out, RDFFormats.TURTLE, stmts);
          break;
        case JSON:
          System.out.println(JSON.GSON.toJson(metadata));
          break;
        default:
          throw new RuntimeException("Unrecognized output format: " + outputFormat);
      }
    }
  }

  /**
   * Checks in order: .properties, .json, any extension RDFFormats recognises, else BINARY, so
   * index.metadata or any unknown name is read as binary.
   */
  public static MetadataFormat getFormatForFilename(String fileName) {
    if (fileName.endsWith(".properties")) {
      return MetadataFormat.PROPERTIES;
    }
    else if (fileName.endsWith(".json")) {
      return MetadataFormat.JSON;
    }
    else if (RDFFormats.forFile(fileName).isPresent()) {
      return MetadataFormat.RDF;
    }
    else {
      return MetadataFormat.BINARY;
    }
  }

  public static MetadataFormat getFormat(String formatName) {
    // Case-insensitive: json and JSON both match; an unknown name throws RuntimeException and a
    // null name fails in toUpperCase.
    return Enums.getIfPresent(MetadataFormat.class, formatName.toUpperCase())
                .toJavaUtil()
                .orElseThrow(() -> new RuntimeException("Unrecognized format: " + formatName));
  }

}
