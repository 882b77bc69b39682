/*
 * Turns parsed SPARQL queries and updates into Plan trees. The public createPlan methods dispatch
 * on the operation type. Read queries go through PlanBuilder, which resolves the dataset to sorted
 * graph ID arrays with initializeDatasetGraphs and walks the algebra with the SPARQL11 visitor.
 * Updates walk each UpdateExpr with UpdateToPlanNode, which reuses SPARQL11 for a Modify WHERE
 * clause. Both visitors extend AbstractAlgebraToPlanNode, which holds the variable info, the index
 * reader, the graph ID arrays and the node left by the last visit. Graph URIs pass through the
 * context's GraphFilter for the action type before they are mapped to IDs, and update templates
 * are checked for write access.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.openrdf.query.util.DescribeVisitor;
import com.selrobex.common.openrdf.util.GraphBuildingRDFHandler;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUpdateDataBlockParser;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorVersion;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.StaticDescribeStrategy;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.optimizer.BindFlattenVisitor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.util.RenameBNodesAndConvertLiterals;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.SESAME;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.Add;
import org.openrdf.query.algebra.AggregateOperator;
import org.openrdf.query.algebra.ArbitraryLengthPath;
import org.openrdf.query.algebra.Avg;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.BinaryTupleOperator;
import org.openrdf.query.algebra.BindingSetAssignment;
import org.openrdf.query.algebra.Clear;
import org.openrdf.query.algebra.Copy;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Create;
import org.openrdf.query.algebra.CustomAggregate;
import org.openrdf.query.algebra.DeleteData;
import org.openrdf.query.algebra.DescribeOperator;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupConcat;
import org.openrdf.query.algebra.GroupElem;
import org.openrdf.query.algebra.InsertData;
import org.openrdf.query.algebra.Intersection;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.Load;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.Modify;
import org.openrdf.query.algebra.Move;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryModelNode;
import org.openrdf.query.algebra.QueryModelVisitor;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Sample;
import org.openrdf.query.algebra.Service;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Sum;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.UpdateExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.ZeroLengthPath;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedOperation;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedUpdate;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p>Creates {@link Plan}s from SPARQL queries and updates.</p>
 *
 */
public enum PlanGenerator {
    /**
     * The single constant of the enum; all state here is in static final fields, so every plan is
     * built through this one instance.
     */
    Instance;

    /**
     * Names of the four fixed output variables. Modify templates and DESCRIBE results are
     * projected onto them; the update path adds them to the variable info when missing, and the
     * describe node and template projection look them up by these names.
     */
    public static final String SUBJECT = "subject";
    public static final String PREDICATE = "predicate";
    public static final String OBJECT = "object";
    public static final String CONTEXT = "context";

    /**
     * The one resource whose DESCRIBE, when it is the only resource described, is answered by
     * StaticDescribeStrategy instead of the index (see isEasterEggDescribe).
     */
    private static final URI DRASATOR = Values.uri("tag:drasator");

    /**
     * Wildcard graph URI. In computeDatasetGraphIDs a permitted ANY maps to ID 0, and a denied ANY
     * expands to every graph the filter allows. initializeDatasetGraphs uses it as the named-graph
     * set when no dataset is given.
     */
    private static final URI ANY = Values.uri("tag:drasator:api:context:any");

    /**
     * Builds one update plan node per UpdateExpr and chains them in order under the update's
     * namespaces. The variable info is carried from expression to expression: each Modify extends
     * the info built so far, and the info left after the last expression is attached to the plan.
     * An expression whose visitor leaves no node is dropped from the sequence. Security and plan
     * exceptions pass through with their own type; any other exception is wrapped in a
     * PlanException.
     */
    public Plan createPlan(PlanContext theContext, ParsedUpdate theParsedUpdate) throws PlanException, DrasatorSecurityException {
        Namespaces aNamespaces = DrasatorValueFactory.instance().createNamespaces(Iterables.transform(theParsedUpdate.getNamespaces().entrySet(), Namespaces.TO_NAMESPACE));
        List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(theParsedUpdate.getUpdateExprs().size());

        // Starts with no variables; only Modify expressions add any, so a sequence of graph
        // operations keeps this empty info.
        PlanVarInfo aVarInfo = PlanVarInfo.builder().build();

        // True only for the first expression, which may use the single-context probe in
        // initializeDatasetGraphs. After the first pass it is false, so every later expression
        // without a dataset gets the ANY named graph.
        boolean aFixedNamedGraphs = true;
        for (UpdateExpr aExpr : theParsedUpdate.getUpdateExprs()) {
            Dataset aDataset = theParsedUpdate.getDatasetMapping().get(aExpr);
            // Resolved for WRITE access, so graphs the filter denies are dropped from both the
            // default-graph and named-graph arrays before planning.
            Pair<long[], long[]> aGraphs = initializeDatasetGraphs(theContext, aDataset, aFixedNamedGraphs, ActionType.WRITE);
            aFixedNamedGraphs = false;

            try {
                // Runs before the variable info is built, so the info builder and the plan visitor
                // both walk the rewritten tree.
                aExpr.visit(new RenameBNodesAndConvertLiterals());

                TupleExprVarInfoBuilder aVarInfoBuilder = new TupleExprVarInfoBuilder(aExpr instanceof Modify);

                if (aExpr instanceof Modify) {
                    Modify aModify = (Modify) aExpr;

                    // Seeded with the info from earlier expressions, so variables already assigned
                    // there are still known while this Modify is added.
                    final PlanVarInfo.Builder aBuilder = PlanVarInfo.builder(aVarInfo);

                    // Subject, predicate and object are always needed, because
                    // tupleExprToProjection maps the terms of every template statement onto them.
                    if (!aBuilder.doesVarExist(SUBJECT)) {
                        aBuilder.addToProjection(aBuilder.addVar(SUBJECT));
                    }
                    if (!aBuilder.doesVarExist(PREDICATE)) {
                        aBuilder.addToProjection(aBuilder.addVar(PREDICATE));
                    }
                    if (!aBuilder.doesVarExist(OBJECT)) {
                        aBuilder.addToProjection(aBuilder.addVar(OBJECT));
                    }

                    // CONTEXT is added only when some statement pattern in the Modify has a
                    // context var; the check inside the visitor keeps several graph patterns from
                    // adding it twice.
                    if (!aBuilder.doesVarExist(CONTEXT)) {
                        aModify.visit(new QueryModelVisitorBase<Exception>() {
                            @Override
                            public void meet(StatementPattern node) throws Exception {
                                if (node.getContextVar() != null && !aBuilder.doesVarExist(CONTEXT)) {
                                    aBuilder.addToProjection(aBuilder.addVar(CONTEXT));
                                }
                            }
                        });
                    }

                    // The templates are read with BGPs treated as projections and the WHERE clause
                    // without; the flag is switched back before the WHERE walk so the two clauses
                    // are not read the same way.
                    aVarInfoBuilder.setTreatBGPsAsProjections(true);
                    // Insert and delete templates are each optional, so a DELETE-only or
                    // INSERT-only Modify has one of them null.
                    if (aModify.getInsertExpr() != null) {
                        aVarInfoBuilder.buildInfo(aModify.getInsertExpr(), aBuilder);
                    }
                    if (aModify.getDeleteExpr() != null) {
                        aVarInfoBuilder.buildInfo(aModify.getDeleteExpr(), aBuilder);
                    }

                    aVarInfoBuilder.setTreatBGPsAsProjections(false);
                    aVarInfoBuilder.buildInfo(aModify.getWhereExpr(), aBuilder);

                    // Only a Modify replaces the accumulated info; every other update kind keeps
                    // the one from earlier expressions.
                    aVarInfo = aBuilder.build();
                }

                // Each expression gets its own visitor holding this expression's graph IDs and
                // dataset; after the visit the result is read back from it.
                UpdateToPlanNode aUpdateToPlanNode = new UpdateToPlanNode(theContext, aVarInfo, aGraphs.first, aGraphs.second, aDataset);
                aExpr.visit(aUpdateToPlanNode);
                // The cast holds for every meet method in UpdateToPlanNode except Modify, whose
                // node comes from UpdatePlanNodes.modify(); an unsupported operator never reaches
                // this line because meetNode throws.
                UpdatePlanNode aUpdatePlanNode = (UpdatePlanNode)aUpdateToPlanNode.getNode();

                if (aUpdatePlanNode != null) {
                    aUpdates.add(aUpdatePlanNode);
                }
            }
            catch (Exception e) {
                // Authorization and plan errors keep their type so callers can tell them apart
                // from the generic wrapper below.
                Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
                Throwables.propagateIfInstanceOf(e, PlanException.class);

                throw new PlanException("There was an exception creating a Plan from the update operation", e);
            }
        }

        // The variable info attached is the one left after the last Modify, covering every
        // variable of the whole sequence.
        return Plan.create(UpdatePlanNodes.updateSequence(aNamespaces, aUpdates), aVarInfo);
    }

