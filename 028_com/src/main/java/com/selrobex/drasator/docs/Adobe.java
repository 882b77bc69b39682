/*
 * Collects RDF vocabulary constants for Adobe metadata. Each PDF IRI appends a local name to its
 * namespace string through Values.iri; Photoshop exposes only its namespace.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class Adobe {

	public static final class PDF {

		private static final PDF INSTANCE = new PDF();

		public static final String NS = "http://ns.adobe.com/pdf/1.3/";

		/**
		 * For example, NS plus "PDFVersion" gives the full property IRI.
		 */
		public static final IRI PDFVersion = Values.iri(NS + "PDFVersion");

		public static final IRI encrypted= Values.iri(NS + "encrypted");

		public static final IRI charsPerPage = Values.iri(NS + "charsPerPage");

		public static final IRI unmappedUnicodeCharsPerPage = Values.iri(NS + "unmappedUnicodeCharsPerPage");

	}

	public static final class Photoshop {

		public static final String NS = "http://ns.adobe.com/photoshop/1.0/";
	}
}
