/*
 * Rebuilds a Plan tree from the indented text form of a query plan, where each operator sits on
 * its own line and children follow on deeper-indented lines. Each call to parse resets the
 * per-query state, then reads an optional "QueryPlan" header, any prefix declarations and any
 * "From" dataset lines. It then parses the operator tree recursively: every operator method reads
 * its own children by calling parsePlanNode again, so lines are consumed strictly depth-first
 * through one shared line iterator. Variable names get integer ids in first-seen order in a shared
 * BiMap, which is also fed to and updated from the SPARQL parser used for expressions, binds and
 * aggregates. A plan that holds a Service with a constant IRI is passed through a service
 * translator afterwards.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceTranslator;
import com.selrobex.drasator.plan.eval.service.Services;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.security.ActionType;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.query.MalformedQuery;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlanParser {

    /**
     * Matches the leading run of whitespace and non-word characters, which covers tree-drawing
     * marks such as "|", "+" and "-"; its length is used as the indentation depth of a node line,
     * so "|  +- Scan" has depth 6.
     */
    private static final String NODE_PREFIX = "^(\\s|\\W)*";

    private static final Pattern NODE_PREFIX_PATTERN = Pattern.compile(NODE_PREFIX);

    private final PlanContext context;

    /**
     * Cursor over the query's lines, shared by every parse method; nextLine and peekLine are the
     * only ways the tree parsing moves it.
     */
    private ListIterator<String> lines;

    /**
     * Maps each prefix label declared in the plan text to its namespace string.
     */
    private Map<String, String> prefixes;

    /**
     * Namespaces from the context plus those declared in the plan text; valueParser resolves
     * prefixed names against this list.
     */
    private List<Namespace> namespaces;

    /**
     * Two-way map between variable ids and names without the leading '?'. Ids come from
     * parseVarName and from the SPARQL parser results merged in parseSPARQL.
     */
    private BiMap<Integer, String> vars;

    private TurtleValueParser valueParser;

    /**
     * Must be set before parsePlanNode runs, because parseScan reads its graphs to decide whether
     * a scan is sorted by its context variable.
     */
    private QueryDataset dataset;

    /**
     * Prefix length of the node line being parsed. parsePlanNode saves and restores it, so after a
     * child returns it again holds the parent's depth, which collectChildren and parseBind compare
     * against.
     */
    private int indent;

    /**
     * Counter used to name each anonymous "_" term as a fresh "?_N" variable; parseSPARQL raises
     * it above the largest variable id it sees.
     */
    private int varCount = 0;

    /**
     * Set by parseService when it builds a service node with a constant IRI; parse then runs the
     * service translator.
     */
    private boolean mServices = false;

    /**
     * Create a new parser instance with the provided query context.
     */
    public PlanParser(PlanContext context) {
        this.context = context;
    }

    /**
     * Create a new instance with a default context
     */
    public PlanParser() {
        // The default context only sets the extended namespace list.
        this(PlanContext.builder()
                        .namespaces(Namespaces.EXTENDED)
                        .build());
    }

    /**
     * Parses the provided <code>query</code> text into a new {@link Plan}
     *
     * @param query the query to parse
     */
    public Plan parse(final String query) {
        // Must run first: it creates fresh variable, prefix and namespace state, so ids from an
        // earlier parse do not carry over.
        reset(query);

        parseHeader();
        // Prefixes are read before any node, because parseTerm resolves names with the valueParser
        // that parsePrefixes rebuilds.
        parsePrefixes();
        // The dataset field is assigned here, before the tree, because parseScan reads it.
        dataset = parseActiveGraph();
        final PlanNode node = parsePlanNode();
        // Built after the whole tree so that it also includes ids added by the nested SPARQL
        // parsing of filters, binds and aggregates.
        final PlanVarInfo varInfo = PlanVarInfo.create(vars, node);

        Plan plan = Plan.create(node, dataset, varInfo);

        // Only constant-IRI services set this flag; variable service terms are resolved later
        // through the lookup given to Services.varServiceQuery.
        if (mServices) {
            Preconditions.checkState(context.connection() != null, "Need a connection to parse query plans");
            OptimizationContext optCxt = OptimizationContext.builder(ExecutionContext.create(context.connection(), plan))
                                                            .build();

            OptimizationResult result = new ServiceTranslator()
                    .optimize(node, optCxt);

            plan = result.getPlan();
        }

        return plan;
    }

    /**
     * Uses no parser state: it builds a cost model from the index reader and a cached active graph
     * of the plan's dataset, annotates every node with costOfAll, and keeps the dataset and
     * variable info unchanged.
     */
    public static Plan withCosts(final Plan plan, IndexReader indexReader) {

        PlanNode withCosts = Costs.newCosts(indexReader, CachedActiveGraph.of(plan.getQueryDataset()))
                                  .info(plan.getVarInfo())
                                  .build()
                                  .costOfAll(plan.getNode());
        return Plan.create(withCosts, plan.getQueryDataset(), plan.getVarInfo());
    }

    /**
     * Returns the live list, so it includes the prefixes declared in the most recently parsed
     * text; it is null before the first parse.
     */
    public Iterable<Namespace> getNamespaces() {
        return namespaces;
    }


    private void reset(String query) {
        // Splitting happens only on '\n'; empty lines stay in the list and nextLine skips them.
        lines = Splitter.on('\n')
                        .splitToList(query)
                        .listIterator();
        vars = HashBiMap.create();
        prefixes = Maps.newHashMap();
        namespaces = Lists.newArrayList(context.namespaces());
        // This first parser knows only the context namespaces; parsePrefixes replaces it once
        // declared prefixes are known.
        valueParser = new TurtleValueParser(namespaces);
        indent = 0;
    }

    private boolean IsOpeningBrace(String line) {
        // Tree-drawing marks '|', '+' and '`' are removed first, so a line such as "|  {" still
        // counts as a bare opening brace.
        String trimmed = line.replaceAll("[|+`]", "").trim();
        return trimmed.equals("{");
    }

    /**
     * Same stripping as IsOpeningBrace. nextLine does not skip closing braces, so the callers that
     * expect them consume them explicitly.
     */
    private boolean isClosingBrace(String line) {
        String trimmed = line.replaceAll("[|+`]", "").trim();
        return trimmed.equals("}");
    }

    /**
     * Skips empty lines, lines starting with '#' and bare opening braces. If input runs out while
     * skipping it returns "", but the first lines.next() throws NoSuchElementException when no
     * line is left at all.
     */
    private String nextLine() {
        String line = lines.next();
        while ((line.length() == 0 || line.startsWith("#") || IsOpeningBrace(line))) {
            if (!lines.hasNext()) {
                return "";
            }
            line = lines.next();
        }

        return line;
    }

    /**
     * nextLine may consume skipped lines; stepping back once leaves the iterator just before the
     * returned line, so the next nextLine call returns it again.
     */
    private String peekLine() {
        String line = nextLine();
        lines.previous();
        return line;
    }

    private RuntimeException parseException(String msg) {
        // previousIndex is the zero-based index of the most recently read line, one less than a
        // one-based line count.
        return new RuntimeException("Error parsing at line " + (lines.previousIndex()) + ": " + msg);
    }

    private String[] parseRegex(String line, String pattern) {
        return parseRegex(line, pattern, true);
    }

    /**
     * Uses find, so the pattern may match anywhere in the line. It returns groups 1..n, with null
     * for optional groups that did not take part. With no match it throws, or returns an empty
     * array when exception is false, as parseCardinality relies on.
     */
    private String[] parseRegex(String line, String pattern, boolean exception) throws InvalidRDF {
        Pattern namespaceDeclarationPattern = Pattern.compile(pattern);
        Matcher matcher = namespaceDeclarationPattern.matcher(line);
        if (matcher.find()) {
            String[] matches = new String[matcher.groupCount()];
            for (int i = 0; i < matches.length; i++) {
                matches[i] = matcher.group(i + 1);
            }
            return matches;
        }
        if (exception) {
            throw parseException("Expecting " + pattern);
        }
        return new String[]{};

    }

    private void parseHeader() {
        // The header must be exactly "QueryPlan", with no surrounding spaces, to be skipped.
        if (peekLine().equals("QueryPlan")) {
            nextLine();
        }
    }

    private void parsePrefixes() throws InvalidRDF {
        String line;
        while (lines.hasNext()
               && (line = peekLine()).toLowerCase().startsWith("prefix")) {
            line = nextLine();
            int splitIndex = line.indexOf(':');
            String prefix = line.substring(6, splitIndex).trim();
            String ns = valueParser.parse(line.substring(splitIndex + 1).trim()).toString();
            prefixes.put(prefix, ns);
            namespaces.add(Values.namespace(prefix, ns));
        }

        // Rebuilt after the loop, so a prefix IRI inside the loop can only use the context
        // namespaces, while all later terms can use the declared ones.
        valueParser = new TurtleValueParser(namespaces);
    }

    /**
     * Without a leading "From" line the dataset is QueryDataset.DEFAULT; otherwise each "From"
     * line adds one default or named graph.
     */
    private QueryDataset parseActiveGraph() throws InvalidRDF {
        if (!(peekLine().startsWith("From"))) {
            return QueryDataset.DEFAULT;
        }
        QueryDataset.QueryDatasetBuilder builder = QueryDataset.builder();
        while ((lines.hasNext()) && (peekLine().startsWith("From"))) {
            String line = nextLine();
            int splitIndex = line.indexOf(' ');
            // Keeps the original case for IRIs, while restUpper is used only for keyword matching;
            // a "From" line with no space makes indexOf return -1 and substring throw.
            String rest = line.substring(splitIndex).trim();
            String restUpper = rest.toUpperCase();
            boolean named = false;
            Resource graph = null;
            // "NAMED" marks a named graph and preselects Contexts.NAMED, so "From NAMED" alone
            // adds the NAMED context as a named graph.
            if (restUpper.startsWith("NAMED")) {
                named = true;
                restUpper = restUpper.substring(5).trim(); // Remove Named to check for keywords
                graph = Contexts.NAMED;
            }
            if (rest.contains("<"))
                rest = rest.substring(rest.indexOf('<') + 1, rest.length() - 1);

            // Keywords match only after any NAMED was removed, so "From LOCAL NAMED" adds
            // Contexts.NAMED as a default graph, while "From NAMED LOCAL" adds Contexts.LOCAL as a
            // named graph.
            switch (restUpper) {
                case "DEFAULT":
                    graph = Contexts.DEFAULT;
                    break;
                case "LOCAL NAMED":
                    graph = Contexts.NAMED;
                    break;
                case "LOCAL":
                    graph = Contexts.LOCAL;
                    break;
                case "ALL":
                    graph = Contexts.ALL;
                    break;
                case "VIRTUAL":
                    graph = Contexts.VIRTUAL;
                    break;
                default:
                    if (!"".equals(restUpper)) {
                         // Otherwise we probably have an graph/context term.
                        graph = rest.startsWith("_:") ? Values.bnode(rest.substring(2)) :
                                                         Values.iri(rest);
                    }
                    break;
            }
            // Reached as null only when nothing follows "From", for example "From " with a
            // trailing space.
            if (graph == null) {
                throw parseException("Cannot parse the dataset: " + line);
            }
            if (named) {
                builder.namedGraphs(graph);
            } else {
                builder.defaultGraphs(graph);
            }

        }
        return builder.build();
    }

    /**
     * Reads one operator line, records its tree-prefix length as the current indent and builds the
     * node; child lines are consumed by the operator's own parse method.
     */
    private PlanNode parsePlanNode() {
        int oldIndent = indent;
        try {
            PlanNode aNode = null;
            String line = nextLine();
            String prefix = getPrefix(line);
            line = line.substring(prefix.length()).trim();
            indent = prefix.length();
            // An operator name must start with a letter once the tree prefix is removed, so a
            // leftover closing brace or an empty string from exhausted input fails here.
            if (line.length() == 0 || !Character.isAlphabetic(line.charAt(0))) {
                throw parseException("Unexpected string: " + line);
            }

            // The checks use startsWith, so longer names must come before their prefixes:
            // "ServiceJoin" before "Service", and "BindJoin" before "Bind".
            if (line.startsWith("Scan")) {
                aNode = parseScan(line);
            } else if (line.startsWith("MergeJoin")) {
                aNode = parseJoin(line, JoinType.Merge);
            } else if (line.startsWith("NestedLoopJoin")) {
                aNode = parseJoin(line, JoinType.NestedLoop);
            } else if (line.startsWith("BindJoin")) {
                aNode = parseJoin(line, JoinType.Bind);
            } else if (line.startsWith("HashJoin")) {
                aNode = parseJoin(line, JoinType.Hash);
            } else if (line.startsWith("DirectHashJoin")) {
                aNode = parseJoin(line, JoinType.DirectHash);
            } else if (line.startsWith("GraceHashJoin")) {
                aNode = parseJoin(line, JoinType.GraceHash);
            } else if (line.startsWith("NaryJoin")) {
                aNode = parseNaryJoin();
            } else if (line.startsWith("Union")) {
                aNode = parseUnion();
            } else if (line.startsWith("Minus")) {
                aNode = parseMinus();
            } else if (line.startsWith("Projection")) {
                aNode = parseProjection(line);
            } else if (line.startsWith("Distinct")) {
                aNode = parseDistinct();
            } else if (line.startsWith("Bind")) {
                aNode = parseBind(line);
            } else if (line.startsWith("Group")) {
                aNode = parseGroupBy(line);
            } else if (line.startsWith("OrderBy")) {
                aNode = parseOrderBy(line);
            } else if (line.startsWith("Slice")) {
                aNode = parseSlice(line);
            } else if (line.startsWith("Sort")) {
                aNode = parseSort(line);
            } else if (line.startsWith("Filter")) {
                aNode = parseFilter(line);
            } else if (line.startsWith("PropertyPath")) {
                aNode = parsePropertyPath(line);
            } else if (line.startsWith("Reduced")) {
                aNode = parseReduced();
            } else if (line.startsWith("Singleton")) {
                aNode = PlanNodes.singleton();
            } else if (line.startsWith("Empty")) {
                aNode = PlanNodes.empty();
            } else if (line.startsWith("VALUES")) {
                aNode = parseValues(line);
            } else if (line.startsWith("ServiceJoin")) {
                aNode = parseServiceJoin(line);
            } else if (line.startsWith("Service")) {
                aNode = parseService(line);
            }

            if (aNode != null) {
                // Uses this operator's own line, not any line its children consumed, so "[#…]" on
                // the operator line sets its cardinality.
                aNode.setCardinality(parseCardinality(line));
            } else {
                throw parseException("Unrecognized operator in " + line);
            }
            return aNode;
        } finally {
            // Restoring the indent lets the caller compare sibling lines against its own depth
            // after the child is parsed.
            indent = oldIndent;
        }

    }

    /**
     * The pattern is anchored at the line start and can match an empty string, so the result is
     * the leading tree prefix, possibly "".
     */
    private String getPrefix(String line) {
        Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    /**
     * Reads "VALUES (?a, ?b)" for the variable ids, then one row per following line until a line
     * ending in "}".
     */
    private PlanNode parseValues(String line) {
        String[] matches = parseRegex(line, "VALUES \\((.*)\\)");
        ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = PlanNodes.values();
        if (matches.length > 0) {
            List<Integer> vars = Lists.newArrayListWithExpectedSize(matches.length);
            // Variables are split on ',' with trimming, and each gets its id through parseVarName
            // in the order written.
            for (String var : Splitter.on(',').trimResults().splitToList(matches[0])) {
                vars.add(parseVarName(var));
            }

            aBuilder.setBindings(vars, parseBindings(vars));
            return aBuilder.build();
        }

        throw parseException("Can't parse variables in VALUES: " + line);
    }

    private List<ValuesPlanNode.Bindings> parseBindings(List<Integer> vars) {
        List<ValuesPlanNode.Bindings> bindings = Lists.newArrayList();

        while (true) {
            String line = nextLine().trim();
            // A line ending in "}" closes the table, so the "(})" alternative in the pattern below
            // is never the matched group 0.
            if (line.endsWith("}")) {
                break;
            }
            String values = parseRegex(line, "\\((.+)\\)|(})")[0];

            // Row terms are split on ", ", and term i is bound to vars.get(i); for "(1, UNDEF)"
            // the second variable is bound to null.
            List<String> terms = Splitter.on(", ")
                                         .trimResults()
                                         .splitToList(values);
            PlanNodes.BindingsBuilder builder = PlanNodes.bindingsBuilder();
            for (int i = 0; i < terms.size(); i++) {
                String term = terms.get(i);
                Value termValue = null;
                if (!"UNDEF".equals(term)) {
                    termValue = parseTerm(term)
                            .getValue()
                            .value();
                }

                builder.add(vars.get(i), termValue);
            }

            bindings.add(builder.build());
        }

        return bindings;
    }

    /**
     * Reads a readable number from "[#…]"; for "Scan[SPO](?s, ?p, ?o) [#100]" this yields a
     * cardinality of 100.0, and a line without the marker gets UNKNOWN.
     */
    private Cardinality parseCardinality(String line) {
        String[] matches = parseRegex(line, "\\[#(.*)\\]", false);
        if (matches.length > 0) {
            return Cardinality.of(Numbers.fromReadable(matches[0]).doubleValue());
        }

        return Cardinality.UNKNOWN;
    }

    private PlanNode parseScan(String line) throws InvalidRDF {
        // Groups: the index order name in brackets, the three terms in parentheses, and an
        // optional "{context, scope}" block.
        String[] matches = parseRegex(line, "Scan\\[(.*)\\]\\((.*)\\)(?:\\{(.*)\\})?");
        IndexOrder order = IndexOrder.valueOf(matches[0].toUpperCase());
        // limit(3) keeps any further ", " inside the object term, so a literal that contains a
        // comma stays whole.
        List<String> args = Splitter.on(", ")
                                    .limit(3)
                                    .trimResults()
                                    .splitToList(matches[1]);
        QueryTerm s = parseTerm(args.get(0));
        QueryTerm p = parseTerm(args.get(1));
        QueryTerm o = parseTerm(args.get(2));
        QueryTerm c = null;
        QueryDataset.Scope scope = null;
        if (matches.length > 2 && matches[2] != null) {
            args = Splitter.on(",")
                           .trimResults()
                           .splitToList(matches[2]);
            c = args.size() > 0 ? parseTerm(args.get(0)) : null;
            scope = args.size() > 1 ? QueryDataset.Scope.valueOf(args.get(1).trim()) : scope;
        }

        // The sort variable is the first index field, in index order, that is a variable; -1 means
        // none, for example when all terms are constants.
        int sort = -1;

        for (IndexOrder.Field field : order.getFields()) {
            // A constant field does not match any branch and the loop moves on, since a bound
            // leading field leaves the scan ordered by the next one. For order PSO with a constant
            // predicate and subject ?x, sort becomes the id of ?x.
            if (field == IndexOrder.Field.S && !s.isConstant()) {
                sort = s.getName();
                break;
            } else if (field == IndexOrder.Field.P && !p.isConstant()) {
                sort = p.getName();
                break;
            } else if (field == IndexOrder.Field.O && !o.isConstant()) {
                sort = o.getName();
                break;
            } else if (field == IndexOrder.Field.C) {
                if (c == null) {
                    if (dataset.getDefaultGraphs().size() > 1) {
                        break;
                    }
                } else if (c.isVariable() && !Contexts.isSingleton(dataset.getNamedGraphs())) {
                    sort = c.getName();
                    break;
                }
            }
        }

        return PlanNodes.scan().subject(s)
                         .predicate(p)
                         .object(o)
                         .context(c)
                         .scope(scope)
                         .order(order)
                         .sort(sort)
                         .build();
    }

    /**
     * Handles every binary join type: the name matched is type plus "Join", so JoinType.Hash looks
     * for "HashJoin", with an optional "Outer" and the join key in the first parentheses.
     */
    private PlanNode parseJoin(String line, JoinType type) {
        // Cardinality is removed first so that "HashJoin(?x) [#10]" ends with ")" and takes the
        // first branch.
        line = removeCardinality(line).trim();

        Expression constraint = null;
        String typeStr = "";
        String keyStr = "";
        if (line.endsWith(")")) {
            String[] matches = parseRegex(line, type + "Join(Outer)?\\(([^\\)]+)\\)(?:\\((.*)\\))?");
            typeStr = matches[0];
            keyStr = matches[1];
            if (matches[2] != null) {
                // A second parenthesised group is a SPARQL constraint, wrapped in FILTER so the
                // query parser returns it as a filter expression.
                constraint = parseSPARQLExpression("FILTER (" + matches[2] + ")");
            }
        } else {
            String[] matches = parseRegex(line, type + "Join(Outer)?\\(([^\\)]+)\\)");
            typeStr = matches[0];
            keyStr = matches[1];
            // In this form the constraint is an EXISTS whose body is parsed as the next node; the
            // loop then reads past closing-brace lines and also consumes the first line after
            // them, so that line is never parsed as a child.
            constraint = parseExists(line);
            do {
                line = nextLine();
            } while (isClosingBrace(line));
        }

        // The two children follow in order: left first, then right.
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();

        int joinKey = parseVarName(keyStr);
        // Any non-empty "Outer" group makes a left outer join; a key of "_" gives join key -1.
        OuterType outerType = typeStr != null && !typeStr.isEmpty() ? OuterType.LeftOuter : OuterType.None;

        // A merge join is rejected only when neither child is sort-compatible with the join key.
        if (type == JoinType.Merge && !left
                .getSortType()
                .isCompatible(joinKey) && !right
                                                 .getSortType()
                                                 .isCompatible(joinKey)) {
            throw parseException("Invalid merge join on var " + keyStr);
        }
        return PlanNodes.join().left(left).right(right)
                         .joinType(type)
                         .joinKey(joinKey)
                         .outer(outerType)
                         .constraint(constraint)
                         .build();
    }

    /**
     * Parses the first child, then keeps parsing further nodes as long as the next line is
     * indented deeper than the calling operator; it stops at the first line at or above that depth
     * or at the end of input.
     */
    List<PlanNode> collectChildren() {
        List<PlanNode> nodes = Lists.newArrayList();
        PlanNode node = parsePlanNode();
        nodes.add(node);
        // After parsePlanNode returns, indent is back to the calling operator's depth, which is
        // the bound the siblings are measured against.
        int prefixLen = indent;
        while (lines.hasNext()) {
            String line = peekLine();
            Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
            if (matcher.find()) {
                String prefix = matcher.group();
                if (prefix.length() > prefixLen) {
                    // Deeper closing-brace lines are consumed and skipped rather than parsed as
                    // nodes.
                    if (isClosingBrace(peekLine())) {
                        nextLine();
                        continue;
                    }
                    PlanNode aNode = parsePlanNode();
                    nodes.add(aNode);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return nodes;
    }

    /**
     * Children are collected by indentation, and the join key is the single sort key of the first
     * child.
     */
    private PlanNode parseNaryJoin() throws InvalidRDF {
        List<PlanNode> nodes = collectChildren();
        int joinKey = nodes
                .get(0)
                .getSortType()
                .getSingleSortKey();
        return PlanNodes.naryJoin(Iterables.toArray(nodes, PlanNode.class), joinKey);
    }

    /**
     * Exactly two children are read, left then right, both for union here and for minus below.
     */
    private PlanNode parseUnion() {
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();
        return PlanNodes.union(left, right);
    }

    private PlanNode parseMinus() throws InvalidRDF {
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();
        return PlanNodes.minus().left(left).right(right).build();
    }

    /**
     * Variables are listed comma-separated inside the parentheses and get their ids before the
     * single child below is parsed.
     */
    private PlanNode parseProjection(String line) {
        String[] matches = parseRegex(line, "Projection\\((.*)\\)");
        List<String> args = Splitter.on(',')
                                    .trimResults()
                                    .splitToList(matches[0]);
        List<Integer> vars = Lists.newArrayListWithCapacity(args.size());
        for (String a : args) {
            vars.add(parseVarName(a));
        }
        return PlanNodes.projection(Projection.of(vars), parsePlanNode());
    }

    /**
     * The left child must be a service node and the right one becomes its argument; any other left
     * node is a parse error.
     */
    private PlanNode parseServiceJoin(String line) {
        PlanNode left = parsePlanNode();
        PlanNode right = parsePlanNode();

        if (left instanceof ServicePlanNode) {
            return new ServiceJoinPlanNode.ServiceJoinPlanNodeBuilder().serviceNode((ServicePlanNode) left)
                                                                       .arg(right)
                                                                       .build();
        }

        throw parseException("Invalid service join at " + line + " with arguments " + left + ", " + right);
    }

    private PlanNode parseService(String line) {
        line = removeCardinality(line).trim();
        // A trailing "{" is dropped so it is not taken as part of the service term.
        if (line.endsWith("{")) {
            line = line.substring(0, line.length() - 1); // Slice the brace.
        }
        // The term is the first run of non-space characters after "Service", for example an IRI in
        // angle brackets or a variable.
        String[] matches = parseRegex(line, "Service\\s*(\\S*)");
        if (matches.length != 1) {
            throw parseException("Invalid service term in " + line);
        }

        QueryTerm term = parseTerm(matches[0]);

        // A service is usable only if the context's filter grants READ access to its IRI.
        Predicate<IRI> canReadSvc = serviceIri -> context.filter()
                                                         .canAccess(ActionType.READ, serviceIri);

        List<PlanNode> children = collectChildren();
        // A service body with several children is wrapped by PlanNodes.scopeOf.
        PlanNode body = children.size() == 1 ?
                        children.get(0) :
                        PlanNodes.scopeOf(children);

        // For a constant IRI the service is looked up now, and a missing or unreadable one raises
        // IllegalArgumentException.
        if (term.isConstant() && !term.getValue().isError() && term.getValue().value() instanceof IRI) {
            IRI iri = (IRI) term.getValue().value();
            Service svc = context.services().canEvaluate(iri, canReadSvc)
                                 .orElseThrow(() -> new IllegalArgumentException("Invalid service IRI " + iri));
            mServices=true;
            return PlanNodes.service()
                             .query(new LogicalServiceQuery(svc, iri, body))
                             .build();
        } else if (term.isVariable()) {
                // For a variable term the lookup is deferred, with the same read check, until the
                // variable's IRI is known.
                return PlanNodes.service()
                                 .query(Services.varServiceQuery(serviceIri -> context.services().canEvaluate(serviceIri, canReadSvc),
                                                                 body,
                                                                 term.getName()))
                                 .build();

        } else {
            throw parseException("Invalid service term '" + matches[0] + "' in " + line);
        }
    }

    private PlanNode parseDistinct() {
        return PlanNodes.distinct(parsePlanNode());
    }

    /**
     * Both offset and limit must be present and parse as long, as in "Slice(offset=0, limit=10)".
     */
    private PlanNode parseSlice(String line) {
        String[] matches = parseRegex(line, "Slice\\(offset=(.*), limit=(.*)\\)");
        long offset = Long.parseLong(matches[0]);
        long limit = Long.parseLong(matches[1]);

        return PlanNodes.slice().arg(parsePlanNode())
                         .offset(offset)
                         .limit(limit)
                         .build();
    }

    private PlanNode parseOrderBy(String line) {
        String[] matches = parseRegex(line, "OrderBy\\((.*)\\)");

        // The child is parsed before the keys, so its variables get ids first.
        PlanNode node = parsePlanNode();
        List<OrderBy> orderBys = Lists.newArrayList();
        List<String> args = Splitter.on(',')
                                    .trimResults()
                                    .splitToList(matches[0]);
        for (String match : args) {
            // "offset=" and "limit=" entries are skipped; each other entry looks like "ASC(expr)"
            // or "DESC(expr)", and any entry that does not start with "ASC" is descending.
            if (match.startsWith("offset=") || match.startsWith("limit=")) {
                continue;
            }
            boolean asc = match.startsWith("ASC");

            Expression value = parseSPARQLExpression("FILTER (" + parseRegex(match, "\\((.*)\\)")[0] + ")");
            orderBys.add(asc ? OrderBy.asc(value) : OrderBy.desc(value));
        }

        return PlanNodes.order().arg(node)
                         .orderBy(orderBys)
                         .build();
    }

    private PlanNode parseGroupBy(String line) {
        // Both parts are optional, so either group may be null; for example "Group(by=[?a]
        // aggregates=[(COUNT(?b) AS ?c)])".
        String[] matches = parseRegex(line, "Group\\((?:by=\\[(.+?)\\])? ?(?:aggregates=\\[(.+?)\\])?\\)");

        PlanNode node = parsePlanNode();
        List<Integer> aGroupsVars = Lists.newArrayList();
        if (matches[0] != null) {
            List<String> args = Splitter.on(',')
                                        .trimResults()
                                        .splitToList(matches[0]);
            for (String arg : args) {
                aGroupsVars.add(parseVarName(arg));
            }
        }

        Map<Integer, Aggregate> aggregates = Maps.newHashMap();
        if (matches[1] != null) {
            // Aggregates are read by parsing them as a SPARQL select projection and taking the
            // aggregate map from the group node under it.
            aggregates = parseSPARQLProjection(matches[1], GroupPlanNode.class).getAggregates();
        }

        return PlanNodes.group().arg(node)
                         .by(aGroupsVars)
                         .withAggregates(aggregates)
                         .build();
    }

    /**
     * The EXISTS body is parsed first; after any closing braces the next line must carry "AS ?var"
     * and may carry a "sortedBy=" suffix.
     */
    private PlanNode parseBindExists(String line) {
        Expression expression = parseExists(line);
        do {
            line = nextLine();
        } while (isClosingBrace(line));
        Pair<String, SortType> lineAndSort = removeSortBy(removeCardinality(line));
        String[] matches = parseRegex(line, "AS\\s+(\\?\\w+)");

        if (matches.length >= 1 && matches[0] != null) {
            int var = parseVarName(matches[0]);
            Map<Integer, Expression> bindings = Collections.singletonMap(var, expression);

            String next = peekLine();
            PlanNode arg;
            // When the next line is not indented deeper than this Bind, the bind has no child of
            // its own and gets a singleton.
            if (getPrefix(next).length() <= indent) {
                arg =  PlanNodes.singleton();
            } else {
                arg =  parsePlanNode();
            }

            BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind().arg(arg)
                                                                 .bindAll(bindings);

            // A sort type is set only when a "sortedBy=" suffix was present.
            if (! lineAndSort.second.equals(SortType.NOT_INITIALIZED)) {
                builder = builder.sortType(lineAndSort.second);
            }

            return builder.build();
        } else {
            throw parseException("unexpected line while parsing EXISTS expression in Bind node: " + line);
        }
    }

    private PlanNode parseBind(String line) {
        if (line.contains("EXISTS")) {
            return parseBindExists(line);
        }

        String next = peekLine();
        PlanNode arg;
        // If the next line is not indented deeper than this Bind line, the Bind has no input of its
        // own and gets a singleton.
        if (getPrefix(next).length() <= indent) {
            arg =  PlanNodes.singleton();
        } else {
            arg =  parsePlanNode();
        }

        Map<Integer, Expression> bindings = Maps.newHashMap();
        line = removeCardinality(line).trim();
        Pair<String, SortType> lineAndSort = removeSortBy(line);
        line = lineAndSort.first.trim();
        // substring(4) drops the "Bind" keyword, so "Bind(?x + 1 AS ?y)" becomes "select (?x + 1
        // AS ?y) { } "; with a null type the root projection node itself is returned.
        ProjectionPlanNode projNode = parseSPARQL("select " + line.substring(4, line.length()) + " { } ", null);

        // Expressions the SPARQL parser placed in a bind node under the projection are taken
        // first.
        if (projNode.getArg() instanceof BindPlanNode) {
            BindPlanNode bind = (BindPlanNode) projNode.getArg();
            bindings.putAll(bind.getBindings());
        }

        // Projection elements add their source expression only for targets that are not yet bound,
        // so the entries taken from the bind node win.
        Streams.stream(projNode.getProjection().iterator())
               .flatMap(theExpr -> Streams.stream(theExpr.iterator()))
               .filter(theEem -> !bindings.containsKey(theEem.getProjectionTarget()))
               .forEach(theElem -> bindings.put(theElem.getProjectionTarget(), theElem.getProjectionSource()));

        BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind()
                                                             .arg(arg)
                                                             .bindAll(bindings);

        if (! lineAndSort.second.equals(SortType.NOT_INITIALIZED)) {
            builder = builder.sortType(lineAndSort.second);
        }
        return builder.build();
    }

    private PlanNode parseSort(String line) throws InvalidRDF {
        // The single term between the first '(' and the first ')' names the sort variable.
        String arg = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
        return PlanNodes.sort().arg(parsePlanNode())
                         .sort(parseTerm(arg).getName())
                         .build();
    }

    private PlanNode parseReduced() throws InvalidRDF {
        return PlanNodes.reduced(parsePlanNode());
    }

    /**
     * Reads "PropertyPath(?s -> ?o [in ?g], minLength=N[, maxLength=M])"; substring(10) drops
     * "minLength=" or "maxLength=", and a missing maximum becomes -1.
     */
    private PlanNode parsePropertyPath(String line) throws InvalidRDF {
        String arg = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
        String[] aArgs = arg.split(",");
        int aMinLen = Integer.valueOf(aArgs[1].trim().substring(10));
        int aMaxLen = (aArgs.length > 2 && aArgs[2].contains("maxLength")) ? Integer.valueOf(aArgs[2]
                                                                                                    .trim()
                                                                                                    .substring(10)) : -1;
        String[] aEnds = aArgs[0].split(" -> ");
        QueryTerm aStart = parseTerm(aEnds[0].trim());
        QueryTerm aEnd;
        QueryTerm aContext = null;

        // For "?b in ?g" the end is the text before the first space and the context starts four
        // characters later, giving "?b" and "?g".
        if (aEnds[1].contains(" in ")) {
            int pos = aEnds[1].indexOf(' ');
            aEnd = parseTerm(aEnds[1].substring(0, pos).trim());
            aContext = parseTerm(aEnds[1].substring(pos + 4).trim());
        } else {
            aEnd = parseTerm(aEnds[1].trim());
        }

        // The path's own plan is the next node in the text.
        return PlanNodes.propertyPath().path(parsePlanNode())
                         .pathStart(aStart)
                         .pathEnd(aEnd)
                         .minLength(aMinLen)
                         .maxLength(aMaxLen)
                         .context(aContext)
                         .evaluationInfo(PropertyPathEvaluationInfo.builder().fixed(true).build())
                         .build();
    }

    private Expression parseExists(String line) {
        // Any '!' on the line negates the EXISTS, and its body is the next plan node.
        boolean negation = line.contains("!");
        PlanNode body = parsePlanNode();
        return negation ? Expressions.not(Expressions.exists(body)) : Expressions.exists(body);
    }

    private PlanNode parseFilter(String line) throws InvalidRDF {
        if (line.toUpperCase().contains("EXISTS")) {
            // As in parseJoin, the loop also consumes the first line after the closing braces, and
            // the filtered child is the node after that.
            Expression expression = parseExists(line);
            do {
                line = nextLine();
            } while (isClosingBrace(line));
            return PlanNodes.filter(expression, parsePlanNode());
        } else {
            // the child is parsed before the filter expression
            PlanNode arg = parsePlanNode();
            // "Filter(?x > 1)" is parsed as SPARQL "SELECT * { Filter(?x > 1)}"; SPARQL keywords
            // ignore case, so this reads as a FILTER.
            return PlanNodes.filter(parseSPARQLExpression(removeCardinality(line)), arg);
        }
    }

    private String removeCardinality(String line) {
        // Cuts from the first "[#", so for "Bind(?a AS ?b) [#5]" only "Bind(?a AS ?b) " is kept.
        int index = line.indexOf("[#");
        return index >= 0 ? line.substring(0, index) : line;
    }

    private Pair<String, SortType> removeSortBy(final String line) {
        String pattern = "sortedBy=";
        // The last "sortedBy=" wins, and the text after it is parsed as one term. For example "…
        // sortedBy=?b" gives the text before it and SortType.by with the id of ?b.
        int index = line.lastIndexOf(pattern);
        if (index < 0) {
            return Pair.create(line, SortType.NOT_INITIALIZED);
        }
        QueryTerm term = parseTerm(line.substring(index + pattern.length()));

        return Pair.create(line.substring(0, index), SortType.by(term.getName()));
    }
    /**
     * The expression must form a valid group pattern such as "FILTER (…)"; the filter node under
     * the projection supplies the constraint.
     */
    private Expression parseSPARQLExpression(final String expression) throws InvalidRDF {
        return parseSPARQL("SELECT * { " + expression + "}", FilterPlanNode.class).getConstraint();
    }

    private <T extends PlanNode> T parseSPARQLProjection(final String projection, final Class<T> type) {
        return parseSPARQL("SELECT " + projection + " { }", type);
    }

    private <T extends PlanNode> T parseSPARQL(final String query, final Class<T> type) throws InvalidRDF {
        try {
            // The var info passed in is seeded from the current vars, so the query parser reuses
            // existing ids for known names; a fixed base IRI is passed along.
            Plan plan = new QueryParserImpl().parseQuery(query, "tag:drasator:api:", PlanVarInfo.builder(PlanVarInfo.create(vars, PlanNodes.empty())));
            PlanNode root = plan.getNode();
            PlanVarInfo varInfo = plan.getVarInfo();
            // Ids the parser created are copied back without replacing existing ones, and varCount
            // is raised past the largest id.
            for (int i = 0; i <= varInfo.getMaxVarId(); i++) {
                vars.putIfAbsent(i, varInfo.getName(i));
                varCount = Math.max(varCount, i + 1);
            }

            // A null type returns the root unchanged; otherwise the root must be a projection and
            // its child is cast to the type.
            if (type == null) {
                return (T) root;
            } else {
                return type.cast(((ProjectionPlanNode) root).getArg());
            }
        } catch (final Exception e) {
            // Any failure, including a failed cast, is wrapped in MalformedQuery.
            throw new MalformedQuery(e);
        }
    }

    /**
     * Variables start with '?'. Anything starting with '_' becomes a new variable "?_N", so each
     * anonymous term is distinct; with varCount at 2 the next is "?_3".
     */
    private QueryTerm parseTerm(final String arg) {
        if (arg.startsWith("?")) {
            return Expressions.variable(parseVarName(arg));
        } else if (arg.startsWith("_")) {
            return Expressions.variable(parseVarName("?_" + (++varCount)));
        } else if (arg.equals("default")) {
            // These four keywords map to the context constants with fixed ids; everything else is
            // parsed as a Turtle value with the current prefixes.
            return Expressions.constant(Contexts.DEFAULT, -1L);
        } else if (arg.equals("local")) {
            return Expressions.constant(Contexts.LOCAL, -2L);
        } else if (arg.equals("all")) {
            return Expressions.constant(Contexts.ALL, -2L);
        } else if (arg.equals("named")) {
            return Expressions.constant(Contexts.NAMED, 0L);
        }

        Value val = valueParser.parse(arg);
        return Expressions.constant(val);
    }

    /**
     * Returns -1 for "_". A new name gets vars.size() as its id, so reading ?a then ?b gives 0 and
     * 1, and ?a again returns 0.
     */
    private int parseVarName(String varName) {
        if (varName.equals("_")) {
            return -1;
        }
        if (varName.charAt(0) != '?') {
            throw parseException("Expecting variable but got " + varName);
        }
        varName = varName.substring(1);
        Integer var = vars.inverse().get(varName);
        if (var == null){
            var = vars.size();
            vars.put(var, varName);
        }
        return var;
    }
}
