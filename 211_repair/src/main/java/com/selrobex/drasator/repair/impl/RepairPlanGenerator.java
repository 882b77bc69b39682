/*
 * Builds repair plans by depth-first backtracking over conflicts. Each conflict is a list of
 * alternative update operations derived from the proofs. generatePlans derives the conflicts and
 * starts findNextAction. That recursion picks one allowed action for each conflict the current
 * plan does not yet address, adding it to a single shared MutableRepairPlan and removing it
 * afterwards. Finished plans go to a RepairPlanCollection built with the metrics' plan comparator.
 * The collection also prunes partial plans it judges redundant, and generatePlans returns its best
 * plans.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.repair.RepairPlan;
import com.selrobex.drasator.repair.RepairPlanMetrics;
import com.google.common.base.Joiner;

import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairPlanGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepairPlanGenerator.class);

    public List<RepairPlan> generatePlans(final RepairPlannerContext theContext) {

        RepairPlanCollection thePlans = new RepairPlanCollection(RepairPlanMetrics.planComparator(theContext.getMetrics()),
                                                                 theContext);
        // This one plan is mutated in place through the whole recursion, so a finished plan must
        // be snapshotted with immutable() before it is stored.
        MutableRepairPlan theCurrentPlan = new MutableRepairPlan(theContext.getProofs());
        // Each inner list holds the operations of one conflict, ordered by the operation
        // comparator, and that order decides which branch is explored first.
        List<List<UpdateOperation>> theConflicts = RepairActions.fromProofs(theContext.getProofs(), RepairPlanMetrics.operationComparator(theContext.getMetrics()));

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Conflicts:\n{}", Joiner.on("\n").join(theConflicts));
        }

        findNextAction(theContext, thePlans, theCurrentPlan, theConflicts.listIterator());

        return thePlans.getBestPlans();
    }

    private void findNextAction(final RepairPlannerContext theContext,
                                    final RepairPlanCollection thePlans,
                                    final MutableRepairPlan theCurrentPlan,
                                    final ListIterator<List<UpdateOperation>> theConflicts) {
        // Once all conflicts are handled, the current actions form a complete plan; with no
        // conflicts at all, the empty plan is added once.
        if (!theConflicts.hasNext()) {
            thePlans.add(theCurrentPlan.immutable());
        }
        else {
            // The iterator is shared by every recursion level; this next() is paired with the
            // previous() below, so the caller's loop resumes at the same position.
            List<UpdateOperation> aConflict = theConflicts.next();

            if (theCurrentPlan.containsSome(aConflict)) {
                // the current plan already addresses this, so go to the next one
                findNextAction(theContext, thePlans, theCurrentPlan, theConflicts);
            }
            else {
                // If the conflict is empty or all its actions are prohibited, no branch recurses
                // and this partial plan is silently dropped.
                for (UpdateOperation aAction : aConflict) {
                    // skip actions that are prohibited
                    if (!theContext.getProhibitedActions().contains(aAction)) {
                        theCurrentPlan.getActions().add(aAction);
                        // only continue with plans not made redundant by the ones already collected
                        if (!thePlans.isRedundant(theCurrentPlan)) {
                            findNextAction(theContext, thePlans, theCurrentPlan, theConflicts);
                        }
                        else {
                            LOGGER.debug("Plan not optimal:\n{}\n", theCurrentPlan);
                        }

                        // Undoing the add restores the partial plan, so each sibling action starts
                        // from the same state.
                        theCurrentPlan.getActions().remove(aAction);
                    }
                }
            }
            // step back so the conflict is available again when backtracking
            theConflicts.previous();
        }
    }
}
