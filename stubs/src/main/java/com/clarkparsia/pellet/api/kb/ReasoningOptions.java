// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.kb.ReasoningOptions
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Option;

/**
 * The options of reasoning shared by the reasoners.
 */
public final class ReasoningOptions {

    /**
     * What follows the progress of long tasks.
     */
    public static final Option<ProgressMonitor> PROGRESS_MONITOR = Option.create("pellet.progress.monitor", new SilentProgressMonitor());

    private ReasoningOptions() {
    }
}
