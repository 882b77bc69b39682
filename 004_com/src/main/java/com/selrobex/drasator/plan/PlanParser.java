/*
 * Builds a query plan tree from an indented text description, one operator per line, with each
 * operator's inputs on the lines after it. `parse` clears the per-query state, then reads the
 * leading `prefix` lines, then the `From` lines into a dataset, then calls `parsePlanNode`
 * recursively, which dispatches on the operator keyword. Each operator parser consumes its
 * children's lines from the shared line cursor. Variable names are mapped to integer ids through
 * one bidirectional map, which is shared with the embedded SPARQL parser used for expressions.
 * When an index reader is present, constants are given ids and costs are computed for the finished
 * tree.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.google.common.base.Splitter;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.query.MalformedQuery;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the textual representation of a query plan.
 */
public class PlanParser {

	/**
	 * Matches the run of leading whitespace and non-word characters (indentation plus any
	 * tree-drawing punctuation); its length is taken as the depth of the node on that line.
	 */
	private static final String NODE_PREFIX = "^(\\s|\\W)*";
	private static final Pattern NODE_PREFIX_PATTERN = Pattern.compile(NODE_PREFIX);

	/**
	 * May be null (no-arg constructor); then constants carry no index id and `parse` skips id
	 * assignment and costing.
	 */
	private IndexReader reader;

	/**
	 * Cursor over the current query's lines, shared by every parse method; a node parser consumes
	 * its own line and then its children's lines, so the call order of the parsers decides which
	 * line belongs to which node.
	 */
	private ListIterator<String> lines;
	private Map<String, String> prefixes;
	private List<Namespace> namespaces;
	private final List<Namespace> initialNamespaces;
	/**
	 * Maps variable id to the variable name without its leading '?'; new names get id
	 * `vars.size()`, so ids follow first appearance during the parse.
	 */
	private BiMap<Integer, String> vars;

	private TurtleValueParser valueParser;
	private QueryDataset dataset;

	/**
	 * Used to determine the beginning/end of a sub-tree, which is denoted by a specific amount of indentation
	 */
	private int indent;

	// count of vars
	private int varCount = 0;

	/**
	 * Both lists are copied, and `initialNamespaces` is kept apart so that `reset` can drop
	 * prefixes declared by an earlier query.
	 */
	public PlanParser(IndexReader reader, Iterable<Namespace> namespaces) {
		this.reader = reader;

		this.namespaces = Lists.newArrayList(namespaces);
		this.initialNamespaces = Lists.newArrayList(this.namespaces);
	}

	public PlanParser(IndexReader reader) {
		this(reader, Namespaces.EXTENDED);
	}

	public PlanParser() {
		this(null);
	}

	/**
	 * Instance state is rebuilt on each call, and the steps must run in this order: prefixes must
	 * be known before values are parsed, and `parseScan` reads `dataset`, so the dataset must be
	 * set before any node is parsed.
	 */
	public Plan parse(String query) {
		reset(query);

		parsePrefixes();

		// We need to parse the active graph now and not in the post processing step below
		// since often we'll use the active graph to determine costs, which means we need
		// to know it before that point.
		dataset = parseActiveGraph();

		PlanNode node = parsePlanNode();

		// Variable info is taken from the tree as parsed, before constant ids and costs are
		// applied.
		PlanVarInfo varInfo = PlanVarInfo.create(vars, node);
		if (reader != null) {
			// assign constant ids if we have a reader
			node = AssignConstantIds.assign(node, reader.getMappings());
			node = Costs.newCosts(reader, CachedActiveGraph.of(dataset)).info(varInfo).build().costOfAll(node);
		}

		return Plan.create(node, dataset, varInfo);
	}

	public Iterable<Namespace> getNamespaces() {
		return namespaces;
	}

