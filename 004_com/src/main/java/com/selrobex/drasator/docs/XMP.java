/*
 * Groups XMP namespaces as nested Vocabulary subclasses that are all built the same way. Each has
 * a public NS string, an eager private singleton returned by ontology(), and a private constructor
 * that passes NS and the shared DrasatorValueFactory to Vocabulary. Only Core and TPG declare term
 * IRIs, while the others expose just their namespace and instance. Callers reach terms through the
 * singleton, for example XMP.TPG.ontology().NPages.
 */
package com.selrobex.drasator.docs;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

/**
 * Type definitions for the Adobe XMP (Extensible Metadata Platform), a standard based on RDF for
 * storing metadata in documents.
 */
public final class XMP {

	public static final class Core extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/xap/1.0/";

		/**
		 * Created when Core is first initialized, and the CreatorTool initializer runs as part of
		 * this construction, after the Vocabulary constructor.
		 */
		private static final Core INSTANCE = new Core();

		public static Core ontology() {
			return INSTANCE;
		}

		private Core() {
			super(NS, DrasatorValueFactory.instance());
		}

		public final IRI CreatorTool = term("CreatorTool");
	}

	/**
	 * Declares no terms, so only NS and the singleton are usable.
	 */
	public static final class DynamicMedia extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/xap/1.0/DynamicMedia/";

		private static final DynamicMedia INSTANCE = new DynamicMedia();
		public static DynamicMedia ontology() {
			return INSTANCE;
		}

		private DynamicMedia() {
			super(NS, DrasatorValueFactory.instance());
		}
	}

	public static final class MM extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/xap/1.0/mm/";

		private static final MM INSTANCE = new MM();
		public static MM ontology() {
			return INSTANCE;
		}

		private MM() {
			super(NS, DrasatorValueFactory.instance());
		}

	}

	public static final class TPG extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/xap/1.0/t/pg/";

		private static final TPG INSTANCE = new TPG();
		public static TPG ontology() {
			return INSTANCE;
		}

		private TPG() {
			super(NS, DrasatorValueFactory.instance());
		}

		/**
		 * The page count property of the XMP paged-text namespace.
		 */
		public final IRI NPages = term("NPages");
	}

	/**
	 * Like MM, Tiff, EXIF and Aux, this class declares no term fields.
	 */
	public static final class CRS extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/camera-raw-settings/1.0/";

		private static final CRS INSTANCE = new CRS();
		public static CRS ontology() {
			return INSTANCE;
		}

		private CRS() {
			super(NS, DrasatorValueFactory.instance());
		}
	}

	public static final class Tiff extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/tiff/1.0/";

		private static final Tiff INSTANCE = new Tiff();
		public static Tiff ontology() {
			return INSTANCE;
		}

		private Tiff() {
			super(NS, DrasatorValueFactory.instance());
		}
	}

	public static final class EXIF extends Vocabulary {
		public static final String NS = "http://ns.adobe.com/exif/1.0/";

		private static final EXIF INSTANCE = new EXIF();
		public static EXIF ontology() {
			return INSTANCE;
		}

		private EXIF() {
			super(NS, DrasatorValueFactory.instance());
		}

	}

	// EXIF additional data definitions
	public static final class Aux extends Vocabulary {
		/**
		 * This path sits under the EXIF NS path, but it is a separate vocabulary with its own
		 * singleton.
		 */
		public static final String NS = "http://ns.adobe.com/exif/1.0/aux/";

		private static final Aux INSTANCE = new Aux();
		public static Aux ontology() {
			return INSTANCE;
		}

		private Aux() {
			super(NS, DrasatorValueFactory.instance());
		}

	}
}
