/*
 * Runs SPARQL queries and updates against small test indexes and checks the rows, graphs or index
 * contents they produce. Most tests follow one path: create an index through TestUtil, load data
 * with Indexes.add, and open an IndexConnection. The connection is then wrapped as a
 * ConnectableIndexConnection, a query is compiled with DefaultQueryFactory against the base
 * "tag:drasator:api:", executed, and the index is closed in a finally block. Some tests skip the
 * factory and drive the pipeline by hand: PlanGenerator, then OptimizationPipeline, then
 * ExecutablePlans, or a plan tree built directly from PlanNodes. The helpers fold, collectSet and
 * assertQueryResultsSize collect and count results, and each one closes the result it consumes.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.openrdf.model.ContextAwareStatement;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.model.Statements;
import com.selrobex.common.openrdf.query.BindingSets;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.vocabulary.FOAF;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.impl.UncloseableIndexReader;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.selrobex.tx.api.impl.SingletonTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;

import info.aduna.iteration.CloseableIteration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Ignore;
import org.junit.Test;
import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.impl.MutableTupleQueryResult;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;

import static com.selrobex.drasator.plan.PlanNodes.distinct;
import static com.selrobex.drasator.plan.PlanNodes.group;
import static com.selrobex.drasator.plan.PlanNodes.join;
import static com.selrobex.drasator.plan.PlanNodes.order;
import static com.selrobex.drasator.plan.PlanNodes.projection;
import static com.selrobex.drasator.plan.PlanNodes.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test creates its own index, so tests share no data. The one piece of global state is
 * DrasatorConfiguration's QUERY_ALL_CONTEXTS flag, and the test that sets it puts it back in a
 * finally block.
 */
public class MiscEvalTests {

    @Test
    public void testUpdateWithLangTags() throws Exception {
        // INSERT DATA with a language-tagged literal; the check below passes only if the stored
        // literal keeps its "en" tag, since Values.literal("test_label", "en") carries the tag.
        final String aQueryStr = "INSERT DATA { <http://www.example.org/test> <" + RDFS.LABEL + "> \"test_label\"@en }";

        Index aIndex = TestUtil.createEmptyIndex();

        try {
            // This plain connection is used only to read after the update; the update itself runs
            // through the ConnectableIndex connection built over the same Index below.
            IndexConnection aConn = aIndex.openConnection();
            // Update tests wrap the Index in a ConnectableIndex and initialize it before opening a
            // connection, because the update needs a connection whose context carries a
            // TransactionManager; read-only tests use the shorter ConnectableIndex.of(conn).
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            // The SingletonTransactionManager is given no-op transaction logs, so the update runs
            // inside a transaction that writes no log.
            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));
            UpdateQuery aQuery = new DefaultQueryFactory(aConnection).update(aQueryStr, "tag:drasator:api:");

