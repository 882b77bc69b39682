/*
 * Translates a GraphQL query document into the text of a SPARQL SELECT query and keeps the
 * bookkeeping needed to turn result rows back into GraphQL objects. The constructor does all the
 * work: it parses and validates the document, reads the @config and @prefix directives, and walks
 * the selection sets. translate and processField emit triple patterns, filters and binds into a
 * QueryBuilder, and processFragment does the same for fragments. Along the way they fill props,
 * types and fieldVarMap. Afterwards the getters expose the query, the variable-to-type map, the
 * nesting of variables under their subjects, and the limit and offset taken from the arguments.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;

import graphql.GraphQLError;
import graphql.language.Argument;
import graphql.language.ArrayValue;
import graphql.language.BooleanValue;
import graphql.language.Definition;
import graphql.language.Directive;
import graphql.language.Document;
import graphql.language.EnumValue;
import graphql.language.Field;
import graphql.language.FragmentDefinition;
import graphql.language.FragmentSpread;
import graphql.language.InlineFragment;
import graphql.language.IntValue;
import graphql.language.Node;
import graphql.language.ObjectField;
import graphql.language.ObjectValue;
import graphql.language.OperationDefinition;
import graphql.language.Selection;
import graphql.language.SelectionSet;
import graphql.language.StringValue;
import graphql.language.TypeName;
import graphql.language.Value;
import graphql.language.VariableDefinition;
import graphql.language.VariableReference;
import graphql.parser.Parser;
import graphql.schema.GraphQLAppliedDirectiveArgument;
import graphql.schema.GraphQLAppliedDirective;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Each instance translates exactly one query string, and its state is mutated only during
 * construction, so a new instance is needed per query.
 */
public class QueryTranslator {

	// Schema
	private final GraphQLSchema schema;

	// Prefixes
	private final Map<String, String> prefixes = Maps.newHashMap();
	/**
	 * Maps a namespace IRI back to a prefix; filled with putIfAbsent, so when several prefixes
	 * share an IRI the first one registered is used for compaction.
	 */
	private final Map<String, String> inversePrefixes = Maps.newHashMap();
	/**
	 * Only prefixes added here get a PREFIX declaration; a TreeSet keeps those declarations in
	 * sorted order.
	 */
	private final Set<String> usedPrefixes = Sets.newTreeSet();

	// Builders
	private final Map<String, Map<String, String>> props = Maps.newHashMap();
	/**
	 * Keyed by SPARQL variable including its question mark (for example "?3"), unlike props whose
	 * keys drop it.
	 */
	private final Map<String, GraphQLType> types = Maps.newHashMap();
	private final Map<String, String> aliases;
	private final QueryBuilder where;
	private final QueryParser sparqlParser;
	private final TurtleValueWriter writer = new TurtleValueWriter(Namespaces.DEFAULT);

	// Query
	private final String query;

	// Variables
	private Map<String, VariableDefinition> varDefinitions = Maps.newHashMap();
	private Map<String, FragmentDefinition> fragmentDefinitions = Maps.newHashMap();
	/**
	 * Starts as the context's result limit; -1 is treated as no global limit when a first or limit
	 * argument is checked against it.
	 */
	private long limit;
	private boolean customLimit = false;
	private long offset;

	// Counter
	private int var = 0;

	/**
	 * True when the operation's only top-level selection is a field whose name starts with a
	 * double underscore.
	 */
	private final boolean isIntrospection;

	// Utils
	private static class Directives {
		private static final String TYPE = "type";
		private static final String HIDE = "hide";
		private static final String BIND = "bind";
		private static final String SKIP = "skip";
		private static final String INCLUDE = "include";
		private static final String OPTIONAL = "optional";
		private static final String FILTER = "filter";
		private static final String CONFIG = "config";
		private static final String PREFIX = "prefix";
		private static final String IRI = "iri";
	}

	private static class Arguments {
		private static final String IS = "is";
		private static final String TO = "to";
		private static final String IF = "if";
		private static final String IRI = "iri";
		private static final String FIRST = "first";
		private static final String LIMIT = "limit";
		private static final String SKIP = "skip";
		private static final String OFFSET = "offset";
		private static final String ORDER_BY = "orderBy";
		private static final String FIELD = "field";
		private static final String DESC = "desc";
		private static final String NAMESPACE = "namespace";
		private static final String PREFIX = "prefix";
		private static final String LOCALNAME = "localname";
		private static final String VALUE = "value";
	}

	private static class Config {
		private static final String ROOT_TYPE = "type";
		private static final String GRAPH = "graph";
		private static final String ALIAS = "alias";
	}

