package com.selrobex.drasator.protocols.http;

import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

import java.util.Locale;

/**
 * A reference to an RDF file that the server reads itself, sent instead of the file's contents:
 * {@code {"filename": "/data/a.ttl.gz", "format": "text/turtle", "compression": "gz", "context": "urn:g"}}. The
 * format is the MIME type of the file's RDF format, the compression the extension of a gzip, bzip2 or zip file
 * (none otherwise), and the context the named graph the data goes to (none for the default graph).
 */
public final class FileReferenceOptions extends JsonOptionsObject {

	private String filename;

	private String format;

	private String compression;

	private String context;

	public FileReferenceOptions() {
	}

	public FileReferenceOptions(final RDFFileReference theReference) {
		filename = theReference.get().toString();
		format = theReference.format() == null ? null : theReference.format().defaultMimeType();
		compression = compressionOf(filename);
		context = theReference.getContext() == null ? null : theReference.getContext().toString();
	}

	private static String compressionOf(final String theFilename) {
		final String aName = theFilename.toLowerCase(Locale.ROOT);
		if (aName.endsWith(".gz")) {
			return "gz";
		}
		else if (aName.endsWith(".bz2")) {
			return "bz2";
		}
		else if (aName.endsWith(".zip")) {
			return "zip";
		}
		return null;
	}

	public String getFilename() {
		return filename;
	}

	public String getFormat() {
		return format;
	}

	public String getCompression() {
		return compression;
	}

	public String getContext() {
		return context;
	}
}
