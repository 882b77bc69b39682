/*
 * Compiles a rewriting's union of conjunctive queries into a single plan. The clauses are first
 * ordered by similarity and then translated one by one by a single QueryToPlanNode built from the
 * shared context. Clauses whose plan has type Empty are dropped. The rest are combined into a
 * balanced union, and an empty plan is returned when nothing is left.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.RewritingResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Compile Datalog rewriting into a {@link PlanNode}.
 */
final class RewritingToPlanNode {

    private final RewritingToPlanNodeContext mState;

    public RewritingToPlanNode(RewritingToPlanNodeContext theContext) {
        mState = theContext;
    }

    /**
     * Transform the list of the conjunctive queries into a plan.
     * @throws DrasatorException
     */
    PlanNode transform(RewritingResult theRewritingResult, List<QueryTerm> theDistinguishedVariables,
                       QueryTerm theContextVar, ScopedDataset theActiveGraph) throws DrasatorException {
        // One translator serves every clause, so the distinguished variables, active graph and
        // context variable are the same for all disjuncts.
        QueryToPlanNode aQueryClauseToPlanNode = new QueryToPlanNode(mState,
                theDistinguishedVariables, theActiveGraph, theContextVar, theRewritingResult);
        Iterable<Clause> aClauses = ClauseSorter.sortBySimilarity(theRewritingResult.getUCQ());

        List<PlanNode> aPlanNodes = Lists.newArrayList();
        for(Clause clause : aClauses) {
            PlanNode aNode = aQueryClauseToPlanNode.transform(clause);
            // Empty plans contribute no rows to a union, so they are skipped; this keeps the union
            // smaller.
            if (aNode.getType() != PlanNodeType.Empty) {
                aPlanNodes.add(aNode);
            }
        }

        // When every clause produced Empty, or the query list was empty, the whole result is the
        // empty plan rather than an empty union.
        return aPlanNodes.isEmpty() ? PlanNodes.empty() : RewritingToPlanNodeUtils.createBalancedUnion(aPlanNodes);
    }
}
