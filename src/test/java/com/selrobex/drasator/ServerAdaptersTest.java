/*
 * Exercises each adapter against databases of the test server that are created once in
 * createDatabases. Most tests get a database of their own, so their counts are not changed by
 * writes elsewhere. The two Jena tests share "jena" and the three collections tests share
 * "collections". Graph tests open the server's database with the base class's USER, PASSWORD and
 * default context. The people helper builds a committed graph of two people, which the computer
 * and IO tests reuse. Each test closes what it opens in a finally block, so a failed assertion
 * does not leave a connection or graph open.
 */
package com.selrobex.drasator;

import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.selrobex.collections.DB;
import com.selrobex.collections.DBCollection;
import com.selrobex.collections.DBCursor;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.gremlin.DrasatorGraphFactory;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;
import com.selrobex.drasator.graph.util.PropertyGraphTools;
import com.selrobex.drasator.jena.SDJenaFactory;
import com.selrobex.drasator.sesame.DrasatorRepositoryConfig;
import com.selrobex.drasator.sesame.DrasatorRepositoryFactory;

import java.io.File;
import java.util.List;

import com.google.common.collect.ImmutableList;
import org.apache.jena.atlas.iterator.Iter;
import org.apache.jena.graph.Node;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.QueryFactory;
import org.apache.jena.query.QuerySolutionMap;
import org.apache.jena.query.ResultSet;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ResourceFactory;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.computer.ranking.pagerank.PageRankVertexProgram;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.apache.tinkerpop.gremlin.structure.io.IoCore;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import info.aduna.iteration.Iterations;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The adapters a caller's code uses over the HTTP driver: Jena (a Model, a Dataset, an ARQ query), the Sesame
 * repository of {@link DrasatorRepositoryFactory}, TinkerPop (a Gremlin traversal, a transaction, a graph computer job,
 * GraphSON and Gryo IO) and the collections API.
 */
public class ServerAdaptersTest extends ServerTestBase {

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// "jena" starts with exactly one triple, which the counts in jena and jenaDescribe
			// build on.
			aAdmin.newDatabase("jena").create(turtle("<urn:test:a> <urn:test:p> \"one\" .\n"));
			aAdmin.newDatabase("sesame").create();
			// The file goes under the test home directory, with a generated name ending in .trig.
			final java.nio.file.Path aSchema = java.nio.file.Files.createTempFile(home.toPath(), "schema", ".trig");
			// The schema graph makes :Dog a subclass of :Animal; :rex a :Dog sits in the default
			// graph, and nothing states that rex is an Animal.
			java.nio.file.Files.write(aSchema, ("@prefix : <urn:test:> .\n<tag:drasator:api:context:schema> { :Dog <http://www.w3.org/2000/01/rdf-schema#subClassOf> :Animal . }\n" +
			                                    ":rex a :Dog .\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			aAdmin.newDatabase("sesameReasoning").create(aSchema);
			aAdmin.newDatabase("gremlin").create();
			aAdmin.newDatabase("gremlinCached").create();
			aAdmin.newDatabase("gremlinLabels").create();
			aAdmin.newDatabase("gremlinEdgeRemove").create();
			aAdmin.newDatabase("collections").create();
			aAdmin.newDatabase("computer").create();
			aAdmin.newDatabase("computerEdges").create();
			aAdmin.newDatabase("io").create();
			aAdmin.newDatabase("graphson").create();
			aAdmin.newDatabase("gryo").create();
		}
	}

