package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Vocabularies for Adobe XMP.
 *
 */
public final class Adobe {

	/**
	 * The Adobe Photoshop XMP schema.
	 */
	public static final class Photoshop {

		/**
		 * The namespace.
		 */
		public static final String NS = "http://ns.adobe.com/photoshop/1.0/";
	}

	/**
	 * The Adobe PDF XMP schema.
	 */
	public static final class PDF {

		/**
		 * Created during class initialization, before the IRI constants below are assigned. NS is
		 * a compile-time constant and already usable, but the IRI fields are still null at this
		 * point, so construction must not read them.
		 */
		private static final PDF INSTANCE = new PDF();

		/**
		 * The namespace.
		 */
		public static final String NS = "http://ns.adobe.com/pdf/1.3/";

		/**
		 * PDF version string.
		 */
		public static final IRI PDFVersion = Values.iri(NS + "PDFVersion");

		/**
		 * Indicates whether the document is encrypted.
		 */
		public static final IRI encrypted = Values.iri(NS + "encrypted");

		/**
		 * Number of characters per page in the document.
		 */
		public static final IRI charsPerPage = Values.iri(NS + "charsPerPage");

		/**
		 * Number of unmapped unicode values per page.
		 */
		public static final IRI unmappedUnicodeCharsPerPage = Values.iri(NS + "unmappedUnicodeCharsPerPage");

		/**
		 * Has XFA (xml forms data)
		 */
		public static final IRI hasXFA = Values.iri(NS + "hasXFA");

		/**
		 * Has marked content
		 */
		public static final IRI hasMarkedContent = Values.iri(NS + "hasMarkedContent");

		/**
		 * Has its own XMP
		 */
		public static final IRI hasXMP = Values.iri(NS + "hasXMP");
	}
}
