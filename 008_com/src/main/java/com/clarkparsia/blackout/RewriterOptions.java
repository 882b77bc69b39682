package com.clarkparsia.blackout;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

/**
 * The options of the query rewriter. An option that is not set takes its default.
 */
public final class RewriterOptions {

	/**
	 * Keep only the clauses the query depends on in the dependency graph of the predicates.
	 */
	public static final Option<Boolean> DEPENDENCY_GRAPH_OPTIMIZATION = Option.create("blackout.dependency.graph.optimization", true);

	/**
	 * Drop the clauses whose bodies need a class or property that has no data.
	 */
	public static final Option<Boolean> EMPTY_EDBS_OPTIMIZATION = Option.create("blackout.empty.edbs.optimization", true);

	/**
	 * Drop the body atoms that other body atoms of the same clause entail w.r.t. the knowledge base.
	 */
	public static final Option<Boolean> REDUNDANT_ATOMS_OPTIMIZATION = Option.create("blackout.redundant.atoms.optimization", true);

	/**
	 * Drop the query clauses that another query clause subsumes.
	 */
	public static final Option<Boolean> QUERY_SUBSUMPTION_OPTIMIZATION = Option.create("blackout.query.subsumption.optimization", true);

	/**
	 * The time in milliseconds the saturation may take, -1 for no limit.
	 */
	public static final Option<Long> SATURATION_TIMEOUT = Option.create("blackout.saturation.timeout", -1L);

	/**
	 * The time in milliseconds the unfolding of all IDB predicates may take; once it is spent no further predicate is
	 * unfolded.
	 */
	public static final Option<Long> UNFOLDING_TIMEOUT = Option.create("blackout.unfolding.timeout", 10000L);

	/**
	 * The time in milliseconds the condensation may take, -1 for no limit.
	 */
	public static final Option<Long> CONDENSATION_TIMEOUT = Option.create("blackout.condensation.timeout", 10000L);

	/**
	 * The greatest number of IDB predicates the unfolding eliminates.
	 */
	public static final Option<Integer> MAX_NUMBER_OF_PREDICATES_TO_UNFOLD = Option.create("blackout.max.predicates.to.unfold", 1000);

	/**
	 * Whether the clauses as they were before the unfolding are returned when the unfolding can't eliminate every IDB
	 * predicate.
	 */
	public static final Option<Boolean> REVERT_IF_UNFOLDING_NOT_COMPLETED = Option.create("blackout.revert.if.unfolding.not.completed", false);

	/**
	 * Whether the clauses of the result are sorted.
	 */
	public static final Option<Boolean> SORT_RESULT = Option.create("blackout.sort.result", true);

	/**
	 * The default options: every option at its default.
	 */
	public static final Options DEFAULT = Options.empty();

	private RewriterOptions() {
		throw new AssertionError();
	}
}