    /**
     * Merges two ascending graph ID arrays into one ascending array with no duplicates, in the
     * manner of a merge-sort merge step. On equal heads the named array's value is taken, and a
     * value equal to the last one written is skipped, so both inputs must already be sorted for
     * duplicates to be removed. Reaching either wildcard ID ends the merge with the matching
     * wildcard array. Example: {-1, 5, 9} and {5, 7} give {-1, 5, 7, 9}; {3} and {0, 4} compare 3
     * with 0, take 0 and return ID.ALL_NAMED_GRAPHS.
     */
    static long[] mergeSortedUnique(long[] theDefaultGraphs, long[] theNamedGraphs) {
        int pos = 0;

        int posD = 0, posN = 0;
        boolean allowDef = posD < theDefaultGraphs.length;
        boolean allowNam = posN < theNamedGraphs.length;
        boolean keepGoing = allowDef || allowNam;
        // Both inputs empty: nothing to merge, so an empty array is returned without allocating
        // the worst-case buffer.
        if (!keepGoing) {
            return new long[0];
        }
        // worst case, we're all full of disjoint graphs
        long[] mergedGraphs = new long[theDefaultGraphs.length + theNamedGraphs.length];

        // toCopy holds the head chosen in each round; lastCopy remembers the last value written,
        // for duplicate skipping.
        long toCopy = 0;
        long lastCopy = Long.MIN_VALUE;
        for (; keepGoing; keepGoing = allowDef || allowNam) {
            // While both arrays have elements the smaller head is taken; once one runs out the
            // other is drained in order.
            if (allowDef && allowNam) {
                if (theDefaultGraphs[posD] < theNamedGraphs[posN]) {
                    toCopy = theDefaultGraphs[posD++];
                } else {
                    toCopy = theNamedGraphs[posN++];
                }
            } else {
                if (allowDef) {
                    toCopy = theDefaultGraphs[posD++];
                } else {
                    toCopy = theNamedGraphs[posN++];
                }
            }

            // a wildcard graph ID (-2 for all graphs, 0 for all named graphs) covers every other graph
            if (toCopy == -2L) {
                return ID.ALL_GRAPHS;
            }
            if (toCopy == 0L) {
                return ID.ALL_NAMED_GRAPHS;
            }
            //all values guaranteed above here.
            if (pos == 0 || toCopy != lastCopy) {
                mergedGraphs[pos++] = toCopy;
                lastCopy = toCopy;
            }
            // Recomputed after each step; the loop header re-tests them to decide whether to
            // continue.
            allowDef = posD < theDefaultGraphs.length;
            allowNam = posN < theNamedGraphs.length;
        }

        // The buffer is trimmed only when duplicates were skipped; otherwise it is returned as is.
        return pos == mergedGraphs.length ? mergedGraphs : Arrays.copyOf(mergedGraphs, pos);
    }

    /**
     * Dispatches on the query kind. A dataset given with the query replaces the one carried by the
     * parsed operation before planning: for updates every UpdateExpr is remapped to it through
     * getDatasetMapping(), for index queries it is set on the parsed query. Any other Query type
     * fails with a PlanException.
     */
    public Plan createPlan(PlanContext thePlanContext, Query<?> theQuery) throws PlanException, DrasatorSecurityException {
        if (theQuery instanceof UpdateQuery) {
            final ParsedUpdate aParsedUpdate = (ParsedUpdate) theQuery.getParsedOperation();

            // check if an external dataset has been provided, overriding what's provided in-query
            if (theQuery.getDataset() != Datasets.NO_DATASET) {
                // The new mapping is built in a separate map and then swapped in, so the map is
                // not changed while its entries are being iterated.
                Map<UpdateExpr, Dataset> aNewMapping = Maps.newHashMap();
                for (Map.Entry<UpdateExpr, Dataset> aEntry : aParsedUpdate.getDatasetMapping().entrySet()) {
                    aNewMapping.put(aEntry.getKey(), theQuery.getDataset());
                }
                aParsedUpdate.getDatasetMapping().clear();
                aParsedUpdate.getDatasetMapping().putAll(aNewMapping);
            }

            return createPlan(thePlanContext, aParsedUpdate);
        }
        else if (theQuery instanceof IndexQuery) {
            final ParsedQuery aParsedQuery = (ParsedQuery) ((IndexQuery) theQuery).getParsedOperation();

            // check if an external dataset has been provided, overriding what's provided in-query
            if (theQuery.getDataset() != Datasets.NO_DATASET) {
                aParsedQuery.setDataset(theQuery.getDataset());
            }

            return createPlan(thePlanContext, aParsedQuery);
        }
        else {
            throw new PlanException("Unsupported query type");
        }
    }

    /**
     * Routes on the runtime type; anything that is not a ParsedUpdate is cast to ParsedQuery.
     */
    public Plan createPlan(PlanContext thePlanContext, ParsedOperation theQuery) throws PlanException, DrasatorSecurityException {
        if (theQuery instanceof ParsedUpdate) {
            return createPlan(thePlanContext, (ParsedUpdate) theQuery);
        }
        else {
            return createPlan(thePlanContext, (ParsedQuery) theQuery);
        }
    }