	/**
	 * The value parser starts with no namespaces, so the IRIs on `prefix` lines must be written in
	 * full; `parsePrefixes` replaces it afterwards.
	 */
	private void reset(String query) {
		lines = Splitter.on('\n').splitToList(query).listIterator();
		vars = HashBiMap.create();
		prefixes = Maps.newHashMap();
		namespaces = Lists.newArrayList(initialNamespaces);
		valueParser = new TurtleValueParser(ImmutableList.of());
		indent = 0;
	}

	/**
	 * Skips empty lines and lines starting with '#', but not lines holding only spaces; returns ""
	 * if input runs out while skipping, and throws from `ListIterator.next` if no line is left at
	 * all.
	 */
	private String nextLine() {
		String line = lines.next();
		while (line.length() == 0 || line.startsWith("#")) {
			if(! lines.hasNext()) {
				return "";
			}
			line = lines.next();
		}
		return line;
	}

	/**
	 * Steps back only one line, so any skipped blank or comment lines are skipped again by the
	 * next `nextLine`.
	 */
	private String peekLine() {
		String line = nextLine();
		lines.previous();
		return line;
	}

	private RuntimeException parseException(String msg) {
		// `previousIndex` is the zero-based index of the last line read.
		return new RuntimeException("Error parsing at line " + lines.previousIndex() + ": " + msg);
	}

	private String[] parseRegex(String line, String pattern) {
		return parseRegex(line, pattern, true);
	}

	/**
	 * Uses `find`, so the pattern may match anywhere in the line; returns groups 1..n, with null
	 * for optional groups that did not match. Without `exception`, a miss yields an empty array.
	 */
	private String[] parseRegex(String line, String pattern, boolean exception) throws InvalidRDF {
		Matcher matcher = Pattern.compile(pattern).matcher(line);
		if (matcher.find()) {
			String[] matches = new String[matcher.groupCount()];
			for (int i = 0; i < matches.length; i++) {
				matches[i] = matcher.group(i+1);
			}
			return matches;
		} else {
			if (exception) {
				throw parseException("Expecting " + pattern);
			} else {
				return new String[0];
			}
		}
	}

	private void parsePrefixes() throws InvalidRDF {
		while (lines.hasNext() && peekLine().toLowerCase().startsWith("prefix")) {
			String line = nextLine();
			int splitIndex = line.indexOf(':');
			final String prefix = line.substring(6, splitIndex).trim();
			String ns = valueParser.parse(line.substring(splitIndex+1).trim()).toString();
			prefixes.put(prefix, ns);
			namespaces.add(Values.namespace(prefix, ns));
		}
		// reset value parser
		valueParser = new TurtleValueParser(namespaces);
	}

	private QueryDataset parseActiveGraph() throws InvalidRDF {
		if (! peekLine().startsWith("From")) {
			return QueryDataset.DEFAULT;
		}

		QueryDataset.QueryDatasetBuilder builder = QueryDataset.builder();

		while (lines.hasNext() && peekLine().startsWith("From")) {
			String line = nextLine();

			int splitIndex = line.indexOf(' ');
			String rest = line.substring(splitIndex).trim();
			boolean named = false;
			if (rest.startsWith("Named")) {
				named = true;
			}
			// if there is an IRI in <> then extract that
			if (rest.contains("<")) {
				// Keeps the text from after the first '<' up to, but not including, the last
				// character of the line.
				rest = rest.substring(rest.indexOf('<') + 1, rest.length() - 1);
			}

			String datasetUpper = rest.toUpperCase();

			Resource dGraph;

			if ("NIL".equals(datasetUpper)) {
				// NIL returns at once, dropping any graphs collected from earlier `From` lines and
				// leaving later `From` lines unread.
				return QueryDataset.EMPTY;
			}
			else if ("DEFAULT".equals(datasetUpper)) {
				dGraph = Contexts.DEFAULT;
			}
			else if ("NAMED".equals(datasetUpper)) {
				dGraph = Contexts.NAMED;
			}
			else if ("ALL".equals(datasetUpper)) {
				dGraph = Contexts.ALL;
			}
			else if (rest.startsWith("_:")) {
				dGraph = Values.bnode(rest.substring(2));
			}
			else {
				dGraph = Values.iri(rest);
			}

			if (named) {
				builder.namedGraphs(dGraph);
			}
			else {
				builder.defaultGraphs(dGraph);
			}
		}
		return builder.build();
	}

