/*
 * Reads every geometry stored in an indexed RDF database and hands each one to a GeospatialSink as
 * a feature keyed by its subject's dictionary ID. parse runs two query plans in turn over one
 * reader: first a scan of GeoSPARQL asWKT triples, whose literals are CRS-checked and parsed into
 * shapes, then a merge join of WGS84 lat and long triples on the subject, which yields points. A
 * progress monitor is sized beforehand from statistics estimates of both patterns. Records that
 * fail to parse are logged and skipped, while index failures become a GeoException.
 */
package com.selrobex.drasator.spatial.io;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialSink;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;

import org.apache.logging.log4j.io.IoBuilder;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.exception.InvalidShapeException;
import org.locationtech.spatial4j.shape.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.selrobex.drasator.plan.filter.Expressions.variable;

public final class RDFGeospatialSource extends CRSAwareGeospatialSource {

    private static final String WGEO_PREFIX = "http://www.w3.org/2003/01/geo/wgs84_pos#%s";
    private static final IRI WGEO_LAT = Values.iri(String.format(WGEO_PREFIX, "lat"));
    private static final IRI WGEO_LONG = Values.iri(String.format(WGEO_PREFIX, "long"));
    private static final IRI GEO_AS_WKT = Values.iri("http://www.opengis.net/ont/geosparql#asWKT");

    /**
     * Column positions of the query variables. WKT_VAR and LAT_VAR can share position 1 because
     * the WKT scan and the lat/long join are separate plans, each reading its own solutions.
     */
    private static final int SUBJECT_VAR = 0;
    private static final int WKT_VAR = 1;
    private static final int LAT_VAR = 1;
    private static final int LONG_VAR = 2;

    private final IndexConnection mIndex;
    private final SpatialContext mSpatialContext;
    private final CancellationManager mCancellationManager;

    private final Logger LOGGER = LoggerFactory.getLogger(RDFGeospatialSource.class);

    public RDFGeospatialSource(IndexConnection theIndex, SpatialContext theSpatialContext, CancellationManager theCancellationManager){
        mIndex = theIndex;
        mSpatialContext = theSpatialContext;
        mCancellationManager = theCancellationManager;
    }

    /**
     * The index connection is supplied by the caller, so closing this source leaves it open.
     */
    @Override
    public void close() throws IOException {
        // Intentionally empty we don't close connection
    }

    /**
     * Estimates the total feature count as the asWKT triple pattern estimate plus the cardinality
     * of the lat/long join on the subject, with an unknown estimate counting as 0. For example,
     * 1,000 WKT triples and 500 joined subjects give 1,500. The sum is a double and is truncated
     * to long.
     */
    private long getMaxProgress(){
       SelectivityStatistics aStats = mIndex.getIndex().getStatistics();
        TriplePatternStatistics aTPStats = aStats.getTriplePatternStatistics();
        return IndexUtils.read(mIndex, (aReader) -> {
            MappingDictionary aDictionary = aReader.getMappings();

            Cardinality aAsWKTEstimation = aTPStats.estimate(aReader,
                    variable(SUBJECT_VAR),
                    constant(
                            GEO_AS_WKT,
                            aDictionary.getID(GEO_AS_WKT)),
                    variable(WKT_VAR),
                    ID.ALL_GRAPHS);

            Cardinality aLatLongEstimation = aStats.getCardinality(Arrays.asList(
                    PlanNodes.scan(variable(SUBJECT_VAR),
                            constant(WGEO_LAT,
                                    aDictionary.getID(WGEO_LAT)),
                            variable(LAT_VAR)),

                    PlanNodes.scan(variable(SUBJECT_VAR),
                            constant(WGEO_LONG,
                                    aDictionary.getID(WGEO_LONG)),
                            variable(LONG_VAR))),
                    aReader);

            return (long) ((aAsWKTEstimation.isKnown() ? aAsWKTEstimation.value() : 0) +
                    (aLatLongEstimation.isKnown() ? aLatLongEstimation.value() : 0D));
        });
    }

