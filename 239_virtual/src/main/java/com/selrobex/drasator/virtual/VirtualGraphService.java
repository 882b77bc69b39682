/*
 * Evaluates SERVICE queries aimed at registered virtual graphs in one of two ways: it hands the
 * SPARQL text to an Ontop Quest connection, or, for a bare triple-pattern scan, it reads the
 * graph's R2RML mappings and runs their SQL directly. evaluate chooses the path. isSelectAll
 * detects a single scan of three distinct variables, and when the graph has mappings and
 * import.optimize is absent or 'true', MaterializeSolutionIterator is used; otherwise
 * ResultsToSolutionIterator converts each Quest row. Both iterators encode each produced value as
 * a long through the execution context's MappingDictionary, write it into one reused Solution, and
 * close their result set, statement and connection in close(). The materializing path builds
 * generator triples for each mapping from ValueGenerator and StringGenerator objects, whose column
 * indexes are resolved through a MaterializationContext that is refreshed for each SQL result.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.DrasatorValueFactory.XSD;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry.QuestVirtualGraph;
import com.selrobex.drasator.virtual.api.JoinConditionOptimizer;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;

import eu.raltefen.api.mapping.LogicalTable;
import eu.raltefen.api.mapping.MappingFactory;
import eu.raltefen.api.mapping.ObjectMap;
import eu.raltefen.api.mapping.PredicateMap;
import eu.raltefen.api.mapping.PredicateObjectMap;
import eu.raltefen.api.mapping.R2RMLMappingManager;
import eu.raltefen.api.mapping.RefObjectMap;
import eu.raltefen.api.mapping.SubjectMap;
import eu.raltefen.api.mapping.Template;
import eu.raltefen.api.mapping.TermMap;
import eu.raltefen.api.mapping.TermMap.TermMapType;
import eu.raltefen.api.mapping.TriplesMap;
import eu.raltefen.api.mapping.impl.sesame.SesameR2RMLMappingManagerFactory;

import it.unibz.inf.ontop.model.BNode;
import it.unibz.inf.ontop.model.Constant;
import it.unibz.inf.ontop.model.Predicate;
import it.unibz.inf.ontop.model.Predicate.COL_TYPE;
import it.unibz.inf.ontop.model.TupleResultSet;
import it.unibz.inf.ontop.model.URIConstant;
import it.unibz.inf.ontop.model.ValueConstant;
import it.unibz.inf.ontop.owlrefplatform.core.QuestConnection;
import it.unibz.inf.ontop.owlrefplatform.core.QuestQueryProcessor;
import it.unibz.inf.ontop.owlrefplatform.core.QuestStatement;
import it.unibz.inf.ontop.parser.EncodeForURI;
import it.unibz.inf.ontop.utils.JdbcTypeMapper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.stream.Collectors;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.parser.ParsedQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An in-process service to evaluate queries against virtual graphs
 */
