/*
 * Translates a single GraphQL query operation into a SPARQL SELECT, runs it on a database
 * connection, and folds the flat result rows back into nested maps. `execute` and `explain` first
 * build a `QueryTranslator`, whose constructor does all of the translation. It parses and
 * optionally validates the document, then walks the selection set recursively while emitting text
 * into a `QueryBuilder`. While walking, it records which variables become which output fields.
 * `toExecutableQuery` binds the GraphQL variables as query parameters. `translate` then reads the
 * rows and uses the recorded variable-to-field maps to rebuild one nested map per root resource.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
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
import graphql.language.VariableDefinition;
import graphql.language.VariableReference;
import graphql.parser.Parser;
import graphql.schema.GraphQLFieldDefinition;
import graphql.schema.GraphQLFieldsContainer;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLObjectType;
import graphql.schema.GraphQLSchema;
import graphql.schema.GraphQLType;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

public class GraphQL {

    /**
     * Runs the whole pipeline. Errors carried by `GraphQLWrappedException` (parse, validation or
     * translation) become the result's error list. Any other exception becomes a single generic
     * error, which also includes the generated SPARQL when translation got that far.
     */
    public static ExecutionResult execute(String theQuery, Map<String, Object> theVariables, DatabaseConnection theConn, GraphQLSchema theSchema, long limit) {
        // Declared outside the try so the catch can append the generated SPARQL; it stays null
        // when the constructor itself threw.
        QueryTranslator translator = null;
        try {
            translator = new QueryTranslator(theQuery, theConn.getNamespaces(), theSchema);
            Query<TupleQueryResult> aExecutableQuery = toExecutableQuery(translator, theVariables, theConn);
            // The result is closed when this block exits, after `translate` has read at most
            // `limit` rows from it.
            try (TupleQueryResult aResult = (TupleQueryResult) aExecutableQuery.execute()) {
                return translate(aResult, translator, limit);
            }
        }
        catch (GraphQLWrappedException e) {
            return new ExecutionResultImpl(e.getErrors());
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ExecutionResultImpl(GraphQLGenericError.create("Error executing query: " + e + (translator == null ? "" : "\n" + translator.getQuery())));
        }
    }

    /**
     * Builds a text report with sections SPARQL, FIELDS, an optional ARGUMENTS and PLAN. Unlike
     * `execute` it catches nothing, so translation errors reach the caller as exceptions.
     */
    public static String explain(String theQuery, Map<String, Object> theVariables, DatabaseConnection theConn, GraphQLSchema theSchema) {
        QueryTranslator translator = new QueryTranslator(theQuery, theConn.getNamespaces(), theSchema);
        Query<TupleQueryResult> aExecutableQuery = toExecutableQuery(translator, theVariables, theConn);
        StringBuilder sb = new StringBuilder();
        String aSparql = translator.getQuery();
        sb.append("SPARQL:").append(System.lineSeparator());
        // Starts the listing at the first "SELECT", which leaves out the PREFIX lines that the
        // translator puts in front of the query.
        sb.append(aSparql.substring(aSparql.indexOf("SELECT")));
        sb.append(System.lineSeparator());
        sb.append("FIELDS:").append(System.lineSeparator());
        // Prints each subject variable with its map from object variable to output field name, for
        // example "0 -> {1=name, 2=age}".
        Joiner.on(System.lineSeparator()).withKeyValueSeparator(" -> ").appendTo(sb, translator.getProps());
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        // This section appears only when at least one GraphQL variable was bound.
        if (!aExecutableQuery.getParameters().isEmpty()) {
            sb.append("ARGUMENTS").append(System.lineSeparator()).append(aExecutableQuery.getParameters()).append(System.lineSeparator());
        }
        String aSparqlExplain = aExecutableQuery.explain();
        sb.append("PLAN:").append(System.lineSeparator()).append(aSparqlExplain);
        return sb.toString();
    }

    /**
     * Binds each supplied GraphQL variable as a query parameter of the same name. This works
     * because the translator writes variable references as "?name" in patterns and expressions. A
     * name that the operation does not declare is rejected with `IllegalArgumentException`, and a
     * null map binds nothing.
     */
    public static Query<TupleQueryResult> toExecutableQuery(QueryTranslator translator, Map<String, Object> theVariables, DatabaseConnection theConn) {
        String aSparql = translator.getQuery();
        IndexQuery<TupleQueryResult> aExecutableQuery = theConn.select(aSparql, "http://api.drasator.com/");
        if (theVariables != null) {
            for (Map.Entry<String, Object> aEntry : theVariables.entrySet()) {
                String aVar = aEntry.getKey();
                Object aVal = aEntry.getValue();
                if (!translator.varDefinitions.containsKey(aVar)) {
                    throw new IllegalArgumentException("Variable '" + aVar + "' is not defined in the query");
                }
                aExecutableQuery.parameter(aVar, GraphQLUtil.translateJavaValue(aVal));
            }
        }
        return aExecutableQuery;
    }

    /**
     * Rebuilds nested objects from flat rows. Every node map is stored in `map` under the key
     * "variable_value", so the same resource reached through the same variable in different rows
     * reuses one map, and rows merge into it. Roots are kept in first-seen order by the root
     * resource, and at most `theLimit` rows are read.
     */
    public static ExecutionResult translate(TupleQueryResult theResult, QueryTranslator theTranslator, long theLimit) {
        Map<String, Map<String, String>> propNames = theTranslator.getProps();
        Map<String, Map<String, Object>> map = Maps.newHashMap();
        Map<Resource, Map<String, Object>> roots = Maps.newLinkedHashMap();
        // This is "0", the root variable "?0" without its question mark, matching how binding
        // names and `props` keys are spelled.
        String rootVar = theTranslator.getRootVar();
        // The limit counts rows, not root objects, so one root that spans many rows can use up
        // most of it.
        for (long i = 0; i < theLimit && theResult.hasNext(); i++) {
            BindingSet binding = theResult.next();
            Resource root = (Resource) binding.getValue(rootVar);
            if (!roots.containsKey(root)) {
                // The key joins the variable name and the resource's string form, for example "0_"
                // followed by the root IRI, which is the same key a nested reference to this node
                // would use.
                Map<String, Object> rootMap = getOrCreate(map, rootVar + "_" + root);
                roots.put(root, rootMap);
            }
            // Only variables that have recorded fields act as subjects; every object variable
            // bound in this row becomes a property named by its field alias.
            for (Map.Entry<String, Map<String, String>> subjEntry : propNames.entrySet()) {
                String subjVar = subjEntry.getKey();
                Resource subj = (Resource) binding.getValue(subjVar);
                if (subj != null) {
                    Map<String, Object> subjProps = getOrCreate(map, subjVar + "_" + subj);
                    for (Map.Entry<String, String> objEntry : subjEntry.getValue().entrySet()) {
                        String objVar = objEntry.getKey();
                        Value obj = binding.getValue(objVar);
                        if (obj != null) {
                            String prop = objEntry.getValue();
                            // `types` keys keep the leading "?" that `newVar` produced, unlike
                            // `props` keys, hence the prefix here.
                            GraphQLType type = theTranslator.types.get("?" + objVar);
                            // Literals, and variables that never act as subjects, become scalars
                            // through `translateValue` with the field's base type. A resource that
                            // has its own fields becomes the node map for "objVar_value" instead.
                            // That is the same map its own subject entry fills, so the nesting
                            // works whatever order the subject variables are visited in.
                            Object val = obj instanceof Literal || theTranslator.isLiteral(objVar) ? theTranslator.translateValue(obj, GraphQLUtil.getBaseType(type)) : getOrCreate(map, objVar + "_" + obj);
                            // The first value found is stored, and `prevVal` is null exactly when
                            // this property had no value yet.
                            Object prevVal = subjProps.putIfAbsent(prop, val);
                            // A property turns into a list when the schema declares a list type,
                            // or when a second, different value appears. For example, rows giving
                            // "a" and then "b" yield ["a","b"], while "a" repeated across rows
                            // that vary only in other variables stays a scalar.
                            boolean isList = type instanceof GraphQLList || prevVal != null && !sameValue(prevVal, val);
                            if (isList) {
                                List<Object> multipleValues;
                                if (prevVal instanceof List) {
                                    multipleValues = (List<Object>) prevVal;
                                }
                                else {
                                    // For a list-typed field seen for the first time, `prevVal` is
                                    // null, so the new list replaces the scalar just stored and
                                    // `val` is added below.
                                    multipleValues = Lists.newArrayList();
                                    if (prevVal != null) {
                                        multipleValues.add(prevVal);
                                    }
                                    subjProps.put(prop, multipleValues);
                                }
                                // Skips values already present, because the same value recurs in
                                // every row produced by other variables varying.
                                if (multipleValues.stream().noneMatch(v -> sameValue(v, val))) {
                                    multipleValues.add(val);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The data is the list of root maps in first-seen order, returned with an empty error
        // list.
        Collection<Map<String, Object>> result = roots.values();
        Object data = Lists.newArrayList(result);
        return new ExecutionResultImpl(data, Lists.newArrayList());
    }

    private static boolean sameValue(Object prev, Object val) {
        // Nested objects stand for nodes, so they match only when they are the same map.
        return val instanceof Map ? prev == val : prev.equals(val);
    }

    /**
     * Returns the inner map stored under `res`, inserting an empty one on first use. Callers fill
     * the returned map in place, so it must be the stored instance.
     */
    private static <T, K, V> Map<K, V> getOrCreate(Map<T, Map<K, V>> map, T res) {
        Map<K, V> result = map.get(res);
        if (result == null) {
            result = Maps.newHashMap();
            map.put(res, result);
        }
        return result;
    }

    /**
     * Does all translation work in its constructor. After that the instance only serves the
     * generated text and the lookup tables used to shape results: `props`, `types` and the prefix
     * maps.
     */
    private static class QueryTranslator {

        private final GraphQLSchema schema;
        private final Map<String, String> prefixes;
        /**
         * Maps a namespace back to a prefix for shortening result IRIs; `putIfAbsent` keeps the
         * first prefix registered for a namespace.
         */
        private final Map<String, String> inversePrefixes;
        /**
         * Sorted set of the prefixes that `qname` actually used, so only those are declared, in
         * alphabetical order.
         */
        private final Set<String> usedPrefixes;

        /**
         * Maps a subject variable to a map from object variable to output field name, with
         * variables stored without "?". Its key set also tells `isLiteral` which variables are
         * nodes.
         */
        private final Map<String, Map<String, String>> props;
        /**
         * Maps each object variable, with its "?", to the field's schema type, or null when there
         * is no schema or the field is unknown.
         */
        private final Map<String, GraphQLType> types;
        private final Map<String, String> aliases;
        private final QueryBuilder where;
        private final TurtleValueWriter writer;
        private final String query;
        /**
         * The operation's declared variables, by name; used to check supplied values and to
         * resolve names inside filter and bind expressions.
         */
        private Map<String, VariableDefinition> varDefinitions;
        private Map<String, FragmentDefinition> fragmentDefinitions;

        /**
         * Counter for `newVar`; it starts at 0, so the first variable made is "?0", the root.
         */
        private int var;

        /**
         * The order matters here. Prefixes and aliases must be set before `translate`, because
         * `qname` reads them and records the prefixes it uses. `where` must exist before any
         * pattern is emitted. The final query text is assembled last, since `usedPrefixes` is only
         * complete after the walk.
         */
        public QueryTranslator(String query, Iterable<Namespace> theNamespaces, GraphQLSchema theSchema) {
            this.prefixes = Maps.newHashMap();
            this.inversePrefixes = Maps.newHashMap();
            this.usedPrefixes = Sets.newTreeSet();
            this.schema = theSchema;
            this.props = Maps.newHashMap();
            this.types = Maps.newHashMap();
            this.fragmentDefinitions = Maps.newHashMap();
            this.varDefinitions = Maps.newHashMap();
            this.writer = new TurtleValueWriter(Namespaces.DEFAULT);

            Parser parser = new Parser();
            Document document;
            try {
                // Syntax errors from the GraphQL parser surface as `ParseCancellationException`
                // and are wrapped below.
                document = parser.parseDocument(query);
                // Without a schema, validation is skipped and every field type stays null.
                if (schema != null) {
                    List<? extends GraphQLError> validationErrors = GraphQLSchemas.validate(schema, document);
                    if (!validationErrors.isEmpty()) {
                        throw GraphQLWrappedException.create(validationErrors);
                    }
                }
            }
            catch (ParseCancellationException e) {
                throw GraphQLWrappedException.create(GraphQLGenericError.create(e));
            }
            // Connection namespaces are loaded first, so the query's own @prefix entries can
            // override them by prefix.
            for (Namespace aNamespace : theNamespaces) {
                prefixes.put(aNamespace.getPrefix(), aNamespace.getName());
                inversePrefixes.putIfAbsent(aNamespace.getName(), aNamespace.getPrefix());
            }
            OperationDefinition op = initDefinitions(document);
            for (VariableDefinition aDefn : op.getVariableDefinitions()) {
                varDefinitions.put(aDefn.getName(), aDefn);
            }
            SelectionSet set = op.getSelectionSet();
            Directive config = op.getDirective("config");
            // Top-level fields are read as class names (rdf:type patterns) unless @config gives a
            // `type` argument. With that argument, only a literal `true` keeps this mode. For
            // example, @config(type: false) makes top-level fields ordinary properties of ?0.
            boolean isRootType = config == null || Optional.ofNullable(config.getArgument(Config.ROOT_TYPE))
                    .map(Argument::getValue)
                    .map(v -> v instanceof BooleanValue && ((BooleanValue) v).isValue())
                    .orElse(true);
            Directive namespaces = op.getDirective(Directives.PREFIX);
            if (namespaces != null) {
                for (Argument ns : namespaces.getArguments()) {
                    // An argument named "_" declares the empty, default prefix.
                    String prefix = ns.getName().equals("_") ? "" : ns.getName();
                    String name = ((StringValue) ns.getValue()).getValue();
                    // The namespace must not contain spaces, control characters or the characters
                    // that end or break an IRI reference, because it is written inside angle
                    // brackets in a PREFIX line.
                    assertCondition(isIRIRef(name), ns, "Invalid namespace for prefix %s: %s", ns.getName(), name);
                    prefixes.put(prefix, name);
                    inversePrefixes.putIfAbsent(name, prefix);
                }
            }
            Argument aliasArg = config == null ? null : config.getArgument(Config.ALIAS);
            this.aliases = aliasArg == null ? ImmutableMap.of() : getAliases(aliasArg.getValue());
            // By default the query reads the single `Contexts.ALL` graph. @config(graph: ...)
            // replaces it with the qnames of the given enum values, and each one becomes a FROM
            // clause.
            List<String> graphs = ImmutableList.of("<" + Contexts.ALL + ">");
            Argument graphArg = config == null ? null : config.getArgument(Config.GRAPH);
            if (graphArg != null) {
                graphql.language.Value argValue = graphArg.getValue();
                graphs = getGraphs(argValue);
            }
            where = new QueryBuilder(graphs);
            // The query type is the starting point for looking up field types; it is null without
            // a schema.
            GraphQLObjectType type = schema == null ? null : schema.getQueryType();
            // This first call yields "?0", which is what `getRootVar` and the top-level argument
            // checks expect.
            String rootVar = newVar();
            types.put(rootVar, type);
            translate(set, rootVar, ImmutableList.of(), isRootType, type);
            // The default prefix is declared whenever it is known, since `qname` writes ":name"
            // for unprefixed names without recording the prefix.
            if (prefixes.containsKey("")) usedPrefixes.add("");
            // Joins the PREFIX lines with line separators and appends the built query as the
            // suffix, so it follows the last PREFIX line directly. This is the only call to
            // `where.toString()`.
            this.query = usedPrefixes.stream()
                    .map(prefix -> "PREFIX " + prefix + ": <" + prefixes.get(prefix) + ">")
                    .collect(Collectors.joining(System.lineSeparator(), "", where.toString()));
        }

        /**
         * Requires exactly one operation and indexes fragments by name for later spreads; a
         * repeated fragment name replaces the earlier one.
         */
        private OperationDefinition initDefinitions(Document document) {
            OperationDefinition op = null;
            for (Definition defn : document.getDefinitions()) {
                if (defn instanceof OperationDefinition) {
                    // A second operation fails, and the message names both operations.
                    assertCondition(op == null, defn,
                            "GraphQL query should have a single query operation but found: " +
                                    (op != null ? op.getName() + " and " : "") +
                                    ((OperationDefinition) defn).getName());
                    op = (OperationDefinition) defn;
                }
                else if (defn instanceof FragmentDefinition) {
                    FragmentDefinition fragmentDefinition = ((FragmentDefinition) defn);
                    fragmentDefinitions.put(fragmentDefinition.getName(), fragmentDefinition);
                }
            }
            // A document that holds only fragments fails here.
            return assertNotNull(op, "No GraphQL query found");
        }

        public String getQuery() {
            return query;
        }

        public String getRootVar() {
            return "0";
        }

        /**
         * A variable counts as a scalar unless it appears as a subject with recorded fields.
         */
        public boolean isLiteral(String var) {
            return !props.containsKey(var);
        }

        public Map<String, Map<String, String>> getProps() {
            return props;
        }

        private String newVar() {
            return String.valueOf("?" + var++);
        }

        /**
         * Turns a field or enum name into a SPARQL term. An alias is applied first. A
         * "prefix_local" name is then split at its first underscore when the prefix is known; with
         * foaf registered, "foaf_name" gives "foaf:name" and marks foaf as used. An alias holding
         * a full IRI becomes "<...>". Anything else goes to the default namespace, so "foo_bar"
         * with no "foo" prefix gives ":foo_bar".
         */
        private String qname(String name) {
            boolean isAlias = aliases.containsKey(name);
            if (isAlias) {
                name = aliases.get(name);
            }
            int index = name.indexOf('_');
            // The whole name must look like a local name. A full IRI fails this test because of
            // its slashes, so it falls through to the check below.
            if (index >= 0 && isLocalName(name)) {
                String prefix = name.substring(0, index);
                String namespace = prefixes.get(prefix);
                if (namespace != null) {
                    usedPrefixes.add(prefix);
                    return prefix + ":" + name.substring(index + 1);
                }
            }
            if (isAlias && isIRI(name)) { // the alias maps to a full IRI
                return "<" + name + ">";
            }
            return ":" + name;
        }

        private boolean isIRI(String str) {
            try {
                return new URI(str).isAbsolute();
            }
            catch (URISyntaxException e) {
                return false;
            }
        }

        /**
         * Accepts a non-empty string made only of letters, digits, '_', '-', '.' and ':'.
         */
        private boolean isLocalName(String str) {
            if (str.isEmpty()) {
                return false;
            }
            for (char c : str.toCharArray()) {
                if (!Character.isLetterOrDigit(c) && "_-.:".indexOf(c) < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Rejects spaces, control characters and the characters < > " { } | ^ ` \; an empty string
         * passes.
         */
        private boolean isIRIRef(String str) {
            for (char c : str.toCharArray()) {
                if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Looks the field up on the base type of `type`. The result is null when there is no type,
         * the base is not a fields container, or it has no such field.
         */
        private GraphQLType getFieldType(GraphQLType type, String field) {
            return Optional.ofNullable(type)
                    .map(GraphQLUtil::getBaseType)
                    .filter(GraphQLFieldsContainer.class::isInstance)
                    .map(baseType -> ((GraphQLFieldsContainer) baseType).getFieldDefinition(field))
                    .map(GraphQLFieldDefinition::getType)
                    .orElse(null);
        }

        /**
         * Recursive walker for one selection set whose values hang off the variable `subj`.
         * Arguments of the enclosing field constrain `subj` first. Then each selection emits its
         * patterns. Any orderBy is resolved last. When `isRootType` is true, plain fields name
         * classes of `subj` rather than properties.
         */
        private void translate(SelectionSet set, String subj, List<Argument> args, boolean isRootType, GraphQLType type) {
            Argument orderByArg = null;
            for (Argument arg : args) {
                graphql.language.Value argValue = arg.getValue();
                // Pins the subject to one IRI, for example iri: foaf_Person gives FILTER(?0 =
                // foaf:Person).
                if (arg.getName().equals(Arguments.IRI)) {
                    EnumValue enumValue = castTo(argValue, EnumValue.class, "Invalid value type for 'iri' argument: %s", argValue);
                    String rdfValue = qname(enumValue.getName());
                    where.filter(subj + " = " + rdfValue);
                }
                else if (arg.getName().equals(Arguments.SKIP) || arg.getName().equals(Arguments.OFFSET)) {
                    // Top-level class fields pass ?0 down as their subject, so these arguments are
                    // accepted on them, but not on nested property fields.
                    assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
                    IntValue intValue = castTo(argValue, IntValue.class, "Integer value expected for argument `%s` but got: %s", arg.getName(), argValue);
                    where.offset(intValue.getValue().longValue());
                }
                else if (arg.getName().equals(Arguments.FIRST) || arg.getName().equals(Arguments.LIMIT)) {
                    assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
                    IntValue intValue = castTo(argValue, IntValue.class, "Integer value expected for argument `%s` but got: %s", arg.getName(), argValue);
                    where.limit(intValue.getValue().longValue());
                }
                else if (arg.getName().equals(Arguments.ORDER_BY)) {
                    assertCondition(subj.equals("?" + getRootVar()), arg, "Argument allowed only at the top level: %s", arg.getName());
                    // resolved after the selection set, once the field variables are known
                    orderByArg = arg;
                }
                else if (!arg.getName().equals("is")) {
                    String rdfValue = argValue instanceof VariableReference
                            ? "?" + ((VariableReference) argValue).getName()
                            : argValue instanceof ArrayValue
                            ? newVar()
                            : writer.write(GraphQLUtil.translateGraphQLValue(argValue));
                    where.pattern(subj, arg.getName(), rdfValue);
                    // Restrict object's value with the given array values
                    if (argValue instanceof ArrayValue) {
                        String filter = ((ArrayValue) argValue).getValues().stream()
                                .map(val -> writer.write(GraphQLUtil.translateGraphQLValue(val)))
                                .collect(Collectors.joining(", ", rdfValue + " IN (", ")"));
                        where.filter(filter);
                    }
                }
            }
            // Maps each field name and alias in this selection set to its object variable. It is
            // filled as the loop goes, so orderBy (resolved after the loop) sees every field,
            // while an expression sees only the fields before it and the current one.
            Map<String, String> fieldVarMap = Maps.newHashMap();
            for (Selection selection : set.getSelections()) {
                if (selection instanceof Field) {
                    Field field = (Field) selection;
                    String name = field.getName();
                    String qname = qname(name);
                    String alias = field.getAlias() != null ? field.getAlias() : name;

                    Map<String, Directive> directives = field.getDirectivesByName();
                    Directive bind = directives.get(Directives.BIND);
                    // @bind computes the value from an expression instead of matching a triple.
                    // The result is output under the field name, but it is not entered into
                    // `fieldVarMap`, so orderBy and later expressions cannot refer to it.
                    if (bind != null) {
                        String obj = newVar();
                        // Registers the bind target under the next unused index of the
                        // expression's variable map, so the rendered BIND assigns to `obj`.
                        String newExpr = getExpression(bind, Arguments.TO, fieldVarMap, (expr, varNames) -> {
                            int bindVar = varNames.size();
                            varNames.put(bindVar, obj.substring(1));
                            return PlanNodes.bind().arg(PlanNodes.singleton()).bindTo(bindVar, expr).build();

                        });
                        getOrCreate(this.props, subj.substring(1)).put(obj.substring(1), name);
                        where.bind(newExpr);
                    }
                    else if (directives.containsKey(Directives.TYPE) || isRootType) {
                        where.pattern(subj, "rdf:type", qname);
                        if (field.getSelectionSet() != null) {
                            GraphQLType fieldType = type != null && isRootType ? getFieldType(type, name) : null;
                            translate(field.getSelectionSet(), subj, field.getArguments(), false, fieldType);
                        }
                    }
                    else {
                        String obj = newVar();
                        fieldVarMap.put(name, obj);
                        fieldVarMap.put(alias, obj);
                        String filter = getFilter(field, directives, fieldVarMap);
                        // @optional, @skip and @include each wrap the field in OPTIONAL. The
                        // filter is placed inside that group, so it decides whether the value is
                        // bound, without dropping the whole row.
                        boolean isOptional = directives.containsKey(Directives.OPTIONAL) || directives.containsKey(Directives.SKIP) || directives.containsKey(Directives.INCLUDE);
                        if (isOptional) {
                            where.append("OPTIONAL {");
                        }
                        // A field named "iri" exposes the subject itself as a value instead of
                        // following a property.
                        if (name.equals(Arguments.IRI)) {
                            where.bind("bind(" + subj + " AS " + obj + ")");
                        }
                        else {
                            where.pattern(subj, qname, obj);
                        }
                        // A @hide field is still matched and still constrains the row, but it gets
                        // no output entry.
                        if (!directives.containsKey(Directives.HIDE)) {
                            getOrCreate(this.props, subj.substring(1)).put(obj.substring(1), alias);
                        }
                        for (Argument arg : field.getArguments()) {
                            // is: "x" restricts the field's value, for example FILTER(?3="x").
                            if (arg.getName().equals("is")) {
                                where.filter(obj + "=" + writer.write(GraphQLUtil.translateGraphQLValue(arg.getValue())));
                            }
                        }

                        GraphQLType fieldType = getFieldType(type, name);
                        types.put(obj, fieldType);
                        if (field.getSelectionSet() != null) {
                            translate(field.getSelectionSet(), obj, field.getArguments(), false, fieldType);
                            // The fields of a hidden nested object move up onto the parent. For
                            // example, friend @hide { name } puts name directly on the parent map,
                            // with values drawn from the friend.
                            if (directives.containsKey(Directives.HIDE)) {
                                Map<String, String> nestedProps = this.props.remove(obj.substring(1));
                                if (nestedProps != null) {
                                    getOrCreate(this.props, subj.substring(1)).putAll(nestedProps);
                                }
                            }
                        }
                        // The filter comes after the nested patterns, so its expression can use
                        // the variables they bind.
                        if (filter != null) {
                            where.append(filter);
                        }
                        if (isOptional) {
                            where.append("}");
                        }
                    }
                }
                else if (selection instanceof FragmentSpread) {
                    FragmentSpread spread = (FragmentSpread) selection;
                    FragmentDefinition defn = fragmentDefinitions.get(spread.getName());
                    processFragment(subj, defn.getTypeCondition(), defn.getSelectionSet());
                }
                else if (selection instanceof InlineFragment) {
                    InlineFragment fragment = (InlineFragment) selection;
                    processFragment(subj, fragment.getTypeCondition(), fragment.getSelectionSet());
                }
            }
            if (orderByArg != null) {
                graphql.language.Value argValue = orderByArg.getValue();
                if (argValue instanceof ArrayValue) {
                    for (graphql.language.Value val : ((ArrayValue) argValue).getValues()) {
                        where.orderBy(getOrderByVar(val, fieldVarMap));
                    }
                }
                else {
                    where.orderBy(getOrderByVar(argValue, fieldVarMap));
                }
            }
        }

        private List<String> getGraphs(graphql.language.Value argValue) {
            if (argValue instanceof ArrayValue) {
                return ((ArrayValue) argValue).getValues().stream().map(this::getGraph).collect(Collectors.toList());
            }
            else {
                return ImmutableList.of(getGraph(argValue));
            }
        }

        private String getGraph(graphql.language.Value argValue) {
            EnumValue enumValue = castTo(argValue, EnumValue.class, "Enum value expected for graph field: %s", argValue);
            return qname(enumValue.getName());
        }

        private Map<String, String> getAliases(graphql.language.Value argValue) {
            Map<String, String> aliases = Maps.newHashMap();
            ObjectValue objValue = castTo(argValue, ObjectValue.class, "Object value expected for graph field: %s", argValue);
            for (ObjectField field : objValue.getObjectFields()) {
                String fieldName = field.getName();
                graphql.language.Value fieldValue = field.getValue();
                StringValue strValue = castTo(fieldValue, StringValue.class, "String value expected for alias: %s", fieldValue);
                String aliasValue = strValue.getValue();
                assertCondition(isIRI(aliasValue) || isLocalName(aliasValue), fieldValue, "Invalid value for alias: %s", aliasValue);
                aliases.put(fieldName, aliasValue);
            }
            return aliases;
        }

        /**
         * orderBy items are either a bare field name or an object with `field` and `desc`; any
         * other value is rejected.
         */
        private String getOrderByVar(graphql.language.Value argValue, Map<String, String> fieldVarMap) {
            if (argValue instanceof EnumValue) {
                return getOrderByVar((EnumValue) argValue, fieldVarMap);
            }
            else if (argValue instanceof ObjectValue) {
                return getOrderByVar((ObjectValue) argValue, fieldVarMap);
            }
            else {
                throw newException(argValue, "Invalid value type in orderBy: %s", argValue);
            }
        }

        /**
         * For example {field: age, desc: true} gives "DESC(?3)" when age is ?3; the default
         * direction is ascending, and keys other than `field` and `desc` are rejected.
         */
        private String getOrderByVar(ObjectValue objValue, Map<String, String> fieldVarMap) {
            boolean desc = false;
            String var = null;
            for (ObjectField field : objValue.getObjectFields()) {
                String fieldName = field.getName();
                graphql.language.Value fieldValue = field.getValue();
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
            return desc ? "DESC(" + var + ")" : var;
        }

        /**
         * The enum must name a field or alias from the same selection set, or translation fails.
         */
        private String getOrderByVar(EnumValue enumValue, Map<String, String> fieldVarMap) {
            String field = enumValue.getName();
            String var = fieldVarMap.get(field);
            assertCondition(var != null, enumValue, "Field used in orderBy should be used in the selection set: %s", field);
            return var;
        }


        /**
         * Emits two nested OPTIONAL groups. The outer one matches the type condition and sets
         * `typeSatisfied`. The inner one holds the fragment's patterns and sets
         * `fragmentSelectionSatisfied`. The closing filter keeps a row when the subject is not of
         * that type, or when the fragment's patterns matched too. The fragment's fields are
         * therefore required only for instances of the type. The class name always goes to the
         * default namespace, not through `qname`.
         */
        private void processFragment(String subj, TypeName typeCondition, SelectionSet selections) {
            String typeSatisfied = newVar();
            String fragmentSelectionSatisfied = newVar();
            where.append("OPTIONAL {");
            where.pattern(subj, "rdf:type", ":" + typeCondition.getName());
            where.bind("BIND(true AS " + typeSatisfied + ")");
            where.append("OPTIONAL {");
            where.bind("BIND(true AS " + fragmentSelectionSatisfied + ")");
            if (selections != null) {
                // The fragment's own type, looked up by name, supplies the field types for its
                // selections.
                GraphQLType type = schema == null ? null : schema.getType(typeCondition.getName());
                translate(selections, subj, ImmutableList.of(), false, type);
            }
            where.append("}");
            where.append("}");
            where.filter("!bound(" + typeSatisfied + ") || bound(" + fragmentSelectionSatisfied + ")");
        }

        private String getFilter(Field field, Map<String, Directive> directives, Map<String, String> fieldVarMap) {
            Directive directive = directives.get("include");
            if (directive == null) {
                directive = directives.get("filter");
            }
            boolean negate = directive == null;
            if (directive == null) {
                directive = directives.get("skip");
            }
            if (directive != null) {
                return getExpression(directive, Arguments.IF, fieldVarMap,
                        (expr, varNames) -> PlanNodes.filter(negate ? Expressions.not(expr) : expr, PlanNodes.singleton()));
            }
            return null;
        }

        /**
         * Turns a directive's single argument into SPARQL text. The argument may be an expression
         * string, a boolean or a variable reference. It is parsed as the FILTER of a dummy SELECT
         * to get an expression tree. Each variable is renamed to a declared GraphQL variable or to
         * a sibling field's object variable. The caller's generator wraps the tree in a filter or
         * bind node, which is rendered and returned.
         */
        private String getExpression(Directive directive, String arg, Map<String, String> fieldVarMap, BiFunction<Expression, BiMap<Integer, String>, PlanNode> nodeGenerator) {
            List<Argument> arguments = directive.getArguments();
            if (arguments.size() == 1 && arguments.get(0).getName().equals(arg)) {
                graphql.language.Value graphqlValue = directive.getArguments().get(0).getValue();
                final String exprStr = graphqlValue instanceof StringValue ? ((StringValue) graphqlValue).getValue()
                        : graphqlValue instanceof BooleanValue ? String.valueOf(((BooleanValue) graphqlValue).isValue())
                        : "?" + ((VariableReference) graphqlValue).getName();
                try {
                    // For example, "?age > 18", with age a sibling field held in ?3, comes out as
                    // a constraint on ?3.
                    Plan plan = new QueryParserImpl().parseQuery("SELECT * { FILTER(" + exprStr + ")}", "tag:drasator:api:");
                    PlanVarInfo varInfo = plan.getVarInfo();
                    BiMap<Integer, String> varNames = HashBiMap.create();
                    // The dummy query parses to a projection over a filter, so the constraint sits
                    // two levels down.
                    Expression expr = ((FilterPlanNode) ((ProjectionPlanNode) plan.getNode()).getArg()).getConstraint();
                    expr.accept(new ParentAwareExpressionVisitor() {
                        @Override
                        public void visit(Variable theVar) {
                            String varStr = varInfo.getName(theVar.getName());
                            // A declared GraphQL variable takes precedence over a field of the
                            // same name; an unknown name fails with its message at the directive.
                            String varName = varDefinitions.containsKey(varStr) ? varStr : assertNotNull(fieldVarMap.get(varStr), directive, "Variable '" + varStr + "' is not defined").substring(1);
                            varNames.put(theVar.getName(), varName);
                        }
                    });
                    PlanNode newPlanNode = nodeGenerator.apply(expr, varNames);
                    PlanVarInfo newVarInfo = PlanVarInfo.create(varNames, newPlanNode);
                    Plan newPlan = Plan.create(newPlanNode, QueryDataset.DEFAULT, newVarInfo);
                    // Removes the surrounding whitespace and braces from the rendered text before
                    // it is spliced into the WHERE block.
                    CharMatcher matcher = CharMatcher.WHITESPACE.or(CharMatcher.anyOf("{}"));
                    String newExpr = matcher.trimFrom(new SPARQLRenderer().render(newPlan, SPARQLUtil.QueryType.ASK));
                    return newExpr;
                }
                catch (PlanException | QueryParseException e) {
                    throw newException(graphqlValue, "Invalid expression: " + exprStr);
                }
            }
            else {
                // The directive must carry exactly one argument, with the expected name: `if` for
                // filters and `to` for @bind.
                throw newException(directive, "Expecting a single argument '" + arg + "' for directive @" + directive.getName() + " but got: " + directive.getArguments().stream().map(Argument::getName).collect(Collectors.toList()));
            }
        }

        /**
         * Converts a result value to its output form. An IRI is shortened back into the
         * "prefix_local" form that `qname` accepts; with foaf known, foaf's namespace plus "name"
         * gives "foaf_name". The empty prefix gives the bare local name. An unknown namespace
         * leaves the full IRI string. A blank node gives its ID, and anything else is converted as
         * a literal for the given type.
         */
        Object translateValue(Value value, GraphQLType type) {
            if (value instanceof IRI) {
                IRI iri = (IRI) value;
                String ns = iri.getNamespace();
                String name = iri.getLocalName();
                String prefix = inversePrefixes.get(ns);
                return prefix == null ? iri.stringValue() : prefix.length() == 0 ? name : prefix + "_" + name;
            }
            else if (value instanceof BNode) {
                return value.stringValue();
            }
            else {
                return GraphQLUtil.translateLiteral((Literal) value, type);
            }
        }

    }

    /**
     * Accumulates the WHERE block text in the order it is emitted, and keeps the ordering and
     * paging modifiers apart. `toString` appends the closing brace and the modifiers to the same
     * buffer, so it belongs at the very end, once.
     */
    private static class QueryBuilder {

        private final StringBuilder builder;
        private final List<String> order;
        private long offset;
        private long limit;

        /**
         * Writes "SELECT *", one FROM line per graph, and the opening brace.
         */
        public QueryBuilder(List<String> graphs) {
            order = Lists.newArrayList();
            // -1 means the clause is omitted, so an explicit 0 is still printed.
            offset = -1;
            limit = -1;
            builder = new StringBuilder();
            builder.append("SELECT *").append(System.lineSeparator());
            for (String graph : graphs) {
                builder.append("FROM ").append(graph).append(System.lineSeparator());
            }
            builder.append("{").append(System.lineSeparator());
        }

        /**
         * A predicate without a colon goes to the default namespace; "rdf:type", qnames and
         * "<...>" IRIs pass through unchanged.
         */
        public QueryBuilder pattern(String subj, String pred, String obj) {
            if (!pred.contains(":")) {
                pred = ":" + pred;
            }
            builder.append(subj + " " + pred + " " + obj + " .").append(System.lineSeparator());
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

        /**
         * ORDER BY items appear in the order they were added, separated by spaces.
         */
        public String toString() {
            builder.append("}").append(System.lineSeparator());
            if (!order.isEmpty()) {
                builder.append("ORDER BY ");
                for (String orderVar : order) {
                    builder.append(orderVar).append(" ");

                }
                builder.append(System.lineSeparator());
            }
            if (offset != -1) {
                builder.append("OFFSET ").append(offset).append(System.lineSeparator());
            }
            if (limit != -1) {
                builder.append("LIMIT ").append(limit).append(System.lineSeparator());
            }
            return builder.toString();
        }
    }

    /**
     * Fails with a located GraphQL error carrying the formatted message when the node is not of
     * the expected type.
     */
    private static <T> T castTo(Node obj, Class<?> type, String template, Object... args) {
        assertCondition(type.isInstance(obj), obj, template, args);
        return (T) type.cast(obj);
    }

    /**
     * Used when no document node is available for the location.
     */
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
     * The template goes through `String.format`, so callers that pass a ready-made message must
     * not contain a bare '%'.
     */
    private static GraphQLWrappedException newException(Node locationObj, String template, Object... args) {
        return GraphQLWrappedException.create(locationObj, String.format(template, args));
    }

    /**
     * Directive names recognised on the operation and on fields.
     */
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
    }

    /**
     * Argument names with special meaning; any other field argument becomes a triple pattern.
     */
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
    }

    private static class Config {
        private static final String ROOT_TYPE = "type";
        private static final String GRAPH = "graph";
        private static final String ALIAS = "alias";
    }
}
