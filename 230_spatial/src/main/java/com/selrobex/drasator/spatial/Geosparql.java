/*
 * Holds GeoSPARQL-related IRIs as singleton vocabularies. The outer class covers classes,
 * properties, datatypes and relation terms under the ontology namespace, while the nested Units
 * and Functions cover the unit and function namespaces. Each class has a private constructor and
 * exposes one eagerly built instance through ontology(). Its public final fields are built by
 * term() in field initializers, which run after the superclass constructor has received the
 * namespace.
 */
package com.selrobex.drasator.spatial;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;
import com.selrobex.common.rdf.model.DrasatorValueFactory;

import org.openrdf.model.IRI;

public final class Geosparql extends Vocabulary {

	public static final String NS_OGC = "http://www.opengis.net/ont/geosparql#";

    /**
     * Same string as NS_OGC; this is the constant the outer vocabulary passes to its superclass.
     */
    public static final String NS_GEO = "http://www.opengis.net/ont/geosparql#";
	public static final String NS_GEO_FUNCTIONS = "http://www.opengis.net/def/function/geosparql/";
	public static final String NS_GEO_RULE = "http://www.opengis.net/def/rule/geosparql/";

	public static final String NS_SF = "http://www.opengis.net/ont/sf#";
	public static final String NS_GML = "http://www.opengis.net/ont/gml#";
	public static final String NS_UNITS = "http://www.opengis.net/def/uom/OGC/1.0/";

    private Geosparql() {
        super(NS_GEO, DrasatorValueFactory.instance());
    }

    /**
     * Static fields initialize in textual order, but the NS_ strings are compile-time constants,
     * so they are set before this instance is built.
     */
    private static final Geosparql INSTANCE = new Geosparql();

    public static Geosparql ontology() {
        return INSTANCE;
    }

    public final IRI SpatialObject = term("SpatialObject");
    public final IRI Feature = term("Feature");
    public final IRI Geometry = term("Geometry");

	public final IRI hasGeometry = term("hasGeometry");
	public final IRI hasDefaultGeometry = term("hasDefaultGeometry");
	public final IRI asWKT = term("asWKT");
	public final IRI asGML = term("asGML");

	public final IRI wktLiteral = term("wktLiteral");
	public final IRI gmlLiteral = term("gmlLiteral");

    public final IRI equals = term("equals");
    public final IRI within = term("within");
    public final IRI disjoint = term("disjoint");
    public final IRI contains = term("contains");
    public final IRI intersects = term("intersects");

	public static final class Units extends Vocabulary {

		private Units() {
			super(NS_UNITS, DrasatorValueFactory.instance());
		}

		private static final Units INSTANCE = new Units();

		public static Units ontology() {
			return INSTANCE;
		}

		/**
		 * The field name uses one spelling while the local name passed to term is metre.
		 */
		public final IRI meter = term("metre");
		public final IRI degree = term("degree");
		public final IRI radian = term("radian");
	}

    /*
	 * http://www.opengis.net/def/function/geosparql/
     */
    public static final class Functions extends Vocabulary {

        private Functions() {
            super(NS_GEO_FUNCTIONS, DrasatorValueFactory.instance());
        }

        private static final Functions INSTANCE = new Functions();

        public static Functions ontology() {
            return INSTANCE;
        }

        public final IRI distance = term("distance");
        /**
         * Has the same local name as the outer within relation but sits under the function
         * namespace, so the two IRIs differ.
         */
        public final IRI within = term("within");
        public final IRI nearby = term("nearby");
		public final IRI relate = term("relate");
		public final IRI area = term("area");
	}

}
