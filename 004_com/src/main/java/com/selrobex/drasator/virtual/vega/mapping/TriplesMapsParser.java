/*
 * Turns a set of R2RML statements into TriplesMap objects in two phases. First, parse hands each
 * statement to a handler chosen by its predicate. The handler stores the statement's object on a
 * record keyed by the statement's subject: a triples map, logical table, predicate-object map,
 * term map or join condition. Then each triples map validates itself. That step builds its
 * relational query, joins in the parent tables of referencing object maps and resolves field names
 * against the result, and all failures are joined into one exception. Only after that does build
 * compile the term maps. The record maps are instance fields and parse does not clear them.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelNodeToRelQuery;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Util;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Parses a set of R2RML statements into {@link TriplesMap} instances.
 */
public class TriplesMapsParser {


	private static final Logger LOGGER = LoggerFactory.getLogger(TriplesMapsParser.class);

	/**
	 * Supplies the SQL parser configuration and the shared RelBuilder used to parse field names,
	 * scan tables and build joins.
	 */
	private final RelBuilderContext mRelBldCtx;

	/**
	 * Passed unchanged to every TemplateTermMap this parser builds.
	 */
	private final boolean mTemplatePercentDecode;

	/**
	 * Whether referencing object maps LEFT-join their parent (a row without a parent row keeps its other triples)
	 * rather than inner-join it.
	 */
	private boolean mAllowLeftJoin = false;


	// these handlers parse each level of the R2RML maps. The state of each
	// map is kept under the resource identifying it (triples map resource,
	// POM resource, etc) so the order of statements within the input RDF
	// doesn't cause problems for the parser.

	protected Map<IRI, Consumer<Statement>> handler = new HashMap<>();

	/**
	 * Each record map is keyed by the RDF resource that is the subject of the statements
	 * describing that record, so references between records are plain lookups by resource.
	 */
	private Map<Resource, ParserTriplesMap> triplesMaps = new HashMap<>();

	protected Map<Resource, LogicalTable> logicalTables = new HashMap<>();

	private Map<Resource, ParserPredicateObjectMap> predicateObjectMaps = new HashMap<>();

	private Map<Resource, ParserTermMap> termMaps = new HashMap<>();

	private Map<Resource, JoinCondition> joinConditions = new HashMap<>();


	/**
	 * With allowLeftJoin (the "allow.ref.object.map.left.join" option) referencing object maps LEFT-join their
	 * parent's table.
	 */
	public TriplesMapsParser(RelBuilderContext theRelBldCtx, boolean templatePercentDecode, boolean allowLeftJoin) {
		// Delegates first so every handler is registered; the flag is only read later, when
		// buildQuery runs during parse.
		this(theRelBldCtx, templatePercentDecode);
		mAllowLeftJoin = allowLeftJoin;
	}

