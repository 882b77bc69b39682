/*
 * Turns SPARQL query, update and mapping text into plan trees. The text is parsed by
 * SyntaxTreeBuilder and rewritten in place by the escape, BASE, prefix, wildcard and blank-node
 * processors. Visitors then walk the tree: GeneratePlan builds patterns and query forms,
 * UpdateBuilder builds update operations and has a GeneratePlan plan their WHERE clauses and
 * templates, and ExpressionBuilder converts expressions, all drawing variable ids from one
 * PlanVarInfo builder through VariableBuilder. The open scope, GRAPH term, pending FILTERs and
 * group hints live in fields that nested visits save and restore. FUNCTION definitions are
 * registered before the body, and postProcess finishes every plan.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.Strings2;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.query.SPARQLUpdateDataBlockParser;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.DatasetDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.WildcardProjectionProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVia;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.Hints;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeRegistry;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.VirtualGraphProcessor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.FunctionExistsException;
import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.impl.NamespaceImpl;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.RDF;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Query parser implementation that builds query plans from the SPARQL syntax tree.</p>
 */
public final class QueryParserImpl implements QueryParser {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	/**
	 * Constant for whether or not to attempt to inline simple projections that assign a constant
	 * to a variable by replacing it with a bind and a projection of that variable.
	 */
	private static final boolean INLINE_PROJECTIONS = false;

	/**
	 * Constant for whether or not non-wildcard construct results are wrapped in a reduced node.
	 */
	private static final boolean LEGACY_CONSTRUCT_REDUCED = true;
	/**
	 * The build context
	 */
	private final PlanContext mPlanContext;

	/**
	 * Passed to PlanNodes.find by insertImplicitGroups and visit(ASTSelect) when they look for the
	 * query's own GROUP or ORDER node; being empty, it asks for none of the optional traversals.
	 */
	private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();
	
	/**
	 * Mapping from prefixes to namespace IRIs.
	 */
	private final Map<String, String> mPrefixMap;

	
	/**
	 * Create a new {@link QueryParser} with the default set of namespaces.
	 *
	 * @see Namespaces#DEFAULT
	 */
	public QueryParserImpl() {
		// Each instance made this way gets its own new PlanContext.
		this(PlanContext.create(), Namespaces.DEFAULT);
	}

	/**
	 * Create a new {@link QueryParser} with the default namespaces and the specified {@link PlanContext}.
	 */
	public QueryParserImpl(final PlanContext theContext) {
		this(theContext, Namespaces.DEFAULT);
	}

	/**
	 *
	 * Create a new {@link QueryParser} with the specified namespaces.
	 *
	 * @param theNamespaces the namespaces to use
	 */
	public QueryParserImpl(final Iterable<Namespace> theNamespaces) {
		this(PlanContext.create(), theNamespaces);
	}

	/**
	 *
	 * Create a new {@link QueryParser} with the specified namespaces.
	 *
	 * @param theNamespaces the namespaces to use
	 */
	public QueryParserImpl(final PlanContext theContext, final Iterable<Namespace> theNamespaces) {
		// The context is kept as given; its HINTS, DATASET, LIMIT, OFFSET, PARAMETERS and other
		// settings are read again during every later parse.
		mPlanContext = theContext;
		mPrefixMap = Maps.newHashMap();
		for (Namespace ns : theNamespaces) {
			// A later namespace overwrites an earlier one with the same prefix, since this is a
			// plain map put.
			mPrefixMap.put(ns.prefix(), ns.iri());
		}
	}

	/**
	 * Builds one plan for a whole update sequence. Each operation in turn gets its escapes, BASE
	 * and prefixes processed, its blank node ids checked, its FUNCTION definitions registered and
	 * then its update node visited. The resulting update nodes become one sequence node, which
	 * goes through postProcess with the ALL dataset.
	 */
	@Override
	public Plan parseUpdate(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		final ASTUpdateSequence updateSequence;

		try {
			// A syntax error or a token error becomes a QueryParseException carrying the parser's
			// message.
			updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
		}
		catch (ParseException | TokenMgrError pe) {
			throw new QueryParseException(pe.getMessage(), pe);
		}

		final List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();
		// the first operation's hints (#pragma) cover the whole update: a hint node above the sequence
		final EnhancedProperties aPreambleHints = collectHints(updateOperations.get(0).jjtGetChildren());

		// Holds the prefix declarations of the latest operation that declared any, so later
		// operations without declarations inherit them.
		List<ASTPrefixDecl> sharedPrefixDeclarations = null;

		// Blank node ids already used by the INSERT DATA and DELETE DATA operations seen so far in
		// this sequence.
		Set<String> globalUsedBNodeIds = Sets.newHashSet();

		// A copy, so the prefixes declared in the request reach the final sequence node without
		// altering mPrefixMap; each operation's declarations are merged in as it is processed.
		Map<String, String> aNamespaces = Maps.newHashMap(mPrefixMap);
		// the base of the request, or the last BASE declared before the operation
		String aBase = theBase;

		// One generator, and so one PlanVarInfo builder and one function registry, serves every
		// operation. A variable name gets the same id across the whole sequence, and a FUNCTION
		// defined in one operation is visible to the operations after it.
		final GeneratePlan aUpdateGenerator = new GeneratePlan(mPlanContext, QueryDataset.ALL);
		final UpdateBuilder aBuilder = new UpdateBuilder(aUpdateGenerator);
		final List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(updateOperations.size());

		for (int i = 0; i < updateOperations.size(); i++) {
			final ASTUpdateContainer uc = updateOperations.get(i);

			// An empty operation is allowed only at either end: with three containers, an empty
			// one at index 0 or 2 passes and an empty one at index 1 is rejected.
			if (uc.jjtGetNumChildren() == 0 && i > 0 && i < updateOperations.size() - 1) {
				throw new QueryParseException("empty update in sequence not allowed");
			}

			// Process update string escapes first, then process the BaseDecl and prefix decls
			StringEscapesProcessor.process(uc);

			// The processor gets the base carried over from earlier operations; when this
			// operation declares BASE, that IRI becomes the base for the operations after it.
			BaseDeclProcessor.process(uc, aBase);
			if (uc.getBaseDecl() != null) {
				aBase = uc.getBaseDecl().getIRI();
			}

			final List<ASTPrefixDecl> prefixDeclList = uc.getPrefixDeclList();
			if (prefixDeclList != null && prefixDeclList.size() != 0) {
				// We found prefix declarations, keep them for the following
				// update operations
				sharedPrefixDeclarations = prefixDeclList;
			}
			else if (sharedPrefixDeclarations != null) {
				// No prefix declarations here, but we found some in a previous
				// update operation. Copy the prefixes into this operation.
				for (ASTPrefixDecl prefixDecl : sharedPrefixDeclarations) {
					// Appending them as children lets PrefixDeclProcessor, called next, resolve
					// this operation's prefixed names with the inherited declarations.
					uc.jjtAppendChild(prefixDecl);
				}
			}

			// putAll lets a prefix redeclared in a later operation replace the earlier binding in
			// the namespaces of the final sequence node.
			aNamespaces.putAll(PrefixDeclProcessor.process(uc, aNamespaces));

			// Store used blank node IDs
			Set<String> usedBNodeIds = BlankNodeVarProcessor.process(uc);

			final ASTUpdate aUpdateNode = uc.getUpdate();
			
			// Only data operations are checked against each other: e.g. _:b1 in an INSERT DATA and
			// again in a later DELETE DATA fails. Ids from other operation kinds are never added
			// to globalUsedBNodeIds.
			if (aUpdateNode instanceof ASTInsertData || aUpdateNode instanceof ASTDeleteData) {
				// A blank node ID that is used in a blank node in one operation,
				// can not be used in another operation.
				if (! Collections.disjoint(usedBNodeIds, globalUsedBNodeIds)) {
					throw new QueryParseException("blank node identifier may not be shared across INSERT/DELETE DATA operations");
				}

				globalUsedBNodeIds.addAll(usedBNodeIds);
			}

			// Definitions are registered before the update node is visited so that the operation
			// can call them; UpdateBuilder hands each one to the shared generator's registry.
			for (final ASTFunctionDefinition aDefn : uc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aBuilder.visit(aDefn, NO_DATA);
			}

			// A container holding no update still contributes its BASE and prefixes but adds no
			// node. For one that holds an update, the context hints are set again before each
			// visit because visit(ASTGraphPatternGroup) clears mQueryHints once the first group
			// has taken them; without the reset, only the first operation's WHERE pattern would
			// get them.
			if (aUpdateNode != null) {
				// hints given with the update cover each operation's WHERE pattern
				aUpdateGenerator.mQueryHints = mPlanContext.get(Plans.HINTS);
				try {
					// Each update node's visit returns an UpdatePlanNode; the list keeps the
					// operations' written order.
					aUpdates.add((UpdatePlanNode) aUpdateNode.jjtAccept(aBuilder, NO_DATA));
				}
				catch (VisitorException ve) {
					// A PlanException raised inside the visitor arrives as the cause of a
					// VisitorException and is rethrown unwrapped; any other visitor failure
					// becomes a QueryParseException.
					Throwables.propagateIfInstanceOf(ve.getCause(), PlanException.class);
					throw new QueryParseException("There was an error while generating the plan", ve);
				}
				catch (Exception e) {
					// Security, parse and plan exceptions pass through unchanged; every other
					// exception is wrapped in a PlanException.
					Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
					Throwables.propagateIfInstanceOf(e, QueryParseException.class);
					Throwables.propagateIfInstanceOf(e, PlanException.class);

					throw new PlanException("There was an error while creating a new query plan", e);
				}
			}
		}

		// Read only after the loop, so the var info covers the variables of every operation.
		final PlanVarInfo aVarInfo = aBuilder.getVarInfo();
		final PlanNode aRoot = UpdatePlanNodes.updateSequence(ImmutableNamespaces.of(aNamespaces), aUpdates);
		// Preamble hints wrap the whole sequence in a hint node, which postProcess looks through
		// when it validates the update.
		return postProcess(aPreambleHints.isEmpty() ? aRoot : PlanNodes.hint(aRoot, aPreambleHints), QueryDataset.ALL, aVarInfo);
	}

	/**
	 * Parses the mappings and returns their namespaces together with the parsed {@link DatasourceMapping}s.
	 */
	public Pair<Namespaces, List<DatasourceMapping>> parseDatasourceMappings(final String theQuery, final String theBase) {

		// Parses a mappings document: BASE and prefixes are resolved first, the resulting prefix
		// map becomes the returned namespaces, blank nodes become variables, and each ASTMapping
		// child is turned into a DatasourceMapping in document order. One var info builder serves
		// every mapping, so a variable name gets the same id in each of them.
		final PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();

		try {
			// Initial preparation phase
			SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theQuery));
			final ASTMappings container = stb.Mappings();

			BaseDeclProcessor.process(container, theBase);

			// The returned map holds this parser's default prefixes together with those the
			// document declares.
			final Map<String, String> prefixMap = PrefixDeclProcessor.process(container, mPrefixMap);

			final Namespaces namespaces = new NamespacesImpl(prefixMap.entrySet()
				.stream()
				.map((e) -> new NamespaceImpl(e.getKey(), e.getValue()))
				.collect(Collectors.toList()));

			BlankNodeVarProcessor.process(container);

			// Plan building phase
			final DatasourceMappingParser parser = new DatasourceMappingParser(new GeneratePlan(mPlanContext, QueryDataset.DEFAULT, theVarInfoBuilder));