	@Test
	public void jena() {
		// The Model and the Dataset below both sit on this one connection, so a write committed
		// through it shows in the model's size. One initial triple plus "two" gives 2.
		final Connection aConn = connect("jena");
		final Model aModel = SDJenaFactory.createModel(aConn);
		aConn.begin();
		aModel.add(ResourceFactory.createResource("urn:test:b"), ResourceFactory.createProperty("urn:test:p"), "two");
		aConn.commit();
		assertEquals(2, aModel.size());
		// the model's own transaction, aborted
		aModel.begin();
		aModel.add(ResourceFactory.createResource("urn:test:d"), ResourceFactory.createProperty("urn:test:p"), "aborted");
		// After abort the triple with "aborted" is gone, so the size is still 2.
		aModel.abort();
		assertEquals(2, aModel.size());

		final Dataset aDataset = SDJenaFactory.createDataset(aConn);
		// order by ?o sorts the literals as strings, so "one" comes before "two".
		try (QueryExecution aExec = QueryExecutionFactory.create("select ?o { ?s <urn:test:p> ?o } order by ?o", aDataset)) {
			final ResultSet aResults = aExec.execSelect();
			assertEquals("one", aResults.next().getLiteral("o").getString());
			assertEquals("two", aResults.next().getLiteral("o").getString());
			assertFalse(aResults.hasNext());
		}
		// an initial binding restricts the query, as in ARQ's own engine
		final QuerySolutionMap aBinding = new QuerySolutionMap();
		aBinding.add("s", ResourceFactory.createResource("urn:test:b"));
		try (QueryExecution aExec = QueryExecutionFactory.create(QueryFactory.create("select ?o { ?s <urn:test:p> ?o }"), aDataset, aBinding)) {
			// With ?s bound to urn:test:b, only the row for "two" is left out of the two.
			assertEquals(1, ResultSetFormatter.consume(aExec.execSelect()));
		}
		aConn.begin();
		// The third statement goes into the named graph urn:test:g rather than the default graph.
		aDataset.getNamedModel("urn:test:g").add(ResourceFactory.createResource("urn:test:c"), ResourceFactory.createProperty("urn:test:p"), "three");
		aConn.commit();
		// a wildcard graph finds the quads of every graph; findNG those of the named graphs only
		assertEquals(3, Iter.count(aDataset.asDatasetGraph().find()));
		// Of the three quads, only the one added to urn:test:g is in a named graph.
		assertEquals(1, Iter.count(aDataset.asDatasetGraph().findNG(Node.ANY, Node.ANY, Node.ANY, Node.ANY)));
		aDataset.close();
	}

	@Test
	public void jenaDescribe() {
		final Dataset aDataset = SDJenaFactory.createDataset(connect("jena"));
		// prefix IRIs that hold the words describe and construct are not taken for the query's keyword
		try (QueryExecution aExec = QueryExecutionFactory.create("prefix d: <urn:test:describe:> prefix c: <urn:test:construct:> describe <urn:test:a>", aDataset)) {
			// Describe of urn:test:a is expected to give its one triple, the one loaded when the
			// database was created.
			assertEquals(1, aExec.execDescribe().size());
		}
		aDataset.close();
	}