	/**
	 * Order matters here: the namespaces and aliases must be known before the graph argument and
	 * the selection set are translated, because both use qname, and the root variable must be
	 * created first so that it gets the number 0.
	 */
	public QueryTranslator(String query, Iterable<Namespace> theNamespaces, GraphQLExecutionContext theContext) {
		this.schema = theContext.getSchema();
		this.limit = theContext.getResultLimit();

		Parser parser = new Parser();
		Document document;
		try {
			document = parser.parseDocument(query);
		}
		catch (Exception e) {
			throw GraphQLWrappedException.create(GraphQLGenericError.create(e));
		}
		// Schema validation runs only when the context supplies a schema; with no schema, the
		// query is translated by name alone, and every type passed down is null.
		if (schema != null) {
			List<? extends GraphQLError> validationErrors = GraphQLSchemas.validate(schema, document);
			if (!validationErrors.isEmpty()) {
				throw GraphQLWrappedException.create(validationErrors);
			}
		}
		OperationDefinition op = initDefinitions(document);
		if (op.getOperation() != OperationDefinition.Operation.QUERY) {
			throw GraphQLWrappedException.create(GraphQLGenericError.create("Unsupported operation type: " + op.getOperation()));
		}
		for (VariableDefinition aDefn : op.getVariableDefinitions()) {
			this.varDefinitions.put(aDefn.getName(), aDefn);
		}
		SelectionSet set = op.getSelectionSet();
		this.isIntrospection = isIntrospection(set);
		Directive config = Iterables.getFirst(op.getDirectives(Directives.CONFIG), null);
		// Root type mode is on unless @config has a type argument that is not literally true. For
		// example, @config(type: false) makes top-level fields properties of the root subject
		// instead of rdf:type patterns.
		boolean isRootType = config == null
						|| Optional.ofNullable(config.getArgument(Config.ROOT_TYPE))
						           .map(Argument::getValue)
						           .map(v -> v instanceof BooleanValue && ((BooleanValue)v).isValue())
						           .orElse(true);

		for (Namespace aNamespace : theNamespaces) {
			this.prefixes.put(aNamespace.prefix(), aNamespace.iri());
			this.inversePrefixes.putIfAbsent(aNamespace.iri(), aNamespace.prefix());
		}
		List<Namespace> parserNamespaces = Lists.newArrayList(theNamespaces);
		Directive namespaces = Iterables.getFirst(op.getDirectives(Directives.PREFIX), null);
		if (namespaces != null) {
			for (Argument ns : namespaces.getArguments()) {
				// An argument named "_" declares the empty (default) prefix, since a GraphQL
				// argument name cannot be empty.
				String prefix = ns.getName().equals("_") ? "" : ns.getName();
				String name = ((StringValue) ns.getValue()).getValue();
				assertCondition(isIRIRef(name), ns, "Invalid namespace IRI: %s", name);
				prefixes.put(prefix, name);
				inversePrefixes.putIfAbsent(name, prefix);
				parserNamespaces.add(Values.namespace(prefix, name));
			}
		}
		PlanContext context = PlanContext.builder().build();
		sparqlParser = new QueryParserImpl(context, parserNamespaces);

		Argument aliasArg = (config == null) ? null : config.getArgument(Config.ALIAS);
		// Aliases from @config are put in first, so because the built-in entries are then added
		// with putIfAbsent, user aliases override them.
		this.aliases = (aliasArg == null) ? Maps.newHashMap() : getAliases(aliasArg.getValue());
		for (Map.Entry<String,String> entry : DrasatorAliases.ALL.entrySet()) {
		    aliases.putIfAbsent(entry.getKey(), entry.getValue());
		}
		
		Argument graphArg = (config == null) ? null : config.getArgument(Config.GRAPH);
		List<String> graphs;
		if (graphArg != null) {
			Value argValue = graphArg.getValue();
			graphs = getGraphs(argValue);
		}
		else {
			// With no graph argument, each dataset graph of the context becomes a FROM clause with
			// its IRI wrapped in angle brackets.
			graphs = theContext.getDataset().stream()
							   .map(g -> "<" + g + ">")
							   .collect(Collectors.toList());
		}
		this.where = new QueryBuilder(graphs);

		GraphQLType rootType = (schema == null) ? null : schema.getQueryType();
		// The first newVar call yields "?0", which is what getRootVar and the top-level-only
		// argument checks expect.
		String rootVar = newVar();
		this.types.put(rootVar, rootType);
		translate(set, rootVar, ImmutableList.of(), isRootType, rootType);

		// The default prefix is always declared when it is known, because qname falls back to
		// ":name" without recording it as used.
		if (prefixes.containsKey("")) {
			this.usedPrefixes.add("");
		}
		// The PREFIX lines are joined by line separators, and the body built by QueryBuilder is
		// appended as the joining suffix.
		this.query = this.usedPrefixes.stream()
									  .map(usedPrefix -> "PREFIX " + usedPrefix + ": <" + prefixes.get(usedPrefix) + ">")
									  .collect(Collectors.joining(System.lineSeparator(), "", where.toString()));
	}

	public long getLimit() {
		return limit;
	}

	public boolean isCustomLimit() {
		return customLimit;
	}

	/**
	 * The number of top-level objects to skip: rows are grouped into objects after the query, so
	 * it is not a SPARQL OFFSET.
	 */
	public long getOffset() {
		// Only a skip or offset argument on the root subject sets this; otherwise it stays 0.
		return offset;
	}

