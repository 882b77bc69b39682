/*
 * A repair plan whose action set can be changed through getActions(), which returns the live set.
 * immutable() snapshots the current proofs and actions into an ImmutableRepairPlan.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.repair.RepairPlan;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

public class MutableRepairPlan extends AbstractRepairPlan {

  private final Set<UpdateOperation> mActions;

  public MutableRepairPlan(Collection<Proof> theProofs) {
    this(theProofs, ImmutableSet.of());
  }

  public MutableRepairPlan(Collection<Proof> theProofs, Collection<UpdateOperation> theActions) {
    super(theProofs);
    // A linked set keeps the actions in insertion order, and iteration and toString follow that
    // order.
    mActions = Sets.newLinkedHashSet(theActions);
  }

  public RepairPlan immutable() {
    return new ImmutableRepairPlan(getProofs(), mActions);
  }

  public Set<UpdateOperation> getActions() {
    return mActions;
  }
}
