/*
 * A fixed repair plan whose actions are copied into an immutable set, which keeps first-seen order
 * and drops duplicates by the actions' equality.
 */
package com.selrobex.drasator.repair.impl;

import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.reasoning.Proof;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

public class ImmutableRepairPlan extends AbstractRepairPlan {

  private final ImmutableSet<UpdateOperation> mActions;

  public ImmutableRepairPlan(Collection<Proof> theProofs, Collection<UpdateOperation> theActions) {
    super(theProofs);
    mActions = ImmutableSet.copyOf(theActions);
  }

  public Set<UpdateOperation> getActions() {
    return mActions;
  }
}
