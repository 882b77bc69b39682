package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;

public class PlanProfileChecker {

    /**
     * Any node type outside this set switches the plan to the general profile.
     */
    private static final EnumSet<PlanNodeType> SIMPLE_OPERATORS = EnumSet.of(PlanNodeType.Scan, PlanNodeType.Bind,
            PlanNodeType.Empty, PlanNodeType.Singleton, PlanNodeType.Hint, PlanNodeType.Order, PlanNodeType.Distinct,
            PlanNodeType.Group, PlanNodeType.Slice, PlanNodeType.Reduced, PlanNodeType.Projection, PlanNodeType.Describe,
            PlanNodeType.Add, PlanNodeType.Clear, PlanNodeType.Copy, PlanNodeType.Create, PlanNodeType.DeleteData, PlanNodeType.InsertData,
            PlanNodeType.Load, PlanNodeType.Modify, PlanNodeType.Move, PlanNodeType.Update);

    /**
     * Returns the simple profile if the plan has only simple drasator operators, a custom profile if hints turn
     * optimizers off, otherwise returns the general plan profile.
     */
    public static PlanProfile getProfile(PlanNode theRoot) {
        // Starts as SIMPLE. Any visit that decides otherwise sets the profile and cancels the rest
        // of the traversal, so the first decision wins.
        MutableObject<PlanProfile> profile = new MutableObject<>(PlanProfile.SIMPLE);
        theRoot.accept(new CancellablePlanNodeVisitor() {

            private int mLevel = 0; // Disable optimizer toggles only if they apply to a single sub-query.

            @Override
            protected void defaultVisit(PlanNode theNode) {
                if (!SIMPLE_OPERATORS.contains(theNode.getType())) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.defaultVisit(theNode);
                }
            }

            @Override
            public void visit(HintNode theNode) {
                // Is it hinting to toggle an optimizer OFF?
                if (mLevel <= 1) {
                    // The prefix is matched case-insensitively, and only OFF toggles count. For
                    // example, "optimizer.Foo" set to OFF yields "foo".
                    Set<String> disabled = theNode.hints().entrySet().stream()
                            .filter(e -> e.getKey().toLowerCase().startsWith("optimizer."))
                            .filter(e -> e.getValue().value() == Toggle.OFF)
                            .map(e -> e.getKey().trim().substring("optimizer.".length()).toLowerCase())
                            .collect(Collectors.toSet());
                    if (!disabled.isEmpty()) {
                        // The custom profile enables every optimizer except these. It stops the
                        // traversal, so operators visited later cannot switch the plan to GENERAL.
                        profile.setValue(PlanProfile.custom(disabled));
                        cancel();
                    }
                }
                super.visit(theNode);
            }

            @Override
            public void visit(ScopeNode theNode) {
                // Never decremented, so this counts scopes entered so far, not current depth.
                // Hints are honoured only up to the first scope.
                mLevel++;
                /*
                 * Scopes with more than one node use the general profile.
                 */
                if (theNode.getAllNodes().size() > 1) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.visit(theNode);
                }
            }

            @Override
            public void visit(OrderPlanNode theNode) {
                // Ordering by anything other than a plain variable is not treated as simple.
                if (theNode.getOrder().stream().anyMatch(orderBy -> !Expressions.isVariable(orderBy.getExpression()))) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.visit(theNode);
                }
            }
        });
        return profile.getValue();
    }

    /**
     * Returns an applicable plan profile for the given plan and connection.
     */
    public static PlanProfile getPlanProfile(PlanNode theRoot, ConnectableConnection theConnection) {
        PlanProfile aProfile = PlanProfileChecker.getProfile(theRoot);
        // Does any rewritings for this DB? If so, use the general plan profile
        return (aProfile == PlanProfile.SIMPLE && !theConnection.getQueryRewritings().isEmpty()) ? PlanProfile.GENERAL : aProfile;
    }
}
