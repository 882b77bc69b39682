package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.IRI;

/**
 * By default there is one explanation, a limit of 30 seconds (30000 ms), no merging, no
 * named-graph computation, and all graphs are active.
 */
public interface ReasonerExplainerOptions {

	/**
	 * The maximum number of explanations that can be returned to the client.
	 */
	public static Option<Integer> COUNT_LIMIT = Option.create("explanations.limit.count", 1);

	/**
	 * The maximum time to wait for explanations to be returned.
	 */
	public static Option<Long> TIME_LIMIT_MS = Option.create("explanations.limit.time", TimeUnit.SECONDS.toMillis(30));

	/**
	 * Whether or not the explanations should be merged together before any limits or options are applied to the explanations.
	 */
	public static Option<Boolean> MERGE_EXPLANATIONS = Option.create("explanations.merge", false);

	/**
	 * Whether or not the proof for each explanation will compute the set of graphs it is involved in.
	 */
	public static Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explanations.compute.named.graphs", false);

	/**
	 * The set of graphs to consider in the explanation search
	 */
	public static Option<Collection<IRI>> ACTIVE_GRAPHS = Option.<Collection<IRI>>create("explanations.active.named.graphs", ContextSets.ALL);
}
