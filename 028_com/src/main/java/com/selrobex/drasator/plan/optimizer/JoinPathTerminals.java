/*
 * Wraps a path plan node in joins so that pattern terminals at its start and end contribute
 * variables the path itself does not produce. The start is handled first and the end join is then
 * built over whatever root that step returns. Variable and constant terminals, and pattern
 * terminals whose variables the path already covers, leave the tree unchanged. The join algorithm
 * is chosen from how each side is sorted and from the pattern's estimated cardinality.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.google.common.collect.Sets;

/**
 * Create joins for the join keys in PathPlanNode, and returns a plan tree which contained the PathPlanNode
 */
public final class JoinPathTerminals {
  static PlanNode optimize(final PathPlanNode theNode, final OptimizationContext theContext) {
    PlanNode aRoot = joinWithStartIfNecessary(theNode, theContext);

    // When both terminals need joins, the end join sits above the start join because it wraps
    // aRoot rather than the bare path node.
    return joinWithEndIfNecessary(aRoot, theNode);
  }

  /**
   * Joins the terminal's pattern with theOtherNode on the terminal variable, merging when both
   * sides are sorted compatibly on it and otherwise falling back to a direct hash or plain hash
   * join.
   */
  private static JoinPlanNode createJoin(final PatternPathTerminal theTerminal,
                                         final PlanNode theOtherNode) {
    int aTerminalVar = theTerminal.getVariable();
    PlanNode aPattern = theTerminal.getPattern();

    JoinPlanNode.JoinNodeBuilder aBuilder = PlanNodes.join()
      .joinKey(aTerminalVar);

    if (aPattern.getSortType().isCompatible(aTerminalVar)) {
      // We can merge join on aTerminalVar, but we need to check the other node is compatible
      if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
        aBuilder = aBuilder.merge()
          .left(aPattern)
          .right(theOtherNode);
      } else {
        // Only the pattern is sorted on the key here, so it goes on the right of the DirectHash
        // join.
        aBuilder = aBuilder.joinType(JoinType.DirectHash)
          .left(theOtherNode)
          .right(aPattern);
      }
    } else if (theOtherNode.getSortType().isCompatible(aTerminalVar)) {
      // If the other node is compatible we may merge join
      if (aPattern.getCardinality().value() < 1_000_000D) {
        // For example, a pattern estimated at 500,000 rows is sorted on the key and merged, while
        // one at 2,000,000 rows takes the DirectHash branch below.
        aBuilder = aBuilder.merge()
          .left(PlanNodes.sort().sort(aTerminalVar).arg(aPattern).build())
          .right(theOtherNode);
      } else {
        aBuilder = aBuilder.joinType(JoinType.DirectHash)
          .left(aPattern)
          .right(theOtherNode);
      }
    } else if (aPattern.getSortType().isCompatible(theOtherNode.getAssuredVars())) {
      // Join direct hash
      // todo: should we consider memory usage here?
      aBuilder = aBuilder.joinType(JoinType.DirectHash)
        .left(theOtherNode)
        .right(aPattern);
    } else {
      // Join hash
      aBuilder = aBuilder.joinType(JoinType.Hash)
        .left(theOtherNode)
        .right(aPattern);
    }

    return  aBuilder.build();
  }

  private static PlanNode joinWithStartIfNecessary(final PathPlanNode thePathNode, final OptimizationContext theContext) {
    return thePathNode.getPathStart().accept(new PathTerminalVisitor<PlanNode>() {
      @Override
      public PlanNode visit(final VariablePathTerminal theTerminal) {
        return thePathNode;
      }

      @Override
      public PlanNode visit(final ConstantPathTerminal theTerminal) {
        return thePathNode;
      }

      @Override
      public PlanNode visit(final PatternPathTerminal theTerminal) {
        if (!isJoinNecessary(thePathNode, theTerminal)) {
          return thePathNode;
        }

        // The merge shortcut with a rewritten path start is tried only when the connection has no
        // query rewritings; otherwise createJoin decides.
        if (theContext.getConnection()
          .getQueryRewritings()
          .isEmpty()) {
          int aStart = theTerminal.getVariable();

          if (thePathNode.getPath()
            .getSortType()
            .isCompatible(aStart)
            && theTerminal.getPattern()
            .getSortType()
            .isCompatible(aStart)) {
            // Replacing the pattern start with a variable terminal leaves the path bound only
            // through aStart, which the merge join then supplies from the pattern.
            PathPlanNode aNewPathNode = thePathNode.toBuilder()
              .pathStart(new VariablePathTerminal(aStart))
              .build();

             return PlanNodes.join()
               .joinKey(aStart)
               .merge()
               .left(theTerminal.getPattern())
               .right(aNewPathNode)
               .build();
          }
        }

        return createJoin(theTerminal, thePathNode);
      }
    });
  }

  private static PlanNode joinWithEndIfNecessary(final PlanNode theRoot, final PathPlanNode thePathNode) {
    return thePathNode.getPathEnd().accept(new PathTerminalVisitor<PlanNode>() {
      @Override
      public PlanNode visit(final VariablePathTerminal theTerminal) {
        return theRoot;
      }

      @Override
      public PlanNode visit(final ConstantPathTerminal theTerminal) {
        return theRoot;
      }

      @Override
      public PlanNode visit(final PatternPathTerminal theTerminal) {
        if (!isJoinNecessary(thePathNode, theTerminal)) {
          return theRoot;
        }

        // The end terminal is never rewritten to a variable here; the pattern is joined with the
        // current root as is.
        return createJoin(theTerminal, theRoot);
      }
    });
  }

  private static boolean isJoinNecessary(final PathPlanNode thePathNode, final PatternPathTerminal theTerminal) {
    // A join is needed only if the pattern has a variable the path lacks, e.g. pattern {x, y} and
    // path {x, z} leave y, so a join is built.
    return !Sets.difference(theTerminal.getPattern().getAllVars(), thePathNode.getPath().getAllVars())
      .isEmpty();
  }
}