	/**
	 * Collects every fragment definition by name so that spreads can be resolved later, and
	 * requires exactly one operation: a second one or none at all raises an error.
	 */
	private OperationDefinition initDefinitions(Document document) {
		OperationDefinition op = null;
		for (Definition defn : document.getDefinitions()) {
			if (defn instanceof OperationDefinition) {
				if (op != null) {
					throw newException(defn, "GraphQL query should have a single query operation but found: " + op.getName() + " and " + ((OperationDefinition) defn).getName());
				}
				op = (OperationDefinition) defn;
			}
			else if (defn instanceof FragmentDefinition) {
				FragmentDefinition fragmentDefinition = (FragmentDefinition) defn;
				fragmentDefinitions.put(fragmentDefinition.getName(), fragmentDefinition);
			}
		}
		return assertNotNull(op, "No GraphQL query found");
	}

	private boolean isIntrospection(SelectionSet set) {
		if (set.getSelections().size() != 1) {
			return false;
		}
		Selection selection = set.getSelections().get(0);
		return selection instanceof Field && ((Field)selection).getName().startsWith("__");
	}

	public boolean isIntrospection() {
		return isIntrospection;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Matches the name of the first variable that the constructor creates, without its question
	 * mark.
	 */
	public String getRootVar() {
		return "0";
	}

	public Map<String, GraphQLType> getTypes() {
		return types;
	}

	public Map<String, VariableDefinition> getVarDefinitions() {
		return varDefinitions;
	}

	/**
	 * Takes a variable name without its question mark; a variable with no nested properties
	 * recorded in props is treated as a leaf value.
	 */
	public boolean isLiteral(String var) {
		return !props.containsKey(var);
	}

	/**
	 * Maps each subject variable (without question mark) to an insertion-ordered map from child
	 * variable to the GraphQL field name or alias under which its value is returned.
	 */
	public Map<String, Map<String, String>> getProps() {
		return props;
	}

	// Utils
	private String newVar() {
		// Produces ?0, ?1, ?2 and so on in creation order; GraphQL variables are instead
		// referenced by their own names with a question mark.
		return String.valueOf("?" + var++);
	}

	private String getSchemaIRI(String name, GraphQLType type) {
		type = GraphQLUtil.getBaseType(type);
		if (!(type instanceof GraphQLObjectType)) {
			return null;
		}
		GraphQLFieldDefinition field = ((GraphQLObjectType)type).getFieldDefinition(name);
		GraphQLAppliedDirective directive = null;
		if (field != null) {
			directive = field.getAppliedDirective(Directives.IRI);
		}
		if (directive == null && type == schema.getQueryType()) {
			GraphQLType queryType = schema.getType(name);
			if (queryType instanceof GraphQLObjectType) {
				directive = ((GraphQLObjectType)queryType).getAppliedDirective(Directives.IRI);
			}
		}
		if (directive == null) {
			return null;
		} 
		GraphQLAppliedDirectiveArgument arg = directive.getArgument(Arguments.VALUE);
		if (arg != null && arg.getValue() != null) {
			// For example, a value whose namespace is mapped to "foaf" with local name "name"
			// becomes foaf:name and marks foaf as used; an unknown namespace gives the IRI in
			// angle brackets.
			IRI iri = Values.iri(Objects2.castTo(first(arg.getValue()), String.class, "String value expected for iri value: %s", (Object) arg.getValue()));
			String prefix = inversePrefixes.get(iri.namespace());
			if (prefix != null) {
				usedPrefixes.add(prefix);
				return prefix + ":" + iri.localName();
			} else {
			    return "<" + iri + ">";	
			}
		}
		// localname stands for the GraphQL name with a namespace as with a prefix
		arg = directive.getArgument(Arguments.LOCALNAME);
		if (arg != null && arg.getValue() != null) {
			name = Objects2.castTo(first(arg.getValue()), String.class, "String value expected for iri localname: %s", (Object) arg.getValue());
		}
		arg = directive.getArgument(Arguments.NAMESPACE);
		if (arg != null && arg.getValue() != null) {
			String ns = Objects2.castTo(arg.getValue(), String.class, "String value expected for iri namespace: %s", (Object) arg.getValue());
			String prefix = inversePrefixes.get(ns);
			if (prefix != null) {
				usedPrefixes.add(prefix);
				return prefix + ":" + name;
			} else {			    
				return "<" + ns + name + ">";
			}
		}
		arg = directive.getArgument(Arguments.PREFIX);
		if (arg != null && arg.getValue() != null) {
			String prefix = Objects2.castTo(arg.getValue(), String.class, "String value expected for iri prefix: %s", (Object) arg.getValue());
			// A prefix named in the schema must exist among the database namespaces or the @prefix
			// directive; otherwise, an IllegalArgumentException is thrown.
			Preconditions.checkArgument(prefixes.containsKey(prefix),
			              "Namespace prefix '%s' defined for field '%s' in the schema is not found in the database",
			              prefix, name);
			usedPrefixes.add(prefix);
			return prefix + ":" + name;
		}
		return null;
	}

	/**
	 * The @iri arguments value and localname are lists of IDs: their first item.
	 */
	private static Object first(Object theValue) {
		// An empty list gives null.
		return theValue instanceof List ? Iterables.getFirst((List<?>) theValue, null) : theValue;
	}

	private String qname(String name, GraphQLType type) {
		String iri = getSchemaIRI(name, type);
		if (iri != null) {
			return iri;
		}
		return qname(name);
	}

	/**
	 * Maps a GraphQL name to a SPARQL term. Aliases are applied first. Then the text before the
	 * first underscore is tried as a prefix: with foaf known, "foaf_name" becomes "foaf:name". An
	 * alias that is an absolute URI becomes an IRI in angle brackets. Anything else is put in the
	 * default namespace, so "name" becomes ":name".
	 */
	private String qname(String name) {
		boolean isAlias = aliases.containsKey(name);
		if (isAlias) {
			name = aliases.get(name);
		}
		int index = name.indexOf('_');
		if (index >= 0) {
			String prefix = name.substring(0, index);
			String namespace = prefixes.get(prefix);
			if (namespace != null) {
				usedPrefixes.add(prefix);
				StringBuilder sb = new StringBuilder(name);
				sb.setCharAt(index, ':');
				return sb.toString();
			}
		}
		if (isAlias && isIRI(name)) {
			return "<" + name + ">";
		}
		return ":" + name;
	}

	/**
	 * Rejects whitespace, control characters and the characters that the SPARQL IRIREF grammar
	 * forbids inside angle brackets, since the string is written between them unescaped.
	 */
	private static boolean isIRIRef(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	private boolean isIRI(String str) {
		try {
			return new URI(str).isAbsolute();
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	private GraphQLType getFieldType(GraphQLType type, String field) {
		return Optional.ofNullable(type)
		               .map(GraphQLUtil::getBaseType)
		               .filter(GraphQLFieldsContainer.class::isInstance)
		               .map(GraphQLFieldsContainer.class::cast)
		               .map(baseType -> baseType.getFieldDefinition(field))
		               .map(GraphQLFieldDefinition::getType)
		               .orElse(null);
	}

	/**
	 * Variable references stay SPARQL variables of the same name, and enums become qnames. An
	 * array gets a fresh variable, which the caller constrains with an IN filter. Any other value
	 * is written as a Turtle literal.
	 */
	private String translateArgValue(Value argValue) {
		if (argValue instanceof VariableReference) {
			return "?" + ((VariableReference)argValue).getName();
		}
		else if (argValue instanceof ArrayValue) {
			return newVar();
		}
		else if (argValue instanceof EnumValue) {
			return qname(((EnumValue)argValue).getName());
		}
		else {
			// Write a valid literal according to Turtle
			return writer.write(GraphQLUtil.translateGraphQLValue(argValue));
		}
	}
    
	/**
	 * Starts a new field-to-variable scope for a selection set; fragments reuse the enclosing
	 * scope through the other overload.
	 */
	private void translate(SelectionSet set, String subj, List<Argument> args, boolean isRootType, GraphQLType type) {
		translate(set, subj, args, isRootType, type, Maps.newHashMap());
	}

	// A fragment's fields join the selection set it is spread in, so they share its fieldVarMap.
	private void translate(SelectionSet set, String subj, List<Argument> args, boolean isRootType, GraphQLType type, Map<String, String> fieldVarMap) {
		Argument orderByArg = null;
		for (Argument arg : args) {
			Value argValue = arg.getValue();
			if (arg.getName().equals(Arguments.IRI)) {
				// The iri argument pins the subject to one resource, for example iri: foaf_Alice
				// gives FILTER(?1 = foaf:Alice).
				EnumValue enumValue = castTo(argValue, EnumValue.class, "Invalid value type for 'iri' argument: %s", argValue);
				String rdfValue = qname(enumValue.getName());
				where.filter(subj + " = " + rdfValue);
			}
			else if (arg.getName().equals(Arguments.SKIP) || arg.getName().equals(Arguments.OFFSET)) {
				// Paging and ordering apply to the whole result, so they are accepted only on the
				// subject ?0.
				assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
				IntValue intValue = castTo(argValue, IntValue.class, "Integer value expected for argument `%s` but got: %s", arg.getName(), argValue);
				offset = intValue.getValue().longValue();
			}
			else if (arg.getName().equals(Arguments.FIRST) || arg.getName().equals(Arguments.LIMIT)) {
				assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
				IntValue intValue = castTo(argValue, IntValue.class, "Integer value expected for argument `%s` but got: %s", arg.getName(), argValue);
				long queryLimit = intValue.getValue().longValue();
				// For example, with a global limit of 100, first: 500 fails, while first: 10 sets
				// the limit to 10 and marks it custom; a global limit of -1 accepts any value.
				if (limit != -1 && limit < queryLimit) {
					throw new IllegalArgumentException("Limit defined in the query exceed the global limit defined by the " + GraphQLOptions.DEFAULT_LIMIT + "option: " + queryLimit + " > " + limit);
				}
				limit = queryLimit;
				customLimit = true;
			}
			else if (arg.getName().equals(Arguments.ORDER_BY)) {
				assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
				orderByArg = arg;
			}
			else if (arg.getName().equals(Arguments.IS)) {
				// Handled in processField
			}
			else {
				// Every other argument is a property constraint on the subject, so for example
				// age: 30 becomes a triple pattern from subj via :age to the literal.
				String rdfValue = translateArgValue(argValue);
				String prop = qname(arg.getName());
				where.pattern(subj, prop, rdfValue);

    				// For an array, the pattern's object is a fresh variable, and this filter
    				// restricts it to the listed values, as in FILTER(?5 IN (1, 2)).
    				if(argValue instanceof ArrayValue) {
    					String filter = ((ArrayValue)argValue).getValues()
    	        										  .stream()
    	        										  .map(this::translateArgValue)
    	        										  .collect(Collectors.joining(", ", rdfValue + " IN (", ")"));
                        where.filter(filter);
    				}
			}
		}

		// Nested pattern (with no selection set)
		if (set == null) {
			return;
		}

		// Processing fields
		for (Selection selection : set.getSelections()) {
			if (selection instanceof Field) {
				processField((Field)selection, subj, fieldVarMap, isRootType, type);
			}
			else if (selection instanceof FragmentSpread) {
				FragmentSpread spread = (FragmentSpread)selection;
				FragmentDefinition defn = assertNotNull(fragmentDefinitions.get(spread.getName()), spread, "Fragment not defined: %s", spread.getName());
				// A fragment spread and an inline fragment go through the same path; for each
				// directive name, only its first occurrence is passed on.
				processFragment(subj, type, defn.getTypeCondition(), defn.getSelectionSet(), Maps.transformValues(spread.getDirectivesByName(), l -> l.get(0)), fieldVarMap);
			}
			else if (selection instanceof InlineFragment) {
				InlineFragment fragment = (InlineFragment)selection;
				processFragment(subj, type, fragment.getTypeCondition(), fragment.getSelectionSet(), Maps.transformValues(fragment.getDirectivesByName(), l -> l.get(0)), fieldVarMap);
			}
		}

		if (orderByArg != null) {
			Value argValue = orderByArg.getValue();
			if (argValue instanceof ArrayValue) {
				for (Value val : ((ArrayValue) argValue).getValues()) {
					where.orderBy(getOrderByVar(val, fieldVarMap));
				}
			}
			else {
				where.orderBy(getOrderByVar(argValue, fieldVarMap));
			}
		}
	}

	/**
	 * A single graph value is treated like a one-element list.
	 */
	private List<String> getGraphs(Value argValue) {
		if (argValue instanceof ArrayValue) {
			return ((ArrayValue) argValue).getValues()
					.stream()
					.map(this::getGraph)
					.collect(Collectors.toList());
		}
		return ImmutableList.of(getGraph(argValue));
	}

	/**
	 * A string graph must be a valid IRI reference and is bracketed, while an enum graph is
	 * resolved as a qname, so foaf_people becomes foaf:people.
	 */
	private String getGraph(Value argValue) {
		if (argValue instanceof StringValue) {
			String graph = ((StringValue)argValue).getValue();
			assertCondition(isIRIRef(graph), argValue, "Invalid graph IRI: %s", graph);
			return "<" + graph + ">";
		}
		EnumValue enumValue = castTo(argValue, EnumValue.class, "Enum value expected for graph field: %s", argValue);
		return qname(enumValue.getName());
	}

	private Map<String, String> getAliases(Value argValue) {
		Map<String, String> aliases = Maps.newHashMap();

		ObjectValue objValue = castTo(argValue, ObjectValue.class, "Object value expected for graph field: %s", argValue);

		for (ObjectField field : objValue.getObjectFields()) {
			String fieldName = field.getName();
			Value fieldValue = field.getValue();
			StringValue strValue = castTo(fieldValue, StringValue.class, "String value expected for alias: %s", fieldValue);
			aliases.put(fieldName, strValue.getValue());
		}
		return aliases;
	}

	private String getOrderByVar(Value argValue, Map<String, String> fieldVarMap) {
		if (argValue instanceof EnumValue) {
			return getOrderByVar((EnumValue) argValue, fieldVarMap);
		}
		else if (argValue instanceof ObjectValue) {
			return getOrderByVar((ObjectValue) argValue, fieldVarMap);
		}
		throw newException(argValue, "Invalid value type in orderBy: %s", argValue);
	}

	/**
	 * Reads an object of the form {field: name, desc: true} and yields, for example, DESC(?3) when
	 * name is bound to ?3; desc defaults to ascending, and any other key is rejected.
	 */
	private String getOrderByVar(ObjectValue objValue, Map<String,String> fieldVarMap) {
		boolean desc = false;
		String var = null;
		for (ObjectField field : objValue.getObjectFields()) {
			String fieldName = field.getName();
			Value fieldValue = field.getValue();
			if (fieldName.equals(Arguments.FIELD)) {
				EnumValue enumValue = castTo(fieldValue, EnumValue.class, "Enum value expected for orderBy field: %s", fieldValue);
				var = getOrderByVar(enumValue, fieldVarMap);
			}
			else if (fieldName.equals(Arguments.DESC)) {
				BooleanValue boolValue = castTo(fieldValue, BooleanValue.class, "Boolean value expected for orderBy desc: %s", fieldValue);
				desc = boolValue.isValue();
			}
			else {
				throw newException(field, "Invalid field in orderBy: %s", fieldName);
			}
		}
		return (desc) ? "DESC(" + var + ")" : var;
	}

	/**
	 * Only fields selected in the same selection set, or in fragments spread into it, have an
	 * entry in fieldVarMap, so ordering by an unselected field raises an error.
	 */
	private String getOrderByVar(EnumValue enumValue, Map<String,String> fieldVarMap) {
		String field = enumValue.getName();
		String var = fieldVarMap.get(field);
		assertCondition(var != null, enumValue, "Field used in orderBy should be used in the selection set: %s", field);
		return var;
	}

	private void processField(Field field, String s, Map<String,String> fieldVarMap, boolean isRootType, GraphQLType type) {
		GraphQLType nextType;
		String name = field.getName();
		String qname = qname(name, type);
		String alias = field.getAlias() != null ? field.getAlias() : name;
		Map<String, Directive> directives = Maps.transformValues(field.getDirectivesByName(), l -> l.get(0));
		Directive bind = directives.get(Directives.BIND);
		
		if (bind != null) {
			String obj = newVar();
			// The expression is rendered as a BIND into a fresh variable.
			String newExpr = getExpression(bind, Arguments.TO, fieldVarMap, (expr, varNames) -> {
                int bindVar = varNames.size();
		        varNames.put(bindVar,obj.substring(1));
		        return PlanNodes.bind()
						.arg(PlanNodes.singleton())
						.bindTo(bindVar, expr)
						.build();
		    });
		    getOrCreate(props, s.substring(1)).put(obj.substring(1), alias);
		    where.bind(newExpr);
		}
		else if (!directives.containsKey(Directives.TYPE) && !isRootType) {
		    String obj = newVar();
    		    // Registering both the name and the alias lets orderBy and filter expressions
    		    // refer to the field either way, and doing it before getFilter lets a field's own
    		    // filter refer to its value.
    		    fieldVarMap.put(name, obj);
    		    fieldVarMap.put(alias, obj);
    		    
    		    String filter = getFilter(field, directives, fieldVarMap);
    		    
    		    // Fields that may be filtered out by @skip or @include are made optional, just as
    		    // @optional fields are, so a failing condition drops only this field and not the
    		    // whole row.
    		    boolean isOptional = directives.containsKey(Directives.OPTIONAL)
    		                      || directives.containsKey(Directives.SKIP)
    		                      || directives.containsKey(Directives.INCLUDE);
    		    if (isOptional) {
    		        where.append("OPTIONAL {");
    		    }
    		    
		    // A field named iri binds the subject itself instead of following a predicate.
		    if (name.equals(Directives.IRI)) {
		        where.bind("bind("+s+" AS "+obj+")");
		    } else {
		        where.pattern(s, qname, obj);
		    }
		    
		    // Fields with @hide are matched but not returned under their own name.
		    if (!field.getDirectivesByName().containsKey(Directives.HIDE)) {
			getOrCreate(props, s.substring(1)).put(obj.substring(1), alias);
		    }
		               
		    for(Argument arg : field.getArguments()) {
		        if(arg.getName().equals(Arguments.IS)) {
		            where.filter(obj + "=" + translateArgValue(arg.getValue()));
		        }
		    }
		    
		    // The nested type is looked up before recursing so that the nested fields can resolve
		    // their @iri mappings and the result values can be converted to the field's type.
		    nextType = getFieldType(type, name);
		    types.put(obj, nextType);
		    translate(field.getSelectionSet(), obj, field.getArguments(), false, nextType);
		    
		    // The children of a hidden field are lifted to the parent subject, so their values
		    // appear as if they were selected directly on it.
		    if (directives.containsKey(Directives.HIDE)) {
		        Map<String,String> nestedProps = props.remove(obj.substring(1));
		        if (nestedProps != null) { // With no subfields, nestedProps is null
		              getOrCreate(props, s.substring(1)).putAll(nestedProps);
		        }
		    }
				
		    // The condition is appended after the nested patterns so that it can use their
		    // variables, and inside the OPTIONAL block so that it only limits this field.
		    if(filter != null) {
		        where.append(filter);
		    }
		    
		    if(isOptional) {
			where.append("}");
		    }
		}
		else {
		    where.pattern(s, "rdf:type", qname);
		    if (field.getSelectionSet() != null) {
		        // In root type mode, a field such as Human gives ?0 rdf:type :Human, and its
		        // selections are translated against the field's schema type on the same subject.
		        nextType = (type != null && isRootType) ? getFieldType(type, name) : null;
			translate(field.getSelectionSet(), s, field.getArguments(), false, nextType);
		    }
		}
	}


	private void processFragment(String subj,
	                             GraphQLType currentType,
	                             TypeName typeCondition,
	                             SelectionSet selections,
	                             Map<String, Directive> directives,
	                             Map<String, String> fieldVarMap) {
	    String typeSatisfied = newVar();
	    String fragmentSelectionSatisfied = newVar();
		
	    directives.values().stream()
	                       .filter(directive -> !directive.getName().equals(Directives.SKIP)
	                                         && !directive.getName().equals(Directives.INCLUDE))
	                       .findFirst()
	                       .ifPresent(directive -> {
	                                      throw newException(directive, "Expecting @" + Directives.SKIP + " or @" + Directives.INCLUDE + " but found " + directive.getName());});
	    
	    String filter = getFilter(null, directives, fieldVarMap);
	    
	    if (typeCondition == null && filter == null) {
	        where.append("{");
	    } else {
	        where.append("OPTIONAL {");
	        if (typeCondition != null) {
	            where.pattern(subj, "rdf:type", qname(typeCondition.getName()));
	        }
	        if (filter != null) {
                    where.append(filter);
	        }
	    }
	    
	    where.bind("BIND(true AS " + typeSatisfied + ")");
	    where.append("OPTIONAL {");
	    where.bind("BIND(true AS " + fragmentSelectionSatisfied + ")");
	    
	    if (selections != null) {
	    	    // Inside a typed fragment, nested fields are resolved against the type named by
	    	    // the condition; an untyped fragment keeps the current type.
	    	    GraphQLType type = (typeCondition == null) ? currentType : (schema == null ? null : schema.getType(typeCondition.getName()));
	        translate(selections, subj, ImmutableList.of(), false, type, fieldVarMap);
	    }
	    
	    where.append("}");
	    where.append("}");
	    
	    where.filter("!bound(" + typeSatisfied + ") || bound(" + fragmentSelectionSatisfied + ")");
	}
	
	private String getFilter(Field field, Map<String, Directive> directives, Map<String,String> fieldVarMap) {
	    Directive directive = directives.get(Directives.INCLUDE);
	    if(directive == null) {
	        directive = directives.get(Directives.FILTER);
	    }
	    boolean negate = directive == null;
	    if(directive == null) {
	        directive = directives.get(Directives.SKIP);
	    }
	    
	    if(directive != null) {
		return getExpression(directive, Arguments.IF, fieldVarMap, (expr, varNames) ->
				PlanNodes.filter(negate ? Expressions.not(expr) : expr, PlanNodes.singleton()));
	    }
	        
	    return null;
	}
	
	/**
	 * Parses the directive's single argument as a SPARQL expression by wrapping it in SELECT * {
	 * FILTER(...) } and taking the filter's constraint. Each variable in it is renamed to a
	 * declared GraphQL variable of the same name, or else to the SPARQL variable of a field in
	 * fieldVarMap. The node built by nodeGenerator is then rendered back to text, and surrounding
	 * whitespace and braces are trimmed so that only the inner clause remains.
	 */
	private String getExpression(Directive directive, String arg, Map<String,String> fieldVarMap, BiFunction<Expression, BiMap<Integer, String>, PlanNode> nodeGenerator) {
		List<Argument> arguments = directive.getArguments();
		if (!(arguments.size() == 1 && arguments.get(0).getName().equals(arg))) {
			throw newException(directive, "Expecting a single argument '" + arg + "' for directive @" + directive.getName() + " but got: " + directive.getArguments().stream().map(Argument::getName).collect(Collectors.toList()));
		}
		
	    Value graphqlValue = directive.getArguments().get(0).getValue();
	    
	    // @skip(if: true) and @include(if: false) take the GraphQL boolean literal as well
	    String exprStr = (graphqlValue instanceof StringValue) ? ((StringValue)graphqlValue).getValue()
	                   : (graphqlValue instanceof BooleanValue) ? String.valueOf(((BooleanValue)graphqlValue).isValue())
	                   : "?" + ((VariableReference)graphqlValue).getName();
	    // Lets expressions write constants in the same prefix_local form as GraphQL names.
	    exprStr = replacePrefixesInConstants(exprStr);
	    
	    String queryStr = "SELECT * { FILTER("+exprStr+")}";
	    
	    try {
			Plan plan = sparqlParser.parseQuery(queryStr, "tag:drasator:api:");
			PlanVarInfo varInfo = plan.getVarInfo();
			BiMap<Integer, String> varNames = HashBiMap.create();
			Expression expr = ((FilterPlanNode)((ProjectionPlanNode)plan.getNode()).getArg()).getConstraint();

			expr.accept(new ParentAwareExpressionVisitor() {
				public void visit(Variable theVar) {
					String varStr = varInfo.getName(theVar.getName());
					String varName = varDefinitions.containsKey(varStr)
							? varStr
							: assertNotNull(fieldVarMap.get(varStr), directive, "Variable '"+varStr+"' is not defined").substring(1);
					varNames.put(theVar.getName(), varName);
				}
			});

			PlanNode newPlanNode = nodeGenerator.apply(expr, varNames);

			PlanVarInfo newVarInfo = PlanVarInfo.create(varNames, newPlanNode);
			return CharMatcher.whitespace().or(CharMatcher.anyOf("{}")).trimFrom(SPARQLRenderer.renderSelect(newPlanNode, newVarInfo, false).trim());
		} catch(PlanException | QueryParseException e) {
			throw newException(graphqlValue, "Invalid expression: %s", exprStr);
		}
	}
	
	/**
	 * For each non-empty prefix p, rewrites p_ as p: when the character before it is not a letter,
	 * question mark or dollar sign. For example, " foaf_Person" becomes " foaf:Person", while
	 * ?foaf_x stays a variable; an occurrence at the very start of the string has no preceding
	 * character and is left as is.
	 */
	private String replacePrefixesInConstants(String exprStr) {
	    for(String prefix : prefixes.keySet()) {
	        if (!prefix.equals("")) {
	            String regex = "([^\\p{IsAlphabetic}?$])(" + prefix + ")_";
	            exprStr = exprStr.replaceAll(regex, "$1$2:");
	        }
	    }
		
	    return exprStr;
	}
	
	/**
	 * Reverses qname's naming convention for result values. An IRI whose namespace has a known
	 * prefix becomes prefix_local, or just the local name for the default prefix, so foaf:name
	 * becomes "foaf_name". Other IRIs become their full string, blank nodes their label, and
	 * literals are converted according to the GraphQL type.
	 */
	Object translateValue(com.drasator.stark.Value value, GraphQLType type) {
		if (value instanceof IRI) {
			IRI iri = (IRI)value;
			String ns = iri.namespace();
			String name = iri.localName();
			String prefix = inversePrefixes.get(ns);
			return prefix == null
					? iri.toString()
					: (prefix.length() == 0 ? name : prefix + "_" + name);
		}
		else if (value instanceof BNode) {
			return com.drasator.stark.Value.lex(value);
		}
		else {
			return GraphQLUtil.translateLiteral((Literal)value, type);
		}
	}

	/**
	 * Accumulates the WHERE body as lines of text. Callers must balance every "{" or "OPTIONAL {"
	 * they append with a matching "}", because only the outer brace is closed by toString.
	 */
	private static class QueryBuilder {
		private final StringBuilder builder = new StringBuilder();
		private final List<String> order = Lists.newArrayList();
		private long offset = -1;
		private long limit = -1;

		public QueryBuilder(List<String> graphs) {
			builder.append("SELECT *")
			       .append(System.lineSeparator());
			for (String graph : graphs) {
				builder.append("FROM ").append(graph)
				       .append(System.lineSeparator());
			}
			builder.append("{")
			       .append(System.lineSeparator());
		}

		public QueryBuilder pattern(String subj, String pred, String obj) {
			// A bare predicate name is put in the default namespace, so "name" becomes ":name".
			if (!pred.contains(":")) {
				pred = ":" + pred;
			}
			builder.append(subj + " " + pred + " " + obj + " .")
					.append(System.lineSeparator());
			return this;
		}

		public QueryBuilder filter(String filter) {
			return append("FILTER(" + filter + ")");
		}

		public QueryBuilder bind(String bind) {
			return append(bind);
		}

		public QueryBuilder append(String str) {
			builder.append(str + System.lineSeparator());
			return this;
		}

		public void offset(long offset) {
			this.offset = offset;
		}

		public void limit(long limit) {
			this.limit = limit;
		}

		public void orderBy(String var) {
			order.add(var);
		}

		@Override
		public String toString() {
			// Works on a copy, so calling toString more than once gives the same text and does not
			// close the body twice.
			StringBuilder builder = new StringBuilder(this.builder);
			builder.append("}")
			       .append(System.lineSeparator());
			if (!order.isEmpty()) {
				builder.append("ORDER BY ");
				for (String var : order) {
					builder.append(var).append(" ");
				}
				builder.append(System.lineSeparator());
			}
			// The value -1 means the clause is left out.
			if (offset != -1) {
				builder.append("OFFSET ").append(offset)
				       .append(System.lineSeparator());
			}
			if (limit != -1) {
				builder.append("LIMIT ").append(limit)
				       .append(System.lineSeparator());
			}
			return builder.toString();
		}
	}


	// Exceptions

	private static <T> T castTo(Node obj, Class<? extends T> type, String template, Object... args) {
		assertCondition(type.isInstance(obj), obj, template, args);
		return type.cast(obj);
	}

	private static <T> T assertNotNull(T obj, String template, Object... args) {
		assertCondition(obj != null, null, template, args);
		return obj;
	}

	private static <T> T assertNotNull(T obj, Node location, String template, Object... args) {
		assertCondition(obj != null, location, template, args);
		return obj;
	}

	private static void assertCondition(boolean condition, Node obj, String template, Object... args) {
		if (condition) {
			return;
		}
		throw newException(obj, template, args);
	}

	/**
	 * The template is expanded with String.format, so literal percent signs in it must be doubled.
	 */
	private static GraphQLWrappedException newException(Node locationObj, String template, Object... args) {
		return GraphQLWrappedException.create(locationObj, String.format(template, args));
	}

	/**
	 * New inner maps are insertion-ordered, so fields keep the order in which they were
	 * translated.
	 */
	private static <T,K,V> Map<K,V> getOrCreate(Map<T,Map<K,V>> map, T res) {
		Map<K,V> result = map.get(res);
		if (result == null) {
			result = Maps.newLinkedHashMap();
			map.put(res, result);
		}
		return result;
	}
}
