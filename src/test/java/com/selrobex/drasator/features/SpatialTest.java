package com.selrobex.drasator.features;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Geospatial: a database created with {@code spatial.enabled}, queried with the {@code geof:} functions and property
 * functions over WKT geometries and WGS84 latitude/longitude points, as a user runs them with {@code drasator query
 * execute}.
 */
public class SpatialTest extends FeaturesTestBase {

	private static final String PREFIXES = "prefix : <urn:test:>\n" +
	                                       "prefix geo: <http://www.opengis.net/ont/geosparql#>\n" +
	                                       "prefix geof: <http://www.opengis.net/def/function/geosparql/>\n" +
	                                       "prefix unit: <http://qudt.org/vocab/unit#>\n" +
	                                       "prefix wgs: <http://www.w3.org/2003/01/geo/wgs84_pos#>\n";

	// Washington DC, Baltimore (about 56 km from DC) and Paris as lat/long points; a square around DC and Baltimore and
	// a point of Paris in WKT
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   "@prefix geo: <http://www.opengis.net/ont/geosparql#> .\n" +
	                                   "@prefix wgs: <http://www.w3.org/2003/01/geo/wgs84_pos#> .\n" +
	                                   ":dc wgs:lat 38.9072 ; wgs:long -77.0369 .\n" +
	                                   ":baltimore wgs:lat 39.2904 ; wgs:long -76.6122 .\n" +
	                                   ":paris wgs:lat 48.8566 ; wgs:long 2.3522 .\n" +
	                                   ":region geo:hasGeometry :regionGeo .\n" +
	                                   ":regionGeo geo:asWKT \"POLYGON((-78 38, -76 38, -76 40, -78 40, -78 38))\"^^geo:wktLiteral .\n" +
	                                   ":eiffel geo:hasGeometry :eiffelGeo .\n" +
	                                   ":eiffelGeo geo:asWKT \"POINT(2.2945 48.8584)\"^^geo:wktLiteral .\n";

	@BeforeClass
	public static void createDatabase() throws Exception {
		drasatorAdmin("db", "create", "-n", "spatial", "-o", "spatial.enabled=true", "spatial.use.jts=true", "--", file("data.ttl", DATA).toString());
	}

	private static String select(final String theQuery) {
		return drasator("query", "execute", "-f", "CSV", db("spatial"), PREFIXES + theQuery).replace("\r\n", "\n");
	}

	@Test
	public void withinProperty() {
		// the features within the WKT polygon (the region's own geometry is the same shape), and within a lat/long box
		assertEquals("f\nurn:test:baltimore\nurn:test:dc\nurn:test:regionGeo\n",
		             select("select ?f { ?f geof:within \"POLYGON((-78 38, -76 38, -76 40, -78 40, -78 38))\"^^geo:wktLiteral } order by ?f"));
		assertEquals("f\nurn:test:eiffelGeo\nurn:test:paris\n",
		             select("select ?f { ?f geof:within (48 2 49 3) } order by ?f"));
	}

	@Test
	public void nearbyAndDistance() {
		assertEquals("f\nurn:test:baltimore\nurn:test:dc\nurn:test:regionGeo\n",
		             select("select ?f { ?f geof:nearby (:dc 100 unit:Kilometer) } order by ?f"));
		final String aDistance = select("select ?d { bind(geof:distance(:dc, :baltimore, unit:Kilometer) as ?d) }");
		final double aKm = Double.parseDouble(aDistance.split("\n")[1]);
		assertTrue(aDistance, aKm > 50 && aKm < 60);
	}

	@Test
	public void movedPoint() throws Exception {
		// only Baltimore's latitude changes (to that of Paris): the index takes its new place
		drasatorAdmin("db", "create", "-n", "moved", "-o", "spatial.enabled=true", "spatial.use.jts=true", "--", file("moved.ttl", DATA).toString());
		drasator("query", "execute", db("moved"), PREFIXES + "delete data { :baltimore wgs:lat 39.2904 } ; insert data { :baltimore wgs:lat 48.8566 }");
		assertEquals("f\nurn:test:baltimore\n", drasator("query", "execute", "-f", "CSV", db("moved"), PREFIXES + "select ?f { ?f geof:within (48 -78 49 -76) }").replace("\r\n", "\n"));
	}

