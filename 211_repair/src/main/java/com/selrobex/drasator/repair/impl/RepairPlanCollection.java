/*
 * Keeps the best plans found so far, up to the context's limit, and rejects plans that are
 * supersets of earlier ones or lack every required action. Each add first removes stored supersets
 * of the new plan, then decides whether the new plan enters the best set. Every added plan is also
 * kept in a list used for the minimality test.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.repair.RepairPlan;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of repair plans sorted by their cost. The collection keeps the {@code limit}
 * best plans up-to-date as new plans are added.
 */
public class RepairPlanCollection {

  private static final Logger LOGGER = LoggerFactory.getLogger(RepairPlanCollection.class);

  private final Comparator<RepairPlan> mPlanComparator;
  private final PriorityQueue<RepairPlan> mBestPlans;
  private final List<RepairPlan> mAllPlans;
  private final int mMaxLimit;
  private final RepairPlannerContext mContext;

  public RepairPlanCollection(Comparator<RepairPlan> thePlanComparator, RepairPlannerContext thePlannerContext) {
    Preconditions.checkNotNull(thePlanComparator, "Plan comparator cannot be null");
    Preconditions.checkArgument(thePlannerContext.getLimit() > 0, "Max limit must be a positive integer");

    mPlanComparator = thePlanComparator;
    mMaxLimit = thePlannerContext.getLimit();

    // The reversed order puts the worst plan at the head of the queue, so peek and remove reach
    // the plan to evict.
    mBestPlans = new PriorityQueue<>(10, Ordering.from(thePlanComparator).reverse());

    mAllPlans = Lists.newArrayList();
    mContext = thePlannerContext;
  }

  public boolean add(RepairPlan thePlan) {
    LOGGER.debug("New plan:\n{}\n", thePlan);

    Predicate<RepairPlan> aSupersetOfPlan = isSupersetOf(thePlan);

    Iterables.removeIf(mAllPlans, aSupersetOfPlan);

    // True when at least one best plan was a superset of the new one. The new plan then takes its
    // place without the redundancy test, and the queue has room because it just shrank.
    boolean isNotRedundant = Iterables.removeIf(mBestPlans, aSupersetOfPlan);

    if (isNotRedundant) {
      LOGGER.debug("Subsets removed from best plans");
    }

    // Needs at least one of the required actions, not all of them.
    boolean isMissingRequiredAction = !mContext.getRequiredActions().isEmpty()
        && !thePlan.containsSome(mContext.getRequiredActions());

    boolean aNewBestPlan = (isNotRedundant || !isRedundant(thePlan)) && ! isMissingRequiredAction;

    if (aNewBestPlan) {
      // Reached when full only after isTooCostly showed that the new plan beats the worst one,
      // which is evicted here.
      if (mBestPlans.size() == mMaxLimit) {
        RepairPlan aOldPlan = mBestPlans.remove();
        LOGGER.debug("Plan removed from best plans:\n{}\n", aOldPlan);
      }

      mBestPlans.add(thePlan);
    }
    else {
      LOGGER.debug("Redundant plan ignored");
    }

    mAllPlans.add(thePlan);

    return aNewBestPlan;
  }

  public List<RepairPlan> getBestPlans() {
    // Sorted cheapest first, because the queue's own iteration order is not sorted.
    return Ordering.from(mPlanComparator).sortedCopy(mBestPlans);
  }

  public boolean isRedundant(RepairPlan thePlan) {
    return isTooCostly(thePlan) || isNotMinimal(thePlan);
  }

  /**
   * Returns true if there are already {@code mMaxLimit} best plans and the given repair plan
   * is not cheaper than the worst of them.
   */
  private boolean isTooCostly(RepairPlan thePlan) {
    // Ties count as too costly, so a plan with an equal cost never displaces one already kept.
    return mBestPlans.size() == mMaxLimit && mPlanComparator.compare(thePlan, mBestPlans.peek()) >= 0;
  }

  private boolean isNotMinimal(RepairPlan thePlan) {
    for (RepairPlan aFoundPlan : mAllPlans) {
      // When called from add, plans equal to the new one were already removed as supersets, so
      // only strict subsets make it non-minimal here.
      if (thePlan.containsAll(aFoundPlan)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns a predicate that is true if the input is a superset of {@code thePlan}.
   */
  private static Predicate<RepairPlan> isSupersetOf(final RepairPlan thePlan) {
    return new Predicate<RepairPlan>() {
      public boolean apply(RepairPlan theInput) {
        return theInput.containsAll(thePlan);
      }
    };
  }
}