    @Override
    public void parse(GeospatialSink theSink) throws GeoException {
        final IndexConnection aIdxConn = mIndex;
        // The cancellation point is labelled with the index name and, like the reader, is released
        // when parsing ends or fails. Both plans below read through this same reader.
        try (CancellationPoint aCancellationPoint = mCancellationManager.registerCancellationPoint("Spatial indexing", mIndex.getIndex().getName()); IndexReader aReader = aIdxConn.getReader()) {

            MappingDictionary aDictionary = aReader.getMappings();
            final ConnectableIndexConnection aConn = ConnectableIndex.of(aIdxConn);

            // Computed once before the loops and captured by the formatter below, which uses it to
            // turn a percentage back into a feature count.
            final long aMaxProgress = getMaxProgress();

            ProgressMonitor aMonitor = ProgressMonitor.builder("Indexing spatial") // use a custom message formatter
                    .maxProgress(aMaxProgress)
                    .messageFormatter(new ProgressMonitor.DefaultProgressFormatter() {
                        private final String mFormat = " (%1.1fK features/sec)";

                        @Override
                        public String format(final String theName, final int theProgressPercentage, final long theElapsedTime) {
                            // Converts the percentage done into features processed and divides by
                            // the elapsed time. For example, a max of 200,000 at 50% after 10,000
                            // elapsed units gives 200000*50/(100*10000) = 10.0. An elapsed time of
                            // 0 yields 0 instead of dividing by zero.
                            float aSpeed = theElapsedTime == 0 ? 0 : ((aMaxProgress * theProgressPercentage) / ((100F * theElapsedTime)));
                            return super.format(theName, theProgressPercentage, theElapsedTime) + String.format(mFormat, aSpeed);
                        }
                    }).output(IoBuilder.forLogger(RDFGeospatialSource.class).buildPrintStream())
                    .build();

            // First pass: each solution binds a subject ID and the ID of its WKT literal. The
            // dictionary turns that ID back into a value so its lexical form can be parsed.
            try (SolutionIterator<?> aRoot = createAsWKTOperator(aConn, aReader)) {
                while (aRoot.hasNext()) {
                    aCancellationPoint.check();
                    Solution aSolution = (Solution) aRoot.next();
                    Value aWKT = aDictionary.getValue(aSolution.get(WKT_VAR));
                    try {
                        // scrubCRS removes a leading CRS84 IRI and rejects any other bracketed CRS
                        // before spatial4j reads the WKT. The subject's dictionary ID becomes the
                        // feature ID.
                        theSink.process(Feature.create(aSolution.get(SUBJECT_VAR), mSpatialContext.readShapeFromWkt(scrubCRS(Value.lex(aWKT)))));

                    } catch (ParseException aParseError) {
                        // scrubCRS reports a rejected CRS with offset -1, so that offset is logged
                        // as a CRS error and any other offset as malformed WKT.
                        if (aParseError.getErrorOffset() == -1) {
                            LOGGER.warn("Invalid CRS value for shape: Only <http://www.opengis.net/def/crs/OGC/1.3/CRS84> is accepted");
                        } else {
                            LOGGER.warn("Failed to parse unknown/malformed shape: {}. Skipping this record", Value.lex(aWKT));
                        }
                    } catch (InvalidShapeException aShapeError) {
                        LOGGER.warn("Invalid shape: {}. Skipping this record", Value.lex(aWKT));
                    }
                    // Counted for every WKT solution, including the ones skipped above.
                    aMonitor.increment(1);
                }
            }

            // Second pass: each join solution carries the subject, with its latitude at position 1
            // and its longitude at position 2.
            try (SolutionIterator<?> aRoot = createLatLongOperator(aConn, aReader)) {
                while (aRoot.hasNext()) {
                    aCancellationPoint.check();
                    final Solution aSolution = (Solution) aRoot.next();
                    final Point aPoint;
                    try {
                        // spatial4j takes x then y, so longitude comes first. Any failure, such as
                        // a non-literal object or a non-numeric lexical form, is caught for that
                        // record alone.
                        aPoint = mSpatialContext.makePoint(Literal.doubleValue((Literal) aDictionary.getValue(aSolution.get(LONG_VAR))),
                                        Literal.doubleValue((Literal) aDictionary.getValue(aSolution.get(LAT_VAR))));
                    } catch (Exception aPointError) {
                        LOGGER.warn("Failed to parse unknown/malformed point: {} {}. Skipping this record. Error message was {}", Value.lex(aDictionary.getValue(aSolution.get(LAT_VAR))), Value.lex(aDictionary.getValue(aSolution.get(LONG_VAR))), aPointError.getMessage() == null ? "not provided" : aPointError.getMessage());
                        // Skips both the sink and the progress increment, unlike the WKT pass.
                        continue;
                    }
                    theSink.process(Feature.create(aSolution.get(SUBJECT_VAR), aPoint));
                    aMonitor.increment(1);
                }
            }
            // Reached only after both passes finish without an exception.
            aMonitor.stop();
        } catch (IndexException theE) {
            // Only IndexException is converted here; GeoException from the sink propagates as it
            // is.
            throw new GeoException(theE);
        }
    }

    /**
     * Merge-joins the lat and long scans on variable 0, the subject. Each scan uses the order
     * selected for PSOC and is sorted on the subject, so both inputs reach the merge join ordered
     * by subject.
     */
    private SolutionIterator<?> createLatLongOperator(ConnectableIndexConnection theConnection, IndexReader theReader) {
        return ExecutablePlanFactory.Instance.create(theConnection, Plan.create(PlanNodes.join().merge()
                .joinKey(0)
                .left(PlanNodes.scan().subject(variable(0))
                        .predicate(constant(WGEO_LAT, theReader.getMappings().getID(WGEO_LAT)))
                        .object(variable(1))
                        .order(IndexOrders.selectOrder(theReader, IndexOrder.PSOC))
                        .sort(0)
                        .build()
                )
                .right(PlanNodes.scan().subject(variable(0))
                        .predicate(constant(WGEO_LONG, theReader.getMappings().getID(WGEO_LONG)))
                        .object(variable(2))
                        .order(IndexOrders.selectOrder(theReader, IndexOrder.PSOC))
                        .sort(0)
                        .build()
                ).build(), QueryDataset.ALL_LOCAL))
                .execute();
    }

    /**
     * A single scan of asWKT triples that binds the subject to variable 0 and the WKT literal to
     * variable 1. It uses the same subject-sorted order as the lat/long scans.
     */
    private SolutionIterator<?> createAsWKTOperator(ConnectableIndexConnection theConnection, IndexReader theReader) {
        return ExecutablePlanFactory.Instance.create(theConnection, Plan.create(PlanNodes.scan().subject(variable(0))
                .predicate(constant(GEO_AS_WKT, theReader.getMappings().getID(GEO_AS_WKT)))
                .object(variable(1))
                .order(IndexOrders.selectOrder(theReader, IndexOrder.PSOC))
                .sort(0)
                .build(), QueryDataset.ALL_LOCAL))
                .execute();
    }

}
