/*
 * Turns a set of R2RML statements into TriplesMap objects. Each statement goes to a handler chosen
 * by its predicate, and that handler creates or updates a record, keyed by the statement's
 * subject, in one of five maps: triples maps, logical tables, predicate-object maps, term maps and
 * join conditions. Once every statement is read, each triples map is validated. Validation
 * compiles its source query through SourceQueryCompiler and stores the compiled query, the field
 * resolver and the compiled ref-object maps. build reads those stored results, so validate must
 * run before build, and parse keeps that order.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.UncheckedSqlParseException;
import com.selrobex.drasator.virtual.vega.calcite.RelSqlParser;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import eu.raltefen.api.mapping.impl.TemplateImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The record maps are filled by parse and are never cleared here, so a second parse call on the
 * same instance also sees the records left by the first.
 */
public class TriplesMapsParser {
	private static final Logger LOGGER = LoggerFactory.getLogger(TriplesMapsParser.class);
	private final RelBuilderContext mRelBldCtx;
	private final boolean mTemplatePercentDecode;
	private final boolean mDefaultAllowLeftJoin;

	/**
	 * Keyed by predicate IRI; a statement whose predicate has no entry here makes parse throw.
	 */
	protected Map<IRI, Consumer<Statement>> handler = new HashMap<>();
	Map<Resource,ParserTriplesMap> triplesMaps = new HashMap<>();
	protected Map<Resource,LogicalTable> logicalTables = new HashMap<>();
	private Map<Resource, ParserPredicateObjectMap> predicateObjectMaps = new HashMap<>();
	/**
	 * Besides the term maps named in the input, this also holds entries under the fresh blank
	 * nodes made by genConstantTermMap.
	 */
	private Map<Resource,ParserTermMap> termMaps = new HashMap<>();
	private Map<Resource,JoinCondition> joinConditions = new HashMap<>();
	
	/*
	 * Simple R2RML Parser 
	 * */
	public TriplesMapsParser(RelBuilderContext theRelBldCtx, boolean templatePercentDecode, boolean allowLeftJoin) {
		this.mRelBldCtx = theRelBldCtx;
		this.mTemplatePercentDecode = templatePercentDecode;
		this.mDefaultAllowLeftJoin = allowLeftJoin;

		// The rr:subject shorthand becomes a generated constant term map, so setSubjectMapRef
		// rejects it alongside an rr:subjectMap on the same triples map.
		handler.put(RR.subject, withTriplesMapAndObject(ParserTriplesMap::setConstantSubject));
		handler.put(RR.subjectMap, withTriplesMapAndObject((tm, value) -> tm.setSubjectMapRef((Resource) value)));
		handler.put(RR.logicalTable, withTriplesMapAndObject((tm, tbl) -> tm.tableRef = (Resource) tbl));
		handler.put(RR.predicateObjectMap, withTriplesMapAndObject((tm, value) -> tm.poms.add((Resource)value)));
		
		handler.put(RR.sqlQuery, withLogicalTable((lt, q) -> lt.setSqlQuery(Value.lex(q))));
		handler.put(RR.tableName, withLogicalTable((lt, q) -> lt.setTableName(Value.lex(q))));
		// rr:sqlVersion is accepted only so that parse does not reject it; its value has no
		// effect.
		handler.put(RR.sqlVersion, (Consumer<Statement>) v -> LOGGER.info("SQL Version ignored in triples map: " + v));
		
		handler.put(RR.predicate,withPredicateObjectMap(ParserPredicateObjectMap::setConstantPredicate));
		handler.put(RR.object, withPredicateObjectMap(ParserPredicateObjectMap::setConstantObject));
		handler.put(RR.predicateMap, withPredicateObjectMap((pom, pm) -> pom.predicateMaps.add((Resource) pm)));
		handler.put(RR.objectMap, withPredicateObjectMap((pom, om) -> pom.objectMaps.add((Resource) om)));
		
		handler.put(RR.class_, withTermMap((tm, c) -> tm.classes.add(c)));
		handler.put(RR.template, withTermMap((tm, t) -> tm.templateString = Value.lex(t)));
		handler.put(RR.column, withTermMap((tm, col) -> tm.column = Value.lex(col)));
		handler.put(RR.constant, withTermMap((tm, constant) -> tm.constant = constant));
		handler.put(RR.parentTriplesMap, withTermMap((tm, parent) -> tm.parent = (Resource)parent));
		handler.put(RR.joinCondition, withTermMap((tm, cond) -> tm.joinConditionRefs.add((Resource)cond)));
		// The object is cast to Literal, so a non-literal rr:allowLeftJoin value fails with
		// ClassCastException.
		handler.put(RR.allowLeftJoin, withTermMap((tm, val) -> tm.allowLeftJoin = Literal.booleanValue((Literal)val)));
		handler.put(RR.termType, withTermMap((tm, termType) -> tm.termType = (IRI) termType));
		handler.put(RR.datatype, withTermMap((tm, dataType) -> tm.dataType = (IRI)dataType));
		handler.put(RR.language, withTermMap((tm, lang) -> tm.setLanguage(Value.lex(lang))));

		handler.put(RR.graph, (Consumer<Statement>) gm -> LOGGER.info("R2RML graph predicate ignored"));
		handler.put(RR.graphMap, (Consumer<Statement>) gm -> LOGGER.info("R2RML graphMap predicate ignored"));

		handler.put(RR.inverseExpression, (Consumer<Statement>) expr -> LOGGER.info("R2RML inverseExpression predicate ignored"));

		// Boolean.parseBoolean gives true only for the lexical form "true", in any case; any other
		// text gives false.
		handler.put(DrasatorMappingVocabulary.UNIQUE_BNODE, withTermMap((tm, val) -> tm.uniqueBnode = Boolean.parseBoolean(Value.lex(val))));
		
		handler.put(RR.child, withJoinCondition((jc, c) -> jc.child = Value.lex(c)));
		handler.put(RR.parent, withJoinCondition((jc, p) -> jc.parent = Value.lex(p)));
		
		// rdf:type statements are accepted and dropped, so typed mapping resources do not hit the
		// unknown-predicate error.
		handler.put(RDF.TYPE, (Consumer<Statement>) s -> {} );
	}

