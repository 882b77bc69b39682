/*
 * Describes a document as RDF built from the metadata that Tika reports for its file. The file is
 * parsed once with an auto-detecting parser that fills only a Metadata object. Fixed statements
 * come first: the document type, a format fallback, file size, identifier and label. Every Tika
 * property whose name has a known namespace is then mapped to a predicate IRI with a typed
 * literal. Statements are gathered in a set, so exact duplicates collapse.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.docs.BitesException;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.extraction.RDFExtractor;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.FOAF;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts metadata using <a href='https://tika.apache.org'>Apache Tika</a>.
 *
 */
public final class TikaMetadataExtractor implements RDFExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TikaMetadataExtractor.class);
    /**
     * Keyed by the full Tika name, so "dcterms:created" is typed as a date-time while
     * "dct:created" falls back to a plain string.
     */
    private static final Map<String, IRI> predicateToXsdType = new HashMap<>();
    /**
     * The local name is appended directly to these values, so each one ends with a slash.
     */
    private static final Map<String, String> nsNameToPrefix = new HashMap<>();

    static {
        // XSD types of selected predicates.
        predicateToXsdType.put("dcterms:created", Datatype.DATETIME.iri());
        predicateToXsdType.put("dcterms:modified", Datatype.DATETIME.iri());
        predicateToXsdType.put("xmpTPg:NPages", Datatype.NON_NEGATIVE_INTEGER.iri());

        // Mappings from Tika namespace names to namespace IRIs.
        nsNameToPrefix.put("xmp", "http://ns.adobe.com/xap/1.0/");
        // "dct" and "dcterms" share an IRI, so both spellings produce the same predicate.
        nsNameToPrefix.put("dct", "http://purl.org/dc/terms/");
        nsNameToPrefix.put("dcterms", "http://purl.org/dc/terms/");
        nsNameToPrefix.put("dc", "http://purl.org/dc/elements/1.1/");
        nsNameToPrefix.put("xmpMM", "http://ns.adobe.com/xap/1.0/mm/");
        nsNameToPrefix.put("xmpTPg", "http://ns.adobe.com/xap/1.0/t/pg/");
        nsNameToPrefix.put("xmpDM", "http://ns.adobe.com/xap/1.0/DynamicMedia/");
        nsNameToPrefix.put("pdf", "http://ns.adobe.com/pdf/1.3/");
        nsNameToPrefix.put("photoshop", "http://ns.adobe.com/photoshop/1.0/");
        nsNameToPrefix.put("crs", "http://ns.adobe.com/camera-raw-settings/1.0/");
        nsNameToPrefix.put("tiff", "http://ns.adobe.com/tiff/1.0/");
        nsNameToPrefix.put("exif", "http://ns.adobe.com/exif/1.0/");
        nsNameToPrefix.put("aux", "http://ns.adobe.com/exif/1.0/aux/");
        nsNameToPrefix.put("pdfaid", "http://www.aiim.org/pdfa/ns/id/");
    }

    /**
     * Extract metadata from a resource, using Tika.
     * @param theDocName the name of the document, will become filename in metadata.
     * @param theDocContents the path of the document contents.
     * @return Tika metadata.
     * @throws BitesException if parsing the document fails.
     */
    private static Metadata tikaExtractMetadata(String theDocName, Path theDocContents) throws BitesException {
        // Declared outside the try so that the finally block can close it.
        InputStream aStream = null;
        try {
            // The stream is opened even for an empty file, so that the finally block always has
            // something to close.
            aStream = Files.newInputStream(theDocContents);
            Metadata aMeta = new Metadata();
            aMeta.set(TikaCoreProperties.RESOURCE_NAME_KEY, theDocName);
            Parser aParser = new AutoDetectParser();
            ParseContext aContext = new ParseContext();

            // Empty files are not parsed; their metadata stays empty.
            if (theDocContents.toFile().length() > 0) {
                // DefaultHandler discards the document body; only the metadata object is filled.
                aParser.parse(aStream, new DefaultHandler(), aMeta, aContext);
            }

            return aMeta;
        } catch (IOException e) {
            // I/O problems come out unchecked, while parser and SAX failures are wrapped in the
            // checked BitesException.
            throw new UncheckedIOException(e);
        } catch (SAXException | TikaException e) {
            throw new BitesException(e);
        } finally {
            if (aStream != null) {
                try {
                    aStream.close();
                } catch (IOException e) {
                    // A failed close is only logged, so the parsed metadata is still returned.
                    LOGGER.warn("Unable to close document stream " + theDocContents, e);
                }
            }
        }
    }

    @Override
    public StatementSource extract(Connection theConnection, IRI theDocIri, Path theDocContents) throws BitesException {

        // this extractor uses tika to extract metadata
        Metadata aMeta = tikaExtractMetadata(theDocIri.localName(), theDocContents);

        // add the metadata triples
        Set<Statement> aModel = new HashSet<>();

        // rdf:type foaf:Document
        aModel.add(Values.statement(theDocIri, RDF.TYPE, FOAF.Document));

        // mime type
        if (aMeta.get("dc:format") == null) {
            // Content-Type is used only when dc:format is absent; when dc:format exists, the loop
            // below emits it under the same predicate.
            String contentType = aMeta.get("Content-Type");
            if (contentType != null) {
                aModel.add(Values.statement(theDocIri,
                                            Values.iri("http://purl.org/dc/elements/1.1/format"),
                                            Values.literal(contentType)));
            }
        }

        try {
            // If the size cannot be read, the error is logged, this statement is left out, and
            // extraction goes on.
            aModel.add(Values.statement(theDocIri,
                                        BitesVocabulary.fileSize,
                                        Values.literal(Files.size(theDocContents))));
        } catch (IOException ex) {
            LOGGER.error("Unable to get file size for document " + theDocIri, ex);
        }

        // identifier
        aModel.add(Values.statement(theDocIri,
                                    Values.iri("http://purl.org/dc/elements/1.1/identifier"),
                                    Values.literal(theDocIri.localName())));

        // label
        String label = aMeta.get("Title");
        // Untitled documents are labelled with the IRI's local name, the same value used for the
        // identifier.
        if (label == null) {
            label = theDocIri.localName();
        }
        aModel.add(Values.statement(theDocIri, RDFS.LABEL, Values.literal(label)));

        for (String predName : aMeta.names()) {
            // Only names with exactly one colon are mapped. For example "xmpTPg:NPages" splits
            // into two parts, while "Content-Type" (one part) and "a:b:c" (three parts) are
            // skipped.
            String[] segments = predName.split(":");
            if (segments.length == 2) {
                String nsName = segments[0];
                String localName = segments[1];
                String prefix = nsNameToPrefix.get(nsName);
                // Names whose namespace is not in the table produce no statement.
                if (prefix != null) {
                    IRI type = predicateToXsdType.get(predName);
                    if (type == null) {
                        type = Datatype.STRING.iri();
                    }
                    aModel.add(Values.statement(theDocIri,
                                                Values.iri(prefix + localName),
                                                Values.literal(aMeta.get(predName), type)));
                }
            }
        }

        return MemoryStatementSource.of(aModel);
    }
}
