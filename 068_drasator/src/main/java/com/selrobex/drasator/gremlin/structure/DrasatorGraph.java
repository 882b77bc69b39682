/*
 * Adapts an RDF-backed property graph to the TinkerPop Graph interface. The static open methods
 * build a configuration, the constructors turn it into connection settings and a schema, and the
 * backing RDF graph is only created on the first getBaseGraph call, with the transaction object
 * acting as its connection provider. Vertex and edge lookups convert caller ids through the schema
 * and wrap the backing RDF elements in DrasatorVertex or DrasatorEdge objects. During a graph
 * computation, a ComputerView keeps compute-key properties in memory per vertex.
 * processResultGraphPersist then either copies data into a freshly forked named graph or writes
 * the properties back onto this graph, and empties the view.
 */
package com.selrobex.drasator.gremlin.structure;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.graph.ConnectionProvider;
import com.selrobex.drasator.graph.ids.Ids;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFEdge;
import com.selrobex.drasator.graph.impl.RDFGraphFactoryImpl;
import com.selrobex.drasator.graph.impl.RDFPropertyGraph;
import com.selrobex.drasator.graph.impl.RDFVertex;
import com.selrobex.drasator.graph.util.ConnectionConfigurationUtil;
import com.selrobex.drasator.graph.util.PropertyGraphSchema;
import com.selrobex.drasator.gremlin.DrasatorGraphConfiguration;
import com.selrobex.drasator.gremlin.process.computer.GraphComputerMonitor;
import com.selrobex.drasator.gremlin.process.computer.DrasatorGraphComputer;
import com.selrobex.drasator.gremlin.process.computer.DrasatorWorkerPool;
import com.selrobex.drasator.gremlin.process.traversal.strategy.optimization.CountGlobalStepStrategy;
import com.selrobex.drasator.gremlin.process.traversal.strategy.optimization.MultiHopVertexStepStrategy;
import com.selrobex.drasator.gremlin.process.traversal.strategy.optimization.DrasatorGraphStepStrategy;
import com.selrobex.drasator.gremlin.process.traversal.strategy.optimization.DrasatorSubgraphStepStrategy;
import com.selrobex.drasator.gremlin.structure.io.DrasatorIoRegistry;
import com.selrobex.drasator.gremlin.structure.tx.DrasatorTransaction;
import com.selrobex.drasator.gremlin.structure.tx.DrasatorTransactions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.io.Io;
import org.apache.tinkerpop.gremlin.structure.io.IoRegistry;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.structure.util.wrapped.WrappedGraph;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the TinkerPop test suites that run against this graph; the TinkerPop test harness reads
 * these annotations to decide which suites apply to this Graph class.
 */
@Graph.OptIns({
        @Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructureStandardSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.structure.DrasatorStructureStandardSuite"),
        @Graph.OptIn("org.apache.tinkerpop.gremlin.structure.StructurePerformanceSuite"),
        @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessStandardSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.process.DrasatorProcessStandardSuite"),
        @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessPerformanceSuite"),
        @Graph.OptIn("org.apache.tinkerpop.gremlin.process.ProcessComputerSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.process.computer.DrasatorProcessComputerSuite"),
        @Graph.OptIn("org.apache.tinkerpop.gremlin.groovy.GroovyEnvironmentSuite"),
        // Groovy Test Suite variation of the Standard Suite
        @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessStandardSuite"),
        // Groovy Test Suite variation of the Computer Suite
        @Graph.OptIn("org.apache.tinkerpop.gremlin.process.GroovyProcessComputerSuite"),
        // Debug Suites
        @Graph.OptIn("com.selrobex.drasator.gremlin.structure.DebugPerformanceSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.structure.DebugStructureSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.process.DebugProcessStandardSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.process.groovy.DebugGroovyEnvironmentSuite"),
        @Graph.OptIn("com.selrobex.drasator.gremlin.process.computer.DebugProcessComputerSuite")
})
@Graph.OptOuts({
        // Each OptOut skips one test method of the named test class. When specific is set, only
        // that IO variant is skipped, and the reason text is descriptive only. Adding or removing
        // an entry changes which tests the harness runs, not how the graph behaves.
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoEdgeTest",
                method = "shouldReadWriteEdge",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoEdgeTest",
                method = "shouldReadWriteDetachedEdge",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoEdgeTest",
                method = "shouldReadWriteDetachedEdgeAsReference",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVertexWithBOTHEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVertexWithINEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVertexWithOUTEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVertexNoEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteDetachedVertexNoEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteDetachedVertexAsReferenceNoEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVertexMultiPropsNoEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVerticesNoEdges",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVerticesNoEdgesToGraphSONManual",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVerticesNoEdgesToGryoManual",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoVertexTest",
                method = "shouldReadWriteVerticesNoEdgesToGryoManual",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateClassicGraph",
                specific = "graphml",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateModernGraph",
                specific = "graphml",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateClassicGraph",
                specific = "graphson",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateModernGraph",
                specific = "graphson",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateClassicGraph",
                specific = "gryo",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoGraphTest",
                method = "shouldMigrateModernGraph",
                specific = "gryo",
                reason = "Need to figure out how to load the data in DefaultDrasatorGraphProvider"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.io.IoPropertyTest",
                method = "shouldReadWriteVertexPropertyNoMetaProperties",
                specific = "graphson-embedded",
                reason = "there seems to be an issue in the test suite while reading a label from a serialized Edge, see https://github.com/apache/incubator-tinkerpop/blob/master/gremlin-core/src/main/java/org/apache/tinkerpop/gremlin/structure/io/graphson/GraphSONReader.java#L194-194"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.computer.GraphComputerTest",
                method = "shouldStartAndEndWorkersForVertexProgramAndMapReduce",
                reason = "this test contains race conditions"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.map.MatchTest",
                method = "g_V_matchXa_created_b__b_0created_cX_whereXa_neq_cX_selectXa_c_nameX",
                reason = "this test contains race conditions"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.map.SelectTest",
                method = "g_V_hasLabelXpersonX_asXpX_mapXbothE_label_groupCountX_asXrX_selectXp_rX",
                reason = "this test contains race conditions"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.branch.RepeatTest",
                method = "g_VX1X_repeatXoutX_untilXoutE_count_isX0XX_name",
                reason = "this test contains race conditions (parallel Computer traversal) & requires support for user supplied IDs (broken with IRI string serializations in Groovy tests)"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.TraversalPerformanceTest",
                method = "g_E_hasLabelXwrittenByX_whereXinV_inEXsungByX_count_isX0XX_subgraphXsgX",
                reason = "SubgraphStep requires user supplied ids support"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.computer.GraphComputerTest",
                method = "shouldHaveConsistentMemoryVertexPropertiesAndExceptions",
                reason = "Requires support for user supplied IDs"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.computer.GraphComputerTest",
                method = "shouldSortReduceOutput",
                reason = "Requires support for user supplied IDs"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.map.CountTest$Traversals",
                method = "g_V_both_both_count",
                reason = "Produces OOM with Embedded Drasator, using the Computer Traversal Engine. It was tested with a Drasator server and it works."
        ),

        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GroovyStoreTest$Traversals",
                method = "g_VX1X_storeXaX_byXnameX_out_storeXaX_byXnameX_name_capXaX",
                reason = "requires support for user supplied IDs"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.structure.TransactionTest",
                method = "shouldExecuteWithCompetingThreads",
                reason = "this test doesn't seem well designed and sometimes hangs"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.map.CountTest",
                method = "g_V_repeatXoutX_timesX8X_count",
                reason = "this is a too long test (~20 min) case that is counting 2505037961767380L (!) vertices"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.map.CountTest",
                method = "g_V_repeatXoutX_timesX3X_count",
                reason = "this is a long test (~1.5 min) case that is counting 14465066L (!) vertices"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GroupTest",
                method = "g_V_repeatXbothXfollowedByXX_timesX2X_group_byXsongTypeX_byXcountX",
                reason = "this is a long test (~11.5 min) and apparently has bugs"
        ),
        @Graph.OptOut(
                test = "org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GroupTest",
                method = "g_V_repeatXbothXfollowedByXX_timesX2X_groupXaX_byXsongTypeX_byXcountX_capXaX",
                reason = "this is a long test (~11 min) and apparently has bugs"
        )
})
public class DrasatorGraph implements Graph, WrappedGraph<RDFPropertyGraph<?, ?, ?, ?>> {


