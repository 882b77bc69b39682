/*
 * Rewrites a Project that sits directly on a Sort so that the Project runs first and the Sort runs
 * on its output. onMatch maps each input field the Project passes through unchanged to its output
 * position, then renumbers every sort key through that map. If any sort key is computed or dropped
 * by the Project, the rule leaves the plan alone. The new Sort keeps the old offset and fetch.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

/**
 * If there is a {@link Project} over a {@link Sort} and every field used in the sort is
 * referenced directly by the project, push the project below the sort, remapping the
 * collation to the projected positions.
 */
public class ProjectSortTransposeRule extends RelOptRule {

    public static final ProjectSortTransposeRule INSTANCE = new ProjectSortTransposeRule();

    private ProjectSortTransposeRule() {
        // Matches a Project whose single input is a Sort; call.rel(0) and call.rel(1) in onMatch
        // follow this operand order.
        super(operand(Project.class, operand(Sort.class, any())));
    }

    /**
     * Lets a subclass register the same onMatch logic under a different operand tree.
     */
    protected ProjectSortTransposeRule(RelOptRuleOperand operand) {
        super(operand);
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        final Project project = (Project)call.rel(0);
        final Sort sort = (Sort)call.rel(1);

        // Keys are Sort output field indexes and values are Project output positions. If the
        // Project repeats a field, the last position overwrites earlier ones; for example, [$0,
        // $0] maps 0 to 1.
        final Map<Integer, Integer> projectFieldRefToPosition = new HashMap<>();

        for (int i = 0; i < project.getProjects().size(); i++) {
            final RexNode r = project.getProjects().get(i);

            if (r.getKind() == SqlKind.INPUT_REF) {
                projectFieldRefToPosition.put(((RexInputRef)r).getIndex(), i);
            }
        }

        // With Project [$2, $0] and a sort on field 0, the map is {2→0, 0→1}, so the sort key
        // becomes field 1. Direction and null ordering carry over through copy.
        final List<RelFieldCollation> newCollations = sort.getCollation()
                                                          .getFieldCollations()
                                                          .stream()
                                                          .filter(f -> projectFieldRefToPosition.containsKey(f.getFieldIndex()))
                                                          .map(f -> f.copy(projectFieldRefToPosition.get(f.getFieldIndex())))
                                                          .collect(Collectors.toList());

        if (newCollations.size() != sort.getCollation().getFieldCollations().size()) {
            // not possible to only push a "subset" of the collation field ordering
            return;
        }

        // The Project expressions stay valid on the Sort's input because a Sort does not change
        // its row type.
        final RelNode newProject = project.copy(project.getTraitSet(), ImmutableList.of(sort.getInput()));
        final RelCollation newCollation = RelCollations.of(newCollations);
        // The collation is swapped into the trait set and also passed explicitly, so both describe
        // the renumbered keys.
        final Sort newSort = sort.copy(sort.getTraitSet().replace(newCollation),
                                       newProject,
                                       sort.getTraitSet().canonize(newCollation),
                                       sort.offset,
                                       sort.fetch);

        call.transformTo(newSort);
    }

}
