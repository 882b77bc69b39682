/*
 * Builds a virtual graph that answers query plan nodes against a JDBC database through an Ontop
 * Quest engine, turning each node into SPARQL and each result row into a Solution. The static
 * create path reads the jdbc.* options, loads the driver, builds a data source, applies
 * credentials, and derives an OBDA model, either by direct mapping or from R2RML mappings with
 * rewritten join conditions. It then sets Quest up in virtual ABox mode. Each execute call opens
 * its own connection and statement and hands them to the returned iterator, whose close releases
 * the result set, the statement and the connection in that order. Row values are stored as ids
 * from the execution context's mapping dictionary.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.virtual.api.JoinConditionOptimizer;
import com.selrobex.drasator.virtual.api.DrasatorMappingSyntaxWriter;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;

import it.unibz.inf.ontop.model.OBDADataSource;
import it.unibz.inf.ontop.model.OBDAModel;
import it.unibz.inf.ontop.model.TupleResultSet;
import it.unibz.inf.ontop.model.impl.OBDADataFactoryImpl;
import it.unibz.inf.ontop.ontology.Ontology;
import it.unibz.inf.ontop.ontology.OntologyFactory;
import it.unibz.inf.ontop.ontology.impl.OntologyFactoryImpl;
import it.unibz.inf.ontop.owlapi.directmapping.DirectMappingEngine;
import it.unibz.inf.ontop.owlrefplatform.core.Quest;
import it.unibz.inf.ontop.owlrefplatform.core.QuestConnection;
import it.unibz.inf.ontop.owlrefplatform.core.QuestPreferences;
import it.unibz.inf.ontop.owlrefplatform.core.QuestQueryProcessor;
import it.unibz.inf.ontop.owlrefplatform.core.QuestStatement;
import it.unibz.inf.ontop.r2rml.R2RMLReader;

import java.io.StringWriter;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Value;
import org.openrdf.query.parser.ParsedQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Implementation of a Virtual Graph that makes use of the Quest query engine from ontop </p>
 * <p>
 * <p> This is the implementation that does the heavy lifting and worrying about interacting with Quest, etc. </p>
 */
public class OntopVirtualGraph extends AbstractR2RMLVirtualGraph implements ExtendedVirtualGraph {

