/*
 * A planner rule that fires on one Project directly above another and replaces the pair with a
 * single projection, or with the bottom project's input. Pure field permutations are handled
 * first. Otherwise the top expressions are rewritten over the bottom input with pushPastProject.
 * The force flag controls whether identity projections are still merged and whether field-name
 * differences block removing the projections entirely. INSTANCE uses force mode and the logical
 * builder.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.List;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Permutation;

public class VegaProjectMergeRule extends RelOptRule {
    public static final VegaProjectMergeRule INSTANCE = new VegaProjectMergeRule(true,
            RelFactories.LOGICAL_BUILDER);

    private final boolean force;

    /**
     * Creates a ProjectMergeRule, specifying whether to always merge projects.
     *
     * @param force             Whether to always merge projects
     * @param relBuilderFactory Builder for relational expressions
     */
    public VegaProjectMergeRule(boolean force,
                                RelBuilderFactory relBuilderFactory) {
        // The operand tree matches a Project whose single input is a Project with any input below
        // it.
        super(
                operand(Project.class,
                        operand(Project.class, any())),
                relBuilderFactory,
                "ProjectMergeRule" + (force ? ":force_mode" : ""));
        this.force = force;
    }

    @Deprecated
    public VegaProjectMergeRule(boolean force,
                                RelFactories.ProjectFactory projectFactory) {
        this(force, RelBuilder.proto(projectFactory));
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        final Project topProject = call.rel(0);
        final Project bottomProject = call.rel(1);
        final RelBuilder relBuilder = call.builder();

        final Permutation topPermutation = topProject.getPermutation();
        if (topPermutation != null) {
            // When the top project only passes fields through in order, the bottom expressions are
            // kept and given the top project's field names.
            if (topPermutation.isIdentity()) {
                final RelNode newProjection = relBuilder.push(bottomProject.getInput())
                        .project(bottomProject.getChildExps(), Pair.right(topProject.getNamedProjects()), true).build();
                call.transformTo(newProjection);
                return;
            }

            final Permutation bottomPermutation = bottomProject.getPermutation();
            if (bottomPermutation != null) {
                // A bottom identity combined with a non-identity top permutation returns without
                // registering any transformation.
                if (bottomPermutation.isIdentity()) {
                    return;
                }
                // The two permutations are composed so that one field-reference projection over
                // the bottom input reproduces the top project's output order.
                final Permutation product = topPermutation.product(bottomPermutation);
                relBuilder.push(bottomProject.getInput());
                relBuilder.project(relBuilder.fields(product),
                        topProject.getRowType().getFieldNames(),
                        true);
                call.transformTo(relBuilder.build());
                return;
            }
        }

        // Outside force mode, a top project that is an identity over its input is left alone.
        if (!force
                && RexUtil.isIdentity(topProject.getProjects(),
                topProject.getInput().getRowType())) {
            return;
        }

        final List<RexNode> newProjects =
                RelOptUtil.pushPastProject(topProject.getProjects(), bottomProject);
        final RelNode input = bottomProject.getInput();
        // If the merged projection is an identity over the input, the input replaces both
        // projects. This happens in force mode, or otherwise only when the field names already
        // match.
        if (RexUtil.isIdentity(newProjects, input.getRowType())
                && (force
                || input.getRowType()
                .getFieldNames()
                .equals(topProject.getRowType().getFieldNames()))) {
            call.transformTo(input);
            return;
        }

        // replace the two projects with a combined projection
        relBuilder.push(bottomProject.getInput());
        // The true flag forces the builder to emit the projection even where it might treat it as
        // trivial.
        relBuilder.project(newProjects, topProject.getRowType().getFieldNames(), true);
        call.transformTo(relBuilder.build());
    }
}