	/**
	 * Expands a constant shortcut into a term map under a fresh blank node, so later stages treat
	 * shortcuts and full term maps the same way, by resource reference.
	 */
	Resource genConstantTermMap(Value constant)	{
		ParserTermMap tm = new ParserTermMap();
		tm.constant = constant;
		BNode gen = Values.bnode();
		termMaps.put(gen, tm);
		return gen;
	}

	/**
	 * Only triples-map records receive their own subject as id; the other record kinds ignore it.
	 */
	Consumer<Statement> withTriplesMapAndObject(BiConsumer<ParserTriplesMap, Value> handler) {
		return withTable(triplesMaps, id -> new ParserTriplesMap(id), handler);
	}
	
	Consumer<Statement> withLogicalTable(BiConsumer<LogicalTable, Value> handler) {
		return withTable(logicalTables, ignored -> new LogicalTable(), handler);
	}

	Consumer<Statement> withPredicateObjectMap(BiConsumer<ParserPredicateObjectMap, Value> handler) {
		return withTable(predicateObjectMaps, ignored -> new ParserPredicateObjectMap(), handler);
	}

	/**
	 * New term maps start with the constructor's default allowLeftJoin, and a later
	 * rr:allowLeftJoin statement overrides it.
	 */
	Consumer<Statement> withTermMap(BiConsumer<ParserTermMap, Value> handler) {
		return withTable(termMaps, ignored -> {
			ParserTermMap tm = new ParserTermMap();
			tm.allowLeftJoin = mDefaultAllowLeftJoin;
			return tm;
		}, handler);
	}
	
	Consumer<Statement> withJoinCondition(BiConsumer<JoinCondition, Value> handler) {
		return withTable(joinConditions, ignored -> new JoinCondition(), handler);
	}

