/*
 * Turns the metadata Tika detects in a document file into RDF statements about the document IRI,
 * collected in an in-memory model. A static helper parses the file only for metadata; extract then
 * adds fixed statements for type, format, size, identifier and label, and maps each metadata name
 * of the form prefix:local whose prefix is known to a namespaced predicate. Two static tables,
 * filled once, drive that mapping: one gives a namespace per prefix, the other gives datatypes for
 * the few names that are not plain strings.
 */
package com.selrobex.drasator.docs.extraction.tika;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.StardocsException;
import com.selrobex.drasator.docs.StardocsVocabulary;
import com.selrobex.drasator.docs.extraction.RDFExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import static com.selrobex.common.rdf.model.Values.iri;
import static com.selrobex.common.rdf.model.Values.literal;
import static com.selrobex.common.rdf.model.Values.statement;

/**
 * An extractor that generates document-level metadata using Apache Tika
 */
public final class TikaMetadataExtractor implements RDFExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(TikaMetadataExtractor.class);

	/**
	 * Keyed by the full Tika metadata name; names missing here get a string literal.
	 */
	private static final Map<String, IRI> predicateToXsdType = new HashMap<>();
	/**
	 * Keys are the prefixes accepted in metadata names and values are namespace IRIs; "dct" and
	 * "dcterms" resolve to the same namespace.
	 */
	private static final Map<String, String> nsNameToPrefix = new HashMap<>();

	static {
		predicateToXsdType.put("dcterms:created", DrasatorValueFactory.Datatype.DATETIME.iri());
		predicateToXsdType.put("dcterms:modified", DrasatorValueFactory.Datatype.DATETIME.iri());
		predicateToXsdType.put("xmpTPg:NPages", DrasatorValueFactory.Datatype.NON_NEGATIVE_INTEGER.iri());

		nsNameToPrefix.put("xmp", "http://ns.adobe.com/xap/1.0/");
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

	private static Metadata tikaExtractMetadata(String theDocName, Path theDocContents) throws StardocsException {
		InputStream aStream = null;
		try {
			aStream = Files.newInputStream(theDocContents);
			Metadata aMeta = new Metadata();
			aMeta.set("resourceName", theDocName);
			Parser aParser = new AutoDetectParser();
			ParseContext aContext = new ParseContext();
			// The DefaultHandler discards the body text, so this parse only fills aMeta; the
			// resourceName hint lets Tika detect the type from the name as well as from the bytes.
			aParser.parse(aStream, new DefaultHandler(), aMeta, aContext);
			return aMeta;
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		catch (SAXException | TikaException e) {
			throw new StardocsException(e);
		}
		finally {
			// Closing in finally releases the file on every path; a failed close is only logged,
			// so it cannot replace the parse result or the parse exception.
			if (aStream != null) {
				try {
					aStream.close();
				}
				catch (IOException e) {
					LOGGER.warn("Unable to close stream for document " + theDocName, e);
				}
			}
		}
	}

	@Override
	public StatementSource extract(DatabaseConnection theConnection, IRI theDocIri, Path theDocContents) throws StardocsException {
		// The IRI's local name, not the file name, is given to Tika as the resource name, and it
		// is also used below as the identifier and as the fallback label.
		Metadata aMeta = tikaExtractMetadata(theDocIri.getLocalName(), theDocContents);
		Model aModel = Models2.newModel();
		aModel.add(theDocIri, DrasatorValueFactory.RDF.TYPE, FOAF.ontology().Document);
		// When Tika reports dc:format, the loop below emits it through the "dc" prefix, so
		// Content-Type is only a fallback and the format is not stated twice.
		if (aMeta.get("dc:format") == null) {
			String contentType = aMeta.get("Content-Type");
			aModel.add(statement(theDocIri,
					iri("http://purl.org/dc/elements/1.1/", "format"),
					literal(contentType)));
		}
		try {
			aModel.add(statement(theDocIri,
					StardocsVocabulary.ontology().fileSize,
					literal(Files.size(theDocContents))));
		} catch (IOException ex) {
			// A size failure only drops the file size statement; the rest of the metadata is still
			// returned.
			LOGGER.error("Unable to get file size for document " + theDocIri, ex);
		}
		aModel.add(statement(theDocIri,
				iri("http://purl.org/dc/elements/1.1/", "identifier"),
				literal(theDocIri.getLocalName())));
		String label = aMeta.get("Title");
		if (label == null) {
			label = theDocIri.getLocalName();
		}
		aModel.add(statement(theDocIri,
				DrasatorValueFactory.RDFS.LABEL,
				literal(label)));
		// Example: "xmpTPg:NPages" splits into two segments, resolves to the xmpTPg namespace and
		// gets a non-negative integer literal. "Content-Type" (one segment), "a:b:c" (three
		// segments) and unknown prefixes are skipped. For multi-valued names Metadata.get returns
		// only the first value.
		for (String predName : aMeta.names()) {
			String[] segments = predName.split(":");
			if (segments.length == 2) {
				String nsName = segments[0];
				String localName = segments[1];
				String prefix = nsNameToPrefix.get(nsName);
				if (prefix != null) {
					IRI type = predicateToXsdType.get(predName);
					if (type == null) {
						type = DrasatorValueFactory.Datatype.STRING.iri();
					}
					aModel.add(statement(theDocIri,
							iri(prefix, localName),
							literal(aMeta.get(predName), type)));
				}
			}
		}
		return MemoryStatementSource.of(aModel);
	}
}
