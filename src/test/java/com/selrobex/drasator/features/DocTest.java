package com.selrobex.drasator.features;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.BitesConnection;
import com.selrobex.drasator.docs.db.ReadOnlyConnection;
import com.drasator.stark.Namespaces;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import opennlp.tools.sentdetect.SentenceDetectorFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceSample;
import opennlp.tools.tokenize.TokenSample;
import opennlp.tools.tokenize.TokenizerFactory;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.CollectionObjectStream;
import opennlp.tools.util.Span;
import opennlp.tools.util.TrainingParameters;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Documents: {@code drasator doc put} (its Tika and text extractors run), {@code get}, {@code count}, {@code reindex}
 * and {@code delete} against a database's document store, the extracted text found by {@code query search}, and the
 * store cleared.
 */
public class DocTest extends FeaturesTestBase {

	private static final String TEXT = "Alice was beginning to get very tired of sitting by her sister on the bank.";

	private static final String DOC = "tag:drasator:api:docs:library:alice.txt";

	@BeforeClass
	public static void createDatabase() throws Exception {
		drasatorAdmin("db", "create", "-n", "library", "-o", "search.enabled=true", "--");
	}

	private static String hits(final String theQuery) {
		// the text is asserted in the document's graph: the search is over all graphs
		return drasator("query", "search", "-q", theQuery, "-g", "ALL", "--", db("library"));
	}

	@Test
	public void putGetCountReindexDelete() throws Exception {
		final Path aFile = file("alice.txt", TEXT);
		assertEquals("Successfully put document in the document store: " + DOC,
		             drasator("doc", "put", "-r", "tika,text", "-t", "tika", db("library"), aFile.toString()).trim());
		assertEquals("Count: 1 documents", drasator("doc", "count", db("library")).trim());

		final Path aCopy = aFile.resolveSibling("copy.txt");
		assertEquals("Wrote document alice.txt to " + aCopy, drasator("doc", "get", "--file", aCopy.toString(), db("library"), "alice.txt").trim());
		assertEquals(TEXT, new String(Files.readAllBytes(aCopy), StandardCharsets.UTF_8));

		// the RDF extractors' statements (Tika's metadata, the text) in the document's graph
		final String aStatements = drasator("query", "execute", "-f", "CSV", db("library"),
		                                    "select ?p ?o { graph <" + DOC + "> { <" + DOC + "> ?p ?o } }");
		assertTrue(aStatements, aStatements.contains("http://purl.org/dc/elements/1.1/format,text/plain"));
		assertTrue(aStatements, aStatements.contains("tag:drasator:api:docs:text,\"" + TEXT));
		assertTrue(hits("tired"), hits("tired").contains("drasator:docs:library:alice.txt"));

		assertEquals("Successfully reindexed 1 documents.", drasator("doc", "reindex", "-r", "tika,text", "-t", "tika", db("library")).trim());
		assertTrue(hits("tired"), hits("tired").contains("drasator:docs:library:alice.txt"));

		assertEquals("Successfully deleted documents.", drasator("doc", "delete", db("library"), "alice.txt").trim());
		assertEquals("Count: 0 documents", drasator("doc", "count", db("library")).trim());
		assertTrue(hits("tired").contains("No results."));
	}

	/**
	 * The text that the text extractor put in the search index is found after a restart.
	 */
	@Test
	public void textFoundAfterRestart() throws Exception {
		drasatorAdmin("db", "create", "-n", "kept", "-o", "search.enabled=true", "--");
		drasator("doc", "put", db("kept"), file("kept.txt", TEXT).toString());
		stop();
		start();
		final String aHits = drasator("query", "execute", db("kept"), "select * { ?s <tag:drasator:api:property:textMatch> 'tired' }");
		assertTrue(aHits, aHits.contains("drasator:docs:kept:kept.txt"));
	}

	/**
	 * A name with '+' and '%' is got and deleted by the name it was put with.
	 */
	@Test
	public void nameWithPlusAndPercent() throws Exception {
		drasatorAdmin("db", "create", "-n", "names", "--");
		final String aName = "1+1 = 100%.txt";
		final Path aFile = file("sum.txt", TEXT);
		drasator("doc", "put", "--name", aName, db("names"), aFile.toString());
		final Path aCopy = aFile.resolveSibling("copy.txt");
		drasator("doc", "get", "--file", aCopy.toString(), db("names"), aName);
		assertEquals(TEXT, new String(Files.readAllBytes(aCopy), StandardCharsets.UTF_8));
		drasator("doc", "delete", db("names"), aName);
		assertEquals("Count: 0 documents", drasator("doc", "count", db("names")).trim());
	}

