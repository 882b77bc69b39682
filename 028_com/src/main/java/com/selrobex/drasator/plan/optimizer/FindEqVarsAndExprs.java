/*
 * Walks a filter expression and records each EQ Compare and each SameTerm whose two arguments are
 * both variable bindings, keyed by the expression and mapped to the pair of binding names. Matches
 * anywhere beneath an Or are skipped by way of the inOr flag, and nothing beneath a Not is
 * examined. Results accumulate across visits until reset, and the getters return copies.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;
import com.google.common.collect.Maps;

import java.util.Map;

final class FindEqVarsAndExprs extends BaseExpressionVisitor {

    private boolean inOr;
    private boolean inAnd;

    private Map<Compare, Pair<Integer, Integer>> mEqVarMap = Maps.newHashMap();
    private Map<SameTerm, Pair<Integer, Integer>> mSameTermMap = Maps.newHashMap();

    public void reset() {
        inAnd = false;
        inOr = false;

        mEqVarMap.clear();
        mSameTermMap.clear();
    }

    public Map<Compare, Pair<Integer, Integer>> getEqualsVariables() {
        // A new map is returned so callers can edit it without changing the collected results.
        return Maps.newHashMap(mEqVarMap);
    }

    public Map<SameTerm, Pair<Integer, Integer>> getSameTermVariables() {
        return Maps.newHashMap(mSameTermMap);
    }

    @Override
    public void visit(final Compare theCompare) {
        // Inside an Or, an equality need not hold for the whole filter, so it is not recorded; for
        // example, in (a = b) OR (c = d) neither pair is stored.
        if (!inOr) {
            if (theCompare.getOp() == Compare.Op.EQ && theCompare.getFirstArg() instanceof VariableBinding && theCompare.getSecondArg() instanceof VariableBinding) {
                mEqVarMap.put(theCompare, Pair.create(((VariableBinding) theCompare.getFirstArg()).getBindingName(), ((VariableBinding) theCompare.getSecondArg()).getBindingName()));
            }
        }

        super.visit(theCompare);
    }

    @Override
    public void visit(final And theAnd) {
        final boolean oldInAnd = inAnd;

        inAnd = true;

        super.visit(theAnd);

        inAnd = oldInAnd;
    }

    @Override
    public void visit(final Or theOr) {
        final boolean oldInOr = inOr;

        // The previous value is restored afterwards, so leaving a nested Or inside an outer Or
        // keeps inOr true.
        inOr = true;

        super.visit(theOr);

        inOr = oldInOr;
    }

    @Override
    public void visit(Not theExpr) {
        // negated expressions are not examined
    }

    @Override
    public void visit(final SameTerm theSameTerm) {
        if (!inOr) {
            if (theSameTerm.getFirstArg() instanceof VariableBinding && theSameTerm.getSecondArg() instanceof VariableBinding) {
                mSameTermMap.put(theSameTerm, Pair.create(((VariableBinding) theSameTerm.getFirstArg()).getBindingName(), ((VariableBinding) theSameTerm.getSecondArg()).getBindingName()));
            }
        }
    }
}