    /**
     * Plans a read query: rewrites blank nodes and literals, builds variable info from the
     * rewritten tree, resolves the dataset for READ access, then visits the tree. Every exception
     * other than PlanException is wrapped in a PlanException.
     */
    private Plan createPlan(PlanContext theContext, ParsedQuery theQuery) throws PlanException {
        try {
            Dataset aDataset = theQuery.getDataset();

            TupleExpr aExpr = theQuery.getTupleExpr();

            aExpr.visit(new RenameBNodesAndConvertLiterals());

            TupleExprVarInfoBuilder aVarInfoBuilder = new TupleExprVarInfoBuilder();

            PlanVarInfo aVarInfo = aVarInfoBuilder.buildInfo(aExpr);

            PlanBuilder aBuilder = new PlanBuilder(theContext, aVarInfo, aDataset, ActionType.READ);

            return aBuilder.build(aExpr);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, PlanException.class);

            throw new PlanException("There was an error while creating a new query plan", e);
        }
    }

    /**
     * True only when the DESCRIBE names exactly one resource and that resource is tag:drasator.
     * Resources are collected from SameTerm tests against the describe variable and from constant
     * extension elements. Any failure during the walk counts as false.
     */
    private static boolean isEasterEggDescribe(TupleExpr theExpr) {
        final Set<Value> aDescribedResources = Sets.newHashSet();

        try {
            theExpr.visit(new QueryModelVisitorBase<Exception>() {
                @Override
                public void meet(SameTerm node) throws Exception {
                    // we want to make sure that the describe variable from the ResourceDescribeIteration is present
                    // and each time it is, grab the resource int the other arg of the same term and stuff it into the resources set
                    if (node.getLeftArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) node.getLeftArg()).getName()) && node.getRightArg() instanceof ValueConstant) {
                        aDescribedResources.add(((ValueConstant) node.getRightArg()).getValue());
                    }
                    else if (node.getRightArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) node.getRightArg()).getName()) && node.getLeftArg() instanceof ValueConstant) {
                        aDescribedResources.add(((ValueConstant) node.getLeftArg()).getValue());
                    }

                    // Recursion into the node's children stops once two resources are known,
                    // because the answer is already false.
                    if (aDescribedResources.size() <= 1) {
                        super.meet(node);
                    }
                }

                public void meet(final ExtensionElem node) throws Exception {
                    //if the ExtensionElem is about the drasator describe term
                    //then there is no other possible way for the described resource to be represented
                    //as this requires a join, which drasator describe bottoms out before.
                    //by doing this, we don't have to do too much work to pull the values out of the sameterm
                    //AND, we avoid the case when someone does a query like:
                    //
                    // describe <s> <p> <o> .
                    //
                    //and why?
                    //because there is no join there.
                    //and so we wouldn't come across the sameterm expressions we're looking for
                    //without having to do more work.
                    if (node.getExpr() instanceof ValueConstant) {
                        ValueConstant aConst = (ValueConstant) node.getExpr();
                        aDescribedResources.add(aConst.getValue());
                    }
                }
            });

            // A DESCRIBE that yields no constant at all leaves the set empty and so returns false.
            return aDescribedResources.size() == 1 && aDescribedResources.iterator().next().equals(DRASATOR);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Resolves graph URIs to an ascending array of dictionary IDs that theAction may touch. A URI
     * the filter allows is kept as is; a denied ANY or Contexts.ALL expands to every graph the
     * filter allows; a denied Contexts.NAMED expands to the allowed graphs that are not the
     * default graph; any other denied URI is dropped. The kept URIs are then mapped: ALL returns
     * ID.ALL_GRAPHS at once, DEFAULT and SESAME.NIL become -1, ANY becomes 0, NAMED returns every
     * positive context ID in the index, and dictionary misses are skipped.
     */
    public static long[] computeDatasetGraphIDs(IndexReader theReader, Set<URI> theGraphs, GraphFilter theFilter, ActionType theAction) {
        ImmutableSet.Builder<URI> aBuilder = ImmutableSet.builder();

        for (URI aURI : theGraphs) {
            if (theFilter.canAccess(theAction, aURI)) {
                aBuilder.add(aURI);
            }
            else if (ANY.equals(aURI) || Contexts.ALL.equals(aURI)) {
                aBuilder.addAll(theFilter.hasAccessTo(theAction));
            }
            else if (Contexts.NAMED.equals(aURI)) {
                aBuilder.addAll(Iterables.filter(theFilter.hasAccessTo(theAction), Predicates.not(Contexts.isDefaultGraph())));
            }
        }

        ImmutableSet<URI> aGraphs = aBuilder.build();

        MappingDictionary aDict = theReader.getMappings();
        int aGraphCount = aGraphs == null ? 0 : aGraphs.size();

        // Nothing accessible gives ID.NO_GRAPHS without any dictionary lookups.
        if (aGraphCount == 0) {
            return ID.NO_GRAPHS;
        }

        // Sized for one ID per kept URI; trimmed below when unknown graphs are skipped.
        long[] namedGraphs = new long[aGraphCount];
        int aMappedCount = 0;

        for (URI aGraph : aGraphs) {
            long aGraphID;

            // ALL short-circuits even when other graphs were already mapped, since it stands for
            // every graph.
            if (Contexts.ALL.equals(aGraph)) {
                return ID.ALL_GRAPHS;
            }

            if (Contexts.DEFAULT.equals(aGraph)) {
                aGraphID = -1L;
            }
            else if (ANY.equals(aGraph)) {
                aGraphID = 0L;
            }
            else if (Contexts.NAMED.equals(aGraph)) {
                // scan the context index for every named graph
                int aInitialCapacity = Ints.saturatedCast(theReader.getContextIndex().size());
                LongArrayList aList = new LongArrayList(aInitialCapacity);
                Iterator<ContextCount> aIter = theReader.getContextIndex().iterator();
                while (aIter.hasNext()) {
                    long aContext = aIter.next().getContext();
                    // Only IDs above zero are kept, which leaves out the default graph (-1) and
                    // the wildcard IDs 0 and -2.
                    if (aContext > 0L) {
                        aList.add(aContext);
                    }
                }

                // Returned in the context index's iteration order, skipping the sort at the end;
                // it replaces anything mapped before this URI.
                namedGraphs = aList.toArray();
                return namedGraphs;
            }
            else {
                // SESAME.NIL is mapped to the same ID as the default graph.
                if (aGraph.equals(SESAME.NIL)) {
                    aGraphID = -1L;
                } else {
                    aGraphID = aDict.getID(aGraph);
                    // graph not known to the dictionary
                    if (aGraphID == -3L) {
                        continue;
                    }
                }
            }

            namedGraphs[aMappedCount++] = aGraphID;
        }

        // Trimmed only when some URIs were skipped as unknown, so the sort below never sees unused
        // zero slots.
        if (aMappedCount < aGraphCount) {
            namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
        }

        // Sorted so getActiveGraph can binary-search it and mergeSortedUnique can merge it.
        Arrays.sort(namedGraphs);

        return namedGraphs;
    }

    /**
     * Returns the default-graph IDs first and the named-graph IDs second. Without a dataset one is
     * built: named graphs are ANY unless the index reports the default graph (-1) as its single
     * context, and default graphs are Contexts.ALL when QUERY_ALL_GRAPHS is set, else
     * Contexts.DEFAULT. The single-context probe runs only when theFixedNamedGraphs is set;
     * otherwise -3 is used, which never equals -1, so ANY is always added.
     */
    private static Pair<long[], long[]> initializeDatasetGraphs(PlanContext thePlanContext, Dataset theDataset, boolean theFixedNamedGraphs, ActionType theActionType) {
        final IndexReader aReader = thePlanContext.reader();

        Dataset aDataset = theDataset;

        if (aDataset == null) {
            ImmutableDataset.ImmutableDatasetBuilder aBuilder = ImmutableDataset.builder();

            long aSingleContext = theFixedNamedGraphs ? aReader.getContextIndex().getSingleContext() : -3L;

            // named graphs default to any graph unless the single context is the default graph
            if (aSingleContext != -1L) {
                aBuilder.namedGraphs(ANY);
            }

            // the default graph alone is queried unless all graphs are to be queried
            if (thePlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
                aBuilder.defaultGraphs(Contexts.ALL);
            }
            else {
                aBuilder.defaultGraphs(Contexts.DEFAULT);
            }

            aDataset = aBuilder.build();
        }

        // Both halves of the dataset are checked against the same filter and action, so a graph
        // denied for the action is absent from both arrays.
        long[] aNamedGraphs = computeDatasetGraphIDs(aReader, aDataset.getNamedGraphs(), thePlanContext.filter(), theActionType);
        long[] aDefaultGraphs = computeDatasetGraphIDs(aReader, aDataset.getDefaultGraphs(), thePlanContext.filter(), theActionType);

        return Pair.create(aDefaultGraphs, aNamedGraphs);
    }

    /**
     * Plans one read query. The constructor resolves the dataset's graph IDs once; build visits a
     * tuple expression with a fresh SPARQL11 visitor and then runs the post-passes in a fixed
     * order: property functions, bind flattening, root cost, scan sort types.
     */
    public final class PlanBuilder {
        private final PlanContext mPlanContext;
        /**
         * The IDs for the default graphs
         */
        private long[] mDefaultGraphs;

        /**
         * The IDs for the named graphs
         */
        private long[] mNamedGraphs;
        private final PlanVarInfo mNewVarInfo;

        public PlanBuilder(PlanContext thePlanContext, PlanVarInfo theInfo, Dataset theDataset, ActionType theActionType) {
            mPlanContext = thePlanContext;
            mNewVarInfo = theInfo;

            // theFixedNamedGraphs is true here, so a store whose single context is the default
            // graph gets no ANY named graph when the query names no dataset.
            Pair<long[], long[]> aGraphs = initializeDatasetGraphs(mPlanContext, theDataset, true, theActionType);

            mDefaultGraphs = aGraphs.first;
            mNamedGraphs = aGraphs.second;
        }

        public Plan build(TupleExpr theExpr) throws Exception {
            // Each call creates its own visitor, so the node and projection state of one build
            // never leak into another.
            SPARQL11 aPlanBuilder = new SPARQL11(mPlanContext, mNewVarInfo, mDefaultGraphs, mNamedGraphs);

            theExpr.visit(aPlanBuilder);

            PlanNode aNode = aPlanBuilder.getNode();

            // apply property functions
            aNode = PropertyFunctions.Instance.apply(aNode);

            // rewrite bind expressions with no children directly as a constant expression
            aNode = BindFlattenVisitor.flatten(aNode);

            // mark the root cost as unknown, then stick in scan sort types
            aNode.setCost(Double.MAX_VALUE);

            // Scan sort types are set last, on the tree already rewritten by the passes above,
            // starting with no ordering information.
            aNode = PlanUtil.initScanSortTypes(aNode, PlanUtil.NO_INFO, mPlanContext.reader());

            return Plan.create(aNode, mNewVarInfo);
        }
    }

    /**
     * Maps one SPARQL update operator to an update plan node stored in mNode. Graph management
     * operators carry graph URIs resolved by context; INSERT DATA and DELETE DATA parse their data
     * block into a graph; Modify builds template projections plus a WHERE plan with SPARQL11. Any
     * operator without its own meet method reaches meetNode and fails with a PlanException.
     */
    private static final class UpdateToPlanNode extends AbstractAlgebraToPlanNode {
        private final Dataset mDataset;

        private UpdateToPlanNode(PlanContext theContext, PlanVarInfo theVarInfo, long[] theDefaultGraphs, long[] theNamedGraphs, Dataset theDataset) {
            super(theContext, theVarInfo, theDefaultGraphs, theNamedGraphs);

            // A missing dataset becomes NO_DATASET, so the Modify and data-block nodes never
            // receive null.
            mDataset = theDataset != null ? theDataset : Datasets.NO_DATASET;
        }

        public void meet(Add node) throws Exception {
            // Add, Copy, Create, Load and Move use the one-argument context, so a missing graph
            // means the default graph.
            URI aSrcGraph = (URI) context(node.getSourceGraph());
            URI aDestGraph = (URI) context(node.getDestinationGraph());

            mNode = UpdatePlanNodes.add()
                    .silent(node.isSilent())
                    .source(aSrcGraph)
                    .destination(aDestGraph)
                    .build();
        }

        private Value context(final ValueConstant theValueConstant) {
            return context(theValueConstant, null, false);
        }

        /**
         * Resolves an optional graph constant to a URI. A constant yields its value. Without one,
         * the scope picks DEFAULT or NAMED; other scopes, or no scope, fall through to the last
         * line, where CLEAR means every graph and anything else the default graph. Example: Clear
         * with neither graph nor scope gives Contexts.ALL, Add with no source gives
         * Contexts.DEFAULT.
         */
        private Value context(final ValueConstant theValueConstant, final StatementPattern.Scope theScope, boolean theClear) {
            if (theValueConstant == null) {
                if (theScope != null) {
                    switch(theScope) {
                        case DEFAULT_CONTEXTS:
                            return Contexts.DEFAULT;
                        case NAMED_CONTEXTS:
                            return Contexts.NAMED;
                    }
                }
                return theClear ? Contexts.ALL : Contexts.DEFAULT;
            }

            return theValueConstant.getValue();
        }

        public void meet(Clear node) throws Exception {
            // CLEAR is the only caller passing scope and the clear flag, so only it can resolve to
            // NAMED or ALL.
            URI aGraph = (URI) context(node.getGraph(), node.getScope(), true);

            mNode = UpdatePlanNodes.clear()
                    .silent(node.isSilent())
                    .source(aGraph)
                    .build();
        }

        public void meet(Copy node) throws Exception {
            mNode = UpdatePlanNodes.copy()
                    .silent(node.isSilent())
                    .source((Resource) context(node.getSourceGraph()))
                    .destination((Resource) context(node.getDestinationGraph()))
                    .build();
        }

        public void meet(Create node) throws Exception {
            mNode = UpdatePlanNodes.create()
                    .silent(node.isSilent())
                    .source((Resource) context(node.getGraph()))
                    .build();
        }

        /**
         * Blank nodes are rejected in the DELETE DATA block and allowed in INSERT DATA; strict
         * parsing and blank-node ID preservation come from the plan context flags.
         */
        public void meet(DeleteData node) throws Exception {
            mNode = UpdatePlanNodes.delete(
                    dataBlockToGraph(node.getDataBlock(),
                                     false,
                                     mPlanContext.is(Plans.STRICT_PARSING),
                                     mPlanContext.is(Plans.PRESERVE_BNODE_IDS)),
                    mDataset);
        }

        public void meet(InsertData node) throws Exception {
            mNode = UpdatePlanNodes.insert(
                    dataBlockToGraph(node.getDataBlock(),
                            true,
                            mPlanContext.is(Plans.STRICT_PARSING),
                            mPlanContext.is(Plans.PRESERVE_BNODE_IDS)),
                    mDataset);
        }

        /**
         * The loaded source becomes the node's source and the target graph, or the default graph
         * when none is named, its destination.
         */
        public void meet(Load node) throws Exception {
            mNode = UpdatePlanNodes.load()
                    .silent(node.isSilent())
                    .source((Resource) context(node.getSource()))
                    .destination((Resource) context(node.getGraph()))
                    .build();
        }

        /**
         * Builds the delete and insert templates as projections, either of which may be null, so
         * authorization failures in the templates surface before the WHERE clause is planned. The
         * WHERE clause is planned by a new SPARQL11 sharing this visitor's variable info and graph
         * IDs, and gets property functions and bind flattening as a read query does, but not the
         * root cost or scan sort pass of PlanBuilder.build.
         */
        public void meet(Modify node) throws Exception {
            MappingDictionary aDict = mReader.getMappings();

            ProjectionPlanNode aInsertProjection = tupleExprToProjection(node.getInsertExpr(), mDataset, aDict);
            ProjectionPlanNode aDeleteProjection = tupleExprToProjection(node.getDeleteExpr(), mDataset, aDict);

            SPARQL11 aSPARQL = new SPARQL11(mPlanContext, mVarInfo, mDefaultGraphs, mNamedGraphs);

            node.getWhereExpr().visit(aSPARQL);

            PlanNode aWhereClause = aSPARQL.getNode();

            aWhereClause = PropertyFunctions.Instance.apply(aWhereClause);
            aWhereClause = BindFlattenVisitor.flatten(aWhereClause);

            mNode = UpdatePlanNodes.modify()
                    .delete(aDeleteProjection)
                    .insert(aInsertProjection)
                    .where(aWhereClause)
                    .dataset(mDataset)
                    .build();
        }

        /**
         * Reverse mapping for graph IDs: -1 gives the default graph, -2 the ANY URI, and any other
         * ID is looked up in the dictionary and cast to URI.
         */
        private static URI mapGraphID(MappingDictionary theDict, long theGraphID) {
            if (theGraphID == -1L) {
                return Contexts.DEFAULT;
            }
            else if (theGraphID == -2L) {
                return ANY;
            }

            return (URI) theDict.getValue(theGraphID);
        }

        /**
         * Collects each statement pattern of a template, checking write access for each, then
         * turns each pattern into one ProjectionExpression mapping its subject, predicate, object
         * and context terms onto the four fixed variables. Constant terms and anonymous variables
         * are bound by one shared bind node over a singleton; with nothing to bind the projection
         * sits directly on a singleton. A null template gives null, which the Modify node takes as
         * an absent clause.
         */
        private ProjectionPlanNode tupleExprToProjection(TupleExpr theTupleExpr, final Dataset theDataset, final MappingDictionary theDict) throws DrasatorAuthorizationException, PlanException {
            if (theTupleExpr == null) {
                return null;
            }

            final List<StatementPattern> aStmts = Lists.newArrayList();

            final GraphFilter aGraphFilter = mPlanContext.filter();

            try {
                theTupleExpr.visit(new QueryModelVisitorBase<Exception>() {
                    @Override
                    public void meet(StatementPattern node) throws Exception {
                        boolean canAccess = true;

                        // a statement with an explicit graph needs write access to that graph
                        if (node.getContextVar() != null && node.getContextVar().hasValue()) {
                            if (!aGraphFilter.canAccess(ActionType.WRITE, (URI) node.getContextVar().getValue())) {
                                canAccess = false;
                            }
                        } else {
                            // Used only when the dataset lists no graphs at all; QUERY_ALL_GRAPHS
                            // widens the implied target to every graph.
                            URI aDefaultGraph = mPlanContext.is(Plans.QUERY_ALL_GRAPHS) ? Contexts.ALL : Contexts.DEFAULT;

                            // otherwise every graph of the dataset has to be writable
                            if (!mDataset.getDefaultGraphs().isEmpty() || !mDataset.getNamedGraphs().isEmpty()) {
                                for (URI aURI : Iterables.concat(mDataset.getDefaultGraphs(), mDataset.getNamedGraphs())) {
                                    if (!aGraphFilter.canAccess(ActionType.WRITE, aURI)) {
                                        canAccess = false;
                                        break;
                                    }
                                }
                            } else {
                                // if no graphs are specified then the implied default graph is used
                                canAccess = aGraphFilter.canAccess(ActionType.WRITE, aDefaultGraph);
                            }

                            // The dataset's default insert graph and default remove graphs must
                            // also be writable, and are checked only if everything before passed.
                            if (canAccess && theDataset.getDefaultInsertGraph() != null) {
                                canAccess = aGraphFilter.canAccess(ActionType.WRITE, theDataset.getDefaultInsertGraph());
                            }

                            if (canAccess && !theDataset.getDefaultRemoveGraphs().isEmpty()) {

                                for (URI aURI : theDataset.getDefaultRemoveGraphs()) {
                                    if (!aGraphFilter.canAccess(ActionType.WRITE, aURI)) {
                                        canAccess = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // One denied pattern fails the whole template; the patterns collected so
                        // far are discarded with it.
                        if (!canAccess) {
                            throw new DrasatorAuthorizationException("User can't modify some of the graphs in the query");
                        }

                        aStmts.add(node);
                    }
                });
            }
            catch (Exception e) {
                // Authorization failures keep their type; any other error from the walk becomes a
                // PlanException.
                Throwables.propagateIfInstanceOf(e, DrasatorAuthorizationException.class);

                throw new PlanException("There was an error collecting statements from the algebra", e);
            }

            Projection.Builder aBuilder = Projection.builder();

            final BindPlanNode.BindPlanNodeBuilder aBindPlanNodeBuilder = PlanNodes.bind();

            // Each pattern gives its own expression in the projection, so a template of three
            // triples outputs three subject/predicate/object/context rows per solution.
            for (StatementPattern aStmtPattern : aStmts) {
                ProjectionExpression.Builder aExprBuilder = ProjectionExpression.builder();
                addVarToProjection(aStmtPattern.getSubjectVar(), SUBJECT, aBindPlanNodeBuilder, aExprBuilder);
                addVarToProjection(aStmtPattern.getPredicateVar(), PREDICATE, aBindPlanNodeBuilder, aExprBuilder);
                addVarToProjection(aStmtPattern.getObjectVar(), OBJECT, aBindPlanNodeBuilder, aExprBuilder);
                addVarToProjection(aStmtPattern.getContextVar(), CONTEXT, aBindPlanNodeBuilder, aExprBuilder);

                aBuilder.add(aExprBuilder.build());
            }

            return PlanNodes.projection(aBuilder.build(),
                    aBindPlanNodeBuilder.getBindings().isEmpty() ? PlanNodes.singleton() : aBindPlanNodeBuilder.arg(PlanNodes.singleton()).build());
        }

        /**
         * Maps one template term onto its fixed output variable. A constant is bound to the term's
         * own variable ID as a constant expression with its dictionary ID, using the graph rules
         * of getID for the context term; an anonymous variable is bound to a BNodeFunction; a
         * named variable is taken from the WHERE solution. A null term, such as an absent context,
         * adds nothing to the row.
         */
        private void addVarToProjection(Var theVar, String theName, BindPlanNode.BindPlanNodeBuilder theBindPlanNodeBuilder, ProjectionExpression.Builder theExprBuilder) {
            if (theVar == null) {
                return;
            }

            int aVarId = mVarInfo.getVarId(theVar.getName());

            if (theVar.hasValue()) {
                // For the context term, Contexts.ALL and Contexts.DEFAULT map to -2 and -1 instead
                // of a dictionary entry.
                theBindPlanNodeBuilder.bindTo(aVarId, Expressions.constant(theVar.getValue(), getID(theVar.getValue(), CONTEXT.equals(theName))));
            }
            else if (theVar.isAnonymous()) {
                theBindPlanNodeBuilder.bindTo(aVarId, new BNodeFunction());
            }

            theExprBuilder.add(aVarId, mVarInfo.getVarId(theName));
        }

        public void meet(Move node) throws Exception {
            // Source and destination are resolved again for the builder below, with the same
            // result as these locals.
            URI aSrcGraph = (URI) context(node.getSourceGraph());
            URI aDestGraph = (URI) context(node.getDestinationGraph());

            mNode = UpdatePlanNodes.move()
                    .silent(node.isSilent())
                    .source((Resource)context(node.getSourceGraph()))
                    .destination((Resource)context(node.getDestinationGraph()))
                    .build();
        }

        /**
         * The base visitor routes every meet without an override here, so any update operator not
         * handled above fails with the node text in the message.
         */
        @Override
        protected void meetNode(QueryModelNode node) throws Exception {
            throw new PlanException("Unsupported update operator: " + node);
        }

        /**
         * Parses the text of an INSERT DATA or DELETE DATA block into a context-aware graph
         * through a data-block parser whose handler adds each parsed statement to the graph.
         * Relative IRIs resolve against the tag:drasator:api: base. Read, parse and handler
         * failures each become a PlanException carrying the underlying message.
         */
        private static Graph dataBlockToGraph(String theExpr, boolean theBNodesLegal, boolean theStrict, boolean thePreserveBNodes) throws PlanException, DrasatorAuthorizationException {
            final Graph aGraph = Graphs.contextGraph();
            final SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();

            aBlockParser.setAllowBlankNodes(theBNodesLegal);
            aBlockParser.setRDFHandler(new GraphBuildingRDFHandler(aGraph));
            aBlockParser.setParserConfig(ParserConfigs.getDefaultParserConfig("tag:drasator:api:", theStrict, thePreserveBNodes));
            try {
                aBlockParser.parse(new StringReader(theExpr), "tag:drasator:api:");
            }
            catch (IOException e) {
                throw new PlanException("Unexpected error reading from an update data block: " + e.getMessage(), e);
            }
            catch (RDFParseException e) {
                throw new PlanException("Data block for update operation could not be parsed: " + e.getMessage(), e);
            }
            catch (RDFHandlerException e) {
                throw new PlanException("Data block for update operation could not be parsed: " + e.getMessage(), e);
            }

            return aGraph;
        }
    }

    /**
     * A query algebra visitor that leaves its result in getNode once the visit is done.
     */
    public interface AlgebraToPlanNode extends QueryModelVisitor<Exception> {
        public PlanNode getNode();
    }

    /**
     * Shared state of the algebra visitors. Each meet method writes its result to mNode, and a
     * child is planned by visiting it and reading mNode, so the field always holds the node of the
     * most recently visited subtree. The graph ID arrays are the sorted default and named graphs
     * this visitor scopes its patterns to.
     */
    private abstract static class AbstractAlgebraToPlanNode extends QueryModelVisitorBase<Exception> implements AlgebraToPlanNode {

        protected final PlanVarInfo mVarInfo;
        protected final PlanContext mPlanContext;
        protected PlanNode mNode;
        protected final IndexReader mReader;
        protected final long[] mDefaultGraphs;
        protected final long[] mNamedGraphs;

        private AbstractAlgebraToPlanNode(PlanContext thePlanContext, PlanVarInfo theVarInfo, long[] theDefaultGraphs, long[] theNamedGraphs) {
            mPlanContext = thePlanContext;
            mReader = thePlanContext.reader();
            mVarInfo = theVarInfo;
            mDefaultGraphs = theDefaultGraphs;
            mNamedGraphs = theNamedGraphs;
        }

        public PlanNode getNode() {
            return mNode;
        }

        /**
         * Turns an algebra Var into a QueryTerm. Null stays null. A bound var becomes a constant
         * with its ID from getID, inlined under its variable ID when the var info knows the name;
         * a variable ID of -1 gives a plain constant. An unbound var becomes a variable term by
         * ID. Example: var x bound to <a>, with x at ID 3 in the var info, gives
         * Variables.inline(3, <a>, id of <a>).
         */
        protected QueryTerm createVariable(Var theVar, boolean theGraphVar) {
            if (theVar == null) {
                return null;
            }
            else if (theVar.hasValue()) {
                int name = mVarInfo.getVarId(theVar.getName());

                long id = getID(theVar.getValue(), theGraphVar);

                return name == -1 ? Variables.of(theVar.getValue(), id) : Variables.inline(name, theVar.getValue(), id);
            }
            else {
                return Variables.of(mVarInfo.getVarId(theVar.getName()));
            }
        }

        /**
         * In graph positions Contexts.ALL maps to -2 and Contexts.DEFAULT to -1 without touching
         * the dictionary; every other value goes through the dictionary's add, whose return value
         * is used as the ID.
         */
        protected long getID(Value theValue, boolean theGraphVar) {
            if (theGraphVar) {
                if (theValue.equals(Contexts.ALL)) {
                    return -2L;
                }
                else if (theValue.equals(Contexts.DEFAULT)) {
                    return -1L;
                }
            }

            return mReader.getMappings().add(theValue);
        }

        protected QueryTerm createVariable(Var theVar) {
            return createVariable(theVar, false);
        }

        protected QueryTerm createGraphVariable(Var theVar) {
            return createVariable(theVar, true);
        }
    }

    /**
     * Turns read-query algebra into plan nodes. Each meet plans its children through
     * createPlanNode and then builds its own node into mNode. mProjection remembers the latest
     * projection, so an Extension below it that holds aggregates can group by the projected
     * variables.
     */
    private static final class SPARQL11 extends AbstractAlgebraToPlanNode {
        private Projection mProjection = null;

        private SPARQL11(PlanContext thePlanContext, PlanVarInfo theVarInfo, long[] theDefaultGraphs, long[] theNamedGraphs) {
            super(thePlanContext, theVarInfo, theDefaultGraphs, theNamedGraphs);
        }

        /**
         * A DESCRIBE of tag:drasator alone answers with fixed triples over a single empty solution.
         * Any other DESCRIBE describes the results of its argument.
         */
        public void meet(DescribeOperator theOperator) throws Exception {
            DescribePlanNode.DescribePlanNodeBuilder aBuilder;
            //we check to see if the describe is the easter egg describe
            //if it is, we use the static strategy which spits back like completely hard coded triples
            //otherwise, we go on like usual
            if (isEasterEggDescribe(theOperator.getArg())) {
                aBuilder = PlanNodes.describe(PlanNodes.singleton())
                                    .using(new StaticDescribeStrategy(DrasatorVersion.about()));
            }
            else {
                aBuilder = PlanNodes.describe(createPlanNode(theOperator.getArg()))
                                    .using(DefaultDescribeStrategy.Instance);
            }

            //make sure to pull from both the default and named graphs
            long[] aGraphs = mergeSortedUnique(mDefaultGraphs, mNamedGraphs);

            // With no graph in either dataset part the whole DESCRIBE is empty; otherwise its
            // triples are written to the four fixed variables over the merged graph IDs.
            mNode = aGraphs.length > 0 ? aBuilder.vars(mVarInfo.getVarId(SUBJECT),
                                                      mVarInfo.getVarId(PREDICATE),
                                                      mVarInfo.getVarId(OBJECT),
                                                      mVarInfo.getVarId(CONTEXT))
                                         .activeGraph(aGraphs).build() :
                                         PlanNodes.empty();
        }

        /**
         * Groups the child plan by the grouping variables and computes each GroupElem's aggregate
         * into the variable named by that element. Names are mapped to IDs, and negative IDs are
         * dropped from the grouping set. Example: GROUP BY ?g with COUNT(?x) AS ?c gives by
         * {id(g)} and aggregates {id(c) -> count(?x)}.
         */
        public void meet(Group theGroup) throws Exception {
            Set<Integer> aGroupVars = Sets.newHashSet(Iterables.transform(theGroup.getGroupBindingNames(),
                                                                          PlanUtil.nameToIndex(mVarInfo)));

            //Aggregate Expressions shouldn't allow group bind vars
            aGroupVars = Sets.newHashSet(Iterables.filter(aGroupVars, new Predicate<Integer>() {
                @Override
                public boolean apply(Integer theIndex) {
                    return theIndex >= 0; //not inlined
                }
            }));

            Map<Integer, Aggregate> aAggs = Maps.newHashMap();

            for (GroupElem aGroupElem : theGroup.getGroupElements()) {
                AggregateOperator aAgg = aGroupElem.getOperator();
                String aBindVar = aGroupElem.getName();

                // A fresh converter per element, because it keeps the function it last built in a
                // field.
                Aggregate aAggFunc = new ValueExprToAggregate().getAggregateFunction(aAgg);

                aAggs.put(mVarInfo.getVarId(aBindVar), aAggFunc);
            }

            mNode = PlanNodes.group()
                             .arg(createPlanNode(theGroup.getArg()))
                             .by(aGroupVars)
                             .withAggregates(aAggs)
                             .build();
        }

        /**
         * Converts one aggregate operator into an Aggregate. Built-in aggregates convert their
         * argument with ValueExprToExpression and use a null constant when there is none. Function
         * calls and custom aggregates are looked up in FunctionRegistry and must resolve to an
         * Aggregate. A node with no matching meet leaves mFunction null, which
         * getAggregateFunction reports as a PlanException.
         */
        private class ValueExprToAggregate extends QueryModelVisitorBase<Exception> {
            private Aggregate mFunction;

            public Aggregate getAggregateFunction(ValueExpr theExpr) throws Exception {
                theExpr.visit(this);
                if (mFunction == null) {
                    throw new PlanException("Unknown or invalid aggregate function: " + theExpr);
                }

                return mFunction;
            }


            @Override
            public void meet(Avg node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);

                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);
                mFunction = Aggregates.avg(aProvider, node.isDistinct());
            }

            @Override
            public void meet(Count node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);
                // No argument means COUNT(*), so the asterisk expression stands in for it.
                aProvider = (aProvider != null) ? aProvider : Expressions.asterick();
                mFunction = Aggregates.count(aProvider, node.isDistinct());
            }

            @Override
            public void meet(GroupConcat node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                        node.getArg(),
                        mVarInfo);

                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);

                Expression aSepProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                        node.getSeparator(),
                        mVarInfo);

                // Without a separator expression a single space is used, the SPARQL default for
                // GROUP_CONCAT.
                aSepProvider = (aSepProvider != null) ? aSepProvider : Expressions.constant(" ");

                mFunction = Aggregates.groupConcat(aSepProvider, aProvider, node.isDistinct());
            }

            @Override
            public void meet(Min node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);
                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);
                mFunction = Aggregates.min(aProvider, node.isDistinct());
            }

            @Override
            public void meet(Max node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);
                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);
                mFunction = Aggregates.max(aProvider, node.isDistinct());
            }

            @Override
            public void meet(Sample node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);
                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);
                mFunction = Aggregates.sample(aProvider, node.isDistinct());
            }

            @Override
            public void meet(Sum node) throws Exception {
                Expression aProvider = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                            node.getArg(),
                                                                            mVarInfo);
                aProvider = (aProvider != null) ? aProvider : Expressions.constant((Value)null);
                mFunction = Aggregates.sum(aProvider, node.isDistinct());
            }

            @Override
            public void meet(FunctionCall node) throws Exception {
                // Arguments are converted in order; the registry chooses the function from the URI
                // together with these expressions.
                List<Expression> aArgs = Lists.newArrayList();
                for(ValueExpr aExpr : node.getArgs()) {
                    aArgs.add(ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                   aExpr,
                                                                   mVarInfo));
                }

                // Attempt to create a valid aggregate value function out of the name
                if (aArgs.isEmpty()) {
                    // An empty argument list is padded with one null constant before the lookup.
                    aArgs.add(Expressions.constant((Value)null)); //no argument
                }

                Function aFunc = FunctionRegistry.Instance.get(node.getURI(), aArgs);

                if (!(aFunc instanceof Aggregate)) {
                    throw new PlanException("Aggregate expected but " + aFunc + " found.");
                }

                mFunction = (Aggregate) aFunc;
            }

            @Override
            public void meetOther(QueryModelNode theNode) throws Exception {
                if (theNode instanceof CustomAggregate) {
                    CustomAggregate aAgg = (CustomAggregate) theNode;

                    // The custom aggregate is looked up by URI alone; its distinct flag and
                    // converted arguments are then set on the object the registry returned.
                    Function aFunc = FunctionRegistry.Instance.get(aAgg.getURI());

                    if (aFunc == null) {
                        throw new PlanException("Custom aggregate '" + aAgg.getURI() + "' not found.");
                    }

                    if (!(aFunc instanceof Aggregate)) {
                        throw new PlanException("'" + aAgg.getURI() + "' is not an aggregate function.");
                    }

                    Aggregate aAggregate = (Aggregate) aFunc;
                    List<Expression> aArgs = Lists.newArrayList();
                    for(ValueExpr aExpr : aAgg.getArgs()) {
                        aArgs.add(ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                aExpr,
                                mVarInfo));
                    }
                    aAggregate.setDistinct(aAgg.isDistinct());
                    aAggregate.setArgs(aArgs);
                    mFunction = aAggregate;
                }
            }
        }

        public void meet(Difference theDifference) throws Exception {
            // SPARQL MINUS becomes a minus node with the left argument planned before the right.
            mNode =  PlanNodes.minus()
                              .left(createPlanNode(theDifference.getLeftArg()))
                              .right(createPlanNode(theDifference.getRightArg()))
                              .build();

        }

        public void meet(GroupElem theGroupElem) throws Exception {
            // Group elements are handled only inside meet(Group), so visiting one on its own
            // throws.
            throw new AssertionError();
        }

        public void meet(Intersection theIntersection) throws Exception {
            throw new UnsupportedOperationException();
        }

        /**
         * Plans one triple pattern as an SPO-ordered scan. A constant literal subject gives an
         * empty plan at once. The active graphs come from getActiveGraph, and none gives an empty
         * plan. When exactly one concrete graph remains, its URI is bound into the context term:
         * inlined into a context variable, or as a plain constant otherwise. Example: named graphs
         * {12} and GRAPH ?g binds ?g to the graph with ID 12 inside the scan.
         */
        @Override
        public void meet(StatementPattern thePattern) throws Exception {
            QueryTerm aSubject = createVariable(thePattern.getSubjectVar());
            QueryTerm aPredicate = createVariable(thePattern.getPredicateVar());
            QueryTerm aObject = createVariable(thePattern.getObjectVar());
            QueryTerm aContext = createGraphVariable(thePattern.getContextVar());

            MappingDictionary aMappings = mReader.getMappings();

            // if the subject is a constant literal it can't possibly match anything
            if (aSubject.isConstant() && aSubject.getValue() instanceof Literal) {
                mNode = PlanNodes.empty();
                return;
            }

            long[] aActiveGraphs = getActiveGraph(thePattern.getScope(), aContext);

            if (aActiveGraphs.length == 0) {
                mNode = PlanNodes.empty();
                return;
            }

            if (aActiveGraphs.length == 1) {
                long aGraphID = aActiveGraphs[0];
                // a single concrete named graph is bound directly into the context
                if (aGraphID != -1L && aGraphID != -3L && !ID.isWildcard(aGraphID)) {
                    Value aContextURI = aMappings.getValue(aActiveGraphs[0]);

                    if (aContext != null && aContext.isVariable()) {
                        aContext = Variables.inline(aContext.getName(), aContextURI, aActiveGraphs[0]);
                    }
                    else {
                        aContext = Variables.of(aContextURI, aActiveGraphs[0]);
                    }
                }
            }

            mNode = PlanNodes.scan()
                             .order(IndexOrder.SPO)
                             .bgp(aSubject,
                                  aPredicate,
                                  aObject,
                                  aContext)
                             .activeGraph(aActiveGraphs)
                             .build();
        }

        /**
         * Picks the named-graph IDs for NAMED_CONTEXTS scope and the default-graph IDs otherwise.
         * A constant context narrows this to its own ID when that ID is in the chosen array, or
         * the array is a wildcard, and to ID.NO_GRAPHS otherwise. Example: named {4, 9} with GRAPH
         * <g> where <g> is ID 9 gives {9}; if <g> is ID 7 it gives no graphs. The binary search
         * relies on the arrays being sorted.
         */
        private long[] getActiveGraph(final StatementPattern.Scope theScope, QueryTerm theContext) {
            boolean aQueryNamedContexts = theScope == StatementPattern.Scope.NAMED_CONTEXTS;

            long[] aNamedGraphs = aQueryNamedContexts ? mNamedGraphs : mDefaultGraphs;

            if (theContext != null && theContext.isConstant()) {
                long aStmtContext = theContext.getIndex();

                // check if this context is even in the list of accessible contexts
                if (!ID.isWildcard(aNamedGraphs) && Arrays.binarySearch(aNamedGraphs, aStmtContext) < 0) {
                    aNamedGraphs = ID.NO_GRAPHS;
                }
                else {
                    aNamedGraphs = new long[] {aStmtContext };
                }
            }

            return aNamedGraphs;
        }

        public void meet(LeftJoin theJoin) throws Exception {
            // OPTIONAL becomes a left-outer loop join whose constraint is the LeftJoin condition,
            // when present.
            mNode = createJoin(theJoin, true, theJoin.getCondition());
        }

        public void meet(Join theJoin) throws Exception {
            mNode = createJoin(theJoin, false, null);
        }

        public void meet(SingletonSet theSingletonSet) throws Exception {
            mNode = PlanNodes.singleton();
        }

        /**
         * The condition converter gets this visitor through a supplier; meet(Exists) throws, so
         * EXISTS is reached only through the converter and never by walking the tree here.
         */
        public void meet(Filter theFilter) throws Exception {
            mNode = PlanNodes.filter(ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                          theFilter.getCondition(),
                                                                          mVarInfo,
                                                                          Suppliers.ofInstance(this)),
                                     createPlanNode(theFilter.getArg()));
        }

        /**
         * Each ORDER BY key is converted to an expression and wrapped as ascending or descending,
         * keeping the query's key order.
         */
        public void meet(Order theOrder) throws Exception {
            List<OrderBy> aOrder = Lists.newArrayListWithExpectedSize(theOrder.getElements().size());
            for (OrderElem aElem : theOrder.getElements()) {
                Expression aExpr = ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                        aElem.getExpr(),
                                                                        mVarInfo);

                aOrder.add(aElem.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
            }

            mNode = PlanNodes.order()
                             .orderBy(aOrder)
                             .arg(createPlanNode(theOrder.getArg()))
                             .build();
        }

        public void meet(Union theUnion) throws Exception {
            mNode = PlanNodes.union(createPlanNode(theUnion.getLeftArg()),
                                    createPlanNode(theUnion.getRightArg()));
        }

        /**
         * Both join kinds become loop joins. The left argument is planned before the right,
         * because each createPlanNode call overwrites mNode.
         */
        private PlanNode createJoin(BinaryTupleOperator theJoin, boolean theIsOuter, ValueExpr theExpr) throws Exception {
            // convert the binary operator into a loop join
            return PlanNodes.join()
                            .outer(theIsOuter ? OuterType.LeftOuter : OuterType.None)
                            .constraint(theExpr != null ? ValueExprToExpression.Instance.createExpression(mReader.getMappings(),
                                                                                                          theExpr,
                                                                                                          mVarInfo,
                                                                                                          Suppliers.ofInstance(this)) : null )
                            .left(createPlanNode(theJoin.getLeftArg()))
                            .right(createPlanNode(theJoin.getRightArg()))
                            .loop()
                            .build();
        }

        /**
         * Visits the subtree and returns the node it left in mNode; the caller has to take the
         * result before the next visit overwrites it.
         */
        private PlanNode createPlanNode(TupleExpr theExpr) throws Exception {
            theExpr.visit(this);

            return mNode;
        }

        public void meet(EmptySet theEmptySet) throws Exception {
            mNode = PlanNodes.empty();
        }

        /**
         * Turns BIND-style extension elements into one bind node over the child plan. Constants
         * and bound vars become constant expressions with dictionary IDs; BNODE() becomes a
         * BNodeFunction; aggregate operators are set aside; any other expression goes through the
         * converter and must convert. Set-aside aggregates not already computed by a group node in
         * the child are grouped here, by the projected variables or, without a projection, by the
         * extension's assured bindings.
         */
        @Override
        public void meet(Extension theExtension) throws Exception {
            Map<Integer, Expression> aBindMappings = Maps.newHashMap();

            Map<Integer, AggregateOperator> aAggs = Maps.newHashMapWithExpectedSize(1);

            final MappingDictionary aMappings = mReader.getMappings();
            for (ExtensionElem aElem : theExtension.getElements()) {
                ValueExpr aExpr = aElem.getExpr();
                int aBindVar = mVarInfo.getVarId(aElem.getName());

                if (aExpr instanceof ValueConstant) {
                    Value aValue = ((ValueConstant) aExpr).getValue();

                    aBindMappings.put(aBindVar, Expressions.constant(aValue, aMappings.add(aValue)));
                }
                else if (aExpr instanceof Var) {
                    Var aVar = (Var) aExpr;
                    int aSrcVar = mVarInfo.getVarId(aVar.getName());
                    if (aVar.hasValue()) {
                        aBindMappings.put(aBindVar, Expressions.constant(aVar.getValue(), aMappings.add(aVar.getValue())));
                    }
                    else if (aBindVar != aSrcVar) {
                        aBindMappings.put(aBindVar, Expressions.variable(aSrcVar));
                    }
                }
                else if (aExpr instanceof BNodeGenerator) {
                    aBindMappings.put(aBindVar, new BNodeFunction());
                }
                else if (aExpr instanceof AggregateOperator) {
                    aAggs.put(aBindVar, (AggregateOperator) aExpr);
                }
                else {
                    // any other expression is converted as a whole
                    Expression aProvider = ValueExprToExpression.Instance.createExpression(aMappings,
                                                                                aExpr,
                                                                                mVarInfo,
                                                                                Suppliers.ofInstance(this));

                    if (aProvider == null) {
                        throw new UnsupportedOperationException("Unsupported extension element: " + aExpr);
                    }
                    else {
                        aBindMappings.put(aBindVar, aProvider);
                    }
                }
            }

            // The child is planned only after every element is converted, so an unsupported
            // element fails before any child work.
            PlanNode aChild = createPlanNode(theExtension.getArg());



            if (!aAggs.isEmpty()) {
                Set<Integer> aGroupVars = Sets.newHashSet((mProjection != null) ? mProjection.getProjectedVariables() :
                                                            Iterables.transform(theExtension.getAssuredBindingNames(),
                                                                                PlanUtil.nameToIndex(mVarInfo)));

                //Aggregate Expressions shouldn't allow group bind vars
                aGroupVars = Sets.newHashSet(Iterables.filter(aGroupVars, new Predicate<Integer>() {
                    @Override
                    public boolean apply(Integer theIndex) {
                        return theIndex >= 0; //not inlined
                    }
                }));

                Map<Integer, Aggregate> aAggMap = Maps.newHashMap();

                // Aggregates that the group node found in the child already computes for the same
                // variable ID are skipped, so none is computed twice.
                Optional<PlanNode> aGroup = PlanNodes.find(aChild, PlanNodes.is(GroupPlanNode.class));

                for (Map.Entry<Integer, AggregateOperator> aEntry : aAggs.entrySet()) {
                    if (aGroup.isPresent() && ((GroupPlanNode) aGroup.get()).getAggregates().containsKey(aEntry.getKey())) {
                        continue;
                    }
                    else {
                        Aggregate aAggFunc = new ValueExprToAggregate().getAggregateFunction(aEntry.getValue());

                        aAggMap.put(aEntry.getKey(), aAggFunc);
                    }
                }

                // An empty map means every aggregate was already computed below, so no extra group
                // node is added.
                if (!aAggMap.isEmpty()) {
                    aChild = PlanNodes.group()
                                      .arg(aChild)
                                      .by(aGroupVars)
                                      .withAggregates(aAggMap)
                                      .build();
                }
            }

            // Without bindings the extension adds no node of its own and passes its child (or the
            // new group node) through.
            if (!aBindMappings.isEmpty()) {
                mNode = PlanNodes.bind()
                                 .bindAll(aBindMappings)
                                 .arg(aChild)
                                 .build();
            }
            else {
                mNode = aChild;
            }
        }

        /**
         * Plans a VALUES block. Each row binds only the names that have a binding in that row, so
         * an UNDEF cell is left out of its row. The node declares every binding name as a column
         * by variable ID. No rows at all gives an empty plan.
         */
        @Override
        public void meet(BindingSetAssignment node) throws Exception {
            Set<ValuesPlanNode.Bindings> aBindings = Sets.newHashSet();

            for (BindingSet aSet : node.getBindingSets()) {
                PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();

                for (String aVar : aSet.getBindingNames()) {
                    if (aSet.hasBinding(aVar)) {
                        aBuilder.add(mVarInfo.getVarId(aVar), aSet.getValue(aVar));
                    }
                }

                aBindings.add(aBuilder.build());
            }

            mNode = !aBindings.isEmpty() ? PlanNodes.values()
                                                    .setBindings(Iterables.transform(node.getBindingNames(), PlanUtil.nameToIndex(mVarInfo)), aBindings)
                                                    .build() :
                                            PlanNodes.empty();
        }

        @Override
        public void meet(Exists node) throws Exception {
            throw new IllegalStateException();
        }

        /**
         * A property path of at least the given length: the path expression is planned as a
         * subplan, the start and end come from the subject and object, and the graphs are scoped
         * as for a statement pattern, with the context built as a graph variable.
         */
        @Override
        public void meet(ArbitraryLengthPath node) throws Exception {
            QueryTerm aContext = createVariable(node.getContextVar(), true);

            mNode = PlanNodes.propertyPath()
                             .minLength(node.getMinLength())
                             .pathStart(createVariable(node.getSubjectVar()))
                             .pathEnd(createVariable(node.getObjectVar()))
                             .path(createPlanNode(node.getPathExpression()))
                             .activeGraph(getActiveGraph(node.getScope(), aContext))
                             .context(aContext)
                             .build();
        }

        /**
         * Same shape as the arbitrary-length case but with minimum length 0 and an empty path
         * subplan.
         */
        @Override
        public void meet(ZeroLengthPath node) throws Exception {
            QueryTerm aContext = createVariable(node.getContextVar(), true);

            mNode = PlanNodes.propertyPath()
                             .minLength(0L)
                             .pathStart(createVariable(node.getSubjectVar()))
                             .pathEnd(createVariable(node.getObjectVar()))
                             .path(PlanNodes.empty())
                             .activeGraph(getActiveGraph(node.getScope(), aContext))
                             .context(aContext)
                             .build();
        }

        /**
         * Only a constant service IRI is accepted. The inner expression is planned locally and
         * also rendered back to a query string over the service variables; both go into the
         * service node.
         */
        @Override
        public void meet(Service theNode) throws Exception {
            if (!theNode.getServiceRef().hasValue()) {
                throw new PlanException("Cannot use SERVICE with a variable IRI.");
            }
            PlanNode aPlanNode = createPlanNode(theNode.getServiceExpr());

            mNode = PlanNodes.service()
                             .silent(theNode.isSilent())
                             .serviceString(theNode.getServiceExpressionString())
                             .serviceVar(createVariable(theNode.getServiceRef()))
                             .query(theNode.getQueryString(theNode.getServiceVars()))
                             .arg(aPlanNode)
                             .build();
        }

        @Override
        public void meet(org.openrdf.query.algebra.Slice theSlice) throws Exception {
            // A missing offset becomes 0; the limit is passed on as the algebra reports it.
            mNode = PlanNodes.slice()
                             .arg(createPlanNode(theSlice.getArg()))
                             .offset(theSlice.hasOffset() ? theSlice.getOffset() : 0L)
                             .limit(theSlice.getLimit())
                             .build();
        }

        @Override
        public void meet(Distinct theDistinct) throws Exception {
            mNode = PlanNodes.distinct(createPlanNode(theDistinct.getArg()));
        }

        @Override
        public void meet(Reduced theReduced) throws Exception {
            mNode = PlanNodes.reduced(createPlanNode(theReduced.getArg()));
        }

        /**
         * mProjection is set before the child is visited, so an Extension below with aggregates
         * groups by these projected variables.
         */
        @Override
        public void meet(org.openrdf.query.algebra.Projection theProjection) throws Exception {
            mProjection = Projection.project(createProjectionMap(theProjection.getProjectionElemList()));

            mNode = PlanNodes.projection(mProjection)
                             .arg(createPlanNode(theProjection.getArg()))
                             .build();
        }

        /**
         * Maps each source variable ID to its target ID; for SELECT (?x AS ?y) that is id(x) ->
         * id(y), and for a plain ?x the two IDs are the same.
         */
        private ProjectionExpression createProjectionMap(final ProjectionElemList theElemList) {
            ProjectionExpression.Builder aExpr = ProjectionExpression.builder();
            for (ProjectionElem aElem : theElemList.getElements()) {
                final int source = mVarInfo.getVarId(aElem.getSourceName());
                final int target = mVarInfo.getVarId(aElem.getTargetName());
                aExpr.add(source, target);
            }
            return aExpr.build();
        }

        /**
         * One projection map per element list, all placed under a single projection node;
         * mProjection is set before the child visit, as in the single-projection case.
         */
        @Override
        public void meet(MultiProjection theProjection) throws Exception {
            Projection.Builder aBuilder = Projection.builder();
            for (ProjectionElemList aElemList : theProjection.getProjections()) {
                aBuilder.add(createProjectionMap(aElemList));
            }

            mProjection = aBuilder.build();

            mNode = PlanNodes.projection(mProjection)
                             .arg(createPlanNode(theProjection.getArg()))
                             .build();
        }
    }
}