    /**
     * Mapping of Drasator property names to the Ontop names
     */
    private static final Map<String, String> CONFIG_MAPPING
        = ImmutableMap.<String, String>builder()
        .put("jdbc.username", "databaseUsername")
        .put("jdbc.password", "databasePassword")
        .put("jdbc.url", "databaseURL")
        .put("jdbc.driver", "databaseDriver")
        .build();

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OntopVirtualGraph.class);

    /**
     * Only explain prepends this prefix before parsing, so that ':' names resolve; execute sends
     * the rendered query without it.
     */
    private static final String DEFAULT_NS = "PREFIX : <http://api.drasator.com/> ";

    /**
     * Built once by createQuest before the constructor runs, shared by every explain and execute
     * call for connections, and shut down by close.
     */
    private final Quest mQuest;


    /**
     * Private, so instances come only through create, which has already built and set up the Quest
     * engine.
     */
    private OntopVirtualGraph(String theName, Properties theOptions, Model theMappings, Quest theQuest) {
        super(theName, theOptions, theMappings);

        mQuest = theQuest;
    }

    /**
     * A node that is not already a projection is wrapped in one over all its variables, so the
     * rendered SELECT returns every variable the node binds; rendering always uses the default
     * dataset.
     */
    private String getSparqlQueryString(PlanNode theNode, PlanVarInfo theVarInfo) {
        return SPARQLRenderer.renderSelect(Plan.create(theNode instanceof ProjectionPlanNode ? theNode : PlanNodes.projection(Projection.of(theNode.getAllVars()), theNode),
                QueryDataset.DEFAULT, theVarInfo));
    }

    @Override
    public String explain(PlanNode theNode, PlanVarInfo theVarInfo) {
        final String theQueryStr = getSparqlQueryString(theNode, theVarInfo);

        // Try-with-resources closes the statement and then the connection even when parsing or SQL
        // generation fails; any exception is rethrown wrapped in a DrasatorException.
        try(final QuestConnection aConn = mQuest.getConnection();
            final QuestStatement aStmt = aConn.createStatement()) {
            QuestQueryProcessor aEngine = aStmt.questInstance.getEngine();

            ParsedQuery aQuery = aEngine.getParsedQuery(DEFAULT_NS + theQueryStr);

            // Returns the SQL Ontop would generate for the query rather than running it, passed
            // through sanitizeOntopSql.
            return R2RMLUtils.sanitizeOntopSql(aEngine.getSQL(aQuery));
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public SolutionIterator execute(final ExecutionContext theContext, final PlanVarInfo theVarInfo, final PlanNode theNode) {
        final String theQueryStr = getSparqlQueryString(theNode, theVarInfo);
        // Not opened in try-with-resources, because they must outlive this method: on success
        // their ownership passes to the returned iterator, which closes them.
        final QuestConnection aConn = mQuest.getConnection();
        final QuestStatement aStmt = aConn.createStatement();

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SPARQL Query:\n" + theQueryStr);
                // Debug logging calls explain, which opens a second connection and statement of
                // its own.
                LOGGER.debug("SQL Query:\n" + explain(theNode, theVarInfo));
            }

            // The cast relies on the query being a SELECT, which getSparqlQueryString always
            // renders.
            final TupleResultSet aRes = (TupleResultSet) aStmt.execute(theQueryStr);

            // Overrides close so that ending iteration releases all three resources; each close
            // sits in its own try, so a failure on one is only logged and the others are still
            // closed.
            return new ResultsToSolutionIterator(theContext, theVarInfo, aRes) {
                @Override
                public void close() throws OperatorException {
                    try {
                        aRes.close();
                    }
                    catch(Exception e) {
                        LOGGER.warn("Exception closing result set", e);
                    }

                    try {
                        aStmt.close();
                    }
                    catch(Exception e) {
                        LOGGER.warn("Exception closing statement", e);
                    }

                    try {
                        aConn.close();
                    }
                    catch(Exception e) {
                        LOGGER.warn("Exception closing connection", e);
                    }
                }
            };
        }
        catch (Throwable e) {
            // On any failure before the iterator is returned, the statement and connection are
            // closed here, with their close errors added as suppressed to the original, which is
            // then rethrown.
            AutoCloser.closeSuppressedBy(e, aStmt, aConn);
            throw e;
        }
    }

    @Override
    public Connection connect() {
        // Hands out a pooled SQL connection straight from Quest; closing it is the caller's job.
        return mQuest.getSQLPoolConnection();
    }

    @Override
    public VirtualGraphIterator.MaterializationContext getMatCtx(MappingDictionary theDict) {
        return new VirtualGraphIterator.MaterializationContext(null, theDict, mOptions, '"');
    }

    @Override
    public void close() throws Exception {
        // Shuts down the shared Quest engine; connections from it are not tracked here.
        mQuest.close();
    }