	/**
	 * The indent of this node's line is stored in `indent` while its children are parsed, and the
	 * finally block restores the caller's value even when parsing fails.
	 */
	private PlanNode parsePlanNode() {
		int oldIndent = indent;
		try {
			PlanNode node = null;
			String line = nextLine();

			String prefix = getPrefix(line);
			line = line.substring(prefix.length()).trim();
			indent = prefix.length();

			// check that we are at the beginning of a node
			if (line.length() == 0 || ! Character.isAlphabetic(line.charAt(0))) {
				throw parseException("Unexpected string: " + line);
			}

			if (line.startsWith("Scan")) {
				node = parseScan(line);
			}
			else if (line.startsWith("MergeJoin")) {
				node = parseJoin(line, JoinType.Merge);
			}
			else if (line.startsWith("NestedLoopJoin")) {
				node = parseJoin(line, JoinType.NestedLoop);
			}
			else if (line.startsWith("BindJoin")) {
				node = parseJoin(line, JoinType.Bind);
			}
			else if (line.startsWith("HashJoin")) {
				node = parseJoin(line, JoinType.Hash);
			}
			else if (line.startsWith("DirectHashJoin")) {
				node = parseJoin(line, JoinType.DirectHash);
			}
			else if (line.startsWith("GraceHashJoin")) {
				node = parseJoin(line, JoinType.GraceHash);
			}
			else if (line.startsWith("NaryJoin")) {
				node = parseNaryJoin();
			}
			else if (line.startsWith("Union")) {
				node = parseUnion();
			}
			else if (line.startsWith("Minus")) {
				node = parseMinus();
			}
			else if (line.startsWith("Projection")) {
				node = parseProjection(line);
			}
			else if (line.startsWith("Distinct")) {
				node = parseDistinct();
			}
			else if (line.startsWith("Bind")) {
				node = parseBind(line);
			}
			else if (line.startsWith("Group")) {
				node = parseGroupBy(line);
			}
			else if (line.startsWith("OrderBy")) {
				node = parseOrderBy(line);
			}
			else if (line.startsWith("Slice")) {
				node = parseSlice(line);
			}
			else if (line.startsWith("Sort")) {
				node = parseSort(line);
			}
			else if (line.startsWith("Filter")) {
				node = parseFilter(line);
			}
			else if (line.startsWith("PropertyPath")) {
				node = parsePropertyPath(line);
			}
			else if (line.startsWith("Reduced")) {
				node = parseReduced();
			}
			else if (line.startsWith("Singleton")) {
				node = PlanNodes.singleton();
			}
			else if (line.startsWith("Empty")) {
				node = PlanNodes.empty();
			}
			else if (line.startsWith("VALUES")) {
				node = parseValues(line);
			}
			// other plan nodes are not yet implemented in the text format

			if (node == null) {
				throw parseException("Unrecognized operator in "+line);
			}

			// Read from this node's own line after its children have been parsed; a missing
			// "[#...]" gives an unknown cardinality.
			Cardinality c = parseCardinality(line);
			node.setCardinality(c);

			return node;
		} finally {
			indent = oldIndent;
		}
	}

	/**
	 * The pattern is anchored and can match an empty run, so `find` succeeds on any line and the
	 * "" branch is a fallback.
	 */
	private String getPrefix(String line) {
		Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
		if (matcher.find()) {
			return matcher.group();
		}
		else {
			return "";
		}
	}

