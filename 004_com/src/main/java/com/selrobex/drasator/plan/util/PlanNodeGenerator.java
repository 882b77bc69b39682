/*
 * Translates a parsed SPARQL syntax tree into a plan-node tree whose filters, binds and aggregates
 * carry value-provider expressions. The entry point is visit(ASTQueryContainer), which resolves
 * the dataset and dispatches to the SELECT, CONSTRUCT, DESCRIBE or ASK visitor. Each of those
 * builds its WHERE pattern, then wraps it in group, having, values, order, projection and slice
 * nodes in that order. Pattern visitors share the mutable pGraphPattern field: a nested group
 * saves it, installs a child pattern, builds that child and then restores or replaces the parent.
 * Variable names become dense integer ids through mVarIndexLookup, aggregates collect in aAggs
 * until a group node takes them, and names in the external bindings map become constants that are
 * bound again on top of the finished plan.
 */
package com.selrobex.drasator.plan.util;

import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.parser.sparql.ASTVisitorBase;
import com.selrobex.common.rdf.query.parser.sparql.DatasetDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA224;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrAfter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrBefore;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrDt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrEnds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLen;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrStarts;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSubstr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSum;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.BinaryValueProvider;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparator;
import com.selrobex.drasator.plan.filter.ConstantToLiteralComparatorFactory;
import com.selrobex.drasator.plan.filter.NaryValueProvider;
import com.selrobex.drasator.plan.filter.TernaryValueProvider;
import com.selrobex.drasator.plan.filter.UnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.CompareWithConstantLiteral;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.selrobex.drasator.plan.filter.expr.Datatype;
import com.selrobex.drasator.plan.filter.expr.DefaultCompare;
import com.selrobex.drasator.plan.filter.expr.DefaultVarBindingProvider;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.IsBNode;
import com.selrobex.drasator.plan.filter.expr.IsLiteral;
import com.selrobex.drasator.plan.filter.expr.IsURI;
import com.selrobex.drasator.plan.filter.expr.Lang;
import com.selrobex.drasator.plan.filter.expr.LangMatches;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Regex;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.Str;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.BooleanLiteralImpl;
import org.openrdf.model.vocabulary.FN;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.impl.ListBindingSet;

/**
 * The visit overloads return different kinds of result depending on the node. Queries and some
 * graph patterns return plan nodes; other pattern visitors return null after filling
 * pGraphPattern. Expressions and terms return value providers, a group condition returns an
 * Integer id, and clause nodes return lists. Callers cast the result of jjtAccept to whatever the
 * child node produces.
 */
@Deprecated
class PlanNodeGenerator extends ASTVisitorBase {

	/**
	 * Factory for the URIs, literals and blank nodes built from constant terms in the query.
	 */
	private ValueFactory valueFactory = DrasatorValueFactory.instance();
    /**
     * The pattern currently receiving triples, filters and sub-plans. Visitors for nested groups,
     * OPTIONAL, UNION, MINUS and paths swap in a child pattern and later restore or replace it, so
     * the object this field holds depends on how deep the walk is.
     */
    PlanGraphPattern pGraphPattern = new PlanGraphPattern();
    /**
     * Counter behind createVar. It starts at 1 and is post-incremented, so generated names run
     * "-const-1", "-const-2" and so on.
     */
    private int constantVarID = 1;
    /**
     * Marker for "no variable id". getVarId returns it for unknown names, and constant terms carry
     * it as their Variable name so that later code can tell constants from variables.
     */
    private final int NO_ID = -1;
    /**
     * Index reader. Its mappings supply value ids, and its context index supplies the
     * single-context id used when no dataset is declared.
     */
    private final IndexReader mReader;
    /**
     * Dictionary that translates RDF values to the long ids stored in scans and constant
     * providers.
     */
    protected final MappingDictionary mMappings;
    /**
     * Aggregates keyed by the variable id each one binds. Aggregate visitors add to this map, and
     * the group, having and projection steps read it. It is replaced by an empty map at the start
     * of the SELECT projection visit and again after HAVING is processed.
     */
    private Map<Integer, Aggregate> aAggs = Maps.newHashMap();
    /**
     * Registry that resolves function URIs, or short names such as "NOW", to Function
     * implementations. A name it does not know yields null, and the callers turn that into a
     * VisitorException.
     */
    private final FunctionRegistry mFunctionRegistry = FunctionRegistry.Instance;
    /**
     * Name-to-id table for every variable, including generated ones. New ids equal the table size
     * at insertion, so they start at 0 and rise by one. The inverse view turns ids back into names
     * for projections and error messages.
     */
    private BiMap<String, Integer> mVarIndexLookup = (BiMap<String, Integer>) HashBiMap.create();
    /**
     * Dataset declared by FROM and FROM NAMED, set by visit(ASTQueryContainer). When it is null,
     * initializeDatasetGraphs falls back to defaults taken from the reader's context index.
     */
    private Dataset dataset;
    /**
     * Externally supplied values, keyed by variable name. It is a BiMap, so getVarBinding can map
     * a value back to its one name. Variables named here are replaced by constants as the tree is
     * walked.
     */
    private final BiMap<String, Value> mBindings;
    /**
     * Names of the projected variables in projection order, filled in by the SELECT projection
     * visit; it is null before that visit.
     */
    private ImmutableList<String> projectionBindingNames;

    /**
     * Takes the mappings from the reader once, so every id in the plan comes from that one
     * dictionary. The bindings map is held by reference.
     */
    PlanNodeGenerator(IndexReader aReader, BiMap<String, Value> theBindings) {
    	mMappings = aReader.getMappings();
    	mReader = aReader;
    	mBindings = theBindings;
    }

    /**
     * The dataset must be read before the query body is visited, because setStatement computes the
     * active graphs from it for every scan it builds. A malformed dataset declaration becomes a
     * VisitorException that keeps the cause.
     */
    public PlanNode visit(ASTQueryContainer node, Object data) throws VisitorException {
		try {
			dataset = DatasetDeclProcessor.process(node);
		}
		catch (MalformedQueryException e) {
			throw new VisitorException(e.getMessage(), e);
		}
		// The query child is one of the query-form nodes, and its visitor returns the finished
		// plan.
		return (PlanNode) node.getQuery().jjtAccept(this, null);
	}

    /**
     * Builds a SELECT plan bottom-up: the WHERE pattern, then group, having, the VALUES join,
     * order, projection and slice. The enclosing pattern is saved first, so a sub-select can fill
     * a pattern of its own and then be added to the outer one as a required element.
     */
    public PlanNode visit(ASTSelectQuery node, Object data) throws VisitorException {
        PlanGraphPattern pgp = pGraphPattern;
        // A child pattern keeps the sub-select's triples and filters apart from those of the
        // enclosing query.
        pGraphPattern = new PlanGraphPattern(pgp);
        
        node.getWhereClause().jjtAccept(this, null);
        // Builds the WHERE pattern into one plan node once the whole clause has been visited.
        PlanNode planNode = pGraphPattern.buildPlanNode();
        // Visits the projection expressions once, with their aliases, so that any aggregates they
        // contain are in aAggs before GROUP BY or HAVING builds a group node from that map.
        setAggsInProjection(node.getSelect());
        if (node.getOrderClause() != null) {
        	// ORDER BY may also hold aggregates, and visiting it now registers them for the group
        	// node. The clause is visited again later to build the order node; an aggregate keeps
        	// the same id on both visits when its id comes from an alias or a derived name.
        	setAggsInOrderBy(node.getOrderClause());
        }
        //method to set the group by clause, check its node name
        ASTGroupClause groupNode = node.getGroupClause();
        if (groupNode != null) {
        	// The group clause visitor receives the plan as data and returns a GroupPlanNode that
        	// wraps it.
        	planNode = (PlanNode) groupNode.jjtAccept(this, planNode);
        }
        
        //method to set the having clause
        if (node.getHavingClause() != null) {
        	// HAVING needs the group node, so it runs after GROUP BY; when there is no GROUP BY,
        	// it groups the whole result.
        	planNode = processHavingClause(node.getHavingClause(), planNode);
        }

        if (node.getBindingsClause() != null) {
            // The VALUES clause is joined onto the grouped and filtered plan, before ordering.
            planNode = processBindingClause(node.getBindingsClause(), planNode);
        }

        //method to process the order clause
        if (node.getOrderClause() != null) {
        	// The order node sits below the projection, so ORDER BY can use variables that are not
        	// projected.
        	planNode = processOrderClause(node.getOrderClause(), planNode);
        }

        // The projection visitor takes the plan as data and returns it wrapped in bind,
        // projection, distinct or reduced nodes as needed.
        planNode = (PlanNode) node.getSelect().jjtAccept(this, planNode);

        //method to process limit , offset
        planNode = processLimitAndOffset(node.getLimit(), node.getOffset(), planNode);
        
        // add the subquery to the enclosing graph pattern
        if (pgp != null) {
        	// Joins the sub-select's plan into the enclosing pattern, then makes that pattern
        	// current again.
        	pgp.addRequiredTE(planNode);
            pGraphPattern = pgp;
        }
        return planNode;
    }

    /**
     * Uses -1 for an absent LIMIT or OFFSET, and OFFSET 0 counts as absent. LIMIT 10 OFFSET 0
     * gives a slice with only a limit, OFFSET 5 alone gives a slice with only an offset, and with
     * neither the plan is returned unchanged. LIMIT 0 still produces a slice, since the test is
     * limit >= 0.
     */
    private PlanNode processLimitAndOffset(ASTLimit limitNode, ASTOffset offsetNode, PlanNode planNode) throws VisitorException {
    	long limit = -1;
        if (limitNode != null) {
        	// The limit and offset visitors return the raw Long value held by the node.
        	limit = (Long) limitNode.jjtAccept(this, null);
        }
        long offset = -1;
        if (offsetNode != null) {
        	offset = (Long) offsetNode.jjtAccept(this, null);
        }

        if (offset >= 1 && limit >= 0) {
        	planNode = PlanNodes.slice().arg(planNode).offset(offset).limit(limit).build();
        }
    	else if (offset < 1 && limit >= 0) {
        	planNode = PlanNodes.slice().arg(planNode).limit(limit).build();
        }
    	else if (offset >= 1 && limit < 0) {
        	planNode = PlanNodes.slice().arg(planNode).offset(offset).build();
        }
		return planNode;
	}

    /**
     * Turns a trailing VALUES clause into a values node joined with the plan. Each row becomes an
     * id-keyed map that holds only the bound entries, so an UNDEF cell is left out of its row.
     * Rows go into a HashSet, so duplicate rows collapse to one.
     */
    private PlanNode processBindingClause(ASTBindingsClause bindingsNode, PlanNode planNode) throws VisitorException {
    	List<BindingSet> bidingSets = (List<BindingSet>) bindingsNode.jjtAccept(this, null);
        
        Set<IntObjectOpenHashMap<Value>> aBindings = Sets.newHashSet();
        Set<String> names = Sets.newHashSet();
        
        for (BindingSet aSet : bidingSets) {
        	IntObjectOpenHashMap<Value> aMap = new IntObjectOpenHashMap();
        	for (String aVar : aSet.getBindingNames()) {
        		if (aSet.hasBinding(aVar)) {
	        		// The clause's variable nodes were visited first, which registers their names,
	        		// so getVarId finds an id here.
	        		aMap.put(getVarId(aVar), aSet.getValue(aVar));
	        		// Collects the union of names bound in any row; these become the values node's
	        		// columns.
	        		names.add(aVar);
        		}
        	}
        	aBindings.add(aMap);
        }
		// Column ids are derived lazily from the names through nameToIndex.
		PlanNode mNode = PlanNodes.values()
			.setBindings(Iterables.transform(names, nameToIndex()), (Iterable) aBindings)
			.build();
        
		// An inner join with no condition, with the values rows on the left and the query plan on
		// the right.
		planNode = PlanNodes.join().outer(OuterType.None).condition(null).left(mNode).right(planNode).build();
		return planNode;
	}

	/**
	 * Reuses an existing group node, or wraps the plan in a group with no grouping variables so
	 * that the whole result forms one group. Visiting the HAVING expression can add aggregates to
	 * aAggs. The group is then rebuilt over the same argument and grouping variables with the
	 * enlarged map, and the filter goes on top.
	 */
	private PlanNode processHavingClause(ASTHavingClause havingNode, PlanNode planNode) throws VisitorException {
		GroupPlanNode group = null;
		if (planNode.getType() == PlanNodeType.Group) {
			group = (GroupPlanNode) planNode;
		}
		else {
			 group = PlanNodes.group().arg(planNode).build();
		}
		// Only the first child of the HAVING node is visited, with the plan passed as data.
		ValueProvider expr = (ValueProvider) havingNode.jjtGetChild(0).jjtAccept(this, planNode);
        // Rebuilding the group, rather than reusing it, picks up aggregates that appear only in
        // HAVING, such as COUNT(?x) > 2 when the projection does no counting.
        PlanNode g = PlanNodes.group().arg(group.getArg()).by(group.getGroupVars()).withAggregates(aAggs).build();
        planNode = PlanNodes.filter(expr, g);
        // Clears the aggregates so that later clauses start from an empty map.
        aAggs = Maps.newHashMap();
        return planNode;
	}

	/**
	 * The order clause visitor returns one OrderBy per condition, in clause order, and the order
	 * node wraps the plan.
	 */
	private PlanNode processOrderClause(ASTOrderClause orderNode, PlanNode planNode) throws VisitorException {
		List<OrderBy> orderElements = (List<OrderBy>) orderNode.jjtAccept(this, null);
        return PlanNodes.order().orderBy(orderElements).arg(planNode).build();
	}

