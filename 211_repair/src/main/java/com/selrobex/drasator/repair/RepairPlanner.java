/*
 * Collects the settings for one repair-plan search over a fixed proof set and runs it. A factory
 * copies the proofs, and chained setters set the plan limit, the required and prohibited actions,
 * and the metrics. plans() bundles these into a RepairPlannerContext and hands it to a
 * RepairPlanGenerator. The settings stay in this object, so plans() can be called again after they
 * change.
 */
package com.selrobex.drasator.repair;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.impl.RepairPlanGenerator;
import com.selrobex.drasator.repair.impl.RepairPlannerContext;
import com.selrobex.drasator.repair.impl.RepairPlannerContextImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RepairPlanner {
  private final RepairPlanGenerator mPlanGenerator;
  private final Set<Proof> mProofs;
  private int mLimit;
  private Set<UpdateOperation> mRequired;
  private Set<UpdateOperation> mProhibited;
  private List<RepairPlanMetric> mMetrics;

  private RepairPlanner(Set<Proof> theProofs) {
    mPlanGenerator = new RepairPlanGenerator();
    // Defaults to Integer.MAX_VALUE, so without a call to limit() the best-plan count is not
    // capped in practice.
    mLimit = Integer.MAX_VALUE;
    mRequired = Sets.newHashSet();
    mProhibited = Sets.newHashSet();
    mMetrics = Lists.newArrayList();
    mProofs = theProofs;
  }

  public static RepairPlanner forProofs(Iterable<Proof> theProofs) {
    // Copies into a new HashSet, which drops duplicate proofs and is not affected by later changes
    // to the caller's iterable.
    return new RepairPlanner(Sets.newHashSet(theProofs));
  }

  public static RepairPlanner forProofs(Proof... theProofs) {
    return new RepairPlanner(Sets.newHashSet(theProofs));
  }

  public RepairPlanner limit(int theLimit) {
    // Zero or negative values throw IllegalArgumentException.
    Preconditions.checkArgument(theLimit > 0);
    mLimit = theLimit;
    return this;
  }

  public int getLimit() {
    return mLimit;
  }

  public RepairPlanner require(Collection<UpdateOperation> theRequiredActions) {
    // Replaces rather than appends: each call discards the actions set by an earlier call.
    mRequired.clear();
    mRequired.addAll(theRequiredActions);
    return this;
  }

  public RepairPlanner require(UpdateOperation... theRequiredActions) {
    return require(Arrays.asList(theRequiredActions));
  }

  public Set<UpdateOperation> getRequired() {
    return Collections.unmodifiableSet(mRequired);
  }

  public RepairPlanner prohibit(Collection<UpdateOperation> theProhibitedActions) {
    // Replaces the previous prohibitions, like require.
    mProhibited.clear();
    mProhibited.addAll(theProhibitedActions);
    return this;
  }

  public RepairPlanner prohibit(UpdateOperation... theProhibitedActions) {
    return prohibit(Arrays.asList(theProhibitedActions));
  }

  public Set<UpdateOperation> getProhibited() {
    return Collections.unmodifiableSet(mProhibited);
  }

  public RepairPlanner metrics(Iterable<RepairPlanMetric> theMetrics) {
    // Replaces earlier metrics and keeps the given order.
    mMetrics.clear();
    Iterables.addAll(mMetrics, theMetrics);
    return this;
  }

  public RepairPlanner metrics(RepairPlanMetric... theMetrics) {
    return metrics(Arrays.asList(theMetrics));
  }

  public List<RepairPlanMetric> getMetrics() {
    // An unmodifiable view, so it reflects later metrics() calls.
    return Collections.unmodifiableList(mMetrics);
  }

  public List<RepairPlan> plans() {
    // With no proofs the generator is skipped and an empty immutable list is returned.
    if (mProofs.isEmpty()) {
      return ImmutableList.of();
    }
    else {
      RepairPlannerContext aCxt = new RepairPlannerContextImpl(mProofs, mLimit, mRequired, mProhibited, mMetrics);
      return mPlanGenerator.generatePlans(aCxt);
    }
  }
}