	public TriplesMapsParser(RelBuilderContext theRelBldCtx, boolean templatePercentDecode) {

		mRelBldCtx = theRelBldCtx;

		mTemplatePercentDecode = templatePercentDecode;

		// triples map level

		handler.put(RR.subject,
				withTriplesMapAndObject(ParserTriplesMap::setConstantSubject));

		// A second rr:subjectMap or rr:subject on the same triples map fails the checkState in
		// setSubjectMapRef.
		handler.put(RR.subjectMap,
				withTriplesMapAndObject((tm, subjectMapRef) -> tm.setSubjectMapRef((Resource) subjectMapRef)));

		// Plain assignment, so if several rr:logicalTable statements appear, the last one
		// processed wins.
		handler.put(RR.logicalTable,
				withTriplesMapAndObject((tm, tbl) -> tm.tableRef = (Resource) tbl));

		// The set drops a predicate-object map resource that is listed twice.
		handler.put(RR.predicateObjectMap,
				withTriplesMapAndObject((tm, pomRef) -> tm.poms.add((Resource) pomRef)));

		// logical table level

		handler.put(RR.sqlQuery,
				withLogicalTable((lt, q) -> lt.setSqlQuery(Value.lex(q))));

		// The table is parsed into a RelNode as soon as the statement is seen; a later rr:sqlQuery
		// or rr:tableName on the same table replaces it.
		handler.put(RR.tableName,
				withLogicalTable((lt, q) -> lt.setTableName(Value.lex(q))));

		// rr:sqlVersion is only logged; it does not affect how the query is parsed.
		handler.put(RR.sqlVersion,
				(Consumer<Statement>) (v -> LOGGER.info("SQL Version ignored in triples map: " + v)));

		// predicate object map level

		handler.put(RR.predicate,
				withPredicateObjectMap(ParserPredicateObjectMap::setConstantPredicate));
		// The constant shortcuts rr:predicate and rr:object create a synthetic term map through
		// genConstantTermMap, so they go through the same build path as rr:constant.
		handler.put(RR.object,
				withPredicateObjectMap(ParserPredicateObjectMap::setConstantObject));

		// A predicate-object map may gather several predicate maps and object maps; build pairs
		// every one with every other.
		handler.put(RR.predicateMap,
				withPredicateObjectMap((pom, pm) -> pom.predicateMaps.add((Resource) pm)));
		handler.put(RR.objectMap,
				withPredicateObjectMap((pom, om) -> pom.objectMaps.add((Resource) om)));

		// term map level

		handler.put(RR.class_,
				withTermMap((tm, c) -> tm.classes.add(c)));
		// Only the last template seen is kept; build rejects a term map that also has a column,
		// constant or parent.
		handler.put(RR.template,
				withTermMap((tm, t) -> tm.templateString = Value.lex(t)));
		handler.put(RR.column,
				withTermMap((tm, col) -> tm.column = Value.lex(col)));
		handler.put(RR.constant,
				withTermMap((tm, constant) -> tm.constant = constant));

		// Setting a parent makes isRefObjectMap true, which routes this term map through the join
		// logic in buildQuery instead of build.
		handler.put(RR.parentTriplesMap,
				withTermMap((tm, parent) -> tm.parent = (Resource) parent));

		// Join condition resources are resolved against joinConditions only when the query is
		// built, so they may appear in any order in the input.
		handler.put(RR.joinCondition,
				withTermMap((tm, cond) -> tm.joinConditionRefs.add((Resource) cond)));

		// rr:graph and rr:graphMap are ignored; all triples are generated
		// in the default graph

		handler.put(RR.termType,
				withTermMap((tm, termType) -> tm.termType = (IRI) termType));

		// The datatype is checked against the term type only in computeDatatype, when the term map
		// is built.
		handler.put(RR.datatype,
				withTermMap((tm, dataType) -> tm.dataType = (IRI) dataType));

		// setLanguage turns the value into a nested column or constant term map.
		handler.put(RR.language,
				withTermMap((tm, lang) -> tm.setLanguage(Value.lex(lang))));

		// Graph-related predicates are accepted only so parse does not reject them as unknown.
		handler.put(RR.graph,
				(Consumer<Statement>) (gm -> LOGGER.info("R2RML graph predicate ignored")));
		handler.put(RR.graphMap,
				(Consumer<Statement>) (gm -> LOGGER.info("R2RML graphMap predicate ignored")));
		handler.put(RR.inverseExpression,
				(Consumer<Statement>) (expr -> LOGGER.info("R2RML inverseExpression predicate ignored")));

		// Drasator extension: whether the term map generates unique blank nodes
		handler.put(DrasatorMappingVocabulary.UNIQUE_BNODE,
				withTermMap((tm, val) -> tm.uniqueBnode = Boolean.parseBoolean(Value.lex(val))));

		// join condition level

		handler.put(RR.child,
				withJoinCondition((jc, c) -> jc.child = Value.lex(c)));

		// Both sides hold raw SQL identifier text, parsed later by parseField.
		handler.put(RR.parent,
				withJoinCondition((jc, p) -> jc.parent = Value.lex(p)));

		// we skip the type and just assume its a Triples map

		handler.put(RDF.TYPE,
				(Consumer<Statement>) s -> {});
	}

	/**
	 * Registers a term map holding only the constant under a fresh blank node and returns that
	 * node. Callers then store it like any other term map reference.
	 */
	Resource genConstantTermMap(Value constant) {
		ParserTermMap tm = new ParserTermMap();
		tm.constant = constant;

		BNode gen = Values.bnode();

		this.termMaps.put(gen, tm);

		return gen;
	}

	Consumer<Statement> withTriplesMapAndObject(BiConsumer<ParserTriplesMap, Value> handler) {
		// Only triples map records receive their own resource, which is later used as the id in
		// error messages; the other records do not need it.
		return withTable(this.triplesMaps, (resourceId -> new ParserTriplesMap(resourceId)), handler);
	}

	Consumer<Statement> withLogicalTable(BiConsumer<LogicalTable, Value> handler) {
		return withTable(this.logicalTables, (ignored) -> new LogicalTable(), handler);
	}

	Consumer<Statement> withPredicateObjectMap(BiConsumer<ParserPredicateObjectMap, Value> handler) {
		return withTable(this.predicateObjectMaps, (ignored) -> new ParserPredicateObjectMap(), handler);
	}

	Consumer<Statement> withTermMap(BiConsumer<ParserTermMap, Value> handler) {
		return withTable(this.termMaps, (ignored) -> new ParserTermMap(), handler);
	}

	Consumer<Statement> withJoinCondition(BiConsumer<JoinCondition, Value> handler) {
		return withTable(this.joinConditions, (ignored) -> new JoinCondition(), handler);
	}

	<T> Consumer<Statement> withTable(Map<Resource,T> table, Function<Resource, T> ctor, BiConsumer<T, Value> handler) {
		// Get-or-create on the statement's subject: the first statement about a resource creates
		// its record, and every later one updates the same record. For example, _:tm
		// rr:logicalTable _:lt followed by _:tm rr:subjectMap _:sm fills one ParserTriplesMap,
		// whatever their order.
		return (st -> {
			T instance = table.get(st.subject());
			if (instance == null) {
				instance = ctor.apply(st.subject());
				table.put(st.subject(), instance);
			}

			handler.accept(instance, st.object());
		});
	}