//==============================================================================


    private static class ResultsToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final MappingDictionary mDict;
        private final TupleResultSet mResult;
        private final PlanVarInfo mVarInfo;
        /**
         * One Solution is reused for every row: computeNext overwrites and returns the same object
         * each time, so a consumer that keeps a row must copy it before advancing.
         */
        private final Solution mSoln;

        private ResultsToSolutionIterator(ExecutionContext theExecutionContext, PlanVarInfo theVarInfo, TupleResultSet theResult) {
            mDict = theExecutionContext.getMappings();
            mVarInfo = theVarInfo;
            mResult = theResult;
            // Solution slots come from the result signature's names mapped to ids through the var
            // info, so the same mapping is used when filling each row.
            mSoln = theExecutionContext.getSolutionFactory().variables(mResult.getSignature()
                                                                           .stream()
                                                                           .map(mVarInfo::getVarId)
                                                                           .collect(Collectors.toList())).newSolution();
        }

        @Override
        public void close() throws OperatorException {
            // Closes only the result set; the anonymous subclass in execute extends this to the
            // statement and connection.
            mResult.close();
        }

        @Override
        protected Solution computeNext() throws OperatorException {
            try {
                // When nextRow reports no more rows, control falls through to endOfData, ending
                // the iteration.
                if (mResult.nextRow()) {
                    for (String aBinding : mResult.getSignature()) {
                        Value aValue = R2RMLUtils.convertOntopConstant(mResult.getConstant(aBinding));

                        // A null converted value is stored as id 0; otherwise the value is added
                        // to the dictionary and its returned id is stored. For example, with
                        // signature [x, y] and y unbound in a row, the y slot becomes 0L.
                        mSoln.set(mVarInfo.getVarId(aBinding), aValue == null ? 0L : mDict.add(aValue));
                    }

                    return mSoln;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                // Any failure, including one from conversion or the dictionary, reaches callers as
                // an OperatorException.
                throw new OperatorException(e);
            }

            return endOfData();
        }

        /**
         * Rows come back in whatever order the result set yields, so no sort order is declared to
         * downstream operators.
         */
        public SortType getSortType() {
            return SortType.UNSORTED;
        }
    }


