/*
 * Groups XMP namespace strings into nested holder classes, one per schema. Only Core and TPG also
 * define IRIs, each made by Values.iri from its own class's NS followed by a term name.
 */
package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

public final class XMP {
	public static final class Core {
		public static final String NS = "http://ns.adobe.com/xap/1.0/";
		
		public static final IRI CreatorTool = Values.iri(NS + "CreatorTool");
	}
	
	/**
	 * Holders such as this one carry only a namespace string; a term IRI is formed by appending
	 * its local name to NS.
	 */
	public static final class EXIF {
		public static final String NS = "http://ns.adobe.com/exif/1.0/";
	}
	
	public static final class CRS {
		public static final String NS = "http://ns.adobe.com/camera-raw-settings/1.0/";
	}
	
	public static final class DynamicMedia {
		public static final String NS = "http://ns.adobe.com/xap/1.0/DynamicMedia/";
	}
	
	public static final class Aux {
		public static final String NS = "http://ns.adobe.com/exif/1.0/aux/";
	}
	
	public static final class Tiff {
		public static final String NS = "http://ns.adobe.com/tiff/1.0/";
	}
	
	public static final class MM {
		public static final String NS = "http://ns.adobe.com/xap/1.0/mm/";
	}
	
	public static final class TPG {
		public static final String NS = "http://ns.adobe.com/xap/1.0/t/pg/";
		
		/**
		 * The term is joined directly after the namespace's trailing slash, with no separator
		 * added.
		 */
		public static final IRI NPages = Values.iri(NS + "NPages");
	}
}
