/*
 * Estimates the fraction of an UnwoundRel's rows that pass a filter, for Calcite's selectivity
 * metadata. The predicate is split into AND-ed conjuncts, and the first conjunct that is an
 * equality between a column reference and a literal on a suitable column sets the estimate from
 * the row count. A column qualifies if Calcite knows it is unique or if it maps to the root _id
 * path. If no conjunct qualifies, Calcite's generic guess is returned. SOURCE registers the
 * handler reflectively, so Calcite sends selectivity requests for UnwoundRel nodes to
 * getSelectivity.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * A simple, heuristics-based selectivity estimation strategy for Mongo filter constraints.
 */
public class MongoUniqueKeySelectivity implements MetadataHandler<BuiltInMetadata.Selectivity> {

    /**
     * Can be used to bind this strategy to {@link BuiltInMetadata.Selectivity#getSelectivity(RexNode)}
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    BuiltInMethod.SELECTIVITY.method,
                    new MongoUniqueKeySelectivity());

    /**
     * Ties this handler to the Selectivity metadata interface, which the reflective provider needs
     * in order to match getSelectivity by signature.
     */
    public MetadataDef<BuiltInMetadata.Selectivity> getDef() {
        return BuiltInMetadata.Selectivity.DEF;
    }

    public Double getSelectivity(UnwoundRel rel, RelMetadataQuery mq, RexNode predicate) {
        // A predicate with no top-level AND becomes a one-element list, so single comparisons
        // follow the same path.
        final List<RexNode> constraints = RelOptUtil.conjunctions(predicate);
        for (final RexNode aConstraint : constraints) {
            if (aConstraint.isA(SqlKind.EQUALS)) {
                // An EQUALS node is a call whose operands are the two sides of the comparison.
                final List<RexNode> args = ((RexCall) aConstraint).getOperands();
                // Takes the first column reference on either side, so both col = 5 and 5 = col are
                // recognised.
                final Optional<RexInputRef> fr = args.stream()
                        .filter(n -> n instanceof RexInputRef)
                        .findFirst()
                        .map(n -> (RexInputRef) n);
                final Optional<RexLiteral> val = args.stream()
                        .filter(n -> n instanceof RexLiteral)
                        .findFirst()
                        .map(n -> (RexLiteral) n);

                // Equalities between two columns, or involving wrapped expressions such as casts,
                // fail this test, and the loop moves on to the next conjunct.
                if (fr.isPresent() && val.isPresent()) {
                    if (RelMdUtil.areColumnsDefinitelyUnique(mq, rel, ImmutableBitSet.of(fr.get().getIndex()))) {
                        // One expected match: with 1000 rows the selectivity is 1 / 1000 = 0.001.
                        return 1d / rel.getRowCount();
                    } else {
                        // Assumes _id columns in the root table have unique values
                        final PathRef constrainedField = rel.getProjection().get(fr.get().getIndex()).first();
                        if (constrainedField.getPath().equals(ImmutableList.of(JsonVgMapping.PathElement._ID))) {
                            // Each unwound array adds two to the expected matches, with a floor of
                            // one: no arrays over 1000 rows gives 1 / 1000, and two arrays give 4
                            // / 1000.
                            return Math.max(1d, 2d * rel.getUnwoundArrays().size()) / rel.getRowCount();
                        }
                    }
                }
            }
        }
        // Reached when no conjunct matched either case.
        return RelMdUtil.guessSelectivity(predicate);
    }

}
