/*
 * Writes a set of RDF statements into an in-memory byte buffer in the given format, then parses
 * those bytes back with the same format into a new set. roundTrip does the writing and hands the
 * bytes to readBinary; no state is kept between calls.
 */
package com.selrobex.drasator.matcher.utils;

import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.collect.Sets;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class IOUtils {

	public static Set<Statement> roundTrip(Set<Statement> theStatementSet, RDFFormat theRDFFormat)
	                                                                                       throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RDFWriters.write(out, theRDFFormat, theStatementSet);

		// The buffer's bytes are copied out and parsed in full, so the data sits in memory more
		// than once during the round trip.
		return readBinary( new ByteArrayInputStream(out.toByteArray()), theRDFFormat);
	}

	private static Set<Statement> readBinary(InputStream theInputStream, RDFFormat theRDFFormat)
	                                                                                      throws IOException {

		// Parses into a fresh HashSet, so duplicate statements collapse and input order is lost.
		return RDFStreams
				.forStream(theInputStream)
				.format(theRDFFormat)
				.parseInto(Sets.newHashSet());
	}
}