	<T> Consumer<Statement> withTable(Map<Resource, T> table, Function<Resource, T> ctor, BiConsumer<T, Value> handler) {
		// The first statement about a subject creates its record and later ones reuse it. For
		// example, rr:template and rr:termType statements on the same subject fill one
		// ParserTermMap, whatever order they arrive in.
		return st -> {
			T instance = table.get(st.subject());
			if (instance == null) {
				instance = ctor.apply(st.subject());
				table.put(st.subject(), instance);
			}
			handler.accept(instance, st.object());
		};
	}
	

	public Set<TriplesMap> parse (Set<Statement> m) {
		// Cross-references between records are resolved only after this loop, so the order of
		// statements in the set does not matter; an unknown predicate throws at once and leaves
		// the maps partly filled.
		m.iterator().forEachRemaining(s -> {
			Consumer<Statement> handler = this.handler.get(s.predicate());
			if (handler == null) {
				throw new IllegalArgumentException("Unable to parse triples maps using predicate " + s.predicate());
			}
			handler.accept(s);
		});

		// Validation runs for every triples map before any is built, because validate compiles and
		// stores the query state that build checks for.
		List<String> validationFailures = triplesMaps.values().stream()
			.flatMap(ParserTriplesMap::validate)
			.collect(Collectors.toList());
		// All messages from all triples maps are reported together, one per line.
		if (validationFailures.size() > 0) {
			throw new IllegalArgumentException(Joiner.on("\n").join(validationFailures));
		}

		return triplesMaps.values().stream()
			.map(ParserTriplesMap::build)
			.collect(Collectors.toSet());
	}



	/**
	 * Raw references read from the statements, plus the query state that buildQuery computes and
	 * build consumes.
	 */
	class ParserTriplesMap {
		Resource id, tableRef, subjectMapRef;
		Set<Resource> poms = new HashSet<>();

		private Function<String,FieldRef> mFieldResolver;
		private Map<Resource,PrimitiveTermMap> mCompiledRefObjectMaps = new HashMap<>();
		private RelQuery mQuery;

		public ParserTriplesMap(Resource theId) {
			this.id = theId;
		}

		void setConstantSubject(Value subject) {
			setSubjectMapRef(genConstantTermMap(subject));
		}

		void setSubjectMapRef(Resource subjectMap) {
			// Guards against a triples map with two subject maps, including one given through the
			// rr:subject shorthand.
			Preconditions.checkState(subjectMapRef == null, "More than one subject map for triples map " + id);
			subjectMapRef = subjectMap;
		}

		LogicalTable getTable() {
			LogicalTable table = logicalTables.get(tableRef);
			// The table must exist and its rr:tableName or rr:sqlQuery must already have been
			// parsed into a relational node.
			Preconditions.checkState(table != null && table.relNode != null, "Table must be provided");
			return table;
		}


		/**
		 * Gathers every object map that has a parent triples map across this map's
		 * predicate-object maps. Each is paired with the parent's subject map, logical table and
		 * join conditions and with its own left-join flag, then compiled against this map's table.
		 * Returns the compiler's error messages, or an empty stream.
		 */
		Stream<String> buildQuery() {
			Set<SourceQueryCompiler.InputRefObjectMap> refObjectMaps =
					poms.stream()
							.map(predicateObjectMaps::get)
							.flatMap(ppom -> ppom.objectMaps.stream()
									// Select only object maps that are "RefObjectMaps" such that they have a parent triples map rule
									.map(omRsrc -> Pair.createFromFirst(omRsrc, termMaps::get))
									.filter(p -> p.second.isRefObjectMap()))
							.map(refObjectNameAndMap -> {
								ParserTermMap tm = refObjectNameAndMap.second;

								ParserTriplesMap parentTriplesMap = triplesMaps.get(tm.parent);
								Set<JoinCondition> joinConditions = tm.joinConditionRefs.stream()
										.map(TriplesMapsParser.this.joinConditions::get)
										.collect(Collectors.toSet());
								return new SourceQueryCompiler.InputRefObjectMap(
										refObjectNameAndMap.first,
										parentTriplesMap,
										termMaps.get(parentTriplesMap.subjectMapRef),
										logicalTables.get(parentTriplesMap.tableRef),
										joinConditions,
										tm.allowLeftJoin
								);
							})
							.collect(Collectors.toSet());

			SourceQueryCompiler aSourceQueryCompiler = new SourceQueryCompiler(mRelBldCtx, getTable().relNode);
			Optional<Stream<String>> compilationResult = aSourceQueryCompiler.compile(refObjectMaps);
			// These three results are what validate and build read later; mFieldResolver is null
			// until this runs.
			mCompiledRefObjectMaps = aSourceQueryCompiler.getCompiledRefObjectMaps();
			mQuery = aSourceQueryCompiler.getCompiledQuery();
			mFieldResolver = aSourceQueryCompiler.getFieldResolver();
			return compilationResult.orElse(Stream.empty());
		}

