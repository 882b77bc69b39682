/*
 * Streams raw RDF statements once and turns them into features for a GeospatialSink, keyed by each
 * subject's dictionary ID. Each asWKT object is parsed straight into a shape feature, while WGS84
 * lat and long statements are paired per subject into point features. The pairing keeps the
 * current subject's coordinates in local variables. When another subject interrupts before both
 * coordinates are seen, the partial pair is stashed in a map and restored if that subject returns.
 * Only completed, in-range pairs reach the sink; bad records are logged and skipped, and any
 * thrown exception becomes a GeoException.
 */
package com.selrobex.drasator.spatial.io;

import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.Geosparql;
import com.selrobex.drasator.spatial.GeospatialSink;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.WGS;

import java.io.IOException;
import java.text.ParseException;

import org.apache.logging.log4j.io.IoBuilder;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.io.WKTReader;
import org.locationtech.spatial4j.shape.Shape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StatementSourceGeospatialSource.java
 * <p>
 * This represent geospatial data source backed by RDF statements
 */
public final class StatementSourceGeospatialSource extends CRSAwareGeospatialSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatementSourceGeospatialSource.class);

    private final StatementSource mSource;
    private final SpatialContext mSpatialContext;
    private final MappingDictionary mDictionary;

    public StatementSourceGeospatialSource(MappingDictionary theDictionary, StatementSource theSource, SpatialContext theSpatialContext){
        mSource = theSource;
        mSpatialContext = theSpatialContext;
        mDictionary = theDictionary;
    }

    /**
     * The statement source is not closed here; parse closes only the iterator it opens.
     */
    @Override
    public void close() throws IOException {
        // Intentionally blank we don't close connection
    }

    /**
     * Returns null, after logging, when the shape type is unsupported or parsing fails. A
     * ParseException with offset -1 comes from scrubCRS rejecting a CRS other than CRS84.
     */
    private Feature parseWKT(WKTReader theReader, long theId, Value theObject){
        try {
            Shape aShape = theReader.parseIfSupported(scrubCRS(Value.lex(theObject)));
            if (aShape == null) {
                LOGGER.warn("{} is an unsupported shape type. Skipping this record", Value.lex(theObject));
                return null;
            }

            return Feature.create(theId, aShape);
        } catch (Exception theE) {
            if (theE instanceof ParseException && ((ParseException) theE).getErrorOffset() == -1) {
                LOGGER.warn("Invalid CRS value for shape: Only <http://www.opengis.net/def/crs/OGC/1.3/CRS84> is accepted");
            } else {
                LOGGER.warn("Failed to parse unknown/malformed shape {}. Skipping this record", Value.lex(theObject));
            }
            return null;
        }
    }


    @Override
    public void parse(final GeospatialSink theSink) throws GeoException {
        // Holds half-complete lat/long pairs, keyed by subject ID, until the other coordinate
        // arrives.
        final LongObjectMap<PendingGeometry> aPendingGeometriesMap = CarrotUtil.newLongObjectMap();

        // Progress counts only point features; WKT features are not counted.
        ProgressMonitor aMonitor = ProgressMonitor.fixedIntervalMonitor("Indexing geospatial", "features", 500000, IoBuilder.forLogger(StatementSourceGeospatialSource.class).buildPrintStream());
        WKTReader aParser = mSpatialContext.getWktShapeParser();
        try (StatementIterator aIter = mSource.statements()) {
            // -3 marks that no subject is currently being tracked
            long aPrevGeoId = -3L;
            // PendingGeometry.NONE, which is Long.MIN_VALUE widened to double, marks a coordinate
            // not yet seen. It lies far outside the accepted ranges, so it cannot match a real
            // value.
            double aPrevLat = PendingGeometry.NONE,
                    aPrevLong = PendingGeometry.NONE;
            while (aIter.hasNext()) {
                Statement aStmt = aIter.next();
                if (Geosparql.asWKT.equals(aStmt.predicate())) {
                    Feature aPoint = parseWKT(aParser, mDictionary.getID(aStmt.subject()), aStmt.object());
                    if(aPoint != null) {
                        theSink.process(aPoint);
                    }
                } else {
                    boolean aInMap = false;
                    boolean isLat = WGS.lat.equals(aStmt.predicate());
                    // Checked only when the predicate is not lat, so at most one of the two flags
                    // is true.
                    boolean isLong = !isLat && WGS._long.equals(aStmt.predicate());

                    if (!(isLat || isLong)) {
                        continue;
                    }

                    long aGeoId = mDictionary.getID(aStmt.subject());
                    // When the subject changes, the old subject's partial pair is parked in the
                    // map, and the new subject resumes from the map if it was parked earlier. Take
                    // A lat 10, B lat 20, A long 30: at B, A is parked as (10, NONE). At A's long,
                    // B is parked and A reloads lat 10, then emits point (30, 10).
                    if (aPrevGeoId != aGeoId) {

                        if(aPrevGeoId != -3L && (aPrevLat != PendingGeometry.NONE || aPrevLong != PendingGeometry.NONE)){
                            final PendingGeometry aGeo = new PendingGeometry();
                            aGeo.setLat(aPrevLat);
                            aGeo.setLong(aPrevLong);

                            // Found only one of the points
                            aPendingGeometriesMap.put(aPrevGeoId, aGeo);
                            // Reset so that a new subject with no parked entry does not inherit
                            // the old subject's values.
                            aPrevLat = PendingGeometry.NONE;
                            aPrevLong = PendingGeometry.NONE;
                        }

                        final PendingGeometry aGeo = aPendingGeometriesMap.get(aGeoId);
                        if(aGeo != null){
                            aInMap = true;
                            aPrevLat = aGeo.getLat();
                            aPrevLong = aGeo.getLong();
                        }
                    }

                    // Set before the value is checked, so even a rejected coordinate makes this
                    // subject the current one.
                    aPrevGeoId = aGeoId;
                    try {
                        if (isLat) {
                            final double aLat = Literal.doubleValue((Literal) aStmt.object());
                            if (aLat >= -90 && aLat <= 90) {
                                aPrevLat = aLat;
                            } else {
                                LOGGER.warn(String.format("%s is not a valid latitude, must be in the [-90, 90] range. Skipping this record", Value.lex(aStmt.object())));
                                aPrevLat = PendingGeometry.NONE;
                                // An out-of-range value also clears any earlier latitude held for
                                // this subject.
                                continue;
                            }
                        } else {
                            final double aLong = Literal.doubleValue((Literal)aStmt.object());
                            if (aLong >= -180 && aLong <= 180) {
                                aPrevLong = aLong;
                            } else {
                                LOGGER.warn(String.format("%s is not a valid longitude, must be in the [-180, 180] range . Skipping this record", Value.lex(aStmt.object())));
                                aPrevLong = PendingGeometry.NONE;
                                continue;
                            }
                        }
                    } catch (Exception theCoordError) {
                        LOGGER.warn(String.format("%s is not a valid %s %s. Skipping this record", Value.lex(aStmt.object()), isLat ? "latitude" : "longitude", theCoordError.getMessage()));
                        // A literal that cannot be read as a double leaves the stored coordinates
                        // unchanged.
                        continue;
                    }

                    // Once both coordinates are present, the point is emitted with longitude as x
                    // and latitude as y. Tracking then restarts at -3, so a later statement for
                    // the same subject begins a new pair.
                    if (aPrevLat != PendingGeometry.NONE && aPrevLong != PendingGeometry.NONE) {
                        aMonitor.increment(1);
                        theSink.process(Feature.create(aPrevGeoId, mSpatialContext.makePoint(aPrevLong, aPrevLat)));
                        // Only an entry restored from the map needs removing; a pair finished
                        // without a subject switch was never stored.
                        if(aInMap){
                            aPendingGeometriesMap.remove(aPrevGeoId);
                        }
                        aPrevGeoId = -3L;
                        aPrevLat = PendingGeometry.NONE;
                        aPrevLong = PendingGeometry.NONE;
                    }
                }
            }
            aMonitor.stop();
        } catch (Exception theIe) {
            // Sink failures and iterator failures alike are wrapped, so callers see only
            // GeoException.
            throw new GeoException(theIe);
        }
    }

    /**
     * Partial coordinate pair for a subject, with both values starting at NONE.
     */
    private static final class PendingGeometry{
        private static final long NONE = Long.MIN_VALUE;
        private double mLat = PendingGeometry.NONE;
        private double mLong = PendingGeometry.NONE;

        public void setLong(double theLong) {
            mLong = theLong;
        }

        public void setLat(double theLat) {
            mLat = theLat;
        }

        public double getLong() {
            return mLong;
        }

        public double getLat() {
            return mLat;
        }
    }
}
