/*
 * Holds namespace strings and IRI constants for Adobe PDF and Photoshop metadata, each IRI formed
 * by appending a local name to its class's NS.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class Adobe {
    public static final class PDF {
        private static final PDF INSTANCE = new PDF();

        public static final String NS = "http://ns.adobe.com/pdf/1.3/";

        public static final IRI PDFVersion = Values.iri(NS + "PDFVersion");

        public static final IRI encrypted = Values.iri(NS + "encrypted");
    }

    public static final class Photoshop {
        public static final String NS = "http://ns.adobe.com/photoshop/1.0/";
    }
}
