/*
 * Rewrites a plan tree so that each variable id in scans and projections passes through a given
 * integer mapping, while constants stay as they are. The static rename entry point runs this
 * visitor over the tree. Each scan gets its subject, predicate, object and context renamed. A
 * projection gets its projected variable list mapped, and then its argument is transformed with
 * the same visitor.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.function.IntUnaryOperator;

public class RenameVariables
        extends TransformingPlanNodeVisitor {
    private final IntUnaryOperator mRenaming;

    public RenameVariables(IntUnaryOperator renaming) {
        mRenaming = renaming;
    }

    public static PlanNode rename(PlanNode node, IntUnaryOperator renaming) {
        return transform(node, new RenameVariables(renaming));
    }

    private QueryTerm rename(QueryTerm t) {
        if(t.isVariable()) {
            // The id from getName goes through the mapping: with renaming v -> v + 100, variable 3
            // becomes variable 103.
            return Expressions.variable(mRenaming.applyAsInt(t.getName()));
        } else {
            return t;
        }
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
        return theNode.toBuilder()
            .subject(rename(theNode.getSubject()))
            .predicate(rename(theNode.getPredicate()))
            .object(rename(theNode.getObject()))
            .context(rename(theNode.getContext()))
            .build();
    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        // The iterable is lazy, so each iteration streams the projected variables again and maps
        // them, and Projection.of sees only renamed ids.
        Iterable<Integer> renamedVars =
            () -> theNode.getProjection().getProjectedVariables().stream()
                  .mapToInt(v -> v).map(mRenaming).iterator();

        // The argument goes through this same visitor, so scans nested below the projection are
        // renamed as well.
        return theNode.toBuilder()
            .projection(Projection.of(renamedVars))
            .arg(transform(theNode.getArg(), this))
            .build();
    }
}