//==============================================================================

    private static String getOptionalProperty(final String theVirtualGraph, final Properties theProperties, final String theSource) {
        return getProperty(theVirtualGraph, theProperties, theSource, false);
    }

    private static String getRequiredProperty(final String theVirtualGraph, final Properties theProperties, final String theSource) {
        return getProperty(theVirtualGraph, theProperties, theSource, true);
    }

    /**
     * A missing value is logged as a warning in both modes; required mode then throws an
     * IllegalArgumentException with the same message, while optional mode returns null. An empty
     * string counts as present.
     */
    private static String getProperty(final String theVirtualGraph, final Properties theProperties, final String theSource, final boolean theRequired) {
        String aValue = theProperties.getProperty(theSource);

        if (aValue == null) {
            String aMsg = String.format("No value provided for %s for virtual graph %s", theSource, theVirtualGraph);
            LOGGER.warn(aMsg);

            if (theRequired) {
                throw new IllegalArgumentException(aMsg);
            }
        }

        return aValue;
    }

    /**
     * Skipped when jdbc.driver is absent; a failed load is only logged, so graph creation goes on.
     */
    private static void loadJDBCDriver(final IRI theURI, final Properties theProperties) {
        final String aDriverClass = theProperties.getProperty("jdbc.driver");

        if (aDriverClass == null) {
            return;
        }

        try {
            Class.forName(aDriverClass);
        }
        catch(Exception e) {
            LOGGER.warn("Error trying to load the JDBC driver for the virtual graph " + theURI + ": " + e);
        }
    }

    private static OBDADataSource createDataSource(final String theVirtualGraph, final Properties theProperties) {
        // The data source is identified by a URI built from the name; URI.create throws
        // IllegalArgumentException if the name is not valid URI syntax.
        OBDADataSource aDataSource = OBDADataFactoryImpl.getInstance().getDataSource(URI.create(theVirtualGraph));

        // Copies each jdbc.* option that is set to its Ontop parameter name; each absent option
        // stays unset after a logged warning.
        for (Map.Entry<String, String> aEntry : CONFIG_MAPPING.entrySet()) {
            final String aSource = aEntry.getKey();
            final String aTarget = aEntry.getValue();
            final String aValue = getOptionalProperty(theVirtualGraph, theProperties, aSource);

            if (aValue != null) {
                aDataSource.setParameter(aTarget, aValue);
            }
        }

        return aDataSource;
    }

    private static Quest createQuest(final IRI theURI,
                                     final Properties theProperties,
                                     Model theMappings,
                                     final BiFunction<String, String, Optional<PasswordAuthentication>> getCredentials) throws Exception {

        // The base option, when set, replaces the graph IRI as the name used in messages, as the
        // data source URI and as the direct-mapping base.
        final String aBaseURI = theProperties.getProperty("base", theURI.stringValue());
        // A missing jdbc.url fails creation here, before any driver loading or data source setup.
        final String aConnURL = getRequiredProperty(aBaseURI, theProperties, "jdbc.url");

        loadJDBCDriver(theURI, theProperties);

        final OBDADataSource aDS = createDataSource(aBaseURI, theProperties);

        // The lookup is keyed by graph IRI and connection URL. Because it runs after
        // createDataSource, found credentials overwrite any jdbc.username and jdbc.password from
        // the options.
        Optional<PasswordAuthentication> aAuth = getCredentials.apply(theURI.stringValue(), aConnURL);

        if (aAuth.isPresent()) {
            aDS.setParameter("databaseUsername", aAuth.get().getUserName());
            aDS.setParameter("databasePassword", String.valueOf(aAuth.get().getPassword()));
        }

        final OBDAModel aModel;

        // With no mappings supplied, the OBDA model is extracted by direct mapping from the data
        // source instead of being read from R2RML.
        if (theMappings == null) {
            DirectMappingEngine dm = new DirectMappingEngine(aBaseURI.toString(), 0);

            aModel = dm.extractMappings(aDS);
        }
        else {
            // rewrite the join conditions of the R2RML mappings before Ontop reads them
            theMappings = JoinConditionOptimizer.optimizeJoinConditions(theMappings);
            final R2RMLReader reader = new R2RMLReader(theMappings);

            aModel = reader.readModel(aDS);
        }

        QuestPreferences aPrefs = new QuestPreferences();

        // ensure we're using virtual ABox mode
        aPrefs.setCurrentValueOf("org.obda.owlreformulationplatform.aboxmode", "virtual");
        // replacement of % in generated SQL is controlled by the percent.encode option, enabled by default
        aPrefs.setCurrentValueOf("org.obda.owlreformulationplatform.sqlGenerateReplace", theProperties.getProperty("percent.encode", "true"));

        OntologyFactory aOntFactory = OntologyFactoryImpl.getInstance();
        // Quest receives an ontology built from a newly created vocabulary, with nothing added to
        // it here.
        Ontology aEmptySchema = aOntFactory.createOntology(aOntFactory.createVocabulary());
        Quest aQuestInstance = new Quest(aEmptySchema, aModel, aPrefs);

        // Runs before the instance is returned, so the engine is ready when explain or execute
        // first asks it for a connection.
        aQuestInstance.setupRepository();

        // Logs the rewritten mappings, since theMappings was reassigned above; this is skipped
        // under direct mapping, where there are none.
        if (LOGGER.isDebugEnabled() && theMappings != null) {
            StringWriter sw = new StringWriter();
            new DrasatorMappingSyntaxWriter().write(theMappings, sw);

            LOGGER.debug("Mappings:\n" + sw);
        }

        return aQuestInstance;
    }

    public static OntopVirtualGraph create(final IRI aURI,
                                           final Properties theOptions,
                                           final Model theMappings,
                                           final BiFunction<String, String, Optional<PasswordAuthentication>> getCredentials) throws Exception {
        final Quest aQuest = createQuest(aURI, theOptions, theMappings, getCredentials);

        // The graph is named by the IRI's local name, and the superclass receives the mappings as
        // passed in, because the join rewrite in createQuest only reassigned its own parameter.
        return new OntopVirtualGraph(aURI.getLocalName(), theOptions, theMappings, aQuest);
    }
}
