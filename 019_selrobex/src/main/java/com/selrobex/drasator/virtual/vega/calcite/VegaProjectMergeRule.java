package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Permutation;

/**
 * Merges a project into the project below it. An identity top project is merged by re-projecting
 * the bottom project's expressions under the top project's field names.
 */
public class VegaProjectMergeRule extends RelRule<RelRule.Config> {
    /**
     * The shared instance runs in force mode. It merges even when the top project is an identity,
     * and it drops an identity result even if the field names differ.
     */
    public static final VegaProjectMergeRule INSTANCE = new VegaProjectMergeRule(true);
    private final boolean force;

    public VegaProjectMergeRule(boolean force) {
        super(Config.EMPTY.withOperandSupplier(b -> b.operand(Project.class)
                .oneInput(b1 -> b1.operand(Project.class)
                        .anyInputs())));
        this.force = force;
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        Project topProject = call.rel(0);
        Project bottomProject = call.rel(1);
        RelBuilder relBuilder = call.builder();

        // If one or both projects are permutations, short-circuit the complex logic
        // of building a RexProgram.
        final Permutation topPermutation = topProject.getPermutation();
        if (topPermutation != null) {
            // An identity top project only renames fields. The bottom expressions are kept under
            // the top project's names, and the final true builds the project even if it is an
            // identity.
            if (topPermutation.isIdentity()) {
                RelNode newProjection = relBuilder
                        .push(bottomProject.getInput())
                        .project(bottomProject.getProjects(), Pair.right(topProject.getNamedProjects()), true)
                        .build();
                call.transformTo(newProjection);
                return;
            }

            final Permutation bottomPermutation = bottomProject.getPermutation();
            if (bottomPermutation != null) {
                // A non-identity top over an identity bottom is left unchanged; the rule returns
                // without transforming.
                if (bottomPermutation.isIdentity()) {
                    return;
                }

                // Let P1 (= bottomPermutation) be a permutation that maps the bottom
                // project input fields to displaced output fields, and P2 (= topPermutation)
                // be a permutation that maps the top project input fields to permuted
                // output fields.
                //
                // Let P = P1 * P2 (a permutation that maps input fields to output
                // fields). The composite permutation P is straight forward to compute
                // if one of the permutations is an identity.
                final Permutation product = topPermutation.product(bottomPermutation);
                relBuilder.push(bottomProject.getInput());
                relBuilder.project(
                        relBuilder.fields(product),
                        topProject.getRowType().getFieldNames(), true);
                call.transformTo(relBuilder.build());
                return;
            }
        }

        // If we're not in force mode and the top project is an identity on its input,
        // leave the projects as they are.
        if (!force) {
            if (RexUtil.isIdentity(topProject.getProjects(), topProject.getInput().getRowType())) {
                return;
            }
        }

        final List<RexNode> newProjects =
                RelOptUtil.pushPastProject(topProject.getProjects(), bottomProject);
        final RelNode input = bottomProject.getInput();
        // When the merged projection just passes the input through, both projects are replaced by
        // the input. Outside force mode this happens only if the names also match, since otherwise
        // the output field names would change.
        if (RexUtil.isIdentity(newProjects, input.getRowType())
                && (force || input.getRowType().getFieldNames().equals(topProject.getRowType().getFieldNames()))) {
            call.transformTo(input);
            return;
        }

        // replace the two projects with a combined projection
        relBuilder.push(bottomProject.getInput());
        // Names come from the top project, so the merged node keeps the output field names.
        relBuilder.project(newProjects, topProject.getRowType().getFieldNames(), true);
        call.transformTo(relBuilder.build());
    }
}