	/**
	 * Every statement must be consumed before validation, because references between records are
	 * only resolved afterwards.
	 */
	public Set<TriplesMap> parse(Set<Statement> statements) {
		statements.iterator()
				.forEachRemaining((s ->
				{
					// Handlers are keyed by predicate only, so a predicate has the same meaning
					// whatever kind of record its subject is.
					Consumer<Statement> handler = this.handler.get(s.predicate());
					if (handler == null) {
						// Any predicate without a handler aborts the whole parse at once; no
						// records are built.
						throw new IllegalArgumentException("Unable to parse triples maps using predicate " + s.predicate());
					}

					handler.accept(s);
				}));

		// Validation also builds each map's query and field resolver as a side effect, and build
		// depends on both. A missing table or subject map throws from checkNotNull instead of
		// joining this list.
		List<String> validationFailures = this.triplesMaps.values().stream()
				.flatMap(ParserTriplesMap::validate)
				.collect(Collectors.toList());


		if (validationFailures.size() > 0) {
			throw new IllegalArgumentException(Joiner.on("\n").join(validationFailures));
		}

		// Runs only when every triples map has passed validation, so the checkState in build
		// always finds a query.
		return this.triplesMaps.values().stream()
				.map(ParserTriplesMap::build)
				.collect(Collectors.toSet());
	}

	/**
	 * Parses with the configured SQL parser, so quoting and case rules follow the virtual graph
	 * configuration. For example, a quoted qualified name such as "T"."COL" yields the names [T,
	 * COL], while an expression such as a+b is rejected because it is not an identifier.
	 */
	SqlIdentifier parseField(String fieldName) {
		try {
			SqlNode n = SqlParser.create(fieldName, mRelBldCtx.getConfig().getParserConfig()).parseExpression();
			if (n.getKind() != SqlKind.IDENTIFIER) {
				throw new IllegalArgumentException("Identifier expected, " + n);
			}
			return (SqlIdentifier) n;
		} catch (SqlParseException e) {
			// A parse error shaped like a reserved-word failure gets a hint to quote the name;
			// other parse errors get a generic message.
			if (looksLikeReservedWordException(e.getMessage())) {
				throw new IllegalArgumentException(getReservedFieldNameError(fieldName));
			}
			throw new IllegalArgumentException("Unable to parse field " + fieldName);
		}
	}

	/**
	 * Gathers the references of one triples map. Validation fills mQuery, mFieldResolver and
	 * mCompiledRefObjectMaps, and build reads them.
	 */
	class ParserTriplesMap {

		Resource id;
		Resource tableRef;
		Resource subjectMapRef;

		Set<Resource> poms = new HashSet<>();

		/**
		 * Maps a field name from a term map to a FieldRef in mQuery.
		 */
		private Function<String, FieldRef> mFieldResolver;

		/**
		 * Compiled parent subjects, keyed by the referencing object map resource, used in place of
		 * building those object maps in build.
		 */
		private Map<Resource, PrimitiveTermMap> mCompiledRefObjectMaps = new HashMap<>();

		private RelQuery mQuery;

		public ParserTriplesMap(Resource theId) {
			this.id = theId;
		}

		void setConstantSubject(Value subject) {
			setSubjectMapRef(genConstantTermMap(subject));
		}

		void setSubjectMapRef(Resource subjectMap) {
			// The constant shortcut and rr:subjectMap share this setter, so mixing them also
			// counts as two subject maps.
			checkState(this.subjectMapRef == null, "More than one subject map for triples map " + this.id);
			this.subjectMapRef = subjectMap;
		}

		LogicalTable getTable() {
			LogicalTable table =  TriplesMapsParser.this.logicalTables.get(this.tableRef);
			// Fails when the logical table reference points to no statements, or the table never
			// got an rr:sqlQuery or rr:tableName.
			checkState(table != null && table.relNode != null, "Table must be provided");

			return table;
		}

