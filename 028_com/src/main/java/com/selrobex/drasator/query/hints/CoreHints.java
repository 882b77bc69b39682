/*
 * Defines the built-in optimizer hints, where each nested class names a hint, describes it, and
 * turns the hint's text value into a typed Hint in create, mostly through the inherited parseEnum,
 * parseInteger and parseCsv helpers. Hints builds its registry from these classes: it instantiates
 * those without @ParameterizedHint and creates DisableOptimizer and JoinTypeHint instances itself,
 * one per optional optimizer and one per join type. The static constants give callers fixed
 * instances whose names they pass to Hints.getHintValue or use as map keys. The static helpers at
 * the end read the cardinality and join-type hints back out of parsed hint maps or plan nodes.
 */
package com.selrobex.drasator.query.hints;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.optimizer.JoinChoiceStrategy;
import com.selrobex.drasator.plan.optimizer.JoinTypeState;
import com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

public class CoreHints {
	/**
	 * These are shared instances used for lookups by name; DisableOptimizer and JoinTypeHint have
	 * no constant because each instance's name depends on its constructor argument.
	 */
	public static final EqualityIdentity EQUALITY_IDENTITY = new EqualityIdentity();
	public static final FromInlineLimit INLINE_FROM_NAMED = new FromInlineLimit();
	public static final PushFilters PUSH_FILTERS = new PushFilters();
	public static final DescribeStrategy DESCRIBE_STRATEGY = new DescribeStrategy();
	public static final PathsEval PATHS_EVALUATION = new PathsEval();
	public static final EdgePropertyEval EP_EVALUATION = new EdgePropertyEval();
	public static final QueryDecomposition QUERY_DECOMPOSITION = new QueryDecomposition();
	public static final CardinalityHint CARDINALITY = new CardinalityHint();
	public static final EvaluateHint EVALUATE = new EvaluateHint();
	public static final EvaluateLimitHint EVALUATE_LIMIT = new EvaluateLimitHint();
	public static final LazyIdsHint LAZY_IDS = new LazyIdsHint();
	public static final StreamingJoinStrategyLimitHint STREAMING_JOIN_STRATEGY_LIMIT_HINT = new StreamingJoinStrategyLimitHint();
	public static final JoinChoiceStrategyHint JOIN_CHOICE_STRATEGY_HINT = new JoinChoiceStrategyHint();

	/**
	 * This hint carries no value, because create ignores the text it is given and returns an empty
	 * hint, so anything written after the name is dropped.
	 */
	public static final class GroupJoins extends RegisteredHint.Abstract<Void> {
		public static final String NAME = "group.joins";

		public GroupJoins() {
			super(NAME, "Enables grouping of graph patterns for join order optimization: all patterns in the group will be joined together before joining with other patterns");
		}

		@Override
		public Hint<Void> create(final String value) {
			return createEmpty();
		}
	}

	public static final class EqualityIdentity extends RegisteredHint.Abstract<String[]> {
		public static final String NAME = "equality.identity";

		public EqualityIdentity() {
			super(NAME, "Enumerates variables for which equality (i.e. ==) should be treated as identity (i.e. sameTerm in SPARQL)");
		}

		@Override
		public Hint<String[]> create(final String value) {
			return new BaseHint<>(NAME, parseVars(value));
		}

		/**
		 * Splits the list on commas and strips one leading '?' from each name, so the input ?x,y
		 * yields x and y; variables match whether or not they are written with the SPARQL prefix.
		 */
		private static String[] parseVars(final String varList) {

			final String[] vars = parseCsv(varList, ",");
			// When parseCsv yields nothing, that same empty array is returned instead of
			// allocating a copy.
			if (vars.length == 0) {
				return vars;
			}

			final String[] results = new String[vars.length];
			for (int i = 0; i < vars.length; i++) {
				results[i] = vars[i].charAt(0) == '?' ? vars[i].substring(1) : vars[i];
			}

			return results;
		}
	}

	public static final class FromInlineLimit extends RegisteredHint.Abstract<Integer> {
		public static final String NAME = "from_named.inline.limit";

		public FromInlineLimit() {
			super(NAME,
			      "Specifies the limit of the number of graphs in FROM and FROM NAMED which could be inlined in the query string using UNION");
		}