    static {
        // Clones the strategies registered for Graph before adding the Drasator ones, so the shared
        // Graph entry is left unchanged. This runs once when the class loads, before any traversal
        // over a DrasatorGraph can be built.
        TraversalStrategies.GlobalCache.registerStrategies(DrasatorGraph.class,
                                                           TraversalStrategies.GlobalCache.getStrategies(Graph.class).clone()
                                                                          .addStrategies(DrasatorGraphStepStrategy.instance(),
                                                                                         MultiHopVertexStepStrategy.instance(),
                                                                                         CountGlobalStepStrategy.instance(),
                                                                                         DrasatorSubgraphStepStrategy.instance()));
    }

    // Shared logger. It is only used after an edge-persisting copy, to dump cache statistics, and
    // only when debug logging is enabled.
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorGraph.class);

    // Built once per graph and returned unchanged by features(), whatever configuration the graph
    // was opened with.
    private final Features mDrasatorFeatures = new DrasatorFeatures();
    // Stays null until the first tx() call creates it. close() checks for null, so a graph that
    // never opened a transaction has nothing to close.
    protected DrasatorTransaction mDrasatorTransaction;
    // Created on the first variables() call and reused after that.
    private DrasatorGraphVariables mDrasatorGraphVariables;

    // Supplied directly by the caller in the connection-configuration constructor. In the
    // Configuration constructor it is built from the configured connection string, credentials and
    // reasoning flag.
    protected final ConnectionConfiguration mConnectionConfig;
    // Null until getBaseGraph builds it through newBaseGraph. It is reused afterwards and is not
    // reset by close().
    protected BaseRDFPropertyGraph mRDFGraph;
    // Factory that newBaseGraph asks for the backing graph, once the options are assembled.
    private final RDFGraphFactoryImpl mRDFGraphFactory;

    // Registry that io() attaches to every Io builder before the builder creates a reader or
    // writer.
    private final IoRegistry mDrasatorIoRegistry = new DrasatorIoRegistry();

    // Source of the named graph, graph, connection, credential, reasoning and cache-size settings.
    // Its configuration() is also what forkEmpty copies from.
    protected final DrasatorGraphConfiguration.Reader mConfReader;

    // Maps labels and names to IRIs and caller ids to resources. It comes either from the default
    // ontology or from the configured base IRI and label IRI, depending on which constructor ran.
    private final PropertyGraphSchema mGraphSchema;

    // Null unless newComputerView was called and dropComputerView has not cleared it since.
    private ComputerView mComputerView;

    // Upper bound on how many source-to-destination vertex pairs the cache in
    // copyVertexAndEdgeProperties keeps at one time.
    private final long mComputerVertexCacheSize;

    // Binds a graph to the default context using only a ready ConnectionConfiguration.
    @VisibleForTesting
    private DrasatorGraph(final ConnectionConfiguration theConfiguration) {
        // The default context is passed as a string, so the delegated constructor treats it like
        // any other named graph.
        this(theConfiguration, Contexts.DEFAULT.toString());
    }

    // Used when the caller already has a ConnectionConfiguration. The configuration kept by the
    // reader holds only the named graph, so connection details are never read from it here.
    protected DrasatorGraph(final ConnectionConfiguration theConnectionConfiguration,
                           final String theNamedGraph) {

        // The reader wraps a configuration built from the named graph alone, so every other
        // setting it reports is whatever it yields for that minimal configuration.
        mConfReader = DrasatorGraphConfiguration.reader(DrasatorGraphConfiguration.builder().namedGraph(theNamedGraph).build());

        mConnectionConfig = theConnectionConfiguration;
        mRDFGraphFactory = new RDFGraphFactoryImpl();

        // Read here as well so that both constructors fill the cache bound, even when only a named
        // graph was configured.
        mComputerVertexCacheSize = mConfReader.computerVertexCacheSize();

        // Uses the default ontology schema, unlike the Configuration constructor, which builds the
        // schema from configured IRIs.
        mGraphSchema = PropertyGraphSchema.ontology();
    }

    // Constructor behind open(Configuration). It only reads settings; no connection or backing
    // graph is created until getBaseGraph is called.
    protected DrasatorGraph(final Configuration theConfiguration) {

        mConfReader = DrasatorGraphConfiguration.reader(theConfiguration);

        // The connection string, the credential pair and the reasoning flag are read up front and
        // then combined into the connection settings below.
        String aConnStr = mConfReader.connectionString();
        // credentials() returns a pair whose first element is the user and whose second is the
        // password. It is called once for each.
        String aUser = mConfReader.credentials().first;
        String aPwd = mConfReader.credentials().second;
        boolean aReasoningEnabled = mConfReader.reasoning();

        mComputerVertexCacheSize = mConfReader.computerVertexCacheSize();

        // toOrFrom turns the connection string into a ConnectionConfiguration. Credentials and
        // reasoning are then set on it in a chain, which yields the final settings object.
        mConnectionConfig = ConnectionConfigurationUtil.toOrFrom(aConnStr)
                                                       .credentials(aUser, aPwd)
                                                       .reasoning(aReasoningEnabled);

        // The label IRI string is converted with Ids.iri before the schema is built, while the
        // base IRI is passed as configured.
        mGraphSchema = PropertyGraphSchema.ontology(mConfReader.baseIRI(), Ids.iri(mConfReader.labelIRI()));

        mRDFGraphFactory = new RDFGraphFactoryImpl();
    }

    // Builds the backing RDF graph for this wrapper from the given provider, the schema and, when
    // it is not the default context, the target graph IRI.
    protected BaseRDFPropertyGraph newBaseGraph(ConnectionProvider theConnProvider) {
        Optional<String> aNamedGraphOpt = mConfReader.namedGraph();
        // A configured named graph takes precedence over graph(). For example, with a named graph
        // present, the graph() value is ignored entirely. Both values are resolved to IRIs through
        // the schema.
        IRI aNamedGraph = aNamedGraphOpt.isPresent() ? schema().toIRI(aNamedGraphOpt.get()) : schema().toIRI(mConfReader.graph());

        // Every backing graph gets the connection provider and the schema. Options.set returns the
        // options, so the two calls chain.
        final Options aGraphOptions = Options.create()
                                             .set(RDFGraphFactoryImpl.CONNECTION_PROVIDER_OPTION, theConnProvider)
                                             .set(RDFGraphFactoryImpl.GRAPH_SCHEMA_OPTION, schema());

        // For the default context the GRAPH_IRI option is left unset rather than set to the
        // default IRI. The factory therefore sees no graph IRI at all in that case.
        if (!aNamedGraph.equals(Contexts.DEFAULT)) {
            aGraphOptions.set(RDFGraphFactoryImpl.GRAPH_IRI, aNamedGraph);
        }

        // Called once per wrapper from getBaseGraph; the result is cached in mRDFGraph.
        return mRDFGraphFactory.createGraph(aGraphOptions);
    }

    /**
     * Open a Graph connecting to the given named graph.
     */
    public static Graph open(final String theConnStr,
                             final String theUser,
                             final String thePass,
                             final String theNamedGraph) {
        // Same as the five-argument open, with reasoning turned off.
        return open(theConnStr, theUser, thePass, false, theNamedGraph);
    }

    public static Graph open(final String theConnStr,
                             final String theUser,
                             final String thePass,
                             final boolean theReasoningEnabled,
                             final String theNamedGraph) {
        // Collects all settings into a Configuration and routes it through open(Configuration), so
        // this path also goes through the validation call there.
        Configuration aConf = DrasatorGraphConfiguration.builder()
                                                       .connectionString(theConnStr)
                                                       .credentials(theUser, thePass)
                                                       .reasoning(theReasoningEnabled)
                                                       .namedGraph(theNamedGraph).build();
        return open(aConf);
    }

    public static Graph openDefault(final String theConnStr) {
        // Connects with fixed admin/admin credentials, reasoning off, to the default context.
        return open(theConnStr, "admin", "admin", Contexts.DEFAULT.toString());
    }

    /**
     * Constructs a configured DrasatorGraph instance.
     *
     * @param theConfiguration the DrasatorGraph configuration
     */
    public static Graph open(final Configuration theConfiguration) {
        // The configuration is checked by this call before any graph object is constructed.
        DrasatorGraphConfiguration.assertValidConfiguration(theConfiguration);
        return new DrasatorGraph(theConfiguration);
    }

    // Returns a graph on the same settings but pointed at a brand-new named graph. Because each
    // call uses a random UUID, two forks never share a named graph.
    public Graph forkEmpty() {
        // fork new graph using the original configuration and
        // add a random named graph to that one
        Configuration aConfig = configuration();
        // Overwrites the named graph on the configuration object returned by configuration().
        // newBaseGraph then prefers this value over the configured graph.
        aConfig.setProperty("drasator.named_graph", schema().newGraphIRI(UUID.randomUUID().toString()).toString());
        return open(aConfig);
    }

    public PropertyGraphSchema schema() {
        return mGraphSchema;
    }

    // Creates a vertex whose id is always generated from its label, then attaches the remaining
    // key/value pairs as properties.
    @Override
    public Vertex addVertex(final Object... theKeyValues) {
        // ensure that key values are all valid
        final Map<Object, Object> aPropertyMap = DrasatorElementHelper.sanitizeProperties(theKeyValues);
        // define label of the Vertex
        final String aLabel = ElementHelper.getLabelValue(theKeyValues).orElse(Vertex.DEFAULT_LABEL);
        // The label is taken from T.label in the key values and defaults to Vertex.DEFAULT_LABEL.
        // It is checked here, before any write reaches the backing graph.
        ElementHelper.validateLabel(aLabel);

        // user supplied identifiers are not supported
        if (aPropertyMap.containsKey(T.id)) {
            // Ids are always minted by schema().newIRI from the label, so any T.id in the key
            // values is rejected instead of being ignored.
            throw Vertex.Exceptions.userSuppliedIdsNotSupported();
        }

        try {
            return addVertexWithProperties(schema().newIRI(aLabel), aLabel, aPropertyMap);
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
            // in a RuntimeException. A failed add therefore reaches the caller as an unchecked
            // exception.
            Throwables.propagate(e);
        }

        return null;
    }

    // Shared by addVertex, which passes a freshly minted IRI, and copyVertex, which reuses the
    // source vertex's IRI. The vertex is created in the backing graph first and only then wrapped
    // and given its properties.
    private Vertex addVertexWithProperties(IRI theId, String theLabel, Map<Object, Object> theProps) throws DrasatorException {
        // The transaction is opened before the backing write, so the addVertex call and the
        // property attachment happen inside it.
        tx().readWrite();
        final RDFVertex rdfVertex = getBaseGraph().addVertex(theId, theLabel);
        final DrasatorVertex aNewVertex = new DrasatorVertex(this, rdfVertex);
        DrasatorElementHelper.attachProperties(aNewVertex, false, theProps);
        return aNewVertex;
    }

    // Accepts DrasatorGraphComputer or any subtype, but always builds a plain DrasatorGraphComputer
    // and casts it to the requested type.
    @Override
    public <C extends GraphComputer> C compute(final Class<C> theGraphComputerClass) throws IllegalArgumentException {
        // Accepts DrasatorGraphComputer and its subclasses only. For example, passing
        // GraphComputer.class fails this check, because the interface is not a
        // DrasatorGraphComputer, and the unsupported-computer exception is thrown.
        if (!DrasatorGraphComputer.class.isAssignableFrom(theGraphComputerClass)) {
            throw Graph.Exceptions.graphDoesNotSupportProvidedGraphComputer(theGraphComputerClass);
        }
        return (C) new DrasatorGraphComputer(this);
    }

    @Override
    public DrasatorGraphComputer compute() throws IllegalArgumentException {
        // Each call returns a new computer bound to this graph. No computer state is shared
        // between calls.
        return new DrasatorGraphComputer(this);
    }

    @Override
    public <I extends Io> I io(final Io.Builder<I> builder) {
        // The Drasator registry is added to every reader and writer built from this graph.
        builder.registry(mDrasatorIoRegistry);
        return (I) builder.graph(this).create();
    }

    // Arguments are either all Vertex objects, which are returned as they are, or all ids of one
    // class, which are looked up. No arguments means every vertex.
    @Override
    public Iterator<Vertex> vertices(final Object... vertexIds) {
        // With no arguments, the backing iterator is wrapped lazily, so each DrasatorVertex is
        // created only as the caller advances.
        if (0 == vertexIds.length) {
            // return all vertices
            return Iterators.transform(getBaseGraph().vertices(),
                                       rdfVertex -> (Vertex) new DrasatorVertex(this, (RDFVertex<?, ?>) rdfVertex));
        }

        // The first argument decides the mode. For example, vertices(v1, "x") fails, because v1 is
        // a Vertex and "x" is not.
        if (Vertex.class.isAssignableFrom(vertexIds[0].getClass())) {
            if (!Stream.of(vertexIds).allMatch(id -> Vertex.class.isAssignableFrom(id.getClass()))) {
                throw Graph.Exceptions.idArgsMustBeEitherIdOrElement();
            }
            // Given Vertex objects are passed back without a lookup, so vertices that no longer
            // exist in the backing graph are still returned.
            return Stream.of(vertexIds).parallel().map(theVertex -> (Vertex) theVertex).iterator();
        } else {
            // Every id must share the first id's exact class. For example, vertices("a", 1) fails
            // the check that follows.
            final Class<?> firstClass = vertexIds[0].getClass();

            if (!Stream.of(vertexIds).map(Object::getClass).allMatch(firstClass::equals)) {
                throw Graph.Exceptions.idArgsMustBeEitherIdOrElement();
            }

            // Ids are converted through schema().toId into a HashSet, so duplicates collapse and
            // input order is lost. For example, vertices("a", "a") asks the backing graph for "a"
            // once.
            final Set<Resource> aIds = Stream.of(vertexIds)
                                                               .parallel()
                    .map(vId -> schema().toId(vId))
                    .collect(Collectors.toCollection(HashSet::new));
            // Only the vertices the backing graph finds for the id set are returned. Unknown ids
            // simply produce nothing.
            return Iterators.transform(getBaseGraph().vertices(aIds),
                                       rdfVertex -> (Vertex) new DrasatorVertex(this, (RDFVertex<?, ?>) rdfVertex));
        }
    }

    // Delegates to the backing graph, which is created here if needed. The persist code uses this
    // count as its progress maximum.
    public long vertexCount() {
        return getBaseGraph().vertexCount();
    }

    // Follows the same rules as vertices(Object...), except that ids are checked and converted one
    // at a time in a loop instead of in a stream.
    @Override
    public Iterator<Edge> edges(final Object... edgeIds) {
        if (0 == edgeIds.length) {
            // return all edges
            return Iterators.transform(getBaseGraph().edges(),
                    rdfEdge -> (Edge) new DrasatorEdge(this, (RDFEdge<?, ?>) rdfEdge));
        }

        // As with vertices, the first argument decides whether the arguments are treated as Edge
        // objects or as ids.
        if (Edge.class.isAssignableFrom(edgeIds[0].getClass())) {
            // already a list of edges were provided
            if (!Stream.of(edgeIds).allMatch(id -> Edge.class.isAssignableFrom(id.getClass()))) {
                throw Graph.Exceptions.idArgsMustBeEitherIdOrElement();
            }
            // Given Edge objects are returned in argument order without a lookup.
            return Stream.of(edgeIds).map(id -> (Edge) id).iterator();
        } else {
            final Class<?> firstClass = edgeIds[0].getClass();

            // The set drops duplicate ids. A class mismatch throws partway through the loop,
            // before the backing graph is queried.
            final Set<Resource> edgeSetId = Sets.newHashSet();
            for (Object aId: edgeIds) {
                if (!aId.getClass().equals(firstClass)) {
                    throw Graph.Exceptions.idArgsMustBeEitherIdOrElement();
                }
                edgeSetId.add(schema().toId(aId));
            }

            // Each backing edge is wrapped lazily as the caller iterates.
            return Iterators.transform(getBaseGraph().edges(edgeSetId),
                    rdfEdge -> (Edge) new DrasatorEdge(this, (RDFEdge<?, ?>) rdfEdge));

        }
    }

    // The same transaction instance is returned on every call after the first. getBaseGraph also
    // uses it as the connection provider, so the backing graph and tx() share one object.
    @Override
    public Transaction tx() {
        if (mDrasatorTransaction == null) {
            mDrasatorTransaction = DrasatorTransactions.basic(this);
        }
        return mDrasatorTransaction;
    }

    @Override
    public Variables variables() {
        if (mDrasatorGraphVariables == null) {
            mDrasatorGraphVariables = new DrasatorGraphVariables(this);
        }
        return mDrasatorGraphVariables;
    }

    // Returns the reader's configuration. forkEmpty sets a property on the object this returns
    // before opening the fork.
    @Override
    public Configuration configuration() {
        return mConfReader.configuration();
    }

    // Exposes the settings chosen at construction. They do not change afterwards.
    public ConnectionConfiguration connectionConfiguration() {
        return mConnectionConfig;
    }

    @Override
    public Features features() {
        return mDrasatorFeatures;
    }

    // Acts only when tx() has been called at least once. It first closes the transaction and then
    // the connections that the transaction tracked.
    public void close() throws Exception {
        if (mDrasatorTransaction != null) {
            mDrasatorTransaction.close();
            mDrasatorTransaction.closeTrackedConnections();
        }
    }

    @Override
    public String toString() {
        // Calls getBaseGraph, so printing a graph that has not been used yet creates its
        // transaction and backing graph.
        return StringFactory.graphString(this, getBaseGraph().getId().toString());
    }

    // Builds the backing graph on first use, with the transaction cast to ConnectionProvider. The
    // object from tx() must therefore implement that interface, or a ClassCastException is raised
    // here.
    @Override
    public RDFPropertyGraph<?, ?, ?, ?> getBaseGraph() {
        if (null == mRDFGraph) {
            // The assignment also serves as the return value, so the first caller receives the
            // graph it just cached.
            return mRDFGraph = newBaseGraph((ConnectionProvider) tx());
        }
        return mRDFGraph;
    }

    // Returns null unless a view is currently set by newComputerView.
    public ComputerView getComputerView() {
        return mComputerView;
    }

    // Only drops the reference. The view object keeps its stored keys and values until its own
    // clear runs.
    public void dropComputerView() {
        mComputerView = null;
    }

    // Replaces any earlier view. The given keys are copied into the new view, so later changes to
    // the caller's set have no effect on it.
    public ComputerView newComputerView(final Set<String> theComputedKeys) {
        mComputerView = new ComputerView(theComputedKeys);
        return mComputerView;
    }

    // In-memory vertex property used for compute-key values. Its id is a random UUID, setting
    // meta-properties always throws, and its meta-property map stays null unless a subclass
    // assigns it.
    private abstract class MemVertexProperty<V> implements VertexProperty<V> {
        @Override
        public String key() {
            return key;
        }

        @Override
        public V value() {
            return value;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

        @Override
        public String toString() {
            return StringFactory.propertyString(this);
        }

        @Override
        public Object id() {
            return this.id;
        }

        @Override
        public boolean equals(final Object object) { return ElementHelper.areEqual(this, object); }

        @Override
        public Set<String> keys() {
            // A null meta-property map is reported as no keys rather than as an error.
            return null == this.properties ? Collections.emptySet() : this.properties.keySet();
        }

        @Override
        public <U> Property<U> property(final String key) {
            // Once remove has marked the property as removed, reading a meta-property throws,
            // naming this class and id.
            if (this.removed)
                throw Element.Exceptions.elementAlreadyRemoved(this.getClass(), this.id);
            return null == this.properties ? Property.<U>empty() : this.properties.getOrDefault(key, Property.<U>empty());
        }

        @Override
        public <U> Property<U> property(final String key, final U value) {
            // Every attempt to add a meta-property throws, whatever the key or value.
            throw VertexProperty.Exceptions.metaPropertiesNotSupported();
        }

        @Override
        public Vertex element() {
            return this.vertex;
        }

        @Override
        public abstract void remove();

        @Override
        public <U> Iterator<Property<U>> properties(final String... propertyKeys) {
            // Returns an empty iterator when the meta-property map is null.
            if (null == this.properties) return Collections.emptyIterator();
            // A single key is answered with a direct map lookup. Otherwise ElementHelper.keyExists
            // filters the entries; with no keys given it matches all of them, so properties()
            // returns every meta-property.
            if (propertyKeys.length == 1) {
                final Property<U> property = this.properties.get(propertyKeys[0]);
                return null == property ? Collections.emptyIterator() : IteratorUtils.of(property);
            } else {
                return (Iterator) this.properties.entrySet().stream().filter(entry -> ElementHelper.keyExists(entry.getKey(), propertyKeys)).map(entry -> entry.getValue()).iterator();
            }
        }

        private final Vertex vertex;
        private final String key;
        private final V value;
        private final Object id;

        /**
         * Null unless a subclass assigns it. keys, property and properties each treat null as
         * having no meta-properties.
         */
        protected Map<String, Property> properties;
        /**
         * Set by the subclass's remove, after which property(key) throws.
         */
        protected boolean removed = false;

        /**
         * A random UUID is used as the id, so two properties with the same key and value still
         * have different ids.
         */
        public MemVertexProperty(final Vertex vertex, final String key, final V value) {
            this.id = UUID.randomUUID();
            this.vertex = vertex;
            this.key = key;
            this.value = value;
        }

    }

    // Holds values for the compute keys per vertex while a computation runs. Keys outside the
    // compute set cannot be added or removed here, and reads for them fall through to the vertex's
    // stored properties.
    public final class ComputerView {
        private final Set<String> mComputeKeys;
        private final Map<Element, Map<String, List<VertexProperty<?>>>> mComputeProperties;

        private ComputerView(final Set<String> theComputeKeys) {
            // A null key set becomes an empty set. With no compute keys, every addProperty and
            // removeProperty call then throws.
            this.mComputeKeys = null != theComputeKeys ? Sets.newHashSet(theComputeKeys) : Sets.newHashSet();
            // Concurrent maps at both levels, together with synchronized value lists, let several
            // threads add values without locking the view.
            this.mComputeProperties = Maps.newConcurrentMap();
        }

        /**
         * Checks the key and value first, then accepts only compute keys. Each call appends a new
         * value, so adding "rank" twice leaves two values under "rank".
         */
        public <V> Property<V> addProperty(final DrasatorVertex theVertex,
                                           final String theKey,
                                           final V theValue) {
            ElementHelper.validateProperty(theKey, theValue);
            if (this.isComputeKey(theKey)) {
                // The anonymous subclass gives each value a remove that deletes it from this view.
                // It must capture the vertex and key so it can find its own list later.
                final MemVertexProperty<V> aProperty = new MemVertexProperty<V>(theVertex, theKey, theValue) {
                    @Override
                    public void remove() {
                        // The value is removed from the view before it is marked as removed. A
                        // failure during removal therefore leaves it unmarked.
                        ComputerView.this.removeProperty(theVertex, theKey, this);
                        this.removed = true;
                    }
                };
                this.addValue(theVertex, theKey, aProperty);
                return aProperty;
            } else {
                // A non-compute key cannot be added here; the computation may only write its
                // declared keys.
                throw GraphComputer.Exceptions.providedKeyIsNotAnElementComputeKey(theKey);
            }
        }

        /**
         * For a compute key, the list stored in the view is returned as is, or an empty list if
         * there are no values. Other keys get an immutable snapshot of the vertex's stored
         * properties.
         */
        public List<VertexProperty<?>> getProperty(final DrasatorVertex theVertex,
                                                   final String theKey) {
            return this.isComputeKey(theKey)
                   ? this.getValue(theVertex, theKey)
                   : ImmutableList.<VertexProperty<?>>builder()
                                  .addAll(Iterators.transform(theVertex._properties(theKey),
                                                              prop -> (VertexProperty<?>) prop))
                                  .build();
        }

        /**
         * Returns the stored properties for the given keys first, followed by the in-memory values
         * whose key matches. For example, a key with one stored value and two computed values
         * yields three entries.
         */
        public List<? extends Property> getProperties(final DrasatorVertex theVertex,
                                                      final String... propertyKeys) {
            // The stored properties are copied into an immutable list, so the result does not
            // depend on the backing iterator staying open.
            final Stream<? extends Property> aOrigProps = ImmutableList.copyOf(theVertex._properties(propertyKeys)).stream();
            final Stream<? extends Property> aMemProps = mComputeProperties.containsKey(theVertex)
                                                         ? mComputeProperties.get(theVertex)
                                                                             .values()
                                                                             .stream()
                                                                             .flatMap(Collection::stream)
                                                                             .filter(aProp -> ElementHelper.keyExists(aProp.key(),
                                                                                                                      propertyKeys))
                                                         : Stream.empty();
            // The concatenated stream is collected into a new list. Callers can change that list
            // without affecting the view.
            return Stream.concat(aOrigProps, aMemProps).collect(Collectors.toList());
        }

        /**
         * Only compute keys can be removed. Other keys throw the same exception as in addProperty.
         */
        public void removeProperty(final DrasatorVertex theVertex, final String theKey, final VertexProperty theProperty) {
            if (this.isComputeKey(theKey))
                this.removeValue(theVertex, theKey, theProperty);
            else
                throw GraphComputer.Exceptions.providedKeyIsNotAnElementComputeKey(theKey);
        }

        /**
         * Does nothing when the vertex or key has no entry. The value is removed by equals, and
         * empty lists and maps are left in place.
         */
        private void removeValue(final Vertex theVertex, final String theKey, final VertexProperty theProperty) {
            mComputeProperties.computeIfPresent(theVertex,
                                                (k,v) -> {
                                                    v.computeIfPresent(theKey,
                                                                  (k1, v1) -> {
                                                                      v1.remove(theProperty);
                                                                      return v1;
                                                                  });
                                                    return v;
                                                });
        }

        /**
         * computeIfAbsent and compute run atomically per key on the concurrent map. Two threads
         * adding the first value for the same vertex and key therefore end up sharing one list.
         */
        private void addValue(final Vertex theVertex, final String theKey, final VertexProperty theProperty) {
            final Map<String, List<VertexProperty<?>>> elementProperties = mComputeProperties.computeIfAbsent(theVertex,
                                                                                                               k -> Maps.newConcurrentMap());
            elementProperties.compute(theKey,
                                      (k,v) -> {
                                          if (null == v) {
                                              // The list is synchronized because different threads
                                              // can append to the same vertex and key.
                                              v = Collections.synchronizedList(Lists.newArrayList());
                                          }
                                          v.add(theProperty);
                                          return v;
                                      });
        }

        /**
         * Missing entries give an empty list without creating map entries, so reads never grow the
         * view.
         */
        private List<VertexProperty<?>> getValue(final Vertex theVertex, final String theKey) {
            return mComputeProperties
                    .getOrDefault(theVertex, Collections.emptyMap())
                    .getOrDefault(theKey, Collections.emptyList());
        }

        private boolean isComputeKey(final String theKey) {
            return mComputeKeys.contains(theKey);
        }

        /**
         * Synchronized on the view, so only one persist runs at a time. A NEW result graph is a
         * fork that gets data copied into it; otherwise values are written back unless persist is
         * NOTHING. The view is cleared in both cases.
         */
        public synchronized Graph processResultGraphPersist(final GraphComputer.ResultGraph theResultGraph,
                                                            final GraphComputer.Persist thePersist) {

            final Graph aResultGraph;

            if (theResultGraph == GraphComputer.ResultGraph.NEW) {
                // The fork points at a new random named graph. With NEW and persist NOTHING, it is
                // returned empty.
                aResultGraph = DrasatorGraph.this.forkEmpty();
                if (thePersist == GraphComputer.Persist.VERTEX_PROPERTIES) {
                    // VERTEX_PROPERTIES copies vertices only, in parallel. EDGES takes the
                    // single-threaded path that also copies edges.
                    this.copyVertexProperties(DrasatorGraph.this, (DrasatorGraph) aResultGraph);
                } else if (thePersist == GraphComputer.Persist.EDGES) {
                    // Edges are walked first, copying their endpoints. Vertices without edges
                    // are then copied on their own, so they also appear in the result graph.
                    this.copyVertexAndEdgeProperties(DrasatorGraph.this, aResultGraph);
                }
            } else {
                // With this graph as the result, only NOTHING skips writing the computed values
                // back.
                if (thePersist != GraphComputer.Persist.NOTHING) {
                    this.addPropertiesToOriginalGraph();
                }
                aResultGraph = DrasatorGraph.this;
            }

            // Clearing empties both the keys and the values. Any addProperty on this view after a
            // persist therefore throws.
            this.clear();
            return aResultGraph;
        }

        /**
         * Copies every source vertex to the destination, one task per vertex, on a fixed pool with
         * one thread per available processor. Progress is reported against the source vertex
         * count.
         */
        private void copyVertexProperties(final DrasatorGraph theSrc, final DrasatorGraph theDest) {
            final BasicThreadFactory threadFactoryWorker = new BasicThreadFactory.Builder().namingPattern("DrasatorGraph-Worker-%d").build();
            // The count is taken before copying starts and only sets the monitor's maximum.
            final long aNoVertices = theSrc.vertexCount();

            // Named threads make the copy workers easy to recognise in thread dumps.
            final ExecutorService aExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(),
                                                                                  threadFactoryWorker);

            final GraphComputerMonitor aMonitor = GraphComputerMonitor.create(ProgressMonitor.builder("Persisting Results in " + theDest.toString()).maxProgress(aNoVertices).output(System.out).build());

            aMonitor.start();

            try {
                // Waits until every vertex task has finished. Each task calls copyVertex, which
                // commits per vertex when the destination supports transactions.
                DrasatorWorkerPool.runParallelAndWait(theSrc.vertices(),
                                                     vertex -> () -> {
                                                         DrasatorGraph.copyVertex(vertex, theDest);
                                                         return null;
                                                     },
                                                     aExecutorService,
                                                     aMonitor);

                // Stop is only reached when all tasks complete; a failure skips it and goes
                // straight to the finally block.
                aMonitor.stop();
            } finally {
                // The pool is shut down on success and on failure alike, so its worker threads end
                // once the tasks are done.
                aExecutorService.shutdown();
            }
        }

        /**
         * Copies every edge together with its endpoint vertices, then every vertex that has no
         * edges. A bounded cache maps each source vertex to its copy, so an endpoint shared by
         * several edges is normally copied only once.
         */
        private void copyVertexAndEdgeProperties(final Graph theSrc, final Graph theDest) {

            // On a miss, the loader copies the source vertex into the destination. A vertex
            // evicted once the size bound is reached is loaded, and so copied, again when a later
            // edge reaches it.
            final LoadingCache<Vertex, Vertex> aDestCache = CacheBuilder.newBuilder()
                                                                        .maximumSize(DrasatorGraph.this.mComputerVertexCacheSize)
                                                                        .recordStats()
                                                                        .build(new CacheLoader<Vertex, Vertex>() {
                                                                            @Override
                                                                            public Vertex load(Vertex theSrcVertex) throws Exception {
                                                                                // The loader rejects a null source vertex before
                                                                                // copying.
                                                                                Objects.requireNonNull(theSrcVertex);
                                                                                return DrasatorGraph.copyVertex(theSrcVertex, theDest);
                                                                            }
                                                                        });

            theSrc.edges().forEachRemaining(aSrcEdge -> {

                final Vertex outVertex = aSrcEdge.outVertex();
                final Vertex inVertex = aSrcEdge.inVertex();

                final Vertex destOutVertex;
                final Vertex destInVertex;
                try {
                    // LoadingCache.get wraps a loader failure in a checked or unchecked execution
                    // exception. The catch below rethrows it and stops the edge walk.
                    destOutVertex = aDestCache.get(outVertex);
                    destInVertex = aDestCache.get(inVertex);

                    // extract edge props and add the edge
                    final Map<Object, Object> aEdgePropsMap = Maps.newHashMap();
                    aSrcEdge.properties().forEachRemaining(property -> {
                        aEdgePropsMap.put(property.key(), property.value());
                    });
                    // The assert is only evaluated when assertions are enabled. The cast below
                    // requires the destination vertex to be a DrasatorVertex.
                    assert destOutVertex != null;
                    ((DrasatorVertex) destOutVertex).addEdgeWithProperties(aSrcEdge.label(),
                                                                          destInVertex,
                                                                          aEdgePropsMap);
                } catch (Exception e) {
                    // Rethrowing inside forEachRemaining ends the walk at the first failing edge.
                    // Edges already copied stay in the destination.
                    Throwables.propagate(e);
                }
            });

            theSrc.vertices().forEachRemaining(aSrcVertex -> {
                // Checks only whether any edge exists in either direction. For example, a vertex
                // with a single self-loop was already copied with that edge and is skipped here.
                if (!aSrcVertex.edges(Direction.BOTH).hasNext()) {
                    try {
                        DrasatorGraph.copyVertex(aSrcVertex, theDest);
                    } catch (Exception e) {
                        Throwables.propagate(e);
                    }
                }
            });

            // Statistics are only read and formatted when debug logging is enabled.
            if (LOGGER.isDebugEnabled()) {
                logCacheStats(aDestCache.stats());
            }

            // Runs pending cache maintenance before the cache goes out of scope; the destination
            // graph itself is unaffected.
            aDestCache.cleanUp();
        }

        /**
         * Writes the cache's hit, miss, eviction and load figures for the copy to the debug log.
         */
        private void logCacheStats(final CacheStats theStats) {
            // Dump the Cache Stats
            LOGGER.debug("--- Copy Result Graph Cache Stats ---");
            LOGGER.debug("Hit Count: " + theStats.hitCount());
            LOGGER.debug("Hit Rate: " + theStats.hitRate());
            LOGGER.debug("Miss Count: " + theStats.missCount());
            LOGGER.debug("Miss Rate: " + theStats.missRate());
            LOGGER.debug("Eviction Count: " + theStats.evictionCount());
            // totalLoadTime is in nanoseconds, and integer division turns it into whole
            // milliseconds. For example, 2,500,000,000 ns gives 2500 ms, and 1,999,999 ns gives 1
            // ms.
            LOGGER.debug("Total loading time: " + (theStats.totalLoadTime() / 1000000) + " ms");
            LOGGER.debug("Average Load Penalty: " + theStats.averageLoadPenalty());
            LOGGER.debug("--------------");
        }

        /**
         * Writes each in-memory value back onto its vertex as a list-cardinality property,
         * together with its meta-properties.
         */
        private void addPropertiesToOriginalGraph() {
            // The graph's reference to the view is cleared before writing. This view's own maps
            // stay filled and are the source of the loop below.
            DrasatorGraph.this.dropComputerView();
            // The total vertex count only sets the progress maximum. For example, with 100
            // vertices of which 40 hold values, progress ends at 40 of 100.
            final long aNoVertices = DrasatorGraph.this.vertexCount();

            final ProgressMonitor aProgressMonitor = ProgressMonitor.builder("Persisting Results in " + DrasatorGraph.this.toString()).maxProgress(aNoVertices).output(System.out).build();
            // Progress advances once per vertex entry in the view, not once per value written.
            mComputeProperties.forEach((theElem, theProps) -> {
                theProps.forEach((theKey, theVertexProps) -> {
                    theVertexProps.forEach(vp -> {
                        // The map keys are the vertices passed to addProperty, so each key is cast
                        // back to Vertex and written through its own property call.
                        final VertexProperty<?> aNewVertexProp = ((Vertex) theElem).property(VertexProperty.Cardinality.list, vp.key(), vp.value());
                        vp.properties().forEachRemaining(prop -> aNewVertexProp.property(prop.key(), prop.value()));
                    });
                });
                aProgressMonitor.increment(1);
                aProgressMonitor.print();
            });

            // Stops the monitor once every vertex entry has been written.
            aProgressMonitor.stop();
        }

        /**
         * Called by processResultGraphPersist after either branch, so a view is emptied once it
         * has been persisted.
         */
        private void clear() {
            this.mComputeKeys.clear();
            this.mComputeProperties.clear();
        }
    }

    /**
     * @see org.apache.tinkerpop.gremlin.structure.Graph.Features.GraphFeatures
     */
    static class DrasatorGraphFeatures implements Features.GraphFeatures {
        /**
         * Built once per features object and returned by variables().
         */
        private Features.VariableFeatures variableFeatures = new DrasatorGraphVariables.Features();

        @Override
        public boolean supportsComputer() {
            // Reports computer support, matching compute() returning a DrasatorGraphComputer.
            return true;
        }

        @Override
        public Features.VariableFeatures variables() {
            return variableFeatures;
        }

        @Override
        public boolean supportsThreadedTransactions() {
            // Reports no threaded transactions, so callers following TinkerPop feature checks will
            // not ask this graph for a threaded transaction.
            return false;
        }
    }

    // Gathers the graph, vertex and edge feature objects. Each is created once per
    // DrasatorFeatures instance and returned unchanged.
    public static class DrasatorFeatures implements Features {
        private final GraphFeatures graphFeatures = new DrasatorGraphFeatures();
        private final VertexFeatures vertexFeatures = new DrasatorVertex.Features();
        private final EdgeFeatures edgeFeatures = new DrasatorEdge.Features();

        @Override
        public GraphFeatures graph() {
            return graphFeatures;
        }

        @Override
        public VertexFeatures vertex() {
            return vertexFeatures;
        }

        @Override
        public EdgeFeatures edge() {
            return edgeFeatures;
        }

        @Override
        public String toString() {
            // StringFactory renders the feature objects returned by graph(), vertex() and edge().
            return StringFactory.featureString(this);
        }
    }


    /*
     * Static methods
     */
    static Vertex copyVertex(final Vertex theOriginal,
                             final Graph theDest) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The destination must be a DrasatorGraph and the original id must be an IRI. Otherwise the
        // casts below fail, and the failure is rethrown unchecked.
        final Map<Object, Object> aVertexPropsMap = Maps.newHashMap();

        // Transaction calls are only made when the destination reports transaction support, so a
        // destination without transactions is written without them.
        final boolean aTxSupport = theDest.features()
                                          .supports(Graph.Features.GraphFeatures.class, Graph.Features.GraphFeatures.FEATURE_TRANSACTIONS);

        // add the vertex first; its properties are copied below

        try {
            if(aTxSupport) {
                // Each copied vertex gets its own read-write transaction, committed below after
                // its properties are added.
                theDest.tx().readWrite();
            }

            // The empty map means no properties are attached during creation. Reusing the
            // original's IRI gives the copy the same id in the destination's named graph.
            final Vertex aNewVertex = ((DrasatorGraph) theDest).addVertexWithProperties((IRI) theOriginal.id(),
                                                                                        theOriginal.label(),
                                                                                        aVertexPropsMap);

            // After the vertex exists, each property is added with list cardinality, so every
            // value under a key is kept, and its meta-properties are copied onto it.
            theOriginal.properties().forEachRemaining(aVertexProp -> {
                final VertexProperty<?> newVertexProperty = aNewVertex.property(VertexProperty.Cardinality.list, aVertexProp.key(), aVertexProp.value());
                aVertexProp.properties().forEachRemaining(aProp -> newVertexProperty.property(aProp.key(), aProp.value()));
            });

            if(aTxSupport) {
                // Committing per vertex means a failure after some vertices were copied leaves
                // those vertices committed in the destination.
                theDest.tx().commit();
            }

            return aNewVertex;
        } catch (Exception e) {
            // Any failure, including a failed cast or a commit error, is rethrown unchecked, so
            // callers such as the cache loader see it as an exception rather than as a null
            // result.
            Throwables.propagate(e);
        }

        return null;
    }
}
