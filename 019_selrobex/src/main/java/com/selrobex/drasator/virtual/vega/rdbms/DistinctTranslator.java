package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;

public class DistinctTranslator {
    /**
     * Moves the ordering above the DISTINCT. Sorts without a row limit or offset are stripped from the input tree, DISTINCT is
     * applied, and then the same collations are re-applied. Their field indexes are translated to
     * the output of the top projection.
     */
    static RelQuery translate(RelBuilderContext relBldCtx, RelQuery theArg) {
        final SimpleRelQuery projection = relBldCtx.addMinimalProjection(theArg);
        // visit the tree to strip sorts and map their fields through the projections
        final OrderByFieldMappingVisitor orderByVisitor = new OrderByFieldMappingVisitor();
        final RelNode relNode = projection.getRelNode().accept(orderByVisitor);
        // `distinct()` call on RelBuilder needs relNode in its stack
        relBldCtx.mRelBuilder.push(relNode);
        relBldCtx.mRelBuilder.distinct();

        // Keys are the original collations in the order they were first seen. Values are their
        // indexes in the top projection's output.
        final LinkedHashMap<RelFieldCollation, Integer> fcToProject = orderByVisitor.getFcToProject();
        if (!fcToProject.isEmpty()) {
            final List<RelFieldCollation> newFieldCollations = fcToProject.entrySet().stream()
                    .map(fc -> fc.getKey().withFieldIndex(fc.getValue()))
                    .collect(Collectors.toList());
            // `sort()` call on RelBuilder needs the input nodes in its stack
            relBldCtx.mRelBuilder.sort(RelCollations.of(newFieldCollations));
        }
        return projection.replaceRelNode(relBldCtx.mRelBuilder.build());
    }

    private static class OrderByFieldMappingVisitor extends RelShuttleImpl {
        private final LinkedHashMap<RelFieldCollation, Integer> fcToProject = new LinkedHashMap<>();

        public LinkedHashMap<RelFieldCollation, Integer> getFcToProject() {
            return fcToProject;
        }

        @Override
        public RelNode visit(final LogicalProject project) {
            // Inputs are visited first, so sorts below this projection are already collected.
            // Their indexes refer to this projection's input.
            final RelNode newProject = super.visit(project);

            if (!fcToProject.isEmpty()) {
                final List<RexNode> projects = project.getProjects();
                // make a map for quick translation between old and new field indexes
                final Map<Integer, Integer> inToOutMap = new HashMap<>();
                for (int out = 0; out < projects.size(); out++) {
                    final RexNode r = projects.get(out);
                    // Only plain column references carry a sort field through. If one input is
                    // projected twice, the last output index wins.
                    if (r.getKind() == SqlKind.INPUT_REF) {
                        final int in = ((RexInputRef) r).getIndex();
                        inToOutMap.put(in, out);
                    }
                }

                final LinkedHashMap<RelFieldCollation, Integer> newMap = new LinkedHashMap<>();
                for(final Map.Entry<RelFieldCollation, Integer> mapping : fcToProject.entrySet()) {
                    final RelFieldCollation fieldCollation = mapping.getKey();
                    final Integer oldMapping = mapping.getValue();
                    final Integer newMapping = inToOutMap.get(oldMapping);
                    // A sort field dropped by any projection cannot be re-applied after DISTINCT,
                    // so the translation is refused.
                    if (newMapping == null) {
                        throw new UnsupportedTranslation("OrderBy field is not projected: $" + fieldCollation);
                    }
                    newMap.put(fieldCollation, newMapping);
                }
                fcToProject.clear();
                fcToProject.putAll(newMap);
            }
            return newProject;
        }

        @Override
        public RelNode visit(LogicalSort sort) {
            sort.getCollation().getFieldCollations().forEach(fc -> fcToProject.put(fc, fc.getFieldIndex()));
            // a sort carrying a row limit or offset must stay to keep the limited set of rows
            if (sort.fetch != null || sort.offset != null) {
                return sort;
            }
            // we collected the OrderBy information so getting rid of it now
            return sort.getInput();
        }

        @Override
        public RelNode visit(RelNode other) {
            // Other node kinds are returned as they are, and their inputs are not visited. Sorts
            // beneath them are neither stripped nor collected.
            return other;
        }
    }
}
