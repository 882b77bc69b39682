/*
 * Streams raw statements once and turns geometry statements into Features for a GeospatialSink,
 * keyed by subject id from the mapping dictionary. A geo:asWKT statement is parsed at once into a
 * shape. WGS84 lat and long statements are buffered per subject in a PendingGeometry until both
 * are seen, then emitted as a point and dropped from the buffer. Invalid values are logged and
 * skipped, and any exception escaping the statement loop, including one from the sink, is wrapped
 * in GeoException.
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
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.WGS;

import java.io.IOException;
import java.text.ParseException;

import org.apache.logging.log4j.io.IoBuilder;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Shape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GeospatialSource implementation that works on plain RDF statements
 *  from a {@link StatementSource}.
 */
public final class StatementSourceGeospatialSource extends CRSAwareGeospatialSource {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StatementSourceGeospatialSource.class);


	private final StatementSource mSource;

	private final SpatialContext mSpatialContext;
	
	/**
	 * Resolves each subject to the numeric id used as the feature key.
	 */
	private final MappingDictionary mDictionary;

	public StatementSourceGeospatialSource(final MappingDictionary theDictionary, final StatementSource theSource, final SpatialContext theSpatialContext) {
		mSource = theSource;
		mSpatialContext = theSpatialContext;
		mDictionary = theDictionary;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void parse(final GeospatialSink theSink) throws GeoException {
		// lat/long pairs seen so far, keyed by subject id, until both coordinates are known
		final LongObjectMap<PendingGeometry> aMap = CarrotUtil.newLongObjectMap();

		// With no known total, the monitor reports at a fixed interval of 500000 and counts only
		// completed lat/long points.
		final ProgressMonitor aMonitor = ProgressMonitor.fixedIntervalMonitor("Indexing geospatial", "features", 500000L, IoBuilder.forLogger(StatementSourceGeospatialSource.class).buildPrintStream());

		try (StatementIterator aIter = mSource.statements()) {
			long aGeoId;
			PendingGeometry aGeo;
			Statement aStmt;
			while (aIter.hasNext()) {
				aStmt = aIter.next();

				if (Geosparql.asWKT.equals(aStmt.predicate())) {
					aGeoId = mDictionary.getID(aStmt.subject());

					try {
						// parseIfSupported returns null instead of throwing for shape types the
						// parser does not handle; the null is checked just below.
						Shape aShape = mSpatialContext.getWktShapeParser().parseIfSupported(scrubCRS(Value.lex(aStmt.object())));

						if (aShape == null) {
							LOGGER.warn("{} is an unsupported shape type. Skipping this record", aStmt.object().toString());
							continue;
						}

						theSink.process(Feature.create(aGeoId,
													   aShape));
					} catch (Exception e) {
						// Any exception from parsing or from the sink is caught here, so one bad
						// WKT literal does not end the stream; a ParseException with offset -1 is
						// reported as a rejected CRS.
						if (e instanceof ParseException &&
							((ParseException) e).getErrorOffset() == -1) {
								LOGGER.warn("Invalid CRS value for shape: Only <http://www.opengis.net/def/crs/OGC/1.3/CRS84> is accepted");
						} else {
							LOGGER.warn("Failed to parse unknown/malformed shape {}. Skipping this record", aStmt.object().toString());
						}
					}

					
				} else {
					// only lat or long statements are relevant beyond this point
					boolean isLat = WGS.lat.equals(aStmt.predicate());
					boolean isLong = WGS._long.equals(aStmt.predicate());
					if (isLat || isLong) {

						aGeoId = mDictionary.getID(aStmt.subject());
						// Lat and long may arrive in any order and far apart, so the first
						// coordinate seen for a subject creates its pending entry.
						aGeo = aMap.get(aGeoId);

						if (aGeo == null) {
							aGeo = new PendingGeometry();
							aMap.put(aGeoId, aGeo);
						}

						try {
							if (isLat) {
								Double aLat = Double.parseDouble(Value.lex(aStmt.object()));

								// The bounds are written as a negated range so that NaN, which
								// fails every comparison, is rejected too; "NaN" parses, but both
								// it and 91.0 throw here.
								if (!(90.0 >= aLat && aLat >= -90.0)) {
									throw new IllegalArgumentException("(must be between -90 and 90)");
								}

								aGeo.setLat(aLat);
							} else {
								Double aLong = Double.parseDouble(Value.lex(aStmt.object()));

								if (!(180.0 >= aLong && aLong >= -180.0)) {
									throw new IllegalArgumentException("(must be between -180 and 180)");
								}

								aGeo.setLong(Double.parseDouble(Value.lex(aStmt.object())));
							}
						} catch (NumberFormatException e) {
							// This catch must stay ahead of the IllegalArgumentException one,
							// because NumberFormatException is its subclass and each case logs a
							// different message.
							LOGGER.warn(String.format("%s is not a valid %s. Skipping this record", aStmt.object().toString(), isLat ? "latitude" : "longitude")); 
							continue;
						} catch (IllegalArgumentException e) {
							LOGGER.warn(String.format("%s is not a valid %s %s. Skipping this record", aStmt.object().toString(), isLat ? "latitude" : "longitude", e.getMessage())); 
							// A rejected value leaves any coordinate already stored for that
							// subject pending.
							continue;
						}
						// if both coordinates exist, generate a point for it
						if (aGeo.isComplete()) {
							aMonitor.increment(1L);
							// Removing the entry makes a later lat or long for the same subject
							// start a new pair instead of reusing the emitted one.
							aMap.remove(aGeoId);
							// makePoint takes x then y, so longitude goes first.
							theSink.process(Feature.create(aGeoId,
														   mSpatialContext.makePoint(aGeo.getLong(),
																					  aGeo.getLat())));
						}
					}
				}
			}

			// Subjects that only ever got one coordinate stay in the map and are never emitted.
			aMonitor.stop();
		}
		catch (Exception e) {
			throw new GeoException(e);
		}
	}

	/**
	 * Holds one subject's coordinates until both have been set.
	 */
	private static final class PendingGeometry {
		/**
		 * Sentinel for an unset coordinate, stored in double fields; accepted values are
		 * range-checked to within ±180, so they never equal it.
		 */
		private static final long NONE = Long.MIN_VALUE;

		private double mLat = NONE, mLong = NONE;

		public void setLong(final double theLong) {
			mLong = theLong;
		}

		public void setLat(final double theLat) {
			mLat = theLat;
		}

		public double getLong() {
			return mLong;
		}

		public double getLat() {
			return mLat;
		}

		/**
		 * True once each setter has run at least once for this subject.
		 */
		private boolean isComplete() {
			return mLong != NONE && mLat != NONE;
		}
	}
}