	/**
	 * Without document storage ({@code docs.filesystem.uri=none}) a delete still removes the document's RDF.
	 */
	@Test
	public void deleteWithoutStorage() throws Exception {
		drasatorAdmin("db", "create", "-n", "nostore", "-o", "docs.filesystem.uri=none", "--");
		drasator("doc", "put", "-r", "text", db("nostore"), file("alice.txt", TEXT).toString());
		final String aAsk = "ask { graph <tag:drasator:api:docs:nostore:alice.txt> { ?s ?p ?o } }";
		assertTrue(drasator("query", "execute", db("nostore"), aAsk).contains("true"));
		drasator("doc", "delete", db("nostore"), "alice.txt");
		assertTrue(drasator("query", "execute", db("nostore"), aAsk).contains("false"));
	}

	/**
	 * The stored documents come with {@code db copy} and {@code db rename} (a copy, then a drop).
	 */
	@Test
	public void copyAndRename() throws Exception {
		drasatorAdmin("db", "create", "-n", "docsfrom", "--");
		final Path aFile = file("alice.txt", TEXT);
		drasator("doc", "put", db("docsfrom"), aFile.toString());
		drasatorAdmin("db", "offline", "docsfrom");
		drasatorAdmin("db", "copy", "-c", "docscopy", "docsfrom");
		drasatorAdmin("db", "online", "docscopy");
		assertEquals("Count: 1 documents", drasator("doc", "count", db("docscopy")).trim());
		drasatorAdmin("db", "rename", "--from", "docsfrom", "--to", "docsto");
		drasatorAdmin("db", "online", "docsto");
		assertEquals("Count: 1 documents", drasator("doc", "count", db("docsto")).trim());
		final Path aCopy = aFile.resolveSibling("copy.txt");
		drasator("doc", "get", "--file", aCopy.toString(), db("docsto"), "alice.txt");
		assertEquals(TEXT, new String(Files.readAllBytes(aCopy), StandardCharsets.UTF_8));
	}

	@Test
	public void clearTheStore() throws Exception {
		drasator("doc", "put", db("library"), file("one.txt", "one").toString(), file("two.txt", "two").toString());
		try (Connection aConn = connect("library")) {
			final BitesConnection aDocs = aConn.as(BitesConnection.class);
			assertEquals(2, aDocs.documentCount());
			aDocs.clear();
			assertEquals(0, aDocs.documentCount());
		}
	}

	/**
	 * The read-only connection that the extractors get gives its database's namespaces.
	 */
	@Test
	public void readOnlyConnectionNamespaces() throws Exception {
		final DatabaseConnection aConn = Mockito.mock(DatabaseConnection.class);
		Mockito.when(aConn.getConnectionProperties()).thenReturn(Options.create());
		Mockito.when(aConn.getNamespaces()).thenReturn(Namespaces.DEFAULT);
		assertEquals(Optional.of("http://www.w3.org/2002/07/owl#"), new ReadOnlyConnection(aConn).namespaces().iri("owl"));
	}

	private static final String SENTENCE = "Alice met Dr. Bob in Paris.";

	/**
	 * Trains a sentence detector and a tokenizer on a line of text and names people in a dictionary
	 * ({@code *-ner-*.dict}): no package serves OpenNLP's English models.
	 */
	private static Path trainModels() throws Exception {
		final Path aModels = Files.createDirectories(home.toPath().resolve("nlp"));
		final TrainingParameters aParams = TrainingParameters.defaultParams();
		aParams.put(TrainingParameters.CUTOFF_PARAM, 0);
		final String aOther = "Bob met Alice.";
		try (java.io.OutputStream aOut = Files.newOutputStream(aModels.resolve("en-sent.bin"))) {
			final Span aSecond = new Span(SENTENCE.length() + 1, SENTENCE.length() + 1 + aOther.length());
			SentenceDetectorME.train("en", new CollectionObjectStream<>(Collections.nCopies(5, new SentenceSample(SENTENCE + " " + aOther, new Span(0, SENTENCE.length()), aSecond))),
			                         new SentenceDetectorFactory("en", true, null, null), aParams).serialize(aOut);
		}
		try (java.io.OutputStream aOut = Files.newOutputStream(aModels.resolve("en-token.bin"))) {
			TokenizerME.train(new CollectionObjectStream<>(Collections.nCopies(5, TokenSample.parse("Alice met Dr. Bob in Paris<SPLIT>.", "<SPLIT>"))),
			                  new TokenizerFactory("en", null, true, null), aParams).serialize(aOut);
		}
		Files.write(aModels.resolve("en-ner-person.dict"),
		            "<dictionary case_sensitive=\"true\"><entry><token>Alice</token></entry><entry><token>Bob</token></entry></dictionary>".getBytes(StandardCharsets.UTF_8));
		return aModels;
	}

