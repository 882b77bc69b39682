package com.selrobex.drasator.spatial.io;

import com.selrobex.drasator.spatial.GeospatialSource;

import java.text.ParseException;

/**
 * CRSAwareGeospatialSource.java
 * <p>
 * This class is intended to provide methods to work with Geospatial source knowing their Coordinate Reference System
 */
public abstract class CRSAwareGeospatialSource implements GeospatialSource {

    /**
     * Only a leading CRS84 IRI is accepted, and it is stripped; for example "<…CRS84> POINT(1 2)"
     * becomes "POINT(1 2)". Text not starting with "<" is returned trimmed. A rejected CRS is
     * reported with error offset -1, which callers use to tell it apart from malformed WKT.
     */
    public static String scrubCRS(String theWkt) throws ParseException {
        final String aWgs84 = "<http://www.opengis.net/def/crs/OGC/1.3/CRS84>";
        String aShapeValue = theWkt.trim();
        if (aShapeValue.startsWith("<")) {

            if (!aShapeValue.startsWith(aWgs84)) {
                throw new ParseException(String.format("Invalid CRS value for shape: Only %s is accepted", aWgs84), -1);
            }
            aShapeValue = aShapeValue.substring(aShapeValue.indexOf(">") + 1).trim();
        }
        return aShapeValue;
    }

}
