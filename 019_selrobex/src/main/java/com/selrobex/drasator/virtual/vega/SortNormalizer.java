package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.calcite.VegaSqlDialect;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexInputRef;

/**
 * For SQL dialects that only allow ORDER BY clauses at the root level of a SQL statement,
 * removes the projection above a sort when that projection only references input fields.
 */
public class SortNormalizer extends RelShuttleImpl {

    /**
     * This override does not descend into the project's input, so a sort nested deeper under this
     * project is left untouched.
     */
    @Override
    public RelNode visit(LogicalProject theProject) {
        // Specifically detect if a LogicalSort appears as an argument of a LogicalProject
        // TODO handle other cases, like nested projects
        if (!(theProject.getInput() instanceof LogicalSort))
            return theProject;

        // check if the project output is simple, i.e. a projection
        boolean projectIsSimple = theProject.getProjects().stream().allMatch(a -> a instanceof RexInputRef);
        return projectIsSimple ? theProject.getInput() : theProject;
    }

    /**
     * Creates and applies a new SortNormalizer on the given RelNode if the given VegaSqlDialect
     * needs it.
     */
    public static RelNode normalize(VegaSqlDialect theDialect, RelNode r) {
        // Dialects that do not require it get the tree back unchanged.
        return theDialect.requiresOrderByAtRoot() ? r.accept(new SortNormalizer()) : r;
    }
}
