/*
 * Turns query, update and mapping text into trees of plan nodes. parseQuery and parseUpdate build
 * a syntax tree, rewrite it in place with the escape, BASE, prefix, wildcard and blank-node
 * processors, and then walk it with the GeneratePlan visitor. GeneratePlan hands expression
 * subtrees to ExpressionBuilder, and UpdateBuilder hands WHERE clauses and templates back to
 * GeneratePlan. One PlanVarInfo.Builder is shared by all three, so every visitor hands out
 * variable ids from the same table. FUNCTION definitions must be visited before the query body so
 * that calls to them resolve. postProcess then injects parameters, runs the pre-planning
 * rewriters, virtual graph handling and property function substitution.
 */
package com.selrobex.drasator.plan.parser;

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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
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
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.GroupPlanNode;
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
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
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
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.VirtualGraphProcessor;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.ReplacePlanNode;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.UnsupportedHint;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.FunctionExistsException;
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
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link com.selrobex.drasator.plan.parser.QueryParser} for parsing syntactic forms of graph pattern matching operations into {@link com.selrobex.drasator.plan.PlanNode}s
 */
public final class QueryParserImpl implements QueryParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	/**
	 * for CONSTRUCT REDUCED queries and subqueries, if this is true we will take the
	 * old behavior which is to process queries as if they are simple CONSTRUCT operations
	 */
	private static final boolean LEGACY_CONSTRUCT_REDUCED = true;

	/**
	 * No traversals while visiting for functions substitution
	 */
	private static final Set<PlanNodes.Traverse> NO_SUBQUERY_TRAVERSAL = ImmutableSet.of();

	/**
	 * The prefix map
	 */
	private final Map<String, String> mPrefixMap;

	/**
	 * The underlying context to use for generating and optimizing the query
	 */
	private final PlanContext mPlanContext;

	/**
	 * Create a new parser using a default plan context
	 */
	public QueryParserImpl() {
		// Delegates with a freshly created plan context and the default namespaces, so prefixed
		// names in those namespaces resolve without any PREFIX declaration in the query text.
		this(PlanContext.create(), Namespaces.DEFAULT);
	}

	/**
	 * Create a new parser using the provided {@link PlanContext} for the operative context when generating the plan
	 *
	 * @param theContext the context to use
	 */
	public QueryParserImpl(final PlanContext theContext) {
		this(theContext, Namespaces.DEFAULT);
	}

	/**
	 * Create a new parser using the provided {@link Namespaces} to initialize the prefix map available when parsing queries created using prefixed names
	 *
	 * @param theNamespaces namespaces to use
	 * @throws NullPointerException if null is supplied
	 */
	public QueryParserImpl(final Iterable<Namespace> theNamespaces) {
		this(PlanContext.create(), theNamespaces);
	}

	/**
	 * Creates a new parser using the provided {@link PlanContext} and {@link Namespaces} to initialize the parser
	 *
	 * @param theContext    the context to use
	 * @param theNamespaces the namespaces to use in the prefix map
	 * @throws NullPointerException if null namespaces are supplied
	 */
	public QueryParserImpl(final PlanContext theContext, final Iterable<Namespace> theNamespaces) {
		mPlanContext = theContext;
		mPrefixMap = Maps.newHashMap();
		// Each namespace is put into the map in iteration order, so a later namespace with the
		// same prefix replaces an earlier one. parseQuery and parseDatasourceMappings read this
		// map directly, and parseUpdate works on a copy of it.
		for (Namespace ns : theNamespaces) {
			mPrefixMap.put(ns.prefix(), ns.iri());
		}

	}

	/**
	 * Plans a whole update sequence as one update-sequence node. Every operation is processed in
	 * textual order by the same UpdateBuilder, and so by the same GeneratePlan and the same
	 * variable table. Variable ids therefore never clash between operations, and FUNCTION
	 * definitions from earlier operations stay visible to later ones. Per operation the order is:
	 * hints (first operation only), empty check, tree processors, prefix sharing, blank-node
	 * sharing check, function definitions, then the update itself.
	 */
	@Override
	public Plan parseUpdate(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		final ASTUpdateSequence updateSequence;
		try {
			// Lexer and parser failures both become QueryParseException, keeping the parser's
			// message and the original exception as the cause.
			updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
		} catch (ParseException | TokenMgrError e) {
			throw new QueryParseException(e.getMessage(), e);
		}

		List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();

		// Holds the prefix declarations of the most recent operation that declared any. It stays
		// null until the first operation with its own PREFIX lines is seen.
		List<ASTPrefixDecl> sharedPrefixDeclarations = null;
		// Collects blank node ids across INSERT DATA and DELETE DATA operations only. Ids used by
		// other operation kinds are never added here.
		final Set<String> globalUsedBNodeIds = Sets.newHashSet();
		// Copy of the parser's prefixes for this call only. It is passed to prefix processing for
		// every operation and at the end becomes the namespaces of the update sequence node, which
		// keeps mPrefixMap itself out of that processing.
		final Map<String, String> aNamespaces = Maps.newHashMap(mPrefixMap);

		// create an update builder for our use below
		final UpdateBuilder aBuilder = new UpdateBuilder(new GeneratePlan(mPlanContext));
		// Sized for the number of containers, but a container without an update adds no entry, so
		// the final list can be shorter.
		final List<UpdatePlanNode> aUpdates = Lists.newArrayListWithExpectedSize(updateOperations.size());

		// Only hints in the first container are collected; they wrap the whole sequence later. The
		// map stays null when that container has no hint nodes, because collectHints only creates
		// a map once it meets a hint.
		Map<String, Hint<?>> aPreambleHints = null;
		for (int i = 0; i < updateOperations.size(); i++) {
			final ASTUpdateContainer uc = updateOperations.get(i);
			if (i == 0) {
				aPreambleHints = collectHints(uc.jjtGetChildren());
			}
			// An empty operation is allowed only at the first or the last position. For example,
			// with three containers an empty one at index 0 or 2 passes (such as a trailing
			// semicolon), while an empty one at index 1 is rejected.
			if (uc.jjtGetNumChildren() == 0 && i > 0 && i < updateOperations.size() - 1) {
				throw new QueryParseException("empty update in sequence not allowed");
			}

			// The tree is rewritten in place before planning: string escapes first, then
			// resolution against theBase, then prefixes, then blank-node variables. The same order
			// is used in parseQuery and parseDatasourceMappings.
			StringEscapesProcessor.process(uc);

			BaseDeclProcessor.process(uc, theBase);

			final List<ASTPrefixDecl> prefixDeclList = uc.getPrefixDeclList();

			// An operation without its own PREFIX lines gets the declaration nodes of the last
			// operation that had some, appended as extra children. A new set replaces the old one
			// rather than merging. For example, op1 declares ex:, op2 declares none and gets ex:,
			// op3 declares only foaf:, and op4 then gets only foaf:.
			if (prefixDeclList == null || prefixDeclList.size() == 0) {
				if (sharedPrefixDeclarations != null) {
					for (ASTPrefixDecl prefixDecl : sharedPrefixDeclarations) {
						uc.jjtAppendChild(prefixDecl);
					}
				}
			} else {
				sharedPrefixDeclarations = prefixDeclList;
			}

			PrefixDeclProcessor.process(uc, aNamespaces);

			// Returns the blank node ids this operation uses, which the sharing check below
			// compares across DATA operations.
			Set<String> usedBNodeIds = BlankNodeVarProcessor.process(uc);

			// Blank nodes are disallowed in INSERT/DELETE DATA operations. Therefore, it is not
			// valid to share blank node identifiers across any INSERT/DELETE DATA operations.
			ASTUpdate aUpdateNode = uc.getUpdate();
			// For example, INSERT DATA with _:b1 followed by DELETE DATA with _:b1 fails here. An
			// INSERT/DELETE WHERE using _:b1 is never added to the global set, so it neither fails
			// nor causes a later failure.
			if (aUpdateNode instanceof ASTInsertData || aUpdateNode instanceof ASTDeleteData) {
				if (!Collections.disjoint(usedBNodeIds, globalUsedBNodeIds)) {
					throw new QueryParseException("blank node identifier may not be shared across INSERT/DELETE DATA operations");
				}
				globalUsedBNodeIds.addAll(usedBNodeIds);
			}

			// generate the function definitions in advance
			// to make sure that all children can access them properly
			for (ASTFunctionDefinition aDefn : uc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aBuilder.visit(aDefn, NO_DATA);
			}

			// A container with no update, such as an allowed empty first or last operation,
			// contributes only its declarations and hints.
			if (aUpdateNode != null) {
				try {
					aUpdates.add((UpdatePlanNode)aUpdateNode.jjtAccept(aBuilder, NO_DATA));
				}
				catch (VisitorException e) {
					// A visitor failure caused by a PlanException is rethrown as that
					// PlanException; any other visitor failure is reported as a parse error.
					Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);

					throw new QueryParseException("There was an error while generating the plan", e);
				} catch (Exception e) {
					// Security, parse and plan exceptions pass through unchanged; anything else is
					// wrapped as a PlanException.
					Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
					Throwables.propagateIfInstanceOf(e, QueryParseException.class);
					Throwables.propagateIfInstanceOf(e, PlanException.class);

					throw new PlanException("There was an error while creating a new query plan", e);
				}
			}
		}

		// The root carries the accumulated prefixes of this call as immutable namespaces, together
		// with the per-operation update nodes in textual order.
		final PlanNode aRoot = UpdatePlanNodes.updateSequence(ImmutableNamespaces.of(aNamespaces), aUpdates);

		// The sequence as a whole is planned against ALL_LOCAL; each modify operation carries its
		// own active-graph dataset built by UpdateBuilder. Preamble hints from the first container
		// wrap the whole root.
		return postProcess(aPreambleHints == null ? aRoot : PlanNodes.hint(aRoot, aPreambleHints), QueryDataset.ALL_LOCAL, aBuilder.getVarInfo());
	}

	/**
	 * Parses a mapping for the specified base.
	 *
	 * @param theMappingsString the list of mappings
	 * @param theBase           the base to resolve URNs against
	 * @return a collection of datasource mappings
	 */
	public Pair<Namespaces, List<DatasourceMapping>> parseDatasourceMappings(final String theMappingsString, final String theBase) {
		// Fresh variable table for this call only; the GeneratePlan passed to the mapping parser
		// registers the mappings' variables in it.
		final PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();

		try {
			// Parses with the mappings entry rule of a new tree builder instead of the static
			// query/update helpers.
			SyntaxTreeBuilder stb = new SyntaxTreeBuilder(new StringReader(theMappingsString));

			final ASTMappings container = stb.Mappings();

			StringEscapesProcessor.process(container);
			BaseDeclProcessor.process(container, theBase);
			// The map returned by prefix processing becomes the Namespaces half of the result,
			// with one NamespaceImpl per entry.
			final Map<String, String> prefixMap = PrefixDeclProcessor.process(container, mPrefixMap);
			NamespacesImpl impl = new NamespacesImpl(prefixMap.entrySet().stream()
				.map(e -> new NamespaceImpl(e.getKey(), e.getValue()))
				.collect(Collectors.toList()));

			BlankNodeVarProcessor.process(container);

			// One mapping parser serves all mappings, sharing the variable table, and the result
			// list keeps the mappings in textual order.
			final DatasourceMappingParser parser = new DatasourceMappingParser(new GeneratePlan(mPlanContext, theVarInfoBuilder));

			return Pair.create(impl, container.jjtGetChildren(ASTMapping.class).stream()
				.map(parser::parse)
				.collect(Collectors.toList()));
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			// As in the other entry points, a visitor failure caused by a PlanException surfaces
			// as that PlanException; other visitor failures become parse errors.
			Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
			throw new QueryParseException("There was an error while parsing the mapping", e);
		}
		catch (Exception e) {
		    Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
		    Throwables.propagateIfInstanceOf(e, QueryParseException.class);
		    Throwables.propagateIfInstanceOf(e, PlanException.class);

			// Unlike the query and update paths, the wrapping PlanException reuses the original
			// message instead of a fixed one.
			throw new PlanException(e.getMessage(), e);
		}
	}

	@Override
	public Plan parseQuery(final String theQuery, final String theBase) throws QueryParseException, PlanException {
		// A fresh variable table per call; use the three-argument form to share variable ids with
		// a caller.
		return parseQuery(theQuery, theBase, PlanVarInfo.builder());
	}

	/**
	 * Plans a single query. theVarInfoBuilder receives every variable id created while planning,
	 * and the returned plan's var info is built from it. The tree is rewritten by the processors
	 * first, the dataset is worked out, FUNCTION definitions are registered, and only then is the
	 * query node itself visited.
	 */
	public Plan parseQuery(final String theQuery, final String theBase, final PlanVarInfo.Builder theVarInfoBuilder) throws QueryParseException, PlanException {
		try {
			final ASTQueryContainer qc = SyntaxTreeBuilder.parseQuery(theQuery);

			StringEscapesProcessor.process(qc);

			BaseDeclProcessor.process(qc, theBase);

			// Unlike parseUpdate, the parser's own prefix map is handed to prefix processing here,
			// not a per-call copy.
			PrefixDeclProcessor.process(qc, mPrefixMap);

			// Expands SELECT * style projections before planning. Only the query path runs this
			// processor.
			WildcardProjectionProcessor.process(qc);

			BlankNodeVarProcessor.process(qc);

			// The check runs after the processors, so a string that parses but holds no query
			// operation still fails here, before any planning work.
			if (!qc.containsQuery()) {
				throw new QueryParseException("supplied string is not a query operation");
			}

			Dataset dataset = DatasetDeclProcessor.process(qc);
			GraphMapper mapper = GraphMapper.filterAware(mPlanContext.graphMapper(), mPlanContext.filter(), ActionType.READ);
			// The plan context's dataset, when set, wins over FROM/FROM NAMED (see
			// initializeQueryDataset). The result is then mapped through a graph mapper limited by
			// the context's READ access filter.
			QueryDataset aQueryDataset = initializeQueryDataset(mPlanContext, dataset).map(mapper);

			// Hints at the top of the query container become the generator's preamble hints. They
			// wrap the final plan and are also read when choosing a DESCRIBE strategy and a path
			// evaluation mode.
			GeneratePlan aGenerator = new GeneratePlan(mPlanContext, theVarInfoBuilder, collectHints(qc.jjtGetChildren()));

			// generate the function definitions in advance
			// to make sure that all children can access them properly
			for (ASTFunctionDefinition aDefn : qc.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, NO_DATA);
			}

			// The query node under the container is visited directly; its visit builds the WHERE
			// pattern, modifiers and projection through query().
			final PlanNode aNode = (PlanNode)qc.getQuery().jjtAccept(aGenerator, NO_DATA);
			return postProcess(aGenerator.mPreambleHints.isEmpty() ? aNode : PlanNodes.hint(aNode, aGenerator.mPreambleHints), aQueryDataset, aGenerator.getVarInfo());
		}
		catch (ParseException e) {
			throw new QueryParseException(e.getMessage(), e);
		}
		catch (VisitorException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), PlanException.class);
			throw new QueryParseException("There was an error while generating the plan", e);
		}
		catch (MalformedQuery | TokenMgrError e) {
			// MalformedQuery and lexer errors become a QueryParseException carrying only the
			// message, without the cause.
			Throwables.propagateIfInstanceOf(e, QueryParseException.class);
			throw new QueryParseException(e.getMessage());
		}
		catch (Exception e) {
		    // Security, parse and plan exceptions pass unchanged; any other failure becomes a
		    // PlanException with the original message.
		    Throwables.propagateIfInstanceOf(e, DrasatorSecurityException.class);
		    Throwables.propagateIfInstanceOf(e, QueryParseException.class);
		    Throwables.propagateIfInstanceOf(e, PlanException.class);

			throw new PlanException(e.getMessage(), e);
		}
	}

	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes) {
		// Returns null when none of the nodes is a hint, so callers must handle a null map.
		return collectHints(theNodes, null);
	}

	/**
	 * Only the listed nodes are checked, not their descendants. The map is created lazily with
	 * room for two entries, or the given map is filled. A later hint with the same key replaces an
	 * earlier one: two hints for the same key leave only the second.
	 */
	private static Map<String, Hint<?>> collectHints(final List<? extends Node> theNodes, Map<String, Hint<?>> hints) {
		// get all the hints and get their values
		Map<String, Hint<?>> hintMap = hints;
		for (Node node : theNodes) {
			if (node instanceof ASTHint){
				final String name = ((ASTHint) node).getKey();
				final String value = ((ASTHint) node).getValue();
				hintMap = (hintMap == null ? Maps.newHashMapWithExpectedSize(2) : hintMap);
				hintMap.put(name, createHint(name, value));
			}
		}
		return hintMap;
	}

	private static Hint<?> createHint(final String name, final String value) {
		// A hint name unknown to the registry fails the whole parse with UnsupportedHint instead
		// of being ignored. A known one parses its own value from the string.
		RegisteredHint<?> regHint = Hints.get(name);
		if (regHint == null) {
			throw new UnsupportedHint(name);
		}
		return regHint.create(value);
	}

	/**
	 * Shared final stage for queries and updates. The order is: parameter injection, pre-planning
	 * rewriters (whose node, dataset and variable table replace the inputs), virtual graph
	 * handling, property function substitution, and a cost reset. Update sequences are only
	 * validated against virtual graphs, while query plans are rewritten so that service graphs the
	 * READ filter allows can be evaluated.
	 */
	private Plan postProcess(final PlanNode theNode, final QueryDataset theQueryDataset, final PlanVarInfo theVarInfo) {
		PlanVarInfo aVarInfo = theVarInfo;
		QueryDataset aQueryDataset = theQueryDataset;

		// TODO: this should be done separately on the query parser (and maybe using the rewriter)
		PlanNode aNode = injectParameters(theNode, mPlanContext, theVarInfo);

		// Parameters are substituted first, using the variable table from planning, so the
		// rewriters already see constants in place of bound parameters.
		Plan rewritten = PrePlanningQueryRewriters.applyRewriters(Plan.create(aNode, aQueryDataset, aVarInfo));

		aNode = rewritten.getNode();
		aQueryDataset = rewritten.getQueryDataset();
		aVarInfo = rewritten.getVarInfo();

		if (aNode instanceof UpdateSequencePlanNode) {
			VirtualGraphProcessor.validateUpdate((UpdateSequencePlanNode) aNode, aQueryDataset, aVarInfo);
		}
		else {
			// Only IRIs the context filter allows for READ may be evaluated as services.
			aNode = VirtualGraphProcessor.process(aNode, aQueryDataset, mPlanContext.services(), i -> mPlanContext.filter().canAccess(ActionType.READ, i));
		}

		// TODO?: move this to the VirtualGraphProcessor
		try {
			aNode = PropertyFunctions.apply(aNode);
		}
		catch (PlanException e) {
			// A failure in property function substitution is reported as a parse error, not as a
			// planning error.
			throw new QueryParseException("There was an error during property function substitution", e);
		}


		// whenever we create a plan we invalidate any previous cost for the plan
		aNode.setCost(Double.MAX_VALUE);

		// The cost was reset to the maximum just above, so a planner can never reuse a cost
		// estimated for an earlier form of this tree.
		return Plan.create(aNode, aQueryDataset, aVarInfo);
	}

	/**
	 * Replaces every parameterized variable, in all scopes including subqueries, with a constant.
	 * For example, parameters {x: 5} with ?x registered as id 3 give the mapping {3: constant 5},
	 * and every ?x in the plan becomes 5. With no parameters the node is returned untouched.
	 */
	private static PlanNode injectParameters(final PlanNode theNode, final PlanContext theContext, final PlanVarInfo theVarInfo) {
		Map<String, Value> aParameters = theContext.get(Plans.PARAMETERS);

		if (aParameters.isEmpty()) {
			return theNode;
		}

		Map<Integer, Constant> aMapping = Maps.newHashMap();
		for (Map.Entry<String, Value> aEntry : aParameters.entrySet()) {
			aMapping.put(theVarInfo.getVarId(aEntry.getKey()), Expressions.constant(aEntry.getValue()));
		}

		PlanNodeVarReplacer aReplacer = PlanNodeVarReplacer.create().vars(aMapping).allScopes(true);
		return aReplacer.replace(theNode);
	}

	private static QueryDataset vendorActiveGraph(final PlanContext thePlanContext) {
		// With the all-graphs flag set, a query without any dataset reads every graph; otherwise
		// it reads only the default graph.
		return thePlanContext.is(Plans.QUERY_ALL_GRAPHS) ? QueryDataset.ALL : QueryDataset.DEFAULT;
	}

	/**
	 * The dataset is chosen in this order: the plan context's dataset unless it is null or
	 * NO_DATASET, then the query's FROM/FROM NAMED dataset, then the vendor default. For example,
	 * a query with FROM <g1> run with a context dataset naming <g2> reads <g2>.
	 */
	private static QueryDataset initializeQueryDataset(final PlanContext thePlanContext, final Dataset theDataset) {
		Dataset aDataset = theDataset;
		Dataset aPlanDataset = thePlanContext.get(Plans.DATASET);
		if (aPlanDataset != null && aPlanDataset != Datasets.NO_DATASET) {
			aDataset = aPlanDataset;
		}

		if (aDataset != null) {
			return QueryDataset.builder().defaultGraphs(aDataset.defaultGraphs()).namedGraphs(aDataset.namedGraphs()).build();
		}

		return vendorActiveGraph(thePlanContext);

	}

	/**
	 * Passed as visitor data to mean that there is no preceding plan, subject or other input for
	 * the node being visited.
	 */
	private static final Object NO_DATA = null;

	/**
	 * Main visitor that builds plan nodes from a query tree. Results vary by node type: PlanNode
	 * for patterns, QueryTerm for terms, PropertyPath for path syntax, OrderBy and bindings for
	 * clause parts. For pattern elements the data argument carries the plan built so far (the
	 * child), and elements such as OPTIONAL, MINUS and BIND wrap it. Mutable state (current scope
	 * builder, context, filters, scope hints, top-level and service flags) is saved and restored
	 * around nested constructs, so one instance must not be used by two threads.
	 */
	public static final class GeneratePlan extends VariableBuilder {

		private final PlanContext mPlanContext;
		private final ExpressionBuilder mExprBuilder;
		/**
		 * Hints declared before the query body. Never null after construction, since a null map is
		 * replaced by an empty immutable one.
		 */
		private Map<String, Hint<?>> mPreambleHints;
		/**
		 * True only until the outermost query() call starts, so LIMIT and OFFSET overrides from
		 * the plan context apply to the outer query and not to subqueries.
		 */
		private boolean mTopLevel = true;
		/**
		 * Set while a SERVICE body is being planned; GRAPH patterns inside it are then never
		 * turned into internal service calls.
		 */
		private boolean mInServiceBlock = false;

		GeneratePlan(final PlanContext thePlanContext) {
			this(thePlanContext, PlanVarInfo.builder());
		}

		public GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder) {
			this(thePlanContext, theBuilder, Collections.emptyMap());
		}

		GeneratePlan(final PlanContext thePlanContext, final PlanVarInfo.Builder theBuilder, final Map<String, Hint<?>> theHints) {
			super(theBuilder);
			mPlanContext = thePlanContext;
			// The expression builder gets this visitor so that variables in expressions use the
			// same variable table, and it wraps the context's function registry in a local
			// registry for FUNCTION definitions.
			mExprBuilder = new ExpressionBuilder(this, mPlanContext.get(Plans.FUNCTION_REGISTRY));
			mPreambleHints = theHints;
			mPreambleHints = mPreambleHints == null ? ImmutableMap.of() : mPreambleHints;
		}

		// should only be used with the hints stuff, be careful
		void setHints(Map<String, Hint<?>> theHints) {
			// Replaces the preamble hints; a null map becomes an empty one so later lookups never
			// see null.
			mPreambleHints = theHints == null ? ImmutableMap.of() : theHints;
		}
		public List<StoredFunctionDefinition> getLocalFunctions() {
			// Functions declared in the parsed text, in definition order.
			return mExprBuilder.mFunctionRegistry.getLocalFunctions();
		}

		/**
		 * Swaps in an empty scope builder and returns the previous one, which must be handed back
		 * to closeScope to restore nesting.
		 */
		public ScopeNode.ScopeNodeBuilder openScope() {
			ScopeNode.ScopeNodeBuilder oldScope = mScope;
			mScope = PlanNodes.scope();
			return oldScope;
		}

		/**
		 * Builds the current scope and restores the given builder, which may be null. An empty
		 * scope gets a singleton, so an empty group yields one empty solution instead of none. A
		 * scope wrapping a single node is unwrapped to that node.
		 */
		public PlanNode closeScope(final ScopeNode.ScopeNodeBuilder oldScope) {
			// Ensure there is a child
			if (Iterables.isEmpty(mScope.getAllNodes())){
				mScope.join(PlanNodes.singleton());
			}
			// Construct the scope
			ScopeNode scope = mScope.build();
			// Reset the scope for lower level
			mScope = oldScope;
			return PlanNodes.nodeOrScopeUnwrapped(scope);
		}

		/**
		 * With a preceding plan the new node is joined to it in a fresh scope, for example an
		 * earlier triple block followed by a UNION. With no preceding plan the node stands alone,
		 * because the caller's scope folds it in later.
		 */
		private PlanNode joinIfNecessary(Object child, PlanNode node) {
			if (child == null) {
				return node; // top level, already a scope, no join when folded
			} else {
				return PlanNodes.scope().join((PlanNode)child).join(node).build(); // lower level calls
			}
		}

		/**
		 * The terminator, when present, is counted among the children, so the loop stops one short
		 * of the child count. The terminator is then visited last with the scope's plan as its
		 * data, letting it wrap or join everything before it. Children visited in the loop add
		 * themselves to mScope, and their return values are discarded.
		 */
		@Override
		public PlanNode visit(ASTScope node, Object child) throws VisitorException {
			// We should create a sub-scope, and attempt to fold
			final ScopeNode.ScopeNodeBuilder oldScope = openScope();

			// add any preceding child nodes that we might have to the new scope
			if (child != null) {
				mScope.join((PlanNode)child);
			}
			// visit the children in the scope
			int numChildren = node.jjtGetNumChildren();
			if (node.terminator != null) numChildren--;
			for (int i = 0; i < numChildren; i++) {
				node.jjtGetChild(i).jjtAccept(this, NO_DATA);
			}

			final PlanNode childPlan = closeScope(oldScope);
			if (node.terminator != null) {
				return (PlanNode) node.terminator.jjtAccept(this, childPlan);
			}
			return childPlan;
		}

		/**
		 * Each group gets its own filter list and scope hints, restored at the end so sibling and
		 * enclosing groups keep theirs. Filters are applied in source order, each wrapping the
		 * previous result, so FILTER(a) FILTER(b) gives filter(b, filter(a, node)). Hints wrap
		 * outside the filters. The group is finally joined to any preceding plan.
		 */
		@Override
		public PlanNode visit(ASTGraphPatternGroup node, Object child) throws VisitorException {

			// an empty group yields the child, or a singleton at the top level
			if (node.jjtGetNumChildren() == 0) {
				return child == null ? PlanNodes.singleton() : (PlanNode)child;
			}

			Map<String, Hint<?>> oldScopeHints = mScopeHints;
			List<Expression> oldFilters = mFilters;
			mFilters = new ArrayList<>();
			mScopeHints = collectHints(node.jjtGetChildren(), null);
			// Some hints need to make sure that a variable matches some constraint
			final PlanVarInfo.Builder varInfoBuilder = getVarInfoBuilder();
			// Variables named by the equality-as-identity hint are registered before the children
			// are planned.
			markVarsWithEqualityAsIdentity(mScopeHints, varInfoBuilder);

			PlanNode currentNode = PlanNodes.nodeOrScopeUnwrapped((PlanNode)node.childrenAccept(this, null));

			for (Expression expr : mFilters) {
				currentNode = PlanNodes.filter(expr, currentNode);
			}

			if (mScopeHints != null && !mScopeHints.isEmpty()) {
				currentNode = PlanNodes.hint(currentNode, mScopeHints);
			}

			mFilters = oldFilters;
			mScopeHints = oldScopeHints;
			// join if needed
			return joinIfNecessary(child, currentNode);
		}

        /**
         * The graph term becomes the context of every scan created inside the block; the enclosing
         * context is restored afterwards. With a variable graph, parts of the inner plan that do
         * not bind that variable are joined with a scan listing the contexts, so the variable is
         * bound in every solution. A preceding plan is required.
         */
        @Override
        public PlanNode visit(final ASTGraphGraphPattern node, final Object child) throws VisitorException {

            QueryTerm parentContext = mCurrentContext;
            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            PlanNode planNode = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            if (mCurrentContext.isVariable()) {
                planNode = injectContextJoins(planNode, (Variable) mCurrentContext);
            }

            final PlanNode planNodeFinal = planNode;
            // A value that is an error leaves graphId null, which makes the service routing below
            // fall through to the ordinary scope.
            final Resource graphId = mCurrentContext.getValue().isError() ? null : (Resource) mCurrentContext.getValue().value();

            final Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);
            // The block becomes an internal service call only if the graph is an IRI, the block is
            // not already inside SERVICE, the IRI names an internal service, and the service
            // registry can evaluate it with READ access. Otherwise the block is planned as a scope
            // with the graph as its context.
            planNode = Optional.ofNullable(graphId)
                               .filter(graph -> graph instanceof IRI)
                               .map(graph -> (IRI) graph)
                               .filter(graph -> !mInServiceBlock)
                               //the graph var is an IRI ref to the internal service and the same pattern within doesn't have a service request
                               .filter(ServiceRegistry::isInternalService)
                               .flatMap(iri -> mPlanContext.services().canEvaluate(iri, canReadSvc))
                               .map(svc -> PlanNodes.serviceOf(new LogicalServiceQuery(svc, (IRI) graphId, planNodeFinal)))
                               .orElse(PlanNodes.scope().context(mCurrentContext).join(planNode).build());

            mCurrentContext = parentContext;

            Preconditions.checkNotNull(child);
            return joinIfNecessary(child, planNode);
        }

        /**
         * Walks the inner plan and joins a context scan wherever the context variable is not
         * bound. Empty nodes stay as they are, filters pass the walk down to their argument, and
         * joins and MINUS transform only their left side, since that side's solutions are the ones
         * kept. A scope with a different context is treated like a leaf. A scope whose nodes
         * already bind the variable is left alone; otherwise only its first child is transformed.
         */
        private PlanNode injectContextJoins(final PlanNode thePlanNode, final Variable theCurrentContext) {
            return TransformingPlanNodeVisitor.transform(thePlanNode, new TransformingPlanNodeVisitor() {
                @Override
                protected PlanNode defaultTransform(PlanNode theNode) {
                    return joinContextIfNecessary(theNode, theCurrentContext);
                }

                @Override
                protected PlanNode transform(EmptyNode theNode) {
                    return theNode;
                }

                @Override
                protected PlanNode transform(FilterPlanNode theNode) {
                    return unaryTransform(theNode);
                }

                @Override
                protected PlanNode transform(JoinPlanNode theNode) {
                    PlanNode aLeft = transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                            ? theNode.toBuilder().left(aLeft).build()
                            : theNode;
                }

                @Override
                protected PlanNode transform(MinusPlanNode theNode) {
                    PlanNode aLeft = transform(theNode.getLeft(), this);

                    return aLeft != theNode.getLeft()
                            ? theNode.toBuilder().left(aLeft).build()
                            : theNode;
                }

                @Override
                protected PlanNode transform(ScopeNode theScope) {
                    // a scope with another context is handled like any other node
                    if (theScope.getContext() != null && !theCurrentContext.equals(theScope.getContext())) {
                        return defaultTransform(theScope);
                    }

                    // nothing to do if a node of the scope already binds the context variable
                    if (Streams.stream(theScope.getAllNodes()).anyMatch(n -> bindsContextVar(n, theCurrentContext))) {
                        return theScope;
                    }

                    // otherwise only the first child of the scope is transformed
                    Iterable<PlanNode> aChildren = theScope.toBuilder().getAllNodes();
                    ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();

                    boolean aFirst = true;

                    for (PlanNode aChild : aChildren) {
                        aBuilder = aBuilder.join(aFirst ? transform(aChild, this) : aChild);
                        aFirst = false;
                    }

                    return aBuilder.build();
                }
            });
        }

        /**
         * Scans every statement with anonymous subject, predicate and object, using the context
         * index order, and keeps distinct results, so it yields one row per context value.
         */
        private PlanNode contextScan(Variable theContextVar) {
            return PlanNodes.distinct(PlanNodes.scan().bgp(createAnonVariable(), createAnonVariable(), createAnonVariable(), theContextVar)
                                  .order(IndexOrder.C)
                                  .build());
        }

        private PlanNode joinContextIfNecessary(PlanNode theNode, Variable theContext) {
            if (bindsContextVar(theNode, theContext))
                return theNode;
            return PlanNodes.scopeOf(theNode, contextScan(theContext));
        }

        /**
         * The variable must be both a context variable of the node and assured by it; a node that
         * binds it only optionally still gets a context scan.
         */
        private boolean bindsContextVar(PlanNode theNode, Variable theContextVar) {
            return theNode.getContextVars().contains(theContextVar.getName()) && theNode.getAssuredVars().contains(theContextVar.getName());
        }

        @Override
        public Void visit(final ASTTriplesSameSubjectPath node, final Object nothing) throws VisitorException {
            // Adds its patterns to the current scope builder rather than returning a node.
            handleTriplesBlock(node);
            return null;
        }

        @Override
        public PlanNode visit(final ASTTriplesSameSubject node, final Object nothing) throws VisitorException {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("ASTTriplesSameSubject node:\n{}", node.dump(""));
            }

            // The previous builder returned by openScope is dropped, and closeScope(null) leaves
            // no current scope afterwards. The triples therefore come back as a standalone node,
            // for callers such as gatherChildren to collect.
            openScope();
            handleTriplesBlock(node);
            return closeScope(null);
        }

        /**
         * A GRAPH block inside an update template: child 0 sets the context for the remaining
         * children, and the previous context is restored even when planning fails.
         */
        @Override
        public PlanNode visit(final ASTQuadsNotTriples node, final Object nothing) throws VisitorException {
            final QueryTerm oldContext = mCurrentContext;

            mCurrentContext = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);

            try {
                return gatherChildren(node, 1);
            }
            finally {
                mCurrentContext = oldContext;
            }
        }

        /**
         * Child 0 yields the shared subject; every later child is a property list visited with
         * that subject as its data.
         */
        private Void handleTriplesBlock(final SimpleNode node) throws VisitorException {
            final Object childResult = node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm aSubj = (QueryTerm) childResult;
            for (int i = 1; i < node.jjtGetNumChildren(); ++i) {
                node.jjtGetChild(i).jjtAccept(this, aSubj);
            }
            return null;
        }

        /**
         * Walks the chain of property lists linked by getNextPropertyList. With edge properties,
         * the single link predicate and object are turned into an embedded statement variable,
         * which becomes the subject of the edge list. A predicate in the hint namespace yields a
         * scope hint instead of a pattern. Otherwise each object produces the path's plan node,
         * joined into the current scope.
         */
        @Override
        public Void visit(ASTPropertyListPath node, Object subject) throws VisitorException {
            // TRIPLE PATTERN
            while (node != null) {
                // A property list needs at least a verb and an object list.
                if (node.jjtGetNumChildren() < 2) {
                    throw new VisitorException();
                }
                final QueryTerm subj = (QueryTerm) subject;
                PropertyPath predicatePath;

                if (node.getVerb() instanceof ASTVar) {
                    // CONNECTED TO VERB
                    final QueryTerm aPred = visit((ASTVar) node.getVerb(), NO_DATA);
                    predicatePath = new PropertyPath.LinkPath(aPred, mCurrentContext, getVarInfoBuilder());
                }
                else {
                    // VISIT THE PATH NODE
                    predicatePath = (PropertyPath) node.getVerb().jjtAccept(this, null);
                }
                // VISIT THE OBJECTS
                final List<QueryTerm> objects = visit(node.getObjectList(), NO_DATA);

                final ASTPropertyListPath edgeProperties = node.getEdgePropertyList();
                if (edgeProperties != null) {
                    // handle edge properties
                    if (subj.isConstant() && subj.getValue().value() instanceof Statement) {
                        throw new QueryParseException("Nested edge properties are not allowed");
                    }

                    if (!(predicatePath instanceof PropertyPath.LinkPath)) {
                        throw new QueryParseException("Edge properties are not allowed with property paths");
                    }

                    if (objects.size() > 1) {
                        throw new QueryParseException("Edge properties are not allowed with multiple objects");
                    }

                    final QueryTerm pred = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                    final QueryTerm obj = objects.get(0);

                    // create a reference to the embedded statement and visit the edge properties
                    final Variable statementVar = createEmbeddedStatement(subj, pred, obj);
                    edgeProperties.jjtAccept(this, statementVar);
                }
                else {
                    Hint<?> hint = null;
                    // Hint detection only applies to a plain link predicate, and only the first
                    // object's lexical form is used as the hint value; any further objects are
                    // ignored.
                    if (predicatePath instanceof PropertyPath.LinkPath) {
                        final QueryTerm predicate = ((PropertyPath.LinkPath) predicatePath).getPredicate();
                        RegisteredHint<?> regHint = getHint(predicate);
                        if (regHint != null) {
                            QueryTerm object = objects.get(0);
                            hint = regHint.create(Value.lex(object.getValue().value()));
                        }
                    }
                    if (hint != null) {
                        // The hint goes into the current scope's hint map, created lazily, and the
                        // enclosing group later wraps its plan with it. No scan is produced for a
                        // hint triple.
                        mScopeHints = mScopeHints == null ? Maps.newHashMapWithExpectedSize(2) : mScopeHints;
                        mScopeHints.put(hint.name(), hint);
                    }
                    else {
                        objects.stream()
                               .map(o -> predicatePath.toNode(subj, o, mCurrentContext))
                               .forEach(mScope::join);
                    }
                }
                node = node.getNextPropertyList();
            }
            return null;
        }

        /**
         * Returns null for variables, for non-IRI predicates and for IRIs outside the hint
         * namespace. For example, "tag:drasator:api:hint:foo" is looked up as "foo".
         */
        private RegisteredHint<?> getHint(final QueryTerm predicate) {
            // The hint name is whatever follows the namespace prefix; the registry decides whether
            // that name exists.
            if (!(predicate.isVariable()) && predicate.getValue().value() instanceof IRI) {
                String iri = predicate.getValue().stringValue();
                if (iri.startsWith("tag:drasator:api:hint:")) {
                    return Hints.get(iri.substring("tag:drasator:api:hint:".length()));
                }
                else {
                    return null;
                }
            }
            else {
                return null;
            }
        }

        /**
         * Create a bind plan node that binds the given variable to the embedded statement
         * <code>(subject, predicate, object)</code>, which is scanned in the current context.
         *
         * If there is no current context and {@link #mEmbeddedScans} is <code>true</code>, a new context variable is
         * generated and the scan uses the default scope.
         *
         * @param subject           the subject
         * @param predicate         the predicate
         * @param object            the object
         * @param statementIdVarId          statement variable id
         *
         * @return the bind node.
         */
        private BindPlanNode createBindNodeForEmbeddedStatement(final QueryTerm subject,
                                                                final QueryTerm predicate,
                                                                final QueryTerm object,
                                                                final int statementIdVarId) {

            // A fresh context variable is generated only when no graph is in effect and embedded
            // scans are enabled. CONSTRUCT templates and update clauses turn embedded scans off,
            // so their embedded scans keep a null context and no default scope.
            boolean genContext = mCurrentContext == null && mEmbeddedScans;
            QueryTerm context = genContext ? mExprBuilder.mVarBuilder.getVarInfoBuilder().getNewVariable() : mCurrentContext;

            //create an embedded scan node
            ScanNode embeddedScan = PlanNodes.scan().subject(subject)
                                          .predicate(predicate)
                                          .object(object)
                                          .context(context)
                                          .scope(genContext ? QueryDataset.Scope.Default : null)
                                          .build();

            // The bound statement is built from the same four terms as the scan, and the scan is
            // the bind's argument, so the variable is bound only for statements that actually
            // match.
            GetStatement statement = Expressions.getStatement(subject, predicate, object, context);
            return PlanNodes.bind().bindTo(statementIdVarId, statement)
                         .arg(embeddedScan)
                         .build();
        }

        /**
         * Creates a fresh variable for the statement, joins the bind node that sets it into the
         * current scope, and returns the variable so it can be used as a subject or object.
         */
        private Variable createEmbeddedStatement(final QueryTerm subject, final QueryTerm predicate, final QueryTerm object) {

            Variable statementIdVar = mExprBuilder.mVarBuilder.getVarInfoBuilder().getNewVariable();
            BindPlanNode bindNode = createBindNodeForEmbeddedStatement(subject,
                                                                       predicate,
                                                                       object,
                                                                       statementIdVar.getName());
            mScope.join(bindNode);

            return statementIdVar;
        }

        @Override
        public Void visit(final ASTPropertyList node, final Object subject) throws VisitorException {
            QueryTerm aPred = (QueryTerm) node.getVerb().jjtAccept(this, NO_DATA);
            List<QueryTerm> aList = visit(node.getObjectList(), NO_DATA);
            QueryTerm subj = (QueryTerm) subject;
            // Plain property lists add scans directly with addScan, one per object, all sharing
            // the subject and the current context.
            aList.stream().map(o -> PlanNodes.scan(subj, aPred, o, mCurrentContext)).forEach(mScope::addScan);
            
            ASTPropertyList aPropList = node.getNextPropertyList();

            // The next list in the chain is handled by recursion with the same subject.
            if (aPropList != null) {
                visit(aPropList, subject);
            }
            return null;
        }

        @Override
        public QueryTerm visit(final ASTBlankNodePropertyList node, final Object nothing) throws VisitorException {
            // The subject variable takes the name the blank node processor gave this node and is
            // marked anonymous, so projections of CONSTRUCT templates turn it into a new blank
            // node.
            QueryTerm aSubj = createVariable(node.getVarName());
            getVarInfoBuilder().markAsAnonymous(aSubj.getName());
            node.jjtGetChild(0).jjtAccept(this, aSubj);
            return aSubj;
        }

        @Override
        public List<QueryTerm> visit(final ASTObjectList node, final Object nothing) throws VisitorException {
            return node.jjtGetChildren().stream()
                        .map(c -> (QueryTerm) c.jjtAccept(this, NO_DATA))
                        .collect(Collectors.toList());
        }

        @Override
        public PlanNode visit(final ASTInlineData node, final Object data) throws VisitorException {
            return values(node, data);
        }

        @Override
        public PlanNode visit(final ASTBindingsClause node, final Object data) throws VisitorException {
            return values(node, data);
        }

        /**
         * VALUES with no children is an empty node, which yields no solutions. Otherwise the
         * header variables are resolved to ids first, and each row is checked and built against
         * that id list; the table is joined to any preceding plan. For example, VALUES (?x ?y) {
         * (1 2) (UNDEF 3) } gives two rows, the second binding only ?y.
         */
        private PlanNode values(final SimpleNode node, final Object child) throws VisitorException {
            if (node.jjtGetNumChildren() == 0) {
                return PlanNodes.empty();
            }
            else {
                List<ASTVar> aVarNodes = node.jjtGetChildren(ASTVar.class);
                List<ASTBindingSet> aBindingNodes = node.jjtGetChildren(ASTBindingSet.class);
                List<Integer> aVars = Lists.newArrayListWithExpectedSize(aVarNodes.size());
                List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayListWithExpectedSize(aBindingNodes.size());

                for (ASTVar aVar : aVarNodes) {
                    aVars.add(visit(aVar, NO_DATA).getName());
                }

                for (ASTBindingSet aBindingSet : aBindingNodes) {
                    aBindings.add(visit(aBindingSet, aVars));
                }

                ValuesPlanNode values = PlanNodes.values().setBindings(aVars, aBindings).build();

                return joinIfNecessary(child, values);
            }
        }

        @Override
        public ValuesPlanNode.Bindings visit(final ASTBindingSet node, final Object data) throws VisitorException {
            @SuppressWarnings("unchecked")
            final List<Integer> aVars = (List<Integer>) data;

            int aSize = node.jjtGetNumChildren();

            // Every row must have exactly one entry per header variable.
            if (aSize != aVars.size()) {
                throw new QueryParseException("size of ASTBindingSet does not match size of VALUES");
            }

            PlanNodes.BindingsBuilder aBuilder = PlanNodes.bindingsBuilder();

            for (int i = 0; i < aSize; i++) {
                Expression aExpr = (Expression)node.jjtGetChild(i).jjtAccept(this, NO_DATA);
                // UNDEF comes back as null and simply leaves that variable out of the row. Any
                // non-constant expression is rejected.
                if (aExpr != null)
                    if (aExpr instanceof Constant)
                        aBuilder.add(aVars.get(i), ((Constant)aExpr).getValue().value());
                    else
                        throw new QueryParseException("Only constants can be in the VALUES clause");
            }

            return aBuilder.build();
        }

        @Override
        public Expression visit(final ASTBindingValue node, final Object data) throws VisitorException {
            // A binding value without children is UNDEF, reported as null to the row builder.
            if (node.jjtGetNumChildren() > 0) {
                return mExprBuilder.toExpression(node.jjtGetChild(0));
            }
            else {
                // UNDEF result
                return null;
            }
        }

        /**
         * Builds a left outer join with the preceding plan on the left. The optional group's
         * children are planned directly, not through the group visit, so FILTERs inside the
         * OPTIONAL become the join's constraint (ANDed, for example FILTER(a) FILTER(b) gives a &&
         * b) and see both sides. The group's hints wrap only the right side. Filter and hint state
         * is restored afterwards.
         */
        @Override
        public PlanNode visit(final ASTOptionalGraphPattern node, final Object child) throws VisitorException {
            Preconditions.checkNotNull(child);

            final PlanNode childPlan = child == null ? PlanNodes.singleton() : (PlanNode) child;
            final JoinPlanNode.JoinNodeBuilder outerJoinBuilder = PlanNodes.join().leftOuter().left(childPlan);
            final ASTGraphPatternGroup ggp = (ASTGraphPatternGroup) node.jjtGetChild(ASTGraphPatternGroup.class);

            final List<Expression> oldFilters = mFilters;
            final Map<String, Hint<?>> oldHints = mScopeHints;

            mFilters = new ArrayList<>();
            mScopeHints = collectHints(ggp.jjtGetChildren(), null);
            markVarsWithEqualityAsIdentity(mScopeHints, getVarInfoBuilder());

            PlanNode aRight = (PlanNode) ggp.childrenAccept(this, null);
            // An empty optional group becomes a singleton on the right.
            aRight = aRight == null ? PlanNodes.singleton() : aRight;

            if (mScopeHints != null && !mScopeHints.isEmpty()) {
                aRight = PlanNodes.hint(aRight, mScopeHints);
            }

            mFilters.stream().reduce(Expressions::and).ifPresent(outerJoinBuilder::constraint);
            PlanNode outerJoin = outerJoinBuilder.right(aRight).build();

            mFilters = oldFilters;
            mScopeHints = oldHints;
            return outerJoin;
        }

		/**
		 * Each variable name listed by the equality-as-identity hint is registered, created if
		 * unseen, and recorded in the variable table. A missing hint gives an empty array.
		 */
		private void markVarsWithEqualityAsIdentity(final Map<String, Hint<?>> theHints, PlanVarInfo.Builder theVarInfoBuilder) {
			if (theHints != null) {
			    for(String aEqIdVar : Hints.getHintValue(theHints, CoreHints.EQUALITY_IDENTITY, new String[0])) {
			        theVarInfoBuilder.addToEqualityAsIdentityVars(getVariableId(aEqIdVar));
			    }   
			}
		}

        @Override
        public PlanNode visit(final ASTUnionGraphPattern node, final Object child) throws VisitorException {
            // Both branches are planned without the preceding plan; the union is joined to it
            // afterwards.
            PlanNode aLeft = (PlanNode) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            PlanNode aRight = (PlanNode) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

            UnionPlanNode union = PlanNodes.union(aLeft, aRight);

            return joinIfNecessary(child, union);
        }

        /**
         * The preceding plan is required and becomes the left side. The right side is planned on
         * its own, with no data.
         */
        @Override
        public MinusPlanNode visit(final ASTMinusGraphPattern node, final Object child) throws VisitorException {
            Preconditions.checkNotNull(child);

            PlanNode rightSide = (PlanNode)node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            return PlanNodes.minus().left((PlanNode)child)
                          .right(rightSide)
                          .build();
        }

		/**
		 * Extract basic information about the function, including name and any parameters (if provided).
		 */
		@Override
		public StoredFunctionDefinition visit(final ASTFunctionDefinition theNode, final Object noData) throws VisitorException {
			// Child 0 is the call form holding the name and parameters; child 1 is the body. An
			// unprefixed name is expanded with a fixed IRI prefix.
			final Node aFunctionCall = theNode.jjtGetChild(0);
			final Node aFunctionName = aFunctionCall.jjtGetChild(0);
			final String aIRI = aFunctionName instanceof ASTUnprefixedFunctionName
			                    ? "http://api.drasator.com/" + ((ASTUnprefixedFunctionName) aFunctionName).getFunctionName()
			                    : ((ASTIRI) aFunctionName).getValue();

			// Only check for an existing function by name.
			if (mExprBuilder.mFunctionRegistry.get(aIRI) != null) {
				throw new FunctionExistsException("A function with this name already exists: " + aIRI);
			}

			List<Variable> aParameters = Lists.newArrayList();
			List<String> aParameterNames = Lists.newArrayList();

			// Every parameter must be a variable; its name is kept for the stored definition's
			// text.
			for (int i = 1; i < aFunctionCall.jjtGetNumChildren(); i++) {
				Variable aVar = (Variable) mExprBuilder.toExpression(aFunctionCall.jjtGetChild(i));
				aParameters.add(aVar);
				aParameterNames.add(getVarInfoBuilder().getName(aVar.getName()));
			}

			final Node aFuncExpr = theNode.jjtGetChild(1);
			final Expression aExpr = (Expression) aFuncExpr.jjtAccept(mExprBuilder, NO_DATA);
			final String aExprString = String.format("FUNCTION %s {\n   %s\n}\n", new ASTSPARQLRenderer().render(theNode.jjtGetChild(0)),
			                                        SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr, mExprBuilder.mFunctionRegistry));
			final List<String> aNames = Lists.newArrayList();
			// The local name is registered as an extra alias only when it is not empty and does
			// not already resolve to a function. For example, for an IRI ending in /double the
			// names are double and the full IRI, unless double already exists, in which case only
			// the full IRI is used.
			final String aLocalName = Values.iri(aIRI).localName();
			if (aLocalName.length() > 0 && mExprBuilder.mFunctionRegistry.get(aLocalName) == null) {
				aNames.add(aLocalName);
			}
			aNames.add(aIRI);
			StoredFunctionDefinition aDefn = new StoredFunctionDefinition(aNames, aParameters, aParameterNames, aExpr, aExprString);
			// The local registry lowercases every name, so later calls match case-insensitively.
			mExprBuilder.mFunctionRegistry.add(aDefn);
			return aDefn;
		}

		@Override
		public Void visit(final ASTConstraint node, final Object noData) throws VisitorException {
			Expression aExpr = null;
			// Several constraint children are ANDed left to right.
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				final Expression aChildExpr = (Expression) node.jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);
				aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
			}

			if (aExpr != null) {
				aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));
			}
			// The filter goes into the enclosing group's list (or the OPTIONAL's constraint list)
			// and is applied when that group is finished.
			mFilters.add(aExpr);
			return null;
		}

		/**
		 * Marks every variable an expression mentions as used in the variable table.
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
		 * Moves aggregates used in ORDER BY into a group. For each condition the first aggregate
		 * found is replaced by a fresh variable, which the group computes. For example, ORDER BY
		 * DESC(COUNT(?x)) becomes ORDER BY DESC(?t) with ?t = COUNT(?x), and COUNT(?x)+1 becomes
		 * ?t+1 through the parent's argument. An existing group in the child is reused and
		 * replaced in the tree; otherwise a new group wraps the child.
		 */
		OrderPlanNode applyOrder(final ASTOrderClause theNode, PlanNode child) throws VisitorException {
			final List<OrderBy> aConditions = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());
			GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
			GroupPlanNode aGroupNode = null;
			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				final OrderBy aClause = (OrderBy) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA);
				final FindResult<Expression> aResult = Expressions.find(aClause.getExpression(), Aggregate.class::isInstance);
				if (aResult.isFound()) {
					final Aggregate aAgg = (Aggregate) aResult.get();
					final Variable aAuxVar = getNewVariable();
					final Expression aExpr;
					// With no parent the aggregate was the whole condition, so the condition
					// becomes the variable itself.
					if (aResult.getParent() == null) {
						aExpr = aAuxVar;
					}
					else {
						aResult.getParent().replaceArg(aResult.get(), aAuxVar);
						aExpr = aClause.getExpression();
					}

					if (aGroupBuilder == null) {
						final Optional<PlanNode> aGroupNodeOptional = PlanNodes.find(child, GroupPlanNode.class::isInstance);
						if (aGroupNodeOptional.isPresent()) {
							aGroupNode = (GroupPlanNode) aGroupNodeOptional.get();
							aGroupBuilder = aGroupNode.toBuilder();
						}
						else {
							aGroupBuilder = PlanNodes.group().arg(child);
						}
					}
					aGroupBuilder.withAggregate(aAuxVar.getName(), aAgg);
					// The sort direction of the original condition is kept.
					aConditions.add(aClause.isAscending() ? OrderBy.asc(aExpr) : OrderBy.desc(aExpr));
				}
				else {
					aConditions.add(aClause);
				}
			}
			if (aGroupNode != null) {
				child = ReplacePlanNode.replace(child, aGroupNode, aGroupBuilder.build());
			}
			else if (aGroupBuilder != null) {
				child = aGroupBuilder.build();
			}

			return PlanNodes.order().orderBy(aConditions).arg(child).build();
		}

		@Override
		public OrderBy visit(final ASTOrderCondition theNode, final Object noData) throws VisitorException {
			final Expression aExpression = mExprBuilder.toExpression(theNode.jjtGetChild(0));
			return theNode.isAscending() ? OrderBy.asc(aExpression) : OrderBy.desc(aExpression);
		}

		/**
		 * BIND(<<s p o>> AS ?v) binds ?v to the embedded statement scanned in the current context.
		 * Any other BIND goes through buildForBinder. In both forms the target must not already be
		 * a variable of the preceding plan.
		 */
		@Override
		public PlanNode visit(final ASTBind theNode, final Object child) throws VisitorException {
			final Node leftChild = theNode.jjtGetChild(0);
			if (leftChild instanceof ASTEmbeddedTriplePattern) {
				final QueryTerm var = (QueryTerm) theNode.jjtGetChild(1).jjtAccept(this, NO_DATA);
				int varName = var.getName();

				final BindPlanNode bindNode = createBindNodeForEmbeddedStatement(
						(QueryTerm) leftChild.jjtGetChild(0).jjtAccept(this, NO_DATA),
						(QueryTerm) leftChild.jjtGetChild(1).jjtAccept(this, NO_DATA),
						(QueryTerm) leftChild.jjtGetChild(2).jjtAccept(this, NO_DATA),
						varName);

				final PlanNode childResult = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

				if (childResult.getAllVars().contains(varName)) {
					throw new QueryParseException("Variable cannot be bound when already in-scope: " +
					                              getVarInfoBuilder().getName(varName) +
					                              " in expression " +
					                              SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(),
					                                                                      (Expression) bindNode.getBindings().values().iterator().next()));
				}

				getVarInfoBuilder().markAsUsed(varName);

				return joinIfNecessary(child, bindNode);
			}
			else {
				return buildForBinder(theNode, child, (var, expr) -> PlanNodes.bind().bindTo(var, expr));
			}
		}

		@Override
		public UnnestPlanNode visit(ASTUnnest node, Object child) throws VisitorException {
			return buildForBinder(node, child, (var, expr) -> PlanNodes.unnest().unnest(var, expr));
		}

		/**
		 * Shared by BIND and UNNEST. Child 0 is the expression, child 1 the target variable, and
		 * the preceding plan becomes the new node's argument, so the node wraps everything before
		 * it in the group. For example, { ?s ?p ?o BIND(1 AS ?o) } is rejected because ?o is
		 * already in scope.
		 */
		private <T extends UnaryPlanNode> T buildForBinder(SimpleNode node, Object child, BiFunction<Integer, Expression, UnaryPlanNodeBuilder<T>> toBuilder) {
			Preconditions.checkNotNull(child);

			PlanNode childScope = PlanNodes.nodeOrScopeUnwrapped((PlanNode) child);

			final Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(0));
			aExpr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));
			final QueryTerm aVar = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);

			if (childScope.getAllVars().contains(aVar.getName())) {
				throw new QueryParseException("Variable cannot be bound when already in-scope: " +
				                              getVarInfoBuilder().getName(aVar.getName()) +
				                              " in expression " +
				                              SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(getVarInfo(), aExpr));
			}

			getVarInfoBuilder().markAsUsed(aVar.getName());

			return (T) toBuilder.apply(aVar.getName(), aExpr)
			                    .arg(childScope)
			                    .build();
		}


		/**
		 * The body is planned first with the service flag set (and restored in finally), so GRAPH
		 * blocks inside it are not rerouted. A constant service IRI must be evaluable with READ
		 * access, or IllegalArgumentException is thrown. A variable service yields a query that
		 * resolves each IRI through the same access check.
		 */
		public Object visit(ASTServiceGraphPattern theNode, Object child) throws VisitorException {
			final boolean remainInServiceBlock = mInServiceBlock;

			final PlanNode aBody;
			try {
				mInServiceBlock = true;
				aBody = (PlanNode) theNode.jjtGetChild(1).jjtAccept(this, NO_DATA);
			} finally {
				mInServiceBlock = remainInServiceBlock;
			}

			final QueryTerm aServiceTerm = (QueryTerm) mExprBuilder.toExpression(theNode.jjtGetChild(0));

			final PlanNode serviceNode;

			Predicate<IRI> canReadSvc = i -> mPlanContext.filter().canAccess(ActionType.READ, i);

			if (aServiceTerm.isConstant()) {
				final IRI aServiceIri = (IRI) aServiceTerm.getValue().value();
				final Service svc = mPlanContext.services()
												.canEvaluate(aServiceIri, canReadSvc)
				                                .orElseThrow(() -> new IllegalArgumentException("Invalid service IRI"));
				serviceNode = PlanNodes.service().silent(theNode.isSilent())
				                       .query(new LogicalServiceQuery(svc, aServiceIri, aBody))
				                       .build();
			} else {
				serviceNode = PlanNodes.service().silent(theNode.isSilent())
				                       .query(Services.varServiceQuery(iri -> mPlanContext.services().canEvaluate(iri, canReadSvc), aBody, aServiceTerm.getName()))
				                       .build();
			}

			Preconditions.checkNotNull(child);
			return joinIfNecessary(child, serviceNode);
		}

		@Override
		public PropertyPath visit(final ASTPathAlternative theNode, final Object data) throws VisitorException {
			final int aNumAlts = theNode.jjtGetNumChildren();
			// A single alternative is just that path, without an Alt wrapper.
			if (aNumAlts == 1) {
				return (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				aPaths.add((PropertyPath) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA));
			}
			return new PropertyPath.Alt(aPaths, mCurrentContext, getVarInfoBuilder());
		}

		/**
		 * The modifier comes from the bounds: a lower bound of 0 with upper 1 is ZeroOrOne (?),
		 * any other lower-bound-0 case is ZeroOrMore (*), and any other lower bound is OneOrMore
		 * (+). With path contexts enabled, a modified element without a graph gets a fresh context
		 * variable while it is built; the previous context is restored before returning.
		 */
		@Override
		public PropertyPath visit(final ASTPathElt theNode, final Object data) throws VisitorException {
			PropertyPath.PathMod aMod = null;
			final QueryTerm aContext = mCurrentContext;

			if (theNode.getPathMod() != null) {
				aMod = theNode.getPathMod().getLowerBound() == 0L
				       ? (theNode.getPathMod().getUpperBound() == 1L
				          ? PropertyPath.PathMod.ZeroOrOne
				          : PropertyPath.PathMod.ZeroOrMore)
				       : PropertyPath.PathMod.OneOrMore;

				if (mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					mCurrentContext = MoreObjects.firstNonNull(mCurrentContext, getNewVariable());
				}
			}

			final PropertyPath aPath;

			if (theNode.jjtGetChild(0) instanceof ASTIRI) {
				aPath = new PropertyPath.LinkPath((QueryTerm) mExprBuilder.toExpression(theNode.jjtGetChild(0)), mCurrentContext, getVarInfoBuilder());
			}
			else {
				aPath = (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
			}

			aPath.mod(aMod)
			     .inverse(theNode.isInverse());

			mCurrentContext = aContext;

			return aPath;
		}

		/**
		 * Each member supplies a constant predicate and its own inverse flag, and the members are
		 * collected into one negated set.
		 */
		@Override
		public PropertyPath.NegatedPropertySet visit(final ASTPathNegatedPropertySet theNode, final Object noData) throws VisitorException {
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				final ASTPathOneInPropertySet aPropSet = (ASTPathOneInPropertySet) theNode.jjtGetChild(i);
				aProps.add(new PropertyPath.LinkPath((Constant) aPropSet.jjtGetChild(0).jjtAccept(this, NO_DATA),
				                                     aPropSet.isInverse(),
				                                     mCurrentContext,
				                                     getVarInfoBuilder()));
			}
			return new PropertyPath.NegatedPropertySet(aProps, mCurrentContext, getVarInfoBuilder());
		}

		/**
		 * A single member visited on its own becomes a negated set of its children, inverted as a
		 * whole by the member's flag.
		 */
		public Object visit(final ASTPathOneInPropertySet theNode, final Object noData) throws VisitorException {
			final List<PropertyPath.LinkPath> aProps = Lists.newArrayListWithExpectedSize(theNode.jjtGetNumChildren());

			for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
				aProps.add(new PropertyPath.LinkPath((Constant) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA),
				                                     theNode.isInverse(),
				                                     mCurrentContext,
				                                     getVarInfoBuilder()));
			}

			return new PropertyPath.NegatedPropertySet(aProps, mCurrentContext, getVarInfoBuilder()).inverse(theNode.isInverse());
		}

		/**
		 * A sequence of two or more steps becomes a Seq. With path contexts enabled and no graph,
		 * all steps share one fresh context variable. A single step is returned as is unless it is
		 * inverse or modified; then it is wrapped as a one-element Seq, for example ^p becomes
		 * Seq([^p]).
		 */
		@Override
		public PropertyPath visit(final ASTPathSequence theNode, final Object data) throws VisitorException {
			int aLen = theNode.jjtGetNumChildren();
			if (aLen > 1) {
				QueryTerm aOldContext = mCurrentContext;
				if (mCurrentContext == null && mPlanContext.is(Plans.PROPERTY_PATH_CONTEXTS)) {
					mCurrentContext = getVarInfoBuilder().getNewVariable();
				}
				try {
					final List<PropertyPath> aPaths = Lists.newArrayListWithCapacity(aLen);
					for (int i = 0; i < aLen; i++) {
						aPaths.add((PropertyPath) theNode.jjtGetChild(i).jjtAccept(this, NO_DATA));
					}
					return new PropertyPath.Seq(aPaths, mCurrentContext, getVarInfoBuilder());
				}
				finally {
					mCurrentContext = aOldContext;
				}
			}
			else {
				final PropertyPath aFirst = (PropertyPath) theNode.jjtGetChild(0).jjtAccept(this, NO_DATA);
				if (aFirst.isInverse() || aFirst.hasMod()) {
					return new PropertyPath.Seq(Collections.singletonList(aFirst), mCurrentContext, getVarInfoBuilder());
				}
				return aFirst;
			}
		}


		@Override
		public PlanNode visit(final ASTQueryContainer theNode, final Object noData) throws VisitorException {
			return (PlanNode) theNode.getQuery().jjtAccept(this, NO_DATA);
		}

		@Override
		public PlanNode visit(final ASTAskQuery theNode, final Object noData) throws VisitorException {
			// A null projection supplier marks the query as ASK for query().
			return query(theNode, null, NO_DATA);
		}

		@Override
		public PlanNode visit(final ASTConstructQuery theNode, final Object noData) throws VisitorException {
			// Registers subject, predicate, object and context as projected names before planning;
			// they are the output columns of graph results.
			addVariableNamesForGraphQuery();
			return query(theNode, theNode::getConstruct, NO_DATA);
		}

        /**
         * A DESCRIBE with a WHERE clause or explicit resources is planned normally. DESCRIBE *
         * without WHERE gets a WHERE clause built here, matching ?subject ?predicate ?object, and
         * wrapped in GRAPH ?context when the all-graphs flag is set. The clause is appended to the
         * tree node itself, then planned like any other.
         */
        @Override
        public PlanNode visit(ASTDescribeQuery node, Object theData) throws VisitorException {
            addVariableNamesForGraphQuery();
            if (node.getWhereClause() != null || !node.getDescribe().isWildcard()) {
                return query(node, node::getDescribe, NO_DATA);
            }

            ASTVar sVar = new ASTVar(64);
            sVar.setName("subject");
            ASTVar pVar = new ASTVar(64);
            pVar.setName("predicate");
            ASTVar oVar = new ASTVar(64);
            oVar.setName("object");
            Node triple;
            if (mPlanContext.is(Plans.QUERY_ALL_GRAPHS)) {
                ASTVar gVar = new ASTVar(64);
                gVar.setName("context");

                ASTObjectList objList = new ASTObjectList(52);
                objList.jjtAppendChild(oVar);
                ASTPropertyList propList = new ASTPropertyList(51);
                propList.jjtAppendChild(pVar);
                propList.jjtAppendChild(objList);
                ASTTriplesSameSubject triples = new ASTTriplesSameSubject(49);
                triples.jjtAppendChild(sVar);
                triples.jjtAppendChild(propList);
                ASTGraphGraphPattern trips = new ASTGraphGraphPattern(42);
                trips.jjtAppendChild(gVar);
                trips.jjtAppendChild(triples);
                triple = trips;
            }
            else {
                ASTObjectList objList = new ASTObjectList(52);
                objList.jjtAppendChild(oVar);
                ASTPropertyList propList = new ASTPropertyList(51);
                propList.jjtAppendChild(pVar);
                propList.jjtAppendChild(objList);
                ASTTriplesSameSubject triples = new ASTTriplesSameSubject(49);
                triples.jjtAppendChild(sVar);
                triples.jjtAppendChild(propList);
                triple = triples;
            }

            ASTGraphPatternGroup gpg = new ASTGraphPatternGroup(39);
            gpg.jjtAppendChild(triple);

            ASTWhereClause whereClause = new ASTWhereClause(27);
            whereClause.jjtAppendChild(gpg);

            node.jjtAppendChild(whereClause);

            return query(node, node::getDescribe, NO_DATA);
        }

        /**
         * Adds a group for aggregates in aliased SELECT expressions when needed, searching for an
         * existing group without entering subqueries. Aliases must be unique. A top-level
         * aggregate is added under its alias unless the existing group already computes that
         * alias. Aggregates nested in expressions get fresh variables. For example, SELECT
         * (COUNT(?x) AS ?c) without GROUP BY gets a new group with ?c = COUNT(?x) and no group
         * keys.
         */
        PlanNode insertImplicitGroups(ASTSelect node, PlanNode theArg) throws VisitorException {
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(theArg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            GroupPlanNode.GroupPlanNodeBuilder groupBuilder = null;
            Set<String> aliases = Sets.newHashSet();
            for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
                Node child = projElemNode.jjtGetChild(0);

                // check if expression uses aggregates without GROUP BY. If so, add an implicit group plan node.
                if (projElemNode.getAlias() != null) {
                    String alias = projElemNode.getAlias();
                    if (aliases.contains(alias)) {
                        throw new VisitorException("duplicate use of alias '" + alias + "' in projection.");
                    }
                    aliases.add(alias);

                    int targetName = getVariableId(alias);

                    // register the aliased var as a 'used' var in the query...
                    getVarInfoBuilder().markAsUsed(targetName);

                    // if this var is an aggregate, associate it with any innner args.
                    Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);
                    if (expr instanceof Aggregate) {
                        // Skipped when the existing group already aggregates this alias, unless a
                        // builder already exists and does not aggregate it.
                        if (group != null && group.getAggregates().keySet().contains(targetName) && (groupBuilder == null || groupBuilder.isAggregatedVar(targetName))) {
                            continue;
                        }
                        if (group == null && groupBuilder == null) {
                            groupBuilder = PlanNodes.group();
                        }
                        else if (groupBuilder == null) {
                            groupBuilder = group.toBuilder();
                        }
                        groupBuilder.withAggregate(targetName, (Aggregate) expr);
                    }

                    // if this expression _contains_ aggregates then we need to inject them into a 'group' or
                    // add to the existing 'group'. And, we need to re-write the projection expression to
                    // ensure we replace the inner aggregations with variable references for the aggregate key.
                    if (!expr.getArgs().isEmpty()) {
                        // use the group builder to determine the new aggregates to add. Combine with the group.
                        ExtractAggregatesFromProjectionExpression extractor = new ExtractAggregatesFromProjectionExpression(group, groupBuilder, getVarInfoBuilder());
                        extractor.extract(expr);

                        groupBuilder = extractor.aGroupBuilder;
                    }
                }
            }

            if (groupBuilder != null) {
                if (group != null) {
                    // The existing group is swapped in place through ReplacePlanNode; without one,
                    // a new group wraps the whole argument.
                    return ReplacePlanNode.replace(theArg, group, groupBuilder.arg(PlanNodes.empty()).build());
                }
                else {
                    return groupBuilder.arg(theArg).build();
                }
            }
            else {
                return theArg;
            }
        }

        /**
         * Builds the projection over the plan of group, having and order. Wildcards project every
         * variable of that plan. Aliased plain terms are projected as source to target; other
         * aliased non-aggregate expressions are computed by a bind; aggregates come from the group
         * under their alias. Unaliased variables are projected as themselves. With a group,
         * projected variables are checked against the group keys. DISTINCT or REDUCED wraps the
         * projection.
         */
        @Override
        public PlanNode visit(ASTSelect node, Object data) throws VisitorException {
            PlanNode arg = PlanNodes.nodeOrScopeUnwrapped((PlanNode) data);
            GroupPlanNode group = (GroupPlanNode) PlanNodes.find(arg, PlanNodes.is(GroupPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);
            OrderPlanNode order = (OrderPlanNode) PlanNodes.find(arg, PlanNodes.is(OrderPlanNode.class), NO_SUBQUERY_TRAVERSAL).orElse(null);

            ImmutableList.Builder<ProjectionExpression> builder = new ImmutableList.Builder<>();

            BindPlanNode.BindPlanNodeBuilder bindBuilder = null;
            Set<String> aliases = Sets.newHashSet();

            if (node.isWildcard()) {
                builder.add(ProjectionExpression.of(arg.getAllVars()));
            }
            else {
                ProjectionExpression.Builder projExprBuilder = ProjectionExpression.builder();
                for (ASTProjectionElem projElemNode : node.getProjectionElemList()) {
                    Node child = projElemNode.jjtGetChild(0);
                    if (projElemNode.getAlias() != null) {
                        String alias = projElemNode.getAlias();
                        if (aliases.contains(alias)) {
                            throw new VisitorException("duplicate use of alias '" + alias + "' in projection.");
                        }
                        aliases.add(alias);

                        int targetName = getVariableId(alias);

                        // register the aliased var as a 'used' var in the query...
                        getVarInfoBuilder().markAsUsed(targetName);

                        Expression expr = (Expression) child.jjtAccept(mExprBuilder, NO_DATA);

                        // A term expression such as a variable or constant is projected directly
                        // under the alias, with no bind. The alias must not already be a variable
                        // of the plan.
                        if (expr instanceof ProvidesLong) {
                            projExprBuilder.add((ProvidesLong) expr, targetName);
                            // register the variable as present in the current projection.
                            getVarInfoBuilder().addToProjection(targetName);
                            // TODO: be less restrictive here?
                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                            continue;
                        }

                        // add target for the aliased name as it may or may not start with an expression.
                        projExprBuilder.add(targetName);
                        // register the variable as present in the current projection. Doesn't matter what source
                        // is, since it is an explicit alias and overrides any implicit names.
                        getVarInfoBuilder().addToProjection(targetName);

                        // non-aggregate expressions are handled as binds, unless the alias is already in scope
                        if (!(expr instanceof Aggregate)) {
                            if (bindBuilder == null) {
                                bindBuilder = PlanNodes.bind();
                            }

                            // bind the expression to the target
                            // the top-level expression needs to be <strong>wrapped</strong> in a new
                            // parent expression so that visitors can replace the arguments of any
                            // aggregate involved -- if any.
                            Root root = new Root(expr);
                            // The expression is rebuilt here, so aggregates that
                            // insertImplicitGroups put into the group are matched by equality and
                            // replaced with the group's variables. The Root wrapper gives a
                            // top-level aggregate a parent for that replacement.
                            expr.accept(new ParentAwareExpressionVisitor() {
                                @Override
                                protected void defaultVisit(Expression theExpr) {
                                    // ensure any aggregates contained within the expr are replaced with
                                    // references to the appropriate var.
                                    if (group != null) {
                                        group.getAggregates()
                                             .entrySet()
                                             .stream()
                                             .filter(theEntry -> theEntry.getValue().equals(theExpr))
                                             .forEach(theEntry -> getParent().replaceArg(theExpr, Expressions.variable(theEntry.getKey())));
                                    }
                                }
                            });
                            expr = root.getArg();

                            bindBuilder.bindTo(targetName, expr);
                            // mark any variables within the expression as 'used'.
                            expr.accept(new MarkExpressionVariableUsages(getVarInfoBuilder()));

                            // TODO: be less restrictive here?
                            if (arg.getAllVars().contains(targetName)) {
                                throw new QueryParseException("Variable used when already in scope: " + alias);
                            }
                        }
                    }
                    else if (child instanceof ASTVar) {
                        ASTVar varNode = (ASTVar) child;

                        QueryTerm varTerm = visit(varNode, NO_DATA);

                        projExprBuilder.add(varTerm.getName());
                        getVarInfoBuilder().addToProjection(varTerm.getName());
                    }
                    else {
                        throw new QueryParseException("Required alias for non-variable project element not found");
                    }
                }
                builder.add(projExprBuilder.build());
            }

            Projection projection = Projection.project(builder.build());

            // map of variables to expressions. From explicit binds (if present)
            ImmutableMap<Integer, Expression> bindings = ImmutableMap.of();
            // if we have a bind builder then we have to ensure a bind node is added.
            if (bindBuilder != null) {
                bindings = bindBuilder.getBindings();
                // With an ORDER BY present, the bind is placed between the order node and its
                // argument, so sorting can use the bound aliases and the plan stays one connected
                // tree. When the order node is not the root, ReplaceArg finds it by identity.
                if (order != null) {
                    // special handling because the order and bind nodes need to be merged. Otherwise
                    // when we perform transformations it will be a disconnected graph.
                    if (arg == order) {
                        arg = order.toBuilder().arg(bindBuilder.arg(order.getArg()).build()).build();
                    }
                    else {
                        arg = ReplaceArg.replace(arg, order, bindBuilder.arg(order.getArg()).build());
                    }
                }
                else {
                    arg = bindBuilder.arg(arg).build();
                }
            }

            // if non-empty group then validate the projection. Allowed expressions in projection:
            // - aggregate expressions
            // - group by variables or expressions
            // - projection expressions which use only a subset of group by ans explicit group bind vars.
            if (group != null) {
                // this level of validation is only for explicit group by.
                for (ProjectionExpression projExpr : projection) {
                    // if we have multiple projection elements then all elements must be
                    // group across.
                    for (ProjectionElement elem : projExpr) {
                        // Elements that compute or reference an aggregate are allowed. Otherwise a
                        // variable source and its target must be a group key, an aggregate
                        // variable or an alias, and a bound source may use only group keys. For
                        // example, SELECT ?name (COUNT(?x) AS ?c) … GROUP BY ?city fails because
                        // ?name is not a group key.
                        if (!hasAggregateInExpression(elem.getProjectionSource(), bindings, group.getAggregates())) {

                            // ensure the source does not use any variables outside of the group.
                            if (elem.getProjectionSource() instanceof Variable) {
                                int sourceVar = ((Variable) elem.getProjectionSource()).getName();
                                if (!group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !group.getAggregates().keySet().contains(elem.getProjectionTarget()) &&
                                    !group.getGroupVars().contains(elem.getProjectionTarget()) &&
                                    !aliases.contains(getVarInfoBuilder().getName(elem.getProjectionTarget()))) {
                                    throw new QueryParseException(String.format("Variable '%s' in projection is not present in GROUP BY", getVarInfoBuilder().getName(elem.getProjectionTarget())));
                                }
                                if (!group.getGroupVars().contains(sourceVar) &&
                                    !group.getAggregates().keySet().contains(sourceVar) &&
                                    !group.getGroupVars().contains(sourceVar) &&
                                    !aliases.contains(getVarInfoBuilder().getName(sourceVar))) {
                                    throw new QueryParseException(String.format("Variable %s in projection is not present in GROUP BY", getVarInfoBuilder().getName(sourceVar)));
                                }

                                // projection source var does not need to be a group var, it isn't an error if the value was bound beforehand. But then
                                // need to make sure the expression used to bind the value only contains group by vars or inlined aggregates

                                Expression originalSource = bindings.get(sourceVar);

                                Optional<Integer> nonGrouped;
                                if (originalSource == null) {
                                    nonGrouped = !group.getGroupVars().contains(sourceVar) ? Optional.of(sourceVar) : Optional.empty();
                                }
                                else {
                                    nonGrouped = Expressions.variables(originalSource).stream().map(Variable::getName).filter(groupVar -> !group.getGroupVars().contains(groupVar)).findAny();
                                }

                                if (nonGrouped.isPresent()) {
                                    throw new QueryParseException("Non-group key variable in SELECT expression: " + getVarInfoBuilder().getName(nonGrouped.get()));
                                }
                            }
                        }
                    }
                }
            }

            PlanNode result = PlanNodes.projection(projection).arg(arg).build();

            // check for distinct
            if (node.isDistinct()) {
                result = PlanNodes.distinct(result);
            }
            else if (node.isReduced()) {
                result = PlanNodes.reduced(result);
            }

            return result;
        }

        /**
         * True if some part of the expression is an aggregate, a variable computed by the group,
         * or a variable whose bind expression is itself true by this same test. For example, ?avg
         * bound to ?a / ?b, where ?a is a group aggregate, counts as aggregated.
         */
        private boolean hasAggregateInExpression(Expression theExpression, Map<Integer, Expression> theBindings,
                                                 Map<Integer, Aggregate> theAggs) {
            Predicate<Expression> isAggregate = Aggregate.class::isInstance;
            Predicate<Expression> isGroupAggregate = theExpr -> theExpr instanceof Variable && theAggs.containsKey(((Variable) theExpr).getName());
            Predicate<Expression> isBindAggregate = theExpr -> theExpr instanceof Variable &&
                                                               theBindings != null &&
                                                               theBindings.containsKey(((Variable) theExpr).getName()) &&
                                                               hasAggregateInExpression(theBindings.get(((Variable) theExpr).getName()), theBindings, theAggs);

            return Expressions.any(theExpression, isAggregate.or(isGroupAggregate).or(isBindAggregate));
        }

        /**
         * Replaces the aggregates nested in a projection expression with new variables and adds
         * those aggregates to a group.
         */
        private static final class ExtractAggregatesFromProjectionExpression extends ParentAwareExpressionVisitor {
            /** The group to add any aggregate expressions into */
            private final GroupPlanNode aGroup;
            /** The builder that will be used as the base group for any aggregates found while walking the projection expression. */
            private GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder;
            /** The place to create new variables for aggregates found while walking the projection expression. */
            private final PlanVarInfo.Builder mVarInfoBuilder;

            ExtractAggregatesFromProjectionExpression(GroupPlanNode theGroup, GroupPlanNode.GroupPlanNodeBuilder theGroupBuilder, PlanVarInfo.Builder theVarInfoBuilder) {
                aGroup = theGroup;
                aGroupBuilder = theGroupBuilder;
                mVarInfoBuilder = theVarInfoBuilder;
            }

            /**
             * Walk the expression to find the aggregates
             *
             * @param theExpression Must be the top-level expression for the bind operator.
             */
            public void extract(Expression theExpression) {
                // don't want to visit the top-level expression since if
                // it is an aggregate we have to leave it as is.
                visitWithArgs(theExpression);
            }

            /**
             * Each aggregate occurrence gets its own fresh variable, computed by the group
             * (created lazily from the existing group or a new one) and projected. The aggregate
             * is then replaced in its parent by that variable.
             */
            @Override
            public void visit(Aggregate theAggregate) {
                if (aGroupBuilder == null) {
                    if (aGroup == null) {
                        aGroupBuilder = PlanNodes.group();
                    }
                    else {
                        aGroupBuilder = aGroup.toBuilder();
                    }
                }

                // create a new variable to represent the aggregate
                Variable targetVar = mVarInfoBuilder.getNewVariable();
                aGroupBuilder.withAggregate(targetVar.getName(), theAggregate);

                // register the variable as present in the current projection.
                mVarInfoBuilder.addToProjection(targetVar.getName());

                // replace the aggregate with the new variable
                getParent().replaceArg(theAggregate, targetVar);
            }
        }

        /**
         * Replaces a node in a plan with a new node.
         */
        private static final class ReplaceArg extends TransformingPlanNodeVisitor {
            /**
             * The node to replace.
             */
            private final PlanNode mArgToReplace;
            /**
             * The rebuilt copy of the node to replace, with its new argument.
             */
            private final PlanNode mNewArg;
            /**
             * Have we found the node to replace.
             */
            private boolean mReplaced = false;

            private ReplaceArg(PlanNode theNode, PlanNode theReplaceWith) {
                mArgToReplace = theNode;
                mNewArg = theReplaceWith;
            }

            /**
             * Rebuilds the unary node to replace over theNewArg and swaps that copy in where the
             * original sits, matching by identity. The node to replace must be unary.
             */
            public static PlanNode replace(PlanNode theRoot, PlanNode theNodeToReplace, PlanNode theNewArg) {
                ReplaceArg visitor = new ReplaceArg(theNodeToReplace, ((UnaryPlanNode) theNodeToReplace).toBuilder().arg(theNewArg).build());
                theRoot.accept(visitor);
                return visitor.getNode();
            }

            /**
             * Children after the replaced one are copied unchanged and not visited, since only one
             * node is replaced.
             */
            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                currentParent(theNode);
                int i = 0;
                PlanNode[] mutatedChildren = new PlanNode[theNode.getChildNodes().size()];
                for (PlanNode child : theNode.getChildNodes()) {
                    if (child == mArgToReplace) {
                        mReplaced = true;
                        mutatedChildren[i++] = mNewArg;
                        continue;
                    }

                    if (!mReplaced) {
                        child.accept(this);
                        mutatedChildren[i++] = mNode;
                    }
                    else {
                        mutatedChildren[i++] = child;
                    }
                }

                resetParent();
                return theNode.toBuilder().children(new ArrayIterable<>(mutatedChildren)).build();
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                // A direct match on the argument is swapped without visiting further down.
                if (theNode.getArg() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().arg(mNewArg).build();
                }
                return super.unaryTransform(theNode);
            }

            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                // Both sides are checked before descending. Once the left side has been replaced,
                // the right side is copied as is.
                if (theNode.getLeft() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().left(mNewArg).build();
                }
                else if (theNode.getRight() == mArgToReplace) {
                    mReplaced = true;
                    return theNode.toBuilder().right(mNewArg).build();
                }
                else {
                    BinaryPlanNodeBuilder<?> builder = theNode.toBuilder();
                    currentParent(theNode);
                    builder.getLeft().accept(this);
                    PlanNode leftNode = mNode;
                    if (!mReplaced) {
                        builder.getRight().accept(this);
                    }
                    else {
                        mNode = builder.getRight();
                    }
                    builder.left(leftNode).right(mNode);
                    resetParent();
                    return builder.build();
                }
            }
        }

        /**
         * Outside BIND, an embedded triple pattern becomes a fresh statement variable whose bind
         * node is joined into the current scope; the variable is returned for use as a term.
         */
        @Override
        public Object visit(final ASTEmbeddedTriplePattern node, final Object data) {
            if (LOGGER.isDebugEnabled()) LOGGER.debug("ASTEmbeddedTriplePattern node:\n{}", node.dump(""));

            QueryTerm subject = (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
            QueryTerm predicate = (QueryTerm) node.jjtGetChild(1).jjtAccept(this, NO_DATA);
            QueryTerm object = (QueryTerm) node.jjtGetChild(2).jjtAccept(this, NO_DATA);

            return createEmbeddedStatement(subject, predicate, object);
        }

        public Object visit(final ASTVarOrBlankNodeOrIriOrLit node, final Object data) {
            // Unwraps to the single term it holds.
            return (QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA);
        }

        /**
         * Visit a CONSTRUCT query. With a template, its triple patterns (and any BIND expressions in it) make up the
         * projection; in the shorthand form the scans of the WHERE clause are used, which must be a basic graph pattern.
         */
        @Override
        public PlanNode visit(ASTConstruct node, Object data) throws VisitorException {
            PlanNode aArg = (PlanNode) data;
            Iterator<PlanNode> aNonScans = Collections.emptyIterator();
            Iterable<ScanNode> aBGP;

            // Embedded scans are turned off while the template is gathered, so embedded statements
            // in it get no generated context, and then turned back on. Scans become output
            // triples, and bind nodes in the template supply extra bindings.
            if (node.jjtGetNumChildren() > 0) {
                mEmbeddedScans = false;
                ScopeNode aProjectionScope = gatherChildren(node, 0);
                aBGP = aProjectionScope.getScans();
                aNonScans = aProjectionScope.getJoined().iterator();
                mEmbeddedScans = true;
            }
            else {
                // shorthand form: reject anything in the WHERE clause which is not a plain scan
                ScanCollector aScanCollector = new ScanCollector() {
                    @Override
                    public void visit(SingletonNode theNode) {
                    }

                    @Override
                    public void visit(ScopeNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        for (PlanNode aNode : theNode.getAllNodes()) {
                            aNode.accept(this);
                        }
                    }

                    @Override
                    public void visitJoin(JoinPlanNode theNode) {
                        if (theNode.getOuterType() != OuterType.None) {
                            defaultVisit(theNode);
                        }
                        theNode.getLeft().accept(this);
                        theNode.getRight().accept(this);
                    }

                    @Override
                    public void visit(ScanNode theNode) {
                        if (theNode.getContext() != null) {
                            defaultVisit(theNode);
                        }
                        super.visit(theNode);
                    }

                    @Override
                    protected void defaultVisit(PlanNode theNode) {
                        throw new QueryParseException("can not use shorthand CONSTRUCT: graph pattern in WHERE clause is not a basic pattern.");
                    }
                };
                aArg.accept(aScanCollector);
                aBGP = aScanCollector.getScans();
            }

            // Collects a new-blank-node function for each anonymous template variable, plus the
            // template's bind expressions.
            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
            Projection aProjection = triplePatternsToProjection(aBGP, aBindings);

            aNonScans.forEachRemaining(aNonScan -> {
                if (aNonScan instanceof BindPlanNode) {
                    BindPlanNode aBind = (BindPlanNode) aNonScan;
                    aBindings.putAll(aBind.getBindings());
                    assert aProjection.getSourceVariables().containsAll(aBind.getBindings().keySet());
                }
            });

            // A template with no triples and no bindings yields an empty node.
            if (aBindings.isEmpty() && aProjection.size() == 0) {
                return PlanNodes.empty();
            }

            // Bindings are evaluated over each WHERE solution before projection, so a blank node
            // in the template gets a new value per solution.
            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            aArg = PlanNodes.projection(aProjection).arg(aArg).build();

            // The template form is reduced; the shorthand form is not.
            if (!node.isWildcard()) {
                aArg = PlanNodes.reduced(aArg);
            }

            return aArg;
        }

        /**
         * Visit a DESCRIBE query. Non-variable expressions are bound to fresh variables so that everything described
         * is projected from the query body.
         */
        @Override
        public DescribePlanNode visit(ASTDescribe node, Object where) throws VisitorException {
            PlanNode aArg = (PlanNode) where;

            Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(node.jjtGetNumChildren());
            ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

            // For example, DESCRIBE ?x <a> projects ?x and binds <a> to a new variable with a
            // random suffix.
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Expression aExpr = mExprBuilder.toExpression(node.jjtGetChild(i));
                if (aExpr instanceof Variable) {
                    aProjExprBuilder.add(((Variable) aExpr).getName());
                }
                else {
                    int aName = getVarInfoBuilder().addVar("_describe_" + Strings2.getRandomString(8));
                    aBindings.put(aName, aExpr);
                    aProjExprBuilder.add(aName);
                }
            }

            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            // if we have a wildcard, add it to the projection
            if (node.isWildcard()) {
                aProjExprBuilder.add(getVarInfoBuilder().getVarId("subject"),
                                     getVarInfoBuilder().getVarId("predicate"),
                                     getVarInfoBuilder().getVarId("object"),
                                     getVarInfoBuilder().getVarId("context"));
            }

            // The strategy is chosen in this order: the preamble hint, then the plan context's
            // describe setting, then the default strategy.
            return PlanNodes.describe(PlanNodes.projection(Projection.project(aProjExprBuilder.build()), aArg))
                            .strategy(getDescribeStrategy(Hints.getHintValue(mPreambleHints, CoreHints.DESCRIBE_STRATEGY),
                                                   () -> getDescribeStrategy(mPlanContext.get(Plans.DESCRIBE),
                                                                             DefaultDescribeStrategy::new)))
                            .vars(getVarInfoBuilder().getVarId("subject"),
                                  getVarInfoBuilder().getVarId("predicate"),
                                  getVarInfoBuilder().getVarId("object"),
                                  getVarInfoBuilder().getVarId("context"))
                            .build();
        }

        private DescribeStrategy getDescribeStrategy(String theStrategyName, final Supplier<DescribeStrategy> theDefault) {
            // A null or empty name uses the fallback; any other name is looked up in the describe
            // registry.
            if (Strings.isNullOrEmpty(theStrategyName)) {
                return theDefault.get();
            } else {
                return DescribeRegistry.get(theStrategyName);
            }
        }

        @Override
        public PlanNode visit(final ASTSelectQuery node, final Object nothing) throws VisitorException {
            return query(node, node::getSelect, NO_DATA);
        }

        @Override
        public PlanNode visit(ASTPathQuery theQuery, Object theData) throws VisitorException {
            // The path node is passed as the body, so query() does not visit the WHERE clause
            // again; the supplier returning the query itself marks the type as PATH.
            PathPlanNode aPathNode = parsePathQuery(theQuery);

            return query(theQuery, () -> theQuery, PlanNodes.projection(createPathProjection(aPathNode), aPathNode));
        }

        /**
         * Path query children are the spec, any dataset clauses, the start terminal, the end
         * terminal, then an optional shortcut path. The WHERE clause, when present, is the pattern
         * linking steps ("via"); without it the shortcut builds that pattern between the two
         * terminal variables. A path variable named path is registered for the results.
         */
        private PathPlanNode parsePathQuery(ASTPathQuery theQuery) {
            final ASTVia viaClause = theQuery.getViaClause();
            PlanNode aVia = viaClause == null ? null : (PlanNode) ((Node) viaClause).jjtAccept(this, NO_DATA);

            ASTPathSpec aPathSpec = (ASTPathSpec) theQuery.jjtGetChild(0);

            int i = 1;

            // skip over the dataset clauses
            while(theQuery.jjtGetChild(i) instanceof ASTDatasetClause) {
                i++;
            }

            PathTerminal aPathStart = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i), aVia, "Invalid path start: ");
            PathTerminal aPathEnd = parsePathTerminal((ASTPathTerminal) theQuery.jjtGetChild(i + 1), aVia, "Invalid path end: ");

            int aPathVar = getVarInfoBuilder().addVar("path");

            // For example, PATHS START ?x END ?x is rejected, because both terminals resolve to
            // the same variable id.
            if (aPathStart.getVariable() == aPathEnd.getVariable()) {
                throw new QueryParseException("Start and end variables in a path query must be different");
            }

            // the named variables of the WHERE clause
            Set<Integer> aViaVars = getDistinguishedVariables(theQuery.jjtGetChild(ASTWhereClause.class));

            // project out via if needed
            if (aVia != null && aVia
                    .getAllVars().stream().anyMatch(v -> !aViaVars.contains(v))) {

                aVia = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aViaVars)),
                                                       aVia));
            }

            // A cyclic path between two constants must start and end at the same constant.
            if (aPathSpec.isCyclic() && aPathStart instanceof ConstantPathTerminal && aPathEnd instanceof ConstantPathTerminal) {
                ConstantPathTerminal aStartConst = (ConstantPathTerminal) aPathStart;
                ConstantPathTerminal aEndConst = (ConstantPathTerminal) aPathEnd;
                if (!aStartConst.getConstant().equals(aEndConst.getConstant())) {
                    throw new QueryParseException("Start and end constants must be the same in a cyclic path query");
                }
            }
            if (aVia == null) {
                // build a default path expression

                Object aShortcut = theQuery.jjtGetChild(i + 2).jjtAccept(this, NO_DATA);
                Variable aStart = Expressions.variable(aPathStart.getVariable());
                Variable aEnd = Expressions.variable(aPathEnd.getVariable());
                // A plain predicate becomes a single scan from start to end. A property path is
                // planned between the two variables and, if it needs helper variables (more than
                // two in total), is reduced to distinct start/end pairs.
                if (aShortcut instanceof QueryTerm) {
                    aVia = PlanNodes.scan(aStart, (QueryTerm) aShortcut, aEnd);
                }
                else if (aShortcut instanceof PropertyPath) {
                    aVia = ((PropertyPath) aShortcut).toNode(aStart, aEnd, null);

                    if (aVia.getAllVars().size() > 2) {
                        aVia = PlanNodes.distinct(
                                PlanNodes.projection(Projection.of(aStart.getName(), aEnd.getName()), aVia));
                    }

                }
            }

            PathPlanNode.PathPlanNodeBuilder aPathBuilder = PlanNodes.path().path(aVia)
                    .pathVariable(Expressions.variable(aPathVar))
                    .pathStart(aPathStart).pathEnd(aPathEnd)
                    .shortest(aPathSpec.isShortest()).cyclic(aPathSpec.isCyclic());

            // The maximum length is optional; the evaluation mode comes from the preamble hints.
            ASTMaxLength aMaxLength = (ASTMaxLength) theQuery.jjtGetChild(ASTMaxLength.class);
            if (aMaxLength != null) {
                aPathBuilder = aPathBuilder.maxLength(aMaxLength.getValue());
            }

            return aPathBuilder
                    .evaluation(Hints.getHintValue(mPreambleHints, CoreHints.PATHS_EVALUATION))
                    .build();
        }

        /**
         * Projects the path variable, then the start and end variables together with the variables
         * of any terminal patterns.
         */
        private Projection createPathProjection(PathPlanNode thePathNode) {
            ProjectionExpression.Builder aBuilder = ProjectionExpression.builder().add(thePathNode.getPathVariable().getName());
            collectVariables(thePathNode.getPathStart(), aBuilder::add);
            collectVariables(thePathNode.getPathEnd(), aBuilder::add);
            return Projection.project(aBuilder.build());
        }

        /**
         * A pattern terminal contributes its other variables too, so the terminal pattern's
         * bindings appear in the results.
         */
        private void collectVariables(PathTerminal theTerminal, Consumer<Integer> theConsumer) {
            theConsumer.accept(theTerminal.getVariable());
            if (theTerminal instanceof PatternPathTerminal) {
                PlanNode aPath = ((PatternPathTerminal)theTerminal).getPattern();
                aPath.getAllVars().stream()
                        .filter(v -> v != theTerminal.getVariable())
                        .forEach(theConsumer);

            }
        }

        /**
         * Collects the ids of every non-anonymous variable in the subtree; anonymous ones from
         * blank nodes are left out.
         */
        private Set<Integer> getDistinguishedVariables(Node theNode) {
            Set<Integer> aVars = Sets.newHashSet();
            theNode.jjtAccept(new AbstractASTVisitor(){
                @Override
                public Object visit(ASTVar node, Object data) throws VisitorException {
                    if (!node.isAnonymous()) {
                        aVars.add(GeneratePlan.this.getVarInfoBuilder().getVarId(node.getName()));
                    }
                    return null;
                }
            }, null);
            return aVars;
        }

        /**
         * Child 0 is the terminal variable, which is added to the projection and must be bound by
         * the via pattern when there is one. A second child is either a pattern, which must bind
         * the variable outside OPTIONAL and is narrowed to its named variables, or a constant.
         * Anything else is rejected.
         */
        private PathTerminal parsePathTerminal(ASTPathTerminal theTerminal, PlanNode theVia, final String theMsg) {
            Variable aVar = visit((ASTVar)theTerminal.jjtGetChild(0), NO_DATA);

            getVarInfoBuilder().addToProjection(aVar.getName());

            // Make sure the path expression binds the terminal variable if there is one
            checkPathTerminal(theVia, aVar);

            if (theTerminal.jjtGetNumChildren() == 1) {
                return new VariablePathTerminal(aVar.getName());
            }
            else {
                Object aSecondArg = theTerminal.jjtGetChild(1).jjtAccept(this, NO_DATA);
                PathTerminal aPathTerminal;
                if (aSecondArg instanceof PlanNode) {
                    PlanNode aPattern = (PlanNode) aSecondArg;
                    if (!aPattern.getAssuredVars().contains(aVar.getName())) {
                        throw new QueryParseException(theMsg + "?" + getVarInfo().getName(aVar.getName()) + " must occur in a non-OPTIONAL position in the terminal pattern");
                    }

                    Set<Integer> aVars = getDistinguishedVariables(theTerminal.jjtGetChild(1));

                    if (aPattern
                            .getAllVars().stream()
                            .anyMatch(v -> !aVars.contains(v))) {
                        aPattern = PlanNodes.distinct(PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)),
                                                                   aPattern));
                    }

                    aPathTerminal = new PatternPathTerminal(aVar.getName(), aPattern);
                }
                else if (aSecondArg instanceof Constant) {
                    aPathTerminal = new ConstantPathTerminal(aVar.getName(), (Constant) aSecondArg);
                }
                else {
                    throw new QueryParseException(theMsg + " unexpected expression");
                }
                return aPathTerminal;
            }
        }

        private void checkPathTerminal(PlanNode theVia, Variable theTerminalVariable) {
            // Without a via pattern there is nothing to check yet, because the shortcut path is
            // built later from the terminal variables themselves.
            if (theVia != null && !theVia.getAssuredVars().contains(theTerminalVariable.getName())) {
                throw new QueryParseException("The path expression must bind ?" + getVarInfo().getName(theTerminalVariable.getName()));
            }
        }

        /**
         * No projection means ASK, and anything other than SELECT or a path query is treated as a
         * graph query (CONSTRUCT or DESCRIBE).
         */
        private SPARQLUtil.QueryType getQueryType(Node theProjection) {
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
         * Builds the plan of a query: the body (or the given node), then grouping, having, values, ordering,
         * projection and slicing. The projection of a CONSTRUCT or DESCRIBE query is applied last.
         */
        private PlanNode query(ASTQuery node, Supplier<Node> theProjectionSupplier, Object theNode) throws VisitorException {
            final Node aProjectionNode = theProjectionSupplier != null ? theProjectionSupplier.get() : null;
            final SPARQLUtil.QueryType aQueryType = getQueryType(aProjectionNode);

            final ASTWhereClause aWhereClause = node.getWhereClause();
            // The flag is cleared for the duration of this query, so nested queries planned from
            // the WHERE clause see it as false, and it is restored at the end.
            boolean aTopLevel = mTopLevel;

            mTopLevel = false;

            PlanNode aNode;

            // A given body (path queries) replaces the WHERE clause; a query without WHERE runs
            // over one empty solution.
            if (theNode != null) {
                aNode = (PlanNode) theNode;
            }
            else if (aWhereClause == null) {
                aNode = PlanNodes.singleton();
            }
            else {
                aNode = (PlanNode) aWhereClause.jjtAccept(this, NO_DATA);
            }

            ASTGroupClause aGroup = node.getGroupClause();
            if (aGroup != null) {
                aNode = visit(aGroup, aNode);
            }
            // Implicit groups come after GROUP BY so that aggregates in the SELECT list can join
            // the explicit group.
            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = insertImplicitGroups((ASTSelect) aProjectionNode, aNode);
            }

            ASTHavingClause aHaving = node.getHavingClause();
            if (aHaving != null) {
                aNode = visit(aHaving, aNode);
            }

            // VALUES after the query body is joined after grouping and HAVING.
            ASTBindingsClause aValues = node.getBindingsClause();
            if (aValues != null) {
                aNode = joinIfNecessary(aNode, visit(aValues, NO_DATA));
            }

            ASTOrderClause aOrder = node.getOrderClause();
            if (aOrder != null) {
                aNode = applyOrder(aOrder, aNode);
            }

            // SELECT projection comes after ORDER BY, so sorting can use variables that the
            // projection drops.
            if (aQueryType == SPARQLUtil.QueryType.SELECT) {
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            ASTLimit aLimitNode = node.getLimit();
            long aLimit = -1;
            if (aLimitNode != null) {
                aLimit = aLimitNode.getValue();
            }
            // At the top level the context's limit replaces the query's own LIMIT, and likewise
            // for OFFSET below; -1 means no limit.
            if (aTopLevel && mPlanContext.has(Plans.LIMIT)) {
                aLimit = mPlanContext.get(Plans.LIMIT).longValue();
            }

            ASTOffset aOffsetNode = node.getOffset();
            long aOffset = 0;
            if (aOffsetNode != null) {
                aOffset = aOffsetNode.getValue();
            }
            if (aTopLevel && mPlanContext.has(Plans.OFFSET)) {
                aOffset = mPlanContext.get(Plans.OFFSET).longValue();
            }
            // ASK is cut to one result after grouping, HAVING, VALUES and OFFSET are applied.
            if (aQueryType == SPARQLUtil.QueryType.ASK) {
                // If our query type is ASK, we already know we can stop after the first result
                aLimit = aLimit == -1 ? 1 : Math.min(aLimit, 1);
            }
            // A slice is added only when there is an offset or a limit. For example, ASK with
            // LIMIT 5 slices to 1, while ASK with LIMIT 0 keeps 0.
            if (aOffset > 0 || aLimit != -1) {
                aNode = PlanNodes.slice().limit(aLimit).offset(aOffset).arg(aNode).build();
            }


            // Special work for CONSTRUCT queries
            if (aQueryType == SPARQLUtil.QueryType.GRAPH) {
                // The CONSTRUCT/DESCRIBE projection is applied after slicing, so LIMIT and OFFSET
                // count solutions, not output triples.
                aNode = (PlanNode) aProjectionNode.jjtAccept(this, aNode);
            }

            mTopLevel = aTopLevel;

            return aNode;
        }

        /**
         * Visit a GROUP BY clause. Grouping expressions which are not plain variables are bound to their alias, or to
         * a new variable, before grouping.
         */
        @Override
        public GroupPlanNode visit(ASTGroupClause node, Object data) throws VisitorException {
            GroupPlanNode.GroupPlanNodeBuilder aGroup = PlanNodes.group();
            PlanNode aArg = (PlanNode) data;
            Map<Integer, Expression> aBindings = null;
            List<Integer> aNames = Lists.newArrayListWithExpectedSize(node.jjtGetNumChildren());

            // Plain variables are grouped on directly. Other expressions are bound first, to their
            // AS alias or to a fresh variable. For example, GROUP BY (YEAR(?d) AS ?y) ?city binds
            // ?y = YEAR(?d) and groups by [?y, ?city] in that order.
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                Node aGroupCondition = node.jjtGetChild(i);
                Expression aGroupByExpr = (Expression) aGroupCondition.jjtGetChild(0).jjtAccept(mExprBuilder, NO_DATA);

                if (aGroupByExpr instanceof Variable) {
                    aNames.add(((Variable) aGroupByExpr).getName());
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
                aArg = PlanNodes.bind().bindAll(aBindings).arg(aArg).build();
            }

            aGroup.arg(aArg).by(aNames);

            return aGroup.build();
        }

        /**
         * HAVING conditions are ANDed, then every aggregate in them is moved into the group under
         * a fresh variable, and the rewritten condition filters the group's output. For example,
         * HAVING(COUNT(?x) > 2) becomes FILTER(?t > 2) over a group computing ?t = COUNT(?x).
         */
        @Override
        public PlanNode visit(ASTHavingClause node, Object data) throws VisitorException {
            PlanNode aArg = (PlanNode) data;

            GroupPlanNode.GroupPlanNodeBuilder aGroupBuilder = null;
            Expression aExpr = null;
            for (int i = 0; i < node.jjtGetChild(0).jjtGetNumChildren(); i++) {
                Expression aChildExpr = (Expression) node.jjtGetChild(0).jjtGetChild(i).jjtAccept(mExprBuilder, NO_DATA);

                // Smash the expressions together, the HAVING clause is an implicit conjunction
                aExpr = aExpr == null ? aChildExpr : Expressions.and(aExpr, aChildExpr);
            }

            // The search restarts after each replacement; since every pass removes one aggregate,
            // the loop ends once none remain.
            for (FindResult<Expression> aResult = Expressions.find(aExpr, e -> e instanceof Aggregate); aResult.isFound(); aResult = Expressions.find(aExpr, e -> e instanceof Aggregate)) {
                Variable aVar = getNewVariable();
                // The Root wrapper gives a top-level aggregate a parent, so it can be replaced
                // too; the result is read back from the wrapper.
                Root aRoot = new Root(aExpr);

                aResult.getParent().replaceArg(aResult.get(), aVar);

                aExpr = aRoot.getArg();

                if (aGroupBuilder == null) {
                    // Reuse the group node below if there is one, otherwise add one
                    if (aArg instanceof GroupPlanNode) {
                        aGroupBuilder = ((GroupPlanNode) aArg).toBuilder();
                    }
                    else {
                        aGroupBuilder = PlanNodes.group().arg(aArg);
                    }
                }

                aGroupBuilder.withAggregate(aVar.getName(), (Aggregate) aResult.get());
            }

            if (aGroupBuilder != null) {
                aArg = aGroupBuilder.build();
            }

            return PlanNodes.filter(aExpr, aArg);
        }

        @Override
        public PlanNode visit(ASTWhereClause node, Object data) throws VisitorException {
            Node aChild = node.getGraphPatternGroup();

            // The group pattern is visited with no preceding plan, so an empty WHERE yields a
            // singleton.
            return (PlanNode) aChild.jjtAccept(this, NO_DATA);
        }

        /**
         * Path modifiers are read through getPathMod when the owning path element is visited, so a
         * direct visit is never valid.
         */
        public Object visit(ASTPathMod node, Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }

        public Object visit(ASTGroupCondition node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTProjectionElem node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTLimit node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTOffset node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTPrefixDecl node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTQName node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTDatasetClause node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }

        public Object visit(ASTBaseDecl node, Object data) throws VisitorException {
            // this is handled elsewhere
            throw new AssertionError();
        }
	}

    /**
     * A variable builder that builds the variables referenced in a query
     */
    private static class VariableBuilder extends AbstractASTVisitor {

        /**
         * The variable info builder
         */
        private final PlanVarInfo.Builder mVarInfoBuilder;

        /**
         * The current scope and context if present
         */
        protected ScopeNode.ScopeNodeBuilder mScope;
        /**
         * The graph term applied to scans created now; null means no GRAPH block is in effect.
         */
        protected QueryTerm mCurrentContext;

        /**
         * Filters collected for the group being planned; every group and OPTIONAL installs its own
         * list and restores the previous one.
         */
        protected List<Expression> mFilters;

        /**
         * Hints for the current scope
         */
        protected Map<String, Hint<?>> mScopeHints;

        /**
         * Whether subject, predicate, object, and context have been added for graph queries
         */
        private boolean mAdded = false;

        /**
         * When true, embedded statements without a graph get a generated context variable and the
         * default scope. Template and update-clause planning turns this off.
         */
        boolean mEmbeddedScans = true;

        private VariableBuilder(PlanVarInfo.Builder theVarInfoBuilder) {
            mVarInfoBuilder = theVarInfoBuilder;
        }

        /**
         * Returns the mutable builder
         */
        PlanVarInfo.Builder getVarInfoBuilder() {
            return mVarInfoBuilder;
        }

        /**
         * Builds an instance of the variable info
         */
        public PlanVarInfo getVarInfo() {
            // Builds a new snapshot on every call; later variable additions show only in later
            // snapshots.
            return mVarInfoBuilder.build();
        }

        /**
         * Returns the id for the variable {@code theVarName}, register it if necessary.
         */
        int getVariableId(String theVarName) {
            // An unknown name (-1) is registered, so every call returns a usable id.
            int aId = mVarInfoBuilder.getVarId(theVarName);
            if (aId == -1) {
                return mVarInfoBuilder.addVar(theVarName);
            }
            else {
                return aId;
            }
        }

        /**
         * Creates a new variable, to be used for temporary variables.
         */
        final Variable getNewVariable() {
            return mVarInfoBuilder.getNewVariable();
        }

        /**
         * A fresh variable marked anonymous, so it is treated as a blank node and not as a named
         * variable.
         */
        final Variable createAnonVariable() {
            Variable aAnon = getNewVariable();
            mVarInfoBuilder.markAsAnonymous(aAnon.getName());
            return aAnon;
        }

        final void addVariableNamesForGraphQuery() {
            // Runs at most once per visitor instance.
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
         * Gather all the children of a node
         *
         * @param node the root node
         * @param offset the offset from which to start processing
         * @return the scopenode for all the children
         */
        protected ScopeNode gatherChildren(final SimpleNode node, final int offset) {
            // Each child is visited from offset on, collapsed to a simpler form and joined into
            // one scope. Used for CONSTRUCT templates, update clauses and GRAPH blocks in quads.
            ScopeNode.ScopeNodeBuilder scope = PlanNodes.scope();

            for (int i = offset; i < node.jjtGetNumChildren(); i++) {
                scope.join(ScopeCollapse.collapse((PlanNode) node.jjtGetChild(i).jjtAccept(this, NO_DATA)));
            }

            return scope.build();
        }

        /**
         * Convert a set of triple patterns into a projection expression
         *
         * @param theBGP the triples to convert
         * @param theBindings receives a bnode function for each anonymous subject or object
         * @return the projection
         */
        Projection triplePatternsToProjection(Iterable<ScanNode> theBGP, final Map<Integer, Expression> theBindings) {
            // Each scan becomes one projection expression mapping its positions to the subject,
            // predicate, object and context output variables. Constants are projected as they are,
            // named variables are marked used, and anonymous subjects or objects also get a
            // new-blank-node binding. A scan without a graph projects the default context
            // constant. For example, (?s ex:p _:b) projects ?s, ex:p, the _:b variable with
            // BNODE(), and the default context.
            ImmutableList.Builder<ProjectionExpression> aBuilder = ImmutableList.builder();
            for(ScanNode aScan : theBGP) {
                ProjectionExpression.Builder aProjExprBuilder = ProjectionExpression.builder();

                if (aScan.getSubject() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getSubject(), getVariableId("subject"));
                }
                else if (getVarInfoBuilder().isAnonymous(aScan.getSubject().getName())) {
                    aProjExprBuilder.add(aScan.getSubject().getName(), getVariableId("subject"));
                    theBindings.put(aScan.getSubject().getName(), new BNodeFunction());
                }
                else {
                    aProjExprBuilder.add((ProvidesLong) aScan.getSubject(), getVariableId("subject"));
                    getVarInfoBuilder().markAsUsed(aScan.getSubject().getName());
                }

                if (aScan.getPredicate() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getPredicate(), getVariableId("predicate"));
                }
                else {
                    aProjExprBuilder.add((ProvidesLong) aScan.getPredicate(), getVariableId("predicate"));
                    getVarInfoBuilder().markAsUsed(aScan.getPredicate().getName());
                }

                if (aScan.getObject() instanceof Constant) {
                    aProjExprBuilder.add((ProvidesLong) aScan.getObject(), getVariableId("object"));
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
                        aProjExprBuilder.add((ProvidesLong) aScan.getContext(), getVariableId("context"));
                    }
                    else {
                        aProjExprBuilder.add((ProvidesLong) aScan.getContext(), getVariableId("context"));
                        getVarInfoBuilder().markAsUsed(aScan.getContext().getName());
                    }
                }
                else {
                    aProjExprBuilder.add(Expressions.constant(Contexts.DEFAULT, -1L), getVariableId("context"));
                }

                aBuilder.add(aProjExprBuilder.build());
            }

            return Projection.project(aBuilder.build());
        }

        /**
         * Turns a collection into an rdf:first/rdf:rest chain under an anonymous head variable,
         * added to the current scope in the current context. For example, (1 2) gives h first 1, h
         * rest n1, n1 first 2, n1 rest nil, and returns h.
         */
        @Override
        public final QueryTerm visit(ASTCollection node, Object data) throws VisitorException {
            int aSize = node.jjtGetNumChildren();
            QueryTerm aTheInitialHead = createVariable(generateVariableName("_list"));
            getVarInfoBuilder().markAsAnonymous(aTheInitialHead.getName());

            QueryTerm aListVar = aTheInitialHead;
            for(int i = 0; i < aSize; i++) {
                QueryTerm aChild = (QueryTerm) node.jjtGetChild(i).jjtAccept(this, data);
                QueryTerm aNext;
                // Only the last member's rest is rdf:nil; every earlier one links to a fresh
                // anonymous node variable.
                if (i == aSize - 1) {
                    aNext = Expressions.constant(RDF.NIL);
                }
                else {
                    aNext = createVariable(generateVariableName("_listNode"));
                    getVarInfoBuilder().markAsAnonymous(aNext.getName());
                }

                mScope
                    .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.FIRST), aChild, mCurrentContext))
                    .addScan(PlanNodes.scan(aListVar, Expressions.constant(RDF.REST), aNext, mCurrentContext));

                aListVar = aNext;
            }

            return aTheInitialHead;
        }

        @Override
        public final Variable visit(ASTVar theNode, Object data) throws VisitorException {
            return createVariable(theNode);
        }

        @Override
        public final Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
            Literal aLiteral;
            // A language tag takes precedence over a datatype, and with neither the literal is
            // plain.
            if (theNode.getLang() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), theNode.getLang());
            }
            else if (theNode.getDatatype() != null) {
                aLiteral = Values.literal(theNode.getLabel().getValue(), Values.iri(theNode.getDatatype().getValue()));
            }
            else {
                aLiteral = Values.literal(theNode.getLabel().getValue());
            }
            return Expressions.constant(aLiteral);
        }

        @Override
        public final Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
            return Expressions.constant(Values.bnode(theNode.getID()));
        }

        @Override
        public final Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
            return Expressions.constant(Values.literal(theNode.getValue(), theNode.getDatatype()));
        }

        @Override
        public final Constant visit(ASTIRI theNode, Object data) throws VisitorException {
            return Expressions.constant(Values.resource(theNode.getValue()));
        }

        public Object visit(ASTUnprefixedFunctionName node, Object nothing) throws VisitorException {
            return Expressions.constant(node.getFunctionName());
        }

        @Override
        public Constant visit(ASTTrue theTrue, Object theO) throws VisitorException {
            return Expressions.True();
        }

        @Override
        public Constant visit(ASTFalse theFalse, Object theO) throws VisitorException {
            return Expressions.False();
        }

        private Variable createVariable(ASTVar theVar) {
            Variable aVar = createVariable(theVar.getName());

            // The anonymous flag set by the blank node processor is carried over to the variable
            // table.
            if (theVar.isAnonymous()) {
                mVarInfoBuilder.markAsAnonymous(aVar.getName());
            }
            return aVar;
        }

        /**
         * A UUID with its dashes turned into underscores keeps the generated name a valid variable
         * name; the base name stays as the prefix.
         */
        final String generateVariableName(String theBaseName) {
            // Just need a guaranteed unique name in this scope
            return theBaseName + "_" + UUID.randomUUID().toString().replaceAll("-", "_");
        }

        /**
         * Returns the variable named {@code theVarName}, registering it if it is not known yet.
         *
         * @param theVarName the name of the variable
         * @return the variable
         */
        final Variable createVariable(String theVarName) {
            // An unknown name is added and gets a new id. A known one is passed to addVar by id
            // and the same id is returned, so repeated mentions share one variable.
            int aId = mVarInfoBuilder.getVarId(theVarName);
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
     * Plans each update operation as an update plan node. It shares the GeneratePlan's variable
     * table and hands WHERE clauses and templates to that GeneratePlan, setting its context for
     * WITH. Graph management operations (LOAD, CLEAR, DROP, CREATE, ADD, COPY, MOVE) are built
     * from graph references alone. DATA operations parse their quad blocks directly into statement
     * sets. mDataset is replaced by each modify operation.
     */
    private static final class UpdateBuilder extends VariableBuilder {

        private static final boolean BNODES_LEGAL = true;
        private static final boolean BNODES_NOT_LEGAL = false;

        /**
         * The parent plan builder
         */
        private final GeneratePlan mPlanBuilder;

        /**
         * The query dataset for this builder
         */
        private UpdateQueryDataset mDataset;

        UpdateBuilder(GeneratePlan thePlanBuilder) {
            super(thePlanBuilder.getVarInfoBuilder());

            mPlanBuilder = thePlanBuilder;
        }

        /**
         * Resolves a graph reference: an explicit IRI or blank node gives that resource. The
         * DEFAULT, NAMED, LOCAL and VIRTUAL keywords of graph-ref-all give the matching context
         * constant, with any other keyword giving all contexts. A graph-or-default without a child
         * gives empty, which callers turn into null.
         */
        private Optional<Resource> getGraph(Node theNode) throws VisitorException {
            if (theNode instanceof ASTGraphOrDefault) {
                ASTGraphOrDefault aSourceGraph = (ASTGraphOrDefault) theNode;
                if (aSourceGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource) ((QueryTerm) aSourceGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
            }
            else if (theNode instanceof ASTGraphRefAll) {
                ASTGraphRefAll aGraph = (ASTGraphRefAll) theNode;
                if (aGraph.jjtGetNumChildren() > 0) {
                    return Optional.of((Resource) ((QueryTerm) aGraph.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value());
                }
                else if (aGraph.isDefault()) {
                    return Optional.of(Contexts.DEFAULT);
                }
                else if (aGraph.isNamed()) {
                    return Optional.of(Contexts.NAMED);
                }
                else if (aGraph.isLocal()) {
                    return Optional.of(Contexts.LOCAL);
                }
                else if (aGraph.isVirtual()) {
                    return Optional.of(Contexts.VIRTUAL);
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
         * The WHERE dataset is chosen in this order: the context dataset unless it is NO_DATASET,
         * then USING/USING NAMED clauses, then the default (also marking the result as default).
         * Remove graphs and the insert graph come from the context dataset if it names them, else
         * from WITH, else the default graph. For example, WITH <g> and no such context settings
         * deletes from and inserts into <g>.
         */
        private UpdateQueryDataset createDataset(List<ASTDatasetClause> theDatasets, IRI theWith) {
            ImmutableSet<Resource> aRemoveGraphs = ImmutableSet.of(Contexts.DEFAULT);
            IRI aInsertGraph = Contexts.DEFAULT;
            Dataset aDataset = mPlanBuilder.mPlanContext.get(Plans.DATASET);
            GraphMapper aWhereGraphMapper = GraphMapper.filterAware(mPlanBuilder.mPlanContext.graphMapper(), mPlanBuilder.mPlanContext.filter(), ActionType.READ);

            QueryDataset aWhereDataset;
            boolean aDefaultDataset = false;

            if (aDataset != Datasets.NO_DATASET) {
                aWhereDataset = initializeQueryDataset(mPlanBuilder.mPlanContext, aDataset);
            }
            else if (theDatasets != null && !theDatasets.isEmpty()) {
                QueryDataset.QueryDatasetBuilder aDatasetBuilder = QueryDataset.builder();
                for(ASTDatasetClause aDatasetClause : theDatasets) {
                    Resource o = aDatasetClause.jjtGetChild(0) instanceof ASTIRI ? Values.iri(((ASTIRI) aDatasetClause.jjtGetChild(0)).getValue()) : Values.bnode(((ASTBlankNode)aDatasetClause.jjtGetChild(0)).getID());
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
                aRemoveGraphs = aDataset.defaultRemoveGraphs();
            }
            else if (theWith != null) {
                aRemoveGraphs = ImmutableSet.of(theWith);
            }

            if (aDataset.defaultInsertGraph().isPresent()) {
                aInsertGraph = (IRI) aDataset.defaultInsertGraph().get();
            }
            else if (theWith != null) {
                aInsertGraph = theWith;
            }

            // We always want to use the graph mapper for the WHERE clause
            aWhereDataset = aWhereDataset.map(aWhereGraphMapper);

            return aDefaultDataset ?
                   UpdateQueryDataset.createDefault(aWhereDataset, aRemoveGraphs, aInsertGraph) :
                   UpdateQueryDataset.create(aWhereDataset, aRemoveGraphs, aInsertGraph);
        }

        private UpdateQueryDataset createDataset(List<ASTDatasetClause> theDatasets) {
            return createDataset(theDatasets, null);
        }

		/**
		 * Parses a DATA block as quads into a set, so duplicate statements collapse. Blank nodes
		 * are allowed only when requested: INSERT DATA passes true and DELETE DATA passes false.
		 * Every known parser option is copied from the plan context first. Read and syntax
		 * failures become QueryParseException with the parser's message.
		 */
		private static Set<Statement> dataBlockToGraph(final String theExpr, final boolean theBNodesLegal, final PlanContext theContext) throws QueryParseException {
			final CollectingRDFHandler<Set<Statement>> aGraph = RDFHandlers.toSet();
			final SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();

			aBlockParser.setAllowBlankNodes(theBNodesLegal);

			Options aParserOptions = Options.create();

			for (final Option aOption : DatabaseOptions.PARSER_OPTIONS.values()) {
				aParserOptions.set(aOption, theContext.get(aOption));
			}

			aParserOptions = ParserConfigs.create(aParserOptions);

			try {
				aBlockParser.parse(new ByteArrayInputStream(theExpr.getBytes(RDFFormats.TRIG.charset())), aGraph, aParserOptions);
			}
			catch (IOException e) {
				throw new QueryParseException("Unexpected error reading from an update data block: " + e.getMessage(), e);
			}
			catch (InvalidRDF | RDFHandlerException e) {
				throw new QueryParseException("Data block for update operation could not be parsed: " + e.getMessage(), e);
			}

			return aGraph.result();
		}

		/* Embedded triple patterns are only logged here and handled by the default visit */
		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
			LOGGER.warn("visit() -- ASTEmbeddedTriplePattern node: " + node.dump(""));
			return defaultVisit(node, data);

		}

		/**
		 * WITH is resolved first and passed into the dataset. The WHERE clause is planned by the
		 * GeneratePlan with the WITH graph as context only when the dataset reports a specified
		 * read dataset. The DELETE and INSERT templates are then built with embedded scans off,
		 * using the same context. Context and the embedded-scan flag are reset afterwards for the
		 * next operation.
		 */
		public Object visit(ASTModify theNode, Object theData) throws VisitorException {
			Constant aWith = null;

			if (theNode.getWithClause() != null) {
				aWith = (Constant) theNode.getWithClause().jjtAccept(this, NO_DATA);
			}

			addVariableNamesForGraphQuery();

			// A WITH term must be an IRI constant.
			mDataset = createDataset(theNode.getDatasetClauseList(), aWith == null ? null : (IRI)aWith.getValue().value());

			mCurrentContext = mDataset.isReadDatasetSpecified() ? aWith : null;
			mPlanBuilder.mCurrentContext = mCurrentContext;

			final PlanNode aWhere = PlanNodes.nodeOrScopeUnwrapped((PlanNode) theNode.getWhereClause().jjtAccept(mPlanBuilder, NO_DATA));

			final ProjectionPlanNode aDelete;
			if (theNode.getDeleteClause() != null) {
				// Disable embedded property paths as we only want triples in DELETE clause

				mPlanBuilder.mEmbeddedScans = false;
				aDelete = (ProjectionPlanNode) theNode.getDeleteClause().jjtAccept(this, NO_DATA);
			}
			else {
				aDelete = null;
			}

			final ProjectionPlanNode aInsert;
			if (theNode.getInsertClause() != null) {
				mPlanBuilder.mEmbeddedScans = false;
				aInsert = (ProjectionPlanNode) theNode.getInsertClause().jjtAccept(this, NO_DATA);
			}
			else {
				aInsert = null;
			}

			mCurrentContext = null;
			mPlanBuilder.mCurrentContext = null;
			mPlanBuilder.mEmbeddedScans = true;

			return UpdatePlanNodes.modify()
			                      .delete(aDelete)
			                      .insert(aInsert)
			                      .where(aWhere)
			                      .activeGraph(mDataset)
			                      .build();
		}

		public Object visit(ASTMove node, Object data) throws VisitorException {
			// Like ADD, COPY, CREATE, DROP, CLEAR and LOAD, this uses only graph references; a
			// missing reference is passed as null.
			return UpdatePlanNodes.move()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTAdd node, Object data) throws VisitorException {
			return UpdatePlanNodes.add()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTCopy node, Object data) throws VisitorException {
			return UpdatePlanNodes.copy()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(getGraph(node.jjtGetChild(1)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTCreate node, Object data) throws VisitorException {
			return UpdatePlanNodes.create()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		@Override
		public ProjectionPlanNode visit(ASTDeleteClause theNode, Object nothing) throws VisitorException {
			// The checked PlanException is wrapped so it fits the visitor signature; parseUpdate
			// unwraps it again as the cause.
			try {
				return updateToProjection(theNode);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		/**
		 * Turns a template scope into a projection over one empty solution. Bind nodes among the
		 * joined nodes, such as embedded statements, are folded into one bind under the
		 * projection, together with new blank nodes for anonymous variables.
		 */
		private ProjectionPlanNode toProjection(final ScopeNode theGraphPattern) throws PlanException {
			final Iterable<ScanNode> aBGP = theGraphPattern.getScans();

			final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);
			final Projection aProjection = triplePatternsToProjection(aBGP, aBindings);
			PlanNode aArg = PlanNodes.singleton();
			final Iterable<PlanNode> aNonScans = theGraphPattern.getJoined();

			aNonScans.forEach(n -> {
				if (n instanceof BindPlanNode) {
					final BindPlanNode aBind = (BindPlanNode) n;
					aBindings.putAll(aBind.getBindings());
				}
			});

			if (!aBindings.isEmpty()) {
				aArg = PlanNodes.bind()
				                .bindAll(aBindings)
				                .arg(aArg)
				                .build();
			}
			return PlanNodes.projection(aProjection, aArg);
		}

		ProjectionPlanNode updateToProjection(SimpleNode theNode) throws VisitorException, PlanException {
			return toProjection(mPlanBuilder.gatherChildren(theNode, 0));
		}

		@Override
		public PlanNode visit(ASTDeleteData node, Object nothing) throws VisitorException {
			// DELETE DATA takes its dataset from any dataset clauses and its statements from the
			// block, with blank nodes rejected.
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			final ASTUnparsedQuadDataBlock aDataBlock = (ASTUnparsedQuadDataBlock) node.jjtGetChild(ASTUnparsedQuadDataBlock.class);
			return UpdatePlanNodes.delete(dataBlockToGraph(aDataBlock.getDataBlock(), false, mPlanBuilder.mPlanContext), aDataset);
		}

		@Override
		public PlanNode visit(ASTDeleteWhere theNode, Object nothing) throws VisitorException {
			// DELETE WHERE uses its pattern twice: as the WHERE clause and, through its scans, as
			// the delete template.
			addVariableNamesForGraphQuery();
			final UpdateQueryDataset aDataset = createDataset(theNode.getDatasetClauseList());
			final ScopeNode aWhere = mPlanBuilder.gatherChildren(theNode, 0);

			try {
				return UpdatePlanNodes.modify()
				                      .delete(toProjection(aWhere))
				                      .where(aWhere)
				                      .activeGraph(aDataset)
				                      .build();
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		@Override
		public PlanNode visit(ASTDrop node, Object data) throws VisitorException {
			// DROP is planned as the same clear node as CLEAR.
			return UpdatePlanNodes.clear()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		@Override
		public PlanNode visit(ASTInsertClause node, Object nothing) throws VisitorException {
			try {
				return updateToProjection(node);
			}
			catch (PlanException e) {
				throw new VisitorException(e);
			}
		}

		@Override
		public PlanNode visit(ASTInsertData node, Object data) throws VisitorException {
			final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());
			final ASTUnparsedQuadDataBlock aDataBlock = (ASTUnparsedQuadDataBlock) node.jjtGetChild(ASTUnparsedQuadDataBlock.class);
			return UpdatePlanNodes.insert(dataBlockToGraph(aDataBlock.getDataBlock(), true, mPlanBuilder.mPlanContext), aDataset);
		}

		@Override
		public PlanNode visit(ASTLoad node, Object data) throws VisitorException {
			// The destination is optional; without INTO it stays null.
			return UpdatePlanNodes.load().silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .destination(node.jjtGetNumChildren() > 1 ? getGraph(node.jjtGetChild(1)).orElse(null) : null).build();
		}

		@Override
		public PlanNode visit(ASTClear node, Object data) throws VisitorException {
			return UpdatePlanNodes.clear()
			                      .silent(node.isSilent())
			                      .source(getGraph(node.jjtGetChild(0)).orElse(null))
			                      .build();
		}

		@Override
		public StoredFunctionDefinition visit(ASTFunctionDefinition node, Object nothing) throws VisitorException {
			return mPlanBuilder.visit(node, NO_DATA);
		}

		@Override
		public PlanNode visit(ASTUnparsedQuadDataBlock node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode visit(ASTUpdateContainer node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode visit(ASTUpdateSequence node, Object data) throws VisitorException {
			throw new UnsupportedOperationException();
		}
    }

	/**
	 * Converts expression subtrees into filter expressions. Term nodes are delegated to the
	 * variable builder, so variables in expressions share ids with patterns, and EXISTS patterns
	 * are planned by that builder too. Function calls resolve through a local registry that holds
	 * FUNCTION definitions in front of the context's registry. Infix operators pass their left
	 * operand as data to the right-hand node.
	 */
	private static final class ExpressionBuilder extends AbstractASTVisitor {

		private final VariableBuilder mVarBuilder;

		private final LocalFunctionRegistry mFunctionRegistry;

		ExpressionBuilder(final VariableBuilder theVarBuilder, final FunctionRegistry theFunctionRegistry) {
			mVarBuilder = theVarBuilder;
			// The wrapper is created once per builder, so local definitions persist across
			// everything this builder converts.
			mFunctionRegistry = new LocalFunctionRegistry(theFunctionRegistry);
		}

		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
			return mVarBuilder.visit(node, data);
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

		public Object visit(ASTUnprefixedFunctionName theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, null);
		}

		@Override
		public Expression visit(ASTCompare node, Object data) throws VisitorException {

			Expression aLeft = toExpression(node.jjtGetChild(0));
			Expression aRight = toExpression(node.jjtGetChild(1));

			switch (node.getOperator()) {
				case EQ:
					// Equality and inequality also get a test for whether an operand is known to
					// be a resource; the ordering comparisons do not.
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
		 * A constant decides for itself; a variable counts only if the variable table records it
		 * as a resource variable; any other expression is not.
		 */
		private boolean isResource(final Expression theValue) {
			return theValue instanceof Constant ? ((Constant) theValue).isResource() : (theValue instanceof Variable && mVarBuilder.mVarInfoBuilder.isResourceVar(((Variable) theValue).getName()));
		}

		@Override
		public Expression visit(ASTConcat node, Object data) throws VisitorException {
			return Expressions.concat(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(ASTCount node, Object data) throws VisitorException {
			// COUNT(*) counts rows, COUNT(e) counts e, and with neither, an expression passed as
			// data (from an infix form) is counted; otherwise the count is built with a null
			// argument.
			Expression aExpr = null;

			if (node.isWildcard()) {
				aExpr = Expressions.asterisk();
			}
			else if (node.jjtGetNumChildren() > 0) {
				aExpr = toExpression(node.jjtGetChild(0));
			}
			else if (data instanceof Expression) {
				aExpr = (Expression) data;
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
			// Child 0 is the function IRI and the rest are arguments. The lookup uses the IRI's
			// lexical form, so local definitions registered under that IRI or its alias are found
			// first.
			final Constant aIRI = (Constant) toExpression(node.jjtGetChild(0));
			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			return mFunctionRegistry.get(Value.lex(aIRI.getValue().value()),
			                             aArgs,
			                             mVarBuilder::getNewVariable);
		}

		@Override
		public Expression visit(ASTIRIFunc node, Object data) throws VisitorException {
			// The node's base URI is passed as a constant so relative IRIs can be resolved.
			return Expressions.iri(Expressions.constant(Values.iri(node.getBaseURI())), toExpression(node.jjtGetChild(0)));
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
			return Expressions.langMatches(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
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
		 * Normalizes a child's visit result: expressions pass through, RDF values become
		 * constants, and integers are taken as variable ids. An embedded triple pattern is
		 * unsupported here, and anything else is rejected.
		 */
		private Expression toExpression(final Node theNode) throws VisitorException {
			final Object aResult = theNode.jjtAccept(this, NO_DATA);

			if (aResult instanceof Expression) {
				return (Expression) aResult;
			}
			else if (aResult instanceof Value) {
				return Expressions.constant((Value)aResult);
			}
			else if (aResult instanceof Integer) {
				return Expressions.variable((Integer) aResult);
			}
			else if (aResult instanceof ASTEmbeddedTriplePattern) {
				throw new UnsupportedOperationException("May need to implement this. It's not clear at the moment if this is possible.");
			}
			else {
				throw new IllegalArgumentException("Unexpected child result");
			}
		}

		/**
		 * Visit all of the children of the node, making them into expressions.
		 *
		 * @param theNode	the node whose children should be visited
		 * @return	            the expressions from the children
		 * @throws com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException   if there is a problem creating the Expression
		 */
		private List<Expression> childrenToExpressions(SimpleNode theNode) throws VisitorException {
			final List<Expression> aArgs = Lists.newArrayList();

			for (Node aNode : theNode.jjtGetChildren()) {
				aArgs.add(toExpression(aNode));
			}

			return aArgs;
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

		@Override
		public Expression visit(ASTBNodeFunc node, Object data) throws VisitorException {
			final BNodeFunction aFunc = new BNodeFunction();

			// BNODE() without arguments creates a new blank node each time; with an argument the
			// function receives it.
			if (node.jjtGetNumChildren() > 0) {
				aFunc.setArgs(childrenToExpressions(node));
			}

			return aFunc;
		}

		@Override
		public Expression visit(ASTBound node, Object data) throws VisitorException {
			return Expressions.bound((Expression) node.getArg().jjtAccept(this, data));
		}

		public Object visit(ASTIf node, Object data) throws VisitorException {
			// IF needs a condition and two branches; fewer than three children are rejected before
			// conversion.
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
			// The pattern is planned by the variable builder, which is the GeneratePlan, and then
			// negated.
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);
			return Expressions.not(Expressions.exists(aNode));
		}

		public Object visit(ASTExistsFunc node, Object data) throws VisitorException {
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);
			return Expressions.exists(aNode);
		}

		/**
		 * The left operand arrives as data from the infix node. NOT IN () is always true.
		 * Otherwise a chain of inequalities is built from the last item backwards, so ?x NOT IN
		 * (1, 2, 3) becomes ne(?x,1) AND (ne(?x,2) AND ne(?x,3)).
		 */
		public Object visit(ASTNotIn node, Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();

			// RDF term to test not in: ?x
			final Expression aLeft = (Expression) data;

			if (aSize == 0) {
				return Expressions.True();
			}
			else {
				Expression aExpr = null;
				// conjunction of inequalities, built from the last child to the first
				for (int i = aSize-1; i >= 0; i--) {
					Expression aChild = Expressions.ne(aLeft, toExpression(node.jjtGetChild(i)), this::isResource);
					aExpr = aExpr == null ? aChild : Expressions.and(aChild, aExpr);
				}

				return aExpr;
			}
		}

		public Object visit(ASTIn node, Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			final List<Expression> aOperands = Lists.newArrayListWithExpectedSize(aSize);
			for (int i = 0; i < aSize; i++) {
				aOperands.add(toExpression(node.jjtGetChild(i)));
			}
			// Unlike NOT IN, an empty list gets no special case; the In expression receives it as
			// is.
			return new In((Expression) data, aOperands);
		}

		@Override
		public Expression visit(ASTInfix node, Object data) throws VisitorException {
			// Child 0 is converted first and handed as data to child 1, such as IN or NOT IN,
			// which needs the left operand.
			return (Expression) node.jjtGetChild(1).jjtAccept(this, node.jjtGetChild(0).jjtAccept(this, data));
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
			return Expressions.strDt(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrEnds node, Object data) throws VisitorException {
			return Expressions.strEnds(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTString node, Object data) throws VisitorException {
			return Expressions.constant(Values.literal(node.getValue()));
		}

		@Override
		public Expression visit(ASTStrLang node, Object data) throws VisitorException {
			return Expressions.strLang(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(ASTStrLen node, Object data) throws VisitorException {
			return Expressions.stringLength(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(ASTStrStarts node, Object data) throws VisitorException {
			return Expressions.strStarts(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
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

		public Object visit(ASTEncodeForURI node, Object data) throws VisitorException {
			return Expressions.encodeForURI(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Aggregate visit(ASTCustomAggregate node, Object data) throws VisitorException {
			final List<Expression> aArgs = Lists.newArrayList();

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			try {
				// Custom aggregates are looked up in the global registry, not the local one, so
				// FUNCTION definitions cannot act as aggregates. A non-aggregate result or any
				// lookup failure becomes a QueryParseException.
				final Expression aFunction = FunctionRegistry.Instance.get(node.getURI(),
																		   aArgs,
																		   mVarBuilder::getNewVariable);

				if (aFunction instanceof Aggregate) {
					return (Aggregate) aFunction;
				}

				throw new QueryParseException(node.getURI() + " is not an aggregate");
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, QueryParseException.class);
				throw new QueryParseException("Unknown custom aggregate", e);
			}
		}

		public Object visit(ASTMath node, Object data) throws VisitorException {
		  final Expression aLeft = toExpression(node.jjtGetChild(0));
		  final Expression aRight = toExpression(node.jjtGetChild(1));

			// Each of the four operators maps to its expression.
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
      // The optional second child is the separator.
      return Aggregates.groupConcat(toExpression(node.jjtGetChild(0)),
                                    node.jjtGetNumChildren() >= 2 ? toExpression(node.jjtGetChild(1)) : null,
                                    node.isDistinct());
		}

	}

	/**
	 * The local function registry, supports finding local functions first before
	 * deferring to other function definitions.
	 */
	private static class LocalFunctionRegistry implements FunctionRegistry {

		/**
		 * The underlying wrapped registry
		 */
		private final FunctionRegistry mRegistry;

		/**
		 * The map lookup for all previously added functions
		 */
		private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newHashMap();

		/**
		 * The ordering preserved for all previously added functions
		 */
		private final List<StoredFunctionDefinition> mDefinitionOrder = Lists.newArrayList();

		/**
		 * Create a new {@link LocalFunctionRegistry} using the provided {@link com.selrobex.drasator.plan.filter.functions.FunctionRegistry}
		 * for deferring to, when the local function cannot be found.
		 *
		 * @param theRegistry   the {@link com.selrobex.drasator.plan.filter.functions.FunctionRegistry} to defer requests for names not
		 *                      registered in this registry.
		 */
		private LocalFunctionRegistry(FunctionRegistry theRegistry) {
			// Lookups that miss locally fall through to this registry.
			mRegistry = theRegistry;
		}

		/**
		 * Add the function to be recognized by this local function registry
		 *
		 * @param theDefn   the function to add
		 */
		private void add(StoredFunctionDefinition theDefn) {
			// Every name is stored lowercased, so lookups ignore case. A later definition with the
			// same name replaces the earlier one in the map, but both stay in the definition order
			// list.
			for (String aName : theDefn.getNames()) {
				mFunctions.put(aName.toLowerCase(), theDefn);
			}

			mDefinitionOrder.add(theDefn);
		}

		@Override
		public FunctionDefinition get(String theName) {
			// Only the local lookup lowercases the name; the wrapped registry receives the name as
			// given.
			FunctionDefinition aDefn = mFunctions.get(theName.toLowerCase());

			// no local function exists, check the wrapped one to see if it does.
			return aDefn != null ? aDefn : mRegistry.get(theName);
		}

		@Override
		public Iterator<FunctionDefinition> iterator() {
			// Iterates only local definitions, with one entry per registered name, so a definition
			// with an alias appears twice.
			return (Iterator)mFunctions.values().iterator();
		}

		public List<StoredFunctionDefinition> getLocalFunctions() {
			// The internal list itself is returned, in definition order, not a copy.
			return mDefinitionOrder;
		}
	}
}