		@Override
		public Hint<Integer> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseInteger(NAME, value));
		}
	}

	public static final class QueryDecomposition extends RegisteredHint.Abstract<QueryDecomposition.Strategy> {
		public static final String NAME = "query.decomposition";

		public enum Strategy {
			/**
			 * All joins should be decomposed on the subject variable
			 */
			AGGRESSIVE,
			/**
			 * Choose the decomposition strategy based on other factors, e.g. available indexes
			 */
			DEFAULT,
			/**
			 * No join decomposition
			 */
			OFF
		}

		public QueryDecomposition() {
			super(NAME,
			      "Specifies query decomposition strategy:\n" +
			              "aggressive: always decompose joins on the subject variable\n" +
			              "default: let the optimizer decide based on other factors, e.g. available indexes\n" +
			              "off: don't decompose group graph patterns");
		}

		@Override
		public Hint<Strategy> create(final String value) throws InvalidHintValue {
			// parseEnum resolves the text against the three Strategy constants, and gets the hint
			// name so it can report which hint failed.
			return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
		}
	}

	public static final class PushFilters extends RegisteredHint.Abstract<PushFilters.Strategy> {
		public static final String NAME = "push.filters";

		public enum Strategy {
			/**
			 * Push FILTER rules as deep down the tree as possible
			 */
			AGGRESSIVE,
			/**
			 * Choose the strategy based on other factors
			 */
			DEFAULT,
			/**
			 * Do not push FILTER
			 */
			OFF
		}

		public PushFilters() {
			super(NAME,
			      "Specifies how the optimizer tries to push filters down the query plan:\n" +
			              "aggressive: every filter will be pushed as deep down as possible\n" +
			              "default: the optimizer will decide how deep to push based on other factors, e.g. estimated cardinality\n" +
			              "off: the optimization is off");
		}

		@Override
		public Hint<PushFilters.Strategy> create(final String value) throws InvalidHintValue {
			return new BaseHint<PushFilters.Strategy>(NAME, parseEnum(NAME, value, Strategy.values()));
		}
	}

	public static final class DescribeStrategy extends RegisteredHint.Abstract<String> {
		public static final String NAME = "describe.strategy";

		public DescribeStrategy() {
			super(NAME, "Specifies the strategy to evaluate DESCRIBE queries (either built-in or custom)");
		}

		@Override
		public Hint<String> create(final String value) {
			// The strategy name is stored as raw text, with no check here that it names an
			// existing strategy.
			return new BaseHint<>(NAME, value);
		}
	}

	@ParameterizedHint
	public static class DisableOptimizer extends RegisteredHint.Abstract<Toggle> {
		public static final String PREFIX = "optimizer.";

		public DisableOptimizer(final String name) {
			super(PREFIX + name, "Disables " + name + " optimizer");
		}

		@Override
		public Hint<Toggle> create(final String value) {
			// Uses this.name() rather than a constant because the name differs per instance; the
			// value is parsed as a Toggle.
			return new BaseHint<>(this.name(), parseEnum(this.name(), value, Toggle.values()));
		}
	}

	/**
	 * Below this LIMIT plus OFFSET, joins under the limit are chosen to stream (no pipeline-breaking hash or
	 * sort-merge joins).
	 */
	public static final class StreamingJoinStrategyLimitHint extends RegisteredHint.Abstract<Integer> {
		public static final String NAME = "join.streaming.limit";

		/**
		 * In this class the default is used only in the description text, and create does not fall
		 * back to it.
		 */
		public static final int DEFAULT_LIMIT = 1000;

		public StreamingJoinStrategyLimitHint() {
			super(NAME, "Joins under a LIMIT (plus OFFSET) below this value are chosen to stream results; default " + DEFAULT_LIMIT);
		}

		@Override
		public Hint<Integer> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseInteger(NAME, value));
		}
	}

	/**
	 * The join choice strategy of a scope: standard, economic (memory-saving), aggressive or streaming.
	 */
	public static final class JoinChoiceStrategyHint extends RegisteredHint.Abstract<JoinChoiceStrategy.Config> {
		public static final String NAME = "join.choice.strategy";

		public JoinChoiceStrategyHint() {
			super(NAME, "Selects the join choice strategy of the scope: standard, economic, aggressive or streaming");
		}

		@Override
		public Hint<JoinChoiceStrategy.Config> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, JoinChoiceStrategy.Config.values()));
		}
	}

	/**
	 * The join types a hint node switches on or off ({@code join.<type>} on/off); empty when it names none.
	 */
	public static Map<JoinType, JoinTypeState> getProhibitedJoins(final HintNode theNode) {
		// EnumMap keeps the entries in JoinType declaration order, and a join type that the node's
		// hints leave out gets no entry rather than a default state.
		final Map<JoinType, JoinTypeState> aStates = new EnumMap<>(JoinType.class);
		for (JoinType aType : JoinType.values()) {
			// A fresh JoinTypeHint is built for each type; Hints.getHintValue reads the node's
			// text property under join.<type> and re-parses it through create, returning the null
			// default when the property is absent.
			final Toggle aToggle = Hints.getHintValue(theNode, new JoinTypeHint(aType), null);
			if (aToggle != null) {
				// OFF maps to DISABLED and any other toggle value to ENABLED, so an explicit on is
				// recorded and stays distinct from an absent hint.
				aStates.put(aType, aToggle == Toggle.OFF ? JoinTypeState.DISABLED : JoinTypeState.ENABLED);
			}
		}
		return aStates;
	}

	@ParameterizedHint
	public static final class JoinTypeHint extends RegisteredHint.Abstract<Toggle> {
		public static final String PREFIX = "join.";

		public JoinTypeHint(final JoinType type) {
			super(PREFIX + type.toString().toLowerCase(), "Disables " + type + " joins");
		}

		@Override
		public Hint<Toggle> create(final String theValue) throws InvalidHintValue {
			return new BaseHint<>(this.name(), parseEnum(this.name(), theValue, Toggle.values()));
		}
	}

	public static final class PathsEval extends RegisteredHint.Abstract<PathPlanNode.Evaluation> {
		public static final String NAME = "paths.evaluation";

		public PathsEval() {
			super(NAME,
			      "Specifies how paths should be traversed:\n" +
			              "lazy: search is stopped after each new path is found so it can be returned (not available for PATHS ALL queries)\n" +
			              "eager: all reachable nodes are reached first");
		}

		@Override
		public Hint<PathPlanNode.Evaluation> create(final String value) throws InvalidHintValue {
			return new BaseHint<PathPlanNode.Evaluation>(NAME, parseEnum(NAME, value, PathPlanNode.Evaluation.values()));
		}
	}

	public static final class EdgePropertyEval extends RegisteredHint.Abstract<EdgePropertyEval.Strategy> {
		public static final String NAME = "edge.properties.lookup";

		public enum Strategy {
			/**
			 * Evaluate embedded patterns first, e.g. in {@code <<?s :p ?o>> :q ?t} evaluate {@code ?s :p ?o} and then {@code ?s :q ?t}
			 */
			direct,
			/**
			 * Evaluate in reverse order: first {@code ?s :q ?t}, and then {@code ?s :p ?o}
			 */
			inverse
		}

		public EdgePropertyEval() {
			super(NAME,
			      "Specifies how edge property patterns like '<<?s :p ?o>> :q ?t' should be evaluated:\n" +
			              "direct: first by :p (embedded predicate), then by :q (outside predicate)\n" +
			              "inverse: first by :q (outside predicate), then by :p (embedded predicate)");
		}

		@Override
		public Hint<EdgePropertyEval.Strategy> create(final String value) throws InvalidHintValue {
			return new BaseHint<EdgePropertyEval.Strategy>(NAME, parseEnum(NAME, value, EdgePropertyEval.Strategy.values()));
		}
	}

	/**
	 * Keeps the raw text rather than a parsed number or category, because getCardinality needs a
	 * planner's categoryMapper to turn LOW or HIGH into a count.
	 */
	public static final class CardinalityHint extends RegisteredHint.Abstract<String> {
		public static final String NAME = "cardinality";

		/**
		 * These are named categories a query can give instead of an exact count, and each planner
		 * maps them to numbers through its categoryMapper.
		 */
		public enum Values {LOW, HIGH}

		public CardinalityHint() {
			super(NAME, "Suggests the cardinality of the following graph pattern");
		}

		/**
		 * @param value the value of {@link CoreHints#CARDINALITY} hint
		 * @param categoryMapper mapper function dedicated to a planner
		 *
		 * @return estimated cardinality
		 */
		public static Cardinality getCardinality(final String value, final ToLongFunction<CardinalityHint.Values> categoryMapper) {
			try {
				// The text is tried first as a category name, upper-cased so that low also
				// matches; valueOf throws IllegalArgumentException for any other text, which sends
				// it on to the numeric branch, so low gives Cardinality.of(mapper(LOW), VERIFIED).
				return Cardinality.of(categoryMapper.applyAsLong(Values.valueOf(value.toUpperCase())), Accuracy.VERIFIED);
			}
			catch (IllegalArgumentException iae) {
				try {
					// The second attempt reads an exact count, so 250 yields a verified
					// cardinality of 250.
					final long numberOfValues = Long.parseLong(value);
					return Cardinality.of(numberOfValues, Accuracy.VERIFIED);
				}
				catch (NumberFormatException nfe) {
					// Text that is neither a category nor a long, such as many, gives UNKNOWN
					// instead of an error, which is why create can accept any string.
					return Cardinality.UNKNOWN;
				}
			}
		}

		@Override
		public Hint<String> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, value);
		}
	}

	public static final class EvaluateHint extends RegisteredHint.Abstract<Toggle> {
		public static final String NAME = "evaluate";

		public EvaluateHint() {
			super(NAME, "Suggests to evaluate the scope at the query optimization time");
		}

		@Override
		public Hint<Toggle> create(final String value) throws InvalidHintValue {
			// A bare evaluate hint, with null or empty text, switches evaluation on; only a
			// non-empty value is parsed as a Toggle.
			if (Strings.isNullOrEmpty(value)) {
				return new BaseHint<>(NAME, Toggle.ON);
			}
			else {
				return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
			}
		}
	}

	public static final class EvaluateLimitHint extends RegisteredHint.Abstract<Integer> {
		public static final String NAME = "evaluate.limit";

		public EvaluateLimitHint() {
			super(NAME, "Limits the number of results that a pattern evaluated at optimization time is allowed to produce");
		}

		@Override
		public Hint<Integer> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseInteger(NAME, value));
		}
	}

	public static final class LazyIdsHint extends RegisteredHint.Abstract<Toggle> {
		public static final String NAME = "values.id.lazy";

		public LazyIdsHint() {
			super(NAME, "If On, the query engine will try to postpone dictionary encoding for nodes generated" +
			            "during query evaluation until necessary, for example, till a join condition requires it for evaluation.");
		}

		@Override
		public Hint<Toggle> create(final String value) throws InvalidHintValue {
			return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
		}
	}

	/**
	 * Returns cardinality estimate using {@link CoreHints#CARDINALITY} hint
	 *
	 * @param theHints a set of hints to explore
	 * @param categoryMapper mapper function dedicated to a planner
	 *
	 * @return a cardinality estimate
	 */
	public static Cardinality getCardinality(final Map<String, Hint<?>> theHints, final ToLongFunction<CardinalityHint.Values> categoryMapper) {
		// Looks up the entry keyed by CARDINALITY.name(); when it is absent the query gave no
		// estimate and the caller gets UNKNOWN.
		final Hint<?> aCardinalityHint = theHints.get(CARDINALITY.name());

		if (aCardinalityHint == null) {
			return Cardinality.UNKNOWN;
		}

		// toString recovers the raw text, since CardinalityHint stores a String value.
		return CardinalityHint.getCardinality(aCardinalityHint.value().toString(), categoryMapper);
	}

	/**
	 * Returns the set of joins that are turned off using {@link JoinTypeHint}.
	 * @param theHints a set of hints to explore
	 * @return a set of join types that should not be used
	 */
	public static Set<JoinType> getProhibitedJoins(final Map<String, Hint<?>> theHints) {

		// Keeps the keys that start with join. and hold Toggle.OFF, strips the five-character
		// prefix and maps the rest to a JoinType. The OFF check also excludes join.streaming.limit
		// and join.choice.strategy, which share the prefix but hold an Integer and a
		// JoinChoiceStrategy.Config. Unlike the HintNode overload, it does not report types
		// switched on.
		return theHints.entrySet().stream()
		               .filter(entry -> entry.getKey().startsWith(JoinTypeHint.PREFIX) && entry.getValue().value() == Toggle.OFF)
		               .map(Map.Entry::getKey)
		               .map(type -> type.substring(JoinTypeHint.PREFIX.length()))
		               .map(JoinType::fromCaseInsensitiveString)
		               .collect(Collectors.toSet());
	}
}