		/**
		 * Each predicate-object map adds the cartesian product of its predicate and object maps;
		 * for example, 2 predicate maps and 3 object maps give 6 pairs.
		 */
		TriplesMap build() {
			Preconditions.checkState(mQuery != null, "TriplesMap must be validated before being built");

			// Built with isSubjectMap false, so a class on a predicate or object map is rejected
			// here.
			Function<Resource, PrimitiveTermMap> termMapRefToTermMap = ref -> termMaps.get(ref).build(mFieldResolver, false);

			SetMultimap<PrimitiveTermMap, PrimitiveTermMap> predicateToObjectMaps = HashMultimap.create();
			poms.stream()
					.map(predicateObjectMaps::get)
					.flatMap(ppom -> Sets.cartesianProduct(ppom.predicateMaps, ppom.objectMaps).stream())
					.map(listPair -> Pair.create(listPair.get(0), listPair.get(1)))
					.map(poRefPair -> {
						PrimitiveTermMap predTm = termMapRefToTermMap.apply(poRefPair.first);

						// Ref-object maps take their compiled form, because ParserTermMap.build
						// refuses a term map that has a parent.
						if (mCompiledRefObjectMaps.containsKey(poRefPair.second)) {
							return Pair.create(predTm, mCompiledRefObjectMaps.get(poRefPair.second));
						}
						else {
							return Pair.create(predTm, termMapRefToTermMap.apply(poRefPair.second));
						}
					})
					.forEach(Pair.pairBiConsumer(predicateToObjectMaps::put));

			ParserTermMap parserSubjectMap = termMaps.get(subjectMapRef);
			// Each class on the subject map adds an rdf:type pair with constant predicate and
			// object.
			parserSubjectMap.classes.forEach(c -> predicateToObjectMaps.put(new ConstantTermMap(RDF.TYPE), new ConstantTermMap(c)));

			// isSubjectMap true allows classes and makes an untyped column subject default to IRI.
			PrimitiveTermMap subjectMap = parserSubjectMap.build(mFieldResolver, true);

			return new TriplesMap(mQuery, subjectMap, predicateToObjectMaps);
		}

		Stream<String> validate() {
			// These checks throw NullPointerException directly rather than adding to the returned
			// messages.
			Preconditions.checkNotNull(tableRef, "Logical table required for triples map " + id);
			Preconditions.checkNotNull(subjectMapRef, "Subject map missing for triples map " + id);
			Preconditions.checkNotNull(termMaps.get(subjectMapRef), "Subject map dangling reference for triples map " + id);

			String smString = termMaps.get(subjectMapRef).simpleString();
			// Wraps each message with the subject map, triples-map id and table text; getTable is
			// only called when a message is formatted.
			UnaryOperator<String> tmErrDecorator = tmErr ->
					String.format("Invalid mapping for triples map with subject=%s\n\tresource=%s\n\ttable=%s\n\tError=%s", smString, id, getTable().tableString, tmErr);

			// Must run first: it sets mFieldResolver, which the term-map validations below
			// receive.
			Stream<String> romFailures = buildQuery();

			return Streams.concat(
					romFailures,
					termMaps.get(subjectMapRef).validate(mFieldResolver, true),
					poms.stream()
							.map(predicateObjectMaps::get)
							.flatMap(ppom -> ppom.validate(mFieldResolver))
			)
					.map(tmErrDecorator);
		}
	}