	/**
	 * Entity extraction and linking at {@code doc put}, with the models of {@link #trainModels()} in the directory the
	 * database's {@code docs.opennlp.models.path} names.
	 */
	@Test
	public void extractEntities() throws Exception {
		final Path aModels = trainModels();
		drasatorAdmin("db", "create", "-n", "nlp", "-o", "docs.opennlp.models.path=" + aModels, "search.enabled=true", "--");
		drasator("data", "add", db("nlp"), file("people.ttl", "<urn:test:alice> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice\" .").toString());
		drasator("doc", "put", "-r", "entities,linker", db("nlp"), file("meeting.txt", SENTENCE).toString());
		final String aEntities = drasator("query", "execute", "-f", "CSV", db("nlp"),
		                                  "select ?label ?type { graph ?g { ?doc <tag:drasator:api:docs:hasEntity> ?e . ?e <http://www.w3.org/2000/01/rdf-schema#label> ?label ; a ?type } } order by ?label");
		assertEquals("label,type\nAlice,tag:drasator:api:docs:ner:person\nBob,tag:drasator:api:docs:ner:person\n", aEntities.replace("\r\n", "\n"));
		// the linker finds Alice among the database's labelled resources, and no one for Bob
		assertEquals("label,ref\nAlice,urn:test:alice\n", drasator("query", "execute", "-f", "CSV", db("nlp"),
		             "select ?label ?ref { graph ?g { ?e <http://www.w3.org/2000/01/rdf-schema#label> ?label ; <http://purl.org/dc/terms/references> ?ref } }").replace("\r\n", "\n"));
	}

	/**
	 * The entity extraction SPARQL service over a document's text: the mentions with their types, and the mentions linked
	 * to the database's labelled resources.
	 */
	@Test
	public void entityExtractorService() throws Exception {
		drasatorAdmin("db", "create", "-n", "nlpquery", "-o", "docs.opennlp.models.path=" + trainModels(), "search.enabled=true", "--");
		drasator("data", "add", db("nlpquery"), file("people.ttl", "<urn:test:alice> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice\" .").toString());
		drasator("doc", "put", "-r", "text", db("nlpquery"), file("meeting.txt", SENTENCE).toString());
		final String aService = "prefix docs: <tag:drasator:api:docs:> select %s { graph ?g { ?doc docs:text ?text } "
		                        + "service docs:entityExtractor { [] docs:text ?text ; docs:mention ?mention %s } } order by ?mention";
		assertEquals("mention,type\nAlice,tag:drasator:api:docs:ner:person\nBob,tag:drasator:api:docs:ner:person\n",
		             drasator("query", "execute", "-f", "CSV", db("nlpquery"), String.format(aService, "?mention ?type", "; docs:type ?type")).replace("\r\n", "\n"));
		assertEquals("mention,entity\nAlice,urn:test:alice\n",
		             drasator("query", "execute", "-f", "CSV", db("nlpquery"), String.format(aService, "?mention ?entity", "; docs:entity ?entity")).replace("\r\n", "\n"));
		// a mention linked to two resources gives a row for each
		drasator("data", "add", db("nlpquery"), file("more.ttl", "<urn:test:alice2> <http://www.w3.org/2000/01/rdf-schema#label> \"Alice\" .").toString());
		assertEquals("mention,entity\nAlice,urn:test:alice\nAlice,urn:test:alice2\n",
		             drasator("query", "execute", "-f", "CSV", db("nlpquery"), String.format(aService, "?mention ?entity", "; docs:entity ?entity") + " ?entity").replace("\r\n", "\n"));
	}
}