	@Test
	public void sesame() throws Exception {
		final Repository aRepo = new DrasatorRepositoryFactory()
			.getRepository(new DrasatorRepositoryConfig(serverURL() + "/sesame;username=admin;password=admin"));
		aRepo.initialize();
		try {
			final RepositoryConnection aConn = aRepo.getConnection();
			try {
				final ValueFactory aVF = aRepo.getValueFactory();
				aConn.begin();
				aConn.add(aVF.createURI("urn:test:a"), aVF.createURI("urn:test:p"), aVF.createLiteral(1));
				aConn.commit();
				// One statement was added in an explicit transaction and one by a SPARQL update
				// outside any transaction, so the size is 2.
				aConn.prepareUpdate(QueryLanguage.SPARQL, "insert data { <urn:test:b> <urn:test:p> 2 }").execute();
				assertEquals(2, aConn.size());

				// order by ?o sorts 1 before 2, so the subjects come back as a then b.
				final TupleQueryResult aResult = aConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?s { ?s <urn:test:p> ?o } order by ?o").evaluate();
				final List<String> aSubjects = new java.util.ArrayList<>();
				while (aResult.hasNext()) {
					final BindingSet aRow = aResult.next();
					aSubjects.add(aRow.getValue("s").stringValue());
				}
				// The result is closed before the connection is used again.
				aResult.close();
				assertEquals(ImmutableList.of("urn:test:a", "urn:test:b"), aSubjects);

				// what a rolled back transaction added is not sent by the next one
				aConn.begin();
				aConn.add(aVF.createURI("urn:test:c"), aVF.createURI("urn:test:p"), aVF.createLiteral(3));
				aConn.rollback();
				// This add of d comes after the rollback, with no begin. The check below shows
				// that c, added before the rollback, did not go out with it.
				aConn.add(aVF.createURI("urn:test:d"), aVF.createURI("urn:test:p"), aVF.createLiteral(4));
				assertFalse(aConn.hasStatement(aVF.createURI("urn:test:c"), null, null, false));

				// size of the default graph (a null context) and of a named graph, with the transaction's own add
				aConn.begin();
				// The fourth argument is a context, so e goes into the named graph urn:test:g.
				aConn.add(aVF.createURI("urn:test:e"), aVF.createURI("urn:test:p"), aVF.createLiteral(5), aVF.createURI("urn:test:g"));
				// a query in the transaction sees its own add
				assertTrue(aConn.prepareBooleanQuery(QueryLanguage.SPARQL, "ask { graph <urn:test:g> { <urn:test:e> ?p ?o } }").evaluate());
				// Sizing one context counts only that graph, which holds only e.
				assertEquals(1, aConn.size(aVF.createURI("urn:test:g")));
				aConn.commit();
				// The default graph holds a, b and d: c was rolled back and e is in urn:test:g.
				assertEquals(3, aConn.size((org.openrdf.model.Resource) null));

				// a binding cleared is not applied any more
				final TupleQuery aQuery = aConn.prepareTupleQuery(QueryLanguage.SPARQL, "select ?o { ?s <urn:test:p> ?o }");
				aQuery.setBinding("s", aVF.createURI("urn:test:a"));
				// The first evaluation runs with ?s bound to a, and its result is closed straight
				// away.
				aQuery.evaluate().close();
				aQuery.clearBindings();
				// Three rows, one for each of a, b and d, show that the binding to a was dropped;
				// the statement in urn:test:g is not matched.
				assertEquals(3, Iterations.asList(aQuery.evaluate()).size());
			}
			finally {
				aConn.close();
			}
		}
		finally {
			// shutDown runs in finally, so the repository is released even when an assertion above
			// fails.
			aRepo.shutDown();
		}

		// a query of a connection with reasoning includes the inferred statements unless told not to, as Sesame's do
		final Repository aReasoning = new DrasatorRepositoryFactory()
			.getRepository(new DrasatorRepositoryConfig(serverURL() + "/sesameReasoning;username=admin;password=admin;reasoning=true"));
		aReasoning.initialize();
		try {
			final RepositoryConnection aConn = aReasoning.getConnection();
			// Only the schema's subClassOf can make this true, since the data says only that rex
			// is a Dog.
			assertTrue(aConn.prepareBooleanQuery(QueryLanguage.SPARQL, "ask { <urn:test:rex> a <urn:test:Animal> }").evaluate());
			aConn.close();
		}
		finally {
			aReasoning.shutDown();
		}
	}