public final class VirtualGraphService implements Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphService.class);

	/**
	 * Prefix declaration that explain prepends to the query text before parsing, so a query may
	 * use the ':' prefix without declaring it.
	 */
	private static final String DEFAULT_NS = "PREFIX : <http://api.drasator.com/> ";

	/**
	 * Together with REPLACE_SUFFIX, this is the exact text that explain deletes from the generated
	 * SQL: nineteen nested REPLACE( openings, so a wrapped expression E shows up as just E in the
	 * explained SQL.
	 */
	private static final String REPLACE_PREFIX = Strings.repeat("REPLACE(", 19);

	/**
	 * Must stay in step with REPLACE_PREFIX: it holds one closing argument pair per REPLACE
	 * opening, nineteen in all, and only an exact textual match is removed.
	 */
	private static final String REPLACE_SUFFIX = ", ' ', '%20'), '!', '%21'), '''', '%22'), '#', '%23'), '$', '%24'), '&', '%26'), '(', '%28'), ')', '%29'), '*', '%2A'), '+', '%2B'), ',', '%2C'), '/', '%2F'), ':', '%3A'), ';', '%3B'), '=', '%3D'), '?', '%3F'), '@', '%40'), '[', '%5B'), ']', '%5D'";

	/**
	 * Maps Ontop literal column types to RDF datatype IRIs. It is used when converting Quest
	 * result constants and, with a string fallback, when inferring a literal's datatype from a SQL
	 * column type. LITERAL and STRING both map to xsd:string, and LITERAL_LANG maps to
	 * rdf:langString; a type missing here makes convertConstant fail.
	 */
	private static final Map<COL_TYPE, IRI> DATATYPES =
		ImmutableMap.<Predicate.COL_TYPE, IRI>builder()
	                          .put(COL_TYPE.BOOLEAN, XMLSchema.BOOLEAN)
	                          .put(COL_TYPE.DATETIME, XMLSchema.DATETIME)
	                          .put(COL_TYPE.DATETIME_STAMP, XSD.DATETIMESTAMP)
	                          .put(COL_TYPE.DECIMAL, XMLSchema.DECIMAL)
	                          .put(COL_TYPE.DOUBLE, XMLSchema.DOUBLE)
	                          .put(COL_TYPE.FLOAT, XMLSchema.FLOAT)
	                          .put(COL_TYPE.INTEGER, XMLSchema.INTEGER)
	                          .put(COL_TYPE.NON_NEGATIVE_INTEGER, XMLSchema.NON_NEGATIVE_INTEGER)
	                          .put(COL_TYPE.NEGATIVE_INTEGER, XMLSchema.NEGATIVE_INTEGER)
	                          .put(COL_TYPE.POSITIVE_INTEGER, XMLSchema.POSITIVE_INTEGER)
	                          .put(COL_TYPE.NON_POSITIVE_INTEGER, XMLSchema.NON_POSITIVE_INTEGER)
	                          .put(COL_TYPE.UNSIGNED_INT, XMLSchema.UNSIGNED_INT)
	                          .put(COL_TYPE.INT, XMLSchema.INT)
	                          .put(COL_TYPE.LONG, XMLSchema.LONG)
	                          .put(COL_TYPE.LITERAL, XMLSchema.STRING)
	                          .put(COL_TYPE.STRING, XMLSchema.STRING)
	                          .put(COL_TYPE.DATE, XMLSchema.DATE)
	                          .put(COL_TYPE.TIME, XMLSchema.TIME)
	                          .put(COL_TYPE.YEAR, XMLSchema.GYEAR)
	                          .put(COL_TYPE.LITERAL_LANG, RDF.LANGSTRING)
	                          .build();

	/**
	 * Looks up, connects to and tests membership of virtual graphs by IRI; evaluate looks graphs
	 * up by the local name of the service IRI.
	 */
	private final VirtualGraphRegistry mRegistry;

	/**
	 * Constructor.
	 * @param theRegistry the registry for looking up virtual graphs
	 */
	@Inject
	public VirtualGraphService(final VirtualGraphRegistry theRegistry) {
		mRegistry = theRegistry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canEvaluate(final IRI theURI) {
		// A service IRI is handled here only if the registry knows it; no connection is opened.
		return mRegistry.contains(theURI);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String explain(final ServicePlanNode theNode, final PlanVarInfo thePlanVarInfo) {
		// Closes the statement, then the connection, even on failure; any error becomes a
		// DrasatorException.
		try (QuestConnection aConn = mRegistry.connect((IRI) theNode.getServiceVar().getValue());
		     QuestStatement aStmt = aConn.createStatement()) {
			return explain(theNode.getQuery(thePlanVarInfo), aStmt);
		}
		catch (Exception e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Translates a SPARQL string into the SQL the Quest engine would run, using the statement's
	 * Quest instance, without executing it; it serves both explain output and debug logging.
	 */
	private static String explain(final String theQueryStr, final QuestStatement aStmt) {
		final QuestQueryProcessor aEngine = aStmt.questInstance.getEngine();
		final ParsedQuery aQuery = aEngine.getParsedQuery(DEFAULT_NS + theQueryStr);
		final String result = aEngine.getSQL(aQuery);
		// Both removals are plain text replacements over the whole SQL; a wrapper spelled any
		// other way is left untouched.
		return result.replace(REPLACE_PREFIX, "").replace(REPLACE_SUFFIX, "");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SolutionIterator evaluate(final ExecutionContext theContext, final ServiceOperator theNode, final PlanVarInfo theVarInfo) throws OperatorException {
		// Any failure, including a ClassCastException when the service value or the graph has
		// another type, is rethrown as OperatorException.
		try {
			QuestConnection aConn = mRegistry.connect((IRI) theNode.getServiceVar().getValue());

			// Non-null only for a plain scan of three distinct variables; the array then holds the
			// subject, predicate and object variable ids in that order.
			int[] aSelectAllVars = isSelectAll(theNode.getServiceNode().getServiceNode());

			if (aSelectAllVars != null) {
				// The registry is keyed by graph name, taken here as the local name of the service
				// IRI.
				String aVirtualGraph = ((IRI) theNode.getServiceVar().getValue()).getLocalName();
				QuestVirtualGraph aGraph = (QuestVirtualGraph) mRegistry.getGraph(aVirtualGraph);

				// Direct materialization needs R2RML mappings and is on unless the graph option
				// import.optimize is set to something other than 'true' (case ignored).
				if (!aGraph.getMappings().isEmpty() &&
				    aGraph.getOptions()
				          .getProperty("import.optimize", "true")
				          .equalsIgnoreCase("true")) {
					// we can just directly generate the results
					aConn.close();
					// The Quest connection is closed first because materialization takes its own
					// pooled SQL connection from the graph's Quest instance.
					return new MaterializeSolutionIterator(theContext, aSelectAllVars, aGraph);
				}
			}

			// From here the iterator owns aConn and closes it in close(), or when its own
			// constructor fails.
			return new ResultsToSolutionIterator(theContext, theVarInfo, aConn, theNode.getServiceString());
		} catch (Exception e) {
			throw new OperatorException(e);
		}
	}

	/**
	 * Returns the target variable ids for subject, predicate and object when the node is a scan of
	 * three distinct variables, optionally under a reduced node and a single non-multiplexed
	 * projection; otherwise returns null. Example: scan (?s ?p ?o) under projection ?s AS ?x, ?p,
	 * ?o gives {x, p, o}, while a projection whose source is any other expression gives null.
	 */
	private int[] isSelectAll(PlanNode theNode) {
		// REDUCED only permits dropping duplicates, so unwrapping it keeps materialized results
		// valid.
		if (theNode instanceof ReducedPlanNode) {
			theNode = ((ReducedPlanNode) theNode).getArg();
		}
		Projection aProjection = null;
		if (theNode instanceof ProjectionPlanNode) {
			ProjectionPlanNode aProjectionNode = (ProjectionPlanNode) theNode;
			aProjection = aProjectionNode.getProjection();

			// A multiplexed projection yields several projection lists, which one
			// subject/predicate/object array cannot represent.
			if (aProjection.isMultiplexed()) {
				return null;
			}

			theNode = aProjectionNode.getArg();
		}

		if (theNode instanceof ScanNode) {
			ScanNode aScan = (ScanNode) theNode;
			QueryTerm aSubj = aScan.getSubject();
			QueryTerm aPred = aScan.getPredicate();
			QueryTerm aObj = aScan.getObject();

			// Positions are compared by reference, and a scan whose positions share a term object
			// is not materialized and goes through Quest instead.
			if (aSubj.isVariable() && aPred.isVariable() && aObj.isVariable() && (aSubj != aPred) && (aSubj != aObj) && (aPred != aObj)) {
				int[] aVars = new int[] {aSubj.getName(),
				                         aPred.getName(),
				                         aObj.getName() };
				if (aProjection != null) {
					// getOnlyElement throws unless the projection holds exactly one list.
					Iterable<ProjectionElement> aProjectionElements =
							Iterables.getOnlyElement(aProjection);
					for (ProjectionElement aProjectionElement : aProjectionElements) {
						Expression aSource = aProjectionElement.getProjectionSource();
						// Finds which scan position the projected expression is: 0 for subject, 1
						// for predicate, 2 for object.
						int aIndex =
								aSource.equals(aSubj)
								? 0
								: (aSource.equals(aPred)
								  ? 1
								  : (aSource.equals(aObj)
								    ? 2
								    : -1));
						if (aIndex == -1) {
							return null;
						}

						// Renames that position to the projected target, so solutions are written
						// under the outer variable ids.
						aVars[aIndex] = aProjectionElement.getProjectionTarget();
					}
				}
				// Positions that the projection does not mention keep the scan's own variable ids.
				return aVars;
			}
		}
		return null;
	}

	/**
	 * Adapts a Quest tuple result to solutions: each call to computeNext reads the next row and
	 * writes the dictionary id for each signature variable into the single reused mSoln.
	 */
	private static final class ResultsToSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

		private final MappingDictionary mDict;

		private final TupleResultSet mResult;

		private final PlanVarInfo mVarInfo;

		private final QuestConnection mConn;

		private final QuestStatement mStmt;

		/**
		 * One Solution object, created over the result's signature variables, is refilled and
		 * returned for every row.
		 */
		private final Solution mSoln;

		/**
		 * If a later step fails after the statement is created, the statement and connection are
		 * closed, their errors are attached as suppressed to the original, and the original is
		 * rethrown.
		 */
		private ResultsToSolutionIterator(final ExecutionContext theExecutionContext, final PlanVarInfo theVarInfo, final QuestConnection theConn, final String theQuery) throws Exception {
			mDict = theExecutionContext.getMappings();
			mVarInfo = theVarInfo;
			mConn = theConn;
			mStmt = mConn.createStatement();

			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("SPARQL Query:\n" + theQuery);
					// explain parses and translates the query a second time, so this extra cost
					// arises only when debug logging is on.
					LOGGER.debug("SQL Query:\n" + explain(theQuery, mStmt));
				}

				// The cast assumes a tuple result; any other result kind raises
				// ClassCastException, which the catch below handles.
				mResult = (TupleResultSet) mStmt.execute(theQuery);
				// Signature names are mapped to plan variable ids, so the solution's variables
				// follow the result column order.
				mSoln = theExecutionContext.getSolutionFactory()
				                           .variables(mResult.getSignature()
				                                             .stream()
				                                             .map(mVarInfo::getVarId)
				                                             .collect(Collectors.toList()))
				                           .newSolution();
			}
			catch (Exception e) {
				AutoCloser.closeSuppressedBy(e, mStmt, mConn);
				throw e;
			}
		}

		@Override
		public void close() throws OperatorException {
			try {
				// Each resource is closed in its own try, result set first, then statement, then
				// connection, so a failure in one still lets the others close.
				mResult.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing result set", e);
			}
			try {
				mStmt.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing statement", e);
			}
			try {
				mConn.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing connection", e);
			}
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			try {
				// When nextRow returns false, iteration ends through endOfData.
				if (mResult.nextRow()) {
					for (String aBinding : mResult.getSignature()) {

						final Value aValue = convertConstant(mResult, aBinding, DrasatorValueFactory.instance());
						// An unbound or unconvertible value is stored as 0; any other value is
						// added to the dictionary, and the id that add returns is stored.
						mSoln.set(mVarInfo.getVarId(aBinding), aValue == null ? 0L : mDict.add(aValue));
					}

					return mSoln;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e);
			}

			return endOfData();
		}

		@Override
		public SortType getSortType() {
			return SortType.UNSORTED;
		}

		/**
		 * Converts the named column of the current row to an RDF value. Blank nodes and IRIs keep
		 * their string; literals take their language tag or the datatype from DATATYPES. A
		 * constant of any other kind yields null.
		 */
		private Value convertConstant(final TupleResultSet set, final String bindingName, final ValueFactory fact)
				throws OperatorException {
			Value value = null;

			try {

				// get the constant from the current binding set
				final Constant c = set.getConstant(bindingName);

				if (c == null) {
					// this is ok, just means it's not bound in this row
					return null;
				}
				if (c instanceof BNode) {
					value = fact.createBNode(c.getValue());
				}
				else if (c instanceof URIConstant) {
					value = fact.createIRI(c.getValue());
				}
				else if (c instanceof ValueConstant) { // constant is literal - check for language and datatype
					ValueConstant literal = (ValueConstant) c;
					Predicate.COL_TYPE col_type = literal.getType();

					if (col_type == COL_TYPE.LITERAL_LANG) {
						value = fact.createLiteral(c.getValue(), literal.getLanguage());
					}
					else {
						// The datatype comes from the column type; for example, COL_TYPE.INTEGER
						// yields xsd:integer.
						IRI datatype = (IRI) DATATYPES.get(col_type);

						if (datatype == null) {
							// Wrapped into OperatorException by the catch below.
							throw new RuntimeException("Found unknown TYPE for constant: " + c	+ " with COL_TYPE=" + col_type + " and variable=" + bindingName);
						}

						value = fact.createLiteral(c.getValue(), datatype);
					}
				}

				return value;
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}
		}
	}

	/**
	 * Materializes triples straight from the graph's R2RML mappings. Each triples map's SQL runs
	 * on a pooled JDBC connection, and each row is turned into one solution per generator triple
	 * built for that map. mMappings is consumed in order and grows when reference object maps are
	 * turned into extra maps.
	 */
	private static final class MaterializeSolutionIterator extends AbstractIterator<Solution>
			implements SolutionIterator<Solution> {

		/**
		 * One mapping manager is shared by all instances and is used both to import mappings and
		 * to create new map objects.
		 */
		private static final R2RMLMappingManager MANAGER = new SesameR2RMLMappingManagerFactory().getR2RMLMappingManager();

		private final MappingDictionary mDict;

		private final Connection mConn;

		private final Statement mStmt;

		/**
		 * Maps still to run; nextMapping removes them from the head and appends derived join maps
		 * at the tail.
		 */
		private final Queue<TriplesMap> mMappings;

		/**
		 * Generator triples (subject, predicate, object) for the current map, rebuilt by
		 * nextMapping.
		 */
		private final List<ValueGenerator[]> mStmts = Lists.newArrayList();

		/**
		 * Position within mStmts for the current row; it is reset at each new row.
		 */
		private Iterator<ValueGenerator[]> mStmtIt = Collections.emptyIterator();

		/**
		 * Result of the current map's SQL; null until the first map runs.
		 */
		private ResultSet mResult;

		/**
		 * Variable ids for subject, predicate and object, in that order, as returned by
		 * isSelectAll.
		 */
		private final int[] mVars;

		private final Solution mSoln;

		/**
		 * Shared generator for rdf:type, whose id is added to the dictionary once.
		 */
		private final ValueGenerator mTypeGenerator;

		private final MaterializationContext mContext;

		/**
		 * If importing or optimizing the mappings fails, the statement and connection are closed
		 * before the error is rethrown.
		 */
		private MaterializeSolutionIterator(final ExecutionContext theContext, final int[] theSelectAllVars, final QuestVirtualGraph theGraph) throws Exception {
			mDict = theContext.getMappings();
			mConn = theGraph.getQuest().getSQLPoolConnection();
			// A forward-only, read-only cursor, because each result is read once, row by row.
			mStmt = mConn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			try {
				mTypeGenerator = new ConstantValueGenerator(mDict, DrasatorValueFactory.RDF.TYPE);
				Collection<TriplesMap> aTriplesMaps = MANAGER.importMappings(theGraph.getMappings());
				JoinConditionOptimizer.optimizeJoinConditions(aTriplesMaps);
				mMappings = Queues.newArrayDeque(aTriplesMaps);
			}
			catch (Exception e) {
				AutoCloser.closeSuppressedBy(e, mStmt, mConn);
				throw e;
			}

			mVars = theSelectAllVars;
			mSoln = theContext.getSolutionFactory().variables(Ints.asList(theSelectAllVars)).newSolution();

			mContext = new MaterializationContext(theGraph.getOptions());
		}


		@Override
		public void close() throws OperatorException {
			try {
				mResult.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing result set", e);
			}
			try {
				mStmt.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing statement", e);
			}
			try {
				mConn.close();
			}
			catch (Exception e) {
				LOGGER.warn("Exception closing connection", e);
			}
		}

		/**
		 * Runs maps from the queue until one returns at least one row, then builds that map's
		 * generator triples, leaves the cursor on the first row and returns true. Maps with empty
		 * results are skipped, and false is returned once the queue is empty.
		 */
		private boolean nextMapping() throws SQLException {
			while (!mMappings.isEmpty()) {
				TriplesMap aMapping = mMappings.remove();

				String aSQL = aMapping.getLogicalTable().getSQLQuery();
				mResult = mStmt.executeQuery(aSQL);

				if (mResult.next()) {
					// Must come before any generator is created, because the column names in the
					// map are resolved to indexes of this result set.
					mContext.initResultSet(mResult.getMetaData());

					SubjectMap aSubjectMap = aMapping.getSubjectMap();

					ValueGenerator aSubj = createValueGenerator(aSubjectMap);

					mStmts.clear();

					// One rdf:type triple is created per class of the subject map, with the class
					// as a constant object.
					for (IRI aCls : aSubjectMap.getClasses(IRI.class)) {
						mStmts.add(new ValueGenerator[] {aSubj, mTypeGenerator, new ConstantValueGenerator(mDict, aCls)});
					}

					// Each predicate map is paired with each object map, so 2 predicate maps and 3
					// object maps give 6 generator triples.
					for (PredicateObjectMap aPredicateObjectMap : aMapping.getPredicateObjectMaps()) {
						for (PredicateMap aPredicateMap : aPredicateObjectMap.getPredicateMaps()) {
							ValueGenerator aPred = createValueGenerator(aPredicateMap);
							for (ObjectMap aObjectMap : aPredicateObjectMap.getObjectMaps()) {
								ValueGenerator aObj = createValueGenerator(aObjectMap);
								mStmts.add(new ValueGenerator[] {aSubj, aPred, aObj});
							}

							MappingFactory aFactory = MANAGER.getMappingFactory();

							// initialize mappings for all of our reference objects
							for (RefObjectMap aRefObjectMap : aPredicateObjectMap.getRefObjectMaps()) {
								// Each reference object map becomes a new map over its joint
								// query; its subject copies this subject map, its object copies
								// the parent map's subject, and it is queued to run after the
								// current maps. Because this loop sits inside the predicate map
								// loop, each predicate map gets its own derived map.
								LogicalTable aLogicalTable = aFactory.createR2RMLView(aRefObjectMap.getJointQuery());
								final SubjectMap aNewSubjectMap = copyTermMap(aSubjectMap, aFactory, SubjectMap.class);
								ObjectMap aNewObjectMap = copyTermMap(aRefObjectMap.getParentMap().getSubjectMap(), aFactory, ObjectMap.class);
								PredicateObjectMap aNewPredicateMap = aFactory.createPredicateObjectMap(aPredicateMap, aNewObjectMap);
								final TriplesMap aNewTriplesMap = aFactory.createTriplesMap(aLogicalTable,
								                                                            aNewSubjectMap,
								                                                            aNewPredicateMap);
								mMappings.add(aNewTriplesMap);
							}
						}
					}
					// Iteration for the first row starts here.
					mStmtIt = mStmts.iterator();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Mappings:");
						mStmts.stream().forEach(v -> LOGGER.debug(Arrays.toString(v)));
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Rebuilds a template, column or constant term map as a subject or object map, carrying
		 * over only that value source; any other map type raises AssertionError.
		 */
		private <T extends TermMap> T copyTermMap(final TermMap theSource,
		                                          final MappingFactory theFactory,
		                                          final Class<T> theOutputType) {
			// The output type picks the factory method: SubjectMap gives a subject map, and any
			// other type gives an object map.
			boolean isSubject = theOutputType.equals(SubjectMap.class);
			final TermMapType aType = theSource.getTermMapType();
			switch (aType) {
				case TEMPLATE_VALUED: {
					Template aTemplate = theSource.getTemplate();

					return isSubject
					       ? (T) theFactory.createSubjectMap(aTemplate)
					       : (T) theFactory.createObjectMap(aTemplate);
				}
				case COLUMN_VALUED: {
					String aColumn = theSource.getColumn();
					return isSubject
					       ? (T) theFactory.createSubjectMap(aType, aColumn)
					       : (T) theFactory.createObjectMap(aType, aColumn);
				}
				case CONSTANT_VALUED: {
				 	String aConstant =
					                theSource.getConstant();
					return isSubject
					       ? (T) theFactory.createSubjectMap(aType, aConstant)
					       : (T) theFactory.createObjectMap(aType, aConstant);
				}
				default: {
					throw new AssertionError("Unrecognized term type: " + aType);
				}
			}
		}

		/**
		 * Picks a value generator from the map's term type: IRI, blank node or literal. A literal
		 * gets a language generator when a tag is set; otherwise it gets a datatype, taken from
		 * the map, from the SQL column type for column-valued maps, or else xsd:string.
		 */
		private ValueGenerator createValueGenerator(final TermMap theTermMap) throws SQLException {
			IRI aTermType = (IRI) theTermMap.getTermType(IRI.class);
			StringGenerator aTermString = getTermString(theTermMap);
			if (aTermType.toString().equals("http://www.w3.org/ns/r2rml#IRI")) {
				return new IRIGenerator(mDict, aTermString);
			}
			else if (aTermType.toString().equals("http://www.w3.org/ns/r2rml#BlankNode")) {
				return new BNodeGenerator(mDict, aTermString);
			}
			if (aTermType.toString().equals("http://www.w3.org/ns/r2rml#Literal")) {
				// The cast assumes that a literal term type comes from an ObjectMap.
				ObjectMap aObjectMap = (ObjectMap) theTermMap;
				String aLang = aObjectMap.getLanguageTag();
				IRI aDatatype = (IRI) aObjectMap.getDatatype(IRI.class);

				if (aLang != null) {
					final StringGenerator aLangGenerator;
					if (aLang.startsWith("{")) {
						// A tag written in braces names a column: {LANG} reads the tag from column
						// LANG of each row.
						aLangGenerator = new ColumnGenerator(null, mContext.getColumnIndex(aLang.substring(1, aLang.length() - 1)));
					}
					else {
						aLangGenerator = new ConstantGenerator(aLang);
					}
					// The datatype stays null for language literals, because LiteralGenerator
					// checks the language generator first.
					return new LiteralGenerator(mDict, aTermString, aLangGenerator, null);
				}
				else {
					if (aDatatype == null) {
						if (aTermString instanceof ColumnGenerator) {
							// The column index here was resolved against the current result set,
							// which relies on initResultSet having run for this map.
							int aColumn =
							        ((ColumnGenerator) aTermString).column;
							aDatatype =
							        mContext.getColumnType(aColumn);
						}
						else {
							aDatatype = XMLSchema.STRING;
						}
					}
					return new LiteralGenerator(mDict, aTermString, null, aDatatype);
				}
			}
			else {
				throw new IllegalArgumentException("Unrecognized term type: " +
				                                   aTermType);
			}
		}

		/**
		 * Turns the map's value source into a string generator over the current result set's
		 * column indexes.
		 */
		private StringGenerator getTermString(final TermMap theTermMap) {
			IRI aTermType = (IRI) theTermMap.getTermType(IRI.class);
			final boolean isIRI = aTermType.toString().equals("http://www.w3.org/ns/r2rml#IRI");

			switch (theTermMap.getTermMapType()) {
				case TEMPLATE_VALUED: {
					Template aTemplate = theTermMap.getTemplate();
					// A template with n columns has n+1 string segments, and segment i precedes
					// column i. Example: ex/{A}/v/{B} gives the segments ex/, /v/ and an empty
					// last one, with columns A and B.
					int aArity = aTemplate.getColumnNames().size();
					String[] aStrings = new String[aArity + 1];
					int[] aColumns = new int[aArity];
					for (int i = 0; i < aArity; i++) {
						aStrings[i] = aTemplate.getStringSegment(i);
						aColumns[i] = mContext.getColumnIndex(aTemplate.getColumnName(i));
					}

					// When the template ends with a column, the last segment is set empty instead
					// of being read.
					if (!aTemplate.toString().endsWith("}")) {
						aStrings[aArity] = aTemplate.getStringSegment(aArity);
					}
					else {
						// template ends with column placeholder
						// e.g., http://www.ontology.example/{name}
						aStrings[aArity] = "";
					}

					// Column values are percent-encoded only in IRIs, and only when percent.encode
					// is on (the default is true).
					boolean aPercentEncode =
					        mContext.mPercentEncode && isIRI;

					// Only the first segment is checked. A template that starts with a column has
					// an empty first segment, so it gets the base; with base B and first segment
					// emp/, the segment becomes Bemp/.
					if (isIRI && mContext.mBaseIRI != null && !aStrings[0].contains(":")) {
						// prepend base IRI
						aStrings[0] = mContext.mBaseIRI + aStrings[0];
					}

					return new TemplateGenerator(aStrings, aColumns, aPercentEncode);
				}
				case COLUMN_VALUED: {
					// Column-valued IRIs get the base prepended to values without ':', with no
					// percent-encoding.
					final String baseIRI = isIRI ? mContext.mBaseIRI: null;
					// The column index is resolved once here and reused for every row of this map.
					return new ColumnGenerator(baseIRI, mContext.getColumnIndex(theTermMap.getColumn()));
				}
				case CONSTANT_VALUED: {
					// The constant is returned for every row without reading the result set.
					return new ConstantGenerator(theTermMap.getConstant());
				}
				default:
					throw new IllegalArgumentException();
			}
		}

		/**
		 * The outer loop moves between maps and the inner loop between rows and generator triples.
		 * For each row, every generator triple is tried in turn, those with a missing value are
		 * skipped, and the row advances when they run out. Example: 3 generator triples over 2
		 * rows give at most 6 solutions.
		 */
		@Override
		protected Solution computeNext() throws OperatorException {
			try {

				// A null result means no map has run yet; after the last row, isAfterLast lets the
				// condition fall through to loading the next map.
				while ((mResult != null && !mResult.isAfterLast()) || nextMapping()) {
					while (true) {
						if (mStmtIt.hasNext()) {
							ValueGenerator[] aGenerators = mStmtIt.next();
							if (populateSolution(aGenerators)) {
								return mSoln;
							}
						}
						else {
							// The iterator is reset before the row advances, so the new row starts
							// with the first generator triple.
							mStmtIt = mStmts.iterator();
							// When rows run out, control returns to the outer condition, which
							// moves on to the next map.
							if (!mResult.next()) {
								break;
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new OperatorException(e);
			}

			return endOfData();
		}

		/**
		 * Writes the subject, predicate and object ids into mSoln in that order. On a missing
		 * value it stops early, so earlier positions may keep this triple's ids until the next
		 * successful triple overwrites all three.
		 */
		private boolean populateSolution(ValueGenerator[] theGenerators)
				throws SQLException {
			for (int i = 0; i < 3; i++) {
				long aValue = theGenerators[i].generate(mResult);
				// -3 marks a value that could not be generated for this row
				if (aValue == -3L) {
					return false;
				}
				mSoln.set(mVars[i], aValue);
			}
			return true;
		}

		@Override
		public SortType getSortType() {
			return SortType.UNSORTED;
		}
	}

	/**
	 * Produces a dictionary id for one triple position from the current row, or -3 when the row
	 * has no value for it.
	 */
	private interface ValueGenerator {
		long generate(ResultSet rs) throws SQLException;
	}

	/**
	 * Always returns the same id; the value is added to the dictionary when the generator is
	 * built, even if no row ever uses it.
	 */
	private static class ConstantValueGenerator implements ValueGenerator {
		private final Value mValue;
		private final long mID;

		private ConstantValueGenerator(final MappingDictionary theDict, final Value theValue) {
			mValue = theValue;
			mID = theDict.add(mValue);
		}

		@Override
		public long generate(ResultSet resultSet) {
			return mID;
		}

		@Override
		public String toString() {
			return mValue.toString();
		}
	}


	/**
	 * Produces the lexical string for a term from the current row, or null when a needed column is
	 * null. column() gives the JDBC column the string is read from, or -1 when the string does not
	 * come from exactly one column.
	 */
	private interface StringGenerator {
		String generate(ResultSet rs) throws SQLException;
		default int column() {
			return -1;
		}
	}

	/**
	 * Fills a template with column values; the StringBuilder is reused across calls, so calls on
	 * one instance must not overlap.
	 */
	private static class TemplateGenerator implements StringGenerator {
		private final StringBuilder sb = new StringBuilder();
		private final String[] template;
		private final int[] columns;
		private final boolean percentEncode;

		protected TemplateGenerator(final String[] template, final int[] columns, final boolean percentEncode) {
			this.template = template;
			this.columns = columns;
			this.percentEncode = percentEncode;
		}

		@Override
		public String generate(final ResultSet resultSet) throws SQLException {
			sb.setLength(0);
			int n = columns.length;
			for (int i = 0; i < n; i++) {
				String aValue = resultSet.getString(columns[i]);
				// Any null column makes the whole term null, which the value generator turns into
				// -3.
				if (aValue == null) {
					return null;
				}
				if (percentEncode) {
					aValue = percentEncode(aValue);
				}
				sb.append(template[i]).append(aValue);
			}
			sb.append(template[n]);
			return sb.toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			int n = columns.length;
			for (int i = 0; i < n; i++) {
				// Shows column indexes in braces in place of values, for debug logging.
				sb.append(template[i]).append("{" + columns[i] + "}");
			}
			sb.append(template[n]);
			return sb.toString();
		}
	}

	/**
	 * Reads one column. With a base IRI set, values without ':' get the base prepended: base B and
	 * value 42 give B42, while urn:x is kept as it is.
	 */
	private static class ColumnGenerator implements StringGenerator {
		private final String baseIRI;
		private final int column;

		public ColumnGenerator(final String baseIRI, final int column) {
			this.baseIRI = baseIRI;
			this.column = column;
		}

		@Override
		public String generate(ResultSet resultSet) throws SQLException {
			String value = resultSet.getString(column);
			return value == null? null: (baseIRI == null || value.contains(":"))? value: baseIRI + value;
		}

		@Override
		public int column() {
			return column;
		}

		@Override
		public String toString() {
			return "{" + column + "}";
		}
	}

	/**
	 * Returns the same string for every row.
	 */
	private static class ConstantGenerator implements StringGenerator {
		private final String result;

		protected ConstantGenerator(final String result) {
			this.result = result;
		}

		@Override
		public String generate(ResultSet resultSet) throws SQLException {
			return result;
		}

		@Override
		public String toString() {
			return result.toString();
		}
	}

	/**
	 * Turns the string generator's result into a value through createValue and adds it to the
	 * dictionary, returning its id, or returns -3 for a null string.
	 */
	private abstract static class AbstractValueGenerator implements ValueGenerator {
		protected final StringGenerator mGenerator;
		protected final MappingDictionary mDict;

		protected AbstractValueGenerator(final MappingDictionary theDict, final StringGenerator theGenerator) {
			mGenerator = theGenerator;
			mDict = theDict;
		}

		@Override
		public long generate(ResultSet resultSet) throws SQLException {
			String aStr = mGenerator.generate(resultSet);
			return aStr == null
			       ? -3L
			       : mDict.add(createValue(aStr, resultSet));
		}

		protected abstract Value createValue(String theStr, ResultSet rs) throws SQLException;

		@Override
		public String toString() {
			return "<" + mGenerator + ">";
		}

	}

	public static class IRIGenerator extends AbstractValueGenerator {

		protected IRIGenerator(final MappingDictionary theDict, final StringGenerator theGenerator) {
			super(theDict, theGenerator);
		}

		@Override
		protected Value createValue(String theStr, ResultSet resultSet) {
			// Base IRI handling and percent-encoding have already been applied by the string
			// generator.
			return Values.iri(theStr.toString());
		}

		@Override
		public String toString() {
			return "<" + mGenerator + ">";
		}

	}

	public static class BNodeGenerator extends AbstractValueGenerator {

		protected BNodeGenerator(final MappingDictionary theDict, final StringGenerator theGenerator) {
			super(theDict, theGenerator);
		}

		@Override
		protected Value createValue(String theStr, ResultSet resultSet) {
			return Values.bnode(theStr.toString());
		}

		@Override
		public String toString() {
			return "_:" + mGenerator;
		}
	}

	/**
	 * Builds literals either with a language tag from mLangGenerator or with mDatatype;
	 * createValueGenerator sets exactly one of the two.
	 */
	private static class LiteralGenerator extends AbstractValueGenerator {

		private final StringGenerator mLangGenerator;
		private final IRI mDatatype;

		protected LiteralGenerator(final MappingDictionary theDict, final StringGenerator theGenerator, final StringGenerator theLangGenerator, final IRI theDatatype) {
			super(theDict, theGenerator);
			mLangGenerator = theLangGenerator;
			mDatatype = theDatatype;
		}

		/**
		 * The boolean, dateTime and date branches read the typed value through column(), and are
		 * taken only for column-valued generators; others use the generated string.
		 */
		@Override
		protected Value createValue(String theStr, ResultSet rs) throws SQLException {
			if (mLangGenerator != null) {
				// The tag is read from the same row, so a column-valued tag can change with each
				// row.
				return Values.literal(theStr, mLangGenerator.generate(rs).toString());
			}
			else {
				if (mDatatype.equals(XMLSchema.BOOLEAN) && mGenerator.column() != -1) {
					return Values.literal(rs.getBoolean(mGenerator.column()));
				}
				else if (mDatatype.equals(XMLSchema.DOUBLE)) {
					// TODO float, decimal
					return Values.literal(theStr, XMLSchema.DOUBLE);
				}
				else if (mDatatype.equals(XMLSchema.DATETIME) && mGenerator.column() != -1) {
					java.sql.Timestamp aTs = rs.getTimestamp(mGenerator.column());
					// Calendar fields are read in the JVM default time zone, and no time zone is
					// set on the result, so the literal has no offset.
					Calendar aCal = Calendar.getInstance();
					aCal.setTime(aTs);
					XMLGregorianCalendar aXmlCal =
							DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
					aXmlCal.setYear(aCal.get(Calendar.YEAR));
					// Calendar months are zero-based, while XML months start at 1.
					aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
					aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
					aXmlCal.setHour(aCal.get(Calendar.HOUR_OF_DAY));
					aXmlCal.setMinute(aCal.get(Calendar.MINUTE));
					aXmlCal.setSecond(aCal.get(Calendar.SECOND));
					// Nanos with scale 9 give the fraction; for example, 500000000 nanos become
					// 0.500000000.
					aXmlCal.setFractionalSecond(new BigDecimal(BigInteger.valueOf(aTs.getNanos()),9));
					return Values.literal(aXmlCal);
				}
				else if (mDatatype.equals(XSD.DATETIMESTAMP)) {
					// Turns the first space into T and deletes the remaining spaces; for example,
					// 'D HH:MM:SS +01' becomes 'DTHH:MM:SS+01'.
					return Values.literal(theStr.replaceFirst(" ", "T").replaceAll(" ", ""), mDatatype);
				}
				else if (mDatatype.equals(XMLSchema.DATE) && mGenerator.column() != -1) {
					Date aDate = rs.getDate(mGenerator.column());
					Calendar aCal = Calendar.getInstance();
					aCal.setTime(aDate);
					XMLGregorianCalendar aXmlCal =
							DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
					aXmlCal.setYear(aCal.get(Calendar.YEAR));
					aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
					aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
					return Values.literal(aXmlCal);
				}
				else if (mDatatype.equals(XMLSchema.TIME)) {
					// Every space becomes T.
					return Values.literal(theStr.replace(' ', 'T'), mDatatype);
				}
				else {
					// Other datatypes, including xsd:double, or xsd:boolean without a single
					// column, keep the generated string unchanged.
					return Values.literal(theStr, mDatatype);
				}
			}
		}

		@Override
		public String toString() {
			return "\"" + mGenerator + "\"" + (mLangGenerator == null ? "^^<" + mDatatype + ">"
			                                                          : "@" + mLangGenerator);
		}
	}

	/**
	 * Applies each entry of EncodeForURI.TABLE in iteration order, replacing each entry's value
	 * with its key throughout the string; if one replacement's output contained another's input,
	 * the order would change the result.
	 */
	private static String percentEncode(String pe) throws SQLException {
		final Iterator<Map.Entry<String, String>> it = EncodeForURI.TABLE.entrySet()
		                                                            .iterator();
		while (it.hasNext()) {
			final Map.Entry<String, String> e = it.next();
			pe = pe.replace(e.getValue(), e.getKey());
		}
		return pe;
	}

	/**
	 * Encapsulates context for materializing a r2rml mapping.
	 */
	static class MaterializationContext {
		/**
		 * Maps JDBC type codes to Ontop column types for datatype inference.
		 */
		private static final JdbcTypeMapper TYPE_MAPPER = new JdbcTypeMapper();

		/**
		 * The percent.encode option, on unless it is set to something other than 'true'.
		 */
		private final boolean mPercentEncode;
		/**
		 * The base option; null when absent, which turns off base IRI prepending.
		 */
		private final String mBaseIRI;
		/**
		 * Uppercased column label mapped to its 1-based JDBC index in the current result set.
		 */
		private final Map<String, Integer> columns = Maps.newHashMap();
		private ResultSetMetaData metadata;

		MaterializationContext(final Properties theOptions) {
			mPercentEncode = theOptions
		                                 .getProperty("percent.encode", "true")
		                                 .equalsIgnoreCase("true");
			mBaseIRI = theOptions.getProperty("base");
		}

		/**
		 * Called on each map's first row before its generators are built; clearing the map keeps
		 * labels from a previous map from resolving.
		 */
		void initResultSet(final ResultSetMetaData theMetadata) throws SQLException {
			metadata = theMetadata;
			columns.clear();
			for (int i = 1; i <= theMetadata.getColumnCount(); i++) {
				columns.put(theMetadata.getColumnLabel(i).toUpperCase(), i);
			}
		}

		/**
		 * For example, "name" and NAME both resolve to the NAME column, while a name missing from
		 * the result makes unboxing the null lookup throw NullPointerException.
		 */
		int getColumnIndex(String theColumn) {
			// Ontop normalizes the columns names in the r2rml mappings by uppercasing them.
			// In processing the mappings, they strip the delimiters for quoted columns
			String aNormalized = CharMatcher.is('"').trimFrom(theColumn).toUpperCase();
			return columns.get(aNormalized);
		}

		IRI getColumnType(int theColumn) throws SQLException {
			COL_TYPE aColType = TYPE_MAPPER.getPredicate(metadata.getColumnType(theColumn));
			// SQL types with no entry in DATATYPES fall back to xsd:string.
			return DATATYPES.getOrDefault(aColType, XMLSchema.STRING);
		}

	}

}
