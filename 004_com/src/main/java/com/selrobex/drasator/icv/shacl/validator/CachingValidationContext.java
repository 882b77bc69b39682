package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.QueryFactory;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.vocabs.RDF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * A validation context which re-uses the same {@link ValueNodesProvider}s, class checkers and {@link SPARQLChecker}s
 * whenever possible in order to take advantage of caching of the {@link ValueNodesProvider}/{@link SPARQLChecker} operations, if available.
 *
 */
class CachingValidationContext extends ValidationContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachingValidationContext.class);

    /**
     * The main target iteration variable.
     */
    private static final Variable TARGET = PlanBasedTargetIteration.TARGET;

    /**
     * The property path value variable.
     */
    private static final Variable VALUE = Expressions.variable(TARGET.getName() + 1);

    /**
     * The database connection.
     */
    private final ConnectableConnection mConnection;

    /**
     * The cached value nodes providers. This is used when a path expression is used several times in the shape.
     */
    private final Map<PropertyPaths.PropertyPath, ValueNodesProvider> mCachedProviders;

    /**
     * The cached class check validators.
     */
    private final Map<IRI, ClassCheckValidator> mCachedClassCheckers;

    /**
     * The cached SPARQL checkers. This is used when a query is reused in the shape.
     */
    private final Map<String, SPARQLChecker> mCachedSPARQLCheckers;

    /**
     * The local mapping dictionary.
     */
    private final MappingDictionary mDictionary;

    /**
     * The preferred index for the values iteration.
     */
    private final IndexOrder mValuesIndexOrder;

    /**
     * The raw index connection.
     */
    private final IndexConnection mIdxConn;

    /**
     * The validation query dataset.
     */
    private final QueryDataset mDataset;

    /**
     * Whether virtual graphs are involved. In this case only query-based evaluation is sound.
     */
    private final boolean mVGsInvolved;


    CachingValidationContext(final QueryFactory theQueryFactory, final Shape theShape,
                             final ViolationsCollector theCollector, final ConnectableConnection theConn,
                             final QueryDataset theDataset) {
        // createWriter is static because it runs before any field of this context is assigned; it
        // falls back to the default namespaces when the connection is not a DatabaseConnection.
        super(theQueryFactory, theShape, theCollector, createWriter(theConn));
        this.mConnection = theConn;
        this.mCachedProviders = Maps.newHashMap();
        this.mCachedClassCheckers = Maps.newHashMap();
        this.mCachedSPARQLCheckers = Maps.newHashMap();
        this.mDataset = theDataset;
        this.mVGsInvolved = QueryDataset.areVGsInvolved(Iterables.concat(theDataset.getDefaultGraphs(), theDataset.getNamedGraphs()));

        this.mIdxConn = theConn.as(IndexConnection.class).get();

        // The mappings and the index order come from one reader inside a single transaction, so
        // both reflect the same index state.
        final Pair<MappingDictionary, IndexOrder> aReaderData = IndexUtils.doInTx(this.mIdxConn, c -> {
            final IndexReader aReader = c.getReader();
            // PSOC is only the preferred order; selectOrder returns the order the scans below
            // actually use.
            return Pair.create(aReader.getMappings(), IndexOrders.selectOrder(aReader, IndexOrder.PSOC));
        });

        this.mDictionary = aReaderData.first;
        this.mValuesIndexOrder = aReaderData.second;
    }

    private static TurtleValueWriter createWriter(final ConnectableConnection theConn) {
        Iterable<Namespace> aNamespaces = theConn.as(DatabaseConnection.class)
                .map(DatabaseConnection::getNamespaces)
                .orElse(Namespaces.DEFAULT);

        return new TurtleValueWriter(aNamespaces, Options.of(WriterOptions.PRETTY_PRINT, true));
    }

    /**
     * Child contexts share the four cache maps by reference, so equal paths, classes and query
     * strings are built once across all nested shapes. close() on any context that shares them
     * closes every cached entry.
     */
    private CachingValidationContext(final CachingValidationContext theContext, final Shape theNewShape, final ViolationsCollector theCollector) {
        super(theContext, theNewShape, theCollector);
        this.mConnection = theContext.mConnection;
        this.mCachedProviders = theContext.mCachedProviders;
        this.mCachedClassCheckers = theContext.mCachedClassCheckers;
        this.mCachedSPARQLCheckers = theContext.mCachedSPARQLCheckers;
        this.mIdxConn = theContext.mIdxConn;
        this.mDictionary = theContext.mDictionary;
        this.mValuesIndexOrder = theContext.mValuesIndexOrder;
        this.mDataset = theContext.mDataset;
        this.mVGsInvolved = theContext.mVGsInvolved;
    }

    @Override
    public void close() {
        // The first failing close stops the loop, so later entries stay open. A DrasatorException
        // is rethrown as is and anything else is wrapped.
        try {
            this.mCachedProviders.values().forEach(ValueNodesProvider::close);
            this.mCachedClassCheckers.values().forEach(ClassCheckValidator::close);
            this.mCachedSPARQLCheckers.values().forEach(SPARQLChecker::close);
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public CachingValidationContext newContext(final Shape theShape, final ViolationsCollector theCollector) {
        return new CachingValidationContext(this, theShape, theCollector);
    }

    @Override
    public ClassCheckValidator getClassChecker(final IRI cls) {
        // This checker never enters the cache, so close() on this context does not close it.
        if (this.mVGsInvolved) { // in case of VGs, only query based evaluation is sound
            return new QueryBasedClassCheckValidator(this.mConnection, this.mDataset, cls);
        }

        // Every outcome is cached per class IRI, including the owl:Thing, owl:Nothing and
        // forNothing cases.
        ClassCheckValidator aValidator = this.mCachedClassCheckers.get(cls);
        if (aValidator == null) {
            // check the special cases for owl:{Thing, Nothing}
            if (cls.equals(OWL.THING)) {
                aValidator = ClassCheckValidator.forThing();
            }
            else if (cls.equals(OWL.NOTHING)) {
                aValidator = ClassCheckValidator.forNothing();
            }
            else {
                // get the internal ID of the class to check
                final long aClassID = this.mDictionary.getID(cls);
                if(aClassID == -3L) {
                    // non-local values cannot have instances in the local database
                    aValidator = ClassCheckValidator.forNothing();
                }
                else {
                    // Without reasoning, one scan over all rdf:type triples sorted on the target
                    // is shared. The class ID passed to the validator selects the matching
                    // objects, and the scan object stays the VALUE variable.
                    if (this.isReasoning()) {
                        aValidator = getInferredClassChecker(Expressions.constant(cls, aClassID));
                    }
                    else {
                        final ScanNode aClassScan = PlanNodes.scan()
                                .subject(TARGET)
                                .predicate(Expressions.constant(RDF.TYPE, this.mDictionary.getID(RDF.TYPE)))
                                .object(VALUE)
                                .order(this.mValuesIndexOrder)
                                .sort(TARGET.getName())
                                .build();

                        final ExecutionContext aExecCxt = this.createExecutionContext(aClassScan);

                        // The cast requires the translated scan to be a SkippingIterator; any
                        // other iterator throws ClassCastException here.
                        aValidator = new SHACLClassCheckValidator(aClassID,
                                new ReusableValueNodesIterator(TARGET.getName(), VALUE.getName(), this.mDictionary,
                                        (SkippingIterator) aExecCxt.translate(aExecCxt.getPlan()), aExecCxt.getSolutionFactory()),
                                aExecCxt);
                    }
                }
            }
            this.mCachedClassCheckers.put(cls, aValidator);
        }
        return aValidator;
    }

    /**
     * Create a reusable class checker against an inferred class.
     *
     * @param theClass	the class to check
     */
    private ClassCheckValidator getInferredClassChecker(final Constant theClass) {
        // build a plan to check the available ?target rdf:type class

        final ScanNode aClassScan = PlanNodes.scan()
                .subject(TARGET)
                .predicate(Expressions.constant(RDF.TYPE, this.mDictionary.getID(RDF.TYPE)))
                .object(theClass)
                .build();

        // This is reached only when reasoning is enabled, so rewrite always runs the optimization
        // pipeline here.
        final Plan aRewritten = this.rewrite(aClassScan, PlanVarInfo.create(aClassScan));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rewritten query plan for sh:class checking:\n{}", new ExplainRenderer().render(aRewritten));
        }

        final ExecutionContext aExecCxt = this.createExecutionContext(aRewritten);

        return new PlanBasedClassCheckValidator(PlanBasedTargetIteration.TARGET.getName(), aExecCxt);
    }

    @Override
    SPARQLChecker getSPARQLChecker(final String theQueryString) {
        try {
            if (this.mVGsInvolved) { // in case of VGs, only query based evaluation is sound
                return new QueryBasedSPARQLValidator(this.mConnection, this.mDataset, theQueryString);
            }

            SPARQLChecker aChecker = this.mCachedSPARQLCheckers.get(theQueryString);
            if (aChecker == null) {
                Plan aPlan = PlanContext.create().planFor(theQueryString);

                // The query keeps its own declared dataset only when this context validates
                // against ALL_LOCAL. In every other case the context dataset replaces it (a query
                // without FROM clauses is planned over the DEFAULT dataset).
                if (! this.mDataset.equals(QueryDataset.ALL_LOCAL) || aPlan.getQueryDataset().equals(QueryDataset.DEFAULT)) {
                    aPlan = Plan.create(aPlan.getNode(), this.mDataset, aPlan.getVarInfo());
                }

                aChecker = new PlanBasedSPARQLChecker(this.createExecutionContext(aPlan));

                // Checkers are keyed by the exact query text, so equivalent queries written
                // differently each get their own checker.
                this.mCachedSPARQLCheckers.put(theQueryString, aChecker);
            }

            return aChecker;
        } catch (QueryParseException | PlanException e) {
            // Parse and planning failures are not cached, so an invalid query is parsed again on
            // every call and yields a new unsupported checker.
            return SPARQLChecker.unsupported(e.getMessage());
        }
    }

    @Override
    public ValueNodesProvider getValueNodesProvider(final PropertyPaths.PropertyPath thePath) {
        if (this.mVGsInvolved) { // in case of VGs, only query based evaluation is sound
            return new QueryBasedValueNodesProvider(this.mConnection, this.mDataset, thePath);
        }

        // A provider is built once per distinct path and is closed only by close().
        ValueNodesProvider aProvider = this.mCachedProviders.get(thePath);
        if (aProvider == null) {
            aProvider = createValueNodesProvider(thePath);
            this.mCachedProviders.put(thePath, aProvider);
        }
        return aProvider;
    }

    private boolean isReasoning() {
        return this.mConnection.getQueryRewritings().contains("reasoning.rewrite");
    }

    private ExecutionContext createExecutionContext(final PlanNode theRoot) {
        return this.createExecutionContext(Plan.create(theRoot, this.mDataset));
    }

    private ExecutionContext createExecutionContext(final Plan thePlan) {
        // Constants get dictionary IDs before execution, and the active-graph cache uses the plan's own dataset, which may differ from this
        // context's dataset for SPARQL checkers.
        return ExecutionContext.builder(this.mConnection,
                        AssignConstantIds.assign(thePlan, this.mDictionary))
                .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
                .build();
    }

    /**
     * Create a {@link ValueNodesProvider} for the given path, re-using the scan iterator directly if the rewritten plan
     * is a scan sorted compatibly with the target variable, otherwise falling back to a plan based provider.
     */
    private ValueNodesProvider createValueNodesProvider(final PropertyPaths.PropertyPath thePath) {
        final PlanNode aInitialPath = createPathPlan(thePath); // the initial path PlanNode
        final PlanVarInfo aPathVarInfo = PlanVarInfo.create(aInitialPath); // var info for initial path PlanNode
        final Plan aPathPlan = this.rewrite(aInitialPath, aPathVarInfo);

        if (LOGGER.isDebugEnabled()) {// debug logging
            LOGGER.debug("Rewritten query plan for sh:path {} checking:\n{}", thePath,
                    new ExplainRenderer().render(aPathPlan));
        }

        final PlanNode aPathRoot = aPathPlan.getNode();
        final ExecutionContext aExecCxt = this.createExecutionContext(aPathPlan);

        // The scan iterator is reused directly only when the rewritten root is still a scan with a
        // fixed sort compatible with the target. Anything else, such as a reasoning rewrite or a
        // composite path, gets a plan-based provider.
        if(aPathRoot instanceof ScanNode &&
                aPathRoot.getSortType().isFixed() &&
                aPathRoot.getSortType().isCompatible(TARGET.getName())) {
            // reuse scan iterator by casting
            return new ReusableValueNodesIterator(TARGET.getName(), VALUE.getName(), this.mDictionary,
                    (SkippingIterator) aExecCxt.translate(aExecCxt.getPlan()),
                    aExecCxt.getSolutionFactory());
        }
        else
            return new PlanBasedValueNodesProvider(TARGET.getName(), VALUE.getName(), aExecCxt);
    }

    /**
     * Rewrite the given plan, subject to reasoning and planning optimizations.
     */
    private Plan rewrite(final PlanNode thePath, final PlanVarInfo theVarInfo) {
        final Plan aPlan = Plan.create(thePath, this.mDataset, theVarInfo);

        // Without reasoning the plan is returned exactly as built, with no optimization.
        if (! this.isReasoning()) {
            return aPlan;
        }

        // rewrite the path, if needed
        final ExecutionContext aExecCxt = ExecutionContext.create(this.mConnection, aPlan);
        final OptimizationContext aContext = OptimizationContext.builder(aExecCxt.getReader(), aPlan.getVarInfo(), aExecCxt.getCachedActiveGraph())
                .connection(this.mConnection)
                .build();
        final PlanProfile aProfile = PlanProfileChecker.getPlanProfile(thePath, this.mConnection);
        final OptimizationPipeline.OptimizationPipelineBuilder aPipelineBuilder = OptimizationPipeline.forProfile(aProfile);

        // The connection must add its own optimizations before build(); afterwards the pipeline is
        // fixed.
        this.mConnection.optimize(aPipelineBuilder);

        final OptimizationPipeline aPipeline = aPipelineBuilder.build();
        final OptimizationResult aOptResult = aPipeline.execute(aPlan, aContext);

        return aOptResult.getPlan();
    }

    /**
     * Create a plan for the given property path expression.
     */
    private PlanNode createPathPlan(final PropertyPaths.PropertyPath thePath) {
        return createPathPlan(thePath, TARGET, VALUE);
    }

    /**
     * Create a plan for the given property path expression.
     */
    private PlanNode createPathPlan(final PropertyPaths.PropertyPath thePath, final Variable theTarget, final Variable theValue) {
        if (thePath instanceof PropertyPaths.PredicatePath) {
            final IRI aPredicate = ((PropertyPaths.PredicatePath) thePath).getPredicate();
            return PlanNodes.scan()
                    .subject(theTarget)
                    .predicate(Expressions.constant(aPredicate, this.mDictionary.getID(aPredicate)))
                    .object(theValue)
                    .order(this.mValuesIndexOrder)
                    .sort(theTarget.getName())
                    .build();
        } else if (thePath instanceof PropertyPaths.InversePath) {
            // Inverse swaps the roles of the two variables, so a predicate scan built from it has
            // the original value as subject and is sorted on that variable.
            return createPathPlan(((PropertyPaths.InversePath) thePath).getPath(), theValue, theTarget);
        } else if (thePath instanceof PropertyPaths.ZeroOrMorePath) {
            final PlanNode aPathNode = createPathPlan(((PropertyPaths.ZeroOrMorePath) thePath).getPath(), theTarget, theValue);
            // minLength 0 also yields each start node paired with itself.
            return PlanNodes.propertyPath()
                    .pathStart(theTarget)
                    .pathEnd(theValue)
                    .minLength(0)
                    .path(aPathNode)
                    .build();
        } else if (thePath instanceof PropertyPaths.OneOrMorePath) {
            final PlanNode aPathNode = createPathPlan(((PropertyPaths.UnaryPath) thePath).getPath(), theTarget, theValue);
            return PlanNodes.propertyPath()
                    .pathStart(theTarget)
                    .pathEnd(theValue)
                    .minLength(1)
                    .path(aPathNode)
                    .build();
        } else if (thePath instanceof PropertyPaths.ZeroOrOnePath) {
            // The left branch binds the value to the target itself, giving the zero-length match;
            // the right branch is a single step.
            final PlanNode aPathNode = createPathPlan(((PropertyPaths.UnaryPath) thePath).getPath(), theTarget, theValue);
            return PlanNodes.union()
                    .left(PlanNodes.bind()
                    .arg(PlanNodes.singleton())
                    .bindTo(theValue.getName(), theTarget)
                    .build())
                    .right(aPathNode)
                    .build();
        } else if (thePath instanceof PropertyPaths.SequencePath) {
            final ScopeNode.ScopeNodeBuilder aScope = PlanNodes.scope();
            // Intermediate variables start above both endpoints. With target 5 and value 6, a
            // three-step sequence joins 5→7, 7→8 and 8→6.
            int aObjVar = Math.max(theTarget.getName(), theValue.getName()) + 1;
            int aSubjVar = theTarget.getName();
            final List<PropertyPaths.PropertyPath> aPaths = ((PropertyPaths.SequencePath) thePath).getPaths();
            for (int i = 0; i < aPaths.size(); i++) {
                aScope.join(createPathPlan(aPaths.get(i), Expressions.variable(aSubjVar),
                        (i == (aPaths.size() - 1)) ? theValue
                                : Expressions.variable(aObjVar)));
                aSubjVar = aObjVar;
                aObjVar++;
            }
            return aScope.build();
        } else if (thePath instanceof PropertyPaths.AlternativePath) {
            // An empty alternative list leaves this null, and null is returned.
            PlanNode aUnionNode = null;
            for (PropertyPaths.PropertyPath aPath : ((PropertyPaths.AlternativePath) thePath).getPaths()) {
                final PlanNode aPathNode = createPathPlan(aPath, theTarget, theValue);
                // Unions nest to the left: a|b|c becomes union(union(a, b), c).
                aUnionNode = aUnionNode == null ? aPathNode : PlanNodes.union(aUnionNode, aPathNode);
            }
            return aUnionNode;
        }

        // Any path kind not handled above ends here.
        throw new IllegalArgumentException("Unrecognized path expression: " + thePath);
    }
}