	/**
	 * The header lists variables separated by commas or whitespace; the rows follow on the next
	 * lines.
	 */
	private PlanNode parseValues(String line) {
		String[] matches = parseRegex(line, "VALUES \\((.*)\\)");
		ValuesPlanNode.ValuesPlanNodeBuilder aBuilder = PlanNodes.values();

		if (matches.length > 0) {
			List<String> names = Splitter.onPattern("[\\s,]+").omitEmptyStrings().splitToList(matches[0]);
			List<Integer> vars = Lists.newArrayListWithExpectedSize(names.size());
			for (String var : names) {
				vars.add(parseVarName(var));
			}

			aBuilder.setBindings(vars, parseBindings(vars));

			return aBuilder.build();
		}

		throw parseException("Can't parse variables in VALUES: " + line);
	}

	/**
	 * Reads rows until a line ending in "}". Each row is "(t1, t2, ...)" split on ", ", and the
	 * terms are matched to the header variables by position. UNDEF binds null.
	 */
	private List<ValuesPlanNode.Bindings> parseBindings(List<Integer> vars) {
		List<ValuesPlanNode.Bindings> bindings = Lists.newArrayList();

		for (;;) {
			String line = nextLine().trim();
			if (line.endsWith("}")) {
				break;
			} else {
				String[] binding = parseRegex(line, "\\((.+)\\)|(})");
				String values = binding[0];
				List<String> terms = Splitter.on(", ").trimResults().splitToList(values);

				PlanNodes.BindingsBuilder builder = PlanNodes.bindingsBuilder();

				for (int i = 0; i < terms.size(); i++) {
					String term = terms.get(i);
					Value termValue = null;
					if (! "UNDEF".equals(term)) {
						// The term is parsed the same way as scan arguments, and its value is
						// taken from the resulting constant.
						termValue = parseVariable(term).getValue().value();
					}
 					builder.add(vars.get(i), termValue);
				}

				bindings.add(builder.build());
			}
		}

		return bindings;
	}

	private Cardinality parseCardinality(String line) {
		// Greedy group: takes the text between "[#" and the last "]" on the line, which is then
		// parsed by `Numbers.fromReadable`.
		String[] matches = parseRegex(line, "\\[#(.*)\\]", false);
		if (matches.length > 0) {
			return Cardinality.of(Numbers.fromReadable(matches[0]).doubleValue());
		}
		else {
			return Cardinality.UNKNOWN;
		}
	}

	/**
	 * Format "Scan[ORDER](s, p, o){context}", with the context part optional. The sort variable is
	 * the first variable met while walking the index order's fields. The context field is handled
	 * on its own: with no context and more than one default graph, the walk stops unsorted; with a
	 * variable context and more than one named graph, the scan sorts on it. For example,
	 * Scan[PSO](?s, :knows, ?o) skips the constant P and sorts on ?s.
	 */
	private PlanNode parseScan(String line) throws InvalidRDF {
		String[] matches = parseRegex(line, "Scan\\[(.*)\\]\\((.*)\\)(?:\\{(.*)\\})?");

		IndexOrder order = IndexOrder.valueOf(matches[0].toUpperCase());

		// At most three parts, so any further commas stay inside the object term.
		List<String> args = Splitter.on(", ").limit(3).trimResults().splitToList(matches[1]);

		QueryTerm s = parseVariable(args.get(0));
		QueryTerm p = parseVariable(args.get(1));
		QueryTerm o = parseVariable(args.get(2));

		QueryTerm c = null;
		if (matches.length > 2 && matches[2] != null) {
			args = Splitter.on(",").trimResults().splitToList(matches[2]);
			c = args.size() > 0 ? parseVariable(args.get(0)) : null;
		}

		int sort = -1;
		for (IndexOrder.Field f : order.getFields()) {
			if (f == IndexOrder.Field.S && ! s.isConstant()) {
				sort = s.getName();
				break;
			}
			else if (f == IndexOrder.Field.P && !p.isConstant()) {
				sort = p.getName();
				break;
			}
			else if (f == IndexOrder.Field.O && !o.isConstant()) {
				sort = o.getName();
				break;
			}
			else if (f == IndexOrder.Field.C) {
				if (c == null) {
					if (dataset.getDefaultGraphs().size() > 1) break;
				}
				else {
					if (c.isVariable() && dataset.getNamedGraphs().size() > 1) {
						sort = c.getName();
						break;
					}
				}
			}
		}

		return PlanNodes.scan().subject(s).predicate(p).object(o).context(c)
		                .order(order).sort(sort).build();
	}

