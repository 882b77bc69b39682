package com.selrobex.drasator.plan;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.security.SecurityOptions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.Map;

/**
 * Useful constants for plans.
 */
public final class Plans {

	/**
	 * Throwing here, not just hiding the constructor, also stops instantiation through reflection.
	 */
	private Plans() {
		throw new AssertionError();
	}

	public static final Option<Boolean> QUERY_ALL_GRAPHS = Option.create("query.all.graphs", false);

	/**
	 * This option uses the same key name as DatabaseOptions.PROPERTY_PATH_CONTEXTS but sets its
	 * own default of true.
	 */
	public static final Option<Boolean> PROPERTY_PATH_CONTEXTS = Option.create(DatabaseOptions.PROPERTY_PATH_CONTEXTS.getName(), true);

	/**
	 * Whether queries over the database's default and named graphs also see its virtual graphs (database option virtual.transparency).
	 */
	public static final Option<Boolean> VIRTUAL_TRANSPARENCY = Option.create(DatabaseOptions.VIRTUAL_TRANSPARENCY.getName(), false);

	public static final Option<Map<String, Value>> PARAMETERS = Option.create("query.parameters", ImmutableMap.<String, Value>of());

	public static final Option<Dataset> DATASET = Option.create("query.dataset", Datasets.NO_DATASET);

	/**
	 * Hints for the whole query given apart from its text (as "#pragma name value" at its top would give them).
	 */
	public static final Option<Map<String, String>> HINTS = Option.create("query.hints", ImmutableMap.<String, String>of());

	public static final Option<QueryPlanReuse> REUSE_CACHED_PLANS = Option.create("query.plan.reuse", QueryPlanReuse.ALWAYS);

	/**
	 * The default is -1, a negative value rather than zero, so a default can be told apart from a
	 * real limit of 0.
	 */
	public static final Option<Long> LIMIT = Option.create("query.limit", -1L);

	public static final Option<Long> OFFSET = Option.create("query.offset", -1L);

	/**
	 * Both the key name and the default come from the database option, so the two stay in step.
	 */
	public static final Option<String> DESCRIBE = Option.create(com.selrobex.drasator.db.DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getName(), 
                                                                com.selrobex.drasator.db.DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getDefaultValue());

	public static final Option<FunctionRegistry> FUNCTION_REGISTRY = Option.create("query.functions", FunctionRegistry.Instance);

	public static final Option<GraphFilter> GRAPH_FILTER = Option.create("graph.filter", GraphFilters.allowAll());

	public static final Option<Boolean> QUERY_UPDATE_GRAPH_DIFF = Option.create(DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF.getName(),
                                                                                DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF.getDefaultValue());

	/**
	 * The sensitive properties the connection's user may not read: their values are masked in its queries
	 */
	public static final Option<ImmutableSet<IRI>> SENSITIVE_PROPERTIES = Option.create("query.sensitive.properties", ImmutableSet.of());

	/**
	 * The SPARQL expression that masks a sensitive value (see {@link SecurityOptions#MASKING_FUNCTION})
	 */
	public static final Option<String> MASKING_FUNCTION = Option.create("query.masking.function", "");

	/**
	 * One shared, unmodifiable, empty instance is handed to every caller of defaults(), so no
	 * caller can change what the others see.
	 */
	private static final Options DEFAULT_OPTIONS = Options.unmodifiable(Options.create());

	public static Options defaults() {
		return Plans.DEFAULT_OPTIONS;
	}
}