	@Test
	public void collections() throws Exception {
		final DB aDB = com.selrobex.collections.drasator.Drasator.getDB(configuration("collections"));
		try {
			final DBCollection aPeople = aDB.createCollection("people");
			// Both objects are inserted in one call, each with a name and an age.
			aPeople.insert(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "alice").withProperty("http://example.org/age", 30).create(),
			               aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").withProperty("http://example.org/age", 40).create());
			assertTrue(aDB.getCollectionNames().contains("people"));
			assertEquals(2, aPeople.count());

			final List<Object> aNames = new java.util.ArrayList<>();
			// The query object matches on the name alone, so only bob's object is found and one
			// age is collected.
			try (DBCursor aCursor = aPeople.find(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").create())) {
				aCursor.forEach(o -> aNames.add(o.get("http://example.org/age")));
			}
			assertEquals(1, aNames.size());
			// a found object written as JSON
			assertTrue(aPeople.findOne(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").create()).toJSONString().contains("bob"));

			// an update sets the properties given; the object keeps its others and stays in the collection
			aPeople.update(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").create(),
			               aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/age", 41).create());
			// Counting by name still gives 1: bob's object was changed in place, not duplicated or
			// removed.
			assertEquals(1, aPeople.count(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").create()));

			// and a second update of the same object is made too
			aPeople.update(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "bob").create(),
			               aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/age", 42).create());
			// One match for age 42 shows that the second update replaced the value set by the
			// first.
			assertEquals(1, aPeople.count(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/age", 42).create()));
		}
		finally {
			aDB.close();
		}
	}

	@Test
	public void collectionNamedByPartOfAnother() throws Exception {
		final DB aDB = com.selrobex.collections.drasator.Drasator.getDB(configuration("collections"));
		try {
			aDB.createCollection("animals").insert(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "rex").create());
			// a name that is only part of another collection's names a new, empty collection
			assertEquals(0, aDB.createCollection("anim").count());
		}
		finally {
			aDB.close();
		}
	}

	@Test
	public void collectionsDate() throws Exception {
		final DB aDB = com.selrobex.collections.drasator.Drasator.getDB(configuration("collections"));
		try {
			final DBCollection aEvents = aDB.createCollection("events");
			aEvents.insert(aDB.getLDObjectBuilder().newLDObject().withProperty("http://example.org/name", "launch")
			                  .withProperty("http://example.org/on", new java.util.GregorianCalendar(2020, 0, 15)).create());
			// the date is stored with its own year
			assertTrue(aEvents.findOne().get("http://example.org/on").toString().contains("2020-01-15"));
		}
		finally {
			aDB.close();
		}
	}

	@Test
	public void gremlin() throws Exception {
		final Graph aGraph = DrasatorGraph.open(serverURL() + "/gremlin", USER, PASSWORD, Contexts.DEFAULT.toString());
		try {
			final Vertex aAlice = aGraph.addVertex("person");
			aAlice.property("name", "alice");
			final Vertex aBob = aGraph.addVertex("person");
			aBob.property("name", "bob");
			aAlice.addEdge("knows", aBob);
			// The commit makes alice, bob and the knows edge visible to the traversals below.
			aGraph.tx().commit();

			aGraph.addVertex("person").property("name", "carol");
			// carol is rolled back, so the graph keeps two vertices and one edge, and no vertex
			// named carol.
			aGraph.tx().rollback();

			final GraphTraversalSource g = aGraph.traversal();
			assertEquals(ImmutableList.of("bob"), g.V().has("name", "alice").out("knows").values("name").toList());
			assertEquals(ImmutableList.of("alice"), g.V().has("name", "bob").in("knows").values("name").toList());
			// bothE on bob finds the incoming knows edge from alice.
			assertEquals(ImmutableList.of("knows"), g.V().has("name", "bob").bothE().label().toList());
			assertEquals(1L, (long) g.E().count().next());
			assertEquals(2L, (long) g.V().count().next());
			assertTrue(g.V().has("name", "carol").toList().isEmpty());
		}
		finally {
			aGraph.close();
		}
	}

	@Test
	public void gremlinBlankNodeId() throws Exception {
		final Graph aGraph = DrasatorGraph.open(serverURL() + "/gremlin", USER, PASSWORD, Contexts.DEFAULT.toString());
		try {
			// a string id with the blank node prefix names a blank node, which is no vertex here
			assertFalse(aGraph.vertices("_:b0").hasNext());
		}
		finally {
			aGraph.close();
		}
	}

	@Test
	public void gremlinCachedPropertyChanges() throws Exception {
		final Graph aGraph = DrasatorGraphFactory.open(serverURL() + "/gremlinCached", USER, PASSWORD, false, Contexts.DEFAULT.toString(), true);
		try {
			final Vertex aAlice = aGraph.addVertex("person");
			aAlice.property("name", "alice");
			// The edge goes to a second, unnamed vertex and carries the property since with the
			// value 2020.
			aAlice.addEdge("knows", aGraph.addVertex("person"), "since", 2020);
			aGraph.tx().commit();

			// the name set again to the same value, and the edge's property removed
			final GraphTraversalSource g = aGraph.traversal();
			// The name is set again to the value it already has; it must still read back once, not
			// be dropped or doubled.
			g.V().has("name", "alice").next().property("name", "alice");
			g.E().next().property("since").remove();
			aGraph.tx().commit();

			// Only one name is found, because the second vertex was never given one.
			assertEquals(ImmutableList.of("alice"), g.V().values("name").toList());
			assertTrue(g.E().properties("since").toList().isEmpty());
		}
		finally {
			aGraph.close();
		}
	}

	/**
	 * Data written as RDF, alice knowing bob and carol through one predicate, read as a property graph: removing the
	 * edge to bob leaves the edge to carol.
	 */
	@Test
	public void gremlinEdgeRemoveKeepsTheOtherEdgesOfItsPredicate() throws Exception {
		final Connection aConn = connect("gremlinEdgeRemove");
		aConn.begin();
		// Each person gets an rdfs:label of "person", and alice's two knows triples share one
		// predicate.
		aConn.update("insert data { <urn:test:alice> <http://www.w3.org/2000/01/rdf-schema#label> \"person\" ; <urn:test:knows> <urn:test:bob>, <urn:test:carol> . "
		             + "<urn:test:bob> <http://www.w3.org/2000/01/rdf-schema#label> \"person\" . <urn:test:carol> <http://www.w3.org/2000/01/rdf-schema#label> \"person\" }").execute();
		for (final String aFriend : ImmutableList.of("urn:test:bob", "urn:test:carol")) {
			// Each knows triple gets the label "knows" on the IRI that statementId derives from
			// its subject, predicate and object. This is how the graph view below reads both
			// triples as knows edges.
			aConn.update("insert data { <" + Value.lex(PropertyGraphTools.statementId(Values.iri("urn:test:alice"), Values.iri("urn:test:knows"), Values.iri(aFriend)))
			             + "> <http://www.w3.org/2000/01/rdf-schema#label> \"knows\" }").execute();
		}
		aConn.commit();
		// The RDF connection is committed and closed before the graph is opened on the same
		// database.
		aConn.close();

		final Graph aGraph = DrasatorGraph.open(serverURL() + "/gremlinEdgeRemove", USER, PASSWORD, Contexts.DEFAULT.toString());
		try {
			final GraphTraversalSource g = aGraph.traversal();
			// Both knows triples are read as edges of alice.
			assertEquals(2L, (long) g.V("urn:test:alice").outE("knows").count().next());
			// The where step picks only the edge whose in-vertex is bob, and that one edge is
			// removed.
			g.V("urn:test:alice").outE("knows").where(__.inV().hasId("urn:test:bob")).next().remove();
			aGraph.tx().commit();

			// Vertex ids are the IRIs; they are mapped to strings so they can be compared with the
			// expected list.
			assertEquals(ImmutableList.of("urn:test:carol"), g.V("urn:test:alice").out("knows").id().map(t -> t.get().toString()).toList());
		}
		finally {
			aGraph.close();
		}
	}

	@Test
	public void gremlinLabelWithQuote() throws Exception {
		final Graph aGraph = DrasatorGraph.open(serverURL() + "/gremlinLabels", USER, PASSWORD, Contexts.DEFAULT.toString());
		try {
			final Vertex aAlice = aGraph.addVertex("person");
			aAlice.property("name", "alice");
			final Vertex aBob = aGraph.addVertex("person");
			aBob.property("name", "bob");
			// The edge label holds double quotes and must match when written and when used in the
			// traversal below.
			aAlice.addEdge("says \"hi\" to", aBob);
			aGraph.tx().commit();

			assertEquals(ImmutableList.of("bob"), aGraph.traversal().V().has("name", "alice").out("says \"hi\" to").values("name").toList());
		}
		finally {
			aGraph.close();
		}
	}

	/**
	 * A graph of two people, alice knowing bob, committed.
	 */
	private static Graph people(final String theDb) {
		// The graph is returned still open, and the caller must close it.
		final Graph aGraph = DrasatorGraph.open(serverURL() + "/" + theDb, USER, PASSWORD, Contexts.DEFAULT.toString());
		final Vertex aAlice = aGraph.addVertex("person");
		aAlice.property("name", "alice");
		final Vertex aBob = aGraph.addVertex("person");
		aBob.property("name", "bob");
		aAlice.addEdge("knows", aBob);
		aGraph.tx().commit();
		return aGraph;
	}

	@Test
	public void graphComputer() throws Exception {
		final Graph aGraph = people("computer");
		try {
			// withComputer runs the same traversals as graph computer jobs over the committed
			// data.
			final GraphTraversalSource g = aGraph.traversal().withComputer();
			assertEquals(2L, (long) g.V().count().next());
			assertEquals(ImmutableList.of("bob"), g.V().has("name", "alice").out("knows").values("name").toList());
		}
		finally {
			aGraph.close();
		}
	}

	@Test
	public void graphComputerNewGraphWithEdges() throws Exception {
		final Graph aGraph = people("computerEdges");
		try {
			aGraph.addVertex("person").property("name", "carol");
			aGraph.tx().commit();
			final Graph aResult = aGraph.compute().program(PageRankVertexProgram.build().create(aGraph))
			                            .result(GraphComputer.ResultGraph.NEW).persist(GraphComputer.Persist.EDGES).submit().get().graph();
			// carol, who has no edges, is in the result graph too
			assertEquals(ImmutableList.of("alice", "bob", "carol"), aResult.traversal().V().values("name").order().toList());
		}
		finally {
			aGraph.close();
		}
	}

	@Test
	public void graphsonAndGryo() throws Exception {
		final Graph aPeople = people("io");
		// Each format gets its own empty target database, so each read starts from nothing.
		final Graph aFromGraphSON = DrasatorGraph.open(serverURL() + "/graphson", USER, PASSWORD, Contexts.DEFAULT.toString());
		final Graph aFromGryo = DrasatorGraph.open(serverURL() + "/gryo", USER, PASSWORD, Contexts.DEFAULT.toString());
		try {
			// The exported files go under the test home directory.
			final String aGraphSON = new File(home, "people.json").getPath();
			aPeople.io(IoCore.graphson()).writeGraph(aGraphSON);
			aFromGraphSON.io(IoCore.graphson()).readGraph(aGraphSON);
			// The imported graph is committed before it is queried.
			aFromGraphSON.tx().commit();
			assertEquals(ImmutableList.of("bob"), aFromGraphSON.traversal().V().has("name", "alice").out("knows").values("name").toList());

			final String aGryo = new File(home, "people.kryo").getPath();
			aPeople.io(IoCore.gryo()).writeGraph(aGryo);
			aFromGryo.io(IoCore.gryo()).readGraph(aGryo);
			aFromGryo.tx().commit();
			assertEquals(ImmutableList.of("bob"), aFromGryo.traversal().V().has("name", "alice").out("knows").values("name").toList());
		}
		finally {
			// All three graphs are closed in finally, whatever the assertions did.
			aPeople.close();
			aFromGraphSON.close();
			aFromGryo.close();
		}
	}
}
