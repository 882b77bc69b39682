// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.PelletReasoningOptions
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.selrobex.common.base.Option;

/**
 * The options of the knowledge bases.
 */
public final class PelletReasoningOptions {

    public static final Option<ProgressMonitor> PROGRESS_MONITOR = ReasoningOptions.PROGRESS_MONITOR;

    /**
     * Whether the knowledge base classifies itself as soon as it is checked consistent.
     */
    public static final Option<Boolean> EAGER_CLASSIFY = Option.create("pellet.eager.classify", false);

    /**
     * Whether rules take part in reasoning.
     */
    public static final Option<Boolean> RULE_REASONING = Option.create("pellet.rule.reasoning", false);

    private PelletReasoningOptions() {
    }
}