	/**
	 * relNode is whatever the last of setSqlQuery or setTableName produced; tableString is the
	 * text used in error messages.
	 */
	protected class LogicalTable {
		String tableString;
		public RelNode relNode;

		void setSqlQuery(String sqlQuery) {
			relNode = parseTableOrView(
					() -> new RelSqlParser(mRelBldCtx).parseToRelNode(sqlQuery),
					() -> String.format("Unable to parse R2RML view query [[%s]]", sqlQuery));
			// Newlines are flattened so that the query shows on one line in validation messages.
			tableString = sqlQuery.replaceAll("\n", " ");
		}

		void setTableName(String tableName) {
			relNode = parseTableOrView(
					() -> {
						try {
							// The name is parsed as a SQL expression so that quoting and dotted
							// parts resolve to identifier names. For example, schema.tbl gives the
							// names schema and tbl for the scan, while a call or literal is
							// rejected.
							SqlNode n = SqlParser.create(tableName,
									mRelBldCtx.getConfig().getParserConfig())
								.parseExpression();
							if (n.getKind() != SqlKind.IDENTIFIER) {
								throw new UncheckedSqlParseException("Identifier expected, " + n);
							}
							return mRelBldCtx.mRelBuilder
									.scan(((SqlIdentifier) n).names)
									.build();
						}
						catch (SqlParseException e) {
							// A reserved word used as a table name gets a dedicated message that
							// takes the configured quoting into account.
							if (RelSqlParser.looksLikeReservedWordException(e.getMessage())) {
								throw new UncheckedSqlParseException(
									RelSqlParser.getReservedTableNameError(tableName, mRelBldCtx.getConfig().getParserConfig().quoting()), e);
							}
							else {
								throw new UncheckedSqlParseException(e);
							}
						}
					},
					() -> String.format("Unable to parse table name [[%s]]", tableName)
			);
			tableString = tableName;
		}

		/**
		 * Turns UncheckedSqlParseException into IllegalArgumentException whose message starts with
		 * errMsg, with the detail chosen by the cases below.
		 */
		private RelNode parseTableOrView(ParserAction action, Supplier<String> errMsg) {
			try {
				return action.get();
			}
			catch (UncheckedSqlParseException ex) {
				StringBuilder aMessage = new StringBuilder(errMsg.get()).append(": ");
				// For unknown functions, the Calcite exception class prefix is stripped and a hint
				// about registering functions is added.
				if (ex.getMessage().contains("No match found for function signature")) {
					aMessage
						.append(ex.getMessage().replaceAll("^org\\.apache\\.calcite\\.runtime\\.CalciteContextException: ", ""))
						.append(". Custom functions can be registered using the sql.functions property in the virtual graph configuration.");
				}
				else if (ex.getMessage().startsWith("Encountered ")) {
					// For parser "Encountered" messages only the first line is kept; (?s) lets .*
					// run across the newlines.
					aMessage.append(ex.getMessage().replaceAll("(?s)\n.*", ""));
				}
				else if (ex.getCause() != null && ex.getCause().getCause() instanceof CalciteContextException) {
					aMessage.append(ex.getCause().getCause().getMessage());
				}
				else {
					aMessage.append(ex.getMessage());
				}

				IllegalArgumentException newEx = new IllegalArgumentException(aMessage.toString());
				// The original exception is attached as suppressed only when debug logging is on.
				if (LOGGER.isDebugEnabled()) {
					newEx.addSuppressed(ex);
				}
				throw newEx;
			}
		}
	}

	/**
	 * A supplier of RelNode whose failures parseTableOrView catches as UncheckedSqlParseException.
	 */
	@FunctionalInterface
	interface ParserAction {
		RelNode get() throws UncheckedSqlParseException;
	}

	/**
	 * Both sets hold references into termMaps, including generated ones from the constant
	 * shortcuts.
	 */
	class ParserPredicateObjectMap {
		Set<Resource> predicateMaps = new HashSet<>();
		Set<Resource> objectMaps = new HashSet<>();

		void setConstantPredicate(Value constant) {
			predicateMaps.add(genConstantTermMap(constant));
		}
		
