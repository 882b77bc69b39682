/*
 * Option keys and defaults for the explanation search. By default it finds one explanation per
 * search, stops after 30 seconds (30,000 ms), does not merge explanations, does not compute named
 * graphs and treats all named graphs as active.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.ContextSets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.URI;

public interface ReasonerExplainerOptions {
    /**
     * The number of deductions per search to compute
     */
    Option<Integer> COUNT_LIMIT = Option.create("explanations.limit.count", 1);

    Option<Long> TIME_LIMIT_MS = Option.create("explanations.limit.time", TimeUnit.SECONDS.toMillis(30));

    Option<Boolean> MERGE_EXPLANATIONS = Option.create("explanations.merge", false);

    Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explanations.compute.named.graphs", false);

    Option<Collection<URI>> ACTIVE_GRAPHS= Option.create("explanations.active.named.graphs", ContextSets.ALL);
}
