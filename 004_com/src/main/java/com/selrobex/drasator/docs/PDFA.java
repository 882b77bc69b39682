/*
 * Holds the PDF/A identification namespace as an eagerly built singleton vocabulary offering part
 * and conformance IRIs.
 */
package com.selrobex.drasator.docs;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

public final class PDFA {

	public static final class ID extends Vocabulary {
		public static final String NS = "http://www.aiim.org/pdfa/ns/id/";
		/**
		 * Created once at class initialization; the private constructor allows no other instance.
		 */
		private static final ID INSTANCE = new ID();
		private ID() {
			super(NS, DrasatorValueFactory.instance());
		}
		public static ID ontology() {
			return INSTANCE;
		}

		public final IRI part = term("part");
		public final IRI conformance = term("conformance");
	}

}
