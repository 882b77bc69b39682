package com.selrobex.drasator.spatial;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * <p/>
 * A set of common constants and predicate definitions for SPARQL-based Geo Applications
 * </p>
 */
public final class Geosparql {
	
	// Namespaces
	public static final String NS_OGC = "http://www.opengis.net/ont/geosparql#";
    /**
     * NS_GEO below holds the same string as NS_OGC, so IRIs built from either namespace compare
     * equal.
     */
    public static final String WGS84 = "http://www.w3.org/2003/01/geo/wgs84_pos#";
	public static final String NS_GEO = "http://www.opengis.net/ont/geosparql#";
	public static final String NS_GEO_FUNCTIONS = "http://www.opengis.net/def/function/geosparql/";
    public static final String NS_GEO_RULE = "http://www.opengis.net/def/rule/geosparql/";
	public static final String NS_SF = "http://www.opengis.net/ont/sf#";
	public static final String NS_GML = "http://www.opengis.net/ont/gml#";
	public static final String NS_UNITS = "http://www.opengis.net/def/uom/OGC/1.0/";
	
	public static final IRI SpatialObject = Values.iri(NS_GEO + "SpatialObject");
	public static final IRI Feature = Values.iri(NS_GEO + "Feature");
	public static final IRI Geometry = Values.iri(NS_GEO + "Geometry");
	
	/**
	 * Relation of a SpatialObject or subclass to its the related Geometry
	 */
	public static final IRI hasGeometry = Values.iri(NS_GEO + "hasGeometry");
	/**
	 * Relation of a SpatialObject to its default Geometry representation. Unless we have explicit
	 * justification to do otherwise.  We use this to indicate is the default Geometry to use if we
	 * are ignoring secondary geo components
	 */
	public static final IRI hasDefaultGeometry = Values.iri(NS_GEO + "hasDefaultGeometry");
	/**
	 * The Well Known Text (WKT) representation of a Geometry. We use this property to encode
	 * Geometries in RDF
	 */
	public static final IRI asWKT = Values.iri(NS_GEO + "asWKT");
    /**
     * The Geometry Markup Language (GML) representation of a Geometry
     */
    public static final IRI asGML = Values.iri(NS_GEO + "asGML");
    /**
     * Typed Literal for Well Known Text (WKT) Geometries
     */
    public static final IRI wktLiteral = Values.iri(NS_GEO + "wktLiteral");
    /**
     * Typed Literal for Geometry Markup Language (GML) Geometries
     */
    public static final IRI gmlLiteral = Values.iri(NS_GEO + "gmlLiteral");
	
    /** Common GeoSPARQL constants for the filter functions http://www.opengis.net/def/rule/geosparql/ */
    public static final IRI equals = Values.iri(NS_GEO + "equals");
    /**
     * This is the ontology relation under NS_GEO and is a different IRI from Functions.within
     * under NS_GEO_FUNCTIONS, even though the simple names match.
     */
    public static final IRI within = Values.iri(NS_GEO + "within");
    public static final IRI disjoint = Values.iri(NS_GEO + "disjoint");
    public static final IRI contains = Values.iri(NS_GEO + "contains");
    public static final IRI intersects = Values.iri(NS_GEO + "intersects");

    /** Common GeoSPARQL units (must be subclasses of
     * http://www.opengis.net/ont/geosparql#unit in a unit ontology *
     */
    public static final class Units {
        /**
         * The local name is spelled "metre", so this IRI ends in "/1.0/metre" even though the
         * field is named meter.
         */
        public static final IRI meter = Values.iri(NS_UNITS + "metre");
        public static final IRI degree = Values.iri(NS_UNITS + "degree");
        public static final IRI radian = Values.iri(NS_UNITS + "radian");
    }

    /** Common GeoSPARQL constants for the distance calculation functions http://www.opengis.net/def/function/geosparql/ */
    public static final class Functions {
        public static final IRI distance = Values.iri(NS_GEO_FUNCTIONS + "distance");
        public static final IRI within = Values.iri(NS_GEO_FUNCTIONS + "within");
        public static final IRI nearby = Values.iri(NS_GEO_FUNCTIONS + "nearby");
        public static final IRI relate = Values.iri(NS_GEO_FUNCTIONS + "relate");
        public static final IRI area = Values.iri(NS_GEO_FUNCTIONS + "area");
    }

    /**
     * Each constant maps to one IRI from Functions, so adding a function means adding both the IRI
     * field and a constant here.
     */
    public enum SPATIAL_FUNCTIONS {
        DISTANCE {
            public IRI iri() {
                return Functions.distance;
            }
        },
        WITHIN {
            public IRI iri() {
                return Functions.within;
            }
        },
        NEARBY {
            public IRI iri() {
                return Functions.nearby;
            }
        },
        RELATE {
            public IRI iri() {
                return Functions.relate;
            }
        },
        AREA {
            public IRI iri() {
                return Functions.area;
            }
        };

        public abstract IRI iri();

        /**
         * Moves the function's local name into the Drasator service namespace, e.g. DISTANCE
         * becomes "tag:drasator:api:geo:distance". The result depends only on the local name, so
         * two functions with the same local name would map to the same service IRI.
         */
        public IRI serviceIri() {
            return Values.iri(ServiceVocabulary.NS_SERVICE, iri().localName());
        }
    }

    /** Drasator specific constructs here */
    public static final class ServiceVocabulary {
        /**
         * The trailing colon lets local names be appended directly, as in
         * "tag:drasator:api:geo:result".
         */
        public static final String NS_SERVICE = "tag:drasator:api:geo:";

        public static final IRI RESULT  = Values.iri(NS_SERVICE, "result");
        public static final IRI INPUT   = Values.iri(NS_SERVICE, "input");
        public static final IRI BOOLEAN = Values.iri(NS_SERVICE, "boolean");
        public static final IRI UNIT    = Values.iri(NS_SERVICE, "unit");
    }
}
