package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.IRI;

/**
 * Explanation option keys and their defaults. Unless set, only one justification is computed,
 * within 30 seconds stored as milliseconds (30000), unmerged, without named graphs, and with every
 * graph active.
 */
public interface ReasonerExplainerOptions {

	/**
	 * Option for specifying the maximum number of justifications to be calculated
	 */
	Option<Integer> COUNT_LIMIT = Option.create("explanations.limit.count", 1);

	/**
	 * Option for limiting the maximum amount of time to be spent calculating justifications
	 */
	Option<Long> TIME_LIMIT_MS = Option.create("explanations.limit.time", TimeUnit.SECONDS.toMillis(30));

	/**
	 * Option for indicating if explanations should be merged into a single explanation
	 */
	Option<Boolean> MERGE_EXPLANATIONS = Option.create("explanations.merge", false);

	/**
	 * Option for indicating if the named graphs for each justification should be calculated
	 */
	Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explanations.compute.named.graphs", false);

	/**
	 * Option for specifying the active graphs for computing and returning named graphs.
	 */
	Option<Collection<IRI>> ACTIVE_GRAPHS = Option.create("explanations.active.named.graphs", ContextSets.ALL);
}