		void setConstantObject(Value constant) {
			objectMaps.add(genConstantTermMap(constant));
		}

		Stream<String> validate(Function<String, FieldRef> fieldResolver) {
			// Missing predicate or object maps throw IllegalStateException instead of returning a
			// message.
			Preconditions.checkState(predicateMaps.size() > 0 && objectMaps.size() > 0, "Predicate and object maps are required for each predicate object map");

			Function<Set<Resource>, Stream<String>> validateTmSet = (tms) -> tms.stream()
					.map(termMaps::get)
					.flatMap(tm -> tm.validate(fieldResolver, false));

			return Stream.concat(
					validateTmSet.apply(predicateMaps),
					validateTmSet.apply(objectMaps)
			);
		}
	}

	/**
	 * Holds the raw settings read for one term map; build checks that exactly one of template,
	 * column or constant is set and rejects a parent.
	 */
	class ParserTermMap {
		private static final String ERR_MSG = "Only one of column/constant/template/parent may be specified for a given term map";

		Set<Value> classes = new HashSet<>();
		String templateString;
		boolean uniqueBnode = false;
		String column;
		Value constant;
		IRI termType, dataType;
		Resource parent;
		Set<Resource> joinConditionRefs = new HashSet<>();
		/**
		 * The language is itself a term map with either a column or a constant.
		 */
		ParserTermMap lang;
		boolean allowLeftJoin = false;

		boolean isRefObjectMap() {
			return parent != null;
		}

		void setLanguage(String langStr) {
			lang = new ParserTermMap();

			// A value in braces names a column: "{lang}" gives column lang, while "en" gives the
			// constant literal "en".
			if (langStr.matches("\\{.*}")) {
				lang.column = langStr.substring(1, langStr.length() - 1);
			}
			else {
				lang.constant = Values.literal(langStr);
			}
		}

		/**
		 * Returns RR.IRI or RR.BlankNode as markers for those term types, and the datatype for
		 * literals or when no term type is set. The result is null when neither is given, and a
		 * datatype together with a non-literal term type throws.
		 */
		private IRI computeDatatype() {
			IRI finalDatatype = null;
			if (termType != null) {
				// note that we are ignoring language-- taking the stance that nobody would set a language and then do
				// an incompatible termType
				if (dataType != null && !termType.equals(RR.Literal)) {
					throw new IllegalArgumentException("Invalid termType/dataType pair: " + termType + " " + dataType);
				}
				else if (termType.equals(RR.IRI)) {
					finalDatatype = RR.IRI;
				}
				else if (termType.equals(RR.BlankNode)) {
					finalDatatype = RR.BlankNode;
				}
				else if (termType.equals(RR.Literal)) {
					finalDatatype = dataType;
				}
				else {
					throw new IllegalArgumentException("Unknown term type: " + termType);
				}
			}
			else {
				finalDatatype = dataType;
			}
			return finalDatatype;
		}