	/**
	 * First pass over the projection, run only for its side effects. It rejects an alias used
	 * twice in one projection, and an alias whose name already has an id, such as SELECT (?a AS
	 * ?b) when ?b appears in WHERE. Passing the alias as data makes aggregate visitors bind their
	 * result under that name.
	 */
	private void setAggsInProjection(ASTSelect node) throws VisitorException {
		List<String> aliasesInProjection = new ArrayList<>();
		for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
            Node child = projElemNode.jjtGetChild(0);
            String alias = projElemNode.getAlias();

            // if there is an alias then AS was used
            if (alias != null) {
            	if(aliasesInProjection.contains(alias)){
            		throw new VisitorException("duplicate use of alias '" + alias + "' in projection.");
            	}
            	
            	// Runs before the child is visited, so the alias has no id yet unless an earlier
            	// part of the query created it.
            	if(getVarId(alias)!=-1){
            		throw new VisitorException("projection alias '" + alias + "' was previously used");
            	}
            	
            	aliasesInProjection.add(alias);
                // The alias travels as the data argument, so an aggregate child names its result
                // variable after it.
                child.jjtAccept(this, alias);
            }
            else if (child instanceof ASTVar) {
                // Simple projection element
                child.jjtAccept(this, null);
            }
            else {
                // Only a bare variable may appear without AS.
                throw new IllegalStateException("required alias for non-Var projection elements not found");
            }
		}
	}

	/**
	 * Visits the whole order clause only to register its aggregates; the OrderBy list it returns
	 * is dropped.
	 */
	private void setAggsInOrderBy(ASTOrderClause node) throws VisitorException {
		node.jjtAccept(this, null);
	}

	/**
	 * Null until a SELECT projection has been visited.
	 */
	public ImmutableList<String> getProjectionBindingNames() {
		return projectionBindingNames;
	}

	/**
	 * Builds the projection once to read its projected ids, then maps each id back to its name,
	 * keeping projection order.
	 */
	private ImmutableList<String> getProjectionBindingNames(ProjectionExpression.Builder aExpr) {
		ImmutableList.Builder<String> aBuilder = ImmutableList.builder();
		for (int value : aExpr.build().getProjectedVariables()) {
			aBuilder.add(mVarIndexLookup.inverse().get(value));
		}
		return aBuilder.build();
	}

	/**
	 * Second pass over the projection, now building nodes; data is the plan so far. aAggs is
	 * emptied and then refilled as each projection element is visited again. An aliased aggregate
	 * gets a plain projection, wrapped in an implicit whole-result group when the query has no
	 * GROUP BY. (?x AS ?y) projects the id of ?x onto the id of ?y. Any other expression is bound
	 * to its alias by a bind node below the projection, and a bare variable projects onto itself.
	 */
	public PlanNode visit(ASTSelect node, Object data) throws VisitorException {
    	aAggs = Maps.newHashMap();
        PlanNode result = (PlanNode) data;
        // The finder stops at projection nodes, so a group inside a sub-select is not taken as
        // this query's group.
        GroupPlanNodeFinder finder = new GroupPlanNodeFinder();
        result = finder.process(result);
        GroupPlanNode groupPlanNode = finder.getGroupPlanNode();
        final boolean isGroup = groupPlanNode != null;
        
        // Process Projection elements
        ProjectionExpression.Builder aExpr = ProjectionExpression.builder();
        for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
            Node child = projElemNode.jjtGetChild(0);
            String alias = projElemNode.getAlias();

            // if there is an alias then AS was used
            if (alias != null) {
            	ValueProvider vp = (ValueProvider)child.jjtAccept(this, alias);
            	
            	Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();
            	
            	// if the projection is a Var or an aggregate just use a project expr
            	if(vp == null || vp instanceof VarBindingProvider) {
            		// Projection of an aggregate with alias
                    if (aAggs.containsKey(getVarId(alias))) {
                    	aExpr.add(getVarId(alias), getVarId(alias));
                    	if (!isGroup) {
                    		// With two aggregates and no GROUP BY, the first one leaves a group
                    		// node in result. The second unwraps that node and rebuilds it over
                    		// the same argument with the larger aAggs, so groups do not nest.
                    		PlanNode groupArg = result instanceof GroupPlanNode ? ((GroupPlanNode) result).getArg() : result;
                    		result = (GroupPlanNode) PlanNodes.group().arg(groupArg).withAggregates(aAggs).build();
                    	}
                    }
                    else {
                    	// For (?x AS ?y) the source is ?x and the target is ?y; for other aliased
                    	// results the source is the alias itself.
                    	String targetName = alias;
                    	String sourceName = alias;
                    	
                    	// can assume this alias is already in the lookup
                    	if(child instanceof ASTVar) {
                    		sourceName = ((ASTVar) child).getName();	
                    	}
                    	
                    	// make sure source and target are in lookup
                    	addVarIndexLookup(targetName);
                    	addVarIndexLookup(sourceName);

                    	aExpr.add(getVarId(sourceName), getVarId(targetName));
                    }
            	}
            	else {
            		// this is an expression that should be bound to alias in a variable
            		int aBindVar = getOrCreateVarId(alias);
            		aBindMappings.put(aBindVar, vp);
            		aExpr.add(aBindVar, aBindVar);
            	}
            	
            	if(aBindMappings.size() > 0) {
            		// Each computed element adds its own bind node on top of the previous result.
            		result = PlanNodes.bind().bindAll(aBindMappings).arg(result).build();
            	}
            }
            // no alias, just a Var
            else if (child instanceof ASTVar) {
            	ValueProvider projVar = (ValueProvider) child.jjtAccept(this, null);
            	try {
                	// A DefaultVarBindingProvider prints its variable id, which is parsed back.
                	// Any other provider here came from the external bindings, so its value is
                	// mapped back to the bound name and that name's id is used.
                	int var = projVar instanceof DefaultVarBindingProvider ? Integer.parseInt(projVar.toString()): 
            		getOrCreateVarId(mBindings.inverse().get(projVar.get()));
            		
                	aExpr.add(var,var);
            	} catch(Exception e) {
            		// Parse failures and failed name lookups surface as a VisitorException.
            		throw new VisitorException(e);
            	}
            }
            else {
                throw new IllegalStateException("required alias for non-Var projection elements not found");
            }
        }

        // Names are read before the projection node is built, from the same expression builder.
        projectionBindingNames = getProjectionBindingNames(aExpr);
        
        // create projection
        
		result = PlanNodes.projection(Projection.project(aExpr.build())).arg(result).build();

		// check that all projected variables exist in GROUP BY
        if (groupPlanNode != null) {
            // Every variable of the new projection must be one that PlanVarInfo reports as in the
            // group node's projection; the first that is not raises an error naming it.
            for (int i : result.getAllVars()) {
                if (!PlanVarInfo.create(groupPlanNode).isInProjection(i)) {
                    throw new VisitorException("variable '" + mVarIndexLookup.inverse().get(i) + "' in projection not present in GROUP BY.");
                }
            }
        }
		
        // DISTINCT is checked first, and REDUCED is applied only when DISTINCT is absent.
        if (node.isDistinct()) {
            result = PlanNodes.distinct(result);
        }
        else if (node.isReduced()) {
            result = PlanNodes.reduced(result);
        }
        // External bindings are applied again on top, so bound variables carry their constant in
        // the projected output.
        result = applyProjectionBindings(result);
        return result;
    }

    /**
     * Builds a CONSTRUCT plan with the same group, having, VALUES and order steps as SELECT, but
     * without the aggregate pre-pass over a projection. A fresh pattern is installed, so the WHERE
     * clause is not nested inside any earlier pattern.
     */
    public PlanNode visit(ASTConstructQuery node, Object data) throws VisitorException {
        pGraphPattern = new PlanGraphPattern();
        
        node.getWhereClause().jjtAccept(this, null);

        // use child plan node of Construct
        PlanNode planNode = pGraphPattern.buildPlanNode();
        
        //method to set the group by clause, check its node name
        ASTGroupClause groupNode = node.getGroupClause();
        if (groupNode != null) {
        	planNode = (PlanNode) groupNode.jjtAccept(this, planNode);
        }
        
        //method to set the having clause
        if (node.getHavingClause() != null) {
        	planNode = processHavingClause(node.getHavingClause(), planNode);
        }
        
        if (node.getBindingsClause() != null) {
            planNode = processBindingClause(node.getBindingsClause(), planNode);
        }
        
        //method to process the order clause
        if (node.getOrderClause() != null) {
        	planNode = processOrderClause(node.getOrderClause(), planNode);
        }
        
        ASTConstruct constructNode = node.getConstruct();
        // A template is visited with the plan as data; the short form without a template hands the
        // plan to ConstructorBuilder instead.
        if (!constructNode.isWildcard()) {
            planNode = (PlanNode) constructNode.jjtAccept(this, planNode);
        }
        else {
        	ConstructorBuilder cb = new ConstructorBuilder(mVarIndexLookup, mMappings);
			try {
				planNode = cb.buildConstructor(planNode, false, false);
			} catch (MalformedQueryException e) {
				throw new VisitorException(e.getMessage());
			}
        }
        
        // process the limit and offset nodes
        planNode = processLimitAndOffset(node.getLimit(), node.getOffset(), planNode);
        
        // The slice was applied above the template projection, so LIMIT and OFFSET act on that
        // projection's rows.
        return planNode;
    }

    /**
     * Visits the template triples into a fresh pattern, extracts their scans, and records their
     * terms and per-triple projections in constructVars and constructMaps. Template terms that the
     * WHERE plan does not produce are bound on top of it. Constants are bound to their values,
     * variables whose names start with "-anon-" get a new blank node for each solution, and other
     * variables are bound to themselves. A projection then maps each template triple onto the
     * fixed subject, predicate, object and context columns.
     */
    public PlanNode visit(ASTConstruct node, Object data) throws VisitorException {
        PlanNode result = (PlanNode)data;
        
        // The WHERE clause for the projection will come from the values
    	// in the CONSTRUCT clause.
        pGraphPattern = new PlanGraphPattern();
        // super.visit walks the template children, and their property-list visitors add scans to
        // the fresh pattern.
        super.visit(node,null);
        PlanNode constructExpr = pGraphPattern.buildPlanNode();
        StatementPatternCollector sc = new StatementPatternCollector();
		List<ScanNode> statementPatterns = sc.process(constructExpr);
    	getConstructVars(statementPatterns);
    	
    	// Ids produced by the WHERE plan; template variables outside this set need a binding.
    	Set<Integer> whereClauseVarCollector = result.getAllVars();
		
    	//bindMapping refers to a map containing mappings from variable id to a function which is used compute the variable.
        Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();

        try {
        	for (Variable var : constructVars) {
        		if (var.getName() == NO_ID && !aBindMappings.containsKey(var.getName())) {
        			// A constant term is bound under the id keyed by its string form, the same id
        			// that getConstructVars used for it in the projection.
        			if (var.hasValue()) {
        				aBindMappings.put(getOrCreateVarId(var.getValue().toString()), 
        								  ValueProviders.constant(var.getValue(), mMappings.add(var.getValue())));
        			}
        			else {
        				aBindMappings.put(var.getName(), new FunctionProvider(new BNodeFunction()));
        			}
        		}
        		else if (!aBindMappings.containsKey(var.getName())) {
        			//if the variable present in construct clause is not present in where clause then we generate new bindings for those variables
        			if (!whereClauseVarCollector.contains(var.getName())) {
        				// A name with the "-anon-" prefix gets a fresh blank node for every
        				// solution.
        				if (mVarIndexLookup.inverse().get(var.getName()).startsWith("-anon-")) {
        					aBindMappings.put(var.getName(), new FunctionProvider(new BNodeFunction()));
        				}
        				else {
        					// Binding a variable to itself keeps its column present even though
        					// the WHERE clause never binds it.
        					aBindMappings.put(var.getName(), ValueProviders.variable(var.getName()));
        				}
        			}
        		}
        	}
        }
        catch(Exception e) {
    		e.printStackTrace();
    	}
        
        if (!aBindMappings.isEmpty()) {
        	result = PlanNodes.bind().bindAll(aBindMappings).arg(result).build();
        }
        
        // Remove duplicates from result with projection
        // if it's a single expression just avoid creating a projection union
        if (constructMaps.size() == 1) {
            result = PlanNodes.projection(Projection.project(constructMaps.iterator().next().build())).arg(result).build();
        }
        else if (constructMaps.size() > 1) {
        	// otherwise, create a union of the project expressions
        	Projection.Builder aBuilder = Projection.builder();
            for (ProjectionExpression.Builder aExpr : constructMaps) {
            	aBuilder.add(aExpr.build());
            }
            result = PlanNodes.projection(aBuilder.build()).arg(result).build();
        }
        else {
        	result = PlanNodes.empty();
        }
        // REDUCED permits duplicate triples to be dropped.
        result = PlanNodes.reduced(result);
        result = applyProjectionBindings(result);
        
        return result;
    }

    /**
     * Binds each externally supplied value to its variable id on top of the plan. Names the query
     * never used have no id and are skipped. When bindings exist but none of them match, a bind
     * node with an empty mapping is still added.
     */
    private PlanNode applyProjectionBindings(PlanNode thePlanNode) throws VisitorException {
    	if(mBindings != null && mBindings.size() > 0) {
    		int id = 0;
			Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();

    		for (String str: mBindings.keySet()) {
    			id = getVarId(str);
    			if(id != -1) {
    		    	ValueProvider vp = ValueProviders.constant(mBindings.get(str));
    		    	aBindMappings.put(id, vp);
    			}
    		}
			thePlanNode = PlanNodes.bind().bindAll(aBindMappings).arg(thePlanNode).build();
        }
		return thePlanNode;
	}

	/**
	 * Template terms in the order first seen; set membership drops a term repeated across triples
	 * when Variable equality treats the two as equal.
	 */
	private Set<Variable> constructVars = new LinkedHashSet<Variable>();
    /**
     * One projection builder per template triple, in template order.
     */
    private Set<ProjectionExpression.Builder> constructMaps = new LinkedHashSet<ProjectionExpression.Builder>();
    /**
     * Fixes the output column ids for "subject", "predicate" and "object" once. It then maps the
     * three terms of each template scan, plus its context if it has one, onto those columns. A
     * variable maps by its own id, and a constant maps by an id created from the value's
     * toString(), matching the bind made in visit(ASTConstruct). For ?s <p> ?o the result is
     * {id(?s)→subject, id of the string of <p>→predicate, id(?o)→object}.
     */
    private void getConstructVars(Collection<ScanNode> statementPatterns){
    	int subjectId = getOrCreateVarId("subject");
		int predicateId = getOrCreateVarId("predicate");
		int objectId = getOrCreateVarId("object");
			
		for (ScanNode sp : statementPatterns) {
	        constructVars.add(sp.getSubject());
	        
	    	ProjectionExpression.Builder aExpr = ProjectionExpression.builder();
	    	if (sp.getSubject().getName() != NO_ID) {
    			aExpr.add(sp.getSubject().getName(), subjectId);
    		}
	    	else {
	    		aExpr.add(getOrCreateVarId(sp.getSubject().getValue().toString()), subjectId);
	    	}
	    	

	    	constructVars.add(sp.getPredicate());
	        if (sp.getPredicate().getName() != NO_ID) {
	        	aExpr.add(sp.getPredicate().getName(), predicateId);
    		}
	        else {
	        	aExpr.add(getOrCreateVarId(sp.getPredicate().getValue().toString()), predicateId);	
	        }
	        
	        constructVars.add(sp.getObject());
	        if (sp.getObject().getName() != NO_ID) {
	        	aExpr.add(sp.getObject().getName(), objectId);
    		}
	        else {
	        	aExpr.add(getOrCreateVarId(sp.getObject().getValue().toString()), objectId);
	        }
			                    
			// We have to deal with context separately because if
			// the graph pattern isn't assigned to a named context,
			// we don't want to bind the CONTEXT variable.
	        if(sp.getContext() != null) {
	        	// The context column is created only for template triples inside a GRAPH block.
	        	int context = getOrCreateVarId("context");
	        	constructVars.add(sp.getContext());

    	        if (sp.getContext().getName() != NO_ID) {
    	        	aExpr.add(sp.getContext().getName(), context);
    	        }
    	        else {
    	        	aExpr.add(getOrCreateVarId(sp.getContext().getValue().toString()), context);
    	        }
	        }
	       
	        constructMaps.add(aExpr);
        }
	}

    /**
     * DESCRIBE may omit WHERE; the plan then stays null, and the describe visitor builds its plan
     * from the scan alone.
     */
    public PlanNode visit(ASTDescribeQuery node, Object data) throws VisitorException {
        
    	PlanNode planNode = null;
    	if (node.getWhereClause() != null) {
        	pGraphPattern = new PlanGraphPattern();
            node.getWhereClause().jjtAccept(this, null);

            planNode = pGraphPattern.buildPlanNode();
            
            //method to set the group by clause, check its node name
            ASTGroupClause groupNode = node.getGroupClause();
            if (groupNode != null) {
            	planNode = (PlanNode) groupNode.jjtAccept(this, planNode);
            }
            
            //method to set the having clause
            if (node.getHavingClause() != null) {
            	planNode = processHavingClause(node.getHavingClause(), planNode);
            }
            
            if (node.getBindingsClause() != null) {
                planNode = processBindingClause(node.getBindingsClause(), planNode);
            }
            
            //method to process the order clause
            if (node.getOrderClause() != null) {
            	planNode = processOrderClause(node.getOrderClause(), planNode);
            }
            
            // process the limit and offset nodes
            planNode = processLimitAndOffset(node.getLimit(), node.getOffset(), planNode);
        }
    	
        // The describe node receives the WHERE plan, possibly null, as data.
        return (PlanNode) node.getDescribe().jjtAccept(this, planNode);
    }

    /**
     * Scans every triple as ?subject ?predicate ?object and joins the scan with any WHERE plan. It
     * keeps the rows whose subject is sameTerm with a described resource and projects the three
     * columns under REDUCED. Several resources give a left-deep OR: for a, b and c the filter is
     * Or(Or(sameTerm(a), sameTerm(b)), sameTerm(c)). When the index reports a single context, the
     * scan is replaced by a union with a named-context scan that also outputs a context column.
     */
    public PlanNode visit(ASTDescribe node, Object data) throws VisitorException {
        PlanNode result = (PlanNode)data;
        ValueProvider subjVar = new DefaultVarBindingProvider(getOrCreateVarId("subject"));
        ValueProvider predVar = new DefaultVarBindingProvider(getOrCreateVarId("predicate"));
        ValueProvider objVar = new DefaultVarBindingProvider(getOrCreateVarId("object"));
        
        PlanNode sp = setStatement(toVariable(subjVar,false), toVariable(predVar,false), toVariable(objVar,false), null, null);
        PlanNode join;
        if(result == null) {
        	join = sp;
        }
        else {
       		join = PlanNodes.join().outer(OuterType.None).condition(null).left(result).right(sp).build();
        }
        
        List<SameTerm> sameTerms = new ArrayList<SameTerm>(node.jjtGetNumChildren());
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            ValueProvider resource = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, null);
            sameTerms.add(new SameTerm(subjVar, resource));
        }
        // The describe node must have at least one child, since the first SameTerm seeds the OR
        // chain.
        ValueProvider constraint = sameTerms.get(0);
        for (int i = 1; i < sameTerms.size(); i++) {
            constraint = new Or(constraint, sameTerms.get(i));
        }

		PlanNode filter = PlanNodes.filter(constraint, join);

		ProjectionExpression.Builder aExpr = ProjectionExpression.builder();
		// This class treats DefaultVarBindingProvider.toString() as the variable id and parses it
		// back with Integer.parseInt throughout.
		aExpr.add(Integer.parseInt(subjVar.toString()), getOrCreateVarId("subject"));
		aExpr.add(Integer.parseInt(predVar.toString()), getOrCreateVarId("predicate"));
		aExpr.add(Integer.parseInt(objVar.toString()), getOrCreateVarId("object"));
		PlanNode projection = PlanNodes.projection(Projection.project(aExpr.build())).arg(filter).build();
		PlanNode planNode = PlanNodes.reduced(projection);
		Set<Integer> aSet = Sets.newHashSet();
		
		// The projection's source ids tell isEasterEggDescribe which variables may appear in a
		// matching SameTerm.
		for (int key : aExpr.build().getSourceVars()) {
			aSet.add(key);
		}
		
		// When the only described resource is the status URI, the whole plan is replaced by the
		// fixed plan from systemDescribe.
		if (isEasterEggDescribe(planNode, aSet)) {
			planNode = systemDescribe();
		}
        else if(mReader.getContextIndex().getSingleContext() != NO_ID) {
        	ValueProvider contextVar = new DefaultVarBindingProvider(getOrCreateVarId("context"));
        	PlanNode sp1 = setStatement(toVariable(subjVar, false), toVariable(predVar, false), toVariable(objVar, false), toVariable(contextVar, true), Scope.NAMED_CONTEXTS);
        	// aExpr is extended after the earlier builds, so only the projection built below
        	// includes the context column.
        	aExpr.add(Integer.parseInt(contextVar.toString()), getOrCreateVarId("context"));
        	if(result == null) {
	        	join = PlanNodes.union().left(sp).right(sp1).build();
	        }
	        else {
	        	join = PlanNodes.union().left(sp).right(sp1).build();
	        	join = PlanNodes.join().outer(OuterType.None).condition(null).left(result).right(join).build();
	        }
	        
	        filter = PlanNodes.filter(constraint, join);
			projection = PlanNodes.projection(Projection.project(aExpr.build())).arg(filter).build();
			planNode = PlanNodes.reduced(projection);
		}
		return planNode;
       
    }
    
	/**
	 * Builds a self-contained plan that reads three properties of a shared subject. The lookup is
	 * cleared, so ids restart at 0: subject 0, predicate 1, object 2, s 3, v 4, c 5, r 6, and the
	 * strings of the three property URIs 7, 8 and 9. The three scans share subject id 3 and are
	 * joined, and the constant predicates are bound to ids 7 to 9. A projection with one
	 * expression per property turns each solution into three distinct (subject, property, value)
	 * rows.
	 */
	private PlanNode systemDescribe() {
		Set<Variable> vars = new LinkedHashSet<Variable>();
		// Clearing discards every id assigned so far. Names such as "subject" are recreated from
		// 0, and earlier ids no longer resolve through the lookup.
		mVarIndexLookup.clear();
		int aSubjVarId = getOrCreateVarId("subject");
		int aPredVarId = getOrCreateVarId("predicate");
		int aObjVarId = getOrCreateVarId("object");
		
		int s = getOrCreateVarId("s");
		ValueProvider[] p = new ValueProvider[3];
		// Each constant provider carries the dictionary id of its property URI.
		p[0] = new ConstantValueProvider(VERSION, mMappings.getID(VERSION));
		p[1] = new ConstantValueProvider(CREATOR, mMappings.getID(CREATOR));
		p[2] = new ConstantValueProvider(RELEASE, mMappings.getID(RELEASE));
		
		int o[] = new int[3];
		o[0] = getOrCreateVarId("v");
		o[1] = getOrCreateVarId("c");
		o[2] = getOrCreateVarId("r");
		Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();
		int[] p1 = new int[3];
		p1[0] = getOrCreateVarId(VERSION.stringValue());
		p1[1] = getOrCreateVarId(CREATOR.stringValue());
		p1[2] = getOrCreateVarId(RELEASE.stringValue());
		for (int i = 0; i < p1.length; i++) {
			aBindMappings.put(p1[i], p[i]);
		}
		List<ProjectionExpression.Builder> list = new ArrayList<ProjectionExpression.Builder>();
		for (int i = 0; i < p1.length; i++) {
			
			ProjectionExpression.Builder aExpr = ProjectionExpression.builder();
			aExpr.add(s, aSubjVarId);
			aExpr.add(p1[i], aPredVarId);
			aExpr.add(o[i], aObjVarId);
			
			list.add(aExpr);
		}
		PlanNode[] scan = new PlanNode[3];
		for (int i = 0; i < p1.length; i++) {
			// Each scan reads one property of the shared subject into its own value variable.
			scan[i] =  PlanNodes.scan(new Variable(s), toVariable(p[i], false), new Variable(o[i]));
		}
		// The first two scans are joined, and the third scan is then joined with that result.
		PlanNode joinRight = PlanNodes.join().outer(OuterType.None).left(scan[0]).right(scan[1]).build();
		PlanNode join = PlanNodes.join().outer(OuterType.None).left(scan[2]).right(joinRight).build();
		PlanNode result = PlanNodes.bind().bindAll(aBindMappings).arg(join).build();
		Projection.Builder aBuilder = Projection.builder();
		for (ProjectionExpression.Builder builder : list) {
			aBuilder.add(builder.build());
		}
		result = PlanNodes.projection(aBuilder.build()).arg(result).build();
		return PlanNodes.distinct(result);
	}
    
    /**
     * Fixed URIs. The first is the resource a DESCRIBE must name on its own to get the plan from
     * systemDescribe, and the other three are the properties that plan reads.
     */
    private static final URI DRASATOR = Values.uri("tag:drasator:server:status");
	private static final URI VERSION = Values.uri("tag:drasator:server:version");
	private static final URI CREATOR = Values.uri("tag:drasator:server:creator");
	private static final URI RELEASE = Values.uri("tag:drasator:server:releaseDate");
	
	/**
	 * Walks the plan and records the constants that filter conditions compare, through SameTerm,
	 * with one of the variables in theSet. A filter whose condition is an Or, as built for two or
	 * more described resources, is not a SameTerm. Nothing is recorded for it and the walk does
	 * not descend below it.
	 */
	private boolean isEasterEggDescribe(PlanNode theExpr, final Set<Integer> theSet) {
		final Set<Value> aDescribedResources = Sets.newHashSet();
		
		try {
			theExpr.accept(new BasePlanNodeVisitor() {
				public void visit(FilterPlanNode node) {
					if (node.getCondition() instanceof SameTerm) {
						try {
							// Either argument order counts: a variable first and a constant
							// second, or the reverse.
							if (((SameTerm) node.getCondition()).getFirstArg() instanceof DefaultVarBindingProvider 
							&& theSet.contains(Integer.parseInt(((SameTerm) node.getCondition()).getFirstArg().toString())) 
							&& ((SameTerm) node.getCondition()).getSecondArg() instanceof ConstantValueProvider) {
								aDescribedResources.add(((SameTerm) node.getCondition()).getSecondArg().get());
							}
							else if (((SameTerm) node.getCondition()).getSecondArg() instanceof DefaultVarBindingProvider 
									&& theSet.contains(Integer.parseInt(((SameTerm) node.getCondition()).getSecondArg().toString())) 
									&& ((SameTerm) node.getCondition()).getFirstArg() instanceof ConstantValueProvider) {
										aDescribedResources.add(((SameTerm) node.getCondition()).getFirstArg().get());
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						// Descends below this filter only while at most one value has been
						// recorded.
						if (aDescribedResources.size() <= 1) {
							super.visit(node);
						}
					}
				}
		});
		}
		catch (Exception e){
			// Any exception thrown during the visit counts as no match.
			return false;
		}
		// True only when exactly one resource is described and it equals DRASATOR.
		return aDescribedResources.size() == 1 && aDescribedResources.iterator().next().equals(DRASATOR);
	}

    /**
     * Builds the ASK plan from the WHERE pattern plus any VALUES clause; group, order and limit
     * clauses are not consulted here.
     */
    public PlanNode visit(ASTAskQuery node, Object data) throws VisitorException {
    	pGraphPattern = new PlanGraphPattern();
        // super.visit walks all children with null data, filling the fresh pattern.
        super.visit(node,null);
        // Get the Graph Pattern Graph
        PlanNode planNode = pGraphPattern.buildPlanNode();
        if (node.getBindingsClause() != null) {
            planNode = processBindingClause(node.getBindingsClause(), planNode);
        }
        // ASK needs at most one solution, so the result is sliced to one row.
        planNode = PlanNodes.slice().arg(planNode).offset(0).limit(1).build();

        planNode = applyProjectionBindings(planNode);
        return planNode;
    }

    /**
     * Bind expressions for group conditions that need a computed variable, keyed by that
     * variable's id; the map is recreated at each GROUP BY.
     */
    private Map<Integer, ValueProvider> groupConditionBindMappings;

    /**
     * Each condition visitor returns the grouping id and may add a bind expression. If any were
     * added, a bind node sits between the plan and the group, so computed keys exist before
     * grouping. The group carries the aggregates collected so far in aAggs.
     */
    public GroupPlanNode visit(ASTGroupClause node, Object data) throws VisitorException {
        groupConditionBindMappings = Maps.newHashMap();
        
    	PlanNode planNode = (PlanNode)data;

        int childCount = node.jjtGetNumChildren();
        List<Integer> groupBindingNames = new ArrayList<Integer>();
        for (int i = 0; i < childCount; i++) {
            // Conditions receive the plan as data, and their ids keep clause order.
            groupBindingNames.add((Integer) node.jjtGetChild(i).jjtAccept(this, planNode));
        }

        if (!groupConditionBindMappings.isEmpty()) {
            return PlanNodes.group()
                    .arg(
                            PlanNodes.bind().bindAll(groupConditionBindMappings).arg(planNode).build()
                    )
                    .withAggregates(aAggs)
                    .by(groupBindingNames).build();
        }

        return PlanNodes.group()
                .arg(planNode)
                .withAggregates(aAggs)
                .by(groupBindingNames).build();
    }

    /**
     * Picks the grouping id. An explicit alias wins: GROUP BY (STR(?x) AS ?k) uses ?k and binds it
     * to STR(?x). A bare variable uses its own id without a bind. A constant uses the id of the
     * name equal to the constant's string value. Anything else gets an id for "_anon_" plus the
     * node name and is bound to that id.
     */
    public Integer visit(ASTGroupCondition node, Object data) throws VisitorException {
        int name = NO_ID;

        ValueProvider aExpr = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);

        boolean aliased = false;

        // If an alias has been defined, use that name for the exposed binding
        // If there is no alias, and the node has no name, generate an
        // anonymous name for the binding
        if (node.jjtGetNumChildren() > 1) {
        	aliased=true;
        	ValueProvider v = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, data);
        	// The alias child is a variable, so its provider prints its id.
        	name = Integer.parseInt(v.toString());
        }
        else if (aExpr instanceof DefaultVarBindingProvider) {
        	name = Integer.parseInt(aExpr.toString());
        }
        else if (aExpr instanceof ConstantValueProvider) {
        	//<<select ?l (avg(?k) as ?kk) {?s :p ?l. ?s :p "RGB".} group by "RGB">>
        	name = mVarIndexLookup.get(((ConstantValueProvider)aExpr).get().stringValue());
        }
        else {
        	aliased=true;
        	// must alias anything other than a direct var.  This includes constants, functions
        	// which return a constant regardless of inputs, expression, etc.
        	name = getOrCreateVarId("_anon_"+node.getName());
        }

        //treat group condition as a special case and alias it
        // when it's a Var we just need to track the ID
        if(aliased){
            groupConditionBindMappings.put(name, aExpr);
        }
        return name;
    }
    
    /**
     * Visits each order condition with null data and collects the results in clause order.
     */
    public List<OrderBy> visit(ASTOrderClause node, Object data)
			throws VisitorException {
    	 int childCount = node.jjtGetNumChildren();
    	    List<OrderBy> elements = new ArrayList<>(childCount);
    	    for (int i = 0; i < childCount; i++) {
    	        elements.add((OrderBy) node.jjtGetChild(i).jjtAccept(this, null));
    	    }
    	    return elements;
	}

    /**
     * Ascending and descending wrap the same expression; construction errors become a
     * VisitorException that keeps the cause.
     */
    public OrderBy visit(ASTOrderCondition node, Object data) throws VisitorException {
	    ValueProvider valueExpr = (ValueProvider)node.jjtGetChild(0).jjtAccept(this, null);
	    try{
	    	OrderBy ob;
	    	if (node.isAscending()) {
	        ob= OrderBy.asc(valueExpr);
	    	}
	    	else {
	    	ob= OrderBy.desc(valueExpr);
	    	}
	    	return ob;
	    }
	    catch(Exception e){
	    			throw new VisitorException(e.getMessage(),e);
	    }
	    	
	}

    /**
     * data is the plan in scope. Passing an Exists wrapper as data tells the group-pattern visitor
     * not to add the inner pattern to the enclosing one, so it is evaluated only through the
     * EXISTS provider.
     */
    public ValueProvider visit(ASTExistsFunc node, Object data) throws VisitorException {
        Exists e = new Exists((PlanNode) data);
        PlanNode aSubQuery = (PlanNode) node.jjtGetChild(0).jjtAccept(this, e);
        return ValueProviders.exists(aSubQuery);
    }

    /**
     * Handled like EXISTS, with the result wrapped in Not.
     */
    public Not visit(ASTNotExistsFunc node, Object data) throws VisitorException {
        Exists e = new Exists((PlanNode) data);
        PlanNode aSubQuery = (PlanNode) node.jjtGetChild(0).jjtAccept(this, e);
        return new Not(ValueProviders.exists(aSubQuery));
    }
    
    /**
     * Returned as a Long because processLimitAndOffset casts the result.
     */
    public Long visit(ASTLimit node, Object data) throws VisitorException {
        return node.getValue();
    }

    public Long visit(ASTOffset node, Object data) throws VisitorException {
        return node.getValue();
    }


    /**
     * Runs the group's children in a child pattern and builds them into one node. The node is
     * added to the parent as a required element unless data is an Exists, in which case the caller
     * uses it. The parent becomes current again either way, and the built node is returned.
     */
    public Object visit(ASTGraphPatternGroup node, Object data) throws VisitorException {
    	PlanGraphPattern pgp = pGraphPattern;
        pGraphPattern = new PlanGraphPattern(pgp);
        super.visit(node, null);
        PlanNode planNode = pGraphPattern.buildPlanNode();
        if (data == null || !(data instanceof Exists) ) {
        	pgp.addRequiredTE(planNode);
        }
        pGraphPattern = pgp;
        return planNode;
    }
    
    @SuppressWarnings("unchecked")
	public Object visit(ASTServiceGraphPattern node, Object data) throws VisitorException {
    	// SERVICE patterns are rejected outright.
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Builds the OPTIONAL body in a child pattern. Its filters are taken out before the build and
     * handed to the parent together with the optional node, so they are not built into the body.
     * Returns null, since the result now lives in the parent pattern.
     */
    public Object visit(ASTOptionalGraphPattern node, Object data) throws VisitorException {
        PlanGraphPattern parentGP = pGraphPattern;
        pGraphPattern = new PlanGraphPattern(parentGP);
        super.visit(node, null);
        // cleaning constraints if there are any before built a planNode
        List<ValueProvider> optionalConstraints = pGraphPattern.removeAllConstraints();
        PlanNode optional = pGraphPattern.buildPlanNode();
        pGraphPattern = parentGP;
        pGraphPattern.addOptionalTE(optional, optionalConstraints);
        return null;
    }
    
    /**
     * GRAPH sets the context term and the named scope on the current pattern for the body only,
     * and setStatement reads both when it builds scans. Restoring them afterwards returns later
     * triples to the outer graph and scope.
     */
    public Object visit(ASTGraphGraphPattern node, Object data) throws VisitorException {
        // Save previous scope and context
        ValueProvider oldContext = pGraphPattern.getContextVar();
        Scope oldScope = pGraphPattern.getStatementPatternScope();

        // Set new scope and context
        ValueProvider newContext = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        pGraphPattern.setContextVar(newContext);
        pGraphPattern.setStatementPatternScope(Scope.NAMED_CONTEXTS);

        node.jjtGetChild(1).jjtAccept(this, null);
        
        pGraphPattern.setContextVar(oldContext);
        pGraphPattern.setStatementPatternScope(oldScope);
        return null;
    }
    
    /**
     * Each branch gets its own child of the parent, so triples and filters stay on their own side.
     * The union is added to the parent as one required element.
     */
    public Object visit(final ASTUnionGraphPattern node, Object data) throws VisitorException {
        PlanGraphPattern parentGP = pGraphPattern;
        pGraphPattern = new PlanGraphPattern(parentGP);
        node.jjtGetChild(0).jjtAccept(this, null);
        PlanNode leftArg = pGraphPattern.buildPlanNode();

        pGraphPattern = new PlanGraphPattern(parentGP);
        node.jjtGetChild(1).jjtAccept(this, null);
        PlanNode rightArg = pGraphPattern.buildPlanNode();

        parentGP.addRequiredTE(PlanNodes.union(leftArg, rightArg));
        pGraphPattern = parentGP;
        return null;
    }
    
    /**
     * Everything built in the current pattern so far becomes the left operand, and the MINUS body,
     * built in a child pattern, becomes the right. The current pattern is then replaced by a new
     * parentless one holding only the minus node, so patterns after MINUS join onto it.
     */
    public Object visit(final ASTMinusGraphPattern node, Object data) throws VisitorException {
    	PlanGraphPattern parentGP = pGraphPattern;
        PlanNode leftArg = pGraphPattern.buildPlanNode();
        pGraphPattern = new PlanGraphPattern(parentGP);
        node.jjtGetChild(0).jjtAccept(this, null);
        PlanNode rightArg = pGraphPattern.buildPlanNode();

    	parentGP = new PlanGraphPattern();
        parentGP.addRequiredTE(PlanNodes.minus()
        						.left(leftArg)
        						.right(rightArg)
        						.build());
        pGraphPattern = parentGP;
    	return null;
    }
    
    /**
     * data is the subject. The predicate and objects are visited, and one scan per object is added
     * to the current pattern, so ?s :p ?a, ?b adds two scans. The next property list, written
     * after a semicolon, is visited with the same subject.
     */
    public Object visit(ASTPropertyList propListNode, Object data) throws VisitorException {
        ValueProvider subject = (ValueProvider) data;
        ValueProvider predicate = (ValueProvider) propListNode.getVerb().jjtAccept(this, null);
        List<ValueProvider> objectList = (List<ValueProvider>) propListNode.getObjectList().jjtAccept(this, null);
      

        Variable subjVar=toVariable(subject,false);
        Variable predVar=toVariable(predicate,false);

        for (ValueProvider object : objectList) {
        	Variable objVar=toVariable(object, false);
        	pGraphPattern.addRequiredSP(setStatement(subjVar, predVar, objVar, null, null));
        }

        ASTPropertyList nextPropList = propListNode.getNextPropertyList();
        if (nextPropList != null) {
            nextPropList.jjtAccept(this, subject);
        }

        // Returns a node built from the current pattern.
        return pGraphPattern.buildPlanNode();
    }
    
    /**
     * Two or more alternatives become a right-nested union built from the end: for a|b|c the loop
     * first makes union(b, c), then union(a, union(b, c)). Each alternative is visited with the
     * same data in its own child of the current pattern, and the union is added to that pattern. A
     * single alternative is visited directly into the current pattern.
     */
    public Object visit(ASTPathAlternative pathAltNode, Object data) throws VisitorException {
        int altCount = pathAltNode.jjtGetNumChildren();
        if (altCount > 1) {
        	PlanGraphPattern pgp = pGraphPattern;
        	PlanNode current = PlanNodes.empty();
        	
        	// do down traversal
            for (int i = altCount - 2; i >= 0; i--) {
            	// left arg
            	pGraphPattern = new PlanGraphPattern(pgp);
                pathAltNode.jjtGetChild(i).jjtAccept(this, data);
                PlanNode left = pGraphPattern.buildPlanNode();
            	// right arg
                if (i == altCount - 2) {
                	pGraphPattern = new PlanGraphPattern(pgp);
                    pathAltNode.jjtGetChild(i + 1).jjtAccept(this, data);
                    PlanNode right = pGraphPattern.buildPlanNode();
                    current = PlanNodes.union(left, right);
                } else {
                    current = PlanNodes.union(left, current);
                }
            }
        	pgp.addRequiredTE(current);
        	pGraphPattern = pgp;
        }
        else {
        	pathAltNode.jjtGetChild(0).jjtAccept(this, data);
        }
        return null;
    }
    
    /**
     * One member of a negated property set: a constant predicate, and whether it is written with
     * ^.
     */
    public PropertySetElem visit(ASTPathOneInPropertySet node, Object data) throws VisitorException { 
    	PropertySetElem result = new PropertySetElem();
    	result.setInverse(node.isInverse());
        ConstantValueProvider predicate = (ConstantValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        result.setPredicate(predicate);
        return result;
    }

    /**
     * Climbs the parents to the nearest ASTPropertyListPath and returns its object list, or null
     * if there is none.
     */
    private ASTObjectList getObjectList(final Node node) {
        if (node == null) {
            return null;
        }
        if (node instanceof ASTPropertyListPath) {
            return ((ASTPropertyListPath) node).getObjectList();
        }
        return getObjectList(node.jjtGetParent());
    }
    
    /**
     * The nearest ASTPathElt at or above the node decides; ancestors above it are not consulted.
     */
    private boolean checkInverse(final Node node) {
        if (node instanceof ASTPathElt) {
            return ((ASTPathElt) node).isInverse();
        }
        Node parent = node.jjtGetParent();
        if (parent != null) {
        	return checkInverse(parent);
        }
        return false;
    }

    
    /**
     * Expands a path sequence such as ?s :a/:b ?o; data is the start term, and the objects come
     * from the enclosing property list. Each element links the current start to a new intermediate
     * variable and then advances the start, and the last element ends at every object. Patterns
     * are gathered in a child pattern and copied into the current pattern at the end, together
     * with any constraints.
     */
    @SuppressWarnings("unchecked")
	public Object visit(final ASTPathSequence pathSeqNode, Object data) throws VisitorException {
    	ValueProvider subjVar = (ValueProvider) data;

    	// True when the sequence sits under an inverted path element, as in ^(:a/:b).
    	boolean invertSequence = checkInverse(pathSeqNode);
        // Copies the objects into a new list, because the negated-set branch may replace an
        // object.
        List<ValueProvider> orgObjectList =  (List<ValueProvider>) getObjectList(pathSeqNode).jjtAccept(this, null);
        List<ValueProvider> objectList = new ArrayList<ValueProvider>();
        for (ValueProvider vp : orgObjectList) {
        	objectList.add(vp);	
        }
        List<ASTPathElt> pathElements = pathSeqNode.getPathElements();
        int pathLength = pathElements.size();
        PlanGraphPattern pPathSequencePattern = new PlanGraphPattern(pGraphPattern); 
        Scope pScope =pPathSequencePattern.getStatementPatternScope();
        ValueProvider pContextVar = pPathSequencePattern.getContextVar();
        ValueProvider pStartVar = subjVar;
        
        for (int i = 0; i < pathLength; i++) {
        	ASTPathElt pathElement = pathElements.get(i);
        	ASTPathMod pathMod = pathElement.getPathMod();
            // MIN_VALUE marks an unset bound. When only one bound is given, the other takes its
            // value, so a modifier that sets only 2 gives 2..2. Without a modifier both bounds
            // stay at MIN_VALUE, and handlePlanPathModifiers returns the pattern unchanged.
            long lowerBound = Long.MIN_VALUE;
            long upperBound = Long.MIN_VALUE;

            if (pathMod != null) {
                lowerBound = pathMod.getLowerBound();
                upperBound = pathMod.getUpperBound();
                if (upperBound == Long.MIN_VALUE) {
                    upperBound = lowerBound;
                } else if (lowerBound == Long.MIN_VALUE) {
                    lowerBound = upperBound;
                }
            }	

            Node node = pathElement.jjtGetChild(0);
            // A negated property set, such as !(:a|^:b).
            if (node instanceof ASTPathOneInPropertySet){
            	NegatedPropertySet nps = new NegatedPropertySet();
            	nps.setScope(pScope);
            	nps.setSubjectVar(pStartVar);
            	nps.setContextVar(pContextVar);
            	
            	for (Node child : pathElement.jjtGetChildren()) {
            		nps.addPropertySetElem((PropertySetElem) child.jjtAccept(this, data));
            	}
            	
            	ValueProvider[] objVarReplacement = null;
            	if (i == pathLength -1) {
            		// For ?x !:p ?x the object equals the start. A fresh variable, named from the
            		// object and a random UUID, replaces it, and a SameTerm constraint equates the
            		// two, so the scan's subject and object stay separate variables.
            		if ( objectList.contains(subjVar))  {
            			ValueProvider objVar = objectList.get(objectList.indexOf(subjVar));
            			String name = objVar.toString() + "-" + UUID.randomUUID().toString();
            			objVarReplacement = new ValueProvider[] {objVar, ValueProviders.variable((getOrCreateVarId(name)))} ;
            			objectList.remove(objVar);
	        			objectList.add(objVarReplacement[1]);
	        			nps.setObjectList(objectList);
	        				
	        			SameTerm condition = new SameTerm(objVarReplacement[0],objVarReplacement[1]);
	        			pPathSequencePattern.addConstraint(condition);
            		}
            		else {
            			nps.setObjectList(objectList);
            		}
            	}
            	else {
            		// An intermediate variable named "<subject>-nested-<i>", which becomes the
            		// start of the next element.
            		ValueProvider nextVar = ValueProviders.variable((getOrCreateVarId(subjVar.toString() + "-nested-" + i)));
            		List<ValueProvider> nextVarList = new ArrayList<>();
            		nextVarList.add(nextVar);
        			nps.setObjectList(nextVarList);
            		pStartVar  = nextVar;
            	}
            	
            	// The negated set becomes filtered scans, built by
            	// createPlanNodeForNegatedPropertySet.
            	PlanNode te = createPlanNodeForNegatedPropertySet(nps, i);
            	pPathSequencePattern.addRequiredTE(te);
            }
            else if (node instanceof ASTPathAlternative) {
            	// Alternatives are visited into a child of the current pattern, so their scans can
            	// be built and rewritten before they join the sequence.
            	PlanGraphPattern pgp = pGraphPattern;
            	pGraphPattern = new PlanGraphPattern(pgp);
				ValueProvider predVar = null;
				 Variable startVariable=toVariable(pStartVar,false);
	             // The predicate slot is left null, since the alternative's own scans carry the
	             // predicates.
	             Variable predVariable=toVariable(predVar,false);
	             Variable conVariable=toVariable(pContextVar,true);
            	if (i == pathLength - 1) {
                	// For the last element the alternative is visited with the current start as
                	// subject and the property list's objects as its ends.
                	pathElement.jjtGetChild(0).jjtAccept(this, pStartVar);
                    //parent is PathAlternative
                    PlanNode te = pGraphPattern.buildPlanNode();
                    // Each object gets the modifier wrapping. An object equal to the start is
                    // swapped for a UUID-named variable and tied back to it by SameTerm, as in the
                    // negated-set branch.
                    for (ValueProvider objVar : objectList) {
                    	 if ( objVar.equals(subjVar)) {
                         	String name = objVar.toString() + "-" + UUID.randomUUID().toString();
                         	ValueProvider objVarReplacement = ValueProviders.variable((getOrCreateVarId(name)));
                         	te = handlePlanPathModifiers(startVariable,predVariable, toVariable(objVarReplacement,false),conVariable,pScope, te, lowerBound, upperBound);
                         	SameTerm condition = new SameTerm(objVar,objVarReplacement);
                            pPathSequencePattern.addConstraint(condition);
                         }
                         else {
                        	 te = handlePlanPathModifiers(startVariable,predVariable, toVariable(objVar,false),conVariable, pScope, te, lowerBound, upperBound);
                         }
                    	pPathSequencePattern.addRequiredTE(te);
                	}
                }
            	else {
                	String  v = subjVar.toString() + "-nested-" + i;
                	// addVarId gives the intermediate name the current table size as its id.
                	Variable nextVar = new Variable(addVarId(v));

                	pathElement.jjtGetChild(0).jjtAccept(this, pStartVar);
                    PlanNode te = pGraphPattern.buildPlanNode();
                    // Collects renames from every scan term that matches an object to the
                    // intermediate variable, so the alternative ends there instead of at the
                    // objects; the transform below applies them.
                    VarReplacer vr = new VarReplacer(objectList, nextVar);
                    te.accept(vr);
                    ImmutableMap.Builder<Variable, Variable> aBuilder = ImmutableMap.builder();
                    ImmutableMap<Variable, Variable> map = aBuilder.putAll(vr.getResult()).build();
                    PlanNodeVarReplacer replacer = new PlanNodeVarReplacer(map);
					te = TransformingPlanNodeVisitor.transform(te, replacer);
                    pGraphPattern.addRequiredTE(te);
                    te = handlePlanPathModifiers(startVariable,predVariable, nextVar, conVariable, pScope, te, lowerBound, upperBound);
                    pPathSequencePattern.addRequiredTE(te);
                    // The intermediate variable becomes the start of the next element.
                    pStartVar = ValueProviders.variable(nextVar);
                }
            	// Restores the pattern that was current before this element.
            	pGraphPattern=pgp;
            }
            else {
            	// A plain predicate, returned by the path element's own visit.
            	ValueProvider predVar = (ValueProvider) pathElement.jjtAccept(this, data);
                PlanNode te = null;
            	if (i == pathLength -1) {
	                for (ValueProvider object : objectList) {
	                	 ValueProvider objVar = object;
	                	 // The same self-loop replacement as in the other branches.
	                	 if ( objVar.equals(subjVar)) {
	                		String name = objVar.toString() + "-" + UUID.randomUUID().toString();
	                    	objVar = ValueProviders.variable((getOrCreateVarId(name)));
						    SameTerm condition = new SameTerm(objVar, object);
						    pPathSequencePattern.addConstraint(condition);
	                    }
	                	ValueProvider endVar = objVar;
                     
                    // In an inverted sequence the last element ends at the starting subject, and a
                    // start still equal to that subject moves to the object, so the chain runs in
                    // reverse.
                    if(invertSequence) {
                      	endVar = subjVar;
                     	if( pStartVar.equals(subjVar))
                    	{
                    		pStartVar = objVar;
                    	}
                    }
                    
                    Variable aSubject=toVariable(pStartVar,false);
                    Variable aPredicate=toVariable(predVar,false);
                    Variable aObject=toVariable(endVar,false);
                    Variable aContext=toVariable(pContextVar,true);
                    // An inverse element (^:p) swaps subject and object in the scan.
                    if(pathElement.isInverse() == true){
                    	te = setStatement(aObject, aPredicate, aSubject, aContext, pScope);
                        te = handlePlanPathModifiers(aObject, aPredicate, aSubject, aContext, pScope, te, lowerBound, upperBound);
                    }else{
	                	te = setStatement(aSubject, aPredicate, aObject, aContext, pScope);
	                    te = handlePlanPathModifiers(aSubject, aPredicate, aObject, aContext, pScope, te, lowerBound, upperBound);
                    }
                    pPathSequencePattern.addRequiredTE(te);
                    
                }
            }
            else {
                // An intermediate variable named "<predicate>-<i>", taken from the predicate
                // provider's string.
                String v = predVar.toString() + "-" + i;
                ValueProvider nextVar = ValueProviders.variable((getOrCreateVarId(v)));
               
                // An inverted sequence that still starts at the starting subject starts from each
                // object instead.
                if (invertSequence && pStartVar.equals(subjVar)) {
                    
                	for (ValueProvider object : objectList) {
	                	 ValueProvider objVar = object;
                    
                    	 pStartVar=objVar;
                     
	                    	 // For ^:p the start and next terms are swapped before the scan, so
	                    	 // the scan reads from next to start.
	                    	 if(pathElement.isInverse() == true){
	                    		 ValueProvider temp = pStartVar;
	                    		 pStartVar = nextVar;
	                    		 nextVar=temp;
	                        }
	                    	 te = setStatement(toVariable(pStartVar,false), toVariable(predVar,false), toVariable(nextVar,false), toVariable(pContextVar,true), pScope);
	                         te = handlePlanPathModifiers(toVariable(pStartVar,false), toVariable(predVar,false), toVariable(nextVar,false), toVariable(pContextVar,true), pScope, te, lowerBound, upperBound);
	                         pPathSequencePattern.addRequiredTE(te);      
                	}
                      
                    
                }
               
                else {
                	if(pathElement.isInverse() == true){
                		 ValueProvider temp = pStartVar;
                		 pStartVar=nextVar;
                		 nextVar=temp;
                    }
                	 te = setStatement(toVariable(pStartVar,false), toVariable(predVar,false), toVariable(nextVar,false), toVariable(pContextVar,true), pScope);
                     te = handlePlanPathModifiers(toVariable(pStartVar,false), toVariable(predVar,false), toVariable(nextVar,false), toVariable(pContextVar,true), pScope, te, lowerBound, upperBound);
                     pPathSequencePattern.addRequiredTE(te);
                    
                }
                // After a swap the start already holds the new variable; otherwise it advances to
                // next. Either way the following element starts at the variable just linked.
                pStartVar = pathElement.isInverse() ? pStartVar : nextVar;
            }
        }
        }
        // Moves the sequence's elements and filters into the pattern that is current at this
        // point.
        for (PlanNode te : pPathSequencePattern.getRequiredTEs()) {
        	pGraphPattern.addRequiredTE(te);
        }
        if (pPathSequencePattern.getConstraints() != null) {
		    for (ValueProvider constraint : pPathSequencePattern.getConstraints()) {
		    	pGraphPattern.addConstraint(constraint);
		    }
        }
        return null;
    }
    
    /**
     * Builds one scan. Inside a GRAPH block the pattern's context term and named scope override
     * the arguments. A literal subject, or an empty list of active graphs, gives an empty node,
     * since neither can match. When an external binding names the GRAPH variable, the last
     * active-graph slot is replaced by the id of the bound value.
     */
    private PlanNode setStatement(Variable aSubject,Variable aPredicate,Variable aObject,Variable aContext, Scope pScope) {
    	ValueProvider newContext = pGraphPattern.getContextVar();
    	long[] aNamedGraphs =getActiveGraph(newContext != null ? Scope.NAMED_CONTEXTS : pScope, 
    								  (newContext != null ? toVariable(newContext, true) : aContext));
    	Variable context =null;
    	if (aSubject.hasValue() && aSubject.getValue() instanceof Literal) {
    		return PlanNodes.empty();
    	}
    	if (aNamedGraphs.length == 0) {
    		return PlanNodes.empty();
    	}
    	
    	if(mBindings != null && mBindings.size() > 0) {
    		// The bound graph's id overwrites only the last entry, and the loop stops at the first
    		// binding that matches.
    		int i = aNamedGraphs.length -1;
    		for (String str: mBindings.keySet()) {
    			int id = getVarId(str);
    			if(id != NO_ID) {
    				if(newContext != null) {
    					Variable nContext = toVariable(newContext, true);
		    			if(str.equals(mVarIndexLookup.inverse().get(nContext.getName()))) {
		    		    	ValueProvider vp = ValueProviders.constant(mBindings.get(str));
			    				try {
									aNamedGraphs[i] = getID(vp.get(), true);
								} catch (ValueProviderException e) {
									e.printStackTrace();
								}
								break;
		    			}
    				}
    			}
    		}
    	}
    	// Scans use SPO order. The context is the GRAPH term when one is set, and the argument
    	// otherwise.
    	return PlanNodes.scan()
				.order(IndexOrder.SPO)
				.bgp(aSubject, aPredicate, aObject, (context != null) ? context :
					newContext != null ? toVariable(newContext, true) : aContext)
				.activeGraph(aNamedGraphs)
				.build();
    }
    
	/**
	 * Converts a provider into a scan term, and null stays null. A provider whose get() returns a
	 * value is a constant, and its id comes from getID. If that value is an external binding, the
	 * term keeps the binding name's variable id, so the column is still produced; otherwise its
	 * name is NO_ID. A provider whose get() returns null is a variable, and its id is parsed from
	 * toString().
	 */
	private Variable toVariable(ValueProvider theVar, boolean theGraphVar) {
    	Variable var = null;
    	try {
    		if(theVar == null) return null;
    			
    		if(theVar.get() != null) {
	    		long id = getID(theVar.get(), theGraphVar);
	    		if(getVarBinding(theVar.get()) != null) 
	        		var = new Variable(mVarIndexLookup.get(getVarBinding(theVar.get())), theVar.get(),id);
	        	else
	        		var = new Variable(NO_ID, theVar.get(), id);
    		}
    		else
    			var = new Variable(Integer.parseInt(theVar.toString()));
    	}
    	catch(ValueProviderException e) {
    		e.printStackTrace();
    	}
    	return var;
	}
    
    /**
     * Relies on mBindings being a BiMap: the inverse gives the one name bound to a value, or null.
     */
    private String getVarBinding(Value key) {
    	return mBindings.inverse().get(key);
    }
    /**
	 * Helper to get a canonical Value id for the given {@code theValue}, optionally taking into
	 * account the needs to represent the value in a graph term.
	 * 
	 * @param theValue
	 * @param theGraphVar
	 * @return the id
	 */
	@SuppressWarnings("deprecation")
	protected long getID(final Value theValue, final boolean theGraphVar) {
		// The reserved ids -2 and -1 are used only in graph positions; elsewhere these same values
		// go through mMappings.add like any other value.
		if (theGraphVar) {
			if (theValue.equals(Contexts.ALL)) {
				return -2L;
			}
			else if (theValue.equals(Contexts.DEFAULT)) {
				return -1L;
			}
		}

		return mMappings.add(theValue);
	}
	/**
	 * Helper to retrieve the active context ids (ie - contexts to search over) based on the current query context
	 * and scope.
	 * 
	 * @param theScope
	 *            the statement pattern scope
	 * @param theContext
	 *            the statement pattern context
	 * @return the array of active contexts
	 */
	private long[] getActiveGraph(final Scope theScope, final Variable theContext) {
		// Recomputes the dataset graph ids on every call. A constant context narrows the list. It
		// is kept on its own if the list is empty, if the list's first entry passes ID.isWildcard,
		// or if a binary search finds it; otherwise the result is empty. For example, named graphs
		// {5, 9} and a GRAPH constant with id 7 give {}, so setStatement returns an empty node.
		Pair<long[], long[]> aGraphs = initializeDatasetGraphs(mReader, dataset);
		final long[] mDefaultGraphs = (long[]) aGraphs.first;
		final long[] mNamedGraphs = (long[]) aGraphs.second;
		final boolean aQueryNamedContexts = (theScope == Scope.NAMED_CONTEXTS);
		long[] aNamedGraphs = aQueryNamedContexts ? mNamedGraphs : mDefaultGraphs;
		if (theContext != null && theContext.hasValue()) {

			final long aStmtContext = theContext.getIndex();
			// The binary search relies on sorted ids, which computeDatasetGraphIDs produces for
			// declared datasets.
			if (aNamedGraphs.length <= 0 || ID.isWildcard(aNamedGraphs[0]) || Arrays.binarySearch(aNamedGraphs, aStmtContext) >= 0) {
				aNamedGraphs = new long[]{aStmtContext};
			}
			else {
				aNamedGraphs = new long[]{};
			}
		}
		return aNamedGraphs;
	}

    /**
     * Turns a negated property set into filtered scans over a fresh predicate variable named
     * "nps-<subject>-<i>". Forward members give a conjunction of predicate != member over scans
     * from the subject to each object. Members written with ^ give a separate conjunction over
     * scans from each object to the subject. For !(:a|^:b) the result is union(filter(?p != :b, ?o
     * ?p ?s), filter(?p != :a, ?s ?p ?o)), and several objects are joined within each direction.
     */
    private PlanNode createPlanNodeForNegatedPropertySet(NegatedPropertySet nps, int i) {
        ValueProvider subjVar = nps.getSubjectVar();
        ValueProvider predVar = ValueProviders.variable((getOrCreateVarId("nps-" + subjVar.toString() + "-" + i)));
       
        ValueProvider filterCondition = null;
        ValueProvider filterConditionInverse = null;

        for (PropertySetElem elem : nps.getPropertySetElems()) {
            ConstantValueProvider predicate = elem.getPredicate();
            
            Compare compare = new DefaultCompare(Compare.Op.NE, predVar, predicate);
            if (elem.isInverse()) {
                if (filterConditionInverse == null) {
                    filterConditionInverse = compare;
                } else {
                    // Newer conditions go on the left, so for :a|:b|:c the conjunction is and(c,
                    // and(b, a)).
                    filterConditionInverse = ValueProviders.and(compare, filterConditionInverse);
                }
            } else {
                if (filterCondition == null) {
                    filterCondition = compare;
                } else {
                    filterCondition = ValueProviders.and(compare, filterCondition);
                }
            }
        }
        PlanNode patternMatch = null;
        if(filterCondition != null){
        
        for (ValueProvider objVar : nps.getObjectList()) {
            if (patternMatch == null) {
                patternMatch = setStatement(toVariable(subjVar,false), toVariable(predVar,false), toVariable(objVar,false), toVariable(nps.getContextVar(),true), nps.getScope());
            } else {
            	patternMatch =  PlanNodes.join().outer(OuterType.None).condition(null)
            			.left(setStatement(toVariable(subjVar,false), toVariable(predVar,false), toVariable(objVar,false), toVariable(nps.getContextVar(),true), nps.getScope()))
            			.right(patternMatch)
            			.build();
            }
        }
        }

        PlanNode patternMatchInverse = null;
        if (filterConditionInverse != null) {
        for (ValueProvider objVar : nps.getObjectList()) {
            if (patternMatchInverse == null) {
                patternMatchInverse = setStatement(toVariable(objVar,false), toVariable(predVar,false), toVariable(subjVar,false), toVariable(nps.getContextVar(),true), nps.getScope());
            } else {
            	patternMatchInverse = PlanNodes.join().outer(OuterType.None).condition(null)
            			.left(setStatement(toVariable(objVar,false), toVariable(predVar,false), toVariable(subjVar,false), toVariable(nps.getContextVar(),true), nps.getScope()))
            			.right(patternMatchInverse)
            			.build();            }
        }
        }
		
		PlanNode completeMatch = null;
        if(patternMatch != null){
        	try {
				completeMatch = PlanNodes.filter(filterCondition, patternMatch);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        if (patternMatchInverse != null) {
            if(completeMatch==null){
            	try {
                    completeMatch = PlanNodes.filter(filterConditionInverse, patternMatchInverse);				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            else{
            	try {
            		PlanNode f = PlanNodes.filter(filterConditionInverse, patternMatchInverse);
                    completeMatch = PlanNodes.union(f, completeMatch);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }

        return completeMatch;
    }

	/**
	 * Leaves the pattern unchanged when lowerBound is negative, which includes the unset
	 * MIN_VALUE. Otherwise constant endpoints get ids from their string, so they can be projected.
	 * A bounded range becomes a distinct projection over a union of fixed-length paths. An upper
	 * bound of Long.MAX_VALUE becomes a property-path node with the minimum length. When
	 * lowerBound is not below upperBound, the result is one path of length lowerBound.
	 */
	private PlanNode handlePlanPathModifiers(Variable subjVar, Variable predVar, Variable endVar,
			Variable contextVar, Scope scope, PlanNode te, long lowerBound, long upperBound) {
		PlanNode result = te;
		if (lowerBound >= 0) {
    		if(subjVar.hasValue() && subjVar.getName() == NO_ID) {
    			subjVar = new Variable(getOrCreateVarId(subjVar.getValue().stringValue()), 
    								   subjVar.getValue(),
    								   subjVar.getIndex());
    		}
    		
    		if(endVar.hasValue() && endVar.getName() == NO_ID) {
    			endVar = new Variable(getOrCreateVarId(endVar.getValue().stringValue()), 
    							      endVar.getValue(),
							          endVar.getIndex());
    				}
    		if (lowerBound < upperBound) {
    			if (upperBound < Long.MAX_VALUE) {
    				// create union
    				PlanNode current = PlanNodes.empty();
    				ProjectionExpression.Builder aExpr = ProjectionExpression.builder();	
    				// Trace for 1..3. Length 1 gives path1. Length 2 gives union(path1, path2)
    				// and, since 2 is upper - 1, also builds path3, so current becomes
    				// union(union(path1, path2), path3).
    				for (long length = lowerBound; length < upperBound; length++) {
    	            	PlanNode path = createPlanPath(subjVar, predVar, endVar,
    	            							       contextVar, scope, te, length);
    	            	// Projects only the start and end ids, so the intermediate variables of
    	            	// paths with different lengths are not part of the distinct rows.
    	            	aExpr.add(subjVar.getName(), subjVar.getName());
    				  	aExpr.add(endVar.getName(), endVar.getName());
    				  		
    	            	PlanNode left = (length == lowerBound) ? path : PlanNodes.union(current, path);
    	               
    				  		PlanNode right;
	    				  	if (length == upperBound - 1) {
	    				  		path = createPlanPath(subjVar, predVar, endVar,
		    	            							       contextVar, scope, te, length + 1);
	    				  		right = path;
	    				  		current = PlanNodes.union(left, right);
	    				  	}
	    				  	else {
	    				  		current = left;
	    				  	}
    	            	
    	            }
    				PlanNode projection = PlanNodes.projection(Projection.project(aExpr.build())).arg(current).build();
    	            result = PlanNodes.distinct(projection);
    			}
    			else {
    				// hook in path node for property path eval
    				result = PlanNodes.propertyPath()
    								  .minLength(lowerBound)
    								  .pathStart(subjVar)
    								  .pathEnd(endVar)
    								  .path(te)
    								  .activeGraph(getActiveGraph(scope, contextVar))
    								  .context(contextVar)
    					              .build();
    			}
    		}
    		else {
    			// handle single expression case
    			result =  createPlanPath(subjVar, predVar, endVar, contextVar, scope, te, lowerBound);
         }
		}
		return result;
	}

	/**
	 * Builds a path of exactly length steps. Length 0 gives a property-path node with minimum 0
	 * and an empty path, which links start to end without any triple. For a single scan, length
	 * scans are chained through variables named "<predicate>-path-<length>-<i>", with the last
	 * ending at endVar, so length 3 gives start→v0→v1→end. For a composite expression, each step
	 * renames the expression's end to the next variable and its start to the current one, and the
	 * renamed results are joined.
	 */
	private PlanNode createPlanPath(Variable subjVar, Variable predVar, Variable endVar, Variable contextVar, Scope scope, PlanNode pathExpression, long length){
		if (pathExpression instanceof ScanNode) {
			// if length is 0 then start & end vars are the same
			if (length == 0) {
				return PlanNodes.propertyPath()
						.minLength(0).path(PlanNodes.empty())
						.pathStart(subjVar)
						.pathEnd(endVar)
						.activeGraph(getActiveGraph(scope, contextVar))
						.context(contextVar)
			            .build();
			}
			PlanGraphPattern gp = new PlanGraphPattern();
			gp.setStatementPatternScope(scope);
			Variable nextVar = null;
	        for (long i = 0; i < length; i++) {
	            if (i < length - 1) {
	                // Names include the length, so chains of different lengths in one union use
	                // different intermediate variables.
	                nextVar = new Variable(getOrCreateVarId(predVar.toString() + "-path-" + length + "-" + i));
	            } else {
	            	nextVar = endVar;
	            }
	            gp.addRequiredSP(setStatement(subjVar, predVar, nextVar, null,null));
	            subjVar = nextVar;
	        }
	        return gp.buildPlanNode();
		}
		else{
			// if length is 0 then start & end vars are the same
			if (length == 0) {
				return PlanNodes.propertyPath()
						.minLength(0).path(PlanNodes.empty())
						.pathStart(subjVar)
						.pathEnd(endVar)
						.activeGraph(getActiveGraph(scope, contextVar))
						.context(contextVar)
			            .build();
			}
			PlanGraphPattern gp = new PlanGraphPattern();
			gp.setStatementPatternScope(scope);
	        Variable nextVar = null;
	        Variable startVar = subjVar;
	        for (long i = 0; i < length; i++) {
	            if (i < length - 1) {
	            	nextVar = new Variable(getOrCreateVarId(subjVar.toString() + "-expression-path-" + length + "-" + i));
	            } else {
	            	nextVar = endVar;
	            }
	            PlanNode clone = pathExpression;
				VarReplacer vr = new VarReplacer(endVar, nextVar);
	            clone.accept(vr);
	            VarReplacer startVr = new VarReplacer(startVar, subjVar);
	            clone.accept(startVr);
	            Map<Variable, Variable> renames = Maps.newHashMap(startVr.getResult());
	            renames.putAll(vr.getResult());
	            ImmutableMap.Builder<Variable, Variable> aBuilder = ImmutableMap.builder();
				ImmutableMap<Variable, Variable> map = aBuilder.putAll(renames).build();
				PlanNodeVarReplacer replacer = new PlanNodeVarReplacer(map);
	            clone = TransformingPlanNodeVisitor.transform(clone, replacer);
	            gp.addRequiredTE(clone);
	            subjVar = nextVar;
	        }
	        return gp.buildPlanNode();
		}
	}
    
    /**
     * data is the subject. Only a variable or constant predicate makes scans here. Path verbs such
     * as sequences and alternatives add their own patterns while the verb is visited, with the
     * subject passed as data.
     */
    public Object visit(ASTPropertyListPath propListNode, Object data) throws VisitorException {
        ValueProvider subject = (ValueProvider) data;
        Variable subVariable=toVariable(subject,false);
        ValueProvider predicate = (ValueProvider) propListNode.getVerb().jjtAccept(this, data);
        Variable predVariable=toVariable(predicate,false);

        if (predicate != null && ((predicate instanceof DefaultVarBindingProvider) || (predicate instanceof ConstantValueProvider))) {

            List<ValueProvider> objectList = (List<ValueProvider>) propListNode.getObjectList().jjtAccept(this, null);

            for (ValueProvider object : objectList) {
            	Variable objVariable= toVariable(object,false);
                pGraphPattern.addRequiredSP(setStatement(subVariable, predVariable, objVariable, null, null));
            }
        }

        ASTPropertyListPath nextPropList = propListNode.getNextPropertyList();
        if (nextPropList != null) {
            nextPropList.jjtAccept(this, subject);
        }
        return null;
    }

    /**
     * Each object is visited with null data, and the list keeps the written order.
     */
    public List<ValueProvider> visit(ASTObjectList node, Object data) throws VisitorException {
        int childCount = node.jjtGetNumChildren();
        List<ValueProvider> result = new ArrayList<ValueProvider>(childCount);

        for (int i = 0; i < childCount; i++) {
            result.add((ValueProvider) node.jjtGetChild(i).jjtAccept(this, null));
        }

        return result;
    }
    
    /**
     * The parser-assigned name gives the blank node a variable. That variable is the subject of
     * the inner property list and is returned for use as an object.
     */
    public ValueProvider visit(ASTBlankNodePropertyList node, Object data) throws VisitorException {
        ValueProvider bnodeVar = new DefaultVarBindingProvider(getOrCreateVarId(node.getVarName()));
        super.visit(node, bnodeVar);
        return bnodeVar;
    }

    /**
     * Expands a collection into rdf:first and rdf:rest triples. For ( :a :b ) with list name L,
     * these are L first :a, L rest L-1, L-1 first :b and L-1 rest rdf:nil. The head variable is
     * returned.
     */
    public ValueProvider visit(ASTCollection node, Object data) throws VisitorException {
        String listVarName = node.getVarName();
        ValueProvider rootListVar = new DefaultVarBindingProvider(getOrCreateVarId(listVarName));
        ValueProvider listVar = rootListVar;

        int childCount = node.jjtGetNumChildren();
        for (int i = 0; i < childCount; i++) {
            ValueProvider childVar = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, null);

            // Create a statement for the target
        	pGraphPattern.addRequiredSP(setStatement(
            		toVariable(listVar, false),
            		toVariable(ValueProviders.constant(RDF.FIRST),false),
            		toVariable(childVar,false), 
            		null, 
            		null));

            // Determine object of 'rest' statement
            ValueProvider nextListVar;
            if (i == childCount - 1) {
                nextListVar = ValueProviders.constant(RDF.NIL);
            } else {
                nextListVar = ValueProviders.variable(getOrCreateVarId(listVarName + "-" + (i+1)));
            }

            // Create a statement for the rest
            pGraphPattern.addRequiredSP(setStatement(
            		toVariable(listVar,false),
            		toVariable(ValueProviders.constant(RDF.REST),false),
            		toVariable(nextListVar,false), 
            		null, 
            		null));
            
            listVar = nextListVar;
        }
        return rootListVar;
    }
    
    /**
     * Adds the filter expression to the current pattern's constraints and returns it.
     */
    public Object visit(ASTConstraint node, Object data) throws VisitorException {
        ValueProvider valueExpr = (ValueProvider) super.visit(node, null);
        pGraphPattern.addConstraint(valueExpr);
        return valueExpr;
    }
    
    public Or visit(ASTOr node, Object data) throws VisitorException {
        ValueProvider leftArg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        ValueProvider rightArg = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
        return new Or(leftArg, rightArg);
    }

    public And visit(ASTAnd node, Object data) throws VisitorException {
        ValueProvider leftArg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        ValueProvider rightArg = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
        return new And(leftArg, rightArg);
    }

    public Not visit(ASTNot node, Object data) throws VisitorException {
        ValueProvider arg = (ValueProvider) super.visit(node, null);
        return new Not(arg);
    }
    
    /**
     * Arguments are visited with the caller's data and kept in order.
     */
    public ValueProvider visit(ASTCoalesce node, Object data) throws VisitorException {
    	List<ValueProvider> aArgs = Lists.newArrayList();
    	int noOfArgs = node.jjtGetNumChildren();
        for (int i = 0; i < noOfArgs; i++) {
        	ValueProvider arg = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, data);
        	aArgs.add(arg);
        }
        return ValueProviders.coalesce(aArgs);
    }
    
    /**
     * Maps the parser operator to a Compare operator, with EQ as the default, then picks an
     * implementation. For = and != with both sides able to provide long ids, FastCompare is used
     * when either side is a resource, and SemiFastCompare, with the right operand first,
     * otherwise. A literal constant on either side gives a comparison specialised to the
     * constant's type, with the constant first; when the constant was on the right, the operator
     * goes through invert(). Everything else uses DefaultCompare.
     */
    public ValueProvider visit(ASTCompare node, Object data) throws VisitorException {
    	
    	ValueProvider aLeft = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);;
        ValueProvider aRight = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);;

        Compare.Op aOp = Compare.Op.EQ;
        switch (node.getOperator()) {
	      case EQ:
              aOp = Compare.Op.EQ;
              break;
          case NE:
              aOp = Compare.Op.NE;
              break;
          case GE:
              aOp = Compare.Op.GTE;
              break;
          case GT:
              aOp = Compare.Op.GT;
              break;
          case LE:
              aOp = Compare.Op.LTE;
              break;
          case LT:
              aOp = Compare.Op.LT;
              break;
          default:
              break;
        }
        
        try {
        	ValueProvider aProvider;
        	if(aOp == Compare.Op.EQ || aOp == Compare.Op.NE) {
	        	if(aLeft instanceof ProvidesLong && aRight instanceof ProvidesLong) {
		            if(isResource(aLeft) || isResource(aRight)){
		            	aProvider = new FastCompare(aOp, aLeft, aRight);
		            }
		            else{
		            	aProvider = new SemiFastCompare(aOp, aRight, aLeft);	
		            }
	        	}
	        	else if (isConstantLiteral(aLeft)) {
	        		aProvider = createCompareWithConstantExpression(aOp, (ConstantValueProvider) aLeft, aRight); 
	        	}
	        	else if (isConstantLiteral(aRight)) {
	        		aProvider = createCompareWithConstantExpression(aOp.invert(), (ConstantValueProvider) aRight, aLeft); 
	        	}
	        	else {
	        		aProvider = new DefaultCompare(aOp, aLeft, aRight);
	        	}
        	}
        	else {
        		if (isConstantLiteral(aLeft)) {
        			aProvider = createCompareWithConstantExpression(aOp, (ConstantValueProvider) aLeft, aRight); 
	        	}
	        	else if (isConstantLiteral(aRight)) {
	        		aProvider = createCompareWithConstantExpression(aOp.invert(), (ConstantValueProvider) aRight, aLeft); 
	        	}
	        	else {
	        		aProvider = new DefaultCompare(aOp, aLeft, aRight);
	        	}
        				
        	}
        	return aProvider;
        }
        catch(ValueProviderException e) {
        	throw new VisitorException(e);
        }
    }
    
	/**
	 * Only constant providers that hold a Literal qualify; URIs and blank nodes do not.
	 */
	private boolean isConstantLiteral(ValueProvider theValueProvider) throws ValueProviderException {
		return theValueProvider instanceof ConstantValueProvider && theValueProvider.get() instanceof Literal;
	}
	
	/**
	 * The factory returns null for constants it has no comparator for, and those fall back to
	 * DefaultCompare.
	 */
	private ValueProvider createCompareWithConstantExpression(Compare.Op theOp, ConstantValueProvider theConstantProvider, ValueProvider theArg) {
		Literal theConstant = (Literal) theConstantProvider.get();
		ConstantToLiteralComparator aTypeComparator = ConstantToLiteralComparatorFactory.create(theConstant);
		if(aTypeComparator != null) {
			return new CompareWithConstantLiteral(theOp, theConstantProvider, theArg, aTypeComparator);
		}
		else {
			return new DefaultCompare(theOp, theConstantProvider, theArg);
		}
	}
	
    /**
     * A variable is checked against the plan built from the current pattern, and a constant by its
     * type; other providers give false.
     */
    private boolean isResource(ValueProvider theValue) {
        IsResourceValueVisitor aVisitor = new IsResourceValueVisitor();
        theValue.accept(aVisitor);
        return aVisitor.getResult();
    }

    
    private class IsResourceValueVisitor extends NonRecursiveValueVisitor {

        private boolean mResult = false;

        private IsResourceValueVisitor() {
            super();
        }

        boolean getResult() {
            return mResult;
        }

        @Override
        public void visit(VarBindingProvider theProvider) {
            // Builds the current pattern on each call to learn whether the variable is a resource
            // variable there.
            mResult = PlanVarInfo.create(mVarIndexLookup.inverse(), pGraphPattern.buildPlanNode()).isResourceVar(theProvider.getBindingName());
        }

        @Override
        public void visit(ConstantValueProvider theExpr) {
            mResult = (theExpr.get() instanceof Resource);
        }
    }
        
    /**
     * Empty handlers for composite providers stop the walk at the top-level provider, so only a
     * variable or constant found there decides the result.
     */
    private class NonRecursiveValueVisitor extends BaseValueProviderVisitor {

        @Override
        protected void unaryVisit(UnaryValueProvider theProvider) {
        }

        @Override
        protected void binaryVisit(BinaryValueProvider theProvider) {
        }

        @Override
        protected void ternaryVisit(TernaryValueProvider theProvider) {
        }

        @Override
        protected void naryVisit(NaryValueProvider theProvider) {
        }
    }

    public FunctionProvider visit(ASTSubstr node, Object data) throws VisitorException {
        // SUBSTR takes two or three arguments.
        return createFunctionCall(FN.SUBSTRING.toString(), node, 2, 3);
    }

    public FunctionProvider visit(ASTConcat node, Object data) throws VisitorException {
        // CONCAT needs at least one argument and has no upper limit.
        return createFunctionCall(FN.CONCAT.toString(), node, 1, Integer.MAX_VALUE);
    }

    public FunctionProvider visit(ASTAbs node, Object data) throws VisitorException {
        return createFunctionCall(FN.NUMERIC_ABS.toString(), node, 1, 1);
    }
    
    public FunctionProvider visit(ASTCeil node, Object data) throws VisitorException {
        return createFunctionCall(FN.NUMERIC_CEIL.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTContains node, Object data) throws VisitorException {
        return createFunctionCall(FN.CONTAINS.toString(), node, 2, 2);
    }

    public FunctionProvider visit(ASTFloor node, Object data) throws VisitorException {
        return createFunctionCall(FN.NUMERIC_FLOOR.toString(), node, 1, 1);
    }
    
    public FunctionProvider visit(ASTRound node, Object data) throws VisitorException {
        return createFunctionCall(FN.NUMERIC_ROUND.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTRand node, Object data) throws VisitorException {
        // Some functions are registered under a short name, such as "RAND", instead of a URI
        // string.
        return createFunctionCall("RAND", node, 0, 0);
    }
    
    public ValueProvider visit(ASTSameTerm node, Object data) throws VisitorException {
        ValueProvider leftArg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        ValueProvider rightArg = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
        return new SameTerm(leftArg, rightArg);
    }

    public ValueProvider visit(ASTMath node, Object data) throws VisitorException {
        ValueProvider leftArg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);;
        ValueProvider rightArg = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);;
        ValueProvider aMath;

        switch (node.getOperator()) {
            case PLUS:
            	aMath = ValueProviders.add(leftArg, rightArg);
            	break;
            case MINUS:
            	aMath = ValueProviders.subtract(leftArg, rightArg);
            	break;
            case DIVIDE:
            	aMath = ValueProviders.divide(leftArg, rightArg);
            	break;
            case MULTIPLY:
            	aMath = ValueProviders.multiply(leftArg, rightArg);
            	break;
            default:
                throw new UnsupportedOperationException("Unknown or invalid math operation");
        }

       return aMath;
    }

    /**
     * The first child is the function's IRI, looked up as a string, and the remaining children are
     * arguments visited in order. An unknown IRI is rejected before any argument is visited.
     */
    public Object visit(ASTFunctionCall node, Object data) throws VisitorException {
        ConstantValueProvider uriNode = (ConstantValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
    	URI functionURI = (URI) uriNode.get();
        Function aFunc = mFunctionRegistry.get(functionURI.toString());
        if (aFunc == null) {
            throw new VisitorException("Unknown function: " + functionURI.toString());
        }
        List<ValueProvider> aArgs = Lists.newArrayList();
        for(int i = 1; i < node.jjtGetNumChildren(); i++) {
        	Node argNode = node.jjtGetChild(i);
            aArgs.add((ValueProvider) argNode.jjtAccept(this, null));
        }
        return new FunctionProvider(aFunc, aArgs);
    }

    public FunctionProvider visit(ASTEncodeForURI node, Object data) throws VisitorException {
        return createFunctionCall(FN.ENCODE_FOR_URI.toString(), node, 1, 1);
    }

    public Object visit(ASTStr node, Object data) throws VisitorException {
        ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new Str(arg);
    }

    public FunctionProvider visit(ASTStrDt node, Object data) throws VisitorException {
        return createFunctionCall("STRDT", node, 2, 2);
    }

    public FunctionProvider visit(ASTStrStarts node, Object data) throws VisitorException {
        return createFunctionCall(FN.STARTS_WITH.toString(), node, 2, 2);
    }

    public FunctionProvider visit(ASTStrEnds node, Object data) throws VisitorException {
        return createFunctionCall(FN.ENDS_WITH.toString(), node, 2, 2);
    }

    public FunctionProvider visit(ASTStrLen node, Object data) throws VisitorException {
        return createFunctionCall(FN.STRING_LENGTH.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTStrAfter node, Object data) throws VisitorException {
        return createFunctionCall(FN.SUBSTRING_AFTER.toString(), node, 2, 2);
    }

    public FunctionProvider visit(ASTStrBefore node, Object data) throws VisitorException {
        return createFunctionCall(FN.SUBSTRING_BEFORE.toString(), node, 2, 2);
    }

    public FunctionProvider visit(ASTUpperCase node, Object data) throws VisitorException {
        return createFunctionCall(FN.UPPER_CASE.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTLowerCase node, Object data) throws VisitorException {
        return createFunctionCall(FN.LOWER_CASE.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTStrLang node, Object data) throws VisitorException {
        return createFunctionCall("STRLANG", node, 2, 2);
    }

    public FunctionProvider visit(ASTNow node, Object data) throws VisitorException {
        return createFunctionCall("NOW", node, 0, 0);
    }

    public FunctionProvider visit(ASTYear node, Object data) throws VisitorException {
        return createFunctionCall(FN.YEAR_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTMonth node, Object data) throws VisitorException {
        return createFunctionCall(FN.MONTH_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTDay node, Object data) throws VisitorException {
        return createFunctionCall(FN.DAY_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTHours node, Object data) throws VisitorException {
        return createFunctionCall(FN.HOURS_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTMinutes node, Object data) throws VisitorException {
        return createFunctionCall(FN.MINUTES_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTSeconds node, Object data) throws VisitorException {
        return createFunctionCall(FN.SECONDS_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTTimezone node, Object data) throws VisitorException {
        return createFunctionCall(FN.TIMEZONE_FROM_DATETIME.toString(), node, 1, 1);
    }

    public FunctionProvider visit(ASTTz node, Object data) throws VisitorException {
        return createFunctionCall("TZ", node, 1, 1);
    }

    public FunctionProvider visit(ASTMD5 node, Object data) throws VisitorException {
        return createFunctionCall("MD5", node, 1, 1);
    }

    public FunctionProvider visit(ASTSHA1 node, Object data) throws VisitorException {
        return createFunctionCall("SHA1", node, 1, 1);
    }

    public FunctionProvider visit(ASTSHA224 node, Object data) throws VisitorException {
        // SHA-224 is rejected with an error.
        throw new VisitorException("hash function SHA-224 is currently not supported");
    }

    public FunctionProvider visit(ASTSHA256 node, Object data) throws VisitorException {
        return createFunctionCall("SHA256", node, 1, 1);
    }

    public FunctionProvider visit(ASTSHA384 node, Object data) throws VisitorException {
        return createFunctionCall("SHA384", node, 1, 1);
    }

    public FunctionProvider visit(ASTSHA512 node, Object data) throws VisitorException {
        return createFunctionCall("SHA512", node, 1, 1);
    }

    public FunctionProvider visit(ASTUUID node, Object data) throws VisitorException {
        return createFunctionCall("UUID", node, 0, 0);
    }

    public FunctionProvider visit(ASTSTRUUID node, Object data) throws VisitorException {
        return createFunctionCall("STRUUID", node, 0, 0);
    }

    /**
     * The base URI is passed as a constant first argument, ahead of the expression.
     */
    public FunctionProvider visit(ASTIRIFunc node, Object data) throws VisitorException {
        ValueProvider expr = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new FunctionProvider(
        		mFunctionRegistry.get("IRIFunction"),
                ValueProviders.constant(Values.uri(node.getBaseURI())),
                expr);
    }

    public Lang visit(ASTLang node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new Lang(arg);
    }

    public Datatype visit(ASTDatatype node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new Datatype(arg);
    }

    @SuppressWarnings("unchecked")
	public Object visit(ASTLangMatches node, Object data) throws VisitorException {
        ValueProvider leftArg =  (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        ValueProvider rightArg = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
        return new LangMatches(leftArg, rightArg);
    }

    /**
     * Handles inline VALUES inside a pattern. Rows become id-keyed maps without UNDEF cells and
     * are deduplicated by a set, and the values node joins the current pattern as a required
     * element.
     */
    public PlanNode visit(ASTInlineData node, Object data) throws VisitorException {
        List<ASTVar> varNodes = node.jjtGetChildren(ASTVar.class);
        List<ValueProvider> vars = new ArrayList<>(varNodes.size());
        for (ASTVar varNode : varNodes) {
            ValueProvider var = (ValueProvider) varNode.jjtAccept(this, data);
            vars.add(var);
        }
        
        List<ASTBindingSet> bindingNodes = node.jjtGetChildren(ASTBindingSet.class);
        Set<IntObjectOpenHashMap<Value>> aBindings = Sets.newHashSet();
        Set<String> bNames = Sets.newHashSet();
        for (ASTBindingSet bindingNode : bindingNodes) {
        	IntObjectOpenHashMap<Value> aMap = new IntObjectOpenHashMap();
            BindingSet bindingSet = (BindingSet) bindingNode.jjtAccept(this, vars);
            for (String aVar : bindingSet.getBindingNames()) {
        		if (bindingSet.hasBinding(aVar)) {
	        		aMap.put(getVarId(aVar), bindingSet.getValue(aVar));
	        		bNames.add(aVar);
        		}
        	}
        	aBindings.add(aMap);
        }
        
		PlanNode planNode = PlanNodes.values()
			.setBindings(Iterables.transform(bNames, nameToIndex()), (Iterable) aBindings)
			.build();
		
        pGraphPattern.addRequiredTE(planNode);
        return planNode;
    }

    @Override
    public List<BindingSet> visit(ASTBindingsClause node, Object data) throws VisitorException {
        List<ASTVar> varNodes = node.jjtGetChildren(ASTVar.class);
        List<ValueProvider> vars = new ArrayList<>(varNodes.size());
        for (ASTVar varNode : varNodes) {
            ValueProvider var = (ValueProvider) varNode.jjtAccept(this, data);
            vars.add(var);
        }
        List<ASTBindingSet> bindingNodes = node.jjtGetChildren(ASTBindingSet.class);
        List<BindingSet> bindingSets = new ArrayList<>();
        for (ASTBindingSet bindingNode : bindingNodes) {
            BindingSet bindingSet = (BindingSet) bindingNode.jjtAccept(this, vars);
            bindingSets.add(bindingSet);
        }
        return bindingSets;
    }

    @Override
    public BindingSet visit(ASTBindingSet node, Object data) throws VisitorException {
        List<ValueProvider> vars = new ArrayList<>();
        if (data instanceof ValueProvider){
            vars.add((ValueProvider) data);
        }
        else{
            vars = (List<ValueProvider>) data;
        }
        List<String> names = new ArrayList<>(vars.size());
        for (ValueProvider var : vars) {
            // A variable provider prints its id, and the inverse lookup turns that id into the
            // name.
            names.add(mVarIndexLookup.inverse().get(Integer.parseInt(var.toString())));
        }

        int numberOfBindingValues = node.jjtGetNumChildren();
        if (numberOfBindingValues != vars.size()) {
            throw new VisitorException("number of values in bindingset does not match variables in BINDINGS clause");
        }

        Value[] values = new Value[numberOfBindingValues];
        for (int i = 0; i < numberOfBindingValues; i++) {
            ValueProvider ve = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, null);
            // ve could be null if UNDEF is used.
            if(ve != null){
                try{
                    values[i] = ve.get();
                }catch(ValueProviderException e){
                    e.printStackTrace();
                }
            }
        }

        BindingSet result = new ListBindingSet(names, values);
        return result;
    }

    @Override
    public ValueProvider visit(ASTBindingValue node, Object data) throws VisitorException {
        if (node.jjtGetNumChildren() > 0) {
            return (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        }
        return null;
    }

    public ValueProvider visit(ASTBound node, Object data) throws VisitorException {
    	ValueProvider var = (ValueProvider) node.getArg().jjtAccept(this, null);
        return new Bound(var);
    }

    public IsURI visit(ASTIsIRI node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new IsURI(arg);
    }

    public IsBNode visit(ASTIsBlank node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        return new IsBNode(arg);
    }

    public IsLiteral visit(ASTIsLiteral node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
       return new IsLiteral(arg);
    }

    public FunctionProvider visit(ASTIsNumeric node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
       return new FunctionProvider(mFunctionRegistry.get("isNumeric"), arg);
    }

    public Object visit(ASTBNodeFunc node, Object data) throws VisitorException {
        return new FunctionProvider(new BNodeFunction());
    }

    public Object visit(ASTRegexExpression node, Object data) throws VisitorException {
    	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
    	ValueProvider pattern = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
        ValueProvider flags = null;
        
        if (node.jjtGetNumChildren() > 2) {
            flags = (ValueProvider) node.jjtGetChild(2).jjtAccept(this, null);
        }

        // Flags are optional, and Regex receives null when they are absent.
        return new Regex(arg,  pattern, flags != null ? flags : null); 
    }

    public FunctionProvider visit(ASTReplace node, Object data) throws VisitorException {
        return createFunctionCall(FN.REPLACE.toString(), node, 3, 4);
    }

    public If visit(ASTIf node, Object data) throws VisitorException {
      	 // Three children are expected (condition, result and alternative), and fewer are
      	 // rejected.
      	 if (node.jjtGetNumChildren() < 3) {
             throw new VisitorException("IF construction missing required number of arguments");
         }
      	 
      	ValueProvider condition = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
      	ValueProvider resultExpr = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, null);
      	ValueProvider alternative = (ValueProvider) node.jjtGetChild(2).jjtAccept(this, null);
      	
         return new If(condition, resultExpr, alternative);
    }

    /**
     * The right side, an IN or NOT IN node, receives the left operand as data and returns the
     * whole test.
     */
    public ValueProvider visit(ASTInfix node, Object data) throws VisitorException {
    	ValueProvider leftArg  = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        ValueProvider rightArg  = (ValueProvider) node.jjtGetChild(1).jjtAccept(this, leftArg);
         return rightArg;
    }

    /**
     * data is the tested value. An empty list gives false, one item gives an equality, and more
     * items give a right-nested Or: ?x IN (a, b, c) becomes Or(?x = a, Or(?x = b, ?x = c)). Each
     * equality uses the constant-literal comparison when either side is a literal constant.
     */
    public ValueProvider visit(ASTIn node, Object data) throws VisitorException {

    	ValueProvider result = null;
    	ValueProvider leftArg = (ValueProvider) data;
        int listItemCount = node.jjtGetNumChildren();
        
        if (listItemCount == 0) {
            result = new ConstantValueProvider(BooleanLiteralImpl.FALSE);
        } else if (listItemCount == 1) {
        	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
            try {
            	if(isConstantLiteral(leftArg)) {
            		result = createCompareWithConstantExpression(Compare.Op.EQ, (ConstantValueProvider) leftArg, arg);
            	}
            	else if(isConstantLiteral(arg)) {
            		result = createCompareWithConstantExpression(Compare.Op.EQ.invert(), (ConstantValueProvider) arg, leftArg);
            	}
            	else {
            		result = new DefaultCompare(Compare.Op.EQ, leftArg, arg);	
            	}	
            }
            catch(ValueProviderException e) {
            	throw new VisitorException(e);
            }
        } else {
        	Or or = new Or(null, null);
        	Or currentOr = or;
            for (int i = 0; i < listItemCount-1; i++) {
            	ValueProvider arg = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, null);
	            try {
	            	if(isConstantLiteral(leftArg)) {
	            		currentOr.setFirstArg(createCompareWithConstantExpression(Compare.Op.EQ, (ConstantValueProvider) leftArg, arg));
	            	}
	            	else if(isConstantLiteral(arg)) {
	            		currentOr.setFirstArg(createCompareWithConstantExpression(Compare.Op.EQ.invert(), (ConstantValueProvider) arg, leftArg));
	            	}
	            	else {
	            		currentOr.setFirstArg(new DefaultCompare(Compare.Op.EQ, leftArg, arg));	
	            	}	
	            }
	            catch(ValueProviderException e) {
	            	throw new VisitorException(e);
	            }
            	
            	
            	// The second-to-last item also takes the last item as the second operand; each
            	// earlier item chains in a new Or.
            	if (i == listItemCount-2) {
            		 arg = (ValueProvider) node.jjtGetChild(i+1).jjtAccept(this, null);
            		 try {
 	            		if(isConstantLiteral(leftArg)) {
 		            		currentOr.setSecondArg(createCompareWithConstantExpression(Compare.Op.EQ, (ConstantValueProvider) leftArg, arg));
 		            	}
 		            	else if(isConstantLiteral(arg)) {
 		            		currentOr.setSecondArg(createCompareWithConstantExpression(Compare.Op.EQ.invert(), (ConstantValueProvider) arg, leftArg));
 		            	}
 		            	else {
 		            		currentOr.setSecondArg(new DefaultCompare(Compare.Op.EQ, leftArg, arg));	
 		            	}	
	            	}
 	            	catch(ValueProviderException e) {
 		            	throw new VisitorException(e);
 		            }
            	}
            	else {
            		Or newOr = new Or(null, null);
            		currentOr.setSecondArg(newOr);
            		currentOr = newOr;
            	}
            }
            result = or;
        }
        return result;
    }
    
    /**
     * The counterpart of IN, using != and And. An empty list gives true, and ?x NOT IN (a, b, c)
     * becomes And(?x != a, And(?x != b, ?x != c)). FastCompare is chosen whenever both sides
     * provide long ids, without the resource check that other comparisons use.
     */
    public ValueProvider visit(ASTNotIn node, Object data) throws VisitorException {
    	ValueProvider result = null;
    	ValueProvider leftArg = (ValueProvider) data;
        int listItemCount = node.jjtGetNumChildren();
 
        //TODO: make sure this does ?v != <uri> and not !(?v = <uri>).
        if (listItemCount == 0) {
           result = new ConstantValueProvider(BooleanLiteralImpl.TRUE);
        } else if (listItemCount == 1) {
        	ValueProvider arg = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, null);
        	if (leftArg instanceof ProvidesLong && arg instanceof ProvidesLong) {
        		result =  new FastCompare(Compare.Op.NE, leftArg, arg);
            } else {
            	result = new DefaultCompare(Compare.Op.NE, leftArg, arg);
            }
        } else {
        	And and = new And(null, null);
        	And currentAnd = and;
            for (int i = 0; i < listItemCount-1; i++) {
            	ValueProvider arg = (ValueProvider) node.jjtGetChild(i).jjtAccept(this, null);
	            if (leftArg instanceof ProvidesLong && arg instanceof ProvidesLong) {
	            	currentAnd.setFirstArg( new FastCompare(Compare.Op.NE, leftArg, arg));
	            } else {
	            	currentAnd.setFirstArg(new DefaultCompare(Compare.Op.NE, leftArg, arg));
	            }
            	
            	if (i == listItemCount-2) {
            		 arg = (ValueProvider) node.jjtGetChild(i+1).jjtAccept(this, null);
            		 if (leftArg instanceof ProvidesLong && arg instanceof ProvidesLong) {
        	            	currentAnd.setSecondArg( new FastCompare(Compare.Op.NE, leftArg, arg));
        	            } else {
        	            	currentAnd.setSecondArg(new DefaultCompare(Compare.Op.NE, leftArg, arg));
        	            }
            	}
            	else {
            		And newAnd = new And(null, null);
            		currentAnd.setSecondArg(newAnd);
            		currentAnd = newAnd;
            	}
            }
            result = and;
        }
        return result;
    }

    /**
     * Always registers the name. It then returns a constant, carrying the value's id, for an
     * externally bound name, and a variable provider for the id otherwise.
     */
    public ValueProvider  visit(ASTVar node, Object data) throws VisitorException {
    	int var = getOrCreateVarId(node.getName());
    	for (String str: mBindings.keySet()) {
    		if(str.equals(node.getName()))
    			return new ConstantValueProvider(mBindings.get(str),getID(mBindings.get(str),false));
    	}
    	
    	return new DefaultVarBindingProvider(var);
    }
    
    /**
     * An IRI that starts with "_:" is read as a blank node labelled by the rest of the string. Any
     * other IRI becomes a URI whose id is looked up with mMappings.getID, and an invalid IRI is
     * reported as a VisitorException.
     */
    public ValueProvider  visit(ASTIRI node, Object data) throws VisitorException {
        try {
            if (node.getValue().startsWith("_:")) {
                return ValueProviders.constant(valueFactory.createBNode(node.getValue().substring(2)));
            } else {
                URI uri = valueFactory.createURI(node.getValue());
                return new ConstantValueProvider(uri,mMappings.getID(uri));
            }
        } catch (IllegalArgumentException e) {
            throw new VisitorException(e.getMessage());
        }
    }
    
    public Object visit(ASTQName node, Object data) throws VisitorException {
        throw new VisitorException("QNames must be resolved before building the query model");
    }
    
    /**
     * The alias must not already appear in the pattern built so far. The bind goes on top of that
     * pattern. When the pattern is topped by a filter, the bind is placed under the innermost
     * filter and every filter condition is rebuilt above it. The current pattern is then replaced by a
     * child holding only this result, so later triples join onto the bind.
     */
    public Object visit(ASTBind node, Object data) throws VisitorException {
        ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        Node aliasNode = node.jjtGetChild(1);
        String alias = ((ASTVar) aliasNode).getName();
        
    	Map<Integer, ValueProvider> aBindMappings = Maps.newHashMap();
    	BindPlanNode.BindPlanNodeBuilder bpnb;
    	PlanNode result = null;
    	int id = getOrCreateVarId(alias);
    	aBindMappings.put(id, ve);
    	bpnb = PlanNodes.bind().bindAll(aBindMappings);
		PlanNode argP = pGraphPattern.buildPlanNode();
		if(argP.getAllVars().contains(id)) {
			throw new VisitorException(String.format("BIND clause alias '%s' was previously used", alias));
		}
		if(argP instanceof FilterPlanNode) {
			result = argP;
			List<ValueProvider> conditions = new ArrayList<ValueProvider>();
			conditions.add(((FilterPlanNode) argP).getCondition());
			// Peels off nested filters, recording their conditions from the outermost inward.
			while(((FilterPlanNode) argP).getArg() instanceof FilterPlanNode) {
				argP = ((FilterPlanNode) argP).getArg();
				conditions.add(((FilterPlanNode) argP).getCondition());
			}
			bpnb.arg(((FilterPlanNode) argP).getArg());
			result = bpnb.build();
			// Applies the conditions again from the innermost outward, keeping the written
			// nesting: Filter(c1, Filter(c2, X)) becomes Filter(c1, Filter(c2, Bind(X))).
			for (int c = conditions.size() - 1; c >= 0; c--) {
				result = PlanNodes.filter(conditions.get(c), result);
			}
		}
		else {
			bpnb.arg(argP);
			result = bpnb.build();
		}
		PlanGraphPattern replacementGP = new PlanGraphPattern(pGraphPattern);
		replacementGP.addRequiredTE(result);
		pGraphPattern = replacementGP;
		return result;
    }
    
    public Object visit(ASTBlankNode node, Object data) throws VisitorException {
    	throw new VisitorException("Blank nodes must be replaced with variables before building the query model");
    }

    /**
     * A datatype takes precedence over a language tag, and with neither the literal is plain. The
     * id is looked up with mMappings.getID.
     */
    public ValueProvider visit(ASTRDFLiteral node, Object data) throws VisitorException {
        String label = (String) node.getLabel().jjtAccept(this, null);
        String lang = node.getLang();
        ASTIRI datatypeNode = node.getDatatype();
        Literal literal;
        if (datatypeNode != null) {
            URI datatype;
            try {
            	datatype = valueFactory.createURI(datatypeNode.getValue());
            } catch (IllegalArgumentException e) {
                throw new VisitorException(e.getMessage());
            }
            literal = valueFactory.createLiteral(label,datatype);
        } else if (lang != null) {
        	literal =  valueFactory.createLiteral(label, lang);
        }
        else {
        	literal =  valueFactory.createLiteral(label);
        }
        return new ConstantValueProvider(literal, mMappings.getID(literal));
    }

    public ValueProvider visit(ASTNumericLiteral node, Object data) throws VisitorException {
        // The parser supplies both the lexical value and the datatype.
        Literal literal = valueFactory.createLiteral(node.getValue(), node.getDatatype());
    	return new ConstantValueProvider(literal,mMappings.getID(literal));
    }

    public ValueProvider visit(ASTTrue node, Object data) throws VisitorException {
    	return new ConstantValueProvider(valueFactory.createLiteral(true), mMappings.getID(valueFactory.createLiteral(true)));
    }

    public ValueProvider visit(ASTFalse node, Object data) throws VisitorException {
        return new ConstantValueProvider(valueFactory.createLiteral(false), mMappings.getID(valueFactory.createLiteral(false)));
    }

    /**
     * Returns the raw label, which the literal visitor uses as the lexical form.
     */
    public String visit(ASTString node, Object data) throws VisitorException {
        return node.getValue();
    }

    /**
     * No child means COUNT(*). With an alias as data, the aggregate binds under that alias.
     * Otherwise its name is "Count" plus the argument's string, so visiting the same COUNT twice
     * reuses one id and overwrites its entry in aAggs. Returns a variable provider for that id.
     */
    public Object visit(ASTCount node,  Object  data) throws VisitorException {
        ValueProvider ve = null;
        if(node.jjtGetNumChildren() > 0){
        	ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        }
        // no child means * was in the projection.
        else{
        	ve = ValueProviders.asterick();
        }

        int id;
        if(data != null) {
        	id  = getOrCreateVarId( (String) data);
        }
        else {
        	id = getOrCreateVarId("Count" + ve.toString());
        }
        
        aAggs.put(id, Aggregates.count(ve, node.isDistinct()));
        return ValueProviders.variable(id);
    }
    
    /**
     * The separator is optional, and a missing expression or separator becomes a constant provider
     * of null. Without an alias the id comes from createVar, so each visit makes a new variable,
     * such as "-const-1" and then "-const-2".
     */
    public Object visit(ASTGroupConcat node, Object data) throws VisitorException {
        ValueProvider aProvider = (ValueProvider)node.jjtGetChild(0).jjtAccept(this, data);
        ValueProvider aSepProvider = null;


        if(node.jjtGetNumChildren() > 1 ){
        	try {
				aSepProvider = (ValueProvider)node.jjtGetChild(1).jjtAccept(this, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        aProvider = aProvider == null ? ValueProviders.constant((Value) null): aProvider;
        aSepProvider = aSepProvider == null ? ValueProviders.constant((Value) null): aSepProvider;
        int id;
        if(data != null) {
        	id = getOrCreateVarId((String) data);
        }
        else {
        	id = createVar();
        }
        aAggs.put(id, Aggregates.groupConcat(aSepProvider,aProvider, node.isDistinct()));
        return ValueProviders.variable(id);
    }
    
    /**
     * Named like COUNT: the alias if one is given, otherwise "Max" plus the argument's string.
     */
    public Object visit(ASTMax node, Object data) throws VisitorException {
        ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        int id;
        if (data != null) {
        	id = getOrCreateVarId((String) data); 
        }
        else {
        	id = getOrCreateVarId("Max" + ve.toString());
        }
        aAggs.put(id, Aggregates.max(ve, node.isDistinct()));
        return ValueProviders.variable(id);
    }
    
    /**
     * Named like COUNT, with the prefix "Min".
     */
    public Object visit(ASTMin node, Object data) throws VisitorException {
        ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        int id;
        if (data != null) {
        	id = getOrCreateVarId((String) data); 
        }
        else {
        	id = getOrCreateVarId("Min" + ve.toString());
        }
        aAggs.put(id, Aggregates.min(ve, node.isDistinct()));
        return ValueProviders.variable(id);
    }

    /**
     * Named like COUNT, with the prefix "Sum".
     */
    public Object visit(ASTSum node, Object data) throws VisitorException {
        ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
        int id;
        if(data != null) {
        	id = getOrCreateVarId((String) data); 
        }
        else {
        	id = getOrCreateVarId("Sum" + ve.toString());
        }
        aAggs.put(id, Aggregates.sum(ve, node.isDistinct()));
        return ValueProviders.variable(id);
    }
 
    /**
     * Named like COUNT, with the prefix "Avg".
     */
    public Object visit(ASTAvg node, Object data) throws VisitorException {
        ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);    
        int id;
        if (data != null) {
        	id = getOrCreateVarId((String) data); 
        }
        else {
        	id = getOrCreateVarId("Avg" + ve.toString());
        }
        aAggs.put(id, Aggregates.avg(ve, node.isDistinct()));
        return ValueProviders.variable(id);
}

    /**
     * Without an alias, SAMPLE, like GROUP_CONCAT, gets a fresh createVar id on each visit.
     */
    public ValueProvider visit(ASTSample node, Object data) throws VisitorException {
    	ValueProvider ve = (ValueProvider) node.jjtGetChild(0).jjtAccept(this, data);
    	 int id;
         if (data != null) {
         	id = getOrCreateVarId((String) data); 
         }
         else {
         	id = createVar();
         }
         aAggs.put(id, Aggregates.sample(ve, node.isDistinct()));
         return ValueProviders.variable(id);
    }

    
    /**
     * Post-increment means the first call yields "-const-1".
     */
    private int createVar() {
    	return getOrCreateVarId("-const-" + constantVarID ++);
    }

    /**
     * Indicates the scope that should be used for the current statement.
     */
    protected static enum Scope {

        /**
         * In getActiveGraph, DEFAULT_CONTEXTS selects the dataset's default graphs and
         * NAMED_CONTEXTS selects its named graphs.
         */
        DEFAULT_CONTEXTS, NAMED_CONTEXTS
    }
    
    /**
     * Filled by the property-set visitor and read by createPlanNodeForNegatedPropertySet.
     */
    protected class PropertySetElem {

        private boolean inverse;

        private ConstantValueProvider predicate;

        public void setInverse(final boolean inverse) {
            this.inverse = inverse;
        }

        public boolean isInverse() {
            return this.inverse;
        }

        public void setPredicate(final ConstantValueProvider predicate) {
            this.predicate = predicate;
        }

        public ConstantValueProvider getPredicate() {
            return this.predicate;
        }
    }
    
    /**
     * Collects scans in visit order. A filter is entered through its argument only, so filter
     * conditions are not searched. The list lives in the instance, so repeated process calls on
     * one collector add to the same list.
     */
    protected static class StatementPatternCollector extends BasePlanNodeVisitor {

        public List<ScanNode> process(PlanNode node) {
            
            node.accept(this);
            return getScanNodePatterns();
        }
        // List to gather all ScanNode
        private List<ScanNode> stPatterns = new ArrayList<ScanNode>();

        public List<ScanNode> getScanNodePatterns() {
	        return stPatterns;
        }
        
        @Override
		public void visit(FilterPlanNode node) {
            node.getArg().accept(this);
        }
        
        @Override
		public void visit(ScanNode sn) {
            stPatterns.add(sn);
        }
    }
    
    
    /**
     * Builds a rename map from scan terms to nextVar. A variable matches a scan's subject,
     * predicate or object by id, and an externally bound constant matches through its binding
     * name's id. Any other constant matches only a scan object with the same value.
     * PlanNodeVarReplacer applies the map later.
     */
    protected class VarReplacer extends BasePlanNodeVisitor {

        private List<ValueProvider> objectList = new ArrayList<ValueProvider>();

        private Variable nextVar;

        private Map<Variable, Variable> theVarsToRename = Maps.newHashMap();

        public VarReplacer(final List<ValueProvider> objectList, final Variable nextVar) {
            this.objectList = objectList;
            this.nextVar = nextVar;
        }

        /**
         * Wraps a single variable as a provider, so both constructors share the list-based
         * matching.
         */
        public VarReplacer(final Variable object, final Variable nextVar) {
        	this.objectList.add(new DefaultVarBindingProvider(object.getName()));
            this.nextVar = nextVar;
        }



		public Map<Variable, Variable> getResult() {
            return this.theVarsToRename;
        }

		@Override
        public void visit(final ScanNode sn) {
			for (ValueProvider objExpr : objectList) {
				int obj = NO_ID;
		        if (objExpr instanceof DefaultVarBindingProvider) {
		            obj = Integer.parseInt(objExpr.toString());
		        } 
		        else {
					try {
						Integer boundId = mVarIndexLookup.get(mBindings.inverse().get(objExpr.get()));
						if (boundId == null) {
							Value objValue = objExpr.get();
							if (sn.getObject().hasValue() && objValue.equals(sn.getObject().getValue())) {
								theVarsToRename.put(sn.getObject(), this.nextVar);
							}
							continue;
						}
						obj = boundId;
					} catch (ValueProviderException e) {
						e.printStackTrace();
					}
		        }
		        
		        if (obj == sn.getSubject().getName()) {
		            theVarsToRename.put(sn.getSubject(), this.nextVar);
		        }
		        if (obj == sn.getObject().getName()) {
		            theVarsToRename.put(sn.getObject(), this.nextVar);
		        }
		        if (obj == sn.getPredicate().getName()) {
		            theVarsToRename.put(sn.getPredicate(), this.nextVar);
		        }
			}
		
        }
    }
    
    

    /**
     * Records the group node reached during the walk; if several are reached, the last one visited
     * is kept. The empty projection handler keeps the walk out of sub-selects.
     */
    protected static class GroupPlanNodeFinder extends BasePlanNodeVisitor {

        public PlanNode process(PlanNode node) {
            node.accept(this);
            return node;
        }

        private GroupPlanNode group;

        public GroupPlanNode getGroupPlanNode() {
            return this.group;
        }
        
        @Override
		public void visit(ProjectionPlanNode node) {
        }
        
        @Override
		public void visit(GroupPlanNode node) {
            group = node;
        }
    }
     
    /**
     * Returns (default graphs, named graphs). With no dataset, the named graphs are {0} when the
     * index reports a single context and empty when it reports -1. The default graphs are then
     * {-1}, or {single context} when QUERY_ALL_CONTEXTS is set. With a dataset, both lists come
     * from its declared graphs.
     */
    private static Pair<long[], long[]> initializeDatasetGraphs(final IndexReader theReader,  final Dataset theDataset) {
		final long[] aNamedGraphs;
		final long[] aDefaultGraphs;

		if (theDataset == null) {
			final long aSingleContext = theReader.getContextIndex().getSingleContext();
			aNamedGraphs = (aSingleContext == -1L) ? new long[]{} : new long[]{0L};

			long aDefaultGraph = -1L;
			if (DrasatorConfiguration.get().QUERY_ALL_CONTEXTS) {
				aDefaultGraph = aSingleContext;
			}

			aDefaultGraphs = new long[]{aDefaultGraph};
		}
		else {
			MappingDictionary aDict = theReader.getMappings();
			aNamedGraphs = computeDatasetGraphIDs(aDict, theDataset.getNamedGraphs());
			aDefaultGraphs = computeDatasetGraphIDs(aDict, theDataset.getDefaultGraphs());
		}

		return Pair.create(aDefaultGraphs, aNamedGraphs);
	}

	/**
	 * Maps graph URIs to sorted ids. For example, a graph with id 9, an unknown graph and
	 * Contexts.DEFAULT give {9, -1}, which is sorted to {-1, 9}; Contexts.ALL anywhere in the list
	 * returns {-2} at once.
	 */
	private static long[] computeDatasetGraphIDs(final MappingDictionary aDict,  final Collection<URI> aGraphs) {
		int aGraphCount = aGraphs == null ? 0 : aGraphs.size();
		if (aGraphCount == 0) {
			return new long[] {} ;
		}

		long[] namedGraphs = new long[aGraphCount];
		int aMappedCount = 0;
		for (URI aGraph : aGraphs) {
			long aGraphID = aDict.getID(aGraph);
			if (aGraphID == -3L) {
				// if the graph is not in the db, ignore it, unless it is the all or default graph
				if (aGraph.equals(Contexts.ALL)) { return new long[]{-2L}; }
				else if (aGraph.equals(Contexts.DEFAULT)) { aGraphID = -1L; }
				else { continue; }
			}
			namedGraphs[aMappedCount++] = aGraphID;
		}
		if (aMappedCount < aGraphCount) {
			{
				// Trims the unused slots, so the array holds only mapped ids.
				namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
			}
		}
		// Sorting makes the binary search in getActiveGraph valid.
		Arrays.sort(namedGraphs);
		return namedGraphs;
	}

    
    /**
     * The argument count is checked before any argument is visited, and the registry lookup
     * happens after they are visited. CONCAT with no arguments, for instance, fails the minimum of
     * 1.
     */
    private FunctionProvider createFunctionCall(final String uri, final SimpleNode node, final int minArgs, final int maxArgs) throws VisitorException {
        int noOfArguments = node.jjtGetNumChildren();
        if(noOfArguments > maxArgs || noOfArguments < minArgs) {
        	throw new VisitorException("unexpected number of arguments (" + noOfArguments + ") for function " +  uri);
        }
        List<ValueProvider> aArgs = Lists.newArrayList();
        for(int i = 0; i < noOfArguments; i++) {
        	Node argNode = node.jjtGetChild(i);
            aArgs.add((ValueProvider) argNode.jjtAccept(this, null));
        }
        Function aFunc = mFunctionRegistry.get(uri);
        if (aFunc == null) {
            throw new VisitorException("Unknown function: " + uri);
        }
        return new FunctionProvider(aFunc, aArgs);
    }

    
    public MappingDictionary getMappingDictionary() {
    	return mMappings;
    }
    
        
    /**
     * Unknown names map to NO_ID. Iterables.transform applies the function lazily, each time the
     * result is iterated.
     */
    public com.google.common.base.Function<String,Integer> nameToIndex() {
        return new com.google.common.base.Function<String, Integer>() {
            public Integer apply(final String theVar) {
                return getVarId(theVar);
            }
        };
    }
    
    /**
     * New ids equal the current table size, so on an empty table "a" gets 0 and "b" gets 1.
     */
    private int getOrCreateVarId(String theName) {
    	if(mVarIndexLookup.containsKey(theName)) {
    		return mVarIndexLookup.get(theName);
    	}
    	else {
    		int aName = mVarIndexLookup.size();
    		mVarIndexLookup.put(theName, aName);
    		return aName;
    	}
    }
    
    /**
     * Lookup only; it never assigns an id.
     */
    private int getVarId(String theName) {
    	if(mVarIndexLookup.containsKey(theName)) {
    		return mVarIndexLookup.get(theName);
    	}
    		
    	return NO_ID;
    }
    /**
     * Assigns an id the same way as getOrCreateVarId, without returning it.
     */
    private void addVarIndexLookup(String theName)  {
    	if(!mVarIndexLookup.containsKey(theName)) {
    		int aName = mVarIndexLookup.size();
    		mVarIndexLookup.put(theName, aName);
    	}
   }
    
    /**
     * Unlike getOrCreateVarId, it puts without checking for an existing entry, so a name that is
     * already present has its id replaced by the table size.
     */
    private int addVarId(String theName) {
    	int aName = mVarIndexLookup.size();
		mVarIndexLookup.put(theName, aName);
		return aName;
    }
    
    /**
     * Returns the live table rather than a copy, so later visits change what callers see.
     */
    public BiMap<String, Integer> getVarIndexLookup() {
    	return mVarIndexLookup;
    }
    
}
