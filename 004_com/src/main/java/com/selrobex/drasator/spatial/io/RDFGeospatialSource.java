/*
 * Reads geometries already stored in an index and passes each one to a GeospatialSink as a Feature
 * keyed by the subject's dictionary id. parse opens a reader on the caller's index connection and
 * runs a SPARQL count to size a progress monitor. It then runs two select queries in turn: one for
 * geo:asWKT literals, which are parsed into shapes after scrubCRS, and one for WGS84 lat/long
 * pairs, which become points. Records that fail to parse are logged and skipped, and index
 * failures surface as GeoException.
 */
package com.selrobex.drasator.spatial.io;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialSink;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.io.IOException;
import java.text.ParseException;

import org.apache.logging.log4j.io.IoBuilder;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GeospatialSource implementation that indexes existing RDF data.
 * This returns {@link Feature} objects corresponding to the results of a GeoSPARQL query.
 */
public final class RDFGeospatialSource extends CRSAwareGeospatialSource {

    /**
     * Supplied by the caller and never closed here; parse only opens and closes readers obtained
     * from it.
     */
    private final IndexConnection mIndex;

    /**
     * Parses WKT and builds points; makePoint takes x then y, so longitude is passed before
     * latitude below.
     */
    private final SpatialContext mSpatialContext;
    private final Logger LOGGER = LoggerFactory.getLogger(RDFGeospatialSource.class);

    public RDFGeospatialSource(IndexConnection theIndex, SpatialContext theSpatialContext) {
        mIndex = theIndex;
        mSpatialContext = theSpatialContext;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void parse(GeospatialSink theSink) throws GeoException {

        // Counts rows of the union, so a subject with both lat/long and WKT adds one row per
        // branch; the total only sizes the progress monitor and never limits which features are
        // read.
        String aCountQuery = "PREFIX wgeo: <http://www.w3.org/2003/01/geo/wgs84_pos#>\n" +
                "prefix geof: <http://www.opengis.net/def/function/geosparql/>\n" +
                "prefix geo: <http://www.opengis.net/ont/geosparql#>\n" +
                "select (count(?geo) as ?c) \n" +
                "FROM <" + Contexts.ALL + ">\n" +
                "where {\n" +
                " {\n" +
                "\t  ?geo wgeo:lat ?lat ; wgeo:long ?long .\n" +
                "\t  }\n" +
                "\t  union {\n" +
                "\t\t ?geo geo:asWKT ?wkt .\n" +
                "\t  }\n" +
                "}";

        // the index connection is owned by the caller; only the reader is closed here
        IndexConnection aIdxConn = mIndex;
        // The reader provides getMappings, which turns each ?geo resource into the numeric id the
        // sink receives, so it must stay open across both result loops.
        try (IndexReader aReader = aIdxConn.getReader()) {

            ConnectableIndexConnection aConn = ConnectableIndex.of(aIdxConn);

            String aFeatureQuery = String.format("PREFIX geo: <%s>\n" +
                    "select ?geo ?wkt \n" +
                    "FROM <" + Contexts.ALL + ">\n" +
                    "where { \n" +
                    "   ?geo geo:asWKT ?wkt . }", "http://www.opengis.net/ont/geosparql#");

            String aW3CGeo = String.format("PREFIX geo: <%s>\n" +
                    "PREFIX wgeo: <http://www.w3.org/2003/01/geo/wgs84_pos#>\n" +
                    "SELECT ?geo ?lat ?long \n" +
                    "FROM <" + Contexts.ALL + ">\n" +
                    "where {\n" +
                    "  ?geo wgeo:lat ?lat ; wgeo:long ?long .\n" +
                    "}", "http://www.opengis.net/ont/geosparql#");

            Query<SelectQueryResult> aCntQ = aConn.createQuery(aCountQuery, "tag:drasator:api:");
            // The aggregate query yields a single row, and its ?c literal becomes the monitor's
            // maximum.
            long aMaxProgress = Literal.longValue(QueryResults.singleResult(aCntQ.execute()).get().literal("c").get());

            ProgressMonitor aMonitor = ProgressMonitor.builder("Indexing spatial").maxProgress(aMaxProgress).messageFormatter(new ProgressMonitor.DefaultProgressFormatter() {

                private final String mFormat = " (%1.1fK features/sec)";

                @Override
                public String format(String theName, int theProgressPercentage, long theElapsedTime) {
                    // Scales the completed percentage back to a feature count per elapsed unit;
                    // for example, 200000 features at 50% after 20000 gives 200000*50/(100*20000)
                    // = 5.0. An elapsed time of zero yields 0 rather than a division by zero.
                    float aSpeed = theElapsedTime == 0 ? 0.0f : (aMaxProgress * theProgressPercentage) / (100.0f * theElapsedTime);

                    return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(mFormat, aSpeed);
                }

            }).output(IoBuilder.forLogger(RDFGeospatialSource.class).buildPrintStream()).build();

            Query<SelectQueryResult> aQuery = aConn.createQuery(aFeatureQuery, "tag:drasator:api:");
            // Try-with-resources releases each result set before the next query is created.
            try (SelectQueryResult aResult = aQuery.execute()) {
                while (aResult.hasNext()) {
                    BindingSet aBinding = aResult.next();
                    try {
                        // Only ParseException is caught here, so any other failure from the id
                        // lookup, WKT reading or the sink leaves parse.
                        theSink.process(Feature.create(aReader.getMappings().getID(aBinding.value("geo").get()),
                                mSpatialContext.readShapeFromWkt(scrubCRS(aBinding.value("wkt").map(Value::lex).get()))));
                        aMonitor.increment(1L);
                    } catch (ParseException parseError) {

                        // An error offset of -1 is what this code uses to tell a rejected CRS
                        // apart from malformed WKT that has an error position.
                        if (parseError.getErrorOffset() == -1) {
                            LOGGER.warn("Invalid CRS value for shape: Only <http://www.opengis.net/def/crs/OGC/1.3/CRS84> is accepted");
                        } else {
                            LOGGER.warn("Failed to parse unknown/malformed shape: {}. Skipping this record",
                                    aBinding.value("wkt").get().toString());
                        }

                    }
                }
            }

            // Points are read in a second pass after all WKT features, and the monitor keeps
            // counting from where the first pass stopped.
            aQuery = aConn.createQuery(aW3CGeo, "tag:drasator:api:");

            try (SelectQueryResult aResult = aQuery.execute()) {
                while (aResult.hasNext()) {
                    BindingSet aBinding = aResult.next();
                    Point aPoint;
                    try {
                        // Any failure here, including a missing or non-numeric literal, is caught
                        // below rather than aborting the loop.
                        aPoint = mSpatialContext.makePoint(Literal.doubleValue(aBinding.literal("long").get()), Literal.doubleValue(aBinding.literal("lat").get()));
                    } catch (Exception p) {
                        LOGGER.warn("Failed to parse unknown/malformed point: {} {}. Skipping this record. Error message was {}",
                                aBinding.value("long").get().toString(),
                                aBinding.value("lat").get().toString(),
                                p.getMessage() == null ? "not provided" : p.getMessage()
                        );
                        // Skipping the row means no half-built point reaches the sink and the
                        // monitor is not incremented for it.
                        continue;
                    }

                    theSink.process(Feature.create(aReader.getMappings().getID(aBinding.value("geo").get()), aPoint));

                    aMonitor.increment(1L);

                }
            }

            // Reached only when both passes finish; an exception leaves the monitor unstopped.
            aMonitor.stop();
        } catch (IndexException e) {
            // Index failures are rethrown as the source's checked GeoException.
            throw new GeoException(e);
        }
    }
}
