package com.drasator.spark.loader;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.Test;

import com.google.common.collect.ImmutableSet;

/**
 * The Spark CSV loader turns each CSV row into RDF by the SMS2 mapping it is given and writes the statements
 * through the Drasator data source (here saved to a local N-Quads file, drasator.save=temp) into the named graph.
 */
public class CSVLoaderTest {

	@Test
	public void csvRowsLoadedAsRdfIntoTheNamedGraph() throws Exception {
		File aCsv = File.createTempFile("people", ".csv");
		aCsv.deleteOnExit();
		Files.write(aCsv.toPath(), "id,name\n1,Alice\n2,Bob\n".getBytes(StandardCharsets.UTF_8));
		File aOut = new File(System.getProperty("java.io.tmpdir"), "drasator-load-0.nq");
		aOut.delete();

		String aSms = "PREFIX ex: <http://example.com/>\n" +
		              "MAPPING\n" +
		              "FROM CSV {\n" +
		              "}\n" +
		              "TO {\n" +
		              "  ?person ex:name ?name .\n" +
		              "} WHERE {\n" +
		              "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		              "}\n";
		CLI aCli = new CLI();
		aCli.put("csv.location", aCsv.getAbsolutePath());
		aCli.put("write.input.sms", aSms);
		aCli.put("write.ng.iri", "http://example.com/people");
		aCli.put("drasator.save", "temp");
		aCli.put("spark.dataset.repartition", "1");

		SparkSession aSpark = SparkSession.builder().master("local[1]").appName("csv-loader-test")
		                                  .config("spark.ui.enabled", "false").getOrCreate();
		try {
			new CSV().load(aSpark, aCli);
		}
		finally {
			aSpark.stop();
		}

		Set<String> aLines = Files.readAllLines(aOut.toPath()).stream().map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toSet());
		assertEquals(ImmutableSet.of("<http://example.com/person/1> <http://example.com/name> \"Alice\" <http://example.com/people> .",
		                             "<http://example.com/person/2> <http://example.com/name> \"Bob\" <http://example.com/people> ."),
		             aLines);
		assertEquals(2, Files.readAllLines(aOut.toPath()).stream().filter(l -> !l.trim().isEmpty()).count());
	}
}
