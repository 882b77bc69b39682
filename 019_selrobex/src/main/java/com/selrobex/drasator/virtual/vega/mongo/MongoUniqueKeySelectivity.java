/*
 * Estimates the selectivity of a predicate over an unwound MongoDB relation for Calcite's metadata
 * system. SOURCE wraps one handler instance so that a RelMetadataQuery sends selectivity requests
 * for UnwoundRel to getSelectivity. That method looks through the AND-ed parts of the predicate
 * for an equality between a column and a literal. It turns such a match into a small fraction of
 * the row count, and otherwise defers to Calcite's generic guess.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.json.PathElement;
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

public class MongoUniqueKeySelectivity implements MetadataHandler<BuiltInMetadata.Selectivity> {

  /**
   * The reflective provider finds getSelectivity by its parameter types, so the method takes
   * effect only where this provider is part of the planner's metadata provider chain.
   */
  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.SELECTIVITY.method, new MongoUniqueKeySelectivity());

  public MetadataDef<BuiltInMetadata.Selectivity> getDef() {
    return BuiltInMetadata.Selectivity.DEF;
  }

  public Double getSelectivity(UnwoundRel rel, RelMetadataQuery mq, RexNode predicate) {
    // A predicate with no top-level AND yields a one-element list, so a single equality is still
    // checked; the first qualifying conjunct decides the result.
    List<RexNode> constraints = RelOptUtil.conjunctions(predicate);
    for (RexNode aConstraint : constraints) {
      if (aConstraint.isA(SqlKind.EQUALS)) {
        List<RexNode> args = ((RexCall) aConstraint).getOperands();
        // The first input reference and the first literal are taken wherever they sit among the
        // operands, so both `$0 = 'x'` and `'x' = $0` qualify.
        Optional<RexInputRef> fr = args.stream()
          .filter(n -> n instanceof RexInputRef)
                .findFirst()
                  .map(n -> (RexInputRef) n);
        Optional<RexLiteral> val = args.stream()
          .filter(n -> n instanceof RexLiteral)
                .findFirst()
                  .map(n -> (RexLiteral) n);
        if (fr.isPresent() && val.isPresent()) {
          // Check if this field is unique
          if (RelMdUtil.areColumnsDefinitelyUnique(mq, rel, ImmutableBitSet.of(fr.get().getIndex()))) {
            // A unique column matches at most one row, so with 1000 estimated rows this gives
            // 0.001.
            return 1.0d / rel.getRowCount();
          } else {
            // Check if this is an equality against the _id field of the document
            PathRef constrainedField = (PathRef) ((Pair) rel.getProjection().get(fr.get().getIndex())).first();
            // The projection entry at the referenced index is taken as a Pair whose first element
            // is a PathRef; the path must be exactly the single _id element. With 3 unwound arrays
            // and 1000 rows this gives max(1, 6)/1000 = 0.006; with none it gives max(1, 0)/1000 =
            // 0.001.
            if (constrainedField.getPath().equals(ImmutableList.of(PathElement._ID))) {
              // Assume that this query matches twice as many values as there are unwound arrays
              return Math.max(1.0, 2.0 * rel.getUnwoundArrays().size()) / rel.getRowCount();
            }
          }
        }
      }
    }

    // Reached when no conjunct is a column-to-literal equality that passes either check above.
    return RelMdUtil.guessSelectivity(predicate);
  }
}