	@Test
	public void withinAsAValue() {
		// a geof:within whose value the query uses (a BIND, a negation) is computed for each row, not made the index's filter
		final String aWithin = "geof:within(?w, \"POLYGON((-79 37, -75 37, -75 41, -79 41, -79 37))\"^^geo:wktLiteral)";
		assertEquals("f,in\nurn:test:eiffelGeo,false\nurn:test:regionGeo,true\n",
		             select("select ?f ?in { values ?f { :regionGeo :eiffelGeo } ?f geo:asWKT ?w bind(" + aWithin + " as ?in) } order by ?f"));
		assertEquals("f\nurn:test:eiffelGeo\n", select("select ?f { values ?f { :regionGeo :eiffelGeo } ?f geo:asWKT ?w filter(!" + aWithin + ") }"));
	}

	@Test
	public void crsInAFilter() {
		// a WKT literal may name its system (CRS84), as the index reads it
		drasator("query", "execute", db("spatial"), PREFIXES + "insert data { :farGeo geo:asWKT \"<http://www.opengis.net/def/crs/OGC/1.3/CRS84> POINT(100 -40)\"^^geo:wktLiteral }");
		assertEquals("f\nurn:test:farGeo\n", select("select ?f { ?f geo:asWKT ?w filter(geof:within(?w, \"POLYGON((90 -50, 110 -50, 110 -30, 90 -30, 90 -50))\"^^geo:wktLiteral)) }"));
	}

	@Test
	public void createAfterAFailedCreate() throws Exception {
		// without JTS a line string has no stored form and the create fails; the name is free again at once
		final String aLine = file("line.ttl", DATA + ":lineGeo geo:asWKT \"LINESTRING(0 0, 1 1)\"^^geo:wktLiteral .\n").toString();
		assertEquals(1, com.selrobex.drasator.cli.admin.CLI.instance().execute(new String[] { "--server", serverURL(), "db", "create", "-n", "line", "-o", "spatial.enabled=true", "--", aLine }));
		drasatorAdmin("db", "create", "-n", "line", "-o", "spatial.enabled=true", "spatial.use.jts=true", "--", aLine);
	}

	@Test
	public void anInvalidShapeIsSkipped() throws Exception {
		// a WKT point off the globe is skipped when the index is built; the other features are indexed
		drasatorAdmin("db", "create", "-n", "invalid", "-o", "spatial.enabled=true", "spatial.use.jts=true", "--",
		              file("invalid.ttl", DATA + ":offGeo geo:asWKT \"POINT(200 100)\"^^geo:wktLiteral .\n").toString());
		assertEquals("f\nurn:test:eiffelGeo\nurn:test:paris\n",
		             drasator("query", "execute", "-f", "CSV", db("invalid"), PREFIXES + "select ?f { ?f geof:within (48 2 49 3) } order by ?f").replace("\r\n", "\n"));
	}

	@Test
	public void areaAndRelate() {
		final String aArea = select("select ?a { bind(geof:area(:regionGeo, unit:Kilometer) as ?a) }");
		assertTrue(aArea, Double.parseDouble(aArea.split("\n")[1]) > 10000);
		// the points the region contains, and those disjoint from it
		assertEquals("f\nurn:test:baltimore\nurn:test:dc\n",
		             select("select ?f { ?f wgs:lat ?lat filter(geof:relate(:regionGeo, ?f, geo:contains)) } order by ?f"));
		assertEquals("f\nurn:test:paris\n",
		             select("select ?f { ?f wgs:lat ?lat filter(geof:relate(:regionGeo, ?f, geo:disjoint)) } order by ?f"));
	}

	@Test
	public void relateAndDistanceOfAComputedFeature() {
		// a feature given by an expression (not a variable or a constant) is the feature its value names, on each row
		assertEquals("f\nurn:test:baltimore\nurn:test:dc\n",
		             select("select ?f { values ?r { :regionGeo } ?f wgs:lat ?lat filter(geof:relate(iri(str(?r)), ?f, geo:contains)) } order by ?f"));
		final String aDistance = select("select ?d { values ?c { :dc } bind(geof:distance(iri(str(?c)), :baltimore, unit:Kilometer) as ?d) }");
		final double aKm = Double.parseDouble(aDistance.split("\n")[1]);
		assertTrue(aDistance, aKm > 50 && aKm < 60);
	}
}
