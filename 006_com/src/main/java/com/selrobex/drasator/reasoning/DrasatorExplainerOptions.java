/*
 * Defines the option keys and defaults that control explanation computation and copies their
 * values onto an explainer. configure reads the count limit, time limit and active graphs from the
 * given Options and always passes them on. It calls the merge and named-graph setters only when
 * those flags are true, and returns the explainer it was given.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.ContextSets;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.drasator.stark.IRI;

public class DrasatorExplainerOptions {

    public static final int DEFAULT_COUNT_LIMIT = 10;

    public static final int DEFAULT_TIME_LIMIT_SEC = 30;

    /**
     * Cannot instantiate
     *
     * @throws AssertionError always
     */
    private DrasatorExplainerOptions() {
        throw new AssertionError();
    }

    public static final Option<Integer> COUNT_LIMIT = Option.create( "explanations.limit.count", DEFAULT_COUNT_LIMIT);

    /**
     * The 30-second default is stored as 30000 milliseconds, which is why configure passes
     * TimeUnit.MILLISECONDS with this value.
     */
    public static final Option<Long> TIME_LIMIT_MS = Option.create( "explanations.limit.time", TimeUnit.SECONDS.toMillis(DEFAULT_TIME_LIMIT_SEC) );

	public static final Option<Boolean> MERGE_EXPLANATIONS = Option.create("explanations.merge", false);

	public static final Option<Boolean> COMPUTE_NAMED_GRAPHS = Option.create("explanations.compute.named.graphs", false);

    public static final Option<Collection<IRI>> ACTIVE_GRAPHS = Option.create("explanations.active.named.graphs", ContextSets.ALL);

    public static DrasatorExplainer configure(DrasatorExplainer theExplainer, Options theOptions) {

        theExplainer.countLimit(theOptions.get(COUNT_LIMIT));
        theExplainer.timeLimit(theOptions.get(TIME_LIMIT_MS), TimeUnit.MILLISECONDS);
        // A false flag leads to no call at all, so whatever the explainer already holds for
        // merging or named graphs is left as it is.
        if (theOptions.is(MERGE_EXPLANATIONS)) {
            theExplainer.mergeExplanations();
        }
        if (theOptions.is(COMPUTE_NAMED_GRAPHS)) {
            theExplainer.computeNamedGraphs();
        }
        theExplainer.activeGraphs(theOptions.get(ACTIVE_GRAPHS));

        return theExplainer;
    }
}