            assertTrue("Update should succeed", aQuery.execute());
            // The reader is taken only after execute returned true, so the lookup sees the index
            // as the update left it.
            assertTrue("Update should have worked", Indexes.contains(aConn.getReader(), Values.statement(Values.uri("http://www.example.org/test"), RDFS.LABEL, Values.literal("test_label", "en"))));

        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testTranslateExistsInOptional() throws Exception {
        // Nests OPTIONAL inside OPTIONAL, with a FILTER NOT EXISTS and a further OPTIONAL inside
        // the inner block. The index is empty, so the test asserts nothing about rows; it passes
        // if translating, planning and running this shape throws no exception.
        final String aQueryStr = "select distinct ?this ?shape ?c ?ctype ?img ?l_ ?layer ?pos ?posX ?posY \n" +
                 "?dim ?dimX ?dimY ?conn ?connTarget ?otherShape ?color where {\n" +
                 "    optional {\n" +
                 "        optional {\n" +
                 "            ?c <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?ctype . \n" +
                 "            filter not exists {\n" +
                 "                ?otherType <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?ctype . \n" +
                 "                ?c <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?otherType . \n" +
                 "                filter (?ctype != ?otherType)\n" +
                 "            }\n" +
                 "            optional {\n" +
                 "                ?ctype <http://enilink.net/vocab/factory#image> ?img . \n" +
                 "            }\n" +
                 "            filter (isIri(?ctype) && ?ctype != rdfs:Resource)\n" +
                 "        }\n" +
                 "        optional {\n" +
                 "            ?c <http://www.w3.org/2000/01/rdf-schema#label> ?l_ . \n" +
                 "        }\n" +
                 "        ?c <http://enilink.net/vocab/factory#layer> ?layer . \n" +
                 "        ?shape <http://enilink.net/vocab/visualization/layout#target> ?c . \n" +
                 "        ?shape <http://enilink.net/vocab/visualization/layout#position> ?pos . \n" +
                 "        ?pos <http://enilink.net/vocab/visualization/layout#x> ?posX . \n" +
                 "        ?pos <http://enilink.net/vocab/visualization/layout#y> ?posY . \n" +
                 "        optional {\n" +
                 "            ?shape <http://enilink.net/vocab/visualization/layout#dimension> ?dim . \n" +
                 "            ?dim <http://enilink.net/vocab/visualization/layout#x> ?dimX . \n" +
                 "            ?dim <http://enilink.net/vocab/visualization/layout#y> ?dimY . \n" +
                 "        }\n" +
                 "        optional {\n" +
                 "            ?conn <http://enilink.net/vocab/visualization/layout#start> ?shape . \n" +
                 "            ?conn <http://enilink.net/vocab/visualization/layout#target> ?connTarget . \n" +
                 "            ?conn <http://enilink.net/vocab/visualization/layout#end> ?otherShape . \n" +
                 "        }\n" +
                 "        optional {\n" +
                 "            ?shape <http://enilink.net/vocab/factory#color> ?color . \n" +
                 "        }\n" +
                 "    }\n" +
                 "}";

        Index aIndex = TestUtil.createEmptyIndex();

        try {
            IndexConnection aConn = aIndex.openConnection();

            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            // Draining the result forces full evaluation; a lazily built operator would otherwise
            // never run.
            AdunaIterations.consume(aQuery.execute());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testCorrectlyCacheIn() throws Exception {
        // Two subjects, each with one label, so an IN filter over both labels should return both
        // subjects.
        Graph aGraph = Graphs.newGraph();
        aGraph.add(Values.uri("urn:A"), RDFS.LABEL, Values.literal("foo"));
        aGraph.add(Values.uri("urn:B"), RDFS.LABEL, Values.literal("bar"));

        // The IN list holds literals, so the filter compares ?l with each one in turn and keeps a
        // row on the first match.
        String aQueryStr = "select ?x where { ?x rdfs:label ?l . filter (?l in (\"foo\", \"bar\")) }";

        Index aIndex = TestUtil.createEmptyIndex();

        try {
            Indexes.add(aIndex, aGraph);

            IndexConnection aConn = aIndex.openConnection();

            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            TupleQueryResult aResult = aQuery.execute();

            // fold returns null when there are no rows, so this check must come first or the size
            // call below would throw a NullPointerException instead of failing clearly.
            assertTrue("Should have results", aResult.hasNext());

            // fold maps each row to its ?x value and adds it to one set: the row for urn:A gives
            // {urn:A}, the row for urn:B then gives {urn:A, urn:B}, and that last set is returned
            // after the result is closed.
            Set<Value> aActual = QueryResults2.fold(aResult, BindingSets.select("x"), Collections3.collectSet());

            assertEquals(2, aActual.size());

            assertEquals(Sets.newHashSet(Values.uri("urn:A"), Values.uri("urn:B")), aActual);

            // Same query shape, same connection, different IN list. Neither "baz" nor "blee" is in
            // the data, so any row here would mean the list from the first query was applied
            // again.
            aQueryStr = "select ?x where { ?x rdfs:label ?l . filter (?l in (\"baz\", \"blee\")) }";

            aQuery = createQuery(aConn, aQueryStr);

            aResult = aQuery.execute();

            try {
                assertFalse("Should not have results", aResult.hasNext());
            }
            finally {
                // The result is closed even when the assertion fails, so the connection is not
                // left with an open iteration.
                AdunaIterations.closeQuietly(aResult);
            }
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testDescribeOverNamedGraphs() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        // Two files go into two separate contexts, so DESCRIBE has to search both to find the one
        // statement about urn:test2.
        URI aContext = Values.uri("urn:context");
        URI aContext2 = Values.uri("urn:context2");
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"), aContext);
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/remove_data.nt"), aContext2);

        String aQueryStr = "DESCRIBE <urn:test2> ";

        try {
            // Global setting; the finally block sets it back to false, otherwise every later test
            // in the same JVM would query all contexts.
            DrasatorConfiguration.get().QUERY_ALL_CONTEXTS = true;
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));
            // DESCRIBE on a single IRI; its answer is a graph, so the factory's graph() method is
            // used rather than select().
            IndexQuery<GraphQueryResult> aQuery = new DefaultQueryFactory(aConnection).graph("DESCRIBE <urn:test2> ", "tag:drasator:api:");

            GraphQueryResult aResult = aQuery.execute();

            assertTrue(aResult.hasNext());

            Graph aGraph = Graphs.newGraph(aResult);
            // Exactly one statement is expected, and it must carry aContext, showing that the
            // DESCRIBE result keeps the context of the statement it came from.
            assertEquals(1, aGraph.size());
            assertEquals(new ContextAwareStatement(Values.uri("urn:test2"), Values.uri("urn:p2"), Values.uri("urn:test"), aContext), aGraph.iterator().next());
        }
        finally {
            DrasatorConfiguration.get().QUERY_ALL_CONTEXTS = false;
            aIndex.close();
        }
    }

    @Test
    public void testBNodeGenerationInUpdate() throws Exception {

        // add_data.nt is loaded into the default graph with no context, which gives the five
        // statements counted below.
        Index aIndex = TestUtil.createEmptyIndex();

        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
        final String aQueryStr = "insert { [] <urn:prop> \"foo\"; <urn:bnode> []. } where { ?s <urn:p> ?o }";

        try {
            IndexConnection aConn = aIndex.openConnection();

            // The baseline count is checked before the update so the later count can be read as a
            // difference.
            assertEquals(5, Indexes.size(aConn));
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));
            // For every match of ?s <urn:p> ?o the template inserts two triples: a new blank node
            // with urn:prop "foo", and that node linked by urn:bnode to a second new blank node.
            UpdateQuery aExecQuery = new DefaultQueryFactory(aConnection).update("insert { [] <urn:prop> \"foo\"; <urn:bnode> []. } where { ?s <urn:p> ?o }", "tag:drasator:api:");

            assertTrue(aExecQuery.execute());

            Graph aGraph = Graphs.newGraph(Indexes.statements(aConn.getReader()));
            // 11 = 5 original statements + 3 matches × 2 inserted triples each.
            assertEquals(11, Indexes.size(aConn));

            // Only BNode values are kept from the objects and subjects of the whole graph, so the
            // counts below cover just the nodes the update created.
            Collection<Value> aObjs = Collections2.filter(Graphs.collect(aGraph, Statements.objectOptional()), Predicates.instanceOf(BNode.class));
            Collection<Resource> aSubjs = Collections2.filter(Graphs.collect(aGraph, Statements.subjectOptional()), Predicates.instanceOf(BNode.class));
            assertEquals(3, aObjs.size());
            // The set sizes must equal the collection sizes (3 each), so every match minted its
            // own blank nodes; reusing one node across matches would shrink the sets.
            assertEquals(3, aSubjs.size());
            assertEquals(3, Sets.newHashSet(aSubjs).size());
            assertEquals(3, Sets.newHashSet(aObjs).size());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testCorrectSortTypeForScanWithPropPaths() throws Exception {

        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sampleOntology.rdf"));

        // Joins a one-or-more property path (rdfs:subClassOf+) with plain patterns on ?restr, and
        // filters ?p against three OWL predicates. The name points at the sort type the planner
        // chooses for scans that feed the path.
        String aQuery = "select * { \n" +
                        "  ?class rdfs:subClassOf+ ?restr . \n" +
                        "  ?restr owl:onProperty ?prop . \n" +
                        "  ?restr ?p ?range \n" +
                        "  FILTER (?p = owl:someValuesFrom || ?p = owl:allValuesFrom || ?p = owl:hasValue)\n" +
                        "}";

        try {
            IndexConnection aConn = aIndex.openConnection();

            // ConnectableIndex.of wraps an existing connection directly, with no separate
            // initialize step, which is enough for read-only queries.
            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            IndexQuery<TupleQueryResult> aExecQuery = new DefaultQueryFactory(aConnection).select(aQuery, "tag:drasator:api:");

            TupleQueryResult aResult = aExecQuery.execute();

            assertTrue(aResult.hasNext());

            AdunaIterations.consume(aResult);
            // A second run of the same IndexQuery object after the first result is drained checks
            // that the compiled query can be executed again.
            AdunaIterations.consume(aExecQuery.execute());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testDescribeOverNamedGraph() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        // A single N-Quads quad whose graph name is the same IRI as its subject.
        Indexes.add(aIndex, RDFFormat.NQUADS, new ByteArrayInputStream("<http://graphs.example/graph/slug/sluggy/metadata> <http://purl.org/dc/terms/modified> \"2014-02-05T10:35:47Z\"^^<http://www.w3.org/2001/XMLSchema#dateTime> <http://graphs.example/graph/slug/sluggy/metadata>.".getBytes()));

        // DESCRIBE with a FROM clause naming that same graph, so the graph is read as the default
        // graph of the query.
        String aQuery = "DESCRIBE <http://graphs.example/graph/slug/sluggy/metadata> from <http://graphs.example/graph/slug/sluggy/metadata>";

        try {
            IndexConnection aConn = aIndex.openConnection();

            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            // The cast is redundant with graph()'s return type, but execute() on the returned
            // query yields the GraphQueryResult used below.
            GraphQueryResult aResult = (GraphQueryResult) new DefaultQueryFactory(aConnection).graph(aQuery, "tag:drasator:api:").execute();

            assertTrue(aResult.hasNext());

            Graph aAnswer = Graphs.newGraph(aResult);

            assertEquals(1, aAnswer.size());

            // The single statement is checked part by part; the object is compared by lexical form
            // only, so its datatype is not part of this check.
            Statement aStmt = aAnswer.iterator().next();
            assertEquals(Values.uri("http://graphs.example/graph/slug/sluggy/metadata"), aStmt.getSubject());
            assertEquals(Values.uri("http://purl.org/dc/terms/modified"), aStmt.getPredicate());
            assertEquals("2014-02-05T10:35:47Z", aStmt.getObject().stringValue());
            // The context must still be the graph IRI, even though FROM made that graph the
            // default graph.
            assertEquals(Values.uri("http://graphs.example/graph/slug/sluggy/metadata"), aStmt.getContext());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testMysteriousSkippingBug() throws Exception {
        // Reads a prebuilt on-disk index from a directory instead of loading RDF text, so the data
        // comes out exactly as it was stored.
        Index aIndex = TestUtil.getIndexIO().read(new File(TestEnvironment.projectHome(), "test/data/eval/skipBugDb"));

        // Combines a GRAPH block with a blank-node subject, a join on ?name, and an OPTIONAL
        // nested inside another OPTIONAL. The expected answer is a standard SPARQL test result
        // file.
        String aQueryStr = "PREFIX  foaf:   <http://xmlns.com/foaf/0.1/>\n" +
                "PREFIX    ex:   <http://example.org/things#>\n" +
                "SELECT ?name ?nick ?plan ?dept\n" +
                "WHERE \n" +
                "{ \n" +
                "    ?person \n" +
                "        a foaf:Person;\n" +
                "        foaf:name ?name . \n" +
                "    GRAPH ?x { \n" +
                "        [] foaf:name ?name;\n" +
                "           foaf:nick ?nick\n" +
                "    } \n" +
                "    OPTIONAL { \n" +
                "        ?person ex:healthplan ?plan \n" +
                "        OPTIONAL { ?person ex:department ?dept } \n" +
                "    } \n" +
                "}";

        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
            // Steps run in order: the query text becomes a Plan using the reader, the optimizer
            // rewrites it against the same reader, and only the optimized plan is made executable.
            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr);
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
            // MutableTupleQueryResult copies every row out of the live result, so the comparison
            // below works on a materialized list and not on an open iteration.
            MutableTupleQueryResult aResult = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode)));

            // The expected rows are parsed with the stock OpenRDF ValueFactoryImpl, unlike
            // assertResults, which uses the Drasator value factory.
            TupleQueryResult aExpected = TestUtil.readExpectedTupleQueryResult(new File(TestEnvironment.projectHome(), "test/data/data-r2/optional/result-opt-complex-3.ttl").toURI().toURL().toString(), ValueFactoryImpl.getInstance());

            TestUtil.compareTupleQueryResults("testMysteriousSkippingBug", false, aResult, aExpected);
        }
        finally {
            // The connection is closed before its index.
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testMysteriousSkippingBugPartDeux() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        // The query text is read as UTF-8 from a file in the test data.
        String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/queries/q2.sparql"), Charsets.UTF_8);

        IndexConnection aConn = aIndex.openConnection();
        // The N3 file is loaded through a one-time stream source straight into the open
        // connection; the same connection is then used for planning and execution.
        Indexes.add(aConn, StreamStatementSources.oneTime().create(RDFFormat.N3, new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/sp2b_10k.n3"), null));
        try {
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

            // Checking that exactly 10303 statements were loaded makes a partial load fail here,
            // instead of surfacing as a confusing mismatch in the row comparison.
            assertEquals(10303, aReader.size());

            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr);
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
            MutableTupleQueryResult aResult = new MutableTupleQueryResult(ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode)));

            // The row count is checked before the full comparison, so a wrong count fails with a
            // plain number.
            assertEquals(147, aResult.size());

            TestUtil.compareTupleQueryResults("testMysteriousSkippingBugPartDeux", false, aResult, QueryResultIO.parse(new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/eval/sp2b/q2_10k.srx")), TupleQueryResultFormat.SPARQL));
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testCorrectHandlingOfInlinedGraphVariables() throws Exception {
        URI aCxt1 = Values.uri("urn:cxt1");
        URI aCxt2 = Values.uri("urn:cxt2");

        /*
         * In the query, ?g will be replaced by 'urn:cxt1', 'g' will be inlined. There should still be
         * a graph variable in the resulting plan, or we could get incorrect results.
         */
        final String aQueryStr = new StringBuilder()
            .append("prefix :  <http://www.example.org/>\n")
            .append("select ?t\n")
            .append("where {\n")
            .append("  GRAPH ?g {\n")
            .append("    ?s :p1 ?t }\n")
            .append("  FILTER (?g = <").append(aCxt1).append(">)\n")
            .append("}").toString();

        Index aIndex = TestUtil.createEmptyIndex();

        // Two small property-path test files are loaded into two different contexts, urn:cxt1 and
        // urn:cxt2.
        Indexes.add(aIndex, Graphs.withContext(Graphs.of(new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/property-path/ng-01.ttl")), aCxt1));
        Indexes.add(aIndex, Graphs.withContext(Graphs.of(new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/property-path/ng-02.ttl")), aCxt2));

        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

            // Two statements in total across both contexts.
            assertEquals(2, aReader.size());

            // The third argument is the base URI used to resolve relative IRIs in the query.
            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr, "http://www.cp.com");
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);

            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            // Built through ExecutablePlanFactory directly, rather than ExecutablePlans.create,
            // with null passed as the third argument.
            ExecutablePlan aExecutablePlan = ExecutablePlanFactory.Instance.create(aConnection, aPlanNode, null);
            final MutableTupleQueryResult aResult = new MutableTupleQueryResult(ExecutablePlans.executeSelect(aExecutablePlan));

            assertEquals(1, aResult.size());

            MapBindingSet aExpectedBinding = new MapBindingSet();
            aExpectedBinding.addBinding("t", Values.uri("http://www.example.org/b"));
            assertEquals(aExpectedBinding, aResult.next());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * <p>Validate that all fully qualified projection elements eliminates explicit duplicates.</p>
     */
    @Test
    public void testNoDupsOfFullyQualifiedProjectionElements() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        Indexes.add(aIndex, TestUtil.getDataToAdd());

        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

            // The template holds no variables, so every row of ?s ?p ?o would produce the same
            // triple; the engine must emit it only once.
            final String aQueryStr = "construct { <urn:s> <urn:p> <urn:o> } where { ?s ?p ?o }";

            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr, "http://www.cp.com");
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);

            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            ExecutablePlan aExecutablePlan = ExecutablePlanFactory.Instance.create(aConnection, aPlanNode, null);
            GraphQueryResult aResult = ExecutablePlans.executeGraph(aExecutablePlan);

            List<Statement> aList = AdunaIterations.toList(aResult);

            assertEquals("We should not get duplicate explicit results", 1, aList.size());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * <p>Validate that all fully qualified projection elements eliminates explicit duplicates,
     * while templates that are not fully qualified continue to be included.</p>
     */
    @Test
    public void testNoDupsOfFullyQualifiedProjectionElements2() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        Indexes.add(aIndex, TestUtil.getDataToAdd());

        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());

            // Expected 5 = the one ground triple, emitted once, plus one ?s <urn:p2> <urn:o2>
            // triple per distinct subject. testDefaultAlias finds four distinct subjects in the
            // same fixture.
            final String aQueryStr = "construct { <urn:s> <urn:p> <urn:o> . ?s <urn:p2> <urn:o2> } where { ?s ?p ?o }";

            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr, "http://www.cp.com");
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);

            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            ExecutablePlan aExecutablePlan = ExecutablePlanFactory.Instance.create(aConnection, aPlanNode, null);
            GraphQueryResult aResult = ExecutablePlans.executeGraph(aExecutablePlan);

            List<Statement> aList = AdunaIterations.toList(aResult);

            assertEquals("We should not get duplicate explicit results", 5, aList.size());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testUpdateWithInsertDataset() throws Exception {
        final String g1 = "urn:drasator:g1";

        Index aIndex = TestUtil.createEmptyIndex();
        // The base data goes into the default graph and the g1 data into the named graph
        // urn:drasator:g1, so the dataset set below decides which copy the WHERE clause reads.
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/basic-update/insert-04-pre.ttl"));
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/basic-update/insert-04-g1-pre.ttl"), Values.uri("urn:drasator:g1"));

        try {
            IndexConnection aConn = aIndex.openConnection();
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));

            UpdateQuery aQuery = new DefaultQueryFactory(aConnection).update(Files.toString(new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/basic-update/insert-04.ru"), Charsets.UTF_8), "tag:drasator:api:");
            // With this dataset, the update's WHERE clause reads urn:drasator:g1 as its default
            // graph.
            aQuery.dataset(Datasets.of(Values.uri("urn:drasator:g1")));

            assertTrue("Update should succeed", aQuery.execute());
            // The inserted triple is looked up in the whole index after the update.
            assertTrue("Update should have worked", Indexes.contains(aConn.getReader(), Values.statement(Values.uri("http://example.org/s"), Values.uri("http://example.org/p"), Values.literal("q"))));
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testUpdateWithDeleteDataset() throws Exception {
        final String g1 = "urn:drasator:g1";

        Index aIndex = TestUtil.createEmptyIndex();
        // As in the insert test, one file goes to the default graph and one to urn:drasator:g1.
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/delete/delete-pre-01.ttl"));
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/delete/delete-pre-02.ttl"), Values.uri(g1));

        try {
            IndexConnection aConn = aIndex.openConnection();
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            // This transaction manager also gets DefaultTransactionStatus.FACTORY, unlike the
            // other update tests in this class.
            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp(), DefaultTransactionStatus.FACTORY)));
            UpdateQuery aQuery = new DefaultQueryFactory(aConnection).update(Files.toString(new File(TestEnvironment.projectHome(), "test/data/sparql11/testcases-dawg-sparql-1.1/delete/delete-using-01.ru"), Charsets.UTF_8), "tag:drasator:api:");
            // The DELETE reads its pattern from urn:drasator:g1 as the default graph, and the two
            // triples checked below must be gone afterwards.
            aQuery.dataset(Datasets.of(Values.uri("urn:drasator:g1")));

            assertTrue("Update should succeed", aQuery.execute());
            // Both checks are negated: each triple must be absent after the DELETE.
            assertTrue("Update should have worked", !Indexes.contains(aConn.getReader(), Values.statement(Values.uri("http://example.org/b"), FOAF.ontology().name, Values.literal("Bob"))));
            assertTrue("Update should have worked", !Indexes.contains(aConn.getReader(), Values.statement(Values.uri("http://example.org/b"), FOAF.ontology().mbox, Values.literal("bob@example.org"))));
        }
        finally {
            aIndex.close();
        }

    }

    /**
     * The file URI of each data file doubles as the name of the graph it is loaded into. The same
     * string must appear in the queries and datasets that refer to it, or they would name a graph
     * that does not exist.
     */
    private static final String NAMED_GRAPH_1 = new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g1.ttl").toURI().toASCIIString();
    private static final String NAMED_GRAPH_2 = new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g2.ttl").toURI().toASCIIString();

    /**
     * data-g1 is loaded with no context, so it lands in the default graph.
     */
    private static Index g1Default() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g1.ttl"));
        return aIndex;
    }

    /**
     * The same data as g1Default, but stored in the named graph NAMED_GRAPH_1.
     */
    private static Index g1() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g1.ttl"), Values.uri(NAMED_GRAPH_1));
        return aIndex;
    }