	/**
	 * Both children are parsed before the join's own line is matched, so their variables get ids
	 * first. An "Outer" suffix makes the join left outer. The optional trailing parenthesis holds
	 * a constraint, parsed as a SPARQL FILTER.
	 */
	private PlanNode parseJoin(String line, JoinType type) {
		PlanNode left = parsePlanNode();
		PlanNode right = parsePlanNode();
		String[] matches = parseRegex(line, type + "Join(Outer)?\\(([^\\)]+)\\)(?:\\((.*)\\))?");
		int joinKey = parseVarName(matches[1]);
		OuterType outerType = matches[0] == null ? OuterType.None : OuterType.LeftOuter;
		// A merge join is accepted if either input is sorted compatibly with the join key.
		if (type == JoinType.Merge &&
		    ! left.getSortType().isCompatible(joinKey) && ! right.getSortType().isCompatible(joinKey))
			throw parseException("Invalid merge join on var " + matches[1]);

		Expression constraint = null;
		if (matches[2] != null) {
			constraint = parseSPARQLExpression("FILTER (" + matches[2] + ")");
		}
		return PlanNodes.join().left(left).right(right).joinType(type).joinKey(joinKey)
		                .outer(outerType).constraint(constraint).build();
	}

	/**
	 * The join key is the single sort key of the first child. Further children are taken while the
	 * next line is indented deeper than this node.
	 */
	private PlanNode parseNaryJoin() throws InvalidRDF {
		List<PlanNode> nodes = Lists.newArrayList();
		PlanNode node = parsePlanNode();
		int joinKey = node.getSortType().getSingleSortKey();
		nodes.add(node);

		// parse args
		int prefixLen = indent;
		while (lines.hasNext()) {
			String line = peekLine();
			Matcher matcher = NODE_PREFIX_PATTERN.matcher(line);
			if (matcher.find()) {
				String prefix = matcher.group();
				if (prefix.length() > prefixLen) {
					nodes.add(parsePlanNode());
					continue;
				}
			}
			break;
		}

		return PlanNodes.naryJoin(Iterables.toArray(nodes, PlanNode.class), joinKey);
	}

	/**
	 * The first child is the left input and the second the right.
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
	 * The projected variables are registered before the child is parsed, so they receive the
	 * lowest new ids.
	 */
	private PlanNode parseProjection(String line) {
		String[] matches = parseRegex(line, "Projection\\((.*)\\)");

		List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
		List<Integer> vars = Lists.newArrayListWithCapacity(args.size());
		for (String arg : args) {
			vars.add(parseVarName(arg));
		}
		return PlanNodes.projection(Projection.of(vars), parsePlanNode());
	}

	private PlanNode parseDistinct() {
		return PlanNodes.distinct(parsePlanNode());
	}

	/**
	 * Both values must be plain decimal longs, or `Long.parseLong` throws.
	 */
	private PlanNode parseSlice(String line) {
		String[] matches = parseRegex(line, "Slice\\(offset=(.*), limit=(.*)\\)");
		long offset = Long.parseLong(matches[0]);
		long limit = Long.parseLong(matches[1]);
		return PlanNodes.slice().arg(parsePlanNode()).offset(offset).limit(limit).build();
	}

	/**
	 * Entries are comma-separated. Entries starting with "offset=" or "limit=" are ignored. Any
	 * entry not starting with "ASC" is descending. The expression is the text between the entry's
	 * first '(' and last ')'.
	 */
	private PlanNode parseOrderBy(String line) {
		String[] matches = parseRegex(line, "OrderBy\\((.*)\\)");
		PlanNode node = parsePlanNode();
		List<OrderBy> orderBys = Lists.newArrayList();

		List<String> args = Splitter.on(',').trimResults().splitToList(matches[0]);
		for (String match : args) {
			if (!match.startsWith("offset=") && !match.startsWith("limit=")) {
				boolean asc = match.startsWith("ASC");
				Expression value = parseSPARQLExpression("FILTER (" + parseRegex(match, "\\((.*)\\)")[0] + ")");
				orderBys.add(asc ? OrderBy.asc(value) : OrderBy.desc(value));
			}
		}

		return PlanNodes.order().arg(node).orderBy(orderBys).build();
	}