		/**
		 * The table with the parent table of each referencing object map LEFT-joined to it in turn on the join
		 * conditions. The table's fields come first in the joined row, so its term maps resolve as over the table;
		 * each parent subject resolves over its own fields, which the join made nullable.
		 */
		Stream<String> buildLeftJoinedQuery() {
			// Each parent is joined onto the running result, so the row grows with every
			// referencing object map in turn.
			final RelNode aTable = getTable().relNode;
			RelNode aJoined = aTable;
			final Map<Resource, Pair<ParserTermMap, List<String>>> aParents = new HashMap<>();
			for (Resource aPom : poms) {
				for (Resource aOm : TriplesMapsParser.this.predicateObjectMaps.get(aPom).objectMaps) {
					ParserTermMap aTm = TriplesMapsParser.this.termMaps.get(aOm);
					if (aTm == null || !aTm.isRefObjectMap()) {
						continue;
					}
					ParserTriplesMap aParentMap = TriplesMapsParser.this.triplesMaps.get(aTm.parent);
					RelNode aParent = TriplesMapsParser.this.logicalTables.get(aParentMap.tableRef).relNode;
					// The parent's fields start where the previous row ends. For example, a
					// 3-field table joined to a 2-field parent puts the parent's fields at
					// positions 3 and 4.
					int aOffset = aJoined.getRowType().getFieldCount();
					// With two inputs on the builder stack, field(2, 0, ...) refers to the left
					// (joined-so-far) side and field(2, 1, ...) to the parent.
					RelBuilder aBuilder = mRelBldCtx.mRelBuilder.push(aJoined).push(aParent);
					List<RexNode> aConditions = new ArrayList<>();
					for (Resource aJcRef : aTm.joinConditionRefs) {
						JoinCondition aJc = TriplesMapsParser.this.joinConditions.get(aJcRef);
						// Only the last part of a qualified join column name is used to look up
						// the field.
						aConditions.add(aBuilder.equals(aBuilder.field(2, 0, Util.last(parseField(aJc.child).names)),
						                                aBuilder.field(2, 1, Util.last(parseField(aJc.parent).names))));
					}
					aJoined = aBuilder.join(JoinRelType.LEFT, aConditions).build();
					// the parent's fields under their names in the joined row (a name the table also has is renamed)
					List<String> aNames = aJoined.getRowType().getFieldNames().subList(aOffset, aOffset + aParent.getRowType().getFieldCount());
					// Stores the parent's subject term map together with the parent's field names
					// as they appear in the joined row.
					aParents.put(aOm, Pair.create(TriplesMapsParser.this.termMaps.get(aParentMap.subjectMapRef), aNames));
				}
			}
			// The whole joined tree becomes one query, and every term map of this triples map
			// resolves against it.
			RelNodeToRelQuery aWrapper = new RelNodeToRelQuery(mRelBldCtx);
			aJoined.accept(aWrapper);
			mQuery = aWrapper.buildQuery();
			mFieldResolver = (String aField) -> aWrapper.resolveField(parseField(aField).names);
			final List<String> aFailures = new ArrayList<>();
			// A parent subject's field is looked up by name in the parent's own row type. Its
			// index then selects the possibly renamed name in the joined row, so a column name
			// shared with the child still reaches the parent's copy.
			aParents.forEach((aOm, aParent) -> {
				RelNode aParentTable = TriplesMapsParser.this.logicalTables.get(TriplesMapsParser.this.triplesMaps.get(TriplesMapsParser.this.termMaps.get(aOm).parent).tableRef).relNode;
				Function<String, FieldRef> aParentResolver = (String aField) -> {
					RelDataTypeField aF = aParentTable.getRowType().getField(Util.last(parseField(aField).names), false, false);
					checkArgument(aF != null, "Field %s not found in %s", aField, aParentTable.getRowType().getFieldNames());
					return aWrapper.resolveField(java.util.Collections.singletonList(aParent.second.get(aF.getIndex())));
				};
				// Failures are collected rather than thrown, and the subject is compiled only when
				// it has none.
				List<String> aParentFailures = aParent.first.validate(aParentResolver, true).collect(Collectors.toList());
				if (aParentFailures.isEmpty()) {
					mCompiledRefObjectMaps.put(aOm, aParent.first.build(aParentResolver, true));
				}
				aFailures.addAll(aParentFailures);
			});
			return aFailures.stream();
		}