    /**
     * data-g1 and data-g2 are stored in two separate named graphs, which the tests then split into
     * default and named parts of a dataset.
     */
    private static Index g1And2() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g1.ttl"), Values.uri(NAMED_GRAPH_1));
        Indexes.add(aIndex, new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/data-g2.ttl"), Values.uri(NAMED_GRAPH_2));
        return aIndex;
    }

    /**
     * Executes the query and compares it with a stored expected result. QueryResults.equals
     * consumes both results while comparing them.
     */
    private static void assertResults(IndexQuery<TupleQueryResult> theQuery, String theExpectedResults) throws Exception {
        TupleQueryResult aResult = theQuery.execute();
        // Expected values are built with the Drasator value factory so they compare equal to the
        // values the query returns.
        TupleQueryResult aExpected = TestUtil.readExpectedTupleQueryResult("file:" + TestEnvironment.projectHome() + theExpectedResults, DrasatorValueFactory.instance());
        assertTrue(QueryResults.equals(aExpected, aResult));
    }

    @Test
    public void testQueryWithDefaultGraphDataset() throws Exception {
        // Both start as null so the finally block can close only what was actually opened, even
        // when reading the query file throws.
        IndexConnection aConn = null;
        Index aIndex = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-01.rq"), Charsets.UTF_8);
            aIndex = g1();
            aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // The data sits only in the named graph NAMED_GRAPH_1. Naming that graph as the
            // default graph must make the plain patterns of dataset-01.rq see it.
            aQuery.dataset(Datasets.of(Values.uri(NAMED_GRAPH_1)));

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-01.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
            if (aIndex != null) {
                aIndex.close();
            }
        }
    }

    @Test
    public void testQueryWithDefaultGraphDatasetOfDefaultGraph() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-01.rq"), Charsets.UTF_8);
            aConn = g1Default().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // Contexts.DEFAULT names the default graph, where g1Default stored the data, so this
            // gives the same answer as the previous test.
            aQuery.dataset(Datasets.of(Contexts.DEFAULT));

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-01.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithDefaultGraphDatasetOfAllNamed() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-01.rq"), Charsets.UTF_8);
            aConn = g1().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // Contexts.NAMED is used as the default graph. The data lives only in a named graph,
            // and the test expects the same dataset-01 answer, so all named graphs must be read as
            // default.
            aQuery.dataset(Datasets.of(Contexts.NAMED));

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-01.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithNamedGraphDataset() throws Exception {
        IndexConnection aConn = null;
        try {
            // String.format puts NAMED_GRAPH_1 into the GRAPH clause, so the query names the exact
            // graph that g1 loaded.
            String aQueryStr = String.format("PREFIX : <http://example/> \n\n" + "SELECT * \n{ graph <%s> { ?s ?p ?o } }\n", NAMED_GRAPH_1);
            aConn = g1().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // ofNamed declares the graph as named, not default, which is what lets GRAPH <...>
            // match it.
            aQuery.dataset(Datasets.ofNamed(Values.uri(NAMED_GRAPH_1)));

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-01.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithDefaultGraphDatasetUsingGraphKeyword() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = "PREFIX : <http://example/> \n\n" + "SELECT * \n{ graph ?g { ?s ?p ?o } }\n";
            aConn = g1().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // The dataset defines a default graph but no named graphs, so GRAPH ?g has nothing to
            // range over and no row is expected.
            aQuery.dataset(Datasets.of(Values.uri(NAMED_GRAPH_1)));
            TupleQueryResult aResult = aQuery.execute();
            try {
                assertTrue("Should not have results", !aResult.hasNext());
            }
            finally {
                aResult.close();
            }
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithNamedGraphDatasetNoGraph() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = "PREFIX : <http://example/> \n\n" + "SELECT * \n{ ?s ?p ?o }\n";
            aConn = g1().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // The reverse case: the graph is only named, the default graph is empty, and a pattern
            // outside any GRAPH block finds nothing.
            aQuery.dataset(Datasets.ofNamed(Values.uri(NAMED_GRAPH_1)));
            TupleQueryResult aResult = aQuery.execute();
            try {
                assertTrue("Should not have results", !aResult.hasNext());
            }
            finally {
                aResult.close();
            }
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithDefaultAndNamedGraphDataset1() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-05.rq"), Charsets.UTF_8);
            aConn = g1And2().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            // g1 is read as the default graph and g2 only as a named graph; dataset-05, -06 and
            // -07 query that split in different ways.
            aQuery.dataset(ImmutableDataset.builder().defaultGraphs(Values.uri(NAMED_GRAPH_1)).namedGraphs(Values.uri(NAMED_GRAPH_2)).build());

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-05.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithDefaultAndNamedGraphDataset2() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-06.rq"), Charsets.UTF_8);
            aConn = g1And2().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            aQuery.dataset(ImmutableDataset.builder().defaultGraphs(Values.uri(NAMED_GRAPH_1)).namedGraphs(Values.uri(NAMED_GRAPH_2)).build());

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-06.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    @Test
    public void testQueryWithDefaultAndNamedGraphDataset3() throws Exception {
        IndexConnection aConn = null;
        try {
            String aQueryStr = Files.toString(new File(TestEnvironment.projectHome(), "test/data/data-r2/dataset/dataset-07.rq"), Charsets.UTF_8);
            aConn = g1And2().openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            aQuery.dataset(ImmutableDataset.builder().defaultGraphs(Values.uri(NAMED_GRAPH_1)).namedGraphs(Values.uri(NAMED_GRAPH_2)).build());

            assertResults(aQuery, "test/data/data-r2/dataset/dataset-07.ttl");
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }
    }

    /**
     * Wraps the connection and compiles a SELECT against the shared base. The query is returned
     * unexecuted, so the caller must run it and close its result.
     */
    private static IndexQuery<TupleQueryResult> createQuery(IndexConnection theConn, String theQuery) throws MalformedQueryException, PlanException, DrasatorException {
        ConnectableIndexConnection aConnection = ConnectableIndex.of(theConn);
        return new DefaultQueryFactory(aConnection).select(theQuery, "tag:drasator:api:");
    }

    @Test
    public void testDistinctWithComplexSort() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, TestUtil.getDataToAdd());

        IndexConnection aConn = null;
        try {
            // DISTINCT combined with ORDER BY over a computed expression (the length of the string
            // form of ?s) rather than a plain variable. Only successful execution is checked.
            String aQueryStr = "select distinct ?s where { ?s ?p ?o } order by desc(strlen(str(?s)))";
            aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            AdunaIterations.consume(aQuery.execute());
        }
        finally {
            IndexUtils.closeQuietly(aConn);
            aIndex.close();
        }
    }

    @Test
    public void testDefaultAlias() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();
        Indexes.add(aIndex, TestUtil.getDataToAdd());

        IndexConnection aConn = null;
        try {
            // FROM default is used as a keyword naming the default graph, not as an IRI.
            String aQueryStr = "select distinct ?s from default where { ?s ?p ?o } ";
            aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);
            MutableTupleQueryResult aResult = new MutableTupleQueryResult(aQuery.execute());
            assertTrue(aResult.hasNext());
            // Four distinct subjects: urn:a, urn:b, urn:d and urn:e, matching the expected result
            // built below.
            assertEquals(4, aResult.size());
            MutableTupleQueryResult aExpected = new MutableTupleQueryResult(Lists.newArrayList("s"),
                                                                     BindingSets.of("s", Values.uri("urn:a")),
                                                                     BindingSets.of("s", Values.uri("urn:b")),
                                                                     BindingSets.of("s", Values.uri("urn:d")),
                                                                     BindingSets.of("s", Values.uri("urn:e")));
            assertTrue("Results should be equals", QueryResults.equals(aResult, aExpected));
        }
        finally {
            IndexUtils.closeQuietly(aConn);
            aIndex.close();
        }
    }


    @Test
    public void testNow() throws Exception {
        String aQuery = "select ?now where { bind(now() as ?now) }";
        Index aIndex = TestUtil.createEmptyIndex();
        try {
            IndexConnection aConn = aIndex.openConnection();
            // Each execution is a separate query, so each gets its own now() value.
            TupleQueryResult aResult = createQuery(aConn, "select ?now where { bind(now() as ?now) }").execute();
            Value aThen = AdunaIterations.singleResult(aResult).get().getValue("now");

            // The 100 ms pause makes sure the clock has moved between the two executions.
            Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);

            aResult = createQuery(aConn, "select ?now where { bind(now() as ?now) }").execute();
            Value aNow = AdunaIterations.singleResult(aResult).get().getValue("now");
            assertFalse(String.format("values for now() should be different, %s != %s", aThen, aNow), aThen.equals(aNow));
            // The cast and calendarValue assume now() returns a dateTime literal. The second time
            // must come strictly after the first, not merely differ from it.
            assertTrue("Result from first execution should be before result of the second", ((Literal) aThen).calendarValue().toGregorianCalendar().before(((Literal) aNow).calendarValue().toGregorianCalendar()));
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testNoArgsFunctions() throws Exception {

        Index aIndex = TestUtil.createEmptyIndex();

        try {
            Indexes.add(aIndex, TestUtil.getDataToAdd());

            IndexConnection aConn = aIndex.openConnection();

            // Each fold gets a fresh collectSet, so values never mix between queries. uuid(),
            // bnode() and rand() give a new value per row, so each set holds one value per matched
            // row: 5.
            Set<Value> aValues = QueryResults2.fold(createQuery(aConn, "select ?uid where { ?s ?p ?o . bind(uuid() as ?uid) }").execute(), BindingSets.select("uid"), Collections3.<Value>collectSet());
            assertEquals(5, aValues.size());
            aValues = QueryResults2.fold(createQuery(aConn, "select ?b where { ?s ?p ?o . bind(bnode() as ?b) }").execute(), BindingSets.select("b"), Collections3.<Value>collectSet());
            assertEquals(5, aValues.size());
            aValues = QueryResults2.fold(createQuery(aConn, "select ?r where { ?s ?p ?o . bind(rand() as ?r) }").execute(), BindingSets.select("r"), Collections3.<Value>collectSet());
            assertEquals(5, aValues.size());
            aValues = QueryResults2.fold(createQuery(aConn, "select ?n where { ?s ?p ?o . bind(now() as ?n) }").execute(), BindingSets.select("n"), Collections3.<Value>collectSet());

            // now() has one value for the whole query, so all rows share it and the set holds 1.
            assertEquals(1, aValues.size());
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testRightOuterJoinWithOptional() throws Exception {

        Index aIndex = TestUtil.createEmptyIndex();

        // Here the parent path is built by concatenating "test/data" onto projectHome(), which
        // again assumes a trailing separator.
        Indexes.add(aIndex, new File(TestEnvironment.projectHome() + "test/data", "govtrack.nt"));

        final URI Politician = Values.uri("http://www.rdfabout.com/rdf/schema/politico/Politician");
        final URI sponser = Values.uri("http://www.rdfabout.com/rdf/schema/usbill/sponsor");
        final URI title = Values.uri("http://www.rdfabout.com/rdf/schema/usbill/title");

        // A count aggregate over plan variable 1, the title; the second argument is passed as
        // true.
        Aggregate<?> aAggr = Aggregates.count(ValueProviders.variable(1), true);

        // Plan built by hand, read from the inside out. A merge join links ?2 sponsor ?0 with ?2
        // title ?1; both scans use PSO order with a fixed predicate, so both come sorted on ?2. A
        // left hashed outer join on key 0 attaches that to every ?0 of type Politician. Rows are
        // grouped by ?0 with the count stored in variable 3, projected to 0 and 3, sorted
        // ascending on ?0, and made distinct.
        PlanNode aNode = distinct(order().orderBy(OrderBy.asc(ValueProviders.variable(0)))
                                          .arg(projection(Projection.project(0, 3))
                                                       .arg(group().by(Collections.singleton(0))
                                                                    .withAggregates(ImmutableMap.of(3, aAggr))
                                                                    .arg(join().outer(OuterType.LeftHashedOuter)
                                                                                 .joinKey(0)
                                                                                 .left(scan().order(IndexOrder.POS)
                                                                                             .bgp(new Variable(0), Variable.of(RDF.TYPE, aIndex.getMappings().getID(RDF.TYPE)), Variable.of(Politician, aIndex.getMappings().getID(Politician)))
                                                                                             .build())
                                                                                 .right(join().merge()
                                                                                                  .left(scan().order(IndexOrder.PSO)
                                                                                                              .bgp(new Variable(2), Variable.of(sponser, aIndex.getMappings().getID(sponser)), new Variable(0))
                                                                                                              .build()
                                                                                                  )
                                                                                                  .right(scan().order(IndexOrder.PSO)
                                                                                                               .bgp(new Variable(2), Variable.of(title, aIndex.getMappings().getID(title)), new Variable(1))
                                                                                                               .build()
                                                                                                  )
                                                                                                  .build())
                                                                                 .build())
                                                                    .build())
                                                       .build()
                                          )
                                          .build());

        // The hand-built tree goes straight into a Plan and skips PlanGenerator and the optimizer.
        Plan aPlan = Plan.create(aNode);

        IndexConnection aConn = aIndex.openConnection();

        try {
            ConnectableIndexConnection aConnection = ConnectableIndex.of(aConn);
            IndexReader aReader = aConn.getReader();

            // setUniqueSortTypes returns a new plan that must replace the old one before
            // execution; it is computed against the reader.
            aPlan = PlanUtil.setUniqueSortTypes(aPlan, aReader);

            ExecutablePlan aExecutablePlan = ExecutablePlanFactory.Instance.create(aConnection, aPlan, null);
            // OpBasedBindingSetIteration turns the operator output back into binding sets, using
            // the index mappings and the plan's variable info; the values are then read by
            // variable id, "0" and "3".
            Iteration<BindingSet, ExecutionException> aIter = new OpBasedBindingSetIteration(aExecutablePlan.execute(), Lists.newArrayList("var1", "var2", "var3"), aIndex.getMappings(), aPlan.getVarInfo());
            try {
                assertTrue(aIter.hasNext());
                BindingSet aFirst = aIter.next();
                assertTrue(aIter.hasNext());
                BindingSet aLast = aIter.next();
                // Exactly two rows, sorted on ?0, with counts 128 and 199.
                assertEquals(Values.uri("http://www.rdfabout.com/rdf/usgov/congress/people/A000014"), aFirst.getValue("0"));
                assertEquals(128, (long) ((Literal) aFirst.getValue("3")).intValue());
                assertEquals(Values.uri("http://www.rdfabout.com/rdf/usgov/congress/people/A000022"), aLast.getValue("0"));
                assertEquals(199, (long) ((Literal) aLast.getValue("3")).intValue());
                assertFalse(aIter.hasNext());
            }
            finally {
                aIter.close();
            }
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    @Test
    public void testUpdateWithDeleteAllWithCanonicalizedDoubles() throws Exception {
        // In-memory index with canonical literals turned on and no key limit, so the double below
        // may be stored in a canonical form rather than as written.
        final Index aIndex = TestUtil.getLoaderFactory().createMemIndexBulkLoader(IndexOptions.memory().set(IndexOptions.CANONICAL_LITERALS, true).set(IndexLimit.KEY, IndexLimit.UNLIMITED)).build();

        // One statement whose object is the typed double "2900.0".
        Indexes.add(aIndex, RDFFormat.NTRIPLES, new ByteArrayInputStream("<http://schemas.customer.example/infrastructure/componentInstance#7980> <http://schemas.customer.example/infrastructure.owl#id> \"2900.0\"^^<http://www.w3.org/2001/XMLSchema#double>.".getBytes()));

        try {
            IndexConnection aConn = aIndex.openConnection();

            assertTrue("Database should have some contents", Indexes.size(aConn) > 0);

            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));
            UpdateQuery aQuery = new DefaultQueryFactory(aConnection).update("delete { ?s ?p ?o } where { ?s ?p ?o }", "tag:drasator:api:");

            assertTrue("Update should succeed", aQuery.execute());
            // The delete pattern binds ?o to whatever value is stored. An empty index afterwards
            // shows that delete matched the stored canonical form, and nothing was left behind.
            assertTrue("Database should be empty", Indexes.size(aConn) == 0);
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testCountUnbound() throws Exception {
        final Index aIndex = TestUtil.createEmptyIndex();

        try {
            Indexes.add(aIndex, TestUtil.getDataToAdd());
            IndexConnection aConn = aIndex.openConnection();

            // ?v is bound only inside the OPTIONAL, and COUNT skips unbound values. An expected
            // count of 0 means no row bound ?v, yet there is still one row because an aggregate
            // with no GROUP BY yields a single group.
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, "select (count(?v) as ?c) where { ?s ?p ?o . optional { ?v a ?o } }");
            TupleQueryResult aResult = aQuery.execute();

            try {
                assertTrue(aResult.hasNext());
                BindingSet aNext = aResult.next();
                assertEquals(0, ((Literal) aNext.getValue("c")).intValue());
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
            }
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testNoCacheGroupConcat() throws Exception {
        final Index aIndex = TestUtil.createEmptyIndex();

        try {
            Indexes.add(aIndex, TestUtil.getDataToAdd());
            IndexConnection aConn = aIndex.openConnection();

            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, "select (group_concat(?o; separator=\", \") as ?c) where { ?s ?p ?o }");
            TupleQueryResult aResult = aQuery.execute();

            try {
                assertTrue(aResult.hasNext());
                BindingSet aNext = aResult.next();
                // The expected string lists the objects in one fixed order, so this check also
                // depends on the row order.
                assertEquals("urn:b, urn:c, urn:d, urn:f", aNext.getValue("c").stringValue());
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
            }

            // Same query with only the separator changed. If the first group_concat result were
            // reused, this row would read "urn:b, urn:c, ..." instead of using "|".
            aQuery = createQuery(aConn, "select (group_concat(?o; separator=\"|\") as ?c) where { ?s ?p ?o }");
            aResult = aQuery.execute();

            try {
                assertTrue(aResult.hasNext());
                BindingSet aNext = aResult.next();
                assertEquals("urn:b|urn:c|urn:d|urn:f", aNext.getValue("c").stringValue());
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
            }
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    @Ignore("Ignored pending resolution of https://openrdf.atlassian.net/browse/SES-2048")
    public void testSubqueryWithSelectStartAndInsert() throws Exception {

        // The update runs in three steps: CLEAR SILENT ALL removes the fixture data, INSERT DATA
        // adds one triple, and the INSERT with a subquery adds one triple per ?foo found. 1 + 1
        // gives the expected 2.
        final String aQueryStr = "CLEAR SILENT ALL ;\n" +
                                 "INSERT DATA\n" +
                                 "{ <http://example/foo> a <http://FooClass> . }\n" +
                                 ";\n" +
                                 "INSERT\n" +
                                 "{ <http://example/s> <http://example/p> ?foo . }\n" +
                                 "WHERE {\n" +
                                 "{ SELECT *\n" +
                                 "{ ?foo a <http://FooClass> . }\n" +
                                 "}\n" +
                                 "}";

        final Index aIndex = TestUtil.createEmptyIndex();

        try {
            Indexes.add(aIndex, TestUtil.getDataToAdd());
            IndexConnection aConn = aIndex.openConnection();
            ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(), TestUtil.getIndexIO(), aIndex);
            aConnectableIndex.initialize();

            ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));
            UpdateQuery aQuery = new DefaultQueryFactory(aConnection).update(aQueryStr, "tag:drasator:api:");

            assertTrue("Update should succeed", aQuery.execute());
            assertEquals(2, Indexes.size(aConn));
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testHopefullyNoMoreInfiniteLoopsInOuterMergeJoinSkipping() throws Exception {
        // Many OPTIONAL blocks hang off ?x0, several of them BIND on dates, and the results are
        // sorted on ?x25, which is bound only inside an optional. The IRIs and literals are opaque
        // test data.
        final String aQuery = "PREFIX rdfs: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                              "PREFIX cls: <tag:drasator:api:obf:6db10a962210b9b096ffa1a1ee77a195e1aacb71ab9d8bab3d72c9fac2f7041e>\n" +
                              "PREFIX status: <tag:drasator:api:obf:55a5942e92905183b44c755ab7c651e0e71dbcdfc4606152118fc68b0e2491ca>\n" +
                              "PREFIX prop: <tag:drasator:api:obf:50478dba71e9a84b5e80987e981badd20e7f717bf9285acb35469a0862cbadc6>\n" +
                              "PREFIX xsd: <tag:drasator:api:obf:2a1edc6f959faa9e35006e832eab123e1d30dbf5dcc6cd94a3f762bf4a08dcac>\n" +
                              "PREFIX dcterms: <tag:drasator:api:obf:1578eb47cefb3bb62e179f626437a28f8c565f2d52dc5120e42241d8942e3ffc>\n" +
                              "SELECT DISTINCT ?x0 ?x1 ?x2 ?x3 ?x4 ?x5 ?x6 ?x7 ?x8 ?x9 ?x10 ?x11 ?x12 ?x13 ?x14 ?x15 ?x16\n" +
                              "WHERE {\n" +
                              "   ?x0 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator:api:obf:9632321c03925d300ad2ffeaae866cb1dcf385a4eee47df6e39c3738ce32ab00> .\n" +
                              "   ?x0 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x2 .\n" +
                              "   OPTIONAL {\n" +
                              "      ?x17 <tag:drasator:api:obf:c026364937545ed4429fa5c61563aefdcde5533c39507f3fc0cce17d8716e1c9> ?x0 .\n" +
                              "      ?x17 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x9 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x18 <tag:drasator:api:obf:6c1b0690a1961ff82613ce0f18f4f175ce24e5b46f9f4109b1a101951ac834c1> ?x0 .\n" +
                              "      ?x18 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x11 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x19 <tag:drasator:api:obf:0106bb42606e6b98794f4d2766363898aeb2b764f7780c65fec937df35f97724> ?x0 .\n" +
                              "      ?x19 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x13 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x20 <tag:drasator:api:obf:ca422178ed23e41fdd7b4bf4bde0a0dd4ab861e0f1dd8d599e9c9a0492bff438> ?x0 .\n" +
                              "      ?x20 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x15 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x21 <tag:drasator:api:obf:1c99a15fc403ac6b063bc43ec688d47e4df6c328016ff2cfe48a8ab7b21accdf> ?x0 .\n" +
                              "      ?x21 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x10 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x22 <tag:drasator:api:obf:5e353a1c710d4bf97b82e7f793dcf5af3d2efb7617a022c144116dd5e0996588> ?x0 .\n" +
                              "      ?x22 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x12 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x23 <tag:drasator:api:obf:2e1a132628364e3d0fbb17e7ba67ee28f5e5d4f2a3f6e7ee07a942851cb5a869> ?x0 .\n" +
                              "      ?x23 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x14 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x24 <tag:drasator:api:obf:d6d77723deedfd36a381f3d207de8ca6a8fe419d3aebf6bfdaf718ff18d68c96> ?x0 .\n" +
                              "      ?x24 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x16 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:ed906413ad4851944c25aa2390efb5c8b7d6d744cf93b29960534cf1e8b01cb6> ?x25 .\n" +
                              "      BIND(concat(str(month(?x25)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(day(?x25)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(year(?x25))) AS ?x3)\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:f1d4f048cd1b0123bb5d45078b343121ff5212ff7d3e40dcafad6b253159708b> ?x26 .\n" +
                              "      BIND(concat(str(month(?x26)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(day(?x26)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(year(?x26))) AS ?x4)\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:0bb16ba663ac3242cc8affe1274bfab93b821ea3170908b5c6988b8bdfbdcf4b> ?x27 .\n" +
                              "      BIND(concat(str(month(?x27)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(day(?x27)), \"8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1\", str(year(?x27))) AS ?x5)\n" +
                              "   }\n" +
                              "   ?x0 <tag:drasator:api:obf:35cb853a825b390cc77446d75430e3f87ae87c6643f4766d621b6fbe753cb197> ?x28 .\n" +
                              "   ?x28 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x6 .\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:d15a516c8f7e03aa6f0d25f7333f61eab8a7bbc222ea1ef81cd3b657e36fa122> ?x29 .\n" +
                              "      ?x29 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x7 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:e9e894471fa2609a465fce2c7f05842e82b99287f6714712c2ecc0886ede76c2> ?x30 .\n" +
                              "      ?x30 <tag:drasator:api:obf:18250c8eeda4408693fc6c044c678c4a0a9a817c18f1bc34db7f475b0fb583fd> ?x1 .\n" +
                              "   }\n" +
                              "   OPTIONAL {\n" +
                              "      ?x0 <tag:drasator:api:obf:b15ecd48531a402d4c89597aa95b333218eecb793be3bb29cd11dcc02c14ab75> ?x8 .\n" +
                              "   }\n" +
                              "   FILTER (?x28!=<tag:drasator:api:obf:e60c07217509fdef63f3880e7100f48b9c17f6f915cdbeeb7d8e14f12fb52926> && ?x28!=<tag:drasator:api:obf:9d9abd4eb2f2e7b761af5bb15996d7d234646ff8d1992705b73c4f5c02ff2146>)\n" +
                              "}\n" +
                              "ORDER BY ?x25";

        // A disk index needs a home directory; a temporary one is created here and deleted in the
        // outer finally.
        File aHome = Files.createTempDir();
        File aInput = new File(TestEnvironment.projectHome() + "test/data/obf_1663.ttl");
        try {
            final Index aIndex = TestUtil.createDiskIndex(aHome, aInput);

            IndexConnection aConn = aIndex.openConnection();

            IndexQuery<TupleQueryResult> aExecQuery = createQuery(aConn, aQuery);
            TupleQueryResult aResult = aExecQuery.execute();
            try {
                // The first result is closed without reading any row, then the query is compiled
                // and run again. Closing an unread result must leave the index usable for the
                // second run.
                AdunaIterations.closeQuietly(aResult);
                aResult = createQuery(aConn, aQuery).execute();

                // AdunaIterations.size counts every row, so this run must finish and return all
                // 216.
                assertEquals(216, AdunaIterations.size(aResult));
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
                aConn.close();
                aIndex.close();
            }

        }
        finally {
            FileUtils.forceDelete(aHome);
        }

    }

    @Test
    public void testCorrectOptimizationOfOrderLimitOffset() throws Exception {
        // A subquery with GROUP BY and COUNT is joined with an outer group, then sorted and cut by
        // LIMIT 50. The expected 34 is below the limit, so the count checks that optimizing ORDER
        // and LIMIT drops no rows.
        final String aQuery = "PREFIX ss: <tag:drasator:api:obf:35fb34823731bb45fa568fd0f6087614e755b0b620b7815ef0213607fdd9151b>\n" +
                              "SELECT DISTINCT ?x0 ?x1 ?x2 ?x3 ?x4\n" +
                              "WHERE {\n" +
                              "   {\n" +
                              "      ?x5 <tag:drasator:api:obf:3c3e22d40ca9da1b625c11214fa3d738268cdb825f6ec47b9546136d29d8c99a> ?x6 .\n" +
                              "      ?x7 <tag:drasator:api:obf:f7c44e2bb6fdb0a3b43655d3d172c82b53ca0787daef007ba8559dae41d64d17> ?x3 .\n" +
                              "   }\n" +
                              "   {\n" +
                              "      {\n" +
                              "         SELECT ?x0 ?x1 ?x2 ?x7 (count(?x8) AS ?x4)\n" +
                              "         WHERE {\n" +
                              "            ?x5 <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <tag:drasator:api:obf:6fca6444ba07e8bb3928b4d1fec5617b49ec64ef670754cbade6c80be37e5c43> .\n" +
                              "            ?x5 <tag:drasator:api:obf:5aef03387a4afd7e77edcbbb6129418586c13f51c62342e359a59812a7e99af0> ?x1 .\n" +
                              "            ?x5 <tag:drasator:api:obf:ac39cdf955919c93945167be76fee47ff44a76d74b86224d6c4bd83fe7b45a2d> ?x2 .\n" +
                              "            ?x5 <tag:drasator:api:obf:29a48dde6f7ad73855bac3b3f60473c2a2177944ca9ef6ad5f5f81e4b8b6cdf3> ?x9 .\n" +
                              "            ?x9 <tag:drasator:api:obf:f7c44e2bb6fdb0a3b43655d3d172c82b53ca0787daef007ba8559dae41d64d17> ?x0 .\n" +
                              "            ?x10 <tag:drasator:api:obf:46935acd863167eb297d6fa1df7a8bc442a000e2db2804289767f1904a70f846> ?x5 .\n" +
                              "            ?x10 <tag:drasator:api:obf:a410c822ca5d44f5b4976f7125e1ed8c3bcaefe017b060283d38774c9f111f0e> ?x11 .\n" +
                              "            ?x8 <tag:drasator:api:obf:a5fa044aef506add752075bb56a1f69e1067e758efc7fcb4c92e1fd50dc45c1c> ?x10 .\n" +
                              "            ?x8 <tag:drasator:api:obf:44dfe83b354a07b8bb22e06602daac305ecd627195aaf12941937829d111c7e4> ?x12 .\n" +
                              "            ?x8 <tag:drasator:api:obf:65b302907e8cda1c40b50ba6b28dc41e6bb3e3f1509a657299f039b38e36136b> ?x13 .\n" +
                              "            ?x8 <tag:drasator:api:obf:c97ecaf53b5b30ae8f20f7e4c6c86e4f8a13a534434792d1ea5226f2f9ebcee8> ?x7 .\n" +
                              "            FILTER (?x0 IN (\"d62c7d847bc26bb84214ed83abe6984a95844c15a5f8b16dbcd1cfa8f09b43d3\", \"a510e855dda25471944935793b4e9508b31bf6ab20222aeca43d53d4f4a58853\"))\n" +
                              "         }\n" +
                              "         GROUP BY (?x0) (?x1) (?x2) (?x7)\n" +
                              "      }\n" +
                              "   }\n" +
                              "}\n" +
                              "ORDER BY DESC(?x4) ?x3\n" +
                              "LIMIT 50";

        File aHome = Files.createTempDir();
        // Compressed N-Quads input, loaded into a disk index by TestUtil.createDiskIndex.
        File aInput = new File(TestEnvironment.projectHome() + "test/data/data_1667.nq.gz");
        try {
            final Index aIndex = TestUtil.createDiskIndex(aHome, aInput);

            IndexConnection aConn = aIndex.openConnection();

            IndexQuery<TupleQueryResult> aExecQuery = createQuery(aConn, aQuery);
            TupleQueryResult aResult = aExecQuery.execute();
            try {
                AdunaIterations.closeQuietly(aResult);
                aResult = createQuery(aConn, aQuery).execute();

                assertEquals(34, AdunaIterations.size(aResult));
            }
            finally {
                AdunaIterations.closeQuietly(aResult);
            }

        }
        finally {
            FileUtils.forceDelete(aHome);
        }

    }


    /**
     * Static helper class; it is public, so other test classes can use fold too.
     */
    public static final class QueryResults2 {

        /**
         * Throwing here stops anyone from creating an instance, even through reflection.
         */
        private QueryResults2() {
            throw new AssertionError();
        }

        /**
         * Applies mapper, then reducer, to every element and keeps only the last reducer output,
         * so the reducer must accumulate (like collectSet) for that output to cover all rows. With
         * no rows it returns null. The result is closed in finally, even if evaluation throws.
         */
        public static <Input, V, T> T fold(QueryResult<Input> theResult, Function<Input, V> theMapper, Function<V, T> theReducer) throws QueryEvaluationException {
            try {
                T aResult = null;
                while (theResult.hasNext()) {
                    aResult = theReducer.apply(theMapper.apply(theResult.next()));
                }
                return aResult;
            }
            finally {
                theResult.close();
            }
        }
    }


    /**
     * Holds collectSet, a helper used as the reducer for fold.
     */
    private static final class Collections3 {
        private Collections3() {
            throw new AssertionError();
        }

        /**
         * Returns a function that adds each input to a set and returns that set.
         */
        public static <T> Function<T, Set<T>> collectSet() {
            // Each call to collectSet makes a new set, but one returned function keeps adding to
            // the same set across all its apply calls. Reusing one function for two folds would
            // therefore merge their values.
            return new Function<T, Set<T>>() {
                private final Set<T> mSet = Sets.newHashSet();

                @Override
                public Set<T> apply(T input) {
                    mSet.add(input);
                    return mSet;
                }
            };
        }
    }



    @Test
    public void testCountDistinctWildcard() throws Exception {

        // The subquery binds ?0 to the constant "ja", so every row gets ?node = "ja" and all rows
        // fall into a single group. COUNT(DISTINCT *) then counts distinct whole rows in that
        // group, and HAVING keeps the group only when the count is above zero.
        String aQueryStr = "select ?node (count(distinct *) as ?count) where {\n" +
                           "\n" +
                           "{ select distinct ?1 ?0 where {\n" +
                           "\n" +
                           "?1 a <http://data.stelselvanbasisregistraties.nl/stelselcatalogus/def#BegripVoorkomen> .\n" +
                           "\n" +
                           "?1 <http://data.stelselvanbasisregistraties.nl/stelselcatalogus/def#authentiek> \"ja\" .\n" +
                           "\n" +
                           "bind (\"ja\" as ?0)\n" +
                           "\n" +
                           "} }\n" +
                           "\n" +
                           "bind (?0 as ?node)\n" +
                           "\n" +
                           "} group by ?node having (?count > 0)";

        // The index is built from a single Turtle file, with an empty map for the second argument.
        final Index aIndex = TestUtil.createIndex(Collections.singleton(TestEnvironment.file("test/data/lrza.ttl")), Collections.<String, String>emptyMap());
        try {
            IndexConnection aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            TupleQueryResult aResult = aQuery.execute();
            assertTrue("Should have a result", aResult.hasNext());

            BindingSet aBindingSet = aResult.next();
            // The count must be an xsd:integer literal equal to 5, compared by value and datatype
            // together.
            assertEquals(Values.literal("5", DrasatorValueFactory.XSD.INTEGER), aBindingSet.getValue("count"));
            assertFalse("Should not have more results", aResult.hasNext());
            aResult.close();
        }
        finally {
            aIndex.close();
        }
    }


    @Test
    public void testCountDistinctWildcardEmpty() throws Exception {

        // On an empty index an aggregate with no GROUP BY still yields one row; the test expects
        // count 0.
        String aQueryStr = "select (count(distinct *) as ?c) { ?s ?p ?o}";

        final Index aIndex = TestUtil.createEmptyIndex();
        try {
            IndexConnection aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            TupleQueryResult aResult = aQuery.execute();
            assertTrue("Should have a result", aResult.hasNext());

            BindingSet aBindingSet = aResult.next();
            assertEquals(Values.literal("0", DrasatorValueFactory.XSD.INTEGER), aBindingSet.getValue("c"));
            assertFalse("Should not have more results", aResult.hasNext());
            aResult.close();
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testCountDistinctWildcardSimple() throws Exception {

        String aQueryStr = "select (count(distinct *) as ?c) { ?s ?p ?o}";

        final Index aIndex = TestUtil.createIndex(Collections.singleton(TestEnvironment.file("test/data/lrza.ttl")), Collections.<String, String>emptyMap());
        try {
            IndexConnection aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            TupleQueryResult aResult = aQuery.execute();

            assertTrue("Should have a result", aResult.hasNext());

            BindingSet aBindingSet = aResult.next();
            // The count must equal aIndex.size(), meaning each stored statement yields exactly one
            // distinct ?s ?p ?o row.
            assertEquals(Values.literal(String.valueOf(aIndex.size()), DrasatorValueFactory.XSD.INTEGER), aBindingSet.getValue("c"));
            assertFalse("Should not have more results", aResult.hasNext());
            aResult.close();
        }
        finally {
            aIndex.close();
        }
    }

    @Test
    public void testNamedGraphDuplicates() throws Exception {
        Index aIndex = TestUtil.createEmptyIndex();

        // The same triple stored in two named graphs, so any query that ignores the graph sees two
        // copies.
        String rdf = "<urn:s> <urn:p> <urn:o> <urn:g1> .\n" +
                     "<urn:s> <urn:p> <urn:o> <urn:g2> .";

        Indexes.add(aIndex, RDFFormat.NQUADS, new ByteArrayInputStream(rdf.getBytes()));

        try {
            DefaultQueryFactory qf = new DefaultQueryFactory(ConnectableIndex.of(aIndex.openConnection()));

            // distinct should return single result.
            String q1 = "select distinct * from <tag:drasator:api:context:all> {?s <urn:p>?o }";
            assertQueryResultsSize(qf.select(q1, "tag:drasator:api:").execute(), 1);

            // two from clauses is equivalent with context:all
            String q2 = "select distinct * from <urn:g1> from <urn:g2> {?s <urn:p>?o }";
            assertQueryResultsSize(qf.select(q2, "tag:drasator:api:").execute(), 1);

            // ?g is matched but not projected, so the two graph matches reduce to one row under
            // DISTINCT.
            String q3 = "select distinct ?s ?o {graph ?g { ?s <urn:p>?o } }";
            assertQueryResultsSize(qf.select(q3, "tag:drasator:api:").execute(), 1);
        }
        finally {
            aIndex.close();
        }
    }


    /**
     * Drains the iteration into a list so the failure message can print every row, one per line.
     * The iteration is closed in finally even when the assertion fails.
     */
    public static void assertQueryResultsSize(CloseableIteration<?,QueryEvaluationException> aResults, int theExpectedSize) throws DrasatorException, QueryEvaluationException {
        try {
            List<Object> aList = Lists.newArrayList();
            while (aResults.hasNext()) {
                aList.add(aResults.next());
            }
            assertEquals("Results " + Joiner.on("\n").join(aList), theExpectedSize, aList.size());
        }
        finally {
            aResults.close();
        }
    }

    @Test
    @Ignore("Does not reproduce the supposed bug")
    public void testHermansBracketLabelIssue() throws Exception {
        // Ignored test with no assertions. It prints each row to standard error, to inspect
        // COALESCE over language-filtered labels combined with a UNION subquery.
        String aQueryStr= "PREFIX skos:<http://www.w3.org/2004/02/skos/core#>\n"+
                            "PREFIX aat:<http://vocab.getty.edu/ontology#>\n"+
                            "SELECT ?x ?label\n"+
                            "WHERE {\n"+
                            "?x skos:prefLabel ?nllabel.\n"+
                            "FILTER (lang(?nllabel)='nl')\n"+
                            "?x skos:prefLabel ?enlabel.\n"+
                            "FILTER (lang(?enlabel)='en')  \n"+
                            "BIND (COALESCE(?nllabel,?enlabel) as ?label)  \n"+
                            "{SELECT ?x\n"+
                            "WHERE\n"+
                            "{{?x skos:prefLabel ?label.\n"+
                            "BIND (lcase(str(?label)) as ?slabel)\n"+
                            "FILTER (contains(?slabel,'geb') && lang(?label) = 'nl')  }\n"+
                            "UNION {?x skos:altLabel ?altlabel.\n"+
                            "BIND (lcase(str(?altlabel)) as ?saltlabel)\n"+
                            "FILTER (contains(?saltlabel,'geb') && lang(?altlabel) = 'nl')}}}}\n"+
                            "ORDER BY ASC(?label)";

        // Reads a data file from an absolute path outside the project, so it runs only where that
        // file exists.
        final Index aIndex = TestUtil.createIndex(Collections.singleton(new File("/Users/someuser/Downloads/aat_300017061.nt")), Collections.emptyMap());
        try {
            IndexConnection aConn = aIndex.openConnection();
            IndexQuery<TupleQueryResult> aQuery = createQuery(aConn, aQueryStr);

            TupleQueryResult aResult = aQuery.execute();
            while (aResult.hasNext()) {
                System.err.println(aResult.next());
            }
            aResult.close();
        }
        finally {
            aIndex.close();
        }
    }


    @Test
    public void testTranslateTwice() throws Exception  {
        // Two labelled subjects; the ASK below matches only urn:A with label "foo".
        Graph aGraph = Graphs.newGraph();
        aGraph.add(Values.uri("urn:A"), RDFS.LABEL, Values.literal("foo"));
        aGraph.add(Values.uri("urn:B"), RDFS.LABEL, Values.literal("bar"));

        final String aQueryStr = "ask { <urn:A> rdfs:label ?l . filter (?l = \"foo\") }";

        final Index aIndex = TestUtil.createEmptyIndex();
        IndexConnection aConn = aIndex.openConnection();

        try {
            Indexes.add(aIndex, aGraph);

            IndexReader aReader = new UncloseableIndexReader(aConn.getReader());
            // One Plan is created and optimized once, then turned into two separate executable
            // plans below.
            Plan aPlanNode = PlanGenerator.Instance.createPlan(aReader, aQueryStr);
            aPlanNode = OptimizationPipeline.optimize(aReader, aPlanNode);
            // Both ASK results must be true, so building an executable plan must not use up or
            // change the shared Plan.
            final BooleanQueryResult r1 = ExecutablePlans.executeAsk(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode));
            final BooleanQueryResult r2 = ExecutablePlans.executeAsk(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlanNode));

            assertTrue(r1.next());
            assertTrue(r2.next());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

}