	/**
	 * Both the by-list and the aggregates are optional. The aggregates are parsed as a SPARQL
	 * select clause, and the group node under its projection supplies the aggregate map.
	 */
	private PlanNode parseGroupBy(String line) {
		String[] matches = parseRegex(line, "Group\\((?:by=\\[(.+?)\\])? ?(?:aggregates=\\[(.+?)\\])?\\)");
		PlanNode node = parsePlanNode();
		List<Integer> groupVars = Lists.newArrayList();
		if (matches[0] != null) {
			List<String> vars = Splitter.on(',').trimResults().splitToList(matches[0]);
			for (String v : vars) {
				groupVars.add(parseVarName(v));
			}
		}
		Map<Integer, Aggregate> aggregates = Maps.newHashMap();
		if (matches[1] != null) {
			aggregates = parseSPARQLProjection(matches[1], GroupPlanNode.class).getAggregates();
		}

		return PlanNodes.group().arg(node).by(groupVars).withAggregates(aggregates).build();
	}

	private PlanNode parseBind(String line) {
		PlanNode arg;
		// At end of input, "" has prefix length 0, which is never deeper than `indent`, so a Bind
		// on the last line binds over a singleton.
		String next = lines.hasNext() ? peekLine() : "";
		// If the next line is not indented deeper than this Bind, it has no child and binds over
		// a singleton.
		if (getPrefix(next).length() <= indent) {
			arg = PlanNodes.singleton();
		}
		else {
			arg = parsePlanNode();
		}

		Map<Integer, Expression> bindings = Maps.newHashMap();
		line = removeCardinality(line).trim();
		// The text after the four-character "Bind" keyword becomes the select clause of a query
		// with an empty body. Each projection element then gives a target variable id and its
		// source expression; a repeated target keeps the last expression.
		ProjectionPlanNode projNode = parseSPARQL("select " + line.substring(4, line.length()) + " { } ", null);
		Streams.stream(projNode.getProjection().iterator())
		       .flatMap(theExpr -> Streams.stream(theExpr.iterator()))
		       .forEach(theElem -> {
			       Expression expression = bindings.put(theElem.getProjectionTarget(), theElem.getProjectionSource());
		       });
		return PlanNodes.bind().arg(arg).bindAll(bindings).build();
	}

	/**
	 * The variable is the text between the first '(' and the first ')'.
	 */
	private PlanNode parseSort(String line) throws InvalidRDF {
		String arg = line.substring(line.indexOf('(')+1, line.indexOf(')'));
		return PlanNodes.sort().arg(parsePlanNode()).sort(parseVariable(arg).getName()).build();
	}

	private PlanNode parseReduced() throws InvalidRDF {
		return PlanNodes.reduced(parsePlanNode());
	}

	/**
	 * Inside the parentheses, the part before the first comma is "start -> end", optionally with "
	 * in context" after the end. The second part, with its first ten characters dropped, must be
	 * an integer. For example, "?b in ?g" gives end "?b" (before the first space) and context "?g"
	 * (from that space plus four).
	 */
	private PlanNode parsePropertyPath(String line) throws InvalidRDF {
		String arg = line.substring(line.indexOf('(')+1, line.indexOf(')'));
		String[] argParts = arg.split(",");
		int minLength = Integer.valueOf(argParts[1].trim().substring(10));
		String[] ends = argParts[0].split(" -> ");

		QueryTerm start = parseVariable(ends[0].trim());
		QueryTerm context = null;
		QueryTerm end;

		if (ends[1].contains(" in ")){
			int pos = ends[1].indexOf(' ');
			end = parseVariable(ends[1].substring(0, pos).trim());
			context = parseVariable(ends[1].substring(pos+4).trim());
		}
		else {
			end = parseVariable(ends[1].trim());
		}

		return PlanNodes.propertyPath().path(parsePlanNode()).pathStart(start).pathEnd(end)
										.minLength(minLength).context(context).build();
	}

