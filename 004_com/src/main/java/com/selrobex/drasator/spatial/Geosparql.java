package com.selrobex.drasator.spatial;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Constants for GeoSPARQL
 */
public final class Geosparql {

	/**
	 * OGC Namespace
	 */
	public static final String NS_OGC = "http://www.opengis.net/ont/geosparql#";

	/**
	 * GeoSPARQL Namespace
	 */
	public static final String NS_GEO = "http://www.opengis.net/ont/geosparql#";

	/**
	 * GeoSPARQL Functions Namespace
	 */
	public static final String NS_GEO_FUNCTIONS = "http://www.opengis.net/def/function/geosparql/";

	/**
	 * GeoSPARQL Rule Namespace
	 */
	public static final String NS_GEO_RULE = "http://www.opengis.net/def/rule/geosparql/";

	/**
	 * SF Namespace
	 */
	public static final String NS_SF = "http://www.opengis.net/ont/sf#";

	/**
	 * GML Namespace
	 */
	public static final String NS_GML = "http://www.opengis.net/ont/gml#";

	/**
	 * Units Namespace
	 */
	public static final String NS_UNITS = "http://www.opengis.net/def/uom/OGC/1.0/";

	// classes
	/**
	 * The class representing all spatial objects
	 */
	public static final IRI SpatialObject = Values.iri(NS_OGC + "SpatialObject");

	/**
	 * The class representing all features
	 */
	public static final IRI Feature = Values.iri(NS_OGC + "Feature");

	/**
	 * The class representing all geometries
	 */
	public static final IRI Geometry = Values.iri(NS_OGC + "Geometry");

	// properties
	/**
	 * Connects a feature and a geometry
	 */
	public static final IRI hasGeometry = Values.iri(NS_OGC + "hasGeometry");

	/**
	 * Connects a feature and its default geometry
	 */
	public static final IRI hasDefaultGeometry = Values.iri(NS_OGC + "hasDefaultGeometry");

	/**
	 * Connects geometry and its serialization as WKT
	 */
	public static final IRI asWKT = Values.iri(NS_OGC + "asWKT");

	/**
	 * Connects geometry and its serialization as GML
	 */
	public static final IRI asGML = Values.iri(NS_OGC + "asGML");

	// types
	/**
	 * Type for WKT serializations of geometry
	 */
	public static final IRI wktLiteral = Values.iri(NS_OGC + "wktLiteral");

	/**
	 * Type for GML serializations of geometry
	 */
	public static final IRI gmlLiteral = Values.iri(NS_OGC + "gmlLiteral");

	// simple topological relations
	/**
	 * Relation: equals
	 */
	public static final IRI equals = Values.iri(NS_OGC + "equals");

	/**
	 * Relation: within
	 */
	public static final IRI within = Values.iri(NS_OGC + "within");

	/**
	 * Relation: disjoint
	 */
	public static final IRI disjoint = Values.iri(NS_OGC + "disjoint");

	/**
	 * Relation: contains
	 */
	public static final IRI contains = Values.iri(NS_OGC + "contains");

	/**
	 * Relation: intersects
	 */
	public static final IRI intersects = Values.iri(NS_OGC + "intersects");

	/**
	 * Unit Property IRIs
	 */
	public static final class Units {
		/**
		 * Meter
		 */
		public static final IRI meter = Values.iri(NS_UNITS + "metre");

		/**
		 * Degree
		 */
		public static final IRI degree = Values.iri(NS_UNITS + "degree");

		/**
		 * Radian
		 */
		public static final IRI radian = Values.iri(NS_UNITS + "radian");
	}

	/**
	 * Function IRIs
	 */
	public static final class Functions {
		/**
		 * Distance Function
		 */
		public static final IRI distance = Values.iri(NS_GEO_FUNCTIONS + "distance");

		/**
		 * Within Function
		 */
		public static final IRI within = Values.iri(NS_GEO_FUNCTIONS + "within");

		/**
		 * Nearby Function
		 */
		public static final IRI nearby = Values.iri(NS_GEO_FUNCTIONS + "nearby");

		/**
		 * Relate Function
		 */
		public static final IRI relate = Values.iri(NS_GEO_FUNCTIONS + "relate");

		/**
		 * Area Function
		 */
		public static final IRI area = Values.iri(NS_GEO_FUNCTIONS + "area");
	}
}
