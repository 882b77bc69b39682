package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.io.Page;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * A solution inserter used by the {@link DiskSolutionTable}.
 */
interface DiskSolutionInserter<T extends Solution> extends SolutionInserter<T, Page> {

    /**
     * Format used to read and write solutions on the pages; readers and writers of a page must
     * agree on it.
     */
    SolutionSerializer getSerializer();
}