	/**
	 * Filters have the following format: Filter(exp) [#card]
	 */
	private PlanNode parseFilter(String line) throws InvalidRDF {
		PlanNode arg = parsePlanNode();
		return PlanNodes.filter(parseSPARQLExpression(removeCardinality(line)), arg);
	}

	private String removeCardinality(String line) {
		// Cuts at the first "[#", so the expression itself must not contain that sequence.
		int i = line.indexOf("[#");
		return i >= 0 ? line.substring(0, i) : line;
	}

	private Expression parseSPARQLExpression(String expression) throws InvalidRDF {
		// The parsed query is a projection over a filter, and the filter's constraint is returned.
		return parseSPARQL("SELECT * { " + expression + "}", FilterPlanNode.class).getConstraint();
	}

	private <T extends PlanNode> T parseSPARQLProjection(String projection, Class<T> type) {
		return parseSPARQL("SELECT " + projection + " { }", type);
	}

	@SuppressWarnings("unchecked")
	private <T extends PlanNode> T parseSPARQL(String query, Class<T> type) throws InvalidRDF {
		try {
			Plan plan = new QueryParserImpl().parseQuery(query, "tag:drasator:api:",
												PlanVarInfo.builder(PlanVarInfo.create(vars, PlanNodes.empty())));

			PlanNode node = plan.getNode();
			PlanVarInfo varInfo = plan.getVarInfo();

			// sync up the var names mapping between what's been parsed and what's been used by the variable in the plan
			for (int i = 0; i <= varInfo.getMaxVarId(); i++) {
				// putIfAbsent keeps an existing mapping for this id
				vars.putIfAbsent(i, varInfo.getName(i));
				// need to make sure future querynames don't match blank nodes
				varCount = Math.max(varCount, i + 1);
			}

			if (type == null) {
				return (T) node;
			}
			else {
				ProjectionPlanNode proj = (ProjectionPlanNode) node;
				return type.cast(proj.getArg());
			}
		} catch (Exception e) {
			throw new MalformedQuery(e);
		}
	}

	/**
	 * "?x" is a variable. A term starting with '_' becomes a fresh variable "?_N" with N =
	 * ++varCount; for example, with varCount 3 it becomes "?_4", so each such term gets its own
	 * variable. The keywords default, all and named map to fixed context constants. Anything else
	 * is parsed as a Turtle value and, if a reader is present, given its index id.
	 */
	private QueryTerm parseVariable(String arg) {
		if (arg.startsWith("?")) {
			return Expressions.variable(parseVarName(arg));
		}
		else if (arg.startsWith("_")) {
			return Expressions.variable(parseVarName("?_" + (++varCount)));
		}
		else if (arg.equals("default")) {
			return Expressions.constant(Contexts.DEFAULT, -1L);
		}
		else if (arg.equals("all")) {
			return Expressions.constant(Contexts.ALL, -2L);
		}
		else if (arg.equals("named")) {
			return Expressions.constant(Contexts.NAMED, 0L);
		}
		Value val = valueParser.parse(arg);
		return reader != null ? Expressions.constant(val, reader.getMappings().getID(val))
							  : Expressions.constant(val);
	}

	/**
	 * "_" yields -1 rather than a variable. Otherwise the leading '?' is stripped, and the name
	 * keeps its existing id or gets the next one. For example, on an empty map, "?s" gives 0, "?o"
	 * gives 1, and "?s" again gives 0.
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
		if (var == null) {
			var = vars.size();
			vars.put(var, varName);
		}
		return var;
	}
}
