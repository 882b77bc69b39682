/*
 * Holds WGS84 geo IRIs as constants, each built once at class load by Values.iri from the
 * namespace and a local name.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The WGS84 geo positioning vocabulary.
 */
public final class WGS {

    public static final String NAMESPACE = "http://www.w3.org/2003/01/geo/wgs84_pos#";

    public static final String NS = NAMESPACE;

    public static final IRI SpatialThing = Values.iri(NAMESPACE, "SpatialThing");
    public static final IRI Point = Values.iri(NAMESPACE, "Point");
    public static final IRI lat = Values.iri(NAMESPACE, "lat");
    /**
     * long is a Java keyword, so the field is _long while the local name stays long; lat_long
     * keeps its underscore in both.
     */
    public static final IRI _long = Values.iri(NAMESPACE, "long");
    public static final IRI alt = Values.iri(NAMESPACE, "alt");
    public static final IRI lat_long = Values.iri(NAMESPACE, "lat_long");
    public static final IRI location = Values.iri(NAMESPACE, "location");

    private WGS() {
        throw new AssertionError();
    }
}