			// One DatasourceMappingParser, backed by one GeneratePlan on the fixed DEFAULT
			// dataset, handles every mapping in document order.
			return Pair.create(namespaces, container.jjtGetChildren(ASTMapping.class)
				.stream()
				.map(parser::parse)
				.collect(Collectors.toList()));
		}
		catch (ParseException pe) {
			throw new QueryParseException(pe.getMessage(), pe);
		}
		catch (VisitorException ve) {
			throw new QueryParseException("There was an error while parsing the mapping", ve);
		}
		catch (Exception e) {
			// Security and parse exceptions pass through; everything else becomes a
			// QueryParseException with the original message and cause.
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			// the mapping callers take no checked exception: a plan failure comes as a parse failure
			throw new QueryParseException(e.getMessage(), e);
		}
	}

	@Override
	public Plan parseQuery(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		// A new var info builder for each call.
		return parseQuery(theQuery, theBase, PlanVarInfo.builder());
	}

	/**
	 * Runs the query pipeline: parse, rewrite the syntax tree in place, build the READ-filtered
	 * dataset, register FUNCTION definitions, visit the query form to get a plan, then postProcess
	 * it. The caller's var info builder collects the variable ids, so a caller can pass one it
	 * already holds.
	 */
	public Plan parseQuery(final String theQuery, final String theBase, final PlanVarInfo.Builder theVarInfoBuilder) throws QueryParseException, PlanException {
		try {
			// Initial preparation phase
			ASTQueryContainer qc = SyntaxTreeBuilder.parseQuery(theQuery);

			// Process query string escapes first, then process the BaseDecl and prefix decls
			StringEscapesProcessor.process(qc);

			BaseDeclProcessor.process(qc, theBase);

			PrefixDeclProcessor.process(qc, mPrefixMap);

			WildcardProjectionProcessor.process(qc);

			// Handle blank nodes as variables
			BlankNodeVarProcessor.process(qc);

			// A container with no query operation is rejected before any planning starts.
			if (!qc.containsQuery()) {
				throw new QueryParseException("supplied string is not a query operation");
			}

			// The FROM and FROM NAMED clauses give the query's own dataset, which
			// initializeQueryDataset may replace with the context's.
			final Dataset dataset = DatasetDeclProcessor.process(qc);

			// The chosen dataset is then narrowed to the graphs that the context's filter lets
			// this request READ.
			final QueryDataset aQueryDataset = initializeQueryDataset(mPlanContext, dataset)
			                                                        .filter(mPlanContext.filter(), ActionType.READ);

			final GeneratePlan aGenerator = new GeneratePlan(mPlanContext, aQueryDataset,
			                                                 theVarInfoBuilder,
			                                                 collectHints(qc.jjtGetChildren(), mPlanContext.get(Plans.HINTS)));
			// hints given with the query cover its whole WHERE pattern, as a group's own pragmas cover the group
			aGenerator.mQueryHints = mPlanContext.get(Plans.HINTS);

			// Definitions go into the generator's local registry before the body is visited, so
			// calls in the body resolve to them.
			for (final ASTFunctionDefinition aDefn : qc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, NO_DATA);
			}

			// Dispatches on the query form to visit(ASTSelectQuery), visit(ASTConstructQuery) and
			// the like, each of which goes through query().
			PlanNode aNode = (PlanNode) qc.getQuery().jjtAccept(aGenerator, NO_DATA);

			PlanVarInfo aVarInfo = aGenerator.getVarInfo();

			return postProcess(aNode, aQueryDataset, aVarInfo);
		}
		catch (ParseException pe) {
			throw new QueryParseException(pe.getMessage(), pe);
		}
		catch (VisitorException ve) {
			// A PlanException thrown inside a visit arrives as the VisitorException's cause and is
			// rethrown as is.
			Throwables.propagateIfInstanceOf(ve.getCause(), PlanException.class);
			throw new QueryParseException("There was an error while generating the plan", ve);
		}
		catch (MalformedQuery | TokenMgrError q) {
			// An exception that is already a QueryParseException is rethrown unchanged; otherwise
			// only the message is kept, without the cause.
			Throwables.propagateIfInstanceOf(q, QueryParseException.class);
			throw new QueryParseException(q.getMessage());
		}
		catch (Exception e) {
			// Security, parse and plan exceptions pass through; anything else becomes a
			// PlanException with its message and cause.
			Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			Throwables.propagateIfInstanceOf(e, PlanException.class);
			throw new PlanException(e.getMessage(), e);
		}
	}

	private static EnhancedProperties collectHints(final List<Node> theNodes) {
		return collectHints(theNodes, ImmutableMap.of());
	}

	private static EnhancedProperties collectHints(final List<Node> theNodes, final Map<String, String> theQueryHints) {
		final EnhancedProperties aHints = new EnhancedProperties();
		// hints given with the query (not in its text) come first; the query text's own pragmas override them
		theQueryHints.forEach(aHints::put);
		// Nodes other than ASTHint are skipped, so the whole child list of a group can be passed
		// in.
		theNodes.stream()
		        .filter(n -> n instanceof ASTHint)
		        .map(n -> (ASTHint) n)
		        .forEach(h -> aHints.put(h.getKey(), h.getValue()));

		return aHints;
	}

	/**
	 * Finishes a plan in a fixed order: parameters are injected, each registered rewriter runs on
	 * the previous one's output, updates are validated against virtual graphs while queries are
	 * rewritten for them, property functions are applied and the root cost is set.
	 */
	private Plan postProcess(final PlanNode theNode, final QueryDataset theQueryDataset, final PlanVarInfo theVarInfo) {
		PlanVarInfo aVarInfo = theVarInfo;
		QueryDataset aQueryDataset = theQueryDataset;

		// apply parameters
		PlanNode aNode = injectParameters(theNode, mPlanContext, theVarInfo);

		// The rewriters run after the parameter injection, so they already see constants in place
		// of the parameter variables. Node, dataset and var info are all taken from each
		// rewriter's result, so a rewriter may change any of them and the next one sees the
		// change.
		for (PrePlanningQueryRewriter rewriter : PrePlanningQueryRewriters.REGISTRY) {
			final Plan rewritten = rewriter.rewrite(Plan.create(aNode, aQueryDataset, aVarInfo));
			aNode = rewritten.getNode();
			aQueryDataset = rewritten.getQueryDataset();
			aVarInfo = rewritten.getVarInfo();
		}

		// parseUpdate may have wrapped the sequence in a hint node for its preamble hints; this
		// looks through that wrapper.
		final PlanNode aUpdate = aNode instanceof HintNode ? ((HintNode) aNode).getArg() : aNode;
		if (aUpdate instanceof UpdateSequencePlanNode) {
			// An update is only validated; its plan node is kept as it is.
			VirtualGraphProcessor.validateUpdate(((UpdateSequencePlanNode)aUpdate), aQueryDataset, aVarInfo);
		}
		else {
			// A query goes through VirtualGraphProcessor with the context's services and a READ
			// check on each IRI, and the rewritten node replaces it.
			aNode = VirtualGraphProcessor.process(aNode, aQueryDataset, mPlanContext.services(), (i) -> mPlanContext.filter().canAccess(ActionType.READ, i));
		}

		try {
			aNode = PropertyFunctions.apply(aNode);
		}
		catch (PlanException e) {
			// A failure during property function substitution is reported as a parse error.
			throw new QueryParseException("There was an error during property function substitution", e);
		}

		aNode.setCost(Double.MAX_VALUE);

		return Plan.create(aNode, aQueryDataset, aVarInfo);
	}

	/**
	 * Replaces each parameter variable with its constant in every scope. Each parameter name is
	 * turned into its variable id through the var info, e.g. PARAMETERS {x=5} maps the id of ?x to
	 * the constant 5, and the replacer rewrites every occurrence, including those inside
	 * sub-scopes. With no parameters the node comes back untouched.
	 */
	private static PlanNode injectParameters(PlanNode theNode, PlanContext theContext, PlanVarInfo theVarInfo) {
		final Map<String, Value> aParameters = theContext.get(Plans.PARAMETERS);
		if (aParameters.isEmpty()) {
			return theNode;
		}

		Map<Integer, Constant> aMapping = Maps.newHashMap();
		for (Map.Entry<String, Value> aEntry : aParameters.entrySet()) {
			aMapping.put(theVarInfo.getVarId(aEntry.getKey()), Expressions.constant(aEntry.getValue()));
		}

		final PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create().vars(aMapping).allScopes(true);

		return aReplacer.replace(theNode);
	}

	/**
	 * The fallback dataset when neither the query nor the context names one: all graphs when
	 * QUERY_ALL_GRAPHS is set, the default graph otherwise.
	 */
	private static QueryDataset vendorActiveGraph(PlanContext thePlanContext) {
		return thePlanContext.is(Plans.QUERY_ALL_GRAPHS) ? QueryDataset.ALL : QueryDataset.DEFAULT;
	}

	/**
	 * Chooses the dataset of a query. The context's DATASET replaces the query's own unless it is
	 * absent, NO_DATASET, or one that names no default or named graphs and only excludes some.
	 * With neither dataset the vendor default is used. The context's excluded graphs are then
	 * removed in every branch, e.g. FROM <a> FROM <b> with a context that only excludes <b> yields
	 * default graphs {a}.
	 */
	private static QueryDataset initializeQueryDataset(PlanContext thePlanContext, Dataset theDataset) {

		Dataset aDataset = theDataset;
		Dataset aPlanDataset = thePlanContext.get(Plans.DATASET);
		// a context dataset that only excludes graphs narrows the query's own dataset
		final Set<Resource> aExcluded = aPlanDataset == null ? ImmutableSet.of() : aPlanDataset.excludedGraphs();
		if (aPlanDataset != null && aPlanDataset != Datasets.NO_DATASET
		    && !(aPlanDataset.defaultGraphs().isEmpty() && aPlanDataset.namedGraphs().isEmpty() && !aExcluded.isEmpty())) {
			aDataset = aPlanDataset;
		}
		
		if (aDataset != null) {
			return excludeGraphs(QueryDataset.builder().defaultGraphs(aDataset.defaultGraphs()).namedGraphs(aDataset.namedGraphs()).build(),
			                     aExcluded);
		}
		else {
			return excludeGraphs(vendorActiveGraph(thePlanContext), aExcluded);
		}		
	}

	/**
	 * Takes the excluded graphs out of the dataset's graphs. A wildcard (ALL, NAMED, ...) stands for graphs the plan
	 * does not list, so it can't lose one of them: such a dataset is refused rather than read whole.
	 */
	static QueryDataset excludeGraphs(final QueryDataset theDataset, final Set<Resource> theExcluded) {
		if (theExcluded.isEmpty()) {
			return theDataset;
		}
		// The wildcard test runs on each graph of both the default and the named sets.
		if (Stream.concat(theDataset.getDefaultGraphs().stream(), theDataset.getNamedGraphs().stream()).anyMatch(Contexts::isWildcard)) {
			throw new QueryParseException("Graphs can only be excluded from a dataset that names its graphs, not from a wildcard: " + theDataset);
		}
		// A set difference on each list, e.g. default {a, b} and named {c} minus {b, c} give
		// default {a} and no named graphs.
		return QueryDataset.builder()
		                   .defaultGraphs(Sets.difference(theDataset.getDefaultGraphs(), theExcluded))
		                   .namedGraphs(Sets.difference(theDataset.getNamedGraphs(), theExcluded))
		                   .build();
	}

	/**
	 * Visitor data for visits that need neither a subject nor a preceding plan; joinIfNecessary
	 * treats this null as no preceding plan.
	 */
	private static final Object NO_DATA = null;

	/**
	 * Class to generate a new plan from a query AST.
	 */
	public static final class GeneratePlan extends VariableBuilder {
		/**
		 * The plan context
		 */
		private final PlanContext mPlanContext;

		/**
		 * Built with this generator, so variables inside expressions get ids from the same
		 * PlanVarInfo builder; its local registry holds the FUNCTION definitions of this parse.
		 * The generator's fields (open scope, GRAPH term, filters, hints) are swapped by nested
		 * visits and put back, so one instance must be used by one thread, in tree order.
		 */
		private final ExpressionBuilder mExprBuilder;

		/**
		 * Consulted when path nodes are built, to learn how many graphs are active.
		 */
		private final QueryDataset mDataset;

		/**
		 * Query-level hints; describe.strategy and paths.evaluation are read from them.
		 */
		private EnhancedProperties mHints;

		/**
		 * Whether the query being planned is the outermost one: the context's LIMIT and OFFSET are its own, not its
		 * sub-queries'
		 */
		private boolean mTopLevel = true;

		/**
		 * Hints given with the query, not in its text: the first (outermost) group pattern takes them.
		 */
		private Map<String, String> mQueryHints = ImmutableMap.of();


		/**
		 * Create a new plan visitor.
		 */
		GeneratePlan(PlanContext thePlanContext, QueryDataset theDataset) {
			// Uses a new var info builder.
			this(thePlanContext, theDataset, PlanVarInfo.builder());
		}

		/**
		 * Create a new {@link GeneratePlan} using a {@link PlanVarInfo.Builder}.
		 */
		public GeneratePlan(PlanContext thePlanContext, QueryDataset theDataset, PlanVarInfo.Builder theBuilder) {
			// Uses empty query hints.
			this(thePlanContext, theDataset, theBuilder, new EnhancedProperties());
		}

		/**
		 * Create a new {@link GeneratePlan} using a {@link PlanVarInfo.Builder} and the query hints.
		 */
		GeneratePlan(final PlanContext thePlanContext, final QueryDataset theDataset, PlanVarInfo.Builder theBuilder, final EnhancedProperties theHints) {
			super(theBuilder);
			mDataset = theDataset;
			mPlanContext = thePlanContext;
			// The context's FUNCTION_REGISTRY is wrapped, so definitions made by this parse are
			// kept in the wrapper and not in the context's registry.
			mExprBuilder = new ExpressionBuilder(this, mPlanContext.get(Plans.FUNCTION_REGISTRY));
			mHints = theHints;
		}

		/**
		 * Lists the FUNCTION definitions of this parse in the order they were defined.
		 */
		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mExprBuilder.mFunctionRegistry.getLocalFunctions();
		}


		/**
		 * <p>Open a new ScopeNode and mutate the current ScopeNode to point to the new current scope.</p>
		 *
		 * @return the previous ScopeNodeBuilder to be used to restore the original current scope
		 */
		public ScopeNode.ScopeNodeBuilder openScope() {
			// The current builder is handed back to the caller, who must pass it to closeScope;
			// paired calls nest like a stack.
			final ScopeNode.ScopeNodeBuilder oldScope = mScope;
			mScope = PlanNodes.scope();

			return oldScope;
		}

		/**
		 * <p>
		 * <em>Returns</em> a closed version of mScope, and <em>replaces</em> <code>mScope</code> with <code>oldScope</code>.
		 * </p>
		 *
		 * @param oldScope the old scope to restore
		 * @return the current scope node
		 */
		public PlanNode closeScope(final ScopeNode.ScopeNodeBuilder oldScope) {
			// an empty scope gets a singleton node
			if (Iterables.isEmpty(mScope.getAllNodes())) {
				mScope.join(PlanNodes.singleton());
			}

			final ScopeNode scope = mScope.build();

			// The caller's scope becomes current again, so the patterns after this one join there.
			mScope = oldScope;

			return PlanNodes.nodeOrScopeUnwrapped(scope);
		}

		/**
		 * With a preceding plan the result is a new scope joining that plan and then the node, in
		 * that order; with none (NO_DATA) the node is returned alone.
		 */
		private PlanNode joinIfNecessary(Object child, PlanNode node) {
			if (child == null) {
				return node;
			}

			return PlanNodes.scope()
			                .join(((PlanNode)child))
			                .join(node)
			                .build();
		}

		/**
		 * The hints of the group being built; hint triples (tag:drasator:api:hint:NAME) add to them.
		 */
		private EnhancedProperties mScopeHints;

		/**
		 * False while a template is read: its embedded triples are statements to write, with no
		 * scan of their own graph.
		 */
		private boolean mEmbeddedScans = true;

		/**
		 * Builds the patterns of one scope in a new scope builder, starting with the preceding
		 * plan when there is one. When a terminator is set, the last child is left out of the
		 * loop; the terminator is visited afterwards with the closed scope as its data, so it
		 * applies to every pattern before it.
		 */
		@Override
		public PlanNode visit(final ASTScope node, final Object child) throws VisitorException {
			ScopeNode.ScopeNodeBuilder oldScope = openScope();

			if (child != null) {
				mScope.join(((PlanNode) child));
			}

			int numChildren = node.jjtGetNumChildren();
			if (node.terminator != null) {
				numChildren--;
			}

			for (int i = 0; i < numChildren; i++) {
				// Return values are not kept; only what the children join into mScope ends up in
				// the scope.
				node.jjtGetChild(i).jjtAccept(this, NO_DATA);
			}


			PlanNode childPlan = closeScope(oldScope);
			if (node.terminator != null) {
				return (PlanNode) node.terminator.jjtAccept(this, childPlan);
			}
			else {
				return childPlan;
			}
		}

		@Override
		public PlanNode visit(ASTGraphPatternGroup node, Object child) throws VisitorException {
			if (node.jjtGetNumChildren() == 0) {
				return PlanNodes.singleton();
			}
			
			// Collect the hints of the group and mark the variables that use equality as identity.
			final EnhancedProperties aHints = collectHints(node.jjtGetChildren(), mQueryHints);
			// Cleared at once, so only the first group visited, the outermost one, takes the query
			// hints.
			mQueryHints = ImmutableMap.of();
			if(! aHints.isEmpty()) {
				// Variables named by the equality-as-identity hint are registered in the var info;
				// names not seen yet get new ids.
				Hints.getVariablesWithEqualityAsIdentity(aHints).forEach(aVar -> getVarInfoBuilder().addToEqualityAsIdentityVars(getVariableId(aVar)));
			}

			// The outer group's filter list and hints are saved so that a nested group cannot leak
			// filters or hints into it; both are restored after the children.
			List<Expression> oldFilters = mFilters;
			mFilters = new ArrayList<>();
			final EnhancedProperties oldScopeHints = mScopeHints;
			mScopeHints = aHints;
			
			PlanNode currentNode = PlanNodes.nodeOrScopeUnwrapped((PlanNode) node.childrenAccept(this, null));

			// Filters wrap in written order with the first innermost, e.g. FILTER(A) ... FILTER(B)
			// gives filter(B, filter(A, group)).
			for (Expression expr : mFilters) {
				currentNode = PlanNodes.filter(expr, currentNode);
			}

			mFilters = oldFilters;
			mScopeHints = oldScopeHints;
			
			// The hint node wraps outside the filters, so it is the group's top node.
			if (!aHints.isEmpty()) {
				currentNode = PlanNodes.hint(currentNode, aHints);
			}
						
			return joinIfNecessary(child, currentNode);
		}

		/**
		 * GRAPH term { pattern }: child 0 gives the graph term, which is mCurrentContext while
		 * child 1 is visited, so the scans inside take it as their context.
		 */
		@Override
		public PlanNode visit(ASTGraphGraphPattern node, Object child) throws VisitorException {
			final QueryTerm parentContext = mCurrentContext;
			mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			PlanNode planNode = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			if (mCurrentContext.isVariable()) {
				// With a graph variable, each part of the pattern that does not already surely
				// bind that variable in graph position is joined with a scan listing the named
				// graphs.
				planNode = injectContextJoins(planNode, (Variable)mCurrentContext);
			}

			// check to see if it may be an internal service
			planNode = inInternalService(planNode)
			                   .orElse(PlanNodes.scope().context(mCurrentContext)
			                                  .join(planNode)
			                                  .build());
			// restore our old context
			mCurrentContext = parentContext;

			// A preceding plan is required here; a null child stops with a NullPointerException.
			Preconditions.checkNotNull(child);

			return joinIfNecessary(child, planNode);
		}

		/**
		 * The pattern of a NOT EXISTS inside the GRAPH of an internal service (a virtual graph) goes to that service, as
		 * the rest of the GRAPH does: the filter stays above the service's translation, where the local indexes hold none
		 * of the pattern's triples. (An EXISTS becomes a join inside the GRAPH, which the service translates.)
		 */
		@Override
		public Object visit(ASTNotExistsFunc node, Object data) throws VisitorException {
			// super.visit builds the NOT EXISTS pattern; the GRAPH term in effect at that moment
			// decides whether it goes to a service.
			final PlanNode aPattern = (PlanNode) super.visit(node, data);
			return inInternalService(aPattern).orElse(aPattern);
		}

		/**
		 * So does the pattern of an EXISTS that stays an expression (under an OR or an AND, say); one that is the whole
		 * filter becomes the join that the service translates, and is left alone.
		 */
		@Override
		public Object visit(ASTExistsFunc node, Object data) throws VisitorException {
			final PlanNode aPattern = (PlanNode) super.visit(node, data);
			// The parent test tells the two cases apart: an EXISTS that is a direct child of a
			// FILTER's ASTConstraint is left as it is.
			return node.jjtGetParent() instanceof ASTConstraint ? aPattern : inInternalService(aPattern).orElse(aPattern);
		}

		/**
		 * The pattern as a service query of the internal service (a virtual graph) that the current GRAPH names, if it
		 * names one. A context whose value is an error or a variable names none.
		 */
		private Optional<PlanNode> inInternalService(final PlanNode thePattern) {
			// A service is offered only when the context's filter lets this request READ its IRI.
			final Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);
			return Optional.ofNullable(mCurrentContext)
			               .filter(aContext -> !aContext.getValue().isError() && aContext.getValue().value() instanceof IRI)
			               .map(aContext -> (IRI) aContext.getValue().value())
			               .filter(ServiceRegistry::isInternalService)
			               .flatMap(iri -> mPlanContext.services().canEvaluate(iri, canReadSvc)
			                                           .map(svc -> (PlanNode) PlanNodes.serviceOf(new LogicalServiceQuery(svc, iri, thePattern))));
		}

		/**
		 * Makes sure the GRAPH variable gets bound by joining contextScan() to nodes that don't
		 * bind it. Joins and MINUS are only rewritten on their left side, whose bindings carry
		 * through to the result; empty nodes are left alone. A scope under another graph term is
		 * wrapped whole, one that already binds the variable is kept, and otherwise only its first
		 * child is rewritten.
		 */
		private PlanNode injectContextJoins(final PlanNode thePlanNode, final Variable theCurrentContext) {
			return TransformingPlanNodeVisitor.transform(thePlanNode, new TransformingPlanNodeVisitor() {
				@Override
				protected PlanNode defaultTransform(final PlanNode theNode) {
					return joinContextIfNecessary(theNode, theCurrentContext);
				}

				@Override
				protected PlanNode transform(final EmptyNode theNode) {
					return theNode;
				}

				@Override
				protected PlanNode transform(final JoinPlanNode theNode) {
					final PlanNode aLeft = transform(theNode.getLeft(), this);
					return aLeft != theNode.getLeft() ? theNode.toBuilder().left(aLeft).build() : theNode;
				}

				@Override
				protected PlanNode transform(final MinusPlanNode theNode) {
					final PlanNode aLeft = transform(theNode.getLeft(), this);
					return aLeft != theNode.getLeft() ? theNode.toBuilder().left(aLeft).build() : theNode;
				}

				@Override
				protected PlanNode transform(final ScopeNode theScope) {
					// A nested scope under a different graph term is treated as a single node.
					if (theScope.getContext() != null &&
					    !theCurrentContext.equals(theScope.getContext())) {
						return defaultTransform(theScope);
					}

					// One child that binds the variable is enough for the whole scope.
					if (Streams.stream(theScope.getAllNodes())
					           .anyMatch(n -> bindsContextVar(n, theCurrentContext))) {
						return theScope;
					}
					else {
						// Only the first child gets the graph scan; the others are joined
						// unchanged, since one binding of the variable covers the whole scope.
						final Iterable<PlanNode> aChildren = theScope.toBuilder().getAllNodes();
						ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();
						boolean aFirst = true;
						for (final PlanNode aChild : aChildren) {
							aBuilder = aBuilder.join(aFirst ? this.transform(aChild, this) : aChild);
							aFirst = false;
						}

						return aBuilder.build();
					}
				}
			});
		}

		/**
		 * Lists every named graph once: a scan over all quads with three fresh variables, projected
		 * onto the graph variable and made distinct. It reads mCurrentContext, which still holds the
		 * GRAPH variable while visit(ASTGraphGraphPattern) calls injectContextJoins.
		 */
		private PlanNode contextScan() {
			// The three subject, predicate and object variables are new for each call, so repeated
			// calls never share them.
			return PlanNodes.distinct(PlanNodes.projection(Projection.of(mCurrentContext.getName()),
			                                               PlanNodes.scan().bgp(getNewVariable(), getNewVariable(), getNewVariable(), mCurrentContext)
			                                                        .order(IndexOrder.C).build()));
		}

		/**
		 * Leaves the node as it is when it already binds the graph variable; otherwise scopes it
		 * together with the distinct list of named graphs.
		 */
		private PlanNode joinContextIfNecessary(final PlanNode theNode, final Variable theContext) {
			if (bindsContextVar(theNode, theContext)) {
				return theNode;
			}
			else {
				return PlanNodes.scopeOf(theNode, contextScan());
			}
		}

		/**
		 * Both tests are needed: the node must use the variable as a graph and bind it in every
		 * solution, so a variable bound only inside an OPTIONAL doesn't count.
		 */
		private boolean bindsContextVar(final PlanNode theNode, final Variable theContextVar) {
			return theNode.getContextVars().contains(theContextVar.getName()) && theNode.getAssuredVars().contains(theContextVar.getName());
		}

		/**
		 * Path triples join whatever scope is open; the enclosing visit collects them from mScope.
		 */
		@Override
		public Void visit(ASTTriplesSameSubjectPath node, Object nothing) throws VisitorException {
			handleTriplesBlock(node);

			return null;
		}

		/**
		 * Triples in the non-path form, as found in templates, get a scope of their own that is
		 * returned to the caller.
		 */
		@Override
		public PlanNode visit(ASTTriplesSameSubject node, Object nothing) throws VisitorException {
			openScope();

			handleTriplesBlock(node);

			return closeScope(null);
		}

		/**
		 * A GRAPH block inside a template or a data block: child 0 sets the graph of the quad
		 * patterns that follow it.
		 */
		@Override
		public PlanNode visit(ASTQuadsNotTriples node, Object nothing) throws VisitorException {
			final QueryTerm oldContext = mCurrentContext;
			mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

			try {
				// Children from index 1 on are the triples of that graph.
				return gatherChildren(node, 1);
			}
			finally {
				// we ensure we set back our variable properly
				mCurrentContext = oldContext;
			}
		}
		
		/**
		 * Visits the subject once and passes it as data to every following property list, so all
		 * predicate-object pairs of the block share it.
		 */
		private Void handleTriplesBlock(SimpleNode node) throws VisitorException {
			QueryTerm aSubj = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				node.jjtGetChild(i).jjtAccept(this, aSubj);
			}

			return null;
		}

		/**
		 * Handles one predicate with its objects, then the list after ';' with the same subject.
		 * With edge properties, the triple becomes an embedded statement whose properties are
		 * visited with the statement variable as subject. A hint predicate inside a group sets a
		 * scope hint. Otherwise each object gives one path node joined to mScope.
		 */
		@Override
		public Void visit(ASTPropertyListPath node, Object subject) throws VisitorException {			
			// A property list needs at least a verb and an object list.
			if (node.jjtGetNumChildren() < 2) {
				throw new VisitorException();
			}
			
			QueryTerm subj = (QueryTerm) subject;

			PropertyPath aPath;
			// A variable verb is a plain link with that variable as predicate.
			if (node.getVerb() instanceof ASTVar) {
				QueryTerm aPred = visit((ASTVar)node.getVerb(), NO_DATA);
				aPath = new PropertyPath.LinkPath(aPred, mCurrentContext, getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath)node.getVerb().jjtAccept(this, null);
			}

			// loop through all of the object list in this node
			List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);

			// Hints are recognized only inside a group, where mScopeHints is set, and never on a
			// triple that carries edge properties.
			final ASTPropertyListPath aEdgeProperties = node.getEdgePropertyList();
			// A registered hint named as a predicate (tag:drasator:api:hint:NAME) is a hint of the
			// scope, not a pattern: its value is the lexical form of the object.
			final RegisteredHint<?> aHint = aEdgeProperties == null && mScopeHints != null ? getHint(aPath) : null;
			// The subject must not already be an embedded statement, the verb must be a plain link
			// and there must be one object.
			if (aEdgeProperties != null) {
				// Edge properties describe the triple itself: one plain predicate and one object,
				// and the subject must not already be an embedded statement.
				if (subj.isConstant() && subj.getValue().value() instanceof Statement) {
					throw new QueryParseException("Nested edge properties are not allowed");
				}
				if (!(aPath instanceof PropertyPath.LinkPath)) {
					throw new QueryParseException("Edge properties are not allowed with property paths");
				}
				if (aList.size() > 1) {
					throw new QueryParseException("Edge properties are not allowed with multiple objects");
				}
				// The subject, predicate and sole object form the statement; its bind joins
				// mScope, and the returned variable becomes the subject of the edge properties.
				final Variable aStatementVar = createEmbeddedStatement(subj, ((PropertyPath.LinkPath) aPath).getPredicate(), aList.get(0));
				aEdgeProperties.jjtAccept(this, aStatementVar);
			}
			else if (aHint != null) {
				// Only the first object is read, and its lexical form is the hint value.
				final String aValue = Value.lex(aList.get(0).getValue().value());
				// the value is checked now, as a #pragma hint's is when read
				aHint.create(aValue);
				mScopeHints.put(aHint.name(), aValue);
			}
			else {
				// Outside GRAPH the default graphs are consulted, inside GRAPH the named ones.
				// duplicates is true only when more than one graph is active: an empty or
				// singleton set gives false, {a, b} gives true, and each path node gets this flag.
				final Set<Resource> aGraphs = mDataset.getActiveGraph(mCurrentContext == null ? QueryDataset.Scope.Default : QueryDataset.Scope.Named);
				boolean duplicates = aGraphs.isEmpty() || Contexts.isSingleton(aGraphs) ? false : true; 

				// One node per object, so ?s :p ?a, ?b joins two path nodes.
				aList.stream()
				     .map(o -> aPath.toNode(subj, o, mCurrentContext, duplicates))
				     .forEach(mScope::join);
			}

			// if there's a possibly nested propertylist...
			ASTPropertyListPath aListPath = node.getNextPropertyList();
			// Recursion handles each further predicate list after ';' with the same subject.
			if (aListPath != null) {
				visit(aListPath, subject);
			}

			return null;
		}

		/**
		 * The registered hint a plain link's constant predicate names in the hint namespace, else
		 * null: "tag:drasator:api:hint:push.filters" is the hint push.filters.
		 */
		private RegisteredHint<?> getHint(final PropertyPath thePath) {
			// An inverse link renders with a leading ^ and is never a hint.
			if (thePath instanceof PropertyPath.LinkPath && !thePath.toString().startsWith("^")) {
				final QueryTerm aPredicate = ((PropertyPath.LinkPath) thePath).getPredicate();
				if (aPredicate.isConstant() && aPredicate.getValue().value() instanceof IRI) {
					final String aIRI = aPredicate.getValue().value().toString();
					if (aIRI.startsWith(com.selrobex.drasator.query.hints.Hints.PREFIX)) {
						// The name after the prefix is looked up among the registered hints.
						return com.selrobex.drasator.query.hints.Hints.get(aIRI.substring(com.selrobex.drasator.query.hints.Hints.PREFIX.length()));
					}
				}
			}
			return null;
		}

		/**
		 * A bind of the given variable to the embedded statement (subject, predicate, object),
		 * over a scan of that statement in the current graph, or in a new graph variable of the
		 * default graphs outside GRAPH.
		 */
		private BindPlanNode createBindNodeForEmbeddedStatement(final QueryTerm theSubject, final QueryTerm thePredicate,
		                                                        final QueryTerm theObject, final int theStatementVar) {
			// A new graph variable with the Default scope is used only outside GRAPH while scans
			// are on; in a template outside GRAPH (mEmbeddedScans false) the context stays null.
			final boolean aNewContext = mCurrentContext == null && mEmbeddedScans;
			final QueryTerm aContext = aNewContext ? getVarInfoBuilder().getNewVariable() : mCurrentContext;

			final ScanNode aScan = PlanNodes.scan().subject(theSubject)
			                                .predicate(thePredicate)
			                                .object(theObject)
			                                .context(aContext)
			                                .scope(aNewContext ? QueryDataset.Scope.Default : null)
			                                .build();

			// The bind sits over the scan, so the statement variable is bound only in solutions
			// where the triple matches.
			return PlanNodes.bind().bindTo(theStatementVar, Expressions.getStatement(theSubject, thePredicate, theObject, aContext))
			                .arg(aScan)
			                .build();
		}

		/**
		 * Joins to the current scope a bind of a new variable to the embedded statement and returns
		 * that variable, which then stands for the statement (e.g. as the subject of its edge
		 * properties).
		 */
		private Variable createEmbeddedStatement(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
			// A new variable each call, so every embedded triple gets its own statement variable,
			// even when the same triple is written twice.
			final Variable aStatementVar = getVarInfoBuilder().getNewVariable();
			mScope.join(createBindNodeForEmbeddedStatement(theSubject, thePredicate, theObject, aStatementVar.getName()));
			return aStatementVar;
		}

		/**
		 * Returns the statement variable, so << s p o >> can stand as the subject or object of an
		 * enclosing triple.
		 */
		@Override
		public Object visit(final ASTEmbeddedTriplePattern node, final Object data) throws VisitorException {
			// children: subject, predicate and object
			return createEmbeddedStatement((QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA),
			                               (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA),
			                               (QueryTerm) node.jjtGetChild(2).jjtAccept(this, NO_DATA));
		}

		/**
		 * UNNEST(expr AS ?v) over the patterns before it: ?v takes each member of the array the
		 * expression gives (the value itself when it is no array).
		 */
		@Override
		public UnnestPlanNode visit(final ASTUnnest node, final Object child) throws VisitorException {
			// UNNEST needs the patterns before it, which become its argument.
			Preconditions.checkNotNull(child);

			final PlanNode aChildScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

			final Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(0));
			aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

			final QueryTerm aVar = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
			// The target must be new: e.g. when an earlier triple binds ?x, UNNEST(... AS ?x)
			// fails, naming the variable and the rendered expression.
			if (aChildScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("UNNEST: Variable used when already in-scope: " + getVarInfoBuilder().getName(aVar.getName()) +
				                              " in expression " + SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr));
			}

			getVarInfoBuilder().markAsUsed(aVar.getName());

			// The unnest node wraps the preceding patterns and replaces them as the current plan.
			return PlanNodes.unnest().unnest(aVar.getName(), aExpr).arg(aChildScope).build();
		}

		@Override
		public Object visit(final ASTVarOrBlankNodeOrIriOrLit node, final Object data) throws VisitorException {
			// a term of an embedded triple wraps a single term
			return node.jjtGetChild(0).jjtAccept(this, NO_DATA);
		}

		/**
		 * Template form of a property list: the verb is a plain term and each object adds a scan
		 * through addScan, which callers such as visit(ASTConstruct) read back with getScans; the
		 * list after ';' is visited with the same subject.
		 */
		@Override
		public Void visit(ASTPropertyList node, Object subject) throws VisitorException {
			QueryTerm aPred = (QueryTerm) node.getVerb().jjtAccept(this, NO_DATA);

			List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);

			QueryTerm subj = (QueryTerm) subject;

			aList.stream()
			     .map(o -> PlanNodes.scan(subj, aPred, o, mCurrentContext))
			     .forEach(mScope::addScan);

			// if there's a possibly nested propertylist...
			ASTPropertyList aPropList = node.getNextPropertyList();
			if (aPropList != null) {
				visit(aPropList, subject);
			}

			return null;
		}

		/**
		 * [ p o ] gives a subject variable marked anonymous, and the inner property list is
		 * visited with it as subject; in templates triplePatternsToProjection binds such variables
		 * to new blank nodes.
		 */
		@Override
		public QueryTerm visit(ASTBlankNodePropertyList node, Object nothing) throws VisitorException {
			final QueryTerm aSubj = createVariable(node.getVarName());
			getVarInfoBuilder().markAsAnonymous(aSubj.getName());
			node.jjtGetChild(0).jjtAccept(this, aSubj);

			return aSubj;
		}

		/**
		 * The objects keep their written order.
		 */
		@Override
		public List<QueryTerm> visit(ASTObjectList node, Object nothing) throws VisitorException {
			return node.jjtGetChildren()
			           .stream()
			           .map(c -> (QueryTerm) c.jjtAccept(this, NO_DATA))
			           .collect(Collectors.toList());
		}

		/**
		 * VALUES inside a pattern and the trailing VALUES clause share one builder.
		 */
		@Override
		public PlanNode visit(ASTInlineData node, Object data) throws VisitorException {
			return values(node, data);
		}
	
		@Override
		public PlanNode visit(final ASTBindingsClause node, Object data) throws VisitorException {
			return values(node, data);
		}
		
		/**
		 * Builds a VALUES node: the variable list is resolved first, then each row is checked
		 * against it; the result joins the preceding plan, if any. With no children the node is
		 * PlanNodes.empty().
		 */
		private PlanNode values(final SimpleNode node, Object child) throws VisitorException {
			if (node.jjtGetNumChildren() == 0) {
				return PlanNodes.empty();
			}
			
			List<ASTVar> aVarNodes = node.jjtGetChildren(ASTVar.class);
			List<ASTBindingSet> aBindingNodes = node.jjtGetChildren(ASTBindingSet.class);
			List<Integer> aVars = Lists.newArrayListWithExpectedSize(aVarNodes.size());
			List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(aBindingNodes.size());

			for (ASTVar aVar : aVarNodes) {
				aVars.add((visit(aVar, NO_DATA).getName()));
			}
			for (ASTBindingSet aBindingSet : aBindingNodes) {
				aBindings.add(visit(aBindingSet, aVars));
			}
			ValuesPlanNode values = PlanNodes.values().setBindings(aVars, aBindings).build();
			return joinIfNecessary(child, values);
		}

		/**
		 * Builds one row; data holds the variable ids in column order. An UNDEF cell gives null
		 * and leaves that column unbound in the row, e.g. (?a ?b) with (1 UNDEF) binds only ?a. A
		 * cell that is not a constant is rejected.
		 */
		@Override
		public ValuesPlanNode.Bindings visit(ASTBindingSet node, Object data) throws VisitorException {
			List<Integer> aVars = (List<Integer>) data;
			int aSize = node.jjtGetNumChildren();
			if(aSize != aVars.size()) {
				throw new QueryParseException("size of ASTBindingSet does not match size of VALUES");
			}
			
			PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();
			for (int i = 0; i < aSize; i++) {
				Expression aExpr = (Expression) node.jjtGetChild(i).jjtAccept(this, NO_DATA);
				if(aExpr != null) {
					if(!(aExpr instanceof Constant)) {
						throw new QueryParseException("Only constants can be in the VALUES clause");
					}
					aBuilder.add(aVars.get(i), ((Constant)aExpr).getValue().value());
				}
			}
			
			return aBuilder.build();
		}

		@Override
		public Expression visit(ASTBindingValue node, Object data) throws VisitorException {
			// A value node without a child is UNDEF and is returned as null.
			if (node.jjtGetNumChildren() > 0) {
				return mExprBuilder.toExpression(node.jjtGetChild(0));
			}
			else {
				return null;
			}
		}

		/**
		 * OPTIONAL builds a left outer join over the preceding plan. The group's FILTERs, gathered
		 * into a new list, become the join's constraint instead of wrapping the right side, so
		 * they can refer to variables from both sides.
		 */
		@Override
		public PlanNode visit(ASTOptionalGraphPattern node, Object child) throws VisitorException {
			Preconditions.checkNotNull(child);

			PlanNode childPlan = child == null ? PlanNodes.singleton() : (PlanNode) child;

			JoinPlanNode.JoinNodeBuilder outerJoinBuilder = PlanNodes.join()
			                                                         .leftOuter()
			                                                         .left(childPlan);

			// the filters of the optional group become the constraint of the outer join
			List<Expression> oldFilters = mFilters;
			mFilters = new ArrayList<>();

			ASTGraphPatternGroup ggp = node.jjtGetChild(ASTGraphPatternGroup.class);

			// Collect the hints of the group and mark the variables that use equality as identity.
			EnhancedProperties aHints = collectHints(ggp.jjtGetChildren());
			if(! aHints.isEmpty()) {
				Hints.getVariablesWithEqualityAsIdentity(aHints).forEach(aVar -> getVarInfoBuilder().addToEqualityAsIdentityVars(getVariableId(aVar)));
			}
			
			final EnhancedProperties oldScopeHints = mScopeHints;
			mScopeHints = aHints;
			// The group node itself isn't visited, only its children, so the group's own filter
			// wrapping is replaced by the constraint below.
			PlanNode aRight = (PlanNode) ggp.childrenAccept(this, null);
			mScopeHints = oldScopeHints;
			outerJoinBuilder.right(aRight == null ? PlanNodes.singleton() : aRight);

			// Filters are ANDed in written order, e.g. F1 and F2 give and(F1, F2); with none the
			// join has no constraint.
			mFilters.stream().reduce(Expressions::and).ifPresent(outerJoinBuilder::constraint);

			PlanNode outerJoin = outerJoinBuilder.build();

			mFilters = oldFilters;
			
			if (!aHints.isEmpty()) {
				// The hint node wraps the whole outer join.
				outerJoin = PlanNodes.hint(outerJoin, aHints);
			}
			
			return outerJoin;
		}

		/**
		 * UNION of two patterns, each planned on its own without the preceding plan, which is
		 * joined with the union afterwards.
		 */
		@Override
		public PlanNode visit(ASTUnionGraphPattern node, Object child) throws VisitorException {
			// we expect two children here
			PlanNode aLeft = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			PlanNode aRight = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			UnionPlanNode union = PlanNodes.union(aLeft, aRight);

			return joinIfNecessary(child, union);
		}

		/**
		 * MINUS subtracts its pattern from the preceding plan, which must be present.
		 */
		@Override
		public MinusPlanNode visit(ASTMinusGraphPattern node, Object child) throws VisitorException {
			Preconditions.checkNotNull(child);
			PlanNode rightSide = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

			return PlanNodes.minus()
			                .left((PlanNode) child)
			                .right(rightSide)
			                .build();
		}

		/**
		 * Registers a FUNCTION: child 0 is the call form (the name, then the parameter variables)
		 * and child 1 the body. The name is an IRI, or for an unprefixed name a fixed namespace
		 * followed by the name. The definition is stored with its rendered text under the full IRI
		 * and, when that name is free, under the local name as well.
		 */
		@Override
		public StoredFunctionDefinition visit(ASTFunctionDefinition node, Object nothing) throws VisitorException {
			final Node aFunctionCall = node.jjtGetChild(0);
			final Node aFunctionName = aFunctionCall.jjtGetChild(0);
			final String aIRI;

			// this is a unprefixed function name
			if (aFunctionName instanceof ASTUnprefixedFunctionName) {
				aIRI = "http://api.drasator.com/" + ((ASTUnprefixedFunctionName) aFunctionName).getFunctionName();
			}
			// otherwise it is a IRI
			else {
				aIRI = ((ASTIRI) aFunctionName).getValue();
			}

			// The lookup covers this parse's definitions and the context's registry, so a function
			// that already exists in either cannot be defined again.
			if (mExprBuilder.mFunctionRegistry.get(aIRI) != null) {
				throw new FunctionExistsException("A function with this name already exists: " + aIRI);
			}

			final List<Variable> aParameters = Lists.newArrayList();
			final List<String> aParameterNames = Lists.newArrayList();
			for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
				// Each parameter is converted by the expression builder and must be a variable.
				final Variable aVar = (Variable) mExprBuilder.toExpression(aFunctionCall.jjtGetChild(i));
				aParameters.add(aVar);
				aParameterNames.add(getVarInfoBuilder().getName(aVar.getName()));
			}

			// The body is converted after the parameters, so a parameter used in the body gets the
			// same id.
			final Expression aExpr = (Expression) node.jjtGetChild(1).jjtAccept(mExprBuilder, NO_DATA);

			final String aExprString = String.format("FUNCTION %s {\n" +
			                                         "   %s\n" +
			                                         "}\n",
			                                         new ASTSPARQLRenderer().render(node.jjtGetChild(0)),
			                                         SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(),
			                                                                                                aExpr,
			                                                                                                mExprBuilder.mFunctionRegistry));

			final List<String> aNames = Lists.newArrayList();

			// E.g. an IRI ending in #area is also registered under "area", unless some function
			// already answers to that name.
			final String aLocalName = Values.iri(aIRI)
			                                .localName();

			if (aLocalName.length() > 0 && mExprBuilder.mFunctionRegistry.get(aLocalName) == null) {
				aNames.add(aLocalName);
			}

			aNames.add(aIRI);

			final StoredFunctionDefinition aDefn = new StoredFunctionDefinition(aNames, aParameters, aParameterNames, aExpr, aExprString);
			mExprBuilder.mFunctionRegistry.add(aDefn);

			return aDefn;
		}

		/**
		 * FILTER: the child expressions are ANDed, their variables are marked as used, and the
		 * result is queued in mFilters for the enclosing group or OPTIONAL to apply.
		 */
		@Override
		public Void visit(ASTConstraint node, Object nothing) throws VisitorException {
			Expression aExpr = null;
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Expression aChildExpr = (Expression) node.jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);
				aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
			}

			if (aExpr != null) {
				// mark the variables that are used in this expression
				aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));
			}

			mFilters.add(aExpr);

			return null;
		}

		/**
		 * Marks every variable found in an expression as used in the var info.
		 */
		private static final class MarkExpressionVariableUsages extends BaseExpressionVisitor {
			private final PlanVarInfo.Builder mVarInfoBuilder;

			MarkExpressionVariableUsages(final PlanVarInfo.Builder theVarInfoBuilder) {
				mVarInfoBuilder = theVarInfoBuilder;
			}

			@Override
			public void visit(final Variable theProvider) {
				mVarInfoBuilder.markAsUsed(theProvider.getName());
			}
		}
		
		/**
		 * Builds ORDER BY. A condition containing an aggregate has that aggregate computed by a
		 * group node into a new variable: e.g. DESC(COUNT(?x)) becomes DESC(?v) with ?v =
		 * COUNT(?x), and (SUM(?x) + 1) becomes (?v + 1). A group found under the plan is extended;
		 * otherwise a new group over the plan is added.
		 */
		OrderPlanNode applyOrder(ASTOrderClause node, PlanNode child) throws VisitorException {
			List<OrderBy> aConditions = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
			GroupPlanNode aGroupNode = null;

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				OrderBy aClause = (OrderBy) node.jjtGetChild(i).jjtAccept(this, NO_DATA);
				FindResult<Expression> aResult = Expressions.find(aClause.getExpression(), Aggregate.class::isInstance);
				
				if (aResult.isFound()) {
					Aggregate aAgg = (Aggregate)aResult.get();
					Variable aAuxVar = getNewVariable();
					Expression aExpr;
					
					// A condition that is itself the aggregate has no parent, so the new variable
					// replaces it whole.
					if (aResult.getParent() == null) {
						aExpr = aAuxVar;
					}
					else {
						// Otherwise the aggregate is swapped in place inside the condition's
						// expression.
						aResult.getParent().replaceArg(aResult.get(), aAuxVar);
						aExpr = aClause.getExpression();
					}

					if (aGroupBuilder == null) {
						// The group builder is made once, for the first condition with an
						// aggregate, and shared by the later ones.
						Optional<PlanNode> aGroupNodeOptional = PlanNodes.find(child, n -> n instanceof GroupPlanNode);
						if (aGroupNodeOptional.isPresent()) {
							aGroupNode = (GroupPlanNode)aGroupNodeOptional.get();
							aGroupBuilder = aGroupNode.toBuilder();
						}
						else {
							aGroupBuilder = PlanNodes.group()
							                         .arg(child);
						}
					}
					aGroupBuilder.withAggregate(aAuxVar.getName(), aAgg);
					
					// The rebuilt condition keeps the written direction.
					aConditions.add(aClause.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
				}
				else {
					aConditions.add(aClause);
				}
			}
			
			if (aGroupNode != null) {
				// The extended group replaces the original one inside the plan while keeping the
				// original's argument.
				child = ReplacePlanNode.replace(child, aGroupNode, aGroupBuilder.build());
			}
			else if (aGroupBuilder != null) {
				child = aGroupBuilder.build();
			}
			
			return PlanNodes.order()
	        					.orderBy(aConditions)
	        					.arg(child)
	        					.build();
		}

		@Override
		public OrderBy visit(ASTOrderCondition node, Object nothing) throws VisitorException {
			final Expression aExpression = mExprBuilder.toExpression(node.jjtGetChild(0));
			
			return node.isAscending() ? OrderBy.asc(aExpression) : OrderBy.desc(aExpression);
		}

		/**
		 * BIND over the preceding plan. For << s p o >> AS ?v the statement is bound over a scan
		 * of it; otherwise the expression is bound to ?v. Either way ?v must not be bound by the
		 * preceding patterns, e.g. a triple binding ?x followed by BIND(... AS ?x) is rejected.
		 */
		@Override
		public PlanNode visit(ASTBind node, Object child) throws VisitorException {
			Preconditions.checkNotNull(child);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

			// BIND(<< s p o >> AS ?v): ?v is bound to the statement, scanned in the current graph
			final Node aLeft = node.jjtGetChild(0);
			if (aLeft instanceof ASTEmbeddedTriplePattern) {
				final QueryTerm aVar = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
				if (childScope.getAllVars().contains(aVar.getName())) {
					throw new QueryParseException("BIND: Variable used when already in-scope: " + getVarInfoBuilder().getName(aVar.getName()));
				}
				final BindPlanNode aBind = createBindNodeForEmbeddedStatement((QueryTerm) aLeft.jjtGetChild(0).jjtAccept(this, NO_DATA),
				                                                              (QueryTerm) aLeft.jjtGetChild(1).jjtAccept(this, NO_DATA),
				                                                              (QueryTerm) aLeft.jjtGetChild(2).jjtAccept(this, NO_DATA),
				                                                              aVar.getName());
				getVarInfoBuilder().markAsUsed(aVar.getName());
				// The embedded-triple bind has its own scan as argument, so it is joined with the
				// preceding plan instead of taking it as argument.
				return joinIfNecessary(child, aBind);
			}

			Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(0));

			// mark the variables that are used in the bound expression
			aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

			QueryTerm aVar = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			if (childScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("BIND: Variable used when already in-scope: " +
				                                  getVarInfoBuilder().getName(aVar.getName()) + " in " +
				                                  "expression " + SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr));
			}
			
			getVarInfoBuilder().markAsUsed(aVar.getName());

			// The expression bind takes the preceding plan as its argument.
			return PlanNodes.bind().bindTo(aVar.getName(), aExpr).arg(childScope).build();
		}

		/**
		 * SERVICE: the body is planned first, then the service term is read. SILENT is kept on the
		 * node. A preceding plan is required and is joined with the service node.
		 */
		public Object visit(ASTServiceGraphPattern node, Object child) throws VisitorException {
			final PlanNode aBody = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			final QueryTerm aServiceTerm = (QueryTerm) mExprBuilder.toExpression(node.jjtGetChild(0));
			final Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);

			PlanNode serviceNode;
			// A constant IRI is resolved now and must name a service the context can evaluate and
			// this request may read, or IllegalArgumentException is thrown; a variable is resolved
			// later through the supplied lookup, which applies the same READ check.
			if (aServiceTerm.isConstant()) {
				final IRI aServiceIri = (IRI) aServiceTerm.getValue().value();
				Service svc = mPlanContext.services()
				                          .canEvaluate(aServiceIri, canReadSvc)
				                          .orElseThrow(() -> new IllegalArgumentException("Invalid service IRI"));
				
				serviceNode = PlanNodes.service().silent(node.isSilent())
				                       .query(new LogicalServiceQuery(svc,
				                                                          aServiceIri,
				                                                          aBody))
				                       .build();
			}
			else {
				// Create a variable service query
				serviceNode = PlanNodes.service().silent(node.isSilent())
				                       .query(Services.varServiceQuery(
				                                                (iri) -> mPlanContext.services().canEvaluate(iri, canReadSvc),
				                                                aBody,
				                                                aServiceTerm.getName()))
				                       .build();
			}

			Preconditions.checkNotNull(child);

			return joinIfNecessary(child, serviceNode);
		}

		/**
		 * A single alternative is returned as is, with no Alt wrapper.
		 */
		@Override
		public PropertyPath visit(ASTPathAlternative node, Object nothing) throws VisitorException {
			int aNumAlts = node.jjtGetNumChildren();
			if (aNumAlts == 1) {
				return (PropertyPath)node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(node.jjtGetNumChildren());
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aPaths.add((PropertyPath)node.jjtGetChild(i).jjtAccept(this, NO_DATA));
			}

			return new PropertyPath.Alt(aPaths, mCurrentContext, getVarInfoBuilder());
		}

		/**
		 * One path element with an optional modifier. With PROPERTY_PATH_CONTEXTS on, a modified
		 * element outside GRAPH gets a new graph variable while it is built, and mCurrentContext
		 * is put back afterwards.
		 */
		@Override
		public PropertyPath visit(ASTPathElt node, Object nothing) throws VisitorException {
			PropertyPath.PathMod aMod = null;

			final QueryTerm aContext = mCurrentContext;

			if (node.getPathMod() != null) {
				// The modifier comes from the bounds: lower 0 and upper 1 is '?', lower 0 with any
				// other upper is '*', and any other lower bound is '+'.
				aMod = node.getPathMod().getLowerBound() == 0L ? (node.getPathMod().getUpperBound() == 1L ?
				                                                       PropertyPath.PathMod.ZeroOrOne : PropertyPath.PathMod.ZeroOrMore) : PropertyPath.PathMod.OneOrMore;

				if (mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					// give the modified path a context variable when no context is set
					mCurrentContext = MoreObjects.firstNonNull(mCurrentContext, getNewVariable());
				}
			}

			PropertyPath aPath;
			// An IRI is a plain link; other children, such as groups and negated sets, are
			// visited.
			if (node.jjtGetChild(0) instanceof ASTIRI) {
				aPath = new PropertyPath.LinkPath((QueryTerm) mExprBuilder.toExpression(node.jjtGetChild(0)),
				                                  mCurrentContext, getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			// The modifier and the inverse flag are set on the built path.
			aPath.mod(aMod).inverse(node.isInverse());

			mCurrentContext = aContext;

			return aPath;
		}

		/**
		 * !(a|^b): each member becomes a link built from its constant and its own inverse flag.
		 */
		@Override
		public PropertyPath.NegatedPropertySet visit(ASTPathNegatedPropertySet node, Object nothing) throws VisitorException {
			List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				final ASTPathOneInPropertySet aPropSet = ((ASTPathOneInPropertySet)node.jjtGetChild(i));
				aProps.add(new PropertyPath.LinkPath((Constant)aPropSet.jjtGetChild(0).jjtAccept(this, NO_DATA),
				                                     aPropSet.isInverse(),
				                                     mCurrentContext, getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps,
			                                           mCurrentContext, getVarInfoBuilder());
		}

		/**
		 * A single member of a negated set, kept as a negated set of its own that carries the
		 * member's inverse flag.
		 */
		public Object visit(ASTPathOneInPropertySet node, Object nothing) throws VisitorException {
			List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aProps.add(new PropertyPath.LinkPath((Constant)node.jjtGetChild(i).jjtAccept(this, NO_DATA), node.isInverse(),
				                                     mCurrentContext, getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps, mCurrentContext, getVarInfoBuilder()).inverse(node.isInverse());
		}

		/**
		 * Two or more steps form a Seq; with PROPERTY_PATH_CONTEXTS on and no GRAPH the steps
		 * share one new graph variable, and the old context comes back in finally. A single step
		 * is wrapped in a one-element Seq only when it is inverted or modified; otherwise it is
		 * returned as is.
		 */
		@Override
		public PropertyPath visit(ASTPathSequence node, Object nothing) throws VisitorException {
			int aLen = node.jjtGetNumChildren();

			if (aLen > 1){
				final QueryTerm aOldContext = mCurrentContext;
				if (mCurrentContext == null && mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					mCurrentContext = getVarInfoBuilder().getNewVariable();
				}

				try {
					List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(aLen);
					for (int i = 0; i < aLen; i++) {
						aPaths.add((PropertyPath)node.jjtGetChild(i).jjtAccept(this, NO_DATA));
					}

					return new PropertyPath.Seq(aPaths, mCurrentContext, getVarInfoBuilder());
				}
				finally {
					mCurrentContext = aOldContext;
				}
			}
			else {
				PropertyPath aFirst = (PropertyPath) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
				if (aFirst.isInverse() || aFirst.hasMod()) {
					return new PropertyPath.Seq(Collections.singletonList(aFirst), mCurrentContext, getVarInfoBuilder());
				}

				return aFirst;
			}
		}

		@Override
		public PlanNode visit(ASTQueryContainer node, Object nothing) throws VisitorException {
			return (PlanNode) node.getQuery().jjtAccept(this, NO_DATA);
		}

		/**
		 * Passes no projection supplier, so query() treats it as ASK.
		 */
		@Override
		public PlanNode visit(ASTAskQuery node, Object nothing) throws VisitorException {
			return query(node, null, NO_DATA);
		}

		/**
		 * Registers subject, predicate, object and context for the projection before the template
		 * is built.
		 */
		@Override
		public PlanNode visit(ASTConstructQuery node, Object nothing) throws VisitorException {
			addVariableNamesForGraphQuery();

			return query(node, node::getConstruct, NO_DATA);
		}

		/**
		 * DESCRIBE. For DESCRIBE * without WHERE, a pattern ?subject ?predicate ?object is built
		 * as syntax nodes and appended as the WHERE clause, so query() plans it like a written
		 * pattern.
		 */
		@Override
		public PlanNode visit(ASTDescribeQuery node, Object nothing) throws VisitorException {		
			addVariableNamesForGraphQuery();

			// we need to add triples to the query if its a wildcard query with no where clause;
			// the numbers are the syntax tree node ids of the created nodes
			if (node.getWhereClause() == null && node.getDescribe().isWildcard()) {
				// The synthesized variables are named subject, predicate, object and context, the
				// names addVariableNamesForGraphQuery registered and visit(ASTDescribe) projects.
				ASTVar varSubject = new ASTVar(63);
				varSubject.setName("subject");

				ASTVar varPredicate = new ASTVar(63);
				varPredicate.setName("predicate");
				
				ASTVar varObject = new ASTVar(63);
				varObject.setName("object");
				
				ASTVar varContext = new ASTVar(63);
				varContext.setName("context");
				
				ASTObjectList object = new ASTObjectList(51);
				object.jjtAppendChild(varObject);
			
				ASTPropertyList predicateObject = new ASTPropertyList(50);
				predicateObject.jjtAppendChild(varPredicate);
				predicateObject.jjtAppendChild(object);
				
				ASTTriplesSameSubject scan = new ASTTriplesSameSubject(49);
				scan.jjtAppendChild(varSubject);
				scan.jjtAppendChild(predicateObject);
				
				Object o;
				// With QUERY_ALL_GRAPHS the triple is wrapped in GRAPH ?context, so it matches in
				// named graphs with ?context bound.
				if (mPlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
					ASTGraphGraphPattern aASTGraphGraphPattern = new ASTGraphGraphPattern(42);
					aASTGraphGraphPattern.jjtAppendChild(varContext);
					aASTGraphGraphPattern.jjtAppendChild(scan);
					
					o = aASTGraphGraphPattern;
				}
				else {
					o = scan;
				}
				
				ASTGraphPatternGroup group = new ASTGraphPatternGroup(39);				
				group.jjtAppendChild((Node) o);
				
				ASTWhereClause where = new ASTWhereClause(27);
				where.jjtAppendChild(group);
				
				// Appended as a child so that query() finds it as the WHERE clause.
				node.jjtAppendChild(where);
			}

			return query(node, node::getDescribe, NO_DATA);
		}

		/**
		 * Puts the aggregates of aliased SELECT expressions into a group node before HAVING and
		 * ORDER BY are applied. A top-level aggregate is computed into its alias, e.g. (COUNT(?x)
		 * AS ?c) adds c = COUNT(?x). Nested aggregates get new variables through the extractor,
		 * e.g. ((SUM(?x)+1) AS ?s) adds ?v = SUM(?x). The query's own group is extended, or a new
		 * group is made over the plan.
		 */
		PlanNode insertImplicitGroups(ASTSelect node, PlanNode theArg) throws VisitorException {
			final GroupPlanNode aGroup = (GroupPlanNode) PlanNodes.find(theArg,
			                                                            PlanNodes.is(GroupPlanNode.class),
			                                                            NO_SUBQUERY_TRAVERSAL).orElse(null);
			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;

			Set<String> aAliases = Sets.newHashSet();

			for (final ASTProjectionElem aProjElemNode : node.getProjectionElemList()) {
				final Node aChild = aProjElemNode.jjtGetChild(0);

				if (aProjElemNode.getAlias() != null) {
					final String aAlias = aProjElemNode.getAlias();
					// Duplicate aliases are rejected here, before any group is built.
					if (aAliases.contains(aAlias)) {
						throw new VisitorException("duplicate use of alias '" + aAlias + "' in projection.");
					}
					aAliases.add(aAlias);

					final int aTargetName = getVariableId(aAlias);
					getVarInfoBuilder().markAsUsed(aTargetName);
					final Expression aExpr = (Expression) aChild.jjtAccept(mExprBuilder, NO_DATA);
					if (aExpr instanceof Aggregate) {
						// An alias that the found group already computes is skipped.
						if (aGroup != null && aGroup.getAggregates().keySet().contains(aTargetName) && (aGroupBuilder == null || aGroupBuilder.isAggregatedVar(aTargetName))) {
							continue;
						}
						if (aGroup == null && aGroupBuilder == null) {
							aGroupBuilder = PlanNodes.group();
						}
						else if (aGroupBuilder == null) {
							aGroupBuilder = aGroup.toBuilder();
						}
						aGroupBuilder.withAggregate(aTargetName, (Aggregate)aExpr);
					}

					// The projection expression had some sub-expressions in it which may be aggregates.
					if (! aExpr.getArgs().isEmpty()) {
						// Sub-expressions are searched for aggregates by the extractor, which may
						// create the group builder and hands it back.
						final ExtractAggregatesFromProjectionExpression aVisitor = new ExtractAggregatesFromProjectionExpression(aGroup, aGroupBuilder, getVarInfoBuilder());
						aVisitor.extract(aExpr);
						aGroupBuilder = aVisitor.aGroupBuilder;
					}
				}

			}

			// Insert the aggregate group node we built if one was built.
			if (aGroupBuilder != null) {
				// The found group is swapped for the extended one; ReplacePlanNode rebuilds the
				// replacement over the found group's own argument, so the argument set here is not
				// kept.
				if(aGroup != null) {
					// We're trying to fill in a group node we found in the aggregate. Replace the old group node with this one.
					return ReplacePlanNode.replace(theArg, aGroup, aGroupBuilder.arg(PlanNodes.empty()).build());
				}
				else {
					// With no group in the query, the new group takes the whole plan as its
					// argument.
					return aGroupBuilder.arg(theArg).build();
				}
			}
			else {
				return theArg;
			}

		}

		/**
		 * Builds the SELECT projection over the plan made by query(). Aliased expressions that
		 * aren't aggregates become binds, with each aggregate the group already computes replaced
		 * by its variable; aggregates themselves are left to the group. Grouped queries are then
		 * checked so every projected value comes from group keys or aggregates, and DISTINCT or
		 * REDUCED wraps the result.
		 */
		@Override
		public PlanNode visit(final ASTSelect node,
		                      final Object data) throws VisitorException {
			PlanNode aArg = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);
			final GroupPlanNode aGroup = (GroupPlanNode) PlanNodes.find(aArg,
			                                                            PlanNodes.is(GroupPlanNode.class),
			                                                            NO_SUBQUERY_TRAVERSAL).orElse(null);
			final OrderPlanNode aOrder = (OrderPlanNode) PlanNodes.find(aArg,
			                                                           PlanNodes.is(OrderPlanNode.class),
			                                                           NO_SUBQUERY_TRAVERSAL).orElse(null);

			ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();
			BindPlanNode.BindPlanNodeBuilder aBindBuilder = null;

			final Set<String> aAliases = Sets.newHashSet();

			if (node.isWildcard()) {
				// SELECT * projects every variable of the plan.
				aBuilder.add(ProjectionExpression.of(aArg.getAllVars()));
			}
			else {
				final ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

				for (final ASTProjectionElem aProjElemNode : node.getProjectionElemList()) {
					final Node aChild = aProjElemNode.jjtGetChild(0);

					if (aProjElemNode.getAlias() != null) {
						final String aAlias = aProjElemNode.getAlias();

						if (aAliases.contains(aAlias)) {
							throw new VisitorException("duplicate use of alias '" + aAlias + "' in projection.");
						}
						aAliases.add(aAlias);

						final int aTargetName = getVariableId(aAlias);
						getVarInfoBuilder().markAsUsed(aTargetName);
						Expression aExpr = (Expression) aChild.jjtAccept(mExprBuilder, NO_DATA);

						aProjExprBuilder.add(aTargetName);
						getVarInfoBuilder().addToProjection(aTargetName);

						// Don't try and rewrite the aggregate as a binding.
						if (! (aExpr instanceof Aggregate)) {
							if (aBindBuilder == null) {
								aBindBuilder = PlanNodes.bind();
							}

							// Root wraps the expression so even a top-level aggregate can be
							// swapped; aRoot.getArg() then yields the rewritten expression.
							Root aRoot = new Root(aExpr);

							// Matches by equality against the group's aggregates:
							// insertImplicitGroups stored ?v = SUM(?x), so the SUM(?x) in this
							// freshly built (SUM(?x)+1) becomes ?v, and ?s is bound to ?v + 1.
							aExpr.accept(new ParentAwareExpressionVisitor() {
								@Override
								protected void defaultVisit(final Expression theExpr) {
									if (aGroup != null) {
										aGroup.getAggregates()
										      .entrySet()
										      .stream()
										      .filter(theEntry -> theEntry.getValue().equals(theExpr))
										      .forEach(theEntry -> getParent().replaceArg(theExpr, Expressions.variable(theEntry.getKey())));
									}
								}
							});

							aExpr = aRoot.getArg();

							aBindBuilder.bindTo(aTargetName, aExpr);

							// add bindings must mark variable usages
							aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

							// An alias must be new: SELECT (?a+1 AS ?x) over a pattern that binds
							// ?x is rejected.
							if (aArg.getAllVars().contains(aTargetName)) {
								throw new QueryParseException("Variable used when already in scope: " + aAlias);
							}
						}
					}
					else if (aChild instanceof ASTVar) {
						final ASTVar aVarNode = (ASTVar) aChild;
						final QueryTerm aVar = visit(aVarNode, NO_DATA);

						aProjExprBuilder.add(aVar.getName());
						getVarInfoBuilder().addToProjection(aVar.getName());
					}
					else {
						throw new QueryParseException("Required alias for non-variable project element not found");
					}
				}

				aBuilder.add(aProjExprBuilder.build());
			}

			Projection aProjection;

			aProjection = Projection.project(aBuilder.build());

			ImmutableMap<Integer, Expression> aBindings = ImmutableMap.of();

			// The bind goes under ORDER BY, so ORDER BY can sort on an alias; without an ORDER BY
			// it wraps the whole plan.
			if (aBindBuilder != null) {
				aBindings = aBindBuilder.getBindings();
				// add the bind node to the tree

				if (aOrder != null) {
					if (aArg == aOrder) {
						// ORDER BY at the top: the bind is placed between it and its argument.
						aArg = aOrder.toBuilder().arg(aBindBuilder.arg(aOrder.getArg()).build()).build();
					}
					else {
						// ORDER BY deeper in the plan: ReplaceArg swaps it for a copy whose
						// argument is the bind.
						aArg = ReplaceArg.replace(aArg, aOrder, aBindBuilder.arg(aOrder.getArg()).build());
					}
				}
				else {
					aArg = aBindBuilder.arg(aArg).build();
				}
			}

			// ensure that all variables are present in GROUP BY from the projection
			if (aGroup != null) {
				// Checks each projected plain variable against GROUP BY, skipping values derived
				// from aggregates; e.g. SELECT ?y (COUNT(?x) AS ?c) GROUP BY ?z fails for ?y.
				for (final ProjectionExpression aExpr : aProjection) {
					for (ProjectionElement aElem : aExpr) {
						// we have an expression using aggregates - we ignore checking these because these were inserted by aggregate
						if (! hasAggregateInExpression(aElem.getProjectionSource(), aBindings, aGroup.getAggregates()) &&
						    aElem.getProjectionSource() instanceof Variable) {
							final int aProjectionSource = ((Variable)aElem.getProjectionSource()).getName();

							// if this isn't a variable from the binding variables, and it's not the result of the binding
							// lets make sure it's in GROUP BY and thus we make sure it's a grouped variable
							if (!(aGroup.getGroupVars().contains(aElem.getProjectionTarget()) ||
							        aGroup.getAggregates().keySet().contains(aElem.getProjectionTarget()) ||
							        aGroup.getGroupVars().contains(aElem.getProjectionTarget())) && !aAliases.contains(getVarInfoBuilder().getName(aElem.getProjectionTarget()))) {
								throw new QueryParseException(String.format("Variable '%s' in projection is not present in GROUP BY", getVarInfoBuilder().getName(aElem.getProjectionTarget())));
							}

							if (!(aGroup.getGroupVars().contains(aProjectionSource) ||
							        aGroup.getAggregates().keySet().contains(aProjectionSource) ||
							        aGroup.getGroupVars().contains(aProjectionSource)) && !aAliases.contains(getVarInfoBuilder().getName(aProjectionSource))) {
								throw new QueryParseException(String.format("Variable %s in projection is not present in GROUP BY", getVarInfoBuilder().getName(aProjectionSource)));
							}

							// For an alias bound to an expression, every variable in it must be a
							// group key: (?a+1 AS ?b) with GROUP BY ?c fails, naming ?a.
							final Expression aOriginalSource = aBindings.get(aProjectionSource);
							Optional<Integer> aNonGroupedVar;
							if (aOriginalSource == null) {
								aNonGroupedVar = !aGroup.getGroupVars().contains(aProjectionSource) ? Optional.of(aProjectionSource) : Optional.empty();
							}
							else {
								aNonGroupedVar = Expressions.variables(aOriginalSource)
								                            .stream()
								                            .map(Variable::getName)
								                            .filter(aVar -> !aGroup.getGroupVars().contains(aVar))
								                            .findAny();
							}

							if (aNonGroupedVar.isPresent()) {
								throw new QueryParseException("Non-group key variable in SELECT expression: " + getVarInfoBuilder().getName(aNonGroupedVar.get()));
							}
						}
					}
				}
			}

			PlanNode aNode = PlanNodes.projection(aProjection).arg(aArg).build();

			// DISTINCT takes precedence; REDUCED is applied only when DISTINCT is absent.
			if (node.isDistinct()) {
				aNode = PlanNodes.distinct(aNode);
			}
			else if (node.isReduced()) {
				aNode = PlanNodes.reduced(aNode);
			}

			return aNode;
		}

		/**
		 * True when the expression holds an aggregate, a variable the group computes an aggregate
		 * into, or a variable bound by the SELECT binds to an expression that passes this same
		 * test, e.g. ?s bound to ?v + 1 where ?v is a group aggregate.
		 */
		private boolean hasAggregateInExpression(final Expression theExpression,
		                                         final Map<Integer, Expression> theBindings,
		                                         final Map<Integer, Aggregate> theAggs) {
			Predicate aIsInstance = Aggregate.class::isInstance;
			Predicate aIsGroupAgg = (Predicate<Expression>) theExpr -> theExpr instanceof Variable && theAggs.containsKey(((Variable) theExpr).getName());
			Predicate aIsBindAgg = (Predicate<Expression>) theExpr -> theExpr instanceof Variable &&
			        theBindings != null &&
			        theBindings.containsKey(((Variable) theExpr).getName()) &&
			        hasAggregateInExpression(theBindings.get(((Variable) theExpr).getName()), theBindings, theAggs);

			return Expressions.any(theExpression, aIsInstance.or(aIsGroupAgg).or(aIsBindAgg));
		}

		/**
		 * Replaces each aggregate met in an expression with a new variable that a group node
		 * computes and the projection lists. The group builder is made lazily from the found group
		 * or as a new group; callers read aGroupBuilder back after extract.
		 */
		private static final class ExtractAggregatesFromProjectionExpression extends ParentAwareExpressionVisitor {
			private final GroupPlanNode aGroup;
			private GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder;
			private final PlanVarInfo.Builder mVarInfoBuilder;

			ExtractAggregatesFromProjectionExpression(final GroupPlanNode theGroup, final GroupPlanNode.GroupPlanNodeBuilder theGroupBuilder, final PlanVarInfo.Builder theVarInfoBuilder) {
				aGroup = theGroup;
				aGroupBuilder = theGroupBuilder;
				mVarInfoBuilder = theVarInfoBuilder;
			}

			public void extract(final Expression theExpression) {
				visitWithArgs(theExpression);
			}

			@Override
			public void visit(final Aggregate theAggregate) {
				if (aGroupBuilder == null) {
					if (aGroup == null) {
						aGroupBuilder = PlanNodes.group();
					}
					else {
						aGroupBuilder = aGroup.toBuilder();
					}
				}
				final Variable aTargetName = mVarInfoBuilder.getNewVariable();

				aGroupBuilder.withAggregate(aTargetName.getName(), theAggregate);
				mVarInfoBuilder.addToProjection(aTargetName.getName());

				// The swap is made in the parent expression, so the caller's expression object is
				// changed in place.
				getParent().replaceArg(theAggregate, aTargetName);
			}
		}

		/**
		 * Swaps one node, found by identity (==), for another that takes over the old node's
		 * children, argument, or left and right sides. Once the swap is done, later siblings are
		 * copied without being visited. Each child visit's result is read from mNode.
		 */
		private static final class ReplacePlanNode extends TransformingPlanNodeVisitor {

			private final PlanNode mNodeToReplace;

			private final PlanNode mReplaceWith;

			private boolean mReplaced = false;

			private ReplacePlanNode(final PlanNode theNode, final PlanNode theReplaceWith) {
				mNodeToReplace = theNode;
				mReplaceWith = theReplaceWith;
			}
			
			public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theReplaceWith) {
				ReplacePlanNode aVisitor = new ReplacePlanNode(theNodeToReplace, theReplaceWith);
				theRoot.accept(aVisitor);
				
				return aVisitor.getNode();
			}
			
			@Override
			protected PlanNode defaultTransform(PlanNode theNode) {

				if (theNode == mNodeToReplace) {
					mReplaced = true;
					return mReplaceWith;
				}
				else {
					return theNode;
				}

			}

			@Override
			protected PlanNode naryTransform(NaryPlanNode theNode) {
				// The replacement must also be n-ary; it takes over the old node's children.
				if (theNode == mNodeToReplace) {
					mReplaced = true;
					return ((NaryPlanNode) mReplaceWith).toBuilder().children(theNode.getChildNodes()).build();
				}

				currentParent(theNode);

				int i = 0;
				PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()]; 
				for (PlanNode aChild : theNode.getChildNodes()) {
					// Siblings after the swap are kept as they are.
					if (! mReplaced) {
						aChild.accept(this);
						aMutatedChildren[i++] = mNode;
					}
					else {
						aMutatedChildren[i++] = aChild;
					}
				}
				resetParent();

				return theNode.toBuilder().children(new ArrayIterable(aMutatedChildren)).build();
			}

			@Override
			protected PlanNode unaryTransform(UnaryPlanNode theNode) {
				if (theNode == mNodeToReplace) {
					mReplaced = true;
					return ((UnaryPlanNode) mReplaceWith).toBuilder().arg(theNode.getArg()).build();
				}
				
				return super.unaryTransform(theNode);
			}
			
			@Override
			protected PlanNode binaryTransform(BinaryPlanNode theNode) {
				if (theNode == mNodeToReplace) {
					mReplaced = true;
					return ((BinaryPlanNode) mReplaceWith).toBuilder()
															   .left(theNode.getLeft())
					                                           .right(theNode.getRight())
					                                           .build();
				}

				BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

				currentParent(theNode);
				// The left side is searched first; the right one only while nothing has been
				// replaced.
				aBuilder.getLeft().accept(this);
				PlanNode aNode = mNode;
				if (! mReplaced) {
					aBuilder.getRight().accept(this);
				}
				else {
					// After a swap on the left, the right side is kept unchanged.
					mNode = aBuilder.getRight();
				}
				aBuilder.left(aNode).right(mNode);
				resetParent();

				return aBuilder.build();
			}
		}
		
		/**
		 * Finds the node whose argument, child or side is the given unary node (by identity) and
		 * puts in its place a copy of that unary node over a new argument. A node that is the root
		 * itself is never found this way, so visit(ASTSelect) handles a root ORDER BY on its own.
		 */
		private static final class ReplaceArg extends TransformingPlanNodeVisitor {

			private final PlanNode mArgToReplace;

			private final PlanNode mNewArg;

			private boolean mReplaced = false;

			private ReplaceArg(final PlanNode theNode, final PlanNode theReplaceWith) {
				mArgToReplace = theNode;
				mNewArg = theReplaceWith;
			}
			
			public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theNewArg) {
				// The copy is built here, so only a unary node can be passed as the node to
				// replace.
				ReplaceArg aVisitor = new ReplaceArg(theNodeToReplace, ((UnaryPlanNode) theNodeToReplace).toBuilder().arg(theNewArg).build());
				theRoot.accept(aVisitor);
				
				return aVisitor.getNode();
			}
			
			@Override
			protected PlanNode naryTransform(NaryPlanNode theNode) {
				currentParent(theNode);

				int i = 0;
				PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()]; 
				for (PlanNode aChild : theNode.getChildNodes()) {
					if (aChild == mArgToReplace) {
						mReplaced = true;
						aMutatedChildren[i++] = mNewArg;
					}
					else if (! mReplaced) {
						aChild.accept(this);
						aMutatedChildren[i++] = mNode;
					}
					else {
						aMutatedChildren[i++] = aChild;
					}
				}
				resetParent();

				return theNode.toBuilder().children(new ArrayIterable(aMutatedChildren)).build();
			}

			@Override
			protected PlanNode unaryTransform(UnaryPlanNode theNode) {
				if (theNode.getArg() == mArgToReplace) {
					mReplaced = true;
					return theNode.toBuilder().arg(mNewArg).build();
				}
				
				return super.unaryTransform(theNode);
			}
			
			@Override
			protected PlanNode binaryTransform(BinaryPlanNode theNode) {
				if (theNode.getLeft() == mArgToReplace) {
					mReplaced = true;
					return theNode.toBuilder().left(mNewArg).build();
				}
				else if (theNode.getRight() == mArgToReplace) {
					mReplaced = true;
					return theNode.toBuilder().right(mNewArg).build();
				}

				BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

				currentParent(theNode);
				aBuilder.getLeft().accept(this);
				PlanNode aNode = mNode;
				if (! mReplaced) {
					aBuilder.getRight().accept(this);
				}
				else {
					mNode = aBuilder.getRight();
				}
				aBuilder.left(aNode).right(mNode);
				resetParent();

				return aBuilder.build();
			}
		}

		/**
		 * CONSTRUCT. With a template, its triples are gathered with embedded scans off; each scan
		 * becomes a projection row onto subject, predicate, object and maybe context, and each
		 * embedded triple's bind adds its bindings. The shorthand CONSTRUCT WHERE instead takes
		 * the scans of the WHERE plan, rejecting anything but a plain basic pattern. Constants are
		 * bound to variables below the projection.
		 */
		@Override
		public PlanNode visit(ASTConstruct node, Object data) throws VisitorException {
			PlanNode aArg = (PlanNode) data;
			final Iterable<ScanNode> aBGP;
			Iterable<PlanNode> aNonScans = Collections.emptyList();

			// A written template has children; the shorthand form has none.
			if (node.jjtGetNumChildren() > 0) {

				// gather and collapse all of the children; embedded triples of the template are binds
				mEmbeddedScans = false;
				ScopeNode aWhere = gatherChildren(node, 0);
				// Set back at once, so patterns visited later scan embedded triples again.
				mEmbeddedScans = true;

				aBGP = aWhere.getScans();
				aNonScans = aWhere.getJoined();
			}
			else {
				// introduce all possible triple patterns to convert the root projection to a construct
				final ScanCollector scanCollector = new ScanCollector() {
					// only basic graph patterns are allowed, any other node fails through defaultVisit
					@Override
					public void visit(final SingletonNode theNode) {
						// nothing
					}

					@Override
					public void visit(final ScopeNode theNode) {
						// scopes with a graph context are not allowed
						if (theNode.getContext() != null) {
							// defaultVisit throws, so nothing after it runs for such a scope.
							defaultVisit(theNode);
						}

						for (PlanNode aNode : theNode.getAllNodes()) {
							aNode.accept(this);
						}
					}

					@Override
					public void visitJoin(final JoinPlanNode theNode) {
						// optional nodes do not get captured in the construct query when not explicitly declared
						// to be constructed in the graph pattern. this mimics that behavior.
						if (theNode.getOuterType() != OuterType.None) {
							// OPTIONAL and other outer joins stop the shorthand form here.
							defaultVisit(theNode);
						}

						theNode.getLeft().accept(this);
						theNode.getRight().accept(this);
					}

					@Override
					public void visit(final ScanNode theNode) {
						// scans with a context are not supported in shorthand construct queries
						if (theNode.getContext() != null) {
							defaultVisit(theNode);
						}

						super.visit(theNode);
					}

					// the solution modifiers (ORDER BY, LIMIT, OFFSET) stand above the WHERE clause's pattern
					@Override
					public void visit(final OrderPlanNode theNode) {
						theNode.getArg().accept(this);
					}

					@Override
					public void visit(final SlicePlanNode theNode) {
						theNode.getArg().accept(this);
					}

					@Override
					protected void defaultVisit(final PlanNode theNode) {
						throw new QueryParseException("can not use shorthand CONSTRUCT: graph pattern in WHERE clause is not a basic pattern.");
					}
				};
				// The WHERE plan stays the argument; only its scans are copied into the template.
				aArg.accept(scanCollector);
				aBGP = scanCollector.getScans();
			}


			final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
			// Fills aBindings with the constants of the scans, keyed by their new variables.
			final Projection aProjection = triplePatternsToProjection(aBGP, aBindings);
			// the template's embedded triples bind their statement variables
			for (PlanNode aNonScan : aNonScans) {
				if (aNonScan instanceof BindPlanNode) {
					aBindings.putAll(((BindPlanNode) aNonScan).getBindings());
				}
			}

			// if aProjection is empty
			if (aBindings.isEmpty() && aProjection.size() == 0) {
				// A template that yields no rows and no bindings gives PlanNodes.empty().
				return PlanNodes.empty();
			}

			// if we have bindings, bind them to the node being projected
			if (!aBindings.isEmpty()) {
				// Constants and blank node generators are bound below the projection, so each row
				// can read them.
				aArg = PlanNodes.bind().bindAll(aBindings)
				              .arg(aArg)
				              .build();
			}

			aArg = PlanNodes.projection(aProjection).arg(aArg).build();
			
			if (LEGACY_CONSTRUCT_REDUCED) {
				// Only a non-wildcard template is wrapped in REDUCED.
				if (!node.isWildcard()) {
					aArg = PlanNodes.reduced(aArg);
				}
			}

			return aArg;
		}

		/**
		 * DESCRIBE terms: variables are projected as they are, while other terms are bound to new
		 * variables named _describe_ plus eight random characters and then projected. DESCRIBE *
		 * also projects the four synthesized variables. The strategy comes from the
		 * describe.strategy hint, else the context's DESCRIBE setting, else
		 * DefaultDescribeStrategy.
		 */
		@Override
		public DescribePlanNode visit(ASTDescribe node, Object where) throws VisitorException {
			PlanNode aArg = (PlanNode) where;

			Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());

			final ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(i));
				if (aExpr instanceof Variable) {
					aProjExprBuilder.add(((Variable) aExpr).getName());
				}
				else {
					// create a dummy variable name for this
					final int aName = getVarInfoBuilder().addVar("_describe_" + Strings2.getRandomString(8));

					aBindings.put(aName, aExpr);

					aProjExprBuilder.add(aName);
				}
			}

			if (!aBindings.isEmpty()) {
				aArg = PlanNodes.bind().bindAll(aBindings)
				              .arg(aArg)
				              .build();
			}

			if (node.isWildcard()) {
				aProjExprBuilder.add(getVarInfoBuilder().getVarId("subject"), getVarInfoBuilder().getVarId("predicate"),getVarInfoBuilder().getVarId("object"),getVarInfoBuilder().getVarId("context"));
			}

			return PlanNodes.describe(PlanNodes.projection(Projection.project(aProjExprBuilder.build()), aArg))
					.strategy(getDescribeStrategy(mHints.getProperty("describe.strategy"),
					                              () -> getDescribeStrategy(mPlanContext.get(Plans.DESCRIBE),
					                                                        DefaultDescribeStrategy::new)))
					.vars(getVarInfoBuilder().getVarId("subject"),
					      getVarInfoBuilder().getVarId("predicate"),
					      getVarInfoBuilder().getVarId("object"),
					      getVarInfoBuilder().getVarId("context"))
					.build();
		}

		/**
		 * A null or empty name falls back to the supplier; any other name is resolved by
		 * DescribeRegistry.
		 */
		private DescribeStrategy getDescribeStrategy(final String theStrategyName, final Supplier<DescribeStrategy> theDefault) {
			if (Strings.isNullOrEmpty(theStrategyName)) {
				return theDefault.get();
			}
			else {
				return DescribeRegistry.get(theStrategyName);
			}
		}

		@Override
		public PlanNode visit(ASTSelectQuery node, Object nothing) throws VisitorException {
			return query(node, node::getSelect, NO_DATA);
		}

		/**
		 * The path node is built first and handed to query() as its ready-made plan, projected
		 * onto the path variable and the terminals' variables.
		 */
		@Override
		public PlanNode visit(final ASTPathQuery theQuery, final Object theData) throws VisitorException {
			final PathPlanNode aPathNode = parsePathQuery(theQuery);

			return query(theQuery, () -> theQuery, PlanNodes.projection(createPathProjection(aPathNode), aPathNode));
		}

		/**
		 * Builds a path query node from an optional VIA plan, the start and end terminals that
		 * follow any dataset clauses, and, without VIA, a predicate or path shortcut from start to
		 * end. It rejects equal start and end variables and, in a cyclic query, unequal constant
		 * ends; the path variable is new.
		 */
		private PathPlanNode parsePathQuery(final ASTPathQuery theQuery) {
			final ASTVia viaClause = theQuery.getViaClause();

			// VIA is planned first because the terminals are checked against it.
			PlanNode aVia = viaClause == null
			        ? null
			        : (PlanNode) ((Node) viaClause).jjtAccept(this, NO_DATA);

			ASTPathSpec aPathSpec = (ASTPathSpec) theQuery.jjtGetChild(0);

			// Skip any dataset clauses since they have already been processed.
			int i = 1;
			// Dataset clauses were already handled by DatasetDeclProcessor; the index just moves
			// past them.
			for (; theQuery.jjtGetChild(i) instanceof ASTDatasetClause; i++) {
			}

			final PathTerminal aPathStart = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i++),
			                                                  aVia,
			                                                  "Invalid path start: ");
			final PathTerminal aPathEnd = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i++),
			                                                aVia,
			                                                "Invalid path end: ");
			final Variable aPathVar = getVarInfoBuilder().getNewVariable();

			// Terminals are compared by variable id.
			if (aPathStart.getVariable() == aPathEnd.getVariable()) {
				throw new QueryParseException("Start and end variables in a path query must be different");
			}

			final Set<Integer> aViaVars = getDistinguishedVariables(theQuery.jjtGetChild(ASTWhereClause.class));

			// distinct the via path by projecting away everything but the vars in the where clause
			if (aVia != null && aVia.getAllVars().stream()
			                        .anyMatch(v -> !aViaVars.contains(v))) {
				// A VIA plan that has variables other than the WHERE clause's non-anonymous ones
				// is projected onto those and made distinct, so solutions that differ only in
				// anonymous variables collapse.
				aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aViaVars)),
				                                               aVia));
			}

			// make sure that if we have a cyclic path declaration constants in src/dst constants are the same
			if (aPathSpec.isCyclic()) {
				// Only when both ends are constants can they be compared here.
				if (aPathStart instanceof ConstantPathTerminal && aPathEnd instanceof ConstantPathTerminal) {
					final ConstantPathTerminal aStartConst = (ConstantPathTerminal) aPathStart;
					final ConstantPathTerminal aEndConst = (ConstantPathTerminal) aPathEnd;

					if (!aStartConst.getConstant().equals(aEndConst.getConstant())) {
						throw new QueryParseException("Start and end constants must be the same in a cyclic path query");
					}
				}
			}

			if (aVia == null) {
				// Without VIA the next child is the shortcut: a plain predicate term or a property
				// path.
				final Object aShortcut = theQuery.jjtGetChild(i++).jjtAccept(this, NO_DATA);

				final Variable aStart = Expressions.variable(aPathStart.getVariable());
				final Variable aEnd = Expressions.variable(aPathEnd.getVariable());
				if (aShortcut instanceof QueryTerm) {
					// A plain predicate becomes a single scan from start to end.
					aVia = PlanNodes.scan(aStart, (QueryTerm)aShortcut, aEnd);
				}
				else if (aShortcut instanceof PropertyPath) {
					aVia = ((PropertyPath)aShortcut).toNode(aStart, aEnd, null, false);

					// project away the intermediate variables of the path
					if (aVia.getAllVars().size() > 2) {
						// A path with intermediate variables is projected onto start and end and
						// made distinct.
						aVia = PlanNodes.distinct(PlanNodes.projection(Projection.of(aStart.getName(), aEnd.getName()),
						                                               aVia));
					}
				}
			}

			PathPlanNode.PathPlanNodeBuilder aPathBuilder = PlanNodes.path()
			                                                         .path(aVia)
			                                                         .pathVariable(aPathVar)
			                                                         .pathStart(aPathStart)
			                                                         .pathEnd(aPathEnd)
			                                                         .shortest(aPathSpec.isShortest())
			                                                         .cyclic(aPathSpec.isCyclic());

			final Node aMaxLength = theQuery.jjtGetChild(ASTMaxLength.class);

			if (aMaxLength != null) {
				aPathBuilder = aPathBuilder.maxLength(((ASTMaxLength) aMaxLength).getValue());
			}

			// The paths.evaluation hint picks the evaluation; null when it is unset or unknown.
			return aPathBuilder.evaluation(getEvaluationStrategy(mHints)).build();
		}

		/**
		 * The hint value is lower-cased and must then equal a constant name of
		 * PathPlanNode.Evaluation; any other value gives null.
		 */
		private PathPlanNode.Evaluation getEvaluationStrategy(final EnhancedProperties theHints) {
			String aValue = theHints.getProperty("paths.evaluation");

			if (aValue != null) {
				return Enums.getIfPresent(PathPlanNode.Evaluation.class,
				                          aValue.toLowerCase())
				            .orNull();
			}

			return null;
		}

		/**
		 * The path variable comes first, then each terminal's variables, start before end.
		 */
		private Projection createPathProjection(final PathPlanNode thePathNode) {
			final ProjectionExpression.Builder aBuilder = ProjectionExpression.builder()
			                                                                  .add(thePathNode.getPathVariable()
			                                                                                  .getName());

			collectVariables(thePathNode.getPathStart(), aBuilder::add);
			collectVariables(thePathNode.getPathEnd(), aBuilder::add);

			return Projection.project(aBuilder.build());
		}

		private void collectVariables(final PathTerminal theTerminal, final Consumer<Integer> theConsumer) {
			theConsumer.accept(theTerminal.getVariable());

			// A pattern terminal also adds the other variables of its pattern.
			if (theTerminal instanceof PatternPathTerminal) {
				((PatternPathTerminal) theTerminal).getPattern()
				                                   .getAllVars()
				                                   .stream()
				                                   .filter(v -> v != theTerminal.getVariable())
				                                   .forEach(theConsumer);
			}
		}

		/**
		 * Gets the set of variables declared in the given node that are <em>not</em> anonymous.
		 * 
		 * @see ASTVar#isAnonymous()
		 */
		private Set<Integer> getDistinguishedVariables(final Node theNode) {
			// Ids are looked up, not created, for each non-anonymous ASTVar under the node.
			final Set<Integer> aVars = Sets.newHashSet();

			theNode.jjtAccept(new AbstractASTVisitor() {
				@Override
				public Object visit(final ASTVar node, final Object data) throws VisitorException {
					if (!node.isAnonymous()) {
						aVars.add(getVarInfoBuilder().getVarId(node.getName()));
					}

					return null;
				}
			}, null);

			return aVars;
		}

		/**
		 * Reads a terminal: a lone variable, or a variable with a pattern or a constant; the
		 * variable joins the projection. With VIA, a pattern terminal's variable must be assured
		 * in both the pattern and VIA, and any pattern or constant terminal's variable must be
		 * assured in VIA. A pattern with anonymous variables is projected onto its named ones and
		 * made distinct.
		 */
		private PathTerminal parsePathTerminal(final ASTPathTerminal theTerminal,
		                                       final PlanNode theVia,
		                                       final String theMsg) {
			final Variable aVar = visit((ASTVar) theTerminal.jjtGetChild(0), NO_DATA);
			getVarInfoBuilder().addToProjection(aVar.getName());

			if (theTerminal.jjtGetNumChildren() == 1) {
				return new VariablePathTerminal(aVar.getName());
			}
			else {
				PathTerminal aPathTerminal;
				final Object aSecondArg = theTerminal.jjtGetChild(1).jjtAccept(this, NO_DATA);

				if (aSecondArg instanceof PlanNode) {
					PlanNode aPattern = (PlanNode) aSecondArg;

					if (theVia != null) {
						if (! aPattern.getAssuredVars().contains(aVar.getName()) || ! theVia.getAssuredVars().contains(aVar.getName())) {
							throw new QueryParseException(theMsg + " the variable must occur in a non-OPTIONAL position in both the terminal pattern and the VIA clause ");
						}
					}

					// project the pattern to only have the distinguished variables
					final Set<Integer> aVars = getDistinguishedVariables(theTerminal.jjtGetChild(1));
					if(! aVars.containsAll(aPattern.getAllVars())) {
						aPattern = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)),aPattern));
					}

					aPathTerminal = new PatternPathTerminal(aVar.getName(),
					                                        aPattern);
				}
				else if (aSecondArg instanceof Constant) {
					aPathTerminal = new ConstantPathTerminal(aVar.getName(), (Constant) aSecondArg);
				}
				else {
					throw new QueryParseException(theMsg + " unexpected expression");
				}

				checkPathTerminal(theVia, aPathTerminal);

				return aPathTerminal;
			}
		}

		/**
		 * Skipped when there is no VIA clause.
		 */
		private void checkPathTerminal(final PlanNode theVia,
		                               final PathTerminal theTerminal) {
			if (theVia != null) {
				if (!theVia.getAssuredVars().contains(theTerminal.getVariable())) {
					throw new QueryParseException(
							"The path expression must bind ?" + getVarInfo().getName(theTerminal.getVariable()));
				}
			}
		}

		/**
		 * Classifies by the projection node: none is ASK, ASTSelect is SELECT, ASTPathQuery is
		 * PATH, and anything else (CONSTRUCT or DESCRIBE) is GRAPH.
		 */
		private SPARQLUtil.QueryType getQueryType(final Node theProjection) {

			if (theProjection == null) {
				return SPARQLUtil.QueryType.ASK;
			}
			else if (theProjection instanceof ASTSelect) {
				return SPARQLUtil.QueryType.SELECT;
			}
			else if (theProjection instanceof ASTPathQuery) {
				return SPARQLUtil.QueryType.PATH;
			}
			else {
				return SPARQLUtil.QueryType.GRAPH;
			}
		}

		/**
		 * Stacks a query's parts in SPARQL order: WHERE (or the supplied node), GROUP BY, implicit
		 * aggregate groups for SELECT, HAVING, VALUES, ORDER BY, the SELECT projection, LIMIT and
		 * OFFSET, and last the CONSTRUCT or DESCRIBE template.
		 */
		private PlanNode query(ASTQuery theQuery, Supplier<Node> theProjectionSupplier, Object theNode) throws VisitorException {
			Node aProjectionNode = theProjectionSupplier != null ? theProjectionSupplier.get() : null;
			SPARQLUtil.QueryType aQueryType = getQueryType(aProjectionNode);
			ASTWhereClause aWhereClause = theQuery.getWhereClause();
			// Saved and cleared before the WHERE clause is visited, so any sub-query inside sees
			// false; restored at the end.
			final boolean aTopLevel = mTopLevel;
			mTopLevel = false;

			PlanNode aNode;
			// the node may be supplied directly, e.g. by path queries
			if (theNode != null) {
				aNode = (PlanNode) theNode;
			}
			else {
				// A query without WHERE starts from a singleton.
				aNode = aWhereClause == null ? PlanNodes.singleton() : (PlanNode) aWhereClause.jjtAccept(this, NO_DATA);
			}

			final ASTGroupClause aGroup = theQuery.getGroupClause();
			if (aGroup != null) {
				aNode = visit(aGroup, aNode);
			}

			if (aQueryType == SPARQLUtil.QueryType.SELECT) {
				aNode = insertImplicitGroups((ASTSelect)aProjectionNode, aNode);
			}

			final ASTHavingClause aHaving = theQuery.getHavingClause();
			if (aHaving != null) {
				aNode = visit(aHaving, aNode);
			}

			ASTBindingsClause aValues = theQuery.getBindingsClause();
			if(aValues != null) {
				// Trailing VALUES are joined with the plan built so far rather than placed below
				// it.
				aNode = joinIfNecessary(aNode, visit(aValues, NO_DATA));
			}

			final ASTOrderClause aOrder  = theQuery.getOrderClause();
			if (aOrder != null) {
				aNode = applyOrder(aOrder, aNode);
			}

			if (aQueryType == SPARQLUtil.QueryType.SELECT) {
				// SELECT projects before the slice, so LIMIT counts projected rows.
				aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
			}

			final ASTLimit aLimitNode = theQuery.getLimit();
			long aLimit = -1;

			if (aLimitNode != null) {
				aLimit = aLimitNode.getValue();
			}

			// A limit or offset set in the plan context overrides the one written in the outermost query.
			if (aTopLevel && mPlanContext.has(Plans.LIMIT)) {
				// E.g. a context LIMIT of 10 replaces a written LIMIT 100 in the outermost query
				// but not inside a sub-query.
				aLimit = mPlanContext.get(Plans.LIMIT);
			}

			final ASTOffset aOffsetNode = theQuery.getOffset();
			long aOffset = 0;

			if (aOffsetNode != null) {
				aOffset = aOffsetNode.getValue();
			}

			if (aTopLevel && mPlanContext.has(Plans.OFFSET)) {
				aOffset = mPlanContext.get(Plans.OFFSET);
			}

			// E.g. no LIMIT gives 1, LIMIT 5 gives 1 and LIMIT 0 stays 0.
			if (aQueryType == SPARQLUtil.QueryType.ASK) {
				// we reduce the amount of work the rest of the code has to do by truncating
				// the result of grouping, HAVING, VALUES and OFFSET to a max of one result.
				aLimit = aLimit == -1 ? 1 : Math.min(aLimit, 1);
			}

			// apply limit and offset
			if(aOffset > 0 || aLimit != -1) {
				// -1 means no limit; a slice is added only for a limit or a positive offset.
				aNode = PlanNodes.slice()
						.limit(aLimit)
						.offset(aOffset)
						.arg(aNode)
						.build();
			}
			
			if (aQueryType == SPARQLUtil.QueryType.GRAPH) {
				// CONSTRUCT and DESCRIBE are applied above the slice, so LIMIT counts solutions,
				// not triples.
				aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
			}

			mTopLevel = aTopLevel;

			return aNode;
		}


		/**
		 * GROUP BY: a variable condition groups on that variable. An expression is first bound to
		 * its alias or to a new variable and grouping uses that, e.g. GROUP BY (?a+1) binds ?v =
		 * ?a + 1 and groups on ?v. All such binds go into one bind node under the group.
		 */
		@Override
		public GroupPlanNode visit(final ASTGroupClause node, final Object data) throws VisitorException {
			GroupPlanNode.GroupPlanNodeBuilder aGroup = PlanNodes.group();
			PlanNode aArg = (PlanNode)data;

			Map<Integer, Expression> aBindings = null;

			List<Integer> aNames = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				final Node aGroupCondition = node.jjtGetChild(i);

				final Expression aGroupByExpr = (Expression) aGroupCondition.jjtGetChild(0).jjtAccept(mExprBuilder, NO_DATA);
				if (aGroupByExpr instanceof Variable) {
					aNames.add(((Variable)aGroupByExpr).getName());
				}
				else {
					Variable aAlias;

					if (aGroupCondition.jjtGetNumChildren() > 1) {
						aAlias = (Variable) aGroupCondition.jjtGetChild(1).jjtAccept(mExprBuilder, NO_DATA);
					}
					else {
						aAlias = getNewVariable();
					}

					if (aBindings == null) {
						aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
					}

					aBindings.put(aAlias.getName(), aGroupByExpr);

					aNames.add(aAlias.getName());
				}
			}

			if (aBindings != null) {
				aArg = PlanNodes.bind().bindAll(aBindings)
				              .arg(aArg)
				              .build();
			}

			aGroup.arg(aArg).by(aNames);

			return aGroup.build();
		}

		/**
		 * HAVING: the constraints are ANDed, then each aggregate in turn is replaced by a new
		 * variable that the group computes, until none is left; e.g. COUNT(?x) > 2 && SUM(?y) < 10
		 * adds two aggregate variables. The filter sits over the group, which is the plan itself
		 * when it is a group node and otherwise a new group over the plan.
		 */
		@Override
		public PlanNode visit(final ASTHavingClause node, Object data) throws VisitorException {
			PlanNode aArg = (PlanNode) data;
			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;

			Expression aExpr = null;
			for (int i = 0; i < node.jjtGetChild(0).jjtGetNumChildren(); i++) {
				Expression aChildExpr = (Expression) node.jjtGetChild(0).jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);
				aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
			}

			for (FindResult<Expression> aResult = Expressions.find(aExpr, theExpr -> theExpr instanceof Aggregate); aResult.isFound(); aResult = Expressions.find(aExpr,
			                                                                                                                                                     theExpr -> theExpr instanceof Aggregate)) {
				final Variable aVar = getNewVariable();
				// Root keeps hold of the top expression, so aRoot.getArg() returns it after the
				// swap.
				final Root aRoot = new Root(aExpr);

				aResult.getParent().replaceArg(aResult.get(), aVar);
				aExpr = aRoot.getArg();

				if (aGroupBuilder == null) {
					if (aArg instanceof GroupPlanNode) {
						aGroupBuilder = ((GroupPlanNode)aArg).toBuilder();
					}
					else {
						aGroupBuilder = PlanNodes.group()
						                         .arg(aArg);
					}
				}

				aGroupBuilder.withAggregate(aVar.getName(),
				                            ((Aggregate) aResult.get()));
			}

			if (aGroupBuilder != null) {
				aArg = aGroupBuilder.build();
			}

			return PlanNodes.filter(aExpr, aArg);
		}

		@Override
		public PlanNode visit(ASTWhereClause node, Object data) throws VisitorException {
			return (PlanNode) node.getGraphPatternGroup().jjtAccept(this, NO_DATA);
		}

		/**
		 * Path modifiers are read through getPathMod in visit(ASTPathElt), not visited.
		 */
		public Object visit(final ASTPathMod node, final Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		/**
		 * Group conditions are read in visit(ASTGroupClause), projection elements in
		 * visit(ASTSelect) and insertImplicitGroups, LIMIT and OFFSET in query(), and prefix, BASE
		 * and dataset declarations by the processors run before the visit; reaching any of these
		 * visits is an AssertionError.
		 */
		public Object visit(final ASTGroupCondition node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTProjectionElem node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTLimit node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTOffset node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTPrefixDecl node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTQName node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTDatasetClause node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

		public Object visit(final ASTBaseDecl node, final Object data) throws VisitorException {
			throw new AssertionError();
		}

	}

	/**
	 * Class to build variables, constants and scopes from the syntax tree.
	 */
	private static class VariableBuilder extends AbstractASTVisitor {

		/**
		 * Base visitor of the plan, update and expression builders: it turns variables, literals,
		 * IRIs and blank nodes into plan terms with ids from this one builder, builds RDF
		 * collections into scans, and turns template scans into projections.
		 */
		private final PlanVarInfo.Builder mVarInfoBuilder;
		/**
		 * The scope that patterns being visited join; openScope and closeScope swap it.
		 */
		protected ScopeNode.ScopeNodeBuilder mScope;
		/**
		 * Graph term of the enclosing GRAPH, WITH or quad block; null outside one.
		 */
		protected QueryTerm mCurrentContext;
		/**
		 * Filters of the innermost group; groups and OPTIONAL swap in a new list.
		 */
		protected List<Expression> mFilters;
		/**
		 * Set once the four graph-result variables are registered.
		 */
		private boolean mAdded = false;
		/**
		 * One variable per distinct constant, so e.g. rdf:type in three template triples is bound
		 * once, to one variable.
		 */
		private final Map<Constant, Variable> mConstantMapping = Maps.newHashMapWithExpectedSize(1);

		private VariableBuilder(final PlanVarInfo.Builder theVarInfoBuilder) {
			mVarInfoBuilder = theVarInfoBuilder;
		}

		PlanVarInfo.Builder getVarInfoBuilder() {
			return mVarInfoBuilder;
		}

		public PlanVarInfo getVarInfo() {
			return mVarInfoBuilder.build();
		}

		/**
		 * Gets the id of a name, registering the name on first use.
		 */
		int getVariableId(final String theVarName) {
			final int aId = mVarInfoBuilder.getVarId(theVarName);
			if (aId == -1) {
				return mVarInfoBuilder.addVar(theVarName);
			}
			else {
				return aId;
			}
		}

		final Variable getNewVariable() {
			return mVarInfoBuilder.getNewVariable();
		}

		/**
		 * Returns the same variable for equal constants across calls.
		 */
		final Variable getNewVariable(final Constant theConstant) {
			Variable aVar = mConstantMapping.get(theConstant);
			if (aVar == null) {
				aVar = getNewVariable();
				mConstantMapping.put(theConstant, aVar);
			}

			return aVar;
		}

		/**
		 * Registers subject, predicate, object and context once per builder, in that order;
		 * DESCRIBE and the templates look them up by name.
		 */
		final void addVariableNamesForGraphQuery() {
			if (mAdded) {
				return;
			}

			mAdded = true;
			mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("subject"));
			mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("predicate"));
			mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("object"));
			mVarInfoBuilder.addToProjection(getVarInfoBuilder().addVar("context"));
		}

		/**
		 * Grab all of the <em>significant</em> children of a node at the given offset.
		 * 
		 *
		 * @param node the node to search
		 * @param offset the offset to start at when looking at children
		 * @return the coalesced plan from all children of node
		 */
		protected ScopeNode gatherChildren(SimpleNode node, int offset) {
			final ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();

			// Children before the offset are skipped, e.g. offset 1 skips the graph term of a quad
			// block.
			for (int i = offset; i < node.jjtGetNumChildren(); i++) {
				scope.join(ScopeCollapse.collapse((PlanNode) node.jjtGetChild(i).jjtAccept(this, NO_DATA)));
			}

			return scope.build();
		}

		/**
		 * Turns template scans into projection rows onto subject, predicate, object and, when
		 * needed, context. A constant goes through its per-constant variable, which theBindings
		 * binds to the constant; an anonymous variable is bound to BNodeFunction so each row gets
		 * a new blank node; other variables are projected as they are and marked used. E.g. { ?s
		 * :p "x" } gives the row ?s, ?c1, ?c2 with ?c1 = :p and ?c2 = "x".
		 */
		Projection triplePatternsToProjection(final Iterable<ScanNode> theBGP, final Map<Integer, Expression> theBindings) {
			final ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();
			// beside the triples of GRAPH blocks, a triple of no graph goes to the default graph (id -1)
			final boolean aAnyContext = Iterables.any(theBGP, theScan -> theScan.getContext() != null);

			for (final ScanNode aScan : theBGP) {
				final ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();
				if (aScan.getSubject() instanceof Constant) {
					final Variable aSubjVar = getNewVariable((Constant) aScan.getSubject());
					aProjExprBuilder.add(aSubjVar, getVariableId("subject"));
					theBindings.put(aSubjVar.getName(), aScan.getSubject());
				}
				else if (getVarInfoBuilder().isAnonymous(aScan.getSubject().getName())) {
					// anonymous variables are bound to fresh blank nodes
					aProjExprBuilder.add(aScan.getSubject().getName(), getVariableId("subject"));
					theBindings.put(aScan.getSubject().getName(), new BNodeFunction());
				}
				else {
					aProjExprBuilder.add((ProvidesLong) aScan.getSubject(), getVariableId("subject"));
					getVarInfoBuilder().markAsUsed(aScan.getSubject().getName());
				}

				if (aScan.getPredicate() instanceof Constant) {
					final Variable aPredVar = getNewVariable((Constant) aScan.getPredicate());

					aProjExprBuilder.add(aPredVar, getVariableId("predicate"));
					theBindings.put(aPredVar.getName(), aScan.getPredicate());
				}
				else {
					aProjExprBuilder.add((ProvidesLong) aScan.getPredicate(), getVariableId("predicate"));
					getVarInfoBuilder().markAsUsed(aScan.getPredicate().getName());
				}

				if (aScan.getObject() instanceof Constant) {
					final Variable aObjVar = getNewVariable((Constant) aScan.getObject());
					aProjExprBuilder.add(aObjVar, getVariableId("object"));
					theBindings.put(aObjVar.getName(),  aScan.getObject());
				}
				else if (getVarInfoBuilder().isAnonymous(aScan.getObject().getName())) {
					aProjExprBuilder.add(aScan.getObject().getName(), getVariableId("object"));
					theBindings.put(aScan.getObject().getName(), new BNodeFunction());
				}
				else {
					aProjExprBuilder.add((ProvidesLong) aScan.getObject(), getVariableId("object"));
					getVarInfoBuilder().markAsUsed(aScan.getObject().getName());
				}

				if (aScan.getContext() != null) {
					if (aScan.getContext() instanceof Constant) {
						final Variable aContextVar = getNewVariable((Constant) aScan.getContext());
						aProjExprBuilder.add(aContextVar, getVariableId("context"));
						theBindings.put(aContextVar.getName(), aScan.getContext());
					}
					else {
						aProjExprBuilder.add((ProvidesLong) aScan.getContext(), getVariableId("context"));
						getVarInfoBuilder().markAsUsed(aScan.getContext().getName());
					}
				}
				else if (aAnyContext) {
					final Constant aDefault = Expressions.constant(Contexts.DEFAULT, -1L);
					final Variable aContextVar = getNewVariable(aDefault);
					aProjExprBuilder.add(aContextVar, getVariableId("context"));
					theBindings.put(aContextVar.getName(), aDefault);
				}

				aBuilder.add(aProjExprBuilder.build());
			}

			return Projection.project(aBuilder.build());
		}

		/**
		 * ( a b ) becomes a chain of rdf:first and rdf:rest scans over anonymous node variables
		 * ending in rdf:nil: _list first a, _list rest _listNode, _listNode first b, _listNode
		 * rest nil. The head variable stands for the list.
		 */
		@Override
		public final QueryTerm visit(ASTCollection node, Object data) throws VisitorException {			
			int aSize = node.jjtGetNumChildren();
			
			final QueryTerm aTheInitialHead = createVariable(generateVariableName("_list"));
			getVarInfoBuilder().markAsAnonymous(aTheInitialHead.getName());

			QueryTerm aListVar = aTheInitialHead;

			for (int i = 0; i < aSize; i++) {
				final QueryTerm aChild = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, data);

				final QueryTerm aNext;
				if (i == aSize - 1) {
					aNext = Expressions.constant(RDF.NIL);
				}
				else {
					aNext = createVariable(generateVariableName("_listNode"));
					getVarInfoBuilder().markAsAnonymous(aNext.getName());
					
				}

				mScope.addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.FIRST), aChild, mCurrentContext))
					  .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.REST), aNext, mCurrentContext));

				aListVar = aNext;
			}

			return aTheInitialHead;
		}

		@Override
		public final Variable visit(final ASTVar theNode, final Object data) throws VisitorException {
			return createVariable(theNode);
		}

		@Override
		public final Constant visit(final ASTRDFLiteral theNode, final Object data) throws VisitorException {
			Literal aLiteral;

			// A language tag wins over a datatype; with neither the literal is plain.
			if (theNode.getLang() != null) {
				aLiteral = Values.literal(theNode.getLabel().getValue(),
				                          theNode.getLang());
			}
			else if (theNode.getDatatype() != null) {
				aLiteral = Values.literal(theNode.getLabel().getValue(),
				                          Values.iri(theNode.getDatatype().getValue()));
			}
			else {
				aLiteral = Values.literal(theNode.getLabel().getValue());
			}

			return Expressions.constant(aLiteral);
		}

		@Override
		public final Constant visit(final ASTBlankNode theNode, final Object data) throws VisitorException {
			return Expressions.constant(Values.bnode(theNode.getID()));
		}

		@Override
		public final Constant visit(final ASTNumericLiteral theNode, final Object data) throws VisitorException {
			return Expressions.constant(Values.literal(theNode.getValue(), Values.iri(theNode.getDatatype())));
		}

		@Override
		public final Constant visit(final ASTIRI theNode, final Object data) throws VisitorException {
			final String aValue = theNode.getValue();

			// A value starting with _: is read as a blank node whose id is the rest of the value.
			if (aValue.charAt(0) == '_' && aValue.charAt(1) == ':') {
				return Expressions.constant(Values.bnode(aValue.substring(2)));
			}
			else {
				return Expressions.constant(Values.iri(aValue));
			}
		}

		/**
		 * Unprefixed function names become string constants.
		 */
		public Object visit(final ASTUnprefixedFunctionName node, final Object nothing) throws VisitorException {
			return Expressions.constant(node.getFunctionName());
		}

		@Override
		public Constant visit(final ASTTrue node, final Object data) throws VisitorException {
			return Expressions.True();
		}

		@Override
		public Constant visit(final ASTFalse node, final Object data) throws VisitorException {
			return Expressions.False();
		}

		/**
		 * The anonymous mark set by BlankNodeVarProcessor is carried into the var info.
		 */
		private Variable createVariable(final ASTVar theVar) {
			Variable aVar = createVariable(theVar.getName());
			if (theVar.isAnonymous()) {
				mVarInfoBuilder.markAsAnonymous(aVar.getName());
			}

			return aVar;
		}

		/**
		 * Appends a random UUID with its hyphens turned into underscores, e.g. _list_ followed by
		 * 36 characters, so each call gives a new name.
		 */
		final String generateVariableName(final String theBaseName) {
			return theBaseName + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
		}

		protected final QueryTerm createBNode() {
			return createBNode(generateVariableName("anon"));
		}

		protected final QueryTerm createBNode(final String theName) {
			return createVariable(theName);
		}

		final Variable createVariable(final String theVarName) {
			final int aId = mVarInfoBuilder.getVarId(theVarName);

			if (aId == -1) {
				return Expressions.variable(mVarInfoBuilder.addVar(theVarName));
			}
			else {
				mVarInfoBuilder.addVar(aId);
				return Expressions.variable(aId);
			}
		}
	}

	/**
	 * Builds plan nodes for update operations. It shares the GeneratePlan's var info builder, so
	 * both hand out the same ids, and has that generator plan WHERE patterns and templates.
	 */
	private static final class UpdateBuilder extends VariableBuilder {

		/**
		 * INSERT DATA accepts blank nodes; DELETE DATA does not.
		 */
		private static final boolean BNODES_LEGAL = true;
		private static final boolean BNODES_NOT_LEGAL = false;
		/**
		 * The generator that plans WHERE patterns and templates; its context, services and filter
		 * are reached through it.
		 */
		private final GeneratePlan mPlanBuilder;
		/**
		 * Set by visit(ASTModify) and read by updateToProjection for the write check and the
		 * projection.
		 */
		private UpdateQueryDataset mDataset;

		UpdateBuilder(final GeneratePlan thePlanBuilder) {
			super(thePlanBuilder.getVarInfoBuilder());
			mPlanBuilder = thePlanBuilder;
		}

		/**
		 * A graph reference: an IRI or blank node gives that resource, and DEFAULT, NAMED or ALL
		 * give the matching Contexts constant. An ASTGraphOrDefault with no child, or any other
		 * node, gives empty, which callers turn into null.
		 */
		private Optional<Resource> getGraph(final Node theNode) throws VisitorException {
			if (theNode instanceof ASTGraphOrDefault) {
				final ASTGraphOrDefault aSourceGraph = (ASTGraphOrDefault) theNode;

				if (aSourceGraph.jjtGetNumChildren() > 0) {
					return Optional.of((Resource) ((QueryTerm) aSourceGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue()
					                                                                                                 .value());
				}
			}
			else if (theNode instanceof ASTGraphRefAll) {
				final ASTGraphRefAll aGraph = (ASTGraphRefAll) theNode;

				if (aGraph.jjtGetNumChildren() > 0) {
					return Optional.of((Resource) ((QueryTerm) aGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue()
					                                                                                           .value());
				}
				else if (aGraph.isDefault()) {
					return Optional.of(Contexts.DEFAULT);
				}
				else if (aGraph.isNamed()) {
					return Optional.of(Contexts.NAMED);
				}
				else {
					return Optional.of(Contexts.ALL);
				}
			}
			else if (theNode instanceof ASTIRI || theNode instanceof ASTBlankNode) {
				return Optional.of((Resource) ((QueryTerm) theNode.jjtAccept(this, NO_DATA)).getValue().value());
			}

			return Optional.empty();
		}

		/**
		 * Dataset of an update. Reading: the context's DATASET unless it is NO_DATASET, else the
		 * USING clauses, else the vendor default. Removing: the context's default remove graphs,
		 * else WITH, else the default graph. Inserting: the context's default insert graph, else
		 * WITH, else the default graph. E.g. WITH <g> with no context graphs removes from and
		 * inserts into <g>.
		 */
		private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets,
		                                         final IRI theWith) {
			ImmutableSet<Resource> aRemoveGraphs = ImmutableSet.of(Contexts.DEFAULT);
			IRI aInsertGraph = Contexts.DEFAULT;

			QueryDataset aWhereDataset;
			final Dataset aDataset = mPlanBuilder.mPlanContext.get(Plans.DATASET);
			boolean aDefaultDataset = false;

			// figure out the dataset that will be used for the WHERE patterns
			if (aDataset != Datasets.NO_DATASET) {
				aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, aDataset);
			}
			else if (theDatasets != null && !theDatasets.isEmpty()) {
				// Each USING term is an IRI or a blank node; NAMED ones go to the named graphs.
				final QueryDataset.QueryDatasetBuilder aDatasetBuilder = QueryDataset.builder();
				for (final ASTDatasetClause aDatasetClause : theDatasets) {
					final Resource o = aDatasetClause.jjtGetChild(0) instanceof ASTIRI
					                   ? Values.iri(((ASTIRI) aDatasetClause.jjtGetChild(0)).getValue())
					                   : Values.bnode(((ASTBlankNode) aDatasetClause.jjtGetChild(0)).getID());

					if (aDatasetClause.isNamed()) {
						aDatasetBuilder.namedGraphs(o);
					}
					else {
						aDatasetBuilder.defaultGraphs(o);
					}
				}

				aWhereDataset = aDatasetBuilder.build();
			}
			else {
				aDefaultDataset = true;
				aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, null);
			}

			if (!aDataset.defaultRemoveGraphs().isEmpty()) {
				aRemoveGraphs = ImmutableSet.copyOf(aDataset.defaultRemoveGraphs());
			}
			else if (theWith != null) {
				aRemoveGraphs = ImmutableSet.of(theWith);
			}

			if (aDataset.defaultInsertGraph()
			            .isPresent()) {
				aInsertGraph = (IRI) aDataset.defaultInsertGraph()
				                             .get();
			}
			else if (theWith != null) {
				aInsertGraph = theWith;
			}

			// The read part is narrowed to the graphs this request may READ.
			aWhereDataset = aWhereDataset.filter(mPlanBuilder.mPlanContext.filter(),
			                                     ActionType.READ);

			// When the vendor default was used, the dataset is built with createDefault.
			return aDefaultDataset ? UpdateQueryDataset.createDefault(aWhereDataset, aRemoveGraphs, aInsertGraph)
			                       : UpdateQueryDataset.create(aWhereDataset, aRemoveGraphs, aInsertGraph);
		}

		private UpdateQueryDataset createDataset(final List<ASTDatasetClause> theDatasets) {
			return createDataset(theDatasets, null);
		}


		/**
		 * Parses an INSERT or DELETE DATA block from its own text into a set of statements, with
		 * the context's parser options; read and parse failures become QueryParseExceptions.
		 */
		private static Set<Statement> dataBlockToGraph(final String theExpr, final boolean theBNodesLegal, final PlanContext theContext)
				throws QueryParseException {

			CollectingRDFHandler<Set<Statement>> aGraph = RDFHandlers.toSet();
			SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();
			aBlockParser.setAllowBlankNodes(theBNodesLegal);

			// copy all of the parser options
			Options aParserOptions = Options.create();
			// Every option in DatabaseOptions.PARSER_OPTIONS takes its value from the context.
			for (Option aOption : DatabaseOptions.PARSER_OPTIONS.values()) {
				aParserOptions.set(aOption, theContext.get(aOption));
			}
			aParserOptions = ParserConfigs.create(aParserOptions);

			try {
				// The text is encoded in the TriG charset before it is parsed.
				aBlockParser.parse( new ByteArrayInputStream(theExpr.getBytes(RDFFormats.TRIG.charset())), aGraph, aParserOptions);
			}
			catch (IOException e) {
				throw new QueryParseException("Unexpected error reading from an update data block: " + e.getMessage(), e);
			}
			catch (InvalidRDF | RDFHandlerException e) {
				throw new QueryParseException("Data block for update operation could not be parsed: " + e.getMessage(), e);
			}

			// Being a set, repeated statements in the block collapse to one.
			return aGraph.result();
		}

		/**
		 * DELETE/INSERT ... WHERE: the WITH graph is read, the graph-result variables registered
		 * and the dataset made; the WHERE pattern is then planned before the DELETE and INSERT
		 * templates.
		 */
		public Object visit(final ASTModify theNode, final Object theData) throws VisitorException {
			// configure the graph queries
			Constant aWith = null;
			if (theNode.getWithClause() != null) {
				aWith = (Constant) theNode.getWithClause().jjtAccept(this, NO_DATA);
			}

			// The templates project onto subject, predicate, object and context, so those names
			// are registered first.
			addVariableNamesForGraphQuery();
			mDataset = createDataset(theNode.getDatasetClauseList(), aWith == null ? null : (IRI)aWith.getValue().value());
			// The WITH graph becomes the graph term of the WHERE pattern and the templates only
			// when isReadDatasetSpecified() is true; both builders get the same term, because the
			// plan builder visits the WHERE clause and gathers the templates.
			mCurrentContext = mDataset.isReadDatasetSpecified() ? aWith : null;

			mPlanBuilder.mCurrentContext = mCurrentContext;

			// The WHERE clause goes through the plan builder, so every pattern form it handles is
			// available.
			PlanNode aWhere = PlanNodes.nodeOrScopeUnwrapped((PlanNode) theNode.getWhereClause().jjtAccept(mPlanBuilder, NO_DATA));

			final ProjectionPlanNode aDelete;
			final ProjectionPlanNode aInsert;

			// Each template is optional; a missing one is passed on as null.
			if (theNode.getDeleteClause() != null) {
				aDelete = (ProjectionPlanNode) theNode.getDeleteClause().jjtAccept(this, NO_DATA);
			}
			else {
				aDelete = null;
			}

			if (theNode.getInsertClause() != null) {
				aInsert = (ProjectionPlanNode) theNode.getInsertClause().jjtAccept(this, NO_DATA);
			}
			else {
				aInsert = null;
			}

			// and unset on our way out
			mCurrentContext = null;
			mPlanBuilder.mCurrentContext = null;

			// The dataset made above travels with the node as its active graph.
			return UpdatePlanNodes.modify()
			                     .delete(aDelete)
			                     .insert(aInsert)
			                     .where(aWhere)
			                     .activeGraph(mDataset)
			                     .build();
		}

		/**
		 * Child 0 is the source graph and child 1 the destination; a reference that resolves to
		 * nothing becomes null.
		 */
		public Object visit(final ASTMove node, final Object data) throws VisitorException {
			return UpdatePlanNodes.move()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                     .build();
		}

		@Override
		public PlanNode visit(final ASTAdd node, final Object data) throws VisitorException {
			return UpdatePlanNodes.add()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                     .build();
		}

		@Override
		public PlanNode visit(final ASTCopy node, final Object data) throws VisitorException {
			return UpdatePlanNodes.copy()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                     .build();
		}

		/**
		 * CREATE names one graph, taken as the source.
		 */
		@Override
		public PlanNode visit(final ASTCreate node, final Object data) throws VisitorException {
			return UpdatePlanNodes.create()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .build();
		}

		/**
		 * A PlanException from the write check is wrapped here and unwrapped again by parseUpdate.
		 */
		@Override
		public ProjectionPlanNode visit(final ASTDeleteClause theNode, final Object nothing) throws VisitorException {
			try {
				return updateToProjection(theNode);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		/**
		 * Checks to see if the currently authenticated user is able to write to all of the graphs for the incoming query.
		 *
		 * @param theBGP triple patterns from the query
		 * @param theActiveGraph the active graph for the query
		 * @throws PlanException if the current user can't modify some of the graphs in the query
		 */
		private void enforceWriteFilter(final Iterable<ScanNode> theBGP, final UpdateQueryDataset theActiveGraph) throws PlanException {
			final GraphFilter aGraphFilter = mPlanBuilder.mPlanContext.filter();

			// Constant graphs of the scans, the default insert graph and every default remove
			// graph must all be writable; graph terms that are variables are not checked here, and
			// all three tests are evaluated.
			final boolean canAccess = Streams.stream(theBGP.iterator()).filter((aPattern) -> aPattern.getContext() != null)
			                                                   .filter((aPattern) -> aPattern.getContext().isConstant())
			                                                   .map(ScanNode::getContext)
			                                                   .map((c) -> c.getValue().value())
			                                                   .map(Resource.class::cast)
			                                                   .noneMatch((aGraph) -> !aGraphFilter.canAccess(ActionType.WRITE, aGraph)) & aGraphFilter.canAccess(ActionType.WRITE, theActiveGraph.getDefaultInsertGraph()) &
			                          theActiveGraph.getDefaultRemoveGraphs()
			                                        .stream()
			                                        .noneMatch((theGraph) -> !aGraphFilter.canAccess(ActionType.WRITE, theGraph));

			if (!canAccess) {
				throw new DrasatorAuthorizationException("User can't modify some of the graphs in the query");
			}
		}

		/**
		 * The write check runs before any projection is built.
		 */
		private ProjectionPlanNode toProjection(final Iterable<ScanNode> theBGP, final PlanNode theArg, final UpdateQueryDataset theActiveGraph) throws PlanException {
			// Make sure all constants are legal in write queries.
			enforceWriteFilter(theBGP, theActiveGraph);

			final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
			final Projection aProjection = triplePatternsToProjection(theBGP, aBindings);

			// if we have bindings, bind them to the node being projected
			PlanNode aArg = theArg;
			if (!aBindings.isEmpty()) {
				aArg = PlanNodes.bind().bindAll(aBindings)
							  .arg(aArg)
							  .build();
			}

			return PlanNodes.projection(aProjection, aArg);
		}

		/**
		 * Plans a DELETE or INSERT template with embedded scans off, turned back on in finally
		 * even when planning fails. Binds from embedded triples are stacked over a singleton, and
		 * the template's scans are projected over them with the current mDataset.
		 */
		ProjectionPlanNode updateToProjection(final SimpleNode theNode) throws VisitorException, PlanException {
			// the template's embedded triples are binds of the statements to write, not scans
			final ScopeNode aTemplate;
			mPlanBuilder.mEmbeddedScans = false;
			try {
				aTemplate = mPlanBuilder.gatherChildren(theNode, 0);
			}
			finally {
				mPlanBuilder.mEmbeddedScans = true;
			}

			PlanNode aArg = PlanNodes.singleton();
			// Only bind nodes among the non-scan nodes are used; each stacks over the previous
			// one, so every embedded statement is bound.
			for (PlanNode aNonScan : aTemplate.getJoined()) {
				if (aNonScan instanceof BindPlanNode) {
					aArg = PlanNodes.bind().bindAll(((BindPlanNode) aNonScan).getBindings()).arg(aArg).build();
				}
			}
			return toProjection(aTemplate.getScans(), aArg, mDataset);
		}

		/**
		 * Data blocks are parsed as text rather than visited; blank nodes are refused in DELETE
		 * DATA.
		 */
		@Override
		public PlanNode visit(final ASTDeleteData node, final Object nothing) throws VisitorException {
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

			return UpdatePlanNodes.delete(dataBlockToGraph(aDataBlock.getDataBlock(), BNODES_NOT_LEGAL, mPlanBuilder.mPlanContext), aDataset);
		}

		/**
		 * DELETE WHERE: the pattern is both what is matched and what is deleted, so its scans
		 * become the delete projection and the same scope serves as the WHERE.
		 */
		@Override
		public PlanNode visit(final ASTDeleteWhere theNode, final Object nothing) throws VisitorException {
			addVariableNamesForGraphQuery();

			final UpdateQueryDataset aDataset = createDataset(theNode.getDatasetClauseList());
			// The pattern is planned by the plan builder.
			final ScopeNode aWhere = mPlanBuilder.gatherChildren(theNode, 0);

			try {
				return UpdatePlanNodes.modify()
				                     .delete(toProjection(aWhere.getScans(), PlanNodes.singleton(), aDataset))
				                     .where(aWhere)
				                     .activeGraph(aDataset)
				                     .build();
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		/**
		 * DROP builds the same kind of node as CLEAR.
		 */
		@Override
		public PlanNode visit(final ASTDrop node, final Object data) throws VisitorException {
			return UpdatePlanNodes.clear()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .build();
		}

		@Override
		public PlanNode visit(final ASTInsertClause node, final Object nothing) throws VisitorException {
			try {
				return updateToProjection(node);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		@Override
		public PlanNode visit(final ASTInsertData node, final Object data) throws VisitorException {
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

			return UpdatePlanNodes.insert(
					dataBlockToGraph(aDataBlock.getDataBlock(), BNODES_LEGAL, mPlanBuilder.mPlanContext), aDataset);
		}

		@Override
		public PlanNode visit(final ASTLoad node, final Object data) throws VisitorException {
			// LOAD's destination graph is optional.
			return UpdatePlanNodes.load()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .destination(node.jjtGetNumChildren() > 1 ? getGraph(node.jjtGetChild(1)).orElse(null)
			                                                               : null)
			                     .build();
		}

		@Override
		public PlanNode visit(final ASTClear node, final Object data) throws VisitorException {
			return UpdatePlanNodes.clear()
			                     .silent(node.isSilent())
			                     .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                     .build();
		}

		/**
		 * Definitions go to the plan builder, so they land in the registry its WHERE patterns use.
		 */
		@Override
		public StoredFunctionDefinition visit(final ASTFunctionDefinition node, final Object nothing) throws VisitorException {
			return mPlanBuilder.visit(node, NO_DATA);
		}

		/**
		 * Data blocks are parsed as text by dataBlockToGraph, and containers and sequences are
		 * walked by parseUpdate, so these visits are not used.
		 */
		@Override
		public PlanNode visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode visit(final ASTUpdateContainer node, final Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode visit(final ASTUpdateSequence node, final Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Class to convert the expression nodes of the syntax tree into expressions.
	 */
	private static final class ExpressionBuilder extends AbstractASTVisitor {

		/**
		 * Instance of the builder to use to construct variables.
		 */
		private final VariableBuilder mVarBuilder;

		/**
		 * Registry of functions, which may be from the function registry, or new functions.
		 */
		private final LocalFunctionRegistry mFunctionRegistry;

		/**
		 * Create an expression builder using the supplied variable builder and fallback function registry.
		 */
		ExpressionBuilder(final VariableBuilder theVarBuilder, final FunctionRegistry theFunctionRegistry) {
			// Variables, literals, IRIs and blank nodes go through this variable builder, so their
			// ids match those of the patterns.
			mVarBuilder = theVarBuilder;
			// The wrapper answers FUNCTION definitions of this parse first and falls back to the
			// given registry.
			mFunctionRegistry = new LocalFunctionRegistry(theFunctionRegistry);
		}

		@Override
		public Variable visit(ASTVar theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, NO_DATA);
		}

		@Override
		public Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		@Override
		public Constant visit(ASTIRI theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, data);
		}

		public Object visit(final ASTUnprefixedFunctionName theNode, final Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, null);
		}

		@Override
		public Expression visit(final ASTCompare node, final Object data) throws VisitorException {
			final Expression aLeft = toExpression(node.jjtGetChild(0));
			final Expression aRight = toExpression(node.jjtGetChild(1));

			switch (node.getOperator()) {
				case EQ:
					// Only = and != receive the isResource test for their operands; the ordering
					// comparisons don't.
					return Expressions.eq(aLeft, aRight, this::isResource);
				case NE:
					return Expressions.ne(aLeft, aRight, this::isResource);
				case GTE:
					return Expressions.gte(aLeft, aRight);
				case GT:
					return Expressions.gt(aLeft, aRight);
				case LTE:
					return Expressions.lte(aLeft, aRight);
				case LT:
					return Expressions.lt(aLeft, aRight);
				default:
					throw new IllegalArgumentException("Unrecognized comparison operator: " + node.getOperator());
			}
		}

		/**
		 * A constant answers for itself, a variable through the var info's record; any other
		 * expression counts as not a resource.
		 */
		private boolean isResource(final Expression theValue) {
			if (theValue instanceof Constant) {
				return ((Constant) theValue).isResource();
			}
			else if (theValue instanceof Variable) {
				return mVarBuilder.mVarInfoBuilder.isResourceVar(((Variable) theValue).getName());
			}

			return false;
		}

		@Override
		public Expression visit(ASTConcat node, Object data) throws VisitorException {
			return Expressions.concat(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(ASTCount node, Object data) throws VisitorException {
			Expression aExpr = null;

			// COUNT(*) takes precedence over a child; with neither, an expression passed in as
			// data is counted, and otherwise null is.
			if (node.isWildcard()) {
				aExpr = Expressions.asterisk();
			}
			else if (node.jjtGetNumChildren() > 0) {
				aExpr = toExpression(node.jjtGetChild(0));
			}
			else if (data instanceof Expression) {
				// otherwise count the expression passed in as data
				aExpr = (Expression)data;
			}

			return Aggregates.count(aExpr, node.isDistinct());
		}

		@Override
		public Expression visit(ASTHours node, Object data) throws VisitorException {
			return Expressions.hours(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTFalse node, Object data) throws VisitorException {
			return Expressions.False();
		}

		@Override
		public Expression visit(ASTFloor node, Object data) throws VisitorException {
			return Expressions.floor(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTFunctionCall node, Object data) throws VisitorException {
			final List<Expression> aArgs = Lists.newArrayList();
			// Child 0 names the function; its lexical form is the key, so the local registry is
			// searched first, ignoring case, then the context's registry.
			final Constant aIRI = (Constant) toExpression(node.jjtGetChild(0));

			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			// Functions that need helper variables get new ones from the variable builder.
			return mFunctionRegistry.get(Value.lex(aIRI.getValue().value()), aArgs, mVarBuilder::getNewVariable);
		}

		@Override
		public Expression visit(ASTIRIFunc node, Object data) throws VisitorException {
			// The node's base IRI is passed along with the argument, so a relative IRI can be
			// resolved against it.
			return Expressions.iri(Expressions.constant(Values.iri(node.getBaseURI())),
			                       toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsBlank node, Object data) throws VisitorException {
			return Expressions.isBNode(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsIRI node, Object data) throws VisitorException {
			return Expressions.isIRI(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsLiteral node, Object data) throws VisitorException {
			return Expressions.isLiteral(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTIsNumeric node, Object data) throws VisitorException {
			return Expressions.isNumeric(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTLang node, Object data) throws VisitorException {
			return Expressions.lang(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTLangMatches node, Object data) throws VisitorException {
			return Expressions.langMatches(toExpression(node.jjtGetChild(0)),
			                               toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(ASTMax node, Object data) throws VisitorException {
			return Aggregates.max(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTMD5 node, Object data) throws VisitorException {
			return Expressions.md5(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Aggregate visit(ASTMin node, Object data) throws VisitorException {
			return Aggregates.min(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTNow node, Object data) throws VisitorException {
			return Expressions.now();
		}

		@Override
		public Expression visit(ASTDatatype node, Object data) throws VisitorException {
			return Expressions.datatype(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTDay node, Object data) throws VisitorException {
			return Expressions.day(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTMinutes node, Object data) throws VisitorException {
			return Expressions.minutes(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTMonth node, Object data) throws VisitorException {
			return Expressions.month(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTRand node, Object data) throws VisitorException {
			return Expressions.rand(childrenToExpressions(node));
		}

		@Override
		public Expression visit(ASTLowerCase node, Object data) throws VisitorException {
			return Expressions.lowerCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTRegexExpression node, Object data) throws VisitorException {
			return Expressions.regex(childrenToExpressions(node));
		}

		@Override
		public Expression visit(ASTReplace node, Object data) throws VisitorException {
			return Expressions.replace(childrenToExpressions(node));
		}

		/**
		 * Visitor results are normalized: an Expression is kept, a Value becomes a constant and an
		 * Integer the variable with that id; anything else is an error.
		 */
		private Expression toExpression(final Node theNode) throws VisitorException {
			Object aResult = theNode.jjtAccept(this, NO_DATA);

			if (aResult instanceof Expression) {
				return (Expression) aResult;
			}
			else if (aResult instanceof Value) {
				return Expressions.constant((Value) aResult);
			}
			else if (aResult instanceof Integer) {
				return Expressions.variable((Integer) aResult);
			}
			else {
				throw new IllegalArgumentException("Unexpected child result");
			}
		}

		private List<Expression> childrenToExpressions(SimpleNode theNode) throws VisitorException {
			List<Expression> aArgs = new ArrayList<>();
			for (Node aNode : theNode.jjtGetChildren()) {
				aArgs.add(toExpression(aNode));
			}

			return aArgs;
		}

		@Override
		public Expression visit(ASTRound node, Object data) throws VisitorException {
			return Expressions.round(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSameTerm node, Object data) throws VisitorException {
			return Expressions.sameTerm(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(ASTSample node, Object data) throws VisitorException {
			return Aggregates.sample(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTSeconds node, Object data) throws VisitorException {
			return Expressions.seconds(toExpression(node.jjtGetChild(0)));
		}

		/**
		 * BNODE() has no arguments; BNODE(expr) keeps its argument list.
		 */
		@Override
		public Expression visit(ASTBNodeFunc node, Object data) throws VisitorException {
			BNodeFunction aFunc = new BNodeFunction();
			if (node.jjtGetNumChildren() > 0) {
				aFunc.setArgs(childrenToExpressions(node));
			}
			return aFunc;
		}

		@Override
		public Expression visit(ASTBound node, Object data) throws VisitorException {
			return Expressions.bound((Expression) node.getArg().jjtAccept(this, data));
		}

		/**
		 * IF needs a condition, a then-value and an else-value; fewer children is a parse error.
		 */
		public Object visit(ASTIf node, Object data) throws VisitorException {
			if (node.jjtGetNumChildren() < 3) {
				throw new QueryParseException("IF construction missing required number of arguments");
			}
			return Expressions.If(toExpression(node.jjtGetChild(0)),
			                      toExpression(node.jjtGetChild(1)),
			                      toExpression(node.jjtGetChild(2)));
		}

		@Override
		public Expression visit(ASTCeil node, Object data) throws VisitorException {
			return Expressions.ceiling(toExpression(node.jjtGetChild(0)));
		}

		public Object visit(ASTOr node, Object data) throws VisitorException {
			return Expressions.or(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTCoalesce node, Object data) throws VisitorException {
			return Expressions.coalesce(childrenToExpressions(node));
		}

		public Object visit(ASTNot node, Object data) throws VisitorException {
			return Expressions.not(toExpression(node.jjtGetChild(0)));
		}

		public Object visit(ASTNotExistsFunc node, Object data) throws VisitorException {
			// The pattern is built by the variable builder, the GeneratePlan, whose override may
			// move it into an internal service.
			PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.not(Expressions.exists(aNode));
		}

		public Object visit(ASTExistsFunc node, Object data) throws VisitorException {
			PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.exists(aNode);
		}

		/**
		 * data is the left operand handed down by visit(ASTInfix). The list is walked from the end
		 * so the conjunction nests to the right: ?x NOT IN (1, 2, 3) gives and(ne(?x,1),
		 * and(ne(?x,2), ne(?x,3))). An empty list gives true.
		 */
		public Object visit(ASTNotIn node, Object data) throws VisitorException {
			int aSize = node.jjtGetNumChildren();
			Expression aLeft = (Expression) data;

			if (aSize == 0) {
				return Expressions.True();
			}

			Expression aExpr = null;
			for (int i = aSize - 1; i >= 0; i--) {
				final Expression aChild = Expressions.ne(aLeft, toExpression(node.jjtGetChild(i)), this::isResource);
				aExpr = aExpr == null ? aChild : Expressions.and(aChild, aExpr);
			}

			return aExpr;
		}

		/**
		 * data is the left operand from visit(ASTInfix); the operands keep their written order.
		 */
		public Object visit(ASTIn node, Object data) throws VisitorException {
			int aSize = node.jjtGetNumChildren();

			List<Expression> aOperands = Lists.newArrayListWithExpectedSize(aSize);

			for (int i = 0; i < aSize; i++) {
				aOperands.add(toExpression(node.jjtGetChild(i)));
			}

			return new In((Expression) data, aOperands);
		}

		@Override
		public Expression visit(ASTInfix node, Object data) throws VisitorException {
			// Child 0's result is passed as data to child 1, which is how IN and NOT IN learn
			// their left operand, e.g. ?x IN (1, 2) visits the IN node with ?x.
			return (Expression) node.jjtGetChild(1).jjtAccept(this,
			                                                  node.jjtGetChild(0).jjtAccept(this,
			                                                                                data));
		}

		@Override
		public Expression visit(ASTSHA1 node, Object data) throws VisitorException {
			return Expressions.sha1(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA256 node, Object data) throws VisitorException {
			return Expressions.sha256(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA384 node, Object data) throws VisitorException {
			return Expressions.sha384(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTSHA512 node, Object data) throws VisitorException {
			return Expressions.sha512(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStr node, Object data) throws VisitorException {
			return Expressions.str(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStrAfter node, Object data) throws VisitorException {
			return Expressions.substringAfter(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrBefore node, Object data) throws VisitorException {
			return Expressions.substringBefore(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrDt node, Object data) throws VisitorException {
			return Expressions.strDt(toExpression(node.jjtGetChild(0)),
			                         toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrEnds node, Object data) throws VisitorException {
			return Expressions.strEnds(toExpression(node.jjtGetChild(0)),
			                           toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTString node, Object data) throws VisitorException {
			return Expressions.constant(Values.literal(node.getValue()));
		}

		@Override
		public Expression visit(ASTStrLang node, Object data) throws VisitorException {
			return Expressions.strLang(toExpression(node.jjtGetChild(0)),
			                           toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrLen node, Object data) throws VisitorException {
			return Expressions.stringLength(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStrStarts node, Object data) throws VisitorException {
			return Expressions.strStarts(
					toExpression(node.jjtGetChild(0)),
					toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTSTRUUID node, Object data) throws VisitorException {
			return Expressions.strUUID();
		}

		public Object visit(ASTUUID node, Object data) throws VisitorException {
			return Expressions.uuid();
		}

		@Override
		public Expression visit(ASTSubstr node, Object data) throws VisitorException {
			return Expressions.substring(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(ASTSum node, Object data) throws VisitorException {
			return Aggregates.sum(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTTimezone node, Object data) throws VisitorException {
			return Expressions.timezone(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTTrue node, Object data) throws VisitorException {
			return Expressions.True();
		}

		@Override
		public Expression visit(ASTTz node, Object data) throws VisitorException {
			return Expressions.tz(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTUpperCase node, Object data) throws VisitorException {
			return Expressions.upperCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTYear node, Object data) throws VisitorException {
			return Expressions.year(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTAbs node, Object data) throws VisitorException {
			return Expressions.abs(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTAnd node, Object data) throws VisitorException {
			return Expressions.and(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(ASTAvg node, Object data) throws VisitorException {
			return Aggregates.avg(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(ASTContains node, Object data) throws VisitorException {
			return Expressions.stringContains(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		public Object visit(final ASTEncodeForURI node, final Object data) throws VisitorException {
			return Expressions.encodeForURI(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Aggregate visit(ASTCustomAggregate node, Object data) throws VisitorException {
			List<Expression> aArgs = new ArrayList<>();
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			try {
				// Custom aggregates are looked up in the global FunctionRegistry.Instance, so
				// definitions from this parse are not consulted.
				final Expression aFunction = FunctionRegistry.Instance.get(node.getURI(), aArgs, mVarBuilder::getNewVariable);
				if (!(aFunction instanceof Aggregate)) {
					throw new QueryParseException(node.getURI() + " is not an aggregate");
				}
				else {
					return (Aggregate) aFunction;
				}
			}
			catch (Exception e) {
				// A QueryParseException, such as the not-an-aggregate one, passes through; any
				// other failure is reported as an unknown custom aggregate.
				Throwables.propagateIfInstanceOf(e, QueryParseException.class);
				throw new QueryParseException("Unknown custom aggregate", e);
			}
		}

		/**
		 * Each of the four operators returns; falling out of the switch means an operator it
		 * doesn't handle.
		 */
		public Object visit(ASTMath node, Object data) throws VisitorException {
			final Expression aLeft = toExpression(node.jjtGetChild(0));
			final Expression aRight = toExpression(node.jjtGetChild(1));

			switch (node.getOperator()) {
				case Divide:
					return Expressions.divide(aLeft, aRight);
				case Subtract:
					return Expressions.subtract(aLeft, aRight);
				case Multiply:
					return Expressions.multiply(aLeft, aRight);
				case Add:
					return Expressions.add(aLeft, aRight);
			}

			throw new AssertionError();
		}

		@Override
		public Aggregate visit(ASTGroupConcat node, Object data) throws VisitorException {
			// The separator is the optional second child; without it null is passed.
			return Aggregates.groupConcat(toExpression(node.jjtGetChild(0)),
			                              node.jjtGetNumChildren() >= 2 ? toExpression(node.jjtGetChild(1)) : null,
			                              node.isDistinct());
		}
	}

	/**
	 * Function lookup for one parse: definitions made by FUNCTION are kept here under lower-cased
	 * names and answered first, and any other name goes to the wrapped registry.
	 */
	private static class LocalFunctionRegistry implements FunctionRegistry {

		private final FunctionRegistry mRegistry;
		/**
		 * Each name of a definition maps to it, in lower case.
		 */
		private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newHashMap();
		/**
		 * Definitions in the order added, as getLocalFunctions returns them.
		 */
		private final List<StoredFunctionDefinition> mDefinitionOrder = Lists.newArrayList();

		private LocalFunctionRegistry(FunctionRegistry theRegistry) {
			mRegistry = theRegistry;
		}

		/**
		 * Each name is lower-cased, so "MyFn" and "myfn" find the same definition; a name added
		 * again replaces the earlier entry.
		 */
		private void add(StoredFunctionDefinition theDefn) {
			for (String aName : theDefn.getNames()) {
				mFunctions.put(aName.toLowerCase(), theDefn);
			}
			mDefinitionOrder.add(theDefn);
		}

		@Override
		public FunctionDefinition get(final String theName) {
			final FunctionDefinition aDefn = mFunctions.get(theName.toLowerCase());

			// The fallback registry gets the name as given, not lower-cased.
			return aDefn != null ? aDefn : mRegistry.get(theName);
		}

		/**
		 * Iterates only the local definitions; a definition with two names appears once per name.
		 */
		@Override
		public Iterator<FunctionDefinition> iterator() {
			return (Iterator<FunctionDefinition>) (Iterator) mFunctions.values().iterator();
		}

		/**
		 * Returns the list field itself, so later additions show up in it.
		 */
		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mDefinitionOrder;
		}
	}
}
