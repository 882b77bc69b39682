package com.selrobex.common.rdf.rio;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * <p>Lookup helpers for RDF formats.</p>
 *
 */
public final class RDFFormats {

	/**
	 * Pretty-Printed Turtle file format.
	 */
	public static final RDFFormat PRETTY_TURTLE = new RDFFormat("Pretty_Turtle", Collections.singleton("text/turtle"),
	                                                            Charsets.UTF_8, Collections.singleton("ttl"), false, false);


	/**
	 * A mapping of format names (upper-case) to RDFFormats.
	 */
	private static final Map<String, RDFFormat> FORMATS;

	static {
		final ImmutableMap.Builder<String, RDFFormat> aBuilder = ImmutableMap.builder();

		// Names are stored upper-cased, so lookups in of() are case-insensitive.
		Stream.of(RDFFormat.BINARY,
                RDFFormat.JSONLD,
                RDFFormat.N3,
                RDFFormat.NQUADS,
                RDFFormat.NTRIPLES,
                RDFFormat.RDFA,
                RDFFormat.RDFJSON,
                RDFFormat.RDFXML,
                RDFFormat.TRIG,
                RDFFormat.TRIX,
                RDFFormat.TURTLE,
                PRETTY_TURTLE)
          .forEach(theFormat -> aBuilder.put(theFormat.getName().toUpperCase(), theFormat));

		// add some general alternate names for specific formats
		aBuilder.put("RDFXML", RDFFormat.RDFXML)
                .put("NTRIPLES", RDFFormat.NTRIPLES)
				.put("NQUADS", RDFFormat.NQUADS)
		        .put("PRETTY", PRETTY_TURTLE);

		// ImmutableMap.Builder.build throws on duplicate keys, so an alias equal to an existing
		// upper-cased name breaks class initialisation.
		FORMATS = aBuilder.build();
	}

	/**
	 * No instances
	 */
	private RDFFormats() {
		throw new AssertionError();
	}

	/**
	 * Get the RDFFormat for this name
	 * @param theName the name of the format
	 * @return the format or null if it cannot be determined
	 */
	public static RDFFormat of(final String theName) {
		if (theName == null) {
			return null;
		}

		// The value is tried as a MIME type first and then as a name. "text/turtle" resolves
		// through Rio, while "turtle" resolves through the map.
		RDFFormat aFormat = Rio.getParserFormatForMIMEType(theName).orElse(null);

		if (aFormat == null) {
			aFormat = FORMATS.get(theName.toUpperCase());
		}

		return aFormat;
	}

	public static RDFFormat forMimeType(String theMimeType) {
		if (theMimeType == null) {
			return null;
		}

		// Unlike of(), there is no fallback to format names.
		return Rio.getParserFormatForMIMEType(theMimeType).orElse(null);
	}

	/**
	 * Get the file format based on the filename. The default Rio parser format for the file extension
	 * is returned, unless it is a compressed file.
	 *
	 * @param theFile  the file extension to analyze
	 * @param theBaseFormat the base format to use if there is a compressed file extension
	 * @return the RDF format based on the file extension or null if it cannot be determined
	 */
 	public static RDFFormat forFileName(final File theFile, RDFFormat theBaseFormat) {
		return forFileName(theFile.getName(), theBaseFormat);
	}

	public static RDFFormat forFileName(final String theFileName) {
		return forFileName(theFileName, null);
	}

	/**
	 * Get the file format based on the filename. The default Rio parser format for the file extension
	 * is returned, unless it is a compressed file.
	 *
	 * @param theFileName  the file extension to analyze
	 * @param theBaseFormat the base format to use if there is a compressed file extension
	 * @return the RDF format based on the file extension or null if it cannot be determined
	 */
	public static RDFFormat forFileName(final String theFileName, final RDFFormat theBaseFormat) {
		// Checked before any compression handling, so "x.json" is always JSON-LD whatever base
		// format is given. "x.json.gz" does not end in ".json" and takes the compressed path.
		if (theFileName != null && theFileName.endsWith(".json")) {
			// .json files are read as JSON-LD
			return RDFFormat.JSONLD;
		}

		// 7z archives have no Compression constant, so the format is reported as undetermined.
		if (theFileName != null && theFileName.endsWith(".7z")) {
			return null;
		}

		// A null file name reaches here and yields the base format unchanged.
		return RDFCompressedFormat.forFileName(theFileName, theBaseFormat);
	}
}
