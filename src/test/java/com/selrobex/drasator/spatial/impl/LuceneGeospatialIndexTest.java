/*
 * Indexes three points in an in-memory Lucene directory and checks which lie inside a square. The
 * index supplies the spatial context that parses both points and polygon. The connection must
 * begin, add and commit before within is queried. The connection is closed in finally and the
 * index by try-with-resources.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spatial.Feature;
import com.selrobex.drasator.spatial.GeospatialOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Shape;

import static org.junit.Assert.assertEquals;

public class LuceneGeospatialIndexTest {

	@Test
	public void pointsWithinPolygon() throws Exception {
		// The index reads USE_JTS from the metadata that this supplier returns.
		final Metadata aMetadata = Metadata.of(GeospatialOptions.USE_JTS, true);
		try (LuceneGeospatialIndex aIndex = new LuceneGeospatialIndex(new RAMDirectory(), Options.empty(), () -> aMetadata)) {
			final SpatialContext aContext = aIndex.getSpatialContext();
			final LuceneGeospatialIndexConnection aConn = aIndex.openConnection();
			try {
				aConn.begin();
				aConn.add(Feature.create(1, wkt(aContext, "POINT(5 5)")));
				aConn.add(Feature.create(2, wkt(aContext, "POINT(20 20)")));
				aConn.add(Feature.create(3, wkt(aContext, "POINT(1 9)")));
				aConn.commit();

				// The square spans 0 to 10 on both axes: (5 5) and (1 9) are inside and (20 20) is
				// outside, so ids 1 and 3 are expected.
				final Shape aPolygon = wkt(aContext, "POLYGON((0 0, 10 0, 10 10, 0 10, 0 0))");
				final List<Long> aWithin;
				try (CloseableIterator<Feature> aFeatures = aConn.within(aPolygon)) {
					// Sorting makes the check independent of the order in which the index returns
					// matches.
					aWithin = Lists.newArrayList(aFeatures).stream().map(Feature::getId).sorted().collect(Collectors.toList());
				}

				assertEquals(ImmutableList.of(1L, 3L), aWithin);
			}
			finally {
				aConn.close();
			}
		}
	}

	private static Shape wkt(final SpatialContext theContext, final String theWKT) throws Exception {
		return theContext.getFormats().getWktReader().read(theWKT);
	}
}