		/**
		 * Inner-join path: the child query is joined to each parent query in turn through bound
		 * correlation variables.
		 */
		Stream<String> buildQuery() {
			if (mAllowLeftJoin) {
				return buildLeftJoinedQuery();
			}
			RelNode childRelNode = getTable().relNode;
			RelNodeToRelQuery childWrapper = new RelNodeToRelQuery(mRelBldCtx);
			childRelNode.accept(childWrapper);
			RelQuery accumulator = childWrapper.buildQuery();

			// Adds the list of available input fields to a field-not-found error, so a bad column
			// name can be fixed from the message alone.
			final BiFunction<Function<String,FieldRef>, RelDataType, Function<String, FieldRef>> wrapFieldResolveWithErrorMessage = (resolver, rowType) -> {
				return fieldString -> {
					try {
						return resolver.apply(fieldString);
					} catch (IllegalArgumentException fieldNotFoundEx) {
						throw new IllegalArgumentException(fieldNotFoundEx.getMessage() + "; input fields are: [" + Joiner.on(", ").join(rowType.getFieldNames() ) + "]");
					}
				};
			};

			// Parses the field name, then resolves its name parts against the child query.
			mFieldResolver = wrapFieldResolveWithErrorMessage.apply(Functional.compose(childWrapper::resolveField, (String f) -> parseField(f).names),
			                                                                           childRelNode.getRowType());

			// collect the referencing object maps of this triples map

			Set<Pair<Resource, ParserTermMap>> refObjectMaps = poms.stream()
					.map(TriplesMapsParser.this.predicateObjectMaps::get)
					.flatMap((ppom) -> ppom.objectMaps.stream()
							.map(om
									-> Pair.createFromFirst(om, TriplesMapsParser.this.termMaps::get))
							.filter(p -> p.second.isRefObjectMap())
					).collect(Collectors.toSet());

			// Each iteration joins one parent onto the accumulator, which carries the result of
			// the previous joins.
			for(Pair<Resource, ParserTermMap> refObjectMap : refObjectMaps) {
				Resource rsrc = refObjectMap.first;
				ParserTermMap tm = refObjectMap.second;

				ParserTriplesMap parentTriplesMap = TriplesMapsParser.this.triplesMaps.get(tm.parent);
				ParserTermMap parentSubj = TriplesMapsParser.this.termMaps.get(parentTriplesMap.subjectMapRef);
				LogicalTable parentTable = TriplesMapsParser.this.logicalTables.get(parentTriplesMap.tableRef);

				RelNode parentRelNode = parentTable.relNode;
				RelNodeToRelQuery parentWrapper = new RelNodeToRelQuery(mRelBldCtx);
				parentRelNode.accept(parentWrapper);
				RelQuery parentQuery = parentWrapper.buildQuery();

				Function<String, FieldRef> parentFieldResolver = wrapFieldResolveWithErrorMessage.apply(Functional.compose(parentWrapper::resolveField,
				                                                                                                           (String fieldString) -> parseField(fieldString).names),
				                                                                                        parentRelNode.getRowType());

				Map<String, FieldRef> parentFieldNameToFr = new HashMap<>();

				Map<FieldRef, FieldRef> parentToChildJcs;
				try {
					// Builds a map from each parent join column to its matching child join column;
					// resolving either side can fail with an IllegalArgumentException.
					parentToChildJcs = tm.joinConditionRefs.stream()
							.map(TriplesMapsParser.this.joinConditions::get)
							.peek(jc -> { FieldRef ref = parentFieldNameToFr.put(jc.parent, parentFieldResolver.apply(jc.parent)); })
							.map(jc -> Pair.create(parentFieldResolver.apply(jc.parent), mFieldResolver.apply(jc.child))).collect(Pair.toMap());
				} catch (IllegalArgumentException ex) {
					// Returns at once, skipping the remaining referencing object maps and leaving
					// mQuery unset. The non-empty failure stream makes parse throw before build
					// can run.
					return Stream.of(ex.getMessage());
				}


				// bind the correlation vars into both child and parent

				int tmpVarNum = 0;

				for(Map.Entry<FieldRef, FieldRef> jc : parentToChildJcs.entrySet()) {
					// Variables are numbered from 0 for each referencing object map. For example,
					// two join conditions bind variables 0 and 1, each to the child column in the
					// accumulator and to the parent column in the parent query.
					int newVar = tmpVarNum++;

					boolean disjoint = true;

					// orElseThrow turns a failed bind on the child side into an
					// IllegalStateException.
					accumulator = accumulator.bind(newVar, new ColumnTermMap(jc.getValue()), true).orElseThrow(IllegalStateException::new);
					parentQuery = parentQuery.bind(newVar, new ColumnTermMap(jc.getKey()), disjoint).get();
				}

				// validate the parent subject and then bind it to parent, to validate and to be used in the join

				List<String> validationFailures = parentSubj.validate(parentFieldResolver, true)
						.collect(Collectors.toList());

				// A parent subject that does not resolve against the parent table ends this
				// triples map's validation with those messages.
				if (!validationFailures.isEmpty()) {
					return validationFailures.stream();
				}

				// Variable -1 carries the parent's compiled subject through the join so it can be
				// read back from the joined bindings.
				parentQuery = parentQuery.bind(-1, parentSubj.build(parentFieldResolver, true)).orElseThrow(IllegalStateException::new);

				// link parent and child together

				if (parentToChildJcs.isEmpty()) {
					// cross product
					this.mCompiledRefObjectMaps.put(rsrc, parentSubj.build(this.mFieldResolver, true));
					// With no join conditions no join is built. The parent subject is compiled
					// against this map's own resolver, so its fields must exist in the child
					// table.
					continue;
				}
				else {
					// A failed join becomes an IllegalArgumentException naming both tables.
					RelQuery joined = accumulator.join(parentQuery)
							.orElseThrow(() -> new IllegalArgumentException("Failed to join "+getTable().tableString +" to " + parentTable.tableString));

					// The parent subject, as it exists after the join, becomes the object of this
					// referencing object map.
					mCompiledRefObjectMaps.put(rsrc, (PrimitiveTermMap) joined.getRawVarBindings().get(-1));

					// Bindings are cleared so the next iteration can reuse variables 0, 1 and -1.
					accumulator = joined.clearBindings();
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Query for triples map {}: {}", this.id, accumulator);
				}
			}

			// Holds the child query joined with every parent that had join conditions.
			mQuery = accumulator;

			return Stream.empty();
		}

