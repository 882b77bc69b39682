/*
 * Defines PDF/A identification constants; each IRI is built once, when the class loads, by passing
 * NS plus its term to Values.iri.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class PDFA {
	public static final class ID {
		public static final String NS = "http://www.aiim.org/pdfa/ns/id/";
		
		public static final IRI part = Values.iri(NS + "part");
		
		public static final IRI conformance = Values.iri(NS + "conformance");
	}
}