		PrimitiveTermMap build(Function<String, FieldRef> fieldResolver, boolean isSubjectMap) {
			Preconditions.checkState(parent == null, "Unexpected rr:RefObjectMap: " + simpleString());
			
			if (!isSubjectMap) {
				Preconditions.checkState(classes.isEmpty(), "Class can only be specified for subject term maps");
			}
			
			Optional<TermMap> langTm = Optional.empty();
			if (lang != null) {
				langTm = Optional.of(lang.build(fieldResolver,false));
			}
			

			if (templateString != null) {
				Preconditions.checkState(column == null, ERR_MSG);
				Preconditions.checkState(constant == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);

				TemplateImpl template = new TemplateImpl(templateString);
				// A template must reference at least one column, which rules out templates with no
				// braces.
				Preconditions.checkArgument(template.getColumnNames().size() > 0, "Template must reference one or more fields"); 

				IRI finalDatatype = computeDatatype();
				// With no datatype, a template is a string literal only when its term type is
				// Literal; otherwise it is an IRI, including when no term type is set.
				if (finalDatatype == null) {
					if (RR.Literal.equals(termType)) {
						finalDatatype = Datatype.STRING.iri();
					}
					else {
						finalDatatype = RR.IRI;
					}
				}

				if (lang != null) {
					throw new UnsupportedOperationException("Language tag not supported with Template TermMap: \"" + templateString + "\"@" + lang );
				}
				return new TemplateTermMap(template.toString(), fieldResolver, finalDatatype, mTemplatePercentDecode, uniqueBnode);
			}
			else if (column != null) {
				Preconditions.checkState(templateString == null, ERR_MSG);
				Preconditions.checkState(constant == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);

				FieldRef fr = fieldResolver.apply(column);
				
				IRI finalDatatype = computeDatatype();
				// The defaults apply in order: a column subject with no term type becomes IRI, and
				// a language tag becomes rdf:langString even over a computed datatype. Otherwise
				// the column's SQL type is looked up in SQL_TO_XSD_TYPES, and xsd:string is used
				// when nothing matched.
				if (finalDatatype == null && isSubjectMap && termType == null) {
					finalDatatype = RR.IRI;
				}
				else if (langTm.isPresent()) {
					finalDatatype = RDF.LANG_STRING;
				}
				else if (finalDatatype == null) {
					finalDatatype = (IRI) R2RMLUtils.SQL_TO_XSD_TYPES.get(fr.getType().getSqlTypeName());
				}

				if (finalDatatype == null) {
					finalDatatype = Datatype.STRING.iri();
				}

				return new ColumnTermMap(fr, finalDatatype, langTm);
			}
			else if (constant != null) {
				Preconditions.checkState(column == null, ERR_MSG);
				Preconditions.checkState(templateString == null, ERR_MSG);
				Preconditions.checkState(parent == null, ERR_MSG);
				
				if (langTm.isPresent()) {
					// A constant with a language tag needs a constant literal tag and a string or
					// lang-string literal value; the field is then replaced by a literal carrying
					// the constant's label and the tag's label.
					if (langTm.get().getType() != TermMap.TermMapType.CONSTANT) {
						throw new UnsupportedOperationException("Only constant language tag can be used with Constant TermMap: \"" +  Value.lex(constant) + "\"@" + lang);
					}

					if (!(this.lang.constant instanceof Literal)) {
						throw new IllegalArgumentException("Language tag must be literal value with Constant TermMap: \"" + Value.lex(constant) + "\"@" + lang);
					}
					if (!(constant instanceof Literal)) {
						throw new IllegalArgumentException("Language tag only valid with Literal constant: \"" + Value.lex(constant) + "\"@" + lang);
					}

					if (((Literal)constant).datatype() != Datatype.STRING && ((Literal)constant).datatype() != Datatype.LANG_STRING) {
						throw new IllegalArgumentException("Language tag invalid with " + ((Literal)constant).datatype().iri() + " constant: \"" + Value.lex(constant) + "\"@" + lang);
					}
					
					constant = Values.literal( ((Literal)constant).label(), ((Literal)this.lang.constant).label());
				}

				return new ConstantTermMap(constant);
			}
			else {
				throw new IllegalArgumentException(ERR_MSG);
			}
		}

		/**
		 * Checks column, constant, template and then parent, in that order; this text labels error
		 * messages.
		 */
		String simpleString() {
			if (column != null) {
				return String.format("COLUMN(%s)", column);
			}
			else if (constant != null) {
				return String.format("CONSTANT(%s)", Value.lex(constant));
			}
			else if (templateString != null) {
				return String.format("TEMPLATE(%s)", templateString);
			}
			else if (isRefObjectMap()) {
				return String.format("REFOBJECTMAP(%s)", triplesMaps.get(parent).id);
			}
			else {
				throw new IllegalArgumentException("Invalid term map");
			}
		}

		/**
		 * Validates by trial build, so only IllegalArgumentException becomes a message, while
		 * IllegalStateException from the precondition checks propagates. Ref-object maps are
		 * skipped here because buildQuery compiles them.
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

		@Override
		public String toString() {
			return simpleString();
		}
	}
	
	/**
	 * Column names taken from rr:child and rr:parent, used when compiling ref-object maps.
	 */
	static class JoinCondition {
		String parent, child;
	}
}