		/**
		 * Requires validate to have run, since mQuery, mFieldResolver and the compiled referencing
		 * object maps all come from buildQuery.
		 */
		TriplesMap build() {
			checkState(this.mQuery != null, "TriplesMap must be validated before being built");

			// Non-subject term maps are built with isSubjectMap false, so an rr:class on them
			// fails here.
			Function<Resource, PrimitiveTermMap> termMapRefToTermMap = (ref) -> {
				return TriplesMapsParser.this.termMaps.get(ref).build(mFieldResolver, false);
			};

			SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateToObjectMaps = HashMultimap.create();

			// Every predicate map is paired with every object map of the same predicate-object
			// map. For example, 2 predicates and 3 objects give 6 pairs, grouped in the multimap
			// under each predicate term map.
			poms.stream()
					.map(TriplesMapsParser.this.predicateObjectMaps::get)
					.flatMap((ppom) -> Sets.cartesianProduct(ppom.predicateMaps, ppom.objectMaps).stream())
					.map(listPair -> Pair.create(listPair.get(0), listPair.get(1)))
					.map((poRefPair) -> {
						PrimitiveTermMap predTm = termMapRefToTermMap.apply(poRefPair.first);

						// Referencing object maps cannot go through ParserTermMap.build, which
						// rejects a parent, so their precompiled parent subjects are used.
						if (this.mCompiledRefObjectMaps.containsKey(poRefPair.second)) {
							return Pair.create(predTm, this.mCompiledRefObjectMaps.get(poRefPair.second));
						}
						else {
							return Pair.create(predTm, termMapRefToTermMap.apply(poRefPair.second));
						}
					})
					.forEach(Pair.pairBiConsumer(predicateToObjectMaps::put));

			// bind subject and class predicates
			ParserTermMap parserSubjectMap = TriplesMapsParser.this.termMaps.get(this.subjectMapRef);
			// Each rr:class adds a constant rdf:type predicate with that class as its object.
			parserSubjectMap.classes.forEach(c -> predicateToObjectMaps.put(new ConstantTermMap(RDF.TYPE), new ConstantTermMap(c)));
			PrimitiveTermMap subjectMap = parserSubjectMap.build(mFieldResolver, true);

			return new TriplesMap(this.mQuery, subjectMap, predicateToObjectMaps);
		}

		/**
		 * Missing or dangling table and subject references throw NullPointerException here instead
		 * of being reported as messages.
		 */
		Stream<String> validate() {
			checkNotNull(this.tableRef, "Logical table required for triples map " + this.id);
			checkNotNull(this.subjectMapRef, "Subject map missing for triples map " + this.id);
			checkNotNull(TriplesMapsParser.this.termMaps.get(this.subjectMapRef), "Subject map dangling reference for triples map " + this.id);

			String smString = TriplesMapsParser.this.termMaps.get(this.subjectMapRef).simpleString();

			UnaryOperator<String> tmErrDecorator = tmErr ->
					String.format("Invalid mapping for triples map with subject=%s\n\tresource=%s\n\ttable=%s\n\tError=%s",
					              smString,
					              this.id, getTable().tableString, tmErr);

			// Must run before the subject validation below, because it sets mFieldResolver, which
			// that call receives as an argument.
			Stream<String> romFailures = buildQuery();

			return Streams.concat(romFailures,
			                      TriplesMapsParser.this.termMaps.get(this.subjectMapRef).validate(mFieldResolver, true),
			                      poms
					                      .stream()
					                      .map(TriplesMapsParser.this.predicateObjectMaps::get)
					                      .flatMap(ppom -> ppom.validate(this.mFieldResolver)))
			             .map(tmErrDecorator);
		}
	}

	// parsed versions
	protected class LogicalTable {

		/**
		 * The SQL or table name shown in error messages, with newlines flattened to spaces.
		 */
		String tableString;

		/**
		 * Stays null until rr:sqlQuery or rr:tableName is handled; getTable rejects a table
		 * without it.
		 */
		public RelNode relNode;

		void setSqlQuery(String sqlQuery) {

			// Parse failures are rewritten by parseTableOrView into an IllegalArgumentException
			// with this context.
			this.relNode = parseTableOrView(() -> new RelSqlParser(mRelBldCtx).parseToRelNode(sqlQuery),
			                                () -> String.format("Unable to parse R2RML view query [[%s]]", sqlQuery));

			this.tableString = sqlQuery.replaceAll("\n", " ");

		}

		void setTableName(String tableName) {

			// The name must parse as a single identifier, possibly qualified; its name parts are
			// scanned as a table.
			this.relNode = parseTableOrView(
					() -> {
						try {
							SqlNode n = SqlParser.create(tableName, mRelBldCtx.getConfig().getParserConfig())
									.parseExpression();
							if (n.getKind() != SqlKind.IDENTIFIER) {
								throw new UncheckedSqlParseException ("Identifier expected, " + n);
							}
							return mRelBldCtx.mRelBuilder.scan(((SqlIdentifier) n).names)
									.build();
						} catch (SqlParseException e) {
							if (looksLikeReservedWordException(e.getMessage())) {
								throw new UncheckedSqlParseException(getReservedTableNameError(tableName), e);
							}
							throw new UncheckedSqlParseException(e);
						}
					},
					() -> String.format("Unable to parse table name [[%s]]", tableName));

			// Set only after parsing succeeds.
			this.tableString = tableName;
		}

		// Parse a table or view query and if there's a parse error throw a better error message
		private RelNode parseTableOrView(ParserAction action, Supplier<String> errMsg) {
			// Only UncheckedSqlParseException is rewritten; any other exception propagates
			// unchanged.
			try {
				return action.get();
			} catch (UncheckedSqlParseException ex) {
				StringBuilder aMessage = new StringBuilder(errMsg.get()).append(": ");
				// Picks a clearer message by pattern: an unknown function, a bare LEFT or RIGHT
				// keyword, a generic "Encountered" syntax error cut to its first line, or the
				// message of a nested Calcite context exception.
				if (ex.getMessage().contains("No match found for function signature")) {
					aMessage.append(ex.getMessage().replaceAll("^org\\.apache\\.calcite\\.runtime\\.CalciteContextException: ", ""))
					        .append(". Custom functions can be registered using the sql.functions property in the virtual graph configuration.");
				} else if (ex.getMessage().matches("(?s).*Encountered \"(?i:left|right)\".*")) {
					aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""))
					        .append("\nThe LEFT() and RIGHT() SQL functions must be quoted in mapping queries. e.g. SELECT \"LEFT\"(x, 1)");
				} else if (ex.getMessage().startsWith("Encountered ")) {
					aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""));
				} else if (ex.getCause() != null && ex.getCause().getCause() instanceof CalciteContextException) {
					aMessage.append(ex.getCause().getCause().getMessage());
				} else {
					aMessage.append(ex.getMessage());
				}
				IllegalArgumentException newEx = new IllegalArgumentException(aMessage.toString());
				if (LOGGER.isDebugEnabled()) {
					// The original exception is attached only when debug logging is on, which
					// keeps the default message short.
					newEx.addSuppressed(ex);
				}
				throw newEx;
			}
		}
	}

	/**
	 * Like Supplier, but its get declares UncheckedSqlParseException, which parseTableOrView
	 * catches.
	 */
	@FunctionalInterface
	interface ParserAction {
		RelNode get() throws UncheckedSqlParseException;
	}

	/**
	 * Recognizes a parse error shaped as at least three lines that begin "Encountered " and then
	 * "Was expecting one of". Any null or shorter message gives false.
	 */
	private boolean looksLikeReservedWordException(String message) {
		if (message == null) {
			return false;
		}
		final String[] lines = message.split("\n");
		return lines.length > 2
				&& lines[0].startsWith("Encountered ")
				&& lines[1].startsWith("Was expecting one of");
	}

	private String getReservedFieldNameError(String fieldName) {
		return getReservedIdentifierError("field", fieldName);
	}

	private String getReservedTableNameError(String tableName) {
		return getReservedIdentifierError("table", tableName);
	}

	/**
	 * Builds the quoting suggestion from the configured quote style. For example, with bracket
	 * quoting the name MY TABLE is suggested as [MY TABLE], and with other styles the same quote
	 * string closes the name.
	 */
	private String getReservedIdentifierError(String identifierType, String identifierName) {
		final Quoting quoting = mRelBldCtx.getConfig().getParserConfig().quoting();
		return "It looks like the " + identifierType + " \"" + identifierName + "\" includes reserved words or special characters. " +
				"Consider enclosing the " + identifierType + " name in quotes (" + quoting.string + identifierName +
				(quoting == Quoting.BRACKET ? "]" : quoting.string) + ")";
	}

	// local record classes (used as simple maps)

	class ParserPredicateObjectMap {
		/**
		 * Resources of term maps in termMaps, including blank nodes generated for constant
		 * shortcuts.
		 */
		Set<Resource> predicateMaps = new HashSet<>();
		Set<Resource> objectMaps = new HashSet<>();

		void setConstantPredicate(Value constant) {
			this.predicateMaps.add(genConstantTermMap(constant));
		}

		void setConstantObject(Value constant) {
			this.objectMaps.add(genConstantTermMap(constant));
		}

		/**
		 * An empty predicate or object set throws IllegalStateException instead of adding a
		 * message.
		 */
		Stream<String> validate(Function<String, FieldRef> fieldResolver) {
			checkState(this.predicateMaps.size() > 0 && this.objectMaps.size() > 0,
					"Predicate and object maps are required for each predicate object map");

			Function<Set<Resource>, Stream<String>> validateTmSet =
					tms -> tms.stream().map(TriplesMapsParser.this.termMaps::get).flatMap(tm -> tm.validate(fieldResolver, false));


			return Stream.concat(validateTmSet.apply(predicateMaps),
			                            validateTmSet.apply(objectMaps));
		}
	}

	/**
	 * Raw settings of one term map. Exactly one of template, column, constant or parent is
	 * expected; build and simpleString enforce this.
	 */
	class ParserTermMap {

		/**
		 * Message used whenever more than one, or none, of the term kinds is set.
		 */
		private final String ERR_MSG = "Only one of column/constant/template/parent may be specified for a given term map";


		Set<Value> classes = new HashSet<>();

		String templateString;

		boolean uniqueBnode = false;

		String column;
		Value constant;

		IRI termType;
		IRI dataType;

		Resource parent;

		Set<Resource> joinConditionRefs = new HashSet<>();

		/**
		 * Nested term map for rr:language, holding either a column or a constant literal.
		 */
		ParserTermMap lang;

		boolean isRefObjectMap() {
			return this.parent != null;
		}

		void setLanguage(String langStr) {
      this.lang = new ParserTermMap();

			// A value wrapped in braces names a column. For example, "{LANG}" reads column LANG,
			// while "en" becomes a constant literal.
			if (langStr.matches("\\{.*}")) {
				lang.column = langStr.substring(1, langStr.length()-1);
			} else {
			  lang.constant = Values.literal(langStr);
			}

		}


		/**
		 * An IRI or BlankNode term type becomes the result; a Literal term type falls back to the
		 * explicit datatype, which may be null. A datatype combined with any other term type is
		 * rejected.
		 */
		private IRI computeDatatype() {

			if (termType != null) {
				if (dataType != null && !this.termType.equals(RR.Literal)) {
					throw new IllegalArgumentException("Invalid termType/dataType pair: " + termType + " " + dataType);
				}
				else if (this.termType.equals(RR.IRI)) {
					return RR.IRI;
				}
				else if (this.termType.equals(RR.BlankNode)) {
					return RR.BlankNode;
				}
				else if (this.termType.equals(RR.Literal)) {
					// continue
				}
				else {
					throw new IllegalArgumentException("Unknown term type: " + this.termType);
				}
			}

			return this.dataType;
		}

		/**
		 * Branches are tried in order: template, then column, then constant. Each branch also
		 * checks that no other kind is set.
		 */
		PrimitiveTermMap build(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {

			checkState(parent == null, "Unexpected rr:RefObjectMap: " + this.simpleString());

			if (!isSubjectMap) {
				checkState(classes.isEmpty(), "Class can only be specified for subject term maps");
			}


			if (templateString != null) {
				checkState(this.column == null, ERR_MSG);
				checkState(this.constant == null, ERR_MSG);
				checkState(this.parent == null, ERR_MSG);

				TemplateImpl template = new TemplateImpl(templateString);
				// A template with no column placeholders is rejected, since it would produce the
				// same value for every row.
				checkArgument(template.getColumnNames().size() > 0, "Template must reference one or more fields");

				IRI finalDatatype = computeDatatype();
				// A template without term type or datatype defaults to an IRI; an rr:Literal term
				// type with no datatype defaults to an xsd string.
				if (finalDatatype == null) {
					if (RR.Literal.equals(termType)) {
						finalDatatype = Datatype.STRING.iri();
					} else {
						finalDatatype = RR.IRI;
					}
				}

				return new TemplateTermMap(template.toString(), fieldResolver, finalDatatype, mTemplatePercentDecode, uniqueBnode);
			}
			else if (this.column != null) {
				checkState(this.templateString == null, ERR_MSG);
				checkState(this.constant == null, ERR_MSG);
				checkState(this.parent == null, ERR_MSG);

				Optional<TermMap> langTm = Optional.empty();
				if (this.lang != null) {
					langTm = Optional.of(this.lang.build(fieldResolver, false));
				}

				FieldRef fr = fieldResolver.apply(this.column);
				IRI finalDatatype = computeDatatype();
				// A subject column with no term type defaults to IRI. Otherwise a language
				// overrides the datatype with rdf:langString, and failing both, the column's SQL
				// type is mapped to an XSD type.
				if (finalDatatype == null && isSubjectMap && termType == null) {
					finalDatatype = RR.IRI;
				} else if (langTm.isPresent()) {
					finalDatatype = RDF.LANG_STRING;
				} else if (finalDatatype == null) {
					finalDatatype = R2RMLUtils.SQL_TO_XSD_TYPES.get(fr.getType().getSqlTypeName());
				}
				if (finalDatatype == null) {
					// Covers SQL types with no entry in the XSD mapping.
					finalDatatype = Datatype.STRING.iri();
				}
				return new ColumnTermMap(fr, finalDatatype, langTm);
			}
			else if (this.constant != null) {
				checkState(this.column == null, ERR_MSG);
				checkState(this.templateString == null, ERR_MSG);
				checkState(this.parent == null, ERR_MSG);
				return new ConstantTermMap(this.constant);
			}
			else {
				throw new IllegalArgumentException(ERR_MSG);
			}
		}

		/**
		 * Short description of the term map for error messages. A term map with none of the four
		 * kinds set throws.
		 */
		String simpleString() {
			if (this.column != null) {
				return String.format("COLUMN(%s)", this.column);
			}
			else if (this.constant != null) {
				return String.format("CONSTANT(%s)", Value.lex(this.constant));
			}
			else if (this.templateString != null) {
				return String.format("TEMPLATE(%s)", this.templateString);
			}
			else if (this.isRefObjectMap()) {
				return String.format("REFOBJECTMAP(%s)", TriplesMapsParser.this.triplesMaps.get(this.parent).id);
			}

			throw new IllegalArgumentException("Invalid term map");
		}

		/**
		 * Validates by actually building the term map and touching its field refs. Only
		 * IllegalArgumentException becomes a message; checkState failures propagate. Referencing
		 * object maps are skipped because buildQuery handles them.
		 */
		Stream<String> validate(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
			try {
				if (!isRefObjectMap()) {
					build(fieldResolver, isSubjectMap).getFieldRefs();
				}

				return Stream.empty();
			}
			catch (IllegalArgumentException ex) {
				return Stream.of(ex.getMessage() + "\n\tterm map=" + simpleString());
			}
		}

	}

	/**
	 * Raw join column names: parent refers to the parent triples map's table, and child to the
	 * referencing map's own table.
	 */
	static class JoinCondition {
		String parent;
		String child;
	}

}
